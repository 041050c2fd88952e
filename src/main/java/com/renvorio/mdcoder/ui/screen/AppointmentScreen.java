/*
 * Schedules a video appointment for the current patient: it collects a start time, a duration,
 * notes and contact details, then hands them to the sync engine. onCreate loads the current
 * patient, seeds the fields (now, the default duration, empty notes, the patient's phone3 and
 * email) and wires the controls. Each handler changes fields and calls updateViews to redraw.
 * Duration is picked in MinutesPickerDialog, and notes are edited in MultiLineEdit, passed there
 * and back through ActivityDataManager's generic string. Send validates the contact details, can
 * write them back to the patient, sets the scheduled result, finishes and saves the conference;
 * back and home cancel.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.ui.handlers.AppointmentDisplayListener;
import app.ui.screen.appointment.handlers.EmailTextWatcher;
import app.ui.screen.appointment.handlers.MobilePhoneTextWatcher;

import com.mdcoder.datetimepicker.dialog.SingleDateAndTimePickerDialog;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Patient;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppointmentScreen extends RpcAwareScreen
	implements MinutesPickerDialog.DurationDialogListener,
	CompoundButton.OnCheckedChangeListener,
	View.OnClickListener
{
	// input/output
	public Date appointmentDate;
	/**
	 * Minutes. updateViews calls toString on it, so it must never be null.
	 */
	public Integer duration;
	public boolean meetNow;
	public String notes;
	public String mobilePhone;
	public String email;
	public Patient patient;
	/**
	 * When true, send copies email and mobilePhone onto the patient and saves it.
	 */
	public boolean savePatient = false;
	public PatientManager patientManager;

	// UI controls
	public TextView startDateView;
	public TextView durationView;
	public TextView notesView;
	public TextView patientDetailsView;
	public Switch meetNowSwitch;
	public EditText mobilePhoneEditText;
	public EditText emailEditText;
	public Button sendButton;

	/**
	 * Month abbreviation, two-digit day, four-digit year, then 12-hour time with an AM/PM marker.
	 */
	public String dateFormatPattern = "MMM dd, yyyy hh:mm aa";
	/**
	 * Used at creation and whenever meet now is on.
	 */
	public Integer defaultDuration = 15;

	@Override
	public void durationDialogDone(Integer minutes) 
	{
		// The picked minutes replace duration, and the views are redrawn.
		duration = minutes;

		updateViews();
	}

	public final void updateViews()
	{
		// Both edit texts are rewritten from the fields on every redraw.
		emailEditText.setText(email);
		mobilePhoneEditText.setText(mobilePhone);

		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
		startDateView.setText(sdf.format(appointmentDate));

		durationView.setText(duration.toString());
		notesView.setText(notes);
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			// notes editor
			case ActivityDataManager.REQUEST_CODE_EDIT_TEXT:
			{
				// Only an OK result takes the edited notes; any other result keeps the current
				// notes.
				if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK)
				{
					// Read from the same shared slot the notes button filled before launching the
					// editor.
					notes = ActivityDataManager.getGenericString();
					updateViews();
					hideVirturalKeyboardOnActivityCreate();
				}

				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		switch (buttonView.getId())
		{
			case R.id.meetNowSwitch:
			{
				meetNow = isChecked;

				// Turning the switch off only clears the flag; the date and duration keep the
				// values set when it was turned on.
				if (meetNow)
				{
					appointmentDate = new Date();
					duration = defaultDuration;

					updateViews();
				}

				break;
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.durationText:
			{
				// While meet now is on, duration is fixed at the default, so taps are ignored.
				if (meetNow)
				{
					return;
				}

				MinutesPickerDialog pickerDialog = MinutesPickerDialog.newInstance();
				pickerDialog.setInitialValue(duration);
				pickerDialog.show(getSupportFragmentManager(), "minutes_picker");
				
				break;
			}

			case R.id.notesTextNavigate:
			{
				// The editor reads its starting text from this shared slot.
				ActivityDataManager.setGenericString(notes);

				Intent intent = new Intent(Intent.ACTION_EDIT, null);
				intent.putExtra("id", -1);
				intent.putExtra("label", R.string.SC_PATIENT_NOTES);
				intent.putExtra("Mode", 7);
				intent.setClass(_this, MultiLineEdit.class);

				startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
				break;
			}

			case R.id.sendAppointmentButton:
			{
				// Checks run in order: both empty fails first; email format is checked only if an
				// email is present, then phone format only if a phone is present. Example: an
				// empty email with a phone that isPhone rejects passes the first two checks and
				// stops at the third.
				if (StringUtil.isEmpty(email) && StringUtil.isEmpty(mobilePhone))
				{
					displayInfo("Please enter a valid mobile phone or an email address.");
					return;
				}
				else if (!StringUtil.isEmpty(email) && !StringUtil.isEmail(email))
				{
					displayInfo("Please enter a valid email address.");
					return;
				}
				else if (!StringUtil.isEmpty(mobilePhone) && !StringUtil.isPhone(mobilePhone))
				{
					displayAsyncMessage("Please enter a valid mobile phone.");
					return;
				}

				// Normalized after validation, so the stored phone has passed isPhone.
				mobilePhone = StringUtil.normalizePhone(mobilePhone);

				if (savePatient)
				{
					patient.setEmail(email);
					patient.setPhone3(mobilePhone);

					// Marks the patient's cache as changed and for a remote update before saving.
					patient.setCacheChanged(true);
					patient.setUpdateRemote(true);

					SaveUtil.savePatient(patient);
				}

				if (meetNow)
				{
					// Refreshes the start to the moment of sending, because the time set when the
					// switch was turned on may be out of date.
					appointmentDate = new Date();
					duration = defaultDuration;

					updateViews();
				}

				// The result must be set before finish for the caller to receive it. finish does
				// not end this method, so the steps below still run.
				setResult(ActivityDataManager.RESULT_CODE_SCHEDULE_CONFERENCE_OK);
				finish();

				if (meetNow)
				{
					AppSingleton.getInstance().getPatientsScreen().showPleaseWait();
					AppSingleton.getInstance().getPatientsScreen().setVideoCallNow(meetNow);
				}

				// Sends the current date, duration and notes for this patient.
				AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper().saveOrUpdateConference(patient, appointmentDate, duration, notes);

				break;
			}

			case R.id.startDateText:
			{
				if (meetNow) return;

				// The picker cannot go earlier than the moment it opens.
				Date min = new Date();

				Calendar cal = Calendar.getInstance();
				cal.setTime(min);
				cal.getTime();

				new SingleDateAndTimePickerDialog.Builder(this)
					.setTimeZone(TimeZone.getDefault())
					.setDayFormatter(new SimpleDateFormat("EEE MMM d"))
					.title("Cancel")
					.minDateRange(min)
					.defaultDate(appointmentDate)
					.bottomSheet()
					.curved()
					.mustBeOnFuture()
					.displayListener(AppointmentDisplayListener.INSTANCE)
					.listener(date1 -> {
						// The picked date replaces the start, and the views are redrawn.
						appointmentDate = date1;
						updateViews();
					})
					.display();

				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.appointment));
		setContentView(R.layout.activity_video_appointment);

		patientManager = AppSingleton.getInstance().getPatientManager();
		// Used directly below for phone, email, gender, name and birth date, so it must be
		// non-null.
		patient = patientManager.getCurrentPatient();
		appointmentDate = new Date();
		duration = defaultDuration;
		meetNow = false;
		notes = "";
		mobilePhone = patient.getPhone3();
		email = patient.getEmail();
		savePatient = false;

		patientDetailsView = (TextView) findCastedViewById(R.id.patientDetails);
		notesView = (TextView) findCastedViewById(R.id.notesTextNavigate);
		meetNowSwitch = (Switch) findCastedViewById(R.id.meetNowSwitch);
		startDateView = (TextView) findCastedViewById(R.id.startDateText);
		durationView = (TextView) findCastedViewById(R.id.durationText);
		emailEditText = (EditText) findCastedViewById(R.id.emailEt);
		mobilePhoneEditText = (EditText) findCastedViewById(R.id.mobilephoneEt);
		sendButton = (Button) findCastedViewById(R.id.sendAppointmentButton);

		meetNowSwitch.setOnCheckedChangeListener(this);
		startDateView.setOnClickListener(this);
		durationView.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		notesView.setOnClickListener(this);

		emailEditText.addTextChangedListener(new EmailTextWatcher(this));
		mobilePhoneEditText.addTextChangedListener(new MobilePhoneTextWatcher(this));

		String s = "";

		meetNowSwitch.setChecked(meetNow);

		String gender = patient.getGender();

		// M or F in any case maps to a word; any other value leaves the third line empty.
		if ("M".equalsIgnoreCase(gender)) s = "Male";
		else if ("F".equalsIgnoreCase(gender)) s = "Female";

		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		// Name in upper case, then birth date as MM/dd/yyyy, then gender, one per line.
		patientDetailsView.setText(patient.getName().toUpperCase() + "\n" + sdf.format(patient.getDob()) + "\n" + s);

		updateViews();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back works like cancel: it sets the cancel result, finishes, and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onCancel();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onCancel();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onCancel()
	{
		// The caller gets the cancel result, and nothing is saved.
		setResult(ActivityDataManager.RESULT_CODE_SCHEDULE_CONFERENCE_CANCEL);
		finish();
	}

	/**
	 * Called when the date picker is shown; nothing needs doing then.
	 */
	public static void doNothing()
	{
	}
}
