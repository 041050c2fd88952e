/*
 * Runs the app's background synchronization in two parts: a polling thread that handles login,
 * periodic change checks, attachment uploads and the status text, and a chained upload of locally
 * changed records to the server. synchronizeDirtyObjects gathers changed patients, cases, visits,
 * notes and charges into five static BatchLists and sends the first non-empty slice through
 * PatientHelper or ChargeHelper. rpcResultCallback dispatches on the method name of each reply,
 * writes server keys back, advances the list and sends the next slice in the fixed order patients,
 * cases, visits, notes, charges, then discharge, and finally calls endDirtySync. All fields except
 * m_patientScreenHelper are static, so they are shared by the UI thread, the network thread and
 * the reply path; s_dirtySyncLock guards only the check-and-set of the sending flags. The
 * constructor must run before startNetworkThread, because it stores the helpers and the
 * application context that the loop uses.
 */
package com.renvorio.mdcoder.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.sync.SyncDialogRunnable;
import app.sync.SyncProgressBarRunnable;

import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BatchList;
import com.renvorio.mdcoder.util.BusyDialog;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements RpcResultCallback so that the constructor can pass this engine to both helpers;
 * replies routed to it arrive in rpcResultCallback, which drives both the dirty-data chain and the
 * attachment packets.
 */
public class SyncEngine implements RpcResultCallback {

    
    //- Data
    public static ThreadHelperUtil   networkThread;
    /**
     * The attachment now being uploaded, or null. While it is non-null the network loop starts no
     * other upload; it is cleared when the final packet is acknowledged or when the upload fails.
     */
    public static Attachment         s_workingAttachment;
    /**
     * One batch list per record type, emptied and refilled by synchronizeDirtyObjects on each
     * chain; the reply path walks them with getCurrent, hasNext and moveNext.
     */
    public static BatchList          s_dirtyPatientBatch         =   new BatchList();
    public static BatchList          s_dirtyCaseBatch            =   new BatchList();
    public static BatchList          s_dirtyVisitBatch           =   new BatchList();
    public static BatchList          s_dirtyChargeBatch          =   new BatchList();
    public static BatchList          s_dirtyNoteBatch            =   new BatchList();
    /**
     * Maps patient id to Patient for the patients to discharge once the upload chain has sent
     * everything; it is filled only while discharging.
     */
    public static Hashtable          s_dischargePatientsTable    =   new Hashtable();
    /**
     * When set, the successful end of a chain calls the screen's performPostBatchDischargeCleanup,
     * and a failed reply calls its error variant.
     */
    public static boolean            s_performBatchDischargePostCleanupFlag = false;
    public static PatientHelper      s_patientHelper = null;
    public static ChargeHelper	s_chargeHelper = null;
    public static LoginHelper 	s_loginHelper = null;
    /**
     * Mode and caller callback of the running chain. synchronizeDirtyObjects stores them here
     * because the later steps run in rpcResultCallback, which forwards charge and sync-state
     * replies to s_rpcCallback.
     */
    public static boolean            s_discharging = false;
    public static boolean            s_updatedChargesOnly = false;
    public static RpcResultCallback  s_rpcCallback = null;
    /**
     * s_relogin and s_checkNow are requests read by the network loop; their setters refuse to
     * change either one while both are set.
     */
    public static boolean 		s_relogin = false;
    public static boolean		s_checkNow = false;
    /**
     * s_busyDialog is the progress dialog of the running chain; s_mainDialog, when set, is reused
     * in its place instead of a new one being created.
     */
    public static BusyDialog 	s_busyDialog = null, s_mainDialog = null;
    /**
     * Set once the loop has run its key-pool check; nothing in this class clears it, so the
     * warning check runs at most once per process.
     */
    public static boolean 		s_keyCheckStarted = false;
    public static PatientsScreen 	s_patientsScreen = null;
    /**
     * Status suffix recomputed on each loop cycle; the screen's menu and title are refreshed only
     * when it differs from s_lastSyncStatusText.
     */
    public static String		s_syncStatusText = "";
    public static String		s_lastSyncStatusText = "";
    /**
     * Maps patient id to Patient for remove-after-submit patients met during a chain that was not
     * a discharge; cleanUpFailedUnstagedPatients drains it after the chain ends and casts its keys
     * to Long.
     */
    public static Hashtable          s_failedUnstagedPatientKeys = new Hashtable();
    /**
     * Both are set elsewhere; displayUpgradeMessage shows its dialog only when both the version
     * and the path are non-empty.
     */
    public static String             s_upgradeVersion = null;
    public static String             s_upgradePath = null;
    public static Vector 		s_restagePatients = new Vector();
    public static boolean		s_connected = false;
    public static Context		s_appContext = null;

    /**
     * Busy flags read by the loop and by synchronizeDirtyObjects; the two sending-dirty setters
     * also make the login helper republish its state.
     */
    public static boolean		s_sendingDirtyData = false;
    public static boolean		s_sendingDirtyCharges = false;
    public static boolean		s_sendingAttachment = false;
    /**
     * Fair semaphore with a single permit. It guards only the short test-and-set of the sending
     * flags, not the whole chain.
     */
    public static final Semaphore s_dirtySyncLock = new Semaphore(1, true);
    /**
     * A discharge submit that found the engine busy is parked here; the loop hands it back on its
     * next cycle and counts the attempts against SUBMIT_RETRY_COUNT.
     */
    public static PatientsScreen	s_pendingSubmitScreen = null;
    public static int		s_submitRetryAttempts = 0;
    
    /**
     * Attachments for the current upload round, refilled from PatientManager only when empty;
     * s_totalAttachmentCount keeps the size at fill time for the progress calculation.
     */
    public static List<Attachment> s_pendingAttachments = new ArrayList<Attachment>();
    /**
     * s_sendAttachmentsNow forces an upload round on the next cycle; the other two flags choose
     * whether completion is reported to the screen and whether progress is shown.
     */
    public static boolean 		s_sendAttachmentsNow = false;
    public static boolean 		s_notifyAttachmentsCompleted = true;
    public static boolean 		s_showUploadStatus = false;
    
    public static int		s_totalAttachmentCount = 0;
    
    /**
     * While s_pauseThread is set, the loop blocks on this queue's take at the end of a cycle, and
     * s_waitingFromPause shows that it is parked there.
     */
    public static SynchronizedQueue  s_pauseRequestQueue = new SynchronizedQueue();
    public static boolean 		s_pauseThread = false;
    public static boolean 		s_waitingFromPause = false;
    
    /**
     * Stays null until a first value is stored through setLastGpsPing; GPS pings start only after
     * that.
     */
    public static Date		s_lastGpsPing = null;
    
    
    /**
     * SUBMIT_RETRY_COUNT caps the retries of a parked submit. INCREMENT_INTERVAL is the loop's
     * sleep in seconds, 3 by default, and every loop interval is counted in cycles of this length.
     */
    public static int		SUBMIT_RETRY_COUNT = 10;
    public static int 		INCREMENT_INTERVAL = 3;
    public static boolean		showSuccessfulSubmit = true;   
    
    /**
     * Intervals given in minutes are turned into cycle counts by dividing their seconds by
     * INCREMENT_INTERVAL; with the defaults the login retry is 60 / 3 = 20 cycles and the change
     * check is 600 / 3 = 200 cycles.
     */
    public static int 		s_loginRetryMinutes = 1;
    public static int 		s_attachmentCheckMinutes = 1;
    public static int 		s_gpsPingIntervalMinutes = 5;
    public static int 		s_changeCheckMinutes = 10;
    /**
     * 300000 ms is five minutes: a scheduled change check is skipped if a local sync happened more
     * recently than this.
     */
    public static int 		s_localSyncThresholdMillis = 300000;
    
