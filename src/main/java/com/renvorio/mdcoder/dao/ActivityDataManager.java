/*
 * Holds the working state that the app's screens pass to one another, mostly in static fields that
 * one screen sets and a later screen reads through plain getter and setter pairs. It also defines
 * the integer codes that pair a screen request with its possible results, and a few instance
 * fields that each ActivityDataManager object keeps for itself. No call order is enforced: a read
 * before any write returns the field's starting value, which is null, false, 0, or one of the
 * empty containers created here. Only setSelectedPatient and setPatientToFocus do more than
 * assign.
 */
package com.renvorio.mdcoder.dao;

import android.app.Activity;

import com.renvorio.mdcoder.dao.model.CasePicklist;
import com.renvorio.mdcoder.dao.model.LocationDateVO;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Recipient;
import com.renvorio.mdcoder.dao.model.VisitPicklist;
import com.renvorio.mdcoder.ui.screen.PreferencesVO;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.FollowUpAppointment;
import com.zentedor.mdcoder.dao.model.FollowUpDischarge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static fields are shared by every caller in the process, whereas visitChoices, caseChoices,
 * caseTypes and workingTriggers belong to one instance, so two ActivityDataManager objects see the
 * same static values but separate choice lists and trigger vectors.
 */
public class ActivityDataManager {
    
    /**
     * In this comma list the initializer binds only to selectedValue, so selectedValue starts as
     * an empty string while editDesc, editNumber, selectedLocation, selectedNote and the other
     * strings start as null.
     */
    public static String editDesc, editNumber, selectedLocation, selectedNote, selectedValue = "", selectedDischargeCode, selectedPosCode, selectedRoom, selectedCaseType;
    public static String genericString;
    /**
     * Hashtable throws NullPointerException on a null key or value, so anything stored here needs
     * both to be non-null; setStorage can replace this table with another one, or with null.
     */
    public static Hashtable storage = new Hashtable();
    /**
     * These three vectors exist from class load, so their getters return an empty vector rather
     * than null until a setter puts something else, possibly null, in place.
     */
    public static MDTVector listOfValues = new MDTVector(), listOfServiceDates = new MDTVector(), listOfCharges = new MDTVector();
    /**
     * Typed as Object so any screen can hand over any kind of value; the reader has to know the
     * concrete type and cast it.
     */
    public static Object selectedObject = null;
    /**
     * Null until setLevels runs; the setter keeps the caller's array itself, so later writes to
     * that array show up here too.
     */
    public static boolean[] levels;
    /**
     * These four patient slots are independent: setting one never changes the others, and only
     * selectedPatient and patientToFocus have setters with side effects.
     */
    public static Patient selectedPatient, selectedDuplicatePatient, workingPatient, patientToFocus;
    public static Case selectedCase, workingCase;
    public static Visit selectedVisit, workingVisit;
    public static Charge workingCharge, workingEditCharge;
    /**
     * Instance fields, null until their setters run on the same object; the static methods of this
     * class cannot read them.
     */
    public VisitPicklist[] visitChoices;
    public CasePicklist[] caseChoices;
    public BigVector caseTypes;
    public static MDTVector newCharges;
    /**
     * Both default to 0, so a read before any set cannot be told apart from an explicit 0.
     */
    public static int selectedPosition, operatingMethod;
    public static BigVector duplicatePatientList, patientObjectsToDischarge, limitedPosCodes;
    /**
     * selectedProcedureDateTo and selectedProcedureToDate are two separate fields with their own
     * accessors; writing one leaves the other unchanged.
     */
    public static Date selectedProcedureDate, selectedProcedureDateTo, selectedProcedureToDate;
    public static MDTVector contacts;
    public static Vector udfFields;
    public static User workingUser;
    public static Recipient selectedRecipient;
    
    public static PreferencesVO preferencesVO;
    public static LocationDateVO locationDateVO;
    /**
     * Starts true, unlike the other flags here, so the CPT selection flag reads as on until
     * something sets it false.
     */
    public static boolean showCptSelection = true;
    public static boolean showingLoginScreen = false;

    public static boolean askToAddChargeAfterNewPatient;
    public static boolean askToAddImageAfterNewPatient;

    public static boolean editCaseVisitBtnClicked;
    public static boolean editVisitBtnClicked;
    public static boolean patientJustAdded;

    public static FollowUpDischarge workingFollowUpDischarge;
    public static FollowUpAppointment workingFollowUpAppointment;
    public static Activity sourceScreen;

    public static boolean dontDropNow;
    /**
     * Set to false explicitly, which matches the default a static boolean would have anyway.
     */
    public static boolean wasModified = false;
    public static MDTVector measureObjects;
    /**
     * Each instance starts with its own empty vector, so getWorkingTriggers returns non-null
     * unless setWorkingTriggers is given null.
     */
    public MDTVector workingTriggers = new MDTVector();
    
