// Stand-in for the DragNDrop sample's list (not a published library): a press inside the x range given by
// setStartFinishClick picks the row up, the row's image follows the finger, and the release drops it on the row
// under the finger (DropListener.onDrop(from, to)).
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    public int startX = -1;
    public int finishX = -1;
    public DropListener dropListener;
    public RemoveListener removeListener;
    public DragListener dragListener;
    private int from = INVALID_POSITION;
    private View dragItem;
    private Bitmap dragBitmap;
    private int dragY, grabOffset;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartFinishClick(int start, int finish) {
        startX = start;
        finishX = finish;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    private int handleAt(MotionEvent ev) {
        return ev.getX() >= startX && ev.getX() <= finishX ? pointToPosition((int) ev.getX(), (int) ev.getY()) : INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (ev.getActionMasked() == MotionEvent.ACTION_DOWN && handleAt(ev) != INVALID_POSITION) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                from = handleAt(ev);
                if (from == INVALID_POSITION) {
                    break;
                }
                dragItem = getChildAt(from - getFirstVisiblePosition());
                grabOffset = y - dragItem.getTop();
                dragY = y;
                if (dragItem.getWidth() > 0 && dragItem.getHeight() > 0) {
                    dragBitmap = Bitmap.createBitmap(dragItem.getWidth(), dragItem.getHeight(), Bitmap.Config.ARGB_8888);
                    dragItem.draw(new Canvas(dragBitmap));
                }
                if (dragListener != null) {
                    dragListener.onStartDrag(dragItem);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragItem == null) {
                    break;
                }
                dragY = y;
                if (dragListener != null) {
                    dragListener.onDrag((int) ev.getX(), y, this);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragItem == null) {
                    break;
                }
                if (dragListener != null) {
                    dragListener.onStopDrag(dragItem);
                }
                dragItem = null;
                dragBitmap = null;
                int to = pointToPosition(getWidth() / 2, Math.max(0, Math.min(getHeight() - 1, y)));
                if (to == INVALID_POSITION) {
                    to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && to != from && dropListener != null) {
                    dropListener.onDrop(from, to);
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - grabOffset, null);
        }
    }
}
