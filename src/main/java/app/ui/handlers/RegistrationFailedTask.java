package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.Step4Dialog;

/**
 * Tells the user on the step 4 dialog that the account could not be created; the dialog stays
 * open so the request can be sent again.
 */
public class RegistrationFailedTask implements Runnable {
    public final Step4Dialog dialog;

    public RegistrationFailedTask(Step4Dialog step4Dialog) {
        this.dialog = step4Dialog;
    }

    @Override
    public void run() {
        this.dialog.displayInfo("Unable to create your account at this time. Please try again later or contact customer support at 1-800-555-0100.");
    }
}
