/*
 * Mutable holder tying an on-screen input view to an integer id and its label TextView. getField
 * and setField reach the view field, and getId and setId reach fieldId.
 */
package com.renvorio.mdcoder.ui.component;

import android.view.View;
import android.widget.TextView;

public class VisibleField {

	public View view;

	public int fieldId;

	public TextView labelField;

	public VisibleField() {
		super();
	}

	public VisibleField(View view, int id, TextView labelField) {
		super();
		this.view = view;
		this.fieldId = id;
		this.labelField = labelField;
	}

	public View getField() {
		return view;
	}

	public int getId() {
		return fieldId;
	}

	public TextView getLabelField() {
		return labelField;
	}

	public void setField(View editField) {
		this.view = editField;
	}

	public void setId(int id) {
		this.fieldId = id;
	}

	public void setLabelField(TextView labelField) {
		this.labelField = labelField;
	}
}