 	/**
 	 * Codes in this block are not in numeric order and are mixed with the result codes in the next
 	 * block, so check a new value against every constant in the class before you use it; for
 	 * example EDIT_TEXT uses 2 and its results use 3 and 4.
 	 */
 	public static final int REQUEST_CODE_EDIT_TEXT = 2,
	REQUEST_CODE_EDIT_PATIENT = 5,
	REQUEST_CODE_PICKLIST_SELECT = 9,
	REQUEST_CODE_VIEW_PATIENTS = 8,
	REQUEST_CODE_EDIT_VISIT = 12,
	REQUEST_CODE_EDIT_CASE = 15,
	REQUEST_CODE_EDIT_CHARGE = 18,
	REQUEST_CODE_APPEND_ICD = 24,
	REQUEST_CODE_MODIFY_CPT_FAV = 27,
	REQUEST_CODE_MODIFY_CPT_SEARCH = 30,
	REQUEST_CODE_MODIFY_CPT_DRILLDOWN = 33,
	REQUEST_CODE_MODIFY_EM_DRILLDOWN = 36,
	REQUEST_CODE_EDIT_CASE_VISIT_CHARGE_ENTRY = 42,
	REQUEST_CODE_EDIT_VISIT_CHARGE_ENTRY = 43,
	REQUEST_CODE_CHARGE_DATE = 39,
	REQUEST_CODE_CHARGE_GROUP = 45,
	REQUEST_CODE_EDIT_PREFERENCES = 48,
	REQUEST_CODE_VIEW_HISTORICAL_CODES = 232,
	REQUEST_CODE_EDIT_CODE = 54, 
	REQUEST_CODE_DRILLDOWN_PQRI = 87,
	REQUEST_CODE_DRILLDOWN_MOD = 57,
	REQUEST_CODE_DRILLDOWN_FAV_MODIFIER = 123,
	REQUEST_CODE_DRILLDOWN_SEARCH_CPT = 60,
	REQUEST_CODE_DRILLDOWN_FAV_CPT = 63,
	REQUEST_CODE_DRILLDOWN_FAV_ICD = 66,
	REQUEST_CODE_DRILLDOWN_SEARCH_ICD = 69,
	REQUEST_CODE_DRILLDOWN_CODES = 72,
	REQUEST_CODE_DRILLDOWN_BUNDLE = 75,
	REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER = 21,
	REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY = 78,
	REQUEST_CODE_EDIT_CHANGE_LOCATION = 81,
	REQUEST_CODE_EDIT_CHANGE_INDICATORS = 120,
	REQUEST_CODE_HISTORICAL_CHARGES = 84,
	REQUEST_CODE_QUICK_HISTORICAL_CHARGES = 117,
	REQUEST_CODE_DUPLICATE_PATIENT = 93,
	REQUEST_CODE_DISCHARGE_PATIENT = 108,
	REQUEST_CODE_EDIT_SETUP = 111,
	REQUEST_CODE_SWAP_CODES = 114,
	REQUEST_CODE_FILTER_SORT = 90,
	REQUEST_CODE_PICKLIST_MULTI_SELECT = 96,
	REQUEST_CODE_CUSTOMIZE_LIST = 99,
	REQUEST_CODE_TELL_A_FRIEND = 102,
	REQUEST_CODE_TUTORIAL = 140,
	REQUEST_CODE_PICKLIST_QUICK_DATES = 137,
	REQUEST_CODE_BUNDLE_CODES = 143,
	REQUEST_REG_WIZARD_STEP_1 = 146,
	REQUEST_REG_WIZARD_STEP_2 = 149,
	REQUEST_REG_WIZARD_STEP_3 = 152,
	REQUEST_REG_WIZARD_STEP_4 = 155,
	REQUEST_CODE_INBOX = 161,
	REQUEST_CODE_INBOX_NEW_MESSAGE = 167,
	REQUEST_CODE_INBOX_CONVERSATION_DETAIL = 164,
	REQUEST_CODE_CAMERA = 170,
	REQUEST_CODE_SKIP_SCREEN = 173,
	REQUEST_CODE_AUDIO = 177,
	REQUEST_CODE_SHOW_PROFILE = 180,
	REQUEST_CODE_INVITE_FRIEND = 183,
	REQUEST_CODE_FRIEND_REQUESTS = 186,
	REQUEST_CODE_CONTACTS = 189,
	REQUEST_CODE_GROUPS = 192,
	REQUEST_CODE_ADD_GROUP = 195,
	REQUEST_CODE_GROUP = 198,
	REQUEST_CODE_EDIT_GROUP = 201,
	REQUEST_CODE_SHOW_IMAGE_GALLERY = 207,
	REQUEST_CODE_SHOW_CONTACTS_ADDRESSBOOK = 208,
	REQUEST_CODE_SHOW_LOGIN_SCREEN = 209,
	REQUEST_CODE_MSG_CONTACTS = 210,
	REQUEST_CODE_DOCUMENT_CODE = 213,
	REQUEST_CODE_SHERPA_SEARCH_CODES=216,
	REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES=219,
	REQUEST_CODE_FOLLOWUP_DISCHARGE = 229,
	REQUEST_CODE_DIALYSIS_VISITS = 226,
	REQUEST_CODE_FOLLOWUP_APPOINTMENT=247,
	REQUEST_CODE_FOLLOWUP_REQUESTS=244,
	REQUEST_CODE_NEW_CHARGES_SUMMARY=253,
	REQUEST_CODE_CHARGE_TYPE=130,
	REQUEST_CODE_DISCHARGE_SCREEN=133,
	REQUEST_CODE_PICKLIST_PROVIDER_MULTI_SELECT = 243,
	REQUEST_CODE_PICKLIST_LOCATION_MULTI_SELECT = 238,
	REQUEST_CODE_LOCK_SCREEN = 239,
	REQUEST_CODE_PICKLIST_SELECT_VISIT = 275,
	REQUEST_CODE_SHERPA_SEARCH_CODES_DONE=217,
	REQUEST_CODE_CONFERENCE=276,
	REQUEST_CODE_IMAGE_PREVIEW=235,
	REQUEST_DOCUMENT_EDIT=263,
	REQUEST_CODE_SCHEDULE_CONFERENCE = 277,
	REQUEST_CODE_PICKLIST_SELECT_PATIENT_TEAMS = 271,
	REQUEST_CODE_PICKLIST_TEAMS_MULTI_SELECT = 272,
	REQUEST_CODE_EDIT_PATIENT_FOR_PCP = 259,
	REQUEST_CODE_SCAN_BARCODE = 250;

