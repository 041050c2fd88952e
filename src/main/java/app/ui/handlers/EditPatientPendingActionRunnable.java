package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.EditPatientScreen;

/**
 * Hides the wait indicators, then runs the pending image action; 0 and unknown states only reset.
 */
public class EditPatientPendingActionRunnable implements Runnable {
    public final EditPatientScreen screen;
    public EditPatientPendingActionRunnable(EditPatientScreen f) {
        screen = f;
    }
    @Override
    public void run() {
        screen.hidePleaseWait();
        screen.hideProgressBar();
        // run the pending action and reset the state
        switch (screen.imageSourceState) {
            case 0: {
                screen.imageSourceState = 0;
            } break;
            // The state is reset before the action runs, so a state the action sets is not
            // overwritten.
            case 1: {
                screen.imageSourceState = 0;
                EditPatientScreen.processCapturedImage(screen);
            } break;
            case 2: {
                screen.imageSourceState = 0;
                EditPatientScreen.beginRotateImage(screen);
            } break;
            case 3: {
                screen.imageSourceState = 0;
                EditPatientScreen.finishRotateImage(screen);
            } break;
            default: {
                screen.imageSourceState = 0;
            }
        }
    }
}
