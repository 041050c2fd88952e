package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.EditPatientScreen;

public class EditPatientRefreshRunnable implements Runnable {
    public final EditPatientScreen screen;
    public EditPatientRefreshRunnable(EditPatientScreen f) {
        screen = f;
    }
    @Override
    public void run() {
        // Runs the save that waited on the duplicate search, posted to the handler.
        screen.savePatientChanges();
    }
}
