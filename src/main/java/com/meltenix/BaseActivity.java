/*
 * Base screen for the app's activities, built on a sliding-menu activity: onCreate runs the
 * requestedFeatures hook, clears the title, sets up the shared SlidingMenu with swiping turned
 * off, then calls setupSlidingMenu. The default setupSlidingMenu puts a blank view behind the
 * content and shows a back arrow, so the home button finishes the screen. Subclasses that override
 * it and leave backArrowShown false get a home button that toggles the menu and then calls the
 * refreshToggleMenu hook. The menu field is only set in onCreate, so showMenu and hideMenu need
 * onCreate to have run first.
 */
package com.meltenix;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.renvorio.mdcoder.R;

/**
 * Subclasses override requestedFeatures, setupSlidingMenu and refreshToggleMenu to change the
 * defaults.
 */
public class BaseActivity extends SlidingFragmentActivity{

	/**
	 * Assigned in onCreate and null before it.
	 */
	public SlidingMenu mMenu;
	/**
	 * Chooses what the home button does: true finishes the activity, false toggles the sliding
	 * menu. setupActionBar does not update it, so whatever code shows or hides the arrow must set
	 * it too.
	 */
	public boolean backArrowShown = false;

	/**
	 * Masks out the screen-size bits and compares them with LARGE, so both large and xlarge
	 * screens count as tablets.
	 */
	public static boolean isTablet(Context context){
		return (context.getResources().getConfiguration().screenLayout
			    & Configuration.SCREENLAYOUT_SIZE_MASK) >=
			        Configuration.SCREENLAYOUT_SIZE_LARGE;  
	}
	
	/**
	 * The cast is unchecked: a wrong target type throws ClassCastException where the caller
	 * assigns the result, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public <E extends View> E findCastedViewById(int resourceId){
		return (E)findViewById(resourceId);
	}
	public void hideMenu() {
		// Toggles only when the menu is open, so calling it again on a closed menu changes
		// nothing.
		if (this.mMenu.isMenuShowing()) {
			this.mMenu.toggle();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the title and menu setup, so a subclass can prepare window features there.
		requestedFeatures();
		// customize the SlidingMenu
		this.setTitle("");
		
		mMenu = getSlidingMenu();
		mMenu.setShadowWidthRes(R.dimen.shadow_width);
		mMenu.setShadowDrawable(R.drawable.shadow);
		mMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mMenu.setFadeDegree(0.35f);
		mMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Swiping is off, so the menu opens only through the home button or showMenu.
		mMenu.setSlidingEnabled(false);
		
		setupSlidingMenu();
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	if(backArrowShown){
        		finish();
        	}else{
        		// The refresh hook runs after the toggle, so an override sees the menu's new
        		// state.
        		mMenu.toggle();
        		refreshToggleMenu();
            }
        
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
	public void refreshToggleMenu() {
		
	}	
		
	public void setupActionBar(boolean displayArrow){
		this.setupActionBar(displayArrow, R.drawable.icon_menu);
	}
	
	/**
	 * Default setup: an empty behind view plus the back arrow, with the flag set so the home
	 * button finishes the screen.
	 */
	public void setupSlidingMenu(){
		this.setBehindContentView(LayoutInflater.from(this).inflate(R.layout.blank_menu, null));
		this.setupActionBar(true, R.drawable.back_icon);
		backArrowShown = true;
		
	}
	@Override
	public void showMenu() {
		// Toggles only when the menu is closed, so calling it twice leaves the menu open.
		if (!this.mMenu.isMenuShowing()) {
			this.mMenu.toggle();
		}
	}
	public void requestedFeatures(){
		
	}	
	public void setupActionBar(boolean displayArrow, int icon) {
		if(getActionBar() != null){
		// Since Android 5 the action bar's home is tappable only as its up button, so the icon shows there.
		getActionBar().setDisplayHomeAsUpEnabled(displayArrow);
	   	 
		   // Without the arrow, the icon becomes a transparent drawable so the home area shows
		   // nothing. With it, the given drawable replaces the up indicator.
		   if(!displayArrow){
				   getActionBar().setIcon(new ColorDrawable(getResources().getColor(
						      android.R.color.transparent)));
		   }else{
		   	 getActionBar().setHomeAsUpIndicator(icon);
		   }	
		}
	}
	
	

}