	/**
	 * Declared on its own, but it draws from the same number space as the other request codes; its
	 * results are 261 and 262 in the block below.
	 */
	public static final int REQUEST_CODE_EDIT_DIALYSIS_VISIT = 260;

	/**
	 * Many results sit just above their request code, for example REQUEST_CODE_EDIT_PATIENT 5 with
	 * cancel 6 and ok 7, but others do not (RESULT_CODE_EDIT_PATIENT_QUICK is 129). Some names in
	 * this block start with REQUEST_, so read the value rather than rely on which block a constant
	 * is in.
	 */
	public static final int REQUEST_CODE_CHARGE_TYPE_CANCEL = 131, 
	REQUEST_CODE_CHARGE_TYPE_OK = 132, 
	RESULT_CODE_DISCHARGE_SCREEN_CANCEL=135,
	RESULT_CODE_DISCHARGE_SCREEN_OK=136,
	RESULT_CODE_DUPLICATE_PATIENT_BACK = 95, 
	RESULT_CODE_DUPLICATE_PATIENT_DONE = 94,
	RESULT_CODE_DISCHARGE_PATIENT_CANCEL = 110, 
	RESULT_CODE_DISCHARGE_PATIENT_DONE = 109, 
	RESULT_CODE_EDIT_TEXT_CANCEL = 3, 
	RESULT_CODE_EDIT_TEXT_OK = 4, 
	RESULT_CODE_EDIT_PATIENT_CANCEL = 6, 
	RESULT_CODE_EDIT_PATIENT_OK = 7,
	RESULT_CODE_EDIT_PATIENT_QUICK = 129,
	RESULT_CODE_PICKLIST_SELECT_CANCEL = 10,
	RESULT_CODE_PICKLIST_SELECT_STOP = 128,
	RESULT_CODE_PICKLIST_SELECT_OK = 11,
	RESULT_CODE_EDIT_VISIT_CANCEL = 13,
	RESULT_CODE_EDIT_VISIT_OK = 14,
	RESULT_CODE_EDIT_CASE_CANCEL = 16,
	RESULT_CODE_EDIT_CASE_OK = 17,
	RESULT_CODE_EDIT_CHARGE_CANCEL = 19,
	RESULT_CODE_EDIT_CHARGE_OK = 20,
	RESULT_CODE_APPEND_ICD_CANCEL = 25,
	RESULT_CODE_APPEND_ICD_OK = 26,
	RESULT_CODE_MODIFY_CPT_FAV_CANCEL = 28,
	RESULT_CODE_MODIFY_CPT_FAV_OK = 29,
	RESULT_CODE_MODIFY_CPT_SEARCH_CANCEL = 31,
	RESULT_CODE_MODIFY_CPT_SEARCH_OK = 32,
	RESULT_CODE_MODIFY_CPT_DRILLDOWN_CANCEL = 34,
	RESULT_CODE_MODIFY_CPT_DRILLDOWN_OK = 35,
	RESULT_CODE_MODIFY_EM_DRILLDOWN_CANCEL = 37,
	RESULT_CODE_MODIFY_EM_DRILLDOWN_OK = 38,
	RESULT_CODE_CHARGE_DATE_CANCEL = 40,
	RESULT_CODE_CHARGE_DATE_OK = 41,
	RESULT_CODE_CHARGE_GROUP_CANCEL = 46,
	RESULT_CODE_CHARGE_GROUP_OK = 47,
	RESULT_CODE_EDIT_PREFERENCES_RESET_SELECTIVE = 49,
	RESULT_CODE_EDIT_PREFERENCES_LOGIN_CHANGED = 50, 
	RESULT_CODE_EDIT_PREFERENCES_OK = 51,
	RESULT_CODE_VIEW_PATIENTS_EXIT = 53,
	RESULT_CODE_VIEW_HISTORICAL_CODES_DONE = 233,
	RESULT_CODE_VIEW_HISTORICAL_CODES_BACK = 234,
	RESULT_CODE_EDIT_CODE_DONE = 55,
	RESULT_CODE_EDIT_CODE_CANCEL = 56,
	RESULT_CODE_DRILLDOWN_MOD_DONE = 58,
	RESULT_CODE_DRILLDOWN_MOD_BACK = 59,
	RESULT_CODE_DRILLDOWN_FAV_MODIFIER_DONE = 124,
	RESULT_CODE_DRILLDOWN_FAV_MODIFIER_BACK = 125,
	RESULT_CODE_FOLLOW_UP_CHARGES_DONE = 126,
	RESULT_CODE_FOLLOW_UP_CHARGES_BACK = 127,
	RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE = 61,
	RESULT_CODE_DRILLDOWN_SEARCH_CPT_BACK = 62,
	RESULT_CODE_DRILLDOWN_FAV_CPT_DONE = 64,
	RESULT_CODE_DRILLDOWN_FAV_CPT_BACK = 65,
	RESULT_CODE_DRILLDOWN_FAV_ICD_DONE = 67,
	RESULT_CODE_DRILLDOWN_FAV_ICD_BACK = 68,
	RESULT_CODE_DRILLDOWN_SEARCH_ICD_DONE = 70,
	RESULT_CODE_DRILLDOWN_SEARCH_ICD_BACK = 71,
	RESULT_CODE_DRILLDOWN_CODES_DONE = 73,
	RESULT_CODE_DRILLDOWN_CODES_BACK = 74,
	RESULT_CODE_DRILLDOWN_BUNDLE_DONE = 76,
	RESULT_CODE_DRILLDOWN_BUNDLE_BACK = 77,
	RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_CANCEL = 22,
	RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_OK = 23,	
	RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE = 79,
	RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_BACK = 80,
	RESULT_CODE_EDIT_CHANGE_LOCATION_DONE = 82,
	RESULT_CODE_EDIT_CHANGE_LOCATION_BACK = 83,
	RESULT_CODE_EDIT_CHANGE_INDICATORS_DONE = 121, 
	RESULT_CODE_EDIT_CHANGE_INDICATORS_BACK = 122,
	RESULT_CODE_HISTORICAL_CHARGES_DONE = 85,
	RESULT_CODE_HISTORICAL_CHARGES_BACK = 86,
	RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE = 118,
	RESULT_CODE_QUICK_HISTORICAL_CHARGES_BACK = 119, 
	RESULT_CODE_DRILLDOWN_PQRI_DONE = 88,
	RESULT_CODE_DRILLDOWN_PQRI_BACK = 89,
	RESULT_CODE_FILTER_SORT_DONE_SORT = 91,
	RESULT_CODE_FILTER_SORT_DONE_FILTER = 113,
	RESULT_CODE_FILTER_SORT_BACK = 92,
	RESULT_CODE_PICKLIST_MULTI_SELECT_DONE = 97,
	RESULT_CODE_PICKLIST_MULTI_SELECT_BACK = 98,
	RESULT_CODE_EDIT_SETUP = 112,
	RESULT_CODE_CUSTOMIZE_LIST_OK=100,
	RESULT_CODE_CUSTOMIZE_LIST_CANCEL=101,
	RESULT_CODE_SWAP_CODES_DONE=115,
	RESULT_CODE_SWAP_CODES_BACK=116, 
	RESULT_CODE_TELL_A_FRIEND_DONE = 103,
	RESULT_CODE_TELL_A_FRIEND_BACK = 104,
	RESULT_CODE_TUTORIAL_DONE = 141,
	RESULT_CODETUTORIALS_BACK=142,
	RESULT_CODE_BUNDLE_CODES_DONE=144,
	RESULT_CODE_BUNDLE_CODES_BACK=145,
	RESULT_REG_WIZARD_STEP_1_DONE = 147,
	RESULT_REG_WIZARD_STEP_1_BACK = 148,
	RESULT_REG_WIZARD_STEP_2_DONE = 150,
	RESULT_REG_WIZARD_STEP_2_BACK = 151,
	RESULT_REG_WIZARD_STEP_3_DONE = 153,
	RESULT_REG_WIZARD_STEP_3_BACK = 154,
	RESULT_REG_WIZARD_STEP_4_DONE = 156,
	RESULT_REG_WIZARD_STEP_4_BACK = 157,
	RESULT_CODE_INBOX_DONE = 162, 
	RESULT_CODE_INBOX_BACK = 163,
	RESULT_CODE_INBOX_CONVERSATION_DTAIL_DONE = 165,
	RESULT_CODE_INBOX_CONVERSATION_DETAIL_BACK = 166,
	RESULT_CODE_INBOX_NEW_MESSAGE_DONE = 168,
	RESULT_CODE_INBOX_NEW_MESSAGE_BACK = 169,
	RESULT_CODE_CAMERA_DONE = 171,
	RESULT_CODE_CAMERA_BACK = 172,
	RESULT_CODE_SKIP_SCREEN_CANCEL = 174,
	RESULT_CODE_SKIP_SCREEN_OK = 175,
	RESULT_CODE_AUDIO_DONE = 178,
	RESULT_CODE_AUDIO_BACK = 179,
	RESULT_CODE_EDIT_PROFILE_OK = 181,
	RESULT_CODE_EDIT_PROFILE_CANCEL = 182,
	RESULT_CODE_INVITE_FRIEND_DONE = 184,
	RESULT_CODE_INVITE_FRIEND_BACK = 185,
	RESULT_CODE_FRIEND_REQUESTS_DONE = 187,
	RESULT_CODE_FRIEND_REQUESTS_BACK = 188,
	RESULT_CODE_CONTACTS_DONE = 190,
	RESULT_CODE_CONTACTS_BACK = 191,
	RESULT_CODE_GROUPS_DONE = 193,
	RESULT_CODE_GROUPS_BACK = 194,
	RESULT_CODE_GROUP_ADD_DONE = 196,
	RESULT_CODE_GROUP_ADD_BACK = 197,
	RESULT_CODE_GROUP_DONE = 199,
	RESULT_CODE_GROUP_BACK = 200,
	RESULT_CODE_GROUP_EDIT_DONE = 202,
	RESULT_CODE_GROUP_EDIT_BACK = 203,
	RESULT_CODE_MSG_CONTACTS_DONE = 211, 
	RESULT_CODE_MSG_CONTACTS_BACK = 212,
	RESULT_CODE_DOCUMENT_CODE_DONE=214,
	RESULT_CODE_DOCUMENT_CODE_BACK=215,
	REQUEST_CODE_SHERPA_SEARCH_CODES_BACK=218,
	REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES_DONE=220, 
	REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES_BACK=221,
	RESULT_CODE_DRILLDOWN_FAV_CPT_IGNORE = 222,
	RESULT_CODE_DRILLDOWN_FAV_ICD_IGNORE = 223,
	RESULT_CODE_FORGOT_PASSWORD=224,
	RESULT_CODE_CHANGE_PASSWORD=225,
	RESULT_CODE_DIALYSIS_VISITS_CLOSE = 227,
	RESULT_CODE_DIALYSIS_VISITS_CANCEL = 228,
	RESULT_CODE_FOLLOWUP_DISCHARGE_DONE = 230,
	RESULT_CODE_FOLLOWUP_DISCHARGE_BACK = 231,
	RESULT_CODE_FOLLOWUP_APPOINTMENT_DONE = 249,
	RESULT_CODE_FOLLOWUP_APPOINTMENT_BACK = 248,
	RESULT_CODE_FOLLOWUP_REQUESTS_CLOSE = 245,
	RESULT_CODE_FOLLOWUP_REQUESTS_CANCEL = 246,
	RESULT_CODE_NEW_CHARGES_SUMMARY_OK = 255,
	RESULT_CODE_NEW_CHARGES_SUMMARY_CANCEL = 254,
	RESULT_CODE_DISCHARGE_SCREEN_OK_2 = 252,
	RESULT_CODE_PICKLIST_QUICK_DATES_DONE = 138,
	RESULT_CODE_PICKLIST_QUICK_DATES_BACK = 139,
	RESULT_CODE_SCAN_BARCODE_OK=251,
	RESULT_CODE_LOCK_SCREEN_DONE = 240,
	RESULT_CODE_LOCK_SCREEN_CANCEL = 241,
	REQUEST_CODE_VIDEO_OVERVIEW = 242,
	RESULT_CODE_IMAGE_PREVIEW_DONE = 236,
	RESULT_CODE_IMAGE_PREVIEW_CANCEL = 237,
	RESULT_CODE_IMAGE_PREVIEW_RETAKE = 256,
	RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY = 257, 
	RESULT_CODE_EDIT_PATIENT_OK_NO_ALERT = 258,
	RESULT_CODE_EDIT_DIALYSIS_VISIT_CANCEL = 261,
	RESULT_CODE_EDIT_DIALYSIS_VISIT_OK = 262,
	RESULT_DOCUMENT_EDIT_CANCEL = 264,
	RESULT_DOCUMENT_EDIT_OK = 266,
	RESULT_DOCUMENT_EDIT_HANDOFF_CANCEL = 265,
	RESULT_DOCUMENT_EDIT_HANDOFF_OK = 267, 
	RESULT_CODE_EDIT_PATIENT_NO_SCROLL_OK = 274,
	RESULT_CODE_SHOW_PATIENT_LIST = 273, 
	RESULT_CODE_SCHEDULE_CONFERENCE_CANCEL = 278,
	RESULT_CODE_SCHEDULE_CONFERENCE_OK     = 279;


