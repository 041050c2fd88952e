/*
 * Builds a multi-line text input out of child views: a vertical container holding a bordered
 * horizontal row, with an image label frame on the left and an EditText on the right, and a help
 * TextView below the row. The constructor creates and lays out every child in code. The setters
 * and getText pass straight through to those children. Every instance gives its children the same
 * fixed ids, so saving state stores the children's state under the container's own id.
 */
package com.renvorio.mdchatter.inbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

public class LabelledTextArea extends LinearLayout {

	public LinearLayout row;
	public ImageView labelImage;
	public EditText editText;
	public TextView helpText;
	public FrameLayout labelFrame;

	/**
	 * These are the fixed ids given to the children; every instance reuses the same numbers.
	 */
	public int rowId = 1;
	public int editId = 2;
	public int labelImageId = 3;
	public int labelFrameId = 4;
	public int helpId = 5;

	public LabelledTextArea(Context context) {
		this(context, null);
	}
	/**
	 * Disabling sets TYPE_NULL so no keyboard input is accepted. Enabling resets the type to plain
	 * TYPE_CLASS_TEXT, which replaces any type set earlier through setKeyboardType.
	 */
	public void enable(boolean enable) {
		if (enable) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			editText.setInputType(InputType.TYPE_NULL);
		}
		editText.setEnabled(enable);
		editText.setFocusable(enable);
	}
	public Editable getText() {
		return editText.getText();
	}
	public void setHelpText(String help, Context context) {
		Log.debug(help);
		helpText.setText(help);
	}

	public void setHint(CharSequence hint) {
		editText.setHint(hint);
	}

	public void setImageDrawable(Drawable drawable) {
		labelImage.setImageDrawable(drawable);
	}

	public void setImageResource(int resource) {
		labelImage.setImageResource(resource);
	}

	public void setKeyboardType(int hint) {
		editText.setInputType(hint);
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}

	@Override
	protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
		// A view without an id has no key to nest its children under, so the default per-child
		// saving is used.
		if (getId() == NO_ID) {
			super.dispatchSaveInstanceState(container);
			return;
		}
		// The children save into a private array, and that array is stored as one Bundle under
		// this view's id. Without this, the EditTexts of two instances, both with id 2, would
		// write to the same slot of the shared container.
		SparseArray<Parcelable> children = new SparseArray<Parcelable>();
		super.dispatchSaveInstanceState(children);
		Bundle b = new Bundle();
		b.putSparseParcelableArray("children", children);
		container.put(getId(), b);
	}

	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		// Looks for the Bundle written above; if the entry is missing, is not a Bundle, or has no
		// children array, restoring uses the shared container instead.
		Parcelable p = getId() == NO_ID ? null : container.get(getId());
		if (p instanceof Bundle) {
			SparseArray<Parcelable> children = ((Bundle) p).getSparseParcelableArray("children");
			if (children != null) {
				super.dispatchRestoreInstanceState(children);
				return;
			}
		}
		super.dispatchRestoreInstanceState(container);
	}

	public LabelledTextArea(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LabelledTextArea(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);
		
		// Create the row
		row = new LinearLayout(context, attrs);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setId(rowId);
		LinearLayout.LayoutParams r = 
				new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT
						);
		row.setLayoutParams(r);

		row.setBackgroundResource(R.drawable.edittext_background);
		row.setOrientation(LinearLayout.HORIZONTAL);

		// Create the label frame
		labelFrame = new FrameLayout(context, attrs);
		// The children receive the container's AttributeSet, so XML attributes apply to them as
		// well; the setId calls that follow then give them the fixed ids.
		labelImage = new ImageView(context, attrs);
		editText = new EditText(context, attrs);

		labelFrame.setId(labelFrameId);
		labelImage.setId(labelImageId);
		editText.setId(editId);

		// Sizes are raw pixels: a 35-pixel-wide image pinned to the top centre, 10 pixels down,
		// inside a 90-pixel frame that spans the row's height.
		FrameLayout.LayoutParams lf = new FrameLayout.LayoutParams(35, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		lf.topMargin = 10;


		LinearLayout.LayoutParams llf =
				new LinearLayout.LayoutParams(90,
						LayoutParams.MATCH_PARENT);


		labelFrame.setBackgroundResource(R.drawable.edittext_label_background);
		labelFrame.setLayoutParams(llf);
		labelFrame.addView(labelImage, lf);


		// Configure edit text
		editText.setBackgroundDrawable(null);
		// With its background cleared, the row's border shows through, and a weight of 49 lets the
		// text take the width the frame leaves.
		LinearLayout.LayoutParams ep = 
				new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT,
						49
						);

		ep.setMargins(10, 15, 10, 15);

		editText.setLayoutParams(ep);

		editText.setPadding(0, 0, 0, 0);
		editText.setTextSize(14);
		// Exactly eight lines of 14sp text starting at the top-left, so the area keeps the same
		// height whether empty or full.
		editText.setLines(8);
		editText.setGravity(Gravity.TOP | Gravity.LEFT);
		row.addView(labelFrame);
		row.addView(editText);

		addView(row);


		// create help text
		helpText = new TextView(context);
		LinearLayout.LayoutParams hp = 
				new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT
						);

		helpText.setLayoutParams(hp);
		helpText.setId(helpId);

		addView(helpText);

		setClickable(true);
		setFocusable(true);
	}
}
