package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import app.ui.handlers.PatientsAddChargeListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import app.ui.handlers.PatientsVisitTypeMenuListener;
import app.ui.handlers.PendingActionRunner;
import app.ui.handlers.VideoLibraryLoader;
import com.renvorio.mdchatter.inbox.InboxActivity;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.util.Log;
import android.os.AsyncTask;
import app.ui.handlers.PatientsCompletePqriTriggersRunnable;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.util.AppConstants;
import android.database.Cursor;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import java.io.File;
import android.view.MenuItem;
import android.widget.Toast;
import app.ui.handlers.PatientDeleteConfirmListener;
import app.ui.handlers.PatientsCancelClickListener;
import android.Manifest;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import app.ui.handlers.PatientsCacheLoaderThread;
import app.ui.handlers.PatientSearchThread;
import app.ui.handlers.PatientsRatingCallback;
import com.crashlytics.android.Crashlytics;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.renvorio.mdcoder.BuildConfig;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.rating.AppRating;
import com.renvorio.mdcoder.util.BusyDialog;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.CalendarModes;
import io.fabric.sdk.android.Fabric;
import java.util.Arrays;
import java.util.Calendar;
import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import app.util.DataHelpers;
import java.util.HashMap;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.util.BatchList;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.SyncUtil;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.ParseUtil;
import com.zentedor.mdcoder.util.TextUtil;
import java.util.Map;
import com.renvorio.mdcoder.util.FilterSortUtil;
import com.renvorio.mdcoder.util.PosUtil;
import java.util.regex.Pattern;
import app.ui.handlers.PatientsScreenContextMenuListener;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import org.apache.http.client.utils.URIUtils;
import androidx.core.content.ContextCompat;
import app.ui.handlers.PatientsCalendarMonthListener;
import app.ui.handlers.PatientsDateSelectedListener;
import app.ui.handlers.PatientsStateResetter;
import com.renvorio.mdcoder.decorator.CurrentDateDecorator;
import com.renvorio.mdcoder.decorator.TitleDecorator;
import com.meltenix.tutorial.TutorialActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import androidx.core.content.FileProvider;
import app.ui.handlers.PatientsShowScheduleViewTask;
import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.dao.model.Measure;
import com.renvorio.mdcoder.dao.model.PqriTrigger;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import java.util.Iterator;
import app.ui.handlers.DialysisVisitsOpener;
import app.ui.handlers.PatientsAskChargeClickListener;
import app.ui.handlers.PatientsShowImageSourceListener;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.zentedor.mdcoder.dao.model.ConfigSetting;
import java.net.MalformedURLException;
import java.net.URL;
import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import app.ui.handlers.NewChargesSummaryRunnable;
import app.ui.handlers.PatientsContextMenuListener;
import com.renvorio.mdcoder.PatientFastSortComparator;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.zentedor.mdcoder.dao.model.ICD9;
import app.ui.handlers.PatientDischargeConfirmListener;
import app.ui.handlers.PatientsConfirmListener;
import app.ui.handlers.PatientsDialogNoOpListener;
import app.ui.handlers.PatientsNoOpClickListener;
import app.ui.handlers.PatientsNoOpListener;
import app.ui.handlers.SyncAttachmentsListener;
import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.util.ChargeUtil;
import org.apache.commons.lang3.ArrayUtils;
import android.widget.SectionIndexer;
import app.ui.handlers.PatientsOpenFollowUpsRunner;
import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.dao.model.CPT;
import android.graphics.Color;
import android.view.View.OnClickListener;
import app.ui.handlers.PatientSelectListener;
import app.ui.handlers.PatientsScreenDialogListener;
import com.renvorio.mdcoder.dao.UdfManager;
import com.zentedor.mdcoder.util.AppConstants.EPatientListToolbarAction;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Patient list screen. It receives the results of the two-button action sheet and the single-item
 * picker, and message web service callbacks. Most of its state is public so the static helpers and
 * dialog listeners can read and change it.
 */
