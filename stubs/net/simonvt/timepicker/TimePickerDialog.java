// Stand-in for the android-timepicker backport's dialog (not on Maven Central), with the seconds and the "Clear"
// button this app's copy added: Set reports onTimeSet(picker, h, m, s), Clear reports onTimeClear(picker).
package net.simonvt.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class TimePickerDialog extends AlertDialog {
    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute, int second);

        void onTimeClear(TimePicker view);
    }

    public final TimePicker timePicker;
    public final OnTimeSetListener listener;

    /**
     * The is24HourView argument is ignored in this stub, whose hour wheel always runs 0 to 23,
     * unlike the backport, which uses it to choose a 12- or 24-hour picker.
     */
    public TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int second, boolean is24HourView) {
        super(context);
        this.listener = listener;
        timePicker = new TimePicker(context, hourOfDay, minute, second);
        setView(timePicker);
        setButton(BUTTON_POSITIVE, "Set", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                timePicker.clearFocus();
                if (TimePickerDialog.this.listener != null) {
                    TimePickerDialog.this.listener.onTimeSet(timePicker, timePicker.hourPicker.getValue(),
                            timePicker.minutePicker.getValue(), timePicker.secondPicker.getValue());
                }
            }
        });
        setButton(BUTTON_NEUTRAL, "Clear", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (TimePickerDialog.this.listener != null) {
                    TimePickerDialog.this.listener.onTimeClear(timePicker);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
