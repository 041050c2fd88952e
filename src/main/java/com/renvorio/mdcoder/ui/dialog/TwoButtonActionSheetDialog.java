/*
 * Shows a modal sheet with two labelled action buttons and a Cancel button, and reports which one
 * was pressed. An action button stores BUTTON_ONE or BUTTON_TWO in selectedActionButtonId, calls
 * the listener's done callback, and then dismisses the dialog kept in the dialog field. Cancel
 * calls the canceled callback and does not change the stored id. During the done callback the
 * listener reads the choice through getSelectedActionButtonId.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.renvorio.mdcoder.R;

@SuppressWarnings("FieldCanBeLocal")
public class TwoButtonActionSheetDialog
{
    /**
     * Values stored in selectedActionButtonId; BUTTON_CANCEL is the starting value.
     */
    public static int BUTTON_ONE = 1;
    public static int BUTTON_TWO = 2;
    public static int BUTTON_CANCEL = 0;

    public TwoButtonActionSheetDialogListener listener;
    public Context context;

    public Button buttonOne;
    public Button buttonTwo;
    public String buttonOneText;
    public String buttonTwoText;
    public String title;
    /**
     * Assigned in show and read by the action buttons' handlers to close the sheet. Those handlers
     * can run only after show has assigned it.
     */
    public Dialog dialog = null;
    /**
     * Stays BUTTON_CANCEL unless an action button is pressed. Cancel does not reset it, so an
     * object shown again keeps its earlier choice.
     */
    public int selectedActionButtonId = BUTTON_CANCEL;

	public TwoButtonActionSheetDialog(Context context, TwoButtonActionSheetDialogListener listener, String title, String button1Text, String button2Text)
	{
		super();

		this.listener = listener;
		this.context = context;
		this.buttonOneText = button1Text;
		this.buttonTwoText = button2Text;
		this.title = title;
	}

	public int getSelectedActionButtonId()
	{
		return selectedActionButtonId;
	}

	public String getTitle()
	{
		return title;
	}

	public void onCancel()
	{
		listener.twoButtonActionSheetDialogCanceled(this);
	}

	public void onDone()
	{
		listener.twoButtonActionSheetDialogDone(this);
	}

	public void setSelectedActionButtonId(int selectedActionButtonId)
	{
		this.selectedActionButtonId = selectedActionButtonId;
	}

	public void show()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View theView = inflater.inflate(R.layout.twobuttonactionsheet, null);

		buttonOne = theView.findViewById(R.id.action1Button);
		buttonOne.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Stored before onDone so the listener sees which button was pressed.
				selectedActionButtonId = BUTTON_ONE;
				TwoButtonActionSheetDialog.this.onDone();
				// These are plain views inside the layout, not dialog buttons, so the dialog has
				// to be dismissed here. The Cancel button closes the dialog itself.
				dialog.dismiss();
			}
		});
		buttonOne.setText(buttonOneText);

		buttonTwo = theView.findViewById(R.id.action2Button);
		buttonTwo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectedActionButtonId = BUTTON_TWO;
				TwoButtonActionSheetDialog.this.onDone();
				dialog.dismiss();
			}
		});
		buttonTwo.setText(buttonTwoText);

		// Not cancelable, so the back key and outside touches are ignored and the sheet closes
		// through one of its three buttons.
		dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setCancelable(false)
				.setView(theView)
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						TwoButtonActionSheetDialog.this.onCancel();
					}
				}).create();

		dialog.show();
	}

	// -------------------------------------------------------------------------
	//  INTERFACE
	// -------------------------------------------------------------------------

	public interface TwoButtonActionSheetDialogListener
	{
		public void twoButtonActionSheetDialogCanceled(TwoButtonActionSheetDialog twoButtonActionSheetDialog);
		public void twoButtonActionSheetDialogDone(TwoButtonActionSheetDialog twoButtonActionSheetDialog);
	}
}
