package com.renvorio.mdcoder.ui.screen;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.widget.Button;
import app.ui.handlers.PatientsScreenRefreshRunnable;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import java.util.Date;
import java.util.List;

public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

    public Date retrieveScheduledDate;
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public Button filterButton = null;
    public MDTVector patients;
    public int pendingAction;
    public Patient selectedPatient;
    public Patient pendingPatient;
    public BigVector dischargedPatients;
    public BigVector batchDischargeSelections;
    public boolean dateFilterActive;
    public Date scheduleDate;
    public boolean videoCallNow;
    public ChargeGroupChargeSelected chargeGroupScreen;

    /**
     * Visits load off the UI thread. The pre, progress and post hooks are empty, so the task
     * itself updates no UI.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params)
        {
            PatientsScreen.loadVisits(PatientsScreen.this);
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Void v) {
        }
    }

    public void dischargeDialogDone() {
        setSelectedPatient(null);
        Date procedureDate = ActivityDataManager.getSelectedProcedureDate();
        String dischargeCode = ActivityDataManager.getSelectedDischargeCode();
        String location = ActivityDataManager.getSelectedLocation();
        String posCode = ActivityDataManager.getSelectedPosCode();
        String caseType = ActivityDataManager.getSelectedCaseType();
        String room = ActivityDataManager.getSelectedRoom();
        String note = ActivityDataManager.getSelectedNote();
        boolean dontDropNow = ActivityDataManager.isDontDropNow();
        // The batch path runs when ActivityDataManager holds patients to discharge, but it
        // iterates batchDischargeSelections, so both are expected to be filled together.
        if (isMultiPatient()) {
            for (int i = 0; i < batchDischargeSelections.size(); i++) {
                dischargePatient((Patient) batchDischargeSelections.get(i), procedureDate, dischargeCode, caseType, location,
                        posCode, room, false, note, "Discharge", false, true, null, null);
            }
            SyncEngine.setPerformBatchDischargePostCleanup(true);
            if (isOnline()) {
                SyncEngine.setShowSuccessfulSubmit(false);
                MDTVector vector = new MDTVector();
                vector.addAll(batchDischargeSelections);
                syncEngine.synchronizeDirtyObjects(vector, true, true, patientHelper.getActualScreen(), true, this);
            } else {
                asyncRefreshListViewData();
            }
        } else {
            boolean guestLocationDischarged = false;
            Patient currentPatient = patientManager.getCurrentPatient();
            Date admitDate;
            boolean patientChanged;
            if (settingsManager.isEnableDialysisFeatures()) {
                // A guest-location discharge only clears the guest stay; the primary location
                // stays, and the patient is left out of dischargedPatients below.
                if (currentPatient.isGuestLocationVisible() && currentPatient.isGuestLocationAdmitted()) {
                    // Admit date is read before it is cleared so dischargePatient can still
                    // receive it.
                    admitDate = currentPatient.getAdmitDate();
                    currentPatient.clearGuestLocation();
                    currentPatient.setAdmitDate(null);
                    currentPatient.setServiceRoom("");
                    currentPatient.setConsultingProviders("");
                    currentPatient.clearUdfWithLabel("Service");
                    patientChanged = true;
                    guestLocationDischarged = true;
                } else {
                    if (currentPatient.isPrimaryLocationAdmitted()) {
                        admitDate = currentPatient.getAdmitDate();
                        currentPatient.setAdmitDate(null);
                        currentPatient.setServiceRoom("");
                        currentPatient.setConsultingProviders("");
                        currentPatient.clearUdfWithLabel("Service");
                    } else {
                        // Without a primary admission, only a dialysis location supplies a start
                        // date; otherwise admitDate stays null.
                        admitDate = currentPatient.isLocationDialysis() ? currentPatient.getDialysisStartDate() : null;
                    }
                    currentPatient.clearPrimaryLocation();
                    currentPatient.setDialysisStartDate(null);
                    currentPatient.setDialysisStartReason(null);
                    patientChanged = true;
                }
            } else {
                admitDate = null;
                patientChanged = false;
            }
            // Both drop-off flags are reset first so exactly one of them ends up set.
            currentPatient.setDelayedDropOff(false);
            currentPatient.setDropOffNow(false);
            if (dontDropNow) {
                currentPatient.setDelayedDropOff(true);
                // Flagging black also marks the patient for cache and remote update and forces the
                // save below, even when dialysis features are off.
                if (!"BLACK".equalsIgnoreCase(currentPatient.getColorFlag())) {
                    currentPatient.setColorFlag("BLACK");
                    currentPatient.setCacheChanged(true);
                    currentPatient.setUpdateRemote(true);
                    patientChanged = true;
                }
            } else {
                currentPatient.setDropOffNow(true);
            }
            if (patientChanged) {
                SaveUtil.savePatient(currentPatient, currentPatient.getPatientId());
            }
            dischargePatient(currentPatient, procedureDate, dischargeCode, caseType, location,
                    posCode, room, false, note, "Discharge", false, true, admitDate,
                    "Dialysis".equals(caseType) ? caseType : null);
            dischargedPatients.clear();
            // A guest-location discharge skips batch post-cleanup, and dischargedPatients stays
            // empty after the clear.
            if (!guestLocationDischarged) {
                SyncEngine.setPerformBatchDischargePostCleanup(true);
                dischargedPatients.add(currentPatient);
            }
            if (isOnline()) {
                SyncEngine.setShowSuccessfulSubmit(false);
                MDTVector vector = new MDTVector();
                vector.add(currentPatient);
                syncEngine.synchronizeDirtyObjects(vector, true, true, patientHelper.getActualScreen(), true, this);
            } else {
                asyncRefreshListViewData();
            }
        }
        // Runs on both the online and offline paths, right after the sync or async refresh is
        // started.
        refreshListView();
        showToast("Patient(s) Discharged");
    }

    public void dischargePatientDialysis(Patient patient) {
        // The sync is only started when there is no server error, the device is online and the
        // user is logged in; otherwise only the list is refreshed.
        if (!loginHelper.isServerError() && isOnline() && loginHelper.isLoggedIn()) {
            dischargedPatients.clear();
            dischargedPatients.add(patient);
            SyncEngine.setPerformBatchDischargePostCleanup(true);
            MDTVector vector = new MDTVector();
            vector.add(patient);
            syncEngine.synchronizeDirtyObjects(vector, true, true, patientHelper.getActualScreen(), true, this);
        } else {
            refreshListView();
        }
    }

    @Override
    public void getAuthorizationKeyResult(String authorizationKey) {
        delayedGetAuthorizationKeyResultWork(authorizationKey);
    }

    public int getDisplayedListViewCount() {
        // Locks on the list itself. getDisplayedPatientListView returns the same list without
        // locking, so callers that iterate it need this lock.
        synchronized (patients) {
            return patients.size();
        }
    }

    public MDTVector getDisplayedPatientListView() {
        return patients;
    }

    public PatientHelper getPatientHelper() {
        return patientHelper;
    }

    public Date getRetrieveScheduledDate() {
        return retrieveScheduledDate;
    }

    public Patient getSelectedPatient() {
        // While a search or date filter is active, the pending patient stands in for the selected
        // one.
        if (searchActive || dateFilterActive) {
            return pendingPatient;
        } else {
            return this.selectedPatient;
        }
    }

    public void handleDownloadSpecialtyDbs() {
        // Only the first remaining database is handled per call. The list is rebuilt on each call,
        // so the remove below only affects this local copy.
        List<SpecialtyAttachment> remainingSpecialtyDbs = specialtyManager.buildDownloadSpecialtyAttachments();
        if (!remainingSpecialtyDbs.isEmpty()) {
            SyncEngine.setSendAttachmentsNow(true);
            Attachment specialtyDb = remainingSpecialtyDbs.get(0);
            attachmentManager.setSelectedAttachment(specialtyDb);
            specialtyManager.clearSpecialtyAttachmentHashForUpdate((SpecialtyAttachment) specialtyDb);
            remainingSpecialtyDbs.remove(0);
            // A database that is already downloaded is not fetched again.
            if (!specialtyDb.isDownloadComplete()) {
                specialtyDb.resetForDownload();
                loadRemoteAttachment(specialtyDb);
            }
        } else {
            SyncEngine.setSendAttachmentsNow(false);
            // All downloads are finished: pendingAction is cleared, which unblocks rejectIfBusy.
            pendingAction = 0;
            hidePleaseWait();
            hideProgressBar();

            if (settingsManager.isJustLaunchedAskChangeLocation() && !settingsManager.isLoggedInOnce()) {
               // On the first launch before any login, unsynchronized charges are submitted before
               // the location change is offered.
               if (PatientManager.isUnsynchronizedCharges()) {
                 submitChargesNow(false, false);
               } else {
                 asyncChangeMultiLocation();
               }
            }
        }
    }

    public final void handleItemContext(ContextMenu menu) {
        // Every item here uses group 0, so this clears the items left from the previous menu.
        menu.removeGroup(0);

        Patient patient = getSelectedPatient();
        if (patient == null)
        {
            return;
        }

        AppConstants.EPatientListToolbarAction selectedAction = settingsManager.getPatientListToolbarActionSelected();
        // Discharge and Skip are hidden while the schedule view is filtered to a specific date.
        boolean hideOptionsBasedOnDateNav =
                (selectedAction == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) &&
                (scheduleDate != null) && dateFilterActive;

        if (settingsManager.getSignOffColorUdfId() != null) {
            // This reads selectedPatient, not the patient from getSelectedPatient.
            UdfInfo udfInfo = selectedPatient.getUdfInfoForKey(settingsManager.getSignOffColorUdfId());
            if (null != udfInfo) {
                String color = udfInfo.getTextUdfValue();
                // Only the black hex value counts as signed off. Any other value, or a missing
                // UDF, offers "Mark Sign Off".
                if (Constants.blackHexColor.equals(color)) {
                    menu.add(0, 53, 0, "Clear Sign Off");
                } else {
                    menu.add(0, 54, 0, "Mark Sign Off");
                }
            } else {
                menu.add(0, 54, 0, "Mark Sign Off");
            }
        }

        if (isOnline() && settingsManager.isEnableSchedulerMode() && settingsManager.isEnableTelehealthVideo()) {
           menu.add(0, 62, 0, "Create Telehealth Appt.");
        }

        menu.add(0, 22, 0, "+Charge");
        if (codeManager.getDischargeCodes() != null &&
            codeManager.getDischargeCodes().isEmpty() == false) {
            if (hideOptionsBasedOnDateNav == false) {
                if (isDischargeable(patient)) {
                    menu.add(0, 6, 0, "Discharge Patient");
                }
            }
        }

        if (UdfUtil.hasIndicatorPatientUdfs()) {
            menu.add(0, 10, 0, "Change Indicators");
        }

        if (settingsManager.isEnablePqri()) {
            boolean showCompleteMips = false;
            if (patient.getMipsInfo() != null) {
                Constants.MipStatusType status = patient.getMipsCurrentStatusForDisplay();
                showCompleteMips = (status == Constants.MipStatusType.eMipsPartial || status == Constants.MipStatusType.eMipsIncomplete);
            }

            if (showCompleteMips) {
                menu.add(0, 57, 0, "Complete MIPS");
            }
        }


        menu.add(0, 8, 0, "Capture Image");

        menu.add(0, 11, 0, "Capture Audio");

        if (settingsManager.isEnableColorFlags()) {
            if (hideOptionsBasedOnDateNav == false) {
                Date currentDate = new Date();
                String color = patient.getColorFlag();
                // Skip is offered to patients without charges today, or flagged with any color but purple, green or black
                boolean enableSkip = true;
                if (StringUtil.isEmpty(color)) {
                    // When a skip color code is configured, today's charges with that code rule
                    // out Skip. Otherwise today's charges of any code do.
                    if (!StringUtil.isEmpty(settingsManager.getSkipColorCode()) &&
                         (patient.hasChargesWithinDateRange(currentDate,currentDate, settingsManager.getSkipColorCode()) ||
                          patient.hasHistoricalChargesWithinDateRange(currentDate,currentDate, settingsManager.getSkipColorCode()))) {

                        enableSkip = false;
                    } else if (patient.hasChargesWithinDateRange(currentDate,currentDate, null) ||
                               patient.hasHistoricalChargesWithinDateRange(currentDate,currentDate, null)) {

                        enableSkip = false;
                    }
                } else if ("PURPLE".equalsIgnoreCase(color)
                        || "GREEN".equalsIgnoreCase(color)
                        || "BLACK".equalsIgnoreCase(color)) {
                    enableSkip = false;
                }

                if (enableSkip) {
                    menu.add(0, 21, 0, "Skip Patient");
                }
            }
        }

        menu.add(0, 29, 0, "Request Follow Up");
        if (isOnline()) {
            if (settingsManager.isEnableNewFollowUpDischarge() == false) {
                if (settingsManager.isEnableFollowupAppointment() == false) {
                    menu.add(0, 30, 0, "Show Follow Up Requests");
                }
            }

            // The charge scan runs only when online, right before the submittable check.
            patient.doChargeScan();
            if (patient.hasSubmittableCharges()) {
                // The submit item is hidden while any sync, dirty-data send or dirty-charge send
                // is running.
                if (loginHelper.isSynchronizing() == false) {
                    if (SyncEngine.isSendingDirtyData() == false) {
                        if (SyncEngine.isSendingDirtyCharges() == false) {
                            menu.add(0, 32, 0, "Submit Charges(s) for Pt");
                        }
                    }
                }
            }
        }

        if ("BLACK".equalsIgnoreCase(patient.getColorFlag()))
        {
            menu.add(0, 51, 0, "Clear Black Flag");
        }
    }

    public boolean hasAudio(List list) {
        for (Object item : list) {
            // Specialty attachments are skipped. Any other item must be an Attachment or the cast
            // throws.
            if (!(item instanceof SpecialtyAttachment)
                    && StringUtil.isSame(((Attachment) item).getFileSuffix(), Constants.DEFAULT_CAPTURE_AUDIO_FORMAT)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasImages(List list) {
        for (Object item : list) {
            if (!(item instanceof SpecialtyAttachment)) {
                Attachment attachment = (Attachment) item;
                // Either capture image format counts as an image.
                if (StringUtil.isSame(attachment.getFileSuffix(), Constants.DEFAULT_CAPTURE_IMAGE_FORMAT)
                        || StringUtil.isSame(attachment.getFileSuffix(), Constants.ALTERNATIVE_CAPTURE_IMAGE_FORMAT)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMultiPatient() {
        return ActivityDataManager.getPatientObjectsToDischarge() != null
                && !ActivityDataManager.getPatientObjectsToDischarge().isEmpty();
    }

    public boolean isVideoCallNow() {
        return videoCallNow;
    }

    public final void postDialysisButtonUpdate() {
        getHandler().post(new DialysisButtonUpdater(this));
    }

    public final void postScreenUpdate() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                PatientsScreen.updateScreen(PatientsScreen.this);
            }
        });
    }

    public void launchChargeGroupScreen() {
        if (currentPatientRequiresNewImage()) {
            // A nonzero pendingAction makes rejectIfBusy turn away other actions. Cancelling
            // resets it to 0, and confirming hands off to onForcedImageConfirmed.
            pendingAction = 2;
            codeManager.setCodeSearchMode(false);
            promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PatientsScreen.this.pendingAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PatientsScreen.onForcedImageConfirmed(PatientsScreen.this);
                }
            });
            return;
        }
        codeManager.setCodeSearchMode(false);
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.setClass(_this, ChargeGroupScreen.class);
        // Request code 45 is shared with the precert relaunch of ChargeGroupScreen.
        startActivityForResult(intent, 45);
    }

    public void launchPrecertChargeGroupScreen() {
        codeManager.setCodeSearchMode(false);
        ChargeGroupChargeSelected selected = chargeGroupScreen;
        // The open charge screen is closed and the same kind is reopened. If chargeGroupScreen is
        // null or another type, nothing is launched.
        if (selected instanceof ChargeGroupScreen) {
            selected.closeViewWithNoAnimation();
            chargeGroupScreen = null;
            Intent intent = new Intent("android.intent.action.EDIT", null);
            intent.setClass(_this, ChargeGroupScreen.class);
            // 65536 is Intent.FLAG_ACTIVITY_NO_ANIMATION, which matches the no-animation close of
            // the previous screen.
            intent.setFlags(65536);
            startActivityForResult(intent, 45);
        } else if (selected instanceof HistoricalChargeGroupScreen) {
            selected.closeViewWithNoAnimation();
            chargeGroupScreen = null;
            Intent intent = new Intent("android.intent.action.EDIT", null);
            intent.setClass(_this, HistoricalChargeGroupScreen.class);
            intent.setFlags(65536);
            startActivityForResult(intent, 84);
        }
    }

    public void launchVisitsScreen() {
        if (isOnline()) {
            new RefreshTask().execute();
        } else {
            displayInfo("Unable to connect to server at this time. Please try again shortly.");
        }
    }

    public void loadMipsForRemotePatientThread(final Patient patient) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network work runs on a plain thread, so the list refresh is posted to the
                // handler.
                PatientsScreen.this.patientHelper.getPatientMeasuresAndVisitsForDate(patient);
                PatientsScreen.this.asyncHidePleaseWait();
                PatientsScreen screen = PatientsScreen.this;
                screen.getHandler().post(new PatientsScreenRefreshRunnable(screen));
            }
        }).start();
    }

    public void loadNextOrPrevPatient(Patient prevSelected, ChargeGroupChargeSelected newChargeScreen) {
        // Selected and locked patient are set before the busy check, so they change even when the
        // load is rejected.
        this.setSelectedPatient(prevSelected);
        this.setLockedPatient(prevSelected);
        this.chargeGroupScreen = newChargeScreen;
        if (rejectIfBusy())
        {
            return;
        }

        Patient selection = getSelectedPatient();
        if (selection != null) {
            loadPatient(selection);
            patientManager.setCurrentPatient(selection);
            boolean searchResult = selection.isSearchResult();
            if (loadRemotePatient(selection)) {
                // chargeGroupScreen is the newChargeScreen argument, so it must not be null on
                // this path.
                chargeGroupScreen.showPleaseWait();
                // Keeps rejectIfBusy returning true until the sync prompt flow resets
                // pendingAction.
                pendingAction = 19;
                promptSyncPatient(searchResult, selection);
            } else {
                refreshSearchState(false);
                launchPrecertChargeGroupScreen();
            }
        }
    }

    public void loadPatient(Patient patient) {
        if (!patient.isFullyLoaded() && !patient.isSearchResult()) {
            PatientManager.loadPatient(patient);
        }
    }

    public void loadRemoteAttachment(Attachment attachment) {
        if (isOnline()) {
            SyncEngine.setSendAttachmentsNow(true);
            showProgressBar(Constants.PROGRESS_BAR_MAX_VALUE);
            patientHelper.getAttachment(attachment);
        } else {
            // Offline, the attachment send flag is cleared and any wait or progress UI is hidden
            // so it is not left showing.
            SyncEngine.setSendAttachmentsNow(false);
            hidePleaseWait();
            hideProgressBar();
            displayInfo("Could not load attachment from server at this time. Please try again later.");
        }
    }

    public boolean loadRemotePatient(Patient patient) {
        boolean searchResult = patient.isSearchResult();
        if (searchResult) {
            patient.setUpdateRemote(true);
            patient.setStagePatient(true);
            patient.setSearchResult(false);
            patient.setUpdateFromRemote(true);
            patient.setCacheChanged(true);
            patient.setFullyLoaded(false);
            // Under a date filter the patient is not staged and is removed after submit. The
            // return value is unchanged, because updateFromRemote was already set to true.
            if (dateFilterActive) {
                patient.setRemoveAfterSubmit(true);
                patient.setStagePatient(false);
                searchResult = false;
            }
            // Duplicates are looked up among the locked patients, which are returned right after
            // the lookup. A duplicate is neither added nor saved, but it still becomes the current
            // patient.
            Patient duplicate = PatientListUtil.patientDuplicate(patientManager.getLockedPatients(), patient);
            patientManager.returnLockedPatients();
            if (duplicate == null) {
                SaveUtil.addPatientToList(patient);
                SaveUtil.savePatient(patient);
            }
            patientManager.setCurrentPatient(patient);
        }
        // Any search result returns isOnline(), since updateFromRemote was just set. Other
        // patients return true only when online and already marked for update from remote.
        return isOnline() && (searchResult || patient.isUpdateFromRemote());
    }

    public final boolean rejectIfBusy() {
        // Any nonzero pendingAction counts as busy.
        if (pendingAction != 0) {
            super.showToast("Please wait");
            return true;
        }
        return false;
    }
}
