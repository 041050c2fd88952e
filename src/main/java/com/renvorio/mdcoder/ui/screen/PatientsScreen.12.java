package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import androidx.core.content.FileProvider;
import app.ui.handlers.PatientsScreenUpdateTask;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Measure;
import com.renvorio.mdcoder.dao.model.PqriTrigger;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

public class PatientsScreen extends GpsAwareScreen implements
        TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {
    public Vector visiblePatients = new Vector();
    public Vector filteredPatientVector = new Vector();
    public PatientHelper patientHelper = null;
    public SwipeListView listView;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public MDTVector allPatients;
    public MDTVector patients;
    public int pendingAction;
    public int lastErrorCode;
    public boolean loadingLocalCache;
    public int listState;
    public SynchronizedQueue syncQueue;
    public Patient selectedPatient;
    public Patient pendingPatient;
    public Case currentCase;
    public Visit currentVisit;
    public String filterText;
    public ThreadHelperUtil threadHelper;
    public BigVector allPatients2;
    public BigVector batchDischargeSelections;
    public boolean logoutInProgress;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;
    public Date scheduleDate;
    public boolean gcmRegistrationStarted;
    public List<Patient> pendingPatients;
    public List<Patient> admitPatients;
    public List<Patient> teamPatients;

    public static void completeWorkingPqriTriggers(final PatientsScreen patientsScreen) {
        patientsScreen.patientManager.getCurrentPatient();
        ArrayList workingPqriTriggers = AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers();
        if(workingPqriTriggers == null || workingPqriTriggers.size() <= 0) {
            return;
        }

        Patient patient = patientsScreen.patientManager.getCurrentPatient();
        List<PqriTrigger> remove = new ArrayList<PqriTrigger>();
        // Removals are collected and applied after each loop so the indexes being walked are not
        // shifted mid-iteration.
        for (int i = 0; i < workingPqriTriggers.size(); i++) {

            PqriTrigger pqriTrigger = (PqriTrigger) workingPqriTriggers.get(i);

            // A trigger loses every measure the current patient already has a charge for. It is
            // dropped once no measures remain, or if it had none to start with.
            if(pqriTrigger.getMeasures() != null && pqriTrigger.getMeasures().size() > 0) {

                List<Measure> removeMeasures = new ArrayList<Measure>();
                for(int j = 0; j < pqriTrigger.getMeasures().size(); j++) {
                    Measure measure = (Measure) pqriTrigger.getMeasures().get(j);
                    if(patient.hasChargeWithMeasure(measure.getNumber())) {
                        removeMeasures.add(measure);
                    }
                }

                if(removeMeasures.size() > 0) {
                    pqriTrigger.getMeasures().removeAll(removeMeasures);
                }

                if(pqriTrigger.getMeasures().size() == 0) {
                    remove.add(pqriTrigger);
                }

            }
            else {
                remove.add(pqriTrigger);
            }

        }

        if(remove.size() > 0) {
            workingPqriTriggers.removeAll(remove);
        }

        // PQRI processing runs again only while at least one trigger still has open measures.
        // Otherwise the user is told all measures are done.
        if(workingPqriTriggers.size() > 0) {
            ActivityDataManager.setOperatingMethod(12);
            ChargeEntryUtil.processPqri(patientsScreen, false);
        }
        else
            patientsScreen.asyncDisplayInfo("All measures have been completed for this patient.");
    }

    public static void logoutWithMessage(final PatientsScreen patientsScreen, String sMessage) {
        patientsScreen.logout(sMessage);
    }

    public static void addPatientWithFields(final PatientsScreen patientsScreen, Patient patient, Date date, String visitTypeCode, String cpt, String mod1, String serviceTypeCode, boolean videoVisit, String appointmentTime, boolean remindersSent, String value) {
        patientsScreen.saveDialysisVisit(patient, date, visitTypeCode, cpt, mod1, serviceTypeCode, videoVisit, appointmentTime, remindersSent, value);
    }

    public static String setFilterText(final PatientsScreen patientsScreen, String text) {
        patientsScreen.filterText = text;
        return text;
    }

    public static void addContextItems(final PatientsScreen patientsScreen, ContextMenu menu) {
        patientsScreen.addVisitTypeItems(menu);
    }

    public static void setSignOffText(final PatientsScreen patientsScreen, String text) {
        patientsScreen.startVideoMeeting(text);
    }

    public static void applyRefreshFlag(final PatientsScreen patientsScreen, boolean flag) {
        patientsScreen.setRefreshFlag(flag);
    }

    public static boolean isVisitOnDate(PatientsScreen patientsScreen, Patient patient, Date date) {
        return patientsScreen.hasDialysisVisitOn(patient, date);
    }

    public static void applyDate(PatientsScreen patientsScreen, Date date) {
        patientsScreen.setMonthLabel(date);
    }

    public static void handleViewAction(PatientsScreen patientsScreen, View view) {
        patientsScreen.attachContextMenu(view);
    }

    public static void populateContextMenu(PatientsScreen patientsScreen, ContextMenu menu) {
        patientsScreen.addFullVisitTypeItems(menu);
    }

    public static void onViewClicked(PatientsScreen patientsScreen, View view) {
        patientsScreen.attachVisitTypeMenu(view);
    }

    public final void admitIfPending() {
        if (admitPatients.isEmpty()) return;

        asyncAdmitPatients();
    }

    public final void resetToHospitalMode() {
        mipsFilterActive = false;
        closeSwipedItems();
        // The toolbar action is changed before icons, title, list and menu are refreshed so they
        // all reflect hospital mode. The date filter is cleared last.
        settingsManager.setPatientListToolbarActionSelected(AppConstants.EPatientListToolbarAction.kHospitalOptionSelected);
        updateToolbarIcons();
        refreshTitle();
        refreshListView();
        invalidateOptionsMenu();
        clearSyncDateState();
    }

    public final void startAudioCapture() {
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.setClass(_this, AudioCapture.class);
        intent.putExtra("Mode", AudioCapture.RECORD_MODE);
        startActivityForResult(intent, 177);
    }

    public final void showImageSourceDialog() {
        String[] choices = { "Camera", "Photo Gallery", "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Not cancelable, so the dialog closes only through one of the three choices. "Cancel"
        // also resets pendingAction to 0.
        builder.setTitle("Select Image Source").setCancelable(false);

        builder.setItems(choices, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case 0:
                        PatientsScreen.runCameraCapture(PatientsScreen.this);
                        break;
                    case 1:
                        PatientsScreen.refreshPatientList(PatientsScreen.this);
                        break;
                    case 2:
                        pendingAction = 0;
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public final boolean registerGcmTokenIfNeeded() {
        if (settingsManager.isUpdateServerGcmRegistrationId()
                && !StringUtil.isEmpty(settingsManager.getGcmRegistrationId()) && !gcmRegistrationStarted
                && !StringUtils.isEmpty(settingsManager.getChatterServerUrl())) {
            if (isOnline()) {
                // Set before any network call so the registration starts once per screen instance.
                // When offline the flag stays false and a later call can retry.
                gcmRegistrationStarted = true;
                String authorizationKey = AppSingleton.getInstance().getMessageServiceIntegration()
                        .getTheAuthorizationKey();
                // "INVALID_AUTHORIZATION" is treated the same as having no key.
                if (!StringUtil.isEmpty(authorizationKey) && !"INVALID_AUTHORIZATION".equals(authorizationKey)) {
                    sendGcmRegistrationToken();
                } else {
                    // no usable key yet: request one, the token is sent from the callback
                    AppSingleton.getInstance().getMessageServiceIntegration()
                            .getAuthorizationKey(settingsManager.getSettings().m_username,
                            settingsManager.getSettings().m_password, this);
                }
            }
            // True means the conditions for registration were met, not that a token was sent. This
            // includes the offline case, where nothing is started.
            return true;
        }
        return false;
    }

    public final void sendGcmRegistrationToken() {
        MessageServiceIntegration messageServiceIntegration = AppSingleton.getInstance().getMessageServiceIntegration();
        messageServiceIntegration.sendRegistrationToken(messageServiceIntegration.getTheAuthorizationKey(),
                settingsManager.getGcmRegistrationId(), this);
    }

    public final void startCameraCapture() {
        if (!permissionUtil.hasPermissionToAccessCamera(this)) {
            // Either missing permission leaves error code 14 and launches nothing.
            lastErrorCode = 14;
            return;
        }
        if (!permissionUtil.hasPermissionToReadExternalStorage(this)) {
            lastErrorCode = 14;
            return;
        }
        try {
            File imageFile = new File(SettingsManager.getTempCameraImagePath(this));
            // Any earlier image at the temp path is removed, so a file found there afterwards can
            // only come from this capture.
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // The authority is the package name plus ".provider" and must match the FileProvider
            // declared for the app, or getUriForFile throws.
            Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",
                    imageFile);
            // The camera app needs both grants to write the full-size image into the content URI
            // passed as "output".
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("output", imageUri);
            startActivityForResult(intent, 170);
        } catch (Exception e) {
            displayInfo("Unable to launch camera.");
        }
    }

    public final void populateOptionsMenu(ContextMenu menu) {

        // Clearing group 0 first keeps repeated calls from adding the same items twice.
        menu.removeGroup(0);

        menu.add(0, 2, 0, "Show Status");
        menu.add(0, 4, 0, "Sync Now");
        menu.add(0, 5, 0, "Logout");
        menu.add(0, 37, 0, "Change Password");
        menu.add(0, 38, 0, "Quit");

    }

    public void asyncSearch(boolean bResetList) {
        asyncSearch(bResetList, false);
    }

    public void asyncSearch(final boolean bResetList, final boolean bSelectActivityPatient) {
        // Runs on the handler's thread. Swiped rows are closed before the search rebuilds the
        // list, and the activity patient is selected only after it, so the selection lands in the
        // new list.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bResetList) {
                    listView.closeOpenedItems();
                }

                search();

                if (bSelectActivityPatient) {
                    selectActivityPatient();
                }
            }
        });
    }

    public final void openTableColumnVisibility() {
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.setClass(_this, TableColumnVisibleScreen.class);
        startActivityForResult(intent, 99);
    }

    public final void openPatientListFields(int mode) {
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.setClass(_this, PatientListFieldsScreen.class);
        intent.putExtra("Mode", mode);
        PatientListFieldsScreen dialog = new PatientListFieldsScreen(this, this, intent);
        dialog.show();
    }

    public final void openTeamsPicker() {
        refreshSearchState(false);
        // Nothing opens when the refreshed search leaves no team patients.
        if (teamPatients.isEmpty()) return;

        Udf teamUdf = UdfUtil.getTeamsPatientUdf();
        String authorizedEntityIds = settingsManager.getMultiLocationFilter();
        BigVector allTeamEntityIds = new BigVector();
        // With no saved multi-location filter, the starting set of team ids is empty.
        BigVector existingTeamEntityIds = StringUtils.isNotEmpty(authorizedEntityIds) ? UdfInfo.deserializeValues(authorizedEntityIds) : allTeamEntityIds;
        List entities = new ArrayList();
        entities.addAll(existingTeamEntityIds);
        MDTVector aListOfValues = new MDTVector();
        UdfUtil.parseUdfTeamsValues(teamUdf, aListOfValues, entities);
        // The picker's values are placed on ActivityDataManager, not in the intent.
        ActivityDataManager.setListOfValues(aListOfValues);
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.putExtra("label", "Teams");
        intent.putExtra("picklistType", 27);
        intent.putExtra("Mode", 8);
        intent.setClass(_this, SingleItemWithSearchPicker.class);
        startActivityForResult(intent, 271);
    }

    public final void pingGpsIfEnabled() {
        // Both coarse and fine location permissions are required. The last ping time is recorded
        // only when GPS initialises.
        if (!settingsManager.isEnableGpsSelectedLocations()) return;
        if (!permissionUtil.hasPermissionToAccessCoarseLocation(this)) return;
        if (!permissionUtil.hasPermissionToAccessFineLocation(this)) return;
        if (initializeGps()) {
            triggerGpsPing();
            SyncEngine.setLastGpsPing(new Date());
        }
    }

    public final void refreshOnHandler() {
        getHandler().post(new SchedulerButtonsUpdater(this));
    }

    public final void changePasswordAsync() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                askToChangePassword();
            }
        });
    }

    public final void logout(String message) {
        // Failures inside executeLogout are swallowed so the rest of the teardown always runs. The
        // worker and sync threads are stopped before the screen finishes.
        logoutInProgress = true;
        try {
            loginHelper.executeLogout();
        } catch (Exception e) {
            // the user is sent back to the login screen regardless
        }
        ThreadHelperUtil helper = threadHelper;
        if (helper != null) {
            helper.setKeepRunning(false);
        }
        if (syncEngine != null) {
            SyncEngine.stopThread();
        }
        finish();
        // The singleton drops its reference to this screen so nothing keeps using a finished
        // screen after logout.
        AppSingleton.getInstance().setPatientsScreen(null);
        Intent intent = new Intent("android.intent.action.VIEW", null);
        intent.setClass(_this, MDCoder.class);
        // "MessageToShow" is added only for a non-null message.
        if (message != null) {
            intent.putExtra("MessageToShow", message);
        }
        startActivity(intent);
    }

    public final void setSignOffColor(final String signOffColor) {

        String signoffColorUdfId = settingsManager.getSignOffColorUdfId();
        // Without a configured sign-off colour UDF id, this does nothing.
        if (signoffColorUdfId == null) return;

        Patient aPatient = getSelectedPatient();

        UdfInfo signOffColorUdfInfo = aPatient.getUdfInfoForKey(settingsManager.getSignOffColorUdfId());
        // A missing UDF entry is created and attached to the patient before the value is set.
        if (signOffColorUdfInfo == null) {
            signOffColorUdfInfo = aPatient.buildNewUdfInfo();
            if (signOffColorUdfInfo != null) {
                signOffColorUdfInfo.setUdfKey(settingsManager.getSignOffColorUdfId());
                aPatient.getUdfs().add(signOffColorUdfInfo);
                aPatient.setCacheChanged(true);
                aPatient.setUpdateRemote(true);
            }
        }


        if (signOffColorUdfInfo != null) {
            signOffColorUdfInfo.setTextUdfValue(signOffColor);
            aPatient.setCacheChanged(true);
            aPatient.setUpdateRemote(true);
        }

        // The patient is always saved locally. It is sent to the server only when online.
        SaveUtil.savePatient(aPatient);

        refreshListView();

        if(isOnline()) {
            patientHelper.saveOrUpdatePatient(aPatient);
        }
    }

    public final void showClonePicker() {
        AppConstants.EPatientListToolbarAction action = settingsManager.getPatientListToolbarActionSelected();
        boolean bScheduleMode = action == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected;

        // In schedule mode with an active date filter, the filtered date is reused. With the
        // subsequent-date setting, today is used. Otherwise the user picks a date.
        if (bScheduleMode && scheduleDate != null && dateFilterActive == true) {
            reloadInBackground(scheduleDate, false);
        } else if (settingsManager.isUseSubsequentDateOnClone()) {
            reloadInBackground(new Date(), true);
        } else {
            Date date = new Date();
            DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, date, new DatePickerPopWin.OnDatePickedListener() {
                @Override
                public void onDatePickCompleted(int year, int month, int day, String dateType) {
                    Calendar c = DataHelpers.createCalendar(Calendar.YEAR, year,
                            Calendar.MONTH, month);
                    c.set(Calendar.DAY_OF_MONTH, day);
                    Date chosenDate = new Date(c.getTimeInMillis());
                    applyDateFilter(PatientsScreen.this, chosenDate, false);
                }

                @Override
                public void onDatePickClear() {
                }

                @Override
                public void onDatePickFreeForm() {
                }
            });
            // Clear and free-form are hidden, which is why their callbacks are empty.
            pickerPopWin.hideClearButton(true);
            pickerPopWin.hideFreeFormButton(true);
            pickerPopWin.showPopWin(this);
        }
    }

    public final void showSortSaveError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_this);
        builder.setTitle("Error!").setMessage("Failed to save sort configuration to the server.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    public final void setDateForMode(int mode) {
        SimpleDateFormat currentYearFormatter = new SimpleDateFormat("yyyy");
        Date currentYear = new Date();
        Integer formattedCurrentYear = Integer.valueOf(currentYearFormatter.format(currentYear));
        Integer previousYear = formattedCurrentYear.intValue() - 1;
        // mode 60 uses the last day of the previous year
        if (mode == 60) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            String dateString = "12/31/" + previousYear.toString();
            try {
                Date endOfYear = formatter.parse(dateString);
                setReportDate(endOfYear);
            } catch (Exception e) {
                return;
            }
        } else {
            setReportDate(currentYear);
        }

    }


    public final void showScheduleOnLogin() {
        // Acts only when the setting is on, scheduler mode is enabled, and the value differs from
        // the one recorded last time.
        if (!settingsManager.isShowSchedulerOnLogin()
                || !settingsManager.isEnableSchedulerMode()
                || settingsManager.isShowSchedulerOnLogin() == settingsManager.isPrevShowSchedulerOnLogin()) {
            return;
        }

        // Recording the new value before posting means the update fires once per change of the
        // setting.
        settingsManager.setPrevShowSchedulerOnLogin(settingsManager.isShowSchedulerOnLogin());
        getHandler().post(new PatientsScreenUpdateTask(this));
    }

    public final void selectActivityPatient() {

        Patient activityPatient = ActivityDataManager.getSelectedPatient();
        setSelectedPatient(activityPatient);

        scrollToSelectedPatient();
    }

    public final void closeSwipedItems() {
        // Pending patients are cleared along with the swiped rows.
        pendingPatients.clear();
        listView.closeOpenedItems();
    }

    public final void clearSyncDateState() {
        // Does nothing unless a date filter is active. Afterwards no sync date, locked patient,
        // visible patients or search text remain, and the list is rebuilt from a fresh search.
        if (dateFilterActive == true) {
            dateFilterActive = false;
            scheduleDate = null;
            settingsManager.setUseSyncDate(null);
            setLockedPatient((Patient) null);

            // visiblePatients is cleared under its own monitor.
            synchronized (visiblePatients) {
                if (!visiblePatients.isEmpty()) {
                    visiblePatients.removeAllElements();
                }
            }

            filteredPatientVector.removeAllElements();
            searchEditText.setText("");
            search();
        }
    }

    /**
     * True only when a visit on the same day as date has a video conference room and an
     * appointment time, and date falls inside that visit's window. Visits without a room or time
     * are skipped rather than failing.
     */
    public final boolean hasVideoVisitAt(Patient patient, Date date) {
        if (patient.getCases() != null && !patient.getCases().isEmpty()) {
            Iterator<Case> caseIterator = ((Iterable<Case>) patient.getCases()).iterator();
            while (caseIterator.hasNext()) {
                Case kase = caseIterator.next();
                if (kase.getVisits() == null || kase.getVisits().isEmpty()) continue;
                Iterator<Visit> visitIterator = ((Iterable<Visit>) kase.getVisits()).iterator();
                while (visitIterator.hasNext()) {
                    Visit visit = visitIterator.next();
                    if (!DateUtil.isDateSameOtherDate(date, visit.getAppointmentDate()))
                        continue;
                    if (StringUtil.isEmpty(visit.getVideoConferenceRoom()))
                        continue;
                    String visitDateString = DateUtil.convertToString(visit.getAppointmentDate(), "MM-dd-yyyy");
                    if (StringUtils.isEmpty(visit.getAppointmentTime()))
                        continue;
                    // the visit window opens five minutes early and closes five minutes after its scheduled end
                    Date visitStart = DateUtil.addSeconds(DateUtil.convertToDate(String.format("%s %s", visitDateString, visit.getAppointmentTime()), "MM-dd-yyyy hh:mm a"), -5 * 60);
                    Integer duration = Integer.valueOf(visit.getAppointmentDuration());
                    Date visitEnd = DateUtil.addSeconds(visitStart, 60 * (duration + 5));
                    if ((date.compareTo(visitStart) >= 0)
                            && (date.compareTo(visitEnd) <= 0))
                        return true;
                }
            }
        }
        return false;
    }

    public final boolean checkGooglePlayServices() {
        // A Build.PRODUCT of "sdk" is reported as unsupported without querying Play Services.
        if("sdk".equals(Build.PRODUCT)) {
            return false;
        }

        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // A recoverable error also returns false. Only non-recoverable ones are logged.
        if (statusCode != ConnectionResult.SUCCESS) {

            if (!GooglePlayServicesUtil.isUserRecoverableError(statusCode)) {
                Log.info("This device is not supported.");
            }

            return false;
        }

        return true;
    }

    /**
     * Only the selected patient is examined, although the collections used are batch-shaped. In
     * discharge-only mode a dischargeable patient goes to the discharge screen and any other is
     * queued for deletion. Otherwise it is deleted.
     */
    public final void removeSelectedPatients() {
        // Starts true and is cleared only once the selected patient is taken, so a patient with
        // pending attachments leads to the "No Patient(s) Removed" path.
        boolean skippedForAttachments = true;
        boolean dischargePatient = false;
        allPatients2.clear();
        batchDischargeSelections.clear();
        BigVector visitPatients = new BigVector();
        boolean dischargeOnly = settingsManager.isEnableDischargeOnly();
        boolean isOnline = isOnline();
        Patient selected = getSelectedPatient();
        if (!selected.hasPendingAttachments()) {
            skippedForAttachments = false;
            allPatients2.add(selected);
            if (dischargeOnly) {
                if (isDischargeable(selected)) {
                    batchDischargeSelections.add(selected);

                    // A patient headed for discharge is loaded in full first if only a partial
                    // copy is held.
                    if (!selected.isFullyLoaded()) {
                        loadPatient(selected);
                    }
                    dischargePatient = true;
                } else {
                    visitPatients.add(selected);
                }
            }
        }

        if (allPatients2.isEmpty()) {
            search();

            allPatients2.clear();
            batchDischargeSelections.clear();
            showToast("No Patient(s) Removed");
            if (skippedForAttachments) {
                displayInfo("Some patients were not removed due attachments pending upload.");
            }
            return;
        }

        if (!dischargePatient) {
            // Offline, the patient is dropped from allPatients at once under its lock. Online,
            // removal is left to patientHelper and the working lists are not cleared here.
            if (!isOnline) {
                synchronized (allPatients) {
                    for (int i = 0; i < allPatients2.size(); i++) {
                        allPatients.removeElement(allPatients2.get(i));
                    }
                }
            }
            patientManager.queueDeletePatients(allPatients2);


            if (isOnline) {
                patientHelper.removePatients(allPatients2);
            } else {
                setSelectedPatient(null);
                setLockedPatient((Patient) null);

                search();
                showToast("Patient(s) Removed");
                allPatients2.clear();
                batchDischargeSelections.clear();
            }


        } else {
            // In discharge-only mode, patients that cannot be discharged are still queued for
            // deletion before the discharge screen opens.
            if (!visitPatients.isEmpty()) {
                patientManager.queueDeletePatients(visitPatients);
            }
            ActivityDataManager.setPatientObjectsToDischarge(batchDischargeSelections);
            codeManager.setCodeSearchMode(false);

            Intent intent = new Intent("android.intent.action.EDIT", null);
            intent.setClass(_this, DischargeScreen.class);
            startActivityForResult(intent, 133);
        }

        if (skippedForAttachments) {
            displayInfo("Some patients were not removed due attachments pending upload.");
        }
    }

}
