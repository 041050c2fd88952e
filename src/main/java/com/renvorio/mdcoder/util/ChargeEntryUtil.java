/*
 * Runs charge entry for the current patient. It picks or creates the case and visit for the
 * service date, then opens the selection screen that matches an entry method. It turns the
 * returned code selections, bundle lines or cloned charges into saved charges. After that it
 * chains quality-measure screens, required charge UDF editing and a settings-driven navigation
 * step. Steps share state through static fields and getters on ActivityDataManager and CodeManager
 * (procedure date, location, POS, selected codes, cloned charges, new charges, working triggers),
 * so those must be filled before addCharges reads them. Screen results come back through
 * onActivityResult, which routes each request code back into addCharges or restarts
 * createNewCharges.
 */
package com.renvorio.mdcoder.util;

import android.app.Activity;
import android.content.Intent;

import app.util.DataHelpers;

import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.LocationPosRoom;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Measure;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.dao.model.PqriTrigger;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.ui.screen.BundlesScreen;
import com.renvorio.mdcoder.ui.screen.CPTEntryScreen;
import com.renvorio.mdcoder.ui.screen.ChargeCPTFavScreen;
import com.renvorio.mdcoder.ui.screen.ChargeDateScreen;
import com.renvorio.mdcoder.ui.screen.ChargeDrilldownScreen;
import com.renvorio.mdcoder.ui.screen.ChargeGroupScreen;
import com.renvorio.mdcoder.ui.screen.ChargeTypeScreen;
import com.renvorio.mdcoder.ui.screen.EditCaseScreen;
import com.renvorio.mdcoder.ui.screen.EditChargeScreen;
import com.renvorio.mdcoder.ui.screen.EditPatientScreen;
import com.renvorio.mdcoder.ui.screen.EditVisitScreen;
import com.renvorio.mdcoder.ui.screen.HistoricalChargeGroupScreen;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.ui.screen.PqriScreen;
import com.renvorio.mdcoder.ui.screen.QuickDatesScreen;
import com.renvorio.mdcoder.ui.screen.QuickHistoricalChargeGroupScreen;
import com.renvorio.mdcoder.ui.screen.SearchCPTScreen;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Has only static members; all working state lives in the managers reached through AppSingleton
 * and the static ActivityDataManager and CodeManager fields.
 */
public class ChargeEntryUtil {

	/**
	 * Entry-method codes, each one more than the previous one, so METHOD_NONE is 0 and
	 * METHOD_MIPS_REPROCESS is 12. createNewCharges switches on them and addCharges tests the
	 * bundle and clone values, so inserting a constant in the middle shifts every later value.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_CPT_FAV = METHOD_NONE + 1;
	public static final int METHOD_CPT_SEARCH = METHOD_CPT_FAV + 1;
	public static final int METHOD_CPT_DRILLDOWN = METHOD_CPT_SEARCH + 1;
	public static final int METHOD_EM_DRILLDOWN = METHOD_CPT_DRILLDOWN + 1;
	public static final int METHOD_CPT_BUNDLE = METHOD_EM_DRILLDOWN + 1;
	public static final int METHOD_CLONE_PROCEDURE = METHOD_CPT_BUNDLE + 1;
	public static final int METHOD_CLONE_ALL_CHARGES = METHOD_CLONE_PROCEDURE + 1;
	public static final int METHOD_DIRECT_CPT_ENTRY = METHOD_CLONE_ALL_CHARGES + 1;
	public static final int METHOD_CLONE_CHARGES_QUICK = METHOD_DIRECT_CPT_ENTRY + 1;
	public static final int METHOD_FOLLOW_UP = METHOD_CLONE_CHARGES_QUICK + 1;
	public static final int METHOD_QUICK_CLONE = METHOD_FOLLOW_UP + 1;
	public static final int METHOD_MIPS_REPROCESS = METHOD_QUICK_CLONE + 1;

	/**
	 * Delegates with addBulk true, so the CodeManager's selected codes are cleared once the
	 * charges are added.
	 */
	@SuppressWarnings("rawtypes")
	public static void addChargesFromSelection(int method, MDTVector codeSelections, Bundle bundle,
			Vector bundleLineItemSelectVector, Activity activity, boolean saveDirect) {
		ChargeEntryUtil.addCharges(method, codeSelections, bundle, bundleLineItemSelectVector, activity, saveDirect,
				true);
	}

	/**
	 * Collects each distinct measure number from all triggers as an incomplete MipsMeasure for the
	 * given location and service date, merges them into the patient's MIPS list, and saves the
	 * patient. Example: trigger A with measures 47 and 130 plus trigger B with 130 and 226 yields
	 * three new measures: 47, 130 and 226.
	 */
	public static void buildMipsStatusForPatient(Patient patient, MDTVector triggers, String location, Date service) {
		
		// Used only as a set of measure numbers already seen, so the first trigger that lists a
		// number decides which entry is created.
		HashMap<String, String> existingMeasures = new HashMap<String, String>();
		List<MipsMeasure> newMeasures = new ArrayList<MipsMeasure>();
		for(int i = 0; i < triggers.size(); i++) {
			PqriTrigger trigger = (PqriTrigger) triggers.get(i);
			for(int j = 0; j < trigger.getMeasures().size(); j++) {
				Measure m = (Measure) trigger.getMeasures().get(j);
				if(!existingMeasures.containsKey(m.getNumber())) {
					existingMeasures.put(m.getNumber(), m.getNumber());
					MipsMeasure newMeasure = new MipsMeasure();
					newMeasure.setPatientKey(patient.getPatientId());
					newMeasure.setMeasure(m.getNumber());
					// The service date is stored as text in yyyy-MM-dd form, not as a Date.
					newMeasure.setDateOfService(DateUtil.convertToString(service, "yyyy-MM-dd"));
					newMeasure.setLocationName(location);
					newMeasure.setCompleted(false);
					newMeasures.add(newMeasure);
				}
			}
		}
		
		// insert the new measures if there are no measures
		if(patient.getMipsInfo() == null || patient.getMipsInfo().size() == 0)
			patient.setMipsInfo(newMeasures);
		else
		// update the existing measures
		if(patient.getMipsInfo() != null && patient.getMipsInfo().size() > 0) {
			// A matching existing measure only gets its completed flag copied from the new one,
			// which is false, so a measure named again by the triggers is marked incomplete. Its
			// date and location are left unchanged. Existing measures that no trigger names are
			// left as they are.
			for(MipsMeasure newMeasure : newMeasures) {
				boolean measureFound = false;
				for(MipsMeasure existingMeasure : patient.getMipsInfo()) {
					if(existingMeasure.getMeasure().equals(newMeasure.getMeasure())) {
						existingMeasure.setCompleted(newMeasure.isCompleted());
						measureFound = true;
						break;
					}
				}
				// create new measure if it was not found
				if(!measureFound)
					patient.getMipsInfo().add(newMeasure);
			}
		}
		
		// The string form is rebuilt from the updated list before the patient is marked changed
		// and saved, so the saved record reflects the merge.
		patient.renderMipsInfoToString();
		patient.setCacheChanged(true);
		SaveUtil.savePatient(patient, patient.getPatientId());
	}
	
	/**
	 * Normalizes a modifier to carry one leading hyphen. Examples: null or "" gives ""; " 25 "
	 * gives "-25"; "-59" stays "-59"; "-" gives "".
	 */
	public static String cleanupModifier(String pModifier) {
		if (StringUtil.isEmpty(pModifier))
			return ("");
		// Trimming happens before the hyphen test, so surrounding blanks do not stop a hyphen from
		// being detected.
		pModifier = pModifier.trim();
		if (!pModifier.startsWith("-"))
			pModifier = DataHelpers.concatTwo("-", pModifier);
		// A lone hyphen carries no modifier. This also covers a blank input that trims to "" and
		// then gained a hyphen above.
		if (pModifier.equalsIgnoreCase("-"))
			return ("");
		return (pModifier);
	}

	/**
	 * Convenience overload that passes addBulk true, so selected codes are cleared after the
	 * charges are added.
	 */
	public static void createNewCharges(int operatingMethod, Activity pSource, boolean saveDirect) {
		createNewCharges(operatingMethod, pSource, saveDirect, true);
	}