	/**
	 * 176 falls between RESULT_CODE_SKIP_SCREEN_OK at 175 and REQUEST_CODE_AUDIO at 177, so it
	 * shares the number range with the codes above.
	 */
	public static final int COMMON_PERMISSION_REQUEST_CODE = 176;


	/**
	 * Returns this instance's array itself, not a copy, or null if setVisitChoices has not run on
	 * this object.
	 */
	public VisitPicklist[] getVisitChoices(){
		return visitChoices;
	}
 	
 	/**
 	 * Same contract as getVisitChoices: the stored array or null, and never a value set on another
 	 * instance.
 	 */
 	public CasePicklist[] getCaseChoices(){
		return caseChoices;
	}
 	
 	public BigVector getCaseTypes(){
		return caseTypes;
	}
 		
	/**
	 * Keeps the caller's array reference, so later edits to the array through either reference are
	 * visible to both.
	 */
	public void setVisitChoices(VisitPicklist[] visitArray){
 		this.visitChoices = visitArray;
 	}
 	
 	public void setCaseChoices(CasePicklist[] caseArray){
 		this.caseChoices = caseArray;
 	}
 	
 	/**
 	 * Stores the reference as given, including null.
 	 */
 	public void setCaseTypes(BigVector caseTypes){
 		this.caseTypes = caseTypes;
 	}
 	
