package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.EditPatientScreen;

public class EditPatientRefreshRunnable implements Runnable {
    public final EditPatientScreen screen;
    public EditPatientRefreshRunnable(EditPatientScreen f) {
        screen = f;
    }
    @Override
    public void run() {
        // Wraps refreshScreen so it can be posted to a handler.
        EditPatientScreen.refreshScreen(screen);
    }
}
