/*
 * Presents the app preferences as a list of rows, one per preference id from 0 up to
 * SELECTED_LAST, drawn as switches, text fields or pickers, and saves them both locally and to the
 * server. onCreate loads every value from settingsManager into plain fields, or from the
 * ActivityDataManager storage map when the screen is restored, and mirrors them into a
 * PreferencesVO. Rows read and write that object by id through ActivityDataUtil, and
 * pushFieldsToPreferences and loadFieldsFromPreferences copy values between it and the fields
 * around each edit. Save writes the fields into settingsManager and into one ConfigSetting, then
 * sends it through PatientHelper. rpcResultCallback then shows an error dialog or posts a refresh.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.AppPreferencesClearListener;
import app.ui.handlers.AppPreferencesDateClickListener;
import app.ui.handlers.AppPreferencesRefreshRunnable;
import app.ui.handlers.AppPreferencesSetAllClickListener;
import app.ui.handlers.AppPreferencesSetClickListener;
import app.ui.handlers.BigVectorSaveListener;
import app.ui.handlers.DismissDialogClickListener;

import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.BaseActivity;
import com.zentedor.mdcoder.dao.model.ConfigSetting;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Also serves as the listener of SingleItemPickerDialog, so choices made in that dialog come back
 * through onActivityResultPicker.
 */
public class AppPreferencesScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener
{
	/**
	 * Preference ids, which also fix the row order: onCreate adds ids from 0 up to SELECTED_LAST
	 * minus one in sequence. A new id must stay below SELECTED_LAST and be handled in
	 * getPreferenceLabel, isBooleanPreference, isFieldHidden, both copy methods, the save path and
	 * the instance-state keys.
	 */
	public static final int SELECTED_DEFAULT_DOS = 0;
	public static final int SELECTED_DEFAULT_LOCATION = 1;
	public static final int SELECTED_GPS_LOCATIONS = 2;
	public static final int SELECTED_REMEMBER_LAST_DOS = 3;
	public static final int SELECTED_ASK_LOCATION_ON_LOGIN = 4;
	public static final int SELECTED_ASK_SUBMIT_ON_LOGIN = 5;
	public static final int SELECTED_PRIMARY_CHARGE_SCREEN = 6;
	public static final int SELECTED_CONFIRM_PATIENT_REMOVAL = 7;
	public static final int SELECTED_REMOVE_RECENTLY_USED_ICD_CODES = 8;
	public static final int SELECTED_REMOVE_RECENTLY_USED_CPT_CODES = 9;
	public static final int SELECTED_REMOVE_RECENTLY_USED_MOD_CODES = 10;
	public static final int SELECTED_HIDE_CODE_NUMBERS = 11;
	public static final int SELECTED_DONT_SORT_DRILLDOWNS = 12;
	public static final int SELECTED_AFTER_CHARGE_GO_TO = 13;
	public static final int SELECTED_SKIP_DATE_LOCATION_SCREEN = 14;
	public static final int SELECTED_APPEND_RECENT_ICDS_TO_FOLLOW_UP = 15;
	public static final int SELECTED_SCROLL_TO_PATIENT_AFTER_EDIT = 16;
	public static final int SELECTED_ASK_TO_ADD_CHARGE_ON_NEW_PATIENT = 17;
	public static final int SELECTED_ASK_TO_ADD_IMAGE_ON_NEW_PATIENT = 18;
	public static final int SELECTED_ENABLE_QUICK_PICK = 19;
	public static final int SELECTED_APPEND_RECENT_ICDS = 20;
	public static final int SELECTED_LOGIN_PASSWORD = 21;
	public static final int SELECTED_KEEP_PATIENT_SEARCH_AFTER_ACTION = 22;
	public static final int SELECTED_ENABLE_SCREEN_LOCK = 23;
	public static final int SELECTED_DETECT_DUPLICATE_CHARGE = 24;
	public static final int SELECTED_DISABLE_SAVE_CHARGEWITHOUT_ICDCODES = 25;
	public static final int SELECTED_DISABLE_FUTURE_DOS = 26;
	public static final int SELECTED_MY_PREV_ICD_ONLY = 27;
	public static final int USE_PATIENT_LOCATION_NEW_CHARGES = 28;
	public static final int DISABLE_NO_ICD_WARNING = 29;
	public static final int BLOCK_CHARGES_WITHOUT_CPT = 30;
	public static final int SELECTED_ENABLE_NEW_CHARGE_DOS_EMPTY = 31;
	public static final int SHOW_SCHEDULER_ON_LOGIN = 32;
	public static final int SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY = 33;
	public static final int SELECTED_VIEW_MODE = 34;
	public static final int USE_SUBSEQUENT_DATE_ON_CLONE = 35;
	/**
	 * Exclusive bound of the id range, not a preference itself; the row loop in onCreate stops
	 * before it.
	 */
	public static final int SELECTED_LAST = 36;
	
	/**
	 * Hosts one row for each entry in items; the adapter is looked up from it again in
	 * refreshListViewData.
	 */
	public ListView listView;
	/**
	 * Working copy that rows and editors read and write by id through ActivityDataUtil. The plain
	 * fields below must be kept equal to it with pushFieldsToPreferences and
	 * loadFieldsFromPreferences.
	 */
	public PreferencesVO preferences;
	/**
	 * Maps list positions to preference ids. On a phone SELECTED_VIEW_MODE is left out, so later
	 * positions are one below their ids: position 34 holds id 35.
	 */
	public Vector<Integer> items;
	/**
	 * Row last touched, clicked or toggled, or -1 before any. The text watcher ignores edits while
	 * it is outside the range of items.
	 */
	public int selectedPosition;
	/**
	 * Visibility entries parsed in onCreate, searched by name in isFieldHidden.
	 */
	public Vector<VisibleInfo> visibleInfos;
	/**
	 * Plain copies of every preference. Save and onSaveInstanceState read these fields, not
	 * preferences, so any change made on preferences only counts after loadFieldsFromPreferences
	 * copies it back.
	 */
	public Date defaultDob;
	public boolean gpsSelectedLocations;
	public boolean rememberLastDos;
	public String defaultLocation;
	public boolean askForLocationOnLogin;
	public boolean confirmPatientRemoval;
	public boolean askToSubmitChargesOnLogin;
	public String primaryChargeScreen;
	public boolean hideCodeNumbers;
	public boolean hideRecentlyIcdUsedCodes;
	public boolean hideRecentlyCptUsedCodes;
	public boolean hideRecentlyModUsedCodes;
	public boolean dontSortDrilldowns;
	public String afterChargeGoTo;
	public boolean skipDateLocationScreen;
	public boolean appendMostRecentIcdsToFollowupCharge;
	public boolean appendMostRecentIcdsToCharge;
	public boolean scrollToPatientAfterEdit;
	public boolean askToAddChargeAfterNewPatient;
	public boolean enableQuickPick;
	public boolean enableScreenLock;
	public boolean disableFutureDateOfService;
	public boolean requireLoginPassword;
	public boolean enableDuplicateChargeDetection;
	public boolean disableSavingChargesWithoutICDcodes;
	public boolean keepPatientSearchAfterAction;
	public boolean askToAddImageAfterNewPatient;
	public boolean usePatientLocationNewCharges;
	public boolean addMyPrevIcdOnly;
	public String selectedViewMode;
	public boolean enableNewChargeDosEmpty;
	public boolean enableGestationModifiers;
	public boolean enableAssistantSurgeonModifiers;
    public boolean enableHudsonPlaceOfServiceSelection;
    public boolean enableFetalModifiers;
    public boolean blockChargesWithoutCpt;
    public boolean disableNoIcdWarning;
	public boolean showSchedulerOnLogin;
	public boolean submitSchedulerApprovedChargesImmediately;
	public boolean useSubsequentDateOnClone;

    /**
     * Set in onCreate and used by saveConfigSettings to send the settings, so it is null until
     * onCreate has run.
     */
    public PatientHelper patientHelper = null;
	/**
	 * Only sets up empty containers and the no-selection marker; the preference values are filled
	 * in onCreate.
	 */
	public AppPreferencesScreen()
	{
		selectedPosition = -1;
		items = new Vector<Integer>();
		visibleInfos = new Vector<VisibleInfo>();
		preferences = new PreferencesVO();
		patientHelper = null;
	}
	
	/**
	 * Static entry points that take the screen as a parameter and forward to its instance methods.
	 */
	public static void openDatePickerFor(AppPreferencesScreen screen, Integer fieldId, boolean openCalendar)
	{
		screen.openDatePicker(fieldId, openCalendar);
	}
	
	public static void showSaveErrorDialogFor(AppPreferencesScreen screen)
	{
		screen.showSaveErrorDialog();
	}
	
	/**
	 * Builds the error dialog on the activity handler's thread instead of the calling thread,
	 * because it is reached from rpcResultCallback, whichever thread delivers the RPC result.
	 */
	public final void showSaveErrorDeferred()
	{
		final Handler activityHandler = getHandler();
		activityHandler.post(new Runnable() {
			
			public void run() {
				showSaveErrorDialog();
			}
		});
	}
	