 	/**
 	 * Static, unlike the working triggers below, so every caller shares one measure list, which is
 	 * null until set.
 	 */
 	public static MDTVector getMeasureObjects() {
		return measureObjects;
	}
	
	public static void setMeasureObjects(MDTVector measureObjects) {
		ActivityDataManager.measureObjects = measureObjects;
	}
	
	/**
	 * Returns the per-instance vector, which is created empty at construction and replaced only by
	 * setWorkingTriggers.
	 */
	public MDTVector getWorkingTriggers() {
		return workingTriggers;
	}
	
	public void setWorkingTriggers(MDTVector workingTriggers) {
		this.workingTriggers = workingTriggers;
	}
	
	/**
	 * Returns the Activity reference stored by setSourceScreen, or null if none has been stored.
	 */
	public static Activity getSourceScreen() {
		return sourceScreen;
	}
	
	public static void setSourceScreen(Activity sourceScreen) {
		ActivityDataManager.sourceScreen = sourceScreen;
	}
	
	public static FollowUpDischarge getWorkingFollowUpDischarge() {
		return workingFollowUpDischarge;
	}
	
	/**
	 * Plain flag read; false until setDontDropNow(true).
	 */
	public static boolean isDontDropNow() {
		return dontDropNow;
	}

	public static void setDontDropNow(boolean dontDropNow) {
		ActivityDataManager.dontDropNow = dontDropNow;
	}

