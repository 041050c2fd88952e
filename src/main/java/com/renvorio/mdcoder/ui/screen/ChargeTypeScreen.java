/*
 * Lists the ways a charge can be added for the current patient and starts the chosen one. onCreate
 * fills options: index 0 is a placeholder for the patient-name header, and the other rows are
 * labels chosen by online state, local databases, follow-up codes and bundles. Tapping a row sends
 * its label to captureChargeForOption, which maps it to an operating-method code for
 * addNewProcedure. Quick Clone and Follow Up first fill the static service-date and charge lists
 * in ActivityDataManager, from the patient's stored data when offline or through patientHelper
 * server calls whose replies reach rpcResultCallback when online. Sub-screen results return
 * through onActivityResult, and this screen finishes with result 132 on completion or 131 on back
 * or home.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.ChargeListUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Depends on state inherited from GpsAwareScreen (patientManager, settingsManager,
 * primaryKeyPoolManager, codeManager, loginHelper) and on the static lists in ActivityDataManager
 * that later screens read.
 */
public class ChargeTypeScreen extends GpsAwareScreen {

	public ListView listView;
	public Patient patient = null;
	public PatientHelper patientHelper;
	
	public static final int ATTACHMENTS_IMAGES = 1;
	public static final int ATTACHMENTS_AUDIO = 2;

	/**
	 * Raw list. Position 0 holds a plain Object for the header row, and every later entry is a
	 * String. captureChargeForOption matches those Strings exactly, so a label changed in onCreate
	 * must be changed there too.
	 */
	public ArrayList options;
	
	/**
	 * Passes the inherited key-pool manager and the current online state to the static helper
	 * below.
	 */
	public final void startProcedure(int method, Patient patient) {
		addNewProcedure(method, patient, primaryKeyPoolManager, this, isOnline());
	}
	
