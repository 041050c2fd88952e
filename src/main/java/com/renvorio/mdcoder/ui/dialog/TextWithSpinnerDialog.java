/*
 * Shows a modal dialog with a text field and a spinner of choices, and reports the text and the
 * chosen item to a listener. The constructor copies the caller's list into items, which backs the
 * spinner adapter and maps spinner positions back to strings in onItemSelected. show moves the
 * spinner to the starting item if it is present, then registers this object as the spinner's
 * selection listener. OK copies the field's text into value and passes value and selectedItem to
 * the done callback. Cancel reports neither.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvorio.mdcoder.R;

import java.util.ArrayList;
import java.util.List;

public class TextWithSpinnerDialog implements AdapterView.OnItemSelectedListener
{
	public TextWithSpinnerDialogListener listener;
	public Context context;
	public String title;
	public String value;
	/**
	 * This object's own copy of the choices. A position in this list is a spinner position, and
	 * later changes to the caller's list do not reach it.
	 */
	public List<String> items = new ArrayList<>();
	public String selectedItem;

	public TextWithSpinnerDialog(Context context, TextWithSpinnerDialogListener listener, String title, String value, List<String> items, String selected)
	{
		super();

		this.listener = listener;
		this.context = context;
		this.title = title;
		this.value = value;
		this.items.clear();
		// Passing a null list throws here.
		this.items.addAll(items);
		// Only the starting result. The spinner is positioned to this item when it is in the list,
		// and once the spinner reports a selection, selectedItem follows it instead.
		this.selectedItem = selected;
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
		listener.textWithSpinnerDialogCanceled(this);
	}

	public void onDone()
	{
		// The text and the item are passed as arguments. The item can still be the constructor's
		// value, or null, if the spinner never reported a selection.
		listener.textWithSpinnerDialogDone(this, this.value, this.selectedItem);
	}

	@Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
	{
		// Works only because the adapter was built from this same list, so spinner positions and
		// list indexes line up.
		selectedItem = items.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0)
    {
    }

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void show()
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		View textEntryView = inflater.inflate(R.layout.text_with_spinner_entry, null);

		EditText editText = (EditText) textEntryView.findViewById(R.id.text_edit);
        Spinner spinner = (Spinner) textEntryView.findViewById(R.id.selection_spinner);

		editText.setText(value);

        // The adapter receives items and keeps its own copy for drawing rows.
        TextLineAdapter dataAdapter = new TextLineAdapter(context, R.layout.single_text_line_item, items);
        spinner.setAdapter(dataAdapter);
        // indexOf compares with equals. If selectedItem is null or not in the list it gives -1,
        // and the spinner keeps its default position. Example: items A, B, C with B selected gives
        // index 1, so B is shown.
        int selectedIndex = items.indexOf(selectedItem);
        if (selectedIndex >= 0)
        {
            spinner.setSelection(selectedIndex);
        }
        // Registered after setSelection, so from here on the spinner's choice drives selectedItem.
        spinner.setOnItemSelectedListener(this);

		AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setView(textEntryView)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Dialog d = (Dialog) dialog;
                        EditText te = (EditText) d.findViewById(R.id.text_edit);
						// The typed text is stored before onDone, which passes this.value to the
						// listener.
						TextWithSpinnerDialog.this.value = te.getText().toString();
						TextWithSpinnerDialog.this.onDone();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
						TextWithSpinnerDialog.this.onCancel();
                    }
                }).create();

        alertDialog.show();
	}

	// -------------------------------------------------------------------------
	//  INTERFACE
	// -------------------------------------------------------------------------

	public interface TextWithSpinnerDialogListener
	{
		void textWithSpinnerDialogCanceled(TextWithSpinnerDialog textWithSpinnerDialog);
		void textWithSpinnerDialogDone(TextWithSpinnerDialog textWithSpinnerDialog, String text, String selected);
	}

	/**
	 * Spinner adapter showing each item as a single line of text.
	 */
	public class TextLineAdapter extends ArrayAdapter
	{
		public Context context;
		/**
		 * Rows are drawn from this copy, filled from the same list handed to the superclass, so
		 * its size matches the adapter's count.
		 */
		public List<String> itemList = new ArrayList<>();

		public TextLineAdapter(Context context, int textViewResourceId, List<String> objects)
		{
			super(context, textViewResourceId, objects);

			this.context = context;
			itemList.clear();
			itemList.addAll(objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;

			// A recycled row is reused as is, and a new one is inflated only when none is
			// supplied. The text is set either way, so a reused row never keeps old text.
			if (row == null)
			{
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.single_text_line_item, parent, false);
			}

			String s = itemList.get(position);
			TextView textView = row.findViewById(R.id.single_line_text);
			textView.setText(s);

			return row;
		}

	}
}
