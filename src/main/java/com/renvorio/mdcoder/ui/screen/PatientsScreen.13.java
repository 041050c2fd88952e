package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import app.ui.handlers.DialysisVisitsOpener;
import app.ui.handlers.PatientsAskChargeClickListener;
import app.ui.handlers.PatientsContextMenuListener2;
import app.ui.handlers.PatientsRefreshClickListener;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.ConfigSetting;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

/**
 * Patient list screen. It also receives results from the two-button action sheet, the single-item
 * picker and the message web service callbacks.
 */
public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

    public TextView calendarDateText;
    public Date endDate;
    public String caseType;
    public String filterText;
    public SwipeListView listView;
    public Vector visiblePatients = new Vector();
    public Vector filteredPatientVector = new Vector();
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public ArrayList<Integer> sectionPositions;
    public boolean dateFilterEnabled;
    public int pendingAction = 0;
    public Patient pendingPatient;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;
    public Date scheduleDate;
    public AlertDialog activeDialog;

    // Static entry points used by listeners and runnables
    public static void populateMenuFor(PatientsScreen screen, ContextMenu menu, String first, String second) {
        screen.populateMenu(menu, first, second);
    }

    /**
     * Both sort levels are saved together as one config setting. When offline nothing is saved and
     * an error is shown.
     */
    public final void saveSortConfig() {
        boolean isOnline = isOnline();
        if (isOnline) {
            BigVector settings = new BigVector();
            ConfigSetting setting = new ConfigSetting();
            setting.setSettingKey("PATIENT_LIST_SORT_CONFIG");
            setting.add("Sort1Type", settingsManager.getSettings().sortFieldName);
            setting.add("Sort1Asc", settingsManager.getSettings().isAscending);

            setting.add("Sort2Type", settingsManager.getSettings().sortFieldName2);
            setting.add("Sort2Asc", settingsManager.getSettings().isAscending2);

            settings.add(setting);
            patientHelper.saveOrUpdateConfigSettings(settings);
        } else {
            showSortSaveError();
        }
    }

    /**
     * When asking is enabled and there are unsent charges, the user is prompted. Otherwise a sync
     * starts directly, and asyncChangeMultiLocation runs only on that no-prompt path.
     */
    public void submitChargesNow(boolean actualScreen, boolean saveForm) {
        long newChargesCount = PatientManager.getNewChargesCount();
        if (settingsManager.isAskToSubmitCharges() && newChargesCount > 0) {
            // An already-showing dialog is shown again instead of stacking a second prompt.
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.show();
            } else {
                asyncSubmitChargesNowDialog(actualScreen, saveForm);
            }
        } else {
            if (saveForm) {
                startTheSyncEngine();
            } else {
                if (actualScreen) {
                    if (actualScreen) {
                        boolean isConnected = isOnline();
                        boolean serverError = loginHelper.isServerError();
                        // An immediate check is requested only when logged in, online and without
                        // a server error. Any other state forces a relogin.
                        if (!serverError && isConnected && loginHelper.isLoggedIn()) {
                            SyncEngine.setCheckNow(true);
                        } else {
                            SyncEngine.setRelogin(true);
                        }
                    }
                }
            }
            asyncChangeMultiLocation();
        }
    }

    public static void attachMenuFor(PatientsScreen screen, View view) {
        screen.attachMenu(view);
    }

    /**
     * Uses the owner physician as display name. The defaults are set globally on JitsiMeet before
     * launch, so the welcome page stays disabled for later launches too.
     */
    public final void startVideoMeeting(String roomName) {
        URL serverURL;
        try {
            serverURL = new URL("https://meet.video.example");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // The URL is a constant, so a parse failure is a programming error and is rethrown
            // unchecked.
            throw new RuntimeException("Invalid server URL!");
        }

        JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
        userInfo.setDisplayName(settingsManager.getOwnerPhysician());

        JitsiMeetConferenceOptions defaultOptions = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setWelcomePageEnabled(false)
                .build();
        JitsiMeet.setDefaultConferenceOptions(defaultOptions);

        JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
                .setServerURL(serverURL)
                .setRoom(roomName)
                .setUserInfo((userInfo))
                .build();

        JitsiMeetActivity.launch(this, options);
    }

    public static void selectDateFor(PatientsScreen screen, Date date, boolean flag) {
        screen.selectDate(date, flag);
    }

    /**
     * A new listener is built on each call, so the menu items are rebuilt every time it opens.
     */
    public final void attachContextMenu(final View view) {
        View.OnCreateContextMenuListener createFreshMenu = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PatientsScreen.addContextMenuItems(PatientsScreen.this, menu);
            }
        };

        getHandler().post(new ContextMenuOpener(this, view, createFreshMenu));
    }

    /**
     * If no skip color code is configured, discharge only flags the patient PURPLE and saves it.
     * It is pushed immediately when online; offline it is only saved locally with its update flags
     * set. Otherwise the discharge screen opens with an empty discharge list under request code
     * 173.
     */
    public final void dischargePatient() {

        Patient patient = getSelectedPatient();
        if (patient != null) {
            String colorSetting = settingsManager.getSkipColorCode();
            if (StringUtil.isEmpty(colorSetting)) {
                patient.setColorFlag("PURPLE");
                patient.setCacheChanged(true);
                patient.setUpdateRemote(true);
                SaveUtil.savePatient(patient);
                boolean isOnline = isOnline();
                if (isOnline) {
                    MDTVector toBeSynched = new MDTVector();
                    toBeSynched.add(patient);
                    syncEngine.synchronizeDirtyObjects(toBeSynched, false, true, patientHelper.getActualScreen(), true, this, true, false);
                }
            } else {
                patientManager.setCurrentPatient(patient);
                ActivityDataManager.setPatientObjectsToDischarge(new BigVector());
                codeManager.setCodeSearchMode(false);
                Intent intent = new Intent(android.content.Intent.ACTION_EDIT, null);
                intent.setClass(_this, DischargeScreen.class);
                startActivityForResult(intent, 173);
            }

        }
    }

    /**
     * The boolean after the patient is ignored; only promptSyncNow is passed on.
     */
    public static void confirmPatientRemovalFor(PatientsScreen screen, Patient patient, boolean unusedFlag, boolean promptSyncNow) {
        screen.confirmPatientRemoval(patient, promptSyncNow);
    }

    public static void syncDirtyPatientFor(PatientsScreen screen, Patient patient) {
        screen.syncDirtyPatient(patient);
    }

    public final void syncDirtyPatient(Patient patient) {
        MDTVector toBeSynched = new MDTVector();
        toBeSynched.add(patient);
        syncEngine.synchronizeDirtyObjects(toBeSynched, true, true, patientHelper.getActualScreen(), true, this);
    }

    /**
     * Without call permission only pending action 16 is recorded and no call is placed.
     * ACTION_CALL needs that permission at runtime, hence the SecurityException catch.
     */
    public final void callSupport() {
        int SDK_INT = Build.VERSION.SDK_INT;
        boolean readPhoneStates = permissionUtil.hasPermissionToMakeCalls(this);
        if (!readPhoneStates) {
            pendingAction = 16;
        } else {
            try {
                PackageManager pm = getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    String phoneNumber = "18005550199";
                    intent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
                }
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
            } catch (SecurityException ex) {
                Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void refreshPatients() {

        new SaveVisitsTask().execute();
    }

    public static Patient patientAtFor(PatientsScreen screen, int index) {
        return screen.patientAt(index);
    }

    /**
     * Either feature flag makes every patient dischargeable. Otherwise the case for today is used,
     * falling back to the most recent case, and discharge is allowed when there is no case or it
     * has no hospitalization-to date.
     */
    public final boolean isDischargeable(Patient patient) {
        if(settingsManager.isEnableNewFollowUpDischarge()){
            return true;
        }else if(settingsManager.isEnableDialysisFeatures()){
            return true;
        }
        Case patientCase = PatientUtil.getCaseUsingDos(patient, new Date(), null, settingsManager.getDialysisCaseType());
        if(patientCase == null){
            patientCase = patient.getMostRecentCase();
        }
        return (patientCase == null || patientCase.getHospitalizationTo() == null);
    }

    /**
     * Does nothing while busy. A search-result patient is offered the sync-list prompt, and
     * pending action 3 is set before that prompt.
     */
    public final void openSelectedPatient2() {
        boolean busy = rejectIfBusy();
        if (!busy) {
            Patient patient = getSelectedPatient();
            if (patient != null) {
                loadPatient(patient);
                patientManager.setCurrentPatient(patient);
                boolean udateRemote = patient.isSearchResult();
                boolean searchRemote = loadRemotePatient(patient);
                if (searchRemote) {
                    showPleaseWait();
                    pendingAction = 3;
                    promptSyncPatient(udateRemote, patient);
                } else {
                    refreshSearchState(false);
                    addProcedure();
                }
            }
        }
    }

    public final void chooseRenderingProvider(final String atype) {
        caseType = atype;
        // The null check here is only on settingsManager's setting; atype must be non-null when
        // the AKI copy setting is enabled. This AKI path leaves filterText as it was.
        if (settingsManager.isEnableAKICopyOwnerToRender() && caseType.equalsIgnoreCase("AKI")) {
            attachDatePickerDialog();
            return;
        }
        if (settingsManager.isEnableDialysisVisitProviderChange()) {
            Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.putExtra("label", "Randering Provider");
            intent.putExtra("picklistType", 9);
            intent.putExtra("Mode", 8);
            intent.setClass(_this, SingleItemWithSearchPicker.class);
            // Request code 275 identifies the provider picker result.
            startActivityForResult(intent, 275);
        } else {
            filterText = settingsManager.getOwnerPhysician();
            attachDatePickerDialog();
        }
    }

    /**
     * The online count is reset and relogin flagged before the selection is cleared and the list
     * reloaded.
     */
    public static void resetSession(PatientsScreen screen) {
        screen.hideMenu();
        AppSingleton.getInstance().setOnlineCount(0);
        SyncEngine.setRelogin(true);
        screen.setSelectedPatient(null);
        screen.asyncRefreshListViewData();
    }

    public final void showDatePicker(boolean toggleCalender) {
        DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, new Date(), new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                Calendar calendar = DataHelpers.createCalendar(1, year, 2, month);

                // The day is applied after the calendar is built from year and month.
                calendar.set(Calendar.DAY_OF_MONTH, day);
                Date selectedDate = new Date(calendar.getTimeInMillis());
                PatientsScreen.navigateToDate(PatientsScreen.this, selectedDate);
            }

            @Override
            public void onDatePickFreeForm() {
                // Free-form entry only sets the refresh flag; no date is navigated to.
                PatientsScreen.applyRefreshFlag(PatientsScreen.this, true);
            }

            @Override
            public void onDatePickClear() {

            }
        });
        pickerPopWin.hideClearButton(true);
        if (toggleCalender) {
            pickerPopWin.toggleCalendar();
        }
        pickerPopWin.showPopWin(this);
    }

    /**
     * Posting lets this be called from a background callback; the text is set on the handler's
     * thread.
     */
    public final void showAlert(final String message) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                PatientsScreen.setSignOffText(PatientsScreen.this, message);
            }
        });
    }

    /**
     * The current patient is selected first so the YES/NO listeners act on it. The dialog cannot
     * be dismissed without choosing.
     */
    public static void askAddImage(final PatientsScreen screen) {
        Patient patient = screen.patientManager.getCurrentPatient();
        screen.setSelectedPatient(patient);
        AlertDialog.Builder builder = new AlertDialog.Builder(screen._this);
        builder.setMessage("Do you want to add an image to the newly created patient?")
                .setTitle("Add an image?")
                .setCancelable(false)
                .setPositiveButton("YES", new PatientsRefreshClickListener(screen))
                .setNegativeButton("NO", new PatientsAskChargeClickListener(screen))
                .show();
    }

    public final void attachOptionsMenu(final View view) {
        ContextMenuCreator createContextMenu = new ContextMenuCreator(this);
        getHandler().post(new ContextMenuOpener(this, view, createContextMenu));
    }

    /**
     * Asks user if they want to add the patient to the synchronization list
     */
    public final void promptSyncPatient(boolean udateRemote, final Patient patient) {
        // Remove-after-submit patients under an active date filter are fetched with the schedule
        // date and skip the prompt entirely.
        if (patient.isRemoveAfterSubmit() && dateFilterActive) {
            patientHelper.getPatientByKeyWithSyncDate(patient.getPatientId(), scheduleDate);
            return;
        }
        if (udateRemote) {
            String sMsg = "Do you want to add the patient to your synchronization list?";
            AlertDialog.Builder builder = new AlertDialog.Builder(_this);
            builder.setCancelable(false);
            builder.setMessage(sMsg)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            patientHelper.getPatientByKeyAndStage(patient.getPatientId());
                            // The search stays open when the keep-search setting is on or no
                            // search is active. Otherwise it is closed.
                            if (settingsManager.isKeepPatientSearchAfterAction() || !searchActive) {
                            } else {
                                refreshSearchState(false);
                            }
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining clears the stage flag and saves the patient before
                            // fetching, so it is not treated as staged afterwards.
                            if (patient.isStagePatient()) {
                                patient.setStagePatient(false);
                                SaveUtil.savePatient(patient);
                            }
                            patientHelper.getPatientByKey(patient.getPatientId());
                            if (settingsManager.isKeepPatientSearchAfterAction() || !searchActive) {
                            } else {
                                refreshSearchState(false);
                            }
                        }
                    }).show();
        } else {
            patientHelper.getPatientByKey(patient.getPatientId());
        }
    }

    public final void scheduleRefresh() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                PatientsScreen.refreshSwipeList(PatientsScreen.this);
            }
        });
    }

    public static void setupSwipeList(final PatientsScreen screen) {
        screen.registerMenuListener(screen.listView, new PatientsContextMenuListener2(screen));
    }

    /**
     * Any failure fetching the visits is swallowed. The wait indicator is hidden on every path
     * before the visit list is checked.
     */
    public static void loadVisits(PatientsScreen screen) {
        screen.asyncShowPleaseWait("Retrieving Visits....");
        Patient patient = screen.patientManager.getCurrentPatient();
        try {
            screen.patientHelper.getDialysisVisitsForPatientForCurrentMonth(patient.getPatientId());
        } catch (Exception e) {

        }
        screen.asyncHidePleaseWait();
        if (screen.patientHelper.getDialysisVisits().size() == 0) {
            screen.asyncDisplayInfo("Patient has NO visits.");
        } else {
            // Opening is posted to the handler, so it runs on the handler's thread, not the
            // caller's.
            screen.getHandler().post(new DialysisVisitsOpener(screen));
        }
    }

    /**
     * Group 0 is removed first so rebuilding the menu does not duplicate items. IDs 42, 43 and 50
     * match the full visit-type menu, so both share handlers.
     */
    public final void addVisitTypeItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, 42, 0, "HD - Limited");
        menu.add(0, 43, 0, "HD - Comprehensive");
        menu.add(0, 56, 0, "PD");
        menu.add(0, 50, 0, "AKI");

    }

    public final void attachDatePickerDialog() {
        DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, new Date(), new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                Calendar calendar = DataHelpers.createCalendar(1, year, 2, month);

                calendar.set(Calendar.DAY_OF_MONTH, day);
                // The picked date becomes endDate before the refresh that uses it. Clear and
                // free-form are hidden, so their callbacks are empty.
                endDate = new Date(calendar.getTimeInMillis());
                refreshPatients();
            }

            @Override
            public void onDatePickClear() {

            }

            @Override
            public void onDatePickFreeForm() {

            }
        });
        pickerPopWin.hideClearButton(true);
        pickerPopWin.hideFreeFormButton(true);
        pickerPopWin.showPopWin(this);
    }

    /**
     * The just-added flag is cleared first, so the patient is consumed once. It is appended only
     * while a date filter with a schedule date is active.
     */
    public final void addNewlyAddedPatient() {
        if (ActivityDataManager.isPatientJustAdded()) {
            ActivityDataManager.setPatientJustAdded(false);
            if (dateFilterActive && scheduleDate != null) {
                Patient newlyAddedPatient = ActivityDataManager.getPatientToFocus();
                filteredPatientVector.add(newlyAddedPatient);
            }
        }
    }

    public final void attachVisitTypeMenu(final View view) {
        View.OnCreateContextMenuListener createFreshMenu = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PatientsScreen.buildContextMenu(PatientsScreen.this, menu);
            }
        };

        getHandler().post(new ContextMenuOpener(this, view, createFreshMenu));
    }

    public final void setMonthLabel(Date date) {
        String formatDate = "MMMM yyyy";
        String monthDateText = DateUtil.convertDateToString(formatDate, date);
        calendarDateText.setText(monthDateText);
    }

    /**
     * Holds at most one lock: the previous patient is released before the new one is locked.
     * Search results are never locked, and passing null only releases.
     */
    public final void setLockedPatient(Patient patient) {
        if (pendingPatient != null) {
            if (!pendingPatient.isSearchResult()) {
                pendingPatient.setLockedInUse(false);
            }
        }
        pendingPatient = patient;
        if (pendingPatient != null) {
            if (!pendingPatient.isSearchResult()) {
                pendingPatient.setLockedInUse(true);
            }
        }
    }

    public final void addSupportItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, 7, 0, "Support Site");
        menu.add(0, 47, 0, "Schedule a Demo");
        menu.add(0, 9, 0, "Send Us an Email");
        PackageManager pm = getPackageManager();
        // The call option is listed only on devices with telephony.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            menu.add(0, 20, 0, "Give Us a Call");
        }
    }

    public final void addFilterItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, 48, 0, "Location Filter");
        menu.add(0, 49, 0, "Provider Filter");
        if (UdfUtil.hasTeamsPatientUdf()) {
            menu.add(0, 55, 0, "Teams Filter");
        }
        if (settingsManager.isEnablePullPatientsByDate()) {
            menu.add(0, 35, 0, "Show Sync List for Date");
            if (dateFilterActive) {
                menu.add(0, 36, 0, "Clear Sync List for Date");
            }
        }
        menu.add(0, 13, 0, "Modify Sort 1 (" + settingsManager.getSettings().sortFieldName + ")");
        // The label names the order the toggle switches to, so it reads "Descending" while Sort 1
        // is currently ascending. Sort 2 below follows the same rule.
        menu.add(0, 27, 0, ("Sort 1: " + (settingsManager.getSettings().isAscending ? "Descending" : "Ascending")));
        menu.add(0, 33, 0, "Modify Sort 2 (" + settingsManager.getSettings().sortFieldName2 + ")");
        menu.add(0, 34, 0, ("Sort 2: " + (!settingsManager.getSettings().isAscending2 ? "Ascending" : "Descending")));
        String filterName1 = settingsManager.getSettings().filterFieldName1;
        boolean filter1Empty = StringUtil.isEmpty(filterName1);
        menu.add(0, 14, 0, (filter1Empty ? "Add Filter 1" : ("Modify Filter 1 (" + filterName1 + ")")));
        if (!filter1Empty) {
            // Service group filters store keys, so they are shown as description text in the
            // label.
            String filterValue1 = settingsManager.getSettings().filterValue1;
            menu.add(0, 16, 0, "Remove Filter 1 ("
                    + (settingsManager.getSettings().filterFieldName1.equals(getResources().getString(com.renvorio.mdcoder.R.string.FIELD_SERVICE_GROUP))
                    ? PicklistUtil.convertServiceGroupKeysToDescText(AppSingleton.getInstance().getPicklistManager().getServiceGroups(), filterValue1)
                    : filterValue1)
                    + ")");
        }
        String filterName2 = settingsManager.getSettings().filterFieldName2;
        boolean filter2Empty = StringUtil.isEmpty(filterName2);
        menu.add(0, 15, 0, (filter2Empty ? "Add Filter 2" : ("Modify Filter 2 (" + filterName2 + ")")));
        if (!filter2Empty) {
            String filterValue2 = settingsManager.getSettings().filterValue2;
            menu.add(0, 17, 0, "Remove Filter 2 ("
                    + (settingsManager.getSettings().filterFieldName2.equals(getResources().getString(com.renvorio.mdcoder.R.string.FIELD_SERVICE_GROUP))
                    ? PicklistUtil.convertServiceGroupKeysToDescText(AppSingleton.getInstance().getPicklistManager().getServiceGroups(), filterValue2)
                    : filterValue2)
                    + ")");
        }
        if (settingsManager.getChargeFilterApplied()) {
            menu.add(0, 18, 0, "Modify Charge Filter");
            menu.add(0, 19, 0, "Remove Charge Filter");
        } else {
            menu.add(0, 18, 0, "Add Charge Filter");
        }

        // "Clear All Filters" appears only when at least one filter of any kind is active.
        if (!filter1Empty || !filter2Empty || settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByProvider() || settingsManager.getChargeFilterApplied()) {
            menu.add(0, 52, 0, "Clear All Filters");
        }

    }

    public final void addFullVisitTypeItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, 42, 0, "HD - Limited");
        menu.add(0, 43, 0, "HD - Comprehensive");
        menu.add(0, 44, 0, "HD - Transient");
        menu.add(0, 45, 0, "PD - Comprehensive");
        menu.add(0, 46, 0, "PD - Training");
        menu.add(0, 50, 0, "AKI");
    }

    /**
     * The order matters: the date is stored and persisted first, the locked patient is released,
     * and both lists are emptied before search() and the fetch. This way no stale rows remain
     * while the fetch runs.
     */
    public final void searchBySyncDate(Date syncDate) {
        scheduleDate = syncDate;
        settingsManager.setUseSyncDate(scheduleDate);
        dateFilterActive = true;
        setLockedPatient(null);
        // Locking the vector makes the emptiness check and the clear one step for other code that
        // synchronizes on visiblePatients.
        synchronized (visiblePatients) {
            if (!visiblePatients.isEmpty()) {
                visiblePatients.removeAllElements();
            }
        }
        filteredPatientVector.removeAllElements();
        search();
        String message;
        if (!mipsFilterActive) {
            message = "Retrieving Patients for " + DateUtil.convertToString(scheduleDate, "M/d/yy");
        } else {
            message = "Retrieving MIPS Patients";
        }
        showPleaseWait(message);
        // With the MIPS filter on, MIPS patients are fetched instead of the date list, though the
        // sync date is still stored and the date filter is marked active.
        if (mipsFilterActive) {
            patientHelper.getMIPSPatients(syncDate);
        } else {
            patientHelper.getPatientsByDate(syncDate);
        }
    }
}