	public static void setWorkingFollowUpDischarge(FollowUpDischarge workingFollowUpDischarge) {
		ActivityDataManager.workingFollowUpDischarge = workingFollowUpDischarge;
	}

	public static FollowUpAppointment getWorkingFollowUpAppointment() {
		return workingFollowUpAppointment;
	}

	public static void setWorkingFollowUpAppointment(FollowUpAppointment workingFollowUpAppointment) {
		ActivityDataManager.workingFollowUpAppointment = workingFollowUpAppointment;
	}
	
	/**
	 * False until set, because the field has no initializer.
	 */
	public static boolean isAskToAddChargeAfterNewPatient() {
		return askToAddChargeAfterNewPatient;
	}
	public static void setAskToAddChargeAfterNewPatient(boolean askToAddChargeAfterNewPatient) {
		ActivityDataManager.askToAddChargeAfterNewPatient = askToAddChargeAfterNewPatient;
	}
	
	/**
	 * Same default as the charge prompt flag: false until set.
	 */
	public static boolean isAskToAddImageAfterNewPatient() {
		return askToAddImageAfterNewPatient;
	}
	public static void setAskToAddImageAfterNewPatient(boolean askToAddImageAfterNewPatient) {
		ActivityDataManager.askToAddImageAfterNewPatient = askToAddImageAfterNewPatient;
	}

	/**
	 * Null until setContacts runs; no empty vector is pre-created for contacts.
	 */
	public static MDTVector getContacts() {
		return contacts;
	}

	public static void setContacts(MDTVector contacts) {
		ActivityDataManager.contacts = contacts;
	}

	/**
	 * Returns whatever PreferencesVO was last stored, or null.
	 */
	public static PreferencesVO getPreferencesVO() {
		return preferencesVO;
	}
	
	public static void setPreferencesVO(PreferencesVO prefVO) {
		ActivityDataManager.preferencesVO = prefVO;
	}
	
	/**
	 * Null until set; this class never builds a LocationDateVO itself.
	 */
	public static LocationDateVO getLocationDateVO() {
		return locationDateVO;
	}

	public static void setLocationDateVO(LocationDateVO locationDateVO) {
		ActivityDataManager.locationDateVO = locationDateVO;
	}

	/**
	 * Raw Vector type, so callers cast each element they take out.
	 */
	public static Vector getUdfFields() {
		return udfFields;
	}

	public static void setUdfFields(Vector udfFields) {
		ActivityDataManager.udfFields = udfFields;
	}


	/**
	 * Returns 0 both before any set and after setSelectedPosition(0).
	 */
	public static int getSelectedPosition(){
		return selectedPosition;
	}

	public static void setSelectedPosition(int i){
		selectedPosition = i;
	}

	/**
	 * Null until setEditDesc runs.
	 */
	public static String getEditDesc(){
		return editDesc;
	}

	public static void setEditDesc(String str){
		editDesc = str;
	}

	/**
	 * The working and selected case are separate fields; setting one does not change the other.
	 */
	public static Case getWorkingCase() {
		return workingCase;
	}

	public static void setWorkingCase(Case workingCase) {
		ActivityDataManager.workingCase = workingCase;
	}

	/**
	 * Same split as for cases: workingVisit is independent of selectedVisit.
	 */
	public static Visit getWorkingVisit() {
		return workingVisit;
	}

	public static void setWorkingVisit(Visit workingVisit) {
		ActivityDataManager.workingVisit = workingVisit;
	}

	/**
	 * Stored as a String, so any numeric meaning is for the caller to parse.
	 */
	public static String getEditNumber(){
		return editNumber;
	}

	public static void setEditNumber(String str){
		editNumber = str;
	}

	public static Case getSelectedCase() {
		return selectedCase;
	}

	public static void setSelectedCase(Case selectedCase) {
		ActivityDataManager.selectedCase = selectedCase;
	}

	public static Visit getSelectedVisit() {
		return selectedVisit;
	}

	public static void setSelectedVisit(Visit selectedVisit) {
		ActivityDataManager.selectedVisit = selectedVisit;
	}

	/**
	 * Returns "" before any set, because of the initializer; after setSelectedValue(null) it
	 * returns null.
	 */
	public static String getSelectedValue(){
		return selectedValue;
	}

	/**
	 * Accepts null, which replaces the starting empty string.
	 */
	public static void setSelectedValue(String str) {
		selectedValue = str;
	}

	public static String getSelectedDischargeCode(){
		return selectedDischargeCode;
	}

	public static void setSelectedDischargeCode(String str) {
		selectedDischargeCode = str;
	}

	public static String getGenericString(){
		return genericString;
	}

	public static void setGenericString(String str) {
		genericString = str;
	}

