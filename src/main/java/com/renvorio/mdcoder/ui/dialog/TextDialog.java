/*
 * Shows a modal dialog with one text field, pre-filled from value, and reports OK or Cancel to a
 * TextDialogListener. On OK the field's text is copied into value before the done callback, so the
 * listener reads the edited text through getValue. On Cancel, value is left as it was. The back
 * key and outside touches do not close the dialog, so it closes through its buttons.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.renvorio.mdcoder.R;

public class TextDialog
{
	/**
	 * Called directly by onCancel and onDone, so it must be non-null before either button is
	 * pressed.
	 */
	public TextDialogListener listener;
	public Context context;
	public String title;
	/**
	 * Starting text for the field, read when show runs; it is replaced with the field's text only
	 * on OK.
	 */
	public String value;

	public TextDialog(Context context, TextDialogListener listener, String title)
	{
		super();

		this.listener = listener;
		this.context = context;
		this.title = title;
	}

	public String getTitle()
	{
		return title;
	}

	public String getValue()
	{
		return value;
	}

	public void onCancel()
	{
		listener.textDialogCanceled(this);
	}

	public void onDone()
	{
		listener.textDialogDone(this);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Builds a new view and dialog on every call, so title and value must be set before calling.
	 */
	public void show()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent because the AlertDialog takes the view through setView.
		View textEntryView = inflater.inflate(R.layout.text_entry, null);

		EditText editText = (EditText) textEntryView.findViewById(R.id.text_edit);
		editText.setText(value);
		editText.setTextColor(Color.WHITE);

		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setCancelable(false)
				.setView(textEntryView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Dialog d = (Dialog) dialog;
						// The field is looked up again through the dialog at click time, so value
						// gets what the user typed rather than the starting text.
						EditText te = (EditText) d.findViewById(R.id.text_edit);
						value = te.getText().toString();
						// value is assigned first so the listener sees the new text.
						onDone();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						onCancel();
					}
				}).create();

		alertDialog.show();
	}

	// -------------------------------------------------------------------------
	//  INTERFACE
	// -------------------------------------------------------------------------

	public interface TextDialogListener
	{
		public void textDialogCanceled(TextDialog textDialog);
		public void textDialogDone(TextDialog textDialog);
	}
}
