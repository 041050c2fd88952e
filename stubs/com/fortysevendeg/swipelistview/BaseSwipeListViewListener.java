// Stand-in for the SwipeListView library's listener base (not on Maven Central): only the callbacks this app overrides.
package com.fortysevendeg.swipelistview;

import android.widget.AbsListView;

public class BaseSwipeListViewListener implements SwipeListViewListener {
    public void onOpened(int position, boolean toRight) {
    }

    public void onClosed(int position, boolean fromRight) {
    }

    public void onListChanged() {
    }

    public void onMove(int position, float x) {
    }

    public void onStartOpen(int position, int action, boolean right) {
    }

    public void onStartClose(int position, boolean right) {
    }

    public void onClickFrontView(int position) {
    }

    public void onLongClickFrontView(int position) {
    }

    public void onClickBackLeftView(int position) {
    }

    public void onClickBackRightView(int position) {
    }

    public void onDismiss(int[] reverseSortedPositions) {
    }

    /**
     * The library's base returns SWIPE_MODE_DEFAULT to keep the list's own mode; this stub gives
     * SWIPE_MODE_BOTH.
     */
    public int onChangeSwipeMode(int position) {
        return SwipeListView.SWIPE_MODE_BOTH;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
