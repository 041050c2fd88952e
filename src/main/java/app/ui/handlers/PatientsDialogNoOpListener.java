package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

/**
 * No-op confirm listener for PatientsScreen dialogs.
 */
public class PatientsDialogNoOpListener implements DialogInterface.OnClickListener {

    /**
     * The screen argument is unused and no reference to it is kept.
     */
    public PatientsDialogNoOpListener(PatientsScreen s) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing to do.
    }
}
