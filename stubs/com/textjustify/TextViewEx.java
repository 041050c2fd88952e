// Stand-in for TextJustify-Android's TextViewEx (not on Maven Central): setText(String, justify) lays the text out
// justified between the margins (Android's own inter-word justification).
package com.textjustify;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewEx extends TextView {
    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text, boolean justify) {
        setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        setText(text);
    }
}
