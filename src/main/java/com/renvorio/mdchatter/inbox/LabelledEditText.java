/*
 * Builds a vertical control in code: a horizontal row with a fixed-width icon label on the left
 * and a single-line text view filling the rest, with a help-text line underneath. The public
 * fields expose the child views, and the setters forward text, input-type and icon changes to
 * them.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;

/**
 * An edittext component with an imageview label on the left
 * 
 * 
 */
public class LabelledEditText extends LinearLayout {

    /**
     * Fixed ids 1 to 5, shared by the children of every instance.
     */
    public int rowId = 1;
    public int editTextId = 2;
    public int iconId = 3;
    public int labelFrameId = 4;
    public int helpTextId = 5;

    public FrameLayout labelFrame;
    public ImageView labelIcon;
    public TextView editText;
    public TextView helpText;
    public LinearLayout rowLayout;

    public LabelledEditText(Context context, AttributeSet attrs, int defStyle) {
        // Only context and attrs reach the superclass; the same attrs are handed to the row, label
        // frame, icon and text view.
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        this.setGravity(Gravity.CENTER);

        this.rowLayout = new LinearLayout(context, attrs);
        this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        this.rowLayout.setId(this.rowId);

        LayoutParams rowLayoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);

        this.rowLayout.setLayoutParams(rowLayoutParams);
        this.rowLayout.setBackgroundResource(R.drawable.edittext_background);
        this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        this.labelFrame = new FrameLayout(context, attrs);
        this.labelIcon = new ImageView(context, attrs);
        this.editText = new TextView(context, attrs);

        this.labelFrame.setId(this.labelFrameId);
        this.labelIcon.setId(this.iconId);
        this.editText.setId(this.editTextId);

        // A 90-pixel label column with a 35-pixel icon centred in it; LayoutParams sizes are raw
        // pixels.
        LayoutParams labelLayoutParams = new LayoutParams(90,
                        LayoutParams.MATCH_PARENT);
        this.labelFrame.setBackgroundResource(R.drawable.edittext_label_background);

        this.labelFrame.setLayoutParams(labelLayoutParams);

        FrameLayout.LayoutParams labelIconLayoutParams = new FrameLayout.LayoutParams(
                        35,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);

        this.labelFrame.addView(this.labelIcon, labelIconLayoutParams);

        this.editText.setBackgroundDrawable(null);
        this.editText.setSingleLine(true);
        // Re-setting the text with an editable buffer lets getText() cast the result to Editable.
        this.editText.setText(this.editText.getText(), TextView.BufferType.EDITABLE);

        LayoutParams editLayoutParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT);
        editLayoutParams.leftMargin = 10;
        editLayoutParams.rightMargin = 10;

        this.editText.setLayoutParams(editLayoutParams);
        this.editText.setPadding(0, 0, 0, 0);
        // setTextSize(float) takes scaled pixels, so 14 follows the user's font scale.
        this.editText.setTextSize(14);
        this.editText.setGravity(Gravity.CENTER_VERTICAL);

        this.rowLayout.addView(this.labelFrame);
        // The text view sits directly in the row next to the label frame, with no content
        // container between them.
        this.rowLayout.addView(this.editText);
        this.addView(this.rowLayout);

        this.helpText = new TextView(context);

        LayoutParams helpParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);

        this.helpText.setLayoutParams(helpParams);
        this.helpText.setId(this.helpTextId);

        this.addView(this.helpText);

        this.setClickable(true);
        this.setFocusable(true);
    }

    /**
     * A constructor that accepts a context
     * 
     * @param context the current context
     */
    public LabelledEditText(Context context) {
        this(context, null);
    }

    /**
     * A constructor that accepts a context and attributes
     * 
     * @param context the current context
     * @param attrs the view attributes
     */
    public LabelledEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void enable(boolean enable) {
        if (enable) {
            // TYPE_NULL gives the text view no soft-keyboard text input; TYPE_CLASS_TEXT restores
            // plain text entry.
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            this.editText.setInputType(InputType.TYPE_NULL);
        }

        // Enabled and focusable follow the same flag, so a disabled field cannot take focus.
        this.editText.setEnabled(enable);
        this.editText.setFocusable(enable);
    }

    public TextView getEditText() {
        return this.editText;
    }

    public Editable getText() {
        // Relies on the editable buffer set in the constructor for the cast.
        return (Editable) this.editText.getText();
    }

    public void setHelpText(String strText, Context context) {
        this.helpText.setText(strText);
    }

    public void setImageDrawable(Drawable drawable) {
        this.labelIcon.setImageDrawable(drawable);
    }

    public void setImageResource(int theId) {
        this.labelIcon.setImageResource(theId);
    }

    /**
     * setInputType and setKeyboardType both set the text view's input type.
     */
    public void setInputType(int type) {
        this.editText.setInputType(type);
    }

    public void setKeyboardType(int type) {
        this.editText.setInputType(type);
    }

    public void setText(CharSequence content) {
        this.editText.setText(content);
    }
}
