package datetimepicker.sheet;

import android.view.View;

import com.mdcoder.datetimepicker.dialog.BottomSheetHelper;
import com.mdcoder.datetimepicker.dialog.DoubleDateAndTimePickerDialog;

/**
 * Sets up the double date & time dialog bottom sheet
 */
public class DoubleDialogSheetListener implements BottomSheetHelper.Listener {

    public final DoubleDateAndTimePickerDialog dialog;

    /**
     * Ctor
     * @param dialog the double date & time dialog instance
     */
    public DoubleDialogSheetListener(DoubleDateAndTimePickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onOpen() {}

    @Override
    public void onLoaded(View sheetView) {
        dialog.init(sheetView);
    }

    @Override
    public void onClose() {
        dialog.onClose();
    }
}