    /**
     * Helper used by the loop's periodic change check, set through setPatientScreenPatientHelper;
     * while it is still null, the loop's catch only logs the failed check.
     */
    public PatientHelper 		m_patientScreenHelper = null;

    
    /**
     * Offers a download of a newer version once both a version and a path have been stored; the
     * work is posted to the patients screen's handler so that the dialog is built on the UI
     * thread.
     */
    public static void displayUpgradeMessage() {
        final String version = SyncEngine.getUpgradeVersion();
        final String path = SyncEngine.getUpgradePath();
        if (StringUtil.isEmpty(version) || StringUtil.isEmpty(path)) {
            return;
        }

        AppSingleton.getInstance().getPatientsScreen().getHandler().post(new Runnable() {

            @Override
            public void run() {
                // With unsynchronized charges pending, only a notice is shown and the version and
                // path stay set, so the offer comes back when a later chain ends.
                if (PatientManager.isUnsynchronizedCharges()) {
                    AppSingleton.getInstance().getPatientsScreen().displayAsyncMessage(new StringBuilder().append("A new version (").append(version).append(") is available. ").append("Please synchronize charges to download update.").toString());
                    return;
                }


                // Cleared before the dialog is shown so that later chain endings do not open a
                // second dialog; the captured final locals still hold the values.
                SyncEngine.setUpgradeVersion(null);
                SyncEngine.setUpgradePath(null);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes hands the stored path to whatever can view it through an
                                // ACTION_VIEW intent; No only closes the dialog.
                                Intent view = new Intent("android.intent.action.VIEW", Uri.parse(path));
                                AppSingleton.getInstance().getPatientsScreen().startActivity(view);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }

                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(AppSingleton.getInstance().getPatientsScreen());
                // Not cancelable, so the dialog goes away only through Yes or No.
                builder.setCancelable(false);
                builder.setMessage(new StringBuilder().append("A new version (").append(version).append(") is available. Download?").toString()).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }

        });
    }

    public static Attachment getWorkingAttachment() {
    	return SyncEngine.s_workingAttachment;
    }
    
    public static void setWorkingAttachment(Attachment attachment) {
    	SyncEngine.s_workingAttachment = attachment;
    }
    
    public static boolean isSendingAttachment() {
	return SyncEngine.s_sendingAttachment;
    }
    
    public static void setSendingAttachment(boolean sendingAttachment) {
	SyncEngine.s_sendingAttachment = sendingAttachment;
    }

    public static boolean isSendingDirtyData() {
	return SyncEngine.s_sendingDirtyData;
    }
    
    /**
     * Also asks the login helper to republish its current state so that observers see the change
     * in busy state; if no helper is set yet, only the flag changes.
     */
    public static void setSendingDirtyData(boolean sendingDirtyData) {
	SyncEngine.s_sendingDirtyData = sendingDirtyData;
    	LoginHelper loginHelper = SyncEngine.s_loginHelper;
    	if(loginHelper != null)
    		loginHelper.notifyCurrentState();
    }
    
    public static boolean isSendingDirtyCharges() {
	return SyncEngine.s_sendingDirtyCharges;
    }
    
    public static void setSendingDirtyCharges(boolean sendingDirtyCharges) {
	SyncEngine.s_sendingDirtyCharges = sendingDirtyCharges;
    	LoginHelper loginHelper = SyncEngine.s_loginHelper;
    	if(loginHelper != null)
    		loginHelper.notifyCurrentState();
    }
    
    public static boolean isPauseThread() {
    	return s_pauseThread;
    }
    
    public static void setPauseThread(boolean pauseThread) {
    	s_pauseThread = pauseThread;
    }
    
    public static boolean isWaitingFromPause() {
    	return s_waitingFromPause;
    }
    
    public static void setWaitingFromPause(boolean waitingFromPause) {
    	s_waitingFromPause = waitingFromPause;
    }
    
    public static SynchronizedQueue getPauseRequest() {
    	return s_pauseRequestQueue;
    }
    
    public static void setPauseRequest(SynchronizedQueue queue) {
    	s_pauseRequestQueue = queue;
    }
    
    public static boolean isConnected() {
    	return SyncEngine.s_connected;
    }
    
    /**
     * Waits up to 3 seconds for the single permit and returns false on timeout or interrupt.
     * Callers carry on without the lock in that case, so they must pass the result to
     * returnTriedDirtySyncLock.
     */
    public static boolean tryToGetDirtySyncLock() {
    	try {
    		return SyncEngine.s_dirtySyncLock.tryAcquire(3, TimeUnit.SECONDS);
    	}
	catch(InterruptedException e)  {
		e.printStackTrace();
	}
    	return false;
    }
    
    /**
     * Releases only when the paired try acquired, so a failed try never adds an extra permit to
     * the semaphore.
     */
    public static void returnTriedDirtySyncLock(boolean aquired) {
    	try {
    		if(aquired)
    			SyncEngine.s_dirtySyncLock.release();
    	}
	catch(Exception e)  {
		e.printStackTrace();
	}
    }

    public static void setConnected(boolean connected) {
    	SyncEngine.s_connected = connected;
    }

    public static boolean isSendAttachmentsNow() {
    	return SyncEngine.s_sendAttachmentsNow;
    }
    
    public static void setSendAttachmentsNow(boolean sendNow) {
    	SyncEngine.setSendAttachmentsNow(sendNow, true, true);
    }
    
    /**
     * Sets all three attachment flags together; the one-argument form turns on both the completion
     * notice and the progress display.
     */
    public static void setSendAttachmentsNow(boolean sendNowFlag, boolean notifyCompletedFlag, boolean showProgressFlag) {
    	SyncEngine.s_sendAttachmentsNow = sendNowFlag;
    	SyncEngine.s_notifyAttachmentsCompleted = notifyCompletedFlag;
    	SyncEngine.s_showUploadStatus = showProgressFlag;
    }
    
    public static boolean isShowUploadStatus() {
    	return SyncEngine.s_showUploadStatus;
    }
    
    public static void setShowUploadStatus(boolean showUploadStatus) {
    	SyncEngine.s_showUploadStatus = showUploadStatus;
    }
    
    public static boolean isCheckNow() {
    	return SyncEngine.s_checkNow;
    }
    
    /**
     * Ignored while both s_relogin and s_checkNow are true, so a pending check cannot be cleared
     * while a relogin is also pending; for example, with both true, setCheckNow(false) leaves
     * s_checkNow true.
     */
    public static void setCheckNow(boolean checkNow) {
    	if(!SyncEngine.s_relogin || !SyncEngine.s_checkNow)
    		SyncEngine.s_checkNow = checkNow;
    }
    
    public static boolean isRelogin() {
    	return SyncEngine.s_relogin;
    }
    
    /**
     * A relogin request always marks the settings for an initial login, even when the flag itself
     * is left unchanged below.
     */
    public static void setRelogin(boolean relogin) {
    	
    	if(relogin) {

    		AppSingleton.getInstance().getSettingsManager().initialLogin = true;
    		
    	}
    	
    	// Mirrors setCheckNow: with both flags true the call leaves s_relogin as it is, which also
    	// applies to the loop's own setRelogin(false).
    	if(!SyncEngine.s_checkNow || !SyncEngine.s_relogin)
    		SyncEngine.s_relogin = relogin;
    }
    
   
    /**
     * Only asks the loop to stop; a cycle in progress, including its sleep, still finishes first.
     */
    public static void stopThread() {
    	if(networkThread != null)
    		networkThread.setKeepRunning(false);
    }
    
    /**
     * One-shot switch: the charge reply resets it to true after every submit, so setting false
     * hides only the next success message.
     */
    public static void setShowSuccessfulSubmit(boolean show) {
    	showSuccessfulSubmit = show;
    }
    
    public static boolean isShowSuccessfulSubmit() {
    	return showSuccessfulSubmit;
    }
    
    public static void setPerformBatchDischargePostCleanup(boolean performCleanup) {
    	s_performBatchDischargePostCleanupFlag=performCleanup;
    }
    
    public static boolean isPerformBatchDischargePostCleanup() {
    	return s_performBatchDischargePostCleanupFlag;
    }
    
    /**
     * Posts the text to the busy dialog on the UI thread. The dialog is checked again inside the
     * runnable because endDirtySync may clear it before the runnable runs, and any error there is
     * ignored.
     */
    public final void updateSyncStatus(final String status) {
    	if(s_busyDialog != null) {
    			AppSingleton.getInstance().getPatientsScreen().getHandler().post(new Runnable() {
    				public void run() {
    					
    					try {
    						if(s_busyDialog != null)
    							s_busyDialog.setText(status);
    					}
    					catch(Exception e) {}
    				}
    			
    			});
    	}
    }
    
    public static PatientHelper getPatientHelper() {
   	return s_patientHelper;
    }
   
   public static ChargeHelper getChargeHelper() {
      return s_chargeHelper;
   }  
   
    public void setDischargePatients(Hashtable patientsTable) {
   	s_dischargePatientsTable = patientsTable;
    }
    
    public Hashtable getDischargePatients() {
   	return s_dischargePatientsTable;
    }
    
    public void setPatientScreenPatientHelper(PatientHelper patientHelper) {
    	m_patientScreenHelper = patientHelper;
    }
    
    public PatientHelper getPatientScreenPatientHelper() {
    	return m_patientScreenHelper;
    }
    
    @Override
    public String getSession() {
    	return s_patientsScreen.getSession();
    }
    
    /**
     * Each getter returns the current slice of its batch list; that slice is what the next request
     * sends and what the reply's id vectors are matched against by index.
     */
    public MDTVector getDirtyPatients() {
   	return s_dirtyPatientBatch.getCurrent();
    }
    
    public MDTVector getDirtyCases() {
   	return s_dirtyCaseBatch.getCurrent();
    }
    
    public MDTVector getDirtyVisits() {
   	return s_dirtyVisitBatch.getCurrent();
    }
    
    public MDTVector getDirtyNotes() {
   	return s_dirtyNoteBatch.getCurrent();
    }
    
    public MDTVector getDirtyCharges() {
   	return s_dirtyChargeBatch.getCurrent();
    }
    
    public BatchList getDirtyChargesBatchList() {
    	return s_dirtyChargeBatch;
    }
    
    public boolean moveToNextDirtyPatients() {
   	return s_dirtyPatientBatch.moveNext();
    }
    
    public boolean moveToNextDirtyCases() {
   	return s_dirtyCaseBatch.moveNext();
    }
    
    public boolean moveToNextDirtyVisits() {
   	return s_dirtyVisitBatch.moveNext();
    }
    
    public boolean moveToNextDirtyNotes() {
   	return s_dirtyNoteBatch.moveNext();
    }
    
    public boolean moveToNextDirtyCharges() {
   	return s_dirtyChargeBatch.moveNext();
    }
    
    public boolean hasMoreDirtyPatients() {
   	return s_dirtyPatientBatch.hasNext();
    }
    
    public boolean hasMoreDirtyCases() {
   	return s_dirtyCaseBatch.hasNext();
    }
    
    public boolean hasMoreDirtyVisits() {
   	return s_dirtyVisitBatch.hasNext();
    }
    
    public boolean hasMoreDirtyNotes() {
   	return s_dirtyNoteBatch.hasNext();
    }
    
    public boolean hasMoreDirtyCharges() {
   	return s_dirtyChargeBatch.hasNext();
    }
    
    /**
     * Creates both helpers with this engine passed as their callback and stores the login helper
     * and the context in statics, so a later construction replaces them for every caller.
     */
    public SyncEngine(Context ctx, LoginHelper loginHelper) {

   	s_patientHelper = new PatientHelper(ctx, this, loginHelper);
   	s_chargeHelper = new ChargeHelper(ctx, this, loginHelper);   	
   	SyncEngine.s_loginHelper = loginHelper;
   	SyncEngine.s_appContext = ctx;
   	
    }

    
	/**
	 * Deletes the local copies of remove-after-submit patients that have nothing left to send.
	 * Each patient is rescanned for charges, and only those with no submittable charges, no
	 * pending attachments and no lock in use are deleted; their ids are passed as strings.
	 */
	public static void cleanUpFailedUnstagedPatients() {
		Enumeration keys = s_failedUnstagedPatientKeys.keys();
		Vector keysToDelete = new Vector();
		while (keys.hasMoreElements()) {
			Long id = (Long) keys.nextElement();
			Patient patient = (Patient)s_failedUnstagedPatientKeys.get(id);
			// Rescan first so that hasSubmittableCharges reflects the charges the server has just
			// acknowledged.
			patient.doChargeScan();
			if(!patient.hasSubmittableCharges() && !patient.hasPendingAttachments() && !patient.isLockedInUse()) {
				keysToDelete.addElement(id.toString());
			}
		}
        // Cleared whether or not each patient was deleted, so kept patients return here only if a
        // later chain collects them again.
        s_failedUnstagedPatientKeys.clear();
        s_patientHelper.deletePriorDirtyPatients(keysToDelete);
	}
	  
	  public static void setUpgradeVersion(String upgradeVersion) {
		 SyncEngine.s_upgradeVersion = upgradeVersion;
	  }

	  public static void setUpgradePath(String upgradePath) {
		 SyncEngine.s_upgradePath = upgradePath;
	  }
   
    public static String getUpgradeVersion() {
		  return s_upgradeVersion;
	}
	
	public static String getUpgradePath() {
		 return s_upgradePath;
	}

	public static Vector getRestagePatients() {
        return s_restagePatients;
    }

    public static void setRestagePatients(Vector restagePatients) {
        SyncEngine.s_restagePatients = restagePatients;
    }
    
    public static void setLastGpsPing(Date lastPing) {
    	s_lastGpsPing = lastPing;
    }
    
    public static Date getLastGpsPing() {
    	return s_lastGpsPing;
    }
	
	
    /**
     * Builds and starts the polling thread. Each cycle sleeps INCREMENT_INTERVAL seconds and then
     * handles login, change checks, the key-pool warning, parked submits, attachment uploads, GPS
     * pings and the status text, measuring intervals in cycles rather than clock time.
     */
    public void startNetworkThread(final LoginHelper loginHelper) {


   	networkThread = new ThreadHelperUtil() {
   		
   		// Maps the codes 0 to 5 to logged out, logging in, logged in, logging out, server error
   		// and synchronizing on the helper, then broadcasts LoginHelper.RPC_NOTIFICATION through
   		// the stored application context so that receivers can refresh.
   		public void notifyLoginState(int loginState) {
   			
   			switch(loginState) {
   				case 0: loginHelper.setLoggedOut(); break;
   				case 1: loginHelper.setLogginIn(); break;
   				case 2: loginHelper.setLoggedIn(); break;
   				case 3: loginHelper.setLogginOut(); break;
   				case 4: loginHelper.setServerError(); break;
   				case 5: loginHelper.setSynchronizing(); break;
   				default: Log.debug("Unknown login state in notify()");
   			}
   			
   			Intent intent = new Intent();
   			intent.setAction(LoginHelper.RPC_NOTIFICATION);
   			s_appContext.sendBroadcast(intent);

    	}

   		@SuppressWarnings("static-access")
		@Override
		public void run() {

   			// Read once when the thread starts, so a later change to INCREMENT_INTERVAL applies
   			// only to a new thread.
   			int incrementInterval = INCREMENT_INTERVAL;


            AppSingleton appSingleton = AppSingleton.getInstance();
            SettingsManager settingsManager = appSingleton.getSettingsManager();

			// If a connect-now request exists at start, the first sleep is skipped so that login
			// can be tried at once.
			boolean fastConnectNow = SettingsManager.isConnectNow();
			// Cycle counters for the login retry, change check and attachment upload intervals
			int multiplier = 0;
			// Starts at 1 while the others start at 0; each cycle adds one to each counter, and
			// any branch below that acts resets them.
			int changeCheckMultiplier = 1;
			int autoLoginMultiplier = 0;
			int attachmentMultiplier = 0;
                        
   			while(this.isKeepRunning()) {

                            try {
				if(!fastConnectNow)
					Thread.sleep(1000*incrementInterval);
				
				if(fastConnectNow) {
					fastConnectNow = false;
				}
				
				Log.info("Sync Engine Thread running.");

				// A server error drops the helper to logged out and zeroes all counters.
				// autoLoginMultiplier stays 0, so the next automatic login waits a full retry
				// interval, 20 cycles or about 60 seconds by default.
				if(loginHelper.isServerError()) {				
					notifyLoginState(0);						
					SyncEngine.s_checkNow = false;
					autoLoginMultiplier = 0;
					multiplier = 0;
					changeCheckMultiplier = 0;
					attachmentMultiplier = 0;
				}

				// A relogin request logs out and sets autoLoginMultiplier to 1, so the login
				// branch just below fires in this same cycle. It is skipped when offline, when
				// login is not possible, or while synchronizing.
				if(SyncEngine.isRelogin()) {
					SyncEngine.setRelogin(false);
					if(SyncEngine.isConnected() && settingsManager.isAbleToLoginIn() && !loginHelper.isSynchronizing()) {
						notifyLoginState(0);
						SyncEngine.s_checkNow = false;
						autoLoginMultiplier = 1;
						multiplier = 0;
						changeCheckMultiplier = 0;
						attachmentMultiplier = 0;
					}
				}
				
				// Logs in either on request or once multiplier reaches (1 * 60) / 3 = 20 cycles.
				// Every busy flag is cleared first because a new session abandons any upload that
				// was in flight.
				if(SyncEngine.isConnected() && settingsManager.isAbleToLoginIn() && loginHelper.isLoggedOut() && (autoLoginMultiplier > 0 || multiplier >= (s_loginRetryMinutes*60)/incrementInterval)) {
					
					SyncEngine.s_checkNow = false;
					SyncEngine.setSendingDirtyData(false);
					SyncEngine.s_sendingDirtyCharges = false;
					SyncEngine.s_sendingAttachment = false;
					loginHelper.executeLogin(AppSingleton.getInstance().getSettingsManager().getSettings().m_username,
							AppSingleton.getInstance().getSettingsManager().getSettings().m_password);
					autoLoginMultiplier = 0;
					multiplier = 0;
					changeCheckMultiplier = 0;
					attachmentMultiplier = 0;
				}
				else if(SyncEngine.isConnected() && settingsManager.isAbleToLoginIn() && (changeCheckMultiplier >= (s_changeCheckMinutes*60)/incrementInterval || SyncEngine.s_checkNow)) {
						
						// The change check runs every (10 * 60) / 3 = 200 cycles, about ten
						// minutes, or at once when s_checkNow is set.
						SyncEngine.s_checkNow = false;				
						// A check is forced only if no local sync is recorded or the last one is
						// at least five minutes old; for example, a sync 120000 ms ago is under
						// 300000, so this cycle skips the check yet still resets the counters.
						boolean forceCheck = settingsManager.getLastLocalSyncTime() == null ? true :  ((new Date()).getTime() - settingsManager.getLastLocalSyncTime().getTime() < s_localSyncThresholdMillis ? false : true);
						if(forceCheck && loginHelper.isLoggedIn() && SyncEngine.isConnected()) 
							m_patientScreenHelper.checkForChanges(true);
						autoLoginMultiplier = 0;
						multiplier = 0;
						changeCheckMultiplier = 0;
						attachmentMultiplier = 0;
				}
				else if(!SyncEngine.isConnected() && (loginHelper.isLoggedIn() || loginHelper.isLogginIn() || loginHelper.isSynchronizing())) {
					notifyLoginState(0);
					autoLoginMultiplier = 0;
					multiplier = 0;
					attachmentMultiplier = 0;
				}
				
                // A pending connect-now on a configured, connected, logged-out client becomes a
                // relogin request, which the next cycle carries out.
                if(SyncEngine.isConnected() && settingsManager.isLoginConfigured() && settingsManager.isUrlConfigured() && loginHelper.isLoggedOut() && SettingsManager.isConnectNow()) {
					SettingsManager.setConnectNow(false);
					SyncEngine.setRelogin(true);
				}
                                
                                PrimaryKeyPoolManager manager = appSingleton.getPrimaryKeyPoolManager();
								
				// Runs once per process, the first time the client is neither connected nor
				// logging in, and warns if hasEnoughKeys is false for any of the arguments 1 to 4
				// at PrimaryKeyPoolUtil.THRESHOLD while a patients screen is set.
				if(!loginHelper.isConnected() && !loginHelper.isLogginIn() && !s_keyCheckStarted) {
					s_keyCheckStarted = true;
					if((!manager.hasEnoughKeys(1, PrimaryKeyPoolUtil.THRESHOLD)
						|| !manager.hasEnoughKeys(2, PrimaryKeyPoolUtil.THRESHOLD)
						|| !manager.hasEnoughKeys(3, PrimaryKeyPoolUtil.THRESHOLD)
						|| !manager.hasEnoughKeys(4, PrimaryKeyPoolUtil.THRESHOLD))
						&& s_patientsScreen != null) {
						s_patientsScreen.displayAsyncMessage("Please synchronize with the server as soon as possible.");
					}
				}
				
				// The count is raised before retrySubmit so that synchronizeDirtyObjects sees it,
				// and the parked screen is cleared first so that a retry which finds the engine
				// busy again can park it anew.
				if(SyncEngine.s_pendingSubmitScreen != null) {
					SyncEngine.s_submitRetryAttempts++;
					PatientsScreen pendingSubmit = SyncEngine.s_pendingSubmitScreen;
					SyncEngine.s_pendingSubmitScreen = null;
					pendingSubmit.retrySubmit();
				}
				
				// The attachment threshold is (1 * 60 * 0.02) / 3 = 0.4, so any counter of 1 or
				// more passes; after the wrap below the counter runs 1, 2, 1, 2. Only one upload
				// runs at a time: it needs no working attachment, no attachment in flight and no
				// dirty-data chain.
				if(SyncEngine.isConnected() && (((double)attachmentMultiplier) >= (s_attachmentCheckMinutes*60*0.02)/incrementInterval || s_sendAttachmentsNow) && loginHelper.isLoggedIn() && !SyncEngine.s_sendingDirtyData && !SyncEngine.s_sendingAttachment && SyncEngine.getWorkingAttachment() == null) {
			
					PatientManager patientManager = appSingleton.getPatientManager();	

					// The queue is refilled only when empty, and the total is taken then, so
					// progress is measured across the whole round.
					if(SyncEngine.s_pendingAttachments.isEmpty()) {

						List<Attachment> pendingAttachments = patientManager.getPendingUploads(false);
						if(!pendingAttachments.isEmpty()) {
							SyncEngine.s_pendingAttachments.addAll(pendingAttachments);
							SyncEngine.s_totalAttachmentCount = SyncEngine.s_pendingAttachments.size();
						}
					}

					if(!SyncEngine.s_pendingAttachments.isEmpty()) {

						// The flag and the working attachment are set before the send so that the
						// reply, or the next cycle, sees the upload in progress.
						SyncEngine.s_sendingAttachment = true;
						SyncEngine.setWorkingAttachment(SyncEngine.s_pendingAttachments.remove(0));
						SyncEngine.getWorkingAttachment().resetForUpload();
						updateAttachmentProgress();
						s_patientHelper.sendPendingAttachment(SyncEngine.getWorkingAttachment());

					}

				}
				
				// A send-now round with nothing left closes the progress bar and clears the
				// request; this also covers rounds that found nothing to upload.
				if(SyncEngine.getWorkingAttachment() == null && SyncEngine.s_pendingAttachments.isEmpty() && SyncEngine.s_sendAttachmentsNow) {

					SyncEngine.s_sendAttachmentsNow = false;
					hideProgressBarOnUi();
				}
				
		        // Keeps the login counter within one retry interval: it wraps to 0 at 20 cycles
		        // and is raised to 1 below.
		        if(multiplier >= (s_loginRetryMinutes*60)/incrementInterval)
		               multiplier = 0;
		        
		        // (1 * 60 * 0.1) / 3 = 2.0, so the attachment counter wraps once it reaches 2.
		        if(((double)attachmentMultiplier) >= (s_attachmentCheckMinutes*60*0.1)/incrementInterval)
		               attachmentMultiplier = 0;
		        
		        // Pings every s_gpsPingIntervalMinutes, 5 by default, checked once per cycle; the
		        // time is stored before the ping so that one interval triggers only one ping.
		        if(s_lastGpsPing != null) {
		        	Date now = new Date();
		        	if((now.getTime() - s_lastGpsPing.getTime()) >= s_gpsPingIntervalMinutes*1000*60) {
		        		s_lastGpsPing = now;
		        		triggerGpsPing();
		        	}
		        }
		        
		        multiplier++;
		        attachmentMultiplier++;
		        changeCheckMultiplier++;
		        
		        // Being active and logged in clears the text, so [Syncing] appears only while
		        // active but not logged in; anything else, including a server error, shows
		        // [Offline].
		        if(s_patientsScreen != null) {
		        	
		        	boolean active = !loginHelper.isServerError() && s_patientsScreen.isOnline();
		        	
		        	if(active && loginHelper.isLoggedIn()) {
		        		SyncEngine.s_syncStatusText = "";

		        	}
		        	else if(active && (loginHelper.isSynchronizing() || isSendingDirtyData() || isSendingDirtyCharges()))
		        		SyncEngine.s_syncStatusText = "[Syncing]";
		        	else {

		        		SyncEngine.s_syncStatusText = "[Offline]";
		        	}
		        	
		        	// The menu and title are refreshed only when the text changes, not on every
		        	// cycle.
		        	if(!StringUtil.isSame(SyncEngine.s_syncStatusText, SyncEngine.s_lastSyncStatusText)) {
		        		SyncEngine.s_lastSyncStatusText = SyncEngine.s_syncStatusText;
		        		s_patientsScreen.delayedRefreshMenuItems();
		        		s_patientsScreen.delayedRefreshTitle();
		        	}

		        	// In scheduler mode with a date chosen, the sync list for that date is
		        	// requested again on each cycle while the online feature is available.
		        	if(s_patientsScreen.getRetrieveScheduledDate() != null && settingsManager.isEnableSchedulerMode() && s_patientsScreen.isOnlineFeatureAvailable())
		        		s_patientsScreen.asyncDoShowSyncListForDateSelected();
		        	
		        }

                            } 
                            catch (Exception e) {
					// An error in a cycle is logged and the loop continues; the pause check below
					// sits outside the try, so it still runs after an error.
					Log.info(e.toString());
                            }
				
				// Pausing happens between cycles: the thread stays in take until it returns, and
				// s_waitingFromPause shows others that it is parked.
				if(SyncEngine.isPauseThread()) {
					SyncEngine.setWaitingFromPause(true);
					Log.info("Sync Engine Thread pausing.");
					s_pauseRequestQueue.take();
					SyncEngine.setWaitingFromPause(false);
					Log.info("Sync Engine Thread resuming.");
				}
				
   			}
   			
   		}
   		
   	};
   	
   	networkThread.start();

    }
    
    /**
     * Posted to the UI thread because the progress bar belongs to the patients screen.
     */
    public final void hideProgressBarOnUi() {
    	
		AppSingleton.getInstance().getPatientsScreen().getHandler().post(new Runnable() {
					
			public void run() {
				
				AppSingleton.getInstance().getPatientsScreen().hideProgressBar();

			}
					
		});  
    }
    
    /**
     * Reports only for send-now rounds that asked to be notified, so callers must call this before
     * they clear s_sendAttachmentsNow.
     */
    public final void notifySendAttachmentsCompleted(boolean success) {

    	if(SyncEngine.s_sendAttachmentsNow && s_notifyAttachmentsCompleted)
    		AppSingleton.getInstance().getPatientsScreen().completedSendAttachmentsNow(success);
    }
    
    /**
     * Hides any please-wait indicator first, then runs the ping on the UI thread.
     */
    public void triggerGpsPing() {

    	AppSingleton.getInstance().getPatientsScreen().asyncHidePleaseWait();	
    	AppSingleton.getInstance().getPatientsScreen().getHandler().post(new Runnable() {
					
    		public void run() {
				
    			AppSingleton.getInstance().getPatientsScreen().triggerGpsPing();
    		}
					
    	}); 
    }
    
    public static void setMainDialog(BusyDialog dialog) {
        s_mainDialog = dialog;
    }
    
    public static BusyDialog getMainDialog() {
        return s_mainDialog;
    }
    
    public static void setFailedUnstagedPatientKeys(Hashtable keys) {
        s_failedUnstagedPatientKeys = keys;
    }
    
    public static Hashtable getFailedUnstagedPatientKeys() {
        return s_failedUnstagedPatientKeys;
    }
    
    public static void setPatientsScreen(PatientsScreen screen) {
        s_patientsScreen = screen;
    }
    
    public final void showPleaseWait() {
    	AppSingleton.getInstance().getPatientsScreen().asyncShowPleaseWait();
    }
    
    /**
     * Short form: a full scan rather than attachment-only, with status text shown.
     */
    public void synchronizeDirtyObjects(MDTVector dirtyPatients, boolean discharging, boolean updatedChargesOnly, RpcResultCallback rpcCallback, boolean showStatus, MDCoderBaseScreen screen) {
    	synchronizeDirtyObjects(dirtyPatients, discharging, updatedChargesOnly, rpcCallback, showStatus, screen, false, true);
    }
        
    /**
     * Starts one dirty-data upload chain unless one is already running. It collects every changed
     * record under the given patients into the five batch lists, adding each parent so that a
     * changed child never travels without it, and sends the first non-empty slice;
     * rpcResultCallback carries the chain on from there. With isAttachment set, only the patient
     * records themselves are scanned.
     */
    public void synchronizeDirtyObjects(MDTVector dirtyPatients, boolean discharging, boolean updatedChargesOnly, RpcResultCallback rpcCallback, boolean showStatus, MDCoderBaseScreen screen, boolean isAttachment, boolean showStatusText) {
    	
    	// The lock makes the busy test and the setting of the flag one step, so two callers cannot
    	// both start a chain; it is released before any slow work begins.
    	boolean hasLock = SyncEngine.tryToGetDirtySyncLock();
    	boolean ignoreSync = SyncEngine.isSendingDirtyData() || SyncEngine.isSendingDirtyCharges();
    	if(!ignoreSync) {
    		SyncEngine.setSendingDirtyData(true);
    	}
    	returnTriedDirtySyncLock(hasLock);
    	
    	// When busy, only a discharge from the patients screen is kept, parked for the loop to
    	// retry; with the default 10 attempts and 3-second cycles a submit waits about 30 seconds
    	// before timeoutWaitSubmit. Any other call is dropped.
    	if(ignoreSync) {
    		
    		if(discharging && screen != null && screen instanceof PatientsScreen) {
    			
    			if(SyncEngine.s_submitRetryAttempts < SyncEngine.SUBMIT_RETRY_COUNT) {
    				showPleaseWait();
    				SyncEngine.s_pendingSubmitScreen = (PatientsScreen)screen;
    			}
    			else {
    				AppSingleton.getInstance().getPatientsScreen().asyncHidePleaseWait();
    				((PatientsScreen)screen).timeoutWaitSubmit();
    				SyncEngine.s_submitRetryAttempts = 0;
    			}
    		}
    		
    		return;
    	}
    		
    	
    	
    	// From here this call owns the chain; the mode and callback go into statics because the
    	// later steps run in rpcResultCallback.
    	AppSingleton.getInstance().getPatientsScreen().asyncHidePleaseWait();
    	SyncEngine.s_submitRetryAttempts = 0;
    	s_discharging = discharging;
    	s_updatedChargesOnly = updatedChargesOnly;
    	s_rpcCallback = rpcCallback;
    	
    	// A dialog left over from an earlier chain is closed before a new one is chosen.
    	if(s_busyDialog != null) {
    		s_busyDialog.close();
    		s_busyDialog = null;
    	}
    	
    	if(showStatus && screen != null) {
	    	// A main dialog set by the screen is reused; otherwise a new one is made for the given
	    	// screen, and SyncDialogRunnable shows it on the UI thread.
	    	if(s_mainDialog != null)
	                s_busyDialog = s_mainDialog;
	    	else
	                s_busyDialog = new BusyDialog(screen);
	    	s_busyDialog.setText("Please wait...");
	    	
	    	AppSingleton.getInstance().getPatientsScreen().getHandler().post(new SyncDialogRunnable(this));
    	}

    	updateSyncStatus("Searching for changes...");

    	// The batches and the discharge table are emptied so that nothing from a previous chain is
    	// sent again.
    	s_dirtyPatientBatch.removeAll();
    	s_dirtyCaseBatch.removeAll();
    	s_dirtyVisitBatch.removeAll();
    	s_dirtyNoteBatch.removeAll();
    	s_dirtyChargeBatch.removeAll();
    	s_dischargePatientsTable.clear();
    	
    	PatientManager patientManager = AppSingleton.getInstance().getPatientManager();
        SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
    	
    	for(int i = 0; i < dirtyPatients.size(); ++i) {
    	
    		Patient dirtyPatient = (Patient)dirtyPatients.elementAt(i);

                // Patients that are not fully loaded are loaded first so that their cases, visits
                // and notes can be scanned.
                if(!dirtyPatient.isFullyLoaded())
                        patientManager.loadPatient(dirtyPatient);
                
                // patientDirty keeps each patient in the batch at most once while still letting
                // any dirty child add it.
                boolean patientDirty = false;
          		// A record counts as changed if it is dirty or not yet synced; it is marked for
          		// remote update and saved locally before being queued.
          		if(dirtyPatient.isDirty(false, false) || dirtyPatient.isNotSync()) {
          			
          			s_dirtyPatientBatch.addElement(dirtyPatient);
          			dirtyPatient.setCacheChanged(true);
          			dirtyPatient.setUpdateRemote(true);
          			SaveUtil.savePatient(dirtyPatient);
          			patientDirty = true;
  		}

          		// Attachment-only chains stop at the patient record.
          		if(!isAttachment) {
		        	// Set once the patient is in the discharge table, so it is added at most once
		        	// however many qualifying charges it has.
		        	boolean removeAfterSubmitAdded = false;
		        	for(int j = 0; j < dirtyPatient.getCases().size(); ++j) {
		        	
		        		boolean dirtyCaseAdded = false;
		        		Case dirtyCase = (Case)dirtyPatient.getCases().elementAt(j);
		        		// Back references and parent ids are set on every child, dirty or not,
		        		// before it is checked or saved.
		        		dirtyCase.setPatient(dirtyPatient);
		        		dirtyCase.setPatientId(dirtyPatient.getPatientId());
		        		if(dirtyCase.isDirty(false, false) || dirtyCase.isNotSync()) {
		        			
		        			s_dirtyCaseBatch.addElement(dirtyCase);
		        			dirtyCase.setCacheChanged(true);
		        			dirtyCase.setUpdateRemote(true);
		        			SaveUtil.saveCase(dirtyCase);
		        			if(!patientDirty) {
		        				s_dirtyPatientBatch.addElement(dirtyPatient);
		        				patientDirty = true;
		        			}
		        			dirtyCaseAdded = true;
		        		}
		        	
		        		for(int k = 0; k < dirtyCase.getVisits().size(); ++k) {
		        		
		        			Visit dirtyVisit = (Visit)dirtyCase.getVisits().elementAt(k);
		        			dirtyVisit.setCaseObj(dirtyCase);
		        			dirtyVisit.setCaseId(dirtyCase.getCaseId());
		        			dirtyVisit.setPatientId(dirtyPatient.getPatientId());
		        			boolean dirtyVisitAdded = false;
		        			if(dirtyVisit.isDirty(false) || dirtyVisit.isNotSync()) {
		        			
		        				s_dirtyVisitBatch.addElement(dirtyVisit);
		        				dirtyVisit.setCacheChanged(true);
		        				dirtyVisit.setUpdateRemote(true);
		        				SaveUtil.saveVisit(dirtyVisit);
		        				if(!patientDirty) {
		        					s_dirtyPatientBatch.addElement(dirtyPatient);
		        					patientDirty = true;
		        				}
		        				if(!dirtyCaseAdded) {
		        					s_dirtyCaseBatch.addElement(dirtyCase);
		        					dirtyCaseAdded = true;
		        				}
		        				dirtyVisitAdded = true;
		        			}

		        			// For a deleted patient no charges are queued, and each visit's charge
		        			// list is emptied instead.
		        			if(!dirtyPatient.isDeleted()) {
			        	
				        		// Charges are scanned only for discharges and charge-only updates;
				        		// other chains send no charges.
				        		if(discharging || updatedChargesOnly) {
				        	
				        			for(int l = 0; l < dirtyVisit.getCharges().size(); ++l) {

				        				Charge dirtyCharge = (Charge)dirtyVisit.getCharges().elementAt(l);
	
                                                                        // In scheduler mode a discharge leaves DRAFT
                                                                        // charges, in any letter case, unsent.
                                                                        boolean ignoreForDraft = settingsManager.isEnableSchedulerMode() && discharging && "DRAFT".equalsIgnoreCase(dirtyCharge.getChargeStatus());
	
	                                            	// Outside a discharge, a charge whose three ids are
	                                            	// all above 0 is skipped unless it is dirty and this
	                                            	// is a charge-only update, while a charge with any
	                                            	// id of 0 or less is always sent; during a discharge
	                                            	// every non-draft charge is sent. For example, ids
	                                            	// 5, 7 and 9, not dirty, charge-only update:
	                                            	// skipped.
	                                            	if(ignoreForDraft || (dirtyCharge.getPatientId() > 0 && dirtyCharge.getChargeId() > 0 && dirtyCharge.getVisitId() > 0 && !(dirtyCharge.isDirty() && updatedChargesOnly) && !discharging)) {
	
	                                            		continue;
	                                            	}
				        				
				        				// Parent ids are refreshed from the visit and the patient
				        				// before the charge is queued and saved.
				        				dirtyCharge.setVisit(dirtyVisit);
				        				dirtyCharge.setVisitId(dirtyVisit.getVisitId());
				        				dirtyCharge.setPatientId(dirtyPatient.getPatientId());
				        				
				        				s_dirtyChargeBatch.addElement(dirtyCharge);
				        				dirtyCharge.setCacheChanged(true);
				        				dirtyCharge.setUpdateRemote(true);
				        				
				        				SaveUtil.saveCharge(dirtyCharge);
				        				
				        				// A sent charge pulls its patient, case and visit into
				        				// their batches if they are not there already.
				        				if(!patientDirty) {
				        					s_dirtyPatientBatch.addElement(dirtyPatient);
				        					patientDirty = true;
				        				}
				        				if(!dirtyCaseAdded) {
				        					s_dirtyCaseBatch.addElement(dirtyCase);
				        					dirtyCaseAdded = true;
				        				}
				        				if(!dirtyVisitAdded) {
				        					s_dirtyVisitBatch.addElement(dirtyVisit);
				        					dirtyVisitAdded = true;
				        				}

                                                                        	// A charge with a discharge code fills the case's
                                                                        	// end of hospitalization with its procedure date,
                                                                        	// but only while that end is still empty.
                                                                        	boolean dcdCharge = AppSingleton.getInstance().getCodeManager().isDischargeCode(dirtyCharge.getCpt());
	
			            			                if(dcdCharge && dirtyCase.getHospitalizationTo() == null) { 
	
				            			               dirtyCase.setHospitalizationTo(dirtyCharge.getProcedureDate());
				            			               dirtyCase.setCacheChanged(true);
				            			               dirtyCase.setUpdateRemote(true);
					            			               
				            			               SaveUtil.saveCase(dirtyCase);
			            			                    }
	
				            			            Date now = new Date();
				            				
					        			            // After that step, the charge counts as a discharge
					        			            // only if it is dated today; for example, a
					        			            // discharge code dated yesterday sets the
					        			            // hospitalization end but adds no black flag and no
					        			            // discharge entry.
					        			            if(dcdCharge && !DateUtil.isDateSameOtherDate(dirtyCharge.getProcedureDate(), now))
				            			               dcdCharge = false;
	
							            	    boolean blackFlagSet = false;
				        					// For a same-day discharge that is not being dropped
				        					// off now, the black-flag setting colors an uncolored
				        					// patient BLACK; blackFlagSet follows the setting even
				        					// when a color was already present.
				        					if(dcdCharge && !dirtyPatient.isDropOffNow()) {    
                                                                            
                                                                            if(settingsManager.isEnableBlackFlag() && StringUtils.isEmpty(dirtyPatient.getColorFlag())) {   
                                                                                    dirtyPatient.setColorFlag("BLACK");   
                                                                                    dirtyPatient.setCacheChanged(true);   
                                                                                    dirtyPatient.setUpdateRemote(true);   
                                                                                    SaveUtil.savePatient(dirtyPatient);   
                                                                             }
                                                                            
                                                                            if(settingsManager.isEnableBlackFlag())   
                                                                                blackFlagSet = true;   
				        				}
	
						        	    // During a discharge, a same-day discharge charge or a
						        	    // remove-after-submit patient puts the patient in the
						        	    // discharge table once, unless the location is dialysis; a
						        	    // black-flagged patient is also marked for delayed
						        	    // drop-off.
						        	    if(discharging) {
                                                                if(dcdCharge || dirtyPatient.isRemoveAfterSubmit()) {
                                                                        
                                                                    if(!removeAfterSubmitAdded && !dirtyPatient.isLocationDialysis()) {
                                                                            s_dischargePatientsTable.put(dirtyPatient.getPatientId(), dirtyPatient);
                                                                            removeAfterSubmitAdded = true;
                                                                    }
                                                                }
				            			            if(blackFlagSet) 
				            			               dirtyPatient.setDelayedDropOff(true);
			            			            }
	                                    	}
				        			}
				        			
			        			}
		        			else
		        				dirtyVisit.getCharges().removeAll();
		        			
		        		}
		        	
		        	}
	
		        	// Only notes flagged for remote update are sent, and each such note also pulls
		        	// its patient into the patient batch.
		        	if(dirtyPatient.getPatientNotes() != null) {
	
		                    Iterator notesIterator = dirtyPatient.getPatientNotes().iterator();
		                    while(notesIterator.hasNext()) {

		                		Note dirtyNote = (Note)notesIterator.next();
		                		if(dirtyNote.isUpdateRemote()) {

		                    			s_dirtyNoteBatch.addElement(dirtyNote);
		                    			if(!patientDirty) {
		     		        				s_dirtyPatientBatch.addElement(dirtyPatient);
		     		        				patientDirty = true;
		     		        			}
		                			}
		                }

		            }

	            	// A remove-after-submit patient not yet queued for discharge goes to the
	            	// failed-unstaged table outside a discharge, for cleanup after the chain, or
	            	// to the discharge table during one; dialysis locations go to neither.
	            	if(dirtyPatient.isRemoveAfterSubmit() && !removeAfterSubmitAdded && !dirtyPatient.isLocationDialysis()) {
	            		
	            		if(!discharging)
	            			s_failedUnstagedPatientKeys.put(dirtyPatient.getPatientId(), dirtyPatient);
	            		else
	            			s_dischargePatientsTable.put(dirtyPatient.getPatientId(), dirtyPatient);
	            	}

        		}
    	}

    	// Each list is prepared for slicing only after every record has been added, so getCurrent
    	// below returns its first slice.
    	s_dirtyPatientBatch.initPartialList();
    	s_dirtyCaseBatch.initPartialList();
    	s_dirtyVisitBatch.initPartialList();
    	s_dirtyNoteBatch.initPartialList();
    	s_dirtyChargeBatch.initPartialList();

    	// Soft-deleted charges and notes and queued follow-up requests are sent on every chain
    	// that starts, before the batch that begins it.
    	s_chargeHelper.sendSoftDeletedCharges();
    	s_patientHelper.sendSoftDeletedNotes();
    	s_patientHelper.sendQueuedFollowUpRequests();

    	// Only the first non-empty batch is sent here, in the order patients, cases, visits,
    	// notes, charges; its reply continues the chain.
    	if(!getDirtyPatients().isEmpty()) {
    	
    		if(showStatusText)
    			updateSyncStatus("Synchronizing patients...");
    		s_patientHelper.saveOrUpdatePatients(getDirtyPatients());
    	}
    	else if(!getDirtyCases().isEmpty()) {
    	
    		if(showStatusText)
    			updateSyncStatus("Synchronizing cases...");
    		s_patientHelper.saveOrUpdateCases(getDirtyCases());
    	}
    	else if(!getDirtyVisits().isEmpty()) {
    	
    		if(showStatusText)
    			updateSyncStatus("Synchronizing visits...");
    		s_patientHelper.saveOrUpdateVisits(getDirtyVisits());
    	}  
		else if(!getDirtyNotes().isEmpty()) {
	    	
    		if(showStatusText)
    			updateSyncStatus("Synchronizing documents...");
    		s_patientHelper.saveOrUpdateNotes(getDirtyNotes());
		}		else if((discharging || updatedChargesOnly) && !getDirtyCharges().isEmpty()) {
    		
    		if(showStatusText)
    			updateSyncStatus("Synchronizing charges...");
			s_chargeHelper.saveChargesToServer(getDirtyCharges(), discharging);
    	}
    	else {
	    	
    		// With nothing to upload, a discharge goes straight to dischargePatients; if that
    		// returns false the chain ends now, otherwise its reply ends it.
    		if(discharging && !getDischargePatients().isEmpty()) {
    			
    			if(s_patientHelper.dischargePatients(getDischargePatients())) {
    				
    				if(showStatusText)
    					updateSyncStatus("Discharging patient...");
    			}
				else 
					endDirtySync();
    		}		
    		else {
    			
    			// Nothing to send: the chain ends at once, then a pending upgrade is offered and
    			// any batch discharge cleanup runs.
    			endDirtySync();

				displayUpgradeMessage();
				if(s_performBatchDischargePostCleanupFlag)
					AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
    		}
		}

    }

    /**
     * Overall upload percent for the round: finished attachments plus the fraction done of the
     * working one, divided by the round total. For example, a total of 4 with 2 still queued makes
     * the working one the third, so completed is 4 - 2 - 1 = 1; at packet progress 50 that gives
     * (1 + 0.5) / 4 * 100 = 37.5, passed on as 37.
     */
    public final void updateAttachmentProgress() {
    	
    	double total = getWorkingAttachment().getPacketProgress();

    	total = (new Double(total)) / 100;
    	
    	// The minus one accounts for the working attachment, which has already left the queue but
    	// is not finished.
    	double completedAttachments = (s_totalAttachmentCount - s_pendingAttachments.size()) - 1;
        total = new Double(completedAttachments) + total;

    	total = (total / new Double(s_totalAttachmentCount)) * 100;

        incrementProgressBar((new Double(total)).intValue());
    }
    /**
     * Shown only for send-now rounds or when upload status was asked for; the please-wait
     * indicator is hidden and the bar is set up on the UI thread before its value is set.
     */
    public void incrementProgressBar(int count) {

    	if(SyncEngine.s_sendAttachmentsNow || SyncEngine.s_showUploadStatus) {
    	
    		AppSingleton.getInstance().getPatientsScreen().asyncHidePleaseWait();
    		AppSingleton.getInstance().getPatientsScreen().getHandler().post(new SyncProgressBarRunnable(this));
    	}

    	if(SyncEngine.s_sendAttachmentsNow || SyncEngine.s_showUploadStatus) {
	    	
    		AppSingleton.getInstance().getPatientsScreen().asyncIncrementProgressBar(count, "Please wait...");
    	}
    }
    
    /**
     * Ends the running chain: clears both sending flags under the same brief lock used to start
     * it, resets the submit retry count, and closes the busy dialog on the UI thread. It is called
     * on success, on failure and when there was nothing to send.
     */
    public final void endDirtySync() {

        boolean hasLock = SyncEngine.tryToGetDirtySyncLock();
        SyncEngine.setSendingDirtyData(false);
        SyncEngine.setSendingDirtyCharges(false);
        SyncEngine.s_submitRetryAttempts = 0;

        returnTriedDirtySyncLock(hasLock);

        if(s_busyDialog != null) {

    		AppSingleton.getInstance().getPatientsScreen().getHandler().post(new Runnable() {

				public void run() {

					// Checked inside the runnable because the dialog may have changed by the time
					// it runs; errors while closing are ignored.
					try {
						if(s_busyDialog != null)
							s_busyDialog.close();
						s_busyDialog = null;
					}
					catch(Exception e) {}
				}
			});
        }
    }
    
    /**
     * Continues the dirty-data chain and the attachment upload from each reply, choosing by method
     * name. Each save reply writes server keys back, by index, to the records of the current
     * slice, advances that batch list, and sends the next non-empty slice in the order used by
     * synchronizeDirtyObjects, ending with discharge or endDirtySync.
     */
    @Override
    public void rpcResultCallback(String method, String updateType, RpcErrorStatus status, Map result) throws Exception {    	
    	
        try {

            // On a dirty sync failure the whole sync ends; the message is shown only during a discharge.
            if(!status.isSuccess()){
            	
                // A failed attachment packet leaves the dirty-data chain running, since the two
                // run separately; any other failure ends it.
                if(!method.equals("saveOrUpdateBinaryObject"))
                    endDirtySync();
                status.getMessage();

                // Errors are shown to the user only during a discharge.
                if(SyncEngine.s_discharging)
                        AppSingleton.getInstance().getPatientsScreen().displayAsyncMessage(status.getMessage());
                
                // A failed upload drops the working attachment and reloads the pending uploads;
                // notifySendAttachmentsCompleted runs before s_sendAttachmentsNow is cleared
                // because it reports only while that flag is set. Attachments still queued stay
                // for later cycles.
                if(method.equals("saveOrUpdateBinaryObject")) {
                	
                	SyncEngine.s_sendingAttachment = false;
                	SyncEngine.setWorkingAttachment(null);
                	AppSingleton.getInstance().getPatientManager().getPendingUploads(true);
                	hideProgressBarOnUi();

                	notifySendAttachmentsCompleted(false);
                	SyncEngine.s_sendAttachmentsNow = false;
                }

                if(s_performBatchDischargePostCleanupFlag)
                        AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanupError();
            }
            else {

                // A missing result or any ResultStatus other than S_OK ends the chain without
                // touching the records.
                if(result == null) { endDirtySync(); return; }

                String resultStatus = (String)result.get("ResultStatus");

                if(!resultStatus.equals("S_OK")) { endDirtySync(); return; }
                
                // The reply vectors are parallel to the slice just sent: entry i belongs to the
                // i-th patient of getDirtyPatients.
                if(method.equals("saveOrUpdatePatients")) {

                	MDTVector dirtyPatients = getDirtyPatients();
                   	Vector id = (Vector)result.get("PatientID");
                   	Vector account = (Vector)result.get("PatientAccountID");
                   	Vector owner = (Vector)result.get("PatientOwners");
                   	Vector color = (Vector)result.get("PatientColors");
                   	Vector newMarkers = (Vector)result.get("PatientNewStatus");
                   	
                    SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
                   	for(int i = 0; i < dirtyPatients.size(); ++i) {
                    
                   		Patient dirtyPatient = (Patient)dirtyPatients.elementAt(i);
                   		Long patientKey = new Long(Long.parseLong((String)id.elementAt(i)));
                   		
                   		dirtyPatient.setAccount((String)account.elementAt(i));              
                   		dirtyPatient.setOwnerPhysician((String)owner.elementAt(i));
                   		dirtyPatient.setColorFlag((String)color.elementAt(i));
                        // The reply can mark a patient as new but cannot unmark one, and it does
                        // so only with the ask-to-add-image setting on.
                        if(settingsManager.isAskToAddImageForNewPatients() && !dirtyPatient.isMarkedAsNew()) {
                            dirtyPatient.setMarkedAsNew(StringUtil.convertToBoolean((String)newMarkers.elementAt(i)));
                        }

                   		dirtyPatient.setCacheChanged(true);
                   		// Clearing update-remote and staging keeps the patient out of the next
                   		// chain unless it changes again.
                   		dirtyPatient.setUpdateRemote(false);
                   		dirtyPatient.setStagePatient(false);
                   			
                            // When the server returns a different key,
                            // findMergeDeleteDuplicatePatients is called, and the patient it
                            // returns is the one saved under the server key.
                            if(patientKey.longValue() != dirtyPatient.getPatientId()) {
                   			dirtyPatient = AppSingleton.getInstance().getPatientManager().findMergeDeleteDuplicatePatients(dirtyPatient, patientKey);
                            }
                            SaveUtil.savePatient(dirtyPatient, patientKey);
                   	}

                   	// The patient list advances first; the cascade below then picks the first
                   	// batch with a non-empty current slice, so further patient slices go out
                   	// before any case.
                   	if(hasMoreDirtyPatients())
                           moveToNextDirtyPatients();

                   	if(!getDirtyPatients().isEmpty()) {
                   	
                           updateSyncStatus("Synchronizing patients...");
                           s_patientHelper.saveOrUpdatePatients(getDirtyPatients());
                   	}
	                else if(!getDirtyCases().isEmpty()) {
	                	
	                    updateSyncStatus("Synchronizing cases...");
	                    s_patientHelper.saveOrUpdateCases(getDirtyCases());
	                }
	    	        else if(!getDirtyVisits().isEmpty()) {
	    	        	
	                    updateSyncStatus("Synchronizing visits...");
	                    s_patientHelper.saveOrUpdateVisits(getDirtyVisits());
	    	        }
			        else if(!getDirtyNotes().isEmpty()) {
			        	
			            updateSyncStatus("Synchronizing documents...");
			            s_patientHelper.saveOrUpdateNotes(getDirtyNotes());
			        }
	    	        else if((s_discharging || s_updatedChargesOnly) && !getDirtyCharges().isEmpty()) {
	    	        	
	                    updateSyncStatus("Synchronizing charges...");
	    	            s_chargeHelper.saveChargesToServer(getDirtyCharges(), s_discharging);
	                }
                    else {

                         if(s_discharging && !getDischargePatients().isEmpty()) {

                             if(s_patientHelper.dischargePatients(getDischargePatients())) {

                                updateSyncStatus("Discharging patient...");
                            }
                            else 
                                endDirtySync();
                        }		
                        else {

                                endDirtySync();

                                // The upgrade offer is shown at this end of the chain only when
                                // there are no failed unstaged patients to clean up.
                                if(s_failedUnstagedPatientKeys.size() > 0)
                                        cleanUpFailedUnstagedPatients();
                                else
                                	displayUpgradeMessage();
                                
                                if(s_performBatchDischargePostCleanupFlag)
                                        AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                        }
                    } 
	    	               
                }
                else if(method.equals("saveOrUpdateCases")) {

                	// Case keys from CaseID are matched by index and saved with each case; no
                	// other case fields come back in this reply.
                	MDTVector dirtyCases = getDirtyCases();
                   	Vector id = (Vector)result.get("CaseID");           	
                    	
                   	for(int i = 0; i < dirtyCases.size(); ++i) {

                   		Case dirtyCase = (Case)dirtyCases.elementAt(i);
                   		Long caseKey = new Long(Long.parseLong((String)id.elementAt(i)));
                   		
                   		dirtyCase.setCacheChanged(true);
                   		dirtyCase.setUpdateRemote(false);
                   	
                   		SaveUtil.saveCase(dirtyCase, caseKey);
                   	}
                   
                   	if(hasMoreDirtyCases())
                           moveToNextDirtyCases();
                   
                   	if(!getDirtyCases().isEmpty()) {
                   		
                           updateSyncStatus("Synchronizing cases...");
                           s_patientHelper.saveOrUpdateCases(getDirtyCases());
                   	}
                   	else if(!getDirtyVisits().isEmpty()) {
                   	
                           updateSyncStatus("Synchronizing visits...");
                           s_patientHelper.saveOrUpdateVisits(getDirtyVisits());
                   	}
    		        else if(!getDirtyNotes().isEmpty()) {
    	    	           
    		                updateSyncStatus("Synchronizing documents...");
    		                s_patientHelper.saveOrUpdateNotes(getDirtyNotes());
    		    	    }
                   	else if((s_discharging || s_updatedChargesOnly) && !getDirtyCharges().isEmpty()) {

                           updateSyncStatus("Synchronizing charges...");
                           s_chargeHelper.saveChargesToServer(getDirtyCharges(), s_discharging);
                   	}
                    else {
						
                    	if(s_discharging && !getDischargePatients().isEmpty()) {

						if(s_patientHelper.dischargePatients(getDischargePatients())) {

							updateSyncStatus("Discharging patient...");
						}
						else
							endDirtySync();
					}		
					else {

						endDirtySync();

						if(s_failedUnstagedPatientKeys.size() > 0)
							cleanUpFailedUnstagedPatients();
						else
							displayUpgradeMessage();
						
                        if(s_performBatchDischargePostCleanupFlag)
                        	AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                	}
                }
                	
                }
                else if(method.equals("saveOrUpdateVisits")) {

                	// Visit keys from VisitID are matched by index, as with cases, and the cascade
                	// resumes at visits.
                	MDTVector dirtyVisits = getDirtyVisits();    	
                   	Vector id = (Vector)result.get("VisitID");      	
                    	
                   	for(int i = 0; i < dirtyVisits.size(); ++i) {

                   		Visit dirtyVisit = (Visit)dirtyVisits.elementAt(i);
                   		Long visitKey = new Long(Long.parseLong((String)id.elementAt(i)));
                   		
                   		dirtyVisit.setCacheChanged(true);
                   		dirtyVisit.setUpdateRemote(false);
                   	
                   		SaveUtil.saveVisit(dirtyVisit, visitKey);
                   	}
                   
                   	if(hasMoreDirtyVisits())
                           moveToNextDirtyVisits();
                   
                   	if(!getDirtyVisits().isEmpty()) {
                   		
                           updateSyncStatus("Synchronizing visits...");
                           s_patientHelper.saveOrUpdateVisits(getDirtyVisits());
                   	}
			        else if(!getDirtyNotes().isEmpty()) {
				           
				                updateSyncStatus("Synchronizing documents...");
				                s_patientHelper.saveOrUpdateNotes(getDirtyNotes());
				    	    }
                   	else if((s_discharging || s_updatedChargesOnly) && !getDirtyCharges().isEmpty()) {
                   		
                           updateSyncStatus("Synchronizing charges...");
                           s_chargeHelper.saveChargesToServer(getDirtyCharges(), s_discharging);
                   	}
                    else {
						
                    	if(s_discharging && !getDischargePatients().isEmpty()) {

						if(s_patientHelper.dischargePatients(getDischargePatients())) {

							updateSyncStatus("Discharging patient...");
						}
						else
							endDirtySync();
					}		
					else {

						endDirtySync();

						if(s_failedUnstagedPatientKeys.size() > 0) 
							cleanUpFailedUnstagedPatients();
						else
							displayUpgradeMessage();
						
                        if(s_performBatchDischargePostCleanupFlag)
                        	AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                	}
                }
                	
                }
                else if(method.equals("saveOrUpdatePatientDocuments")) {

                	// Document keys are kept as strings and passed to PatientManager.saveNote
                	// together with each note.
                	MDTVector dirtyNotes = getDirtyNotes();
         		   	Vector id = (Vector)result.get("PatientDocumentID");
         		   	PatientManager patientManager = AppSingleton.getInstance().getPatientManager();
        	
         		   	for(int i = 0; i < dirtyNotes.size(); ++i) {
            
	         		   	Note dirtyNote = (Note)dirtyNotes.elementAt(i);
	         		   	String newKey = (String)id.elementAt(i);
	         		   	
	         		   	dirtyNote.setCacheChanged(true);
	         		   	dirtyNote.setUpdateRemote(false);
	         		   
	         		   	patientManager.saveNote(dirtyNote, newKey);
                   	}
         		   
         		   	if(hasMoreDirtyNotes())
                           moveToNextDirtyNotes();
                   
				    if(!getDirtyNotes().isEmpty()) {
					   	
					        updateSyncStatus("Synchronizing documents...");
					        s_patientHelper.saveOrUpdateNotes(getDirtyNotes());
					}
                   	else if((s_discharging || s_updatedChargesOnly) && !getDirtyCharges().isEmpty()) {
                   		
                           updateSyncStatus("Synchronizing charges...");
                           s_chargeHelper.saveChargesToServer(getDirtyCharges(), s_discharging);
                   	}
                    else {
						
                    	if(s_discharging && !getDischargePatients().isEmpty()) {

						if(s_patientHelper.dischargePatients(getDischargePatients())) {

							updateSyncStatus("Discharging patient...");
						}
						else
							endDirtySync();
					}		
					else {

						endDirtySync();

						if(s_failedUnstagedPatientKeys.size() > 0)
							cleanUpFailedUnstagedPatients();
						else
							displayUpgradeMessage();
						
                        if(s_performBatchDischargePostCleanupFlag)
                        	AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                	}
                	}
                }
                else if(method.equals("saveOrUpdateCharges")) {

                	// The caller's callback sees the charge reply before the chain moves on.
                	if(s_rpcCallback != null) {
                		s_rpcCallback.rpcResultCallback(method, updateType, status, result);
                	}
                
                	// SUBMIT replies also show a success message and then run the failed-unstaged
                	// cleanup or the upgrade offer.
                	boolean executeSubmit = updateType.equals("SUBMIT");

                    if(hasMoreDirtyCharges())
                            moveToNextDirtyCharges();

                   	if((s_discharging || s_updatedChargesOnly) && !getDirtyCharges().isEmpty()) {

                           updateSyncStatus("Synchronizing charges...");
                           s_chargeHelper.saveChargesToServer(getDirtyCharges(), s_discharging);
                   	}
                    else {
						
                    	// During a discharge, the last charge reply starts dischargePatients and
                    	// still reports the submit.
                    	if(s_discharging && !getDischargePatients().isEmpty()) {

						if(s_patientHelper.dischargePatients(getDischargePatients())) {

							updateSyncStatus("Discharging patient...");
						}
						else
							endDirtySync();
						
						if(executeSubmit) {
							// The count is the full charge list of the chain, not just the last
							// slice.
							if(SyncEngine.showSuccessfulSubmit)
								AppSingleton.getInstance().getPatientsScreen().displayAsyncMessage("Successfuly Submitted " + s_dirtyChargeBatch.getFullList().size() + " Charge(s).");
							SyncEngine.showSuccessfulSubmit = true;
							
							boolean hasFailedPatients = s_failedUnstagedPatientKeys.size() > 0;
							if(hasFailedPatients)
								cleanUpFailedUnstagedPatients();
							else
								displayUpgradeMessage();
							
						}
					}		
					else {


						endDirtySync();
						if(executeSubmit) {

							if(SyncEngine.showSuccessfulSubmit)
								AppSingleton.getInstance().getPatientsScreen().displayAsyncMessage("Successfuly Submitted " + s_dirtyChargeBatch.getFullList().size() + " Charge(s).");
							SyncEngine.showSuccessfulSubmit = true;
							
							boolean hasFailedPatients = s_failedUnstagedPatientKeys.size() > 0;
							if(hasFailedPatients)
								cleanUpFailedUnstagedPatients();
							else
								displayUpgradeMessage();	
						}

						// A pending submit-now request is cleared and sync preferences are sent;
						// only otherwise does batch discharge cleanup run.
						if(AppSingleton.getInstance().getSettingsManager().isSubmitNow()) {
							
							AppSingleton.getInstance().getSettingsManager().setSubmitNow(false);
							s_patientHelper.setSyncPreferences();
						}
						else if(s_performBatchDischargePostCleanupFlag)
                        	AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                	}
                }
                	
                }
                else if(method.equals("saveOrUpdatePatientsSyncState")) {

                	// Only these two update types end the chain here, and the caller's callback
                	// gets them first.
                	if(updateType.equals("REUNSTAGE_DIRTY_PATIENTS") || updateType.equals("DISCHARGE_PATIENTS")) {
                		
                		if(s_rpcCallback != null)
                			s_rpcCallback.rpcResultCallback(method, updateType, status, result);

                		endDirtySync();

						// Only the discharge reply runs the failed-unstaged cleanup; the reunstage
						// reply goes straight to the upgrade offer.
						if(updateType.equals("DISCHARGE_PATIENTS")) {
                            
                            boolean hasFailedPatients = s_failedUnstagedPatientKeys.size() > 0;
                            if(hasFailedPatients)
                                cleanUpFailedUnstagedPatients();
                            else
                            	displayUpgradeMessage();
                        }
						else {
							displayUpgradeMessage();
						}

                        if(AppSingleton.getInstance().getSettingsManager().isSubmitNow()) {

                            AppSingleton.getInstance().getSettingsManager().setSubmitNow(false);
                            s_patientHelper.setSyncPreferences();
                        }
                        else if(s_performBatchDischargePostCleanupFlag)
                            AppSingleton.getInstance().getPatientsScreen().performPostBatchDischargeCleanup();
                	}
                	
                }
                else if(method.equals("saveOrUpdateBinaryObject")) {

                    // The object key arrives as a string, and Long.decode also accepts the 0x and
                    // leading-zero forms.
                    String objectKey = (String)result.get("ObjectID");
                	if(SyncEngine.getWorkingAttachment() != null && objectKey != null) {

                		// Progress is updated for each acknowledged packet.
                		updateAttachmentProgress();
                	
                		AttachmentManager attachmentManager = AppSingleton.getInstance().getAttachmentManager();
                		Long key = Long.decode(objectKey);
                	
                		// The attachment is saved only when the server key differs from the stored
                		// one, so later packets with the same key cause no save.
                		if(!SyncEngine.getWorkingAttachment().getServerAttachmentKey().equals(key)) {
                			SyncEngine.getWorkingAttachment().setServerAttachmentKey(key);
                        	attachmentManager.saveOrUpdateAttachment(SyncEngine.getWorkingAttachment());
                		}

                		// After the last packet the attachment is marked complete and released so
                		// that the loop can start the next one, and the round is reported once the
                		// queue is empty; until then the working attachment and the sending flag
                		// stay set.
                		if(SyncEngine.getWorkingAttachment().isEndOfFileForUpload()) {

                			SyncEngine.s_sendingAttachment = false;
                        	SyncEngine.getWorkingAttachment().setUploadComplete(true);
                        	attachmentManager.saveOrUpdateAttachment(SyncEngine.getWorkingAttachment());
                        	SyncEngine.setWorkingAttachment(null);
                        	
                        	if(SyncEngine.s_pendingAttachments.size() == 0) {
                        		hideProgressBarOnUi();
                        		notifySendAttachmentsCompleted(true);
                        		SyncEngine.s_sendAttachmentsNow = false;
                        	}
                        	
                        }
                	}
                	else if(SyncEngine.getWorkingAttachment() != null && objectKey == null) {
                		// A success reply without an ObjectID ends the round as failed; unlike an
                		// RPC failure, the pending uploads are not reloaded here.
                		SyncEngine.s_sendingAttachment = false;
                		hideProgressBarOnUi();
                		notifySendAttachmentsCompleted(false);
                		SyncEngine.s_sendAttachmentsNow = false;
                		SyncEngine.getWorkingAttachment().setUploadComplete(false);
                		SyncEngine.setWorkingAttachment(null);
                	}
                }
            }
        }
        catch(Exception e) {

            // Any error ends the dirty-data chain, even during an attachment reply, and is then
            // passed on to the caller.
            endDirtySync();
            throw e;

        }
    }

}
