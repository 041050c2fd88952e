/*
 * Labels every calendar day in a given set with one shared title string, drawn through TitleSpan.
 */
package com.renvorio.mdcoder.decorator;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.Collection;
import java.util.HashSet;

public class TitleDecorator implements DayViewDecorator {
    public HashSet<CalendarDay> dates;
    public String title;

    public TitleDecorator(Collection<CalendarDay> dates, String title) {
        // Copying into a HashSet makes lookups constant time, hides later changes to the caller's
        // collection and merges duplicate days.
        this.dates = new HashSet<>(dates);
        this.title = title;
    }

    // The served calendar library asks without the month flag.
    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return shouldDecorate(day, false);
    }

    public boolean shouldDecorate(CalendarDay day, boolean isInOtherMonth) {
        // The other-month flag is ignored, so a listed day is labelled even when it is shown
        // outside the current month.
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {
        // A new span is built on each call, using the title as it stands at that moment.
        view.addSpan(new TitleSpan(title));
    }
}
