package com.renvorio.mdcoder.ui.screen;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.ui.handlers.PatientsCacheLoaderThread;
import app.ui.handlers.PatientSearchThread;
import app.ui.handlers.PatientsRatingCallback;
import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdchatter.inbox.InboxActivity;
import com.renvorio.mdcoder.BuildConfig;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.rating.AppRating;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BusyDialog;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.Log;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import io.fabric.sdk.android.Fabric;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Shows the patients list.
 */
public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {
    public String gcmToken;
    public int listState;
    public PatientHelper patientHelper = null;
    public ThreadHelperUtil threadHelper;
    public SynchronizedQueue syncQueue;
    public SwipeListView listView;

    public EditText searchEditText = null;
    public Button actionButton, filterButton = null;
    public TextView emptyStateText, calendarDateText, calendarTodayText;
    public RelativeLayout emptyLayout;
    public ImageView hospitalCategoryIcon, rightImage;
    public ImageView photoImage;

    public boolean loadingLocalCache;
    public Patient selectedPatient;
    public List<Patient> pendingPatients;

    public int currentMode = 1;
    public boolean logoutInProgress;
    public int lastErrorCode;

    public boolean mipsFilterActive;
    public boolean filterByDate;
    public int pendingAction;
    public int lastRequestCode;
    public Date scheduleDate;
    public String scheduledDate;
    public SegmentedRadioGroup filterRadioGroup;
    public RadioButton dialysisFilterRadio, allRadio, allFilterRadio;
    public MaterialCalendarView calendarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Initialize Crashlytics Below 
        try {
            // Fabric is set up only once and only when the build enables crash reporting. Any
            // failure here is swallowed so crash-report setup never stops the screen from opening.
            if (Crashlytics.getInstance() == null && BuildConfig.enableCrashlytics) {
                Fabric.with(this, new Crashlytics());
            }

            //Login User
            Crashlytics.getInstance();
            Crashlytics.setUserName(AppSingleton.getInstance().getSettingsManager().getSettings().m_username);

        } catch (Exception ignored) {
        }

        filterByDate = false;
        mipsFilterActive = false;
        scheduledDate = null;
        setTitle(settingsManager.isEnableSchedulerMode() ? "Hospital" : "Patients");

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.patients_list_activity, null);

        // The singleton reference is set before the sync engine and helper setup, which receive
        // this screen as well.
        AppSingleton.getInstance().setPatientsScreen(this);

        if (AppSingleton.getMdcoder() != null) {
            AppSingleton.setMdcoder(null);
        }

        // Order matters: a screen that cannot log in gets state 2 even when offline, and state 3
        // is used only when login is possible but there is no connection.
        if (!settingsManager.isAbleToLoginIn()) {
            listState = 2;
        } else if (!isOnline()) {
            listState = 3;
        } else {
            listState = 0;
        }

        patientHelper = new PatientHelper(this, this, loginHelper);

        searchEditText = (EditText) view.findViewById(R.id.patients_list_search);

        searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed on both key down and key up, so the single-line search box
                // never submits or inserts a newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // disable return key
                    return true;
                }
                return false;
            }
        });
        searchEditText.setSingleLine();

        searchEditText.setText("");
        searchEditText.addTextChangedListener(new SearchTextWatcher());

        photoImage = (ImageView) view.findViewById(R.id.hospital_scan_patient);
        photoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Without camera permission the click only records pending action 17 and returns;
                // the date range is not updated on this tap.
                if (!permissionUtil.hasPermissionToAccessCamera(PatientsScreen.this)) {
                    pendingAction = 17;
                    return;
                }

                updateDateRange(PatientsScreen.this);
            }
        });

        actionButton = (Button) view.findViewById(R.id.search_clearable_button);
        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                applyChargeFilterFor(PatientsScreen.this, true);
            }
        });

        filterButton = (Button) view.findViewById(R.id.search_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                handleViewAction(PatientsScreen.this, v);
            }
        });

        emptyLayout = (RelativeLayout) view.findViewById(R.id.patient_list_toolbar_layout);

        hospitalCategoryIcon = (ImageView) view.findViewById(R.id.patient_category_hospital);
        rightImage = (ImageView) view.findViewById(R.id.patient_category_scheduled);
        calendarTodayText = (TextView) view.findViewById(R.id.calendar_today_text);
        calendarDateText = (TextView) view.findViewById(R.id.calendar_text_date);
        calendarView = (MaterialCalendarView) view.findViewById(R.id.calendar_view);

        listView = (SwipeListView) view.findViewById(android.R.id.list);

        listView.setAdapter(new PatientListAdapter(PatientsScreen.this, R.layout.patients_list_item));

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);
        listView.setTextFilterEnabled(true);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        calendarTodayText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // beginDelayedTransition must run before the calendar changes so the 300 ms
                // animation captures the old layout.
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.setDuration(300);
                TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.LinearLayout01), autoTransition);
                calendarView.setSelectedDate(Calendar.getInstance());
                calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                // Jumping to today also leaves MIPS selection mode before the date filter is
                // applied.
                mipsFilterActive = false;
                selectDate(new Date());
            }


        });

        calendarDateText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.setDuration(300);
                TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.LinearLayout01), autoTransition);
                // switch between week and month display
                if (calendarView.getCalendarMode() == CalendarMode.WEEKS) {
                    calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
                } else {
                    calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                }
            }


        });

        hospitalCategoryIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                updateSyncStatus(PatientsScreen.this);
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                clearPendingAction(PatientsScreen.this);
            }
        });

        // Setup the list
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            // A right swipe adds the row's patient to pendingPatients at most once, and closing
            // from the right removes it, so the list mirrors the rows currently swiped open.
            public void onOpened(int position, boolean toRight) {
                if (toRight) {
                    Patient patient = getPatientAt(PatientsScreen.this, position);
                    if (!pendingPatients.contains(patient)) {
                        pendingPatients.add(patient);
                    }
                }
            }

            public void onClosed(int position, boolean fromRight) {
                if (fromRight) {
                    Patient patient = getPatientAt(PatientsScreen.this, position);
                    if (pendingPatients.contains(patient)) {
                        pendingPatients.remove(patient);
                    }
                }
            }

            public void onListChanged() {
                Log.debug(String.format("onListChanged"));
            }

            public void onMove(int position, float x) {
                Log.debug(String.format("onMove %d %f", position, x));
            }

            public void onStartOpen(int position, int action, boolean right) {
                Log.debug(String.format("onStartOpen %d - action %d", position, action));
            }

            public void onStartClose(int position, boolean right) {
                Log.debug(String.format("onStartClose %d", position));
            }

            public void onClickFrontView(int position) {
                Log.debug(String.format("onClickFrontView %d", position));
                // Taps on rows that are not Patient objects are ignored, so the selection toggle
                // and navigation never see a non-patient position.
                if ((listView.getItemAtPosition(position) instanceof Patient)) {
                    super.onClickFrontView(position);
                    toggleSelectedItem(listView, position);
                    if (mipsFilterActive) {
                        showSelectionActions(PatientsScreen.this);
                    } else {
                        openPatientForEdit(PatientsScreen.this);
                    }
                }
            }

            public void onClickBackLeftView(int position) {
            }

            public void onClickBackRightView(int position) {
            }

            public void onDismiss(int[] reverseSortedPositions) {
                Log.debug(String.format("onDismiss %s", Arrays.toString(reverseSortedPositions)));
            }

            // Only Patient rows can swipe, and no row swipes while the MIPS filter is active,
            // because taps then drive the selection actions instead.
            public int onChangeSwipeMode(int position) {
                if ((listView.getItemAtPosition(position) instanceof Patient)) {
                    return mipsFilterActive ? SwipeListView.SWIPE_MODE_NONE : SwipeListView.SWIPE_MODE_BOTH;
                } else {
                    return SwipeListView.SWIPE_MODE_NONE;
                }
            }

            public void onLongClickFrontView(int position) {
                // The vibration fires on every long press, including non-patient rows, before the
                // row type is checked.
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(50);
                if ((listView.getItemAtPosition(position) instanceof Patient)) {
                    toggleSelectedItem(listView, position);
                    if (mipsFilterActive) {
                        showSelectionActions(PatientsScreen.this);
                    } else if (PatientsScreen.this.settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                        openPatientForCharge(PatientsScreen.this);
                    } else {
                        openSelectedPatient2();
                    }
                }
            }

            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Focus is dropped when the user starts dragging the list.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    clearFocus();
                }
            }
        });//listView.setSwipeListViewListener

        // Both prompts can be shown when neither login nor URL is configured.
        if (!settingsManager.isLoginConfigured()) {
            displayInfo(getResources().getString(R.string.DIALOG_PROMPT_USERNAME_PASSWORD_NOTSET));
        }
        if (!settingsManager.isUrlConfigured()) {
            displayInfo(getResources().getString(R.string.DIALOG_PROMPT_URL_NOTSET));
        }

        // The sync engine gets this screen, its patient helper and a busy dialog so sync progress
        // can be shown here.
        SyncEngine.setPatientsScreen(this);
        syncEngine.setPatientScreenPatientHelper(patientHelper);
        SyncEngine.setMainDialog(new BusyDialog(this));

        filterRadioGroup = (SegmentedRadioGroup) view.findViewById(R.id.segmented_patient_filter);
        allFilterRadio = (RadioButton) view.findViewById(R.id.patient_list_all);
        dialysisFilterRadio = (RadioButton) view.findViewById(R.id.patient_list_dialysis);
        allRadio = (RadioButton) view.findViewById(R.id.patient_list_hospital);

        // The saved filter is checked here, before the radio listeners below are attached, so
        // restoring it does not run any of the toggle methods.
        if (settingsManager.isFilterByHospital()) {
            filterRadioGroup.check(R.id.patient_list_hospital);
        } else if (settingsManager.isFilterByDialysis()) {
            filterRadioGroup.check(R.id.patient_list_dialysis);
        } else {
            filterRadioGroup.check(R.id.patient_list_all);
        }

        allFilterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton radio, boolean isChecked) {
                if (isChecked) {
                    toggleRemoveDialysisHospitalFilters();
                }
            }
        });

        dialysisFilterRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton radio, boolean isChecked) {
                if (isChecked) {
                    toggleFilterByDialysis();
                }
            }
        });

        allRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton radio, boolean isChecked) {
                if (isChecked) {
                    toggleFilterByHospital();
                }
            }
        });

        // The content view is set only after every view and listener is wired.
        setContentView(view);

        listView.setItemsCanFocus(false);
        // The search thread is not started while a logout is in progress.
        if (!logoutInProgress) {
            threadHelper = new PatientSearchThread(this);
            threadHelper.setKeepRunning(true);
            threadHelper.start();
        }

        // The first load reads the local cache on its own thread and pings GPS. Later creations
        // only run a search over data already loaded.
        if (!isPreviouslyLoaded()) {
            new PatientsCacheLoaderThread(this).start();
            pingGpsIfEnabled();
        } else {
            asyncSearch(true, true);
        }

        mMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {

            public void onOpened() {
                // The tip flag is cleared and saved before the popup is shown, so the tutorial
                // appears only on the first menu opening.
                if (settingsManager.isShowMenuTip()) {
                    settingsManager.setShowMenuTip(false);
                    settingsManager.saveSettings();
                    Utilities.showTutorialPopup(_this, R.drawable.tutorial_splash_menu, new View.OnClickListener() {

                        public void onClick(View v) {
                            // Do nothing
                        }
                    });
                }
            }
        });

        // Check device for Play Services APK.
        if (checkGooglePlayServices()) {
            // The listener is tied to this activity, so Play Services drops it when the activity
            // stops; the token arrives asynchronously, after onCreate has returned.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this,
                    new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object instanceIdResult) {
                            String newToken = ((InstanceIdResult) instanceIdResult).getToken();
                            Log.info("newToken received");
                            gcmToken = newToken;

                            // The value stored as the registration id is the result of
                            // getPendingMessage, not newToken directly, and messaging is
                            // authorized only when that value is not blank.
                            settingsManager.setGcmRegistrationId(getPendingMessage(PatientsScreen.this));
                            settingsManager.saveOftenChangedSettings();

                            if (StringUtils.isNotBlank(PatientsScreen.getPendingMessage(PatientsScreen.this))) {
                                authorizeMessaging();
                            }
                        }
                    });
        } else {
            Log.info("No valid Google Play Services APK found.");
        }

        // The flag is one-shot: it is cleared before the inbox starts, so recreating this screen
        // does not open the inbox again. The result arrives with request code 161.
        if (AppSingleton.getInstance().getSettingsManager().isShowMessagesImmediately()) {
            AppSingleton.getInstance().getSettingsManager().setShowMessagesImmediately(false);

            Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, InboxActivity.class);
            startActivityForResult(intent, 161);
        }
        updateSearchHint();

        // Schedule for screen loading done!
        getHandler().post(new SchedulerButtonsUpdater(this));

        // Both updaters are posted rather than run inline, so they execute after onCreate returns
        // and the content view is attached, in the order posted.
        getHandler().post(new DialysisButtonUpdater(this));

        //show rating popup
        AppRating.setCallback(new PatientsRatingCallback(this));
        // Whether the rating dialog appears depends on the stored login count.
        AppRating.showRateDialog(_this, settingsManager.getLoginCount(), true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Precert wins over MIPS when both could apply. Each special menu also needs filterByDate,
        // and precert needs a non-null scheduleDate, so clearing the date filter always falls back
        // to the plain patient list menu.
        if (settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected && scheduleDate != null && filterByDate) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.patient_list_precert, menu);
        } else if (settingsManager.isEnablePqri() && mipsFilterActive && filterByDate) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.patient_list_mips, menu);
        } else {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.patient_list, menu);
        }
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The run flag is cleared before the empty pair is queued, so whatever takes that entry
        // off the queue already sees keepRunning as false.
        threadHelper.setKeepRunning(false);

        syncQueue.add(new String[]{"", ""});
        Log.info("Called destroyed.");

        // A screen not previously loaded only logs here, and nothing else is done on that path.
        if (!isPreviouslyLoaded()) {
            Log.info("Call system exit.");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onClose and consumed, so the default finish never runs from this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClose();
            return true;
        }

        // The hardware search key toggles the search box instead of the system search.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { // search
            toggleSearch();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_patient:
                // Adding a patient is refused while the screen reports busy.
                if (rejectIfBusy()) {
                    break;
                }

                // A new patient needs a key from the patient key pool, so a missing or exhausted
                // pool blocks adding until the next sync.
                PrimaryKeyPool pkp = primaryKeyPoolManager.getPatientPkPool();
                if (pkp == null || !pkp.hasNextKey()) {
                    displayInfo("Unable to add patient at this time. Please synchronize with the server and try again.");
                } else {
                    PatientsScreen.this.patientManager.setCurrentPatient(new Patient());
                    // A patient added while filtering by date takes the schedule date as its sync
                    // date. Otherwise the sync date is cleared.
                    if (filterByDate) {
                        PatientsScreen.this.settingsManager.setUseSyncDate(scheduleDate);
                    } else {
                        PatientsScreen.this.settingsManager.setUseSyncDate(null);
                    }

                    codeManager.setCodeSearchMode(false);
                    Intent intent = new Intent(Intent.ACTION_EDIT, null);
                    // Mode 1 with request code 5 opens the editor for a new, empty patient set as
                    // current just above.
                    intent.putExtra("Mode", 1);
                    intent.setClass(_this, EditPatientScreen.class);
                    startActivityForResult(intent, 5);
                }
                break;

            // Finishing MIPS selection returns the list to hospital mode.
            case R.id.action_mips_done:
                resetToHospitalMode();
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first entry of permissions and grantResults is inspected. If location is
            // granted, GPS is pinged. If another permission is granted, the UI is refreshed only
            // when an error code is pending. If a non-location permission is denied, the pending
            // action and error are cleared, and a denied location request changes nothing.
            case 176: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            pingGpsIfEnabled();

                        } else {
                            if (lastErrorCode != 0) {
                                updateUi();
                            }
                        }
                    } else { //permission denied
                        if (!(permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))) {
                            pendingAction = 0;
                            lastErrorCode = 0;
                        }
                    }
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen pings GPS and rechecks Play Services; the check result is
        // ignored here.
        pingGpsIfEnabled();
        checkGooglePlayServices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected patient is kept in ActivityDataManager, not in the Bundle, so it survives
        // only as long as that manager holds it.
        ActivityDataManager.setSelectedPatient(selectedPatient);
    }

}
