// Stand-in for the segmented radio button library (not on Maven Central): a RadioGroup whose buttons are drawn as
// one bar of segments, the outer ends rounded. Only the members this app calls.
package com.makeramen.segmented;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        changeButtonsImages();
    }

    /** Gives each button the segment look of its place: first, middle, last or only. */
    public void changeButtonsImages() {
        int count = getChildCount();
        float r = 6 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            float left = i == 0 ? r : 0, right = i == count - 1 ? r : 0;
            float[] radii = {left, left, right, right, right, right, left, left};
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[] {android.R.attr.state_checked}, segment(radii, Color.GRAY));
            background.addState(new int[0], segment(radii, Color.WHITE));
            child.setBackground(background);
            if (child instanceof RadioButton) {
                ((RadioButton) child).setButtonDrawable(null);
                ((RadioButton) child).setGravity(Gravity.CENTER);
            }
        }
    }

    private GradientDrawable segment(float[] radii, int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(radii);
        shape.setColor(color);
        shape.setStroke(1, Color.GRAY);
        return shape;
    }
}
