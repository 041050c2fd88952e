package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.EditPatientScreen;

public class EditPatientUpdateRunnable implements Runnable {
    public final EditPatientScreen screen;
    public EditPatientUpdateRunnable(EditPatientScreen f) {
        screen = f;
    }
    @Override
    public void run () {
        // Posted by the save thread so finishSave runs on the handler's thread.
        screen.finishSave();
    }
}
