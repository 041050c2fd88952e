/*
 * Holds the app's shared service objects in one lazily created instance, along with a few static
 * values that every caller shares. `getInstance` only creates the object. The managers stay null
 * until `initialize(Context)` runs. `initialize` works only once, guarded by `initialized`: it
 * stores the context, sets the data path, opens the `DaoManager`, then builds each manager in
 * turn, and several of them load persisted state right away. After that, any manager can be
 * swapped through its setter, and every part of the app reads the same references through the
 * getters.
 */
package com.renvorio.mdcoder.util;

import android.content.Context;
import android.os.PowerManager;

import com.renvorio.mdchatter.inbox.ImageLoader;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.DaoManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageServiceIntegrationImpl;
import com.zentedor.mdcoder.helper.LoginHelper;

public class AppSingleton {
	public static AppSingleton instance = null;
	public static Context applicationContext;
	public static MDCoder mdcoder;
	public static Integer systemAreaHeight;

	/**
	 * Creates the instance on the first call and returns that same object afterwards. It does not
	 * call `initialize`, so the manager getters return null until that has been done.
	 */
	public static AppSingleton getInstance() {
		if (instance == null) {
			instance = new AppSingleton();
		}
		return instance;
	}

	public static MDCoder getMdcoder() {
		return mdcoder;
	}

	/**
	 * Wraps the stored counter at read time: a value above 100 is reset to 1 and written back, so
	 * 101 becomes 1 while 100 stays 100.
	 */
	public static int getOnlineCount() {
		if (onlineCount > 100) {
			onlineCount = 1;
		}
		return onlineCount;
	}

	public static Integer getSystemAreaHeight() {
		return systemAreaHeight;
	}

	public static void setMdcoder(MDCoder mdCoder) {
		mdcoder = mdCoder;
	}

	public static void setOnlineCount(int onlineCount) {
		AppSingleton.onlineCount = onlineCount;
	}

	public static void setSystemAreaHeight(Integer systemAreaHeight) {
		AppSingleton.systemAreaHeight = systemAreaHeight;
	}

	public AttachmentManager attachmentManager;

	public PowerManager.WakeLock wakeLock;
	public MessageServiceIntegration messageServiceIntegration;
	public PatientsScreen patientsScreen;
	public PatientManager patientManager = null;
	public CodeManager codeManager = null;
	public PicklistManager picklistManager = null;
	public SettingsManager settingsManager = null;
	public SyncEngine syncEngine = null;
	public UdfManager udfManager = null;
	public BundleManager bundleManager = null;
	public SpecialtyManager specialtyManager = null;
	/**
	 * Default data version string, kept until `setCurrentDataVersion` replaces it.
	 */
	public String currentDataVersion = "3.4";
	public PermissionUtil permissionUtil;

	public static int onlineCount;

	public PrimaryKeyPoolManager primaryKeyPoolManager = null;

	public ActivityDataManager activityDataManager = null;


	public ImageLoader imageLoader;

	/**
	 * Reset to false by the first successful `initialize`; otherwise changed only through
	 * `setShowingError`.
	 */
	public boolean showingError = false;

