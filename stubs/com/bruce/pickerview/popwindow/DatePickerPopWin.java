// Stand-in for the PickView library's date picker (not on Maven Central), in the form this app's copy has: built
// from a Date, year/month/day wheels or (toggleCalendar) a calendar, with OK, Clear and Free form buttons.
// onDatePickCompleted gets the month zero-based (as Calendar.MONTH) and a "yyyy-MM-dd" description.
package com.bruce.pickerview.popwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a date dialog over a Calendar seeded from the given Date, or from now when it is null. It
 * uses year, month and day wheels by default, or a CalendarView after an odd number of
 * toggleCalendar calls. Any wheel or calendar change writes straight into the shared calendar. OK
 * reports that calendar with a zero-based month, so 5 March 2021 gives month 2 and "2021-03-05".
 * Clear and Free form call their own callbacks unless they were hidden before showPopWin, which
 * reads the flags.
 */
public class DatePickerPopWin {
    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);

        void onDatePickFreeForm();

        void onDatePickClear();
    }

    public final Context context;
    public final OnDatePickedListener listener;
    public final Calendar calendar = Calendar.getInstance();
    public boolean showCalendar;
    public boolean hideClear;
    public boolean hideFreeForm;
    public AlertDialog dialog;

    public DatePickerPopWin(Context context, Date date, OnDatePickedListener listener) {
        this.context = context;
        this.listener = listener;
        calendar.setTime(date != null ? date : new Date());
    }

    public void toggleCalendar() {
        showCalendar = !showCalendar;
    }

    public void hideClearButton(boolean hide) {
        hideClear = hide;
    }

    public void hideFreeFormButton(boolean hide) {
        hideFreeForm = hide;
    }

    public void showPopWin(Activity activity) {
        View content = showCalendar ? calendarView(activity) : wheels(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        int year = calendar.get(Calendar.YEAR), month = calendar.get(Calendar.MONTH), day = calendar.get(Calendar.DAY_OF_MONTH);
                        listener.onDatePickCompleted(year, month, day, String.format("%04d-%02d-%02d", year, month + 1, day));
                    }
                });
        if (!hideClear) {
            builder.setNegativeButton("Clear", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    listener.onDatePickClear();
                }
            });
        }
        if (!hideFreeForm) {
            builder.setNeutralButton("Free form", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    listener.onDatePickFreeForm();
                }
            });
        }
        dialog = builder.show();
    }

    private View calendarView(Context context) {
        CalendarView view = new CalendarView(context);
        view.setDate(calendar.getTimeInMillis());
        view.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            public void onSelectedDayChange(CalendarView v, int year, int month, int day) {
                calendar.set(year, month, day);
            }
        });
        return view;
    }

    private View wheels(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        final NumberPicker year = new NumberPicker(context), month = new NumberPicker(context), day = new NumberPicker(context);
        year.setMinValue(1900);
        year.setMaxValue(2100);
        month.setMinValue(1);
        month.setMaxValue(12);
        day.setMinValue(1);
        NumberPicker.OnValueChangeListener change = new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                calendar.set(year.getValue(), month.getValue() - 1, 1);
                day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, day.getValue());
            }
        };
        day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        year.setValue(calendar.get(Calendar.YEAR));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        for (NumberPicker wheel : new NumberPicker[] {year, month, day}) {
            wheel.setOnValueChangedListener(change);
            row.addView(wheel);
        }
        return row;
    }
}
