package datetimepicker.listeners;

import com.mdcoder.datetimepicker.SingleDateAndTimePicker;
import com.mdcoder.datetimepicker.widget.WheelPicker;

/**
 * Scrolls every wheel to the maximum date when the current date is after it
 */
public class ScrollToSelectedDateTask implements Runnable {

    public final SingleDateAndTimePicker picker;

    /**
     * Ctor
     * @param picker the picker instance
     */
    public ScrollToSelectedDateTask(SingleDateAndTimePicker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        // Does nothing without a maximum or when the date is within it; otherwise all wheels move
        // together to the index of maxDate.
        if(picker.maxDate != null) {
            if (picker.isAfterMaxDate(picker.getDate())) {
                for (WheelPicker wheel : picker.pickers)
                    wheel.scrollTo(wheel.findIndexOfDate(picker.maxDate));
            }
        }
    }
}
