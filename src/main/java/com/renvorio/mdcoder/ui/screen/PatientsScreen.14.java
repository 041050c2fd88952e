package com.renvorio.mdcoder.ui.screen;

import android.app.Dialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.ui.handlers.NewChargesSummaryRunnable;
import app.ui.handlers.PatientsContextMenuListener;
import com.renvorio.mdcoder.PatientFastSortComparator;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BatchList;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.ParseUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

    public Vector visiblePatients = new Vector<>();
    public Vector filteredPatientVector = new Vector<>();
    public PatientHelper patientHelper = null;
    public int mode;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;
    public Date scheduleDate;
    public Date pendingSyncDate;
    public List<Patient> chargePatients;

    /**
     * Clones the charges from each patient's most recent charge day, found with procDate. The
     * clones go to the day after that charge day when appointmentDate is set, otherwise to
     * procDate. For example, a last charge day D becomes D plus one day. Patients with no usable
     * charges are left out of the summary.
     */
    public static void cloneCharges(final PatientsScreen screen, final Date procDate, final boolean appointmentDate) {
        screen.asyncShowPleaseWait();

        Map<Long, List<Charge>> cloneChargesMap = new HashMap<Long, List<Charge>>();
        List<Patient> cloneChargePatients = new ArrayList<Patient>();
        boolean hasMipsSuggestionsRemote = false;

        for (Patient patient : screen.chargePatients) {
            Charge previousCharge = patient.getMostRecentCharge(procDate, true);

            List<Charge> nonPqriClones = new ArrayList<Charge>();
            Date lastProcedureDate = null;

            if (previousCharge != null) {
                lastProcedureDate = previousCharge.getProcedureDate();
                ArrayList<Charge> lastDayCharges = patient.getChargesWithProcedureDate(lastProcedureDate, true);

                if (lastDayCharges != null && lastDayCharges.size() > 0) {
                    List<Charge> clonedCharges = new ArrayList<Charge>();
                    for (int i = 0; i < lastDayCharges.size(); i++) {
                        Charge charge = lastDayCharges.get(i);

                        boolean allowed = true;

                        // With this setting on, a charge needs at least one ICD whose number is
                        // neither empty nor "0".
                        if (screen.settingsManager.isDisableSavingChargesWithoutICDcodes()) {
                            BigVector validIcds = new BigVector();

                            if (charge.getIcd9Count() > 0) {
                                ArrayList<ICD9> icds = charge.getIcd9sVector();

                                for (int y = 0; y < icds.size(); y++) {
                                    ICD9 icd = icds.get(y);

                                    if (!StringUtil.isEmpty(icd.getNumber()) && !icd.getNumber().equals("0")) {
                                        validIcds.add(icd);
                                    }
                                }
                            }

                            //There are no valid icds
                            if (validIcds.isEmpty()) {
                                allowed = false;
                            }
                        }

                        if (screen.settingsManager.isBlockChargesWithoutCpt()) {
                            // A CPT of "0" counts as missing, the same as an empty one.
                            if (StringUtil.isEmpty(charge.getCpt()) || charge.getCpt().equals("0")) {
                                allowed = false;
                            }
                        }

                        if (allowed) {
                            // CPT codes in the batch non-clone list are never carried over, even
                            // when otherwise valid.
                            if (screen.codeManager.getBatchNonCloneCodes() != null && screen.codeManager.getBatchNonCloneCodes().size() > 0) {
                                if (screen.codeManager.getBatchNonCloneCodes().contains(charge.getCpt())) {
                                    allowed = false;
                                }
                            }
                        }

                        if (allowed) {
                            Charge clonedCharge = null;

                            if (appointmentDate) {
                                clonedCharge = screen.addCopiedCharge(patient, charge, DateUtil.addDays(lastProcedureDate, 1));
                            } else {
                                clonedCharge = screen.addCopiedCharge(patient, charge, procDate);
                            }


                            if (clonedCharge != null) {
                                clonedCharges.add(clonedCharge);
                            }
                        }
                    }

                    //This means the cloned charges are valid and carry them over to save
                    if (!clonedCharges.isEmpty()) {
                        cloneChargePatients.add(patient);
                        cloneChargesMap.put(patient.getPatientId(), clonedCharges);

                        nonPqriClones.addAll(clonedCharges);
                    }
                }
            } else {
                lastProcedureDate = procDate;
            }

            //Sync patient mips from server
            if (screen.settingsManager.isEnablePqri()) {
                // The MIPS lookup runs only for patients that received clones. It uses the same
                // target date as the clones and the location of the first clone.
                if (nonPqriClones.size() > 0) {
                    BigVector transientCache = new BigVector();
                    transientCache.addAll(nonPqriClones);
                    if (screen.patientHelper.getMeasureForCharges(transientCache, patient.getPatientId(), (appointmentDate ? DateUtil.addDays(lastProcedureDate, 1) : procDate))) {
                        hasMipsSuggestionsRemote = true;

                        Charge dontmatter = nonPqriClones.get(0);

                        ChargeEntryUtil.buildMipsStatusForPatient(
                                patient,
                                screen.activityDataManager.getWorkingTriggers(),
                                dontmatter.getLocation(),
                                (appointmentDate ? DateUtil.addDays(lastProcedureDate, 1) : procDate));
                    }

                }
            }
        }

        // The selection is consumed here, so calling this again without a new selection clones
        // nothing.
        screen.chargePatients.clear();

        screen.asyncHidePleaseWait();

        if (!cloneChargesMap.isEmpty()) {
            // The summary is posted to the screen handler and runs after this method returns. The
            // wait indicator is hidden first.
            screen.getHandler().post(new NewChargesSummaryRunnable(screen, cloneChargePatients, cloneChargesMap, hasMipsSuggestionsRemote));
        } else {
            screen.asyncDisplayInfo("Unable to clone any previous charges.");
        }
    }

    public final void logoutWithMessageDeferred(final String message) {
        // Posted to the handler so the logout runs on the handler's thread after the current work
        // finishes.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                PatientsScreen.logoutWithMessage(PatientsScreen.this, message);
            }
        });
    }

    /**
     * A day counts as active when any visit has its appointment on that day. It also counts when
     * any charge on that day has a blank status; charges with any status set do not count.
     */
    public final boolean hasActiveVisitOn(Patient patient, Date targetDate) {
        if (patient.getCases() != null && patient.getCases().size() > 0) {
            for (int q = 0; q < patient.getCases().size(); q++) {
                Case currentCase = (Case) patient.getCases().get(q);

                if (currentCase.getVisits() != null && currentCase.getVisits().size() > 0) {
                    for (int j = 0; j < currentCase.getVisits().size(); j++) {
                        Visit visit = (Visit) currentCase.getVisits().get(j);

                        if (DateUtil.isDateSameOtherDate(targetDate, visit.getAppointmentDate())) {
                            return true;
                        }

                        if (visit.getCharges() != null && visit.getCharges().size() > 0) {
                            for (int k = 0; k < visit.getCharges().size(); k++) {
                                Charge charge = (Charge) visit.getCharges().get(k);

                                if (DateUtil.isDateSameOtherDate(targetDate, charge.getProcedureDate())) {
                                    if (StringUtils.isBlank(charge.getChargeStatus())) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Keeps the locked patients that have a visit appointment on targetDate. The break stops at
     * the first match, so each patient is added at most once.
     */
    public final void filterLockedByDate(Date targetDate) {
        ArrayList<Patient> locked = patientManager.getLockedPatients();
        MDTVector results = new MDTVector();

        if (locked != null) {
            for (Object lockedPatient : locked) {
                boolean foundVisit = false;

                Patient patient = (Patient) lockedPatient;

                if (patient.hasCases()) {
                    for (Case currentCase : (Iterable<Case>) patient.getCases()) {
                        if (currentCase.hasVisits()) {
                            for (Visit visit : (Iterable<Visit>) currentCase.getVisits()) {
                                if (DateUtil.isDateSameOtherDate(targetDate, visit.getAppointmentDate())) {
                                    results.add(patient);
                                    foundVisit = true;
                                    break;
                                }
                            }
                        }

                        if (foundVisit) {
                            break;
                        }
                    }
                }
            }
        }

        // The lock is returned whether or not any patients came back.
        patientManager.returnLockedPatients();

        filteredPatientVector.removeAllElements();
        // The filtered list is replaced, not appended to, before the search is rerun.
        filteredPatientVector.addAll(results);

        search();
    }

    public static void loadMipsForSelectedPatient(PatientsScreen screen) {
        Patient patient = screen.getSelectedPatient();
        // Does nothing when no patient is selected. The wait indicator is shown before the load
        // thread starts.
        if (patient != null) {
            screen.asyncShowPleaseWait("Please wait...");
            screen.loadMipsForRemotePatientThread(patient);
        }
    }

    public final void importPatients(Map richResults, boolean searchResult, boolean makeCurrent, boolean updateFromRemote, boolean noRemoveAfterSubmit, boolean isFiltered) {
        Date start = new Date();

        Vector patientVector = (Vector) richResults.get("Patients");
        BigVector stagedPatients = new BigVector();

        MDTVector availableLocal = patientManager.getLockedPatients();

        MDTVector mdtLocals = new MDTVector(); //Be used for sorting
        mdtLocals.addAll(availableLocal);
        patientManager.returnLockedPatients();
        // Sorted copy taken while the lock is held, so the lock can be returned before the loop.
        // storeBoundPatient searches and updates this copy, not the locked list.
        mdtLocals.sortTheList(new PatientFastSortComparator());


        for (int i = 0; i < patientVector.size(); i++) {
            Object obj = patientVector.elementAt(i);

            if (obj instanceof HashMap) {
                HashMap map = (HashMap) obj;

                //Remote might return or ask to modify an existing patient
                storeBoundPatient(map, searchResult, makeCurrent, stagedPatients, updateFromRemote, mdtLocals, noRemoveAfterSubmit, isFiltered);
            }
        }

        Date end = new Date();
        Log.debug("convertToStagedPatient: " + new Long((end.getTime() - start.getTime())).toString() + "ms");

        // All new or updated patients are saved in one call after the loop rather than one at a
        // time.
        if (!stagedPatients.isEmpty()) {
            SaveUtil.savePatients(stagedPatients);
        }

        asyncSearch(true);
    }

    public final void openContextMenuDeferred(final View view) {
        final PatientsContextMenuListener listener = new PatientsContextMenuListener(this);

        getHandler().post(new ContextMenuOpener(this, view, listener));
    }

    public final void setDateAndSearch(Date date) {
        closeSwipedItems();

        scheduleDate = date;

        dateFilterActive = true;

        // In scheduler mode without the MIPS filter, local patients are filtered by date first, so
        // results show while offline.
        if (!mipsFilterActive && settingsManager.isEnableSchedulerMode()) {
            filterLockedByDate(date);
        }

        // Offline: the date is kept for a later sync and the search text is left untouched.
        if (!mipsFilterActive && settingsManager.isEnableSchedulerMode() && !isOnlineFeatureAvailable()) {
            pendingSyncDate = date;

            return;
        }

        searchEditText.setText("");
        searchActive = false;

        searchBySyncDate(date);
    }

    public final void showDateEntryDialog(boolean isScheduler) {
        // Create a Dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
        // Not cancelable, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_date_dialog); // Set custom layout for the dialog

        // Reference dialog elements using findViewById
        final EditText editText = dialog.findViewById(R.id.et_dob);
        final Button okButton = dialog.findViewById(R.id.btn_ok);
        final Button cancelButton = dialog.findViewById(R.id.btn_cancel);
        final Button clearButton = dialog.findViewById(R.id.btn_clear);
        final Button pickerButton = dialog.findViewById(R.id.btn_picker);
        final Button calendarButton = dialog.findViewById(R.id.btn_calendar);

        if (!isScheduler) {
            // INVISIBLE keeps the buttons' space in the layout, so the dialog size does not change
            // between modes.
            pickerButton.setVisibility(View.INVISIBLE);
            calendarButton.setVisibility(View.INVISIBLE);
        } else {
            pickerButton.setVisibility(View.VISIBLE);
            calendarButton.setVisibility(View.VISIBLE);
        }

        // Set today's date
        String todayDate = DateUtil.convertToString(new Date());
        editText.setText(todayDate);

        // Attach a TextWatcher to format the date input
        editText.addTextChangedListener(new DateFormatTextWatcher(editText));

        // Handle OK button click
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredDate = editText.getText().toString();

                // Empty or unparseable input leaves the dialog open with a toast. Input must match
                // MM/dd/yyyy.
                if (enteredDate.isEmpty()) {
                    showToast("Please enter a valid date.");
                } else {
                    Date parsedDate = DateUtil.parseOutDateWithFormat("MM/dd/yyyy", enteredDate);

                    if (parsedDate == null) {
                        showToast("Please enter a valid date.");
                    } else {
                        navigateToDate(PatientsScreen.this, parsedDate);
                        dialog.dismiss();
                    }
                }
            }
        });

        // Handle Cancel button click
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setScheduleModeFor(PatientsScreen.this, false);
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setScheduleModeFor(PatientsScreen.this, true);
            }
        });

        // Handle Clear button click
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        );

        // Show the dialog
        dialog.show();
        editText.requestFocus();
    }

    public final void syncRemovedPatients(Map richResults) {
        Date start = new Date();

        //Patient ids that exist in database but no longer exist on server
        Vector patientVector = new Vector<>();
        Vector restageVector = new Vector<>();
        Vector serverManagedVector = new Vector<>();

        // Each entry is expected to carry "PatientID" as a numeric string. Long.parseLong throws
        // on null or non-numeric text.
        Vector removedPatientKeyVector = (Vector) richResults.get("PatientKeys");

        for (int i = 0; i < removedPatientKeyVector.size(); i++) {
            Object obj = removedPatientKeyVector.elementAt(i);

            if (obj instanceof HashMap) {
                HashMap map = (HashMap) obj;

                long patientId = Long.parseLong((String) map.get("PatientID"));
                serverManagedVector.addElement(new Long(patientId));
            }
        }

        MDTVector availablePatients = patientManager.getLockedPatients();

        // Local patients whose id is absent from the server list become removal candidates.
        for (int i = 0; i < availablePatients.size(); i++) {
            Patient localPatient = (Patient) availablePatients.elementAt(i);
            boolean managed = false;

            for (int j = 0; j < serverManagedVector.size(); j++) {
                Long managedId = (Long) serverManagedVector.elementAt(j);
                if (localPatient.getPatientId().longValue() == managedId.longValue()) {
                    managed = true;
                }
            }

            if (!managed) {
                patientVector.addElement(localPatient.getPatientId());
            }
        }

        // Server ids with no local patient are queued for restaging.
        for (int j = 0; j < serverManagedVector.size(); j++) {
            Long managedId = (Long) serverManagedVector.elementAt(j);

            boolean foundDuplicate = false;
            for (int i=0;i<availablePatients.size();i++) {
                Patient localPatient = (Patient) availablePatients.elementAt(i);
                if (localPatient.getPatientId().longValue() == managedId.longValue()) {
                    foundDuplicate = true;
                }
            }

            if (!foundDuplicate) {
                restageVector.addElement(managedId);
            }
        }

        patientManager.returnLockedPatients();

        // The restage list is always replaced, with an empty vector when nothing qualifies, so an
        // earlier list never survives this sync.
        if (!restageVector.isEmpty()) {
            SyncEngine.setRestagePatients(restageVector);
        } else {
            SyncEngine.setRestagePatients(new Vector<>());
        }

        BigVector purgeIds = new BigVector();

        for (int i = 0; i < patientVector.size(); i++) {
            Long patientId = (Long) patientVector.elementAt(i);

            Patient localPatient;
            // Each candidate is looked up again, taking and returning the lock around that single
            // lookup.
            localPatient = ParseUtil.findPatient(patientManager.getLockedPatients(), patientId);
            patientManager.returnLockedPatients();

            if (localPatient != null) {

                if (!localPatient.isFullyLoaded()) {
                    PatientManager.loadPatient(localPatient);
                }

                // A candidate is purged only when it is not in use and has no unsaved changes.
                // Anything else is kept and scanned.
                if (!localPatient.isLockedInUse()) {
                    if (!localPatient.isDirty(true,true)) {
                        purgeIds.add(patientId);

                        continue;
                    }
                }

                localPatient.doChargeScan();

                // Kept patients with nothing submittable, no staging, no pending attachments and
                // not in use are recorded as failed unstaged keys.
                if (!localPatient.hasSubmittableCharges()
                        && !localPatient.isStagePatient()
                        && !localPatient.hasPendingAttachments() &&
                        !localPatient.isLockedInUse()) {
                    SyncEngine.getFailedUnstagedPatientKeys().put(patientId, localPatient);
                }
            }
        }

        Date end = new Date();
        Log.debug("convertToRemovedPatient: " + new Long((end.getTime() - start.getTime())).toString() + "ms");

        if (!purgeIds.isEmpty()) {
            // Deletes are issued per batch list built with a size of 500 rather than in one call.
            ArrayList batchList = BatchList.getBatches(purgeIds, 500);

            for (int batchIndex = 0; batchIndex < batchList.size(); batchIndex++) {
                BigVector sublist = (BigVector) batchList.get(batchIndex);
                patientManager.deletePatients(sublist);
            }
        }

        asyncSearch(true);
    }

    public final void addVisitLevelItems(ContextMenu menu) {
        // Group 0 is cleared first so repeated calls do not duplicate these entries.
        menu.removeGroup(0);

        menu.add(0, 39, 0, "Limited");
        menu.add(0, 40, 0, "Comprehensive");
        menu.add(0, 58, 0, "Comprehensive TH");
        menu.add(0, 41, 0, "Transient");
        menu.add(0, 50, 0, "AKI");
    }

    public final String getChargeCountText(Patient record, Date date) {
        int count = 0;
        int submitCount = 0;

        if (record.getCases() != null && record.getCases().size() > 0) {
            for (int j = 0; j < record.getCases().size(); j++) {
                Case cs = (Case) record.getCases().get(j);

                if (cs.getVisits() != null && cs.getVisits().size() > 0) {
                    for (int k = 0; k < cs.getVisits().size(); k++) {
                        Visit visit = (Visit) cs.getVisits().get(k);

                        if (visit.getCharges() != null && visit.getCharges().size() > 0) {
                            for (int l = 0; l < visit.getCharges().size(); l++) {
                                Charge charge = (Charge) visit.getCharges().get(l);

                                if (DateUtil.isDateSameOtherDate(date, charge.getProcedureDate())) {
                                    count++;

                                    // A blank status or "SUBMIT" counts as submittable. For
                                    // example, three charges on the date with two such statuses
                                    // gives "2/3"; no charges gives "0".
                                    if (StringUtils.isBlank(charge.getChargeStatus()) || "SUBMIT".equalsIgnoreCase(charge.getChargeStatus())) {
                                        submitCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (count == 0) {
            return "0";
        } else {
            return String.format("%d/%d", submitCount, count);
        }
    }

    public final void storeBoundPatient(Map map, boolean searchResult, boolean makeCurrent, BigVector stagedPatients, boolean updateFromRemote, MDTVector mdtLocals, boolean noRemoveAfterSubmit, boolean isFiltered) {
        if (map != null) {
            Patient boundPatient = ModelBindUtil.bindMapToPatient(map);

            boundPatient.setSearchResult(searchResult);

            if (boundPatient.getPreviousPatientId() != null && boundPatient.getPreviousPatientId().longValue() != boundPatient.getPatientId().longValue()) {
                // The patient id changed: merge or re-key the local copy
                Long newPatientId = boundPatient.getPatientId();
                Long previousPatientId = boundPatient.getPreviousPatientId();

                Patient previousSearchKey = new Patient();
                previousSearchKey.setPatientId(previousPatientId);
                Patient currentSearchKey = new Patient();
                currentSearchKey.setPatientId(newPatientId);

                // mdtLocals must stay sorted with PatientFastSortComparator for these binary
                // searches to be valid. Throwaway patients holding only an id serve as search keys
                // for the previous and the new id.
                int previousIndex = mdtLocals.binarySearch(new PatientFastSortComparator(), previousSearchKey);
                int currentIndex = mdtLocals.binarySearch(new PatientFastSortComparator(), currentSearchKey);

                Patient previousPatient = null;
                Patient currentPatient = null;

                if (previousIndex >= 0) {
                    previousPatient = (Patient) mdtLocals.get(previousIndex);
                }

                if (currentIndex >= 0) {
                    currentPatient = (Patient) mdtLocals.get(currentIndex);
                }

                // Both ids exist locally: the previous record is merged into the current one and
                // saved, then dropped from mdtLocals. Removal keeps the remaining order, so no
                // re-sort is needed.
                if (currentPatient != null && previousPatient != null) {
                    SaveUtil.savePatient(AppSingleton.getInstance().getPatientManager()
                            .findMergeDeleteDuplicatePatients(previousPatient, currentPatient.getPatientId()));

                    mdtLocals.remove(previousPatient);
                } else if (currentPatient == null && previousPatient != null) {
                    SaveUtil.savePatient(previousPatient, newPatientId);

                    mdtLocals.sortTheList(new PatientFastSortComparator());
                }
            }

            Patient foundPatient = null;
            int result = mdtLocals.binarySearch(new PatientFastSortComparator(), boundPatient);

            if (result >= 0) {
                foundPatient = (Patient) mdtLocals.get(result);
            }

            // Not known locally. Plain sync results are staged, saved and added to mdtLocals;
            // search results are only shown and never stored.
            if (foundPatient == null) {
                // patient isnt in our records
                if (!searchResult) {
                    boundPatient.setFullyLoaded(true);
                    boundPatient.setUpdateFromRemote(updateFromRemote);
                    stagedPatients.add(boundPatient);
                    SaveUtil.addPatientToList(boundPatient);

                    // Add to runtime available patients
                    mdtLocals.insertElementAt(boundPatient, 0);
                    // Re-sort after inserting at the front so later binary searches in the same
                    // import still find every entry.
                    mdtLocals.sortTheList(new PatientFastSortComparator());
                } else {
                    boundPatient.setPreviousPatientId(null);

                    if (!isFiltered) {
                        synchronized (visiblePatients) {
                            visiblePatients.addElement(boundPatient);
                        }
                    } else {
                        filteredPatientVector.addElement(boundPatient);
                    }
                }
            } else {
                // The local copy is fully loaded before merging, so the remote values merge into a
                // complete record rather than a partial one.
                if (!foundPatient.isFullyLoaded()) {
                    PatientManager.loadPatient(foundPatient);
                }

                PatientUtil.mergeAll(foundPatient, boundPatient, true);
                if (!noRemoveAfterSubmit) {
                    foundPatient.setRemoveAfterSubmit(false);
                }
                foundPatient.setCacheChanged(true);
                foundPatient.setFullyLoaded(true);
                foundPatient.setUpdateRemote(false);
                foundPatient.setUpdateFromRemote(updateFromRemote);

                boundPatient = foundPatient;

                // Replace by new remote value
                stagedPatients.add(boundPatient);

                if (searchResult) {
                    boundPatient.setPreviousPatientId(null);

                    if (!isFiltered) {
                        synchronized (visiblePatients) {
                            visiblePatients.addElement(boundPatient);
                        }
                    } else {
                        filteredPatientVector.addElement(boundPatient);
                    }
                }
            }

            // Runs for every bound patient, whether new, merged or a search result.
            boundPatient.computeChargingPhysianForLastServiceDate();

            if (makeCurrent) {
                patientManager.setCurrentPatient(boundPatient);
            }
        }
    }
}
