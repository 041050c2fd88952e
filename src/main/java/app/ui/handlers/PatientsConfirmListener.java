package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

/**
 * Confirm handler that only removes PatientsScreen's selected patients; the button index is
 * ignored.
 */
public class PatientsConfirmListener implements DialogInterface.OnClickListener {

    private final PatientsScreen screen;

    public PatientsConfirmListener(PatientsScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PatientsScreen.removeSelectedPatientsFor(screen);
    }
}
