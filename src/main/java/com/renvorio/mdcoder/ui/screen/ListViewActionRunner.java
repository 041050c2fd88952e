package com.renvorio.mdcoder.ui.screen;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * Posted to the screen's handler: runs the action on the list view once the current refresh is
 * done.
 */
public class ListViewActionRunner implements Runnable {

    public final PatientsScreen screen;
    public final SwipeListView listView;
    public final PostRefreshAction action;

    public ListViewActionRunner(PatientsScreen screen, SwipeListView listView, PostRefreshAction action) {
        this.screen = screen;
        this.listView = listView;
        this.action = action;
    }

    @Override
    public void run() {
        action.run(listView);
    }
}
