/*
 * Bottom-sheet dialog for choosing a duration from eight fixed minute values, shown in a
 * NumberPicker whose integer value is an index into minuteOptions. The host may set initialValue
 * before the view is created; onViewCreated then opens the picker on the matching option and seeds
 * selectedMinutes from it. Handler objects are given this fragment for value changes and both
 * button clicks, and notifyDurationDone reports selectedMinutes to the DurationDialogListener
 * taken from the attaching context.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.handlers.MinutesPickerOkClickListener;
import app.ui.handlers.MinutesPickerOkListener;
import app.ui.handlers.MinutesPickerValueListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renvorio.mdcoder.R;

public class MinutesPickerDialog extends BottomSheetDialogFragment {
    public NumberPicker minutesPicker;
    public DurationDialogListener listener;
    public int selectedMinutes;
    /**
     * The picker index maps into this array, and each entry is parsed with Integer.valueOf, so
     * every string must be a plain integer.
     */
    public String[] minuteOptions = { "15", "30", "45", "60", "75", "90", "105", "120" };
    /**
     * The default 0 matches no option, so the picker opens on 15.
     */
    public Integer initialValue = 0;

    public static MinutesPickerDialog newInstance() {
        return new MinutesPickerDialog();
    }

    /**
     * With no listener attached this does nothing and the sheet stays open.
     */
    public final void dismissIfListening() {
        if(listener != null) {
            dismiss();
        }
    }

    /**
     * Reports the current selection before dismissing; without a listener neither happens.
     */
    public final void notifyDurationDone() {
        if(listener != null) {
            listener.durationDialogDone(selectedMinutes);
            dismiss();
        }
    }

    public Integer getInitialValue() {
        return initialValue;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The listener is only picked up when the host context implements the interface; otherwise
        // it stays null unless the public field is assigned directly.
        if (context instanceof DurationDialogListener) {
            listener = (DurationDialogListener) context;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_minutes_bottom_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.minutesPicker = view.findViewById(R.id.minutesPicker);
        TextView cancel = view.findViewById(R.id.cancel);
        TextView done = view.findViewById(R.id.done);

        // Starts at the first option (15); set again below to the option the picker opens on.
        selectedMinutes = Integer.valueOf(minuteOptions[0]);

        minutesPicker.setMinValue(0);
        // The picker's range is the index range 0 to 7, and setDisplayedValues shows the minute
        // strings in place of those indices.
        minutesPicker.setMaxValue(minuteOptions.length - 1);
        minutesPicker.setWrapSelectorWheel(false);
        minutesPicker.setDisplayedValues(minuteOptions);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values are chosen by scrolling, not typing.
        minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        NumberPicker numberPicker = this.minutesPicker;
        int target = 0;
        // Looks for the option equal to initialValue, e.g. 45 stops at i = 2, so the picker opens
        // on "45"; a value such as 50 finds no match and target stays 0 (15).
        if (this.initialValue != null) {
            int i = 0;
            while (i < this.minuteOptions.length) {
                if (this.initialValue == Integer.valueOf(this.minuteOptions[i])) {
                    target = i;
                    break;
                }
                else {
                    i++;
                }
            }
        }
        numberPicker.setValue(target);
        // Re-derived so that pressing done without scrolling returns the value actually shown.
        selectedMinutes = Integer.valueOf(minuteOptions[target]);
        minutesPicker.setOnValueChangedListener(new MinutesPickerValueListener(this));
        cancel.setOnClickListener(new MinutesPickerOkListener(this));
        done.setOnClickListener(new MinutesPickerOkClickListener(this));
    }


    public void setInitialValue(Integer mins) {
        this.initialValue = mins;
    }

    /**
     * The value is a picker index, e.g. 3 gives 60; an out-of-range index throws inside the try
     * and leaves the previous selection in place.
     */
    public final void updateSelectedMinutes(int value) {
        Log.d("picker value", "" + value);
        try {
            this.selectedMinutes = Integer.valueOf(this.minuteOptions[value]);
        } catch (Exception e) {
        }
    }

    public interface DurationDialogListener {
        void durationDialogDone(Integer minutes);
    }
}
