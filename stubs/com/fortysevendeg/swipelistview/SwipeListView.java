// Stand-in for the SwipeListView library (not on Maven Central): only the members this app calls.
// A tap on a row calls onClickFrontView, a long press onLongClickFrontView; a horizontal swipe slides the row's
// front view (the child with id "front", else the row's last child when it is a container) aside to show what lies under it, and back.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.HashMap;

/**
 * This stub never calls onDismiss, so rows cannot be swiped away, unlike the library's dismiss
 * swipe action.
 */
public class SwipeListView extends ListView {
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    public SwipeListViewListener swipeListViewListener = new BaseSwipeListViewListener();
    // position -> opened to the right
    public final HashMap<Integer, Boolean> opened = new HashMap<Integer, Boolean>();
    private final int slop;
    private float downX;
    private int downPosition = INVALID_POSITION;
    private View swipeFront;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                swipeListViewListener.onClickFrontView(position);
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (view.getParent() != parent) {
                    return false; // a view inside a row opens its own context menu
                }
                swipeListViewListener.onLongClickFrontView(position);
                return true;
            }
        });
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                swipeListViewListener.onScrollStateChanged(view, scrollState);
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener listener) {
        swipeListViewListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                public void onChanged() {
                    opened.clear();
                    swipeListViewListener.onListChanged();
                }
            });
        }
    }

    private View byName(View row, String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id != 0 ? row.findViewById(id) : null;
    }

    /**
     * The library finds the front view by the id in its swipeFrontView attribute; here it is the
     * view with id front, else the row's last child container, else the whole row.
     */
    public View frontOf(View row) {
        View front = byName(row, "front");
        if (front == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1
                && ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1) instanceof ViewGroup) {
            front = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
        }
        return front != null ? front : row;
    }

    /**
     * The open offset is fixed at 80 percent of the list's width, 864 pixels on a 1080-pixel list,
     * where the library reads it from its offset attributes.
     */
    private float openOffset(boolean toRight) {
        return (toRight ? 1 : -1) * getWidth() * 0.8f;
    }

    /** Puts the row's front view where its position's swipe state says, and routes its (and the back views') taps to the listener. */
    public void restoreCellState(View row, final int position) {
        View backLeft = byName(row, "backLeft"), backRight = byName(row, "backRight");
        if (backLeft != null) {
            backLeft.setOnClickListener(v -> swipeListViewListener.onClickBackLeftView(position));
        }
        if (backRight != null) {
            backRight.setOnClickListener(v -> swipeListViewListener.onClickBackRightView(position));
        }
        View front = frontOf(row);
        Boolean toRight = opened.get(position);
        front.setTranslationX(toRight == null ? 0 : openOffset(toRight));
        if (front != row) {
            front.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    swipeListViewListener.onClickFrontView(position);
                }
            });
            front.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    swipeListViewListener.onLongClickFrontView(position);
                    return true;
                }
            });
        }
    }

    public void closeOpenedItems() {
        for (Integer position : opened.keySet().toArray(new Integer[0])) {
            boolean fromRight = opened.remove(position);
            swipeListViewListener.onStartClose(position, fromRight);
            View row = getChildAt(position - getFirstVisiblePosition());
            if (row != null) {
                frontOf(row).animate().translationX(0);
            }
            // onClosed here, and onOpened in openAnimate, fire at once, before the slide ends,
            // whereas the library calls them when the animation finishes.
            swipeListViewListener.onClosed(position, fromRight);
        }
    }

    /** Slides the row at this position open to the left, as a swipe would, and tells the listener. */
    public void openAnimate(int position) {
        opened.put(position, false);
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            frontOf(row).animate().translationX(openOffset(false));
        }
        swipeListViewListener.onOpened(position, false);
    }

    private boolean swipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                swipeFront = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (swipeFront == null && downPosition != INVALID_POSITION && Math.abs(dx) > slop) {
                    // Only the listener picks the mode here; in the library a listener answer of
                    // SWIPE_MODE_DEFAULT, which this stub lacks, leaves the list's own swipeMode
                    // attribute in force.
                    int mode = swipeListViewListener.onChangeSwipeMode(downPosition);
                    Boolean open = opened.get(downPosition);
                    boolean toRight = dx > 0;
                    boolean allowed = open != null ? open != toRight
                            : mode == SWIPE_MODE_BOTH || (mode == SWIPE_MODE_RIGHT && toRight) || (mode == SWIPE_MODE_LEFT && !toRight);
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    if (!allowed || row == null) {
                        downPosition = INVALID_POSITION;
                        return false;
                    }
                    swipeFront = frontOf(row);
                    if (open == null) {
                        swipeListViewListener.onStartOpen(downPosition, 0, toRight);
                    } else {
                        swipeListViewListener.onStartClose(downPosition, open);
                    }
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swipeFront != null) {
                    Boolean open = opened.get(downPosition);
                    float x = (open == null ? 0 : openOffset(open)) + dx;
                    swipeFront.setTranslationX(x);
                    swipeListViewListener.onMove(downPosition, x);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipeFront == null) {
                    return false;
                }
                Boolean open = opened.get(downPosition);
                boolean far = Math.abs(ev.getX() - downX) > getWidth() / 4;
                if (open == null && far && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    boolean toRight = ev.getX() > downX;
                    opened.put(downPosition, toRight);
                    swipeFront.animate().translationX(openOffset(toRight));
                    swipeListViewListener.onOpened(downPosition, toRight);
                } else if (open != null && far) {
                    opened.remove(downPosition);
                    swipeFront.animate().translationX(0);
                    swipeListViewListener.onClosed(downPosition, open);
                } else {
                    swipeFront.animate().translationX(open == null ? 0 : openOffset(open));
                }
                swipeFront = null;
                return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && swipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
