package com.renvorio.mdcoder.ui.screen;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * After the patient list is rebuilt, opens the selected patient's row so its actions show.
 */
public class PostRefreshAction {

    public final PatientsScreen screen;

    public PostRefreshAction(PatientsScreen screen) {
        this.screen = screen;
    }

    public void run(SwipeListView listView) {
        int position = screen.patients.indexOf(screen.getSelectedPatient());
        if (position >= 0) {
            listView.openAnimate(position);
        }
    }
}
