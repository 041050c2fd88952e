// Stand-in for the picker this app's copy of the PickView library added (not on Maven Central): up to three value
// wheels for a follow-up "when" (count, unit or status, "later") or a disposition, with OK and Clear buttons.
// The value lists are the stand-in's own; there is no free-form button (its listener has no callback for one).
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;


public class FieldPickerPopWin {
    public static final int AppointmentTypeWhen = 1;
    public static final int AppointmentTypeDisposition = 2;

    public interface OnDataPickedListener {
        void onDataPickCompleted(String field1, String field2, String field3);

        void onDataPickClear();
    }

    public static final String[][] WHEN = {
            {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"},
            {"days", "weeks", "months", "years", "No Date", "Pending Pre-cert", "PRN", "D/C from care"},
            {"later", ""}};
    public static final String[][] DISPOSITION = {{"Office Visit", "Procedure", "Testing"}, {""}, {""}};

    public final Context context;
    public final String[][] choices;
    public final String value;
    public final OnDataPickedListener listener;
    public final NumberPicker[] wheels = new NumberPicker[3];
    public AlertDialog dialog;

    public FieldPickerPopWin(Context context, int type, String value, OnDataPickedListener listener) {
        this.context = context;
        this.choices = type == AppointmentTypeWhen ? WHEN : DISPOSITION;
        this.value = value != null ? value : "";
        this.listener = listener;
    }

    public void hideFreeFormButton() {
    }

    public void showPopWin(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < 3; i++) {
            NumberPicker wheel = new NumberPicker(activity);
            wheel.setMinValue(0);
            wheel.setMaxValue(choices[i].length - 1);
            wheel.setDisplayedValues(choices[i]);
            wheel.setWrapSelectorWheel(false);
            // preselect the choice the current value holds as a word (the last one when several match)
            for (int j = 0; j < choices[i].length; j++) {
                if (!choices[i][j].isEmpty() && (" " + value + " ").contains(" " + choices[i][j] + " ")) {
                    wheel.setValue(j);
                }
            }
            wheels[i] = wheel;
            if (choices[i].length > 1) {
                row.addView(wheel);
            }
        }
        dialog = new AlertDialog.Builder(activity).setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onDataPickCompleted(picked(0), picked(1), picked(2));
                    }
                })
                .setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        listener.onDataPickClear();
                    }
                })
                .show();
    }

    private String picked(int i) {
        return choices[i][wheels[i].getValue()];
    }
}
