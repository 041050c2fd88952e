// Stand-in for the SwipeListView library's listener type (not on Maven Central): the callbacks SwipeListView makes.
package com.fortysevendeg.swipelistview;

import android.widget.AbsListView;

/**
 * The library's interface also has choice-mode and first or last item callbacks, absent here.
 */
public interface SwipeListViewListener {
    void onOpened(int position, boolean toRight);

    void onClosed(int position, boolean fromRight);

    void onListChanged();

    void onMove(int position, float x);

    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);

    void onClickFrontView(int position);

    void onLongClickFrontView(int position);

    void onClickBackLeftView(int position);

    void onClickBackRightView(int position);

    void onDismiss(int[] reverseSortedPositions);

    int onChangeSwipeMode(int position);

    void onScrollStateChanged(AbsListView view, int scrollState);
}
