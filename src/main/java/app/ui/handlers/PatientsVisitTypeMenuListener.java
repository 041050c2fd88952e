package app.ui.handlers;

import android.view.ContextMenu;
import android.view.View;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

public class PatientsVisitTypeMenuListener implements View.OnCreateContextMenuListener {

    public final PatientsScreen screen;

    public PatientsVisitTypeMenuListener(PatientsScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // V4 is checked first, so it wins when both dialysis flags are on. With neither flag on,
        // addVisitLevelItemsFor builds the menu.
        if (this.screen.settingsManager.isEnableDialysisFeaturesV4()) {
            PatientsScreen.addContextItems(this.screen, menu);
        } else if (this.screen.settingsManager.isEnableDialysisFeaturesV2()) {
            PatientsScreen.addFullVisitTypeItemsFor(this.screen, menu);
        } else {
            PatientsScreen.addVisitLevelItemsFor(this.screen, menu);
        }
    }
}
