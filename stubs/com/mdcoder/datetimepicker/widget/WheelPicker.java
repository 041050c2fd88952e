// Stand-in for one wheel of the maker's date/time picker module (not published): a NumberPicker over days from a
// first day, or over the hours or minutes of a date (field is Calendar.DAY_OF_YEAR, HOUR_OF_DAY or MINUTE).
package com.mdcoder.datetimepicker.widget;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

public class WheelPicker extends NumberPicker {
    public final int field;
    public final Calendar first;

    public WheelPicker(Context context, int field, Calendar first, String[] labels) {
        super(context);
        this.field = field;
        this.first = first;
        setMinValue(0);
        setMaxValue(labels.length - 1);
        setDisplayedValues(labels);
    }

    public int findIndexOfDate(Date date) {
        return indexOf(field, first, date);
    }

    public static int indexOf(int field, Calendar first, Date date) {
        Calendar calendar = (Calendar) first.clone();
        calendar.setTime(date);
        if (field != Calendar.DAY_OF_YEAR) {
            return calendar.get(field);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return Math.round((calendar.getTimeInMillis() - first.getTimeInMillis()) / 86400000f);
    }

    public void scrollTo(int index) {
        setValue(Math.max(getMinValue(), Math.min(getMaxValue(), index)));
    }
}
