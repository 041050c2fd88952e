package com.renvorio.mdcoder.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows a code which can be tapped like a link.
 */
public class LinkEnabledTextView extends TextView {

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