	public ActivityDataManager getActivityDataManager() {
		return activityDataManager;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public AttachmentManager getAttachmentManager() {
		return attachmentManager;
	}

	public BundleManager getBundleManager() {
		return bundleManager;
	}

	public CodeManager getCodeManager() {
		return codeManager;
	}

	public String getCurrentDataVersion() {
		return currentDataVersion;
	}

	public DaoManager getDaoManager() {
		return daoManager;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public MessageServiceIntegration getMessageServiceIntegration() {
		return messageServiceIntegration;
	}

	public PatientManager getPatientManager() {
		return patientManager;
	}

	public PatientsScreen getPatientsScreen() {
		return patientsScreen;
	}

	public PermissionUtil getPermissionUtil() {
		return permissionUtil;
	}

	public PicklistManager getPicklistManager() {
		return picklistManager;
	}

	public PowerManager getPowerManager() {
		return powerManager;
	}

	public PrimaryKeyPoolManager getPrimaryKeyPoolManager() {
		return primaryKeyPoolManager;
	}

	public SettingsManager getSettingsManager() {
		return settingsManager;
	}

	public SpecialtyManager getSpecialtyManager() {
		return specialtyManager;
	}

	public SyncEngine getSyncEngine() {
		return syncEngine;
	}

	public UdfManager getUdfManager() {
		return udfManager;
	}

	public PowerManager.WakeLock getWakeLock() {
		return wakeLock;
	}

	/**
	 * Runs its body only while `initialized` is false. A second call does nothing even with a
	 * different context, so the first context and the managers built from it stay in place.
	 */
	public void initialize(Context context) {
		if (!initialized) {
			setApplicationContext(context);
			// The data path comes from the app's private files directory and is set before the
			// `DaoManager` or any other manager is created here.
			Constants.setDataPath(context.getFilesDir().getPath());
			daoManager = new DaoManager();
			// The DAO layer is opened before the managers below are constructed, and some of them
			// load persisted state immediately.
			daoManager.open(context);

			showingError = false;


			settingsManager = new SettingsManager();

			patientManager = new PatientManager();
			codeManager = new CodeManager();
			codeManager.loadPersistantState();
			picklistManager = new PicklistManager();
			picklistManager.loadPersistantState();
			bundleManager = new BundleManager();
			bundleManager.loadPersistantState();
			specialtyManager = new SpecialtyManager();
			specialtyManager.loadSpecialties();
			// The context is handed over only after `loadSpecialties` has run, so that load
			// happens without it.
			specialtyManager.setContext(context);
			syncEngine = new SyncEngine(context, new LoginHelper(context));
			udfManager = new UdfManager();
			udfManager.loadPersistantState();
			primaryKeyPoolManager = new PrimaryKeyPoolManager();
			primaryKeyPoolManager.loadPersistantState();
			activityDataManager = new ActivityDataManager();
			attachmentManager = new AttachmentManager();
			permissionUtil = new PermissionUtil();
			messageServiceIntegration = new MessageServiceIntegrationImpl();
			// The message integration gets the same `settingsManager` instance held here, so
			// settings changes seen by one are seen by the other.
			messageServiceIntegration.setSettingsManager(settingsManager);

			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Creates, but does not acquire, a wake lock combining bright-screen and full-wake
			// flags, with wakeup on acquire and keep-on-after-release behaviour. Callers acquire
			// and release it through `getWakeLock`.
			wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE),"MD Coder:WakeLock Tag");

			imageLoader = new ImageLoader(context);

			// Set only after every step succeeds. If any earlier call throws, the flag stays false
			// and the next call repeats the whole setup.
			initialized = true;
		}
	}

	public boolean isShowingError() {
		return showingError;
	}

	public void setActivityDataManager(ActivityDataManager activityDataManager) {
		this.activityDataManager = activityDataManager;
	}

	/**
	 * Although this is an instance method, it writes the static field, so the new context is
	 * visible to every caller.
	 */
	public void setApplicationContext(Context applicationContext) {
		AppSingleton.applicationContext = applicationContext;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager) {
		this.attachmentManager = attachmentManager;
	}

	public void setBundleManager(BundleManager bundleManager) {
		this.bundleManager = bundleManager;
	}

	public void setCodeManager(CodeManager codeManager) {
		this.codeManager = codeManager;
	}

	public void setCurrentDataVersion(String currentDataVersion) {
		this.currentDataVersion = currentDataVersion;
	}

	public void setDaoManager(DaoManager daoManager) {
		this.daoManager = daoManager;
	}

	public void setMessageServiceIntegration(
			MessageServiceIntegration messageServiceIntegration) {
		this.messageServiceIntegration = messageServiceIntegration;
	}

	public void setPatientManager(PatientManager patientManager) {
		this.patientManager = patientManager;
	}

	public void setPatientsScreen(PatientsScreen patientsScreen) {
		this.patientsScreen = patientsScreen;
	}

	public void setPermissionUtil(PermissionUtil permissionUtil) {
		this.permissionUtil = permissionUtil;
	}

	public void setPicklistManager(PicklistManager picklistManager) {
		this.picklistManager = picklistManager;
	}

	public void setPowerManager(PowerManager powerManager) {
		this.powerManager = powerManager;
	}

	public void setPrimaryKeyPoolManager(
			PrimaryKeyPoolManager primaryKeyPoolManager) {
		this.primaryKeyPoolManager = primaryKeyPoolManager;
	}

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public void setShowingError(boolean showingError) {
		this.showingError = showingError;
	}

	public void setSpecialtyManager(SpecialtyManager specialtyManager) {
		this.specialtyManager = specialtyManager;
	}

	public void setSyncEngine(SyncEngine syncEngine) {
		this.syncEngine = syncEngine;
	}

	public void setUdfManager(UdfManager udfManager) {
		this.udfManager = udfManager;
	}

	public void setWakeLock(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	public DaoManager daoManager;

	public boolean initialized = false;

	public PowerManager powerManager;
}
