/*
 * TextView used as a two-state toggle: the flag lives in checked, and setChecked swaps between a
 * blue and a gray rectangle background with a matching text color. Nothing here flips the state on
 * click, so callers must call setChecked themselves.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renvorio.mdcoder.R;

public class MyCheckbox extends TextView {
    /**
     * Starts false, but no styling is applied until setChecked is first called, so a fresh view
     * keeps its layout-defined look.
     */
    public boolean checked = false;

    public MyCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_blue));
        } else {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_gray));
        }
        if (!checked) {
            setTextColor(getResources().getColor(R.color.grey));
        } else {
            setTextColor(getResources().getColor(R.color.blue));
        }
    }

    public MyCheckbox(Context context) {
        super(context);
    }

    public MyCheckbox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
