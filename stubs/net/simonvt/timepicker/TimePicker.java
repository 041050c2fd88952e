// Stand-in for the android-timepicker backport (not on Maven Central) with its added seconds wheel: hour, minute
// and second wheels (24-hour). Only what this app and TimePickerDialog use.
package net.simonvt.timepicker;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {
    public final NumberPicker hourPicker, minutePicker, secondPicker;

    public TimePicker(Context context, int hour, int minute, int second) {
        super(context);
        setGravity(Gravity.CENTER);
        hourPicker = wheel(23, hour);
        minutePicker = wheel(59, minute);
        secondPicker = wheel(59, second);
    }

    private NumberPicker wheel(int max, int value) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setFormatter(new NumberPicker.Formatter() {
            public String format(int v) {
                return String.format("%02d", v);
            }
        });
        addView(wheel);
        return wheel;
    }
}
