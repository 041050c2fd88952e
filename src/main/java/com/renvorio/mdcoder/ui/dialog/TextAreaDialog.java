/*
 * Edits a multi-line text value in a non-cancelable dialog and reports the result to a listener.
 * The caller sets the starting text with setValue and calls show. On OK, the listener reads the
 * edited text through getValue inside textAreaDialogDone. Cancel leaves value as it was.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

public class TextAreaDialog {

	public TextAreaDialogListener listener;

	public String value;

	public Context context;

	public String title;

	public TextAreaDialog(Context context, TextAreaDialogListener listener,
			String title) {
		super();
		this.listener = listener;
		this.context = context;
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}

	public void onCancel() {
		listener.textAreaDialogCanceled(this);
	}

	public void onDone() {
		listener.textAreaDialogDone(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValue(String value) {
		// Maps null to an empty string; value stays null only if this was never called.
		this.value = (value != null) ? value : "";
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(context);

		final View textAreaEntry = inflater.inflate(R.layout.textarea_entry,
				null);

		final EditText valueInput = (EditText) textAreaEntry
				.findViewById(R.id.textarea_edit);
		valueInput.setText(value);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle(title).setCancelable(false).setView(textAreaEntry);

		alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Looks the field up through the clicked dialog, which holds the inflated
						// layout, rather than capturing the outer valueInput.
						EditText valueInput = (EditText) ((Dialog) dialog)
								.findViewById(R.id.textarea_edit);

						// Stored before onDone so the listener sees the edited text.
						value = valueInput.getText().toString();

						Log.error("value.." + value);

						onDone();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onCancel();
					}
				});

		// The dialog is not kept in a field; since it is non-cancelable, only its OK and Cancel
		// buttons close it.
		alertDialogBuilder.create().show();
	}

	public interface TextAreaDialogListener {
		public void textAreaDialogCanceled(TextAreaDialog dialog);

		public void textAreaDialogDone(TextAreaDialog dialog);
	}
}
