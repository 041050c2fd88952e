/*
 * Highlights one day in a calendar view, the date captured when the decorator is built, by drawing
 * a circle drawable behind it and turning its label white. The library asks shouldDecorate about
 * each day and applies decorate to the days that match.
 */
package com.renvorio.mdcoder.decorator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.renvorio.mdcoder.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class CurrentDateDecorator implements DayViewDecorator {
    public CalendarDay currentDate;
    public final Drawable circleDrawable;

    public CurrentDateDecorator(Context context) {
        // Load the circle drawable for today's date from resources
        circleDrawable = ContextCompat.getDrawable(context, R.drawable.circle_current_date);
        // The date is read once here, so the highlighted day stays the same after midnight unless
        // currentDate is reassigned.
        this.currentDate = CalendarDay.today();
    }

    // The served calendar library asks without the month flag.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return shouldDecorate(day, false);
    }

    public boolean shouldDecorate(CalendarDay day, boolean isInOtherMonth) {
        // A null currentDate turns decoration off, and a matching day flagged as belonging to
        // another month is skipped.
        return currentDate != null && day.equals(currentDate) && !isInOtherMonth;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.setBackgroundDrawable(circleDrawable);
        // 0xFFFFFFFF is opaque white in ARGB, so the day number shows against the circle.
        view.addSpan(new ForegroundColorSpan(0xFFFFFFFF));
    }

}