	/**
	 * Prepares the date, case and visit without showing a date screen, then starts charge entry.
	 * The procedure date starts as now. It becomes the sync date when patients are pulled by date
	 * or the schedule view is selected and a sync date exists. When cloning with the
	 * subsequent-date setting on, it becomes the day after the last charge. Case, visit, location,
	 * POS, room and case type are then chosen, pushed into ActivityDataManager, CodeManager and
	 * settings, and any queued clones are built before createNewCharges runs.
	 */
	public static void doSkipDateScreen(int operatingMethod, Activity source, boolean saveDirect) {
		PatientManager patientMgr = AppSingleton.getInstance().getPatientManager();
		PrimaryKeyPoolManager keyPoolMgr = AppSingleton.getInstance().getPrimaryKeyPoolManager();
		CodeManager codeMgr = AppSingleton.getInstance().getCodeManager();
		SettingsManager settingsMgr = AppSingleton.getInstance().getSettingsManager();
		Patient patient = patientMgr.getCurrentPatient();
		ActivityDataManager activityDataMgr = AppSingleton.getInstance().getActivityDataManager();
		Date procedureDate = new Date();
		if (settingsMgr.isEnablePullPatientsByDate()
				|| settingsMgr.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
			if (settingsMgr.getUseSyncDate() != null)
				procedureDate = settingsMgr.getUseSyncDate();
		}
		if (settingsMgr.isUseSubsequentDateOnClone()) {
			// Tests the method already stored in ActivityDataManager rather than the
			// operatingMethod parameter, because the parameter is stored only further down.
			if (ActivityDataManager.getOperatingMethod() == ChargeEntryUtil.METHOD_CLONE_PROCEDURE) {
				procedureDate = getLastDosSubsequentDate(procedureDate, patient);
			}
		}
		String selectedCaseType = null;
		String selectedLocation = null;
		String selectedPos = null;
		String selectedRoom = null;
		Case selectedCase = null;
		Visit selectedVisit = null;
		// In the schedule view, scans the cases in order for the first visit whose appointment
		// falls on the procedure day. The inner break leaves the visit loop and the check below
		// leaves the case loop, so the earliest match in case-then-visit order wins.
		if (settingsMgr.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected
				&& (patient.getCases() != null && !patient.getCases().isEmpty())) {
			CaseVisitCaseTypeLocPosRm caseVisitCaseTypeLocPosRm = null;
			for (int i = 0; i < patient.getCases().size(); i++) {
				Case _case = (Case) patient.getCases().get(i);
				if (_case.getVisits() != null) {
					for (int j = 0; j < _case.getVisits().size(); j++) {
						Visit _visit = (Visit) _case.getVisits().get(j);
						if (DateUtil.isDateSameOtherDate(procedureDate, _visit.getAppointmentDate())) {
							caseVisitCaseTypeLocPosRm = new CaseVisitCaseTypeLocPosRm();
							caseVisitCaseTypeLocPosRm.setLocationPosRoom(new LocationPosRoom());
							caseVisitCaseTypeLocPosRm.setCaseObj(_case);
							caseVisitCaseTypeLocPosRm.setVisit(_visit);
							caseVisitCaseTypeLocPosRm.setCaseType(_case.getCaseType());
							caseVisitCaseTypeLocPosRm.getLocationPosRoom().setLocation(_visit.getLocation());
							caseVisitCaseTypeLocPosRm.getLocationPosRoom().setPos(_visit.getPos());
							caseVisitCaseTypeLocPosRm.getLocationPosRoom().setRoom(_visit.getRoom());
							break;
						}
					}
					// Stops scanning further cases once a visit matched.
					if (caseVisitCaseTypeLocPosRm != null)
						break;
				}
			}
			if (caseVisitCaseTypeLocPosRm != null) {
				selectedCase = caseVisitCaseTypeLocPosRm.getCaseObj();
				selectedVisit = caseVisitCaseTypeLocPosRm.getVisit();
				selectedCaseType = caseVisitCaseTypeLocPosRm.getCaseType();
				selectedLocation = caseVisitCaseTypeLocPosRm.getLocationPosRoom().getLocation();
				selectedPos = caseVisitCaseTypeLocPosRm.getLocationPosRoom().getPos();
				selectedRoom = caseVisitCaseTypeLocPosRm.getLocationPosRoom().getRoom();
			}
		}
		// Falls back to PatientUtil's lookup when the schedule scan found nothing or did not run.
		// With dialysis features on, it also passes the configured dialysis case type and sets the
		// final flag to true.
		if (selectedCase == null) {
			CaseVisitCaseTypeLocPosRm caseDetails;
			if (!settingsMgr.isEnableDialysisFeatures()) {
				caseDetails = PatientUtil.getCaseVisitCaseTypeLocPosRm(patient, procedureDate, false, false, false, null, null, false);				
			} else {
				caseDetails = PatientUtil.getCaseVisitCaseTypeLocPosRm(patient, procedureDate, false, false, false, null, settingsMgr.getDialysisCaseType(), true);
			}
			selectedCase = caseDetails.getCaseObj();
			selectedVisit = caseDetails.getVisit();
			selectedCaseType = caseDetails.getCaseType();
			selectedLocation = caseDetails.getLocationPosRoom().getLocation();
			selectedPos = caseDetails.getLocationPosRoom().getPos();
			selectedRoom = caseDetails.getLocationPosRoom().getRoom();
		}
		// Creates a case and then a visit when none were found, using whatever case type,
		// location, POS and room the lookups produced, which may be null.
		if (selectedCase == null)
			selectedCase = PatientUtil.createNewCase(patient, selectedCaseType, selectedLocation, selectedPos,
					selectedRoom, procedureDate);
		if (selectedVisit == null)
			selectedVisit = PatientUtil.createNewVisit(patient, selectedCase, selectedLocation, selectedPos,
					selectedRoom, procedureDate);

		// Makes the chosen case and visit the current ones. addCharges and processPqri later read
		// the case and visit through these cursors, so this must happen before createNewCharges.
		patient.getCases().setCurrentObject(selectedCase);
		selectedCase.getVisits().setCurrentObject(selectedVisit);

		// Publishes the choices through static ActivityDataManager setters, including the
		// operating method that later calls read back.
		ActivityDataManager.setSelectedLocation(selectedLocation);
		ActivityDataManager.setSelectedPosCode(selectedPos);
		ActivityDataManager.setSelectedProcedureDate(procedureDate);
		ActivityDataManager.setSelectedRoom(selectedRoom);
		ActivityDataManager.setSelectedCaseType(selectedCaseType);
		ActivityDataManager.setOperatingMethod(operatingMethod);

		// addCharges reads the date, location and POS back from CodeManager, so these setters feed
		// every charge built in this session.
		codeMgr.setProcedureDate(procedureDate);
		codeMgr.setLocation(selectedLocation);
		codeMgr.setPosCode(selectedPos);

		// Resets the discharge-notes and OICD selection flags so state from an earlier entry
		// session does not carry over.
		CodeManager.setAskedForDischargeNotes(false);
		CodeManager.setDoAskForDischargeNotes(false);
		CodeManager.setPreventOICDCodesSelection(false);

		// Records this date as the last date of service and saves the settings right away.
		settingsMgr.setLastDateOfService(procedureDate);
		settingsMgr.saveOftenChangedSettings();

		// For the two clone methods, clones each charge queued in CodeManager onto the chosen
		// visit, case, date and location. It then empties the queue and replaces the cloned-charge
		// list with this session's clones, which addCharges picks up.
		if (operatingMethod == METHOD_CLONE_PROCEDURE || operatingMethod == METHOD_CLONE_ALL_CHARGES) {
			BigVector thisSessionClonedCharges = new BigVector();
			MDTVector chargesToBeCloned = CodeManager.getChargesToClone();
			if (chargesToBeCloned != null && chargesToBeCloned.size() > 0) {
				int bigVSize5 = chargesToBeCloned.size();
				for (int i = 0; i < bigVSize5; i++) {
					Charge oldCharge = (Charge) chargesToBeCloned.elementAt(i);
					Charge clonedCharge = ChargeDateScreen.cloneChargeObject(oldCharge, selectedVisit, selectedCase,
							procedureDate, patient, selectedLocation);
					thisSessionClonedCharges.addElement(clonedCharge);
				}
			}
			CodeManager.getChargesToClone().removeAll();
			CodeManager.getClonedCharges().removeAll();
			CodeManager.getClonedCharges().addAll(thisSessionClonedCharges);
			// Asks the key pool whether enough keys remain for this many clones, with 4 as the
			// first argument. If not, it drops the clones, shows a message on the source screen
			// and returns without starting entry, so no clone is saved.
			if (!keyPoolMgr.hasEnoughKeys(4, Long.valueOf(thisSessionClonedCharges.size()))) {
				CodeManager.getClonedCharges().removeAll();
				((MDCoderBaseScreen) source).displayAsyncMessage(
						"Unable to add charge at this time. Please synchronize with the server and try again.");
				return;
			}
		}
		// Launches the screen for the method. For clone methods, the addCharges call inside
		// createNewCharges saves the prepared clones.
		createNewCharges(operatingMethod, source, saveDirect);
	}