public class PatientsScreen extends GpsAwareScreen
    implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback{

    /**
     * All context menu ids below are distinct and not in sequence. A new item needs a value no
     * other item uses, or the two cannot be told apart when selected.
     */
    public static final int CONTEXT_MENU_CLEAR_PATIENTS_BY_DATE = 36;
    public static final int CONTEXT_MENU_ITEM_ADD_AUDIO = 11;
    public static final int CONTEXT_MENU_ITEM_ADD_CHARGE = 22;
    public static final int CONTEXT_MENU_ITEM_ADD_NOTE = 12;
    public static final int CONTEXT_MENU_ITEM_ADD_PICTURE = 8;
    public static final int CONTEXT_MENU_ITEM_CHANGE_INDICATORS = 10;
    public static final int CONTEXT_MENU_ITEM_CHANGE_LOCATION = 3;
    public static final int CONTEXT_MENU_ITEM_CHANGE_PASSWORD = 37;
    public static final int CONTEXT_MENU_ITEM_CLEAR_ALL_FILTERS = 52;
    public static final int CONTEXT_MENU_ITEM_CLEAR_BLACK_FLAG_FOR_PATIENT = 51;
    public static final int CONTEXT_MENU_ITEM_CLEAR_SIGN_OFF_FOR_PATIENT = 53;
    public static final int CONTEXT_MENU_ITEM_COMPLETE_MIPS = 57;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_AKI = 50;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE = 40;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE_TH = 58;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_HD_COMPREHENSIVE = 43;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_HD_LIMITED = 42;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_HD_TRANSIENT = 44;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_LIMITED = 39;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_PD = 56;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_PD_COMPREHENSIVE = 45;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_PD_TRAINING = 46;
    public static final int CONTEXT_MENU_ITEM_DIALYSIS_TRANSIENT = 41;
    public static final int CONTEXT_MENU_ITEM_DISCHARGE = 6;
    public static final int CONTEXT_MENU_ITEM_FILTER1 = 14;
    public static final int CONTEXT_MENU_ITEM_FILTER2 = 15;
    public static final int CONTEXT_MENU_ITEM_FILTER_BY_MULTI_LOCATION = 48;
    public static final int CONTEXT_MENU_ITEM_FILTER_BY_MULTI_PROVIDER = 49;
    public static final int CONTEXT_MENU_ITEM_FILTER_BY_MULTI_TEAMS = 55;
    public static final int CONTEXT_MENU_ITEM_FILTER_CHARGES = 18;
    public static final int CONTEXT_MENU_ITEM_HIDE_FILTER1 = 16;
    public static final int CONTEXT_MENU_ITEM_HIDE_FILTER2 = 17;
    public static final int CONTEXT_MENU_ITEM_LOG_OUT = 5;
    public static final int CONTEXT_MENU_ITEM_MARK_SIGN_OFF_FOR_PATIENT = 54;
    public static final int CONTEXT_MENU_ITEM_MIPS_CANCEL = 61;
    public static final int CONTEXT_MENU_ITEM_MIPS_CURRENT_YEAR = 59;
    public static final int CONTEXT_MENU_ITEM_MIPS_LAST_YEAR = 60;
    public static final int CONTEXT_MENU_ITEM_QUIT = 38;
    public static final int CONTEXT_MENU_ITEM_REMOVE_FILTER_CHARGES = 19;
    public static final int CONTEXT_MENU_ITEM_REQUEST_FOLLOW_UP = 29;
    public static final int CONTEXT_MENU_ITEM_REQUEST_SHOW_FOLLOW_UPS = 30;
    public static final int CONTEXT_MENU_ITEM_SCHEDULE_VIDEO_APPOINTMENT = 62;
    public static final int CONTEXT_MENU_ITEM_SHOW_CALL = 20;
    public static final int CONTEXT_MENU_ITEM_SHOW_DEMO = 47;
    public static final int CONTEXT_MENU_ITEM_SHOW_EMAIL = 9;
    public static final int CONTEXT_MENU_ITEM_SHOW_SITE = 7;
    public static final int CONTEXT_MENU_ITEM_SHOW_STATUS = 2;
    public static final int CONTEXT_MENU_ITEM_SKIP_PATIENT = 21;
    public static final int CONTEXT_MENU_ITEM_SORT1 = 13;
    public static final int CONTEXT_MENU_ITEM_SORT2 = 33;
    public static final int CONTEXT_MENU_ITEM_SORT_ASC_DESC1 = 27;
    public static final int CONTEXT_MENU_ITEM_SORT_ASC_DESC2 = 34;
    public static final int CONTEXT_MENU_ITEM_SUBMIT_CHARGES_FOR_PATIENT = 32;
    public static final int CONTEXT_MENU_ITEM_SYNC_NOW = 4;
    public static final int CONTEXT_MENU_SHOW_PATIENTS_BY_DATE = 35;
    public static final int MULTILINE_MODE_FOLLOWUP = 0;
    public static final int MULTILINE_MODE_NOTE = 1;
    public RadioButton firstSegmentRadio;
    public RadioButton secondSegmentRadio;
    public RadioButton thirdSegmentRadio;
    public ImageView hospitalCategoryIcon;
    public ImageView rightImage;
    public MaterialCalendarView calendarView;
    public TextView calendarTodayText;
    public TextView calendarDateText;
    /**
     * This is set to 0 after a session is obtained, 1 after sync succeeds, 2 after an invalid
     * login, and 3 after any other login-call failure.
     */
    public int listState;
    public Button dateButton;
    public Date endDate;
    public Date pendingSyncDate;
    public String caseType;
    public String filterText;
    public ImageView photoImage;
    public SwipeListView listView;
    public RelativeLayout emptyLayout;
    public String handoffNoteValue;
    public SegmentedRadioGroup filterRadioGroup;
    /**
     * Writers lock on this vector before clearing it.
     */
    public Vector visiblePatients = new Vector<>();
    public Vector filteredPatientVector = new Vector<>();
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public Button actionButton = null;
    public int currentMode = 1;
    public final int YES = 0;
    public final int NO = 1;
    public final int CANCEL = 2;
    public final int ESC = -1;
    /**
     * Readers and writers lock on this object, because sync results arrive off the UI thread.
     */
    public MDTVector allPatients = new MDTVector();
    public MDTVector patients = new MDTVector();
    public ArrayList<String> itemKeys = new ArrayList<>();
    public ArrayList<Integer> sectionPositions = new ArrayList<>();
    public boolean dateFilterEnabled = true;
	/**
	 * Set only just before promptSyncPatient, to record which menu action started the sync.
	 */
    /**
     * This is reset to 0 before each next specialty download.
     */
    public int pendingAction = 0;
    public int pendingCount = 0;
    public boolean forceScroll = false;
    public SynchronizedQueue syncQueue = new SynchronizedQueue();
    public Patient selectedPatient = null;
    public Patient pendingPatient = null;
    /**
     * This holds the case whose save is awaiting a response. It is cleared when that response
     * arrives, whether it succeeded or failed.
     */
    public Case currentCase = null;
    /**
     * This holds the visit whose save is awaiting a response. It is cleared when that response
     * arrives, whether it succeeded or failed.
     */
    public Visit currentVisit = null;
    public int lastErrorCode = 0;
    public boolean highlightChanged = false;
    public boolean highlightPatientVisible = false;
    public boolean loadingLocalCache = false;
    public ThreadHelperUtil threadHelper = null;
    public BigVector batchDischargeSelections = new BigVector();
    public BigVector pendingSelections = new BigVector();
    /**
     * This holds the patient whose save is awaiting saveOrUpdatePatients. It is set to null once
     * the response is applied.
     */
    public Patient loadedPatient = null;
    public boolean selectDateForCharge = false;
    public Button addButton = null;
    public TextView ageText = null;
    public TextView chargeSummaryText = null;
    public TextView emptyStateText = null;
    public TextView appointmentText = null;
    public ScrollView listScrollView = null;
    public String pendingMessage = null;
    public boolean dateFilterActive = false;
    public boolean logoutInProgress = false;
    public Date scheduleDate = null;
    public boolean videoCallNow = false;
    public List<Patient> addVisitPatients = new ArrayList<>();
    public List<Patient> admitPatients = new ArrayList<>();
    public List<Patient> chargePatients = new ArrayList<>();
    public List<Patient> pendingPatients = new ArrayList<>();
    /**
     * These patients get the hand-off owner value when savePatientHandoffs reports success.
     */
    public List<Patient> handOffPatients = new ArrayList<>();
    public List<Patient> teamPatients = new ArrayList<>();
    public boolean mipsFilterActive = false;
    public ChargeGroupChargeSelected chargeGroupScreen = null;
    public AlertDialog activeDialog = null;
	public BigVector allPatients2 = new BigVector();
	public int selectedIndex;

    public Date retrieveScheduledDate;
    public Button filterButton = null;
	public int scrollPosition;
	public Patient contextPatient;

	public boolean bringPatientIntoView;
	public boolean pullPatientsFromRemote;
	public boolean expandPatientInViewOnScroll;
	/**
	 * Mode ids passed to setDateForMode by menu items 59 and 60. Their values equal those item
	 * ids.
	 */
	public static final int chargesDateMode 		= 59;
	public static final int followUpDateMode 		= 60;

	/**
	 * Stored in pendingAction when a remote patient must be synced first. Cases 3 and 10 store the
	 * literals 4 and 6 instead.
	 */
	private static final int ACTION_DICTATION 		= 7;
	private static final int ACTION_DISCHARGE 		= 8;
    public int lastRequestCode;
    public RadioButton dialysisFilterRadio, allRadio, allFilterRadio;
    public boolean canQueueUpgradeMessage = true;
    public TextView appointmentCalendarView;

    public int currentStartIndex;

    public MDTVector _dischargePatients;
    public ArrayList<String> itemNames;
    public int itemIndex;
    public boolean listFlag;
    public boolean gcmRegistrationStarted;
    public int mode;


	// -----------------------------------------------------
	// Private constants
	// -----------------------------------------------------

	private static final int SEARCHING_PATIENTS = 0;
	/**
	 * Used only for the placeholder row shown while a search or date filter is active; other
	 * values leave that row's text unset.
	 */
	private static final int SEARCHING_PATIENTS_COMPLETE_NO_RESULTS = 1;

	/**
	 * Used for the placeholder row when neither a search nor a date filter is active and the local
	 * cache is not loading.
	 */
	private static final int LIST_STATE_LOADING = 0;
	private static final int LIST_STATE_NO_RESULTS = 1;
	private static final int LIST_STATE_MUST_LOGIN = 2;
	private static final int LIST_STATE_NOT_CONNECTED = 3;
	public int searchState;

    public PatientsScreen() {
    }

    /**
     * These static helpers only forward to the matching instance method of the given screen, or
     * read one of its fields.
     */
    public static void openPicturePickerFor(PatientsScreen screen) {
        screen.openPicturePicker();
    }

    public static void showImageSourceDialogFor(PatientsScreen screen) {
        screen.showImageSourceDialog();
    }

    public static void resetToHospitalModeFor(PatientsScreen screen) {
        screen.resetToHospitalMode();
    }

    public static void removeSelectedPatientsFor(PatientsScreen screen) {
        screen.removeSelectedPatients();
    }

    public static void updateCalendarDecoratorsFor(PatientsScreen screen) {
        screen.updateCalendarDecorators();
    }

    public static void promptAddChargeForNewPatient(PatientsScreen screen) {
        screen.setSelectedPatient(screen.patientManager.getCurrentPatient());
        // The current patient becomes the selected patient before the dialog opens, so both
        // listeners see the new patient. The dialog cannot be dismissed without choosing YES or
        // NO.
        new AlertDialog.Builder(screen._this).setMessage("Do you want to add a charge to the newly created patient?").setTitle("Add a charge?").setCancelable(false).setPositiveButton("YES", new PatientsAddChargeListener(screen)).setNegativeButton("NO", new PatientsDialogNoOpListener(screen)).show();
    }

    public static void showImageSourceDialog(PatientsScreen screen) {
        screen.showImageSourceDialog();
    }

    public static void openHandoffNoteFor(PatientsScreen screen) {
        screen.openHandoffNote();
    }

    public static void showScheduleViewFor(PatientsScreen screen) {
        screen.showScheduleView();
    }

    public static void disableSearchMode(PatientsScreen screen) {
        screen.refreshSearchState(false);
    }

    public static void showNewPatientsTipFor(PatientsScreen screen) {
        screen.showNewPatientsTip();
    }

    public static void showNewPatientsTip3For(PatientsScreen screen) {
        screen.showNewPatientsTip3();
    }

    public static void showNewPatientsTip4For(PatientsScreen screen) {
        screen.showNewPatientsTip4();
    }

    public static void showNewPatientsTip5For(PatientsScreen screen) {
        screen.showNewPatientsTip5();
    }

    public static void sendGcmRegistrationTokenFor(PatientsScreen screen) {
        screen.sendGcmRegistrationToken();
    }

    public static void openBarcodeScannerFor(PatientsScreen screen) {
        screen.openBarcodeScanner();
    }

    public static void updateTitleBar(PatientsScreen screen) {
        screen.refreshTitle();
    }

    public static void addVisitLevelItemsFor(PatientsScreen screen, ContextMenu menu) {
        screen.addVisitLevelItems(menu);
    }

    /**
     * Returns early when neither image setting is on, so the current patient is not read then.
     * Otherwise a current patient must be set.
     */
    public static boolean currentPatientRequiresNewImage() {
        SettingsManager settings = AppSingleton.getInstance().getSettingsManager();
        if (!settings.isAskToAddImageForNewPatients() && !settings.isCaptureFacesheetForAllPatients()) {
            return false;
        }
        Patient patient = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
        // Either rule is enough. With both settings on, a patient not marked new but without a
        // captured facesheet still returns true.
        return (settings.isAskToAddImageForNewPatients() && patient.isMarkedAsNew()) || (settings.isCaptureFacesheetForAllPatients() && !patient.isCapturedFacesheet());
    }

    public static boolean currentPatientRequiresPcp() {
        SettingsManager settings = AppSingleton.getInstance().getSettingsManager();
        PatientManager patientManager = AppSingleton.getInstance().getPatientManager();
        // With the PCP setting off this is false even when no current patient is set. With it on,
        // a current patient is required.
        if (!settings.isRequirePcpForHospPatient()) {
            return false;
        }
        return !patientManager.getCurrentPatient().hasPcp();
    }

    public static void handlePeriodButtonClick(PatientsScreen screen, View view) {
        screen.onPeriodButtonClicked(view);
    }

    public static void dispatchContextMenu(PatientsScreen screen, ContextMenu menu) {
        screen.handleItemContext(menu);
    }

    public static String getPatientFilterText(PatientsScreen screen) {
        return screen.filterText;
    }

    public static void addSupportItemsFor(PatientsScreen screen, ContextMenu menu) {
        screen.addSupportItems(menu);
    }

    /**
     * Returns the field itself, so changes by the caller show up in the screen's list.
     */
    public static List getTeamPatients(PatientsScreen screen) {
        return screen.teamPatients;
    }

    // True when the patient has charges on the given date and all of them are drafts or other non-submitted states, with at least one draft.
    public static boolean hasDraftChargesOnlyForPatient(Patient patient, Date patientDate) {
        boolean hasCharges = false;
        boolean hasDraftCharges = false;
        boolean hasSubmittedCharges = false;
        // A patient with null or empty cases, visits or charges counts as having no charges, and
        // the result is false.
        if (!(patient.getCases() == null || patient.getCases().size() <= 0)) {
            for (int i = 0; i < patient.getCases().size(); i++) {
                int j;
                Case aCase = (Case) patient.getCases().get(i);
                if (!(aCase.getVisits() == null || aCase.getVisits().size() <= 0)) {
                    for (j = 0; j < aCase.getVisits().size(); j++) {
                        Visit visit = (Visit) aCase.getVisits().get(j);
                        if (!(visit.getCharges() == null || visit.getCharges().size() <= 0)) {
                            for (int k = 0; k < visit.getCharges().size(); k++) {
                                Charge charge = (Charge) visit.getCharges().get(k);
                                // Only charges whose procedure date falls on patientDate are
                                // counted. Charges on other days are ignored.
                                if (DateUtil.isDateSameOtherDate(patientDate, charge.getProcedureDate())) {
                                    // A blank status counts as submitted, the same as "SUBMIT".
                                    // One charge with no status is enough to make this method
                                    // return false.
                                    if (StringUtils.isBlank(charge.getChargeStatus()) || "SUBMIT".equalsIgnoreCase(charge.getChargeStatus())) {
                                        hasCharges = true;
                                        hasSubmittedCharges = true;
                                    } else if ("DRAFT".equalsIgnoreCase(charge.getChargeStatus())) {
                                        hasCharges = true;
                                        hasDraftCharges = true;
                                    } else {
                                        hasCharges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // For example, DRAFT plus an unknown status gives true. DRAFT plus a blank status gives
        // false. A day with no charges gives false.
        return hasCharges && !hasSubmittedCharges && hasDraftCharges;
    }

    // True when the patient has both submitted and draft charges on the given date.
    public static boolean hasPartialApprovedChargesForPatient(Patient patient, Date patientDate) {
        boolean hasCharges = false;
        boolean hasDraftCharges = false;
        boolean hasSubmittedCharges = false;
        if (!(patient.getCases() == null || patient.getCases().size() <= 0)) {
            for (int i = 0; i < patient.getCases().size(); i++) {
                int j;
                Case aCase = (Case) patient.getCases().get(i);
                if (!(aCase.getVisits() == null || aCase.getVisits().size() <= 0)) {
                    for (j = 0; j < aCase.getVisits().size(); j++) {
                        Visit visit = (Visit) aCase.getVisits().get(j);
                        if (!(visit.getCharges() == null || visit.getCharges().size() <= 0)) {
                            for (int k = 0; k < visit.getCharges().size(); k++) {
                                Charge charge = (Charge) visit.getCharges().get(k);
                                if (DateUtil.isDateSameOtherDate(patientDate, charge.getProcedureDate())) {
                                    // Same classification as in hasDraftChargesOnlyForPatient: a
                                    // blank status counts as submitted.
                                    if (StringUtils.isBlank(charge.getChargeStatus()) || "SUBMIT".equalsIgnoreCase(charge.getChargeStatus())) {
                                        hasCharges = true;
                                        hasSubmittedCharges = true;
                                    } else if ("DRAFT".equalsIgnoreCase(charge.getChargeStatus())) {
                                        hasCharges = true;
                                        hasDraftCharges = true;
                                    } else {
                                        hasCharges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // True only when at least one submitted (or blank-status) charge and at least one draft
        // fall on the same day. For example, SUBMIT plus DRAFT gives true; DRAFT alone gives
        // false.
        if (!hasCharges || !hasSubmittedCharges || !hasDraftCharges) {
            return false;
        }
        return true;
    }

    public static void openPatientForEdit(PatientsScreen screen) {
        // Does nothing while the screen is busy or no patient is selected.
        if (!screen.rejectIfBusy()) {
            final Patient patient = screen.getSelectedPatient();
            if (patient != null) {
                screen.loadPatient(patient);
                // The patient is loaded and made current before the remote check. The sync prompt
                // and the edit screen both start from this patient.
                screen.patientManager.setCurrentPatient(patient);
                // Read before loadRemotePatient runs, and passed to the sync prompt unchanged.
                boolean isSearchResult = patient.isSearchResult();
                if (screen.loadRemotePatient(patient)) {
                    screen.showPleaseWait();
                    // Value 1 marks the edit flow; openPatientForCharge uses 2 for the charge
                    // flow. Both then leave through the sync prompt instead of continuing here.
                    screen.pendingAction = 1;
                    screen.promptSyncPatient(isSearchResult, patient);
                    return;
                }
                screen.refreshSearchState(false);
                // The edit screen gets the schedule date as sync date only while the date filter
                // is active. Otherwise the sync date is cleared, so a stale date is not carried
                // over.
                if (screen.dateFilterActive) {
                    screen.settingsManager.setUseSyncDate(screen.scheduleDate);
                } else {
                    screen.settingsManager.setUseSyncDate(null);
                }
                screen.codeManager.setCodeSearchMode(false);
                Intent intent = new Intent("android.intent.action.EDIT", null);
                // Mode 3 with request code 5 is the edit-from-list path. promptForPcp opens the
                // same screen with Mode 2 and request code 259, so results come back under
                // different codes.
                intent.putExtra("Mode", 3);
                intent.setClass(screen._this, EditPatientScreen.class);
                screen.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
            }
        }
    }

    public static void refreshSwipeList(PatientsScreen screen) {
        screen.refreshListView();
    }

    public static void openPatientForCharge(PatientsScreen screen) {
        if (!screen.rejectIfBusy()) {
            Patient patient = screen.getSelectedPatient();
            if (patient != null) {
                screen.loadPatient(patient);
                screen.patientManager.setCurrentPatient(patient);
                boolean isSearchResult = patient.isSearchResult();
                // When the patient has to be fetched first, the charge screen is not opened here.
                // pendingAction 2 records that the charge flow asked for the sync.
                if (screen.loadRemotePatient(patient)) {
                    screen.showPleaseWait();
                    screen.pendingAction = 2;
                    screen.promptSyncPatient(isSearchResult, patient);
                    return;
                }
                screen.refreshSearchState(false);
                screen.launchChargeGroupScreen();
            }
        }
    }

    public static void addChargeForSelectedPatient(PatientsScreen screen) {
        screen.addChargeForSelectedPatient();
    }

    public static String getPendingMessage(PatientsScreen screen) {
        return screen.pendingMessage;
    }

    public static void promptForForcedImage(MDCoderBaseScreen screen, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2) {
        // The positive button uses the second listener and the negative button the first. A null
        // listener becomes a no-op, so that button only closes the dialog.
        new AlertDialog.Builder(screen).setMessage("A face sheet is required for this patient. Add it now?").setCancelable(false).setPositiveButton("Yes", onClickListener2 == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        } : onClickListener2).setNegativeButton("No", onClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        } : onClickListener).show();
    }

    public static void promptForPcp(final MDCoderBaseScreen mdCoderBaseScreen, DialogInterface.OnClickListener onClickListener) {
        // The dialog cannot be cancelled. "Yes" opens the editor in Mode 2 with request code 259,
        // and a null "No" listener only closes the dialog.
        new AlertDialog.Builder(mdCoderBaseScreen).setMessage("Patient requires PCP. Enter it now?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
                Intent intent = new Intent("android.intent.action.EDIT", null);
                intent.putExtra("Mode", 2);
                intent.setClass(mdCoderBaseScreen, EditPatientScreen.class);
                mdCoderBaseScreen.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT_FOR_PCP);
            }
        }).setNegativeButton("No", onClickListener == null ? new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialoginterface, int i) {
            }
        } : onClickListener).show();
    }

    public static void openPlayStoreListing(PatientsScreen screen) {
        String packageName = screen._this.getPackageName();
        String marketUri = "market://details?id=" + packageName;
        // The market: link needs a store app. When no activity handles it, Android throws
        // ActivityNotFoundException, and the same listing is opened as a web address instead.
        try {
            screen._this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            screen._this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openPreferencesFor(PatientsScreen screen) {
        screen.openPreferences();
    }

    public static void openInboxFor(PatientsScreen screen) {
        screen.openInbox();
    }
	public void completedSendAttachmentsNow(boolean success)
	{
		displayAsyncMessage("Successfully uploaded all attachments.");
	}

	@Override
	public void didLoadFirstTime()
	{
		showTips();
		if (!settingsManager.isShowSchedulerOnLogin())
			return;

		if (!settingsManager.isEnableSchedulerMode())
			return;

		showScheduleView();
	}

	/**
	 * Points the patient's current case and visit at the visit whose appointment falls on the same
	 * date as appointmentDate. Null or empty cases or visits are skipped. If nothing matches, the
	 * current objects stay as they were.
	 */
	public static void setCurrentCaseAndVisitForPatientAppointmentDate(Patient thePatient, Date appointmentDate)
	{
		if (thePatient.getCases() != null && thePatient.getCases().size() > 0)
		{
			for (int j = 0; j < thePatient.getCases().size(); j++)
			{
				Case thePatientCase = (Case) thePatient.getCases().get(j);
				if (thePatientCase.getVisits() != null && thePatientCase.getVisits().size() > 0)
				{
					for (int l = 0; l < thePatientCase.getVisits().size(); l++)
					{
						Visit thePatientCaseVisit = (Visit) thePatientCase.getVisits().get(l);
						// The break below leaves only this visit loop, and later cases are still
						// scanned. When several cases have a visit on that date, the last such
						// case becomes current.
						if (DateUtil.isDateSameOtherDate(appointmentDate, thePatientCaseVisit.getAppointmentDate()))
						{
							// The case must be made current first, because the visit is set on the
							// visits of whatever case getCurrentObject now returns.
							thePatient.getCases().setCurrentObject(thePatientCase);
							((Case) thePatient.getCases().getCurrentObject()).getVisits().setCurrentObject(thePatientCaseVisit);
							break;
						}
					}
				}
			}
		}
	}

	public static void openIcdSearch(PatientsScreen screen)
	{
		// ICD search needs both the offline master database and ICD10CM synonyms in it. Each
		// missing piece has its own message.
		boolean hasIcdDb = screen.hasMasterIcdDatabase();
		if (!hasIcdDb)
		{
			screen.displayInfo("This feature is currently disabled until you download the offline codes.");
			return;
		}
		boolean hasSynonyms = screen.specialtyManager.getIcdMasterCodes(screen).hasSynonyms("ICD10CM");
		if (!hasSynonyms)
		{
			screen.displayInfo("This feature is currently disabled until a new offline codes database is published.");
		}
		else
		{
			screen.codeManager.setCodeSearchMode(true);
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(screen._this, SearchICDScreen.class);
			intent.putExtra("AllowMultiCharge", false);
			intent.putExtra("SearchMode", true);
			intent.putExtra("ForceICD10", true);
			screen.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_ICD);
		}
	}

	public static void openCptSearch(PatientsScreen screen)
	{
		screen.codeManager.setCodeSearchMode(true);
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(screen._this, SearchCPTScreen.class);
		intent.putExtra("EnableSelectICD", false);
		intent.putExtra("AllowMultiCharge", false);
		intent.putExtra("EnableSingleSelect", false);
		intent.putExtra("EnableSelectMOD", false);
		intent.putExtra("SearchMode", true);
		screen.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT);
	}

	/**
	 * The tips form a chain. Each one shows at most once, because its flag is cleared and saved
	 * before the popup. A tip already seen falls through to the next, so one call shows at most
	 * one popup.
	 */
	public final void showNewPatientsTip()
	{
		if (settingsManager.isShowNewPatientsTip())
		{
			settingsManager.setShowNewPatientsTip(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list_2, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showNewPatientsTip3For(PatientsScreen.this);
				}
			});
		}
		else
		{
			showNewPatientsTip3();
		}
	}

	public final void showNewPatientsTip3()
	{
		if (!settingsManager.isShowNewPatientsTip3())
			showNewPatientsTip4();
		else
		{
			settingsManager.setShowNewPatientsTip3(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list_3, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showNewPatientsTip4For(PatientsScreen.this);
				}
			});
		}
	}

	public final void showNewPatientsTip4()
	{
		// Tips 4 and 5 apply only when isEnablePqri is on.
		if (!settingsManager.isEnablePqri() || !settingsManager.isShowNewPatientsTip4())
			showNewPatientsTip5();
		else
		{
			settingsManager.setShowNewPatientsTip4(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_mips_more, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					showNewPatientsTip5For(PatientsScreen.this);
				}
			});
		}
	}

	public final void showNewPatientsTip5()
	{
		if (!settingsManager.isEnablePqri() || !settingsManager.isShowNewPatientsTip5())
			return;

		settingsManager.setShowNewPatientsTip5(false);
		settingsManager.saveSettings();
		Utilities.showTutorialPopup(this, R.drawable.tutorial_mips_list, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			}
		});
	}

	public final void openPicturePicker()
	{
		int sdk = Build.VERSION.SDK_INT;

		if (!permissionUtil.hasPermissionToReadExternalStorage(this))
		{
			// Without read permission, only lastErrorCode is set and no picker opens.
			lastErrorCode = 15;
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY);
	}

	public final void addPictureForSelectedPatient()
	{
		if (rejectIfBusy())
		{
			return;
		}

		Patient thePatient = getSelectedPatient();
		if (thePatient != null)
		{
			loadPatient(thePatient);

			patientManager.setCurrentPatient(thePatient);

			boolean isSearchResult = thePatient.isSearchResult();
			if (loadRemotePatient(thePatient))
			{
				showPleaseWait();
				// pendingAction is set before the sync prompt, so whatever handles the sync result
				// sees action 5.
				pendingAction = 5;
				promptSyncPatient(isSearchResult, thePatient);
			}
			else
			{
				refreshSearchState(false);
				showImageSourceDialog();
			}
		}
	}

	public final void postDeferredRefresh()
	{
		Handler handler = getHandler();
		handler.post(new PendingActionRunner(this));
	}

	/**
	 * Fills the patient list from the date-filtered patients when a schedule date filter is
	 * active, otherwise from the non-deleted locked patients.
	 */
	public final void refreshDisplayedPatients()
	{
		// With an active date filter, the list is copied as is. Otherwise locked patients are
		// copied without the deleted ones.
		Date date = scheduleDate;
		if (date != null && dateFilterActive)
		{
			// Cleared and refilled under the list's own lock, so other code locking allPatients
			// never sees a half-filled list.
			synchronized (allPatients)
			{
				allPatients.removeAll();
				for (int i = 0; i < filteredPatientVector.size(); i++)
				{
					Patient patient = (Patient) filteredPatientVector.elementAt(i);
					allPatients.addElement(patient);
				}
			}
		}
		else
		{
			MDTVector lockedPatients = patientManager.getLockedPatients();
			synchronized (allPatients)
			{
				allPatients.removeAll();
				for (int i = 0; i < lockedPatients.size(); i++)
				{
					Patient patient = (Patient) lockedPatients.elementAt(i);
					if (!patient.isDeleted())
					{
						allPatients.addElement(patient);
					}
				}
			}
			// Pairs with getLockedPatients above and runs only after the copy is done.
			patientManager.returnLockedPatients();
		}
	}

	public void askToCreateTestPatients()
	{
		String question = "This is your first time using the application. Do you want to create test patients?";
		new AlertDialog.Builder(_this).setMessage(question).setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				patientHelper.triggerCreationOfTestPatients(true);
				SyncEngine.setRelogin(true);
				showToast("Please wait...");
			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				patientHelper.triggerCreationOfTestPatients(false);
				checkForAvailableDbCodeUpdates();
			}
		}).show();
	}

	/**
	 * Posted through the screen's handler so the dialog is built on the handler's thread, not the
	 * caller's.
	 */
	public void asyncAskToCreateTestPatients()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				askToCreateTestPatients();
			}
		});
	}

	public void askToChangePassword()
	{
		boolean isExpired = settingsManager.isPasswordPolicyExpired();
		boolean isFirstLogin = settingsManager.isPasswordPolicyFirstLogin();

		if (!isExpired && !isFirstLogin)
		{
			return;
		}
		// Both flags are cleared and saved before the screen opens, so the prompt appears once
		// even if the user backs out. The extra is true for a first login too.
		settingsManager.setPasswordPolicyExpired(false);
		settingsManager.setPasswordPolicyFirstLogin(false);
		settingsManager.saveSettings();

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, ChangePassword.class);
		intent.putExtra("PasswordExpired", true);
		startActivityForResult(intent, 225);
	}

	/**
	 * A pending specialty database download takes precedence. Otherwise, on a first launch,
	 * unsynchronized charges are submitted instead of asking to change location.
	 */
	public void checkForAvailableDbCodeUpdates()
	{
		if (SpecialtyManager.isServerHasUpdates())
		{
			asyncHandleDownloadSpecialtyDbs();
		}
		else if (settingsManager.isJustLaunchedAskChangeLocation() &&
			!settingsManager.isLoggedInOnce())
		{
			if (PatientManager.isUnsynchronizedCharges())
			{
				submitChargesNow(false, false);
			}
			else
			{
				asyncChangeMultiLocation();
			}
		}
	}

	public void applyChargeFilter(boolean withCharges)
	{
		// Applied flag and choice are persisted before search() so the search picks them up.
		settingsManager.setChargeFilterApplied(true);
		settingsManager.setChargeFilterWithCharges(withCharges);
		settingsManager.savePersistantState();
		search();
	}

	public final void openHandoffNote()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("ReadOnly", "false");
		intent.putExtra("noteType", PatientDocumentScreen.NOTE_TYPE_HANDOFF);
		intent.setClass(_this, PatientDocumentScreen.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_DOCUMENT_EDIT);
	}

	public final void openPreferences()
	{
		// Opens Preferences
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, AppPreferencesScreen.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PREFERENCES);
	}

	public final void openBarcodeScanner()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, BarcodeScannerActivity.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SCAN_BARCODE);
	}

	public final void openCalendar()
	{
		Intent intent = new Intent(_this, BasicCalendarActivity.class);

		startActivity(intent);
	}

	public final void openInbox()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, InboxActivity.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_INBOX);
	}

	public void asyncSubmitChargesNowDialog(boolean sendImages, boolean forceSubmit)
	{
		Handler handler = getHandler();
		handler.post(new SubmitChargesPrompt(this, forceSubmit, sendImages));
	}

	public static void postShowPleaseWait(PatientsScreen screen)
	{
		screen.asyncShowPleaseWait();

		Handler handler = screen.getHandler();
		VideoLibraryLoader loader = new VideoLibraryLoader(screen);
		handler.post(loader);
	}

	public static void displayTips(PatientsScreen screen)
	{
		screen.showTips();
	}

	public static void launchCalendar(PatientsScreen screen)
	{
		screen.openCalendar();
	}

	public static void launchImageSourceSelection(PatientsScreen screen)
	{
		screen.showImageSourceDialog();
	}

	public static void launchTableColumnVisibility(PatientsScreen screen)
	{
		screen.openTableColumnVisibility();
	}

	public void asyncSearch()
	{
		asyncSearch(false, false);
	}

	public void asyncRefreshCalendar()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				updateCalendarDecoratorsFor(PatientsScreen.this);
			}
		});
	}

	public void asyncRefreshListView()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshListView();
			}
		});
	}

	public void asyncRefreshListViewData()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshListViewData();
			}
		});
	}

	public void asyncHandleDownloadSpecialtyDbs()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				handleDownloadSpecialtyDbs();
			}
		});
	}

	public void asyncDoShowSyncListForDateSelected()
	{
		// The date is captured and the field cleared before posting, so the runnable uses this
		// date and a later call cannot reuse it.
		final Date selectedDate = pendingSyncDate;
		pendingSyncDate = null;
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				PatientsScreen screen = PatientsScreen.this;
				screen.mipsFilterActive = false;
				screen.searchBySyncDate(selectedDate);
			}
		});
	}

	public void changeMultiLocation()
	{
		if (settingsManager.isAskToChangeLocationOnFocusOrLogin())
		{
			selectChangeMultiLocation();
		}
	}

	@Override
	public void asyncIncrementProgressBar(int progress, String progressMessage)
	{
		// Progress updates are dropped unless attachments are being sent now or upload status is
		// shown.
		if (SyncEngine.isSendAttachmentsNow() || SyncEngine.isShowUploadStatus())
		{
			super.asyncIncrementProgressBar(progress, progressMessage);
		}
	}

	public void delayedGetAuthorizationKeyResultWork(final String authKey)
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				Log.debug("AuthorizationKey: " + authKey);

				AppSingleton app = AppSingleton.getInstance();
				// The key is stored before it is checked, so an empty or "INVALID_AUTHORIZATION"
				// key is still recorded. Only a usable key goes on to show the patients.
				app.getMessageServiceIntegration().setTheAuthorizationKey(authKey);

				if (StringUtil.isEmpty(authKey))
				{
					return;
				}
				else if ("INVALID_AUTHORIZATION".equals(authKey))
				{
					return;
				}

				sendGcmRegistrationTokenFor(PatientsScreen.this);
			}
		});
	}

	public void addVisitForPatientContinue()
	{
		refreshSearchState(false);
		// The search state is reset even when the list is empty.
		if (this.addVisitPatients.isEmpty())
			return;

		boolean anyAdmitted = false;
		for (Patient p : addVisitPatients)
		{
			if (p.isGuestLocationAdmitted())
			{
				anyAdmitted = true;
				break;
			}
		}

		// With no admitted patient, it goes straight on. Otherwise the user must confirm, and "NO"
		// does nothing.
		if (!anyAdmitted)
		{
			setContextMenuListener(listView, new PatientsVisitTypeMenuListener(this));
		}
		else
		{
			AlertDialog.Builder b = new AlertDialog.Builder(_this);
			b.setMessage("One or more patients have been admitted. Continue?");
			b.setCancelable(false).setPositiveButton("YES", new AlertDialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					setupSwipeList(PatientsScreen.this);
				}
			}).setNegativeButton("NO",
				new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
		}
	}

	public void delayedAskAddCharge()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				promptAddChargeForNewPatient(PatientsScreen.this);
			}
		});
	}

	public void asyncClearSearchResult(final boolean hasCharges)
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshSearchStateFor(PatientsScreen.this, hasCharges);
			}
		});

	}

	/**
	 * Runs on a new worker thread, so the dialog and the list refresh go through the async helpers
	 * rather than touching views directly.
	 */
	public void asyncAdmitPatients()
	{
		Thread uploadThread = new Thread(new Runnable()
		{
			public void run()
			{
				asyncShowPleaseWait();

				Vector patientIds = new Vector();
				for (int i = 0; i < admitPatients.size(); i++)
				{
					Patient p = (Patient) admitPatients.get(i);
					patientIds.add(p.getPatientId());
				}

				// All ids are staged in a single call. If staging fails, no patient is saved, but
				// the wait dialog is still hidden and the list refreshed.
				if (patientHelper.stagePatients(patientIds, true))
				{
					for (int i = 0; i < admitPatients.size(); i++)
					{
						Patient p = (Patient) admitPatients.get(i);

						setCurrentCaseAndVisitForPatientAppointmentDate(p, scheduleDate);

						// Reads the case and visit left current by the date match above. Location,
						// room and POS then come from that visit.
						Visit visit = (Visit) ((Case) p.getCases().getCurrentObject()).getVisits().getCurrentObject();

						p.doChargeScan();
						p.setRemoveAfterSubmit(false);
						p.setCacheChanged(true);
						p.setUpdateRemote(true);
						p.setServiceLocation(visit.getLocation());
						p.setServiceRoom(visit.getRoom());
						p.setPos(visit.getPos());
						p.setPosDesc(null);

						SaveUtil.savePatient(p);
					}
				}

				asyncHidePleaseWait();
				asyncRefreshListView();
			}
		});

		uploadThread.start();
	}

	public void createOrUpdateDialysisCaseDischargeForPatient(
		Patient p,
		Date dischargeStart,
		Date dischargeEnd,
		String caseTypeText,
		String icdCode)
	{
		// The code "21", "22" or "23" gives "Hospitalization", "65" gives "Dialysis", and anything
		// else, including null, gives "Consultation". The result is then promoted to a valid case
		// type.
		String markTypeName = "Consultation";
		boolean isHemo1 = StringUtil.isSame("21", icdCode);
		boolean isHemo2 = StringUtil.isSame("22", icdCode);
		boolean isHemo3 = StringUtil.isSame("23", icdCode);
		boolean isPeriton = StringUtil.isSame("65", icdCode);

		if (isHemo1 || isHemo2 || isHemo3)
		{
			markTypeName = "Hospitalization";
		}
		else if (isPeriton)
		{
			markTypeName = "Dialysis";
		}

		markTypeName = CaseTypeVisibilityUtil.promoteCaseTypeToValidCaseType(markTypeName);

		String patientRoom = p.getServiceRoom();

		// The discharge start is saved as the last date of service before the visit and charge are
		// created.
		settingsManager.setLastDateOfService(dischargeStart);
		settingsManager.saveOftenChangedSettings();

		createVisitAndCharge(
			p,
			dischargeStart,
			null,
			markTypeName,
			caseTypeText,
			icdCode,
			patientRoom,
			false,
			null,
			"Discharge",
			false,
			false,
			dischargeEnd,
			markTypeName);
	}

	public final void updateSearchHint()
	{
		String practiceName = settingsManager.getPracticeNameToShow();
		// An empty or null practice name falls back to the plain "Search" hint.
		if (StringUtil.isEmpty(practiceName))
		{
			searchEditText.setHint("Search");
		}
		else
		{
			searchEditText.setHint(practiceName);
		}
	}

	public void delayedScrollToSelectedPatient()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				scrollToSelectedPatient();
			}
		});
	}

	public void delayedRefreshTitle()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshTitle();
			}
		});
	}

	public void delayedRefreshMenuItems()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshMenuItems();
			}
		});
	}

	public void delayedPostCreatePatientSteps()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				// The image prompt wins over the charge prompt. Each flag is cleared before its
				// prompt, so it fires once, and the charge prompt waits for a later call if both
				// are set.
				if (ActivityDataManager.isAskToAddImageAfterNewPatient())
				{
					ActivityDataManager.setAskToAddImageAfterNewPatient(false);
					askAddImage(PatientsScreen.this);
				}
				else if (ActivityDataManager.isAskToAddChargeAfterNewPatient())
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					promptAddChargeForNewPatient(PatientsScreen.this);
				}
			}
		});
	}

	public void asyncChangeMultiLocation()
	{
		// The flag is cleared right away rather than in the runnable, so
		// checkForAvailableDbCodeUpdates stops routing here before the prompt even runs.
		settingsManager.setJustLaunchedAskChangeLocation(false);
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				changeMultiLocation();
			}
		});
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
                createVisitAndCharge((Patient) batchDischargeSelections.get(i), procedureDate, dischargeCode, caseType, location,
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
                // stays, and the patient is left out of allPatients2 below.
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
            createVisitAndCharge(currentPatient, procedureDate, dischargeCode, caseType, location,
                    posCode, room, false, note, "Discharge", false, true, admitDate,
                    "Dialysis".equals(caseType) ? caseType : null);
            allPatients2.clear();
            // A guest-location discharge skips batch post-cleanup, and allPatients2 stays
            // empty after the clear.
            if (!guestLocationDischarged) {
                SyncEngine.setPerformBatchDischargePostCleanup(true);
                allPatients2.add(currentPatient);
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
            allPatients2.clear();
            allPatients2.add(patient);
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
                    menu.add(0, CONTEXT_MENU_ITEM_CLEAR_SIGN_OFF_FOR_PATIENT, 0, "Clear Sign Off");
                } else {
                    menu.add(0, CONTEXT_MENU_ITEM_MARK_SIGN_OFF_FOR_PATIENT, 0, "Mark Sign Off");
                }
            } else {
                menu.add(0, CONTEXT_MENU_ITEM_MARK_SIGN_OFF_FOR_PATIENT, 0, "Mark Sign Off");
            }
        }

        if (isOnline() && settingsManager.isEnableSchedulerMode() && settingsManager.isEnableTelehealthVideo()) {
           menu.add(0, CONTEXT_MENU_ITEM_SCHEDULE_VIDEO_APPOINTMENT, 0, "Create Telehealth Appt.");
        }

        menu.add(0, CONTEXT_MENU_ITEM_ADD_CHARGE, 0, "+Charge");
        if (codeManager.getDischargeCodes() != null &&
            codeManager.getDischargeCodes().isEmpty() == false) {
            if (hideOptionsBasedOnDateNav == false) {
                if (isDischargeable(patient)) {
                    menu.add(0, CONTEXT_MENU_ITEM_DISCHARGE, 0, "Discharge Patient");
                }
            }
        }

        menu.add(0, CONTEXT_MENU_ITEM_CHANGE_LOCATION, 0, "Change Location");
        if (UdfUtil.hasIndicatorPatientUdfs()) {
            menu.add(0, CONTEXT_MENU_ITEM_CHANGE_INDICATORS, 0, "Change Indicators");
        }

        if (settingsManager.isEnablePqri()) {
            boolean showCompleteMips = false;
            if (patient.getMipsInfo() != null) {
                Constants.MipStatusType status = patient.getMipsCurrentStatusForDisplay();
                showCompleteMips = (status == Constants.MipStatusType.eMipsPartial || status == Constants.MipStatusType.eMipsIncomplete);
            }

            if (showCompleteMips) {
                menu.add(0, CONTEXT_MENU_ITEM_COMPLETE_MIPS, 0, "Complete MIPS");
            }
        }


        menu.add(0, CONTEXT_MENU_ITEM_ADD_PICTURE, 0, "Capture Image");

        menu.add(0, CONTEXT_MENU_ITEM_ADD_AUDIO, 0, "Capture Audio");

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
                    menu.add(0, CONTEXT_MENU_ITEM_SKIP_PATIENT, 0, "Skip Patient");
                }
            }
        }

        menu.add(0, CONTEXT_MENU_ITEM_REQUEST_FOLLOW_UP, 0, "Request Follow Up");
        if (isOnline()) {
            if (settingsManager.isEnableNewFollowUpDischarge() == false) {
                if (settingsManager.isEnableFollowupAppointment() == false) {
                    menu.add(0, CONTEXT_MENU_ITEM_REQUEST_SHOW_FOLLOW_UPS, 0, "Show Follow Up Requests");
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
                            menu.add(0, CONTEXT_MENU_ITEM_SUBMIT_CHARGES_FOR_PATIENT, 0, "Submit Charges(s) for Pt");
                        }
                    }
                }
            }
        }

        if ("BLACK".equalsIgnoreCase(patient.getColorFlag()))
        {
            menu.add(0, CONTEXT_MENU_ITEM_CLEAR_BLACK_FLAG_FOR_PATIENT, 0, "Clear Black Flag");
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
                PatientsScreen.updateTitleBar(PatientsScreen.this);
            }
        });
    }

    public void launchChargeGroupScreen() {
        if (currentPatientRequiresNewImage()) {
            // A nonzero pendingAction makes rejectIfBusy turn away other actions. Cancelling
            // resets it to 0, and confirming hands off to launchImageSourceSelection.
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
                    PatientsScreen.launchImageSourceSelection(PatientsScreen.this);
                }
            });
            return;
        }
        codeManager.setCodeSearchMode(false);
        Intent intent = new Intent("android.intent.action.EDIT", null);
        intent.setClass(_this, ChargeGroupScreen.class);
        // Request code 45 is shared with the precert relaunch of ChargeGroupScreen.
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_GROUP);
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
            // No animation, which matches the no-animation close of the previous screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_GROUP);
        } else if (selected instanceof HistoricalChargeGroupScreen) {
            selected.closeViewWithNoAnimation();
            chargeGroupScreen = null;
            Intent intent = new Intent("android.intent.action.EDIT", null);
            intent.setClass(_this, HistoricalChargeGroupScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES);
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
                // The network work runs on a plain thread, so completing the PQRI triggers is
                // posted to the handler.
                PatientsScreen.this.patientHelper.getPatientMeasuresAndVisitsForDate(patient);
                PatientsScreen.this.asyncHidePleaseWait();
                PatientsScreen screen = PatientsScreen.this;
                screen.getHandler().post(new PatientsCompletePqriTriggersRunnable(screen));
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 5 results differ only in the flags they set. 7 and 129 focus and expand the
		// patient, 258 focuses without expanding, and 274 only adds it. 129 also asks for a remote
		// pull. The flags are set before asyncSearch so that search can act on them.
		if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_PATIENT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = true;
				asyncSearch();
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK_NO_ALERT)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = false;
				asyncSearch();
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_NO_SCROLL_OK)
			{
				addNewlyAddedPatient();
				bringPatientIntoView = false;
				expandPatientInViewOnScroll = false;
				asyncSearch();
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_QUICK)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = true;
				pullPatientsFromRemote = true;
				asyncSearch();
			}
			else
			{
				refreshListView();
			}

		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_PATIENT_FOR_PCP)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK)
			{
				postDeferredRefresh();
				refreshListView();
			}
			else
			{
				// Any result other than 7 abandons the pending action.
				pendingAction = 0;
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_GROUP)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_CHARGE_GROUP_OK
					|| resultCode == ActivityDataManager.RESULT_CODE_CHARGE_GROUP_CANCEL
					|| resultCode == ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST)
			{
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_NEW_CHARGES_SUMMARY)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_NEW_CHARGES_SUMMARY_OK
					|| resultCode == ActivityDataManager.RESULT_CODE_NEW_CHARGES_SUMMARY_CANCEL
					|| resultCode == ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST)
			{
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_TELL_A_FRIEND)
		{
			// No follow-up needed for this request.
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DISCHARGE_PATIENT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DISCHARGE_PATIENT_DONE)
			{
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_CHANGE_LOCATION)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_CHANGE_LOCATION_DONE)
			{
				// Scrolling to the edited patient happens only when the user setting enables it.
				// Otherwise the search runs without moving the list.
				if (settingsManager.isScrollToPatientAfterEdit())
				{
					bringPatientIntoView = true;
					expandPatientInViewOnScroll = true;
				}
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_CHANGE_INDICATORS)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_CHANGE_INDICATORS_DONE)
			{
				if (settingsManager.isScrollToPatientAfterEdit())
				{
					bringPatientIntoView = true;
					expandPatientInViewOnScroll = true;
				}
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_FILTER_SORT)
		{
			// Both results rerun the search, but only the sort result (91) persists the sort
			// configuration.
			if (resultCode == ActivityDataManager.RESULT_CODE_FILTER_SORT_DONE_SORT || resultCode == ActivityDataManager.RESULT_CODE_FILTER_SORT_DONE_FILTER)
			{
				search();
				if (resultCode == ActivityDataManager.RESULT_CODE_FILTER_SORT_DONE_SORT)
				{
					saveSortConfig();
					showToast("Sort Applied");
				}
				else
				{
					showToast("Filter Applied");
				}
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_DATE)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_CHARGE_DATE_OK)
			{
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_PQRI)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_PQRI_DONE)
			{
				refreshListViewData();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CUSTOMIZE_LIST)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_CUSTOMIZE_LIST_OK)
			{
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_PREFERENCES)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_PREFERENCES_OK)
			{
				refreshTitle();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_TYPE)
		{
			if ((resultCode == 131) ||
					(resultCode == 132))
				{
					refreshListView();
				}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DISCHARGE_SCREEN)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DISCHARGE_SCREEN_OK)
			{
				dischargeDialogDone();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT)
		{
			// Notes are applied only in mode 1. Change flags are set before the local save so the
			// saved copy carries them, and the remote update is attempted only when online.
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK && currentMode == 1)
			{
				Patient currentPatient = patientManager.getCurrentPatient();
				currentPatient.setNotes(ActivityDataManager.getGenericString());
				currentPatient.setCacheChanged(true);
				currentPatient.setUpdateRemote(true);
				SaveUtil.savePatient(currentPatient);
				if (isOnline())
				{
					patientHelper.saveOrUpdatePatient(currentPatient);
				}
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_SKIP_SCREEN)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_SKIP_SCREEN_OK)
			{
				skipDialogDone();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_CAMERA)
		{
			if (resultCode == RESULT_OK)
			{
				// An empty path or a missing file counts as a camera failure and clears
				// pendingAction, the same as a cancelled capture.
				String target = SettingsManager.getTempCameraImagePath(this);

				if (!StringUtils.isEmpty(target) && new File(target).exists())
				{
					openImagePreview(target, false, false, true);
				}
				else
				{
					asyncDisplayInfo("Error retrieving image from camera.");
					pendingAction = 0;
				}
			}
			else
			{
				pendingAction = 0;
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_AUDIO)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_AUDIO_DONE || resultCode == ActivityDataManager.RESULT_CODE_AUDIO_BACK)
			{
				SyncEngine.setSendAttachmentsNow(true, false, true);
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_PROVIDER_MULTI_SELECT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					settingsManager.setMultiProviderFilter(UdfUtil.getValuesDesc(selectedChoices));
				}
				else
				{
					settingsManager.setMultiProviderFilter("");
				}
				// The filter flag follows whether the stored string is non-empty, so an empty
				// selection stores "" and switches provider filtering off.
				if (!StringUtils.isEmpty(settingsManager.getMultiProviderFilter()))
				{
					settingsManager.setFilterByProvider(true);
				}
				else
				{
					settingsManager.setFilterByProvider(false);
				}
				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_TEAMS_MULTI_SELECT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					settingsManager.setMultiTeamsFilter(UdfUtil.getValuesDesc(selectedChoices));
				}
				else
				{
					settingsManager.setMultiTeamsFilter("");
				}

				if (!StringUtils.isEmpty(settingsManager.getMultiTeamsFilter()))
				{
					settingsManager.setFilterByTeams(true);
				}
				else
				{
					settingsManager.setFilterByTeams(false);
				}
				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_LOCATION_MULTI_SELECT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					// Each choice is trimmed and followed by ";", so ["North ", "East"] is stored
					// as "North;East;", keeping the trailing separator.
					StringBuffer lb = new StringBuffer("");
					for (int i = 0; i < selectedChoices.size(); i++)
					{
						lb.append(((String) selectedChoices.get(i)).trim()).append(";");
					}

					settingsManager.setMultiLocationFilter(lb.toString());
				}
				else
				{
					settingsManager.setMultiLocationFilter("");
				}
				if (!StringUtils.isEmpty(settingsManager.getMultiLocationFilter()))
				{
					settingsManager.setFilterByMultiLocation(true);
				}
				else
				{
					settingsManager.setFilterByMultiLocation(false);
				}

				// Clearing every location also clears the teams filter and its flag, so a teams
				// filter never survives without a location filter.
				if (StringUtils.isEmpty(settingsManager.getMultiLocationFilter()) && !StringUtils.isEmpty(settingsManager.getMultiTeamsFilter()))
				{
					settingsManager.setMultiTeamsFilter("");
					settingsManager.setFilterByTeams(false);
				}

				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK)
			{
			    handoffNoteValue = ActivityDataManager.getSelectedValue();
			    // handoffNoteValue is kept in a field because the "No" button and the note screen
			    // result (REQUEST_DOCUMENT_EDIT) save with it later. When handoff notifications are
			    // off, or the user answers "No", the handoff is saved with an empty note.
			    if(settingsManager.isEnableHandOffNotifications()){

			        new AlertDialog.Builder(_this).setMessage("Do you want to enter a Handoff note?")
	                .setCancelable(false)
	                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	                {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which)
	                  {
	                     openHandoffNoteFor(PatientsScreen.this);
	                  }
	                })
	                .setNegativeButton("No", new DialogInterface.OnClickListener()
	                {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which)
	                  {
	                      saveHandOffPatients(handoffNoteValue, "");
	                  }
	                }).show();

			    }else{

			        saveHandOffPatients(handoffNoteValue, "");
			    }
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT_PATIENT_TEAMS)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK)
			{
				String multiTeamsFilter = ActivityDataManager.getSelectedValue();

				// An empty team list does nothing. Each patient gets default UDF values before its
				// team UDF text is set, and is then saved locally. The dirty sync starts only
				// after every patient is saved and the list refresh is queued.
				if (!teamPatients.isEmpty())
				{
					Udf teamsPatientUdf = UdfUtil.getTeamsPatientUdf();

					asyncShowPleaseWait();

					for(Patient patient : teamPatients)
					{
						UdfUtil.populatePatientDefaultUdfValues(patient);

						if (teamsPatientUdf!=null)
						{
							UdfInfo udfInfo = patient.getUdfInfoForKey(teamsPatientUdf.getKey());
							if(udfInfo!=null){

								udfInfo.setTextUdfValue(multiTeamsFilter);
							}
						}

						patient.setCacheChanged(true);
						patient.setUpdateRemote(true);
						SaveUtil.savePatient(patient);
					}

					asyncHidePleaseWait();

					asyncRefreshListView();

					DirtySyncTask dirtySync = new DirtySyncTask();
					dirtySync.execute(new Void[0]);
				}
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT_VISIT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK)
			{
				filterText = ActivityDataManager.getSelectedValue();
				attachDatePickerDialog();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_DOCUMENT_EDIT)
		{
			if (resultCode == ActivityDataManager.RESULT_DOCUMENT_EDIT_HANDOFF_OK)
			{
				// RESULT_DOCUMENT_EDIT_HANDOFF_OK carries the typed note in the "noteString" extra.
				// RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL saves the handoff with an empty note.
				String noteText = data.getExtras().getString("noteString");
				saveHandOffPatients(handoffNoteValue, noteText);
			}
			else if (resultCode == ActivityDataManager.RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL)
			{
				saveHandOffPatients(handoffNoteValue, "");
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_SCAN_BARCODE)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_SCAN_BARCODE_OK)
			{
				// This local filterText shadows the field. Only a non-empty selection replaces the
				// search box text.
				String filterText = ActivityDataManager.getSelectedValue();

				if (!StringUtils.isEmpty(filterText))
				{
					searchEditText.setText(filterText);
				}
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_DONE)
			{
				// While an action is pending, the ask-to-add-charge flag is cleared first, so the
				// deferred refresh runs and the add-charge prompt below is skipped.
				if (pendingAction != 0)
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					postDeferredRefresh();
				}

				if (ActivityDataManager.isAskToAddChargeAfterNewPatient())
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					delayedAskAddCharge();
				}

			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE)
			{
				startCameraCapture();
			}
			else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY)
			{
				openPicturePicker();
			}
			else
			{
				pendingAction = 0;
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_PQRI)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_PQRI_DONE)
			{
				refreshListView();
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_SCHEDULE_CONFERENCE && resultCode == 7)
		{
			// No follow-up needed for this result.
		}
		else
		{
			// Unmatched request codes go to charge entry, and only when not in code search mode.
			// ChargeEntryUtil sees the result before any refresh below runs.
			int operatingMethod = ActivityDataManager.getOperatingMethod();

			if (!codeManager.isCodeSearchMode())
			{
				ChargeEntryUtil.onActivityResult(requestCode, resultCode, data, operatingMethod, this, isOnline());

				if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE || resultCode == ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES)
				{
					if (resultCode == ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_DONE)
					{
						refreshListView();
					}
				}
				else if (requestCode == ActivityDataManager.REQUEST_CODE_SHOW_IMAGE_GALLERY)
				{
					if (resultCode == RESULT_OK && data != null)
					{
						try
						{
							Uri selectedImage = data.getData();
							String[] filePathColumn =
							{ MediaStore.Images.Media.DATA };
							// Resolves the picked image to a file path through the MediaStore DATA
							// column. Any exception during the lookup reports failure and clears
							// pendingAction.
							Cursor cursor = getContentResolver().query(selectedImage,
									filePathColumn, null, null, null);
							try {
								cursor.moveToFirst();
								openImagePreview(cursor.getString(cursor.getColumnIndex(filePathColumn[0])), false, true, false);
							} finally {
								cursor.close();
							}
						}
						catch (Exception e)
						{
							displayInfo("Failed to import image.");
							pendingAction = 0;
						}
					}
					else
					{
						pendingAction = 0;
					}
				}
			}
		}

	}

	/**
	 * Picker results go through the same dispatch as activity results.
	 */
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {

		onActivityResult(requestCode, resultCode, data);

	}

	public void onClose() {

		closeApplication();

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each handled id returns true to consume the event. Unknown ids reach the final false, so
		// default menu handling runs.
		switch (item.getItemId()) {
		case CONTEXT_MENU_ITEM_SHOW_STATUS: {
			// connection / last sync status
			boolean isOnline = !loginHelper.isServerError() && isOnline();
			String s;
			// Branch order matters. An online, logged-in session reports the last sync time. The
			// synchronizing message shows only when online but not logged in.
			if (isOnline && loginHelper.isLoggedIn()) {
				java.util.Date lastSync = DateUtil.convertToDate(settingsManager.getLastSyncTime(), "MM-dd-yyyy HH:mm:ss");
				s = "Connected to server. Last synchronized on " + DateUtil.convertToString(lastSync, "EEE MMM dd HH:mm:ss ");
			} else if (isOnline && (loginHelper.isSynchronizing() || 
					SyncEngine.isSendingDirtyData() || SyncEngine.isSendingDirtyCharges())) {
				s = "Currently synchronizing with the server.";
			} else {
				java.util.Date lastSync = DateUtil.convertToDate(settingsManager.getLastSyncTime(), "MM-dd-yyyy HH:mm:ss");
				s = "Currently offline. Last synchronized on " + DateUtil.convertToString(lastSync, "EEE MMM dd HH:mm:ss ");
			}
			displayInfo(s);
			return true;
		}
		case CONTEXT_MENU_ITEM_CHANGE_LOCATION: {
			// Cases 3, 10, 11 and 21 share one pattern. Each loads the patient and makes it
			// current. If loadRemotePatient returns true, it shows a wait dialog and defers the
			// action via pendingAction; otherwise it acts at once.
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				// Captured before loadRemotePatient runs, so the sync prompt gets the flag as it
				// was beforehand.
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = 4;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					codeManager.setCodeSearchMode(false);
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, ChangeLocationScreen.class);
					intent.putExtra("Mode", 4);
					// The result comes back to onActivityResult with request code 81.
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_CHANGE_LOCATION);						
				}				
			}
			return true;
		}
		case CONTEXT_MENU_ITEM_SYNC_NOW: {
			hideMenu();
			
			// Resets the online count and forces a relogin, then reloads the list with no
			// selection.
			AppSingleton.getInstance();
			AppSingleton.setOnlineCount(0);
			SyncEngine.setRelogin(true);
			
			setSelectedPatient(null);
			asyncRefreshListViewData();
		} 	return true;
		case CONTEXT_MENU_ITEM_ADD_PICTURE: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				// Loads only when not yet loaded, unlike the remote-load cases, which always call
				// loadPatient.
				if (!patient.isFullyLoaded()) {
					loadPatient(patient);
				}
				patientManager.setCurrentPatient(patient);
				addPictureForSelectedPatient();
			}
		} return true;
		case CONTEXT_MENU_ITEM_ADD_CHARGE: {
			addChargeForSelectedPatient();			
		} return true;
		case CONTEXT_MENU_ITEM_CHANGE_INDICATORS: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = 6;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					codeManager.setCodeSearchMode(false);
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, ChangeIndicatorsScreen.class);
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_CHANGE_INDICATORS);						
				}				
			}
		} return true;
		case CONTEXT_MENU_ITEM_ADD_AUDIO: {
			if (rejectIfBusy()) return true;
            Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = ACTION_DICTATION;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					startAudioCapture();
				}				
			} 
			return true;
		}
		case CONTEXT_MENU_ITEM_ADD_NOTE: {
			Patient patient2 = getSelectedPatient();
			if(patient2 != null) {
				if (!patient2.isFullyLoaded()) { //load it if not yet
					loadPatient(patient2);	
				}				
				patientManager.setCurrentPatient(patient2);
				openMultiLineEdit(Integer.valueOf(1), 7, "Empty Text", "Patient Notes", patient2.getNotes());
			}
			return true;
		}
		case CONTEXT_MENU_ITEM_SHOW_CALL:
			callSupport();
			return true;
		case CONTEXT_MENU_ITEM_FILTER_BY_MULTI_PROVIDER: {
			selectChangeMultiProvider();
		}return true;
		case CONTEXT_MENU_ITEM_FILTER_BY_MULTI_TEAMS: {
			selectChangeMultiTeams();
		}return true;
		case CONTEXT_MENU_ITEM_FILTER_BY_MULTI_LOCATION: {
			selectChangeMultiLocation();
		}return true;
		case CONTEXT_MENU_ITEM_SORT1:
			openPatientListFields(0);
			return true;
		case CONTEXT_MENU_ITEM_SORT2:
			openPatientListFields(1);
			return true;
		case CONTEXT_MENU_ITEM_FILTER1:
			openPatientListFields(2);
			// Searches again only if the first filter already holds a field name.
			if (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName1))
				search();
			return true;
		case CONTEXT_MENU_ITEM_FILTER2:
			openPatientListFields(3);
			if (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName2))
				search();
			return true;
		case CONTEXT_MENU_ITEM_HIDE_FILTER1: {
			// Name, value and location-code flag are cleared together so no stale part of filter 1
			// remains.
			settingsManager.getSettings().filterFieldName1 = "";
			settingsManager.getSettings().filterValue1 = "";
			settingsManager.getSettings().locationFilterCodeApplied = false;
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case CONTEXT_MENU_ITEM_HIDE_FILTER2: {
			settingsManager.getSettings().filterFieldName2 = "";
			settingsManager.getSettings().filterValue2 = "";
			settingsManager.getSettings().locationFilterCodeApplied2 = false;
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case CONTEXT_MENU_ITEM_FILTER_CHARGES: {
			// The choice arrives through the TwoButtonActionSheetDialogListener this class
			// implements.
			new TwoButtonActionSheetDialog(this, this, "Filter Patients By Those", "With Charges for Today", "Without Charges for Today").show();
		} return true;
		case CONTEXT_MENU_ITEM_REMOVE_FILTER_CHARGES: {
			settingsManager.setChargeFilterApplied(false);
			settingsManager.setChargeFilterWithCharges(false);
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case CONTEXT_MENU_ITEM_SORT_ASC_DESC1:
			// Flips the first sort direction. The settings are saved, the list is searched again,
			// and then the sort config is saved as well.
			settingsManager.getSettings().isAscending = !settingsManager.getSettings().isAscending;
			settingsManager.savePersistantState();
			search();
			saveSortConfig();
			return true;
		case CONTEXT_MENU_ITEM_SORT_ASC_DESC2:
			settingsManager.getSettings().isAscending2 = !settingsManager.getSettings().isAscending2;
			settingsManager.savePersistantState();
			search();
			saveSortConfig();
			return true;
		case CONTEXT_MENU_CLEAR_PATIENTS_BY_DATE: {
			clearSyncDateState();
			return true;
		}
		case CONTEXT_MENU_SHOW_PATIENTS_BY_DATE: {
			showDatePicker(false);
			return true;
		}
		case CONTEXT_MENU_ITEM_QUIT: {
			finish();
		} return true;
		case CONTEXT_MENU_ITEM_DISCHARGE: {
			patientManager.setCurrentPatient(getSelectedPatient());
			startDischarge();
			hideMenu();
		} return true;
		case CONTEXT_MENU_ITEM_REQUEST_FOLLOW_UP: {
			Patient patient = getSelectedPatient();
			if(patient != null) {
				if (!patient.isFullyLoaded()) { //load it if not yet
					loadPatient(patient);	
				}
				
				patientManager.setCurrentPatient(patient);
				// The new follow-up/discharge screen takes priority over the appointment screen.
				// With neither enabled, a plain note prompt carries the request.
				if (settingsManager.isEnableNewFollowUpDischarge()){
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, FollowUpDischargeScreen.class);//FollowUp
					intent.putExtra("followUpType", FollowUpDischargeScreen.EFollowUpType.kFuFollowUp.getValue());
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_FOLLOWUP_DISCHARGE);
				} else if (settingsManager.isEnableFollowupAppointment()){
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, FollowUpAppointmentScreen.class);//FollowUp
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_FOLLOWUP_APPOINTMENT);
				} else {
					openMultiLineEdit(Integer.valueOf(0), 8, "Please provide an optional note to send along with your follow up request.", "Follow Up Request", "");
				}	
			}
		} return true;
		case CONTEXT_MENU_ITEM_REQUEST_SHOW_FOLLOW_UPS: {
			// Cached follow-ups are cleared even when no patient is selected. The wait dialog is
			// shown after the request has started.
			settingsManager.getPatientFollowUps().clear();
			Patient patient = getSelectedPatient();
			if(patient != null) {
				if (!patient.isFullyLoaded()) { //load it if not yet
					loadPatient(patient);	
				}
				patientManager.setCurrentPatient(patient);
				patientHelper.getFollowUpRequestsForPatient(patient.getPatientId());	
				showPleaseWait();
			}

		} return true;
		case CONTEXT_MENU_ITEM_SKIP_PATIENT: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = ACTION_DISCHARGE;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					dischargePatient();
				}				
			}
		}
		return true;
		case CONTEXT_MENU_ITEM_LOG_OUT: {
			logout(null);
		} return true;
        case CONTEXT_MENU_ITEM_CHANGE_PASSWORD: {
			hideMenu();
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(_this, ChangePassword.class);
			startActivityForResult(intent, 225);			
		return true;
        }

		case CONTEXT_MENU_ITEM_SUBMIT_CHARGES_FOR_PATIENT: {
			Patient patient3 = getSelectedPatient();
			// Asks for confirmation only; the YES listener receives the patient. The count shown
			// comes from getSubmittableChargesCount.
			new AlertDialog.Builder(_this)
			.setMessage("Are you sure you want to submit patient's " + patient3.getSubmittableChargesCount() + " charge(s)?")
			.setCancelable(false)
			.setPositiveButton("YES", new PatientDeleteConfirmListener(this, patient3))
					.setNegativeButton("NO", new PatientsCancelClickListener(this)).show();

		} return true;

		case CONTEXT_MENU_ITEM_MARK_SIGN_OFF_FOR_PATIENT: {
			// Sets the sign-off color to black. Case 53 clears it with an empty string.
			this.setSignOffColor(Constants.blackHexColor);
		} return true;
		case CONTEXT_MENU_ITEM_CLEAR_SIGN_OFF_FOR_PATIENT: {
			this.setSignOffColor("");
		} return true;

        case CONTEXT_MENU_ITEM_SHOW_EMAIL: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
				 
			// createChooser throws ActivityNotFoundException when no app can handle the intent, so
			// it is caught and a toast is shown instead.
			try {
				startActivity(Intent.createChooser(intent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			hideMenu();
			
                     return true;
        }
        case CONTEXT_MENU_ITEM_SHOW_SITE: {
			WebViewScreen.showWebViewWithUrlAndTitleWithNavigation(this, "https://support.example", "Support site");
			hideMenu();
            return true;
        }
        case CONTEXT_MENU_ITEM_SHOW_DEMO: {
			String url = AppConstants.Schedule_Demo_URL;
			WebViewScreen.showWebViewWithUrlAndTitle(_this, url, "Schedule a Demo");     
			hideMenu();
            return true;
        }
        // rendering provider choices
        case CONTEXT_MENU_ITEM_DIALYSIS_TRANSIENT: {
			this.chooseRenderingProvider("Transient");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_LIMITED: {
			this.chooseRenderingProvider("Limited");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE: {
			this.chooseRenderingProvider("Comprehensive");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_HD_TRANSIENT: {
			this.chooseRenderingProvider("HD - Transient");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_HD_LIMITED: {
			this.chooseRenderingProvider("HD - Limited");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_HD_COMPREHENSIVE: {
			this.chooseRenderingProvider("HD - Comprehensive");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_PD_COMPREHENSIVE: {
			this.chooseRenderingProvider("PD - Comprehensive");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_PD_TRAINING: {
			this.chooseRenderingProvider("PD - Training");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_PD: {
			this.chooseRenderingProvider("PD");             	
            return true;
        }
        case CONTEXT_MENU_ITEM_DIALYSIS_AKI: {
			this.chooseRenderingProvider("AKI");             	
            return true;
        }  
        case CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE_TH: {
			this.chooseRenderingProvider("Comprehensive TH");             	
            return true;
        }               
        case CONTEXT_MENU_ITEM_CLEAR_BLACK_FLAG_FOR_PATIENT: {
			// Checked once up front. The server update is sent only when online; otherwise only
			// the local save with updateRemote set remains.
			boolean usingWireless = this.isOnline();
			Patient patient = getSelectedPatient();
			if (patient != null){
				String color = patient.getColorFlag();
				// Only a BLACK flag is cleared. Any other color leaves the patient untouched.
				if ("BLACK".equals(color)) {
					patient.setColorFlag("");
					patient.setCacheChanged(true);
					patient.setUpdateRemote(true);
					SaveUtil.savePatient(patient, patient.getPatientId());
					if (usingWireless) {
						// Always true here, since it was set just above.
						if (patient.isUpdateRemote()) {
							List<Patient> patients = new ArrayList<Patient>();
							patients.add(patient);
							patientHelper.saveOrUpdatePatientDelayedDropToServer(patients, false);
						} 
					}
					asyncSearch();
				}
			}
            return true;
        }   
        case CONTEXT_MENU_ITEM_COMPLETE_MIPS: {
			Patient patient3 = getSelectedPatient();
			if(patient3 != null) {
				asyncShowPleaseWait("Please wait...");
				this.loadMipsForRemotePatientThread(patient3); 
			}
            return true;
        }  
        case CONTEXT_MENU_ITEM_MIPS_CANCEL:
            return true;
        case CONTEXT_MENU_ITEM_SCHEDULE_VIDEO_APPOINTMENT: {
			videoCallNow = false;
			// Uses the selectedPatient field rather than getSelectedPatient(), and passes false as
			// the MeetNow extra.
			patientManager.setCurrentPatient(selectedPatient);
			Intent intent = new Intent(this, AppointmentScreen.class);
			intent.putExtra("MeetNow",videoCallNow);
			startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SCHEDULE_CONFERENCE);
            return true;
        } 
        case CONTEXT_MENU_ITEM_CLEAR_ALL_FILTERS: {
			// Clears every filter at once, unlike 16, 17 and 19, which each clear one.
			settingsManager.clearAllFilters();
			showToast("Filter Removed");
			search();
            return true;
        }        
		case CONTEXT_MENU_ITEM_MIPS_CURRENT_YEAR: {   
			setDateForMode(chargesDateMode);         	
            return true;
        }
		case CONTEXT_MENU_ITEM_MIPS_LAST_YEAR: {       
			setDateForMode(followUpDateMode);         	
            return true;
        }
        }
		return false;
	}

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

        dateFilterActive = false;
        mipsFilterActive = false;
        scheduleDate = null;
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
                // the scanner is not opened on this tap.
                if (!permissionUtil.hasPermissionToAccessCamera(PatientsScreen.this)) {
                    pendingAction = 17;
                    return;
                }

                openBarcodeScannerFor(PatientsScreen.this);
            }
        });

        actionButton = (Button) view.findViewById(R.id.search_clearable_button);
        actionButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                refreshSearchStateFor(PatientsScreen.this, true);
            }
        });

        filterButton = (Button) view.findViewById(R.id.search_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                attachContextMenuFor(PatientsScreen.this, v);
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
                setDateAndSearch(new Date());
            }


        });

        calendarDateText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AutoTransition autoTransition = new AutoTransition();
                autoTransition.setDuration(300);
                TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.LinearLayout01), autoTransition);
                // switch between week and month display
                if (CalendarModes.of(calendarView) == CalendarMode.WEEKS) {
                    calendarView.state().edit().setCalendarDisplayMode(CalendarMode.MONTHS).commit();
                } else {
                    calendarView.state().edit().setCalendarDisplayMode(CalendarMode.WEEKS).commit();
                }
            }


        });

        hospitalCategoryIcon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                resetToHospitalModeFor(PatientsScreen.this);
            }
        });

        rightImage.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showScheduleViewFor(PatientsScreen.this);
            }
        });

        // Setup the list
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            // A right swipe adds the row's patient to pendingPatients at most once, and closing
            // from the right removes it, so the list mirrors the rows currently swiped open.
            public void onOpened(int position, boolean toRight) {
                if (toRight) {
                    Patient patient = patientAtFor(PatientsScreen.this, position);
                    if (!pendingPatients.contains(patient)) {
                        pendingPatients.add(patient);
                    }
                }
            }

            public void onClosed(int position, boolean fromRight) {
                if (fromRight) {
                    Patient patient = patientAtFor(PatientsScreen.this, position);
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
                        loadMipsForSelectedPatient(PatientsScreen.this);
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
                        loadMipsForSelectedPatient(PatientsScreen.this);
                    } else if (PatientsScreen.this.settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                        openPatientForCharge(PatientsScreen.this);
                    } else {
                        addChargeForSelectedPatient();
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
                            pendingMessage = newToken;

                            // The token is kept in pendingMessage and read back through
                            // getPendingMessage; messaging is authorized only when it is not
                            // blank.
                            settingsManager.setGcmRegistrationId(getPendingMessage(PatientsScreen.this));
                            settingsManager.saveOftenChangedSettings();

                            if (StringUtils.isNotBlank(PatientsScreen.getPendingMessage(PatientsScreen.this))) {
                                registerGcmTokenIfNeeded();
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
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_INBOX);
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
        // Precert wins over MIPS when both could apply. Each special menu also needs dateFilterActive,
        // and precert needs a non-null scheduleDate, so clearing the date filter always falls back
        // to the plain patient list menu.
        if (settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected && scheduleDate != null && dateFilterActive) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.patient_list_precert, menu);
        } else if (settingsManager.isEnablePqri() && mipsFilterActive && dateFilterActive) {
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
                    if (dateFilterActive) {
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
                    startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_PATIENT);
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
            case ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE: {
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

    /**
     * Called once batch discharge has been confirmed. Patients marked delayed drop-off are taken
     * out of the batch and only have that mark cleared. Every other batch patient is queued for
     * deletion. Online, removal is left to patientHelper and the batch lists are kept. Offline,
     * patients are dropped from allPatients here and both batch lists are emptied.
     */
    public void performPostBatchDischargeCleanup() {
        // The sync flag is cleared first, so a later sync does not run this cleanup again for the
        // same batch.
        SyncEngine.setPerformBatchDischargePostCleanup(false);
        if (!allPatients2.isEmpty()) {
            boolean online = isOnline();
            List<Patient> delayedDropOffPatients = new ArrayList<>();
            for (int i = 0; i < allPatients2.size(); i++) {
                Patient patient = (Patient) allPatients2.get(i);
                // The delayed drop-off mark is reset before the patient reaches
                // saveOrUpdatePatientDelayedDropToServer. Offline, nothing else happens to these
                // patients here.
                if (patient.isDelayedDropOff()) {
                    delayedDropOffPatients.add(patient);
                    patient.setDelayedDropOff(false);
                }
            }
            // Removing them before queueDeletePatients keeps delayed drop-off patients out of the
            // delete queue and in allPatients.
            if (!delayedDropOffPatients.isEmpty()) {
                allPatients2.removeAll(delayedDropOffPatients);
            }
            // With no connection patientHelper is not called, so the local list is trimmed
            // directly. This is done under the allPatients lock that refreshListViewData also
            // takes.
            if (!online && !allPatients2.isEmpty()) {
                synchronized (allPatients) {
                    for (int i = 0; i < allPatients2.size(); i++) {
                        allPatients.removeElement(allPatients2.get(i));
                    }
                }
            }
            // The delete is queued in both the online and offline paths.
            if (!allPatients2.isEmpty()) {
                patientManager.queueDeletePatients(allPatients2);
            }
            if (online) {
                if (!allPatients2.isEmpty()) {
                    patientHelper.removePatients(allPatients2);
                }
                if (!delayedDropOffPatients.isEmpty()) {
                    patientHelper.saveOrUpdatePatientDelayedDropToServer(delayedDropOffPatients, true);
                }
            } else {
                // Only the offline path resets the selection, re-runs the search and empties both
                // batch lists. Online, they stay filled after this method returns.
                setSelectedPatient(null);
                setLockedPatient((Patient) null);
                asyncSearch(true);
                asyncToast("Patient(s) Removed");
                allPatients2.clear();
                batchDischargeSelections.clear();
            }
        }
    }

    /**
     * Failure path: the flag is reset and the batch is discarded. No patient is removed or queued.
     */
    public void performPostBatchDischargeCleanupError() {
        SyncEngine.setPerformBatchDischargePostCleanup(false);
        allPatients2.clear();
        batchDischargeSelections.clear();
    }

    /**
     * Only the first call stores the version and path. Later calls are ignored until
     * canQueueUpgradeMessage is set to true again.
     */
    public void queueUpgradeMessage(String upgradeVersion, String upgradePath) {
        if (canQueueUpgradeMessage) {
            canQueueUpgradeMessage = false;
            SyncEngine.setUpgradeVersion(upgradeVersion);
            SyncEngine.setUpgradePath(upgradePath);
        }
    }

    public void refreshListView() {
        listView.invalidateViews();
    }

    /**
     * Rebuilds patients as section header strings followed by their patients, and fills the
     * fast-scroll index. Locks are taken in the order patients, allPatients, itemKeys. Any
     * other code taking more than one of them should keep the same order.
     */
    public void refreshListViewData() {
        ArrayAdapter adapter = (PatientListAdapter) listView.getAdapter();
        synchronized (this.patients) {
            this.patients.removeAll();
            // A copy is taken so the allPatients lock is held only for the copy, not for the whole
            // rebuild.
            ArrayList patients = new MDTVector();
            synchronized (allPatients) {
                patients.addAll(allPatients);
            }
            // the schedule view puts all patients under one blank section
            boolean singleSection = settingsManager.getPatientListToolbarActionSelected()
                    == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected
                    && scheduleDate != null && dateFilterActive;
            synchronized (itemKeys) {
                HashMap<String, Integer> sectionIndexes = new HashMap<>();
                itemKeys.clear();
                sectionPositions.clear();
                int size = patients.size();
                int position = 0;
                // A header is added only the first time a section name appears. Patients must
                // already be grouped by the sort field, or a later patient lands under whichever
                // section came before it. Example: names "A", "A", "B" give patients ["A", p1,
                // p2, "B", p3], sectionPositions [0, 3] and itemKeys ["A", "B"].
                for (int i = 0; i < size; i++) {
                    Patient patient = (Patient) patients.get(i);
                    String sectionName;
                    if (singleSection) {
                        // A single blank name yields one header and a one-entry index holding " ".
                        sectionName = " ";
                    } else {
                        sectionName = PatientListUtil.getSortFieldValue(patient,
                                settingsManager.getSettings().sortFieldName);
                    }
                    if (!sectionIndexes.containsKey(sectionName)) {
                        sectionIndexes.put(sectionName, position);
                        // sectionName must be non-null and non-empty. substring(0, 1) throws on an
                        // empty string.
                        itemKeys.add(sectionName.substring(0, 1).toUpperCase());
                        sectionPositions.add(Integer.valueOf(position));
                        this.patients.add(sectionName);
                        position++;
                    }
                    this.patients.add(patient);
                    position++;
                }
            }
            this.patients.isEmpty();
            // Read before the adapter is notified, so the old scroll position can be restored
            // afterwards.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
            if (bringPatientIntoView) {
                bringPatientIntoView = false;
                delayedScrollToSelectedPatient();
            } else {
                // Clamped to the last row when the list has shrunk. On an empty list this gives
                // -1, and setSelection is skipped.
                if (firstVisiblePosition >= this.patients.size()) {
                    firstVisiblePosition = this.patients.size() - 1;
                }
                if (firstVisiblePosition >= 0) {
                    listView.setSelection(firstVisiblePosition);
                }
            }
            // Posted to the handler so the action runs after this refresh has finished, against
            // the rebuilt list.
            if (expandPatientInViewOnScroll) {
                expandPatientInViewOnScroll = false;
                SwipeListView swipeListView = listView;
                PostRefreshAction postRefreshAction = new PostRefreshAction(this);
                getHandler().post(new ListViewActionRunner(this, swipeListView, postRefreshAction));
            }
            if (ActivityDataManager.isAskToAddImageAfterNewPatient()
                    || ActivityDataManager.isAskToAddChargeAfterNewPatient()) {
                delayedPostCreatePatientSteps();
            }
        }
        // Called after the patients lock is released.
        refreshTitle();
        postDialysisButtonUpdate();
    }

    /**
     * Updates the slide-out menu only while it is showing. The status button reads "Online" only
     * when the server is reachable and the user is logged in. It reads "Synchronizing" when the
     * server is reachable but the user is not logged in and a sync or dirty-data send is running.
     * It reads "Offline" otherwise.
     */
    public void refreshMenuItems() {
        boolean menuShowing = mMenu.isMenuShowing();
        if (menuShowing && addButton != null) {
            boolean serverReachable = !loginHelper.isServerError() && isOnline();
            if (serverReachable && loginHelper.isLoggedIn()) {
                addButton.setText("Status: Online");
                addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
            } else if (serverReachable && (loginHelper.isSynchronizing() || SyncEngine.isSendingDirtyData()
                    || SyncEngine.isSendingDirtyCharges())) {
                addButton.setText("Status: Synchronizing");
                addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
            } else {
                addButton.setText("Status: Offline");
                addButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
            }
        }
        if (mMenu.isMenuShowing()) {
            boolean unsynchronizedCharges = PatientManager.isUnsynchronizedCharges();
            long newChargesCount = PatientManager.getNewChargesCount();
            if (emptyStateText != null) {
                // Submit is enabled only with unsynchronized charges, a connection, login possible
                // and no sync or send running. This keeps a manual submit from overlapping an
                // automatic one.
                if (unsynchronizedCharges && isOnline() && settingsManager.isAbleToLoginIn()
                        && !loginHelper.isSynchronizing() && !SyncEngine.isSendingDirtyData()
                        && !SyncEngine.isSendingDirtyCharges()) {
                    emptyStateText.setEnabled(true);
                    DataHelpers.setTextColorFromResource(this, R.color.red, emptyStateText);
                    emptyStateText.setTypeface(null, Typeface.BOLD);
                } else {
                    emptyStateText.setEnabled(false);
                    DataHelpers.setTextColorFromResource(this, R.color.light_grey, emptyStateText);
                    emptyStateText.setTypeface(null, Typeface.NORMAL);
                }
                emptyStateText.setText(DataHelpers.newBuilderFromString("Submit Charges(")
                        .append(Long.toString(newChargesCount)).append(")").toString());
            }
            // The summary is enabled when there are unsynchronized charges, or when the schedule
            // view has a draft charge on the selected date.
            if (chargeSummaryText != null) {
                // in the schedule view, look for draft charges on the selected date
                boolean hasDraftCharges = false;
                if (settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected()
                        == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                    Date selectedDate = scheduleDate;
                    if (selectedDate != null && dateFilterActive) {
                        ArrayList displayedPatientList = patientManager.getDisplayedPatientList();
                        for (int p = 0; p < displayedPatientList.size(); p++) {
                            Patient patient = (Patient) displayedPatientList.get(p);
                            int draftChargeCount = 0;
                            if (patient.getCases() != null && patient.getCases().size() > 0) {
                                for (int c = 0; c < patient.getCases().size(); c++) {
                                    Case patientCase = (Case) patient.getCases().get(c);
                                    if (patientCase.getVisits() != null && patientCase.getVisits().size() > 0) {
                                        for (int v = 0; v < patientCase.getVisits().size(); v++) {
                                            Visit visit = (Visit) patientCase.getVisits().get(v);
                                            if (visit.getCharges() != null && visit.getCharges().size() > 0) {
                                                for (int ch = 0; ch < visit.getCharges().size(); ch++) {
                                                    Charge charge = (Charge) visit.getCharges().get(ch);
                                                    // The draft status match ignores case. The date
                                                    // match is left to DateUtil.isDateSameOtherDate.
                                                    if (DateUtil.isDateSameOtherDate(selectedDate, charge.getProcedureDate())
                                                            && "DRAFT".equalsIgnoreCase(charge.getChargeStatus())) {
                                                        draftChargeCount++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The scan stops at the first displayed patient with a matching draft
                            // charge, since one is enough to enable the summary.
                            if (draftChargeCount > 0) {
                                hasDraftCharges = true;
                                break;
                            }
                        }
                    }
                }
                if (!unsynchronizedCharges && !hasDraftCharges) {
                    chargeSummaryText.setEnabled(false);
                    DataHelpers.setTextColorFromResource(this, R.color.light_grey, chargeSummaryText);
                    chargeSummaryText.setTypeface(null, Typeface.NORMAL);
                } else {
                    chargeSummaryText.setEnabled(true);
                    DataHelpers.setTextColorFromResource(this, R.color.blue, chargeSummaryText);
                    chargeSummaryText.setTypeface(null, Typeface.BOLD);
                }
                chargeSummaryText.setText(DataHelpers.newBuilderFromString("New Charges Summary(")
                        .append(Long.toString(newChargesCount)).append(")").toString());
            }
            if (ageText != null) {
                boolean onlineFeatureAvailable = isOnlineFeatureAvailable();
                ageText.setEnabled(settingsManager.isEnablePqri() && onlineFeatureAvailable);
                ageText.setTextColor(settingsManager.isEnablePqri() && onlineFeatureAvailable
                        ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.light_grey));
            }
            if (appointmentCalendarView != null) {
                boolean onlineFeatureAvailable = isOnlineFeatureAvailable();
                appointmentCalendarView.setEnabled(settingsManager.isEnableAppointmentCalendar() && onlineFeatureAvailable);
                appointmentCalendarView.setTextColor(getResources().getColor(
                        settingsManager.isEnableAppointmentCalendar() && onlineFeatureAvailable
                                ? R.color.black : R.color.light_grey));
            }
        }
    }

    /**
     * Builds the screen title. The schedule tab always shows "Schedule" plus the state suffix.
     * Other views show "Patients", "Hospital" or the location filter, followed by a count, the
     * schedule date (M/d/yy) or "MIPS" in parentheses.
     */
    public void refreshTitle() {
        final String SCHEDULE = "Schedule";
        final String PATIENTS = "Patients";
        final String HOSPITAL = "Hospital";
        boolean enableCustomFilter = false;
        String location = "";
        String state = "";
        String myState = "";
        MDTVector myList;

        boolean serverError = loginHelper.isServerError();
        boolean serverReachable = !serverError && isOnline();
        // The state suffix stays empty only when the server is reachable and the user is logged
        // in. It is "[Syncing]" when reachable with a sync or send running, and "[Offline]"
        // otherwise.
        if (!serverReachable || !loginHelper.isLoggedIn()) {
            if (serverReachable && (loginHelper.isSynchronizing()
                    || SyncEngine.isSendingDirtyData()
                    || SyncEngine.isSendingDirtyCharges())) {
                state = "[Syncing]";
            } else {
                state = "[Offline]";
            }
        }

        // The location filter text replaces the "Patients"/"Hospital" prefix only in the filtered
        // branch below.
        if (settingsManager.isFilterByMultiLocation() && !StringUtil.isEmpty(settingsManager.getMultiLocationFilter())) {
            location = settingsManager.getMultiLocationFilter();
        }
        boolean scheduleFilterDisplayed = settingsManager.getPatientListToolbarActionSelected()
                == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected;
        int patientCount;
        int size;
        // With no search and no date filter, the total comes from PatientManager. The search/date
        // branch below counts allPatients instead.
        if (!searchActive && !dateFilterActive) {
            patientCount = PatientManager.getPatientCount();
            if (settingsManager.isEnableSchedulerMode()
                    && settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                enableCustomFilter = true;
            }
            // In scheduler mode outside the schedule tab, only patients accepted by
            // countSubmittablePatients are counted. Each getLockedPatients must be matched by
            // returnLockedPatients.
            if (enableCustomFilter) {
                myList = patientManager.getLockedPatients();
                patientCount = countSubmittablePatients(myList);
                patientManager.returnLockedPatients();
            }

            // Any field filter, charge filter, location filter or provider filter switches to the
            // "shown of total" form.
            if ((!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName1) && !StringUtil.isEmpty(settingsManager.getSettings().filterValue1)) ||
                    (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName2) && !StringUtil.isEmpty(settingsManager.getSettings().filterValue2)) ||
                    settingsManager.getChargeFilterApplied() ||
                    settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByProvider()) {
                size = allPatients.size();
                if (enableCustomFilter) {
                    size = countSubmittablePatients(allPatients);
                }
                if (!settingsManager.isSkipDateLocationScreen()) {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            // Example: 12 filtered patients out of 40 with no connection gives
                            // "Patients(12 of 40)[Offline]".
                            setTitle(sb.append(myState).append("(").append(Integer.toString(size)).append(" of ").append(Integer.toString(patientCount)).append(")").append(state).toString());
                        }
                    }

                } else {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            // When the date/location screen is skipped, today's date is shown
                            // instead of a count.
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                        }
                    }
                }
            } else {
                if (!settingsManager.isSkipDateLocationScreen()) {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? "Patients(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            // With no filter, only the total is shown, for example "Patients(40)".
                            setTitle(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(Integer.toString(patientCount)).append(")").append(state).toString());
                        }
                    }
                } else {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                        }
                    }
                }
            }
        } else {
            // During a search or date filter, the count is taken from the list currently shown.
            size = allPatients.size();

            if (settingsManager.isEnableSchedulerMode()
                    && settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                enableCustomFilter = true;
            }

            if (enableCustomFilter) {
                size = countSubmittablePatients(allPatients);
            }
            if (!settingsManager.isSkipDateLocationScreen()) {
                if (dateFilterActive && scheduleDate != null) {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                    }
                } else {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Only the number shown is given here, with no total.
                        setTitle(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(Integer.toString(size)).append(")").append(state).toString());
                    }

                }
            } else {
                if (dateFilterActive && scheduleDate != null) {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                    }

                } else {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                    }

                }
            }
        }

    }

    @Override
    public void refreshToggleMenu() {
        // The menu scroll view is reset to the top before its items are refreshed.
        listScrollView.scrollTo(0, 0);
        refreshMenuItems();
    }

    /**
     * Posted to the handler so the sync call starts after the current call has returned. The
     * locked patient list is returned right after synchronizeDirtyObjects. The selection is then
     * cleared and the list refreshed.
     */
    public void retrySubmit() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                syncEngine.synchronizeDirtyObjects(patientManager.getLockedPatients(), true, true,
                        patientHelper.getActualScreen(), true, (PatientsScreen) _this);
                patientManager.returnLockedPatients();
                setSelectedPatient(null);
                asyncRefreshListView();
            }
        });
    }

    /**
     * On success, work happens only when returnedData is present and its ResultStatus is "S_OK";
     * other responses are ignored. On failure, per-method cleanup runs so that queues, locks and
     * pending references are not left set.
     */
    @Override
    public void rpcResultCallback(String methodCalledName,
                                  String actionTaken,
                                  RpcErrorStatus m_errorStatus,
                                  Map returnedData)
            throws Exception {
        boolean showMessage = false;
        String message = "";
        if (m_errorStatus.isSuccess()) {
            // No error
            if (returnedData != null) {
                if (((String) returnedData.get("ResultStatus")).equals("S_OK")) {
                    if (methodCalledName.equals("getLoginSession2")) {
                        listState = 0;
                        int count;
                        // allPatients is read under its own lock because other threads change it.
                        synchronized (allPatients) {
                            count = allPatients.size();
                        }
                        // When starting from the local cache with nothing loaded yet, the list
                        // view is refreshed right away.
                        if (loadingLocalCache && count <= 0) {
                            asyncRefreshListView();
                        }

                        // Session fields and settings are written under the session lock, so other
                        // threads holding that lock never see a half-updated session.
                        synchronized (LoginHelper.m_daoLoginSession) {
                            appInstance.getSettingsManager().setValidLogin(true);
                            LoginHelper.m_daoLoginSession.setName((String) returnedData
                                    .get("Name"));
                            LoginHelper.m_daoLoginSession.setId((String) returnedData.get("Id"));
                            LoginHelper.m_daoLoginSession.setSyncFeatures((String) returnedData
                                    .get("SyncFeatures"));
                            LoginHelper.m_daoLoginSession.setSession((String) returnedData
                                    .get("Session"));
                            LoginHelper.m_daoLoginSession.setResultStatus((String) returnedData
                                    .get("ResultStatus"));
                            LoginHelper.m_daoLoginSession.setEntityKey((String) returnedData
                                    .get("EntityKey"));
                            LoginHelper.m_daoLoginSession.setVersion((String) returnedData
                                    .get("Version"));
                            settingsManager.setOwnerPhysician((String) returnedData.get("OwnerPhysician"));
                            settingsManager.setUserEntityKey((String) returnedData.get("EntityKey"));
                            settingsManager.setDefaultCaseType((String) returnedData.get("DefaultCaseType"));
                            settingsManager.setEnablePqri(StringUtil.convertToBoolean(((String) returnedData
                                    .get("EnablePQRI"))));
                            settingsManager.setEnablePQRILimits(StringUtil.convertToBoolean(((String) returnedData
                                    .get("EnablePQRILimits"))));
                            settingsManager.setEnableTranscribe(StringUtil.convertToBoolean(((String) returnedData
                                    .get("EnableTranscribe"))));
                            settingsManager.setEnableDischargeOnly(StringUtil.convertToBoolean(((String) returnedData
                                    .get("EnableDischargeOnly"))));

                            settingsManager.setDefaultServiceGroupKey((String) returnedData.get("DefaultServiceGroupKey"));
                            settingsManager.setChatterServerUrl((String) returnedData.get("md.chatter.box.server.url"));

                            boolean tempInsertTestData = StringUtil.convertToBoolean(((String) returnedData
                                    .get("AskToInsertDummyData")));
                            // The dummy-data flag is only ever set from here, never cleared. It is
                            // cleared, and saved, just before the prompt on sync success.
                            if (tempInsertTestData) {
                                settingsManager.setAskToInsertDummyData(tempInsertTestData);
                            }
                            settingsManager.setEnableColorFlags(StringUtil.convertToBoolean(
                                    ((String) returnedData.get("EnableColorFlags")), false));
                            settingsManager.setEnableExtendedColorFlags(StringUtil.convertToBoolean(
                                    ((String) returnedData.get("EnableExtendedColorFlags")), false));

                            settingsManager.setEnablePullPatientsByDate(StringUtil.convertToBoolean(
                                    ((String) returnedData.get("EnablePullPatientsBySyncDate")), false));

                            settingsManager.setSkipColorCode((String) returnedData.get("SkipColorCode"));

                            settingsManager.setEnableBlackFlag(StringUtil.convertToBoolean(((String) returnedData
                                    .get("EnableBlackColorFlag"))));

                            settingsManager.setPracticeNameToShow((String) returnedData
                                    .get("PracticeNameToShow"));

                            settingsManager.setIcd10EffectiveDate(StringUtil.convertToLong((String) returnedData
                                    .get("Icd10Effective")));
                            settingsManager.setIcd9ExpireDate(StringUtil.convertToLong((String) returnedData
                                    .get("Icd9Expire")));

                            settingsManager.setLoggedInOnce(true);
                            // A successful login resets the failed-login counter used to silence
                            // retry errors.
                            AppSingleton.getInstance().setOnlineCount(0);

                            settingsManager.setVitalWareCnonce((String) returnedData.get("VitalWareCnonce"));
                            settingsManager.setVitalWareOauthToken((String) returnedData.get("VitalWareOauthToken"));
                            settingsManager.setVitalWareOauthVerifier((String) returnedData.get("VitalWareOauthVerifier"));
                            settingsManager.setVitalWareUserName((String) returnedData.get("VitalWareUserName"));

                            settingsManager.setImoOrganizationId((String) returnedData.get("imoOrganizationId"));
                            settingsManager.setImoServerHost((String) returnedData.get("imoServerHost"));
                            settingsManager.setImoServerPort((String) returnedData.get("imoServerPort"));
                            settingsManager.setImoServerHostCpt((String) returnedData.get("cptImoServerHost"));
                            settingsManager.setImoServerPortCpt((String) returnedData.get("cptImoServerPort"));

                            settingsManager.setPasswordPolicyDesc((String) returnedData.get("passwordPolicyDesc"));
                            settingsManager.setPasswordPolicyExpired(StringUtil.convertToBoolean(((String) returnedData.get("passwordPolicyExpired")), false));
                            settingsManager.setPasswordPolicyFirstLogin(StringUtil.convertToBoolean(((String) returnedData.get("passwordPolicyFirstLogin")), false));
                            settingsManager.setPasswordPolicyRegEx((String) returnedData.get("passwordPolicyRegEx"));

                            settingsManager.setEmail((String)returnedData.get("UserEmailAddress"));

                            settingsManager.setEnableHandOffNotifications(
                                    StringUtil.convertToBoolean(((String)returnedData.get("EnableHandOffNotifications")), false));

                            settingsManager.setDialysisN18dot5ColorUdfId(StringUtil.convertToLong((String)returnedData.get("DialysisN18dot5ColorUdfId")));

                            settingsManager.setSignOffColorUdfId(StringUtil.convertToLong((String)returnedData.get("SignOffColorUdfId")));

                            settingsManager.setEnableDialysisFeatures(
                                StringUtil.convertToBoolean((String)returnedData.get("EnableDialysisFeatures"), false));

                            settingsManager.setEnableDialysisFeaturesV2(
                                StringUtil.convertToBoolean((String)returnedData.get("EnableDialysisFeaturesV2"), false));

                            settingsManager.setEnableDialysisFeaturesV4(
                                StringUtil.convertToBoolean((String)returnedData.get("EnableDialysisFeaturesV4"), false));

                            settingsManager.setDisableRVUValues(
                                    StringUtil.convertToBoolean((String)returnedData.get("DisableRVUValues"), false));

                            settingsManager.setRequirePcpForHospPatient(
                                StringUtil.convertToBoolean((String)returnedData.get("RequirePcpForHospPatient"), false));


                            settingsManager.setEnableNewFollowUpDischarge(
                                    StringUtil.convertToBoolean((String)returnedData.get("EnableNewFollowUpDischarge"),  false));

                            settingsManager.setEnableFollowupAppointment(
                                    StringUtil.convertToBoolean((String)returnedData.get("enableFollowupAppointment"),  false));

                            settingsManager.setDialysisCaseType((String)returnedData.get("DialysisCaseType"));

                            settingsManager.setUserIsMidLevel(
                                    StringUtil.convertToBoolean((String)returnedData.get("UserIsMidLevel"),  false));
                            settingsManager.setObgynMidLevelAssistantSurgeonInsurances((String) returnedData.get("ObgynMidLevelAssistantSurgeonInsurances"));
                            settingsManager.setAskToAddImageForNewPatients(
                                    StringUtil.convertToBoolean((String)returnedData.get("AskToAddImageForNewPatients"),  false));
                            settingsManager.setCaptureFacesheetForAllPatients(
                                    StringUtil.convertToBoolean(((String)returnedData.get("CaptureFacesheetForAllPatients")), false));
                            settingsManager.setEnableAskDischargeNotes(
                                    StringUtil.convertToBoolean(((String)returnedData.get("EnableAskDischargeNotes")), false));

                            settingsManager.setEnableAKICopyOwnerToRender(
                                    StringUtil.convertToBoolean(((String)returnedData.get("EnableAKICopyOwnerToRender")), false));

                            settingsManager.setEnableDialysisVisitProviderChange(
                                    StringUtil.convertToBoolean(((String) returnedData.get("EnableDialysisVisitProviderChange")), false));

                            settingsManager.setEnableBarcodeScanner(StringUtil.convertToBoolean((String)returnedData.get("enableBarcodeScanner"), false));

                            // This setter is static on SettingsManager, unlike the instance
                            // setters around it.
                            SettingsManager.setEnableIMOproxy(StringUtil.convertToBoolean((String)returnedData.get("EnableIMOproxy"),
                                    false));
                            settingsManager.setProviderFilterOnOwnerOnly(StringUtil.convertToBoolean((String)returnedData.get("ProviderFilterOnOwnerOnly"), false));
                            settingsManager.setEnableSchedulerMode(StringUtil.convertToBoolean((String)returnedData.get("SchedulerMode"), false));
                            settingsManager.setEnableTelehealthVideo(StringUtil.convertToBoolean((String)returnedData.get("EnableTelehealthVideo"), false));
                            settingsManager.setEnableAppointmentCalendar(StringUtil.convertToBoolean((String)returnedData.get("EnableAppointmentCalendar"), false));

                            // If the server sends an empty dialysis case type, "Dialysis" is used.
                            // This is set before the save below so the default is persisted.
                            if (StringUtils.isEmpty(settingsManager.getDialysisCaseType())) {
                                settingsManager.setDialysisCaseType("Dialysis");
                            }

                            // Settings are persisted before the login state checks and the
                            // post-login hooks run, so those steps read the new values.
                            settingsManager.savePersistantState();

                            LoginHelper.m_errorStatus = m_errorStatus;

                            changePasswordAsync();
                            refreshOnHandler();
                            postDialysisButtonUpdate();
                            showScheduleOnLogin();
                        }

                        String deviceUniqueToken = TextUtil.NullBlank((String) returnedData.get("remoteDeviceUniqueToken"));

                        // The device token is stored and saved only when the server sends a
                        // non-empty one that differs from the stored one, or when none is stored
                        // yet.
                        if (!StringUtil.isEmpty(deviceUniqueToken)
                                && (StringUtil.isEmpty(appInstance.getSettingsManager().
                                getDeviceUniqueToken()) || !StringUtil.isSame(deviceUniqueToken,
                                appInstance.getSettingsManager().getDeviceUniqueToken()))) {
                            appInstance.getSettingsManager().setDeviceUniqueToken(deviceUniqueToken);
                            appInstance.getSettingsManager().savePersistantState();
                        }

                        if (LoginHelper.m_daoLoginSession.getResultStatus().equals("S_OK")) {
                            loginHelper.setSynchronizing();
                            // Refresh the screen - AFTER calling setSynchronizing()!
                            asyncRefreshListView();
                            patientHelper.setSyncPreferences();
                        } else {
                            // No full session was returned, so report a login failure.
                            LoginHelper.m_errorStatus.setErrorStatus(-1,
                                    getResources()
                                            .getString(com.renvorio.mdcoder.R.string.ERROR_LOGIN_FAILURE));
                        }
                    } else if (methodCalledName.equals("setSyncPreferences")) {
                        // Handle user preferences
                        String pdaUpdateVersion = (String) returnedData.get("PDAUpdateVersion");
                        String pdaUpdatePath = (String) returnedData.get("PDAUpdatePath");
                        String purgeHistory = (String) returnedData.get("PurgeHistory");
                        String purgePostSubmit = (String) returnedData.get("PurgeHistoryPostSubmit");

                        if (!StringUtil.isEmpty(pdaUpdatePath)) {
                            queueUpgradeMessage(pdaUpdateVersion, pdaUpdatePath);
                        }
                        // Purging requires the exact lowercase string "true", while the
                        // multi-location toggle below accepts any case.
                        if (purgeHistory != null && purgeHistory.equals("true")) {
                            patientManager.purgeHistory();
                        }
                        if (purgePostSubmit != null && purgePostSubmit.equals("true")) {
                            settingsManager.setPurgePostSubmit(true);
                            settingsManager.savePersistantState();
                        }
                        String isMultiLocationFilterToggle = (String) returnedData.get("MultiLocationFilterToggle");
                        String mutilLocationFilter = (String) returnedData.get("MultiLocationFilterValue");
                        // When the toggle is missing or not "true", the existing multi-location
                        // filter settings are left unchanged. A blank filter value turns filtering
                        // off.
                        if (StringUtils.isNotBlank(isMultiLocationFilterToggle) && "true".equalsIgnoreCase(isMultiLocationFilterToggle)) {
                            AppSingleton.getInstance().getSettingsManager().setMultiLocationFilter(mutilLocationFilter);
                            if (StringUtils.isNotBlank(mutilLocationFilter)) {
                                AppSingleton.getInstance().getSettingsManager().setFilterByMultiLocation(true);
                            } else {
                                AppSingleton.getInstance().getSettingsManager().setFilterByMultiLocation(false);
                            }

                        }
                    } else if (methodCalledName.equals("setSyncSuccessful")) {
                        // Sync success marks the login complete before the list is refreshed.
                        listState = 1;
                        loginHelper.setLoggedIn();

                        // Restage any patients that previously failed to be staged.
                        if (!SyncEngine.getRestagePatients().isEmpty()) {
                            patientHelper.stagePatients(SyncEngine.getRestagePatients(),
                                    false);
                        }
                        asyncRefreshListView();

                        // We may be asked to insert test patients.
                        if (settingsManager.isAskToInsertDummyData()) {
                            settingsManager.setAskToInsertDummyData(false);
                            settingsManager.savePersistantState();
                            asyncAskToCreateTestPatients();
                        } else {
                            checkForAvailableDbCodeUpdates();
                        }

                        registerGcmTokenIfNeeded();
                        changePasswordAsync();
                    } else if (methodCalledName.equals("destroyLoginSession")) {
                        // No response necessary.
                    } else if (methodCalledName.equals("getStagedPatientsAndVisitsCountSelective")) {
                        try {
                            // This only acts when the server reports no staged patients and the
                            // local list is empty too. A PatientCount that is not a number is
                            // ignored.
                            int patientCount = Integer.parseInt((String) returnedData.get("PatientCount"));
                            if (patientCount <= 0) {
                                int count;
                                synchronized (allPatients) {
                                    count = allPatients.size();
                                }
                                if (count <= 0) {
                                    asyncSearch(true);
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            // Not a number; nothing to do.
                        }
                    } else if (methodCalledName.equals("getStagedPatientKeys")) {
                        syncRemovedPatients(returnedData);
                    } else if (methodCalledName.equals("getStagedPatientsAndVisitsNextBatchSelectiveAndLazy") ||
                            methodCalledName.equals("getStagedPatientsAndVisitsNextBatchSelective")) {
                        importPatients(returnedData, false, false, methodCalledName
                                .equals("getStagedPatientsAndVisitsNextBatchSelectiveAndLazy"), false, false);
                    } else if (methodCalledName.equals("getPatientsByName")||
                            methodCalledName.equals("getStagedPatientsAndVisitsForDate") ||
                            methodCalledName.equals("getMipsPatients")) {
                        // Date and MIPS results replace filteredPatientVector. A name search
                        // instead replaces visiblePatients, under the same lock other users of
                        // that list take.
                        if( methodCalledName.equals("getStagedPatientsAndVisitsForDate") ||
                                methodCalledName.equals("getMipsPatients")) {
                            filteredPatientVector.removeAllElements();
                        }else {
                            synchronized (visiblePatients) {
                                visiblePatients.removeAllElements();
                            }
                        }

                        importPatients(returnedData,
                                true,
                                false,
                                true,
                                true,
                                dateFilterActive);

                        settingsManager.setScheduledPatientCounts(SyncUtil.convertToPatientScheduledCounts(returnedData));
                        asyncRefreshCalendar();

                        searchState = SEARCHING_PATIENTS_COMPLETE_NO_RESULTS;

                        if (methodCalledName.equals("getStagedPatientsAndVisitsForDate")) {
                            // The please-wait indicator is hidden before any empty-result notice
                            // is shown.
                            asyncHidePleaseWait();
                            // The empty-result notice is not shown while the schedule toolbar
                            // option is selected.
                            if (filteredPatientVector.isEmpty() && settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                                asyncDisplayInfo("Sorry. No patients found for sync date.");
                            }
                        } else if (methodCalledName.equals("getMipsPatients")) {
                            asyncHidePleaseWait();
                            // The MIPS empty notice and callback fire only while the MIPS filter
                            // is active.
                            if (filteredPatientVector.isEmpty() && mipsFilterActive) {
                                asyncDisplayInfo("Sorry. No MIPS patients found.");
                                scheduleRefresh();
                            }
                        }
                    } else if (methodCalledName.equals("getPatientsByKeys2") ||
                            methodCalledName.equals("getPatientsByKeysAndStage2")) {
                        // Each key-based fetch moves on to the next pending request once its
                        // results are loaded. The error path does the same, so the queue keeps
                        // draining.
                        importPatients(returnedData, false, true, false, false, false);
                        postDeferredRefresh();
                    } else if (methodCalledName.equals("getPatientsByKeysWithCriteria2")) {
                        importPatients(returnedData, false, true, false, true, false);
                        postDeferredRefresh();
                    } else if (methodCalledName.equals("getPatientMeasuresAndVisitsForDate")) {
                        importPatients(returnedData, false, true, false, true, false);
                        postDeferredRefresh();
                    } else if (methodCalledName.equals("saveSendPatientByKeyToFollowUp")) {
                        asyncHidePleaseWait();
                    } else if (methodCalledName.equals("saveOrUpdateCases")) {
                        // A server ID is applied only when actionTaken is null. In every case the
                        // case is saved again with its flags cleared, and the reference is
                        // dropped.
                        if (actionTaken == null) {
                            Vector cacheId = (Vector) returnedData.get("CaseID");
                            if (cacheId.elementAt(0) != null) {
                                Long cacheIdLong = new Long(Long.
                                        parseLong((String) cacheId.elementAt(0)));
                                // We successfully saved the object.  Mark the local instance
                                // as saved.
                                currentCase.setCacheChanged(true);
                                currentCase.setUpdateRemote(false);
                                SaveUtil.saveCase(currentCase, cacheIdLong);
                            }
                        }
                        currentCase.setCacheChanged(true);
                        currentCase.setUpdateRemote(false);
                        SaveUtil.saveCase(currentCase);
                        currentCase = null;
                    } else if (methodCalledName.equals("saveOrUpdateVisits")) {
                        // This follows the same pattern as cases. The ID save runs only when
                        // actionTaken is null, while the flag save and the clearing of the
                        // reference always happen.
                        if (actionTaken == null) {
                            Vector cacheId = (Vector) returnedData.get("VisitID");
                            if (cacheId.elementAt(0) != null) {
                                Long cacheIdLong = new Long(Long.
                                        parseLong((String) cacheId.elementAt(0)));
                                // We successfully saved the object.  Mark the local instance
                                // as saved.
                                currentVisit.setCacheChanged(true);
                                currentVisit.setUpdateRemote(false);
                                SaveUtil.saveVisit(currentVisit, cacheIdLong);
                            }
                        }
                        currentVisit.setCacheChanged(true);
                        currentVisit.setUpdateRemote(false);
                        SaveUtil.saveVisit(currentVisit);
                        currentVisit = null;
                    } else if (methodCalledName.equals("saveOrUpdateCaseAndVisit")) {
                        // Here both saves run only when actionTaken is null. Both references are
                        // dropped either way.
                        if (actionTaken == null) {
                            Vector cacheId = (Vector) returnedData.get("CaseID");
                            if (cacheId.elementAt(0) != null) {
                                Long cacheIdLong = new Long(Long.
                                        parseLong((String) cacheId.elementAt(0)));
                                // We successfully saved the object.  Mark the local instance
                                // as saved.
                                currentCase.setCacheChanged(true);
                                currentCase.setUpdateRemote(false);
                                SaveUtil.saveCase(currentCase, cacheIdLong);
                            }
                            currentCase.setCacheChanged(true);
                            currentCase.setUpdateRemote(false);
                            SaveUtil.saveCase(currentCase);

                            Vector visitId = (Vector) returnedData.get("VisitID");
                            if (visitId.elementAt(0) != null) {
                                Long visitIdLong = new Long(Long.
                                        parseLong((String) visitId.elementAt(0)));
                                // We successfully saved the object.  Mark the local instance
                                // as saved.
                                currentVisit.setCacheChanged(true);
                                currentVisit.setUpdateRemote(false);
                                SaveUtil.saveVisit(currentVisit, visitIdLong);
                            }

                            currentVisit.setCacheChanged(true);
                            currentVisit.setUpdateRemote(false);
                            SaveUtil.saveVisit(currentVisit);
                        }
                        currentCase = null;
                        currentVisit = null;
                    } else if (methodCalledName.equals("getBinaryObject")) {
                        Attachment attachment = attachmentManager.getSelectedAttachment();
                        List<SpecialtyAttachment> attachments = specialtyManager
                                .buildDownloadSpecialtyAttachments();

                        // The progress text counts finished downloads. For example, with an
                        // initial count of 5 and 3 attachments still to build, it reads
                        // "Downloading 2 of 5".
                        String messagePrefix = new StringBuilder("Downloading ")
                                .append(Integer.toString(SpecialtyManager
                                        .getSpecialtiesNeedingUpdatesInitialCount().intValue() - attachments.size()).toString())
                                .append(" of ")
                                .append(SpecialtyManager.getSpecialtiesNeedingUpdatesInitialCount().toString())
                                .toString();

                        // Update the progress dialog.
                        super.asyncIncrementProgressBar(attachment.getPacketProgress(),
                                messagePrefix);

                        // Until the last packet arrives, only the progress bar moves. When the
                        // download is complete, a plain attachment is saved and the request queue
                        // advances. A specialty attachment is decompressed, its status is saved,
                        // and the next specialty download starts with pendingAction reset to 0.
                        if (attachment.isDownloadComplete()) {
                            boolean isAttachmentSpecialty = attachment instanceof SpecialtyAttachment;
                            if (!isAttachmentSpecialty) {
                                attachmentManager.saveOrUpdateAttachment(attachment);
                            } else {
                                specialtyManager.decompressSpecialty((SpecialtyAttachment) attachment);
                                specialtyManager.saveSpecialtyAttachmentStatus((SpecialtyAttachment) attachment);
                            }

                            super.asyncIncrementProgressBar(Constants.PROGRESS_BAR_MAX_VALUE,
                                    messagePrefix);

                            // Continue with the next download.
                            if (!isAttachmentSpecialty) {
                                postDeferredRefresh();
                            } else {
                                pendingAction = 0;
                                asyncHandleDownloadSpecialtyDbs();
                            }
                        }
                    } else if (methodCalledName.equals("saveOrUpdatePatients")) {
                        // A response that arrives while no patient is loaded is ignored.
                        if (loadedPatient != null) {
                            Vector cacheId = (Vector) returnedData.get("PatientID");
                            if (cacheId.elementAt(0) != null) {
                                Long cacheIdLong = new Long(Long.parseLong((String)
                                        cacheId.elementAt(0)));
                                // We successfully saved the object.  Mark the local instance
                                // as saved.
                                loadedPatient.setCacheChanged(true);
                                loadedPatient.setUpdateRemote(false);
                                loadedPatient.setStagePatient(false);

                                // If the server returns a different ID than the local one, the
                                // patient already exists remotely. The local copy is merged into
                                // it and loadedPatient is replaced by the result before saving
                                // under the server ID.
                                if (cacheIdLong.longValue() != loadedPatient.getPatientId().longValue()) {
                                    // The patient already exists and the previously local patient must be discarded.
                                    loadedPatient = AppSingleton.getInstance().getPatientManager()
                                            .findMergeDeleteDuplicatePatients(loadedPatient,
                                                    cacheIdLong);
                                }

                                // Finally save or save over the existing patient.
                                SaveUtil.savePatient(loadedPatient, cacheIdLong);
                            }

                            // Set returned patient account number
                            Vector accountId = (Vector) returnedData.get("PatientAccountID");
                            if (accountId.elementAt(0) != null) {
                                loadedPatient.setAccount(TextUtil.NullBlank((String)
                                        accountId.elementAt(0)));
                            }

                            // Get the transformed Owner Physician values
                            Vector ownerIds = (Vector) returnedData.get("PatientOwners");
                            if (ownerIds.elementAt(0) != null) {
                                loadedPatient.setOwnerPhysician(TextUtil.NullBlank((String)
                                        ownerIds.elementAt(0)));
                            }

                            // Get the patient color flags (potentially transformed)
                            Vector colorFlags = (Vector) returnedData.get("PatientColors");
                            if (colorFlags.elementAt(0) != null) {
                                loadedPatient.setColorFlag(TextUtil.NullBlank((String)
                                        colorFlags.elementAt(0)));
                            }

                            if (settingsManager.isAskToAddImageForNewPatients()) {
                                // Get the patient New status (potentially transformed)
                                Vector newStatus = (Vector) returnedData.get("PatientNewStatus");
                                if (newStatus.elementAt(0) != null) {
                                    if (!selectedPatient.isMarkedAsNew()) {
                                        loadedPatient.setMarkedAsNew(StringUtil.convertToBoolean((String) newStatus.elementAt(0)));
                                    }
                                }
                            }

                            // Re-save the patient with the local patient flags set.
                            loadedPatient.setCacheChanged(true);
                            loadedPatient.setUpdateRemote(false);
                            loadedPatient.setStagePatient(false);
                            SaveUtil.savePatient(loadedPatient);
                            // Unset the local reference.
                            loadedPatient = null;
                        }
                    } else if (methodCalledName.equals("getStagedPicklist")) {
                        // Only these three picklist configurations are handled. Any other
                        // actionTaken is ignored.
                        if (actionTaken.equals("PATIENT_LIST_CONFIG") ||
                                actionTaken.equals("PATIENT_LIST_SORT_CONFIG") ||
                                actionTaken.equals("MOBILE_APP_PREFERENCES_CONFIG")) {
                            String overWrite = returnedData.containsKey("overWrite") ? (String) returnedData.get("overWrite") : "false";
                            Object xmlObject = returnedData.get("Picklist");
                            // The picklist is applied only when the response says overWrite is
                            // "true", ignoring case; a missing key counts as "false". It is also
                            // applied only when Picklist is a Vector, and elements that are not
                            // HashMaps are skipped.
                            if (overWrite.equalsIgnoreCase("true") && xmlObject instanceof Vector ) {
                                Vector itemsVector = (Vector) xmlObject;
                                for (int i = 0; i < itemsVector.size(); i++) {
                                    xmlObject = itemsVector.elementAt(i);
                                    if (xmlObject instanceof HashMap) {
                                        HashMap xmlElement = (HashMap) xmlObject;
                                        String settingName = (String) xmlElement.get("Desc");
                                        if ("PATIENT_LIST_CONFIG".equals(settingName)) {
                                            String settingValue = (String) xmlElement.get("Desc2");
                                            if (StringUtil.isEmpty(settingValue)) {
                                                // Every break here leaves the whole item loop. The
                                                // first element whose Desc names one of the three
                                                // configs ends processing, even when its value is
                                                // empty.
                                                break;
                                            } else {
                                                String[] settingValues = settingValue.split(";");
                                                if (settingValues.length > 0) {
                                                    Vector displayColumns = PatientColumnConfigUtil.decodeColumnConfiguration(settingValues[0].replace(",", ";"));
                                                    settingsManager.setPatientListLine1DisplayColumns(displayColumns);
                                                } else {
                                                    settingsManager.setPatientListLine1DisplayColumns(new Vector());
                                                }
                                                if (settingValues.length > 1) {
                                                    Vector displayColumns = PatientColumnConfigUtil.decodeColumnConfiguration(settingValues[1].replace(",", ";"));
                                                    settingsManager.setPatientListLine2DisplayColumns(displayColumns);
                                                } else {
                                                    settingsManager.setPatientListLine2DisplayColumns(new Vector());
                                                }
                                                if (settingValues.length > 2) {
                                                    Vector displayColumns = PatientColumnConfigUtil.decodeColumnConfiguration(settingValues[2].replace(",", ";"));
                                                    settingsManager.setPatientListLine3DisplayColumns(displayColumns);
                                                } else {
                                                    settingsManager.setPatientListLine3DisplayColumns(new Vector());
                                                }
                                                settingsManager.savePersistantState();
                                                asyncRefreshListView();
                                                break;
                                            }
                                        } else {
                                            if ("PATIENT_LIST_SORT_CONFIG".equals(settingName)) {
                                                String settingValue = (String) xmlElement.get("Desc2");
                                                if (StringUtil.isEmpty(settingValue)) {
                                                    break;
                                                } else {
                                                    String[] settingChunk = settingValue.split(";");
                                                    for (String s : settingChunk) {
                                                        // Each chunk is "key=value". A chunk without "="
                                                        // yields an empty value, and Boolean.valueOf then
                                                        // gives false for it, as it does for anything other
                                                        // than "true" in any case.
                                                        String[] kv = s.split("=");
                                                        String key = kv[0];
                                                        String value = kv.length > 1 ? kv[1] : "";
                                                        if ("Sort1Type".equals(key)) {
                                                            // The sort fields are written straight into the
                                                            // static settings and only persisted by the save
                                                            // after the loop.
                                                            SettingsManager.settings.sortFieldName = value;
                                                        } else if ("Sort1Asc".equals(key)) {
                                                            SettingsManager.settings.isAscending = Boolean.valueOf(value);
                                                        } else if ("Sort2Type".equals(key)) {
                                                            SettingsManager.settings.sortFieldName2 = value;
                                                        } else if ("Sort2Asc".equals(key)) {
                                                            SettingsManager.settings.isAscending2 = Boolean.valueOf(value);
                                                        }
                                                        System.out.println(key + ": " + value);
                                                    }
                                                    settingsManager.savePersistantState();
                                                    asyncRefreshListView();
                                                    break;
                                                }
                                            } else {
                                                if ("MOBILE_APP_PREFERENCES_CONFIG".equals(settingName)) {
                                                    String settingValue = (String) xmlElement.get("Desc2");
                                                    if (StringUtil.isEmpty(settingValue)) {
                                                        break;
                                                    } else {
                                                        String[] settingChunk = settingValue.split(";");
                                                        for (String s : settingChunk) {
                                                            String[] kv = s.split("=");
                                                            String key = kv[0];
                                                            String value = kv.length > 1 ? kv[1] : "";
                                                            // Keys not listed here are ignored. Each setting
                                                            // that is listed is overwritten by the server value.
                                                            if ("defaultDob".equals(key)) {
                                                                SettingsManager.settings.defaultDOB = value;

                                                            } else if ("gpsSelectedLocation".equals(key)) {
                                                                settingsManager.setEnableGpsSelectedLocations(Boolean.valueOf(value));

                                                            } else if ("rememberLasDos".equals(key)) {
                                                                settingsManager.setRememberLastDos(Boolean.valueOf(value));

                                                            } else if ("askLocationOnLogin".equals(key)) {
                                                                settingsManager.setAskedToChangeLocationAfterLoginOnce(Boolean.valueOf(value));

                                                            } else if ("submitChargesOnLogin".equals(key)) {
                                                                settingsManager.setAskToSubmitCharges(Boolean.valueOf(value));

                                                            } else if ("primaryChargeScreen".equals(key)) {
                                                                settingsManager.setPrimaryChargeScreen(value);

                                                            } else if ("confirmPatientDelete".equals(key)) {
                                                                settingsManager.setConfirmPatientRemoval(Boolean.valueOf(value));

                                                            } else if ("hideRecentlyUsedIcdCodes".equals(key)) {
                                                                settingsManager.setHideRecentlyIcdUsedCodes(Boolean.valueOf(value));

                                                            } else if ("hideRecentlyUsedCptCodes".equals(key)) {
                                                                settingsManager.setHideRecentlyCptUsedCodes(Boolean.valueOf(value));

                                                            } else if ("hideRecentlyUsedModCodes".equals(key)) {
                                                                settingsManager.setHideRecentlyModUsedCodes(Boolean.valueOf(value));

                                                            } else if ("hideCodeNumbers".equals(key)) {
                                                                settingsManager.setHideCodeNumbers(Boolean.valueOf(value));

                                                            } else if ("doNotSortDrilldown".equals(key)) {
                                                                settingsManager.setDontSortDrilldowns(Boolean.valueOf(value));

                                                            } else if ("afterChargeGoTo".equals(key)) {
                                                                settingsManager.setAfterChargeGoTo(value);

                                                            } else if ("skipDateLocationScreen".equals(key)) {
                                                                settingsManager.setSkipDateLocationScreen(Boolean.valueOf(value));

                                                            } else if ("addPrevIcdToFollowUpCode".equals(key)) {
                                                                settingsManager.setAppendMostRecentIcdsToFollowupCharge(Boolean.valueOf(value));

                                                            } else if ("scrollToPatientAfterEdit".equals(key)) {
                                                                settingsManager.setScrollToPatientAfterEdit(Boolean.valueOf(value));

                                                            } else if ("askToAddChargeOnNewPatient".equals(key)) {
                                                                settingsManager.setAskToAddChargeAfterNewPatient(Boolean.valueOf(value));

                                                            } else if ("askToAddImageAfterNewPatient".equals(key)) {
                                                                settingsManager.setAskToAddImageAfterNewPatient(Boolean.valueOf(value));

                                                            } else if ("enableQuickPick".equals(key)) {
                                                                settingsManager.setEnableQuickPick(Boolean.valueOf(value));

                                                            } else if ("enableScreenLock".equals(key)) {
                                                                settingsManager.setEnableScreenLock(Boolean.valueOf(value));

                                                            } else if ("disableFutureDateOfService".equals(key)) {
                                                                settingsManager.setDisableFutureDateOfService(Boolean.valueOf(value));

                                                            } else if ("addPrevIcdToNewCharges".equals(key)) {
                                                                settingsManager.setAppendMostRecentIcdsToCharge(Boolean.valueOf(value));

                                                            } else if ("usePatientLocationNewCharges".equals(key)) {
                                                                settingsManager.setUsePatientLocationNewCharges(Boolean.valueOf(value));

                                                            } else if ("enableAskIfDementiaPresentForThePatient".equals(key)) {
                                                                settingsManager.setEnableAskIfDementiaPresentForThePatient(Boolean.valueOf(value));

                                                            } else if ("askForPassword".equals(key)) {
                                                                settingsManager.setRequireLoginPassword(Boolean.valueOf(value));
                                                            } else if ("keepPatientSearchAfterAction".equals(key)) {
                                                                settingsManager.setKeepPatientSearchAfterAction(Boolean.valueOf(value));
                                                            } else if ("enableDuplicateChargeDetection".equals(key)) {
                                                                settingsManager.setEnableDuplicateChargeDetection(Boolean.valueOf(value));
                                                            } else if ("disableSavingChargesWithoutICDcodes".equals(key)) {
                                                                settingsManager.setDisableSavingChargesWithoutICDcodes(Boolean.valueOf(value));
                                                            } else if ("enableAskForCopdFollowUp".equals(key)) {
                                                                settingsManager.setEnableAskForCopdFollowUp(Boolean.valueOf(value));
                                                            } else if ("defaultLocation".equals(key)) {
                                                                settingsManager.setDefaultLocation(value);
                                                            } else if ("addMyPrevIcdOnly".equals(key)) {
                                                                settingsManager.setAddMyPrevIcdOnly(Boolean.valueOf(value));
                                                            } else if ("enableGestationModifiers".equals(key)) {
                                                                settingsManager.setEnableGestationModifiers(Boolean.valueOf(value));
                                                            } else if ("enableAssistantSurgeonModifiers".equals(key)) {
                                                                settingsManager.setEnableAssistantSurgeonModifiers(Boolean.valueOf(value));
                                                            } else if ("enableFetalModifiers".equals(key)) {
                                                                settingsManager.setEnableFetalModifiers(Boolean.valueOf(value));
                                                            } else if ("enableHudsonPlaceOfServiceSelection".equals(key)) {
                                                                settingsManager.setEnableHudsonPlaceOfServiceSelection(Boolean.valueOf(value));
                                                            } else if ("blockChargesWithoutCpt".equals(key)) {
                                                                settingsManager.setBlockChargesWithoutCpt(Boolean.valueOf(value));
                                                            } else if ("disableNoIcdWarning".equals(key)) {
                                                                settingsManager.setDisableNoIcdWarning(Boolean.valueOf(value));
                                                            } else if ("showSchedulerOnLogin".equals(key)) {
                                                                settingsManager.setShowSchedulerOnLogin(Boolean.valueOf(value));
                                                            } else if ("enableSetNewChargeDosEmpty".equals(key)) {
                                                                settingsManager.setEnableNewChargeDosEmpty(Boolean.valueOf(value));
                                                            } else if("SubmitSchedulerApprovedChargesImmediately".equals(key)){
                                                                settingsManager.setSubmitSchedulerApprovedChargesImmediately(Boolean.valueOf(value));
                                                            } else if("subsequentDateClone".equals(key)){
                                                                settingsManager.setUseSubsequentDateOnClone(Boolean.valueOf(value));
                                                            }
                                                            System.out.println(key + ": " + value);
                                                        }
                                                        settingsManager.savePersistantState();
                                                        asyncRefreshListView();
                                                        showScheduleOnLogin();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (methodCalledName.equals("saveOrUpdatePatientsSyncState")) {
                        if (actionTaken.equals("UNSTAGE_PATIENT") ||
                                actionTaken.equals("REUNSTAGE_PATIENTS") ||
                                actionTaken.equals("REUNSTAGE_DIRTY_PATIENTS") ||
                                actionTaken.equals("DISCHARGE_PATIENTS") ||
                                actionTaken.equals("REMOVE_PATIENTS")) {
                            // Remove the returned patients from the list and the local store.
                            Vector cacheId = (Vector) returnedData.get("PatientID");
                            // Each returned patient ID is removed from the in-memory list under
                            // its lock and collected for deletion from the local store.
                            if (cacheId != null) {
                                Long cacheIdLong;
                                BigVector ids = new BigVector();
                                for (int index = 0, count = cacheId.size(); index < count; index++) {
                                    cacheIdLong = new Long(Long.parseLong((String)
                                            cacheId.elementAt(index)));
                                    synchronized (allPatients) {
                                        ParseUtil.removePatient(allPatients, cacheIdLong);
                                    }
                                    ids.add(cacheIdLong);
                                }
                                if (!ids.isEmpty()) {
                                    // The IDs are handed to deletePatients one batch at a time, as
                                    // BatchList.getBatches splits them using 500.
                                    ArrayList batches = BatchList.getBatches(ids,
                                            500);
                                    for (int index = 0; index < batches.size(); index++) {
                                        patientManager.deletePatients((BigVector) batches
                                                .get(index));
                                    }
                                }
                            }
                            // The list search reruns even when no IDs came back.
                            asyncSearch(true);

                            if (actionTaken.equals("REMOVE_PATIENTS")) {
                                // The toast and the clearing of selections are skipped while the
                                // sync engine is doing batch discharge post-cleanup.
                                if (!SyncEngine.isPerformBatchDischargePostCleanup()) {
                                    asyncToast("Patient(s) Removed");

                                    // Clear the selections.
                                    allPatients2.clear();
                                    batchDischargeSelections.clear();
                                }
                            }
                        } else if (actionTaken.equals("STAGE_PATIENT")) {
                            // A successful stage clears the restage list, so those patients are
                            // not staged again after the next sync.
                            SyncEngine.getRestagePatients().removeAllElements();
                        }
                    } else if (methodCalledName.equals("saveOrUpdateCharges")) {
                        boolean submitted = actionTaken.equals("SUBMIT");
                        Vector chargeIds = (Vector) returnedData.get("ChargeID");
                        MDTVector dirtyCharges = syncEngine.getDirtyCharges();
                        for (int index = 0; index < dirtyCharges.size(); index++) {
                            // The ChargeID vector is read in step with dirtyCharges, so the
                            // response must hold one ID per dirty charge in the same order. The
                            // Nth ID is saved onto the Nth dirty charge.
                            Long chargeIdLong = new Long(Long.parseLong((String) chargeIds.elementAt(index)));
                            Charge charge = (Charge) dirtyCharges.elementAt(index);
                            if (submitted) {
                                charge.setChargeHistory(true);
                                charge.setSubmitOnSync(false);
                            }
                            // Every matching measure that is not yet completed is marked, not just
                            // the first. Measure names are compared ignoring case.
                            if (submitted && !StringUtil.isEmpty(charge.getMeasure())) {
                                // Mark the patient's matching MIPS measure as completed.
                                Patient patient = charge.getVisit().getCaseObj().getPatient();
                                boolean measureCompleted = false;
                                if (patient.getMipsInfo() != null) {
                                    for (MipsMeasure measure : patient.getMipsInfo()) {
                                        if (measure.getMeasure().equalsIgnoreCase(charge.getMeasure())
                                                && !measure.isCompleted()) {
                                            measure.setCompleted(true);
                                            measureCompleted = true;
                                        }
                                    }
                                }
                                // The patient is re-rendered and saved only when at least one
                                // measure actually changed.
                                if (measureCompleted) {
                                    patient.renderMipsInfoToString();
                                    patient.setCacheChanged(true);
                                    SaveUtil.savePatient(patient, patient.getPatientId());
                                }
                            }
                            if (submitted) {
                                // Move the submitted charge into the patient's charge summary.
                                Patient patient = charge.getVisit().getCaseObj().getPatient();
                                // The submitted charge leaves the visit's open charges, the
                                // patient is rescanned, and the charge is then appended to the
                                // charge summary, in that order.
                                charge.getVisit().getCharges().removeElement(charge);
                                patient.doChargeScan();
                                patient.getChargeSummary().addElement(charge);
                            }
                            charge.setCacheChanged(true);
                            charge.setUpdateRemote(false);
                            SaveUtil.saveCharge(charge, chargeIdLong);
                        }
                        // The dirty list is emptied only after every charge in it has been saved
                        // with its server ID.
                        dirtyCharges.removeAll();
                        // The flag is cleared whether or not the lock was obtained. The lock is
                        // handed back only when tryToGetDirtySyncLock reported getting it, as
                        // gotLock tells returnTriedDirtySyncLock.
                        boolean gotLock = SyncEngine.tryToGetDirtySyncLock();
                        SyncEngine.setSendingDirtyCharges(false);
                        SyncEngine.returnTriedDirtySyncLock(gotLock);
                        // The success prompt appears only when a submit leaves no dirty charges
                        // queued. The purge-after-submit flag is one-shot and is cleared before
                        // the purge runs.
                        if (submitted && !syncEngine.hasMoreDirtyCharges()) {
                            displayAsyncMessage(getResources()
                                    .getString(com.renvorio.mdcoder.R.string.DIALOG_PROMPT_SUBMIT_CHARGES_SUCCESSFUL));
                            if (settingsManager.isPurgePostSubmit()) {
                                settingsManager.setPurgePostSubmit(false);
                                patientManager.purgeHistory();
                            }
                        }
                        asyncSearch(true);
                    } else if (methodCalledName.equals("saveOrUpdatePatientsDelayedUnSyncState")) {
                        if (!((String) returnedData.get("ResultStatus")).equals("S_OK")) {
                            Log.error("ERROR: Patient NOT Delayed unstaged.");
                        }
                    } else if (methodCalledName.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING)) {
                        if (!((String) returnedData.get("ResultStatus")).equals("S_OK")) {
                            showSortSaveError();
                        }
                    } else if( methodCalledName.equals(AppConstants.METHOD_NAME_PATIENT_FOLLOWUPS)){
                        hidePleaseWait();
                        Vector followUps = (Vector) returnedData.get("FollowUps");
                        updateFollowUps(followUps);
                    }else if(methodCalledName.equals("savePatientHandoffs")){
                        Vector successPatientIds = (Vector) returnedData.get("SuccessPatientIds");
                        // Only patients whose ID string appears in the success list take the new
                        // owner value. Unlike the other saves in this method, they are marked for
                        // remote update. The hand-off list is cleared only when at least one
                        // patient succeeded.
                        if(successPatientIds.size() > 0){
                            for(Patient p : handOffPatients){
                                if(successPatientIds.contains(p.getPatientId().toString())){
                                    p.setOwnerPhysician(handoffNoteValue);
                                    p.setCacheChanged(true);
                                    p.setUpdateRemote(true);
                                    SaveUtil.savePatient(p);
                                }
                            }
                            handOffPatients.clear();
                        }
                        asyncRefreshListView();
                    }else if(methodCalledName.equals("getAppointmentCountsForDateRange")){
                        settingsManager.setScheduledPatientRangeCounts(SyncUtil.convertToPatientScheduledCounts(returnedData));
                        asyncRefreshCalendar();
                    }else if(methodCalledName.equals("saveOrUpdateAppointments")){
                        Vector videoConferences = (Vector) returnedData.get("VideoConferences");

                        // The conference result is reported only when the call was requested for
                        // now. The first conference's room value is shown, and anything else gets
                        // the retry notice.
                        if (videoCallNow) {
                            asyncHidePleaseWait();
                            if(videoConferences != null && !videoConferences.isEmpty()){
                                String urlString = (String) ((HashMap) videoConferences.get(0)).get("VideoConferenceRoom");
                                if(!StringUtil.isEmpty(urlString)){
                                    asyncStartVideoMeeting(urlString);
                                }else{
                                    asyncDisplayInfo("Unable to schedule a conference. Please try again.");
                                }
                            } else {
                                asyncDisplayInfo("Unable to schedule a conference. Please try again.");
                            }
                        }

                    }
                }
            }
        } else {
            // Processing operation resulted in an error!
            String error = m_errorStatus.getMessage();
            boolean trimmed = false;
            // For an unknown-user error the message is cut just before " -- ", and the stored
            // login is marked invalid. The cut text is shown through logoutWithMessageDeferred at the end,
            // not through displayAsyncMessage.
            if (error.endsWith("' not found in database!")) {
                trimmed = true;
                error = error.substring(0, error
                        .indexOf(" -- "));
                // An unknown user clears the saved login so the next start does not reuse it.
                settingsManager.setValidLogin(false);
                settingsManager.setLoggedInOnce(false);
                settingsManager.saveSettings();
                listState = 2;
                message = error;
                showMessage = true;
            }
            // The online count goes up by one for each failed getLoginSession2 and is reset to 0
            // on a successful login. So while logging in, only the first failure in a run is
            // shown, and later retries stay silent.
            boolean offline = loginHelper.isLogginIn() && AppSingleton.getInstance().getOnlineCount() > 0;
            if (!offline && !trimmed) {
                // Errors while retrying a login are not shown.
                displayAsyncMessage(error);
            }
            // This is an exact match against the resource string. Any other wording of a
            // bad-credentials error falls through to the generic handling below.
            if (m_errorStatus.getMessage().compareTo(getResources()
                    .getString(com.renvorio.mdcoder.R.string.DIALOG_PROMPT_USERNAME_PASSWORD_NOTVALID)) == 0) {
                // Bad credentials clear the saved login and cancel the login in progress.
                settingsManager.setValidLogin(false);
                settingsManager.setLoggedInOnce(false);
                settingsManager.saveSettings();
                listState = 2;
                // We have to be prepared to cancel the log in process.
                loginHelper.setLoggedOut();
                message = "Invalid login credentials.";
                showMessage = true;
            } else if (methodCalledName.equals("getLoginSession2")) {
                // Any other login-call failure sets list state 3 and cancels the login in
                // progress.
                listState = 3;
                // We have to be prepared to cancel the log in process.
                loginHelper.setLoggedOut();
                // This count drives the offline check above.
                AppSingleton.getInstance().setOnlineCount(AppSingleton.getInstance().getOnlineCount() + 1);
            }
            // The failure cleanup mirrors success: pending case and visit references are dropped
            // so a later response does not act on them.
            if (methodCalledName.equals("saveOrUpdateCases")) {
                currentCase = null;
            } else if (methodCalledName.equals("saveOrUpdateVisits")) {
                currentVisit = null;
            } else if (methodCalledName.equals("saveOrUpdateCaseAndVisit")) {
                currentCase = null;
                currentVisit = null;
            } else if (methodCalledName.equals("getPatientsByKeys2") ||
                    methodCalledName.equals("getPatientsByKeysAndStage2") ||
                    methodCalledName.equals("getPatientsByKeysWithCriteria2") ||
                    methodCalledName.equals("getPatientMeasuresAndVisitsForDate")) {
                postDeferredRefresh();
            } else if (methodCalledName.equals("saveSendPatientByKeyToFollowUp")) {
                asyncHidePleaseWait();
            } else if (methodCalledName.equals("saveOrUpdateCharges")) {
                // Remove the lock, update the flag.
                boolean gotLock = SyncEngine.tryToGetDirtySyncLock();
                SyncEngine.setSendingDirtyCharges(false);
                SyncEngine.returnTriedDirtySyncLock(gotLock);
            } else if (methodCalledName.equals("getBinaryObject")) {
                // A failed download still advances the queue, so later requests are not stalled.
                postDeferredRefresh();
            } else if (methodCalledName.equals("saveOrUpdatePatients")) {
                // Nothing to do.
            } else if (methodCalledName.equals("getStagedPatientsAndVisitsForDate") ||
                    methodCalledName.equals("getMipsPatients")) {
                // Hide the "Processing" message and report the failure.
                asyncHidePleaseWait();
                // A failed date or MIPS fetch hides the please-wait indicator and reports the
                // error.
                displayAsyncMessage("Error retrieving patient list.");
            }else if( methodCalledName.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING)){
                showSortSaveError();
            } else if(methodCalledName.equals(AppConstants.METHOD_NAME_PATIENT_FOLLOWUPS)){
                asyncHidePleaseWait();
                displayAsyncMessage("Error retrieving patient follow ups.");
            } else if(methodCalledName.equals("saveOrUpdateAppointments")){
                asyncHidePleaseWait();
            }
        }

        // showMessage is set only on the error path, for unknown-user and bad-credential errors.
        if (showMessage) {
            this.logoutWithMessageDeferred(message);
        }
    }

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

    public void selectChangeMultiLocation() {

        String multiLocationPickList = settingsManager.getMultiLocationFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiLocationPickList)) {
            selection = UdfInfo.deserializeValues(multiLocationPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Locations");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", 8);

        // [SAVE LOCATION PATIENT COUNT TO HASH MAP]

        HashMap patientCountsByLocation = new HashMap<>();

        MDTVector lockedPatients = patientManager.getLockedPatients();
        for(int idx = 0; idx < lockedPatients.size(); idx++) {
            Patient patient = (Patient)lockedPatients.elementAt(idx);

            String patientServiceLocation = patient.getServiceLocation();
            if(StringUtils.isNotEmpty(patientServiceLocation)) {

                Integer count = (Integer)patientCountsByLocation.get(patientServiceLocation);
                if(count == null) {
                    count = 1;
                }
                else {
                    count = count + 1;
                }
                patientCountsByLocation.put(patientServiceLocation, count);
            }

            if(settingsManager.isEnableDialysisFeatures() && patient.isLocationDialysis() && StringUtils.isNotEmpty(patient.getGuestLocation())) {

                String guestLocation = patient.getGuestLocation();
                Integer count = (Integer)patientCountsByLocation.get(guestLocation);
                if(count == null) {
                    count = 1;
                }
                else {
                    count = count + 1;
                }
                patientCountsByLocation.put(guestLocation, count);
            }
        }

        patientManager.returnLockedPatients();

        // [SAVING DATA TO INTENT EXTRA]

        myIntent.putExtra("locationPatientCounts", patientCountsByLocation);

        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_LOCATION);

        startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_LOCATION_MULTI_SELECT);
    }

    public void selectChangeMultiProvider() {

        String multiProvidersPickList = settingsManager.getMultiProviderFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiProvidersPickList)) {
            selection = UdfInfo.deserializeValues(multiProvidersPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Providers");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", 9);
        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_CONSULTING_PROVIDER);
        startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_PROVIDER_MULTI_SELECT);
    }

    public void selectChangeMultiTeams() {

        if (StringUtils.isEmpty(settingsManager.getMultiLocationFilter())) {
            displayInfo("Please set the location filter first.");
            return;
        }

        String multiTeamPickList = settingsManager.getMultiTeamsFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiTeamPickList)) {
            selection = UdfInfo.deserializeValues(multiTeamPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Teams");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", MultiSelectListScreen.UDF_VALUE_SELECT_MODE);
        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_UDF_VALUE_GENERIC);


        // [FILTER TEAMS BY SELECTED LOCATION]

        Udf udfActivity = UdfUtil.getTeamsPatientUdf();

        String multiLocationPickList = settingsManager.getMultiLocationFilter();
        BigVector selectedLocations = new BigVector();

        if (StringUtils.isNotEmpty(multiLocationPickList)) {
            selectedLocations = UdfInfo.deserializeValues(multiLocationPickList);
        }

        List selectedLocationStrings = new ArrayList<>();
        selectedLocationStrings.addAll(selectedLocations);

        MDTVector filteredVector = new MDTVector();
        UdfUtil.parseUdfTeamsValues(udfActivity, filteredVector, selectedLocationStrings);
        ActivityDataManager.setListOfValues(filteredVector);


        startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_TEAMS_MULTI_SELECT);
    }

    public void selectMipsPeriod(View v) {

        Date date = new Date();
        String dateString = new SimpleDateFormat("yyyy").format(date);
        String dateString2 = Integer.valueOf(Integer.valueOf(dateString) - 1).toString();

        final PatientsScreenContextMenuListener contextMenuListener3 = new PatientsScreenContextMenuListener(this, dateString, dateString2);


        getHandler().post(new ContextMenuOpener(this, v, contextMenuListener3));

    }

    @Override
    public void sendRegistrationTokenResult(DeviceToken deviceToken) {

        this.gcmRegistrationStarted = false;

        if (deviceToken != null) {
            // Uploaded successfully
            settingsManager.setUpdateServerGcmRegistrationId(false);
        }
    }

    public void setSelectedPatient(Patient patient) {

        if (selectedPatient != null) {
            selectedPatient.setLockedInUse(false);
        }

        selectedPatient = patient;

        if (selectedPatient != null) {
            selectedPatient.setLockedInUse(true);
        }
    }

    public void setVideoCallNow(boolean videoCallNow) {
        this.videoCallNow = videoCallNow;
    }

    @Override
    public void setupSlidingMenu() {

        // Slider menu actions
        View view = LayoutInflater.from(this).inflate(R.layout.patient_list_menu, null);

        TextView textView = view.findViewById(R.id.menu_option_show_rating_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                openPlayStoreListing(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_share_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                PatientsScreen.this.showTellAFriend();
            }
        });

        textView = view.findViewById(R.id.menu_option_help_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachMenuFor(PatientsScreen.this, view);
            }
        });

        textView = view.findViewById(R.id.menu_option_preferences_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                openPreferencesFor(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_inbox_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                if (StringUtil.isEmpty(PatientsScreen.this.settingsManager.getChatterServerUrl())) {
                    displayInfo("Feature currently disabled by your account.");
                }
                else {
                    openInboxFor(PatientsScreen.this);
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_dashboard_text);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                String syncServerUrl = settingsManager.getSettings().m_syncServerUrl;

                URI uri = null;
                try {
                    uri = new URI(syncServerUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return;
                }

                try {

                    final URI uri2 = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(),
                            uri.getPath().split("/")[1] + "/login.jsp?j_username=" + URLEncoder.encode(settingsManager.getSettings().m_username, "UTF-8") + "&j_password=" + URLEncoder.encode(settingsManager.getSettings().m_password, "UTF-8") + "&j_deviceToken=" + URLEncoder.encode(settingsManager.getDeviceUniqueToken(), "UTF-8") + "&j_uri=/masterboard/v2/index.action?ismobiledashboard=true",
                            null, null);

                    String dashboardUrl = uri2.toString();
                    WebViewScreen.showWebViewWithUrlAndTitle(_this, dashboardUrl, "Dashboard");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_icd10_search_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                codeManager.setProcedureDate(null);
                openIcdSearch(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_cpt_search_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                codeManager.setProcedureDate(null);
                openCptSearch(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_customize_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                launchTableColumnVisibility(PatientsScreen.this);
            }
        });

        emptyStateText = view.findViewById(R.id.menu_option_submit_text);
        emptyStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                boolean isOnline = isOnline();

                if (patientManager.isUnsynchronizedCharges() && isOnline && !loginHelper.isSynchronizing() && !syncEngine.isSendingDirtyData() && !syncEngine.isSendingDirtyCharges()) {
                    hideMenu();

                    submitChargesNow();
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_show_overview_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                postShowPleaseWait(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_show_tips_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                settingsManager.setShowChargeHistoryTip(true);
                settingsManager.setShowChargeSummaryTip(true);
                settingsManager.setShowPatientsTip(true);
                settingsManager.setShowNewPatientsTip(true);
                settingsManager.setShowNewPatientsTip3(true);
                settingsManager.setShowNewPatientsTip4(true);
                settingsManager.setShowNewPatientsTip5(true);
                settingsManager.setShowMenuTip(true);
                settingsManager.setShowInboxMenuTip(true);
                settingsManager.setShowEditPatientTip(true);
                settingsManager.setShowChargeTip(true);
                settingsManager.setShowInboxTip(true);
                settingsManager.setShowConversationTip(true);
                settingsManager.saveSettings();

                displayTips(PatientsScreen.this);
            }
        });

        chargeSummaryText = view.findViewById(R.id.menu_option_charge_summary_text);
        chargeSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                // [SCHEDULE LOGIC HERE]
                if(!(settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected && scheduleDate != null && dateFilterActive)) {

                    showNewChargesSummary();
                }
                else {

                    showNewPrecertChargesSummary();
                }
            }
        });

        TextView showGuideMenuItemText = view.findViewById(R.id.menu_option_show_guide_text);
        showGuideMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showWelcomeGuide();
            }
        });

        TextView showWhatsNewMenuItemText = view.findViewById(R.id.menu_option_show_whatsnew_text);
        showWhatsNewMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showWhatsNewGuide();
            }
        });

        TextView showChangeLogMenuItemText = view.findViewById(R.id.menu_option_show_change_log_text);
        showChangeLogMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showChangeLog();
            }
        });

        // FAVORITE CPT
        TextView cptFavMenuItemText = view.findViewById(R.id.menu_option_cpt_fav_text);
        cptFavMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showFavoriteCpt();
            }
        });

        // FAVORITE ICD
        TextView icdFavMenuItemText = view.findViewById(R.id.menu_option_icd10_fav_text);
        icdFavMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showFavoriteIcd();
            }
        });

        addButton = view.findViewById(R.id.button_user_status);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachVisitTypeMenuFor(PatientsScreen.this, view);
            }
        });

        TextView textView2 = view.findViewById(R.id.menu_option_my_mips_text);
        ageText = textView2;
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                handlePeriodButtonClick(PatientsScreen.this, view);
            }
        });

        TextView calendarView = view.findViewById(R.id.menu_option_schedule_text);
        this.appointmentCalendarView = calendarView;
        calendarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                launchCalendar(PatientsScreen.this);
            }
        });

        listScrollView = view.findViewById(R.id.scroll_view_menu);

        // set the behind view
        setBehindContentView(view);

        setupActionBar(true);

        handleToolbarViewForQ(addButton);
    }

    public void showChangeLog() {
        WebViewScreen.showWebViewWithUrlAndTitle(_this, AppConstants.WHATS_NEW_URL, "What's New");
    }

    public void showFavoriteCpt() {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeCPTFavScreen.class);


        intent.putExtra("SearchType", "CPT");
        intent.putExtra("EnableSelectICD", false);
        intent.putExtra("EnableSelectMOD", false);
        intent.putExtra("EnableSearchCPT", false);
        intent.putExtra("EnableFavCPT", true);
        intent.putExtra("SearchMode", true);

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT);
    }

    public void showFavoriteIcd() {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeICD9FavScreen.class);

        intent.putExtra("AllowMultiCharge", false);
        intent.putExtra("ForceICD10", true);
        intent.putExtra("EnableSelectICD", false);
        intent.putExtra("SearchMode", true);

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD);
    }


    public void showNewChargesSummary() {

        // Load patients and collect charges off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                asyncShowPleaseWait();

                ArrayList lockedPatients = patientManager.getLockedPatients();
                final List patientsWithCharges = new ArrayList();

                Patient patient;
                for (int idx = 0; idx < lockedPatients.size(); ++idx) {
                    patient = (Patient) lockedPatients.get(idx);

                    if (!patient.isFullyLoaded()) {
                        loadPatient(patient);
                    }

                    if (patient.getUnsubmittedCharges().size() > 0) {
                        patientsWithCharges.add(patient);
                    }
                }

                patientManager.returnLockedPatients();

                asyncHidePleaseWait();

                if (!patientsWithCharges.isEmpty()) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showNewChargesSummaryScreen(patientsWithCharges, null, false);
                        }
                    });
                }
                else {
                    asyncDisplayInfo("No charges found.");
                }

            }
        }).start();
    }
    
	public void showNewChargesSummaryScreen(List<Patient> patients, HashMap<Long, List<Charge>> cloneCharges, boolean triggeredMips) {
		codeManager.setCodeSearchMode(false);
		// Passing null replaces whatever an earlier call left, so the summary screen does not see
		// a previous run's patients or clone charges.
		if(patients != null)
			PatientManager.setWorkingPatientList(patients);
		else
			PatientManager.setWorkingPatientList(null);
		if(cloneCharges != null)
			PatientManager.setWorkingCloneCharges(cloneCharges);
		else
			PatientManager.setWorkingCloneCharges(null);
		
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, NewChargesSummaryScreen.class);
        // True exactly when clone charges were supplied.
        i.putExtra("shouldCheckCloneCharges", (cloneCharges != null ? true : false));
        i.putExtra("triggeredMips", triggeredMips);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_NEW_CHARGES_SUMMARY);
	}
    
    public void showNewPrecertChargesSummary() {
        if(rejectIfBusy()) {
            return;
        }
        pendingAction = 20;
        
        // The per-patient loads wait on each patient in turn, so they run on a worker thread.
        // pendingAction stays at 20 until the loop ends or throws, and both paths reset it to 0.
        Thread precertChargesSubmitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    asyncShowPleaseWait();
                    ArrayList displayedPatients = patientManager.getDisplayedPatientList();
                    ArrayList cptCodeArrayList = new ArrayList();
                    
                    for (int i = 0; i < displayedPatients.size(); i++) {
                        Patient currentPatient = (Patient)displayedPatients.get(i);
                        loadPatient(currentPatient);
                        
                        // Only patients for which loadRemotePatient returns true are fetched again
                        // for scheduleDate. The call waits, so patients are handled one at a time.
                        if (loadRemotePatient(currentPatient)) {
                            patientHelper.getPatientByKeyWithSyncDateAndWait(currentPatient.getPatientId(), scheduleDate);
                        }
                    }
                    pendingAction = 0;
                    
                    asyncHidePleaseWait();
                    
                    // Posted to the handler so the summary opens on the UI thread, after every
                    // displayed patient has been loaded.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() 
                        {
                            showNewChargesSummary();
                        }
                    });
                } catch (Exception e) {
                    pendingAction = 0;
                    return;
                }
            }
        });
        precertChargesSubmitThread.start();
    }
    
    public void showTellAFriend() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TellAFriendScreen.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_TELL_A_FRIEND);
    }

    public final void showTips() {
        // The flag is cleared and saved before the popup shows, so the patient-list tip appears
        // only once. After that, the new-patients tip is shown instead.
        if (settingsManager.isShowPatientsTip() == true) {
            settingsManager.setShowPatientsTip(false);
            settingsManager.saveSettings();
            Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PatientsScreen.showNewPatientsTipFor(PatientsScreen.this);
                }
            });
        } else {
            showNewPatientsTip();
        }
    }
    
    public void showWelcomeGuide() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TutorialActivity.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_TUTORIAL);
    }
    
    public void showWhatsNewGuide() {
        // Shares request code 140 with the welcome guide. Only the "WhatsNew" extra tells the two
        // apart.
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TutorialActivity.class);
        i.putExtra("WhatsNew", true);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_TUTORIAL);
    }

    public void skipDialogDone() {
        setSelectedPatient(null);

        Date beginDate = ActivityDataManager.getSelectedProcedureDate();
        Date endDate = ActivityDataManager.getSelectedProcedureDateTo();
        String selectedDischargeCode = ActivityDataManager.getSelectedDischargeCode();
        String selectedLocation = ActivityDataManager.getSelectedLocation();
        String selectedPosCode = ActivityDataManager.getSelectedPosCode();
        String selectedCaseType = ActivityDataManager.getSelectedCaseType();
        String selectedRoom = ActivityDataManager.getSelectedRoom();
        String selectedNote = ActivityDataManager.getSelectedNote();
        
        Patient currentPatient = patientManager.getCurrentPatient();
        Date currentDate = beginDate;
        // Walks every day from beginDate through endDate, both ends included, and creates one
        // "Skip Code" visit and charge per day. A range from a Monday to a Wednesday gives three
        // visits. If beginDate is after endDate, no visit is created.
        while (DateUtil.isDateBeforeOrEqualToOtherDate(currentDate, endDate))
        {
            createVisitAndCharge(currentPatient, 
                                 currentDate,
                                 selectedDischargeCode,
                                 selectedCaseType,
                                 selectedLocation,
                                 selectedPosCode,
                                 selectedRoom, 
                                 false, 
                                 selectedNote, 
                                 "Skip Code",
                                 true,
                                 true,
                                 null,
                                 null);
            currentDate = DateUtil.addDays(currentDate, 1);
        }
        
        // Only pushed to the server when online. Offline, the skipped visits are only created
        // locally, and the list refresh and toast still run.
        if (isOnline())
        {
            MDTVector patientObjectsToDischarge = new MDTVector();
            patientObjectsToDischarge.add(currentPatient);

            syncEngine.synchronizeDirtyObjects(patientObjectsToDischarge,
                                               false,
                                               true,
                                               patientHelper.getActualScreen(),
                                               true,
                                               this,
                                               true,
                                               false);
        }
        
        refreshListView();
        showToast("Patient Skipped");
    }

    public void sortPatientList()
    {
        (new PatientListUtil()).sortPatients(this.allPatients, 
                                        settingsManager.getSettings().sortFieldName,
                                        settingsManager.getSettings().isAscending,
                                        settingsManager.getSettings().sortFieldName2,
                                        settingsManager.getSettings().isAscending2);

    }
    
    public void startTheSyncEngine() {
        // The network thread is not started while a logout is in progress.
        if (!this.logoutInProgress) {
            syncEngine.startNetworkThread(loginHelper);
        }
    }
    
    public void submitChargesNow() {

        // The charge count is read once, when the dialog is built, and is not updated while the
        // dialog is open.
        new AlertDialog.Builder(PatientsScreen.this._this)
        .setMessage("Are you sure you want to submit "+ PatientManager.getNewChargesCount() + " charge(s)?")
        .setCancelable(false)
        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public
            void onClick(DialogInterface dialog, int id) {
                // The locked patients are passed to the sync before returnLockedPatients runs.
                // Swapping these two calls changes which patients are submitted.
                syncEngine.synchronizeDirtyObjects(patientManager.getLockedPatients(),
                                                   true,
                                                   true,
                                                   patientHelper.getActualScreen(),
                                                   true,
                                                   (PatientsScreen) PatientsScreen.this._this);
                patientManager.returnLockedPatients();
                setSelectedPatient(null);
                
                asyncRefreshListView();
            }
        })
        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public
            void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }

    public void timeoutWaitSubmit() {
        // Posted to the handler so this can be called from a worker thread, since the dialog must
        // be built on the UI thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PatientsScreen.this._this)
                        .setMessage("Couldn't submit charges at this time. Please try again later.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public
                            void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });
    }
    
    public void toggleFilterByDialysis() {
    	
    	showToast("Please wait");
    	// Dialysis and hospital filters are kept mutually exclusive: the other filter is cleared
    	// before this one is set. Settings are saved before search runs.
    	settingsManager.setFilterByHospital(false);
    	settingsManager.setFilterByDialysis(true);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleFilterByHospital() {
    	    	
    	showToast("Please wait");
    	settingsManager.setFilterByDialysis(false);
    	settingsManager.setFilterByHospital(true);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleRemoveDialysisHospitalFilters() {
    	
    	showToast("Please wait");
    	settingsManager.setFilterByDialysis(false);
    	settingsManager.setFilterByHospital(false);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleSearch() {
    	
		// Entering search focuses the text field. Leaving it hides the keyboard and moves focus to
		// the list. Both cases release the locked patient.
		if (!searchActive) {
			
            searchActive = true;
            setLockedPatient(null); // remove referenced object
            searchEditText.requestFocus();
            
        } else if (searchActive) {
        	
            searchActive = false;
            setLockedPatient(null); // remove referenced object
            hideKeyboard(searchEditText);
            listView.requestFocus();
            
        }
        
        // Locks the same vector other code synchronizes on. It is emptied so the search below
        // rebuilds it from scratch.
        synchronized(visiblePatients) {
            if (!visiblePatients.isEmpty()) {
                visiblePatients.removeAllElements();
            }
        }
        search();    	
    	
    }
    
    public void toggleSelectedItem(View view, int position) {
        hideKeyboard(view);
        
        Patient timeStampedPatient = getPatientAt(position);
        
        // Only under search or the date filter is the tapped patient also locked. Otherwise any
        // earlier lock is released.
        if (searchActive || dateFilterActive) {
            setLockedPatient(timeStampedPatient);
            setSelectedPatient(timeStampedPatient);
 
        } else {
            setLockedPatient(null); // remove referenced object
            setSelectedPatient(timeStampedPatient);
        }
        
    }
    
    @Override
    public void twoButtonActionSheetDialogDone(TwoButtonActionSheetDialog sheetDialog) {
        int selectedIndex = sheetDialog.getSelectedActionButtonId();
        
        // Sheets are told apart by their exact title, so this text must match the title used when
        // the sheet was built. Button one passes true and button two passes false. Any other
        // button does nothing.
        if(sheetDialog.getTitle().equals("Filter Patients By Those")) {
            if(selectedIndex == TwoButtonActionSheetDialog.BUTTON_ONE) {
                applyChargeFilter(true);
            } else if(selectedIndex == TwoButtonActionSheetDialog.BUTTON_TWO) {
                applyChargeFilter(false);
            }
            return;
        } 
    }

    public void updatePatientDialysisCases(Patient patientWithUpdatedCreatedBy) {
        // A resync needs all three: no server error, online and logged in. Otherwise only the list
        // is refreshed locally.
        boolean reSynchronize = (!loginHelper.isServerError() &&
                                  isOnline() &&
                                  loginHelper.isLoggedIn());
        
        if (reSynchronize)
        {
            // Both SyncEngine flags are set before the single-patient sync below, so that sync
            // skips the batch discharge cleanup and the success message.
            SyncEngine.setPerformBatchDischargePostCleanup(false);
            SyncEngine.setShowSuccessfulSubmit(false);
            
            MDTVector patientObjectsToDischarge = new MDTVector();
            patientObjectsToDischarge.add(patientWithUpdatedCreatedBy);

            syncEngine.synchronizeDirtyObjects(patientObjectsToDischarge,
                                               true,
                                               true,
                                               patientHelper.getActualScreen(),
                                               true,
                                               this);

        } else {
            refreshListView();
        }
    }

    public static void flagPatientBlack(PatientsScreen patientsScreen) {
        boolean reSynchronize = patientsScreen.isOnline();
        Patient patientWithUpdatedCreatedBy = patientsScreen.getSelectedPatient();

        if (patientWithUpdatedCreatedBy != null) {
            String oldColorFlag = patientWithUpdatedCreatedBy.getColorFlag();
            // Nothing happens if the patient is already BLACK, so repeated calls do not save or
            // resend. The change is saved locally first and sent to the server only when online.
            if (!"BLACK".equals(oldColorFlag)) {
                patientWithUpdatedCreatedBy.setColorFlag("BLACK");
                patientWithUpdatedCreatedBy.setCacheChanged(true);

                patientWithUpdatedCreatedBy.setUpdateRemote(true);

                SaveUtil.savePatient(patientWithUpdatedCreatedBy, patientWithUpdatedCreatedBy.getPatientId());

                if (reSynchronize && patientWithUpdatedCreatedBy.isUpdateRemote()) {
                    List<Patient> patients = new ArrayList<>();
                    patients.add(patientWithUpdatedCreatedBy);
                    patientsScreen.patientHelper.saveOrUpdatePatientDelayedDropToServer(patients, true);
                }
                patientsScreen.asyncSearch();
            }
        }
    }

    public static void navigateToDate(PatientsScreen patientsScreen, Date date)
    {
        patientsScreen.searchBySyncDate(date);
    }

    public static void showDatePickerFor(PatientsScreen patientsScreen, boolean resetFilter)
    {
        patientsScreen.showDatePicker(resetFilter);
    }

    public static void refreshSearchStateFor(PatientsScreen patientsScreen, boolean deactivateSearch)
    {
        patientsScreen.refreshSearchState(deactivateSearch);
    }

    public static void populateOptionsMenuFor(PatientsScreen patientsScreen, ContextMenu menu)
    {
        patientsScreen.populateOptionsMenu(menu);
    }

    public static void addFilterItemsFor(PatientsScreen patientsScreen, ContextMenu menu)
    {
        patientsScreen.addFilterItems(menu);
    }

    public static void openFollowUps(PatientsScreen patientsScreen)
    {
        // With no follow-ups, an info message is shown instead of opening the follow-up screen.
        if (patientsScreen.settingsManager.getPatientFollowUps().isEmpty())
            patientsScreen.displayInfo("Patient has NO Follow Ups.");
        else {
            Intent followUpRequestScreen = new Intent("android.intent.action.EDIT", null);
            followUpRequestScreen.setClass(patientsScreen._this, FollowUpRequestScreen.class);
            patientsScreen.startActivityForResult(followUpRequestScreen, ActivityDataManager.REQUEST_CODE_FOLLOWUP_REQUESTS);
        }
    }

    public static void showSchedulerOnLogin(PatientsScreen patientsScreen) {
        // Opens the scheduler on today only when both scheduler settings are on.
        if (patientsScreen.settingsManager.isShowSchedulerOnLogin() && patientsScreen.settingsManager.isEnableSchedulerMode())
            patientsScreen.showScheduleView();
    }

    public final void addProcedure() {
        // pendingAction is set to 3 while the PCP or image prompt is open. Cancelling resets it to
        // 0, and the image prompt's other button reloads the patients.
        if (currentPatientRequiresPcp()) {
            pendingAction = 3;
            codeManager.setCodeSearchMode(false);
            promptForPcp(PatientsScreen.this._this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            });
            return;
        }

        if (currentPatientRequiresNewImage()) {
            pendingAction = 3;
            codeManager.setCodeSearchMode(false);
            promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showImageSourceDialogFor(PatientsScreen.this);
                }
            });
            return;
        }

        codeManager.setCodeSearchMode(false);

        // Compared ignoring case: "CPT" maps to 3, "E&M" to 4, "Favorite CPT" to 1 and "Bundle" to
        // 5. Any other value opens ChargeTypeScreen so the user can pick a type.
        if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("CPT"))
            ChargeTypeScreen.addNewProcedure(3, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("E&M"))
            ChargeTypeScreen.addNewProcedure(4, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Favorite CPT"))
            ChargeTypeScreen.addNewProcedure(1, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Bundle"))
            ChargeTypeScreen.addNewProcedure(5, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else {
            Intent codeIntent = new Intent(Intent.ACTION_EDIT, null);
            codeIntent.setClass(PatientsScreen.this._this, ChargeTypeScreen.class);
            startActivityForResult(codeIntent, ActivityDataManager.REQUEST_CODE_CHARGE_TYPE);
        }
    }

    public final void startDischarge() {

        // Same prompts as addProcedure, with pendingAction set to 12 for discharge.
        if (currentPatientRequiresPcp()) {
            pendingAction = 12;
            codeManager.setCodeSearchMode(false);
            promptForPcp(PatientsScreen.this._this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            });
            return;
        }

        if (currentPatientRequiresNewImage()) {
            pendingAction = 12;
            codeManager.setCodeSearchMode(false);
            promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showImageSourceDialogFor(PatientsScreen.this);
                }
            });
            return;
        }

        // The discharge list is emptied before either discharge screen opens, so patients from an
        // earlier discharge are not carried over.
        ActivityDataManager.setPatientObjectsToDischarge(new BigVector());

        codeManager.setCodeSearchMode(false);

        // The setting picks the follow-up discharge screen (request 229) over the plain discharge
        // screen (request 133).
        if (settingsManager.isEnableNewFollowUpDischarge()) {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(PatientsScreen.this._this, FollowUpDischargeScreen.class);
            i.putExtra("followUpType", FollowUpDischargeScreen.EFollowUpType.kFuDischarge.getValue());
            PatientsScreen.this.startActivityForResult(i, ActivityDataManager.REQUEST_CODE_FOLLOWUP_DISCHARGE);
        } else {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(PatientsScreen.this._this, DischargeScreen.class);
            PatientsScreen.this.startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DISCHARGE_SCREEN);
        }
    }

	public final void updateUi() {
		// The state reset runs on the UI thread via the handler.
		getHandler().post(new PatientsStateResetter(this));
	}
    
    public final void updateToolbarIcons() {
    	// Schedule mode shows the calendar and hides search, and hospital mode does the reverse.
    	// Any other value leaves both views as they are.
    	if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
    		rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clock_icon_blue));
    		hospitalCategoryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.hospital_grey));
    		findViewById(R.id.schedule_calendar_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.search_relative_layout).setVisibility(View.GONE);
    	} else if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kHospitalOptionSelected) {
    		rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clock_icon_grey));
    		hospitalCategoryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.hospital_blue));
    		findViewById(R.id.schedule_calendar_layout).setVisibility(View.GONE);
            findViewById(R.id.search_relative_layout).setVisibility(View.VISIBLE);
    	}
    }
   
    public final void updateCalendarDecorators() {
        // Decorators are only rebuilt in schedule mode. In any other mode the calendar keeps what
        // it had.
        if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
            // Range counts are merged after single-day counts, so the range text wins when both
            // maps hold the same day. For example, "2" from the day counts and "5" from the range
            // counts for one day shows "5".
            HashMap<Date,String> haspMap = new HashMap<>();
            if (settingsManager.getScheduledPatientCounts() != null && !settingsManager.getScheduledPatientCounts().isEmpty()) {
                haspMap.putAll(settingsManager.getScheduledPatientCounts());
            }
            if (settingsManager.getScheduledPatientRangeCounts() != null && !settingsManager.getScheduledPatientRangeCounts().isEmpty()) {
                haspMap.putAll(settingsManager.getScheduledPatientRangeCounts());
            }

            List<DayViewDecorator> decorators = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            for (Date dateItem : haspMap.keySet()) {
                cal.setTime(dateItem);
                CalendarDay day = CalendarDay.from(cal);
                List<CalendarDay> list = new ArrayList<>();
                list.add(day);
                decorators.add(new TitleDecorator(list, haspMap.get(dateItem)));
            }
            // Old decorators are dropped first so days whose counts are gone lose their title. The
            // current-date decorator is added last, after the count titles.
            calendarView.removeDecorators();
            decorators.add(new CurrentDateDecorator(this));
            calendarView.addDecorators(decorators);
        }
    }

    public final void showScheduleView() {
        mipsFilterActive = false;
        closeSwipedItems();
        // The mode is stored before updateToolbarIcons, refreshTitle and refreshListView, because
        // they read the stored setting.
        settingsManager.setPatientListToolbarActionSelected(AppConstants.EPatientListToolbarAction.kScheduleOptionSelected);
    	updateToolbarIcons();
    	refreshTitle();
    	refreshListView();
        invalidateOptionsMenu();

        Date currentDate = new Date();
        // Opens the week view on today with today selected. Today's schedule is then loaded at the
        // end.
        calendarView.setCurrentDate(new CalendarDay(Calendar.getInstance()), true);
        calendarView.setSelectedDate(currentDate);
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setTopbarVisible(false);
        calendarView.setSelectionColor(getResources().getColor(R.color.calendar_selector_color));
        calendarView.setWeekDayTextAppearance(R.style.CustomWeekTextAppearance);
        calendarView.setTileHeightDp(35);
        calendarView.setShowOtherDates(7);

        calendarView.state().edit()
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        // These listener objects are attached after the initial setCurrentDate and setSelectedDate
        // calls, so those calls do not reach them.
        calendarView.setOnMonthChangedListener(new PatientsCalendarMonthListener(this));
        calendarView.setOnDateChangedListener(new PatientsDateSelectedListener(this));
        setMonthLabel(currentDate);
        updateCalendarDecorators();

        setDateAndSearch(new Date());
    }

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

    public static void startVideoMeetingFor(final PatientsScreen patientsScreen, String roomName) {
        patientsScreen.startVideoMeeting(roomName);
    }

    public static void showDateEntryDialogFor(final PatientsScreen patientsScreen, boolean flag) {
        patientsScreen.showDateEntryDialog(flag);
    }

    public static boolean isVisitOnDate(PatientsScreen patientsScreen, Patient patient, Date date) {
        return patientsScreen.hasDialysisVisitOn(patient, date);
    }

    public static void setMonthLabelFor(PatientsScreen patientsScreen, Date date) {
        patientsScreen.setMonthLabel(date);
    }

    public static void attachContextMenuFor(PatientsScreen patientsScreen, View view) {
        patientsScreen.attachContextMenu(view);
    }

    public static void addFullVisitTypeItemsFor(PatientsScreen patientsScreen, ContextMenu menu) {
        patientsScreen.addFullVisitTypeItems(menu);
    }

    public static void attachVisitTypeMenuFor(PatientsScreen patientsScreen, View view) {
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
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_AUDIO);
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
                        startCameraCapture();
                        break;
                    case 1:
                        PatientsScreen.openPicturePickerFor(PatientsScreen.this);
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
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CAMERA);
        } catch (Exception e) {
            displayInfo("Unable to launch camera.");
        }
    }

    public final void populateOptionsMenu(ContextMenu menu) {

        // Clearing group 0 first keeps repeated calls from adding the same items twice.
        menu.removeGroup(0);

        menu.add(0, CONTEXT_MENU_ITEM_SHOW_STATUS, 0, "Show Status");
        menu.add(0, CONTEXT_MENU_ITEM_SYNC_NOW, 0, "Sync Now");
        menu.add(0, CONTEXT_MENU_ITEM_LOG_OUT, 0, "Logout");
        menu.add(0, CONTEXT_MENU_ITEM_CHANGE_PASSWORD, 0, "Change Password");
        menu.add(0, CONTEXT_MENU_ITEM_QUIT, 0, "Quit");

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
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CUSTOMIZE_LIST);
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
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT_PATIENT_TEAMS);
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

        Long signoffColorUdfId = settingsManager.getSignOffColorUdfId();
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
                    reloadInBackgroundFor(PatientsScreen.this, chosenDate, false);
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
        // followUpDateMode uses the last day of the previous year
        if (mode == followUpDateMode) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
            String dateString = "12/31/" + previousYear.toString();
            try {
                Date endOfYear = formatter.parse(dateString);
                onDateChanged(endOfYear);
            } catch (Exception e) {
                return;
            }
        } else {
            onDateChanged(currentYear);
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
        getHandler().post(new PatientsShowScheduleViewTask(this));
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
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DISCHARGE_SCREEN);
        }

        if (skippedForAttachments) {
            displayInfo("Some patients were not removed due attachments pending upload.");
        }
    }

    // Static entry points used by listeners and runnables
    public static void populateMenuFor(PatientsScreen screen, ContextMenu menu, String first, String second) {
        screen.addFilterItems(menu, first, second);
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
        screen.openContextMenuDeferred(view);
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

    public static void reloadInBackgroundFor(PatientsScreen screen, Date date, boolean flag) {
        screen.reloadInBackground(date, flag);
    }

    /**
     * A new listener is built on each call, so the menu items are rebuilt every time it opens.
     */
    public final void attachContextMenu(final View view) {
        View.OnCreateContextMenuListener createFreshMenu = new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                PatientsScreen.addFilterItemsFor(PatientsScreen.this, menu);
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
                intent.putExtra("Skip", true);
                startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SKIP_SCREEN);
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
        return screen.getPatientAt(index);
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
    public final void addChargeForSelectedPatient() {
        boolean busy = rejectIfBusy();
        if (!busy) {
            Patient patient = getSelectedPatient();
            if (patient != null) {
                loadPatient(patient);
                patientManager.setCurrentPatient(patient);
                boolean isSearchResult = patient.isSearchResult();
                boolean searchRemote = loadRemotePatient(patient);
                if (searchRemote) {
                    showPleaseWait();
                    pendingAction = 3;
                    promptSyncPatient(isSearchResult, patient);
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
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT_VISIT);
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
                // Free-form entry opens the typed date entry dialog; no date is navigated to.
                PatientsScreen.showDateEntryDialogFor(PatientsScreen.this, true);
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
     * Posting lets this be called from a background callback; the meeting is started on the
     * handler's thread.
     */
    public final void asyncStartVideoMeeting(final String roomName) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                PatientsScreen.startVideoMeetingFor(PatientsScreen.this, roomName);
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
                .setPositiveButton("YES", new PatientsShowImageSourceListener(screen))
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
    public final void promptSyncPatient(boolean isSearchResult, final Patient patient) {
        // Remove-after-submit patients under an active date filter are fetched with the schedule
        // date and skip the prompt entirely.
        if (patient.isRemoveAfterSubmit() && dateFilterActive) {
            patientHelper.getPatientByKeyWithSyncDate(patient.getPatientId(), scheduleDate);
            return;
        }
        if (isSearchResult) {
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
        screen.setContextMenuListener(screen.listView, new PatientsVisitTypeMenuListener(screen));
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
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_HD_LIMITED, 0, "HD - Limited");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_HD_COMPREHENSIVE, 0, "HD - Comprehensive");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_PD, 0, "PD");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_AKI, 0, "AKI");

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
                PatientsScreen.populateOptionsMenuFor(PatientsScreen.this, menu);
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
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_SITE, 0, "Support Site");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_DEMO, 0, "Schedule a Demo");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_EMAIL, 0, "Send Us an Email");
        PackageManager pm = getPackageManager();
        // The call option is listed only on devices with telephony.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            menu.add(0, CONTEXT_MENU_ITEM_SHOW_CALL, 0, "Give Us a Call");
        }
    }

    public final void addFilterItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, CONTEXT_MENU_ITEM_FILTER_BY_MULTI_LOCATION, 0, "Location Filter");
        menu.add(0, CONTEXT_MENU_ITEM_FILTER_BY_MULTI_PROVIDER, 0, "Provider Filter");
        if (UdfUtil.hasTeamsPatientUdf()) {
            menu.add(0, CONTEXT_MENU_ITEM_FILTER_BY_MULTI_TEAMS, 0, "Teams Filter");
        }
        if (settingsManager.isEnablePullPatientsByDate()) {
            menu.add(0, CONTEXT_MENU_SHOW_PATIENTS_BY_DATE, 0, "Show Sync List for Date");
            if (dateFilterActive) {
                menu.add(0, CONTEXT_MENU_CLEAR_PATIENTS_BY_DATE, 0, "Clear Sync List for Date");
            }
        }
        menu.add(0, CONTEXT_MENU_ITEM_SORT1, 0, "Modify Sort 1 (" + settingsManager.getSettings().sortFieldName + ")");
        // The label names the order the toggle switches to, so it reads "Descending" while Sort 1
        // is currently ascending. Sort 2 below follows the same rule.
        menu.add(0, CONTEXT_MENU_ITEM_SORT_ASC_DESC1, 0, ("Sort 1: " + (settingsManager.getSettings().isAscending ? "Descending" : "Ascending")));
        menu.add(0, CONTEXT_MENU_ITEM_SORT2, 0, "Modify Sort 2 (" + settingsManager.getSettings().sortFieldName2 + ")");
        menu.add(0, CONTEXT_MENU_ITEM_SORT_ASC_DESC2, 0, ("Sort 2: " + (!settingsManager.getSettings().isAscending2 ? "Ascending" : "Descending")));
        String filterName1 = settingsManager.getSettings().filterFieldName1;
        boolean filter1Empty = StringUtil.isEmpty(filterName1);
        menu.add(0, CONTEXT_MENU_ITEM_FILTER1, 0, (filter1Empty ? "Add Filter 1" : ("Modify Filter 1 (" + filterName1 + ")")));
        if (!filter1Empty) {
            // Service group filters store keys, so they are shown as description text in the
            // label.
            String filterValue1 = settingsManager.getSettings().filterValue1;
            menu.add(0, CONTEXT_MENU_ITEM_HIDE_FILTER1, 0, "Remove Filter 1 ("
                    + (settingsManager.getSettings().filterFieldName1.equals(getResources().getString(com.renvorio.mdcoder.R.string.FIELD_SERVICE_GROUP))
                    ? PicklistUtil.convertServiceGroupKeysToDescText(AppSingleton.getInstance().getPicklistManager().getServiceGroups(), filterValue1)
                    : filterValue1)
                    + ")");
        }
        String filterName2 = settingsManager.getSettings().filterFieldName2;
        boolean filter2Empty = StringUtil.isEmpty(filterName2);
        menu.add(0, CONTEXT_MENU_ITEM_FILTER2, 0, (filter2Empty ? "Add Filter 2" : ("Modify Filter 2 (" + filterName2 + ")")));
        if (!filter2Empty) {
            String filterValue2 = settingsManager.getSettings().filterValue2;
            menu.add(0, CONTEXT_MENU_ITEM_HIDE_FILTER2, 0, "Remove Filter 2 ("
                    + (settingsManager.getSettings().filterFieldName2.equals(getResources().getString(com.renvorio.mdcoder.R.string.FIELD_SERVICE_GROUP))
                    ? PicklistUtil.convertServiceGroupKeysToDescText(AppSingleton.getInstance().getPicklistManager().getServiceGroups(), filterValue2)
                    : filterValue2)
                    + ")");
        }
        if (settingsManager.getChargeFilterApplied()) {
            menu.add(0, CONTEXT_MENU_ITEM_FILTER_CHARGES, 0, "Modify Charge Filter");
            menu.add(0, CONTEXT_MENU_ITEM_REMOVE_FILTER_CHARGES, 0, "Remove Charge Filter");
        } else {
            menu.add(0, CONTEXT_MENU_ITEM_FILTER_CHARGES, 0, "Add Charge Filter");
        }

        // "Clear All Filters" appears only when at least one filter of any kind is active.
        if (!filter1Empty || !filter2Empty || settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByProvider() || settingsManager.getChargeFilterApplied()) {
            menu.add(0, CONTEXT_MENU_ITEM_CLEAR_ALL_FILTERS, 0, "Clear All Filters");
        }

    }

    public final void addFullVisitTypeItems(ContextMenu menu) {
        menu.removeGroup(0);
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_HD_LIMITED, 0, "HD - Limited");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_HD_COMPREHENSIVE, 0, "HD - Comprehensive");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_HD_TRANSIENT, 0, "HD - Transient");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_PD_COMPREHENSIVE, 0, "PD - Comprehensive");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_PD_TRAINING, 0, "PD - Training");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_AKI, 0, "AKI");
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

    /**
     * Clones the charges from each patient's most recent charge day, found with procDate. The
     * clones go to the day after that charge day when appointmentDate is set, otherwise to
     * procDate. For example, a last charge day D becomes D plus one day. Patients with no usable
     * charges are left out of the summary.
     */
    public static void cloneCharges(final PatientsScreen screen, final Date procDate, final boolean appointmentDate) {
        screen.asyncShowPleaseWait();

        HashMap<Long, List<Charge>> cloneChargesMap = new HashMap<Long, List<Charge>>();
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
                showDatePickerFor(PatientsScreen.this, false);
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDatePickerFor(PatientsScreen.this, true);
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

        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_LIMITED, 0, "Limited");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE, 0, "Comprehensive");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_COMPREHENSIVE_TH, 0, "Comprehensive TH");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_TRANSIENT, 0, "Transient");
        menu.add(0, CONTEXT_MENU_ITEM_DIALYSIS_AKI, 0, "AKI");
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
                PatientsScreen.cloneCharges(PatientsScreen.this, date, isOnline);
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

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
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

    /**
     * Finds or creates the case and visit for patient p on date d, updates the patient's flag
     * colour, last-seen date and visit count, saves everything locally, then optionally pushes it
     * to the server. caseType must not be null, and dialysisCaseType must not be null when d falls
     * in the current month.
     */
    public final void saveDialysisVisit(Patient p, Date d, String caseType, String location, String pos, String serviceRoom, boolean syncRemote, String dialysisCaseType, boolean refreshGUI, String renderingProvider) {
    	String yearMonthFormat = "yyyy/MM";

        CaseVisitCaseTypeLocPosRm cvctlpr = PatientUtil.getCaseVisitCaseTypeLocPosRm(p, d, true, false, false, caseType, null, false);
        Case kase = cvctlpr.getCaseObj();
        Visit visit = cvctlpr.getVisit();

        if (null == kase) {
            kase = PatientUtil.createNewCase(p, caseType, location, pos, serviceRoom, d);
        }

        if (null == visit) {
            // A new visit is saved here with its dialysis fields, then saved again below after
            // location and POS are applied.
            visit = PatientUtil.createNewVisit(p, kase, location, pos, serviceRoom, d);
            visit.setDialysisVisitDate(d);
            visit.setDialysisVisitType(dialysisCaseType);
            visit.setRenderingProvider(renderingProvider);
            
            visit.setUpdateRemote(true);
            visit.setCacheChanged(true);
			SaveUtil.saveVisit(visit, visit.getVisitId());
        }

		// Both dates are formatted as "yyyy/MM", so the year counts too: a visit in this month of
		// a previous year is not the same month.
		String currentYearMonth = DateUtil.convertDateToString(yearMonthFormat,new Date());
		String yearMonth = DateUtil.convertDateToString(yearMonthFormat,d);
		boolean sameMonth = currentYearMonth.equalsIgnoreCase(yearMonth);

        // Flag rules: comprehensive types always end ORANGE; limited or transient types give
        // YELLOW unless already ORANGE; AKI gives BROWN and PD types give PINK, but only when the
        // flag is neither ORANGE nor YELLOW. Any other type leaves the flag unchanged.
        if (sameMonth) {
        	// if this is the same month we're in, change the patient flag colours based on the type of visit that was just created
	        if (dialysisCaseType.equals("Comprehensive") ||
	        		dialysisCaseType.equals("Comprehensive TH") ||
	        		dialysisCaseType.equals("HD - Comprehensive") ||
	        		dialysisCaseType.equals("PD - Comprehensive")) {
				// If the Flag is Orange,keep it orange
	        	
	            if ("ORANGE".equals(p.getColorFlag())) {
	            	p.setColorFlag("ORANGE");
	            }
	            else {
	            	p.setColorFlag("ORANGE");
	            }
	            
	        } else if (dialysisCaseType.equals("Limited") ||
	        		dialysisCaseType.equals("Transient") ||
	        		dialysisCaseType.equals("HD - Limited") ||
	        		dialysisCaseType.equals("HD - Transient")) {
	        	// need to check for orange then yellow
	        	// If the Flag is Orange , keep it orange
				
	            if ("ORANGE".equals(p.getColorFlag())) {
	            	p.setColorFlag("ORANGE");
	            }
	            else {
	            	p.setColorFlag("YELLOW");
	            }
			}	else if (dialysisCaseType.equals("AKI")) {
	        	// need to check for orange or yellow then brown
	            if ((!"ORANGE".equals(p.getColorFlag())) && (!"YELLOW".equals(p.getColorFlag())))
	            {
	                p.setColorFlag("BROWN");
	            }
			} else if (dialysisCaseType.equals("PD - Training") ||
	                dialysisCaseType.equals("PD")) {
		        // need to check for orange, then yellow then pink
                if (!"ORANGE".equals(p.getColorFlag()) &&
                        !"YELLOW".equals(p.getColorFlag())) {
                    p.setColorFlag("PINK");
                }
	        }
        }
        
        // Set the case location and pos in case they changed
        if (null == kase.getHospitalizationFrom() && caseType.equals(settingsManager.getDialysisCaseType())) {
            kase.setHospitalizationFrom(p.getDialysisStartDate());
        }
        kase.setDefaultLocation(location);
        kase.setPos(pos);
        
		kase.setCacheChanged(true);
		kase.setUpdateRemote(true);
		SaveUtil.saveCase(kase, kase.getCaseId());
		
        // Set the visit location and POS in case they changed
        visit.setLocation(location);
        visit.setPos(pos);
		
        visit.setCacheChanged(true);
        visit.setUpdateRemote(true);
		SaveUtil.saveVisit(visit, visit.getVisitId());
		
		p.setCacheChanged(true);
		p.setUpdateRemote(true);
        // Last-seen date only moves forward; an older visit date leaves it unchanged.
        if (null == p.getLastSeenDate() || DateUtil.isDateAfterOtherDate(d, p.getLastSeenDate())) {
			p.setLastSeenDate(d);
        }
        
        // Adjust the number of visits for the patient
        if (sameMonth) {
			p.setDialysisVisitCount(p.getDialysisVisitCount() + 1);
        }
		// Saved last, so the stored patient includes the last-seen date and count changes above.
		SaveUtil.savePatient(p,	p.getPatientId());

        if (refreshGUI) {
            asyncRefreshListViewData();    
        }

        setSelectedPatient(null);

        if (syncRemote) {
			if(isOnline()){
	            // Find out whether we need to re-save this Patient, Case, and/or Visit remotely
	        	boolean patientIsDirty = null == p.getPatientId() || p.getPatientId() < 0L || p.isDirty(false, false);
	            
	            if (patientIsDirty) {
			        // Every getLockedPatients call here is followed by returnLockedPatients.
			        MDTVector vector = patientManager.getLockedPatients();
			        syncEngine.synchronizeDirtyObjects(vector, false, true, null, false, this);
			        patientManager.returnLockedPatients();
	            }
	            else {
		            boolean caseLocalIsDirty = null == kase.getCaseId() || kase.getCaseId() < 0L || kase.isDirty(false, false);
		            boolean visitLocalIsDirty = null == visit.getCaseId() || visit.getCaseId() < 0L || visit.isDirty(false);

		            // Case and visit go in one call when both are dirty; otherwise only the dirty
		            // one is sent.
		            if (syncRemote && caseLocalIsDirty && visitLocalIsDirty) {
			            currentCase = kase;
			            currentVisit = visit;
						patientHelper.saveCaseAndVisit(currentCase, currentVisit);
		            }
		            else if (syncRemote && caseLocalIsDirty) {
			            currentCase = kase;
						patientHelper.saveOrUpdateCase(currentCase);
		            }
		            else if (syncRemote && visitLocalIsDirty) {
			            currentVisit = visit;
						patientHelper.saveOrUpdateVisit(currentVisit);
		            }
	            }
			}
        }
    }
	
    /**
     * The result comes back to onActivityResult with request code 235. confirmSend is passed under
     * the "SkipConfirmation" key.
     */
    public final void openImagePreview(String imageFileName, boolean onChatter, boolean caseImages, boolean confirmSend) {
    	Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, ImagePreview.class);
		intent.putExtra("image", imageFileName);
		intent.putExtra("ChatterMode", onChatter);
		intent.putExtra("Gallery", caseImages);
		intent.putExtra("SkipConfirmation", confirmSend);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_IMAGE_PREVIEW);
    }

	/**
	 * Does nothing when the list is empty. handOffPatients must not be null.
	 */
	public final void saveHandOffPatients(String fromUser, String toUser) {
		if (handOffPatients.isEmpty() == false) {
			patientHelper.saveOrUpdateHandOffPatients(handOffPatients, fromUser, toUser);
		}
	}

	/**
	 * Replaces the stored follow-ups with the ones in result; a null result leaves the list empty.
	 * Each element must be a HashMap.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void updateFollowUps(Vector result) {
        settingsManager.getPatientFollowUps().clear();
        
        if (null != result) {
            for (int i = 0; i < result.size(); i++) {
                Map dictionary = (Map) result.get(i);
                FollowUpRequest followReq = FollowUpRequest.initWithDictionary((HashMap)dictionary);
                settingsManager.getPatientFollowUps().add(followReq);
            }
        }
		// Opening the follow-ups is posted through the handler, so this method can be called from
		// a web-service callback thread.
		Handler handler = getHandler();
		Runnable runner = new PatientsOpenFollowUpsRunner(this);
		handler.post(runner);
	}

    /**
     * Fills the charge's description, period and RVUs from a favourite CPT entry. The master CPT
     * table under "CPT4" is tried only when no favourite matches and that database is installed.
     * Without a match the description becomes "No Description" and the other fields become empty
     * strings.
     */
    public final void populateChargeFromCpt(Charge charge) {
        boolean hasMasterCpt = specialtyManager.hasSpecialtyDatabase("MASTERCPT",SpecialtyManager.DEFAULT_LOCATION);
        CPT cptFavorite = codeManager.getCPTFavoriteForCode(charge.getCpt());
        if (null == cptFavorite && hasMasterCpt) {
            cptFavorite = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(charge.getCpt(), "CPT4");
        }
        charge.setCptDesc((null != cptFavorite) ? cptFavorite.getDesc() : "No Description");
        charge.setPeriod((null != cptFavorite) ? cptFavorite.getPeriod() : "");
        charge.setTransNonFacRvu((null != cptFavorite) ? cptFavorite.getTransNonFacRvu() : "");
        charge.setTransFacRvu((null != cptFavorite) ? cptFavorite.getTransFacRvu() : "");
    }

    /**
     * Counts patients not marked removeAfterSubmit; null or empty input gives 0. Every element
     * must be a Patient.
     */
    public final int countSubmittablePatients(MDTVector staleData) {
        int count = 0;
        if (null == staleData || staleData.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < staleData.size(); i++) {
            Patient p = (Patient) staleData.get(i);
            if (!p.isRemoveAfterSubmit()) {
                count++;
            }
        }
        return count;
    }

    public final void onPeriodButtonClicked(View view) {
    	Date currentDate = new Date();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MM"); 

		// "MM" gives "01" to "12", so January and February (1 and 2) open the MIPS period picker
		// and any other month applies today's date directly.
		Integer currentMonth = Integer.valueOf(simpleDateformat.format(currentDate));
        if(currentMonth >= 1 && currentMonth <= 2){
            selectMipsPeriod(view);
        }else{
            onDateChanged(currentDate);
        }
    }
    
    public final void addFilterItems(ContextMenu menu, String from, String to)
    {
        // Clear menu
        menu.removeGroup(0);
        
        // Item ids 59, 60 and 61 must match the ids handled where the menu selection is processed.
        menu.add(Menu.NONE, 59, Menu.NONE, from);
        menu.add(Menu.NONE, 60, Menu.NONE, to);
        menu.add(Menu.NONE, 61, Menu.NONE, "Cancel");
    }

    public final void onDateChanged(Date date) {
        // Leaves scheduler mode first when the schedule option is active, so the date applies in
        // hospital mode.
        if (settingsManager.isEnableSchedulerMode()&&settingsManager.getPatientListToolbarActionSelected()== AppConstants.EPatientListToolbarAction.kScheduleOptionSelected){
            resetToHospitalMode();
        }
        
        mipsFilterActive = true;
        
        // The menu is rebuilt after the MIPS filter flag changes, so it reflects the new state.
        invalidateOptionsMenu();

        setDateAndSearch(date);
    }

	/**
	 * This screen does not use these chatter and account callbacks; they are empty only to satisfy
	 * the interfaces.
	 */
	@Override
	public void getContactsResult(List<User> result) { }

	@Override
	public void getConversationResult(List<Message> result) { }

	@Override
	public void getConversationsResult(List<Message> result) { }

	@Override
	public void archiveConversationResult(Long conversationId, boolean result) { }

	@Override
	public void removeMessageGroupResult(Long messageGroupId, boolean result) { }

	@Override
	public void sendFriendRequestResult(FriendRequest friendRequest) { }

	@Override
	public void removeFriendRequestResult(Long friendRequestId, boolean result) { }

	@Override
	public void getReceivingUsersResult(List<User> receivingUsers) { }

	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> result) { }

	@Override
	public void confirmFriendRequestResult(Long friendRequestId, boolean removeFromList) { }

	@Override
	public void ignoreFriendRequestResult(Long friendRequestId, boolean targetUserOrGroupExists) { }

	@Override
	public void getFriendInvitationsCountResult(Long friendRequestCount) { }

	@Override
	public void getUsersForMessageIdResult(List<User> usersForMessageId) { }

	@Override
	public void sendNewMessageResult(Message message) { }

	@Override
	public void sendReplyMessageResult(Message message) { }

	@Override
	public void setReadMessageResult(boolean result, Long messageId) { }

	@Override
	public void getUsersForMessageGroupResult(List<User> usersForMessageGroup) { }

	@Override
	public void getMessageGroupsResult(List<User> result) { }

	@Override
	public void saveOrUpdateMessageGroupResult(User messageGroup) { }

	@Override
	public void archiveMessageResult(Long messageId, boolean result) { }

	@Override
	public void deleteConversationResult(Long conversationId, boolean result) { }

	@Override
	public void deleteMessageResult(Long messageId, boolean result) { }

	@Override
	public void searchForFriendsResult(List<User> friendSearchResultList) { } 

	@Override
	public void twoButtonActionSheetDialogCanceled(TwoButtonActionSheetDialog twoButtonActionSheetDialog) { }

    @Override
    public void getExpirableSecurityTokenResult(String result) {}

    @Override
    public void validAuthorizationKeyResult(boolean isValid) {}

    @Override
    public void releaseAuthorizationKeyResult(boolean result) {}

    @Override
    public void getRemoteUserProfileResult(User remoteUser) {}

    @Override
    public void updateRemoteUserProfileResult(User user) {}

    @Override
    public void doResetUserPortraitResult(boolean result) {}

    @Override
	public void errorReporterResultWork(String errorMessage) {}  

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

	public class PatientListAdapter extends ArrayAdapter implements SectionIndexer {
		public LayoutInflater inflater;

		public PatientListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			synchronized (patients) {
				int count = patients.size();
				// An empty list still reports one row so the list can show a single placeholder
				// row; getItem returns null for it.
				if (0 == count)
					count = 1;
				return count;
			}
		}

		public Object getItem(int position) {
            Object result;
            synchronized (patients) {
                if (position < patients.size())
                    result = patients.get(position);
                else
                    result = null;
            }
			return result;
		}

		public int getPositionForSection(int section) {
			// Locks patients, then itemKeys. Other code taking both locks must use the same order
			// or the two threads can deadlock.
			synchronized (patients) {
				synchronized (itemKeys) {
					// A section past the end maps to position 0.
					if (section > (sectionPositions.size() - 1))
						return 0;

					int patientPostion = ((Integer) sectionPositions
							.get(section)).intValue();
					// Clamped to the last patient. With no patients this returns -1.
					if (patientPostion >= patients.size()) {
						patientPostion = patients.size() - 1;
					}

					return patientPostion;
				}
			}
		}
		
		/**
		 * A new view is inflated on every call and convertView is ignored, so every visibility,
		 * tag and listener below is set again each time. The swipe state is put back by
		 * restoreCellState at the end.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;
			
			Object o = this.getItem(position);
			
			if (o != null) {
				
				if ( o instanceof Patient ) {
					v = this.inflater.inflate(R.layout.patients_list_item, null);
					TextView line1View = (TextView) v.findViewById(R.id.patient_line1);
					TextView line2View = (TextView) v.findViewById(R.id.patient_line2);
					TextView line3View = (TextView) v.findViewById(R.id.patient_line3);
					RelativeLayout frontListItem = (RelativeLayout)v.findViewById(R.id.front);
					RelativeLayout backLeftListItem = (RelativeLayout)v.findViewById(R.id.backLeft);
					RelativeLayout backRightListItem = (RelativeLayout)v.findViewById(R.id.backRight);
					TextView circleView = (TextView) v.findViewById(R.id.circle);
					TextView akiView = (TextView) v.findViewById(R.id.circleAKI);
					final View tagView = (View)v.findViewById(R.id.patients_tag_view);
					// Starts transparent so a patient without the color UDF shows no tag color.
					tagView.setBackgroundColor(Color.parseColor("#00000000"));
					Button joinMeetingButton = (Button) v.findViewById(R.id.joinMeetingButton);

					ImageView attachmentIcon = (ImageView)v.findViewById(R.id.attachment_icon);
					ImageView patientssearchIcon = (ImageView)v.findViewById(R.id.searchItem_icon);
					ImageView preceretIcon = (ImageView)v.findViewById(R.id.precert_icon);
				
					Patient patient = (Patient) o;
					
					if ( patient.isSearchResult() ) {
						patientssearchIcon.setVisibility(View.VISIBLE);
					}

					line1View.setSingleLine();
					line2View.setSingleLine();
					line3View.setSingleLine();
					
					circleView.setVisibility(View.VISIBLE);
					
				
					// With color flags off and the schedule toolbar not selected, every row gets
					// the plain circle whatever its charges are.
					if(!settingsManager.isEnableColorFlags() && 
							 settingsManager.getPatientListToolbarActionSelected()!=EPatientListToolbarAction.kScheduleOptionSelected) {
			
						circleView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.circle));
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);

						bindMessageClick(circleView,
								AppConstants.CLEAR_PASTEL_COLOR_DESCRIPTION);
					}else{

						// Charge colors are judged against today unless the date filter is active
						// with a schedule date set.
						Date dateForCodeColor = new Date();
						if(null!=PatientsScreen.this.scheduleDate && PatientsScreen.this.dateFilterActive){
							dateForCodeColor = PatientsScreen.this.scheduleDate;
						}

						boolean scheduleSelected = settingsManager.getPatientListToolbarActionSelected()==EPatientListToolbarAction.kScheduleOptionSelected;

						// A patient's own color flag is matched case-insensitively and takes
						// priority over charge-based colors, but not in schedule mode. An
						// unrecognized flag falls back to the plain circle.
						if(!StringUtil.isEmpty(patient.getColorFlag()) && !scheduleSelected) {
							if("PURPLE".equalsIgnoreCase(patient.getColorFlag())){
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_purple));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.PURPLE_PASTEL_COLOR_DESCRIPTION);
							} else if ("RED".equalsIgnoreCase(patient.getColorFlag())) {
								circleView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.circle_red));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);

								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else if ("GREEN"
									.equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_green));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
							} else if ("BLUE"
									.equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_blue));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BLUE_PASTEL_COLOR_DESCRIPTION);
							} else if ("ORANGE".equalsIgnoreCase(patient.getColorFlag())) {
								
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.ORANGE_PASTEL_COLOR_DESCRIPTION);
							} else if ("BROWN".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_brown));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BROWN_PASTEL_COLOR_DESCRIPTION);
							} else if ("YELLOW".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_yellow));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);
								bindMessageClick(circleView,
										AppConstants.YELLOW_PASTEL_COLOR_DESCRIPTION);
							} else if ("PINK".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_pink));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.PINK_PASTEL_COLOR_DESCRIPTION);
							} else if ("BLACK".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_black));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BLACK_PASTEL_COLOR_DESCRIPTION);
							} else {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);
								bindMessageClick(circleView,
										AppConstants.CLEAR_PASTEL_COLOR_DESCRIPTION);
							}
						} else if ((settingsManager.getPatientListToolbarActionSelected()==EPatientListToolbarAction.kScheduleOptionSelected)) {

							// The order of these tests matters. Partially approved charges give
							// aqua before the draft-only check can give red, and a patient with no
							// current or historical charges that day is also red.
							if (PatientsScreen
									.hasPartialApprovedChargesForPatient(patient,dateForCodeColor)) {
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_aqua));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.black, circleView);
								bindMessageClick(circleView,
										AppConstants.AQUA_PASTEL_COLOR_DESCRIPTION);
							} else if (PatientsScreen.hasDraftChargesOnlyForPatient(patient,dateForCodeColor)) {
								// Partially Coded (Draft Charges)
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_red));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else if (!patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null) && !patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null)) {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_red));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);

								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_green));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
							}
						} else if(!StringUtil.isEmpty(settingsManager.getSkipColorCode())  
	                            && (patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, settingsManager.getSkipColorCode()) 
	                                    || patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, settingsManager.getSkipColorCode()))) {
							circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_purple));
							DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
							bindMessageClick(circleView, AppConstants.PURPLE_PASTEL_COLOR_DESCRIPTION);
						} else if (!patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null) && !patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null)) {
								
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
						} else {
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
								DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
						}
					}

					boolean loadCasesVisitsBySchedule = false;
					if( (settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected)  
							 && null!=scheduleDate && dateFilterActive ){
						loadCasesVisitsBySchedule = true;
						//Determine working final case and visit
						PatientsScreen.setCurrentCaseAndVisitForPatientAppointmentDate(patient,scheduleDate);
					}

					// A patient at a hospital location gets red text on all three lines further
					// down.
					boolean isInLocation = patient.isLocationHospital();
					
					line1View.setText(PatientColumnConfigUtil.buildLine(patient,
							settingsManager.getPatientListLine1DisplayColumns(),
							loadCasesVisitsBySchedule)); // set line 1

					line2View.setText(PatientColumnConfigUtil.buildLine(patient,
							settingsManager.getPatientListLine2DisplayColumns(),
							loadCasesVisitsBySchedule)); // set line 2

						//AKI BUBBLES
						if (settingsManager.isEnableDialysisFeatures() && "Acute".equalsIgnoreCase(patient.getDialysisStartReason())) {
							akiView.setText("A");
							akiView.setVisibility(View.VISIBLE);
							akiView.setBackgroundResource(R.drawable.aki_circle_background);
						} else {
							akiView.setVisibility(View.INVISIBLE);
						}

						if (settingsManager.isEnablePqri()) {
							if (patient.getMipsInfo() != null) {
								Constants.MipStatusType mipsStatusForDisplay = patient.getMipsCurrentStatusForDisplay();
								if ( mipsStatusForDisplay == Constants.MipStatusType.eMipsIncomplete){
									akiView.setText("M-");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background);
								}    else if (mipsStatusForDisplay == Constants.MipStatusType.eMipsPartial){
									akiView.setText("M*");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background_orange);
								}   else if (mipsStatusForDisplay == Constants.MipStatusType.eMipsComplete){
									akiView.setText("M+");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background_green);
								}   else{
									akiView.setVisibility(View.INVISIBLE);
								}
							} else {
								akiView.setVisibility(View.INVISIBLE);
							}
						}

					
					if (settingsManager.getPatientListLine3DisplayColumns().size() <= 0 && settingsManager.getPatientListToolbarActionSelected() != EPatientListToolbarAction.kScheduleOptionSelected) {
						
							line3View.setVisibility(View.GONE);
							line3View.setText("");
							frontListItem.getLayoutParams().height = (int)convertDpToPixel(60);
							backLeftListItem.getLayoutParams().height = (int)convertDpToPixel(60);
							backRightListItem.getLayoutParams().height = (int)convertDpToPixel(60);
						
					} else {
						boolean showAppointmentDateInsteadOfReason = false;
						if (settingsManager
								.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected) {
							showAppointmentDateInsteadOfReason = true;
						}
						
						line3View.setVisibility(View.VISIBLE);
						Case line3Case = null;
						if (loadCasesVisitsBySchedule) {
							line3Case = (Case) patient
									.getCases().getCurrentObject();
						} else {
							line3Case = patient
									.getMostRecentCase();
						}
						Visit line3Visit = null;
						if (line3Case != null) {
							if (loadCasesVisitsBySchedule) {
								line3Visit = (Visit) line3Case
										.getVisits().getCurrentObject();
							} else {
								line3Visit = line3Case
										.getMostRecentVisit();
							}
						}

						if (settingsManager.getPatientListLine3DisplayColumns()
								.size() > 0) {
							String line3Params = PatientColumnConfigUtil.buildLine(patient,
									settingsManager.getPatientListLine3DisplayColumns(), loadCasesVisitsBySchedule);
							// The appointment reason is prefixed only in schedule mode and only
							// when it is not blank. For example, reason "Follow up" and columns
							// "Room 4" give "Follow up, Room 4".
							line3View.setText(String.format("%s%s",
									showAppointmentDateInsteadOfReason &&
									line3Visit != null &&
									StringUtils.isNotBlank(line3Visit.getAppointmentReason()) ? String.format("%s, ",line3Visit.getAppointmentReason()) : "",
									line3Params));
						} else {
							// With no line-3 columns, this leaves a trailing ", ", as in "Follow
							// up, ", or an empty line when there is no reason.
							line3View.setText(showAppointmentDateInsteadOfReason &&
									line3Visit != null &&
											StringUtils.isNotBlank(line3Visit.getAppointmentReason()) ? String.format("%s, ",line3Visit.getAppointmentReason()) : "");
						}
						
						frontListItem.getLayoutParams().height = (int)convertDpToPixel(85);
						backLeftListItem.getLayoutParams().height = (int)convertDpToPixel(85);
						backRightListItem.getLayoutParams().height = (int)convertDpToPixel(85);

					}
					
					
					if (isInLocation) {
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.red, line1View);
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.light_red, line2View);
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.light_red, line3View);
					} else {
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.black, line1View);
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.parent_list_item_grey, line2View);
						DataHelpers.setTextColorFromResource(PatientsScreen.this, R.color.parent_list_item_grey, line3View);
					}
					
					// tag color from the first patient UDF of type 11 (color value)
					if (UdfManager.getPatientUdfs().size() > 0) {
						Iterator iterator = UdfManager.getPatientUdfs().iterator();
						while (iterator.hasNext()) {
							Udf udf = (Udf) iterator.next();
							if (udf.getType() == 11) {
								UdfInfo udfInfo = patient.getUdfInfoForKey(udf.getKey());
								if(udfInfo != null){
									String value = udfInfo.getTextUdfValue();
									if(value==null||!value.startsWith("#")){
										value="#00000000";
									}
									tagView.setBackgroundColor(Color.parseColor(value));
								}
								break;
							}
						}
					}
					

					// The precert icon appears only in scheduler mode while the schedule toolbar
					// is not selected, and it is always checked against today.
					if(settingsManager.isEnableSchedulerMode()){
						if(settingsManager.getPatientListToolbarActionSelected() != EPatientListToolbarAction.kScheduleOptionSelected) {
							Date cDate = new Date();  //current date
							int visitityForPrecert = hasActiveVisitOn(patient,cDate) ? View.VISIBLE : View.GONE;
							preceretIcon.setVisibility(visitityForPrecert);
						}else{
							preceretIcon.setVisibility(View.GONE);
						}
					}else{
						preceretIcon.setVisibility(View.GONE);
					}
					
					boolean isAudioAttachments = hasAudio(patient.getAttachments());
					boolean isImagesAttachments = hasImages(patient.getAttachments());
					if(isAudioAttachments && isImagesAttachments){ 
						attachmentIcon
						.setBackgroundResource(R.drawable.audio_camera);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else if(isAudioAttachments){
						attachmentIcon.setBackgroundResource(R.drawable.audio_icon);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else if(isImagesAttachments){
						attachmentIcon.setBackgroundResource(R.drawable.camera_icon);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else{
						attachmentIcon.setVisibility(View.INVISIBLE);
					}

					// Missing counts are treated as 0 for the bubble text below.
					Long chargesCount = patient.getChargeCount();
					Long visitsCount = patient.getDialysisVisitCount();  //count dialysis visits

					if(null==chargesCount){
						chargesCount = 0l;
					}

					if(null==visitsCount){
						visitsCount = 0l;
					}
					
					// format separator for dialysis
					String separator = "/";
					
					ViewGroup.LayoutParams params = circleView.getLayoutParams();
					// In schedule mode the circle grows to 50dp and shows two lines: the
					// appointment time and the time in days. This local scheduleDate shadows the
					// field of the same name.
					if(settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected){
						Date scheduleDate = new Date();
						if(PatientsScreen.this.dateFilterActive && null!=PatientsScreen.this.scheduleDate){
							scheduleDate = PatientsScreen.this.scheduleDate;
						}
						String encounterTime = "";
						Case encounteredCase = null;
						if(loadCasesVisitsBySchedule){
							encounteredCase = (Case) patient.getCases().getCurrentObject();
						}else{
							encounteredCase = patient.getMostRecentCase();
						}

						Visit cVisit = null;
						if(null!=encounteredCase){
							if(loadCasesVisitsBySchedule){
								cVisit = (Visit) encounteredCase.getVisits().getCurrentObject();
							}else{
								cVisit = encounteredCase.getMostRecentVisit();
							}
						}
						if(null!=cVisit && !StringUtils.isBlank(cVisit.getAppointmentTime())){
							// Drops the meridiem to fit the bubble. For example, "10:30 AM"
							// becomes "10:30".
							encounterTime = cVisit.getAppointmentTime().replace(" PM","").replace(" AM","");
						}

						String timeInDays = getChargeCountText(patient,scheduleDate);

						StringBuilder cellText = new StringBuilder();
						cellText.append(encounterTime);
						cellText.append("\n");
						cellText.append(timeInDays);

						circleView.setText(cellText.toString());
						circleView.setMaxLines(2);

						params.height = (int)convertDpToPixel(50);
						params.width = (int)convertDpToPixel(50);
					}else{

						// When dialysis is enabled and both counts are nonzero, this shows
						// visits/charges, for example 3 visits and 5 charges give "3/5". Otherwise
						// it shows the larger count, or only the charge count when dialysis is
						// off.
						if (settingsManager.isEnableDialysisFeatures() &&
								visitsCount != 0 && chargesCount != 0 ) {
							circleView.setText(visitsCount+separator+chargesCount);
						} else {
							if(settingsManager.isEnableDialysisFeatures()){
								//count rendered == charge count or greater than count visits, which ever high		
								if(visitsCount > chargesCount){
									circleView.setText(visitsCount.toString());	
								}else{
									circleView.setText(chargesCount.toString());
								}

							}else{
								circleView.setText(chargesCount.toString());
							}
						}

						//adjust the lines and size of the bubble
						circleView.setMaxLines(1);
						// The single-line count bubble is 27dp square.
						params.height = (int)convertDpToPixel(27);
						params.width = (int)convertDpToPixel(27);
					}
					circleView.setLayoutParams(params);
					boolean scheduleContextActive = settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected;
					Button showOptionsMenuButton = (Button) v.findViewById(R.id.show_options_for_patient_button);
					Button addVisitsButton = (Button) v.findViewById(R.id.add_visits_to_patient_button);
					Button showVisitsButton = (Button) v.findViewById(R.id.show_visits_for_patient_button);
					Button cloneBatchChargeButton = (Button) v.findViewById(R.id.clone_batch_charges_button);
					Button patientTeambButton = (Button) v.findViewById(R.id.patient_teams_button);

					RelativeLayout deleteButton = (RelativeLayout)v.findViewById(R.id.delete_patient);
					// Delete is not offered in schedule mode or for search results.
					if (!scheduleContextActive && !patient.isSearchResult()) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteButton.setVisibility(View.GONE);
					}


					Button handOffButton = (Button) v.findViewById(R.id.handoff_button);
					if(scheduleContextActive){
						handOffButton.setVisibility(View.GONE);
					}else{
						handOffButton.setVisibility(View.VISIBLE);
					}

					Button admitButton = (Button) v.findViewById(R.id.admit_button);
					admitButton.setVisibility(View.GONE);
					// Admit is shown only in schedule mode, for patients flagged to be removed
					// after submit or found by search.
					if (scheduleContextActive && (patient.isRemoveAfterSubmit() || patient.isSearchResult())) {
						admitButton.setVisibility(View.VISIBLE);
					}

					Button addChargesButton = (Button) v.findViewById(R.id.add_charges_to_patient_button);

					Button showChargesButton = (Button) v.findViewById(R.id.show_charges_for_patient_button);

					// The visit buttons exist only for dialysis and never in schedule mode.
					if(scheduleContextActive || !settingsManager.isEnableDialysisFeatures()){ //visits only if dialysis
						addVisitsButton.setVisibility(View.GONE);
						showVisitsButton.setVisibility(View.GONE);
					}else{
						addVisitsButton.setVisibility(View.VISIBLE);
						showVisitsButton.setVisibility(View.VISIBLE);
					}

					cloneBatchChargeButton.setVisibility(View.VISIBLE);
					// The teams button needs a teams patient UDF and the multi-location filter,
					// and it is hidden in schedule mode.
					if(scheduleContextActive||!UdfUtil.hasTeamsPatientUdf()|| !settingsManager.isFilterByMultiLocation()){
						patientTeambButton.setVisibility(View.GONE);
					}else{
						patientTeambButton.setVisibility(View.VISIBLE);
					}


					// tag views
					deleteButton.setTag(position);
					deleteButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							Patient p = getPatientAt(pos);
					        setSelectedPatient(p);
					        
					        listView.closeOpenedItems();
						
					        if ( p != null ) {
					            // The patient is fully loaded before the removal prompt or
					            // confirmation. With black flag enabled, the user first chooses
					            // between removing now or later.
					            if ( ! p.isFullyLoaded() ) {
					            	loadPatient(p);
					            }
					            
					        	if (settingsManager.isEnableBlackFlag()) {
					        		AlertDialog dialog = new AlertDialog.Builder(_this)
					    			.setMessage("Remove the patient now or later?")
					    			.setCancelable(false)
					    			.setPositiveButton("Now", new PatientSelectListener(PatientsScreen.this, p))
					    			.setNegativeButton("Later", new PatientsScreenDialogListener(PatientsScreen.this))
					    			.show();
					        	}
					        	else {
						    		confirmPatientRemoval(p, true);
					        	}
					        }
						}
					});

					addChargesButton.setTag(position);
					addChargesButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							addChargeForSelectedPatient();
					        listView.closeOpenedItems();
						}
					});

					showChargesButton.setTag(position);
					showChargesButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							PatientsScreen.openPatientForCharge(PatientsScreen.this);
					        listView.closeOpenedItems();
						}
					});

					showOptionsMenuButton.setTag(position);
					showOptionsMenuButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							attachOptionsMenu(v);
					        listView.closeOpenedItems();

						}
					});

					addVisitsButton.setTag(position);
					addVisitsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							// This acts on every patient in pendingPatients, not only the tapped
							// row, and does nothing while busy or with no pending patients.
							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								
								// self exclusive: this is now add visit patients 
								addVisitPatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Each pending patient moves into addVisitPatients and
								// pendingPatients is emptied. Patients needing a remote load are
								// fetched with pendingAction 10; if none need it, the add-visit
								// flow continues at once.
								for (Patient p : pendingPatients) {
									addVisitPatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									showPleaseWait();
									pendingAction = 10;
									patientHelper.getPatientsByKeys(remotePatients);
									
								} else {
									addVisitForPatientContinue();
								}
							}
							listView.closeOpenedItems();
						}
					});
					
					
					showVisitsButton.setTag(position);
					showVisitsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy()) {
								Patient p = getSelectedPatient();
								if (p != null) {
									loadPatient(p);
									PatientsScreen.this.patientManager.setCurrentPatient(p);
									boolean isSearchResult = p.isSearchResult();
									// A patient needing a remote load goes through the sync prompt
									// with pendingAction 9. Otherwise the visits screen opens
									// directly.
									if (loadRemotePatient(p)) {
										showPleaseWait();
										pendingAction = 9;

										promptSyncPatient(isSearchResult,p);
									}
									else {
										refreshSearchState(false);
										launchVisitsScreen();
									}
								}
							}
							listView.closeOpenedItems();
						}
					});
					
					patientTeambButton.setTag(position);
					patientTeambButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								
								// self exclusive: this is now team patients 
								teamPatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Same transfer pattern as add visits, except the remote path sets
								// pendingAction 13 and the local path opens the teams picker.
								for (Patient p : pendingPatients) {
									teamPatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									showPleaseWait();
									pendingAction = 13;
									patientHelper.getPatientsByKeys(remotePatients);
									
								} else {
									openTeamsPicker();
								}
							}
							listView.closeOpenedItems();
						}
					});
					

					handOffButton.setTag(position);
					handOffButton.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							// The hand-off list is rebuilt from the pending patients each time.
							// The owner picker is launched with request code 9 only if at least
							// one patient is queued.
							handOffPatients.clear();
							if (!pendingPatients.isEmpty()) {
								handOffPatients.addAll(pendingPatients);
								pendingPatients.clear();
							}
							
							if (!handOffPatients.isEmpty()) {
								
								Intent itent = new Intent(Intent.ACTION_EDIT, null);
								itent.putExtra("label", "Owner");
								itent.putExtra("picklistType", 9);
								itent.putExtra("Mode", 8);
								itent.setClass(_this, SingleItemWithSearchPicker.class);
								startActivityForResult(itent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
							}
							
							listView.closeOpenedItems();
						}
					});
					
					admitButton.setTag(position);
					admitButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy()) {
								admitPatients.clear();

								if (!pendingPatients.isEmpty()) {
									admitPatients.addAll(pendingPatients);
									pendingPatients.clear();
								}

								if (!admitPatients.isEmpty()) {
									
									boolean bRequestRemote = false;

									// build request for WebService
									List<Patient> remotePatients = new ArrayList<Patient>();

									// Admitted patients stay in admitPatients; only
									// pendingPatients is emptied. The search state is reset before
									// either the remote fetch with pendingAction 18 or the direct
									// admit.
									for (Patient p : admitPatients) {
										loadPatient(p);
										if (loadRemotePatient(p)) {
											bRequestRemote = true;
											remotePatients.add(p);
										}
									}

									refreshSearchState(false);

									if (bRequestRemote) {
										showPleaseWait();
										pendingAction = 18;
										patientHelper.getPatientsByKeys(remotePatients);
									} else {
										admitIfPending();
									}
								}
							}
					        listView.closeOpenedItems();
						}
					});

					cloneBatchChargeButton.setTag(position);
					cloneBatchChargeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								chargePatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Patients move into chargePatients. The clone picker opens
								// directly unless a remote fetch with pendingAction 11 is needed
								// first.
								for (Patient p : pendingPatients) {
									chargePatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									pendingAction = 11;
									patientHelper.getPatientsByKeys(remotePatients);
								} else {
									showClonePicker();
								}
							}
					        listView.closeOpenedItems();
						}
					});
					
					// If this is a video visit, enable Join Meeting button and hide the attachment, AKI and precert icons
					if ( settingsManager.isEnableSchedulerMode()  && settingsManager
							.isEnableTelehealthVideo() && 
							settingsManager
							.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected) {
						
						// A video visit today swaps the attachment, precert and AKI indicators for
						// the Join Meeting button.
						if ( hasVideoVisitAt(patient, new Date())) {
							joinMeetingButton.setVisibility(View.VISIBLE);
							
							attachmentIcon.setVisibility(View.GONE);
							preceretIcon.setVisibility(View.GONE);
							akiView.setVisibility(View.GONE);
							
							
							// Add OnClickListener for join meeting button
							joinMeetingButton.setTag(position);
							joinMeetingButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									int pos = (Integer) v.getTag();
									toggleSelectedItem(v, pos);
									
									listView.closeOpenedItems();
									
									// The meeting lookup uses selectedPatient, not this row's
									// item, so it depends on the selection made just above.
									patientManager.setCurrentPatient(selectedPatient);
									
									Patient meetingPatient = selectedPatient;
									Date today = new Date();
									MDTVector cases = meetingPatient.getCases();
									Visit matchingVisit = null;
									// last visit of today that has a video conference room
									if (cases != null && !meetingPatient.getCases().isEmpty()) {
										for (Case caseItem : (Iterable<Case>) meetingPatient.getCases()) {
											if (caseItem.getVisits() != null && !caseItem.getVisits().isEmpty()) {
												for (Visit visitItem : (Iterable<Visit>) caseItem.getVisits()) {
													// Keeps scanning after a match, so the last visit
													// today that has a room wins across all cases.
													if (DateUtil.isDateSameOtherDate(today, visitItem.getAppointmentDate())
															&& !StringUtil.isEmpty(visitItem.getVideoConferenceRoom())) {
														matchingVisit = visitItem;
													}
												}
											}
										}
									}
									
									if ( matchingVisit != null  ) {
										
										// join the visit's video conference room
										startVideoMeeting(matchingVisit.getVideoConferenceRoom());
									}
									else {
										//launch notice stating no meeting available to join at this time
				    					displayInfo("There is no meeting available to join."); 
									}
								}
							});
							
						}
						else {
							// hide join meeting button, the view is reused in the list
							joinMeetingButton.setVisibility(View.GONE);
							joinMeetingButton.setTag(null);
							joinMeetingButton.setOnClickListener(null);
						}
						
					} else {
						// hide join meeting button, the view is reused in the list
						joinMeetingButton.setVisibility(View.GONE);
						joinMeetingButton.setTag(null);
						joinMeetingButton.setOnClickListener(null);
					}

				} else {
					// A non-Patient item is cast to String as the header text, so only Strings may
					// be added besides patients.
					v = this.inflater.inflate(R.layout.patients_list_separator, null);
					TextView separatorText = (TextView) v.findViewById(R.id.separator_text);
					separatorText.setText((String) o);
				}
			}
			else {
				// A null item is the status placeholder row, and its circle stays invisible.
				v = this.inflater.inflate(R.layout.patients_list_item, null);

				TextView line1View = (TextView) v.findViewById(R.id.patient_line1);
				TextView line2View = (TextView) v.findViewById(R.id.patient_line2);
				TextView circleView = (TextView) v.findViewById(R.id.circle);
				line1View.setSingleLine();
				line2View.setSingleLine();
				circleView.setVisibility(View.INVISIBLE);

				// Search and date-filter state take priority over the local-cache and list-state
				// messages.
				if ( PatientsScreen.this.searchActive || dateFilterActive ) {
					switch ( searchState ) {
						case SEARCHING_PATIENTS:
							line1View.setText("Searching...");
							line2View.setText("");
							break;
							
						case SEARCHING_PATIENTS_COMPLETE_NO_RESULTS:
							line1View.setText("No results found...");
							line2View.setText("");
							break;
					}
				}
				else {

					if ( loadingLocalCache ) {
						line1View.setText("Loading local cache...");
						line2View.setText("");
					}
					else {
						switch ( listState ) {
						case LIST_STATE_LOADING:
							line1View.setText(getResources().getString(R.string.MSG_LOADING));
							line2View.setText("");
							break;
							
						case LIST_STATE_NO_RESULTS: {
							
							/*
							 *  determine if the list is empty because of locked patients, there by changing text accordingly
							 */
							
							if ( patientManager.getLockedPatients().size() > 0  && settingsManager.isEnableSchedulerMode() == false  ) {
								line1View.setText("No patients found, please change filter.");
							}
							else {
								line1View.setText(getResources().getString(R.string.MSG_NO_PATIENTS_AVAILABLE));
							}
							
							// This runs on every render of the no-results row, after the locked
							// count has been read for the message. Swapping the two steps would
							// always show the generic text.
							patientManager.returnLockedPatients();
							
							line2View.setText("");
							break;
						}
						case LIST_STATE_MUST_LOGIN:
							line1View.setText(getResources().getString(R.string.MSG_SET_USER_PW));
							line2View.setText("");
							break;
							
						case LIST_STATE_NOT_CONNECTED:
							line1View.setText(getResources().getString(R.string.MSG_NOT_CONNECTED));
							line2View.setText("");
							break;
						}
					}
				}
			}
			
			// Since each view is freshly inflated, the swipe state for this position must be put
			// back before returning.
			listView.restoreCellState(v, position);
			
			
			return v;
		}
        
        public int getSectionForPosition(int pos)
        {
            // Every position maps to section 1, whatever itemKeys holds; with fewer than two keys
            // that index lies outside the getSections array.
            return 1;
        }
                
        public int getViewTypeCount()
        {
            return super.getViewTypeCount();
        }

        public boolean isEmpty()
        {
            synchronized (patients)
            {
                return patients.isEmpty();
            }
        }
        
        public boolean hasStableIds()
        {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer)
        {
            super.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public long getItemId(int pos) {
            // The id is the row position, so the row at position 3 always has id 3.
            return pos;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int pos) {
            return true;
        }
        
        public String[] getSections()
        {
            String[] indexString = null;
            
            synchronized (patients)
            {
                // Locks patients before itemKeys; any code that holds both locks must take them in
                // this same order, or two threads can deadlock.
                synchronized (itemKeys)
                {
                    // Copies the keys into a new array, so the sections returned do not change
                    // when itemKeys changes after the locks are released.
                    indexString = new String[itemKeys.size()];
                    
                    for(int i=0; i<itemKeys.size(); i++)
                    {
                        indexString[i] = itemKeys.get(i);
                    }
                }
            }
            return indexString;
        }
	}

	/**
	 * Adds a visit on endDate for each patient in addVisitPatients, skipping patients who already
	 * have one, then syncs right away when possible.
	 */
	public class SaveVisitsTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
            boolean patientsHadExistingVisit = false;

            if (addVisitPatients.size() == 1) {
                Patient p = (Patient) addVisitPatients.get(0);
                if (PatientsScreen.isVisitOnDate(PatientsScreen.this, p, endDate)) {
                    // One patient gets a specific message; for several, one combined message is
                    // shown after the loop.
                    asyncDisplayInfo("The patient has an existing visit for the selected date.");
                }
                else {
                    // With this setting, AKI visits copy the owner physician into the filter text
                    // before the add, because the add reads the filter text back as its last
                    // argument.
                    if(settingsManager.isEnableAKICopyOwnerToRender() && caseType.equalsIgnoreCase("AKI"))
                    {
                        PatientsScreen.setFilterText(PatientsScreen.this, p.getOwnerPhysician());
                        
                    }
                    PatientsScreen.addPatientWithFields(PatientsScreen.this, p, endDate, settingsManager.getDialysisCaseType(),
                            p.getServiceLocation(), p.getPos(), p.getServiceRoom(),
                            false, caseType, false, PatientsScreen.getPatientFilterText(PatientsScreen.this));
                }
            }
            else {

                for (Patient p : addVisitPatients) {
                    if (PatientsScreen.isVisitOnDate(PatientsScreen.this, p, endDate)) {
                        patientsHadExistingVisit = true;
                    }
                    else
                    {
                        if(settingsManager.isEnableAKICopyOwnerToRender() && caseType.equalsIgnoreCase("AKI"))
                        {
                            PatientsScreen.setFilterText(PatientsScreen.this, p.getOwnerPhysician());
                            
                        }
                        PatientsScreen.addPatientWithFields(PatientsScreen.this, p, endDate, settingsManager.getDialysisCaseType(),
                                p.getServiceLocation(), p.getPos(), p.getServiceRoom(),
                                false, caseType, false, PatientsScreen.getPatientFilterText(PatientsScreen.this));
                    }
                }

                if (patientsHadExistingVisit) {
                    asyncDisplayInfo("One or more patients had an existing visit for the selected date.");
                }
            }

			// If the device is online to the server and nothing else is being sent, sync the patients right away.
			if (!loginHelper.isServerError() && isOnline() && loginHelper.isLoggedIn() && !SyncEngine.isSendingDirtyData() && !SyncEngine.isSendingDirtyCharges()) {
				MDTVector patientVector = new MDTVector();
				// The list is copied and then cleared before syncing. If the sync is skipped, the
				// list is kept and the session is reset.
				patientVector.addAll(addVisitPatients);
				addVisitPatients.clear();

				syncEngine.synchronizeDirtyObjects(patientVector, false, false, patientHelper.getActualScreen(), false, (PatientsScreen) _this);

				setSelectedPatient(null);
				asyncRefreshListView();
				
			}
			else {
				PatientsScreen.resetSession(PatientsScreen.this);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void dummy) {
		}
	}

	public class DirtySyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// If the device is online to the server and nothing else is being sent, sync the patients right away.
			if (!loginHelper.isServerError() && isOnline() && loginHelper.isLoggedIn() && !SyncEngine.isSendingDirtyData() && !SyncEngine.isSendingDirtyCharges()) {
				MDTVector patientVector = new MDTVector();
				// Sync is skipped while another send is running or the device is offline or logged
				// out; the other-patients list is cleared either way.
				patientVector.addAll(PatientsScreen.getTeamPatients(PatientsScreen.this));

				syncEngine.synchronizeDirtyObjects(patientVector, false, false, patientHelper.getActualScreen(), false, (PatientsScreen) _this);

				setSelectedPatient(null);
				asyncRefreshListView();
				
			}
			else {
				PatientsScreen.resetSession(PatientsScreen.this);
			}

			PatientsScreen.getTeamPatients(PatientsScreen.this).clear();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void dummy) {
		}
	}
    
    // Starts a search once the typed text holds both name parts; clears the results when the text is empty.
    public class SearchTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s) 
        {
            if (StringUtil.isEmpty(searchEditText.getText().toString()))
            {
                actionButton.setVisibility(View.INVISIBLE);
                
                // Calls toggleSearch only when search is off, so repeated edits never switch
                // search mode back off.
                if (!searchActive)
                {
                    toggleSearch();
                }
                asyncClearSearchResult(true);
            }
            else
            {
                actionButton.setVisibility(View.VISIBLE);
                String[] result = StringUtil.splitName(searchEditText.getText().toString());
                // A text that yields only one name part shows the button but queues no search.
                if ((result[0] != null) && (result[1] != null))
                {
                    if (!searchActive)
                    {
                        toggleSearch();
                    }
                    asyncSearch(true);
                    // Resets the selection before queuing, so it starts at the first row of the
                    // new results.
                    selectedIndex = 0;
                    syncQueue.add(result);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
        
    }
}
