package com.renvorio.mdcoder.ui.screen;
import android.widget.EditText;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.FilterSortUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

public class PatientsScreen extends GpsAwareScreen
		implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
		SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {
	public Vector visiblePatients = new Vector<>();
	public boolean searchActive = false;
	public EditText searchEditText = null;
	public MDTVector allPatients;
	public MDTVector patients;
	public ArrayList<Integer> sectionPositions;
	public SwipeListView listView;
	public boolean highlightChanged;
	public boolean highlightPatientVisible;
	public boolean dateFilterActive;
	public Date scheduleDate;

	// move list to selected patient if visible
	public void scrollToSelectedPatient() {
		Patient selectedPatient;
		// The match uses reference identity, so a different Patient object holding the same data
		// is not found.
		if ((selectedPatient = getSelectedPatient()) == null)
			return;
		synchronized (patients) {
			// i counts every entry of patients, not only Patient ones, and that full index is
			// passed to setSelection.
			for (int i = 0; i < patients.size(); i++)
				if (patients.get(i) instanceof Patient) {
					Patient p = (Patient) patients.get(i);
					if (p == selectedPatient) {
						// select the patient row
						listView.setSelection(i);
						// we got it
						break;
					}
				}
		}
	}

	// search for patient based on text field
	public synchronized void search() {
		Patient p;
		String value;
		int i, j;

		// reload the patient list
		refreshDisplayedPatients();
		Log.debug("Filtering and Sorting list......................................................");
		synchronized (allPatients) {
			// check for a search
			if (searchActive || dateFilterActive) {
				// make sure there is a search string (index 0 and 1 of the split name)
				String[] searchString = StringUtil
						.splitName(searchEditText.getText().toString());

				if (searchString[0] != null
						&& searchString[1] != null) {
					// remove patients which don't match the search string
					for (i = allPatients.size() - 1; i >= 0; i--) {
						p = (Patient) allPatients.elementAt(i);
						if (!p.isFilterNameMatch(
								searchString[1],
								searchString[0]))
							allPatients.remove(i);
					}
				}
				// add back the visible patients
				synchronized (visiblePatients) {
					// Visible patients come back even when the search text rejected them. The
					// isSame scan keeps an already present patient from being added twice, at a
					// cost of visible size times list size.
					if (!visiblePatients.isEmpty()) {
						for (i = 0; i < visiblePatients.size(); i++) {
							Patient pp = (Patient) visiblePatients.get(i);
							boolean isPresent = false;
							for (j = 0; j < allPatients.size(); j++) {
								if (((Patient) allPatients.get(j)).isSame(pp)) {
									isPresent = true;
									break;
								}
							}
							if (isPresent == false) {
								allPatients.addElement(pp);
							}
						}
					}
				}
			}

			// True only on the schedule toolbar option, with a schedule date set and the date
			// filter active.
			boolean isScheduleDate = (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) && (scheduleDate != null) && dateFilterActive;
			// filter by any filters set up by the user (Field 1 & Field 2)
			String fieldName1 = settingsManager.getSettings().filterFieldName1;
			String fieldValue1 = settingsManager.getSettings().filterValue1;
			boolean fieldFilter1 = !StringUtil.isEmpty(fieldName1);
			boolean locationCodeFilter = settingsManager.getSettings().locationFilterCodeApplied && PosUtil
					.isLocationFilterByCodeEnabled();

			String fieldName2 = settingsManager.getSettings().filterFieldName2;
			String fieldValue2 = settingsManager.getSettings().filterValue2;
			boolean fieldFilter2 = !StringUtil.isEmpty(fieldName2);
			boolean locationCodeFilter2 = settingsManager.getSettings().locationFilterCodeApplied2;

			boolean isFilteredWithCharges = settingsManager.getChargeFilterWithCharges();
			boolean isChargeFilterApplied = settingsManager.getChargeFilterApplied();

			String selectedLocationFilter = settingsManager.getMultiLocationFilter();
			boolean isLocationFilterApplied = settingsManager.isFilterByMultiLocation();
			String selectedProviderFilter = settingsManager.getMultiProviderFilter();
			boolean isProviderFilterApplied = !StringUtil.isEmpty(selectedProviderFilter);
			String selectedTeamsFilter = settingsManager.getMultiTeamsFilter();
			boolean isTeamsFilterApplied = !StringUtil.isEmpty(selectedTeamsFilter);
			ArrayList<String> selectedProviders = null;
			if (isProviderFilterApplied) {
				// selectedProviders stays null unless the provider filter is applied, and it is
				// read only inside that filter's branch.
				selectedProviders = UdfInfo.deserializeValues(selectedProviderFilter);
			}
			if (isTeamsFilterApplied) {
				UdfInfo.deserializeValues(selectedTeamsFilter);
			}
			// An applied location filter with an empty selection is treated as no location filter
			// at all.
			if (isLocationFilterApplied && StringUtil.isEmpty(selectedLocationFilter)) {
				isLocationFilterApplied = false;
			}
			boolean isFilterByDialysis = (settingsManager.isFilterByDialysis() && settingsManager.isEnableDialysisFeatures()); // pick only outpatient dialysis
			boolean isFilterByHospital = (settingsManager.isFilterByHospital() && settingsManager.isEnableDialysisFeatures()); // pick only in and out patient
			Date startDate = new Date(), endDate = new Date();
			// no field filter
			if (isScheduleDate || (searchActive || (!fieldFilter1 && !fieldFilter2
					&& !isChargeFilterApplied && !locationCodeFilter
					&& !locationCodeFilter2
					&& !isFilterByDialysis && !isFilterByHospital
					&& !isLocationFilterApplied && !isProviderFilterApplied
					&& !isTeamsFilterApplied))) {
				for (i = allPatients.size() - 1; i >= 0; i--) {
					p = (Patient) allPatients.elementAt(i);

					// in scheduler mode patients are removed once they are marked for removal after submit
					if (settingsManager.isEnableSchedulerMode() && (settingsManager
							.getPatientListToolbarActionSelected()
							!= AppConstants.EPatientListToolbarAction
							.kScheduleOptionSelected) && p.isRemoveAfterSubmit()) {
						allPatients.remove(i);

						if (highlightPatientVisible) {
							// selected patient will be removed from list
							highlightPatientVisible = false;
						}
					} else {
						if (p.isHighlightPatient()) {
							// reset highlight
							p.setHighlightPatient(false);
							highlightChanged = true;
						}
					}
				}
			} else {
				// check if patient is on field filter
				Pattern fieldPattern1 = null;
				boolean roomFilter1 = false;
				boolean admitLocFilter1 = false;
				boolean serviceGroupField1 = false;
				if (fieldFilter1) {
					// locations have a different filter
					if (fieldName1
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_ROOM))) {
						roomFilter1 = true;
					} else if (fieldName1
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_ADMIT_LOCATION))) {
						admitLocFilter1 = true;
					}
				}
				boolean serviceGroupField2 = false;
				boolean admitLocFilter2 = false;
				boolean roomFilter2 = false;
				if (fieldFilter2) {
					roomFilter2 = fieldName2
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_ROOM));
					admitLocFilter2 = fieldName2
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_ADMIT_LOCATION));
				}
				if (fieldFilter1) {
					serviceGroupField1 = fieldName1
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_SERVICE_GROUP));
				}

				if (fieldFilter2) {
					serviceGroupField2 = fieldName2
							.equalsIgnoreCase(getResources().getString(R.string.FIELD_SERVICE_GROUP));
				}


				// room has an expression match
				if (roomFilter1) {
					fieldPattern1 = FilterSortUtil.buildExpressionMatch(fieldValue1);
				}

				// room has an expression match
				Pattern fieldPattern2 = null;
				if (roomFilter2) {
					fieldPattern2 = FilterSortUtil.buildExpressionMatch(fieldValue2);
				}

				// use empty values if field values are missing
				if (StringUtil.isEmpty(fieldValue1)) {
					fieldValue1 = "";
				}
				if (StringUtil.isEmpty(fieldValue2)) {
					fieldValue2 = "";
				}
				// remove patients which dont match filter
				Udf udf = UdfUtil.getTeamsPatientUdf();
				for (i = allPatients.size() - 1; i >= 0; i--) {
					p = (Patient) allPatients.elementAt(i);

					boolean invalidPatient = false;
					boolean invalidPatientByLocation = false;
					boolean invalidPatientByProvider = false;

					if (isLocationFilterApplied) {
						value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_LOCATION) , p, false);
						// check if location is same as filter location
						invalidPatientByLocation = !(selectedLocationFilter.toLowerCase()
								.contains(value.toLowerCase()));
						if (!invalidPatient && settingsManager.isEnableDialysisFeatures()) {
							// check admit location too for dialysis
							value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_ADMIT_LOCATION), p, false);
							// check if location is same as filter location
							if (invalidPatientByLocation && (selectedLocationFilter.toLowerCase()
									.contains(value.toLowerCase()))) {
								invalidPatientByLocation = !(selectedLocationFilter.toLowerCase()
										.contains(value.toLowerCase()));
							}
						}
					}

					if (isProviderFilterApplied) {
						if(!settingsManager.isProviderFilterOnOwnerOnly()) {
							boolean validConsultingPatient = false;
							boolean validOwnerPatient = false;
							boolean validReferringPatient = false;
							value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_CONSULTING_PROVIDER) , p, false);
							if (!StringUtil.isEmpty(value)) {
								// check if consulting provider is one of the selected providers
								for (j = 0; j < selectedProviders.size(); j++) {
									String selectedProvider = selectedProviders.get(j);
									validConsultingPatient = (value.toLowerCase().contains(selectedProvider.toLowerCase()));
									if (validConsultingPatient) {
										break;
									}
								}
							}
							value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_OWNER_PHYSICIAN), p, false);
							if (!StringUtil.isEmpty(value)) {
								// check if provider is same as owner provider
								validOwnerPatient = (selectedProviderFilter.toLowerCase().contains(value.toLowerCase()));
							}
							value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_REFERRING_PROVIDER), p, false);
							if (!StringUtil.isEmpty(value)) {
								// check if provider is same as providers list
								validReferringPatient = (selectedProviderFilter.toLowerCase().contains(value.toLowerCase()));
							}
							invalidPatientByProvider = !(validConsultingPatient || validOwnerPatient || validReferringPatient);
						}
						else {
							boolean validOwnerPatient = false;
							value = FilterSortUtil.getValueUsedForFilterAndSort(this,getResources().getString(R.string.FIELD_OWNER_PHYSICIAN), p, false);
							if (!StringUtil.isEmpty(value)) {
								// check if provider is same as owner provider
								validOwnerPatient = (selectedProviderFilter.toLowerCase().contains(value.toLowerCase()));
							}
							invalidPatientByProvider = !validOwnerPatient;
						}
					}

					// we have both location and provider filters applied.
					if (isLocationFilterApplied && isProviderFilterApplied) {
						invalidPatient = invalidPatientByLocation || invalidPatientByProvider;
					} else if (isLocationFilterApplied) {
						invalidPatient = invalidPatientByLocation;
					} else if (isProviderFilterApplied) {
						invalidPatient = invalidPatientByProvider;
					}

					if ((!invalidPatient && settingsManager.isEnableSchedulerMode()) && (settingsManager
							.getPatientListToolbarActionSelected()
							!= AppConstants.EPatientListToolbarAction.kScheduleOptionSelected)
							&& p.isRemoveAfterSubmit()) {
						invalidPatient = true;
					}

					// If no teams UDF exists, the teams filter has no effect.
					if (!invalidPatient && isTeamsFilterApplied && udf != null) {
						boolean validTeamPatient = false;
						value = FilterSortUtil.getValueUsedForFilterAndSort(this,udf.getName() , p, false);
						if (!StringUtil.isEmpty(value)) {
							// check if team is one of the selected teams
							validTeamPatient = (selectedTeamsFilter.toLowerCase().contains(value.toLowerCase()));
						}

						invalidPatient =   !validTeamPatient;

					}

					if (!invalidPatient && (isFilterByDialysis || isFilterByHospital)) {
						// Dialysis wins when both flags are on. It checks only pos, while the
						// hospital branch accepts a match on either pos or guest pos.
						if (isFilterByDialysis) {
							if (!"65".equalsIgnoreCase(p.getPos())) {
								invalidPatient = true;
							}
						} else {//Filter by hospital
							if (!("21".equals(p.getPos())
									|| "22".equals(p.getPos())
									|| "23".equals(p.getPos()))
									&& !("21".equals(p.getGuestPos())
									|| "22".equals(p.getGuestPos())
									|| "23".equals(p.getGuestPos()))) {
								//If neither pos nor guest pos is hospital , remove
								invalidPatient = true;
							}
						}
					}
					// A location code filter alone still runs this block. The value is read with
					// fieldName1, and the branch order decides which rule applies: room, service
					// group, location code, admit location, then exact match.
					if (!invalidPatient && (fieldFilter1 || locationCodeFilter)) {
						// get value for patient
						value = FilterSortUtil.getValueUsedForFilterAndSort(this,fieldName1, p, locationCodeFilter);

						// test for match
						if (roomFilter1) {
							// without a pattern no room filtering is done
							if (fieldPattern1 == null) {
								// filtering
							} else
								// patient has room if match found
								invalidPatient = !(FilterSortUtil
										.isFilterExpressionMatch(
												fieldPattern1,
												value));
						} else if (serviceGroupField1) {
							// test patient value against list
							if (value.equals(fieldValue1)
									|| value.startsWith(fieldValue1
									+ ";")
									|| value.endsWith(";"
									+ fieldValue1)
									|| value.contains(";"
									+ fieldValue1
									+ ";")) {
								// found a match
							} else {
								// didn't match service group
								invalidPatient = true;
							}
						} else if (locationCodeFilter) {
							// location codes are a partial match (code starts with filter code)
							invalidPatient = !(value.startsWith(fieldValue1));
						} else if (admitLocFilter1) {
							// Either the field value or, with dialysis features on, the admit
							// location must equal the filter, ignoring case.
							boolean matchFieldValue = (value
									.compareToIgnoreCase(fieldValue1) == 0);
							boolean matcAdmitLocation = settingsManager.isEnableDialysisFeatures()
									&& (FilterSortUtil.getValueUsedForFilterAndSort(this,
									getResources().getString(R.string.FIELD_ADMIT_LOCATION), p, locationCodeFilter)
									.compareToIgnoreCase(fieldValue1) == 0);
							invalidPatient = !(matchFieldValue || matcAdmitLocation);
						} else {
							// compare value to field value
							invalidPatient = !(value
									.compareToIgnoreCase(fieldValue1) == 0);
						}
					}

					if (!invalidPatient && (fieldFilter2 || locationCodeFilter2)) {
						// get value for patient
						value = FilterSortUtil.getValueUsedForFilterAndSort(this,fieldName2, p,
								locationCodeFilter2);
						// test for match
						if (roomFilter2) {
							// A room filter whose pattern could not be built keeps every patient.
							if (fieldPattern2 != null) {
								// assume patient not included in filter
								invalidPatient = true;
								// patient has room if match found
								invalidPatient = !(FilterSortUtil
										.isFilterExpressionMatch(
												fieldPattern2, value));
							} else {
								// without a pattern no room filtering is done
							}
						} else if (serviceGroupField2) {
							// test patient value against list
							if (value.equals(fieldValue2)
									|| value.startsWith(fieldValue2
									+ ";")
									|| value.endsWith(";"
									+ fieldValue2)
									|| value.contains(";"
									+ fieldValue2
									+ ";")) {
								// found a match
							} else {
								// didn't match service group
								invalidPatient = true;
							}
						} else if (locationCodeFilter2) {
							// location codes are a partial match (code starts with filter code)
							invalidPatient = !(value.startsWith(fieldValue2));
						} else if (admitLocFilter2) {
							boolean matchFieldValue = (value
									.compareToIgnoreCase(fieldValue2) == 0);
							boolean matcAdmitLocation = settingsManager.isEnableDialysisFeatures()
									&& (FilterSortUtil
									.getValueUsedForFilterAndSort(this,
											getResources().getString(R.string.FIELD_ADMIT_LOCATION), p, locationCodeFilter)
									.compareToIgnoreCase(fieldValue2) == 0);
							invalidPatient = !(matchFieldValue || matcAdmitLocation);
						} else {
							// location is exact match
							invalidPatient = !(value
									.compareToIgnoreCase(fieldValue2) == 0);
						}
					}

					// check charge filter
					if (!invalidPatient && isChargeFilterApplied) {
						// for now needs full data load patient (to match web charges)
						if (!p.isFullyLoaded()) {
							// The charge test needs a fully loaded patient so that web charges are
							// included.
							loadPatient(p);
						}

						// has charges, local or added from web
						boolean hasCharges = p.hasChargesWithinDateRange(startDate, endDate)
								|| p.hasHistoricalChargesWithinDateRange(startDate, endDate);
						// keep patients with charges, or without charges when filtering for those
						invalidPatient = isFilteredWithCharges ? !hasCharges : hasCharges;
					}
					if (invalidPatient) {
						// remove patient from displayed list
						allPatients.remove(i);
						// The warning appears only once per run, because highlightPatientVisible
						// is cleared when it first fires.
						if (p.isHighlightPatient() && highlightPatientVisible) {
							// selected patient will be removed from list
							highlightPatientVisible = false;
							displayAsyncMessage("Selected patient is hidden. Remove filters to show.");
						}
					} else if (p.isHighlightPatient()){
						// reset highlight
						p.setHighlightPatient(false);
						highlightChanged = true;
					}
				}
			}

			if (!allPatients.isEmpty()) {
				// set current case and visit based on appointment date in case of scheduler mode
				if(isScheduleDate){
					for(int k = 0; k < allPatients.size() ; k++){
						setCurrentCaseAndVisitForPatientAppointmentDate((Patient) allPatients.get(k),scheduleDate);
					}
				}
				// sort the patients
				sortPatientList();
			}
		}
		// run asynchronously on UI thread
		asyncRefreshListViewData();
	}

}
