/*
 * Shows a non-cancelable alert containing a message, a checkbox and the checkbox's description,
 * then reports the outcome to a listener. The caller constructs it with all texts and calls show.
 * The same object comes back in alertWithCheckBoxDialogDone or alertWithCheckBoxDialogCanceled,
 * where isCheckBoxChecked gives the box's last state. Texts are read only when show builds the
 * view, so setters called afterwards do not change an open dialog.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.StringUtil;

public class AlertWithCheckBoxDialog {

	public AlertWithCheckBoxDialogListener listener;

	public String title;

	public String message;

	/**
	 * Starts with the constructor's value; the click listener set in show keeps it in step with
	 * the box as the user toggles it.
	 */
	public boolean checkBoxChecked;

	public String checkBoxLabel;

	public String positiveLabel;

	public String negativeLabel;

	public Context context;

	public TextView messageView;

	public CheckBox checkBox;

	public TextView checkBoxDescView;

	/**
	 * Null until show creates the dialog.
	 */
	public Dialog dialog = null;

	public AlertWithCheckBoxDialog(Context context,
			AlertWithCheckBoxDialogListener listener, String title,
			String message, boolean checkBoxChecked, String positiveLabel,
			String negativeLabel, String checkBoxLabel) {
		super();
		this.listener = listener;
		this.context = context;
		this.checkBoxChecked = checkBoxChecked;
		this.message = message;
		this.title = title;
		this.positiveLabel = positiveLabel;
		this.negativeLabel = negativeLabel;
		this.checkBoxLabel = checkBoxLabel;
	}

	public String getCheckBoxLabel() {
		return checkBoxLabel;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCheckBoxChecked() {
		return checkBoxChecked;
	}

	public void onCancel() {
		listener.alertWithCheckBoxDialogCanceled(this);
	}

	public void onDone() {
		listener.alertWithCheckBoxDialogDone(this);
	}

	public void setCheckBoxChecked(boolean checkBoxChecked) {
		this.checkBoxChecked = checkBoxChecked;
	}

	public void setCheckBoxLabel(String checkBoxLabel) {
		this.checkBoxLabel = checkBoxLabel;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void show() {

		LayoutInflater li = LayoutInflater.from(context);

		View alertWithCheckBoxView = li.inflate(R.layout.alertwithcheckbox,
				null);

		messageView = (TextView) alertWithCheckBoxView
				.findViewById(R.id.alertTextView);
		messageView.setText(message);

		checkBox = (CheckBox) alertWithCheckBoxView
				.findViewById(R.id.alertCheckBox);
		checkBox.setChecked(checkBoxChecked);
		// Copies the box state on each click so the listener can read it from this object after
		// the dialog has closed.
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkBoxChecked = checkBox.isChecked();
			}
		});

		checkBoxDescView = (TextView) alertWithCheckBoxView
				.findViewById(R.id.alertCheckBoxDesc);
		checkBoxDescView.setText(checkBoxLabel);

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setView(alertWithCheckBoxView);

		// Both the builder and the dialog are non-cancelable, so back-press or an outside touch
		// cannot close it; only a button ends it, and each button calls onDone or onCancel.
		builder.setCancelable(false);
		if (!StringUtil.isEmpty(positiveLabel)) {
			builder.setPositiveButton(positiveLabel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onDone();
						}
					});
		}
		if (!StringUtil.isEmpty(negativeLabel)) {
			builder.setNegativeButton(negativeLabel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onCancel();
						}
					});
		}
		// With both labels empty no button would be added and the non-cancelable dialog could
		// never close, so a fallback OK button reports done.
		if (StringUtil.isEmpty(positiveLabel)
				&& StringUtil.isEmpty(negativeLabel)) {
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onDone();
						}
					});
		}

		dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Both callbacks receive this object, so the caller reads the checkbox state and texts from
	 * it.
	 */
	public interface AlertWithCheckBoxDialogListener {
		public void alertWithCheckBoxDialogCanceled(AlertWithCheckBoxDialog dialog);
		public void alertWithCheckBoxDialogDone(AlertWithCheckBoxDialog dialog);
	}
}
