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
import app.ui.handlers.patients.dialogs.AddChargeConfirmListener;
import app.ui.handlers.patients.dialogs.AddChargeDeclineListener;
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
    public MDTVector allPatients = new MDTVector();
    public MDTVector patients = new MDTVector();
    public ArrayList<String> itemKeys = new ArrayList<>();
    public ArrayList<Integer> sectionPositions = new ArrayList<>();
    public boolean dateFilterEnabled = true;
    public int pendingAction = 0;
    public int pendingCount = 0;
    public boolean forceScroll = false;
    public SynchronizedQueue syncQueue = new SynchronizedQueue();
    public Patient selectedPatient = null;
    public Patient pendingPatient = null;
    public Case currentCase = null;
    public Visit currentVisit = null;
    public int lastErrorCode = 0;
    public boolean highlightChanged = false;
    public boolean highlightPatientVisible = false;
    public boolean loadingLocalCache = false;
    public ThreadHelperUtil threadHelper = null;
    public BigVector batchDischargeSelections = new BigVector();
    public BigVector pendingSelections = new BigVector();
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
    public List<Patient> handOffPatients = new ArrayList<>();
    public List<Patient> teamPatients = new ArrayList<>();
    public boolean mipsFilterActive = false;
    public ChargeGroupChargeSelected chargeGroupScreen = null;
    public AlertDialog activeDialog = null;

    public PatientsScreen() {
    }

    /**
     * These static helpers only forward to the matching instance method of the given screen, or
     * read one of its fields.
     */
    public static void refreshPatientList(PatientsScreen screen) {
        screen.updatePatientList();
    }

    public static void reloadPatients(PatientsScreen screen) {
        screen.loadPatients();
    }

    public static void updateSyncStatus(PatientsScreen screen) {
        screen.refreshSyncStatus();
    }

    public static void hideSearchBar(PatientsScreen screen) {
        screen.closeSearchBar();
    }

    public static void resetFilters(PatientsScreen screen) {
        screen.clearFilters();
    }

    public static void promptAddChargeForNewPatient(PatientsScreen screen) {
        screen.setSelectedPatient(screen.patientManager.getCurrentPatient());
        // The current patient becomes the selected patient before the dialog opens, so both
        // listeners see the new patient. The dialog cannot be dismissed without choosing YES or
        // NO.
        new AlertDialog.Builder(screen._this).setMessage("Do you want to add a charge to the newly created patient?").setTitle("Add a charge?").setCancelable(false).setPositiveButton("YES", new AddChargeConfirmListener(screen)).setNegativeButton("NO", new AddChargeDeclineListener(screen)).show();
    }

    public static void refreshPatientView(PatientsScreen screen) {
        screen.redrawPatientView();
    }

    public static void showTodayPatients(PatientsScreen screen) {
        screen.loadTodayPatients();
    }

    public static void clearPendingAction(PatientsScreen screen) {
        screen.resetPendingAction();
    }

    public static void disableSearchMode(PatientsScreen screen) {
        screen.refreshSearchState(false);
    }

    public static void applyPatientFilter(PatientsScreen screen) {
        screen.filterPatients();
    }

    public static void applyPatientSort(PatientsScreen screen) {
        screen.sortPatients();
    }

    public static void applyMultiProviderFilter(PatientsScreen screen) {
        screen.filterByMultiProvider();
    }

    public static void applyMultiLocationFilter(PatientsScreen screen) {
        screen.filterByMultiLocation();
    }

    public static void showPatientsSelectedDate(PatientsScreen screen) {
        screen.loadPatientsForSelectedDate();
    }

    public static void updateDateRange(PatientsScreen screen) {
        screen.refreshDateRange();
    }

    public static void updateTitleBar(PatientsScreen screen) {
        screen.refreshTitleBar();
    }

    public static void buildSecondaryContextMenu(PatientsScreen screen, ContextMenu menu) {
        screen.populateSecondaryContextMenu(menu);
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

    public static void showContextMenu(PatientsScreen screen, ContextMenu menu) {
        screen.populateContextMenu(menu);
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
        if (!screen.isBusy()) {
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
                screen.startActivityForResult(intent, 5);
            }
        }
    }

    public static void refreshSwipeList(PatientsScreen screen) {
        screen.refreshListView();
    }

    public static void openPatientForCharge(PatientsScreen screen) {
        if (!screen.isBusy()) {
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

    public static void reloadCurrentPatient(PatientsScreen screen) {
        screen.reloadPatient();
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
                mdCoderBaseScreen.startActivityForResult(intent, 259);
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

    public static void refreshPatientCount(PatientsScreen screen) {
        screen.updatePatientCount();
    }

    public static void showPatientMenu(PatientsScreen screen) {
        screen.openPatientMenu();
    }
}
