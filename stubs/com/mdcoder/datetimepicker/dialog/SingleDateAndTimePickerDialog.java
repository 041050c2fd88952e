// Stand-in for the maker's date/time picker module's dialog (not published): a bottom sheet with a title, an OK
// button and a SingleDateAndTimePicker; OK closes the sheet and, once closed, hands the date to the listener.
// curved() and bottomSheet() are looks of the original that change nothing here (it is always a bottom sheet).
package com.mdcoder.datetimepicker.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mdcoder.datetimepicker.R;
import com.mdcoder.datetimepicker.SingleDateAndTimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import datetimepicker.sheet.SingleDialogSheetListener;

public class SingleDateAndTimePickerDialog {
    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    public final BottomSheetHelper bottomSheetHelper;
    public Listener listener;
    public DisplayListener displayListener;
    public SingleDateAndTimePicker picker;
    public String title;
    public TimeZone timeZone;
    public SimpleDateFormat dayFormatter;
    public Date minDate, defaultDate;
    public boolean mustBeOnFuture, okClicked;

    public SingleDateAndTimePickerDialog(Context context) {
        bottomSheetHelper = new BottomSheetHelper(context, R.layout.datetimepicker_bottom_sheet);
        bottomSheetHelper.listener = new SingleDialogSheetListener(this);
    }

    public void init(View view) {
        picker = (SingleDateAndTimePicker) view.findViewById(R.id.datetimepicker_picker);
        if (timeZone != null) {
            picker.timeZone = timeZone;
        }
        if (dayFormatter != null) {
            picker.dayFormatter = dayFormatter;
        }
        Date now = new Date();
        picker.minDate = mustBeOnFuture && (minDate == null || minDate.before(now)) ? now : minDate;
        picker.setup(defaultDate != null ? defaultDate : now);
        TextView titleView = (TextView) view.findViewById(R.id.datetimepicker_title);
        titleView.setText(title);
        view.findViewById(R.id.datetimepicker_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                okClicked = true;
                bottomSheetHelper.hide();
            }
        });
    }

    public void onClose() {
        if (okClicked && listener != null) {
            listener.onDateSelected(picker.getDate());
        }
    }

    public void display() {
        okClicked = false;
        bottomSheetHelper.display();
    }

    public static class Builder {
        private final SingleDateAndTimePickerDialog dialog;

        public Builder(Context context) {
            dialog = new SingleDateAndTimePickerDialog(context);
        }

        public Builder setTimeZone(TimeZone timeZone) {
            dialog.timeZone = timeZone;
            return this;
        }

        public Builder setDayFormatter(SimpleDateFormat dayFormatter) {
            dialog.dayFormatter = dayFormatter;
            return this;
        }

        public Builder title(String title) {
            dialog.title = title;
            return this;
        }

        public Builder minDateRange(Date minDate) {
            dialog.minDate = minDate;
            return this;
        }

        public Builder defaultDate(Date date) {
            dialog.defaultDate = date;
            return this;
        }

        public Builder bottomSheet() {
            return this;
        }

        public Builder curved() {
            return this;
        }

        public Builder mustBeOnFuture() {
            dialog.mustBeOnFuture = true;
            return this;
        }

        public Builder displayListener(DisplayListener listener) {
            dialog.displayListener = listener;
            return this;
        }

        public Builder listener(Listener listener) {
            dialog.listener = listener;
            return this;
        }

        public SingleDateAndTimePickerDialog display() {
            dialog.display();
            return dialog;
        }
    }
}
