package com.renvorio.mdcoder.ui.screen;

import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import app.ui.handlers.ScheduleDateTimeInterpreter;

import com.alamkanak.weekview.MonthLoader;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.renvorio.mdcoder.R;

import java.util.Calendar;

/**
 * Abstract base for WeekView schedule screens. Subclasses supply month events and may act on long
 * presses, which do nothing here.
 */
public abstract class ScheduleScreen extends GpsAwareScreen implements WeekView.EventClickListener, MonthLoader.MonthChangeListener,
		WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener {

	public WeekView weekView;

	// 1 = week view, 2 = day view
	public int visibleDays = 1;

	/**
	 * Calendar months are zero-based, hence the +1. For example, 9:05 on March 7 gives "Event of
	 * 09:05 3/7".
	 */
	public String getEventTitle(Calendar time) {
		return String.format("Event of %02d:%02d %s/%d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.MONTH) + 1,
				time.get(Calendar.DAY_OF_MONTH));
	}

	public WeekView getWeekView() {
		return weekView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_screen);

		setTitle("Schedule");

		// Get a reference for the week view in the layout.
		weekView = (WeekView) findViewById(R.id.weekView);

		// Week mode (visibleDays 1) shows seven day columns.
		visibleDays = 1;
		weekView.setNumberOfVisibleDays(7);

		// Sizes are converted from dp/sp to pixels with the current display metrics and truncated
		// to int.
		weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
		weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
		weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));

		weekView.setHourHeight(1);

		// Set an action when any event is clicked.
		weekView.setOnEventClickListener(this);

		// Provide the events of a month whenever the month changes on the week view.
		weekView.setMonthChangeListener(this);

		// Set long press listener for events.
		weekView.setEventLongPressListener(this);

		// Set long press listener for empty view
		weekView.setEmptyViewLongPressListener(this);

		// Set up a date time interpreter to interpret how the date and time will be formatted in
		// the week view.
		setupDateTimeInterpreter(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_menu, menu);

		return true;
	}

	@Override
	public void onEmptyViewLongPress(Calendar time) {
	}

	@Override
	public void onEventClick(WeekViewEvent event, RectF eventRect) {
		displayInfo(event.getName());
	}

	@Override
	public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// Only the week view item uses the condensed date format. The interpreter is replaced for
		// every item, including Today and items passed to the superclass.
		boolean condensed = id == R.id.action_week_view;

		setupDateTimeInterpreter(condensed);

		switch (id) {
		case R.id.action_today:
			weekView.goToToday();
			return true;
		case R.id.action_week_view:
			// Choosing the mode already shown changes nothing but still consumes the event.
			if (visibleDays != 1) {
				item.setChecked(!item.isChecked());
				visibleDays = 1;
				weekView.setNumberOfVisibleDays(7);
				// Lets change some dimensions to best fit the view.
				weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
				weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
				weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
			}
			return true;
		case R.id.action_day_view:
			if (visibleDays != 2) {
				item.setChecked(!item.isChecked());
				visibleDays = 2;
				// Day mode (visibleDays 2) shows a single column.
				weekView.setNumberOfVisibleDays(1);
				// Lets change some dimensions to best fit the view.
				weekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
				weekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
				weekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
			}
			return true;
		}

		// Items not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void setupDateTimeInterpreter(final boolean shortDate) {
		weekView.setDateTimeInterpreter(new ScheduleDateTimeInterpreter(this, shortDate));
	}

}