	/**
	 * Returns the day after the patient's most recent charge, or currentDate when there is no such
	 * charge or that day is after today. Example: last charge on day 10 and today day 12 gives day
	 * 11. A last charge dated today gives tomorrow, which is after today, so currentDate comes
	 * back.
	 */
	public static Date getLastDosSubsequentDate(Date currentDate, Patient thisPatient) {
		Charge lastCharge = thisPatient.getMostRecentCharge(new Date(), true);
		if (lastCharge == null)
			return (currentDate);
		Date subsequentDate = DateUtil.addDays(lastCharge.getProcedureDate(), 1);
		if (DateUtil.isDateBeforeOrEqualToOtherDate(subsequentDate, new Date()))
			return (subsequentDate);
		else
			return (currentDate);
	}

	/**
	 * Runs the quality-measure step for the charges stored in ActivityDataManager and returns true
	 * when a screen was launched. When PQRI is disabled or saveDirect is false, it goes straight
	 * to the UDF step. With no new charges it returns false, so neither the UDF step nor
	 * navigation runs. Otherwise it asks the patient helper whether measures apply; if none apply
	 * or the working trigger list is empty, it goes to the UDF step, else to processPqri.
	 */
	public static boolean handlePqri(Patient patient, Visit visit, Case _case, Date procedureDate, String location,
			String pos, boolean saveDirect, Activity source, boolean handleUdfTransition) {
		if (!AppSingleton.getInstance().getSettingsManager().isEnablePqri()) {
			return (handleUdfTransition(patient, visit, _case, procedureDate, location, pos, source,
					handleUdfTransition));
		}
		if (!saveDirect)
			return (handleUdfTransition(patient, visit, _case, procedureDate, location, pos, source,
					handleUdfTransition));
		MDTVector newCharges = ActivityDataManager.getNewCharges();
		if (newCharges == null || newCharges.isEmpty())
			return (false);
		// Only the boolean result and the ActivityDataManager working trigger list are consulted
		// afterwards to decide between PQRI screens and the UDF step.
		boolean triggersAvailable = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper()
				.getMeasureForCharges(newCharges, patient.getPatientId(), procedureDate);
		if (!triggersAvailable) {
			return (handleUdfTransition(patient, visit, _case, procedureDate, location, pos, source,
					handleUdfTransition));
		} else {
			if (AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().isEmpty())
				return (handleUdfTransition(patient, visit, _case, procedureDate, location, pos, source,
						handleUdfTransition));
			else
				return (processPqri(source, handleUdfTransition));
		}
	}

	/**
	 * Navigates after charges are saved, according to the after-charge setting. "Default" does
	 * nothing. "Patient List" cancels charge group screens, plus an EditPatientScreen that opened
	 * them, to get back toward the patient list. "Charge Summary" opens the charge group screen
	 * from the patient list and leaves charge group screens as they are. "Charge Edit" does
	 * nothing here. Other screen types recurse into their source screen until a handled type is
	 * reached, or until the source is null.
	 */
	public static void handleTransition(Activity activity) {
		if (!StringUtil
				.isSame(AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(), "Default")) {
			if (StringUtil.isSame(AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(),
					"Patient List")) {
				// Already on the patient list, so there is nothing to close.
				if (!(activity instanceof PatientsScreen)) {
					// A historical screen opened from a charge group screen cancels itself. If
					// that group screen was opened from an EditPatientScreen, that screen is
					// cancelled as well.
					if (activity instanceof HistoricalChargeGroupScreen) {
						HistoricalChargeGroupScreen chargeGroupScreen = (HistoricalChargeGroupScreen) activity;
						if (chargeGroupScreen.getSourceScreen() != null) {
							if (chargeGroupScreen.getSourceScreen() instanceof ChargeGroupScreen) {
								chargeGroupScreen.onCancel();
								if (((ChargeGroupScreen) chargeGroupScreen.getSourceScreen()).getSourceScreen() != null){
									if (((ChargeGroupScreen) chargeGroupScreen.getSourceScreen()).getSourceScreen() instanceof EditPatientScreen) {
										((EditPatientScreen) ((ChargeGroupScreen) chargeGroupScreen.getSourceScreen()).getSourceScreen()).onCancel();
									}
								}
							}
						}
					} else if (activity instanceof ChargeGroupScreen) {
						// Cancels the group screen, then its EditPatientScreen source if it has
						// one.
						ChargeGroupScreen chargeGroupScreen = (ChargeGroupScreen) activity;
						chargeGroupScreen.onCancel();
						if (chargeGroupScreen.getSourceScreen() != null) {
							if (chargeGroupScreen.getSourceScreen() instanceof EditPatientScreen) {
								((EditPatientScreen) chargeGroupScreen.getSourceScreen()).onCancel();
							}
						}
					} else if (activity instanceof EditVisitScreen) {
						// Edit, date, type and PQRI screens do not close themselves here. The same
						// decision is applied to the screen that opened them, walking up the
						// source chain.
						EditVisitScreen editVisitScreen = (EditVisitScreen) activity;
						if (editVisitScreen.getSourceScreen() != null) {
							handleTransition(editVisitScreen.getSourceScreen());
						}
					} else if (activity instanceof EditCaseScreen) {
						EditCaseScreen editCaseScreen = (EditCaseScreen) activity;
						if (editCaseScreen.getSourceScreen() != null) {
							handleTransition(editCaseScreen.getSourceScreen());
						}
					} else if (activity instanceof EditChargeScreen) {
						EditChargeScreen editChargeScreen = (EditChargeScreen) activity;
						if (editChargeScreen.getSourceScreen() != null) {
							handleTransition(editChargeScreen.getSourceScreen());
						}
					} else if (activity instanceof ChargeDateScreen) {
						ChargeDateScreen chargeDateScreen = (ChargeDateScreen) activity;
						if (chargeDateScreen.getSourceScreen() != null) {
							handleTransition(chargeDateScreen.getSourceScreen());
						}
					} else if (activity instanceof ChargeTypeScreen) {
						ChargeTypeScreen chargeTypeScreen = (ChargeTypeScreen) activity;
						if (chargeTypeScreen.getSourceScreen() != null) {
							handleTransition(chargeTypeScreen.getSourceScreen());
						}
					} else if (activity instanceof EditPatientScreen) {
						EditPatientScreen editPatientScreen = (EditPatientScreen) activity;
						if (editPatientScreen.getSourceScreen() != null) {
							handleTransition(editPatientScreen.getSourceScreen());
						}
					} else if (activity instanceof PqriScreen) {
						PqriScreen pqriScreen = (PqriScreen) activity;
						if (pqriScreen.getSourceScreen() != null) {
							handleTransition(pqriScreen.getSourceScreen());
						}
					}
				}
			} else if (StringUtil.isSame(
					AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(), "Charge Summary")) {
				// For "Charge Summary" only the patient list launches a new screen. The empty
				// branches keep charge group screens open, and the remaining types recurse to
				// their source.
				if (activity instanceof PatientsScreen) {
					((PatientsScreen) activity).launchChargeGroupScreen();
				} else if (activity instanceof HistoricalChargeGroupScreen) {

				} else if (activity instanceof ChargeGroupScreen) {

				} else if (activity instanceof EditVisitScreen) {
					// Recursion up the source chain as in the "Patient List" branch, so an edit
					// screen defers to whatever screen opened it.
					EditVisitScreen editVisitScreen = (EditVisitScreen) activity;
					if (editVisitScreen.getSourceScreen() != null) {
						handleTransition(editVisitScreen.getSourceScreen());
					}
				} else if (activity instanceof EditCaseScreen) {
					EditCaseScreen editCaseScreen = (EditCaseScreen) activity;
					if (editCaseScreen.getSourceScreen() != null) {
						handleTransition(editCaseScreen.getSourceScreen());
					}
				} else if (activity instanceof EditChargeScreen) {
					EditChargeScreen editChargeScreen = (EditChargeScreen) activity;
					if (editChargeScreen.getSourceScreen() != null) {
						handleTransition(editChargeScreen.getSourceScreen());
					}
				} else if (activity instanceof ChargeDateScreen) {
					ChargeDateScreen chargeDateScreen = (ChargeDateScreen) activity;
					if (chargeDateScreen.getSourceScreen() != null) {
						handleTransition(chargeDateScreen.getSourceScreen());
					}
				} else if (activity instanceof ChargeTypeScreen) {
					ChargeTypeScreen chargeTypeScreen = (ChargeTypeScreen) activity;
					if (chargeTypeScreen.getSourceScreen() != null) {
						handleTransition(chargeTypeScreen.getSourceScreen());
					}
				} else if (activity instanceof PqriScreen) {
					PqriScreen pqriScreen = (PqriScreen) activity;
					if (pqriScreen.getSourceScreen() != null) {
						handleTransition(pqriScreen.getSourceScreen());
					}
				}
			} else if (StringUtil.isSame(
					AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(), "Charge Edit")) {

			}
		}
	}