	/**
	 * workingCharge and workingEditCharge are two independent slots.
	 */
	public static Charge getWorkingCharge() {
		return workingCharge;
	}

	public static void setWorkingCharge(Charge workingCharge) {
		ActivityDataManager.workingCharge = workingCharge;
	}

	/**
	 * Not linked to selectedPatient; each has its own setter.
	 */
	public static Patient getWorkingPatient() {
		return workingPatient;
	}

	public static void setWorkingPatient(Patient workingPatient) {
		ActivityDataManager.workingPatient = workingPatient;
	}

	/**
	 * Returns the pre-created empty vector until replaced.
	 */
	public static MDTVector getListOfValues() {
		return listOfValues;
	}

	public static void setListOfValues(MDTVector listOfValues) {
		ActivityDataManager.listOfValues = listOfValues;
	}

	public static String getSelectedNote(){
		return selectedNote;
	}

	public static void setSelectedNote(String selectedNote) {
		ActivityDataManager.selectedNote = selectedNote;
	}

	/**
	 * Returns the last object stored with no type check; a caller that casts to the wrong type
	 * gets a ClassCastException.
	 */
	public static Object getSelectedObject() {
		return selectedObject;
	}

	public static void setSelectedObject(Object pvSelectedObject) {
		ActivityDataManager.selectedObject = pvSelectedObject;
	}

	/**
	 * Returns the stored array itself, so writes through the result change what later callers see.
	 */
	public static boolean[] getLevels() {
		return levels;
	}

	public static void setLevels(boolean[] levels) {
		ActivityDataManager.levels = levels;
	}

	/**
	 * Null until set, or after an explicit clear through setSelectedPatient(null).
	 */
	public static Patient getSelectedPatient() {
		return selectedPatient;
	}

	/**
	 * Clearing with null writes a debug log entry first; a non-null patient is stored without
	 * logging, and in both cases the field is then assigned.
	 */
	public static void setSelectedPatient(Patient selectedPatient) {
		if(selectedPatient==null){
			// Runs only on the null path, so the log shows when the selection was cleared rather
			// than each time it changed.
			Log.debug("Cleared selected patient.");
		}
		ActivityDataManager.selectedPatient = selectedPatient;
	}


	public static String getSelectedLocation() {
		return selectedLocation;
	}

	public static void setSelectedLocation(String selectedLocation) {
		ActivityDataManager.selectedLocation = selectedLocation;
	}

	/**
	 * Null until set; no empty vector is created for new charges.
	 */
	public static MDTVector getNewCharges() {
		return newCharges;
	}

	public static void setNewCharges(MDTVector newCharges) {
		ActivityDataManager.newCharges = newCharges;
	}

	/**
	 * Defaults to 0 like selectedPosition.
	 */
	public static int getOperatingMethod() {
		return operatingMethod;
	}

	public static void setOperatingMethod(int operatingMethod) {
		ActivityDataManager.operatingMethod = operatingMethod;
	}

	/**
	 * Pre-created empty vector until replaced.
	 */
	public static MDTVector getListOfCharges() {
		return listOfCharges;
	}

	public static void setListOfCharges(MDTVector listOfCharges) {
		ActivityDataManager.listOfCharges = listOfCharges;
	}

	/**
	 * Pre-created empty vector until replaced.
	 */
	public static MDTVector getListOfServiceDates() {
		return listOfServiceDates;
	}

	public static void setListOfServiceDates(MDTVector listOfServiceDates) {
		ActivityDataManager.listOfServiceDates = listOfServiceDates;
	}

	/**
	 * Reads true until something sets it false.
	 */
	public static boolean isShowCptSelection() {
		return showCptSelection;
	}

	public static void setShowCptSelection(boolean showCptSelection) {
		ActivityDataManager.showCptSelection = showCptSelection;
	}

	public static String getSelectedPosCode() {
		return selectedPosCode;
	}

	public static void setSelectedPosCode(String selectedPosCode) {
		ActivityDataManager.selectedPosCode = selectedPosCode;
	}

	/**
	 * Null until set; the duplicate list and the chosen duplicate patient are stored separately.
	 */
	public static BigVector getDuplicatePatientList() {
		return duplicatePatientList;
	}

	public static void setDuplicatePatientList(BigVector duplicatePatientList) {
		ActivityDataManager.duplicatePatientList = duplicatePatientList;
	}

	/**
	 * Independent of duplicatePatientList: nothing here checks that this patient is in that list.
	 */
	public static Patient getSelectedDuplicatePatient() {
		return selectedDuplicatePatient;
	}

	public static void setSelectedDuplicatePatient(
			Patient selectedDuplicatePatient) {
		ActivityDataManager.selectedDuplicatePatient = selectedDuplicatePatient;
	}

	public static Charge getWorkingEditCharge() {
		return workingEditCharge;
	}

	public static void setWorkingEditCharge(Charge workingEditCharge) {
		ActivityDataManager.workingEditCharge = workingEditCharge;
	}

	/**
	 * False until set; separate from editVisitBtnClicked.
	 */
	public static boolean isEditCaseVisitBtnClicked() {
		return editCaseVisitBtnClicked;
	}

	public static void setEditCaseVisitBtnClicked(boolean editCaseVisitBtnClicked) {
		ActivityDataManager.editCaseVisitBtnClicked = editCaseVisitBtnClicked;
	}

	public static boolean isEditVisitBtnClicked() {
		return editVisitBtnClicked;
	}

