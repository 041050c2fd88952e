package app.ui.handlers;

import android.app.Dialog;
import android.view.View;

import com.renvorio.mdcoder.ui.screen.EditVisitScreen;

/**
 * Closes the dialog, then opens the date picker for the field with the
 * flag set to true.
 */
public class EditVisitConfirmListener implements View.OnClickListener {

    public final EditVisitScreen screen;
    public final Dialog dialog;
    public final Integer fieldId;

    public EditVisitConfirmListener(EditVisitScreen screen, Dialog dialog, Integer fieldId) {
        this.screen = screen;
        this.dialog = dialog;
        this.fieldId = fieldId;
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed first, so the date picker does not open on top of it. This
        // differs from the dismiss listener only in the flag.
        this.dialog.dismiss();
        EditVisitScreen.openDatePicker(this.screen, this.fieldId, true);
    }
}
