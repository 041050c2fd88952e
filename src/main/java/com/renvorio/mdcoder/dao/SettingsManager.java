/*
 * Holds the app's user settings in memory and moves them to and from a key-value store through a
 * SettingsDao kept in a static field. The constructor assigns defaults. Then, while the static
 * settingsLoaded flag is false, it reads the stored keys inside one startAtomic/endAtomic span,
 * fills the shared PersistSettings object and upgrades older keys, including stored patient-list
 * column ids. saveSettings writes the keys back, and saveOftenChangedSettings writes four of them.
 * The plain getters and setters touch only memory, so changes reach storage only through a save
 * method. Two fair one-permit semaphores guard the comma-joined soft-deleted charge and note keys.
 */
package com.renvorio.mdcoder.dao;

import android.content.Context;
import android.os.Environment;

import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.renvorio.mdcoder.dao.model.VirtualColumnVisibility;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.PersistSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;

/**
 * Each new instance starts from the defaults in the constructor. Stored values are read only when
 * the constructor finds settingsLoaded false, which is the case before the first full load. An
 * instance built after that keeps the constructor defaults for its instance fields unless callers
 * set them. The static fields and the PersistSettings object are shared by every instance.
 */
public class SettingsManager {
	/**
	 * Shared by every instance and replaced with a new SettingsDao each time a constructor runs.
	 * The static helper bindLongValue reads through it, so at least one constructor must have run
	 * before that helper is called.
	 */
	public static SettingsDao settingsDao;

	/**
	 * The single PersistSettings object for the process, built during the first load unless it was
	 * already assigned. saveSettings and resetPersistantState both synchronize on it, and
	 * getSettings hands out this same object rather than a copy.
	 */
	public static PersistSettings settings;
	/**
	 * Set to TRUE at the end of a full load. While it is TRUE, later constructors skip every
	 * stored read and every key upgrade. No method in this class sets it back to FALSE.
	 */
	public static Boolean settingsLoaded = Boolean.FALSE;
	public static boolean connectNow = false;
	public static boolean loadingPatientCache = false;
	/**
	 * Static, so every instance sees the same supervising date and selection. Both are loaded in
	 * the constructor, and both saveSettings and saveOftenChangedSettings write them back.
	 */
	public static Date supervisingDate = null;
	public static String supervisingSelected = null;
	/**
	 * Built lazily by getTempCameraImagePath and then reused for the rest of the process.
	 */
	public static String tempCameraImagePath = null;
	/**
	 * These three flags are static although the constructor loads them through instance setters. A
	 * change made through any instance is seen by all instances, and saveSettings persists all
	 * three.
	 */
	public static boolean enableBarcodeScanner = false;
	public static boolean enableIMOproxy = false;
	public static boolean enableAskDischargeNotes = false;

	public boolean hideRecentlyIcdUsedCodes;
	public String passwordPolicyRegEx;
	public boolean hideRecentlyCptUsedCodes;
	public String passwordPolicyDesc;
	public boolean hideRecentlyModUsedCodes;
	public boolean passwordPolicyFirstLogin;
	public boolean dontSortDrilldowns;
	public boolean passwordPolicyExpired;
	public String multiLocationFilter;
	public boolean filterByMultiLocation;
	public Date lastLocalSyncTime;
	public boolean askedToEnableTouchIdOnce;
	public String multiProviderFilter;
	public boolean filterByProvider;
	public String regFirstName;
	public String multiTeamsFilter;
	public String regLastName;
	public boolean filterByTeams;
	public String regEmail;
	public String regZip;
	public String regPhone;
	public String regSpecialty;
	public boolean regIsPqri;
	public String regInpatientOrAmbulatory;
	public String obgynMidLevelAssistantSurgeonInsurances;
	public String regPassword;
	public String regPracticeName;
	/**
	 * No code in this class assigns it except its setter, so it stays null until a caller supplies
	 * a map. Neither this map nor the range-count map is written by saveSettings.
	 */
	public HashMap<Date, String> scheduledPatientCounts;
	public String regBillerFirstName;
	public HashMap<Date, String> scheduledPatientRangeCounts;
	public String regBillerLastName;
	/**
	 * Milliseconds since the epoch, or null when nothing was stored. getIcd10EffectiveDate
	 * replaces null with a built-in date the first time it is read.
	 */
	public Long icd10EffectiveDate;
	/**
	 * Raw Vector whose elements are VirtualColumnVisibility objects; adjustColumnIds casts each
	 * element to that type. The three line vectors are encoded back to strings on every
	 * saveSettings call.
	 */
	public Vector patientListLine1DisplayColumns;
	public String regBillerEmail;
	public Long icd9ExpireDate;
	public Vector patientListLine2DisplayColumns;
	public boolean enableNewChargeDosEmpty;
	public String regBillerPhone;
	public Vector patientListLine3DisplayColumns;
	public String regBillerPassword;
	public String ownerPhysician;
	public boolean skipRegBiller;
	public String userEntityKey;
	public String gcmRegistrationId;
	public boolean chargeFilterApplied;
	public boolean chargeFilterWithCharges;
	public boolean orderCodesAsc;
	public String defaultLocation;
	public String defaultServiceGroupKey;
	public Long vitalwareCookieSyncTime;
	public String defaultCaseType;
	public boolean enablePqri;
	public boolean enablePQRILimits;
	public String vitalWareCnonce;
	public boolean enableTranscribe;
	public String vitalWareOauthToken;
	public boolean enableDischargeOnly;
	public Long dialysisN18dot5ColorUdfId;
	public String vitalWareOauthVerifier;
	public String lastSyncTime;
	public Long signOffColorUdfId;
	public String vitalWareUserName;
	public String deviceUniqueToken;
	public String imoOrganizationId;
	public String imoServerHost;
	public String imoServerPort;
	/**
	 * Held as the text "true" or "false" rather than a boolean. setPurgePostSubmit produces one of
	 * those two strings, and isPurgePostSubmit compares against "true", so null also reads as
	 * false.
	 */
	public String purgePostSubmit;
	public String dialysisCaseType;
	public String imoServerHostCpt;
	public boolean askToInsertDummyData;
	public String skipColorCode;
	public String imoServerPortCpt;
	public boolean enableGpsSelectedLocations;
	public String practiceNameToShow;
	public String email;
	public String chatterServerUrl;
	/**
	 * The constructor leaves this as one of "CPT", "E&M", "Favorite CPT" or "Default" when it
	 * derives the value from older keys. When the value comes from the PrimaryChargeScreen key,
	 * the stored text is used as it is.
	 */
	public String primaryChargeScreen;
	public boolean filterByHospital;
	public boolean hideCodeNumbers;
	public boolean filterByDialysis;
	public boolean displaySettingsErrorMessage;
	public boolean validLogin;
	public boolean initialLogin;
	public Date lastDateOfService;
	public boolean rememberLastDos;
	public boolean loggedInOnce;
	public boolean justLaunchedAskChangeLocation;
	public boolean resetUdfsAndDateLocationForm;
	public boolean askedToChangeLocationAfterLoginOnce;
	public boolean askToChangeLocationOnFocusOrLogin;
	public boolean enableLazyLoading;
	public boolean askToSubmitCharges;
	public boolean submitNow;
	public boolean showWelcomeGuide;
	public boolean showWelcomeGuide2;
	public boolean confirmPatientRemoval;
	public String afterChargeGoTo;
	public boolean showChargeHistoryTip;
	public boolean showChargeSummaryTip;
	public boolean showPatientsTip;
	public boolean showNewPatientsTip;
	public boolean showNewPatientsTip3;
	public boolean showNewPatientsTip4;
	public boolean showNewPatientsTip5;
	public boolean showMenuTip;
	public boolean showInboxMenuTip;
	public boolean showEditPatientTip;
	public boolean showChargeTip;
	public boolean showInboxTip;
	public boolean showConversationTip;
	public boolean showSearchCptTip;
	public boolean showSearchIcdTip;
	public boolean askToAddChargeAfterNewPatient;
	public boolean askToAddImageAfterNewPatient;
	public boolean scrollToPatientAfterEdit;
	public boolean showComposeTip;
	public boolean showContactsTip;
	public boolean showGroupsTip;
	public boolean showFriendRequestsTip;
	public boolean showInviteFriendTip;
	public boolean showGroupTip;
	public boolean showEditProfileTip;
	public ArrayList<Location> regLocations;
	public boolean enableColorFlags;
	public boolean enableExtendedColorFlags;
	public boolean enableBlackFlag;
	public boolean enablePullPatientsByDate;
	public boolean enableHandOffNotifications;
	public boolean enableDialysisFeatures;
	public boolean enableDialysisFeaturesV2;
	public boolean enableDialysisFeaturesV4;
	public boolean disableRVUValues;
	public boolean requirePcpForHospPatient;
	public boolean enableNewFollowUpDischarge;
	public boolean enableFollowupAppointment;
	public boolean skipDateLocationScreen;
	public boolean appendMostRecentIcdsToFollowupCharge;
	public boolean appendMostRecentIcdsToCharge;
	public Date useSyncDate;
	public boolean enableQuickPick;
	public boolean enableScreenLock;
	public boolean disableFutureDateOfService;
	public boolean enableAskIfDementiaPresentForThePatient;
	public boolean enableAskForCopdFollowUp;
	public boolean keepPatientSearchAfterAction;
	public boolean addMyPrevIcdOnly;
	public boolean enableGestationModifiers;
	public boolean enableAssistantSurgeonModifiers;
	public boolean enableHudsonPlaceOfServiceSelection;
	public boolean enableFetalModifiers;
	public boolean askToAddImageForNewPatients;
	public boolean captureFacesheetForAllPatients;
	public boolean userIsMidLevel;
	public boolean requireLoginPassword;
	public boolean enableDuplicateChargeDetection;
	public boolean disableSavingChargesWithoutICDcodes;
	public boolean blockChargesWithoutCpt;
	public boolean disableNoIcdWarning;
	public boolean triggerIcd10V1Update;
	/**
	 * The constructor assigns "Landscape" directly. Values passed through setViewMode are narrowed
	 * to either "Portrait" or "Landscape".
	 */
	public String viewMode;
	/**
	 * One permit with fair ordering, so threads waiting in getLockedSoftDeletedChargeKeys get the
	 * permit in arrival order. Each acquire must be matched by returnLockedSoftDeletedChargeKeys,
	 * or later callers block forever. noteKeyLock follows the same rule for note keys.
	 */
	public Semaphore chargeKeyLock;
	public Semaphore noteKeyLock;
	public boolean enableAKICopyOwnerToRender;
	public boolean showMessagesImmediately;
	/**
	 * Set to an empty string here. The load replaces it with the stored MessageFontSize, or with
	 * "18" when nothing non-empty is stored.
	 */
	public String m_messageFontSize;
	public boolean clearAllMessages;
	/**
	 * Starts as null and is not written by saveSettings, so it lasts only for the life of this
	 * object.
	 */
	public List<String> vitalwareCookie;
	public boolean usePatientLocationNewCharges;
	public List<FollowUpRequest> patientFollowUps;
	public boolean providerFilterOnOwnerOnly;
	public boolean enableDialysisVisitProviderChange;
	public boolean enableSchedulerMode;
	public boolean enableTelehealthVideo;
	public boolean showSchedulerOnLogin;
	public boolean prevShowSchedulerOnLogin;
	public boolean submitSchedulerApprovedChargesImmediately;
	public boolean useSubsequentDateOnClone;
	/**
	 * Stored only as the boolean key sort_codes_num, which saveSettings sets from a comparison
	 * with 1. Any value other than 1 therefore reloads as 0. getOrderCodesType unboxes it, so it
	 * must not be null; the constructor and the int setter both supply a value.
	 */
	public Integer orderCodesType;
	public boolean enableAppointmentCalendar;
	/**
	 * Persisted under loginCount. The load treats an empty stored value as 0.
	 */
	public int loginCount;
	public boolean showingLockScreen;
	public AppConstants.EPatientListToolbarAction patientListToolbarActionSelected;
	/**
	 * Version of the stored column-id layout. The load upgrades it step by step to 5 and writes it
	 * back with the re-encoded lines.
	 */
	public Integer patientListConfigVersion;
	/**
	 * Comma-joined key text, kept exactly as stored and written back raw. getSoftDeletedCharges
	 * and getSoftDeletedNotes parse it on each call, and the matching setters rebuild it.
	 */
	public String softDeletedCharges;
	public String softDeletedNotes;
	/**
	 * Set to true on every full load whatever was stored before, and not written by saveSettings.
	 */
	public boolean updateServerGcmRegistrationId;

