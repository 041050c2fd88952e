/*
 * ViewPager whose paging can be turned off entirely or blocked for leftward drags only. It records
 * the finger-down point in both touch callbacks and, on each move, compares the current x with
 * that point to find the direction. When swipeEnabled is false, neither callback hands events to
 * the ViewPager, so children still get touches but the pages never move.
 */
package com.meltenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {
    
    public boolean swipeEnabled = true;
    /**
     * Only leftward drags check this; rightward and vertical moves ignore it.
     */
    public boolean swipeLeftEnabled = true;

    /**
     * Finger-down position, the fixed reference every later move in the gesture is compared
     * against.
     */
    public int downX = 0;
	public int downY = 0;
	/**
	 * Latest move position.
	 */
	public int touchX = 0;
	public int touchY = 0;

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public boolean isSwipe() {
        return this.swipeEnabled;
    }

 
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	Log.d("###", "onInterceptTouchEvent " + swipeEnabled);
        // The DOWN passes through here even when a child view consumes it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) event.getX();
            downY = (int) event.getY();
        }
        // Returning false never intercepts, so child views keep the whole gesture.
        return swipeEnabled ? super.onInterceptTouchEvent(event) : false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.i("###", "Down");
                downX = (int) event.getX();
                downY = (int) event.getY();
             break;
            case MotionEvent.ACTION_MOVE:
                Log.i("###", "Move");
                boolean touchActionMoveStatus = true;
                Log.i("###", "touchActionMoveStatus " + touchActionMoveStatus);
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                // Direction comes from the down point, not the previous move. Example: down at
                // x=200 and a move to x=150 counts as left, so with left swipes blocked that move
                // never reaches the ViewPager.
                if(touchX < downX){
                	if(!swipeLeftEnabled){
                		return false;
                	}
               	 Log.i("###", "Move Left");
                }else if(touchX > downX){
               	 Log.i("###", "Move Right");
                }else{
                    // Vertical direction is only checked when x is unchanged, and it is only
                    // logged.
                    if(touchY < downY){
                   	 Log.i("###", "Move Up");
                    }else if(touchY > downY){
                   	 Log.i("###", "Move Down");
                    }
                }
            break;
        }
        // Blocked moves return earlier; every other event reaches the ViewPager only while swiping
        // is enabled.
        return swipeEnabled ? super.onTouchEvent(event) : false;
    }

    public void setSwipe(boolean swipe) {
        this.swipeEnabled = swipe;
    }
    public void setSwipeLeft(boolean swipeLeft) {
        this.swipeLeftEnabled = swipeLeft;
    }
}
