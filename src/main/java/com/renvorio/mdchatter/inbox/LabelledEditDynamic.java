/*
 * Builds a vertical control in code: a horizontal row with a fixed-width icon label on the left
 * and a content container on the right, with a help-text line underneath. The container starts out
 * holding a single-line text view. addContent swaps that text view for arbitrary views, and
 * clearContent puts it back. enable, setText and the other setters act on the text view and the
 * label icon.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An edittext component with an imageview label on the left
 * 
 * 
 */
public class LabelledEditDynamic extends LinearLayout {

    /**
     * View ids fixed at 1 to 6; every instance gives its children these same ids.
     */
    public int rowId = 1;
    public int editTextId = 2;
    public int iconId = 3;
    public int labelFrameId = 4;
    public int helpTextId = 5;
    public int contentViewId = 6;

    public FrameLayout labelFrame;
    public ImageView labelIcon;
    public LinearLayout contentView;
    public TextView editText;
    public TextView helpText;
    public LinearLayout rowLayout;

    /**
     * Views added through addContent, in order; while it is empty the container shows editText.
     */
    public List<View> contentViews = new ArrayList<View>();

    public LabelledEditDynamic(Context context, AttributeSet attrs,
            int defStyle) {
        // Only context and attrs reach the superclass. The same attrs are also passed to the row,
        // label frame, icon, container and text view.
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

        this.contentView = new LinearLayout(context, attrs);
        this.editText = new TextView(context, attrs);

        this.labelFrame.setId(this.labelFrameId);
        this.labelIcon.setId(this.iconId);

        this.contentView.setId(this.contentViewId);
        this.editText.setId(this.editTextId);

        // The label column is 90 pixels wide and its icon 35 pixels wide, centred in the frame;
        // these LayoutParams sizes are raw pixels.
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

        this.contentView.setBackgroundDrawable(null);

        LayoutParams contentViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        contentViewParams.leftMargin = 10;
        contentViewParams.rightMargin = 10;

        this.contentView.setLayoutParams(contentViewParams);
        this.contentView.setPadding(0, 0, 0, 0);
        this.contentView.setGravity(Gravity.CENTER_VERTICAL);

        this.rowLayout.addView(this.labelFrame);
        this.rowLayout.addView(this.contentView);
        this.addView(this.rowLayout);

        // editText is the container's first child; addContent removes it when the first view is
        // added.
        this.contentView.addView(this.editText);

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
    public LabelledEditDynamic(Context context) {
        this(context, null);
    }

    /**
     * A constructor that accepts a context and attributes
     * 
     * @param context the current context
     * @param attrs the view attributes
     */
    public LabelledEditDynamic(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void addContent(View view) {
        if (view != null) {
            // The first added view clears the container, removing editText, and later views are
            // appended. Adding A then B shows A and B side by side with no text view; a null view
            // is ignored.
            if (this.contentViews.isEmpty()) {
                this.getContentView().removeAllViews();
            }

            this.contentViews.add(view);
            this.getContentView().addView(view);
        }
    }

    public void clearContent() {
        // Restores the starting state: the list is emptied and the container holds only editText.
        this.contentViews.clear();
        this.getContentView().removeAllViews();
        this.getContentView().addView(this.editText);
    }

    public void enable(boolean enable) {
        if (enable) {
            // TYPE_NULL gives the text view no soft-keyboard text input; TYPE_CLASS_TEXT restores
            // plain text entry.
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            editText.setInputType(InputType.TYPE_NULL);
        }

        this.editText.setEnabled(enable);
        this.editText.setFocusable(enable);

        // The container follows the same enabled and focusable state as the text view.
        this.contentView.setEnabled(enable);
        this.contentView.setFocusable(enable);
    }

    public LinearLayout getContentView() {
        return this.contentView;
    }

    public TextView getEditText() {
        return this.editText;
    }

    /**
     * Relies on the editable buffer set in the constructor for the cast.
     */
    public Editable getText() {
        return (Editable) editText.getText();
    }

    public void setHelpText(String strText, Context context) {
        helpText.setText(strText);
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