	public static void setEditVisitBtnClicked(boolean editVisitBtnClicked) {
		ActivityDataManager.editVisitBtnClicked = editVisitBtnClicked;
	}

	/**
	 * Plain flag; false until set.
	 */
	public static boolean isPatientJustAdded() {
		return patientJustAdded;
	}

	public static void setPatientJustAdded(boolean patientJustAdded) {
		ActivityDataManager.patientJustAdded = patientJustAdded;
	}

	/**
	 * Returns the stored patient as is; the highlight is set by the setter, not here.
	 */
	public static Patient getPatientToFocus() {
		return patientToFocus;
	}

	/**
	 * Besides storing the patient, marks a non-null one for highlighting; a patient stored earlier
	 * keeps whatever highlight flag it already had.
	 */
	public static void setPatientToFocus(Patient patientToFocus) {
		ActivityDataManager.patientToFocus = patientToFocus;
		// Guards the call below, so setPatientToFocus(null) only clears the field.
		if(patientToFocus!=null)
		{
			// Sets the flag on the Patient object itself, so the mark stays on that patient even
			// after this field is replaced.
			patientToFocus.setHighlightPatient(true);
		}
	}

	/**
	 * Returns the shared table itself; entries put through the result are visible to every caller.
	 */
	public static Hashtable getStorage() {
		return storage;
	}

	/**
	 * Code that kept a reference to the old table keeps using it; only lookups through getStorage
	 * see the new one.
	 */
	public static void setStorage(Hashtable storage) {
		ActivityDataManager.storage = storage;
	}
	
	/**
	 * Starts false because of the explicit initializer.
	 */
	public static boolean isWasModified() {
		return wasModified;
	}

	public static void setWasModified(boolean wasModified) {
		ActivityDataManager.wasModified = wasModified;
	}

	/**
	 * Start date of the procedure range; the two end-date fields below are separate.
	 */
	public static Date getSelectedProcedureDate() {
		return selectedProcedureDate;
	}

	public static void setSelectedProcedureDate(Date selectedProcedureDate) {
		ActivityDataManager.selectedProcedureDate = selectedProcedureDate;
	}

	/**
	 * One of two end-date fields; setSelectedProcedureToDate writes the other one.
	 */
	public static Date getSelectedProcedureDateTo() {
		return selectedProcedureDateTo;
	}

	public static void setSelectedProcedureDateTo(Date selectedProcedureDateTo) {
		ActivityDataManager.selectedProcedureDateTo = selectedProcedureDateTo;
	}

	/**
	 * Reads selectedProcedureToDate, not selectedProcedureDateTo; the two can hold different
	 * dates.
	 */
	public static Date getSelectedProcedureToDate() {
		return selectedProcedureToDate;
	}

	public static void setSelectedProcedureToDate(Date selectedProcedureToDate) {
		ActivityDataManager.selectedProcedureToDate = selectedProcedureToDate;
	}

	/**
	 * Null until set.
	 */
	public static BigVector getLimitedPosCodes() {
		return limitedPosCodes;
	}

	public static void setLimitedPosCodes(BigVector limitedPosCodes) {
		ActivityDataManager.limitedPosCodes = limitedPosCodes;
	}
	
	/**
	 * Starts false because of the explicit initializer.
	 */
	public static boolean isShowingLoginScreen() {
		return showingLoginScreen;
	}
	
	/**
	 * Assigns to the static field without a class prefix, since the parameter name differs from
	 * the field.
	 */
	public static void setShowingLoginScreen(boolean showingLoginScr) {
		showingLoginScreen = showingLoginScr;
	}
	
	/**
	 * Null until set.
	 */
	public static User getWorkingUser() {
		return workingUser;
	}

	public static void setWorkingUser(User workingUser) {
		ActivityDataManager.workingUser = workingUser;
	}
	
	/**
	 * Null until set.
	 */
	public static Recipient getSelectedRecipient() {
		return selectedRecipient;
	}

	public static void setSelectedRecipient(Recipient selectedRecipient) {
		ActivityDataManager.selectedRecipient = selectedRecipient;
	}

	/**
	 * Null until set.
	 */
	public static BigVector getPatientObjectsToDischarge() {
		return patientObjectsToDischarge;
	}

	public static void setPatientObjectsToDischarge(
			BigVector patientObjectsToDischarge) {
		ActivityDataManager.patientObjectsToDischarge = patientObjectsToDischarge;
	}

	/**
	 * Null until set, like the other selected strings from the shared declaration.
	 */
	public static String getSelectedRoom() {
		return selectedRoom;
	}

	public static void setSelectedRoom(String selectedRoom) {
		ActivityDataManager.selectedRoom = selectedRoom;
	}

	/**
	 * Null until set.
	 */
	public static String getSelectedCaseType() {
		return selectedCaseType;
	}

	public static void setSelectedCaseType(String selectedCaseType) {
		ActivityDataManager.selectedCaseType = selectedCaseType;
	}

	/**
	 * Reads a field declared after the methods; Java permits that because method bodies may refer
	 * to fields declared anywhere in the class.
	 */
	public static Picklist getSelectedPicklistItem() {
		return selectedPicklistItem;
	}

	public static void setSelectedPicklistItem(Picklist selectedPicklistItem) {
		ActivityDataManager.selectedPicklistItem = selectedPicklistItem;
	}

	/**
	 * Null until setSelectedPicklistItem runs.
	 */
	public static Picklist selectedPicklistItem;
	
	
}
