/*
 * Shows a titled list of arbitrary objects and returns the one the user taps. The caller fills
 * getListOfValues or calls setListOfValues, then calls show. RowAdapter reads listOfValues on
 * every call, so later edits appear after refreshListViewData or refreshListView. Tapping a row
 * passes its element to the listener through onDone and closes the dialog; the only button is
 * Cancel. Row sizes come from computeDialogWidth, which reads the display through the dialog's
 * window.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;

import java.util.ArrayList;

public class GenericListPickerDialog {

	public GenericListPickerDialogListener listener;

	public ListView listView;

	public Context context;

	public Dialog dialog = null;

	/**
	 * Raw list whose elements are shown through toString; a null element shows as an empty row.
	 */
	public ArrayList listOfValues;

	public String title;

	public GenericListPickerDialog(Context context,
			GenericListPickerDialogListener listener, String title) {
		super();
		this.listener = listener;
		this.context = context;
		this.listOfValues = new ArrayList();
		this.title = title;
	}

	/**
	 * Custom rows for the list values.
	 * 
	 */
	public class RowAdapter extends ArrayAdapter {
		public LayoutInflater inflater;

		public RowAdapter(Context context, int resourceId) {
			super(context, resourceId);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listOfValues.size();
		}

		@Override
		public Object getItem(int position) {
			return listOfValues.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// The position is returned as the id, so an id names a slot in the list rather than a
			// particular value.
			return arg0;
		}

		@Override
		public int getItemViewType(int i) {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when the ListView offers one and inflates rowcell only
			// otherwise; the sizing and text below run on every bind, either way.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.rowcell, null);
			}

			final LinearLayout rowLayoutView = (LinearLayout) convertView
					.findViewById(R.id.cellRowLayout);
			final TextView titleView = (TextView) convertView
					.findViewById(R.id.cellRowView);
			titleView.setSingleLine();

			// Computed per row; for example, a 1080-pixel display with a scale of 2.0 gives 540,
			// which is passed as the width of the row layout, the title and the list cell.
			int dialogWidth = computeDialogWidth();

			MDCoderBaseScreen.setTableRowViewSize(rowLayoutView, dialogWidth,
					40);
			MDCoderBaseScreen.setLinearLayoutViewSize(titleView,
					dialogWidth, 20);
			MDCoderBaseScreen.setAbsListLayoutViewSize(convertView,
					dialogWidth, 40);

			Object value = listOfValues.get(position);

			if (value != null) {
				titleView.setText(value.toString());
			} else {
				titleView.setText("");
			}

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return listOfValues.isEmpty();
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Compute the width of the list: the display width divided by the screen scale.
	 * 
	 * @return the scaled display width
	 */
	public final int computeDialogWidth() {
		DisplayMetrics metrics = new DisplayMetrics();

		// dialog must already be set; show assigns it before displaying, and rows are laid out
		// only once it is shown.
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The integer cast drops any fraction of the scaled width.
		int width = (int) (metrics.widthPixels / MDCoderBaseScreen.scale);

		return width;
	}

	public ArrayList getListOfValues() {
		return listOfValues;
	}

	public String getTitle() {
		return title;
	}

	public void onCancel() {
		listener.genericListPickerDialogCancel(this);
	}

	/**
	 * Notifies the listener first and then dismisses, because a row tap is not a dialog button and
	 * would otherwise leave the dialog open.
	 */
	public void onDone(Object selectedValue) {
		listener.genericListPickerDialogDone(this, selectedValue);
		dialog.dismiss();
	}

	/**
	 * Redraws the visible rows without telling the adapter that the data changed; listView is null
	 * until show.
	 */
	public void refreshListView() {
		listView.invalidateViews();
	}

	/**
	 * Call after editing or replacing listOfValues once the dialog is shown; it tells the
	 * adapter's observers that the data set is invalid.
	 */
	public void refreshListViewData() {
		RowAdapter adapter = (RowAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Replaces the reference; the adapter picks up the new list the next time it reads the field.
	 */
	public void setListOfValues(ArrayList listOfValues) {
		this.listOfValues = listOfValues;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void show() {
		LayoutInflater inflater = LayoutInflater.from(context);

		final View genericListPickerView = inflater.inflate(
				R.layout.genericpickerdialog, null);

		listView = (ListView) genericListPickerView
				.findViewById(R.id.pickerListView);

		listView.setAdapter(new RowAdapter(context, R.layout.rowcell));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Selection goes through toggleSelectedItem, which picks the value by position.
				toggleSelectedItem(listView.getChildAt(position), position);
			}
		});

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle(title).setCancelable(false)
				.setView(genericListPickerView);

		// There is no positive button, because a choice is made by tapping a row; AlertDialog
		// closes itself after onCancel runs.
		alertDialogBuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onCancel();
					}
				});

		dialog = alertDialogBuilder.create();

		dialog.show();
	}

	public void toggleSelectedItem(View view, int position) {
		onDone(listOfValues.get(position));
	}

	public interface GenericListPickerDialogListener {
		public void genericListPickerDialogCancel(GenericListPickerDialog dialog);

		public void genericListPickerDialogDone(GenericListPickerDialog dialog, Object selectedValue);
	}
}
