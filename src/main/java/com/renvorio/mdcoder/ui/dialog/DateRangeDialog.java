/*
 * Lets the user choose an optional start and end date, then hands both back to a listener. show
 * inflates the layout and wires the buttons. The two date buttons set pickTarget and open a system
 * date picker, and dateSetListener stores the picked date into startDate or endDate. The clear
 * buttons null a date, and Today sets both dates to now and finishes at once. After each change,
 * updateDateLabels refreshes the button texts. OK, Cancel and Today notify the listener, which
 * reads getStartDate and getEndDate; either may be null.
 */
package com.renvorio.mdcoder.ui.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import app.util.DataHelpers;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog {

	public DateRangeDialogListener listener;

	/**
	 * Null means no date chosen; values set through setStartDate or setEndDate before show become
	 * the initial labels and the picker's starting dates.
	 */
	public Date startDate;

	public Date endDate;

	public Context context;

	/**
	 * 1 when the start button opened the picker and 2 for the end button; dateSetListener writes
	 * to endDate for any value other than 1.
	 */
	public int pickTarget = 0;

	public Dialog dialog = null;

	public Button startDateButton;

	public Button endDateButton;

	public Button clearStartDateButton;

	public Button clearEndDateButton;

	public Button todayButton;

	/**
	 * Receives the picker's year, zero-based month and day; month 2 with day 5 becomes the fifth
	 * day of the third month.
	 */
	public DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {

			Calendar cal = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
			cal.set(Calendar.DATE, dayOfMonth);

			Date newDate = new Date(cal.getTimeInMillis());

			if (pickTarget == 1) {
				startDate = newDate;
			} else {
				endDate = newDate;
			}
			updateDateLabels();
		}
	};

	public DateRangeDialog(Context context, DateRangeDialogListener listener) {
		super();
		this.listener = listener;
		this.context = context;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void onCancel() {
		listener.dateRangeDialogCanceled(this);
	}

	public void onDone() {
		listener.dateRangeDialogDone(this);
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void show() {

		LayoutInflater inflater = LayoutInflater.from(context);

		final View dateRangeView = inflater.inflate(R.layout.daterange, null);

		// wire up the start date pick button:
		startDateButton = (Button) dateRangeView
				.findViewById(R.id.startDateButton);
		startDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pickTarget = 1;
				showDatePicker(DateRangeDialog.this);
			}
		});

		clearStartDateButton = (Button) dateRangeView
				.findViewById(R.id.clearStartDateButton);
		clearStartDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// clear the start date value
				startDate = null;
				// update the label
				updateDateLabels();
			}
		});

		// wire up the end date pick button:
		endDateButton = (Button) dateRangeView
				.findViewById(R.id.endDateButton);
		endDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pickTarget = 2;
				showDatePicker(DateRangeDialog.this);
			}
		});

		clearEndDateButton = (Button) dateRangeView
				.findViewById(R.id.clearEndDateButton);
		clearEndDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// clear the end date value
				endDate = null;
				// update the label
				updateDateLabels();
			}
		});

		// wire up the Today button:
		todayButton = (Button) dateRangeView
				.findViewById(R.id.todayButton);
		todayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectToday();
			}
		});

		// Drawn before the dialog appears so preset dates show at once.
		updateDateLabels();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle("Please select date(s):").setCancelable(false)
				.setView(dateRangeView);

		alertDialogBuilder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onDone();
					}
				});
		alertDialogBuilder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onCancel();
					}
				});

		dialog = alertDialogBuilder.create();

		dialog.show();
	}

	/**
	 * Static helper that takes the dialog explicitly; it opens the picker on the date for the
	 * current pickTarget, falling back to the current date when that field is null.
	 */
	public static void showDatePicker(DateRangeDialog ctx) {

		Date showValue = (ctx.pickTarget == 1) ? ctx.startDate : ctx.endDate;

		if (showValue == null)
			showValue = new Date();

		Calendar cld = Calendar.getInstance();
		cld.setTimeInMillis(showValue.getTime());
		int selectYear = cld.get(Calendar.YEAR);
		int selectMonth = cld.get(Calendar.MONTH);
		int selectDay = cld.get(Calendar.DATE);

		DatePickerDialog dialog = new DatePickerDialog(ctx.context,
				ctx.dateSetListener, selectYear, selectMonth, selectDay);
		dialog.show();
	}

	/**
	 * Needs show to have run, since it writes to the buttons found there; a null date shows a
	 * dashed placeholder.
	 */
	public final void updateDateLabels() {
		if (startDate != null) {
			startDateButton.setText(DateUtil.convertToString(startDate));
		} else {
			startDateButton.setText("--/--/----");
		}
		if (endDate != null) {
			endDateButton.setText(DateUtil.convertToString(endDate));
		} else {
			endDateButton.setText("--/--/----");
		}
	}
	// select Today date
	public final void selectToday() {
		// Both dates get the current instant; onDone runs before dismiss, so the listener reads
		// the values while the dialog still exists.
		startDate = new Date();
		endDate = new Date();
		onDone();
		// Needed because this path is not an AlertDialog button, which would close the dialog by
		// itself.
		dialog.dismiss();
	}

	public interface DateRangeDialogListener {
		public void dateRangeDialogCanceled(DateRangeDialog dialog);

		public void dateRangeDialogDone(DateRangeDialog dialog);
	}
}
