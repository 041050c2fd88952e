// Stand-in for the maker's date/time picker module's two-date dialog (not published). The app never opens one;
// only the members datetimepicker.sheet.DoubleDialogSheetListener calls.
package com.mdcoder.datetimepicker.dialog;

import android.view.View;

public class DoubleDateAndTimePickerDialog {
    public View sheetView;

    public void init(View view) {
        sheetView = view;
    }

    public void onClose() {
        sheetView = null;
    }
}
