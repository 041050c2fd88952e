package datetimepicker.listeners;

import com.mdcoder.datetimepicker.SingleDateAndTimePicker;
import com.mdcoder.datetimepicker.widget.WheelPicker;

/**
 * Scrolls every wheel to the minimum date when the current date is before it
 */
public class SingleDateScrollTask implements Runnable {

    public final SingleDateAndTimePicker picker;

    /**
     * Ctor
     * @param picker the picker instance
     */
    public SingleDateScrollTask(SingleDateAndTimePicker picker) {
        this.picker = picker;
    }

    @Override
    public void run() {
        // Does nothing when no minimum is set or the date is not before it; otherwise every wheel,
        // not only the one moved, jumps to minDate's index.
        if (picker.minDate != null) {
            if (picker.isBeforeMinDate(picker.getDate())) {
                for (WheelPicker wheel : picker.pickers)
                    wheel.scrollTo(wheel.findIndexOfDate(picker.minDate));
            }
        }
    }
}