	/**
	 * Copies every plain field into preferences. Call it before any code reads preferences by id,
	 * or that code sees values from before the last edit. It must list the same properties as
	 * loadFieldsFromPreferences.
	 */
	public final void pushFieldsToPreferences()
	{
		preferences.setDefaultDob(defaultDob);
		preferences.setGpsSelectedLocations(gpsSelectedLocations);
		preferences.setRememberLastDos(rememberLastDos);
		preferences.setEnableNewChargeDosEmpty(enableNewChargeDosEmpty);
		preferences.setDefaultLocation(defaultLocation);
		preferences.setAskForLocationOnLogin(askForLocationOnLogin);
		preferences.setConfirmPatientRemoval(confirmPatientRemoval);
		preferences.setAskToSubmitChargesOnLogin(askToSubmitChargesOnLogin);
		preferences.setPrimaryChargeScreen(primaryChargeScreen);
		preferences.setHideCodeNumbers(hideCodeNumbers);
		preferences.setHideRecentlyIcdUsedCodes(hideRecentlyIcdUsedCodes);
		preferences.setHideRecentlyCptUsedCodes(hideRecentlyCptUsedCodes);
		preferences.setHideRecentlyModUsedCodes(hideRecentlyModUsedCodes);
		preferences.setDontSortDrilldowns(dontSortDrilldowns);
		preferences.setAfterChargeGoTo(afterChargeGoTo);
		preferences.setSkipDateLocationScreen(skipDateLocationScreen);
		preferences.setAppendMostRecentIcdsToFollowupCharge(appendMostRecentIcdsToFollowupCharge);
		preferences.setAppendMostRecentIcdsToCharge(appendMostRecentIcdsToCharge);
		preferences.setScrollToPatientAfterEdit(scrollToPatientAfterEdit);
		preferences.setAskToAddChargeAfterNewPatient(askToAddChargeAfterNewPatient);
		preferences.setAskToAddImageAfterNewPatient(askToAddImageAfterNewPatient);
		preferences.setUsePatientLocationNewCharges(usePatientLocationNewCharges);
		preferences.setAddMyPrevIcdOnly(addMyPrevIcdOnly);
		preferences.setEnableQuickPick(enableQuickPick);
		preferences.setEnableScreenLock(enableScreenLock);
		preferences.setDisableFutureDateOfService(disableFutureDateOfService);
		preferences.setRequireLoginPassword(requireLoginPassword);
		preferences.setEnableDuplicateChargeDetection(enableDuplicateChargeDetection);
		preferences.setDisableSavingChargesWithoutICDcodes(disableSavingChargesWithoutICDcodes);
		preferences.setKeepPatientSearchAfterAction(keepPatientSearchAfterAction);
		preferences.setSelectedViewMode(selectedViewMode);
		preferences.setEnableGestationModifiers(enableGestationModifiers);
		preferences.setEnableAssistantSurgeonModifiers(enableAssistantSurgeonModifiers);
        preferences.setEnableHudsonPlaceOfServiceSelection(enableHudsonPlaceOfServiceSelection);
        preferences.setEnableFetalModifiers(enableFetalModifiers);
        preferences.setBlockChargesWithoutCPT(blockChargesWithoutCpt);
        preferences.setDisableNoIcdWarning(disableNoIcdWarning);
		preferences.setShowSchedulerOnLogin(showSchedulerOnLogin);
		preferences.setSubmitSchedulerApprovedChargesImmediately(submitSchedulerApprovedChargesImmediately);
		preferences.setUseSubsequentDateOnClone(useSubsequentDateOnClone);
	}
	
	/**
	 * Pushes the fields, applies the rule that links the two recent-ICD options, then reloads the
	 * fields. Example: both flags are false and the user switches id 27 on. The first branch sets
	 * appendMostRecentIcdsToCharge too, so after the reload both fields are true.
	 */
	public void fieldChanged(int id)
	{
		pushFieldsToPreferences();
		if(id ==SELECTED_MY_PREV_ICD_ONLY)
		{
			// Only switching id 27 on spreads to the other flag. Switching it off leaves
			// appendMostRecentIcdsToCharge as it was.
			if(preferences.isAddMyPrevIcdOnly())
				preferences.setAppendMostRecentIcdsToCharge(preferences.isAddMyPrevIcdOnly());
		}
		else
		{
			if(id ==SELECTED_APPEND_RECENT_ICDS)
			{
				// Only switching id 20 off spreads, and it clears addMyPrevIcdOnly. Switching id
				// 20 on does not turn id 27 on.
				if(!preferences.isAppendMostRecentIcdsToCharge())
				{
					preferences.setAddMyPrevIcdOnly(preferences.isAppendMostRecentIcdsToCharge());
				}
			}
		}
			
		// Needed so that the plain fields, which save and onSaveInstanceState read, pick up the
		// linked change made above.
		loadFieldsFromPreferences();
	}
	
	/**
	 * Reverse of pushFieldsToPreferences. Call it after any write into preferences by id so that
	 * the plain fields and later saves see the new value.
	 */
	public final void loadFieldsFromPreferences()
	{
		defaultDob = preferences.getDefaultDob();
		gpsSelectedLocations = preferences.isGpsSelectedLocations();
		rememberLastDos = preferences.isRememberLastDos();
		enableNewChargeDosEmpty = preferences.isEnableNewChargeDosEmpty();
		defaultLocation = preferences.getDefaultLocation();
		askForLocationOnLogin = preferences.isAskForLocationOnLogin();
		confirmPatientRemoval = preferences.isConfirmPatientRemoval();
		askToSubmitChargesOnLogin = preferences.isAskToSubmitChargesOnLogin();
		primaryChargeScreen = preferences.getPrimaryChargeScreen();
		hideCodeNumbers = preferences.isHideCodeNumbers();
		hideRecentlyIcdUsedCodes = preferences.isHideRecentlyIcdUsedCodes();
		hideRecentlyCptUsedCodes = preferences.isHideRecentlyCptUsedCodes();
		hideRecentlyModUsedCodes = preferences.isHideRecentlyModUsedCodes();
		dontSortDrilldowns = preferences.isDontSortDrilldowns();
		afterChargeGoTo = preferences.getAfterChargeGoTo();
		skipDateLocationScreen = preferences.isSkipDateLocationScreen();
		appendMostRecentIcdsToFollowupCharge = preferences.isAppendMostRecentIcdsToFollowupCharge();
		appendMostRecentIcdsToCharge = preferences.isAppendMostRecentIcdsToCharge();
		scrollToPatientAfterEdit = preferences.isScrollToPatientAfterEdit();
		askToAddChargeAfterNewPatient = preferences.isAskToAddChargeAfterNewPatient();
		askToAddImageAfterNewPatient = preferences.isAskToAddImageAfterNewPatient();
		usePatientLocationNewCharges = preferences.isUsePatientLocationNewCharges();
		addMyPrevIcdOnly = preferences.isAddMyPrevIcdOnly();
		enableQuickPick = preferences.isEnableQuickPick();
		enableScreenLock = preferences.isEnableScreenLock();
		disableFutureDateOfService = preferences.isDisableFutureDateOfService();
		requireLoginPassword = preferences.isRequireLoginPassword();
		enableDuplicateChargeDetection = preferences.isEnableDuplicateChargeDetection();
		disableSavingChargesWithoutICDcodes = preferences.isDisableSavingChargesWithoutICDcodes();
		keepPatientSearchAfterAction = preferences.isKeepPatientSearchAfterAction();
		selectedViewMode = preferences.getSelectedViewMode();
		enableGestationModifiers = preferences.isEnableGestationModifiers();
		enableAssistantSurgeonModifiers = preferences.isEnableAssistantSurgeonModifiers();
        enableHudsonPlaceOfServiceSelection = preferences.isEnableHudsonPlaceOfServiceSelection();
        enableFetalModifiers = preferences.isEnableFetalModifiers();
        blockChargesWithoutCpt = preferences.isBlockChargesWithoutCPT();
        disableNoIcdWarning = preferences.isDisableNoIcdWarning();
		showSchedulerOnLogin = preferences.isShowSchedulerOnLogin();
		submitSchedulerApprovedChargesImmediately = preferences.isSubmitSchedulerApprovedChargesImmediately();
		useSubsequentDateOnClone = preferences.isUseSubsequentDateOnClone();
	}
	