	/**
	 * Opens EditChargeScreen for the first new charge that still needs editing and returns true
	 * when it did. It returns false at once when launchedFromSource is false. With no new charges
	 * it returns false and runs no navigation. When nothing is launched, it runs handleTransition.
	 * With the after-charge setting "Charge Edit", every charge not yet completed after UDF edit
	 * is opened, even if none needs notes or UDFs.
	 */
	public static boolean handleUdfTransition(Patient patient, Visit visit, Case _case, Date procedureDate,
			String location, String pos, Activity source, boolean launchedFromSource) {
		if (!launchedFromSource)
			return (false);
		boolean launchedUdfTransition = false;
		ArrayList newCharges = ActivityDataManager.getNewCharges();
		if (newCharges != null && !newCharges.isEmpty()) {
			MDTVector chargesNeedingDischargeNotes = new MDTVector();
			SettingsManager settingsMgr = AppSingleton.getInstance().getSettingsManager();
			// With discharge-note prompting enabled and requested, every new charge needs editing.
			// Otherwise only charges with a visible required charge UDF do. A charge is added once
			// for each such field, so it can appear more than once in the list.
			if (SettingsManager.isEnableAskDischargeNotes()
					&& AppSingleton.getInstance().getCodeManager().isDoAskForDischargeNotes()) {
				chargesNeedingDischargeNotes.addAll(newCharges);
			} else if (UdfUtil.hasRequiredChargeUdfs()) {
				UdfManager udfMgr = AppSingleton.getInstance().getUdfManager();
				for (int i = 0; i < newCharges.size(); i++) {
					Charge charge = (Charge) newCharges.get(i);
					Vector _udfFields = UdfUtil.buildUdfFields(UdfManager.getChargeUdfs(), charge.getUdfs());
					for (int j = 0; j < _udfFields.size(); j++) {
						if (EditChargeScreen.isVisibleUdfField(j + 5, _udfFields, charge)
								&& UdfUtil.isRequiredField(_udfFields, j)) {
							chargesNeedingDischargeNotes.add(charge);
						}
					}
				}

			}
			// When nothing needs editing, the new-charge list is cleared unless the setting is
			// "Charge Edit", which still needs the list below. Otherwise the list is narrowed to
			// the charges that need editing.
			if (chargesNeedingDischargeNotes.isEmpty()) {
				if (!StringUtil.isSame(
						AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(), "Charge Edit")) {
					ActivityDataManager.setNewCharges(null);
				}
			} else {
				ActivityDataManager.setNewCharges(chargesNeedingDischargeNotes);
			}

			// Opens the editor in mode 2 for the first charge not yet marked completed after UDF
			// edit. It makes that charge the current visit's current charge first. Only one editor
			// is started per call; the result comes back under REQUEST_CODE_EDIT_CHARGE.
			if (!chargesNeedingDischargeNotes.isEmpty()
					|| StringUtil.isSame(
							AppSingleton.getInstance().getSettingsManager().getAfterChargeGoTo(),
							"Charge Edit")) {
				MDTVector newChargesx = ActivityDataManager.getNewCharges();
				if (newChargesx != null && !newChargesx.isEmpty()) {
					for (int i = 0; i < newChargesx.size(); i++) {
						Charge theCharge = (Charge) newChargesx.elementAt(i);
						if (theCharge.isCompletedAfterChargeUdfEdit())
							continue;
						PatientManager patientMgr = AppSingleton.getInstance().getPatientManager();
						Patient currentPatient = patientMgr.getCurrentPatient();
						Case currentCase = (Case) currentPatient.getCases().getCurrentObject();
						Visit currentVisit = (Visit) currentCase.getVisits().getCurrentObject();
						currentVisit.getCharges().setCurrentObject(theCharge);
						Intent theIntent = new Intent("android.intent.action.EDIT", null);
						theIntent.putExtra("Mode", 2);
						theIntent.setClass(source, EditChargeScreen.class);
						source.startActivityForResult(theIntent, ActivityDataManager.REQUEST_CODE_EDIT_CHARGE);
						launchedUdfTransition = true;
						break;
					}
				}
			}
			// Navigation runs only when no editor was opened, so an open editor is not covered by
			// a screen change.
			if (!launchedUdfTransition) {
				handleTransition(source);
			}
		}

		return (launchedUdfTransition);
	}
	
