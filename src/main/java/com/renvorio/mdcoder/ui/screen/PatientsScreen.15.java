package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.ui.handlers.PatientDischargeConfirmListener;
import app.ui.handlers.PatientsConfirmListener;
import app.ui.handlers.PatientsDialogNoOpListener;
import app.ui.handlers.PatientsNoOpClickListener;
import app.ui.handlers.PatientsNoOpListener;
import app.ui.handlers.SyncAttachmentsListener;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.ChargeUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Patient list screen. It copies and creates charges, sets discharge dates on cases, and confirms
 * patient removal. It also answers dialog, picker and message web-service callbacks.
 */
public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

    public Button actionButton;
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public int currentMode = 1;
    public MDTVector patients;
    public Case currentCase;
    public Visit currentVisit;
    public boolean highlightChanged;
    public boolean highlightPatientVisible;

    /**
     * Returns null when the index is out of range or the element is not a Patient, so callers must
     * check for null. The bounds check and read happen under the list's lock so both see the same
     * size.
     */
    public final Patient getPatientAt(int index) {
        synchronized (patients) {
            return index >= 0 && index < patients.size() && patients.elementAt(index) instanceof Patient ? (Patient) patients.elementAt(index) : null;
        }
    }

    /**
     * The action button is visible only while the search text is non-empty. The search is cleared
     * and toggled off when it is active and either the caller asks for that or the
     * keep-search-after-action setting is off.
     */
    public final void refreshSearchState(boolean deactivateSearch) {
        if (StringUtil.isEmpty(searchEditText.getText().toString()))
            actionButton.setVisibility(View.INVISIBLE);
        else
            actionButton.setVisibility(View.VISIBLE);

        boolean mustToggleSearch = searchActive && (deactivateSearch || !settingsManager.isKeepPatientSearchAfterAction());
        if (mustToggleSearch) {
            searchEditText.setText("");
            highlightChanged = true;
            highlightPatientVisible = false;
            toggleSearch();
        }
    }

    public final void setContextMenuListener(View view, View.OnCreateContextMenuListener menuListener) {
        // Posted to the screen's handler, so the opener runs later on the handler's thread rather
        // than inside this call.
        getHandler().post(new ContextMenuOpener(this, view, menuListener));
    }

    public final void reloadInBackground(Date date, boolean isOnline) {
        // The reload runs on a new thread so the caller is not blocked. The date and online flag
        // are captured when the call is made.
        new Thread(new Runnable() {

            @Override
            public void run() {
                PatientsScreen.doReloadInBackground(PatientsScreen.this, date, isOnline);
            }
        }).start();
    }

    /**
     * Copies a charge onto the patient's visit for statusDate, creating the case and visit when
     * none match, and returns the saved copy. Notes are cleared and units reset to 1. ICD codes,
     * CPT and status are rebuilt as described below.
     */
    public final Charge addCopiedCharge(Patient patient, Charge charge, Date statusDate) {
        Visit visit;
        Case cas;
        String caseType;
        CaseVisitCaseTypeLocPosRm caseVisitLoc;
        MDTVector allCharges;
        Charge copiedCharge;
        int n;
        ICD9 icd9;
        BigVector delimitedIcd9s;

        // POS "21", "22" or "23" gives Hospitalization, "65" gives Dialysis and anything else
        // Consultation. The result is then passed through promoteCaseTypeToValidCaseType before it
        // is used.
        caseType =
                StringUtil.isSame("21", patient.getPos())
                        || StringUtil.isSame("22", patient.getPos())
                        || StringUtil.isSame("23", patient.getPos())
                        ? "Hospitalization"
                        : StringUtil.isSame("65", patient.getPos())
                        ? "Dialysis"
                        : "Consultation";
        caseType = CaseTypeVisibilityUtil.promoteCaseTypeToValidCaseType(caseType);

        // The last date of service is stored and saved before the case and visit lookup.
        settingsManager.setLastDateOfService(statusDate);
        settingsManager.saveOftenChangedSettings();

        boolean canShowDialysisTap = settingsManager.isEnableDialysisFeatures();
        caseVisitLoc =
                PatientUtil.getCaseVisitCaseTypeLocPosRm(
                        patient,
                        statusDate,
                        false,
                        false,
                        false,
                        caseType,
                        null,
                        canShowDialysisTap);

        cas = caseVisitLoc.getCaseObj();
        visit = caseVisitLoc.getVisit();
        if (cas == null) {
            cas = PatientUtil.createNewCase(patient, caseType, caseVisitLoc.getLocationPosRoom().getLocation(), caseVisitLoc.getLocationPosRoom().getPos(), caseVisitLoc.getLocationPosRoom().getRoom(), statusDate);
        }

        if (visit == null) {
            visit = PatientUtil.createNewVisit(patient, cas, caseVisitLoc.getLocationPosRoom().getLocation(), caseVisitLoc.getLocationPosRoom().getPos(), caseVisitLoc.getLocationPosRoom().getRoom(), statusDate);
        }

        allCharges = visit.getCharges();

        copiedCharge = charge.copyObject(true);
        copiedCharge.setChargeHistory(false);
        // The copy gets -1 as its id, the same value a new charge gets in saveChargeAndCase, so it
        // does not carry the source charge's id.
        copiedCharge.setChargeId(new Long(-1));
        copiedCharge.setPatientId(patient.getPatientId());
        copiedCharge.setProcedureDate(statusDate);
        copiedCharge.setVisitId(visit.getVisitId());
        copiedCharge.setLocation(caseVisitLoc.getLocationPosRoom().getLocation());
        copiedCharge.setPos(caseVisitLoc.getLocationPosRoom().getPos());
        copiedCharge.setNotes("");

        copiedCharge.setUnits(new Long(1));


        delimitedIcd9s = new BigVector();
        // Slots 1 to 12 are read, and empty or "0" entries are skipped. A code is kept only if it
        // is valid on statusDate. For example, codes in slots 1 and 3 with "0" in slot 2 give a
        // two-entry list when both are valid.
        for (n = 1; n <= 12; n++) {
            String icd9No = charge.getIcd9(n);
            if (!StringUtil.isEmpty(icd9No) && !"0".equals(icd9No)) {
                icd9 = new ICD9();
                icd9.setNumber(icd9No);
                if (AppSingleton.getInstance().getCodeManager().validIcdCode(icd9, statusDate)) {

                    icd9 = new ICD9();
                    icd9.setDesc(charge.getIcd9Desc(n));
                    icd9.setNumber(charge.getIcd9(n));
                    delimitedIcd9s.add(icd9);
                }
            }
        }
        copiedCharge.setIcd9s(delimitedIcd9s);

        copiedCharge.setCacheChanged(true);
        copiedCharge.setUpdateRemote(true);
        copiedCharge.setChargingPhysician(settingsManager.getOwnerPhysician());

        // The status becomes DRAFT only when scheduler mode is on, the schedule toolbar action is
        // selected and immediate submission of approved charges is enabled. Otherwise the copied
        // status stays.
        if (settingsManager.isEnableSchedulerMode()) {
            if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                if (settingsManager.isSubmitSchedulerApprovedChargesImmediately()) {
                    copiedCharge.setChargeStatus("DRAFT");
                }
            }
        }

        // Default UDF values are filled first, and inherited visit, case and patient values are
        // applied after them.
        UdfUtil.populateChargeDefaultUdfValues(copiedCharge);
        UdfUtil.inheritUdfValueForCharge(copiedCharge, visit, cas, patient);

        // Advance to the next code of the follow-up set; the last code is kept as it is
        FollowUpCodeSet codeSet = PicklistUtil.getFollowUpCloneCodeSetForPos(caseVisitLoc.getLocationPosRoom().getPos(), charge.getCpt());
        if (codeSet != null && codeSet.containsCode(copiedCharge.getCpt())) {
            // With codes "A,B,C", a copy of B becomes C, and C stays C. If the CPT is not found
            // after splitting, indexOf gives -1 and the first code is used.
            String[] arrCodes = codeSet.getCodes().split(",");
            int ind = ArrayUtils.indexOf(arrCodes, copiedCharge.getCpt());
            if (arrCodes.length - 1 == ind) {
                copiedCharge.setCpt(arrCodes[ind]);
                populateChargeFromCpt(copiedCharge);
            } else {
                copiedCharge.setCpt(arrCodes[ind + 1]);
                populateChargeFromCpt(copiedCharge);
            }
        }

        SaveUtil.saveCharge(copiedCharge);

        patient.setColorUdfWithCharge(copiedCharge);

        // The patient is saved only when it is marked changed.
        if (patient.isCacheChanged())
            SaveUtil.savePatient(patient);

        allCharges.addElement(copiedCharge);

        allCharges.setCurrentObject(copiedCharge);
        SaveUtil.updateVisitDateOfService(visit, statusDate);

        patient.computeChargingPhysianForLastServiceDate();

        patient.setContainsCharges(true);
        // The end date is set only when missing, so an existing one is kept.
        if ("Discharge".equalsIgnoreCase(copiedCharge.getCptDesc()) && cas.getHospitalizationTo() == null) {
            cas.setHospitalizationTo(statusDate);
            cas.setCacheChanged(true);
            cas.setUpdateRemote(true);
            SaveUtil.saveCase(cas);
        }

        // A discharge on or after the admit date sets the case's hospitalization-from date when it is missing
        if (settingsManager.isEnableDialysisFeatures() && "Discharge".equalsIgnoreCase(copiedCharge.getCptDesc())) {
            if (cas.getHospitalizationFrom() == null) {
                if (patient.getAdmitDate() != null && DateUtil.isDateBeforeOrEqualToOtherDate(patient.getAdmitDate(), statusDate)) {
                    cas.setHospitalizationFrom(patient.getAdmitDate());
                    cas.setCacheChanged(true);
                    cas.setUpdateRemote(true);
                    SaveUtil.saveCase(cas);
                }
            }
        }

        // A Skip Code charge flags the patient PURPLE only when statusDate is today.
        if ("Skip Code".equalsIgnoreCase(copiedCharge.getCptDesc()) && DateUtil.isDateSameOtherDate(statusDate, new Date())) {
            patient.setColorFlag("PURPLE");
            patient.setCacheChanged(true);
            patient.setUpdateRemote(true);
            SaveUtil.savePatient(patient);
        }

        return copiedCharge;
    }

    public final void bindMessageClick(TextView textView, final String message) {

        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                displayAsyncMessage(message);
            }
        });
    }

    /**
     * Up to two prompts can show, one for unsubmitted charges and one for pending attachments.
     * Removal happens here only when neither applies. It is then immediate unless both the
     * confirm-removal setting and confirm are true, in which case the user is asked first.
     */
    public final void confirmPatientRemoval(Patient patient, boolean confirm) {

        boolean isDirty = false;
        boolean isDirtyAtt = false;

        // The charge scan runs before hasSubmittableCharges is checked.
        patient.doChargeScan();

        if (patient.hasSubmittableCharges()) {
            isDirty = true;

            new AlertDialog.Builder(_this).setMessage("This patient has unsubmitted charges. Would you like to submit them now?").setCancelable(false)
                    .setPositiveButton("YES", new PatientDischargeConfirmListener(this, patient)).setNegativeButton("NO", new PatientsNoOpClickListener(this)).show();
        }

        if (patient.hasPendingAttachments()) {
            isDirtyAtt = true;

            new AlertDialog.Builder(_this).setMessage("This patient has attachments pending upload. Would you like to upload them now?").setCancelable(false)
                    .setPositiveButton("YES", new SyncAttachmentsListener(this)).setNegativeButton("NO", new PatientsNoOpListener(this)).show();
        }

        if (!isDirty && !isDirtyAtt) {
            if (settingsManager.isConfirmPatientRemoval() && confirm) {
                new AlertDialog.Builder(_this).setMessage("Are you sure you want to remove the patient?").setCancelable(false).setPositiveButton("YES", new PatientsConfirmListener(this))
                        .setNegativeButton("NO", new PatientsDialogNoOpListener(this)).show();
            } else {
                removeSelectedPatients();
            }
        }
    }

    /**
     * The dialysis case type is passed only when dialysis features are on and isDialysisTap is
     * true. A missing case is created with cptDetail as its type. A visit is created only when cpt
     * is non-empty, so the visit can stay null when there is no CPT.
     */
    public final void createVisitAndCharge(Patient patient, Date statusDate, String cpt, String cptDetail, String locationName, String posCode, String room, boolean syncNow, String notes,
                                        String cptDesc, boolean setEpisodId, boolean isDialysisTap, Date admitDate, String newCaseType) {
        Visit visit;
        Case cas;
        CaseVisitCaseTypeLocPosRm caseVisitLoc;

        caseVisitLoc = PatientUtil.getCaseVisitCaseTypeLocPosRm(patient, statusDate, false,
                false, false, newCaseType, (settingsManager.isEnableDialysisFeatures() && isDialysisTap) ? settingsManager.getDialysisCaseType() : null, settingsManager.isEnableDialysisFeatures());
        cas = caseVisitLoc.getCaseObj();
        visit = caseVisitLoc.getVisit();

        if (cas == null) {
            cas = PatientUtil.createNewCase(patient, cptDetail, locationName, posCode, room, statusDate);
        }
        if (visit == null && !StringUtil.isEmpty(cpt)) {
            visit = PatientUtil.createNewVisit(patient, cas, locationName, posCode, room, statusDate);
        }

        saveChargeAndCase(patient, cas, visit, statusDate, cpt, locationName, posCode, syncNow, notes, cptDesc, admitDate);
    }

    /**
     * Saves a charge only when cpt is non-empty, and visit must then be non-null. cptDesc must not
     * be null. Discharge dates use the admitDate argument, not the patient's stored admit date.
     */
    public final void saveChargeAndCase(Patient patient, Case cas, Visit visit, Date statusDate, String cpt, String locationName, String posCode, boolean syncNow, String notes, String cptDesc,
                                     Date admitDate) {
        boolean skipXactionHistory = false;

        Charge charge = null;
        if (!StringUtil.isEmpty(cpt)) {
            BigVector charges = visit.getCharges();

            charge = new Charge();
            charge.setChargeHistory(false);
            charge.setChargeId(new Long(-1));
            charge.setPatientId(patient.getPatientId());
            charge.setProcedureDate(statusDate);
            charge.setSubmitOnSync(true);
            charge.setVisitId(visit.getVisitId());
            charge.setNotes(notes);

            charge.setCpt(cpt);
            charge.setCptDesc(cptDesc);
            charge.setTransFacRvu("");
            charge.setTransNonFacRvu("");
            charge.setPeriod("");
            charge.setLocation(locationName);
            charge.setPos(posCode);
            charge.setUnits(new Long(1));

            // ICD codes are appended only when the setting is on and the patient has a most recent
            // charge.
            if (settingsManager.isAppendMostRecentIcdsToCharge()) {
                BaseIcdEnabled recentCharge = patient.getMostRecentCharge(statusDate, false);
                if (recentCharge != null) {
                    BigVector delimitedIcd9s;
                    ICD9 icd9;

                    delimitedIcd9s = new BigVector();
                    for (int n = 1; n <= 12; n++) {
                        String icd9No = recentCharge.getIcd9(n);
                        if (!StringUtil.isEmpty(icd9No) && !"0".equals(icd9No)) {
                            icd9 = new ICD9();
                            icd9.setNumber(icd9No);
                            if (AppSingleton.getInstance().getCodeManager().validIcdCode(icd9, statusDate)) {
                                icd9 = new ICD9();
                                icd9.setDesc(recentCharge.getIcd9Desc(n));
                                icd9.setNumber(recentCharge.getIcd9(n));

                                delimitedIcd9s.add(icd9);
                            }
                        }
                    }
                    charge.setIcd9s(delimitedIcd9s);
                }
            }

            charge.setCacheChanged(true);
            charge.setUpdateRemote(true);
            charge.setChargingPhysician(settingsManager.getOwnerPhysician());

            if (settingsManager.isEnableSchedulerMode()) {
                if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                    if (settingsManager.isSubmitSchedulerApprovedChargesImmediately()) {
                        charge.setChargeStatus("DRAFT");
                    }
                }
            }

            UdfUtil.populateChargeDefaultUdfValues(charge);
            UdfUtil.inheritUdfValueForCharge(charge, visit, cas, patient);

            SaveUtil.saveCharge(charge);

            patient.setColorUdfWithCharge(charge);

            if (patient.isCacheChanged())
                SaveUtil.savePatient(patient);

            charges.addElement(charge);

            SaveUtil.updateVisitDateOfService(visit, statusDate);

            patient.computeChargingPhysianForLastServiceDate();

            patient.setContainsCharges(true);
        }

        if (cptDesc.equalsIgnoreCase("Discharge") && cas.getHospitalizationTo() == null) {

            cas.setHospitalizationTo(statusDate);
            cas.setCacheChanged(true);
            cas.setUpdateRemote(true);
            SaveUtil.saveCase(cas);
        }
        // A discharge on or after the admit date sets the case's hospitalization-from date when it is missing
        if (settingsManager.isEnableDialysisFeatures() && cptDesc.equalsIgnoreCase("Discharge")) {
            if (cas.getHospitalizationFrom() == null) {
                if (admitDate != null && DateUtil.isDateBeforeOrEqualToOtherDate(admitDate, statusDate)) {
                    cas.setHospitalizationFrom(admitDate);
                    cas.setCacheChanged(true);
                    cas.setUpdateRemote(true);
                    SaveUtil.saveCase(cas);
                }
            }
        }

        if (cptDesc.equalsIgnoreCase("Skip Code") && DateUtil.isDateSameOtherDate(statusDate, new Date())) {
            patient.setColorFlag("PURPLE");
            patient.setCacheChanged(true);
            patient.setUpdateRemote(true);
            SaveUtil.savePatient(patient);

        }

        // Sync happens only when syncNow is set and the device is online. A patient with a
        // non-negative id that is not dirty has its case, visit and charge pushed one by one.
        // Otherwise all locked patients' dirty objects are synchronized.
        if (syncNow && isOnline()) {
            if (patient.getPatientId() != null && patient.getPatientId().longValue() >= 0 && !patient.isDirty(skipXactionHistory, false)) {
                boolean caseDirty = false;
                boolean visitDirty = false;
                // A case with no id or a negative id counts as dirty, as does one that reports
                // itself dirty.
                if ((cas.getCaseId() == null || cas.getCaseId() < 0 || cas.isDirty(skipXactionHistory, false)))
                    caseDirty = true;

                // A null visit is never treated as dirty.
                if ((visit != null && (visit.getCaseId() == null || visit.getCaseId() < 0 || visit.isDirty(skipXactionHistory))))
                    visitDirty = true;

                if (syncNow) {

                    // When both are dirty, one combined call saves them. Otherwise each is saved
                    // on its own.
                    if (caseDirty && visitDirty) {
                        currentCase = cas;
                        currentVisit = visit;
                        patientHelper.saveCaseAndVisit(currentCase, currentVisit);


                    } else {

                        if (caseDirty) {
                            currentCase = cas;
                            patientHelper.saveOrUpdateCase(currentCase);
                        }

                        if (visitDirty) {
                            currentVisit = visit;
                            patientHelper.saveOrUpdateVisit(currentVisit);
                        }
                    }
                    if (charge != null) {
                        ChargeUtil.updateChargeOnServer(charge, patient, cas, visit);
                    }
                }
            } else {
                if (syncNow) {
                    syncEngine.synchronizeDirtyObjects(patientManager.getLockedPatients(), false, true, null, false, this);
                    // Locked patients are returned after the sync request.
                    patientManager.returnLockedPatients();
                }
            }
        }
    }

    /**
     * The option is kept as currentMode, and desc goes through ActivityDataManager rather than the
     * intent. appCode is sent as the hint and gppCode as the label.
     */
    public final void openMultiLineEdit(Integer option, int mode, String appCode, String gppCode, String desc) {

        currentMode = option.intValue();

        ActivityDataManager.setGenericString(desc);

        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", option);
        intent.putExtra("label", gppCode);
        intent.putExtra("hint", appCode);
        intent.putExtra("Mode", mode);
        intent.setClass(_this, MultiLineEdit.class);

        startActivityForResult(intent, 2);
    }


    /**
     * Local visits are checked first. When offline, or when the server call throws, the answer is
     * false. The please-wait indicator is hidden on both the success and the failure path.
     */
    public final boolean hasDialysisVisitOn(Patient patient, Date date) {
        for (int i = 0; i < patient.getCases().size(); i++) {
            Case cas = (Case) patient.getCases().get(i);
            for (int j = 0; j < cas.getVisits().size(); j++) {
                Visit visit = (Visit) cas.getVisits().get(j);
                if (DateUtil.isDateSameOtherDate(visit.getDialysisVisitDate(), date))
                    return true;

            }
        }
        if (!isOnline()) {
            return false;
        }
        // No local visit for the date: ask the server for this month's dialysis visits
        asyncShowPleaseWait();
        try {
            patientHelper.getDialysisVisitsForPatientForCurrentMonth(patient.getPatientId());
        } catch (Exception ex) {
            asyncHidePleaseWait();
            return false;
        }
        asyncHidePleaseWait();

        if (patientHelper.getDialysisVisits().size() != 0) {
            for (Visit visit : patientHelper.getDialysisVisits()) {
                if (DateUtil.isDateSameOtherDate(visit.getDialysisVisitDate(), date))
                    return true;
            }
        }
        return false;
    }
}
