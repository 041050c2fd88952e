// Stand-in for the date/time picker module's R: its names point at the app's resources
// (res/layout/datetimepicker_bottom_sheet.xml).
package com.mdcoder.datetimepicker;

public final class R {
    public static final class id {
        public static final int bottom_sheet_background = com.renvorio.mdcoder.R.id.bottom_sheet_background;
        public static final int datetimepicker_title = com.renvorio.mdcoder.R.id.datetimepicker_title;
        public static final int datetimepicker_ok = com.renvorio.mdcoder.R.id.datetimepicker_ok;
        public static final int datetimepicker_picker = com.renvorio.mdcoder.R.id.datetimepicker_picker;
    }

    public static final class layout {
        public static final int datetimepicker_bottom_sheet = com.renvorio.mdcoder.R.layout.datetimepicker_bottom_sheet;
    }
}