	/**
	 * Static so any MDCoderBaseScreen can use it. A null patient does nothing and shows no
	 * message. A charge proceeds only if both the visit and case pools exist and have a next key,
	 * and hasEnoughKeys(4, CHARGE_THRESHOLD) passes. Otherwise the user is asked to sync.
	 */
	public static void addNewProcedure(int method, Patient patient, PrimaryKeyPoolManager pkManager, MDCoderBaseScreen screen, boolean isOnline) {
		if (patient != null)
		{
			PrimaryKeyPool pkPool = pkManager.getVisitPkPool();
			PrimaryKeyPool pkPoolCase = pkManager.getCasePkPool();
			if (pkPool != null && pkPoolCase != null && pkPool.hasNextKey() && pkPoolCase.hasNextKey() && pkManager.hasEnoughKeys(4, PrimaryKeyPoolUtil.CHARGE_THRESHOLD)) {
				// The method code is stored statically before branching, so the date screen path
				// and ChargeEntryUtil can read it back later through getOperatingMethod, as
				// onActivityResult does.
				ActivityDataManager.setOperatingMethod(method);
				
				// ChargeDateScreen opens only when skipping is off and the toolbar action is not
				// the schedule option. Its result comes back under REQUEST_CODE_CHARGE_DATE.
				if(!AppSingleton.getInstance().getSettingsManager().isSkipDateLocationScreen() && AppSingleton.getInstance().getSettingsManager().getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(screen, ChargeDateScreen.class);
					screen.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_DATE);
				} else {
					ChargeEntryUtil.doSkipDateScreen(method, screen, isOnline);
				}
			} else {
				screen.displayInfo("Unable to add charge at this time." +
						" Please synchronize with the server and try again.");
			}
		}
	}

	/**
	 * Hides the wait indicator even when patient is null. The argument becomes the current
	 * patient, but startProcedure is given the field this.patient. Code 10 follows the Follow Up
	 * path, which has already filled the charge list.
	 */
	public final void proceedWithPatient(Patient patient) {
		asyncHidePleaseWait();
		if (patient != null) {
			patientManager.setCurrentPatient(patient);
			startProcedure(10, this.patient);
		}
	}

	/**
	 * Proceeds only if at least one service date was gathered. It copies that list into the list
	 * of values before starting code 11.
	 */
	public final void showServiceDates(Patient patient) {
		asyncHidePleaseWait();
		if (ActivityDataManager.getListOfServiceDates().isEmpty() || patient == null) {
			displayAsyncMessage("Sorry, no charges were found for the patient.");
		} else {
			ActivityDataManager.setListOfValues(ActivityDataManager.getListOfServiceDates());
			startProcedure(11, this.patient);
		}
	}
	
	/**
	 * Handles results from the date screen and from the charge-entry sub-screens started by
	 * ChargeEntryUtil.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_GROUP) {
			refreshListView();
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_DATE) {
			if (resultCode == ActivityDataManager.RESULT_CODE_CHARGE_DATE_OK) {
				onOkay();
			}
		}
		else if(AppSingleton.getInstance().getSettingsManager().isSkipDateLocationScreen() || settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
			int chargeCreatorOperation = ActivityDataManager.getOperatingMethod();
			// Sampled before delegating. When it is set, this screen returns without finishing and
			// leaves the flow to ChargeEntryUtil.
			boolean foundDrilldown = codeManager.isSwitchDrilldown();
			ChargeEntryUtil.onActivityResult(requestCode, resultCode, data, chargeCreatorOperation, this, isOnline());
			if (foundDrilldown)
				return;
			// Each request code finishes this screen only on its own DONE result. Quick historical
			// charges also accept the follow-up DONE code.
			if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) {
				if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE)
					onOkay();
			}
			else if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT) {
				if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE)
					onOkay();
			}
			else if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
				if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE)
					onOkay();
			}
			else if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE) {
				if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE)
					onOkay();
			}
			else if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY) {
				if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE)
					onOkay();
			}
			else if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES) {
				if (resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE || resultCode == ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE)
					onOkay();
			}
			else if (requestCode == ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES) {
				if (resultCode == ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_DONE)
					onOkay();
			}
			else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_QUICK_DATES) {
				if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_QUICK_DATES_DONE)
					onOkay();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The header row and the case lookups below dereference this, so a current patient must be
		// set before this screen opens.
		patient = patientManager.getCurrentPatient();
		
		patientHelper = new PatientHelper(this, this, loginHelper);
		
		options = new ArrayList();
		
		// Placeholder for the "Patient Name" header row.
		options.add(new Object());
		
		// Create the optional list items.
		ArrayList<String> listItems = new ArrayList<String>();
        // Online state is read once while the list is built. captureChargeForOption checks again
        // at tap time, because connectivity may differ by then.
        boolean onlineMode = isOnline();
		if(onlineMode || hasDefaultCptSpecialtyDatabase())
			listItems.add("CPT");
		if (onlineMode || hasDefaultEnmSpecialtyDatabase())
			listItems.add("E&M");
		listItems.add("Favorite CPT");


		// Defaults to today. The sync date wins when pulling by date, and the remembered last date
		// of service is used after that. Only the follow-up check below uses this date, while the
		// case lookup uses today.
		Date useDate = new Date();
		if(settingsManager.isEnablePullPatientsByDate() && settingsManager.getUseSyncDate() != null) {
			useDate = settingsManager.getUseSyncDate();
		}
		else if(settingsManager.isRememberLastDos() && settingsManager.getLastDateOfService() != null) {
			useDate = settingsManager.getLastDateOfService();
		}
		// Looks for the case matching today and the dialysis case type, and falls back to the
		// patient's most recent case.
		Case tempCase = PatientUtil.getCaseUsingDos(patient, new Date(), null, settingsManager.getDialysisCaseType());
		if (tempCase == null)
			tempCase = patient.getMostRecentCase();

		boolean hasFollowUp = false;
		if (tempCase != null && tempCase.getMostRecentVisit() != null) {
			// Follow Up appears only when that case has a visit and a follow-up code set exists
			// for the POS of the location resolved for useDate. The dialysis case type is passed
			// only when dialysis features are enabled.
			if (PicklistUtil.getFollowUpCodeSetForPos(PatientUtil.getCaseVisitCaseTypeLocPosRm(patient, useDate, true, true, false, null, settingsManager.isEnableDialysisFeatures() ? settingsManager.getDialysisCaseType() : null, settingsManager.isEnableDialysisFeatures()).getLocationPosRoom().getPos()) != null)
				hasFollowUp = true;
		}
		if (hasFollowUp) {
			listItems.add("Follow Up");
		}
		// Bundle appears only when at least one bundle is loaded.
		if (BundleManager.getBundles() != null && !BundleManager.getBundles().isEmpty())
			listItems.add("Bundle");
		listItems.add("Direct CPT");

        if(onlineMode || hasMasterCptDatabase())
		    listItems.add("CPT Search");
		// The order of adds is the row order. For example, offline with no local databases, no
		// follow-up and no bundles gives rows header, Favorite CPT, Direct CPT, Quick Clone at
		// positions 0 to 3.
		listItems.add("Quick Clone");

		
		options.addAll(listItems);
		
		// Inflated with no parent, and shown by setContentView at the end of onCreate.
		final View layout = LayoutInflater.from(this).inflate(R.layout.patient_details_activity, null);
		
		listView = (ListView) layout.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
		
		// The resource id only satisfies ArrayAdapter. Counts and items come from options.
		ChargeTypeAdapter adapter = new ChargeTypeAdapter(this, R.layout.charge_type_screen_details_item);
				
        // Override the onItemClick handler to handle all position in the list.
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position 0 is the header and does nothing. toggleSelectedItem reads only the
                // position, not the view passed to it.
                if(position > 0){
                    toggleSelectedItem(listView.getChildAt(position), position);
                }
            }
        });
        
        setTitle("Add Charge");
        setContentView(layout);
	}
	
	/**
	 * Labels map to method codes 1, 8, 3, 4, 2 and 5. An unknown label does nothing. CPT, E&M and
	 * CPT Search show the offline prompt when no matching local database exists.
	 */
	public void captureChargeForOption(String option) {
		if (option.equals("Favorite CPT")) {
			startProcedure(1, this.patient);
		}
		else if (option.equals("Direct CPT")) {
			startProcedure(8, this.patient);
		}
		else if (option.equals("CPT")) {
			if (isOnline() || hasDefaultCptSpecialtyDatabase())
				startProcedure(3, this.patient);
			else displayInfo(getResources().getString(R.string.DIALOG_PROMPT_TRY_OFFLINE_CHARGING));

		}
		else if (option.equals("E&M")) {
			if (isOnline() || hasDefaultEnmSpecialtyDatabase())
				startProcedure(4, this.patient);
			else displayInfo(getResources().getString(R.string.DIALOG_PROMPT_TRY_OFFLINE_CHARGING));
		}
		else if (option.equals("CPT Search")) {
			if (isOnline() || hasMasterCptDatabase())
				startProcedure(2, this.patient);
			else displayInfo(getResources().getString(R.string.DIALOG_PROMPT_TRY_OFFLINE_CHARGING));
		}
		else if(option.equals("Bundle")) {
			startProcedure(5, this.patient);
		}
		else if (option.equals("Quick Clone")) {
			// Online, only the server request is made here, and its reply is handled in
			// rpcResultCallback. Offline, the dates are built at once from the stored charge
			// summary.
			Patient currentPatient = this.patient;
			// Check if we have any charges on the current patient.
			showPleaseWait();
			Long patientKey = null;
			if (isOnline()) {
				patientKey = currentPatient.getPatientId();
				patientHelper.getDatesOfServiceForPatient(patientKey);
			} else {
				// Offline mode
				// Sort the charges by date.
				ActivityDataManager.getListOfServiceDates().clear();
				ActivityDataManager.getListOfCharges().clear();
				MDTVector vecCharges = currentPatient.getChargeSummary();
                HashMap<String, String> hashServiceDates = new HashMap<String, String>();
				ChargeListUtil chargeListUtil = new ChargeListUtil();
				chargeListUtil.sortChargesByProcedureDate(vecCharges);

                for (int index = 0; index < vecCharges.size(); ++index) {
                    Charge charge = (Charge) vecCharges.get(index);
                    String serviceDateAsString = charge.getProcedureDateAsString();
                    // The HashMap acts as a set, so each date string is added once, in
                    // sorted-charge order. For example, charges dated 03/01, 03/01 and 03/05 add
                    // two dates.
                    if (!hashServiceDates.containsKey(serviceDateAsString)) {
                        hashServiceDates.put(serviceDateAsString, serviceDateAsString);
                        ActivityDataManager.getListOfServiceDates().add(serviceDateAsString);
                    }
                }
				// Collect all service dates of all unsubmitted charges.
				collectServiceDates(currentPatient);
				showServiceDates(currentPatient);
			}
		} else if(option.equals("Follow Up")){
			Patient currentPatient = this.patient;
			showPleaseWait();
			// Chooses the case the same way onCreate did. Follow Up is offered only when that case
			// has a most recent visit, which is used below.
			Case activeCase = PatientUtil.getCaseUsingDos(patient, new Date(), null, settingsManager.getDialysisCaseType());
			if (activeCase == null)
				activeCase = currentPatient.getMostRecentCase();
			Long patientKey = null;
			if (isOnline()) {
				patientKey = currentPatient.getPatientId();
				patientHelper.getChargesForVisitForFollowUp(patientKey, activeCase.getMostRecentVisit().getVisitId());
			} else {
				Visit visit = activeCase.getMostRecentVisit();
				// Offline mode
				ActivityDataManager.getListOfServiceDates().clear();
				ActivityDataManager.getListOfCharges().clear();
				patientKey = currentPatient.getPatientId();
				Long visitId = visit.getVisitId();
				// When the visit holds no charges, charges from the summary with the same visit id
				// are added as they are, and charges with a null visit id are skipped. Otherwise
				// addVisitCharges adds fresh unsubmitted copies.
				if (visit.getCharges() == null || visit.getCharges().isEmpty()) {
					ArrayList manyCharges = currentPatient.getChargeSummary();
					for (int index = 0; index < manyCharges.size(); ++index) {
						Charge charge = (Charge)manyCharges.get(index);
						if (charge.getVisitId() != null) {
							if (charge.getVisitId().equals(visitId)) {
								ActivityDataManager.getListOfCharges().add(charge);
							}
						}
					}
				} else {
					addVisitCharges(currentPatient, visit);
				}
				proceedWithPatient(currentPatient);
			}
		}
	}
	
	

	/**
	 * Only the option's text is used. The cell view is not read.
	 */
	public void toggleSelectedItem(View cellView, int position)
    {
		captureChargeForOption(options.get(position).toString());
    }
 	
	/**
	 * Backed by the outer options list rather than ArrayAdapter's storage. It has one view type,
	 * every row including the header is enabled, and the position serves as a stable id because
	 * options does not change after onCreate.
	 */
	public class ChargeTypeAdapter extends ArrayAdapter {
		
		public LayoutInflater inflater;
		
		public ChargeTypeAdapter(Context context, int resourceId) {
			super(context, resourceId);
			inflater = LayoutInflater.from(context);
		}
		
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}
		
		public void registerDataSetObserver (DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}
		
		public void unregisterDataSetObserver (DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
		
		public int getCount () {
			return options.size();
		}
		
		public Object getItem (int position) {
			return options.get(position);
		}
		
		public long getItemId (int position) {
			return position;
		}
		
		public int getItemViewType (int position) {
			return 1;
		}
		
		public boolean areAllItemsEnabled () {
			return true;
		}
		
		public boolean isEnabled (int position) {
			return true;
		}
		
		public boolean hasStableIds () {
			return true;
		}
		
		public View getView (int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// Row 0 shows the patient's first and last name. Other rows show the option text, or
			// an empty string for a null entry.
			if (position == 0) {
				view = inflater.inflate(R.layout.patient_name_header, null);
				TextView text1 = (TextView) view.findViewById(R.id.patient_name_label);
				text1.setText(patient.getFirstName() + " " + patient.getLastName());
			} else if (position > 0) {
				view = inflater.inflate(R.layout.charge_type_screen_details_item, null);
				TextView textView = (TextView) view.findViewById(R.id.cellLeftView);
				textView.setSingleLine();
				Object temp = options.get(position);
				if (temp != null) {
					textView.setText(temp.toString());
				} else {
					textView.setText("");
				}
			}
			return view;
		}
	}
	
	/**
	 * Home returns result 131 to the caller, the same result as the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(131);
				finish();
				
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(131);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Result 132 tells the caller a charge flow completed.
	 */
	public final void onOkay() {
		setResult(132);
		finish();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Redraws the visible rows. refreshListViewData instead notifies the adapter's observers that
	 * its data is invalid.
	 */
	public void refreshListView() {
		listView.invalidateViews();
	}
	
	public void refreshListViewData() {
		ChargeTypeAdapter adapter = (ChargeTypeAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * On failure the error message is shown, and the wait indicator is hidden only for the three
	 * named calls. On success the reply must carry ResultStatus "S_OK". A null map or any other
	 * status shows a retry message for the two calls handled here.
	 */
	@Override
	public void rpcResultCallback(String methodName, String exceptionDetails, RpcErrorStatus errorStatus, Map resultData) {
		if (!errorStatus.isSuccess()) {
			displayAsyncMessage(errorStatus.getMessage());
			if (methodName.equals("getDatesOfServiceForPatient")) {
				asyncHidePleaseWait();
			}
			else if (methodName.equals("getChargesForObjectKey")) {
				asyncHidePleaseWait();
			}
			else if (methodName.equals("getChargesForPatientForDateOfService")) {
				asyncHidePleaseWait();
			}
		}
		else {
			if (resultData != null) {
				String serviceResult = (String)resultData.get("ResultStatus");
				if ("S_OK".equals(serviceResult)) {
					if (methodName.equals("getDatesOfServiceForPatient")) {
						// Store the list of service dates.
						ActivityDataManager.getListOfServiceDates().clear();
						ActivityDataManager.getListOfCharges().clear();
						// Even when exceptionDetails is set, the locally held unsubmitted dates
						// are still merged in and shown.
						if (exceptionDetails == null) {
							// Long.decode accepts decimal text as well as 0x or # hex and
							// leading-zero octal.
							Long patientKey = Long.decode((String)resultData.get("PatientKey"));
							Vector vecDatesOfService = (Vector)resultData.get("DatesOfService");
							for (int index = 0; index < vecDatesOfService.size(); ++index) {
								String dateOfService = (String)vecDatesOfService.get(index);
								ActivityDataManager.getListOfServiceDates().add(dateOfService);
							}
						}
						collectServiceDates(patient);
						showServiceDates(patient);
					}
					else if (methodName.equals("getChargesForObjectKey")) {
						ActivityDataManager.getListOfCharges().clear();
						if (exceptionDetails == null) {
							Long patientKey = Long.decode((String)resultData.get("ObjectKey2"));
							Long visitKey = Long.decode((String)resultData.get("ObjectKey"));
							// Server charges are bound to the patient key from ObjectKey2 and
							// appended to the shared charge list.
							MDTVector vecCharges = ModelBindUtil.extractCaptureChargeData((Vector)resultData.get("Charges"), patientKey);
							ActivityDataManager.getListOfCharges().addAll(vecCharges);
							// Merge the charges to the patient.
							Patient currentPatient = this.patient;
							if (currentPatient != null) {
								// A copy carrying only the new charge summary is merged into the
								// live patient. The patient is marked changed before saving.
								Patient tempPatient = currentPatient.copyObject();
								tempPatient.setChargeSummary(vecCharges);
								PatientUtil.mergeAll(currentPatient, tempPatient, false);
								currentPatient.setCacheChanged(true);
								// Save the patient.
								SaveUtil.savePatient(currentPatient);
							}
							// The visit is looked up by ObjectKey. The shared list then holds the
							// extracted charges followed by unsubmitted copies of that visit's
							// charges.
							Visit visit = currentPatient.getVisit(visitKey);
							addVisitCharges(currentPatient, visit);
							proceedWithPatient(currentPatient);
						}
						else {
							asyncHidePleaseWait();
						}
					}
				}
				else if (methodName.equals("getDatesOfServiceForPatient") || methodName.equals("getChargesForObjectKey")) {
					asyncHidePleaseWait();
					displayAsyncMessage("Unable to retrieve charges at this time. Please try again.");
				}
			}
			else if (methodName.equals("getDatesOfServiceForPatient") || methodName.equals("getChargesForObjectKey")) {
				asyncHidePleaseWait();
				displayAsyncMessage("Unable to retrieve charges at this time. Please try again.");
			}
		}
	}

	/**
	 * Adds copies (copyObject(false)) with charge id -1 and the unsubmitted flag set, so the
	 * visit's own charges are not modified. A null patient or visit adds nothing.
	 */
	public final void addVisitCharges(Patient currentPatient, Visit visit) {
		if (currentPatient != null && visit != null) {
			ArrayList visitCharges = visit.getCharges();
			for (int index = 0; index < visitCharges.size(); ++index) {
				Charge charge = (Charge) visitCharges.get(index);
				charge = charge.copyObject(false);
				charge.setChargeId(-1L);
				charge.setUnsubmitted(true);
				ActivityDataManager.getListOfCharges().add(charge);
			}
		}
	}
	
	/**
	 * Seeds a set with the dates already in the shared list, appends each new procedure date from
	 * the patient's unsubmitted charges, then sorts the list in place. For example, [03/05] plus
	 * unsubmitted charges on 03/01 and 03/05 appends only 03/01 before sorting.
	 */
	public final void collectServiceDates(Patient currentPatient) {
		if(currentPatient != null) {
			MDTVector listOfDates = ActivityDataManager.getListOfServiceDates();
            HashMap<String, String> hashServiceDates = new HashMap<String, String>();
			for (int index = 0; index < listOfDates.size(); ++index) {
				String serviceDate = (String)listOfDates.get(index);
				if (!hashServiceDates.containsKey(serviceDate)) {
					hashServiceDates.put(serviceDate, serviceDate);
				}
			}
			MDTVector vecCharges = currentPatient.getUnsubmittedCharges();
			// Sort the charges by date.
			ChargeListUtil chargeListUtil = new ChargeListUtil();
			chargeListUtil.sortChargesByProcedureDate(vecCharges);
			for (int index = 0; index < vecCharges.size(); ++index) {
				Charge charge = (Charge) vecCharges.get(index);
				String serviceDateAsString = charge.getProcedureDateAsString();
				if (!hashServiceDates.containsKey(serviceDateAsString)) {
					hashServiceDates.put(serviceDateAsString, serviceDateAsString);
					listOfDates.add(serviceDateAsString);
				}
			}
			// Sort the list of dates.
			chargeListUtil.sortDatesOfService(listOfDates);
		}
	}
}
