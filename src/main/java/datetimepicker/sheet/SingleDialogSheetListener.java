package datetimepicker.sheet;

import android.view.View;

import com.mdcoder.datetimepicker.dialog.BottomSheetHelper;
import com.mdcoder.datetimepicker.dialog.SingleDateAndTimePickerDialog;

/**
 * Sets up the single date & time dialog bottom sheet
 */
public class SingleDialogSheetListener implements BottomSheetHelper.Listener {

    public final SingleDateAndTimePickerDialog dialog;

    /**
     * Ctor
     * @param dialog the single date & time picker instance
     */
    public SingleDialogSheetListener(SingleDateAndTimePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onOpen() {}

    @Override
    public void onLoaded(View sheetView) {
        this.dialog.init(sheetView);
        // The display callback runs only after init, so it gets the picker already set up from
        // this sheet view; with none set, nothing is reported.
        if (this.dialog.displayListener != null) {
            this.dialog.displayListener.onDisplayed(this.dialog.picker);
        }
    }

    @Override
    public void onClose() {
        dialog.onClose();
    }
}
