// Stand-in for MaterialCalendarView.getCalendarMode(), which the app's own modified copy of material-calendarview
// had and the served 1.4.3 keeps private: reads the view's current display mode.
package com.prolificinteractive.materialcalendarview;

import java.lang.reflect.Field;

public final class CalendarModes {

    public static CalendarMode of(MaterialCalendarView view) {
        try {
            Field field = MaterialCalendarView.class.getDeclaredField("calendarMode");
            field.setAccessible(true);
            return (CalendarMode) field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