	/**
	 * Defaults are assigned first. The constructor then creates a new SettingsDao and, if
	 * settingsLoaded is false, overwrites most defaults with stored values. A missing stored value
	 * falls back to the default passed at that read, which can differ from the field default here.
	 * For example, the tip flags start false below but load as true when absent.
	 */
	public SettingsManager() {
		super();

		displaySettingsErrorMessage = false;
		validLogin = true;
		initialLogin = true;

	    boolean rememberLastDosSetting = false;
	    lastDateOfService = null;
	    // Goes through the setter with false. When the full load runs, it replaces this value with
	    // the stored enable_remember_last_dos.
	    setRememberLastDos(rememberLastDosSetting);

		loggedInOnce = false;
		// Starts true on every construction and is not persisted, unlike most other flags.
		justLaunchedAskChangeLocation = true;
        setResetUdfsAndDateLocationForm(false);
        askedToChangeLocationAfterLoginOnce = false;
        askToChangeLocationOnFocusOrLogin = false;
        enableLazyLoading = true;
        askToSubmitCharges = false;
        submitNow = false;
        showWelcomeGuide = false;
        showWelcomeGuide2 = false;
        confirmPatientRemoval = false;
		afterChargeGoTo = "Default";

		showChargeHistoryTip = false;
		showChargeSummaryTip = false;
		showPatientsTip = false;
		showNewPatientsTip = false;
		showNewPatientsTip3 = false;
		showNewPatientsTip4 = false;
		showNewPatientsTip5 = false;
		showMenuTip = false;
		showInboxMenuTip = false;
		showEditPatientTip = false;
		showChargeTip = false;
		showInboxTip = false;
		showConversationTip = false;
		showSearchCptTip = false;
		showSearchIcdTip = false;
		askToAddChargeAfterNewPatient = false;
		askToAddImageAfterNewPatient = false;
		scrollToPatientAfterEdit = true;
		showComposeTip = false;
		showContactsTip = false;
		showGroupsTip = false;
		showFriendRequestsTip = false;
		showInviteFriendTip = false;
		showGroupTip = false;
		showEditProfileTip = false;
		// An empty list so callers can add to it at once. It is neither loaded nor saved.
		regLocations = new ArrayList<>();

	    enableColorFlags = false;
	    enableExtendedColorFlags = false;
	    enableBlackFlag = false;
	    enablePullPatientsByDate = false;
		enableHandOffNotifications = false;
	    enableDialysisFeatures = false;
	    enableDialysisFeaturesV2 = false;
	    enableDialysisFeaturesV4 = false;
	    disableRVUValues = false;
	    requirePcpForHospPatient = false;
	    enableNewFollowUpDischarge = false;
	    enableFollowupAppointment = false;
		skipDateLocationScreen = false;
		appendMostRecentIcdsToFollowupCharge = false;
		appendMostRecentIcdsToCharge = false;
		useSyncDate = null;
		enableQuickPick = false;
		enableScreenLock = false;
		disableFutureDateOfService = false;
		enableAskIfDementiaPresentForThePatient = false;
		enableAskForCopdFollowUp = false;
		keepPatientSearchAfterAction = false;
		addMyPrevIcdOnly = false;
		enableGestationModifiers = false;
		enableAssistantSurgeonModifiers = false;
		enableHudsonPlaceOfServiceSelection = false;
		enableFetalModifiers = false;
		askToAddImageForNewPatients = false;
		captureFacesheetForAllPatients = false;
		userIsMidLevel = false;
		requireLoginPassword = false;
		enableDuplicateChargeDetection = false;
		disableSavingChargesWithoutICDcodes = false;
		blockChargesWithoutCpt = false;
		disableNoIcdWarning = false;
		triggerIcd10V1Update = false;
		viewMode = "Landscape";

        // Both semaphores are per instance. Callers sharing locks must therefore use the same
        // SettingsManager object.
        chargeKeyLock = new Semaphore(1, true);
        noteKeyLock = new Semaphore(1, true);
		enableAKICopyOwnerToRender = false;
        showMessagesImmediately = false;
        m_messageFontSize = "";
        clearAllMessages = false;
        vitalwareCookie = null;
        usePatientLocationNewCharges = false;
        patientFollowUps = new ArrayList<>();

		providerFilterOnOwnerOnly = false;
		enableDialysisVisitProviderChange = false;
		enableSchedulerMode = false;
		enableTelehealthVideo = false;
		showSchedulerOnLogin = false;
		prevShowSchedulerOnLogin = false;
		submitSchedulerApprovedChargesImmediately = false;
		useSubsequentDateOnClone = false;
		// Only a placeholder. The full load always sets 1 or 0 from sort_codes_num.
		orderCodesType = 1;
		enableAppointmentCalendar = false;
		loginCount = 0;
		// Replaces the static DAO shared by all instances, including those built earlier.
		settingsDao = new SettingsDao();

		showingLockScreen = false;
		patientListToolbarActionSelected = AppConstants.EPatientListToolbarAction.kHospitalOptionSelected;
		// Every stored read and every upgrade write below happens only inside this branch.
		if (!settingsLoaded) {
			// Opens the span that endAtomic closes after the last read.
			settingsDao.startAtomic();
			// An already assigned PersistSettings is kept, and then none of the keys in this block
			// are read.
			if (settings == null) {
				settings = new PersistSettings();

				String temp = settingsDao.loadSetting("server_url");
				settings.m_syncServerUrl = temp;
				settings.m_username = settingsDao.loadSetting("server_username");
				settings.m_password = settingsDao.loadSetting("server_password");

				// This is the one read in this block that passes true as the second argument to
				// parseBoolean, unlike the other flags here.
				settings.m_updateOneTime = SqliteUtil.parseBoolean(settingsDao.loadSetting("reset_selective_sync"), true);
				settings.m_lockPassword = SqliteUtil.parseBoolean(settingsDao.loadSetting("lock_login"));
				settings.seePassword = SqliteUtil.parseBoolean(settingsDao.loadSetting("seePassword"));
				settings.useDefaultColorScheme = SqliteUtil.parseBoolean(settingsDao.loadSetting("useDefaultColorScheme"));
				// These X-suffixed names match the ones saveSettings writes. Renaming a key on one
				// side alone makes its value reload as empty.
				settings.filterValue1 = settingsDao.loadSetting("filter_valueX");
				settings.filterValue2 = settingsDao.loadSetting("filter_value2X");
				settings.filterFieldName1 = settingsDao.loadSetting("filter_columnX");
				settings.filterFieldName2 = settingsDao.loadSetting("filter_column2X");

				settings.sortFieldName = settingsDao.loadSetting("sort_columnX");
				// An absent or empty sort column becomes "Last Name". The second sort column below
				// gets the same fallback.
				if (StringUtil.isEmpty(settings.sortFieldName)) {
					settings.sortFieldName = "Last Name";
				}
				String tempBool = settingsDao.loadSetting("sort_order_ascX");
		    	// Absent means ascending. Only a stored value that parses to false gives a
		    	// descending first sort, and the second sort order below follows the same rule.
		    	if (StringUtil.isEmpty(tempBool)) {
		    		settings.isAscending = true;
				} else {
					settings.isAscending = SqliteUtil.parseBoolean(tempBool);
				}

				settings.sortFieldName2 = settingsDao.loadSetting("sort_column2X");
				if (StringUtil.isEmpty(settings.sortFieldName2)) {
					settings.sortFieldName2 = "Last Name";
				}

				tempBool = settingsDao.loadSetting("sort_order_asc2X");
		    	if (StringUtil.isEmpty(tempBool)) {
		    		settings.isAscending2 = true;
				} else {
					settings.isAscending2 = SqliteUtil.parseBoolean(tempBool);
				}

		    	// Kept as raw text with no default, so it can be null.
		    	settings.defaultDOB = settingsDao.loadSetting("default_dob");
		    	String tempLoginNag = settingsDao.loadSetting("login_lock_nag");
		    	// The login nag defaults to true when nothing is stored. Otherwise the stored text
		    	// is parsed.
		    	if (StringUtil.isEmpty(tempLoginNag)) {
		    		settings.m_loginNag = true;
		    	} else {
		    		settings.m_loginNag = SqliteUtil.parseBoolean(tempLoginNag);
		    	}

				settings.locationFilterCodeApplied = SqliteUtil.parseBoolean(settingsDao.loadSetting("locationFilterCodeApplied"));
				settings.locationFilterCodeApplied2 = SqliteUtil.parseBoolean(settingsDao.loadSetting("locationFilterCodeApplied2"));
			}

			// Copied without defaults. Several getters turn null into an empty string on read, so
			// saveSettings writes those as "".
			setOwnerPhysician(settingsDao.loadSetting("user_ownerPhysician"));
			setUserEntityKey(settingsDao.loadSetting("UserEntityKey"));
			setDefaultCaseType(settingsDao.loadSetting("user_defaultCaseType"));
			setDefaultLocation(settingsDao.loadSetting("user_defaultLocation"));
			setLastSyncTime(settingsDao.loadSetting("CachedLastSyncTime"));
			setDeviceUniqueToken(settingsDao.loadSetting("DeviceUniqueToken"));
			setDefaultServiceGroupKey(settingsDao.loadSetting("DefaultServiceGroupKey"));
			// setChatterServerUrl turns a missing value into an empty string.
			setChatterServerUrl(settingsDao.loadSetting("md.chatter.box.server.url"));
			setChargeFilterApplied(SqliteUtil.parseBoolean(settingsDao.loadSetting("filter_charged_applied")));
			setChargeFilterWithCharges(SqliteUtil.parseBoolean(settingsDao.loadSetting("filter_charged_patients")));

			setMultiProviderFilter(settingsDao.loadSetting("filter_multi_provider"));
			setMultiTeamsFilter(settingsDao.loadSetting("filter_multi_teams"));
			// The provider filter flag is not stored on its own but derived from the filter text.
			// For example, a stored "" or no value gives false. Apache StringUtils.isEmpty treats
			// null and "" the same.
			if (! StringUtils.isEmpty(getMultiProviderFilter())) {
				setFilterByProvider(true);
			} else {
    			setFilterByProvider(false);
			}

			String patientListLine1Config = settingsDao.loadSetting("patient_list_configuration1x");
			String patientListLine2Config = settingsDao.loadSetting("patient_list_configuration2x");
			String patientListLine3Config = settingsDao.loadSetting("patient_list_configuration3x");

			// Built-in layouts are used when a line has nothing stored. The first and second lines
			// get non-empty defaults.
			if (StringUtil.isEmpty(patientListLine1Config)) {
				patientListLine1Config = "0;1";
			}
			if (StringUtil.isEmpty(patientListLine2Config)) {
				patientListLine2Config = "13;14;2";
			}
			// Leaves the third line empty but turns null into "", so decodeColumnConfiguration
			// always gets a string.
			if (StringUtil.isEmpty(patientListLine3Config)) {
				patientListLine3Config = "";
			}

			patientListConfigVersion = SqliteUtil.parseInt(settingsDao.loadSetting("patient_list_configuration_version"));
	    	// A fresh install has no version and starts at 0, so every upgrade step below runs.
	    	// The built-in default ids are all below 17, so no step moves them, and the fresh
	    	// install ends with version 5 and the same layout.
	    	if (patientListConfigVersion == null) {
	    		patientListConfigVersion = 0;
	    	}

			// Each encoded line is decoded into a Vector before the upgrades, because
			// adjustColumnIds works on decoded column objects.
			setPatientListLine1DisplayColumns(PatientColumnConfigUtil.decodeColumnConfiguration(patientListLine1Config));
			setPatientListLine2DisplayColumns(PatientColumnConfigUtil.decodeColumnConfiguration(patientListLine2Config));
			setPatientListLine3DisplayColumns(PatientColumnConfigUtil.decodeColumnConfiguration(patientListLine3Config));

			// Upgrade stored column ids when new columns were inserted into the list
			if (patientListConfigVersion < 2) {
				// Each step works on the previous step's output, so the shifts add up. Tracing
				// stored ids 16, 17, 21, 22, 24 from version 0: the first step (ids 17 and up,
				// plus 1) gives 16, 18, 22, 23, 25. The second (21 and up, plus 1) gives 16, 18,
				// 23, 24, 26. The third (22 and up, plus 2) gives 16, 18, 25, 26, 28. The last (24
				// and up, plus 1) gives 16, 18, 26, 27, 29.
				setPatientListLine1DisplayColumns(adjustColumnIds(getPatientListLine1DisplayColumns(), 17, 1));
				setPatientListLine2DisplayColumns(adjustColumnIds(getPatientListLine2DisplayColumns(), 17, 1));
				setPatientListLine3DisplayColumns(adjustColumnIds(getPatientListLine3DisplayColumns(), 17, 1));

				// The new version is written together with the re-encoded lines. The next load
				// then starts from the recorded version and does not shift the same ids again.
				patientListConfigVersion = 2;
				settingsDao.saveOrUpdateSetting("patient_list_configuration_version", SqliteUtil.bindInt(patientListConfigVersion));
				settingsDao.saveOrUpdateSetting("patient_list_configuration1x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine1DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration2x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine2DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration3x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine3DisplayColumns()));
			}

			// A stored version of 2 skips the earlier step and starts here. A stored version of 5
			// or more skips all four steps.
			if (patientListConfigVersion < 3) {
				setPatientListLine1DisplayColumns(adjustColumnIds(getPatientListLine1DisplayColumns(), 21, 1));
				setPatientListLine2DisplayColumns(adjustColumnIds(getPatientListLine2DisplayColumns(), 21, 1));
				setPatientListLine3DisplayColumns(adjustColumnIds(getPatientListLine3DisplayColumns(), 21, 1));

				patientListConfigVersion = 3;
				settingsDao.saveOrUpdateSetting("patient_list_configuration_version", SqliteUtil.bindInt(patientListConfigVersion));
				settingsDao.saveOrUpdateSetting("patient_list_configuration1x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine1DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration2x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine2DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration3x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine3DisplayColumns()));
			}

			// This step moves ids 22 and up by two places, not one.
			if (patientListConfigVersion < 4) {
				setPatientListLine1DisplayColumns(adjustColumnIds(getPatientListLine1DisplayColumns(), 22, 2));
				setPatientListLine2DisplayColumns(adjustColumnIds(getPatientListLine2DisplayColumns(), 22, 2));
				setPatientListLine3DisplayColumns(adjustColumnIds(getPatientListLine3DisplayColumns(), 22, 2));

				patientListConfigVersion = 4;
				settingsDao.saveOrUpdateSetting("patient_list_configuration_version", SqliteUtil.bindInt(patientListConfigVersion));
				settingsDao.saveOrUpdateSetting("patient_list_configuration1x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine1DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration2x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine2DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration3x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine3DisplayColumns()));
			}

			// Last upgrade step. After it, the version stays at 5 until another step is added
			// here.
			if (patientListConfigVersion < 5) {
				setPatientListLine1DisplayColumns(adjustColumnIds(getPatientListLine1DisplayColumns(), 24, 1));
				setPatientListLine2DisplayColumns(adjustColumnIds(getPatientListLine2DisplayColumns(), 24, 1));
				setPatientListLine3DisplayColumns(adjustColumnIds(getPatientListLine3DisplayColumns(), 24, 1));

				patientListConfigVersion = 5;
				settingsDao.saveOrUpdateSetting("patient_list_configuration_version", SqliteUtil.bindInt(patientListConfigVersion));
				settingsDao.saveOrUpdateSetting("patient_list_configuration1x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine1DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration2x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine2DisplayColumns()));
				settingsDao.saveOrUpdateSetting("patient_list_configuration3x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine3DisplayColumns()));
			}

			// An absent sort_codes_num parses as false in the same way an explicit false does, and
			// both give type 0.
			if (SqliteUtil.parseBoolean(settingsDao.loadSetting("sort_codes_num"))) {
				setOrderCodesType(1);
			} else {
				setOrderCodesType(0);
			}

			String sortOrderAsc = settingsDao.loadSetting("sort_codes_asc");
			// Only an explicit stored false turns ascending code order off. Absent or empty text
			// gives true.
			if (! StringUtil.isEmpty(sortOrderAsc) && ! SqliteUtil.parseBoolean(sortOrderAsc)) {
				setOrderCodesAsc(false);
			} else {
				setOrderCodesAsc(true);
			}

			// Kept as raw comma-joined text. The getters parse it into key lists each time they
			// are called.
			softDeletedCharges = settingsDao.loadSetting("SoftDeletedCharges");
			softDeletedNotes = settingsDao.loadSetting("SoftDeletedNotes");
		    String tempPurgePostSubmit = settingsDao.loadSetting("PurgeHistoryPostSubmit");
		    // Absent text means no purge after submit. The setter stores the result as "true" or
		    // "false".
		    if (StringUtil.isEmpty(tempPurgePostSubmit)) {
		    	setPurgePostSubmit(false);
		    } else {
		    	setPurgePostSubmit(SqliteUtil.parseBoolean(tempPurgePostSubmit));
		    }

		    // Set to false first, so the value stays false unless AskToInsertDummyData holds
		    // non-empty text.
		    setAskToInsertDummyData(false);
		    String tempAskToInsert = settingsDao.loadSetting("AskToInsertDummyData");
		    if (! StringUtil.isEmpty(tempAskToInsert)) {
		    	setAskToInsertDummyData(SqliteUtil.parseBoolean(tempAskToInsert));
		    }

		    // getBooleanSetting folds the empty check and the parse used in the surrounding blocks
		    // into one call.
		    setEnableGpsSelectedLocations(getBooleanSetting("EnableGpsSelectedLocations", false));

		    String tempTranscribe = settingsDao.loadSetting("EnableTranscribe");
		    // Equivalent to getBooleanSetting("EnableTranscribe", false). The discharge-only read
		    // below follows the same pattern.
		    if (StringUtil.isEmpty(tempTranscribe)) {
		    	setEnableTranscribe(false);
		    } else {
		    	setEnableTranscribe(SqliteUtil.parseBoolean(tempTranscribe));
		    }

		    String tempDischargeOnly = settingsDao.loadSetting("EnableDischargeOnly");
		    if (StringUtil.isEmpty(tempDischargeOnly)) {
		    	setEnableDischargeOnly(false);
		    } else {
		    	setEnableDischargeOnly(SqliteUtil.parseBoolean(tempDischargeOnly));
		    }

		    setEnablePqri(getBooleanSetting("enablePqri", false));
		    setEnablePQRILimits(getBooleanSetting("enablePQRILimits", false));
		    setRememberLastDos(getBooleanSetting("enable_remember_last_dos", false));
		    setEnableNewChargeDosEmpty(getBooleanSetting("enableSetNewChargeDosEmpty", false));

		    // This runs once, while filter_by_location_v4 has not yet been stored true. When the
		    // older filter_by_location flag is also set, user_defaultLocation is written over
		    // multiLocationFilter before that filter is read below.
		    boolean filterByLocationNew = getBooleanSetting("filter_by_location_v4", false);
		    if (!filterByLocationNew) {
    			// The marker is stored even when the older flag is false. Once this runs, later
    			// changes to filter_by_location are never copied here.
    			settingsDao.saveOrUpdateSetting("filter_by_location_v4", SqliteUtil.bindBoolean(true));
			    boolean filterByLocation = getBooleanSetting("filter_by_location", false);
			    if (filterByLocation) {
					String temp = settingsDao.loadSetting("user_defaultLocation");
	    			settingsDao.saveOrUpdateSetting("multiLocationFilter", temp);
			    }
			}

			// Read after the one-time copy above, so a copied default location is picked up on
			// this same load. The multi-location filter flag is derived from whether the text is
			// non-empty and is not stored itself.
			setMultiLocationFilter(settingsDao.loadSetting("multiLocationFilter"));
			if (! StringUtils.isEmpty(getMultiLocationFilter())) {
				setFilterByMultiLocation(true);
			} else {
				setFilterByMultiLocation(false);
			}

		    // Defaults to true when absent, like lazy loading below. The flags in this group
		    // default to false unless a true default is passed.
		    setResetUdfsAndDateLocationForm(getBooleanSetting("reset_date_location_form_and_udfs", true));
			setAskToChangeLocationOnFocusOrLogin(getBooleanSetting("ask_change_location_focus_login", false));
			setConfirmPatientRemoval(getBooleanSetting("ConfirmPatientRemoval", false));
		    setEnableLazyLoading(getBooleanSetting("enable_lazy_loading", true));
		    setAskToSubmitCharges(getBooleanSetting("Ask_To_Submit_Charges", false));
		    setLoggedInOnce(getBooleanSetting("logged_in_once", false));
		    // Starts the "already asked" flag from the stored logged-in-once value. A user who has
		    // logged in before therefore begins with it true, and it is not persisted separately.
		    askedToChangeLocationAfterLoginOnce = isLoggedInOnce();

		    // The welcome guides and the tip flags below default to true when absent. They read
		    // false only after a false value has been saved.
		    setShowWelcomeGuide(getBooleanSetting("show_welcome_guide", true));
		    setShowWelcomeGuide2(getBooleanSetting("show_welcome_guide_v10", true));
			setShowChargeHistoryTip(getBooleanSetting("isShowChargeHistoryTip", true));
			setShowChargeSummaryTip(getBooleanSetting("isShowChargeSummaryTip", true));
			setShowPatientsTip(getBooleanSetting("isShowPatientsTip", true));
			setShowNewPatientsTip(getBooleanSetting("isShowNewPatientsTip", true));
			setShowNewPatientsTip3(getBooleanSetting("isShowNewPatientsTip3", true));
			setShowNewPatientsTip4(getBooleanSetting("isShowNewPatientsTip4", true));
			setShowNewPatientsTip5(getBooleanSetting("isShowNewPatientsTip5", true));
			setShowMenuTip(getBooleanSetting("isShowMenuTip", true));
			setShowInboxMenuTip(getBooleanSetting("isShowInboxMenuTip", true));
			setShowEditPatientTip(getBooleanSetting("isShowEditPatientTip", true));
			setShowChargeTip(getBooleanSetting("isShowChargeTip", true));
			setShowSearchCptTip(getBooleanSetting("isShowSearchCptTip", true));
			setShowSearchIcdTip(getBooleanSetting("isShowSearchIcdTip", true));
			setShowInboxTip(getBooleanSetting("isShowInboxTip", true));
			setShowConversationTip(getBooleanSetting("isShowConversationTip", true));
			setShowComposeTip(getBooleanSetting("isShowComposeTip", true));
			setShowContactsTip(getBooleanSetting("isShowContactsTip", true));
			setShowGroupsTip(getBooleanSetting("isShowGroupsTip", true));
			// Falls back to "18" when the key is absent or empty.
			setMessageFontSize(getStringSetting("MessageFontSize", "18"));
			setShowGroupTip(getBooleanSetting("isShowGroupTip", true));
			setShowFriendRequestsTip(getBooleanSetting("isShowFriendRequestsTip", true));
			setShowInviteFriendTip(getBooleanSetting("isShowInviteFriendTip", true));
			setShowEditProfileTip(getBooleanSetting("isShowEditProfileTip", true));
			setFilterByDialysis(getBooleanSetting("FilterByDialysis", false));
			setFilterByHospital(getBooleanSetting("FilterByHospital", false));

			// Loads into the static supervising fields. The date text is turned into a Date by
			// DateUtil.convertToDate.
			setSupervisingSelected(settingsDao.loadSetting("supervisingSelected"));
			setSupervisingDate(DateUtil.convertToDate(settingsDao.loadSetting("supervisingDate")));

		    // Stored as text produced by DateUtil.convertToString in both save methods and turned
		    // back into a Date here.
		    setLastDateOfService(DateUtil.convertToDate(settingsDao.loadSetting("last_date_of_service")));
		    setGcmRegistrationId(settingsDao.loadSetting("gcmRegistrationId"));
			updateServerGcmRegistrationId = true;

		    setEnableColorFlags(getBooleanSetting("EnableColorFlags", false));
		    setEnableExtendedColorFlags(getBooleanSetting("EnableExtendedColorFlags", false));
		    setEnableBlackFlag(getBooleanSetting("EnableBlackFlag", false));

		    // Defaults to true when nothing is stored.
		    setTriggerIcd10V1Update(getBooleanSetting("triggerIcd10V1Update", true));

		    setEnablePullPatientsByDate(getBooleanSetting("EnablePullPatientsByDate", false));
	    	setSkipColorCode(settingsDao.loadSetting("SkipColorCode"));

		    setPracticeNameToShow(settingsDao.loadSetting("PracticeNameToShow"));

		    // Both ICD dates load as null when nothing is stored. Their getters fill in built-in
		    // dates on first read.
		    setIcd10EffectiveDate(bindLongValue("Icd10EffectiveDate", null));
		    setIcd9ExpireDate(bindLongValue("Icd9ExpireDate", null));

		    String primaryScreen = settingsDao.loadSetting("PrimaryChargeScreen");
		    // Upgrade from three older booleans when no screen is stored yet. The first true flag
		    // wins, in the order CPT, E&M, Favorite CPT. For example, ImmediateCPTEntry false and
		    // ImmediateEnMEntry true give "E&M", and all three false give "Default".
		    if (StringUtil.isEmpty(primaryScreen)) {
			    boolean cptPrimary = getBooleanSetting("ImmediateCPTEntry", false);
			    boolean emPrimary = getBooleanSetting("ImmediateEnMEntry", false);
			    boolean favoritePrimary = getBooleanSetting("ImmediateFavEntry", false);

			    if (cptPrimary) {
			    	setPrimaryChargeScreen("CPT");
				} else if (emPrimary) {
			    	setPrimaryChargeScreen("E&M");
				} else if (favoritePrimary) {
					setPrimaryChargeScreen("Favorite CPT");
				} else {
					setPrimaryChargeScreen("Default");
				}

    			// Stores the derived screen so later loads take the else branch and skip the older
    			// keys.
    			settingsDao.saveOrUpdateSetting("PrimaryChargeScreen", SqliteUtil.bindString(getPrimaryChargeScreen()));
			} else {
			    // The stored text is known to be non-empty here, so the "Default" fallback does
			    // not apply.
			    setPrimaryChargeScreen(getStringSetting("PrimaryChargeScreen", "Default"));
			}

		    setHideCodeNumbers(getBooleanSetting("HideCodeNumbers", false));
		    String hideRecentlyUsed = settingsDao.loadSetting("hideRecentlyIcdUsedCodes");
		    // If the ICD key has never been stored, the older single RemoveRecentlyUsedCodes flag
		    // sets all three hide flags. A stored true for it hides the ICD, CPT and modifier
		    // lists together. Once saveSettings has written the three separate keys, only they are
		    // read.
		    if (StringUtil.isEmpty(hideRecentlyUsed)) {
		    	boolean removeRecentlyUsed = getBooleanSetting("RemoveRecentlyUsedCodes", false);
		    	setHideRecentlyIcdUsedCodes(removeRecentlyUsed);
		    	setHideRecentlyCptUsedCodes(removeRecentlyUsed);
		    	setHideRecentlyModUsedCodes(removeRecentlyUsed);
			} else {
		    	setHideRecentlyIcdUsedCodes(getBooleanSetting("hideRecentlyIcdUsedCodes", false));
		    	setHideRecentlyCptUsedCodes(getBooleanSetting("hideRecentlyCptUsedCodes", false));
		    	setHideRecentlyModUsedCodes(getBooleanSetting("hideRecentlyModUsedCodes", false));
			}

		    setDontSortDrilldowns(getBooleanSetting("DontSortDrilldowns", false));

		    // Falls back to "Default", the same value the constructor assigned earlier.
		    setAfterChargeGoTo(getStringSetting("AfterChargeGoTo", "Default"));

		    setSkipDateLocationScreen(getBooleanSetting("skipDateLocationScreen", false));
			setAppendMostRecentIcdsToFollowupCharge(getBooleanSetting("appendMostRecentIcdsToFollowupCharge", false));
			setAppendMostRecentIcdsToCharge(getBooleanSetting("appendMostRecentIcdsToCharge", false));
			setAskToAddChargeAfterNewPatient(getBooleanSetting("askToAddChargeAfterNewPatient", false));
			// The key name differs from the field name. saveSettings uses the same
			// "AskAddMyPrevIcdOnly" key, and both must stay in step.
			setAddMyPrevIcdOnly(getBooleanSetting("AskAddMyPrevIcdOnly", false));
			setAskToAddImageAfterNewPatient(getBooleanSetting("askToAddImageAfterNewPatient", false));
			setUsePatientLocationNewCharges(getBooleanSetting("usePatientLocationNewCharges", false));

			setScrollToPatientAfterEdit(getBooleanSetting("ScrollToPatientAfterEdit", true));
			setEnableQuickPick(getBooleanSetting("enableQuickPick", false));
			setEnableScreenLock(getBooleanSetting("enableScreenLock", false));
			setDisableFutureDateOfService(getBooleanSetting("disableFutureDateOfService", false));
			setEnableAskIfDementiaPresentForThePatient(getBooleanSetting("enableAskIfDementiaPresentForThePatient", false));
			setEnableAskForCopdFollowUp(getBooleanSetting("enableAskForCopdFollowUp", false));
			setKeepPatientSearchAfterAction(getBooleanSetting("keepPatientSearchAfterAction", false));
			setRequireLoginPassword(getBooleanSetting("requireLoginPassword", false));
			setEnableDuplicateChargeDetection(getBooleanSetting("enableDuplicateChargeDetection", false));
			setDisableSavingChargesWithoutICDcodes(getBooleanSetting("disableSavingChargesWithoutICDcodes", false));
			setBlockChargesWithoutCpt(getBooleanSetting("blockChargesWithoutCpt", false));
			setDisableNoIcdWarning(getBooleanSetting("disableNoIcdWarning", false));

			// These four credential strings default to "" when absent, so the non-blank check in
			// its credentials method is false until all four are filled.
			setVitalWareCnonce(getStringSetting("VitalWareCnonce", ""));
			setVitalWareOauthToken(getStringSetting("VitalWareOauthToken", ""));
			setVitalWareOauthVerifier(getStringSetting("VitalWareOauthVerifier", ""));
			setVitalWareUserName(getStringSetting("VitalWareUserName", ""));

			setImoOrganizationId(getStringSetting("imoOrganizationId", ""));
			// The email is stored under UserEmailAddress, not under a key named after the field.
			setEmail(getStringSetting("UserEmailAddress", ""));
			setImoServerHost(getStringSetting("imoServerHost", ""));
			setImoServerPort(getStringSetting("imoServerPort", ""));
			setImoServerHostCpt(getStringSetting("imoServerHostCpt", ""));
			setImoServerPortCpt(getStringSetting("imoServerPortCpt", ""));

			// Both user-defined-field ids stay null when nothing is stored. saveSettings writes
			// them back with SqliteUtil.bindLong.
			setDialysisN18dot5ColorUdfId(bindLongValue("DialysisN18dot5ColorUdfId", null));
			setSignOffColorUdfId(bindLongValue("SignOffColorUdfId", null));
			setEnableHandOffNotifications(getBooleanSetting("EnableHandOffNotifications", false));

			setEnableDialysisFeatures(getBooleanSetting("EnableDialysisFeatures", false));
			setEnableDialysisFeaturesV2(getBooleanSetting("EnableDialysisFeaturesV2", false));
			setEnableDialysisFeaturesV4(getBooleanSetting("EnableDialysisFeaturesV4", false));
			setDisableRVUValues(getBooleanSetting("DisableRVUValues", false));
			setRequirePcpForHospPatient(getBooleanSetting("RequirePcpForHospPatient", false));
			setEnableNewFollowUpDischarge(getBooleanSetting("EnableNewFollowUpDischarge", false));
			setEnableFollowupAppointment(getBooleanSetting("enableFollowupAppointment", false));

			setDialysisCaseType(getStringSetting("DialysisCaseType", ""));

			setPasswordPolicyDesc(getStringSetting("passwordPolicyDesc", ""));
			setPasswordPolicyRegEx(getStringSetting("passwordPolicyRegEx", ""));
			setPasswordPolicyFirstLogin(getBooleanSetting("passwordPolicyFirstLogin", false));
			setPasswordPolicyExpired(getBooleanSetting("passwordPolicyExpired", false));
			setAskedToEnableTouchIdOnce(getBooleanSetting("askedToEnableTouchIdOnce", false));

			// Passing the stored text through setViewMode narrows it to "Portrait" or "Landscape".
			setViewMode(getStringSetting("selectedViewMode", "Landscape"));
			setEnableGestationModifiers(getBooleanSetting("enableGestationModifiers", false));
			setEnableAssistantSurgeonModifiers(getBooleanSetting("enableAssistantSurgeonModifiers", false));
			setEnableHudsonPlaceOfServiceSelection(getBooleanSetting("enableHudsonPlaceOfServiceSelection", false));
			setEnableFetalModifiers(getBooleanSetting("enableFetalModifiers", false));
			setUserIsMidLevel(getBooleanSetting("userIsMidLevel", false));
			// These calls set static fields, so the loaded values are shared across instances.
			setEnableBarcodeScanner(getBooleanSetting("enableBarcodeScanner", false));
			setEnableIMOproxy(getBooleanSetting("enableIMOproxy", false));

			setObgynMidLevelAssistantSurgeonInsurances(getStringSetting("obgynMidLevelAssistantSurgeonInsurances", ""));

			setAskToAddImageForNewPatients(getBooleanSetting("AskToAddImageForNewPatients", false));
			setCaptureFacesheetForAllPatients(getBooleanSetting("CaptureFacesheetForAllPatients", false));

			setProviderFilterOnOwnerOnly(getBooleanSetting("ProviderFilterOnOwnerOnly", false));
			setEnableAskDischargeNotes(getBooleanSetting("EnableAskDischargeNotes", false));

			setEnableAKICopyOwnerToRender(getBooleanSetting("EnableAKICopyOwnerToRender", false));
			setEnableDialysisVisitProviderChange(getBooleanSetting("EnableDialysisVisitProviderChange", false));

			setEnableSchedulerMode(getBooleanSetting("enableSchedulerMode", false));
			setEnableTelehealthVideo(getBooleanSetting("enableTelehealthVideo", false));
			setShowSchedulerOnLogin(getBooleanSetting("showSchedulerOnLogin", false));
			setPrevShowSchedulerOnLogin(getBooleanSetting("prevShowSchedulerOnLogin", false));
			setSubmitSchedulerApprovedChargesImmediately(getBooleanSetting("SubmitSchedulerApprovedChargesImmediately", false));
			// Loaded from the key subsequentDateClone, which saveSettings also uses.
			setUseSubsequentDateOnClone(getBooleanSetting("subsequentDateClone", false));
			setEnableAppointmentCalendar(getBooleanSetting("enableAppointmentCalendar", false));
			String strLoginCount = settingsDao.loadSetting("loginCount");
			// Empty stored text means no logins yet and gives 0.
			int loginCount = !StringUtil.isEmpty(strLoginCount) ? SqliteUtil.parseInt(strLoginCount) : 0;
			setLoginCount(loginCount);

			// Closes the span opened before the first read, including the upgrade writes above.
			settingsDao.endAtomic();

			// Set after everything has loaded, so later constructors skip the whole load.
			settingsLoaded = Boolean.TRUE;
		}
    }

	/**
	 * Reads one key through the static DAO. Absent or empty text returns defaultValue unchanged,
	 * and the constructor passes null for it. Any other text is handed to SqliteUtil.parseLong.
	 */
	public static Long bindLongValue(String settingName, Long defaultValue) {
		String dbValue = settingsDao.loadSetting(settingName);
		if (StringUtil.isEmpty(dbValue)) {
			return defaultValue;
		} else {
			return SqliteUtil.parseLong(dbValue);
		}
	}

	public static Date getSupervisingDate() {
		return supervisingDate;
	}

	public static String getSupervisingSelected() {
		return supervisingSelected;
	}

	/**
	 * Builds the path on the first call and caches it in the static field, so the Context is used
	 * only then. isBlank treats null, empty and whitespace-only as not yet built. The file sits
	 * under the app's external Pictures directory.
	 */
	public static String getTempCameraImagePath(Context context) {
		if (StringUtils.isBlank(tempCameraImagePath)) {
			tempCameraImagePath = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/mdcoder_temp.jpg";
		}
		return tempCameraImagePath;
	}

	public static boolean isConnectNow() {
		return connectNow;
	}

	public static boolean isEnableAskDischargeNotes() {
		return enableAskDischargeNotes;
	}

	public static boolean isEnableIMOproxy() {
		return enableIMOproxy;
	}

	public static boolean isLoadingPatientCache() {
		return loadingPatientCache;
	}

	/**
	 * connectNow and loadingPatientCache are static runtime flags and are not written by
	 * saveSettings.
	 */
	public static void setConnectNow(boolean connectNow) {
		SettingsManager.connectNow = connectNow;
	}

	public static void setEnableIMOproxy(boolean enableIMOproxy) {
		SettingsManager.enableIMOproxy = enableIMOproxy;
	}

	public static void setLoadingPatientCache(boolean loadingPatientCache) {
		SettingsManager.loadingPatientCache = loadingPatientCache;
	}

	/**
	 * Static, so every instance sees the change. It is written to storage only by the next
	 * saveSettings or saveOftenChangedSettings call.
	 */
	public static void setSupervisingDate(Date supervisingDate) {
		SettingsManager.supervisingDate = supervisingDate;
	}

	public static void setSupervisingSelected(String supervisingSelected) {
		SettingsManager.supervisingSelected = supervisingSelected;
	}

	// Shifts the ids of columns at or after changedField by the given amount
    @SuppressWarnings("unchecked")
	public final Vector adjustColumnIds(Vector oldColumns, Integer changedField, int shift) {
        // Returns a new Vector but puts the same column objects in it, changed in place. A caller
        // still holding the old vector sees the new ids too. For example, ids 3, 17 and 20 with
        // changedField 17 and shift 1 become 3, 18 and 21, in the same order. An empty input gives
        // an empty Vector.
        Vector newColumns = new Vector();
        for (int index = 0; index < oldColumns.size(); index++) {
            VirtualColumnVisibility column = (VirtualColumnVisibility)oldColumns.get(index);
            // Uses greater-or-equal, so a column whose id equals changedField is moved as well.
            if (column.getColumnId().intValue() >= changedField.intValue()) {
            	column.setColumnId(column.getColumnId().intValue() + shift);
            	// The label is looked up again from the new id, so the shown text matches the
            	// shifted column.
            	column.setLabel(PatientColumnConfigUtil.getFieldLabel(column.getColumnId()));
            }
            newColumns.add(column);
        }

        return newColumns;
    }

	public void clearAllFilters() {
        // Only a filter slot with a field name is cleared, along with its value and location-code
        // flag. An empty slot is left untouched.
        if (! StringUtil.isEmpty(getSettings().filterFieldName1)) {
        	getSettings().filterFieldName1 = "";
        	getSettings().filterValue1 = "";
        	getSettings().locationFilterCodeApplied = false;
        }

        if (! StringUtil.isEmpty(getSettings().filterFieldName2)) {
        	getSettings().filterFieldName2 = "";
        	getSettings().filterValue2 = "";
        	getSettings().locationFilterCodeApplied2 = false;
        }

        // Empty strings rather than null, so saveSettings stores "" for these filters. The teams
        // filter text is cleared, but its flag is not changed here.
        setMultiLocationFilter("");
        setFilterByMultiLocation(false);
        setMultiProviderFilter("");
        setFilterByProvider(false);
        setMultiTeamsFilter("");
        saveSettings();

		// The charge filter flags are cleared after the first save, so only the second save below
		// writes them. Each save writes every key.
		setChargeFilterApplied(false);
		setChargeFilterWithCharges(false);

		savePersistantState();
	}

	public String getAfterChargeGoTo() {
		return this.afterChargeGoTo;
	}

	public boolean getChargeFilterApplied() {
		return this.chargeFilterApplied;
	}

	public boolean getChargeFilterWithCharges() {
		return this.chargeFilterWithCharges;
	}

	/**
	 * Never returns null. An unset URL reads as "" and is stored as "".
	 */
	public String getChatterServerUrl() {
		String chatterServerUrl1 = this.chatterServerUrl;
		return chatterServerUrl1 == null ? "" : chatterServerUrl1;
	}

	public String getDefaultCaseType() {
		return this.defaultCaseType;
	}

	public String getDefaultLocation() {
		return this.defaultLocation;
	}

	public String getDefaultServiceGroupKey() {
		return this.defaultServiceGroupKey == null ? "" : this.defaultServiceGroupKey;
	}

	public String getDeviceUniqueToken() {
		return this.deviceUniqueToken;
	}

	public String getDialysisCaseType() {
		return this.dialysisCaseType;
	}

	public Long getDialysisN18dot5ColorUdfId() {
		return this.dialysisN18dot5ColorUdfId;
	}

	public String getEmail() {
		return email;
	}

	public String getGcmRegistrationId() {
		return this.gcmRegistrationId;
	}

	/**
	 * Fills a built-in date in milliseconds when nothing is set and keeps it in the field.
	 * saveSettings calls this getter, so that date is then stored and loads back on the next run.
	 */
	public Long getIcd10EffectiveDate() {
		if (this.icd10EffectiveDate == null) {
			setIcd10EffectiveDate(DateUtil.convertToDate("2015-10-01", "yyyy-MM-dd").getTime());
		}
		return this.icd10EffectiveDate;
	}

	/**
	 * Same lazy fill as the ICD-10 getter, with its own built-in date.
	 */
	public Long getIcd9ExpireDate() {
		if (this.icd9ExpireDate == null) {
			setIcd9ExpireDate(DateUtil.convertToDate("2015-09-30", "yyyy-MM-dd").getTime());
		}
		return this.icd9ExpireDate;
	}

	public String getImoOrganizationId() {
		return this.imoOrganizationId;
	}

	public String getImoServerHost() {
		return this.imoServerHost;
	}

	public String getImoServerHostCpt() {
		return this.imoServerHostCpt;
	}

	public String getImoServerPort() {
		return this.imoServerPort;
	}

	public String getImoServerPortCpt() {
		return this.imoServerPortCpt;
	}

	public Date getLastDateOfService() {
		return this.lastDateOfService;
	}

	public Date getLastLocalSyncTime() {
		return lastLocalSyncTime;
	}

	public String getLastSyncTime() {
		return this.lastSyncTime;
	}

	/**
	 * Blocks until this instance's charge-key permit is free. The caller must later call
	 * returnLockedSoftDeletedChargeKeys.
	 */
	public void getLockedSoftDeletedChargeKeys() {
		try {
			this.chargeKeyLock.acquire();
		} catch (InterruptedException e) {
			// An interrupt while waiting still ends with the permit held, so callers can always
			// pair this with a release. Catching InterruptedException clears the thread's
			// interrupt flag, which is why it is set again afterwards.
			this.chargeKeyLock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Same pattern for note keys. An interrupted wait still takes the permit and then restores the
	 * interrupt flag.
	 */
	public void getLockedSoftDeletedNoteKeys() {
		try {
			this.noteKeyLock.acquire();
		} catch (InterruptedException e) {
			this.noteKeyLock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	public int getLoginCount() {
		return loginCount;
	}

	public String getMessageFontSize() {
		return m_messageFontSize;
	}

	public String getMultiLocationFilter() {
		return this.multiLocationFilter;
	}

	public String getMultiProviderFilter() {
		return this.multiProviderFilter;
	}

	public String getMultiTeamsFilter() {
		return this.multiTeamsFilter;
	}

	public String getObgynMidLevelAssistantSurgeonInsurances() {
		return this.obgynMidLevelAssistantSurgeonInsurances;
	}

	/**
	 * Unboxes the Integer field. It relies on the field never being null.
	 */
	public int getOrderCodesType() {
		return this.orderCodesType;
	}

	/**
	 * Null reads as "", which saveSettings then stores.
	 */
	public String getOwnerPhysician() {
		return this.ownerPhysician == null ? "" : this.ownerPhysician;
	}

	public String getPasswordPolicyDesc() {
		return this.passwordPolicyDesc;
	}

	public String getPasswordPolicyRegEx() {
		return this.passwordPolicyRegEx;
	}

	/**
	 * Returns the live list, not a copy. It is not persisted.
	 */
	public List<FollowUpRequest> getPatientFollowUps() {
		return patientFollowUps;
	}

	/**
	 * Returns the live vector. Changes made through it are encoded by the next saveSettings.
	 */
	public Vector getPatientListLine1DisplayColumns() {
		return patientListLine1DisplayColumns;
	}

	public Vector getPatientListLine2DisplayColumns() {
		return patientListLine2DisplayColumns;
	}

	public Vector getPatientListLine3DisplayColumns() {
		return patientListLine3DisplayColumns;
	}

	public AppConstants.EPatientListToolbarAction getPatientListToolbarActionSelected() {
		return patientListToolbarActionSelected;
	}

	public String getPracticeNameToShow() {
		return practiceNameToShow;
	}

	public String getPrimaryChargeScreen() {
		return primaryChargeScreen;
	}

	public String getRegBillerEmail() {
		return regBillerEmail;
	}

	public String getRegBillerFirstName() {
		return regBillerFirstName;
	}

	public String getRegBillerLastName() {
		return regBillerLastName;
	}

	public String getRegBillerPassword() {
		return regBillerPassword;
	}

	public String getRegBillerPhone() {
		return regBillerPhone;
	}

	public String getRegEmail() {
		return regEmail;
	}

	public String getRegFirstName() {
		return regFirstName;
	}

	public String getRegInpatientOrAmbulatory() {
		return regInpatientOrAmbulatory;
	}

	public String getRegLastName() {
		return regLastName;
	}

    public ArrayList<Location> getRegLocations() {
		return regLocations;
	}

	public String getRegPassword() {
		return regPassword;
	}

	public String getRegPhone() {
		return regPhone;
	}

	public String getRegPracticeName() {
		return regPracticeName;
	}

	public String getRegSpecialty() {
		return regSpecialty;
	}

	public String getRegZip() {
		return regZip;
	}

	public HashMap<Date, String> getScheduledPatientCounts() {
		return this.scheduledPatientCounts;
	}

	public HashMap<Date, String> getScheduledPatientRangeCounts() {
		return this.scheduledPatientRangeCounts;
	}

	/**
	 * Returns the one shared object. saveSettings and resetPersistantState synchronize on it while
	 * they use it.
	 */
	public PersistSettings getSettings() {
		return settings ;
	}

	public Long getSignOffColorUdfId() {
		return this.signOffColorUdfId;
	}

	public String getSkipColorCode() {
		return this.skipColorCode;
	}

	@SuppressWarnings("unchecked")
	public BigVector getSoftDeletedCharges() {
		BigVector softDeletedCharges = new BigVector();
		if (! StringUtil.isEmpty(this.softDeletedCharges)) {
			String[] chargeKeys = StringUtil.split(this.softDeletedCharges, ",");
			for (int index = 0; index < chargeKeys.length; index++) {
				String chargeKey = chargeKeys[index];
				if (! StringUtil.isEmpty(chargeKey)) {
					try {
						softDeletedCharges.addElement(new Long(Long.parseLong(chargeKey)));
					} catch (Exception e) {
					}
				}
			}
		}

		return softDeletedCharges;
	}

	@SuppressWarnings("unchecked")
	public BigVector getSoftDeletedNotes() {
		BigVector softDeletedNotes = new BigVector();
		if (! StringUtil.isEmpty(this.softDeletedNotes)) {
			String[] noteKeys = StringUtil.split(this.softDeletedNotes, ",");
			for (int index = 0; index < noteKeys.length; index++) {
				String noteKey = noteKeys[index];
				if (! StringUtil.isEmpty(noteKey)) {
					try {
						softDeletedNotes.addElement(noteKey);
					} catch (Exception e) {
					}
				}
			}
		}

		return softDeletedNotes;
	}

	public Date getUseSyncDate() {
		return this.useSyncDate;
	}

	/**
	 * Null reads as "", so saveSettings stores "".
	 */
	public String getUserEntityKey() {
		return this.userEntityKey == null ? "" : this.userEntityKey;
	}

	/**
	 * Null reads as "Landscape", matching the setter's fallback.
	 */
	public String getViewMode() {
		return this.viewMode == null ? "Landscape" : this.viewMode;
	}

	public String getVitalWareCnonce() {
		return vitalWareCnonce;
	}

	public String getVitalWareOauthToken() {
		return vitalWareOauthToken;
	}

	public String getVitalWareOauthVerifier() {
		return vitalWareOauthVerifier;
	}

	public String getVitalWareUserName() {
		return vitalWareUserName;
	}

	public List<String> getVitalwareCookie() {
		return vitalwareCookie;
	}

	public Long getVitalwareCookieSyncTime() {
		return vitalwareCookieSyncTime;
	}

	/**
	 * True only when the organization id, host and port are all non-blank, meaning not null, empty
	 * or whitespace.
	 */
	public boolean hasImoCredentials() {
		return StringUtils.isNotBlank(imoOrganizationId)
				&& StringUtils.isNotBlank(imoServerHost)
				&& StringUtils.isNotBlank(imoServerPort);
	}

	/**
	 * Uses the same organization id as the method above but a separate host and port pair.
	 */
	public boolean hasImoCredentialsCpt() {
		return StringUtils.isNotBlank(this.imoOrganizationId)
				&& StringUtils.isNotBlank(this.imoServerHostCpt)
				&& StringUtils.isNotBlank(this.imoServerPortCpt);
	}

	/**
	 * Needs all four credential strings to be non-blank. Any one of them empty, which is the
	 * loaded default, gives false.
	 */
	public boolean hasVitalWareCredentials() {
		return StringUtils.isNotBlank(vitalWareCnonce)
				&& StringUtils.isNotBlank(vitalWareOauthToken)
				&& StringUtils.isNotBlank(vitalWareOauthVerifier)
				&& StringUtils.isNotBlank(vitalWareUserName);
	}

	/**
	 * Needs both a stored username and password and a non-empty server URL.
	 */
	public boolean isAbleToLoginIn() {
		if (isLoginConfigured() && isUrlConfigured()) return true;
		return false;
	}

	public boolean isAddMyPrevIcdOnly() {
		return this.addMyPrevIcdOnly;
	}

	public boolean isAppendMostRecentIcdsToCharge() {
		return this.appendMostRecentIcdsToCharge;
	}

	public boolean isAppendMostRecentIcdsToFollowupCharge() {
		return this.appendMostRecentIcdsToFollowupCharge;
	}

	public boolean isAskToAddChargeAfterNewPatient() {
		return this.askToAddChargeAfterNewPatient;
	}

	public boolean isAskToAddImageAfterNewPatient() {
		return this.askToAddImageAfterNewPatient;
	}

	public boolean isAskToAddImageForNewPatients() {
		return this.askToAddImageForNewPatients;
	}

	public boolean isAskToChangeLocationOnFocusOrLogin() {
		return this.askToChangeLocationOnFocusOrLogin;
	}

	public boolean isAskToInsertDummyData() {
		return askToInsertDummyData;
	}

	public boolean isAskToSubmitCharges() {
		return askToSubmitCharges;
	}

	public boolean isAskedToChangeLocationAfterLoginOnce() {
		return askedToChangeLocationAfterLoginOnce;
	}

	public boolean isAskedToEnableTouchIdOnce() {
		return askedToEnableTouchIdOnce;
	}

	public boolean isBlockChargesWithoutCpt() {
		return this.blockChargesWithoutCpt;
	}

	public boolean isCaptureFacesheetForAllPatients() {
		return this.captureFacesheetForAllPatients;
	}

	public boolean isClearAllMessages() {
		return clearAllMessages;
	}

	public boolean isConfirmPatientRemoval() {
	    return confirmPatientRemoval;
	}

	public boolean isDisableFutureDateOfService() {
		return disableFutureDateOfService;
	}

	public boolean isDisableNoIcdWarning() {
		return disableNoIcdWarning;
	}

	public boolean isDisableRVUValues() {
	    return disableRVUValues;
	}

	public boolean isDisableSavingChargesWithoutICDcodes() {
		return this.disableSavingChargesWithoutICDcodes;
	}

	public boolean isDontSortDrilldowns() {
		return this.dontSortDrilldowns;
	}

	public boolean isEnableAKICopyOwnerToRender() {
		return enableAKICopyOwnerToRender;
	}

	public boolean isEnableAppointmentCalendar() {
		return this.enableAppointmentCalendar;
	}

	public boolean isEnableAskForCopdFollowUp() {
		return enableAskForCopdFollowUp;
	}

	public boolean isEnableAskIfDementiaPresentForThePatient() {
		return enableAskIfDementiaPresentForThePatient;
	}

	public boolean isEnableAssistantSurgeonModifiers() {
		return enableAssistantSurgeonModifiers;
	}

	public boolean isEnableBarcodeScanner() {
		return enableBarcodeScanner;
	}

	public boolean isEnableBlackFlag() {
		return enableBlackFlag;
	}

	public boolean isEnableColorFlags() {
		return enableColorFlags;
	}

	public boolean isEnableDialysisFeatures() {
		return enableDialysisFeatures;
	}

	public boolean isEnableDialysisFeaturesV2() {
		return enableDialysisFeaturesV2;
	}

	public boolean isEnableDialysisFeaturesV4() {
		return enableDialysisFeaturesV4;
	}

	public boolean isEnableDialysisVisitProviderChange() {
		return enableDialysisVisitProviderChange;
	}

	public boolean isEnableDischargeOnly() {
		return enableDischargeOnly;
	}

	public boolean isEnableDuplicateChargeDetection() {
		return enableDuplicateChargeDetection;
	}

	public boolean isEnableExtendedColorFlags() {
		return enableExtendedColorFlags;
	}

	public boolean isEnableFetalModifiers() {
		return enableFetalModifiers;
	}

	public boolean isEnableFollowupAppointment() {
		return enableFollowupAppointment;
	}

	public boolean isEnableGestationModifiers() {
		return enableGestationModifiers;
	}

	public boolean isEnableGpsSelectedLocations() {
		return enableGpsSelectedLocations;
	}

	public boolean isEnableHandOffNotifications() {
		return enableHandOffNotifications;
	}

	public boolean isEnableHudsonPlaceOfServiceSelection() {
		return this.enableHudsonPlaceOfServiceSelection;
	}

	public boolean isEnableLazyLoading() {
		return enableLazyLoading;
	}

	public boolean isEnableNewChargeDosEmpty() {
		return enableNewChargeDosEmpty;
	}

	public boolean isEnableNewFollowUpDischarge() {
		return enableNewFollowUpDischarge;
	}

	public boolean isEnablePQRILimits() {
		return enablePQRILimits;
	}

	public boolean isEnablePqri() {
		return enablePqri;
	}

	public boolean isEnablePullPatientsByDate() {
		return enablePullPatientsByDate;
	}

	public boolean isEnableQuickPick() {
		return enableQuickPick;
	}

	public boolean isEnableSchedulerMode() {
		return enableSchedulerMode;
	}

	public boolean isEnableScreenLock() {
		return enableScreenLock;
	}

	public boolean isEnableTelehealthVideo() {
		return enableTelehealthVideo;
	}

	public boolean isEnableTranscribe() {
		return enableTranscribe;
	}

	public boolean isFilterByDialysis() {
		return filterByDialysis;
	}

	public boolean isFilterByHospital() {
		return filterByHospital;
	}

	public boolean isFilterByMultiLocation() {
		return filterByMultiLocation;
	}

	public boolean isFilterByProvider() {
		return filterByProvider;
	}

	public boolean isFilterByTeams() {
		return filterByTeams;
	}

	public boolean isHideCodeNumbers() {
		return hideCodeNumbers;
	}

	public boolean isHideRecentlyCptUsedCodes() {
		return hideRecentlyCptUsedCodes;
	}

	public boolean isHideRecentlyIcdUsedCodes() {
		return hideRecentlyIcdUsedCodes;
	}

	public boolean isHideRecentlyModUsedCodes() {
		return hideRecentlyModUsedCodes;
	}

	public boolean isJustLaunchedAskChangeLocation() {
		return justLaunchedAskChangeLocation;
	}

	public boolean isKeepPatientSearchAfterAction() {
		return keepPatientSearchAfterAction;
	}

	public boolean isLoggedInOnce() {
		return loggedInOnce;
	}

	public boolean isLoginConfigured() {
        if (isLoginCrendentialsSet()) return true;
        return false;
	}

	/**
	 * Reads the shared PersistSettings. An empty username or password makes login count as not
	 * configured.
	 */
	public boolean isLoginCrendentialsSet() {
		return !StringUtil.isEmpty(getSettings().m_username) && !StringUtil.isEmpty(getSettings().m_password);
	}

	public boolean isOrderCodesAsc() {
		return this.orderCodesAsc;
	}

	public boolean isPasswordPolicyExpired() {
		return this.passwordPolicyExpired;
	}

	public boolean isPasswordPolicyFirstLogin() {
		return passwordPolicyFirstLogin;
	}

	public boolean isPrevShowSchedulerOnLogin() {
		return prevShowSchedulerOnLogin;
	}

	public boolean isProviderFilterOnOwnerOnly() {
		return providerFilterOnOwnerOnly;
	}

	/**
	 * Compares the stored text with "true". "false", null or any other text gives false.
	 */
	public boolean isPurgePostSubmit() {
	    return (purgePostSubmit != null && purgePostSubmit.equals("true"));
	}

	public boolean isRegIsPqri() {
		return regIsPqri;
	}

	public boolean isRememberLastDos() {
		return this.rememberLastDos;
	}

	public boolean isRequireLoginPassword() {
		return requireLoginPassword;
	}

	public boolean isRequirePcpForHospPatient() {
		return requirePcpForHospPatient;
	}

	public boolean isResetUdfsAndDateLocationForm() {
		return resetUdfsAndDateLocationForm;
	}

	public boolean isScrollToPatientAfterEdit() {
		return scrollToPatientAfterEdit;
	}

	public boolean isShowChargeHistoryTip() {
		return this.showChargeHistoryTip;
	}

	public boolean isShowChargeSummaryTip() {
		return this.showChargeSummaryTip;
	}

	public boolean isShowChargeTip() {
		return this.showChargeTip;
	}

	public boolean isShowComposeTip() {
		return this.showComposeTip;
	}

	public boolean isShowContactsTip() {
		return this.showContactsTip;
	}

	public boolean isShowConversationTip() {
		return this.showConversationTip;
	}

	public boolean isShowEditPatientTip() {
		return this.showEditPatientTip;
	}

	public boolean isShowEditProfileTip() {
		return this.showEditProfileTip;
	}

	public boolean isShowFriendRequestsTip() {
		return this.showFriendRequestsTip;
	}

	public boolean isShowGroupTip() {
		return this.showGroupTip;
	}

	public boolean isShowGroupsTip() {
		return this.showGroupsTip;
	}

	public boolean isShowInboxMenuTip() {
		return this.showInboxMenuTip;
	}

	public boolean isShowInboxTip() {
		return this.showInboxTip;
	}

	public boolean isShowInviteFriendTip() {
		return this.showInviteFriendTip;
	}

	public boolean isShowMenuTip() {
		return this.showMenuTip;
	}

	public boolean isShowMessagesImmediately() {
		return this.showMessagesImmediately;
	}

	public boolean isShowNewPatientsTip() {
		return this.showNewPatientsTip;
	}

	public boolean isShowNewPatientsTip3() {
		return this.showNewPatientsTip3;
	}

	public boolean isShowNewPatientsTip4() {
		return showNewPatientsTip4;
	}

	public boolean isShowNewPatientsTip5() {
		return showNewPatientsTip5;
	}

	public boolean isShowPatientsTip() {
		return this.showPatientsTip;
	}

	public boolean isShowSchedulerOnLogin() {
		return showSchedulerOnLogin;
	}

	public boolean isShowSearchCptTip() {
		return this.showSearchCptTip;
	}

	public boolean isShowSearchIcdTip() {
		return this.showSearchIcdTip;
	}

	public boolean isShowWelcomeGuide() {
		return showWelcomeGuide;
	}

	public boolean isShowWelcomeGuide2() {
		return showWelcomeGuide2;
	}

	public boolean isShowingLockScreen() {
		return showingLockScreen;
	}

	public boolean isSkipDateLocationScreen() {
		return this.skipDateLocationScreen;
	}

	public boolean isSkipRegBiller() {
		return skipRegBiller;
	}

	public boolean isSubmitNow() {
		return submitNow;
	}

	public boolean isSubmitSchedulerApprovedChargesImmediately() {
		return submitSchedulerApprovedChargesImmediately;
	}

	public boolean isTriggerIcd10V1Update() {
		return triggerIcd10V1Update;
	}

	public boolean isUpdateServerGcmRegistrationId() {
		return updateServerGcmRegistrationId;
	}

	/**
	 * Only an exactly empty URL counts as not configured. The value comes from the server_url key.
	 */
	public boolean isUrlConfigured() {
        if (getSettings().m_syncServerUrl.equals("")) return false;
        return true;
	}

	public boolean isUsePatientLocationNewCharges() {
		return usePatientLocationNewCharges;
	}

	public boolean isUseSubsequentDateOnClone() {
		return useSubsequentDateOnClone;
	}

	public boolean isUserIsMidLevel() {
		return userIsMidLevel;
	}

	public boolean isValidLogin() {
		return validLogin;
	}

	/**
	 * Resets the shared PersistSettings under its lock, then clears the device token and the three
	 * scheduler flags. It finishes by writing every key through a full save.
	 */
	public void resetPersistantState() {
		synchronized (settings) {
			settings.resetPersistantState();
		}

		setDeviceUniqueToken("");

		showSchedulerOnLogin = false;
		prevShowSchedulerOnLogin = false;
		submitSchedulerApprovedChargesImmediately = false;
		savePersistantState();
	}

	/**
	 * Gives back the charge-key permit. Calling it without a matching acquire raises the permit
	 * count above one and lets two holders in.
	 */
	public void returnLockedSoftDeletedChargeKeys() {
		this.chargeKeyLock.release();
	}

	/**
	 * Gives back the note-key permit, with the same pairing rule as for charges.
	 */
	public void returnLockedSoftDeletedNoteKeys() {
		this.noteKeyLock.release();
	}

	/**
	 * Writes only four keys: the last date of service, the registration id and the two supervising
	 * fields. This is much less than a full save, and saveSettings writes the same four keys with
	 * the same conversions.
	 */
	public void saveOftenChangedSettings() {
		settingsDao.startAtomic();
		settingsDao.saveOrUpdateSetting("last_date_of_service", DateUtil.convertToString(getLastDateOfService()));
		settingsDao.saveOrUpdateSetting("gcmRegistrationId", getGcmRegistrationId());
		settingsDao.saveOrUpdateSetting("supervisingDate", DateUtil.convertToString(getSupervisingDate()));
		settingsDao.saveOrUpdateSetting("supervisingSelected", getSupervisingSelected());
		settingsDao.endAtomic();
	}

	/**
	 * A plain alias for a full saveSettings.
	 */
	public void savePersistantState() {
        saveSettings();
	}

	public void saveSettings() {
		saveSettings(false);
	}

	public void setAddMyPrevIcdOnly(boolean addMyPrevIcdOnly) {
		this.addMyPrevIcdOnly = addMyPrevIcdOnly;
	}

	public void setAfterChargeGoTo(String afterChargeGoTo) {
		this.afterChargeGoTo = afterChargeGoTo;
	}

	public void setAppendMostRecentIcdsToCharge(boolean isAppendMostRecentIcdsToCharge) {
		this.appendMostRecentIcdsToCharge = isAppendMostRecentIcdsToCharge;
	}

	public void setAppendMostRecentIcdsToFollowupCharge(boolean appendMostRecentIcdsToFollowupCharge) {
		this.appendMostRecentIcdsToFollowupCharge = appendMostRecentIcdsToFollowupCharge;
	}

	public void setAskToAddChargeAfterNewPatient(boolean askToAddChargeAfterNewPatient) {
		this.askToAddChargeAfterNewPatient = askToAddChargeAfterNewPatient;
	}

	public void setAskToAddImageAfterNewPatient(boolean askToAddImageAfterNewPatient) {
		this.askToAddImageAfterNewPatient = askToAddImageAfterNewPatient;
	}

	public void setAskToAddImageForNewPatients(boolean askToAddImageForNewPatients) {
		this.askToAddImageForNewPatients = askToAddImageForNewPatients;
	}

	public void setAskToChangeLocationOnFocusOrLogin(boolean askToChangeLocationOnFocusOrLogin) {
		this.askToChangeLocationOnFocusOrLogin = askToChangeLocationOnFocusOrLogin;
	}

	public void setAskToInsertDummyData(boolean askToInsertDummyData) {
		this.askToInsertDummyData = askToInsertDummyData;
	}

	public void setAskToSubmitCharges(boolean askToSubmitCharges) {
		this.askToSubmitCharges = askToSubmitCharges;
	}

	public void setAskedToChangeLocationAfterLoginOnce(boolean askedToChangeLocationAfterLoginOnce) {
		this.askedToChangeLocationAfterLoginOnce = askedToChangeLocationAfterLoginOnce;
	}

	public void setAskedToEnableTouchIdOnce(boolean askedToEnableTouchIdOnce) {
		this.askedToEnableTouchIdOnce = askedToEnableTouchIdOnce;
	}

	public void setBlockChargesWithoutCpt(boolean blockChargesWithoutCpt) {
		this.blockChargesWithoutCpt = blockChargesWithoutCpt;
	}

	public void setCaptureFacesheetForAllPatients(boolean captureFacesheetForAllPatients) {
		this.captureFacesheetForAllPatients = captureFacesheetForAllPatients;
	}

	/**
	 * Persisted as filter_charged_applied. The with-charges flag below is persisted as
	 * filter_charged_patients.
	 */
	public void setChargeFilterApplied(boolean isChargeFilterApplied) {
		this.chargeFilterApplied = isChargeFilterApplied;
	}

	public void setChargeFilterWithCharges(boolean isChargeFilterWithCharges) {
		this.chargeFilterWithCharges = isChargeFilterWithCharges;
	}

	/**
	 * Null is stored as "", matching the getter.
	 */
	public void setChatterServerUrl(String chatterServerUrl) {
		this.chatterServerUrl = chatterServerUrl == null ? "" : chatterServerUrl;
	}

	public void setClearAllMessages(boolean clearAllMessages) {
		this.clearAllMessages = clearAllMessages;
	}

	public void setConfirmPatientRemoval(boolean confirmPatientRemoval) {
		this.confirmPatientRemoval = confirmPatientRemoval;
	}

	public void setDefaultCaseType(String defaultCaseType) {
		this.defaultCaseType = defaultCaseType;
	}

	public void setDefaultLocation(String defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	/**
	 * Null is stored as "", so the getter's own null check is not reached for values set here.
	 */
	public void setDefaultServiceGroupKey(String defaultServiceGroupKey) {
		this.defaultServiceGroupKey = defaultServiceGroupKey == null ? "" : defaultServiceGroupKey;
	}

	public void setDeviceUniqueToken(String deviceUniqueToken) {
		this.deviceUniqueToken = deviceUniqueToken;
	}

	public void setDialysisCaseType(String dialysisCaseType) {
		this.dialysisCaseType = dialysisCaseType;
	}

	public void setDialysisN18dot5ColorUdfId(Long dialysisN18dot5ColorUdfId) {
		this.dialysisN18dot5ColorUdfId = dialysisN18dot5ColorUdfId;
	}

	public void setDisableFutureDateOfService(boolean disableFutureDateOfService) {
		this.disableFutureDateOfService = disableFutureDateOfService;
	}

	public void setDisableNoIcdWarning(boolean disableNoIcdWarning) {
		this.disableNoIcdWarning = disableNoIcdWarning;
	}

	public void setDisableRVUValues(boolean disableRVUValues) {
		this.disableRVUValues = disableRVUValues;
	}

	public void setDisableSavingChargesWithoutICDcodes(boolean disableSavingChargesWithoutICDcodes) {
		this.disableSavingChargesWithoutICDcodes = disableSavingChargesWithoutICDcodes;
	}

	public void setDontSortDrilldowns(boolean dontSortDrilldowns) {
		this.dontSortDrilldowns = dontSortDrilldowns;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEnableAKICopyOwnerToRender(boolean enableAKICopyOwnerToRender) {
		this.enableAKICopyOwnerToRender = enableAKICopyOwnerToRender;
	}

	public void setEnableAppointmentCalendar(boolean enableAppointmentCalendar) {
		this.enableAppointmentCalendar = enableAppointmentCalendar;
	}

	/**
	 * An instance method that writes a static field, so every instance sees the new value.
	 */
	public void setEnableAskDischargeNotes(boolean enableAskDischargeNotes) {
		SettingsManager.enableAskDischargeNotes = enableAskDischargeNotes;
	}

	public void setEnableAskForCopdFollowUp(boolean enableAskForCopdFollowUp) {
		this.enableAskForCopdFollowUp = enableAskForCopdFollowUp;
	}

	public void setEnableAskIfDementiaPresentForThePatient(boolean enableAskIfDementiaPresentForThePatient) {
		this.enableAskIfDementiaPresentForThePatient = enableAskIfDementiaPresentForThePatient;
	}

	public void setEnableAssistantSurgeonModifiers(boolean enableAssistantSurgeonModifiers) {
		this.enableAssistantSurgeonModifiers = enableAssistantSurgeonModifiers;
	}

	/**
	 * Also writes a static field shared by all instances.
	 */
	public void setEnableBarcodeScanner(boolean enableBarcodeScanner) {
		SettingsManager.enableBarcodeScanner = enableBarcodeScanner;
	}

	public void setEnableBlackFlag(boolean enableBlackFlag) {
		this.enableBlackFlag = enableBlackFlag;
	}

	public void setEnableColorFlags(boolean enableColorFlags) {
		this.enableColorFlags = enableColorFlags;
	}

	public void setEnableDialysisFeatures(boolean enableDialysisFeatures) {
		this.enableDialysisFeatures = enableDialysisFeatures;
	}

	public void setEnableDialysisFeaturesV2(boolean enableDialysisFeaturesV2) {
		this.enableDialysisFeaturesV2 = enableDialysisFeaturesV2;
	}

	public void setEnableDialysisFeaturesV4(boolean enableDialysisFeaturesV4) {
		this.enableDialysisFeaturesV4 = enableDialysisFeaturesV4;
	}

	public void setEnableDialysisVisitProviderChange(boolean enableDialysisVisitProviderChange) {
		this.enableDialysisVisitProviderChange = enableDialysisVisitProviderChange;
	}

	public void setEnableDischargeOnly(boolean enableDischargeOnly) {
		this.enableDischargeOnly = enableDischargeOnly;
	}

	public void setEnableDuplicateChargeDetection(boolean enableDuplicateChargeDetection) {
		this.enableDuplicateChargeDetection = enableDuplicateChargeDetection;
	}

	public void setEnableExtendedColorFlags(boolean enableExtendedColorFlags) {
		this.enableExtendedColorFlags = enableExtendedColorFlags;
	}

	public void setEnableFetalModifiers(boolean enableFetalModifiers) {
		this.enableFetalModifiers = enableFetalModifiers;
	}

	public void setEnableFollowupAppointment(boolean enableFollowupAppointment) {
		this.enableFollowupAppointment = enableFollowupAppointment;
	}

	public void setEnableGestationModifiers(boolean enableGestationModifiers) {
		this.enableGestationModifiers = enableGestationModifiers;
	}

	public void setEnableGpsSelectedLocations(boolean enableGpsSelectedLocations) {
		this.enableGpsSelectedLocations = enableGpsSelectedLocations;
	}

	public void setEnableHandOffNotifications(boolean enableHandOffNotifications) {
		this.enableHandOffNotifications = enableHandOffNotifications;
	}

	public void setEnableHudsonPlaceOfServiceSelection(boolean enableHudsonPlaceOfServiceSelection) {
		this.enableHudsonPlaceOfServiceSelection = enableHudsonPlaceOfServiceSelection;
	}

	public void setEnableLazyLoading(boolean enableLazyLoading) {
		this.enableLazyLoading = enableLazyLoading;
	}

	public void setEnableNewChargeDosEmpty(boolean isEnableNewChargeDosEmpty) {
		this.enableNewChargeDosEmpty = isEnableNewChargeDosEmpty;
	}

	public void setEnableNewFollowUpDischarge(boolean enableNewFollowUpDischarge) {
		this.enableNewFollowUpDischarge = enableNewFollowUpDischarge;
	}

	public void setEnablePQRILimits(boolean enablePQRILimits) {
		this.enablePQRILimits = enablePQRILimits;
	}

	public void setEnablePqri(boolean enablePqri) {
		this.enablePqri = enablePqri;
	}

	public void setEnablePullPatientsByDate(boolean enablePullPatientsByDate) {
		this.enablePullPatientsByDate = enablePullPatientsByDate;
	}

	public void setEnableQuickPick(boolean enableQuickPick) {
		this.enableQuickPick = enableQuickPick;
	}

	public void setEnableSchedulerMode(boolean enableSchedulerMode) {
		this.enableSchedulerMode = enableSchedulerMode;
	}

	public void setEnableScreenLock(boolean enableScreenLock) {
		this.enableScreenLock = enableScreenLock;
	}

	public void setEnableTelehealthVideo(boolean enableTelehealthVideo) {
		this.enableTelehealthVideo = enableTelehealthVideo;
	}

	public void setEnableTranscribe(boolean enableTranscribe) {
		this.enableTranscribe = enableTranscribe;
	}

	public void setFilterByDialysis(boolean filterByDialysis) {
		this.filterByDialysis = filterByDialysis;
	}

	public void setFilterByHospital(boolean filterByHospital) {
		this.filterByHospital = filterByHospital;
	}

	public void setFilterByMultiLocation(boolean filterByMultiLocation) {
		this.filterByMultiLocation = filterByMultiLocation;
	}

	/**
	 * Not persisted. The next load derives it again from whether the provider filter text is
	 * non-empty.
	 */
	public void setFilterByProvider(boolean filterByProvider) {
		this.filterByProvider = filterByProvider;
	}

	/**
	 * Neither persisted nor derived on load, so it starts false in each new instance.
	 */
	public void setFilterByTeams(boolean filterByTeams) {
		this.filterByTeams = filterByTeams;
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
	}

	public void setHideCodeNumbers(boolean hideCodeNumbers) {
		this.hideCodeNumbers = hideCodeNumbers;
	}

	public void setHideRecentlyCptUsedCodes(boolean hideRecentlyCptUsedCodes) {
		this.hideRecentlyCptUsedCodes = hideRecentlyCptUsedCodes;
	}

	public void setHideRecentlyIcdUsedCodes(boolean hideRecentlyIcdUsedCodes) {
		this.hideRecentlyIcdUsedCodes = hideRecentlyIcdUsedCodes;
	}

	public void setHideRecentlyModUsedCodes(boolean hideRecentlyModUsedCodes) {
		this.hideRecentlyModUsedCodes = hideRecentlyModUsedCodes;
	}

	public void setIcd10EffectiveDate(Long icd10EffectiveDate) {
		this.icd10EffectiveDate = icd10EffectiveDate;
	}

	public void setIcd9ExpireDate(Long icd9ExpireDate) {
		this.icd9ExpireDate = icd9ExpireDate;
	}

	public void setImoOrganizationId(String imoOrganizationId) {
		this.imoOrganizationId = imoOrganizationId;
	}

	public void setImoServerHost(String imoServerHost) {
		this.imoServerHost = imoServerHost;
	}

	public void setImoServerHostCpt(String imoServerHostCpt) {
		this.imoServerHostCpt = imoServerHostCpt;
	}

	public void setImoServerPort(String imoServerPort) {
		this.imoServerPort = imoServerPort;
	}

	public void setImoServerPortCpt(String imoServerPortCpt) {
		this.imoServerPortCpt = imoServerPortCpt;
	}

	public void setJustLaunchedAskChangeLocation(boolean justLaunchedAskChangeLocation) {
		this.justLaunchedAskChangeLocation = justLaunchedAskChangeLocation;
	}

	public void setKeepPatientSearchAfterAction(boolean keepPatientSearchAfterAction) {
		this.keepPatientSearchAfterAction = keepPatientSearchAfterAction;
	}

	/**
	 * Persisted through DateUtil.convertToString by both save methods.
	 */
	public void setLastDateOfService(Date dateLastUsed) {
		this.lastDateOfService = dateLastUsed;
	}

	/**
	 * Not written by saveSettings.
	 */
	public void setLastLocalSyncTime(Date lastLocalSyncTime) {
		this.lastLocalSyncTime = lastLocalSyncTime;
	}

	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setLoggedInOnce(boolean loggedInOnce) {
		this.loggedInOnce = loggedInOnce;
	}

	public void setLoginCount(int loginCount) {
		this.loginCount = loginCount;
	}

	/**
	 * Stored as text under MessageFontSize.
	 */
	public void setMessageFontSize(String messageFontSize) {
		m_messageFontSize = messageFontSize;
	}

	/**
	 * Does not update the multi-location filter flag. The load and clearAllFilters set that flag
	 * alongside this text.
	 */
	public void setMultiLocationFilter(String multiLocationFilter) {
		this.multiLocationFilter = multiLocationFilter;
	}

	public void setMultiProviderFilter(String multiProviderFilter) {
		this.multiProviderFilter = multiProviderFilter;
	}

	public void setMultiTeamsFilter(String multiTeamsFilter) {
		this.multiTeamsFilter = multiTeamsFilter;
	}

	public void setObgynMidLevelAssistantSurgeonInsurances(String obgynMidLevelAssistantSurgeonInsurances) {
		this.obgynMidLevelAssistantSurgeonInsurances = obgynMidLevelAssistantSurgeonInsurances;
	}

	public void setOrderCodesAsc(boolean orderCodesAsc) {
		this.orderCodesAsc = orderCodesAsc;
	}

	/**
	 * Only 1 survives a save and reload as 1. For example, setting 2 stores sort_codes_num as
	 * false and reloads as 0.
	 */
	public void setOrderCodesType(int orderCodesType) {
		this.orderCodesType = orderCodesType;
	}

	public void setOwnerPhysician(String ownerPhysician) {
		this.ownerPhysician = ownerPhysician;
	}

	public void setPasswordPolicyDesc(String passwordPolicyDesc) {
		this.passwordPolicyDesc = passwordPolicyDesc;
	}

	public void setPasswordPolicyExpired(boolean passwordPolicyExpired) {
		this.passwordPolicyExpired = passwordPolicyExpired;
	}

	public void setPasswordPolicyFirstLogin(boolean passwordPolicyFirstLogin) {
		this.passwordPolicyFirstLogin = passwordPolicyFirstLogin;
	}

	public void setPasswordPolicyRegEx(String passwordPolicyRegEx) {
		this.passwordPolicyRegEx = passwordPolicyRegEx;
	}

	public void setPatientFollowUps(List<FollowUpRequest> patientFollowUps) {
		this.patientFollowUps = patientFollowUps;
	}

	/**
	 * Replaces the reference outright. The vector's contents are encoded when saveSettings runs.
	 */
	public void setPatientListLine1DisplayColumns(Vector patientListLine1DisplayColumns) {
		this.patientListLine1DisplayColumns = patientListLine1DisplayColumns;
	}

	public void setPatientListLine2DisplayColumns(Vector patientListLine2DisplayColumns) {
		this.patientListLine2DisplayColumns = patientListLine2DisplayColumns;
	}

	public void setPatientListLine3DisplayColumns(Vector patientListLine3DisplayColumns) {
		this.patientListLine3DisplayColumns = patientListLine3DisplayColumns;
	}

	public void setPatientListToolbarActionSelected(AppConstants.EPatientListToolbarAction patientListToolbarActionSelected) {
		this.patientListToolbarActionSelected = patientListToolbarActionSelected;
	}

	public void setPracticeNameToShow(String practiceNameToShow) {
		this.practiceNameToShow = practiceNameToShow;
	}

	public void setPrevShowSchedulerOnLogin(boolean prevShowSchedulerOnLogin) {
		this.prevShowSchedulerOnLogin = prevShowSchedulerOnLogin;
	}

	public void setPrimaryChargeScreen(String primaryChargeScreen) {
		this.primaryChargeScreen = primaryChargeScreen;
	}

	public void setProviderFilterOnOwnerOnly(boolean providerFilterOnOwnerOnly) {
		this.providerFilterOnOwnerOnly = providerFilterOnOwnerOnly;
	}

	/**
	 * Converts the boolean to the text "true" or "false" that isPurgePostSubmit compares against.
	 */
	public void setPurgePostSubmit(boolean purgePostSubmit) {
		this.purgePostSubmit = purgePostSubmit ? "true" : "false";
	}

	public void setRegBillerEmail(String regBillerEmail) {
		this.regBillerEmail = regBillerEmail;
	}

	public void setRegBillerFirstName(String regBillerFirstName) {
		this.regBillerFirstName = regBillerFirstName;
	}

	public void setRegBillerLastName(String regBillerLastName) {
		this.regBillerLastName = regBillerLastName;
	}

	public void setRegBillerPassword(String regBillerPassword) {
		this.regBillerPassword = regBillerPassword;
	}

	public void setRegBillerPhone(String regBillerPhone) {
		this.regBillerPhone = regBillerPhone;
	}

	public void setRegEmail(String regEmail) {
		this.regEmail = regEmail;
	}

	public void setRegFirstName(String regFirstName) {
		this.regFirstName = regFirstName;
	}

	public void setRegInpatientOrAmbulatory(String regInpatientOrAmbulatory) {
		this.regInpatientOrAmbulatory = regInpatientOrAmbulatory;
	}

	public void setRegIsPqri(boolean regIsPqri) {
		this.regIsPqri = regIsPqri;
	}

	public void setRegLastName(String regLastName) {
		this.regLastName = regLastName;
	}

    public void setRegLocations(ArrayList<Location> regLocations) {
		this.regLocations = regLocations;
	}

	public void setRegPassword(String regPassword) {
		this.regPassword = regPassword;
	}

	public void setRegPhone(String regPhone) {
		this.regPhone = regPhone;
	}

	public void setRegPracticeName(String regPracticeName) {
		this.regPracticeName = regPracticeName;
	}

	public void setRegSpecialty(String regSpecialty) {
		this.regSpecialty = regSpecialty;
	}

	public void setRegZip(String regZip) {
		this.regZip = regZip;
	}

	/**
	 * Persisted as enable_remember_last_dos.
	 */
	public void setRememberLastDos(boolean rememberLastDos) {
		this.rememberLastDos = rememberLastDos;
	}

	public void setRequireLoginPassword(boolean requireLoginPassword) {
		this.requireLoginPassword = requireLoginPassword;
	}

	public void setRequirePcpForHospPatient(boolean requirePcpForHospPatient) {
		this.requirePcpForHospPatient = requirePcpForHospPatient;
	}

	/**
	 * Persisted as reset_date_location_form_and_udfs. The load defaults it to true when absent.
	 */
	public void setResetUdfsAndDateLocationForm(boolean isResetUdfsAndDateLocationForm) {
		this.resetUdfsAndDateLocationForm = isResetUdfsAndDateLocationForm;
	}

	public void setScheduledPatientCounts(HashMap<Date, String> scheduledPatientCounts) {
		this.scheduledPatientCounts = scheduledPatientCounts;
	}

	public void setScheduledPatientRangeCounts(HashMap<Date, String> scheduledPatientRangeCounts) {
		this.scheduledPatientRangeCounts = scheduledPatientRangeCounts;
	}

	public void setScrollToPatientAfterEdit(boolean scrollToPatientAfterEdit) {
		this.scrollToPatientAfterEdit = scrollToPatientAfterEdit;
	}

	public void setShowChargeHistoryTip(boolean showChargeHistoryTip) {
		this.showChargeHistoryTip = showChargeHistoryTip;
	}

	public void setShowChargeSummaryTip(boolean showChargeSummaryTip) {
		this.showChargeSummaryTip = showChargeSummaryTip;
	}

	public void setShowChargeTip(boolean showChargeTip) {
		this.showChargeTip = showChargeTip;
	}

	public void setShowComposeTip(boolean showComposeTip) {
		this.showComposeTip = showComposeTip;
	}

	public void setShowContactsTip(boolean showContactsTip) {
		this.showContactsTip = showContactsTip;
	}

	public void setShowConversationTip(boolean showConversationTip) {
		this.showConversationTip = showConversationTip;
	}

	public void setShowEditPatientTip(boolean showEditPatientTip) {
		this.showEditPatientTip = showEditPatientTip;
	}

	public void setShowEditProfileTip(boolean showEditProfileTip) {
		this.showEditProfileTip = showEditProfileTip;
	}

	public void setShowFriendRequestsTip(boolean showFriendRequestsTip) {
		this.showFriendRequestsTip = showFriendRequestsTip;
	}

	public void setShowGroupTip(boolean showGroupTip) {
		this.showGroupTip = showGroupTip;
	}

	public void setShowGroupsTip(boolean showGroupsTip) {
		this.showGroupsTip = showGroupsTip;
	}

	public void setShowInboxMenuTip(boolean showInboxMenuTip) {
		this.showInboxMenuTip = showInboxMenuTip;
	}

	public void setShowInboxTip(boolean showInboxTip) {
		this.showInboxTip = showInboxTip;
	}

	public void setShowInviteFriendTip(boolean showInviteFriendTip) {
		this.showInviteFriendTip = showInviteFriendTip;
	}

	public void setShowMenuTip(boolean showMenuTip) {
		this.showMenuTip = showMenuTip;
	}

	public void setShowMessagesImmediately(boolean showMessagesImmediately) {
		this.showMessagesImmediately = showMessagesImmediately;
	}

	public void setShowNewPatientsTip(boolean showNewPatientsTip) {
		this.showNewPatientsTip = showNewPatientsTip;
	}

	public void setShowNewPatientsTip3(boolean showNewPatientsTip3) {
		this.showNewPatientsTip3 = showNewPatientsTip3;
	}

	public void setShowNewPatientsTip4(boolean showNewPatientsTip4) {
		this.showNewPatientsTip4 = showNewPatientsTip4;
	}

	public void setShowNewPatientsTip5(boolean showNewPatientsTip5) {
		this.showNewPatientsTip5 = showNewPatientsTip5;
	}

	public void setShowPatientsTip(boolean showPatientsTip) {
		this.showPatientsTip = showPatientsTip;
	}

	public void setShowSchedulerOnLogin(boolean showSchedulerOnLogin) {
		this.showSchedulerOnLogin = showSchedulerOnLogin;
	}

	public void setShowSearchCptTip(boolean showSearchCptTip) {
		this.showSearchCptTip = showSearchCptTip;
	}

	public void setShowSearchIcdTip(boolean showSearchIcdTip) {
		this.showSearchIcdTip = showSearchIcdTip;
	}

	public void setShowWelcomeGuide(boolean showWelcomeGuide) {
		this.showWelcomeGuide = showWelcomeGuide;
	}

	public void setShowWelcomeGuide2(boolean showWelcomeGuide2) {
		this.showWelcomeGuide2 = showWelcomeGuide2;
	}

	public void setShowingLockScreen(boolean showingLockScreen) {
		this.showingLockScreen = showingLockScreen;
	}

	public void setSignOffColorUdfId(Long signOffColorUdfId) {
		this.signOffColorUdfId = signOffColorUdfId;
	}

	/**
	 * Kept as raw text and written back unchanged.
	 */
	public void setSkipColorCode(String skipColorCode) {
		this.skipColorCode = skipColorCode;
	}

	public void setSkipDateLocationScreen(boolean skipDateLocationScreen) {
		this.skipDateLocationScreen = skipDateLocationScreen;
	}

	public void setSkipRegBiller(boolean skipRegBiller) {
		this.skipRegBiller = skipRegBiller;
	}

	/**
	 * Joins Long keys with commas and no trailing separator. For example, 12 and 7 give "12,7",
	 * and null or an empty vector gives "". Every element must be a Long because of the cast.
	 */
	public void setSoftDeletedCharges(BigVector softDeletedCharges) {
		String chargeKeys = "";
		if (softDeletedCharges != null && ! softDeletedCharges.isEmpty()) {
			for (int index = 0; index < softDeletedCharges.size(); index++) {
				Long chargeKey = (Long)softDeletedCharges.elementAt(index);
				if (chargeKeys.length() > 0) {
					chargeKeys = chargeKeys + ",";
				}
				chargeKeys = chargeKeys + chargeKey.toString();
			}
		}
		this.softDeletedCharges = chargeKeys;
	}

	/**
	 * Same join as for charges. Every element must be a String because of the cast.
	 */
	public void setSoftDeletedNotes(BigVector softDeletedNotes) {
		String noteKeys = "";
		if (softDeletedNotes != null && ! softDeletedNotes.isEmpty()) {
			for (int index = 0; index < softDeletedNotes.size(); index++) {
				String noteKey = (String)softDeletedNotes.elementAt(index);
				if (noteKeys.length() > 0) {
					noteKeys = noteKeys + ",";
				}
				noteKeys = noteKeys + noteKey.toString();
			}
		}
		this.softDeletedNotes = noteKeys;
	}

	public void setSubmitNow(boolean submitNow) {
		this.submitNow = submitNow;
	}

	public void setSubmitSchedulerApprovedChargesImmediately(boolean submitSchedulerApprovedChargesImmediately) {
		this.submitSchedulerApprovedChargesImmediately = submitSchedulerApprovedChargesImmediately;
	}

	public void setTriggerIcd10V1Update(boolean triggerIcd10V1Update) {
		this.triggerIcd10V1Update = triggerIcd10V1Update;
	}

	/**
	 * Kept in memory only. A full load sets it back to true.
	 */
	public void setUpdateServerGcmRegistrationId(boolean updateServerGcmRegistrationId) {
		this.updateServerGcmRegistrationId = updateServerGcmRegistrationId;
	}

	public void setUsePatientLocationNewCharges(boolean usePatientLocationNewCharges) {
		this.usePatientLocationNewCharges = usePatientLocationNewCharges;
	}

	public void setUseSubsequentDateOnClone(boolean useSubsequentDateOnClone) {
		this.useSubsequentDateOnClone = useSubsequentDateOnClone;
	}

	/**
	 * Not written by saveSettings.
	 */
	public void setUseSyncDate(Date useSyncDate) {
		this.useSyncDate = useSyncDate;
	}

	public void setUserEntityKey(String userEntityKey) {
		this.userEntityKey = userEntityKey;
	}

	public void setUserIsMidLevel(boolean userIsMidLevel) {
		this.userIsMidLevel = userIsMidLevel;
	}

	/**
	 * Not persisted. Each new instance starts with it true.
	 */
	public void setValidLogin(boolean validLogin) {
		this.validLogin = validLogin;
	}

	/**
	 * Only the exact text "Portrait" is kept, and everything else, including null, becomes
	 * "Landscape". The comparison is case-sensitive, so "portrait" becomes "Landscape".
	 */
	public void setViewMode(String viewMode) {
		this.viewMode = viewMode != null && viewMode.equals("Portrait") ? "Portrait" : "Landscape";
	}

	public void setVitalWareCnonce(String vitalWareCnonce) {
		this.vitalWareCnonce = vitalWareCnonce;
	}

	public void setVitalWareOauthToken(String vitalWareOauthToken) {
		this.vitalWareOauthToken = vitalWareOauthToken;
	}

	public void setVitalWareOauthVerifier(String vitalWareOauthVerifier) {
		this.vitalWareOauthVerifier = vitalWareOauthVerifier;
	}

	public void setVitalWareUserName(String vitalWareUserName) {
		this.vitalWareUserName = vitalWareUserName;
	}

	public void setVitalwareCookie(List<String> vitalwareCookie) {
		this.vitalwareCookie = vitalwareCookie;
	}

	public void setVitalwareCookieSyncTime(Long vitalwareCookieSyncTime) {
		this.vitalwareCookieSyncTime = vitalwareCookieSyncTime;
	}

	/**
	 * Writes every persisted key in one startAtomic/endAtomic span. The key names must match the
	 * ones the constructor reads, or a value reloads as its default.
	 */
	public void saveSettings(boolean forceUpdate) {
		settingsDao.startAtomic();

		// resetPersistantState locks the same object, so it cannot reset these fields while they
		// are being written.
		synchronized (settings) {
			settingsDao.saveOrUpdateSetting("server_url", settings.m_syncServerUrl);
			settingsDao.saveOrUpdateSetting("server_username", settings.m_username);
			settingsDao.saveOrUpdateSetting("server_password", settings.m_password);

			settingsDao.saveOrUpdateSetting("lock_login", SqliteUtil.bindBoolean(settings.m_lockPassword));
			settingsDao.saveOrUpdateSetting("seePassword", SqliteUtil.bindBoolean(settings.seePassword));
			settingsDao.saveOrUpdateSetting("useDefaultColorScheme", SqliteUtil.bindBoolean(settings.useDefaultColorScheme));
			settingsDao.saveOrUpdateSetting("reset_selective_sync", SqliteUtil.bindBoolean(settings.m_updateOneTime));

			settingsDao.saveOrUpdateSetting("filter_valueX", settings.filterValue1);
			settingsDao.saveOrUpdateSetting("filter_value2X", settings.filterValue2);
			settingsDao.saveOrUpdateSetting("filter_columnX", settings.filterFieldName1);
			settingsDao.saveOrUpdateSetting("filter_column2X", settings.filterFieldName2);

			settingsDao.saveOrUpdateSetting("sort_columnX", settings.sortFieldName);
			settingsDao.saveOrUpdateSetting("sort_order_ascX", SqliteUtil.bindBoolean(settings.isAscending));
			settingsDao.saveOrUpdateSetting("sort_column2X", settings.sortFieldName2);
			settingsDao.saveOrUpdateSetting("sort_order_asc2X", SqliteUtil.bindBoolean(settings.isAscending2));
			settingsDao.saveOrUpdateSetting("locationFilterCodeApplied", SqliteUtil.bindBoolean(settings.locationFilterCodeApplied));
			settingsDao.saveOrUpdateSetting("locationFilterCodeApplied2", SqliteUtil.bindBoolean(settings.locationFilterCodeApplied2));
			settingsDao.saveOrUpdateSetting("default_dob", settings.defaultDOB);

	    	settingsDao.saveOrUpdateSetting("login_lock_nag", SqliteUtil.bindBoolean(settings.m_loginNag));
		}

		// Several getters here turn null into "", so the stored value is "" rather than empty or
		// absent.
		settingsDao.saveOrUpdateSetting("user_ownerPhysician", getOwnerPhysician());
		settingsDao.saveOrUpdateSetting("UserEntityKey", getUserEntityKey());
		settingsDao.saveOrUpdateSetting("user_defaultCaseType", getDefaultCaseType());
		settingsDao.saveOrUpdateSetting("user_defaultLocation", getDefaultLocation());
		// Only the location filter text is written. Its flag is derived again from the text on the
		// next load.
		settingsDao.saveOrUpdateSetting("multiLocationFilter", getMultiLocationFilter());
		settingsDao.saveOrUpdateSetting("DefaultServiceGroupKey", getDefaultServiceGroupKey());
		settingsDao.saveOrUpdateSetting("md.chatter.box.server.url", getChatterServerUrl());
		settingsDao.saveOrUpdateSetting("CachedLastSyncTime", getLastSyncTime());
		settingsDao.saveOrUpdateSetting("DeviceUniqueToken", getDeviceUniqueToken());

		settingsDao.saveOrUpdateSetting("filter_charged_applied", SqliteUtil.bindBoolean(getChargeFilterApplied()));
		settingsDao.saveOrUpdateSetting("filter_charged_patients", SqliteUtil.bindBoolean(getChargeFilterWithCharges()));
		settingsDao.saveOrUpdateSetting("patient_list_configuration1x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine1DisplayColumns()));
		settingsDao.saveOrUpdateSetting("patient_list_configuration2x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine2DisplayColumns()));
		settingsDao.saveOrUpdateSetting("patient_list_configuration3x", PatientColumnConfigUtil.encodeColumnConfiguration(getPatientListLine3DisplayColumns()));

		settingsDao.saveOrUpdateSetting("filter_multi_provider", getMultiProviderFilter());
		settingsDao.saveOrUpdateSetting("filter_multi_teams", getMultiTeamsFilter());

		// Keeps the bindInt call from getting null when no load has set the version.
		if (patientListConfigVersion == null) {
    		patientListConfigVersion = 0;
    	}

		settingsDao.saveOrUpdateSetting("patient_list_configuration_version", SqliteUtil.bindInt(patientListConfigVersion));

		// Writes true only when the type is 1, which is why other types reload as 0.
		settingsDao.saveOrUpdateSetting("sort_codes_num", SqliteUtil.bindBoolean(getOrderCodesType() == 1));
		settingsDao.saveOrUpdateSetting("sort_codes_asc", SqliteUtil.bindBoolean(isOrderCodesAsc()));
		// Writes the raw comma-joined key text kept in the fields.
		settingsDao.saveOrUpdateSetting("SoftDeletedCharges", softDeletedCharges);
		settingsDao.saveOrUpdateSetting("SoftDeletedNotes", softDeletedNotes);
		settingsDao.saveOrUpdateSetting("PurgeHistoryPostSubmit", SqliteUtil.bindBoolean(isPurgePostSubmit()));
		settingsDao.saveOrUpdateSetting("EnableGpsSelectedLocations", SqliteUtil.bindBoolean(isEnableGpsSelectedLocations()));
		settingsDao.saveOrUpdateSetting("AskToInsertDummyData", SqliteUtil.bindBoolean(isAskToInsertDummyData()));
		settingsDao.saveOrUpdateSetting("EnableTranscribe", SqliteUtil.bindBoolean(isEnableTranscribe()));
		settingsDao.saveOrUpdateSetting("EnableDischargeOnly", SqliteUtil.bindBoolean(isEnableDischargeOnly()));
		settingsDao.saveOrUpdateSetting("enablePqri", SqliteUtil.bindBoolean(isEnablePqri()));
		settingsDao.saveOrUpdateSetting("enablePQRILimits", SqliteUtil.bindBoolean(isEnablePQRILimits()));
		settingsDao.saveOrUpdateSetting("enable_remember_last_dos", SqliteUtil.bindBoolean(isRememberLastDos()));
		settingsDao.saveOrUpdateSetting("enableSetNewChargeDosEmpty", SqliteUtil.bindBoolean(isEnableNewChargeDosEmpty()));
		settingsDao.saveOrUpdateSetting("reset_date_location_form_and_udfs", SqliteUtil.bindBoolean(isResetUdfsAndDateLocationForm()));
		settingsDao.saveOrUpdateSetting("ask_change_location_focus_login", SqliteUtil.bindBoolean(isAskToChangeLocationOnFocusOrLogin()));
		settingsDao.saveOrUpdateSetting("ConfirmPatientRemoval", SqliteUtil.bindBoolean(isConfirmPatientRemoval()));
		settingsDao.saveOrUpdateSetting("enable_lazy_loading", SqliteUtil.bindBoolean(isEnableLazyLoading()));
		settingsDao.saveOrUpdateSetting("Ask_To_Submit_Charges", SqliteUtil.bindBoolean(isAskToSubmitCharges()));
		settingsDao.saveOrUpdateSetting("logged_in_once", SqliteUtil.bindBoolean(isLoggedInOnce()));
		settingsDao.saveOrUpdateSetting("show_welcome_guide", SqliteUtil.bindBoolean(isShowWelcomeGuide()));
		settingsDao.saveOrUpdateSetting("show_welcome_guide_v10", SqliteUtil.bindBoolean(isShowWelcomeGuide2()));

		settingsDao.saveOrUpdateSetting("isShowChargeHistoryTip", SqliteUtil.bindBoolean(isShowChargeHistoryTip()));
		settingsDao.saveOrUpdateSetting("isShowChargeSummaryTip", SqliteUtil.bindBoolean(isShowChargeSummaryTip()));
		settingsDao.saveOrUpdateSetting("isShowPatientsTip", SqliteUtil.bindBoolean(isShowPatientsTip()));
		settingsDao.saveOrUpdateSetting("isShowNewPatientsTip", SqliteUtil.bindBoolean(isShowNewPatientsTip()));
		settingsDao.saveOrUpdateSetting("isShowNewPatientsTip3", SqliteUtil.bindBoolean(isShowNewPatientsTip3()));
		settingsDao.saveOrUpdateSetting("isShowNewPatientsTip4", SqliteUtil.bindBoolean(isShowNewPatientsTip4()));
		settingsDao.saveOrUpdateSetting("isShowNewPatientsTip5", SqliteUtil.bindBoolean(isShowNewPatientsTip5()));
		settingsDao.saveOrUpdateSetting("isShowMenuTip", SqliteUtil.bindBoolean(isShowMenuTip()));
		settingsDao.saveOrUpdateSetting("isShowInboxMenuTip", SqliteUtil.bindBoolean(isShowInboxMenuTip()));
		settingsDao.saveOrUpdateSetting("isShowEditPatientTip", SqliteUtil.bindBoolean(isShowEditPatientTip()));
		settingsDao.saveOrUpdateSetting("isShowChargeTip", SqliteUtil.bindBoolean(isShowChargeTip()));
		settingsDao.saveOrUpdateSetting("isShowSearchCptTip", SqliteUtil.bindBoolean(isShowSearchCptTip()));
		settingsDao.saveOrUpdateSetting("isShowSearchIcdTip", SqliteUtil.bindBoolean(isShowSearchIcdTip()));
		settingsDao.saveOrUpdateSetting("isShowInboxTip", SqliteUtil.bindBoolean(isShowInboxTip()));
		settingsDao.saveOrUpdateSetting("isShowConversationTip", SqliteUtil.bindBoolean(isShowConversationTip()));
		settingsDao.saveOrUpdateSetting("isShowComposeTip", SqliteUtil.bindBoolean(isShowComposeTip()));
		settingsDao.saveOrUpdateSetting("isShowContactsTip", SqliteUtil.bindBoolean(isShowContactsTip()));
		settingsDao.saveOrUpdateSetting("isShowGroupsTip", SqliteUtil.bindBoolean(isShowGroupsTip()));
		settingsDao.saveOrUpdateSetting("MessageFontSize", SqliteUtil.bindString(getMessageFontSize()));
		settingsDao.saveOrUpdateSetting("isShowInviteFriendTip", SqliteUtil.bindBoolean(isShowInviteFriendTip()));
		settingsDao.saveOrUpdateSetting("isShowFriendRequestsTip", SqliteUtil.bindBoolean(isShowFriendRequestsTip()));
		settingsDao.saveOrUpdateSetting("isShowGroupTip", SqliteUtil.bindBoolean(isShowGroupTip()));
		settingsDao.saveOrUpdateSetting("isShowEditProfileTip", SqliteUtil.bindBoolean(isShowEditProfileTip()));
		settingsDao.saveOrUpdateSetting("FilterByDialysis", SqliteUtil.bindBoolean(isFilterByDialysis()));
		settingsDao.saveOrUpdateSetting("FilterByHospital", SqliteUtil.bindBoolean(isFilterByHospital()));
		// The same four keys and conversions used by saveOftenChangedSettings.
		settingsDao.saveOrUpdateSetting("last_date_of_service", DateUtil.convertToString(getLastDateOfService()));
		settingsDao.saveOrUpdateSetting("gcmRegistrationId", getGcmRegistrationId());
		settingsDao.saveOrUpdateSetting("supervisingDate", DateUtil.convertToString(getSupervisingDate()));
		settingsDao.saveOrUpdateSetting("supervisingSelected", getSupervisingSelected());
	    settingsDao.saveOrUpdateSetting("EnableColorFlags", SqliteUtil.bindBoolean(isEnableColorFlags()));
	    settingsDao.saveOrUpdateSetting("EnableExtendedColorFlags", SqliteUtil.bindBoolean(isEnableExtendedColorFlags()));
	    settingsDao.saveOrUpdateSetting("EnableBlackFlag", SqliteUtil.bindBoolean(isEnableBlackFlag()));
    	settingsDao.saveOrUpdateSetting("triggerIcd10V1Update", SqliteUtil.bindBoolean(isTriggerIcd10V1Update()));

    	settingsDao.saveOrUpdateSetting("EnablePullPatientsByDate", SqliteUtil.bindBoolean(isEnablePullPatientsByDate()));
    	settingsDao.saveOrUpdateSetting("SkipColorCode", getSkipColorCode());
    	// Null is written as "".
    	settingsDao.saveOrUpdateSetting("PracticeNameToShow", getPracticeNameToShow() != null ? getPracticeNameToShow() : "");

    	// The getters fill built-in dates when nothing is set, so these store those dates in
    	// milliseconds as text.
    	settingsDao.saveOrUpdateSetting("Icd10EffectiveDate", getIcd10EffectiveDate() != null ? getIcd10EffectiveDate().toString() : "");
    	settingsDao.saveOrUpdateSetting("Icd9ExpireDate", getIcd9ExpireDate() != null ? getIcd9ExpireDate().toString() : "");

	    settingsDao.saveOrUpdateSetting("PrimaryChargeScreen", SqliteUtil.bindString(getPrimaryChargeScreen()));

		settingsDao.saveOrUpdateSetting("HideCodeNumbers", SqliteUtil.bindBoolean(isHideCodeNumbers()));
		settingsDao.saveOrUpdateSetting("hideRecentlyIcdUsedCodes", SqliteUtil.bindBoolean(isHideRecentlyIcdUsedCodes()));
		settingsDao.saveOrUpdateSetting("hideRecentlyCptUsedCodes", SqliteUtil.bindBoolean(isHideRecentlyCptUsedCodes()));
		settingsDao.saveOrUpdateSetting("hideRecentlyModUsedCodes", SqliteUtil.bindBoolean(isHideRecentlyModUsedCodes()));
		settingsDao.saveOrUpdateSetting("DontSortDrilldowns", SqliteUtil.bindBoolean(isDontSortDrilldowns()));

	    settingsDao.saveOrUpdateSetting("AfterChargeGoTo", SqliteUtil.bindString(getAfterChargeGoTo()));

	    settingsDao.saveOrUpdateSetting("skipDateLocationScreen", SqliteUtil.bindBoolean(isSkipDateLocationScreen()));
		settingsDao.saveOrUpdateSetting("appendMostRecentIcdsToFollowupCharge", SqliteUtil.bindBoolean(isAppendMostRecentIcdsToFollowupCharge()));
		settingsDao.saveOrUpdateSetting("appendMostRecentIcdsToCharge", SqliteUtil.bindBoolean(isAppendMostRecentIcdsToCharge()));
		settingsDao.saveOrUpdateSetting("askToAddChargeAfterNewPatient", SqliteUtil.bindBoolean(isAskToAddChargeAfterNewPatient()));
		settingsDao.saveOrUpdateSetting("AskAddMyPrevIcdOnly", SqliteUtil.bindBoolean(isAddMyPrevIcdOnly()));
		settingsDao.saveOrUpdateSetting( "askToAddImageAfterNewPatient", SqliteUtil.bindBoolean(isAskToAddImageAfterNewPatient()));
		settingsDao.saveOrUpdateSetting("usePatientLocationNewCharges", SqliteUtil.bindBoolean(isUsePatientLocationNewCharges()));
		settingsDao.saveOrUpdateSetting("ScrollToPatientAfterEdit", SqliteUtil.bindBoolean(isScrollToPatientAfterEdit()));
		settingsDao.saveOrUpdateSetting("enableQuickPick", SqliteUtil.bindBoolean(isEnableQuickPick()));
		settingsDao.saveOrUpdateSetting("enableScreenLock", SqliteUtil.bindBoolean(isEnableScreenLock()));
		settingsDao.saveOrUpdateSetting("disableFutureDateOfService", SqliteUtil.bindBoolean(isDisableFutureDateOfService()));
		settingsDao.saveOrUpdateSetting("enableAskIfDementiaPresentForThePatient", SqliteUtil.bindBoolean(isEnableAskIfDementiaPresentForThePatient()));
		settingsDao.saveOrUpdateSetting("enableAskForCopdFollowUp", SqliteUtil.bindBoolean(isEnableAskForCopdFollowUp()));
		settingsDao.saveOrUpdateSetting("keepPatientSearchAfterAction", SqliteUtil.bindBoolean(isKeepPatientSearchAfterAction()));
		settingsDao.saveOrUpdateSetting("requireLoginPassword", SqliteUtil.bindBoolean(isRequireLoginPassword()));
		settingsDao.saveOrUpdateSetting("enableDuplicateChargeDetection", SqliteUtil.bindBoolean(isEnableDuplicateChargeDetection()));
		settingsDao.saveOrUpdateSetting("disableSavingChargesWithoutICDcodes", SqliteUtil.bindBoolean(isDisableSavingChargesWithoutICDcodes()));

		settingsDao.saveOrUpdateSetting("VitalWareCnonce", SqliteUtil.bindString(getVitalWareCnonce()));
		settingsDao.saveOrUpdateSetting("VitalWareOauthToken", SqliteUtil.bindString(getVitalWareOauthToken()));
		settingsDao.saveOrUpdateSetting("VitalWareOauthVerifier", SqliteUtil.bindString(getVitalWareOauthVerifier()));
		settingsDao.saveOrUpdateSetting("VitalWareUserName", SqliteUtil.bindString(getVitalWareUserName()));

		settingsDao.saveOrUpdateSetting("UserEmailAddress", SqliteUtil.bindString(getEmail()));
		settingsDao.saveOrUpdateSetting("imoOrganizationId", SqliteUtil.bindString(getImoOrganizationId()));
		settingsDao.saveOrUpdateSetting("imoServerHost", SqliteUtil.bindString(getImoServerHost()));
		settingsDao.saveOrUpdateSetting("imoServerPort", SqliteUtil.bindString(getImoServerPort()));
		settingsDao.saveOrUpdateSetting("imoServerHostCpt", SqliteUtil.bindString(getImoServerHostCpt()));
		settingsDao.saveOrUpdateSetting("imoServerPortCpt", SqliteUtil.bindString(getImoServerPortCpt()));

		settingsDao.saveOrUpdateSetting("EnableHandOffNotifications", SqliteUtil.bindBoolean(isEnableHandOffNotifications()));

		// Stored with SqliteUtil.bindLong. A null id is passed on to it as is.
		settingsDao.saveOrUpdateSetting("DialysisN18dot5ColorUdfId", SqliteUtil.bindLong(getDialysisN18dot5ColorUdfId()));
		settingsDao.saveOrUpdateSetting("SignOffColorUdfId", SqliteUtil.bindLong(getSignOffColorUdfId()));
		settingsDao.saveOrUpdateSetting("EnableDialysisFeatures", SqliteUtil.bindBoolean(isEnableDialysisFeatures()));
		settingsDao.saveOrUpdateSetting("EnableDialysisFeaturesV2", SqliteUtil.bindBoolean(isEnableDialysisFeaturesV2()));
		settingsDao.saveOrUpdateSetting("EnableDialysisFeaturesV4", SqliteUtil.bindBoolean(isEnableDialysisFeaturesV4()));
		settingsDao.saveOrUpdateSetting("DisableRVUValues", SqliteUtil.bindBoolean(isDisableRVUValues()));
		settingsDao.saveOrUpdateSetting("RequirePcpForHospPatient", SqliteUtil.bindBoolean(isRequirePcpForHospPatient()));
		settingsDao.saveOrUpdateSetting("EnableNewFollowUpDischarge", SqliteUtil.bindBoolean(isEnableNewFollowUpDischarge()));
		settingsDao.saveOrUpdateSetting("enableFollowupAppointment", SqliteUtil.bindBoolean(isEnableFollowupAppointment()));

		settingsDao.saveOrUpdateSetting("DialysisCaseType", SqliteUtil.bindString(getDialysisCaseType()));

		settingsDao.saveOrUpdateSetting("passwordPolicyRegEx", SqliteUtil.bindString(getPasswordPolicyRegEx()));
		settingsDao.saveOrUpdateSetting("passwordPolicyDesc", SqliteUtil.bindString(getPasswordPolicyDesc()));
		settingsDao.saveOrUpdateSetting("passwordPolicyFirstLogin", SqliteUtil.bindBoolean(isPasswordPolicyFirstLogin()));
		settingsDao.saveOrUpdateSetting("passwordPolicyExpired", SqliteUtil.bindBoolean(isPasswordPolicyExpired()));

		settingsDao.saveOrUpdateSetting("askedToEnableTouchIdOnce", SqliteUtil.bindBoolean(isAskedToEnableTouchIdOnce()));

		// Stored under selectedViewMode, the key the constructor reads back through setViewMode.
		settingsDao.saveOrUpdateSetting("selectedViewMode", SqliteUtil.bindString(getViewMode()));

		settingsDao.saveOrUpdateSetting("enableGestationModifiers", SqliteUtil.bindBoolean(isEnableGestationModifiers()));
		settingsDao.saveOrUpdateSetting("enableAssistantSurgeonModifiers", SqliteUtil.bindBoolean(isEnableAssistantSurgeonModifiers()));
		settingsDao.saveOrUpdateSetting("enableHudsonPlaceOfServiceSelection", SqliteUtil.bindBoolean(isEnableHudsonPlaceOfServiceSelection()));
		settingsDao.saveOrUpdateSetting("enableFetalModifiers", SqliteUtil.bindBoolean(isEnableFetalModifiers()));
		settingsDao.saveOrUpdateSetting("userIsMidLevel", SqliteUtil.bindBoolean(isUserIsMidLevel()));
		settingsDao.saveOrUpdateSetting("obgynMidLevelAssistantSurgeonInsurances", SqliteUtil.bindString(getObgynMidLevelAssistantSurgeonInsurances()));
		// Persists static flags that are shared across instances.
		settingsDao.saveOrUpdateSetting("enableBarcodeScanner", SqliteUtil.bindBoolean(isEnableBarcodeScanner()));
		settingsDao.saveOrUpdateSetting("enableIMOproxy", SqliteUtil.bindBoolean(isEnableIMOproxy()));

		settingsDao.saveOrUpdateSetting("blockChargesWithoutCpt", SqliteUtil.bindBoolean(isBlockChargesWithoutCpt()));
		settingsDao.saveOrUpdateSetting("disableNoIcdWarning", SqliteUtil.bindBoolean(isDisableNoIcdWarning()));

		settingsDao.saveOrUpdateSetting("AskToAddImageForNewPatients", SqliteUtil.bindBoolean(isAskToAddImageForNewPatients()));
		settingsDao.saveOrUpdateSetting("CaptureFacesheetForAllPatients", SqliteUtil.bindBoolean(isCaptureFacesheetForAllPatients()));

		settingsDao.saveOrUpdateSetting("ProviderFilterOnOwnerOnly", SqliteUtil.bindBoolean(isProviderFilterOnOwnerOnly()));
		settingsDao.saveOrUpdateSetting("EnableAskDischargeNotes", SqliteUtil.bindBoolean(isEnableAskDischargeNotes()));
		settingsDao.saveOrUpdateSetting("EnableDialysisVisitProviderChange", SqliteUtil.bindBoolean(isEnableDialysisVisitProviderChange()));

		settingsDao.saveOrUpdateSetting("EnableAKICopyOwnerToRender", SqliteUtil.bindBoolean(isEnableAKICopyOwnerToRender()));

		settingsDao.saveOrUpdateSetting("enableSchedulerMode", SqliteUtil.bindBoolean(isEnableSchedulerMode()));
		settingsDao.saveOrUpdateSetting("enableTelehealthVideo", SqliteUtil.bindBoolean(isEnableTelehealthVideo()));
		settingsDao.saveOrUpdateSetting("showSchedulerOnLogin", SqliteUtil.bindBoolean(isShowSchedulerOnLogin()));
		settingsDao.saveOrUpdateSetting("prevShowSchedulerOnLogin", SqliteUtil.bindBoolean(isPrevShowSchedulerOnLogin()));
		settingsDao.saveOrUpdateSetting("SubmitSchedulerApprovedChargesImmediately", SqliteUtil.bindBoolean(isSubmitSchedulerApprovedChargesImmediately()));
		settingsDao.saveOrUpdateSetting("subsequentDateClone", SqliteUtil.bindBoolean(isUseSubsequentDateOnClone()));

		settingsDao.saveOrUpdateSetting("enableAppointmentCalendar", SqliteUtil.bindBoolean(isEnableAppointmentCalendar()));

		// The login count is written on every full save.
		settingsDao.saveOrUpdateSetting("loginCount", SqliteUtil.bindInt(getLoginCount()));

		// Closes the span opened at the start of this method.
		settingsDao.endAtomic();
	}

	/**
	 * Absent or empty text returns defaultValue. Any other text is parsed, so a stored false
	 * overrides a true default. For example, with nothing stored, the tip flags read true.
	 */
	public final boolean getBooleanSetting(String settingName, boolean defaultValue) {
		String dbValue = settingsDao.loadSetting(settingName);
		if (StringUtil.isEmpty(dbValue)) {
			return defaultValue;
		} else {
			return SqliteUtil.parseBoolean(dbValue);
		}
	}

	/**
	 * Absent or empty text returns defaultValue. Any other text is handed to
	 * SqliteUtil.parseString.
	 */
	public final String getStringSetting(String settingName, String defaultValue) {
		String dbValue = settingsDao.loadSetting(settingName);
		if (StringUtil.isEmpty(dbValue)) {
			return defaultValue;
		} else {
			return SqliteUtil.parseString(dbValue);
		}
	}
}
