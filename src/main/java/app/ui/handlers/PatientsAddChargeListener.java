package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

/**
 * Confirm handler that only adds a charge for the selected patient through PatientsScreen.
 */
public class PatientsAddChargeListener implements DialogInterface.OnClickListener {

    private final PatientsScreen screen;

    public PatientsAddChargeListener(PatientsScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PatientsScreen.addChargeForSelectedPatient(screen);
    }
}