	public final void showSaveErrorDialog()
	{
		// The dialog is built not cancelable, so the user can only leave it through OK.
		AlertDialog.Builder saveErrorDialogBuilder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "Error!", false, "Failed to save preferences to the server.");
		saveErrorDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// OK closes the screen with RESULT_CODE_EDIT_PREFERENCES_OK. After a failed save
				// the caller therefore gets the same result code as after a normal close.
				closeWithResult(AppPreferencesScreen.this);
			}
		});
		saveErrorDialogBuilder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Applies only accepted edit-text or picklist results; cancels and other request codes
		// change nothing. The fields are reloaded from preferences, which was handed to
		// ActivityDataManager before the editor opened, and the row position is read back from
		// ActivityDataManager.
		if((requestCode==ActivityDataManager.REQUEST_CODE_EDIT_TEXT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) && (resultCode==ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode== ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK))
		{
			loadFieldsFromPreferences();
			selectedPosition = ActivityDataManager.getSelectedPosition();
			// Redraws the rows only; the set of items does not change here.
			refreshListView();
		}
		
	}
	
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
		// The single-item picker dialog reports here, and its result takes the same path as an
		// activity result.
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back key and home both end here. It sets the OK result and finishes without running the save
	 * path, so edits kept only in the fields are not written to settingsManager.
	 */
	public void onClose() {
        setResult(ActivityDataManager.RESULT_CODE_EDIT_PREFERENCES_OK);
        finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View rootView = inflater.inflate(R.layout.patient_details_activity, null);
		
		// Needs loginHelper from the base screen to be ready at this point.
		patientHelper = new PatientHelper(this, this, loginHelper);
		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		// Lets the text fields and switches inside a row take focus instead of the row keeping it.
		listView.setItemsCanFocus(true);
		
		// The adapter is given no items of its own; its count and items come from the outer items
		// vector through its overrides.
		PreferenceAdapter adapter = new PreferenceAdapter(this, R.layout.patient_details_item);
		listView.setAdapter(adapter);
		
		setTitle(getResources().getString(R.string.TITLE_PREFERENCES));
		
		// Default DOB is kept as a string in settings and turned into a Date here; save converts
		// it back with DateUtil.convertToString.
		defaultDob = DateUtil.convertToDate(settingsManager.getSettings().defaultDOB);
		gpsSelectedLocations = settingsManager.isEnableGpsSelectedLocations();
		rememberLastDos = settingsManager.isRememberLastDos();
		enableNewChargeDosEmpty = settingsManager.isEnableNewChargeDosEmpty();
		defaultLocation = settingsManager.getDefaultLocation();
		
		// A blank location is replaced by the text Not assigned. That text then stays in the field
		// and is saved as the location unless the user picks one.
		if (StringUtils.isBlank(defaultLocation))
			defaultLocation = "Not assigned";
		askForLocationOnLogin = settingsManager.isAskToChangeLocationOnFocusOrLogin();
		confirmPatientRemoval = settingsManager.isConfirmPatientRemoval();
		askToSubmitChargesOnLogin = settingsManager.isAskToSubmitCharges();
		primaryChargeScreen = settingsManager.getPrimaryChargeScreen();
		hideCodeNumbers = settingsManager.isHideCodeNumbers();
		hideRecentlyIcdUsedCodes = settingsManager.isHideRecentlyIcdUsedCodes();
		hideRecentlyCptUsedCodes = settingsManager.isHideRecentlyCptUsedCodes();
		hideRecentlyModUsedCodes = settingsManager.isHideRecentlyModUsedCodes();
		dontSortDrilldowns = settingsManager.isDontSortDrilldowns();
		afterChargeGoTo = settingsManager.getAfterChargeGoTo();
		skipDateLocationScreen = settingsManager.isSkipDateLocationScreen();
		appendMostRecentIcdsToFollowupCharge = settingsManager.isAppendMostRecentIcdsToFollowupCharge();
		appendMostRecentIcdsToCharge = settingsManager.isAppendMostRecentIcdsToCharge();
		enableQuickPick = settingsManager.isEnableQuickPick();
		enableScreenLock = settingsManager.isEnableScreenLock();
		disableFutureDateOfService = settingsManager.isDisableFutureDateOfService();
		keepPatientSearchAfterAction = settingsManager.isKeepPatientSearchAfterAction();
		scrollToPatientAfterEdit = settingsManager.isScrollToPatientAfterEdit();
		askToAddChargeAfterNewPatient = settingsManager.isAskToAddChargeAfterNewPatient();
		askToAddImageAfterNewPatient = settingsManager.isAskToAddImageAfterNewPatient();
		usePatientLocationNewCharges = settingsManager.isUsePatientLocationNewCharges();
		addMyPrevIcdOnly = settingsManager.isAddMyPrevIcdOnly();
		requireLoginPassword = settingsManager.isRequireLoginPassword();
		enableDuplicateChargeDetection = settingsManager.isEnableDuplicateChargeDetection();
		disableSavingChargesWithoutICDcodes = settingsManager.isDisableSavingChargesWithoutICDcodes();
		selectedViewMode = settingsManager.getViewMode();
		enableGestationModifiers = settingsManager.isEnableGestationModifiers();
		enableAssistantSurgeonModifiers = settingsManager.isEnableAssistantSurgeonModifiers();
        enableHudsonPlaceOfServiceSelection = settingsManager.isEnableHudsonPlaceOfServiceSelection();
        enableFetalModifiers = settingsManager.isEnableFetalModifiers();
        blockChargesWithoutCpt = settingsManager.isBlockChargesWithoutCpt();
        disableNoIcdWarning = settingsManager.isDisableNoIcdWarning();
		showSchedulerOnLogin = settingsManager.isShowSchedulerOnLogin();
		submitSchedulerApprovedChargesImmediately = settingsManager.isSubmitSchedulerApprovedChargesImmediately();
		useSubsequentDateOnClone = settingsManager.isUseSubsequentDateOnClone();
		
 		// First mirror, so that preferences holds the stored settings even when no restore
 		// follows.
 		pushFieldsToPreferences();
		
		// On a restore each value comes from the ActivityDataManager storage map under the key
		// written by onSaveInstanceState. Every Boolean key must be present, because a missing
		// entry is null and unboxing it throws NullPointerException. A new preference therefore
		// needs a put there and a get here under the same key.
		boolean restored = isPreviouslyLoaded();
		if (restored) {
			gpsSelectedLocations = (Boolean) ActivityDataManager.getStorage().get("EnableGpsSelectedLocations");
			defaultDob = DateUtil.convertToDate(((String) ActivityDataManager.getStorage().get("DefaultDob")));
			rememberLastDos = (Boolean) ActivityDataManager.getStorage().get("RememberLastDos");
			enableNewChargeDosEmpty = (Boolean) ActivityDataManager.getStorage().get("enableSetNewChargeDosEmpty");
			defaultLocation = (String) ActivityDataManager.getStorage().get("defaultLocation");
			askForLocationOnLogin = (Boolean) ActivityDataManager.getStorage().get("AskToChangeLocationOnFocusOrLogin");
			askToSubmitChargesOnLogin = (Boolean) ActivityDataManager.getStorage().get("AskToSubmitChargesOnLogin");
			primaryChargeScreen = (String) ActivityDataManager.getStorage().get("PrimaryChargeScreen");
			hideCodeNumbers = (Boolean) ActivityDataManager.getStorage().get("HideCodeNumbers");
			hideRecentlyIcdUsedCodes = (Boolean) ActivityDataManager.getStorage().get("HideRecentlyIcdUsedCodes");
			hideRecentlyCptUsedCodes = (Boolean) ActivityDataManager.getStorage().get("HideRecentlyCptUsedCodes");
			hideRecentlyModUsedCodes = (Boolean) ActivityDataManager.getStorage().get("HideRecentlyModUsedCodes");
			dontSortDrilldowns = (Boolean) ActivityDataManager.getStorage().get("DontSortDrilldowns");
			afterChargeGoTo = (String) ActivityDataManager.getStorage().get("AfterChargeGoTo");
			skipDateLocationScreen = (Boolean) ActivityDataManager.getStorage().get("skipDateLocationScreen");
			appendMostRecentIcdsToFollowupCharge = (Boolean) ActivityDataManager.getStorage().get("appendMostRecentIcdsToFollowupCharge");
			appendMostRecentIcdsToCharge = (Boolean) ActivityDataManager.getStorage().get("appendMostRecentIcdsToCharge");
			scrollToPatientAfterEdit = (Boolean) ActivityDataManager.getStorage().get("scrollToPatientAfterEdit");
			askToAddChargeAfterNewPatient = (Boolean) ActivityDataManager.getStorage().get("askToAddChargeAfterNewPatient");
			askToAddImageAfterNewPatient = (Boolean) ActivityDataManager.getStorage().get("askToAddImageAfterNewPatient");
			usePatientLocationNewCharges = (Boolean) ActivityDataManager.getStorage().get("usePatientLocationNewCharges");
			addMyPrevIcdOnly = (Boolean) ActivityDataManager.getStorage().get("addMyPrevIcdOnly");
			enableQuickPick = (Boolean) ActivityDataManager.getStorage().get("enableQuickPick");
			enableScreenLock = (Boolean) ActivityDataManager.getStorage().get("enableScreenLock");
			disableFutureDateOfService = (Boolean) ActivityDataManager.getStorage().get("disableFutureDateOfService");
			requireLoginPassword = (Boolean) ActivityDataManager.getStorage().get("requireLoginPassword");
			enableDuplicateChargeDetection = (Boolean) ActivityDataManager.getStorage().get("enableDuplicateChargeDetection");
			disableSavingChargesWithoutICDcodes = (Boolean) ActivityDataManager.getStorage().get("disableSavingChargesWithoutICDcodes");
			keepPatientSearchAfterAction = (Boolean) ActivityDataManager.getStorage().get("keepPatientSearchAfterAction");
			selectedViewMode = (String)ActivityDataManager.getStorage().get("selectedViewMode");
			enableGestationModifiers = (Boolean)ActivityDataManager.getStorage().get("enableGestationModifiers");
			enableAssistantSurgeonModifiers = (Boolean)ActivityDataManager.getStorage().get("enableAssistantSurgeonModifiers");
            enableHudsonPlaceOfServiceSelection = (Boolean) ActivityDataManager.getStorage().get("enableHudsonPlaceOfServiceSelection");
            enableFetalModifiers = (Boolean) ActivityDataManager.getStorage().get("enableFetalModifiers");
            blockChargesWithoutCpt = (Boolean) ActivityDataManager.getStorage().get("blockChargesWithoutCpt");
            disableNoIcdWarning = (Boolean) ActivityDataManager.getStorage().get("disableNoIcdWarning");
			showSchedulerOnLogin = (Boolean) ActivityDataManager.getStorage().get("showSchedulerOnLogin");
			submitSchedulerApprovedChargesImmediately = (Boolean) ActivityDataManager.getStorage().get("SubmitSchedulerApprovedChargesImmediately");
			useSubsequentDateOnClone = (Boolean) ActivityDataManager.getStorage().get("subsequentDateClone");
			confirmPatientRemoval = (Boolean) ActivityDataManager.getStorage().get("ConfirmPatientRemoval");
			// Mirror again so that the rows show the restored values rather than the stored
			// settings.
			pushFieldsToPreferences();
		}
		
		// Takes the visibility string of the first form type described as Readonly Preference
		// Type. If none matches, preferenceVisibility keeps its initial value.
		BigVector visibleFormsPreferenceReadonly = picklistManager.getVisibleFormsPreferenceReadonlyForChange();
		String preferenceVisibility = "";
		for (int i = 0; i < visibleFormsPreferenceReadonly.size(); i++) {
			VisibleFormType vft = (VisibleFormType) visibleFormsPreferenceReadonly.elementAt(i);
			if (StringUtil.isSame(vft.getDesc(), "Readonly Preference Type")) {
				preferenceVisibility = vft.getFormVisibility();
				break;
			}
		}
		
		// The parsed entries are matched by name in isFieldHidden.
		visibleInfos = CaseTypeVisibilityUtil.parseVisibility(preferenceVisibility);

		// Builds the row order from ids 0 up to 35. SELECTED_VIEW_MODE, id 34, is added only on
		// tablets, so a phone gets 35 rows and its last row, position 34, is
		// USE_SUBSEQUENT_DATE_ON_CLONE. items is emptied first so that repeated calls never
		// duplicate ids.
		int count = 0;
		items.removeAllElements();
		while (count < SELECTED_LAST)
		{
			if(count != SELECTED_VIEW_MODE)
			{
				DataHelpers.addIntegerToVector(count, items);
			}
			else {

				if(BaseActivity.isTablet(this))
				{
					DataHelpers.addIntegerToVector(count, items);
				}
			}
			
			count++;
		}

		// The adapter is told its data changed only after items is filled, so the first layout
		// pass already sees every row.
		refreshListViewData();
		setContentView(rootView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Adds the save action that onOptionsItemSelected handles.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_action_save, menu);
	    return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes through onClose, so it sets the same result as the home button.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			onClose();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Home closes without saving. Save copies each field into settingsManager and adds the same
	 * value to one ConfigSetting stored under MOBILE_APP_PREFERENCES_CONFIG. It then persists
	 * local settings and sends the vector to the server, either at once or after a restart notice.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		
	    if (itemId == android.R.id.home)
	    {
	    	onClose();
	    	return true;
	    }
	    else if (itemId == R.id.action_save_action)
	    {
	    	// Holds a single ConfigSetting; each add below becomes one of its named values.
	    	BigVector configSettingsVector = new BigVector();
	    	ConfigSetting configSettings = new ConfigSetting();
	    	configSettingsVector.add(configSettings);
	    	configSettings.setSettingKey("MOBILE_APP_PREFERENCES_CONFIG");
	    	
	    	settingsManager.setEnableGpsSelectedLocations(gpsSelectedLocations);
	    	// These server key strings are also the names isFieldHidden looks up for visibility,
	    	// so a key must be changed in both places together.
	    	configSettings.add("gpsSelectedLocation", gpsSelectedLocations);
	    	
	    	// The Date is turned back into the string form used by both settings and the server.
	    	String dobString = DateUtil.convertToString(defaultDob);
	    	settingsManager.getSettings().defaultDOB = dobString;
	    	configSettings.add("defaultDob", dobString);

	    	settingsManager.setDefaultLocation(defaultLocation);
	    	configSettings.add("defaultLocation", defaultLocation);
	    	
	    	settingsManager.setRememberLastDos(rememberLastDos);
	    	// Key text matches the visibility name used in isFieldHidden; keep it exactly as it is
	    	// in both places.
	    	configSettings.add("rememberLasDos", rememberLastDos);
	    	settingsManager.setEnableNewChargeDosEmpty(enableNewChargeDosEmpty);
	    	configSettings.add("enableSetNewChargeDosEmpty", enableNewChargeDosEmpty);

	    	settingsManager.setAskToChangeLocationOnFocusOrLogin(askForLocationOnLogin);
	    	configSettings.add("askLocationOnLogin", askForLocationOnLogin);
	    	
	    	settingsManager.setConfirmPatientRemoval(confirmPatientRemoval);
	    	configSettings.add("confirmPatientDelete", confirmPatientRemoval);
	    	
	    	settingsManager.setAskToSubmitCharges(askToSubmitChargesOnLogin);
	    	configSettings.add("submitChargesOnLogin", askToSubmitChargesOnLogin);
	    	
	    	settingsManager.setPrimaryChargeScreen(primaryChargeScreen);
	    	configSettings.add("primaryChargeScreen", primaryChargeScreen);
	    	
	    	settingsManager.setHideCodeNumbers(hideCodeNumbers);
	    	configSettings.add("hideCodeNumbers", hideCodeNumbers);
	    	
	    	settingsManager.setHideRecentlyIcdUsedCodes(hideRecentlyIcdUsedCodes);
	    	configSettings.add("hideRecentlyUsedIcdCodes", hideRecentlyIcdUsedCodes);
	    	
	    	settingsManager.setHideRecentlyCptUsedCodes(hideRecentlyCptUsedCodes);
	    	configSettings.add("hideRecentlyUsedCptCodes", hideRecentlyCptUsedCodes);
	    	
	    	settingsManager.setHideRecentlyModUsedCodes(hideRecentlyModUsedCodes);
	    	configSettings.add("hideRecentlyUsedModCodes", hideRecentlyModUsedCodes);
	    	
	    	settingsManager.setDontSortDrilldowns(dontSortDrilldowns);
	    	configSettings.add("doNotSortDrilldown", dontSortDrilldowns);
	    	
	    	settingsManager.setAfterChargeGoTo(afterChargeGoTo);
	    	configSettings.add("afterChargeGoTo", afterChargeGoTo);
	    	
	    	settingsManager.setSkipDateLocationScreen(skipDateLocationScreen);
	    	configSettings.add("skipDateLocationScreen", skipDateLocationScreen);
	    	
	    	settingsManager.setAppendMostRecentIcdsToFollowupCharge(appendMostRecentIcdsToFollowupCharge);
	    	configSettings.add("addPrevIcdToFollowUpCode", appendMostRecentIcdsToFollowupCharge);
	    	
	    	settingsManager.setAppendMostRecentIcdsToCharge(appendMostRecentIcdsToCharge);
	    	configSettings.add("addPrevIcdToNewCharges", appendMostRecentIcdsToCharge);
	    	
	    	settingsManager.setScrollToPatientAfterEdit(scrollToPatientAfterEdit);
	    	configSettings.add("scrollToPatientAfterEdit", scrollToPatientAfterEdit);
	    	
	    	settingsManager.setAskToAddChargeAfterNewPatient(askToAddChargeAfterNewPatient);
	    	configSettings.add("askToAddChargeOnNewPatient", askToAddChargeAfterNewPatient);
	    	
	    	settingsManager.setAskToAddImageAfterNewPatient(askToAddImageAfterNewPatient);
	    	configSettings.add("askToAddImageAfterNewPatient", askToAddImageAfterNewPatient);
	    	
	    	settingsManager.setUsePatientLocationNewCharges(usePatientLocationNewCharges);
	    	configSettings.add("usePatientLocationNewCharges", usePatientLocationNewCharges);
	    	
	    	settingsManager.setAddMyPrevIcdOnly(addMyPrevIcdOnly);
	    	configSettings.add("addMyPrevIcdOnly", addMyPrevIcdOnly);
	    	
	    	settingsManager.setEnableQuickPick(enableQuickPick);
	    	configSettings.add("enableQuickPick", enableQuickPick);
	    	
	    	settingsManager.setEnableScreenLock(enableScreenLock);
	    	configSettings.add("enableScreenLock", enableScreenLock);
	    	
	    	settingsManager.setDisableFutureDateOfService(disableFutureDateOfService);
	    	configSettings.add("disableFutureDateOfService", disableFutureDateOfService);
	    	
	    	settingsManager.setKeepPatientSearchAfterAction(keepPatientSearchAfterAction);
	    	configSettings.add("keepPatientSearchAfterAction", keepPatientSearchAfterAction);
	    	
	    	// Neither value is edited on this screen. Each is read from settingsManager and sent
	    	// unchanged with the edited values.
	    	boolean enableDementia = settingsManager.isEnableAskIfDementiaPresentForThePatient();
	    	configSettings.add("enableAskIfDementiaPresentForThePatient", enableDementia);
	    	
	    	boolean enableCopd = settingsManager.isEnableAskForCopdFollowUp();
	    	configSettings.add("enableAskForCopdFollowUp", enableCopd);
	    	
	    	settingsManager.setRequireLoginPassword(requireLoginPassword);
	    	configSettings.add("askForPassword", requireLoginPassword);
	    	
	    	settingsManager.setEnableDuplicateChargeDetection(enableDuplicateChargeDetection);
	    	configSettings.add("enableDuplicateChargeDetection", enableDuplicateChargeDetection);
	    	
	    	settingsManager.setDisableSavingChargesWithoutICDcodes(disableSavingChargesWithoutICDcodes);
	    	configSettings.add("disableSavingChargesWithoutICDcodes", disableSavingChargesWithoutICDcodes);
	    	
	    	settingsManager.setEnableGestationModifiers(enableGestationModifiers);
	    	configSettings.add("enableGestationModifiers", enableGestationModifiers);

	    	settingsManager.setEnableAssistantSurgeonModifiers(enableAssistantSurgeonModifiers);
	    	configSettings.add("enableAssistantSurgeonModifiers", enableAssistantSurgeonModifiers);

	    	settingsManager.setEnableHudsonPlaceOfServiceSelection(enableHudsonPlaceOfServiceSelection);
	    	configSettings.add("enableHudsonPlaceOfServiceSelection", enableHudsonPlaceOfServiceSelection);

	    	settingsManager.setEnableFetalModifiers(enableFetalModifiers);
	    	configSettings.add("enableFetalModifiers", enableFetalModifiers);

	    	settingsManager.setBlockChargesWithoutCpt(blockChargesWithoutCpt);
	    	configSettings.add("blockChargesWithoutCpt", blockChargesWithoutCpt);

	    	settingsManager.setDisableNoIcdWarning(disableNoIcdWarning);
	    	configSettings.add("disableNoIcdWarning", disableNoIcdWarning);


			settingsManager.setShowSchedulerOnLogin(showSchedulerOnLogin);
			configSettings.add("showSchedulerOnLogin", showSchedulerOnLogin);

			settingsManager.setSubmitSchedulerApprovedChargesImmediately(submitSchedulerApprovedChargesImmediately);
			configSettings.add("SubmitSchedulerApprovedChargesImmediately", submitSchedulerApprovedChargesImmediately);

			settingsManager.setUseSubsequentDateOnClone(useSubsequentDateOnClone);
			configSettings.add("subsequentDateClone", useSubsequentDateOnClone);
			
			// Computed before setViewMode below; after that call the two values would always
			// compare equal.
			boolean viewModeChanged = !settingsManager.getViewMode().equals(selectedViewMode);
			
			settingsManager.setViewMode(selectedViewMode);
			configSettings.add("selectedViewMode", selectedViewMode);
			
	    	// Local settings are persisted before the server call, so they keep the new values
	    	// even if the server save later fails.
	    	settingsManager.savePersistantState();
	    	
	    	// On a view-mode change the user first sees a restart notice, and the vector goes to
	    	// the OK listener of that notice. Otherwise the vector is sent at once.
	    	if (viewModeChanged)
	    	{
				AlertDialog.Builder saveConfirmDialogBuilder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "Attention!", false, "Please restart the app to change the view mode!");
				saveConfirmDialogBuilder.setPositiveButton("OK", new BigVectorSaveListener(AppPreferencesScreen.this,configSettingsVector));
				saveConfirmDialogBuilder.show();
	    	}
	    	else {
	    		saveConfigSettings(configSettingsVector);
			}
	    	return true;
	    }
		
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Every field goes into the ActivityDataManager storage map rather than outState. onCreate
	 * reads the same keys back when isPreviouslyLoaded returns true.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The date is stored as a string; onCreate converts it back with DateUtil.convertToDate.
		ActivityDataManager.getStorage().put("DefaultDob", DateUtil.convertToString(defaultDob));
		ActivityDataManager.getStorage().put("RememberLastDos", new Boolean(rememberLastDos));
		ActivityDataManager.getStorage().put("ConfirmPatientRemoval", new Boolean(confirmPatientRemoval));
		ActivityDataManager.getStorage().put("enableSetNewChargeDosEmpty", new Boolean(enableNewChargeDosEmpty));
		ActivityDataManager.getStorage().put("defaultLocation", defaultLocation);
		ActivityDataManager.getStorage().put("AskToChangeLocationOnFocusOrLogin", new Boolean(askForLocationOnLogin));
		ActivityDataManager.getStorage().put("EnableGpsSelectedLocations", new Boolean(gpsSelectedLocations));
		ActivityDataManager.getStorage().put("AskToSubmitChargesOnLogin", new Boolean(askToSubmitChargesOnLogin));
		ActivityDataManager.getStorage().put("PrimaryChargeScreen", primaryChargeScreen);
		ActivityDataManager.getStorage().put("HideCodeNumbers", new Boolean(hideCodeNumbers));
		ActivityDataManager.getStorage().put("HideRecentlyIcdUsedCodes", new Boolean(hideRecentlyIcdUsedCodes));
		ActivityDataManager.getStorage().put("HideRecentlyCptUsedCodes", new Boolean(hideRecentlyCptUsedCodes));
		ActivityDataManager.getStorage().put("HideRecentlyModUsedCodes", new Boolean(hideRecentlyModUsedCodes));
		ActivityDataManager.getStorage().put("DontSortDrilldowns", new Boolean(dontSortDrilldowns));
		ActivityDataManager.getStorage().put("AfterChargeGoTo", afterChargeGoTo);
		ActivityDataManager.getStorage().put("skipDateLocationScreen", new Boolean(skipDateLocationScreen));
		ActivityDataManager.getStorage().put("appendMostRecentIcdsToFollowupCharge", new Boolean(appendMostRecentIcdsToFollowupCharge));
		ActivityDataManager.getStorage().put("appendMostRecentIcdsToCharge", new Boolean(appendMostRecentIcdsToCharge));
		ActivityDataManager.getStorage().put("scrollToPatientAfterEdit", new Boolean(scrollToPatientAfterEdit));
		ActivityDataManager.getStorage().put("askToAddChargeAfterNewPatient", new Boolean(askToAddChargeAfterNewPatient));
		ActivityDataManager.getStorage().put("askToAddImageAfterNewPatient", new Boolean(askToAddImageAfterNewPatient));
		ActivityDataManager.getStorage().put("usePatientLocationNewCharges", new Boolean(usePatientLocationNewCharges));
		ActivityDataManager.getStorage().put("addMyPrevIcdOnly", new Boolean(addMyPrevIcdOnly));
		ActivityDataManager.getStorage().put("enableQuickPick", new Boolean(enableQuickPick));
		ActivityDataManager.getStorage().put("enableScreenLock", new Boolean(enableScreenLock));
		ActivityDataManager.getStorage().put("disableFutureDateOfService", new Boolean(disableFutureDateOfService));
		ActivityDataManager.getStorage().put("requireLoginPassword", new Boolean(requireLoginPassword));
		ActivityDataManager.getStorage().put("enableDuplicateChargeDetection", new Boolean(enableDuplicateChargeDetection));
		ActivityDataManager.getStorage().put("disableSavingChargesWithoutICDcodes", new Boolean(disableSavingChargesWithoutICDcodes));
		ActivityDataManager.getStorage().put("keepPatientSearchAfterAction", new Boolean(keepPatientSearchAfterAction));
		ActivityDataManager.getStorage().put("selectedViewMode", selectedViewMode);
		ActivityDataManager.getStorage().put("enableGestationModifiers", new Boolean(enableGestationModifiers));
		ActivityDataManager.getStorage().put("enableAssistantSurgeonModifiers", new Boolean(enableAssistantSurgeonModifiers));
		ActivityDataManager.getStorage().put("enableHudsonPlaceOfServiceSelection", new Boolean(enableHudsonPlaceOfServiceSelection));
		ActivityDataManager.getStorage().put("enableFetalModifiers", new Boolean(enableFetalModifiers));
		ActivityDataManager.getStorage().put("blockChargesWithoutCpt", new Boolean(blockChargesWithoutCpt));
		ActivityDataManager.getStorage().put("disableNoIcdWarning", new Boolean(disableNoIcdWarning));
		ActivityDataManager.getStorage().put("showSchedulerOnLogin", new Boolean(showSchedulerOnLogin));
		ActivityDataManager.getStorage().put("SubmitSchedulerApprovedChargesImmediately", new Boolean(submitSchedulerApprovedChargesImmediately));
		ActivityDataManager.getStorage().put("subsequentDateClone", new Boolean(useSubsequentDateOnClone));
	}
	
	/**
	 * Redraws the visible rows from current values. Use it when a value changes but the set of
	 * rows does not.
	 */
	public void refreshListView()
	{
		listView.invalidateViews();
	}
	
	/**
	 * Marks the adapter's data as invalid so the list rebuilds from items. Nothing happens if no
	 * adapter is attached yet.
	 */
	public void refreshListViewData()
	{
		PreferenceAdapter adapter = (PreferenceAdapter) listView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetInvalidated();
	}
	
	/**
	 * Only the save method leads to success handling. A failed save reply, a save reply that is
	 * null or whose ResultStatus is not S_OK, and a successful reply from any other method each
	 * show the save error. Only an S_OK save reply posts the refresh runnable. Failed replies from
	 * other methods do nothing.
	 */
	public void rpcResultCallback(String methodName, String key, RpcErrorStatus status, Map result)
	{
		if (status.isSuccess() == false)
		{
			if (methodName.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING) == true)
			{
				showSaveErrorDeferred();
			}
		}
		else
		{
			if (methodName.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING) == true)
			{
				if (result == null || ((String)result.get("ResultStatus")).equals("S_OK") == false)
				{
					showSaveErrorDeferred();
				}
				else
				{
					// Posted through the activity handler, like the error path.
					Handler activityHandler = getHandler();
					activityHandler.post(new AppPreferencesRefreshRunnable(this));
				}
			}
			else
			{
				showSaveErrorDeferred();
			}
		}
	}

	/**
	 * Records the row, mirrors the fields, and hands preferences and the position to
	 * ActivityDataManager for the editor that opens. If isFieldHidden returns true for the id,
	 * nothing opens. Boolean ids and the default location's neighbours that have no case fall
	 * through the switch and do nothing, because their switches edit them in place.
	 */
	public void toggleSelectedItem(View selectedView, int position)
    {
		selectedPosition = position;
		pushFieldsToPreferences();
		
		ActivityDataManager.setPreferencesVO(preferences);
		ActivityDataManager.setSelectedPosition(selectedPosition);
		// The position is mapped to its id through items; on a phone position 34 gives id 35.
		Integer fieldValue = items.get(selectedPosition);
		if (isFieldHidden(fieldValue.intValue(), visibleInfos) == true)
			return;

		switch (fieldValue)	{
		case SELECTED_DEFAULT_DOS:
			openDatePicker(fieldValue, false);
			break;
		case SELECTED_DEFAULT_LOCATION:
		{
			// Always 0 at this point, so the LocationMode extra is always added.
			Integer locationMode = 0;
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.putExtra("id", fieldValue.intValue());
			intent.putExtra("label", getPreferenceLabel(fieldValue.intValue()));
			// The location picker receives picklist type 5 and mode 13. It answers through
			// onActivityResult with REQUEST_CODE_PICKLIST_SELECT.
			intent.putExtra("picklistType", 5);
			intent.putExtra("Mode", 13);
			if (locationMode != null)
				intent.putExtra("LocationMode", locationMode);
			intent.setClass(_this, SingleItemWithSearchPicker.class);
			startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
			break;
		}
		case SELECTED_PRIMARY_CHARGE_SCREEN:
			// The option list reaches the picker through ActivityDataManager, so it must be set
			// before showSingleItemPicker is called.
			MDTVector primaryChargeValues = new MDTVector();
			primaryChargeValues.add("Default");
			primaryChargeValues.add("CPT");
			primaryChargeValues.add("E&M");
			primaryChargeValues.add("Favorite CPT");
			primaryChargeValues.add("Bundle");

			ActivityDataManager.setListOfValues(primaryChargeValues);
			showSingleItemPicker(fieldValue, 21);			
			break;
		
		case SELECTED_AFTER_CHARGE_GO_TO:
			
			MDTVector afterChargeGoToValues = new MDTVector();
			afterChargeGoToValues.add("Default");
			afterChargeGoToValues.add("Patient List");
			afterChargeGoToValues.add("Charge Summary");
			afterChargeGoToValues.add("Charge Edit");
			
			ActivityDataManager.setListOfValues(afterChargeGoToValues);
			showSingleItemPicker(fieldValue, 21);
			break;
		case SELECTED_VIEW_MODE:
			
			MDTVector viewModeValues = new MDTVector();
			viewModeValues.add("Landscape");
			viewModeValues.add("Portrait");
			
			ActivityDataManager.setListOfValues(viewModeValues);
			showSingleItemPicker(fieldValue, 21);
			break;
		}	    
    }
	
	/**
	 * Forwards a prepared settings vector to saveConfigSettings.
	 */
	public static void saveConfigSettingsFor(final AppPreferencesScreen screen, final BigVector vector)
	{
		screen.saveConfigSettings(vector);
	} 
	
	/**
	 * Sends only when online. When offline it shows the error dialog directly, and the OK button
	 * of that dialog closes the screen.
	 */
	public final void saveConfigSettings(BigVector configSettings)
	{
		if (isOnline())
		{
			patientHelper.saveOrUpdateConfigSettings(configSettings);
		}
		else
		{
			showSaveErrorDialog();
		}
	}

	/**
	 * Ends the screen with the preferences-edited result code; also reached from the OK button of
	 * the error dialog.
	 */
	public static void closeWithResult(final AppPreferencesScreen screen) 
	{
		
		screen.setResult(ActivityDataManager.RESULT_CODE_EDIT_PREFERENCES_OK);
        screen.finish();
	}
	
	/**
	 * Opens the picker as a dialog inside this screen, passing the id, its label, the list type
	 * and mode 10. The option list must already be in ActivityDataManager, and the dialog reports
	 * back to this screen as its listener.
	 */
	public final void showSingleItemPicker(Integer fieldValue, int pickListType)
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("id", fieldValue.intValue());
		intent.putExtra("label", getPreferenceLabel(fieldValue.intValue()));
		intent.putExtra("picklistType", pickListType);
		intent.putExtra("Mode", 10);	
		intent.setClass(_this,SingleItemPickerDialog.class);
		SingleItemPickerDialog simDialog = new SingleItemPickerDialog(this, this, intent);
		simDialog.show();
	}
	
	/**
	 * Opens the date popup at the field's current value, read by id from preferences as a string.
	 * An empty or unparsable value makes the popup start at 01/01/1940. Each callback writes into
	 * preferences by id, then reloads the fields and redraws, so the plain fields and the rows
	 * follow the change.
	 */
	public final void openDatePicker(final Integer fieldId, boolean openCalendar)
	{
		String text = (String)ActivityDataUtil.getFieldValue(preferences, fieldId.intValue());
		Date date = DateUtil.convertToDate(text);
		if (date == null)
			date = DateUtil.convertToDate("01/01/1940");
		
		DatePickerPopWin pickerPop = new DatePickerPopWin(this, date, new DatePickerPopWin.OnDatePickedListener()
		{
			public void onDatePickClear()
			{
				// Clear stores an empty string for the field instead of a date.
				ActivityDataUtil.setFieldValue(preferences, fieldId.intValue(), "");
				loadFieldsFromPreferences();
				refreshListView();
			}
			
			public void onDatePickCompleted(int year, int month, int day, String dateDesc)
			{
				// Year and month go through DataHelpers.createCalendar and the day is set on it
				// afterwards. The date is stored in the same string form that convertToString
				// gives everywhere else.
				Calendar calendar = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				
				Date dob = new Date(calendar.getTimeInMillis());
				String dobString = DateUtil.convertToString(dob);
				ActivityDataUtil.setFieldValue(preferences, fieldId.intValue(), dobString);
				loadFieldsFromPreferences();
				refreshListView();
			}

			@Override
			public void onDatePickFreeForm() {
				Date date = null;
				
				{
					String text = (String)ActivityDataUtil.getFieldValue(preferences, fieldId.intValue());
					date = DateUtil.convertToDate(text);
					
					if (date == null)
					{
						date = DateUtil.convertToDate("01/01/1940");
					}
					
					Dialog dialog = new Dialog(AppPreferencesScreen.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					// The dialog cannot be cancelled, so it closes only through its own buttons.
					dialog.setCancelable(false);
					dialog.setContentView(R.layout.custom_date_dialog);
					
					EditText dobInput = (EditText)dialog.findViewById(R.id.et_dob);
					Button okButton = (Button)dialog.findViewById(R.id.btn_ok);
					Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
					Button clearButton = (Button)dialog.findViewById(R.id.btn_clear);
					Button pickerButton = (Button)dialog.findViewById(R.id.btn_picker);
					Button calendarButton = (Button)dialog.findViewById(R.id.btn_calendar);
					pickerButton.setVisibility(Button.VISIBLE);
					calendarButton.setVisibility(Button.VISIBLE);
					
					dobInput.setText(DateUtil.convertToString(date));
					
					// The watcher is given the input field it watches.
					dobInput.addTextChangedListener(new DateFormatTextWatcher(dobInput));
					
					okButton.setOnClickListener(new AppPreferencesDateClickListener(AppPreferencesScreen.this,dobInput, fieldId, dialog));
					cancelButton.setOnClickListener(new DismissDialogClickListener(AppPreferencesScreen.this, dialog));
					pickerButton.setOnClickListener(new AppPreferencesSetClickListener(AppPreferencesScreen.this,dialog, fieldId));
					calendarButton.setOnClickListener(new AppPreferencesSetAllClickListener(AppPreferencesScreen.this,dialog, fieldId));
					clearButton.setOnClickListener(new AppPreferencesClearListener(AppPreferencesScreen.this,dialog, fieldId));
				
					// Asks for the soft keyboard together with the dialog, then focuses the input
					// so that typing can start at once.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
					dobInput.requestFocus();
				}
			}
		});
		
		// When openCalendar is true the popup switches to its calendar view before it is shown.
		if (openCalendar == true)
			pickerPop.toggleCalendar();
		pickerPop.showPopWin(this);
	}
	
	// Looks up the configured visibility flag of a field; scheduler-only fields depend on scheduler mode instead.
	public final boolean isFieldHidden(int fieldId, Vector<VisibleInfo> visibleInfos)
	{
		// Listed ids return the isVisible value of the first entry whose name matches without
		// regard to case, and return false when nothing matches. BLOCK_CHARGES_WITHOUT_CPT and
		// SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY skip the lookup. Every other id returns
		// false.
		switch(fieldId)
		{
			case SELECTED_ENABLE_NEW_CHARGE_DOS_EMPTY:
			case SELECTED_DEFAULT_DOS:
			case SELECTED_DEFAULT_LOCATION:
			case SELECTED_GPS_LOCATIONS:
			case SELECTED_REMEMBER_LAST_DOS:
			case SELECTED_ASK_LOCATION_ON_LOGIN:
			case SELECTED_ASK_SUBMIT_ON_LOGIN:
			case SELECTED_PRIMARY_CHARGE_SCREEN:
			case SELECTED_CONFIRM_PATIENT_REMOVAL:
			case SELECTED_REMOVE_RECENTLY_USED_ICD_CODES:
			case SELECTED_REMOVE_RECENTLY_USED_CPT_CODES:
			case SELECTED_REMOVE_RECENTLY_USED_MOD_CODES:
			case SELECTED_HIDE_CODE_NUMBERS:
			case SELECTED_DONT_SORT_DRILLDOWNS:
			case SELECTED_AFTER_CHARGE_GO_TO:
			case SELECTED_SKIP_DATE_LOCATION_SCREEN:
			case SELECTED_APPEND_RECENT_ICDS_TO_FOLLOW_UP:
			case SELECTED_SCROLL_TO_PATIENT_AFTER_EDIT:
			case SELECTED_ASK_TO_ADD_CHARGE_ON_NEW_PATIENT:
			case SELECTED_ASK_TO_ADD_IMAGE_ON_NEW_PATIENT:
			case SELECTED_APPEND_RECENT_ICDS:
			case SELECTED_ENABLE_QUICK_PICK:
			case SELECTED_LOGIN_PASSWORD:
			case SELECTED_KEEP_PATIENT_SEARCH_AFTER_ACTION:
			case SELECTED_ENABLE_SCREEN_LOCK:
			case SELECTED_DETECT_DUPLICATE_CHARGE:
			case SELECTED_DISABLE_SAVE_CHARGEWITHOUT_ICDCODES:
			case USE_PATIENT_LOCATION_NEW_CHARGES:
			case SELECTED_DISABLE_FUTURE_DOS:
			case SELECTED_MY_PREV_ICD_ONLY:
			case DISABLE_NO_ICD_WARNING:
            case SHOW_SCHEDULER_ON_LOGIN:
            case USE_SUBSEQUENT_DATE_ON_CLONE:
            case SELECTED_VIEW_MODE:
			{
				String visibilityFieldName = "";
				
				// The lookup names are the same strings used as ConfigSetting keys on save.
				switch(fieldId)
				{	
				case SELECTED_VIEW_MODE:
					visibilityFieldName = "selectedViewMode";
					break;
				case SHOW_SCHEDULER_ON_LOGIN:
					visibilityFieldName = "showSchedulerOnLogin";
					break;
					
				case SELECTED_ENABLE_NEW_CHARGE_DOS_EMPTY:
					visibilityFieldName = "enableSetNewChargeDosEmpty";
					break;
				case SELECTED_DEFAULT_DOS:
					visibilityFieldName = "defaultDob";
					break;
				case SELECTED_DEFAULT_LOCATION:
					visibilityFieldName = "defaultLocation";
					break;
				case SELECTED_GPS_LOCATIONS:
					visibilityFieldName = "gpsSelectedLocation";
					break;
				case SELECTED_REMEMBER_LAST_DOS:
					visibilityFieldName = "rememberLasDos";
					break;
				case SELECTED_ASK_LOCATION_ON_LOGIN:
					visibilityFieldName = "askLocationOnLogin";
					break;
				case SELECTED_ASK_SUBMIT_ON_LOGIN:
					visibilityFieldName = "submitChargesOnLogin";
					break;
				case SELECTED_PRIMARY_CHARGE_SCREEN:
					visibilityFieldName = "primaryChargeScreen";
					break;
				case SELECTED_CONFIRM_PATIENT_REMOVAL:
					visibilityFieldName = "confirmPatientDelete";
					break;
				case SELECTED_REMOVE_RECENTLY_USED_ICD_CODES:
					visibilityFieldName = "hideRecentlyUsedIcdCodes";
					break;
				case SELECTED_REMOVE_RECENTLY_USED_CPT_CODES:
					visibilityFieldName = "hideRecentlyUsedCptCodes";
					break;
				case SELECTED_REMOVE_RECENTLY_USED_MOD_CODES:
					visibilityFieldName = "hideRecentlyUsedModCodes";
					break;
				case SELECTED_HIDE_CODE_NUMBERS:
					visibilityFieldName = "hideCodeNumbers";
					break;
				case SELECTED_DONT_SORT_DRILLDOWNS:
					visibilityFieldName = "doNotSortDrilldown";
					break;
				case SELECTED_AFTER_CHARGE_GO_TO:
					visibilityFieldName = "afterChargeGoTo";
					break;
				case SELECTED_SKIP_DATE_LOCATION_SCREEN:
					visibilityFieldName = "skipDateLocationScreen";
					break;
				case SELECTED_APPEND_RECENT_ICDS_TO_FOLLOW_UP:
					visibilityFieldName = "addPrevIcdToFollowUpCode";
					break;
				case SELECTED_SCROLL_TO_PATIENT_AFTER_EDIT:
					visibilityFieldName = "scrollToPatientAfterEdit";
					break;
				case SELECTED_ASK_TO_ADD_CHARGE_ON_NEW_PATIENT:
					visibilityFieldName = "askToAddChargeOnNewPatient";
					break;
				case SELECTED_ASK_TO_ADD_IMAGE_ON_NEW_PATIENT:
					visibilityFieldName = "askToAddImageAfterNewPatient";
					break;
				case SELECTED_APPEND_RECENT_ICDS:
					visibilityFieldName = "addPrevIcdToNewCharges";
					break;
				case SELECTED_ENABLE_QUICK_PICK:
					visibilityFieldName = "enableQuickPick";
					break;
				case SELECTED_LOGIN_PASSWORD:
					visibilityFieldName = "askForPassword";
					break;
				case SELECTED_KEEP_PATIENT_SEARCH_AFTER_ACTION:
					visibilityFieldName = "keepPatientSearchAfterAction";
					break;
				case SELECTED_ENABLE_SCREEN_LOCK:
					visibilityFieldName = "enableScreenLock";
					break;
				case SELECTED_DETECT_DUPLICATE_CHARGE:
					visibilityFieldName = "enableDuplicateChargeDetection";
					break;
				case SELECTED_DISABLE_SAVE_CHARGEWITHOUT_ICDCODES:
					visibilityFieldName = "disableSavingChargesWithoutICDcodes";
					break;
				case SELECTED_DISABLE_FUTURE_DOS:
					visibilityFieldName = "disableFutureDateOfService";
					break;
				case SELECTED_MY_PREV_ICD_ONLY:
					visibilityFieldName = "addMyPrevIcdOnly";
					break;
				case USE_PATIENT_LOCATION_NEW_CHARGES:
					visibilityFieldName = "usePatientLocationNewCharges"; 
					break;
				case SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY:
					visibilityFieldName = "SubmitSchedulerApprovedChargesImmediately";
					break;
				case DISABLE_NO_ICD_WARNING:
					visibilityFieldName = "disableNoIcdWarning";
					break;
				case BLOCK_CHARGES_WITHOUT_CPT:
					visibilityFieldName = "blockChargesWithoutCpt";
					break;
				}
					
				// Linear search in list order, so with duplicate names the first entry wins.
				// Example: an entry hideCodeNumbers whose isVisible is false makes the call for id
				// 11 return false.
				for (int ii=0; ii<visibleInfos.size(); ii++)
				{
					VisibleInfo visibleInfo = (VisibleInfo)visibleInfos.elementAt(ii);
					if (StringUtil.equalToIgnoreCase(visibleInfo.getName(), visibilityFieldName) == true)
						return visibleInfo.isVisible();
				}
				break;
			}
			case BLOCK_CHARGES_WITHOUT_CPT:
			case SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY:
			{
				// Example: with scheduler mode on this returns false, and with it off it returns
				// true.
				return !settingsManager.isEnableSchedulerMode();
			}
			default:
				// Ids at or above SELECTED_LAST return false here. Any other id reaching the
				// default also ends at the false below.
				if (fieldId >= SELECTED_LAST)
					return false;
		}
		
		return false;
	}
	
	/**
	 * Gives the row label for each id. An id with no case gets the empty string, and that string
	 * is also what the picker intents carry as their label.
	 */
	public final String getPreferenceLabel(int fieldId)
	{
		switch(fieldId)
		{
		
		case SELECTED_SCROLL_TO_PATIENT_AFTER_EDIT:
			return "Scroll to Patient After Edit";
		case SELECTED_ENABLE_NEW_CHARGE_DOS_EMPTY:
			return "Set new charge DOS empty";
		case SELECTED_DEFAULT_DOS:
			return "Default DOB";
		case SELECTED_DEFAULT_LOCATION:
			return "Default Location";
		case SELECTED_GPS_LOCATIONS:
			return "GPS Selected Location";
		case SELECTED_REMEMBER_LAST_DOS:
			return "Remember Last DOS";
		case SELECTED_ASK_LOCATION_ON_LOGIN:
			return "Ask Location on Login";
		case SELECTED_ASK_SUBMIT_ON_LOGIN:
			return "Submit Charges on Login";
		case SELECTED_PRIMARY_CHARGE_SCREEN:
			return "Primary Charge Screen";
		case SELECTED_CONFIRM_PATIENT_REMOVAL:
			return "Confirm Patient Delete";
		case SELECTED_REMOVE_RECENTLY_USED_ICD_CODES:
			return "Hide Recently Used ICD Codes";
		case SELECTED_REMOVE_RECENTLY_USED_CPT_CODES:
			return "Hide Recently Used CPT Codes";
		case SELECTED_REMOVE_RECENTLY_USED_MOD_CODES:
			return "Hide Recently Used MOD Codes";
		case SELECTED_HIDE_CODE_NUMBERS:
			return "Hide Code Numbers";
		case SELECTED_DONT_SORT_DRILLDOWNS:
			return "Do not Sort Drilldown";
		case SELECTED_AFTER_CHARGE_GO_TO:
			return "After Charge Go To";
		case SELECTED_SKIP_DATE_LOCATION_SCREEN:
			return "Skip Date & Location Screen";
		case SELECTED_APPEND_RECENT_ICDS_TO_FOLLOW_UP:
			return "Add Prev ICD to Follow-up Code";
		case SELECTED_APPEND_RECENT_ICDS:
			return "Add Prev ICD to new Charges";
		case SELECTED_ASK_TO_ADD_CHARGE_ON_NEW_PATIENT:
			return "Ask to add charge on new Patient";
		case SELECTED_ASK_TO_ADD_IMAGE_ON_NEW_PATIENT:
			return "Ask to add image on new Patient";
		case SELECTED_VIEW_MODE:
			return "Default View Mode";
		case SELECTED_ENABLE_QUICK_PICK:
			return "Enable Quick Pick";
		case SELECTED_LOGIN_PASSWORD:
			return "Require Login Password";
		case SELECTED_KEEP_PATIENT_SEARCH_AFTER_ACTION:
			return "Keep Patient Search On Action";
		case SELECTED_ENABLE_SCREEN_LOCK:
			return "Enable Screen Lock";
		case SELECTED_DETECT_DUPLICATE_CHARGE:
			return "Duplicate Charge Detection";
			
		case SELECTED_DISABLE_SAVE_CHARGEWITHOUT_ICDCODES:
			return "Block Charges Without ICDs";
			
		case SELECTED_DISABLE_FUTURE_DOS:
			return "Disable Future Date Of Service";
			
		case SELECTED_MY_PREV_ICD_ONLY:
			return "Add My Prev ICD Only";
			
		case USE_PATIENT_LOCATION_NEW_CHARGES:
			return "Use Patient Location New Charges";
			
		case DISABLE_NO_ICD_WARNING:
			return "Disable No ICD Warning";
			
		case BLOCK_CHARGES_WITHOUT_CPT:
			return "Block Charges without CPT";
		
		case SHOW_SCHEDULER_ON_LOGIN:
			return "Show Scheduler on Login";
			
		case SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY:
			return "Submit Approved Charges Immediately";
			
		case USE_SUBSEQUENT_DATE_ON_CLONE:
			return "Enable Subsequent Date Clone";

		}
		
		return "";
	}
	
	/**
	 * True for the 31 on/off ids, which are drawn as switches and stored as the strings true and
	 * false. False for the five others (default date, location, both charge-screen choices and
	 * view mode), which open editors through toggleSelectedItem, and false for any unknown id.
	 */
	public final boolean isBooleanPreference(int fieldId) 
	{
		switch(fieldId)
		{
			
			case SELECTED_GPS_LOCATIONS:
			case SELECTED_REMEMBER_LAST_DOS:
			case SELECTED_ASK_LOCATION_ON_LOGIN:
			case SELECTED_ASK_SUBMIT_ON_LOGIN:
			case SELECTED_CONFIRM_PATIENT_REMOVAL:
			case SELECTED_REMOVE_RECENTLY_USED_ICD_CODES:
			case SELECTED_REMOVE_RECENTLY_USED_CPT_CODES:
			case SELECTED_REMOVE_RECENTLY_USED_MOD_CODES:
			case SELECTED_HIDE_CODE_NUMBERS:
			case SELECTED_DONT_SORT_DRILLDOWNS:
			case SELECTED_SKIP_DATE_LOCATION_SCREEN:
			case SELECTED_APPEND_RECENT_ICDS_TO_FOLLOW_UP:
			case SELECTED_SCROLL_TO_PATIENT_AFTER_EDIT:
			case SELECTED_ASK_TO_ADD_CHARGE_ON_NEW_PATIENT:
			case SELECTED_APPEND_RECENT_ICDS:
			case SELECTED_ASK_TO_ADD_IMAGE_ON_NEW_PATIENT:
			case SELECTED_ENABLE_QUICK_PICK:
			case SELECTED_ENABLE_SCREEN_LOCK:
			case SELECTED_KEEP_PATIENT_SEARCH_AFTER_ACTION:
			case SELECTED_DETECT_DUPLICATE_CHARGE:
			case SELECTED_DISABLE_FUTURE_DOS:
			case SELECTED_LOGIN_PASSWORD:
			case USE_PATIENT_LOCATION_NEW_CHARGES:
			case SELECTED_MY_PREV_ICD_ONLY:
			case SHOW_SCHEDULER_ON_LOGIN:
			case USE_SUBSEQUENT_DATE_ON_CLONE:
			case SUBMIT_SCHEDULER_APPROVED_CHARGE_IMMEDIATELY:
			case DISABLE_NO_ICD_WARNING:
			case BLOCK_CHARGES_WITHOUT_CPT:
			case SELECTED_DISABLE_SAVE_CHARGEWITHOUT_ICDCODES:
			case SELECTED_ENABLE_NEW_CHARGE_DOS_EMPTY:
				{
					return true;
				}
			case SELECTED_DEFAULT_DOS:
			case SELECTED_DEFAULT_LOCATION:
			case SELECTED_PRIMARY_CHARGE_SCREEN:
			case SELECTED_AFTER_CHARGE_GO_TO:
			case SELECTED_VIEW_MODE:
			case SELECTED_LAST:
			default:
				return false;
		}	
	}
	
	/**
	 * Every id, SELECTED_LAST included, gives false. getView therefore shows the editable text for
	 * every non-boolean row whose hidden check is false.
	 */
	public final boolean isReadonlyPreference(int fieldId)
	{
		switch(fieldId)
		{
		case SELECTED_LAST:
		default:
			return false;
		}
	}
	
	/**
	 * Adapter over the outer items vector. It reads and changes the screen's selectedPosition,
	 * preferences and fields directly, and each row finds its own position through view tags.
	 */
	public class PreferenceAdapter extends ArrayAdapter
	{
		/**
		 * One watcher and one switch listener serve every row. They find their row through
		 * selectedPosition or the view tag, not through fields of their own.
		 */
		public PreferenceTextWatcher textWatcher = new PreferenceTextWatcher();
		public SwitchCheckedListener checkedListener = new SwitchCheckedListener();
		public LayoutInflater inflater;
		
		/**
		 * Reads the position from the clicked view's tag, records it, and opens the editor for
		 * that row through toggleSelectedItem.
		 */
		public void onItemClicked(View v)
		{
			int position = (Integer) v.getTag();
			selectedPosition = position;
			Integer fieldId = (Integer) items.get(position);
			boolean readonly = isReadonlyPreference(fieldId.intValue());
			View selectedItem = listView.getChildAt(position);
			toggleSelectedItem(selectedItem, position);
		}
		
		public PreferenceAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}
		
		public class PreferenceTextWatcher implements TextWatcher
		{
			public void afterTextChanged(Editable s)
			{
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			/**
			 * Writes the typed text into preferences for the row at selectedPosition, which the
			 * touch handler sets on ACTION_DOWN. Pushing first matters: the reload that follows
			 * would otherwise copy older preferences values over fields changed since the last
			 * push.
			 */
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if (selectedPosition >= 0 && selectedPosition < items.size())
				{
					pushFieldsToPreferences();
					Integer fieldId = (Integer) items.get(selectedPosition);
					ActivityDataUtil.setFieldValue(preferences, fieldId.intValue(), s.toString());
					loadFieldsFromPreferences();
				}
			}
		};
		
		public class SwitchCheckedListener implements CompoundButton.OnCheckedChangeListener
		{

			/**
			 * The switch tag gives the row. The listener pushes the fields, writes the string true
			 * or false, and reloads. fieldChanged then applies the ICD linking rule, and the
			 * redraw updates any linked switch. Example: switching id 27 on also shows id 20 on
			 * after the redraw.
			 */
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				Integer position = (Integer) ((Switch)buttonView).getTag();
				selectedPosition = position;
				Integer fieldId = (Integer) items.get(selectedPosition);
				
				pushFieldsToPreferences();
				ActivityDataUtil.setFieldValue(preferences, fieldId.intValue(), isChecked == true ? "true" : "false");
				loadFieldsFromPreferences();
				fieldChanged(fieldId);
				refreshListView();
			}
		}
		
		/**
		 * Follows items: 36 rows on tablets and 35 otherwise.
		 */
		public int getCount() 
		{
			return items.size();
		}
	
		public Object getItem(int position) 
		{
			return items.get(position);
		}
	
		/**
		 * The position doubles as the id, which stays stable because items is only rebuilt in
		 * onCreate.
		 */
		public long getItemId(int position) 
		{
			return position;
		}
	
		public int getItemViewType(int position) 
		{
			return 1;
		}
	
			
		/**
		 * Inflates a new row on every call and ignores convertView, so listeners are attached to a
		 * fresh view each time and no state from an earlier row carries over.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = inflater.inflate(R.layout.patient_details_item, null);
			TextView cellLeftView = (TextView) view.findViewById(R.id.cellLeftView);
			EditText cellRightView = (EditText) view.findViewById(R.id.cellRightView);
			TextView cellRightViewReadonly = (TextView) view.findViewById(R.id.cellRightViewReadonly);
			Switch cellRightSwitchButton = (Switch) view.findViewById(R.id.cellRightSwitchButton);
			SegmentedRadioGroup segmentedRightView = (SegmentedRadioGroup) view.findViewById(R.id.segmentedRightView);
			Button buttonRightView = (Button) view.findViewById(R.id.buttonRightView);
			cellLeftView.setSingleLine();
			cellRightView.setSingleLine();
			
			// Records the row on touch-down so the text watcher writes into the right preference.
			// Returning false leaves normal touch handling, including the click, in place.
			cellRightView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN)
					{
						int position = (Integer)v.getTag();
						selectedPosition = position;
					}
					
					return false;
				}
			});
			
			cellRightView.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) 
				{
					onItemClicked(v);
				}
			});
			
			// Moves the cursor to the end of the text when the field gains focus.
			cellRightView.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				public void onFocusChange(View v, boolean hasFocus)
				{
					int position = (Integer)v.getTag();
					Integer fieldValue = (Integer) items.get(position);
					
					if (hasFocus == true)
					{
						EditText editText = (EditText)v;
						editText.setSelection(editText.getText().length());
					}
				}
			});

			// Maps the position to its id; every choice below for this row is keyed by that id.
			Integer fieldId = (Integer) items.get(position);
			boolean readonly = isReadonlyPreference(fieldId.intValue());
			boolean booleanPref = isBooleanPreference(fieldId.intValue());
			cellLeftView.setText(getPreferenceLabel(fieldId.intValue()));
			
			int editTextVisibility = View.VISIBLE;
			int readonlyVisibility = View.VISIBLE;
			int switchButtonVisibility = View.VISIBLE;
			int segmentedViewVisibility = View.VISIBLE;
			int buttonVisibility = View.INVISIBLE;
			
			// Not focusable, so a tap reaches the click listeners that open the editor instead of
			// starting to type.
			cellRightView.setFocusable(false);
			// The position tags are how the touch, click, focus and switch listeners find their
			// row.
			cellRightView.setTag(new Integer(position));
			cellRightSwitchButton.setTag(new Integer(position));
			
			boolean fieldHidden = isFieldHidden(fieldId.intValue(), visibleInfos);
			
			// Boolean rows show only the switch. Other rows show the edit text when the hidden
			// check is false and the row is not read-only, and the read-only text otherwise. The
			// segmented group and the button stay invisible in both cases.
			if (booleanPref == true)
			{
				editTextVisibility = View.INVISIBLE;
				readonlyVisibility = View.INVISIBLE;
				switchButtonVisibility = View.VISIBLE;
				segmentedViewVisibility = View.INVISIBLE;
				buttonVisibility = View.INVISIBLE;
			}
			else
			{
				editTextVisibility = fieldHidden == false && !readonly ? View.VISIBLE : View.INVISIBLE;
				readonlyVisibility = fieldHidden == false && !readonly ? View.INVISIBLE : View.VISIBLE;
				switchButtonVisibility = View.INVISIBLE;
				segmentedViewVisibility = View.INVISIBLE;
				buttonVisibility = View.INVISIBLE;
			}
			
			cellRightView.setVisibility(editTextVisibility);
			cellRightViewReadonly.setVisibility(readonlyVisibility);
			cellRightSwitchButton.setVisibility(switchButtonVisibility);
			segmentedRightView.setVisibility(segmentedViewVisibility);
			buttonRightView.setVisibility(buttonVisibility);
			
			// The checked state is set before the listener is attached, so binding a row does not
			// fire onCheckedChanged and write the value back. The switch is enabled only when
			// isFieldHidden returns false.
			if (booleanPref == true)
			{
				boolean isChecked = false;
				// Only the exact string true counts as checked; any other value, including null,
				// leaves the switch off.
				String text = (String)ActivityDataUtil.getFieldValue(preferences, fieldId.intValue());
				if (StringUtil.isSame("true", text) == true)
					isChecked = true;
				cellRightSwitchButton.setChecked(isChecked);
				cellRightSwitchButton.setOnCheckedChangeListener(checkedListener);
				cellRightSwitchButton.setEnabled(fieldHidden == false);
			}
			else
			{
				// The watcher is removed while setText runs so that filling the row does not count
				// as a user edit, and it is added back afterwards.
				cellRightView.removeTextChangedListener(textWatcher);
			
				String text = (String)ActivityDataUtil.getFieldValue(preferences, fieldId.intValue());
				cellRightView.setText(text);
				text = (String)ActivityDataUtil.getFieldValue(preferences, fieldId.intValue());
				cellRightViewReadonly.setText(text);
				
				cellRightView.addTextChangedListener(textWatcher);
			}
			
			// Adds a click handler to the whole row when the read-only text is invisible, that is
			// for boolean rows and editable text rows.
			if(cellRightViewReadonly.getVisibility() == View.INVISIBLE)
			{
				view.setOnClickListener(new EditTextClickListener(cellRightView));
			}
		
			return view;
		}
	
		public int getViewTypeCount() 
		{
			return super.getViewTypeCount();
		}
	
		public boolean hasStableIds() 
		{
			return true;
		}
	
		/**
		 * Empty exactly when items holds no ids, before onCreate fills it.
		 */
		public boolean isEmpty() 
		{
			return items.size() == 0;
		}
	
		public boolean areAllItemsEnabled() 
		{
			return true;
		}
	
		public boolean isEnabled(int position) 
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
		
		/**
		 * Row-wide click handler: clears focus through the screen, opens the editor for the row
		 * tagged on the edit text, then gives focus to the clicked row.
		 */
		public class EditTextClickListener implements View.OnClickListener
		{
			public EditText editText = null; 
			
			public EditTextClickListener(EditText field)
			{
				super();
				this.editText = field;
			}
			
			@Override
			public void onClick(View v)
			{
				clearFocus();
				onItemClicked(editText);
				v.requestFocus();
			}
		}
		
	}
}
