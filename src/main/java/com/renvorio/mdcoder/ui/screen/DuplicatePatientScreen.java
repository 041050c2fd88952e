/*
 * Shows a list of possible duplicate patients, loaded from ActivityDataManager, and lets the user
 * pick one. The screen ends with either a back or a done result code. Tapping a row resolves the
 * patient. A local entry is stored as the selected duplicate at once. A search result instead
 * sends a PatientHelper request, and its reply reaches rpcResultCallback, which binds the first
 * returned patient, stores it and closes the screen. The adapter reads the shared patients field
 * directly, so that field must be filled before the list is refreshed.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DuplicatePatientScreen extends RpcAwareScreen {
	public SwipeListView m_fieldList;

	public Patient selectedPatient;

	/**
	 * Ends the screen with the back result code without storing any selection; hardware Back and
	 * the action bar home button both route here.
	 */
	public void onCancel() {
		setResult(ActivityDataManager.RESULT_CODE_DUPLICATE_PATIENT_BACK);
		finish();
	}

	/**
	 * Ends with the done result code; every caller stores the chosen patient in
	 * ActivityDataManager before calling this.
	 */
	public void onClose() {
		setResult(ActivityDataManager.RESULT_CODE_DUPLICATE_PATIENT_DONE);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		View mainView = inflater.inflate(R.layout.picker2_list_activity, null);

		setTitle(getResources().getString(R.string.TITLE_DUP_PATIENT));

		// Filled before the adapter is attached, because the adapter's getCount and getView read
		// this field rather than their own array.
		patients = ActivityDataManager.getDuplicatePatientList();
		m_fieldList = (SwipeListView) mainView.findViewById(android.R.id.list);
		m_fieldList.setAdapter(new PatientListAdapter(this,
				R.layout.patients_list_item));

		m_fieldList.setFocusable(true);
		m_fieldList.setFocusableInTouchMode(true);
		m_fieldList.setTextFilterEnabled(true);

		m_fieldList.setFastScrollEnabled(true);
		m_fieldList.setFastScrollAlwaysVisible(true);
		m_fieldList.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

		setContentView(mainView);

		// Must exist before any row tap, since toggleSelectedItem uses it for patients that are
		// search results.
		patientHelper = new PatientHelper(this, this, loginHelper);

		m_fieldList
				.setSwipeListViewListener(new BaseSwipeListViewListener() {

					@Override
					public void onClickFrontView(int position) {
						// Rows whose item is not a Patient ignore the tap.
						if (m_fieldList.getItemAtPosition(position) instanceof Patient) {
							super.onClickFrontView(position);
							// toggleSelectedItem picks the patient by position alone and does not
							// read the view argument.
							toggleSelectedItem(m_fieldList.getChildAt(position),position);
						}
					}

					@Override
					public int onChangeSwipeMode(int position) {
						// Swiping is turned off for every row, so a front-view click is the only
						// way to select.
						return SwipeListView.SWIPE_MODE_NONE;
					}
				});

		refreshListViewData();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled as a cancel so the caller gets the back result code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onCancel();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onCancel();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void focusChanged(int currentFocus) {

	}

	public void refreshListView() {
		m_fieldList.invalidateViews();
	}

	/**
	 * Makes the list rebuild its rows from getCount and getView; does nothing if no adapter is
	 * attached yet.
	 */
	public void refreshListViewData() {
		PatientListAdapter listAdapter = (PatientListAdapter) m_fieldList
				.getAdapter();
		if (null != listAdapter) {
			listAdapter.notifyDataSetInvalidated();
		}
	}

	public void rpcResultCallback(String serviceAction,
			String outgoingMessageBody, RpcErrorStatus errorStatus,
			Map incomingMessageBody) {
		// A failure shows its message and leaves the screen open; a successful call with a null
		// body is ignored.
		if (!errorStatus.isSuccess()) {
			displayAsyncMessage(errorStatus.getMessage());
		} else if (incomingMessageBody != null) {
			String resultStatus = (String) incomingMessageBody
					.get("ResultStatus");
			if (resultStatus.equals("S_OK")) {
				if (serviceAction.equals("getPatientsByKeys2")
						|| serviceAction.equals("getPatientsByKeysAndStage2")) {
					Vector pats = (Vector) incomingMessageBody.get("Patients");
					Patient patient = null;

					int count = pats.size();
					// Only the first element is used. If the vector is empty or that element is
					// not a HashMap, null is stored as the selection and the screen still closes.
					if (count > 0) {
						Object obj = pats.elementAt(0);
						if (obj instanceof HashMap) {
							HashMap patientMap = (HashMap) obj;

							if (patientMap != null) {
								patient = ModelBindUtil
										.bindMapToPatient(patientMap);
							}
						}
					}

					ActivityDataManager.setSelectedDuplicatePatient(patient);
					// onClose is posted through the screen's handler rather than called directly
					// from this callback.
					getHandler().post(new Runnable() {
						public void run() {
							onClose();
						}
					});
				}
			} else if (serviceAction.equals("getPatientsByKeys2")
					|| serviceAction.equals("getPatientsByKeysAndStage2")) {
				// Non-OK replies are reported only for the two patient lookups; other actions are
				// ignored.
				displayAsyncMessage("Unable to retrieve the selected patient.");
			}
		}
	}

	/**
	 * Its superclass array is never filled; the count and items come from the outer patients
	 * field, and each item ID is its position.
	 */
	public class PatientListAdapter extends ArrayAdapter {
		private LayoutInflater inflater;

		public PatientListAdapter(Context ctx, int textViewResourceId) {
			super(ctx, textViewResourceId); // ignored
			inflater = LayoutInflater.from(ctx);
		}

		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		public int getCount() {
			if (null != patients) {
				return patients.size();
			} else {
				return 0;
			}
		}

		public Object getItem(int position) {
			if (null != patients) {
				return patients.get(position);
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public int getItemViewType(int position) {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Patient pat = (Patient) getItem(position);

			// A new row is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.patients_list_item, null);
			TextView line1 = (TextView) v.findViewById(R.id.patient_line1);
			TextView line2 = (TextView) v.findViewById(R.id.patient_line2);
			TextView line3 = (TextView) v.findViewById(R.id.patient_line3);
			TextView circleText = (TextView) v.findViewById(R.id.circle);
			line1.setSingleLine();
			line2.setSingleLine();

			circleText.setVisibility(View.VISIBLE);

			// Each of the three lines is built from the column set in settings for that line;
			// lines two and three get a two-space prefix.
			line1.setText(PatientColumnConfigUtil.buildLine(
					pat,
					settingsManager.getPatientListLine1DisplayColumns(), false));
			line2.setText("  "
					+ PatientColumnConfigUtil.buildLine(
							pat,
							settingsManager
									.getPatientListLine2DisplayColumns(), false));
			line3.setText("  "
					+ PatientColumnConfigUtil.buildLine(
							pat,
							settingsManager
									.getPatientListLine3DisplayColumns(), false));
			// The circle shows the patient's charge count as text.
			circleText.setText(pat.getChargeCount().toString());

			return v;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * A null list reports false here, while getCount reports 0.
		 */
		public boolean isEmpty() {
			if (null != patients) {
				return (patients.size() == 0);
			} else {
				return false;
			}
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * Shared by the adapter and toggleSelectedItem; onCreate replaces it with the duplicate list.
	 */
	public BigVector patients = new BigVector();

	public void toggleSelectedItem(View item, int position) {
		// An out-of-range position gives null; with 3 patients, position 3 yields null and shows
		// the select prompt.
		selectedPatient = (position >= 0 && position < patients.size()) ? (Patient) patients
				.elementAt(position) : null;
		refreshListView();
		if (selectedPatient != null) {
			// A search result is fetched by ID and finished in rpcResultCallback; any other
			// patient is stored and the screen closes at once.
			if (selectedPatient.isSearchResult()) {
				patientHelper.getPatientByKeyAndStage(selectedPatient
						.getPatientId());
			} else {
				ActivityDataManager.setSelectedDuplicatePatient(selectedPatient);
				onClose();
			}
		} else {
			displayInfo("Please select a patient.");
		}
	}
	
	public PatientHelper patientHelper = null;
}
