// Stand-in for the maker's date/time picker module (not published): day, hour and minute wheels. After each turn
// the wheels are put back inside minDate/maxDate (datetimepicker.listeners tasks). Only the members used.
package com.mdcoder.datetimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.mdcoder.datetimepicker.widget.WheelPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import datetimepicker.listeners.ScrollToSelectedDateTask;
import datetimepicker.listeners.SingleDateScrollTask;

public class SingleDateAndTimePicker extends LinearLayout {
    public Date minDate;
    public Date maxDate;
    public List<WheelPicker> pickers = new ArrayList<WheelPicker>();
    public TimeZone timeZone = TimeZone.getDefault();
    public SimpleDateFormat dayFormatter = new SimpleDateFormat("EEE d MMM");
    public WheelPicker daysPicker, hoursPicker, minutesPicker;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /** Builds the wheels (days from minDate, or a year either side of the date, up to maxDate) showing date. */
    public void setup(Date date) {
        removeAllViews();
        pickers.clear();
        Calendar first = Calendar.getInstance(timeZone);
        first.setTime(minDate != null ? minDate : date);
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        if (minDate == null) {
            first.add(Calendar.DAY_OF_YEAR, -365);
        }
        int days = 366 + (minDate == null ? 365 : 0);
        if (maxDate != null) {
            days = Math.max(1, Math.min(days, WheelPicker.indexOf(Calendar.DAY_OF_YEAR, first, maxDate) + 1));
        }
        String[] dayLabels = new String[days];
        Calendar day = (Calendar) first.clone();
        dayFormatter.setTimeZone(timeZone);
        for (int i = 0; i < days; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            dayLabels[i] = dayFormatter.format(day.getTime());
        }
        daysPicker = new WheelPicker(getContext(), Calendar.DAY_OF_YEAR, first, dayLabels);
        hoursPicker = new WheelPicker(getContext(), Calendar.HOUR_OF_DAY, first, numbers(24));
        minutesPicker = new WheelPicker(getContext(), Calendar.MINUTE, first, numbers(60));
        for (WheelPicker wheel : new WheelPicker[] {daysPicker, hoursPicker, minutesPicker}) {
            wheel.scrollTo(wheel.findIndexOfDate(date));
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    post(new SingleDateScrollTask(SingleDateAndTimePicker.this));
                    post(new ScrollToSelectedDateTask(SingleDateAndTimePicker.this));
                }
            });
            pickers.add(wheel);
            addView(wheel);
        }
    }

    private static String[] numbers(int count) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format("%02d", i);
        }
        return labels;
    }

    public Date getDate() {
        Calendar calendar = (Calendar) daysPicker.first.clone();
        calendar.add(Calendar.DAY_OF_YEAR, daysPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hoursPicker.getValue());
        calendar.set(Calendar.MINUTE, minutesPicker.getValue());
        return calendar.getTime();
    }

    public boolean isAfterMaxDate(Date date) {
        return maxDate != null && date.after(maxDate);
    }

    public boolean isBeforeMinDate(Date date) {
        return minDate != null && date.before(minDate);
    }
}