	/**
	 * Routes a finished selection screen back into charge creation. For favorites, search and
	 * drilldown, a DONE result with CodeManager's switch-drilldown flag set clears the flag and
	 * restarts entry with the method CodeManager now holds. That restart passes addBulk false, so
	 * selected codes are kept. Otherwise the selected codes, null unless the result was DONE, go
	 * to addChargesFromSelection. A null selection produces no charges except in clone methods,
	 * but the PQRI, selection-clearing and loop steps still run.
	 */
	@SuppressWarnings("rawtypes")
	public static void onActivityResult(int requestCode, int resultCode, Intent data, int operatingMethod,
			Activity activity, boolean saveDirect) {
		MDTVector codeSelections = null;
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) {
			// CPT favorites
			boolean doRestartLoop = false;
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE) {
				doRestartLoop = AppSingleton.getInstance().getCodeManager().isSwitchDrilldown();
				if (!doRestartLoop)
					codeSelections = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
				else {
					AppSingleton.getInstance().getCodeManager().setSwitchDrilldown(false);
					operatingMethod = AppSingleton.getInstance().getCodeManager().getOperatingMethod();
				}
			}
			// Only the favorites screen has an IGNORE result, which skips all follow-up work.
			if (resultCode != ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_IGNORE) {
				if (!doRestartLoop)
					ChargeEntryUtil.addChargesFromSelection(operatingMethod, codeSelections, null, null,
							activity, saveDirect);
				else
					ChargeEntryUtil.createNewCharges(operatingMethod, activity, saveDirect, false);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT) {
			// CPT search
			boolean doRestartLoop = false;
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE) {
				doRestartLoop = AppSingleton.getInstance().getCodeManager().isSwitchDrilldown();
				if (!doRestartLoop)
					codeSelections = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
				else {
					AppSingleton.getInstance().getCodeManager().setSwitchDrilldown(false);
					operatingMethod = AppSingleton.getInstance().getCodeManager().getOperatingMethod();
				}
			}
			// Unlike favorites, search continues even on a non-DONE result, with null selections.
			if (!doRestartLoop)
				ChargeEntryUtil.addChargesFromSelection(operatingMethod, codeSelections, null, null,
						activity, saveDirect);
			else
				ChargeEntryUtil.createNewCharges(operatingMethod, activity, saveDirect, false);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
			// CPT or E/M drilldown
			boolean doRestartLoop = false;
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE) {
				doRestartLoop = AppSingleton.getInstance().getCodeManager().isSwitchDrilldown();
				if (!doRestartLoop)
					codeSelections = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
				else {
					AppSingleton.getInstance().getCodeManager().setSwitchDrilldown(false);
					operatingMethod = AppSingleton.getInstance().getCodeManager().getOperatingMethod();
				}
			}
			if (!doRestartLoop)
				ChargeEntryUtil.addChargesFromSelection(operatingMethod, codeSelections, null, null,
						activity, saveDirect);
			else
				ChargeEntryUtil.createNewCharges(operatingMethod, activity, saveDirect, false);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE) {
			// bundles
			Bundle selectedBundle = null;
			Vector bundleLineItemSelectVector = null;
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE) {
				selectedBundle = AppSingleton.getInstance().getCodeManager().getSelectedBundle();
				bundleLineItemSelectVector = AppSingleton.getInstance().getCodeManager().getSelectedBundleCodes();
				codeSelections = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
			}
			ChargeEntryUtil.addChargesFromSelection(operatingMethod, codeSelections, selectedBundle,
					bundleLineItemSelectVector, activity, saveDirect);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY) {
			// direct CPT entry
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE)
				codeSelections = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
			ChargeEntryUtil.addChargesFromSelection(operatingMethod, codeSelections, null, null, activity,
					saveDirect);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_CHARGE) {
			// Edit-charge and historical results re-enter addCharges with no selections. For clone
			// methods this saves whatever cloned charges CodeManager holds.
			ChargeEntryUtil.addChargesFromSelection(operatingMethod, null, null, null, activity, saveDirect);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES) {
			ChargeEntryUtil.addChargesFromSelection(operatingMethod, null, null, null, activity, saveDirect);
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES) {
			// follow-up selection
			if (resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE || resultCode == ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE)
				ChargeEntryUtil.addChargesFromSelection(operatingMethod, null, null, null, activity,
						saveDirect);
		}
	}

	/**
	 * Walks the working triggers and opens PqriScreen for the first one not yet completed,
	 * returning true when it did. Unless the method is METHOD_MIPS_REPROCESS, the triggers are
	 * first merged into the patient's MIPS status. When the list runs out, it returns false if
	 * transitionToUdf is false. Otherwise it clears the triggers, reloads date, location, POS,
	 * patient, case and visit from the managers, and continues with the UDF step.
	 */
	public static boolean processPqri(Activity activity, boolean transitionToUdf) {
		if (ActivityDataManager.getOperatingMethod() != ChargeEntryUtil.METHOD_MIPS_REPROCESS)
			buildMipsStatusForPatient(AppSingleton.getInstance().getPatientManager().getCurrentPatient(), 
			AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers(),
			AppSingleton.getInstance().getCodeManager().getLocation(),
			AppSingleton.getInstance().getCodeManager().getProcedureDate());
		MDTVector triggers = AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers();
		while (!triggers.isEmpty()) {
			PqriTrigger trigger = (PqriTrigger) triggers.elementAt(0);
			// Each trigger is removed before its screen opens, so a later call resumes with the
			// next trigger. Completed triggers are simply discarded.
			triggers.remove(0);
			if (!trigger.isCompleted()) {
				triggers.setCurrentObject(trigger);
				// The trigger's measures are handed over through a static setter and the trigger
				// becomes the list's current object, since only the flag travels in the intent.
				ActivityDataManager.setMeasureObjects(trigger.getMeasures());
				Intent intent = new Intent("android.intent.action.EDIT", null);
				intent.setClass(activity, PqriScreen.class);
				intent.putExtra("HandleUdfTransition", transitionToUdf);
				activity.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_PQRI);
				return (true);
			}
		}
		if (!transitionToUdf)
			return (false);
		AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().removeAll();
		Date procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
		String location = AppSingleton.getInstance().getCodeManager().getLocation();
		String pos = AppSingleton.getInstance().getCodeManager().getPosCode();
		Patient patient = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
		Case _case = (Case) patient.getCases().getCurrentObject();
		Visit visit = (Visit) _case.getVisits().getCurrentObject();
		return (handleUdfTransition(patient, visit, _case, procedureDate, location, pos, activity, transitionToUdf));
	}

	/**
	 * Builds new charges from one of three sources and saves them against the current visit, then
	 * runs the PQRI, UDF and navigation chain. The sources are bundle lines, cloned charges held
	 * by CodeManager, or code selections. Date, location and POS come from CodeManager, and
	 * patient, case and visit from the current-object cursors. A null date skips building charges
	 * in the bundle and selection branches. If no screen was launched and loop charge entry is
	 * set, entry restarts with the same method.
	 */
	@SuppressWarnings("rawtypes")
	public static void addCharges(int method, MDTVector newCharges, Bundle newBundle,
			Vector newBundleLineItemSelectVector, Activity activity, boolean saveDirect, boolean addBulk) {
		Date procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
		AppSingleton.getInstance().getCodeManager().getProcedureToDate();
		String location = AppSingleton.getInstance().getCodeManager().getLocation();
		String pos = AppSingleton.getInstance().getCodeManager().getPosCode();
		Patient patient = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
		Case _case = (Case) patient.getCases().getCurrentObject();
		Visit visit = (Visit) _case.getVisits().getCurrentObject();
		if (method == METHOD_CPT_BUNDLE) {
			// For bundles the newCharges argument carries CodeSelections, not charges. Only the
			// first one is read, for ICDs, note, units and POS, and the variable is then reused
			// for the built charges.
			CodeSelection newModifiers = null;
			MDTVector modifiers = newCharges;
			if (modifiers != null && !modifiers.isEmpty())
				newModifiers = (CodeSelection) modifiers.elementAt(0);
			BigVector modifiersVector = null;
			if (newModifiers != null)
				modifiersVector = newModifiers.getIcds();
			newCharges = new MDTVector();
			boolean changePatientColor = false;
			SettingsManager settingsMgr = AppSingleton.getInstance().getSettingsManager();
			if (procedureDate != null && newBundle != null) {
				if (newBundle.getBundleLineItems() != null) {
					BigVector bundleLineItems = newBundle.getBundleLineItems();
					int bigVSize = bundleLineItems.size();
					// The selection vector is read by the same index as the bundle lines, and a
					// null vector selects every line. Example: lines A, B, C with flags true,
					// false, true produce charges for A and C only.
					Boolean selected = new Boolean(true);
					for (int i = 0; i < bigVSize; i++) {
						BundleLineItem bundleLineItem = (BundleLineItem) bundleLineItems.elementAt(i);
						selected = new Boolean(true);
						if (newBundleLineItemSelectVector != null)
							selected = (Boolean) newBundleLineItemSelectVector.elementAt(i);
						if (!selected)
							continue;
						Charge newCharge = new Charge();
						newCharge.setChargeHistory(false);
						// Each built charge starts with id -1, submit-on-sync on, no history flag,
						// empty notes and one unit, and is tied to the current visit and patient.
						newCharge.setChargeId(new Long(-1L));
						newCharge.setPatientId(patient.getPatientId());
						newCharge.setProcedureDate(procedureDate);
						newCharge.setSubmitOnSync(true);
						newCharge.setVisitId(visit.getVisitId());
						newCharge.setNotes("");
						newCharge.setCpt(bundleLineItem.getCptNumber());
						newCharge.setCptDesc(bundleLineItem.getCptDesc());
						newCharge.setTransFacRvu(bundleLineItem.getTransFacRvu());
						newCharge.setTransNonFacRvu(bundleLineItem.getTransNonFacRvu());
						newCharge.setPeriod(bundleLineItem.getPeriod());
						newCharge.setLocation(location);
						newCharge.setPos(pos);
						newCharge.setUnits(new Long(1L));
						// ICDs from the first selection replace the bundle line's own ones.
						// Otherwise all twelve ICD number and description slots are copied from
						// the line item.
						if (modifiersVector != null && !modifiersVector.isEmpty())
							setIcd9Codes(modifiersVector, newCharge);
						else {
							String[] icd9Num = new String[12];
							String[] icd9Desc = new String[12];
							icd9Num[0] = bundleLineItem.getIcd1Num();
							icd9Desc[0] = bundleLineItem.getIcd1Desc();
							icd9Num[1] = bundleLineItem.getIcd2Num();
							icd9Desc[1] = bundleLineItem.getIcd2Desc();
							icd9Num[2] = bundleLineItem.getIcd3Num();
							icd9Desc[2] = bundleLineItem.getIcd3Desc();
							icd9Num[3] = bundleLineItem.getIcd4Num();
							icd9Desc[3] = bundleLineItem.getIcd4Desc();
							icd9Num[4] = bundleLineItem.getIcd5Num();
							icd9Desc[4] = bundleLineItem.getIcd5Desc();
							icd9Num[5] = bundleLineItem.getIcd6Num();
							icd9Desc[5] = bundleLineItem.getIcd6Desc();
							icd9Num[6] = bundleLineItem.getIcd7Num();
							icd9Desc[6] = bundleLineItem.getIcd7Desc();
							icd9Num[7] = bundleLineItem.getIcd8Num();
							icd9Desc[7] = bundleLineItem.getIcd8Desc();
							icd9Num[8] = bundleLineItem.getIcd9Num();
							icd9Desc[8] = bundleLineItem.getIcd9Desc();
							icd9Num[9] = bundleLineItem.getIcd10Num();
							icd9Desc[9] = bundleLineItem.getIcd10Desc();
							icd9Num[10] = bundleLineItem.getIcd11Num();
							icd9Desc[10] = bundleLineItem.getIcd11Desc();
							icd9Num[11] = bundleLineItem.getIcd12Num();
							icd9Desc[11] = bundleLineItem.getIcd12Desc();
							newCharge.setIcd9(icd9Num);
							newCharge.setIcd9Desc(icd9Desc);
						}
						// The three modifier slots always come from the bundle line, whatever the
						// selection holds.
						String[] modifierNums = new String[3];
						String[] modifierDescs = new String[3];
						modifierNums[0] = bundleLineItem.getMod1Number();
						modifierDescs[0] = bundleLineItem.getMod1Desc();
						modifierNums[1] = bundleLineItem.getMod2Number();
						modifierDescs[1] = bundleLineItem.getMod2Desc();
						modifierNums[2] = bundleLineItem.getMod3Number();
						modifierDescs[2] = bundleLineItem.getMod3Desc();
						newCharge.setModifier(modifierNums);
						newCharge.setModifierDesc(modifierDescs);
						// A discharge code closes the case's hospitalization on the charge date
						// when no end date is set yet, and the case is saved at once.
						boolean isDischargeEMCode = AppSingleton.getInstance().getCodeManager()
								.isDischargeCode(newCharge.getCpt());
						if (isDischargeEMCode && _case.getHospitalizationTo() == null) {
							_case.setHospitalizationTo(newCharge.getProcedureDate());
							_case.setCacheChanged(true);
							_case.setUpdateRemote(true);
							SaveUtil.saveCase(_case);
						}
						// Flag rules, applied in this order, for a charge dated today. A skip code
						// on a patient with no flag sets PURPLE. With black flags enabled, a
						// discharge code on a patient still without a flag sets BLACK. With color
						// flags enabled, a non-skip code clears any flag other than ORANGE, BROWN,
						// YELLOW, PINK or BLACK. Example: a patient flagged PURPLE getting a
						// same-day non-skip code ends with "".
						boolean isSkipCode = AppSingleton.getInstance().getCodeManager()
								.isSkipCode(newCharge.getCpt());
						if (isSkipCode && StringUtil.isEmpty(patient.getColorFlag())
								&& DateUtil.isDateSameOtherDate(new Date(), newCharge.getProcedureDate())) {
							patient.setColorFlag("PURPLE");
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						if (settingsMgr.isEnableBlackFlag() && isDischargeEMCode
								&& StringUtil.isEmpty(patient.getColorFlag()) 
								&& DateUtil.isDateSameOtherDate(newCharge.getProcedureDate(), new Date())) {
							patient.setColorFlag("BLACK");
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						if (AppSingleton.getInstance().getSettingsManager().isEnableColorFlags()) {
							if (!StringUtil.isEmpty(patient.getColorFlag()) 
									&& !StringUtil.isSame(patient.getColorFlag(), "ORANGE")
									&& !StringUtil.isSame(patient.getColorFlag(), "BROWN")
									&& !StringUtil.isSame(patient.getColorFlag(), "YELLOW")
									&& !StringUtil.isSame(patient.getColorFlag(), "PINK")
									&& !StringUtil.isSame(patient.getColorFlag(), "") 
									&& !StringUtil.isSame(patient.getColorFlag(), "BLACK")
									&& DateUtil.isDateSameOtherDate(newCharge.getProcedureDate(), new Date()) 
									&& !AppSingleton.getInstance().getCodeManager().isSkipCode(newCharge.getCpt())) {
								patient.setColorFlag("");
								patient.setCacheChanged(true);
								patient.setUpdateRemote(true);
								SaveUtil.savePatient(patient);
								changePatientColor = true;
							}
						}
						// Every charge is marked for cache and remote update and is charged to the
						// owner physician from settings.
						newCharge.setCacheChanged(true);
						newCharge.setUpdateRemote(true);
						newCharge.setChargingPhysician(AppSingleton.getInstance().getSettingsManager().getOwnerPhysician());
						// In scheduler mode with the schedule view selected, and with immediate
						// submission of approved charges on, the charge is set to DRAFT.
						if (settingsMgr.isEnableSchedulerMode()
								&& settingsMgr.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
							if (settingsMgr.isSubmitSchedulerApprovedChargesImmediately())
								newCharge.setChargeStatus("DRAFT");
						}
						// Defaults are filled first, then values are inherited from the visit,
						// case and patient, so inherited values are applied last.
						UdfUtil.populateChargeDefaultUdfValues(newCharge);
						UdfUtil.inheritUdfValueForCharge(newCharge, visit, _case, patient);
						// Saved here and again in the common save loop below, once notes, units
						// and POS have been applied.
						SaveUtil.saveCharge(newCharge);
						newCharges.addElement(newCharge);
						// The patient's color UDF may change from the charge; any pending patient
						// change is saved and counted as a color change.
						patient.setColorUdfWithCharge(newCharge);
						if (patient.isCacheChanged()) {
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						SaveUtil.updateVisitDateOfService(visit, newCharge.getProcedureDate());
					}
				}
				// The patient is pushed through the sync helper only when its color changed and
				// saveDirect is true.
				if (changePatientColor && saveDirect)
					AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper()
							.saveOrUpdatePatient(patient);
			}
			// The first selection's own note wins over the global note and is applied to every
			// bundle charge. Example: an empty selection note with a global note "f/u" gives every
			// charge "f/u".
			if ((newModifiers != null && !StringUtil.isEmpty(newModifiers.getNote()))
					|| !StringUtil.isEmpty(CodeSelection.getGlobalNote())) {
				String noteTo = (newModifiers == null || StringUtil.isEmpty(newModifiers.getNote()))
						? CodeSelection.getGlobalNote()
						: newModifiers.getNote();
				for (int i = 0; i < newCharges.size(); i++) {
					Charge newCharge = (Charge) newCharges.get(i);
					newCharge.setNotes(noteTo);
				}
			}
			// Units from the first selection replace the default of one on every bundle charge. A
			// non-null selection POS replaces the CodeManager POS.
			if (newModifiers != null) {
				for (int i = 0; i < newCharges.size(); i++) {
					Charge newCharge = (Charge) newCharges.get(i);
					newCharge.setUnits(newModifiers.getUnits());
					if (newModifiers.getPosCode() != null) {
						newCharge.setPos(newModifiers.getPosCode());
					}
				}
			}
		} else if (method == METHOD_CLONE_PROCEDURE || method == METHOD_CLONE_ALL_CHARGES
				|| method == METHOD_CLONE_CHARGES_QUICK) {
			BigVector clonedCharges = AppSingleton.getInstance().getCodeManager().getClonedCharges();
			newCharges = new MDTVector();
			newCharges.addAll(clonedCharges);
			clonedCharges.removeAll();
			if (!newCharges.isEmpty()) {
				for (int i = 0; i < newCharges.size(); i++) {
					Charge clonedCharge = (Charge) newCharges.elementAt(i);
					clonedCharge.setVisitId(visit.getVisitId());
					clonedCharge.setUpdateRemote(true);
				}
			}
		} else if (newCharges == null || newCharges.isEmpty()) {
			newCharges = null;
		} else {
			// Each CodeSelection yields duplicateCount identical charges for its CPT. Example: a
			// count of 3 gives three charges and 0 gives none. A selection without a CPT, or a
			// null procedure date, yields none.
			MDTVector addedCharges = new MDTVector();
			for (int j = 0; j < newCharges.size(); j++) {
				// The color-change flag is reset for each selection, so the sync push below is
				// decided per selection.
				boolean changePatientColor = false;
				CodeSelection codeSelection = (CodeSelection) newCharges.elementAt(j);
				CPT cpt = codeSelection.getCpt();
				BigVector icds = codeSelection.getIcds();
				BigVector modifiers = codeSelection.getModifiers();
				ArrayList udfs = codeSelection.getUdfs();
				int duplicateCount = codeSelection.getDuplicateCount();
				BigVector addedClonedCharges = new BigVector();
				SettingsManager settingsMgr = AppSingleton.getInstance().getSettingsManager();
				if (procedureDate != null && cpt != null) {
					for (int i = 0; i < duplicateCount; i++) {
						Charge newCharge = new Charge();
						newCharge.setChargeHistory(false);
						newCharge.setChargeId(new Long(-1L));
						newCharge.setPatientId(patient.getPatientId());
						newCharge.setProcedureDate(procedureDate);
						newCharge.setSubmitOnSync(true);
						newCharge.setVisitId(visit.getVisitId());
						newCharge.setNotes("");
						newCharge.setCpt(cpt.getNumber());
						newCharge.setCptDesc(cpt.getDesc());
						newCharge.setTransFacRvu(cpt.getTransFacRvu());
						newCharge.setTransNonFacRvu(cpt.getTransNonFacRvu());
						newCharge.setPeriod(cpt.getPeriod());
						newCharge.setLocation(location);
						newCharge.setPos(pos);
						newCharge.setUnits(new Long(1L));
						// Selected ICDs fill slots from 1 upward and clear the rest. Modifiers are
						// copied only when the selection has them.
						if (icds != null) {
							setIcd9Codes(icds, newCharge);
						}
						if (modifiers != null) {
							newCharge.setModifiers(modifiers);
						}
						// Same discharge, color-flag, status and UDF rules as the bundle branch,
						// applied to each duplicate.
						boolean isDischargeEMCode = AppSingleton.getInstance().getCodeManager()
								.isDischargeCode(newCharge.getCpt());
						if (isDischargeEMCode && _case.getHospitalizationTo() == null) {
							_case.setHospitalizationTo(newCharge.getProcedureDate());
							_case.setCacheChanged(true);
							_case.setUpdateRemote(true);
							SaveUtil.saveCase(_case);
						}
						boolean isSkipCode = AppSingleton.getInstance().getCodeManager()
								.isSkipCode(newCharge.getCpt());
						if (isSkipCode && StringUtil.isEmpty(patient.getColorFlag())
								&& DateUtil.isDateSameOtherDate(new Date(), newCharge.getProcedureDate())) {
							patient.setColorFlag("PURPLE");
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						if (settingsMgr.isEnableBlackFlag() && isDischargeEMCode && StringUtil.isEmpty(patient.getColorFlag()) 
								&& DateUtil.isDateSameOtherDate(newCharge.getProcedureDate(), new Date())) {
							patient.setColorFlag("BLACK");
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						if (AppSingleton.getInstance().getSettingsManager().isEnableColorFlags()) {
							if (!StringUtil.isEmpty(patient.getColorFlag()) 
								&& !StringUtil.isSame(patient.getColorFlag(), "ORANGE")
								&& !StringUtil.isSame(patient.getColorFlag(), "BROWN")
								&& !StringUtil.isSame(patient.getColorFlag(), "YELLOW")
								&& !StringUtil.isSame(patient.getColorFlag(), "PINK")
								&& (!StringUtil.isSame(patient.getColorFlag(), "")
								&& !StringUtil.isSame(patient.getColorFlag(), "BLACK"))
								&& (DateUtil.isDateSameOtherDate(newCharge.getProcedureDate(), new Date()) 
								&& !AppSingleton.getInstance().getCodeManager().isSkipCode(newCharge.getCpt()))) {
								patient.setColorFlag("");
								patient.setCacheChanged(true);
								patient.setUpdateRemote(true);
								SaveUtil.savePatient(patient);
								changePatientColor = true;
							}
						}

						newCharge.setCacheChanged(true);
						newCharge.setUpdateRemote(true);
						newCharge.setChargingPhysician(AppSingleton.getInstance().getSettingsManager().getOwnerPhysician());
						if (settingsMgr.isEnableSchedulerMode()
								&& settingsMgr.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
							if (settingsMgr.isSubmitSchedulerApprovedChargesImmediately())
								newCharge.setChargeStatus("DRAFT");
						}
						UdfUtil.populateChargeDefaultUdfValues(newCharge);
						UdfUtil.inheritUdfValueForCharge(newCharge, visit, _case, patient);
						// UDF texts chosen in the selection overwrite the charge's UDF with the
						// same key. Keys the charge does not have are ignored.
						if (udfs != null && !udfs.isEmpty()) {
							for (int k = 0; k < udfs.size(); k++) {
								UdfInfo udfInfo = (UdfInfo) udfs.get(k);
								UdfInfo selectedUdfInfo = newCharge.getUdfInfoForKey(udfInfo.getUdfKey());
								if (selectedUdfInfo != null)
									selectedUdfInfo.setText(udfInfo.getText());
							}
						}
						SaveUtil.saveCharge(newCharge);
						addedClonedCharges.addElement(newCharge);
						patient.setColorUdfWithCharge(newCharge);
						if (patient.isCacheChanged()) {
							SaveUtil.savePatient(patient);
							changePatientColor = true;
						}
						SaveUtil.updateVisitDateOfService(visit, newCharge.getProcedureDate());
					}
					if (changePatientColor && saveDirect)
						AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper()
								.saveOrUpdatePatient(patient);
				}
				// The selection's note wins over the global note and is applied to this
				// selection's charges only.
				if (!StringUtil.isEmpty(codeSelection.getNote())
						|| !StringUtil.isEmpty(CodeSelection.getGlobalNote())) {
					String noteTo = StringUtil.isEmpty(codeSelection.getNote()) ? CodeSelection.getGlobalNote()
							: codeSelection.getNote();
					for (int i = 0; i < addedClonedCharges.size(); i++) {
						Charge savedCharge = (Charge) addedClonedCharges.get(i);
						savedCharge.setNotes(noteTo);
					}
				}
				// Units from the selection replace the default of one, and a non-null selection
				// POS replaces the CodeManager POS.
				for (int i = 0; i < addedClonedCharges.size(); i++) {
					Charge savedCharge = (Charge) addedClonedCharges.get(i);
					savedCharge.setUnits(codeSelection.getUnits());
					if (codeSelection.getPosCode() != null) {
						savedCharge.setPos(codeSelection.getPosCode());
					}
				}
				addedCharges.addAll(addedClonedCharges);
			}
			// From here on newCharges holds Charge objects for all three sources.
			newCharges = addedCharges;
		}
		// Common save for every branch. Each charge is saved, added to the visit's charge list,
		// used to update the patient's color UDF and the visit's date of service. Cloned charges
		// are first saved here.
		if (newCharges != null && !newCharges.isEmpty()) {
			ArrayList addedCharges = new BigVector();
			// now save the charges in database, update cache
			boolean changePatientColor = false;
			for (int j = 0; j < newCharges.size(); j++) {
				Charge savedCharge = (Charge) newCharges.elementAt(j);
				savedCharge.setCacheChanged(true);
				savedCharge.setUpdateRemote(true);
				savedCharge.setChargingPhysician(AppSingleton.getInstance().getSettingsManager().getOwnerPhysician());
				SaveUtil.saveCharge(savedCharge);
				addedCharges.add(savedCharge);
				visit.getCharges().addElement(savedCharge);
				patient.setColorUdfWithCharge(savedCharge);
				if (patient.isCacheChanged()) {
					SaveUtil.savePatient(patient);
					changePatientColor = true;
				}
				SaveUtil.updateVisitDateOfService(visit, savedCharge.getProcedureDate());
			}
			if (changePatientColor && saveDirect)
				AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper()
						.saveOrUpdatePatient(patient);
			// After adding, the charging physician for the last service date is recomputed, the
			// last added charge becomes current, and the patient is marked as having charges.
			patient.computeChargingPhysianForLastServiceDate();
			visit.getCharges().setCurrentObject(visit.getCharges().lastElement());
			patient.setContainsCharges(true);
			if (activity != null)
				MDCoderBaseScreen.showToast(activity, "Saved Charge(s)");
		}
		// The new charges, possibly null, are published for the PQRI and UDF steps. They are
		// cleared afterwards unless a screen was launched, because that screen's result path reads
		// them.
		ActivityDataManager.setNewCharges(newCharges);
		boolean launchedPQRI = handlePqri(patient, visit, _case, procedureDate, location, pos, saveDirect, activity,
				true);
		if (!launchedPQRI)
			ActivityDataManager.setNewCharges(null);
		// Bulk calls clear the selected codes. The switch-drilldown restart passes false so the
		// codes survive into the new entry.
		if (addBulk)
			AppSingleton.getInstance().getCodeManager().clearSelectedCodes();
		// The loop flag is cleared before restarting, so a single request causes one restart. The
		// restart uses the overload with addBulk true.
		if (!launchedPQRI)
			if (AppSingleton.getInstance().getCodeManager().isLoopChargeEntry()) {
				AppSingleton.getInstance().getCodeManager().setLoopChargeEntry(false);
				createNewCharges(method, activity, saveDirect);
			}
	}

	/**
	 * Starts charge entry for the current patient. It shows a message and returns when there is
	 * none. It rebuilds recently used codes, launches the selection screen that matches the
	 * method, and then calls addCharges with no selections. Methods without a case here open no
	 * screen. For clone methods that call saves the prepared clones. For screen methods it adds no
	 * charges, but the PQRI, selection-clearing and loop steps still run before the screen
	 * returns.
	 */
	public static void createNewCharges(int pMethod, Activity pSource, boolean saveDirect, boolean addBulk) {
		Patient pnt = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
		if (pnt == null) {
			if (pSource instanceof MDCoderBaseScreen)
				((MDCoderBaseScreen) pSource)
						.displayAsyncMessage("Unable to add new charges at this time. Please select patient and try again.");
			return;
		}
		// Recently used codes are rebuilt unless all three hide settings are on. The built flag is
		// reset first so the build runs again.
		if (!AppSingleton.getInstance().getSettingsManager().isHideRecentlyIcdUsedCodes()
				|| !AppSingleton.getInstance().getSettingsManager().isHideRecentlyCptUsedCodes()
				|| !AppSingleton.getInstance().getSettingsManager().isHideRecentlyModUsedCodes()) {
			pnt.setBuiltRecentUsedCodes(false);
			pnt.buildMostRecentlyUsedCodes();
		}
		switch (pMethod) {
		case METHOD_CPT_FAV:
			// Favorites allow modifier selection; search below also allows ICD selection.
			Intent cptfavIntent = new Intent("android.intent.action.EDIT", null);
			cptfavIntent.setClass(pSource, ChargeCPTFavScreen.class);
			cptfavIntent.putExtra("EnableSelectMOD", true);
			pSource.startActivityForResult(cptfavIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT);
			break;
		case METHOD_CPT_SEARCH:
			Intent searchIntent = new Intent("android.intent.action.EDIT", null);
			searchIntent.setClass(pSource, SearchCPTScreen.class);
			searchIntent.putExtra("EnableSelectMOD", true);
			searchIntent.putExtra("EnableSelectICD", true);
			pSource.startActivityForResult(searchIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT);
			break;
		case METHOD_CPT_DRILLDOWN:
			// CPT and E/M drilldowns share a screen and request code and differ only in
			// SearchType, so onActivityResult handles both alike.
			Intent drilldownIntent = new Intent("android.intent.action.EDIT", null);
			drilldownIntent.setClass(pSource, ChargeDrilldownScreen.class);
			drilldownIntent.putExtra("StrTitle", "");
			drilldownIntent.putExtra("SearchType", "CPT");
			drilldownIntent.putExtra("Id", "");
			drilldownIntent.putExtra("ParentId", "");
			pSource.startActivityForResult(drilldownIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES);
			break;
		case METHOD_EM_DRILLDOWN:
			Intent emdrilldownIntent = new Intent("android.intent.action.EDIT", null);
			emdrilldownIntent.setClass(pSource, ChargeDrilldownScreen.class);
			emdrilldownIntent.putExtra("StrTitle", "");
			emdrilldownIntent.putExtra("SearchType", "ENM");
			emdrilldownIntent.putExtra("Id", "");
			emdrilldownIntent.putExtra("ParentId", "");
			pSource.startActivityForResult(emdrilldownIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES);
			break;
		case METHOD_CPT_BUNDLE:
			// Bundle results return through REQUEST_CODE_DRILLDOWN_BUNDLE with the bundle, line
			// flags and codes stored in CodeManager.
			Intent bundleIntent = new Intent("android.intent.action.EDIT", null);
			bundleIntent.putExtra("Mode", 0);
			bundleIntent.setClass(pSource, BundlesScreen.class);
			pSource.startActivityForResult(bundleIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE);
			break;
		case METHOD_DIRECT_CPT_ENTRY:
			Intent cptdescIntent = new Intent("android.intent.action.EDIT", null);
			cptdescIntent.setClass(pSource, CPTEntryScreen.class);
			pSource.startActivityForResult(cptdescIntent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY);
			break;
		// Follow-up uses the quick historical screen in FOLLOWUP mode; onActivityResult accepts
		// its quick-historical or follow-up DONE codes.
		case METHOD_FOLLOW_UP:
			Intent followUpCloneIntent = new Intent(Intent.ACTION_EDIT, null);
			followUpCloneIntent.putExtra("Mode", "FOLLOWUP");
			followUpCloneIntent.setClass(pSource, QuickHistoricalChargeGroupScreen.class);
			pSource.startActivityForResult(followUpCloneIntent, ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES);
			break;
		case METHOD_QUICK_CLONE:
			Intent quickCloneSelectionIntent = new Intent(Intent.ACTION_EDIT, null);
			quickCloneSelectionIntent.setClass(pSource, QuickDatesScreen.class);
			pSource.startActivityForResult(quickCloneSelectionIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_QUICK_DATES);
			break;
		}
		// Runs right after launching, before the screen returns, so it acts only on state already
		// present, such as cloned charges.
		addCharges(pMethod, null, null, null, pSource, saveDirect, addBulk);
	}

	/**
	 * Despite the parameter name, the list holds ICD9 entries. All twelve ICD slots (1-based) are
	 * first cleared to "", then filled in list order. Example: two entries set slots 1 and 2 and
	 * leave slots 3 to 12 empty, so codes from an earlier fill do not remain.
	 */
	public static void setIcd9Codes(BigVector newModifiers, Charge newCharge) {
		for (int count = 1; count <= 12; count++) {

			newCharge.setIcd9(count, "");
			newCharge.setIcd9Desc(count, "");

		}

		for (int count = 0; count < newModifiers.size(); count++) {

			ICD9 modifier = (ICD9) newModifiers.elementAt(count);

			newCharge.setIcd9(count + 1, modifier.getNumber());
			newCharge.setIcd9Desc(count + 1, modifier.getDesc());

		}
	}

}
