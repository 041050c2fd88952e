/*
 * Drives a three-level Android list screen for picking quality measures tied to the current charge
 * trigger, and turns those picks into saved charges and tracking records. The same activity class
 * serves every level, chosen by the "CurrentScreen" extra. Level 0 lists measures. Tapping one,
 * after any denominator questions, stores its categories in ActivityDataManager and starts level
 * 1. Level 1 shows each category as a header followed by its sets' first codes. Picking a code
 * marks its set and category and returns a done result, so each parent level redraws or closes in
 * turn. On Done at level 0, saveSelectedMeasures builds charges, attaches them to a case and
 * visit, saves them, records unmet or rejected measures and completes the trigger.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.handlers.PqriConfirmClickListener;
import app.ui.handlers.PqriDialogClickListener;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Measure;
import com.renvorio.mdcoder.dao.model.MeasureCategory;
import com.renvorio.mdcoder.dao.model.MeasureCode;
import com.renvorio.mdcoder.dao.model.MeasureSet;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.dao.model.PqriTrigger;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PqriScreen extends RpcAwareScreen {
	/**
	 * Values of currentScreen, passed between instances as the "CurrentScreen" int extra.
	 * toggleMeasure launches level 1 with the literal 1, so these numbers must stay as they are.
	 */
	public static final int PQRI_SCREEN_MEASURES = 0;
	
	public static final int PQRI_SCREEN_CATEGORIES = 1;
	
	public static final int PQRI_SCREEN_SETS = 2;
	
	// members
	public PatientHelper patientHelper;
	
	public ListView listView = null;
	
	/**
	 * Defaults to the measures level but is overwritten from the intent extra in onCreate. The
	 * adapter, the click handler, the menu and onActivityResult all branch on it.
	 */
	public int currentScreen = PQRI_SCREEN_MEASURES;
	
	/**
	 * Flattened rows for the categories and sets levels, built in onCreate. It stays null at the
	 * measures level, where the adapter reads measureObjects directly.
	 */
	public MDTVector displayRows;
	
	/**
	 * Taken from ActivityDataManager's shared slot. The casts in onCreate require Measure objects
	 * at level 0, MeasureCategory at level 1 and MeasureSet at level 2. Selection flags set by a
	 * child screen are visible here because both screens hold the same objects.
	 */
	public MDTVector measureObjects;
	
	/**
	 * Cleared at the start of every saveSelectedMeasures call and refilled with charges built from
	 * complete, non-rejected selected measures.
	 */
	public MDTVector newCharges = new MDTVector();

	/**
	 * Row positions of category header rows at the categories level; null at the sets level.
	 */
	public int[] nonSelectableRows;
	
	/**
	 * Position last tapped. The default of -1 means no row is drawn in blue.
	 */
	public int selectedIndex = -1;

	/**
	 * Working trigger that was current when the screen was created. Its ICD list is copied onto
	 * new charges, and completePqriTrigger marks it completed.
	 */
	public PqriTrigger pqriTrigger = null;

	/**
	 * Copied from the optional "HandleUdfTransition" extra and passed to
	 * ChargeEntryUtil.processPqri; stays false when the extra is absent.
	 */
	public boolean handleUdfTransition = false;

	/**
	 * The done result tells a parent PqriScreen's onActivityResult to redraw or close in turn.
	 */
	public final void completeAndClose() {
		setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_PQRI_DONE);
		finish();
	}

	/**
	 * The trigger is marked completed and the activity finished before processing. finish() only
	 * schedules the close, so the steps after it still run. When processPqri returns false and
	 * loop charge entry is on, the loop flag is cleared before new charges are created for the
	 * current operating method.
	 */
	public final void completePqriTrigger() {
		pqriTrigger.setCompleted(true);
		completeAndClose();
		boolean processPqri = ChargeEntryUtil.processPqri(this, handleUdfTransition);
		codeManager.clearSelectedCodes();
		int mo = ActivityDataManager.getOperatingMethod();
		if (!processPqri) {
			if (codeManager.isLoopChargeEntry()) {
				codeManager.setLoopChargeEntry(false);
				ChargeEntryUtil.createNewCharges(mo, PqriScreen.this, isOnline());
			}
		}
	}

	/**
	 * Sorts the selected measures three ways. Complete, non-rejected ones yield charges. Ones
	 * marked incomplete, and rejected ones, go to a tracking list. Unselected measures are
	 * ignored. The charges then get the trigger's ICDs, are attached to a case and visit and
	 * saved; the tracking list is saved, and the trigger is completed last.
	 */
	public final void saveSelectedMeasures() {
		newCharges.removeAll();
		List<Measure> mipsMeasureTracking = new ArrayList<Measure>();
		for (int i = 0; i<measureObjects.size(); i++) {
			Object lo = measureObjects.elementAt(i);
			if (lo instanceof Measure) {
				Measure measure = (Measure)lo;
				if (measure.isSelected() && !measure.isRejected()) {
					if (!measure.isMarkedIncomplete()) {
						// A measure whose buildSelectedCharges returns an empty list contributes
						// no charges, even though it is selected.
						ArrayList selectedCharges = measure.buildSelectedCharges();
						if (!selectedCharges.isEmpty()) {
							// add the new charges
							newCharges.addAll(selectedCharges);
						}
					} else {
						Log.debug("notify server mark mips not met");
						mipsMeasureTracking.add(measure);
					}
				} else if (measure.isSelected() && measure.isRejected()) {
					Log.debug("notify server soft mark mips not eligible");
					mipsMeasureTracking.add(measure);
				}
			}
		}
		
		MDTVector finalCharges = new MDTVector();
		
		// we need to override the CPT - ICD relationship between old charge and 
		// the measure before we save it to the database
		if (!newCharges.isEmpty()) {
			for (int i=0; i<newCharges.size(); i++) {
				Charge newCharge = (Charge)newCharges.elementAt(i);
				
				// clear the ICDs
				for (int j=1; j<=12; j++) {
					// All twelve ICD slots are blanked first, so no code carried on the built
					// charge survives except the ones written below.
					newCharge.setIcd9(j, "");
					newCharge.setIcd9Desc(j, "");
				}
				
				// update the ICD with the one from Measure
				int iIcd = 1;
				// Non-empty trigger ICDs are packed into consecutive slots from 1. Example:
				// trigger ICDs A, "", "0", B give slot 1 = A and slot 2 = B; the empty and "0"
				// entries are skipped without leaving gaps.
				for (int k=0; k<pqriTrigger.getIcdCodeNumbers().size(); k++) {
					ICD9 measureIcd = (ICD9)pqriTrigger.getIcdCodeNumbers().elementAt(k);
					if (!StringUtil.isEmpty(measureIcd.getNumber()) && !StringUtil.isSame("0", measureIcd.getNumber())) {
						newCharge.setIcd9(iIcd, measureIcd.getNumber());
						newCharge.setIcd9Desc(iIcd, measureIcd.getDesc());
						
						iIcd++;
					}
				}
			}
			
			finalCharges.addAll(newCharges);
		}
		
		// loop through the new charges and attach each one to a visit
		Patient patient = patientManager.getCurrentPatient();

		// default to the patient's current case and visit
		if (patient.getCases().getCurrentObject() == null && !patient.getCases().isEmpty()) {
			// With cases present but none current, the first case becomes current, so a default
			// case exists for charges that get no date-of-service lookup.
			patient.getCases().setCurrentObject(patient.getCases().get(0));
		}

		Case mipscases = (Case)patient.getCases().getCurrentObject();
		
		if (mipscases != null && mipscases.getVisits().getCurrentObject() == null && !mipscases.getVisits().isEmpty()) {
			// The same default rule applied to the case's visits; mipsvisit stays null only when
			// there is no case or the case has no visits.
			mipscases.getVisits().setCurrentObject(mipscases.getVisits().get(0));
		}
		
		Visit mipsvisit = mipscases != null ? (Visit)mipscases.getVisits().getCurrentObject() : null;
		
		List<MipsMeasure> mipsMeasures = null;
		// MIPS info is read only when the operating method is 12. Otherwise mipsMeasures stays
		// null and the per-measure date, location and case lookup below is skipped.
		if (ActivityDataManager.getOperatingMethod() == 12) {
			mipsMeasures = patient.getMipsInfo();
		}
		
		if (!finalCharges.isEmpty()) {
			// place all the new charges into shared memory list
			MDTVector tempSavedCharges = ActivityDataManager.getNewCharges();
			// The shared new-charges list is created and registered on first use; every saved
			// charge is appended to it.
			if (tempSavedCharges == null) {
				tempSavedCharges = new MDTVector();
				ActivityDataManager.setNewCharges(tempSavedCharges);
			}
			BigVector addedCharges = new BigVector();
			for (int i = 0; i < finalCharges.size(); i++) {
				Charge charge = (Charge) finalCharges.elementAt(i);
				
				if (ActivityDataManager.getOperatingMethod() == 12) {
					if (mipsMeasures!=null) {
						String measureNumber = charge.getMeasure();
						
						// Each MipsMeasure whose number equals the charge's measure overrides the
						// case, visit, date, location and POS. The loop does not break, so if
						// several match, the last one wins.
						for (MipsMeasure mm : mipsMeasures) {
							if (mm.getMeasure().equals(measureNumber)) {
								//set dos
								
								Date dos = DateUtil.convertFromStringWithFormat(mm.getDateOfService(), "yyyy-MM-dd");
								String loc = mm.getLocationName();
								
								// copy the ICDs from an existing charge on the same date
								boolean findChargeWithSameDate = true;
								// ICDs of the first existing charge on the same procedure date
								// replace the trigger ICDs set earlier, slot by slot across all
								// twelve.
								ArrayList prevcharges = patient.getChargesWithProcedureDate(dos, findChargeWithSameDate);

								if (prevcharges.size() > 0){
									Charge chg = (Charge) prevcharges.get(0);
									for (int iIcd = 1; iIcd <= 12; iIcd++)
									{
										charge.setIcd9(iIcd,
												chg.getIcd9(iIcd), chg
														.getIcd9Desc(iIcd));
									}
								}
								
								// fall back to the patient's service location for the POS lookup
								String posType = PosUtil.getLocationForName(
										!StringUtil.isEmpty(loc) ? loc : patient.getServiceLocation())
										.getPosCode();
								// The case type defaults to Consultation. POS 21, 22 or 23
								// switches it to Hospitalization and POS 65 to Dialysis, and then
								// it is promoted to a valid type. Example: posType "22" gives
								// "Hospitalization" before promotion.
								String caseType = "Consultation";

								if (StringUtil.isSame("21", posType)
										|| StringUtil.isSame("22", posType)
										|| StringUtil.isSame("23", posType))
									caseType = "Hospitalization";

								else if (StringUtil.isSame("65", posType))
									caseType = "Dialysis";

								caseType = CaseTypeVisibilityUtil
										.promoteCaseTypeToValidCaseType(caseType);

								// look up the case and visit for the date of service
								CaseVisitCaseTypeLocPosRm cvcllp = PatientUtil
										.getCaseVisitCaseTypeLocPosRm(patient,
												dos, false, false, false, null,
												null, false);
								mipscases = cvcllp.getCaseObj(); // locational case
												// control
								// if mipscases is not found then we will create
								// one
								mipsvisit = cvcllp.getVisit();

								if (mipscases == null) {
									mipscases = PatientUtil.createNewCase(
											patient, caseType,
											cvcllp.getLocationPosRoom()
													.getLocation(),
											cvcllp.getLocationPosRoom()
													.getPos(), cvcllp
													.getLocationPosRoom().getRoom(),
											dos);
								}

								if (mipsvisit == null) {

									mipsvisit = PatientUtil.createNewVisit(patient,
											mipscases, cvcllp.getLocationPosRoom()
													.getLocation(), cvcllp
													.getLocationPosRoom().getPos(),
											cvcllp.getLocationPosRoom().getRoom(),
											dos);
								}
								
								//set dos and location
								codeManager.setProcedureDate(dos);
								// These codeManager values are what the charge fields below read.
								// Without a match, the charge keeps whatever date, location and
								// POS codeManager already held.
								codeManager.setLocation(loc);
								codeManager.setPosCode(posType);
							}
						}
					}
				} 
					
				// For non-12 methods, or when no MipsMeasure matches, these come from
				// codeManager's existing state.
				Date procedureDate = codeManager.getProcedureDate();
				String location = codeManager.getLocation();
				String pos = codeManager.getPosCode();

				charge.setChargeHistory(false);
				// An id of -1 marks a charge that is not yet on the server. The charge is flagged
				// for submit on sync and remote update, with one unit.
				charge.setChargeId(new Long(-1));
				charge.setPatientId(patient.getPatientId());
				charge.setProcedureDate(procedureDate);
				charge.setSubmitOnSync(true);
				charge.setVisitId(mipsvisit.getVisitId());
				charge.setLocation(location);
				charge.setPos(pos);
				charge.setUnits(new Long(1));
				charge.setCacheChanged(true);
				charge.setUpdateRemote(true);

				charge.setChargingPhysician(settingsManager
						.getOwnerPhysician());

				// The charge is set to DRAFT only when all three scheduler settings hold together.
				if (settingsManager.isEnableSchedulerMode()
						&& settingsManager
								.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected
						&& settingsManager
								.isSubmitSchedulerApprovedChargesImmediately()) {
					charge.setChargeStatus("DRAFT");
				}
				// set udf values for the charge
				UdfUtil.populateChargeDefaultUdfValues(charge);
				UdfUtil.inheritUdfValueForCharge(charge, mipsvisit, mipscases, patient);

				// Each charge is saved before it is linked to its visit and to the shared list.
				// The visit's date of service is then merged with the charge's date.
				SaveUtil.saveCharge(charge);

				addedCharges.add(charge);
				mipsvisit.getCharges().addElement(charge);
				// we merge the dos of all charge
				SaveUtil.updateVisitDateOfService(mipsvisit, procedureDate);
				tempSavedCharges.add(charge);
			}
			
			// Runs once after all charges. mipsvisit here is the visit used for the last charge,
			// and its last charge becomes current.
			patient.computeChargingPhysianForLastServiceDate();

			mipsvisit.getCharges().setCurrentObject(
					mipsvisit.getCharges().lastElement());
			
			patient.setContainsCharges(true);
		}
		
		// With method 12, the first tracked measure that has a matching MipsMeasure sets the date
		// and location, and both loops stop at that match. Otherwise codeManager's current values
		// are used for every tracked measure.
		if (!mipsMeasureTracking.isEmpty()) {
			Patient currentPatient = patientManager.getCurrentPatient();

			boolean hasSuggestion = false;
			if (ActivityDataManager.getOperatingMethod() == 12) {
				if (mipsMeasures!=null) { 
					for (Measure measuretrack : mipsMeasureTracking) {
						for (MipsMeasure mm : mipsMeasures) {
							if (mm.getMeasure().equals(measuretrack.getNumber())) {
								//set dos
								Date dos = DateUtil.convertFromStringWithFormat(mm.getDateOfService(), "yyyy-MM-dd");
								String loc = mm.getLocationName();
								codeManager.setProcedureDate(dos);
								codeManager.setLocation(loc);
								hasSuggestion = true;
								break;
							}
						}
						if (hasSuggestion) {
							break;
						}
					}
				}
			} 
				
			Date procedureDate = codeManager.getProcedureDate();
			String location = codeManager.getLocation();
			
			//save to mips tracking table
			patientHelper.saveOrUpdateMipsTracking(mipsMeasureTracking, currentPatient, procedureDate, location);
		}
		
		// The trigger is completed whether or not any charge or tracking row was saved.
		completePqriTrigger();
	}

	/**
	 * Returns true at the first selected Measure, MeasureCategory or MeasureSet. Other types count
	 * as unselected, and an empty list gives false.
	 */
	public final boolean hasSelectedItem() {
		boolean result = false;
		for (int i = 0; i<measureObjects.size(); i++) {
			Object o = measureObjects.elementAt(i);
			boolean isSelected = false;
			if (o instanceof Measure) {
				Measure measure = (Measure)o;
				isSelected = measure.isSelected();
			} else if (o instanceof MeasureCategory) {
				MeasureCategory measure = (MeasureCategory)o;
				isSelected = measure.isSelected();
			} else if (o instanceof MeasureSet) {
				MeasureSet measure = (MeasureSet)o;
				isSelected = measure.isSelected();
			}
			if (isSelected) {
				result = true;
				break;
			}
		}
		return result;
	}

	public int getCurrentScreen() {
		return currentScreen;
	}

	public MDTVector getNewCharges() {
		return newCharges;
	}

	public int[] getNonSelectableRows() {
		return nonSelectableRows;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only done results from a child drilldown act. The measures level redraws to show new
		// check marks, while the other levels close with a done result, passing completion up the
		// chain. Back results do nothing here.
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_PQRI && resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_PQRI_DONE) {
			switch (currentScreen) {
			case PQRI_SCREEN_MEASURES:
				refreshListView();
				break;
			case PQRI_SCREEN_CATEGORIES:
				completeAndClose();
				break;
			case PQRI_SCREEN_SETS:
				// Just Close
				completeAndClose();
				break;
			}
		}
	}
	
	/**
	 * At the measures level, skipping needs confirmation. YES completes the trigger without saving
	 * any measure, and NO leaves the screen open. Child levels return the back result, which the
	 * parent ignores.
	 */
	public void onClose() {
		if (currentScreen == PQRI_SCREEN_MEASURES) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PqriScreen.this);
			alertDialogBuilder.setMessage("Are you sure you want to skip the measure(s)?")
					.setCancelable(false).setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									completePqriTrigger();
								}
							}).setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else {
			setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_PQRI_BACK);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// build view
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pqri_activity, (ViewGroup) null);
		// read the screen options from the intent extras
		Bundle extras = getIntent().getExtras();
		// The launching code must place the measure objects in ActivityDataManager and supply the
		// "CurrentScreen" extra before this screen starts.
		setMeasureObjects(ActivityDataManager.getMeasureObjects());
		setCurrentScreen(extras.getInt("CurrentScreen"));
		
		if (extras.containsKey("HandleUdfTransition")) {
			handleUdfTransition = extras.getBoolean("HandleUdfTransition");
		}
		
		this.pqriTrigger = (PqriTrigger) activityDataManager.getWorkingTriggers().getCurrentObject();
		
		// Each category becomes a header row whose position is recorded as non-selectable. It is
		// followed by one row per set that has codes, showing only that set's first code. Example:
		// categories with two and one non-empty sets give rows cat, code, code, cat, code, and
		// non-selectable positions {0, 3}. The set-to-category and code-to-set links set here are
		// what the click handler and adapter follow.
		switch (currentScreen) {
		case PQRI_SCREEN_MEASURES:
			this.setTitle("Skip Measures");
			break;
		case PQRI_SCREEN_CATEGORIES:
			this.setTitle("Categories");
			this.displayRows = new MDTVector();
			ArrayList nonSelectableRowsArr = new ArrayList();
			int rowIndex = 0;
			for (int icat = 0; icat < this.measureObjects.size(); icat++) {
				MeasureCategory currentCategory = (MeasureCategory) this.measureObjects
						.elementAt(icat);
				this.displayRows.addElement(currentCategory);
				nonSelectableRowsArr.add(new Integer(rowIndex));
				rowIndex++;

				for (int iSet = 0; iSet < currentCategory.getCodeSets().size(); iSet++) {
					MeasureSet currentSet = (MeasureSet) currentCategory
							.getCodeSets().elementAt(iSet);
					currentSet.setMeasureCategory(currentCategory);

					if (currentSet.getCodes().size() > 0) {
						MeasureCode currentCode = (MeasureCode) currentSet
								.getCodes().elementAt(0);
						currentCode.setSelectable(true);
						displayRows.addElement(currentCode);
						currentCode.setMeasureSet(currentSet);
						rowIndex++;
					}
				}

			}
			int[] nonSelectable = new int[nonSelectableRowsArr.size()];
			for (int i = 0; i < nonSelectableRowsArr.size(); i++) {
				nonSelectable[i] = ((Integer) nonSelectableRowsArr.get(i))
						.intValue();
			}
			this.setNonSelectableRows(nonSelectable);
			break;
		// Each set that has codes contributes its first code as one row. Sets without codes are
		// not shown.
		case PQRI_SCREEN_SETS:
			this.setTitle("Numerators");
			this.displayRows = new MDTVector();
			for (int iset = 0; iset < this.measureObjects.size(); iset++) {
				MeasureSet currentSet = (MeasureSet) this.measureObjects
						.elementAt(iset);

				if (currentSet.getCodes().size() > 0) {
					MeasureCode currentCode = (MeasureCode) currentSet
							.getCodes().elementAt(0);
					currentCode.setSelectable(true);
					this.displayRows.addElement(currentCode);
					currentCode.setMeasureSet(currentSet);
				}
			}
			// no non selectable rows in the case
			this.setNonSelectableRows(null);
			break;
		}

		listView = (ListView) view.findViewById(R.id.pqri_list_view_table);
		MeasureListAdapter listAdapter = new MeasureListAdapter(this, R.layout.pqri_list_item);
		listView.setAdapter(listAdapter);

		// getting a reference to the patient to get the information to display
		Patient currentPatient = patientManager.getCurrentPatient();

		// setting the view as the current content view
		setContentView(view);

		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		listView.setTextFilterEnabled(true);
		listView.setFastScrollEnabled(true);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setItemsCanFocus(false);

		// define the item click action handler
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position,
					long id) {
				// making the selected item as the current selected item
				PqriScreen.this.setSelectedIndex(position);
				int screenSelectedIndex = PqriScreen.this.getSelectedIndex();

				Object selectedObject = null;
				// The tapped position indexes displayRows at the child levels and measureObjects
				// at the measures level, the same mapping the adapter's getItem uses.
				switch (currentScreen) {
				case PQRI_SCREEN_CATEGORIES:
					selectedObject = displayRows.elementAt(screenSelectedIndex);
					break;
				case PQRI_SCREEN_SETS:
					selectedObject = displayRows.elementAt(screenSelectedIndex);
					break;
				case PQRI_SCREEN_MEASURES:
					selectedObject = measureObjects
							.elementAt(screenSelectedIndex);
					break;
				default:
					break;
				}

				// Denominator questions come as one semicolon-separated string. They are copied
				// into a mutable list because askDenominatorQuestion removes each one as it asks.
				// The measure is toggled only after every answer matches; a measure without
				// questions is toggled at once.
				if (selectedObject instanceof Measure) {
					// we will ask question regarding the denominator first
					Measure measure = (Measure) selectedObject;
					boolean asked = false;
					if (!StringUtils.isEmpty(measure.getDenominatorQuestions())) {
						String[] questionArray = measure.getDenominatorQuestions().split(";");
						List<String> questions = Arrays.asList(questionArray);
						List<String> qList = new ArrayList<String>();
						qList.addAll(questions);
						askDenominatorQuestion(qList, measure, true);
						asked = true;
					}
					if (!asked) {
						toggleMeasure(measure, true);
					}
				} else if (selectedObject instanceof MeasureCategory) {
					// category rows are headers, nothing to do
				} else if (selectedObject instanceof MeasureSet) {
					// nothing to do for set rows
				} else if (selectedObject instanceof MeasureCode) {
					// Every category header flag is cleared first. If the code's set was
					// unselected, the set and its category are selected and the screen closes with
					// a done result. If the set was already selected, the tap only clears the
					// category flags and redraws.
					MeasureCode measureCode = (MeasureCode) selectedObject;
					boolean selectDescendants = !measureCode.getMeasureSet()
							.isSelected();
					for (int r = 0; r < displayRows.size(); r++) {
						Object measureObj = displayRows.elementAt(r);
						if (measureObj instanceof MeasureCategory) {
							((MeasureCategory)measureObj).setSelected(false);
						}
					}
					if (selectDescendants == true) {
						measureCode.getMeasureSet().setSelected(
								selectDescendants);
						measureCode.getMeasureSet().getMeasureCategory()
								.setSelected(true);
						completeAndClose();
					}

					refreshListView();
				}
			}
		});

		TextView patientNameTextView = (TextView) view
				.findViewById(R.id.patient_name_label);
		patientNameTextView.setText(currentPatient.getFirstName() + " "
				+ currentPatient.getLastName());
		
		// saveSelectedMeasures uses this helper to write tracking records.
		patientHelper = new PatientHelper(this, this, loginHelper);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the measures level offers the Done action.
		switch (currentScreen) {
			case PQRI_SCREEN_MEASURES:
				getMenuInflater().inflate(R.menu.menu_action_done, menu);
				break;
			case PQRI_SCREEN_CATEGORIES:
			case PQRI_SCREEN_SETS:
				getMenuInflater().inflate(R.menu.main, menu);
				break;
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through onClose, so the skip confirmation appears at the measures
		// level.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			onClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id) {
			case android.R.id.home:
				onClose();
				return true;
			// No selection shows a message. If any listed element is unselected, the scan stops
			// there and a confirmation dialog asks before skipping; its listeners receive this
			// screen. Only when everything is selected is the save run directly.
			case R.id.action_done_action:
	        	showToast("Please wait...");
				if (!hasSelectedItem()) {
					displayInfo("Please select a measure and try again.");
				} else {
					boolean hasIncompleteMeasure = false;
					
					if (hasSelectedItem()) {
						// check if there are incomplete measures
						boolean allMeasuresSelected = true;
						for (int i = 0; i < measureObjects.size(); i++) {
							Object o = measureObjects.elementAt(i);
							if (o instanceof Measure) {
								Measure measure = (Measure) o;
								
								if (allMeasuresSelected && measure.isSelected()) {
									allMeasuresSelected = true;
								}
								else {
									allMeasuresSelected = false;
								}	
							} else if (o instanceof MeasureCategory) {
								MeasureCategory measure = (MeasureCategory)o;
								if (allMeasuresSelected && measure.isSelected()) {
									allMeasuresSelected = true;
								}
								else {
									allMeasuresSelected = false;
								}
							} else if (o instanceof MeasureSet) {
								MeasureSet measure = (MeasureSet)o;
								if (allMeasuresSelected && measure.isSelected()) {
									allMeasuresSelected = true;
								}
								else {
									allMeasuresSelected = false;
								}
								
							}
							if (!allMeasuresSelected) {
								break;
							}
						}
						
						if (!allMeasuresSelected) {
							hasIncompleteMeasure = true;
						}
					}
					
					if (hasIncompleteMeasure) {
						// show a dialog asking the user if they want to skip
						// measures
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								PqriScreen.this);
						alertDialogBuilder
								.setMessage(
										"Are you sure you want to skip any incomplete measure(s)?")
								.setCancelable(false)
								.setPositiveButton("YES", new PqriConfirmClickListener(this))
								.setNegativeButton("NO",new PqriDialogClickListener(this));
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}

					else {
						// save the selected measures
						saveSelectedMeasures();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void refreshListView() {
		// Redraws rows without reloading the adapter. This is enough because getView reads the
		// selection flags each time it draws.
		listView.invalidateViews();
	}

	public void refreshListViewData() {
		MeasureListAdapter listAdapter = (MeasureListAdapter) listView
				.getAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetInvalidated();
		}
	}

	public void setCurrentScreen(int currentScreen) {
		this.currentScreen = currentScreen;
	}

	public void setMeasureObjects(MDTVector measureObjects) {
		this.measureObjects = measureObjects;
	}

	public void setNewCharges(MDTVector newCharges) {
		this.newCharges = newCharges;
	}

	public void setNonSelectableRows(int[] nonSelectableRows) {
		this.nonSelectableRows = nonSelectableRows;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	
	/**
	 * Flips the selection and clears any rejection. Only when the measure becomes selected and
	 * startSubScreen is set are its categories placed in the shared slot and level 1 started; the
	 * result returns through onActivityResult. Deselecting only redraws.
	 */
	public final void toggleMeasure(Measure measure, boolean startSubScreen) {
		boolean selectDescendants = !measure.isSelected();
		measure.setSelected(selectDescendants);
		measure.setRejected(false);
		if (selectDescendants == true && startSubScreen) {
			// now let's go to the categories screen
			Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
			myIntent.setClass(PqriScreen.this, PqriScreen.class);
			ActivityDataManager.setMeasureObjects(measure.getCategories());
			myIntent.putExtra("CurrentScreen", 1);
			startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_PQRI);
		}
		refreshListView();
	}
	
	/**
	 * Asks one question per dialog, removing it from the list first. Each entry holds question
	 * text, "?", and the expected answer: "Diabetic?YES" shows "Diabetic" and expects Yes. A
	 * matching answer asks the next question, or toggles the measure when none are left. A
	 * mismatch marks the measure selected and rejected and stops. An empty list does nothing.
	 */
	public final void askDenominatorQuestion(List<String> questions, final Measure measure, final boolean startSubScreen) {
		if (questions.size() > 0) {
			String question = questions.get(0);
			questions.remove(0);
			
			String[] qa = question.split("\\?");
			String q = qa[0];
			final String answer = qa[1];
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PqriScreen.this);
			alertDialogBuilder.setMessage(q)
					.setCancelable(false).setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// YES
									boolean askNext = false;
									
									if ("YES".equalsIgnoreCase(answer)) {
										// expected answer, go on to the next question
										askNext = true;
										
									} else {
										// unexpected answer, mark the measure as rejected
										measure.setSelected(true);
										measure.setRejected(true);
										refreshListView();
									}
									
									if (askNext) {
										if (questions.size() > 0) {
											askDenominatorQuestion(questions, measure, startSubScreen);
										} else {
											toggleMeasure(measure, startSubScreen);
										}
									}
								}
					
								
							}).setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									// NO
									boolean askNext = false;
									
									if ("NO".equalsIgnoreCase(answer)) {
										// expected answer, go on to the next question
										askNext = true;
										
									} else {
										// unexpected answer, mark the measure as rejected
										measure.setSelected(true);
										measure.setRejected(true);
										refreshListView();
									}
									
									if (askNext) {
										if (questions.size() > 0) {
											askDenominatorQuestion(questions, measure, startSubScreen);
										} else {
											toggleMeasure(measure, startSubScreen);
										}
									}
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		
		
	}

	public void focusChanged(int newPageIndex) {
	}

	/**
	 * Counts and items come from the enclosing screen's state, not from ArrayAdapter's own item
	 * storage, which is never filled.
	 */
	public class MeasureListAdapter extends ArrayAdapter {
		public LayoutInflater inflater;

		public MeasureListAdapter(Context context, int resourceId) {
			super(context, resourceId);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int count = 0;
			switch (currentScreen) {
			case PQRI_SCREEN_MEASURES:
				if (measureObjects != null) {
					count = measureObjects.size();
				}
				break;
			case PQRI_SCREEN_CATEGORIES:
				if (displayRows != null) {
					count = displayRows.size();
				}
				break;
			case PQRI_SCREEN_SETS:
				if (displayRows != null) {
					count = displayRows.size();
				}
				break;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			switch (currentScreen) {
			case PQRI_SCREEN_MEASURES:
				if (measureObjects != null) {
					item = measureObjects.get(position);
				}
				break;
			case PQRI_SCREEN_CATEGORIES:
				if (displayRows != null) {
					item = displayRows.get(position);
				}
				break;
			case PQRI_SCREEN_SETS:
				if (displayRows != null) {
					item = displayRows.get(position);
				}
				break;
			default:
				break;
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView text;
			boolean checkedItem = false;
			String itemText = "";
			ImageView pqriChecked = null;
			
			Object listObj = this.getItem(position);
			boolean isCategoriesTitle = false;
			if (listObj instanceof MeasureCategory) {
				view = inflater.inflate(R.layout.cpt_list_separator, parent, false);
				text = (TextView) view.findViewById(R.id.separator_text);
				isCategoriesTitle = true;
			} 
			else {
				view = inflater.inflate(R.layout.pqri_list_item, null);
				pqriChecked = (ImageView)view.findViewById(R.id.pqri_check);
				text = (TextView) view.findViewById(R.id.pqri_description);
			}

			text.setLines(1);
			
			// set the color based on if the record is selected or not
			if (position == PqriScreen.this.selectedIndex) {
				text.setTextColor(Color.BLUE);
			} else {
				text.setTextColor(Color.BLACK);
			}

			if (listObj instanceof Measure) {
				Measure measureListing = (Measure) listObj;
				checkedItem = measureListing.isSelected();
				itemText = measureListing.getLabel();
			} else if (listObj instanceof MeasureCategory) {
				// just the name
				MeasureCategory measureListing = (MeasureCategory) listObj;
				checkedItem = measureListing.isSelected();
				itemText = measureListing.getNameStr();
			} else if (listObj instanceof MeasureSet) {
				// just the name
				MeasureSet measureListing = (MeasureSet) listObj;
				checkedItem = measureListing.isSelected();
				itemText = measureListing.getLabel();
			} else if (listObj instanceof MeasureCode) {
				MeasureCode measureListing = (MeasureCode) listObj;
				checkedItem = measureListing.getMeasureSet().isSelected();
				itemText = measureListing.getMeasureSet().getLabel();
				String mipsTitle = measureListing.getMipsTitleLabel();
				if (StringUtils.isNotBlank(mipsTitle)) {
					itemText = mipsTitle;
				}
			}

			if (!isCategoriesTitle) {
				pqriChecked.setVisibility(View.VISIBLE);
				pqriChecked.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						(checkedItem ? R.drawable.icon_check_active: R.drawable.icon_check)));
			}
			
			// show the row label
			text.setText(itemText);

			computeTextLines(text);

			return view; // the view for the item
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true; // all items are enabled
		}

		@Override
		public boolean isEnabled(int position) {
			return true; // all items are enabled
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		@Override
		public boolean isEmpty() {
			boolean result = false;
			
			switch (currentScreen) {
			case PQRI_SCREEN_MEASURES:
				if (measureObjects != null && measureObjects.size() == 0) {
					result = true;
				}
				break;
			case PQRI_SCREEN_CATEGORIES:
				if (displayRows != null && displayRows.size() == 0) {
					result = true;
				}
				break;
			case PQRI_SCREEN_SETS:
				if (displayRows != null && displayRows.size() == 0) {
					result = true;
				}
				break;
			default:
				break;
			}
			
			return result;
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
	
}
