/*
 * Builds RPC requests for patients, cases, visits, charges, picklists, follow-ups and attachments,
 * and handles their results as the RpcResultCallback passed to RpcDispatch. rpcResultCallback
 * first forwards every result to actualScreen and then, on success, runs the sync chain: a
 * setSyncPreferences result leads to an optional getPrimaryKeyPool, then to checkForChanges, whose
 * "MethodsWithChanges" fill pendingMethods. From there the chain goes to the staged-patient count,
 * the batched patient downloads, the staged keys, and finally deletePatients or syncStagedData,
 * which ends with setSyncSuccessful. storePicklists and addPicklistEntries share the BigVector
 * fields: the first sets a field from a manager getter, and the second appends parsed server maps
 * into it. getMeasureForCharges blocks on measuresLock until the measures callback sets it, and
 * attachment downloads run on a two-thread executor and report back through the same callback.
 */
package com.zentedor.mdcoder.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import app.util.DataHelpers;

import com.renvorio.mdchatter.inbox.AttachmentUtil;
import com.renvorio.mdchatter.inbox.ImageLoader;
import com.renvorio.mdchatter.inbox.UploadHelper;
import com.renvorio.mdchatter.inbox.Utils;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.AttachmentManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.PrimaryKeyPoolManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.FollowUpCloneCodeSet;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Measure;
import com.renvorio.mdcoder.dao.model.Message;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.dao.model.OwnerPhysician;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.dao.model.PqriTrigger;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.dao.model.Specialty;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Assistants;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Entity;
import com.zentedor.mdcoder.dao.model.ChargeGroup;
import com.zentedor.mdcoder.dao.model.FollowUpAppointment;
import com.zentedor.mdcoder.dao.model.FollowUpDischarge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.NoteTemplate;
import com.zentedor.mdcoder.dao.model.PCP;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Referring;
import com.zentedor.mdcoder.dao.model.ServiceGroup;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.dao.model.Xcover;
import com.zentedor.mdcoder.net.RpcDispatch;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.TextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Besides server replies, this class also receives upload outcomes from ImageLoader as an
 * UploadImageListener. Those outcomes are turned into synthetic "saveOrUpdateBinaryObject"
 * results, so the screen sees uploads through the same callback path as RPC replies.
 */
public class PatientHelper implements RpcResultCallback, UploadHelper.UploadImageListener {

    /**
     * Receives every RPC result before this helper acts on it, and supplies the session through
     * getSession(). The download code also passes it to Utils.CopyStream. It is set once in the
     * constructor, so any method that calls getSession() or rpcResultCallback needs it to be
     * non-null.
     */
    public RpcResultCallback actualScreen = null;
    
    /**
     * These picklist fields are targets for addPicklistEntries. Before appending, storePicklists
     * points each field at the list returned by the matching PicklistManager getter, and then
     * calls the matching persist method. A field stays null until its picklist type has been
     * received once, and addPicklistEntries would fail on a null target.
     */
    public BigVector locations = null;
    public BigVector posCodes = null;
    public BigVector referringPhysicians = null;
    public BigVector pcpPhysicians = null;
    public BigVector assistants = null;
    public BigVector xcoverPicklist = null;
    public BigVector ownerPhysicians = null;
    /**
     * The three favorites lists are set inside rpcResultCallback's getStagedFavorites branch from
     * the CodeManager getters, just before addPicklistEntries appends to them. New codes are
     * appended only when the CodeManager's exists check says they are not already favorites.
     */
    public BigVector favoriteCpts = null;
    /**
     * This list is rebuilt for each BATCHNONCLONECODE response. It holds raw "Code" strings rather
     * than Picklist objects, is handed to saveOrUpdateBatchNonCloneCodes, and is then emptied with
     * removeAll.
     */
    public BigVector batchNonCloneCodes = null;
    public BigVector favoriteIcd9s = null;
    public BigVector favoriteModifiers = null;
    public BigVector caseTypes = null;
    public BigVector serviceGroups = null;
    public BigVector noteTemplates = null;
    public BigVector visiblePatientForms = null;
    public BigVector visibleFormsPatientOrder = null;
    public BigVector visibleDateLocationForms = null;
    public BigVector visibleFormsCaseOrder = null;
    public BigVector visibleFormsVisitOrder = null;
    public BigVector visibleFormsChargeOrder = null;
    public BigVector visibleFormsDateLocationOrder = null;
    /**
     * Holds the result of the dialysis-visit request. It is emptied before the request is sent and
     * refilled by the callback, so after the AndWait call returns, callers read only the latest
     * answer.
     */
    public List<Visit> dialysisVisits = null;
    /**
     * This flag signals that a measures reply (or any failed reply) has arrived.
     * getMeasureForCharges resets it to false before sending, and rpcResultCallback sets it to
     * true. Every read and write goes through measuresMonitor, and the flag is replaced with a new
     * Boolean rather than changed in place.
     */
    public Boolean measuresLock = new Boolean(false);
    /**
     * This lock guards each read and write of measuresLock, because the polling thread and the
     * callback thread touch the flag at different times.
     */
    private final Object measuresMonitor = new Object();
    /**
     * Holds the triggers parsed from the last measures reply, in server order.
     * getMeasureForCharges pairs trigger i with charge group i, so the order matters.
     */
    public MDTVector pqriTriggers = new MDTVector();
    /**
     * Holds the server methods that have pending changes, keyed by name, with the value equal to
     * the key. Examples are "getStagedPicklist.LOCATIONS" or "getStagedFavorites.CPT4FAV". It is
     * refilled by updatePendingMethods, consulted by every step of the sync chain, and cleared at
     * the end of syncStagedData or at the start of a non-ping checkForChanges.
     */
    public Hashtable pendingMethods = new Hashtable();
    /**
     * When true, the sync chain and syncStagedData ignore pendingMethods and fetch every gated
     * item. It is set from the one-time-update setting in setSyncPreferences, or from
     * "ResetSelectiveSync" = "true" in a reply, and cleared only by the setSyncSuccessful result.
     */
    public boolean resetSelectiveSync = false;
    /**
     * Scratch list for picklist types that are not kept in a field of their own. storePicklists
     * replaces it with a fresh BigVector before each such type, addPicklistEntries fills it, and
     * the manager save call receives it.
     */
    public BigVector workingPicklist;
    /**
     * Mirrors the settings' initialLogin on each setSyncPreferences call. The setSyncSuccessful
     * branch clears it and writes it back to the settings.
     */
    public boolean initialLogin = true;
    public NotesHelper notesHelper = null;
    /**
     * Remembers whether the latest checkForChanges was a ping. A ping result only starts the
     * patient-count or patient-keys step; it never reaches syncStagedData.
     */
    public boolean pingMode = false;

    /**
     * Supplies the session for several requests and the connection state for follow-ups. It is
     * also the object marked as errored and logged out when any reply fails.
     */
    public LoginHelper loginHelper = null;

    /**
     * Runs AttachmentDownloadTask jobs. Its fixed size of two means at most two downloads run at
     * once, and further tasks wait in the pool's queue.
     */
    public ExecutorService executor = null;

    /**
     * The notes helper shares the same initial screen and login helper, so note requests report to
     * the same screen. workingPicklist starts non-null so it can be used before any picklist reply
     * arrives.
     */
    public PatientHelper(final Context callingContext, final RpcResultCallback initialScreen,
                         final LoginHelper loginHelper) {
        actualScreen = initialScreen;
        this.loginHelper = loginHelper;
        executor = Executors.newFixedThreadPool(2);
        workingPicklist = new BigVector();
        notesHelper = new NotesHelper(callingContext, initialScreen, loginHelper);
    }

    /**
     * Delegates to the current screen. Several request builders below use loginHelper.getSession()
     * instead, so the two sources must agree for those requests to use the same session.
     */
    @Override
    public String getSession() {
        return actualScreen.getSession();
    }

    public RpcResultCallback getActualScreen() {
        return actualScreen;
    }

    /**
     * Asks the server which data sets changed since the stored sync timestamp. The table
     * advertises the client's capabilities and lists the keys of the locally held patients. The
     * reply is handled in rpcResultCallback's checkForChanges branch, which refreshes
     * pendingMethods and continues the sync chain unless this was a ping. Any exception while
     * building or sending the request is caught, and then no request goes out.
     */
    public void checkForChanges(boolean isPing) {
        try {
            // Store the mode before sending, because the callback reads pingMode to decide whether
            // to run the full chain.
            pingMode = isPing;
            // A full check drops the previous pending list. A ping keeps it, so that a ping result
            // can still trigger the count or keys step for methods queued earlier.
            if (!isPing) {
                pendingMethods.clear();
            }
            Vector params = new Vector();
            Hashtable table = new Hashtable();
            table.put("IsPing", isPing ? "true" : "false");
            Vector devicePatientKeys = new Vector();
            // getLockedPatients and returnLockedPatients are used as a pair around every walk of
            // the patient list in this class. A new walk must call returnLockedPatients when it
            // finishes, as this one does right after the loop.
            MDTVector localPList = AppSingleton.getInstance().getPatientManager().getLockedPatients();
            for (int i = 0; i < localPList.size(); i++) {
                devicePatientKeys.addElement(((Patient) localPList.elementAt(i)).getPatientId().toString());
            }
            AppSingleton.getInstance().getPatientManager().returnLockedPatients();
            table.put("DevicePatientKeys", devicePatientKeys);
            table.put("AllowForceStaging", "true");
            table.put("remoteDeviceLastSyncTimeStamp",
                    TextUtil.NullBlank(AppSingleton.getInstance().getSettingsManager().getLastSyncTime()));
            table.put("EnableDocumentCodes", "true");
            table.put("EnableFormOrdering", "true");
            table.put("EnableFormReadonly", "true");
            table.put("EnableFollowUpCloneCodes", "true");
            table.put("EnableDialysisFormSettings", "true");
            table.put("SupportsNewMipsFeatures", "true");
            CodeManager codeM = AppSingleton.getInstance().getCodeManager();
            // When the local batch non-clone list is null or empty, the server is asked to resend
            // it even if it has not changed, so a device with an emptied store gets the list back.
            if (codeM.getBatchNonCloneCodes() == null || codeM.getBatchNonCloneCodes().size() == 0) {
                table.put("ForceDownloadBatchNonCloneCodes", "true");
            }
            PackageManager packageManager = AppSingleton.getInstance().getApplicationContext().getPackageManager();
            PackageInfo packageInfo = null;
            // If the package lookup fails, the stack trace is printed and clientVersion is sent as
            // an empty string instead of aborting the check.
            try {
                packageInfo = packageManager.getPackageInfo("com.renvorio.mdcoder", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            table.put("clientVersion", packageInfo != null ? packageInfo.versionName : "");
            table.put("osVersion", Build.VERSION.RELEASE);
            table.put("platform", "Android");
            table.put("SupportsM4A", "true");
            // Unlike most builders here, the session comes from loginHelper rather than from
            // actualScreen.
            params.addElement(loginHelper.getSession());
            params.addElement(table);
            RpcDispatch.SendRequest("checkForChanges", params, this);
        } catch (Exception e) {
        }
    }

    /**
     * Either sends the device's filter settings and its full patient/case/visit key tree to start
     * a server sync, or, when a submit is pending, skips the server round trip and only pushes
     * dirty local objects through SyncEngine. The reply to setSyncPreferences continues the chain
     * in rpcResultCallback.
     */
    public void setSyncPreferences() {
        SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
        // The submit-now setting picks the branch. Only the first branch updates
        // resetSelectiveSync and initialLogin.
        if (!settingsManager.isSubmitNow()) {
            boolean updateOneTime = settingsManager.getSettings().m_updateOneTime;
            boolean firstLogin = settingsManager.initialLogin;
            // A one-time update request becomes a full reset of the selective sync, and the server
            // is told to overwrite with the same flag as the string "true" or "false".
            resetSelectiveSync = updateOneTime;
            initialLogin = firstLogin;
            Hashtable table = new Hashtable();
            table.put("overWrite", new Boolean(updateOneTime).toString());
            table.put("platform", "Android");
            table.put("SupportsM4A", "true");
            SettingsManager sManager = AppSingleton.getInstance().getSettingsManager();
            table.put("FilterFieldName1", TextUtil.NullBlank(sManager.getSettings().filterFieldName1));
            table.put("FilterValue1", TextUtil.NullBlank(sManager.getSettings().filterValue1));
            table.put("LocationFilterCodeApplied1",
                    Boolean.toString(sManager.getSettings().locationFilterCodeApplied));
            table.put("FilterFieldName2", TextUtil.NullBlank(sManager.getSettings().filterFieldName2));
            table.put("FilterValue2", TextUtil.NullBlank(sManager.getSettings().filterValue2));
            table.put("LocationFilterCodeApplied2",
                    Boolean.toString(sManager.getSettings().locationFilterCodeApplied2));
            table.put("ChargeFilterApplied", Boolean.toString(sManager.getChargeFilterApplied()));
            table.put("ChargeFilterWithCharges", Boolean.toString(sManager.getChargeFilterWithCharges()));
            table.put("EnabledConsultingProviders", "true");
            // Null multi-filters are sent as empty strings, so each of the three keys is always
            // present in the table.
            table.put("multi-location-filter",
                    sManager.getMultiLocationFilter() != null ? sManager.getMultiLocationFilter() : "");
            table.put("multi-provider-filter",
                    sManager.getMultiProviderFilter() != null ? sManager.getMultiProviderFilter() : "");
            table.put("multi-teams-filter",
                    sManager.getMultiTeamsFilter() != null ? sManager.getMultiTeamsFilter() : "");
            table.put("FilterByMultiLocation", sManager.isFilterByMultiLocation() ? "true" : "false");
            // A filter counts as applied when its field name is non-empty, whatever its value. For
            // example, filterFieldName1 "X" with an empty filterValue1 still sends Filter1Applied
            // "true".
            table.put("Filter1Applied",
                    !StringUtil.isEmpty(sManager.getSettings().filterFieldName1) ? "true" : "false");
            table.put("Filter2Applied",
                    !StringUtil.isEmpty(sManager.getSettings().filterFieldName2) ? "true" : "false");
            // Builds nested key tables. A patient with two cases, each holding one visit, becomes
            // {"PK":p, "CaseKeys":[{"KK":c1, "VisitKeys":[{"VK":v1}]}, {"KK":c2,
            // "VisitKeys":[{"VK":v2}]}]}, with every key written as a string.
            Vector patientKeys = new Vector();
            MDTVector localPList = AppSingleton.getInstance().getPatientManager().getLockedPatients();
            for (int i = 0; i < localPList.size(); i++) {
                Hashtable patientTable = new Hashtable();
                Patient nextPatient = (Patient) localPList.elementAt(i);
                patientTable.put("PK", nextPatient.getPatientId().toString());
                Vector caseKeys = new Vector();
                for (int j = 0; j < nextPatient.getCases().size(); j++) {
                    Hashtable caseTable = new Hashtable();
                    Case nextCase = (Case) nextPatient.getCases().elementAt(j);
                    caseTable.put("KK", nextCase.getCaseId().toString());
                    Vector visitKeys = new Vector();
                    for (int v = 0; v < nextCase.getVisits().size(); v++) {
                        Hashtable visitTable = new Hashtable();
                        visitTable.put("VK", ((Visit) nextCase.getVisits().elementAt(v)).getVisitId().toString());
                        visitKeys.add(visitTable);
                    }
                    caseTable.put("VisitKeys", visitKeys);
                    caseKeys.add(caseTable);
                }
                patientTable.put("CaseKeys", caseKeys);
                patientKeys.add(patientTable);
            }
            AppSingleton.getInstance().getPatientManager().returnLockedPatients();
            table.put("PatientAndChildrenKeys", patientKeys);
            PackageManager packageManager = AppSingleton.getInstance().getApplicationContext().getPackageManager();
            PackageInfo packageInfo;
            try {
                packageInfo = packageManager.getPackageInfo("com.renvorio.mdcoder", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                packageInfo = null;
            }
            table.put("clientVersion", packageInfo != null ? packageInfo.versionName : "");
            table.put("osVersion", Build.VERSION.RELEASE);
            table.put("EnableUpgradeLocationFilterToFilter", "true");
            Vector params = new Vector();
            params.addElement(getSession());
            params.addElement(table);
            RpcDispatch.SendRequest("setSyncPreferences", params, this);
        } else {
            // The pending-submit path. The dirty objects of the locked patients go to SyncEngine,
            // and no setSyncPreferences request is sent. The current screen is passed only when it
            // is a PatientsScreen, otherwise null.
            SyncEngine sEngine = AppSingleton.getInstance().getSyncEngine();
            MDTVector localPList = AppSingleton.getInstance().getPatientManager().getLockedPatients();
            sEngine.synchronizeDirtyObjects(localPList, true, true,
                    (actualScreen instanceof PatientsScreen ? (PatientsScreen) actualScreen : null), true,
                    AppSingleton.getInstance().getPatientsScreen());
            AppSingleton.getInstance().getPatientManager().returnLockedPatients();
        }
    }

    /**
     * A null key is ignored. Otherwise a one-element key list is sent to the server method
     * "getPatientsByKeys2", whose reply first reaches actualScreen through rpcResultCallback and
     * then has no branch of its own there.
     */
    public void getPatientByKey(Long patientKey) {
        if (patientKey == null) {
            return;
        }

        Vector params = new Vector();
        Vector keys = new Vector();
        keys.addElement(patientKey.toString());
        params.addElement(getSession());
        params.addElement(keys);

        // Get the patient data
        RpcDispatch.SendRequest("getPatientsByKeys2", params, this, true);
    }

    /**
     * Same request shape as getPatientByKey, sent to the variant method that also stages the
     * patient on the server.
     */
    public void getPatientByKeyAndStage(Long patientKey) {
        if (patientKey == null) {
            return;
        }
        Vector params = new Vector();
        Vector keys = new Vector();
        keys.addElement(patientKey.toString());
        params.addElement(getSession());
        params.addElement(keys);

        // Get the patient data
        RpcDispatch.SendRequest("getPatientsByKeysAndStage2", params, this, true);
    }

    /**
     * Adds a criteria table whose AppointmentDate is the sync date formatted as MM/dd/yyyy, so the
     * server can narrow the patient data to that day.
     */
    public void getPatientByKeyWithSyncDate(Long patientKey, Date syncDate) {
        if (patientKey == null) {
            return;
        }

        Vector params = new Vector();
        Vector keys = new Vector();
        keys.addElement(patientKey.toString());
        params.addElement(getSession());
        params.addElement(keys);

        Hashtable whereParams = new Hashtable();
        String appointDate = DateUtil.convertToString(syncDate, "MM/dd/yyyy");
        whereParams.put("AppointmentDate", appointDate);
        params.addElement(whereParams);

        // Get the patient data
        RpcDispatch.SendRequest("getPatientsByKeysWithCriteria2", params, this, true);
    }

    /**
     * Same request as getPatientByKeyWithSyncDate, made through SendRequestAndWait. It returns
     * false for a null key or when that call throws. Otherwise it returns true, which means only
     * that the call ended without an exception.
     */
    public boolean getPatientByKeyWithSyncDateAndWait(Long patientKey, Date syncDate) {
        if (patientKey == null) {
            return false;
        }

        Vector params = new Vector();
        Vector keys = new Vector();
        keys.addElement(patientKey.toString());
        params.addElement(getSession());
        params.addElement(keys);

        Hashtable whereParams = new Hashtable();
        String appointDate = DateUtil.convertToString(syncDate, "MM/dd/yyyy");
        whereParams.put("AppointmentDate", appointDate);
        params.addElement(whereParams);

        try {
            RpcDispatch.SendRequestAndWait(
                    "getPatientsByKeysWithCriteria2", null, params, this);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Step that asks how many staged patients the server holds. The callback starts the batched
     * download when the count is above zero; otherwise it moves on to the keys step or to deletion
     * and syncStagedData. Exceptions are caught, and then the chain stops here.
     */
    public void getStagedPatient() {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequest("getStagedPatientsAndVisitsCountSelective", params, this);
        } catch (Exception e) {
        }
    }

    /**
     * Step that requests the keys of the server's staged patients. The reply's content is not read
     * by this helper: its branch only decides between deleting locally flagged patients and
     * running syncStagedData.
     */
    public void getUnstagedPatient() {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequest("getStagedPatientKeys", params, this);
        } catch (Exception e) {
        }
    }

    /**
     * Requests the next batch of up to 100 staged patients. The callback calls this again with the
     * same lazy flag while a batch returns any patients, so if the server returns 100, 100, 50 and
     * then 0, four requests are sent and the empty fourth ends the loop.
     */
    public final void requestStagedPatients(final boolean isLazy) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(Integer.toString(100));
        RpcDispatch.SendRequest((isLazy
                ? "getStagedPatientsAndVisitsNextBatchSelectiveAndLazy"
                : "getStagedPatientsAndVisitsNextBatchSelective"), params, this);
    }

    /**
     * For type "FOLLOWUP_TIME" this checks the key "getStagedPicklist.FOLLOWUP_TIME". While
     * resetSelectiveSync is set, every type counts as pending.
     */
    public final boolean isPicklistPending(String type) throws Exception {
        return resetSelectiveSync ||
                pendingMethods.containsKey("getStagedPicklist." + type);
    }

    /**
     * Sends the same getStagedPicklist request as requestStagedPicklist. The type is passed as
     * cargo, so the callback's storePicklists knows which list the reply fills.
     */
    public final void fetchStagedPicklist(String type) throws Exception {

        Vector params = new Vector();
        DataHelpers.addSessionAndStrings(this, params, type, "number");
        RpcDispatch.SendRequestAndWait("getStagedPicklist", type, params, this);
    }

    /**
     * Builds entries only for REFERRING, PCP and ASSISTANTS when "Picklist" is a non-empty Vector;
     * every other case, including the ".TOP50" cargos and a parse exception, yields a new empty
     * BigVector rather than null.
     */
    public BigVector convertToPicklist(Map values, String cargo) {
        Object vObj = values.get("Picklist");
        if (vObj instanceof Vector) {
            Vector v = (Vector) vObj;
            try {
                if (cargo.equals("REFERRING")) {
                    if (v.size() > 0) {
                        return buildPicklist(v, cargo);
                    }
                } else if (cargo.equals("PCP")) {
                    if (v.size() > 0) {
                        return buildPicklist(v, cargo);
                    }
                } else if (cargo.equals("ASSISTANTS") && v.size() > 0) {
                    return buildPicklist(v, cargo);
                }
            } catch (Exception e) {
            }
        }
        return new BigVector();
    }

    /**
     * A null or whitespace-only zip sends nothing. The regex string is passed through to the
     * server untouched, and any exception is caught.
     */
    public void getZipCodeData(final String zipCode, final String regExStringForField) {
        try {
            if (zipCode != null && !zipCode.trim().equals("")) {
                Vector params = new Vector();
                params.addElement(getSession());
                params.addElement(zipCode);
                params.addElement(regExStringForField);
                RpcDispatch.SendRequest("getZipCodeData", null, params, this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The query date goes out as MM/dd/yyyy under "QueryDate".
     */
    public void getMIPSPatients(Date queryDate) {
        Vector sGlobalParams = new Vector();
        sGlobalParams.addElement(getSession());
        Hashtable querryData = new Hashtable();
        querryData.put("QueryDate", DateUtil.convertToString(queryDate, "MM/dd/yyyy"));
        sGlobalParams.addElement(querryData);
        RpcDispatch.SendRequest("getMipsPatients", sGlobalParams, this, true);
    }

    /**
     * Asks the server which quality measures apply to the given charges and blocks the calling
     * thread until the reply arrives or the wait times out. The charges are grouped, each group is
     * bound to measure codes, and the callback fills pqriTriggers in reply order. Triggers that
     * carry measures are copied to the activity manager's working list, with the ICD codes of the
     * group at the same index added to them. The method returns true only if at least one trigger
     * had measures.
     */
    public boolean getMeasureForCharges(BigVector charges, Long patientKey,
                                        Date dateOfService) {
        Vector sGlobalParams = new Vector();
        boolean result = false;

        sGlobalParams.addElement(getSession());

        Vector chargesMap = new Vector();

        // The location sent to the server is taken from the first charge of the first group. A
        // group with no charges would fail at get(0).
        BigVector chargeGroupList = ChargeGroupUtil.createChargeGroupList(charges, true);
        String location = null;
        for (int i = 0; i < chargeGroupList.size(); i++) {
            ChargeGroup curGroup = (ChargeGroup) chargeGroupList.elementAt(i);
            if (location == null) {
                location = ((Charge) curGroup.getCharges().get(0)).getLocation();
            }
            Map bound = ModelBindUtil.bindChargeGroupToMeasureCodes(curGroup);
            chargesMap.addElement(bound);
        }
        sGlobalParams.addElement(chargesMap);

        // Reset the flag before sending the request, so that a true left over from an earlier
        // reply or failure cannot end this wait early.
        synchronized (measuresMonitor) {
            measuresLock = new Boolean(false);
        }

        // Clear both trigger lists now, so that a timeout or a failed reply leaves them empty and
        // the method returns false.
        pqriTriggers.removeAll();
        AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().removeAll();

        // With limits enabled, the request also carries patient, date (MM-dd-yyyy) and location,
        // which requires a non-null patientKey, and goes to getMeasuresForPatient. Otherwise the
        // plain getMeasures method is used.
        if (AppSingleton.getInstance().getSettingsManager().isEnablePQRILimits()) {
            Hashtable params = new Hashtable();
            params.put("PatientKey", patientKey.toString());
            params.put("ProcedureDate", DateUtil.convertToStringWithFormat(dateOfService,
                    "MM-dd-yyyy"));
            params.put("LocationName", location);
            sGlobalParams.addElement(params);

            RpcDispatch.SendRequest("getMeasuresForPatient", sGlobalParams, this);
        } else {
            RpcDispatch.SendRequest("getMeasures", sGlobalParams, this);
        }

        // Each pass checks the flag first and then sleeps 100 ms, so a reply already present is
        // caught on the first pass. After 151 passes, roughly 15 seconds, the loop stops with
        // isGood false. An interrupt also ends it.
        boolean isDone = false;
        boolean isGood = false;
        long ticks = 0;

        // Poll for the measures callback, giving up after about 15 seconds.
        while (!isDone) {
            synchronized (measuresMonitor) {
                if (measuresLock) {
                    isGood = true;
                    isDone = true;
                }
            }
            try {
                Thread.sleep(100);
                Log.info("Patient Helper measures Thread running.");
            } catch (InterruptedException e) {
                isDone = true;
            }

            ticks++;

            if (ticks > 150) {
                isDone = true;
            }
        }

        // A failed reply sets measuresLock as well, but leaves pqriTriggers empty, so this block
        // is skipped and false is returned.
        if (isGood && !pqriTriggers.isEmpty()) {
            for (int i = 0; i < pqriTriggers.size(); i++) {
                PqriTrigger nextTrigger = (PqriTrigger) pqriTriggers.elementAt(i);
                // Trigger and group are matched by position, which relies on the server returning
                // one CodeMeasures entry per bound group in the same order.
                ChargeGroup nextGroup = (ChargeGroup) chargeGroupList.elementAt(i);
                if (!nextTrigger.getMeasures().isEmpty()) {
                    nextTrigger.getIcdCodeNumbers().addAll(nextGroup.getIcd9sVector());
                    AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().addElement(nextTrigger);
                    result=true;
                }
            }
        }
        return result;
    }

    /**
     * Wraps the key and notes in a FollowUpRequest and asks the patient manager to delete the
     * matching queued request. The match itself is decided by the manager.
     */
    public void deleteRequestFollowUpForPatientByKey(Long patientKey, String followUpNotes) {
        FollowUpRequest followUp = new FollowUpRequest();
        followUp.setPatientId(patientKey);
        followUp.setNotes(followUpNotes);
        AppSingleton.getInstance().getPatientManager().deletePatientFollowUpRequest(followUp);
    }

    /**
     * Returns false for null or empty notes, or when the notes helper throws. A true result means
     * only that the send call returned normally.
     */
    public boolean saveOrUpdateNotes(BigVector notes) {
        if (notes == null || notes.isEmpty()) {
            return false;
        }
        try {
            notesHelper.saveOrUpdateNotesToServer(notes);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Unlike most date parameters in this class, these dates are formatted MM-dd-yyyy. The range
     * table is added to params before it is filled, which works because the Vector holds the
     * reference.
     */
    public boolean getMyAppointmentsForStartDate(Date startDate, Date stopDate) {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            Hashtable rangeParams = new Hashtable();
            params.addElement(rangeParams);
            rangeParams.put("StartDate", DateUtil.convertDateToString("MM-dd-yyyy", startDate));
            rangeParams.put("StopDate", DateUtil.convertDateToString("MM-dd-yyyy", stopDate));
            RpcDispatch.SendRequest("getMyAppointments", null, params, this);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void saveGPSCoordinateForLocation(String locationName, String latitude, String longitude) {
        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable mapData = new Hashtable();
        mapData.put("LocationName", locationName);
        mapData.put("Latitude", latitude);
        mapData.put("Longitude", longitude);
        params.addElement(mapData);
        RpcDispatch.SendRequest("saveLocationCoordinates", params, this, true);
    }

    public void getChargesForPatientForDateOfService(Long patientKey, String dateOfService) {
        Vector sGlobalParams = new Vector();
        sGlobalParams.addElement(getSession());
        sGlobalParams.addElement(patientKey.toString());
        sGlobalParams.addElement(dateOfService);
        RpcDispatch.SendRequest("getChargesForPatientForDateOfService", sGlobalParams, this);
    }

    /**
     * The visit key goes in ObjectKey and the patient key in ObjectKey2, with ObjectType "visit".
     * Both keys must be non-null.
     */
    public void getChargesForVisitForFollowUp(Long patientKey, Long visitKey) {
        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable qualifierMap = new Hashtable();
        qualifierMap.put("ObjectType", "visit");
        qualifierMap.put("ObjectKey", visitKey.toString());
        qualifierMap.put("ObjectKey2", patientKey.toString());
        params.addElement(qualifierMap);
        RpcDispatch.SendRequest("getChargesForObjectKey", params, this);
    }

    public void getDatesOfServiceForPatient(Long patientKey) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(patientKey.toString());
        RpcDispatch.SendRequest("getDatesOfServiceForPatient", params, this);
    }

    /**
     * The "10" parameter is the result limit the server is asked to apply to the name search.
     */
    public void searchPatientsByLastName(String lastName, String firstName) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(lastName);
        params.addElement(firstName);
        params.addElement(Integer.toString(10));
        RpcDispatch.SendRequest("getPatientsByName", params, this, true);
    }

    public void searchGenderForName(String name) {
        if (!StringUtil.isEmpty(name)) {
            Vector params = new Vector();
            params.addElement(getSession());
            params.addElement(name);
            RpcDispatch.SendRequest("getGenderForName", params, this, true);
        }
    }

    /**
     * Skips the search only when at least one of first, middle or last name is empty and city and
     * state are both empty. For example, first and last names with no middle name and no city or
     * state send nothing, but adding a city sends the search. Empty or null fields are sent as "".
     */
    public void searchDuplicatePatient(String firstName, String middleName, String lastName, String address1, String city, String state) {
        if (StringUtil.isEmpty(firstName) || StringUtil.isEmpty(middleName) || StringUtil.isEmpty(lastName)) {
            if (StringUtil.isEmpty(city) && StringUtil.isEmpty(state)) {
                return;
            }
        }

        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(StringUtil.isEmpty(firstName) ? "" : firstName);
        params.addElement(StringUtil.isEmpty(middleName) ? "" : middleName);
        params.addElement(StringUtil.isEmpty(lastName) ? "" : lastName);
        params.addElement(StringUtil.isEmpty(address1) ? "" : address1);
        params.addElement(StringUtil.isEmpty(city) ? "" : city);
        params.addElement(StringUtil.isEmpty(state) ? "" : state);
        RpcDispatch.SendRequest("getDuplicatePatients2", params, this, true);
    }

    public void searchEntityByName(String lastName, String firstName, String locationName) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(lastName);
        params.addElement(firstName);
        params.addElement(Integer.toString(10));
        params.addElement(locationName);
        RpcDispatch.SendRequest("getEntityByName", params, this, true);
    }

    /**
     * Splits the patients by their delayed-drop flag. Normal keys go to
     * saveOrUpdatePatientsSyncState with "false" and cargo DISCHARGE_PATIENTS, and delayed ones
     * are marked through saveOrUpdatePatientDelayedDropToServer.
     */
    public boolean dischargePatients(Hashtable patients) {
        boolean result = false;
        List<Patient> delayedDropList = new ArrayList<Patient>();
        Vector normalDropList = new Vector();
        Enumeration keys = patients.keys();
        while (keys.hasMoreElements()) {
            Long nextKey = (Long) keys.nextElement();
            Patient nextPatient = (Patient) patients.get(nextKey);
            if (nextPatient.isDelayedDropOff()) {
                delayedDropList.add(nextPatient);
            } else {
                normalDropList.addElement(nextKey.toString());
            }
        }
        // The return value reflects only the normal list. Three delayed patients and no others
        // send one delayed-drop request and still return false.
        if (!normalDropList.isEmpty()) {
            result = true;
            Vector params = new Vector();
            params.addElement(getSession());
            params.addElement(normalDropList);
            params.addElement("false");
            RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState", "DISCHARGE_PATIENTS", params, this);
        }

        if (!delayedDropList.isEmpty()) {
            saveOrUpdatePatientDelayedDropToServer(delayedDropList, true);
        }
        return result;
    }

    /**
     * The saveOrUpdatePatientsSyncState callers below differ by key list, third parameter ("true"
     * in stagePatients, "false" otherwise) and cargo. In rpcResultCallback, only the
     * REUNSTAGE_PATIENTS cargo continues the sync chain.
     */
    public void deletePatient(Patient patient) {
        Vector params = new Vector();
        Vector keys = new Vector();
        keys.addElement(patient.getPatientId().toString());
        params.addElement(getSession());
        params.addElement(keys);
        params.addElement("false");
        RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState", "UNSTAGE_PATIENT", params, this);
    }

    public void deletePatients(Vector patientKeys) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(patientKeys);
        params.addElement("false");
        RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState", "REUNSTAGE_PATIENTS", params, this);
    }

    /**
     * Uses the same unstage request as deletePatients, but its cargo does not match
     * REUNSTAGE_PATIENTS, so its reply does not start syncStagedData.
     */
    public void deletePriorDirtyPatients(Vector patientKeys) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(patientKeys);
        params.addElement("false");
        RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState", "REUNSTAGE_DIRTY_PATIENTS", params, this);
    }

    /**
     * Visit keys are sent as strings; every visit must have a non-null id.
     */
    public void deleteVisits(List<Visit> visits) {
        Vector params = new Vector();
        params.addElement(getSession());
        Vector visitKeys = new Vector();
        for (Visit nextVisit : visits) {
            visitKeys.add(nextVisit.getVisitId().toString());
        }
        params.addElement(visitKeys);
        RpcDispatch.SendRequest("saveOrUpdateDeletedVisit", params, this);
    }

    public void getPatientsByDate(Date inputDate) {
        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable table = new Hashtable();
        params.addElement(table);
        table.put("AppointmentDate", DateUtil.convertToString(inputDate, "MM/dd/yyyy"));
        RpcDispatch.SendRequest("getStagedPatientsAndVisitsForDate", params, this, true);
    }

    public void setDialysisVisits(List<Visit> dialysisVisits) {
        this.dialysisVisits = dialysisVisits;
    }

    public List<Visit> getDialysisVisits() {
        return dialysisVisits;
    }

    /**
     * Empties or creates the shared list before the request, so a caller reading
     * getDialysisVisits() after the AndWait call does not see an earlier patient's visits. The
     * callback refills the list, and "IncludePreviousMonth" widens the server query.
     */
    public void getDialysisVisitsForPatientForCurrentMonth(Long patientKey) throws Exception {
        if (getDialysisVisits() == null) {
            setDialysisVisits(new ArrayList<Visit>());
        }
        getDialysisVisits().clear();

        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable table = new Hashtable();
        params.addElement(table);
        table.put("PatientKey", patientKey.toString());
        table.put("IncludePreviousMonth", "true");

        RpcDispatch.SendRequestAndWait("getDialysisVisitsForPatientForCurrentMonth", null, params, this);
    }

    /**
     * Keys are converted with toString in list order; a patient with a null id would throw.
     */
    public Vector getPatientIdsFromPatients(List<Patient> selectedPatients) {
        Vector result = new Vector();
        for (Patient nextPatient : selectedPatients) {
            result.addElement(nextPatient.getPatientId().toString());
        }
        return result;
    }

    /**
     * Sends one entry per measure with its number and two flags as "true" or "false":
     * "MeasureNotMet" comes from isMarkedIncomplete and "NotEligible" from isRejected. A null
     * location is sent as "". Any exception is caught and nothing is reported.
     */
    public void saveOrUpdateMipsTracking(List<Measure> measures, Patient patient, Date procedureDate, String mipsLocation) {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            Hashtable qualifiers = new Hashtable();
            params.addElement(qualifiers);
            qualifiers.put("PatientID", patient.getPatientId().toString());
            qualifiers.put("ProcedureDate", DateUtil.convertDateToString("MM/dd/yyyy", procedureDate));
            qualifiers.put("Location", mipsLocation == null ? "" : mipsLocation);

            Vector measureVector = new Vector();
            for (Measure nextMeasure : measures) {
                Hashtable ht = new Hashtable();
                ht.put("Measure", nextMeasure.getNumber());
                ht.put("MeasureNotMet", nextMeasure.isMarkedIncomplete() ? "true" : "false");
                ht.put("NotEligible", nextMeasure.isRejected() ? "true" : "false");
                measureVector.add(ht);
            }

            qualifiers.put("MeasureInfo", measureVector);
            RpcDispatch.SendRequest("saveOrUpdateMipsTracking", null, params, this);
        } catch (Exception e) {
        }
    }

    /**
     * In async mode the method returns true as soon as the request is queued. In sync mode it
     * returns false only if SendRequestAndWait throws.
     */
    public boolean stagePatients(Vector patientKeys, boolean async) {

        final Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(patientKeys);
        params.addElement("true");

        if (async) {
            RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState",
                    "STAGE_PATIENT", params, this);
        } else {
            try {
                RpcDispatch.SendRequestAndWait("saveOrUpdatePatientsSyncState",
                        "STAGE_PATIENT", params, this);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends every patient key with "false" under cargo REMOVE_PATIENTS. The list must hold Patient
     * objects with non-null ids.
     */
    public void removePatients(BigVector patients) {
        Vector keys = new Vector();
        for (int i = 0; i < patients.size(); i++) {
            keys.add(((Patient) patients.get(i)).getPatientId().toString());
        }
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(keys);
        params.addElement("false");
        RpcDispatch.SendRequest("saveOrUpdatePatientsSyncState", "REMOVE_PATIENTS", params, this);
    }

    /**
     * Identifies the binary object by its server attachment key and owning entity key, with
     * ObjectType "patient". Both keys must be non-null.
     */
    public void deleteAttachment(Attachment attachment) {
        RpcErrorStatus status = new RpcErrorStatus();
        Vector sGlobalParams = new Vector();
        sGlobalParams.addElement(loginHelper.getSession());
        Hashtable qualifiers = new Hashtable();
        qualifiers.put("ObjectID", attachment.getServerAttachmentKey().toString());
        qualifiers.put("EntityID", attachment.getReferenceObjectKey().toString());
        qualifiers.put("ObjectType", "patient");
        sGlobalParams.addElement(qualifiers);
        RpcDispatch.SendRequest("deleteBinaryObject", sGlobalParams, this, true);
    }

    /**
     * saveOrUpdatePatient and saveOrUpdatePatients use the same server method. The single form
     * binds one patient through bindPatientToVector, and the list form binds through
     * bindPatientsToVector.
     */
    public void saveOrUpdatePatient(Patient patient) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindPatientToVector(patient));
        RpcDispatch.SendRequest("saveOrUpdatePatients", params, this);
    }

    /**
     * Same request as saveOrUpdatePatient, made through SendRequestAndWait. Exceptions propagate
     * to the caller instead of being caught.
     */
    public void saveOrUpdatePatientAndWait(Patient patient) throws Exception {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindPatientToVector(patient));
        RpcDispatch.SendRequestAndWait("saveOrUpdatePatients", null, params, this);
    }

    public void saveOrUpdatePatients(BigVector patients) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindPatientsToVector(patients));
        RpcDispatch.SendRequest("saveOrUpdatePatients", params, this);
    }

    /**
     * The case and the visit travel as two separate hashtables in one request, so the server
     * receives both together.
     */
    public void saveCaseAndVisit(Case aCase, Visit aVisit) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindCaseToHashtable(aCase));
        params.addElement(ModelBindUtil.bindVisitToHashtable(aVisit));
        RpcDispatch.SendRequest("saveOrUpdateCaseAndVisit", params, this);
    }

    public void saveOrUpdateCase(Case aCase) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindCaseToVector(aCase));
        RpcDispatch.SendRequest("saveOrUpdateCases", params, this);
    }

    public void saveOrUpdateCases(BigVector cases) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindCasesToVector(cases));
        RpcDispatch.SendRequest("saveOrUpdateCases", params, this);
    }

    public void saveOrUpdateVisit(Visit aVisit) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindVisitToVector(aVisit));
        RpcDispatch.SendRequest("saveOrUpdateVisits", params, this);
    }

    public void saveOrUpdateVisits(BigVector visits) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindVisitsToVector(visits));
        RpcDispatch.SendRequest("saveOrUpdateVisits", params, this);
    }

    /**
     * Streams the URL's body into the attachment's local file path and returns an RpcErrorStatus.
     * Any Throwable along the way becomes error code -1, with the exception message or a fixed
     * fallback text, and clears the download-complete flag. The method runs on an executor thread
     * through AttachmentDownloadTask.
     */
    public RpcErrorStatus getAttachment(final Attachment attachment, final String url) {

        RpcErrorStatus status = new RpcErrorStatus();

        try {
            File attachmentFile = new File(AttachmentManager.getAttachmentFilePath(attachment));

            URL dUrl = new URL(url);

            HttpURLConnection urlConnection = (HttpURLConnection) dUrl.openConnection();
            // Connect and read each time out after 30 seconds, and redirects are followed.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setInstanceFollowRedirects(true);

            InputStream is = null;
            try {
                is = urlConnection.getInputStream();

                // The length is taken from the Content-Length header. If the header is missing,
                // Long.decode throws and the download ends in the Throwable handler with status
                // -1.
                attachment.setFileLength(Long.decode(urlConnection.getHeaderField("Content-Length")));

                // Specialty attachments also record the server's "Content-MD5-Hash" header.
                if (attachment instanceof SpecialtyAttachment) {
                    ((SpecialtyAttachment) attachment).setHash(urlConnection.getHeaderField("Content-MD5-Hash"));
                }

                // The output stream is closed in its own finally, and the input stream and
                // connection in the outer one, so a failed copy still releases the file and the
                // connection.
                OutputStream os = new FileOutputStream(attachmentFile.getPath());
                try {
                    Utils.CopyStream(is, os, actualScreen, attachment);
                } finally {
                    os.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
                urlConnection.disconnect();
            }

            // This flag is set only after the copy and every close have completed without
            // throwing.
            attachment.setDownloadComplete(true);

        } catch (Throwable t) {
            t.printStackTrace();
            status.setErrorStatus(-1, t.getMessage() != null ? t.getMessage() : "Unknown Download failure.");
            attachment.setDownloadComplete(false);
        }
        return status;
    }

    /**
     * Picks the specialty or object download URL by the attachment's case-insensitive type string
     * "specialtyKey", then queues the download and returns at once. The outcome reaches
     * rpcResultCallback as "getBinaryObject" on an executor thread. A null attachment is ignored.
     */
    public void getAttachment(final Attachment attachment) {
        if (attachment == null) return;

        String downloadUrl = null;

        if (attachment.mapTypeToString().equalsIgnoreCase("specialtyKey")) {
            downloadUrl = AttachmentUtil.buildSpecialtyAttachmentObjectDownloadUrl(attachment);
        } else {
            downloadUrl = AttachmentUtil.buildObjectAttachmentObjectDownloadUrl(attachment);
        }

        executor.submit(new AttachmentDownloadTask(attachment, downloadUrl));
    }

    /**
     * A null or empty list sends nothing. Otherwise every patient key goes into one
     * "getPatientsByKeys2" request.
     */
    public void getPatientsByKeys(List<Patient> patients) {
        if (patients == null || patients.isEmpty()) {
            return;
        }
        Vector params = new Vector();
        Vector patientVec = new Vector();
        for (Patient nextPatient : patients) {
            patientVec.addElement(nextPatient.getPatientId().toString());
        }
        params.addElement(getSession());
        params.addElement(patientVec);
        RpcDispatch.SendRequest("getPatientsByKeys2", params, this, true);
    }

    /**
     * The enable flag is sent as the string "true" or "false".
     */
    public void triggerCreationOfTestPatients(boolean enable) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(Boolean.toString(enable));
        RpcDispatch.SendRequest("saveInitialDummyPatients", params, this, true);
    }


    public void sendTellAFriendMessage(Message msgToSend) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(msgToSend.bindToMap());
        RpcDispatch.SendRequest("saveTellAFriend", params, this);
    }

    public void saveOrUpdateFollowUpDischargeToServer(List<FollowUpDischarge> followUpDischarge) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.convertFollowUpsToSendableForm(followUpDischarge));
        RpcDispatch.SendRequest("saveOrUpdateFollowUpDischarge", params, this);
    }

    public void saveOrUpdateFollowUpAppointmentToServer(List<FollowUpAppointment> followUpAppointments) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.convertfollowUpAppointmentToSendableForm(followUpAppointments));
        RpcDispatch.SendRequest("saveOrUpdateFollowUpAppointment", params, this);
    }

    /**
     * Uses loginHelper's session, and the key order of the selected patients.
     */
    public void saveOrUpdateHandOffPatients(List<Patient> selectedPatients, String fromEntity, String toEntity) {
        Vector params = new Vector();
        params.addElement(loginHelper.getSession());
        Vector patientIds = getPatientIdsFromPatients(selectedPatients);
        params.addElement(patientIds);
        params.addElement(fromEntity);
        params.addElement(toEntity);
        RpcDispatch.SendRequest("savePatientHandoffs", params, this);
    }

    /**
     * Marks or unmarks delayed drop for the given patients according to markDelayedDrop, sent as
     * "true" or "false". dischargePatients calls this with true.
     */
    public void saveOrUpdatePatientDelayedDropToServer(List<Patient> delayedDropList, boolean markDelayedDrop) {
        Vector params = new Vector();
        params.addElement(loginHelper.getSession());
        Vector patientIds = getPatientIdsFromPatients(delayedDropList);
        params.addElement(patientIds);
        params.addElement(markDelayedDrop ? "true" : "false");
        RpcDispatch.SendRequest("saveOrUpdatePatientsDelayedUnSyncState", params, this, true);
    }

    /**
     * Reads the locally queued follow-up requests. sendRequestFollowUpForPatientByKey adds to this
     * queue, and the follow-up success callback removes entries from it.
     */
    public List<FollowUpRequest> getQueuedFollowUpRequests() {
        return AppSingleton.getInstance().getPatientManager().getPatientFollowUpRequest();
    }

    /**
     * The method name comes from AppConstants, and the key is wrapped in a table under
     * "PatientKey".
     */
    public void getFollowUpRequestsForPatient(Long patientKey) {
        Vector params = new Vector();
        params.addElement(loginHelper.getSession());
        Hashtable table = new Hashtable();
        table.put("PatientKey", patientKey.toString());
        params.addElement(table);
        RpcDispatch.SendRequest(AppConstants.METHOD_NAME_PATIENT_FOLLOWUPS, params, this, false);
    }

    /**
     * Sends both dates as MM/dd/yyyy, so only the calendar day of each Date matters. It returns
     * false only if building or sending the request throws.
     */
    public boolean getScheduledAppointmentCountsForDateRangeFromDate(Date startDate, Date endDate) {
        try {
            Hashtable params = new Hashtable();
            params.put("AppointmentDateStart", DateUtil.convertToString(startDate, "MM/dd/yyyy"));
            params.put("AppointmentDateStop", DateUtil.convertToString(endDate, "MM/dd/yyyy"));
            Vector parameter2Data = new Vector();
            parameter2Data.addElement(loginHelper.getSession());
            parameter2Data.addElement(params);
            RpcDispatch.SendRequest("getAppointmentCountsForDateRange", parameter2Data, this);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Computes the first and last day of the month that contains monthDate. Any day in a 31-day
     * month gives day 1 and day 31, both at midnight. Day 1 is set first, so adding one month and
     * subtracting one day lands on the month's last day even for months of 28, 29 or 30 days.
     */
    public boolean getScheduledAppointmentCountsForMonthDate(Date monthDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(monthDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DATE, 1);
        Date startDate = c.getTime();
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DATE, -1);
        Date endDate = c.getTime();
        return getScheduledAppointmentCountsForDateRangeFromDate(startDate, endDate);
    }

    /**
     * Moves to the first day of the current week as the Calendar's locale defines it (for example
     * Sunday or Monday), then adds 6 days, so the range covers seven days whichever weekday was
     * passed in.
     */
    public boolean getScheduledAppointmentCountsForWeekDate(Date weekBeginningDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(weekBeginningDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        Date startDate = c.getTime();
        c.add(Calendar.DATE, 6);
        Date endDate = c.getTime();
        return getScheduledAppointmentCountsForDateRangeFromDate(startDate, endDate);
    }

    /**
     * Asks the server for the patient's open MIPS measures, sending two parallel vectors: measure
     * i goes with date of service i, reformatted from yyyy-MM-dd to MM/dd/yyyy. Only incomplete
     * measures are sent. The call goes through SendRequestAndWait, so pqriTriggers can be filled
     * by the callback before this method returns. Exceptions are caught.
     */
    public void getPatientMeasuresAndVisitsForDate(Patient patientForSelectedAppointment) {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            Hashtable added = new Hashtable();
            added.put("PatientKey", patientForSelectedAppointment.getPatientId().toString());
            params.addElement(added);
            Vector measures = new Vector();
            added.put("MeasuresData", measures);
            Vector visits = new Vector();
            added.put("DatesOfService", visits);
            List<MipsMeasure> measureList = patientForSelectedAppointment.getMipsInfo();
            if (measureList != null) {
                for (MipsMeasure nextM : measureList) {
                    // Completed measures are skipped, so a patient with three measures, one of
                    // them completed, sends two measures and two dates.
                    if (!nextM.isCompleted()) {
                        measures.add(nextM.getMeasure());
                        Date dosDate = DateUtil.convertToDate(nextM.getDateOfService(), "yyyy-MM-dd");
                        visits.add(DateUtil.convertToString(dosDate, "MM/dd/yyyy"));
                    }
                }
            }

            RpcDispatch.SendRequestAndWait("getPatientMeasuresAndVisitsForDate", null, params, this);
        } catch (Exception e) {
        }
    }

    /**
     * Formats the start time into separate date (MM-dd-yyyy), 12-hour time with AM/PM (hh:mm a),
     * and zone abbreviation (z) strings. It sends them with a duration in minutes ("m"), the
     * patient id and location. Notes, email and phone are included only when non-empty. The single
     * appointment table is wrapped in a Vector, and any exception, such as a null duration, is
     * caught.
     */
    public void saveOrUpdateConference(Patient patient, Date appointmentStartTime, Integer minDurationOfCall, String comments) {
        try {
            Vector params = new Vector();
            params.addElement(getSession());
            Vector wrapper = new Vector();
            Hashtable table = new Hashtable();
            params.addElement(wrapper);

            // The first formatter only produces a combined value for the debug log; the sent
            // fields come from the three formatters after it.
            SimpleDateFormat dTF = new SimpleDateFormat("MM-dd-yyyy hh:mm a z");
            Log.debug( "format: " + dTF.format(appointmentStartTime));

            dTF = new SimpleDateFormat("MM-dd-yyyy");
            String appointmentDate = dTF.format(appointmentStartTime);
            Log.debug( "datePart: " + appointmentDate);

            dTF = new SimpleDateFormat("hh:mm a");
            String appointmentTime = dTF.format(appointmentStartTime);
            Log.debug( "timePart: " + appointmentTime);

            dTF = new SimpleDateFormat("z");
            String displayName = dTF.format(appointmentStartTime);
            Log.debug( "zonePart: " + displayName);
            table.put("appointmentDate", appointmentDate);
            table.put("appointmentTime", appointmentTime);
            table.put("appointmentDuration", minDurationOfCall.toString());
            table.put("durationUnits", "m");
            table.put("timeZone", displayName);
            if (!StringUtils.isEmpty(comments)) {
                table.put("notes", comments);
            }
            table.put("PatientID", patient.getPatientId().toString());
            table.put("location", patient.getServiceLocation() == null ? "" : patient.getServiceLocation());
            if (!StringUtils.isEmpty(patient.getEmail())) {
                table.put("email", patient.getEmail());
            }
            if (!StringUtils.isEmpty(patient.getPhone3())) {
                table.put("phone", patient.getPhone3());
            }
            wrapper.addElement(table);
            RpcDispatch.SendRequest("saveOrUpdateAppointments", null, params, this);
        } catch (Exception e) {
        }
    }

    public void sendSoftDeletedNotes() {
        notesHelper.sendSoftDeletedDocuments();
    }

    public void saveOrUpdateConfigSettings(BigVector configSettings) {
        Vector params = new Vector();
        params.addElement(getSession());
        params.addElement(ModelBindUtil.bindConfigSettingsToVector(configSettings));
        RpcDispatch.SendRequest(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING, params, this);
    }

    /**
     * Upload progress is forwarded unchanged to the sync engine's progress bar.
     */
    @Override
    public void updateUploadStatus(UploadHelper.QueuedImageInfo attachInfo, int progress) {
        AppSingleton.getInstance().getSyncEngine().incrementProgressBar(progress);
    }

    /**
     * Runs when ImageLoader reports a finished upload. It releases the wake lock taken in
     * sendPendingAttachment, marks the working attachment's upload as at end of file, and feeds a
     * synthetic "saveOrUpdateBinaryObject" result with the returned serverAttachmentKey into
     * rpcResultCallback, so the screen handles the upload like a server reply.
     */
    @Override
    public void successFullyUploadedImage(UploadHelper.QueuedImageInfo attachInfo) {
        AppSingleton.getInstance().getWakeLock().release();
        SyncEngine engine = AppSingleton.getInstance().getSyncEngine();
        Attachment attachT = SyncEngine.getWorkingAttachment();

        // Without a current screen, no synthetic result is sent and the working attachment is not
        // marked, but the wake lock has already been released.
        if (actualScreen != null) {
            Map statusParms = new HashMap();
            statusParms.put("ObjectID", attachInfo.getResult().get("serverAttachmentKey"));
            RpcErrorStatus status = new RpcErrorStatus();
            statusParms.put("ResultStatus", "S_OK");
            if (attachT != null) {
                attachT.setEndOfFileForUpload(true);
            }
            try {
                rpcResultCallback("saveOrUpdateBinaryObject", null, status, statusParms);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // On Image Upload failure
    @Override
    public void failedToUploadImage(UploadHelper.QueuedImageInfo attachInfo) {
        // The failure path releases the same wake lock and sends a synthetic result carrying error
        // code -1 and "E_EXCEPTION". If that status reports failure, rpcResultCallback also marks
        // a server error and logs out.
        AppSingleton.getInstance().getWakeLock().release();
        SyncEngine engine = AppSingleton.getInstance().getSyncEngine();
        SyncEngine.getWorkingAttachment();

        if (actualScreen != null) {
            Map statusParms = new HashMap();
            RpcErrorStatus status = new RpcErrorStatus();
            status.setErrorStatus(-1, "Failed to upload image.");
            statusParms.put("ResultStatus", "E_EXCEPTION");
            try {
                rpcResultCallback("saveOrUpdateBinaryObject", null, status, statusParms);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acquires the wake lock that the upload success or failure callback releases. It then uploads
     * the attachment's local file as "image_<attachmentKey>.jpg" with type image/jpeg, with this
     * helper as the listener for progress and outcome.
     */
    public void sendPendingAttachment(Attachment attachT) {
        AppSingleton.getInstance().getWakeLock().acquire();
        ImageLoader imageLoader = AppSingleton.getInstance().getImageLoader();
        File f = new File(AttachmentManager.getAttachmentFilePath(attachT));
        String name = DataHelpers.newBuilderFromString("image_").append
                (attachT.getAttachmentKey().toString()).append(".jpg").toString();
        String url = AttachmentUtil.buildObjectAttachmentObjectUploadUrl(attachT);
        imageLoader.SendImage(f.getPath(), name, url, "image/jpeg", this);
    }

    /**
     * Sends only the oldest queued request. Its success reply deletes that entry and calls this
     * method again, so three queued requests drain in three round trips, one at a time.
     */
    public void sendQueuedFollowUpRequests() {
        List<FollowUpRequest> queuedF = getQueuedFollowUpRequests();
        if (queuedF != null && queuedF.size() > 0) {
            FollowUpRequest firstF = queuedF.get(0);
            sendRequestFollowUpForPatientByKey(firstF.getPatientId(), firstF.getNotes());
        }
    }

    /**
     * Returns false for a null key or when not connected, and true once the request has been
     * handed to RpcDispatch. Null notes are passed through StringUtil.nonNull before sending.
     */
    public boolean sendRequestFollowUpForPatientByKey(Long patientKey, final String notes) {
        if (patientKey == null) {
            return false;
        }
        // the request is queued locally first and sent again later if required

        FollowUpRequest followUp = new FollowUpRequest();
        followUp.setPatientId(patientKey);
        followUp.setNotes(notes);
        // Queued before the connection check, so an offline request is kept and later sent by
        // sendQueuedFollowUpRequests.
        AppSingleton.getInstance().getPatientManager().savePatientFollowUpRequest(followUp);

        if (!loginHelper.isConnected()) {
            return false;
        }

        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable qualifcationParams = new Hashtable();
        qualifcationParams.put("PatientKey", patientKey.toString());
        qualifcationParams.put("FollowUpNotes", StringUtil.nonNull(notes));
        params.addElement(qualifcationParams);
        RpcDispatch.SendRequest("saveSendPatientByKeyToFollowUp", params, this, true);
        return true;
    }

    /**
     * Runnable run by the executor for one download. It holds the app wake lock for the whole
     * transfer and reports through rpcResultCallback as "getBinaryObject" with "S_OK" or
     * "E_EXCEPTION". The lock is released in the finally block whatever happens.
     */
    public class AttachmentDownloadTask implements Runnable {

        public Attachment attachment;
        public String url;

        @Override
        public void run() {


            Map statusParms = new HashMap();
            PowerManager.WakeLock currentLock = AppSingleton.getInstance().getWakeLock();

            currentLock.acquire();

            try {
                RpcErrorStatus status = getAttachment(attachment, url);
                if (status.isSuccess()) {
                    statusParms.put("ResultStatus", "S_OK");
                } else {
                    statusParms.put("ResultStatus", "E_EXCEPTION");
                }
                // If the callback itself throws, control passes to the catch below, which calls
                // the callback a second time with an error status.
                rpcResultCallback("getBinaryObject", null, status, statusParms);
            }
            catch (Throwable e) {
                e.printStackTrace();
                RpcErrorStatus status = new RpcErrorStatus();
                status.setErrorStatus(-1, e.getMessage() != null ? e.getMessage() : "Unknown throwable Error.");
                statusParms.put("ResultStatus", "E_EXCEPTION");
                try {
                    rpcResultCallback("getBinaryObject", null, status, statusParms);
                }
                catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            finally {
                currentLock.release();
            }
        }

        /**
         * Stores the attachment and the URL that run() downloads. Neither value is checked here.
         */
        public AttachmentDownloadTask(final Attachment needToDownload, final String remoteUrl) {
            attachment = needToDownload;
            url = remoteUrl;

        }
    }

    // important entry point for most callbacks
    @Override
    public void rpcResultCallback(final String methodName, final String cargo, final RpcErrorStatus status,
                                  final Map methodResults) throws Exception {
        // Every reply, failed or not, reaches the screen before any local handling, so the screen
        // sees raw results before this helper changes stored data or sends follow-on requests.
        actualScreen.rpcResultCallback(methodName, cargo, status, methodResults);

        // Any failed reply marks a server error and logs out. It also sets measuresLock so a
        // waiting getMeasureForCharges stops early, and skips all handling below, which stops the
        // sync chain.
        if (status.isSuccess() == false) {
            loginHelper.setServerError();
            loginHelper.setLoggedOut();
            synchronized (measuresMonitor) {
                measuresLock = new Boolean(true);
            }
            return;
        }

        if (methodName.equals("getStagedPicklist")) {
            storePicklists(methodResults, cargo);
        } else if (methodName.equals("getStagedFavorites")) {
            String overWrite = "false";
            if (methodResults.containsKey("overWrite")) {
                overWrite = (String) methodResults.get("overWrite");
            }
            boolean replaceEntries = overWrite.equalsIgnoreCase("true");
            Object vObj = methodResults.get("Favorites");
            if (vObj instanceof Vector) {
                Vector v = (Vector) vObj;
                CodeManager codeM = AppSingleton.getInstance().getCodeManager();
                if (cargo
                        .equals("CPT4FAV")) {
                    favoriteCpts = codeM.getFavCPT();
                    if (replaceEntries) {
                        codeM.deleteFavCPT();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        codeM.saveFavCPT();
                    }
                } else if (cargo.equals("ICD9CMFAV")) {
                    favoriteIcd9s = codeM.getFavICD9();
                    if (replaceEntries) {
                        codeM.deleteFavICD9();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        codeM.saveFavICD9();
                    }
                } else if (cargo.equals("MODIFIERFAV")) {
                    favoriteModifiers = codeM.getFavModifier();
                    if (replaceEntries) {
                        codeM.deleteFavModifier();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        codeM.saveFavModifier();
                    }
                }
            }
        } else if (methodName.equals("getUserDefinedFieldsSelective")) {
            String overWrite = "false";
            if (methodResults.containsKey("overWrite")) {
                overWrite = (String) methodResults.get("overWrite");
            }
            boolean replaceEntries = overWrite.equalsIgnoreCase("true");
            Object vObj = methodResults.get("UserDefinedFields");
            if (vObj instanceof Vector) {
                Vector v = (Vector) vObj;

                if (replaceEntries) {
                    AppSingleton.getInstance().getUdfManager().deleteAllUdfs();
                }
                if (v.size() > 0) {
                    BigVector uVector = buildPicklist(v, "UDFTYPE");
                    AppSingleton.getInstance().getUdfManager().saveAllUdfs(uVector);
                }
            }
        } else if (methodName.equals("getServiceGroupsSelective")) {
            Object vObj = methodResults.get("ServiceGroups");
            if (vObj instanceof Vector) {
                storePicklists(methodResults, "SERVICEGROUPTYPE");
            }
        } else if (methodName.equals("getStagedBundles")) {
            storeBundles(methodResults);
        } else if (methodName.equals("getPrimaryKeyPool")) {
            storePrimaryKeyPoolResults(methodResults);
            if (resetSelectiveSync || !pendingMethods.isEmpty()) {
                if (!pendingMethods.isEmpty()) {
                    if (pendingMethods.containsKey("getStagedPatientsAndVisitsCountSelective")) {
                        getStagedPatient();
                    } else if (pendingMethods.containsKey("getStagedPatientKeys")) {
                        getUnstagedPatient();
                    } else {
                        Vector deleteIds = getLockedPatientIdsToDelete();
                        if (deleteIds.isEmpty()) {
                            syncStagedData();
                        } else {
                            deletePatients(deleteIds);
                        }
                    }
                } else {
                    getStagedPatient();
                }
            } else {
                checkForChanges(false);
            }
        } else if (methodName.equals("getDischargeCodes")) {
            boolean overWrite = false;
            if (methodResults.containsKey("overWrite")) {
                overWrite = StringUtil.convertToBoolean((String) methodResults.get("overWrite"));
            }

            CodeManager manager = AppSingleton.getInstance().getCodeManager();
            Vector codes = (Vector) methodResults.get("Codes");
            BigVector dCodes = new BigVector();
            for (int i = 0; i < codes.size(); i++) {
                Object nextOb = codes.elementAt(i);
                if (nextOb instanceof HashMap) {
                    HashMap map = (HashMap) nextOb;
                    BaseCode nCode = new CPT();
                    nCode.setNumber((String) map.get("Num"));
                    dCodes.addElement(nCode);
                }
            }
            manager.saveOrUpdateDischargeCodes(dCodes, overWrite);
        } else if (methodName.equals("getDocumentCodes")) {
            CodeManager manager = AppSingleton.getInstance().getCodeManager();
            Vector codes = (Vector) methodResults.get("Codes");
            BigVector dCodes = new BigVector();
            for (int i = 0; i < codes.size(); i++) {
                Object nextOb = codes.elementAt(i);
                if (nextOb instanceof HashMap) {
                    HashMap map = (HashMap) nextOb;
                    DocumentCode nCode = new DocumentCode();
                    nCode.setCodeType((String) map.get("codeType"));
                    nCode.setCodeTrigger((String) map.get("codeTrigger"));
                    nCode.setDocCodeNum((String) map.get("codeNum"));
                    nCode.setDocCodeDesc((String) map.get("codeDesc"));
                    nCode.setCodeSecondTrigger((String) map.get("codeSecondTrigger"));
                    dCodes.addElement(nCode);
                }
            }
            manager.saveOrUpdateDocumentCodes(dCodes);
        } else if (methodName.equals("getStagedPatientsAndVisitsCountSelective")) {
            if (methodResults != null) {
                int newPatients = 0;
                try {
                    // A missing or non-numeric "PatientCount" is treated as 0.
                    newPatients = Integer.parseInt((String) methodResults.get("PatientCount"));
                } catch (NumberFormatException e) {
                }
                // With staged patients, the batch loop starts in lazy or full mode according to
                // settings. With none, it goes to the keys step on a reset or when keys are
                // pending, and otherwise deletes flagged patients or runs syncStagedData.
                if (newPatients > 0) {
                    boolean lazyLoading = AppSingleton.getInstance().getSettingsManager().isEnableLazyLoading();
                    requestStagedPatients(lazyLoading);
                } else {
                    if (resetSelectiveSync || pendingMethods.containsKey("getStagedPatientKeys")) {
                        getUnstagedPatient();
                    } else {
                        Vector deleteIds = getLockedPatientIdsToDelete();
                        if (deleteIds.isEmpty()) {
                            syncStagedData();
                        } else {

                            deletePatients(deleteIds);
                        }
                    }
                }
            }
        } else if (methodName.equals("getStagedPatientKeys")) {
            if (methodResults != null) {
                Vector deleteIds = getLockedPatientIdsToDelete();
                if (deleteIds.isEmpty()) {
                    syncStagedData();
                } else {
                    deletePatients(deleteIds);
                }
            }
        } else if (methodName.equals("saveOrUpdatePatientsSyncState")) {
            if (cargo.equals("REUNSTAGE_PATIENTS")) {
                syncStagedData();
            }
        } else if (methodName.equals("getStagedPatientsAndVisitsNextBatchSelectiveAndLazy")
                || methodName.equals("getStagedPatientsAndVisitsNextBatchSelective")) {
            boolean isLazy = methodName.equals("getStagedPatientsAndVisitsNextBatchSelectiveAndLazy");
            if (methodResults != null) {
                Vector patientsReturned = (Vector) methodResults.get("Patients");
                // "Patients" must be present in every batch reply; only its size is used here, to
                // decide whether to ask for another batch.
                int patientsReturnedNum = patientsReturned.size();

                int newPatients = patientsReturnedNum;
                // An empty batch ends the loop. Unlike the count branch, only a pending keys
                // method leads to the keys step here; resetSelectiveSync alone does not.
                if (newPatients > 0) {
                    requestStagedPatients(isLazy);
                } else {
                    if (pendingMethods.containsKey("getStagedPatientKeys")) {
                        getUnstagedPatient();
                    } else {
                        Vector deleteIds = getLockedPatientIdsToDelete();
                        if (deleteIds.isEmpty()) {
                            syncStagedData();
                        } else {
                            deletePatients(deleteIds);
                        }
                    }
                }
            }
        } else if (methodName.equals("setSyncPreferences")) {
            // Exhausted key pools are refilled before anything else. When a pool request is sent,
            // this reply's reset, filter and multi-location fields are not applied, and the chain
            // resumes from the getPrimaryKeyPool reply.
            BigVector prKeys = AppSingleton.getInstance().getPrimaryKeyPoolManager().getExhaustedPools();
            boolean isSent = false;
            if (prKeys != null && !prKeys.isEmpty()) {
                Vector params = new Vector();
                params.addElement(getSession());
                params.addElement(ModelBindUtil.bindExhaustedPrimaryKeyPoolsToHashtable(prKeys));
                RpcDispatch.SendRequest("getPrimaryKeyPool", params, this);
                isSent = true;
            }

            if (!isSent) {
                String resetselective = (String) methodResults.get("ResetSelectiveSync");
                if (resetselective != null) {
                    if (resetselective.equals("true")) {
                        resetSelectiveSync = true;
                    }
                }
                // "ClearAllFilters" = "true" clears the stored filters and, if a patients screen
                // exists, starts a new search so the list matches the cleared filters.
                String clearFilters = (String) methodResults.get("ClearAllFilters");
                if (clearFilters != null) {
                    if (clearFilters.equals("true")) {
                        AppSingleton.getInstance().getSettingsManager().clearAllFilters();
                        PatientsScreen patientsScreen = AppSingleton.getInstance().getPatientsScreen();
                        if (patientsScreen != null) {
                            patientsScreen.asyncSearch();
                        }
                    }
                }

                // set filter for multi location
                String filterByMultiLocation = (String) methodResults.get("MultiLocationFilterToggle");
                // The value is applied only when the toggle is "true", ignoring case. A blank
                // value then switches multi-location filtering off. For example, toggle "TRUE"
                // with an empty value stores "" and sets the flag to false.
                String multiLocationFilterValue = (String) methodResults.get("MultiLocationFilterValue");
                if (StringUtils.isNotBlank(filterByMultiLocation) && "true".equalsIgnoreCase(filterByMultiLocation)) {
                    AppSingleton.getInstance().getSettingsManager().setMultiLocationFilter(multiLocationFilterValue);
                    if (StringUtils.isNotBlank(multiLocationFilterValue)) {
                        AppSingleton.getInstance().getSettingsManager().setFilterByMultiLocation(true);
                    } else {
                        AppSingleton.getInstance().getSettingsManager().setFilterByMultiLocation(false);
                    }
                }
                // end set filter for multi location

                if (!resetSelectiveSync && pendingMethods.isEmpty()) {
                    // With no reset and nothing pending, the chain continues with a full change
                    // check. Otherwise it picks the count step, the keys step, or deletion and
                    // syncStagedData, in that order of preference.
                    checkForChanges(false);
                } else {
                    if (pendingMethods.isEmpty()) {
                        getStagedPatient();
                    } else {
                        if (pendingMethods.containsKey("getStagedPatientsAndVisitsCountSelective")) {
                            getStagedPatient();
                        } else if (pendingMethods.containsKey("getStagedPatientKeys")) {
                            getUnstagedPatient();
                        } else {
                            Vector deleteIds = getLockedPatientIdsToDelete();
                            if (deleteIds.isEmpty()) {
                                syncStagedData();
                            } else {
                                deletePatients(deleteIds);
                            }
                        }
                    }
                }
            }
        } else if (methodName.equals("setSyncSuccessful")) {
            // When another screen is current, the patients screen is given the reply too, since
            // actualScreen has already received it.
            if (!(actualScreen instanceof PatientsScreen)) {
                AppSingleton.getInstance().getPatientsScreen().rpcResultCallback(methodName, cargo, status,
                        methodResults);
            }
            // Finishes the sync: the one-time update and reset flags are cleared, the local sync
            // time is set to now, and the server timestamp is stored when present. The ICD-10
            // update trigger is cleared, and all of this is persisted before dirty objects are
            // pushed and the patient list is searched again.
            AppSingleton.getInstance().getSettingsManager().getSettings().m_updateOneTime = false;
            AppSingleton.getInstance().getSettingsManager().setLastLocalSyncTime(new Date());
            resetSelectiveSync = false;
            initialLogin = false;
            if (methodResults != null) {
                String remoteDeviceLastSyncTimeStamp = TextUtil.NullBlank((String)
                        methodResults.get("remoteDeviceLastSyncTimeStamp"));
                if (!StringUtil.isEmpty(remoteDeviceLastSyncTimeStamp)) {
                    AppSingleton.getInstance().getSettingsManager().setLastSyncTime(remoteDeviceLastSyncTimeStamp);
                    Log.debug("remoteDeviceLastSyncTimeStamp: " + remoteDeviceLastSyncTimeStamp);
                }
            }
            AppSingleton.getInstance().getSettingsManager().initialLogin = initialLogin;
            AppSingleton.getInstance().getSettingsManager().setTriggerIcd10V1Update(false);
            AppSingleton.getInstance().getSettingsManager().savePersistantState();

            SyncEngine sEngine = AppSingleton.getInstance().getSyncEngine();
            MDTVector localPList = AppSingleton.getInstance().getPatientManager().getLockedPatients();
            sEngine.synchronizeDirtyObjects(localPList, false, true, (actualScreen instanceof PatientsScreen ? (PatientsScreen) actualScreen : null), false, AppSingleton.getInstance().getPatientsScreen());
            AppSingleton.getInstance().getPatientManager().returnLockedPatients();
            AppSingleton.getInstance().getPatientsScreen().asyncSearch(true);
        } else if (methodName.equals("getMeasures")
                || methodName.equals("getMeasuresForPatient")) {
            // Builds one trigger per "CodeMeasures" map, in reply order, which
            // getMeasureForCharges relies on to pair triggers with charge groups.
            if (methodResults != null) {
                final Vector measureVector = (Vector) methodResults.get("CodeMeasures");
                pqriTriggers.removeAll();
                AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().removeAll();
                if (measureVector != null) {
                    for (int j = 0; j < measureVector.size(); j++) {
                        PqriTrigger nextTrigger = PqriTrigger.createWithMap(
                                (Map) measureVector.elementAt(j));
                        pqriTriggers.addElement(nextTrigger);
                    }
                }

            }
            // Set even when methodResults is null, so the waiting getMeasureForCharges always
            // stops on this reply, possibly with no triggers.
            synchronized (measuresMonitor) {
                measuresLock = new Boolean(true);
            }
        } else if (methodName.equals("getPatientMeasuresAndVisitsForDate")) {
            if (methodResults != null) {
                final Vector measureVector = (Vector) methodResults.get("Measures");
                pqriTriggers.removeAll();
                AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().removeAll();
                if (measureVector != null) {
                    Map trigger = new HashMap();
                    trigger.put("Measures", measureVector);
                    PqriTrigger nextTrigger = PqriTrigger.createWithMap(
                            trigger);
                    pqriTriggers.addElement(nextTrigger);

                }
                AppSingleton.getInstance().getActivityDataManager().getWorkingTriggers().addAll(pqriTriggers);
            }
        } else if (methodName.equals("checkForChanges")) {
            String resetselective = (String) methodResults.get("ResetSelectiveSync");
            if (resetselective != null) {
                if (resetselective.equals("true")) {
                    resetSelectiveSync = true;
                }
            }

            // Refills pendingMethods from this reply. The local sync time advances only when
            // nothing is pending, so a device with outstanding changes keeps its earlier local
            // time.
            updatePendingMethods(methodResults);
            if (pendingMethods.size() <= 0) {
                AppSingleton.getInstance().getSettingsManager().setLastLocalSyncTime(new Date());
            }
            String remoteDeviceLastSyncTimeStamp = TextUtil.NullBlank((String)
                    methodResults.get("remoteDeviceLastSyncTimeStamp"));
            if (!StringUtil.isEmpty(remoteDeviceLastSyncTimeStamp)) {
                AppSingleton.getInstance().getSettingsManager().setLastSyncTime(remoteDeviceLastSyncTimeStamp);
                Log.debug("remoteDeviceLastSyncTimeStamp: " + remoteDeviceLastSyncTimeStamp);
                AppSingleton.getInstance().getSettingsManager().savePersistantState();
            }
            // A full check continues the whole chain. For example, with only
            // "getStagedPicklist.POS" pending, it skips the count and keys steps, deletes or
            // unstages flagged patients if any, and then runs syncStagedData.
            if (pingMode == false) {
                if (resetSelectiveSync || pendingMethods.containsKey("getStagedPatientsAndVisitsCountSelective")) {
                    getStagedPatient();
                } else {
                    if (pendingMethods.containsKey("getStagedPatientKeys")) {
                        getUnstagedPatient();
                    } else {
                        Vector deleteIds = getLockedPatientIdsToDelete();
                        if (deleteIds.isEmpty()) {
                            syncStagedData();
                        } else {
                            deletePatients(deleteIds);
                        }
                    }
                }
            } else {
                // A ping only starts the count or keys step when one of them is pending. Other
                // pending methods, and a reset without them, wait for a later full check.
                if (!pendingMethods.isEmpty()) {
                    if (pendingMethods.containsKey("getStagedPatientsAndVisitsCountSelective")) {
                        getStagedPatient();
                    } else if (pendingMethods.containsKey("getStagedPatientKeys")) {
                        getUnstagedPatient();
                    }
                }

            }
        } else if (methodName.equals("getFollowUpCodes")) {
            boolean overWrite = false;
            if (methodResults.containsKey("overWrite")) {
                overWrite = StringUtil.convertToBoolean((String) methodResults.get("overWrite"));
            }

            CodeManager manager = AppSingleton.getInstance().getCodeManager();
            Vector codes = (Vector) methodResults.get("Codes");
            BigVector dCodes = new BigVector();
            for (int i = 0; i < codes.size(); i++) {
                Object nextOb = codes.elementAt(i);
                if (nextOb instanceof HashMap) {
                    HashMap map = (HashMap) nextOb;
                    FollowUpCodeSet nCode = new FollowUpCodeSet();
                    nCode.setDesc((String) map.get("PosCode"));
                    nCode.setCodes((String) map.get("CptCodes"));
                    dCodes.addElement(nCode);
                }
            }
            manager.saveOrUpdateFollowUpCodes(dCodes, overWrite);

        } else if (methodName.equals("getFollowUpCloneCodes")) {
            boolean overWrite = false;
            if (methodResults.containsKey("overWrite")) {
                overWrite = StringUtil.convertToBoolean((String) methodResults.get("overWrite"));
            }

            CodeManager manager = AppSingleton.getInstance().getCodeManager();
            Vector codes = (Vector) methodResults.get("Codes");
            BigVector dCodes = new BigVector();
            for (int i = 0; i < codes.size(); i++) {
                Object nextOb = codes.elementAt(i);
                if (nextOb instanceof HashMap) {
                    HashMap map = (HashMap) nextOb;
                    FollowUpCloneCodeSet nCode = new FollowUpCloneCodeSet();
                    // A missing "PosCode" becomes "" here, unlike the plain follow-up codes above,
                    // which store whatever the map returns.
                    nCode.setDesc(map.containsKey("PosCode") ? (String) map.get("PosCode") : "");
                    nCode.setCodes((String) map.get("CptCodes"));
                    dCodes.addElement(nCode);
                }
            }
            manager.saveOrUpdateFollowUpCloneCodes(dCodes, overWrite);
        } else if (methodName.equals("getAvailableDatabaseSpecialtyKeys")) {
            SpecialtyManager sMgr = AppSingleton.getInstance().getSpecialtyManager();
            Vector specInfo = (Vector) methodResults.get("DatabaseInfos");
            List<Specialty> infoVec = new ArrayList<Specialty>();
            for (int i = 0; i < specInfo.size(); i++) {
                Object nextInfo = specInfo.elementAt(i);
                if (nextInfo instanceof HashMap) {
                    HashMap map = (HashMap) nextInfo;
                    Specialty nSpec = new Specialty();
                    // Keys are parsed with Long.decode, so a missing SpecialtyKey or
                    // SpecialtyLocation throws and no specialty info is processed.
                    nSpec.setKey(Long.decode((String) map.get("SpecialtyKey")));
                    nSpec.setType((String) map.get("SpecialtyType"));
                    nSpec.setLocationKey(Long.decode((String) map.get("SpecialtyLocation")));
                    nSpec.setHash((String) map.get("SpecialtyHash"));
                    infoVec.add(nSpec);
                }
            }
            sMgr.processSpecialtyInfoFromServer(infoVec);
        } else if (methodName.equals("getDialysisVisitsForPatientForCurrentMonth")) {
            if (getDialysisVisits() == null) {
                setDialysisVisits(new ArrayList<Visit>());
            }
            getDialysisVisits().clear();
            Vector rawVisits = (Vector) methodResults.get("Visits");
            MDTVector nextVisits = ModelBindUtil.bindVectorToVisits(rawVisits);
            getDialysisVisits().addAll(nextVisits);
        } else if (methodName.equals("saveSendPatientByKeyToFollowUp")) {
            String patientKeyVal = (String) methodResults.get("PatientKey");
            String followUpNotes = (String) methodResults.get("FollowUpNotes");
            if (!StringUtils.isEmpty(patientKeyVal)) {
                deleteRequestFollowUpForPatientByKey(Long.valueOf(patientKeyVal), followUpNotes);
            }
            sendQueuedFollowUpRequests();
        }
    }

    /**
     * Replaces the pending set with the String entries of "MethodsWithChanges". Non-strings are
     * skipped and duplicates collapse, because each name is both key and value. For example,
     * ["getStagedPicklist.POS", "getStagedBundles", "getStagedPicklist.POS"] leaves two entries.
     */
    public final void updatePendingMethods(Map results) {
        Object changes = results.get("MethodsWithChanges");
        pendingMethods.clear();

        if (changes instanceof Vector) {
            Vector vChanges = (Vector) changes;
            for (int i = 0; i < vChanges.size(); i++) {
                if (vChanges.elementAt(i) instanceof String) {
                    String next = (String) vChanges.elementAt(i);
                    pendingMethods.put(next, next);
                }
            }
        }
        // also refresh UDFs and the date/location forms when the settings ask for a reset
        SettingsManager manager = AppSingleton.getInstance().getSettingsManager();
        // A settings-requested reset adds the UDF and date/location form methods to the pending
        // set. The flag is then cleared and saved, so this happens once.
        if (manager.isResetUdfsAndDateLocationForm()) {
            pendingMethods.put("getUserDefinedFieldsSelective",
                    "getUserDefinedFieldsSelective");
            pendingMethods.put("getStagedPicklist.VISIBLE_FORMS_DATE_LOCATION",
                    "getStagedPicklist.VISIBLE_FORMS_DATE_LOCATION");
            manager.setResetUdfsAndDateLocationForm(false);
            manager.saveSettings();
        }
    }

    /**
     * Fetches each pending or reset data set through SendRequestAndWait, in a fixed order, passing
     * the list type as cargo so that rpcResultCallback stores each reply. Specialty database keys
     * are fetched on every run. After that, pendingMethods is cleared and setSyncSuccessful is
     * sent to finish the chain. An exception from any fetch propagates, which skips the remaining
     * fetches, the clearing and setSyncSuccessful.
     */
    public final void syncStagedData() throws Exception {

        // The ICD-10 update trigger forces the three favorites lists and the document codes to be
        // fetched even when nothing is pending. It is cleared by the setSyncSuccessful reply.
        boolean trigger = AppSingleton.getInstance().getSettingsManager().isTriggerIcd10V1Update();

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.LOCATIONS")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "LOCATIONS", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "LOCATIONS", params,
                    this);
        }

        if (resetSelectiveSync
                || pendingMethods.containsKey("getStagedPicklist.POS")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "POS", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "POS", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.BATCHNONCLONECODE")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "BATCHNONCLONECODE", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "BATCHNONCLONECODE",
                    params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.NOTETEMPLATES")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "NOTETEMPLATES", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "NOTETEMPLATES",
                    params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.NOTETEMPLATES")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "NOTETEMPLATES", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "NOTETEMPLATES",
                    params, this);
        }

        // These seven reason and disposition lists use isPicklistPending, which is equivalent to
        // the inline reset-or-pending checks used for the other types.
        if (isPicklistPending("DISCHARGE_DISPOSITION")) {
            requestStagedPicklist("DISCHARGE_DISPOSITION");
        }

        if (isPicklistPending("FOLLOWUP_REASON")) {
            requestStagedPicklist("FOLLOWUP_REASON");
        }

        if (isPicklistPending("FOLLOWUP_TIME")) {
            requestStagedPicklist("FOLLOWUP_TIME");
        }

        if (isPicklistPending("EXP_REASON")) {
            requestStagedPicklist("EXP_REASON");
        }

        if (isPicklistPending("TRANSFER_REASON")) {
            requestStagedPicklist("TRANSFER_REASON");
        }

        if (isPicklistPending("START_REASON")) {
            requestStagedPicklist("START_REASON");
        }

        if (isPicklistPending("DIALYSIS_DISPOSITION")) {
            requestStagedPicklist("DIALYSIS_DISPOSITION");
        }


        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.PATIENT_LIST_CONFIG")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "PATIENT_LIST_CONFIG", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "PATIENT_LIST_CONFIG", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.PATIENT_LIST_SORT_CONFIG")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "PATIENT_LIST_SORT_CONFIG", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "PATIENT_LIST_SORT_CONFIG", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.MOBILE_APP_PREFERENCES_CONFIG")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "MOBILE_APP_PREFERENCES_CONFIG", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "MOBILE_APP_PREFERENCES_CONFIG", params, this);
        }

        // The ".TOP50" referring, PCP and assistant lists are fetched only on a full reset, never
        // from a pending entry.
        if (resetSelectiveSync) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "REFERRING.TOP50", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "REFERRING.TOP50", params, this);
        }

        if (resetSelectiveSync) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "PCP.TOP50", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "PCP.TOP50",
                    params, this);
        }

        if (resetSelectiveSync) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "ASSISTANTS.TOP50", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "ASSISTANTS.TOP50", params, this);
        }
        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.XCOVER")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "XCOVER", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "XCOVER", params,
                    this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.OWNERPHYSICIAN")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "OWNERPHYSICIAN", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "OWNERPHYSICIAN",
                    params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.CASETYPE")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "CASETYPE", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "CASETYPE", params,
                    this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLEFORMS")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLEFORMS", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist", "VISIBLEFORMS",
                    params, this);
        }

        // fetchStagedPicklist sends the same request as the inline blocks, with the type as cargo.
        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_PATIENT_ORDER")) {
            fetchStagedPicklist("VISIBLE_FORMS_PATIENT_ORDER");
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_DATE_LOCATION_ORDER")) {
            fetchStagedPicklist("VISIBLE_FORMS_DATE_LOCATION_ORDER");
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_CASE_ORDER")) {
            fetchStagedPicklist("VISIBLE_FORMS_CASE_ORDER");
        }
        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_VISIT_ORDER")) {
            fetchStagedPicklist("VISIBLE_FORMS_VISIT_ORDER");
        }
        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_CHARGE_ORDER")) {
            fetchStagedPicklist("VISIBLE_FORMS_CHARGE_ORDER");
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_DATE_LOCATION")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_DATE_LOCATION", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_DATE_LOCATION", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_PREFERENCE_READONLY")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_PREFERENCE_READONLY", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_PREFERENCE_READONLY", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_DISCHARGE_REQUIRED")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_DISCHARGE_REQUIRED", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_DISCHARGE_REQUIRED", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_DISCHARGE_DEFAULT")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_DISCHARGE_DEFAULT", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_DISCHARGE_DEFAULT", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_FOLLOWUP_REQUIRED")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_FOLLOWUP_REQUIRED", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_FOLLOWUP_REQUIRED", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_FOLLOWUP_DEFAULT")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_FOLLOWUP_DEFAULT", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_FOLLOWUP_DEFAULT", params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedPicklist.VISIBLE_FORMS_PATIENT_READONLY")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "VISIBLE_FORMS_PATIENT_READONLY", "number");
            RpcDispatch.SendRequestAndWait("getStagedPicklist",
                    "VISIBLE_FORMS_PATIENT_READONLY", params, this);
        }

        if (trigger || resetSelectiveSync || pendingMethods.containsKey("getStagedFavorites.CPT4FAV")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "CPT4FAV", "number");
            RpcDispatch.SendRequestAndWait("getStagedFavorites", "CPT4FAV", params,
                    this);
        }

        if (trigger || resetSelectiveSync || pendingMethods.containsKey("getStagedFavorites.ICD9CMFAV")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "ICD9CMFAV", "number");
            RpcDispatch.SendRequestAndWait("getStagedFavorites", "ICD9CMFAV",
                    params, this);
        }

        if (trigger || resetSelectiveSync || pendingMethods.containsKey("getStagedFavorites.MODIFIERFAV")) {
            Vector params = new Vector();
            DataHelpers.addSessionAndStrings(this, params, "MODIFIERFAV", "number");
            RpcDispatch.SendRequestAndWait("getStagedFavorites", "MODIFIERFAV",
                    params, this);
        }

        if (resetSelectiveSync
                || pendingMethods.containsKey("getUserDefinedFieldsSelective")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getUserDefinedFieldsSelective", null, params,
                    this);
        }

        // Service groups also depend on a constant, so when it is off they are never fetched, even
        // on a reset.
        if (Constants.ENABLE_SERVICE_GROUPS) {
            if (resetSelectiveSync
                    || pendingMethods.containsKey("getServiceGroupsSelective")) {
                Vector params = new Vector();
                params.addElement(getSession());
                RpcDispatch.SendRequestAndWait("getServiceGroupsSelective", null, params,
                        this);
            }
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getStagedBundles")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getStagedBundles", null, params, this);
        }

        if (resetSelectiveSync || pendingMethods.containsKey("getDischargeCodes")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getDischargeCodes", null, params, this);
        }
        if (trigger || resetSelectiveSync || pendingMethods.containsKey("getDocumentCodes")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getDocumentCodes", null, params, this);
        }
        if (resetSelectiveSync || pendingMethods.containsKey("getFollowUpCodes")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getFollowUpCodes", null, params, this);
        }
        if (resetSelectiveSync || pendingMethods.containsKey("getFollowUpCloneCodes")) {
            Vector params = new Vector();
            params.addElement(getSession());
            RpcDispatch.SendRequestAndWait("getFollowUpCloneCodes", null, params, this);
        }
        // Specialty keys are requested on every run, with an empty qualifier table.
        Vector params = new Vector();
        params.addElement(getSession());
        Hashtable keyData = new Hashtable();
        params.addElement(keyData);
        RpcDispatch.SendRequestAndWait("getAvailableDatabaseSpecialtyKeys", null, params, this);

        // The pending set is cleared before the final request is sent, and setSyncSuccessful goes
        // out without waiting; its reply completes the sync in rpcResultCallback.
        pendingMethods.clear();
        Vector params2 = new Vector();
        params2.addElement(getSession());
        params2.addElement("true");
        RpcDispatch.SendRequest("setSyncSuccessful", params2, this);
    }

    /**
     * Request shape shared with fetchStagedPicklist: session plus the key and "number" strings,
     * with the key as cargo.
     */
    public final void requestStagedPicklist(String key) throws Exception {
        Vector params = new Vector();
        DataHelpers.addSessionAndStrings(this, params, key, "number");
        RpcDispatch.SendRequestAndWait("getStagedPicklist", key, params, this);
    }

    /**
     * Collects the ids of locally held patients flagged deleted, as strings. The locked list is
     * returned right after the loop, and an empty result sends the chain to syncStagedData.
     */
    public final Vector getLockedPatientIdsToDelete() {
        MDTVector localPList = AppSingleton.getInstance().getPatientManager().getLockedPatients();
        Vector result = new Vector();
        for (int i = 0; i < localPList.size(); i++) {
            Patient nextPatient = (Patient) localPList.elementAt(i);
            if (nextPatient.isDeleted()) {
                result.addElement(nextPatient.getPatientId().toString());
            }
        }
        AppSingleton.getInstance().getPatientManager().returnLockedPatients();
        return result;
    }

    /**
     * Merges the reply's "PrimaryKeyPool" entries while holding the pool manager's monitor.
     * savePools runs in the finally block, so it also runs when the list is empty or a parse error
     * stops storePrimaryKeyPools partway, keeping the entries already added.
     */
    public final void storePrimaryKeyPoolResults(Map values) {
        Object pKeys = values.get("PrimaryKeyPool");
        if (pKeys instanceof Vector) {
            Vector vPKeys = (Vector) pKeys;
            synchronized (AppSingleton.getInstance().getPrimaryKeyPoolManager()) {
                try {
                    if (vPKeys.size() > 0) {
                        storePrimaryKeyPools(vPKeys);
                    }
                } catch (Exception e) {
                } finally {
                    AppSingleton.getInstance().getPrimaryKeyPoolManager().savePools();
                }
            }
        }
    }

    /**
     * New pools are appended to the list from PrimaryKeyPoolManager.getPools() unless an existing
     * pool is the same by PrimaryKeyPool.same. PoolLastAlloc is optional, and a blank value leaves
     * it unset.
     */
    public final void storePrimaryKeyPools(Vector vector) {
        AppSingleton.getInstance().getPrimaryKeyPoolManager();
        BigVector loadedPools = PrimaryKeyPoolManager.getPools();

        for (int i = 0; i < vector.size(); i++) {
            Object nextOb = vector.elementAt(i);
            if (nextOb instanceof HashMap) {
                HashMap map = (HashMap) nextOb;
                PrimaryKeyPool pool = null;
                if (map != null) {
                    pool = new PrimaryKeyPool();
                    pool.setObjectType(new Long(PrimaryKeyPoolUtil.mapObjectType(
                            (String) map.get("ObjectType"))));
                    // PoolBegin and PoolEnd must be numeric strings. A missing or non-numeric
                    // value throws, which storePrimaryKeyPoolResults catches after earlier pools
                    // have been appended.
                    pool.setBegin(new Long(Long.parseLong((String) map.get("PoolBegin"))));
                    pool.setEnd(new Long(Long.parseLong((String) map.get("PoolEnd"))));
                    String value = (String) map.get("PoolLastAlloc");
                    if (!StringUtil.isEmpty(value)) {
                        pool.setLastAlloc(new Long(Long.parseLong(value)));
                    }

                }
                if (pool != null) {
                    boolean foundSame = false;
                    for (int j = 0; j < loadedPools.size(); j++) {
                        PrimaryKeyPool nPool = (PrimaryKeyPool) loadedPools.elementAt(j);
                        if (nPool.same(pool)) {
                            foundSame = true;
                            break;
                        }
                    }
                    if (foundSame == false) {
                        loadedPools.addElement(pool);
                    }
                }
            }
        }
    }

    /**
     * Dispatches one picklist reply by cargo. Most types point their field at the manager list,
     * delete it when overWrite is "true", append the new entries and persist them. Locking both
     * this helper and the PicklistManager keeps two replies from interleaving writes to the shared
     * fields and manager lists.
     */
    public final synchronized void storePicklists(Map values, String cargo) {
        String overWrite = "false";
        if (values.containsKey("overWrite")) {
            overWrite = (String) values.get("overWrite");
        }
        boolean replaceEntries = overWrite.equalsIgnoreCase("true");
        Object vObj = null;
        // Service groups arrive under "ServiceGroups"; every other type arrives under "Picklist".
        // When the value is missing or is not a Vector, nothing is stored.
        if (cargo.equals("SERVICEGROUPTYPE")) {
            vObj = values.get("ServiceGroups");
        } else {
            vObj = values.get("Picklist");
        }
        if (vObj instanceof Vector) {
            Vector v = (Vector) vObj;
            synchronized (AppSingleton.getInstance().getPicklistManager()) {
                PicklistManager pManager = AppSingleton.getInstance().getPicklistManager();
                if (cargo.equals("LOCATIONS")) {
                    locations = pManager.getLocations();
                    if (replaceEntries) {
                        pManager.deleteLocations();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistLocations();
                    }
                } else if (cargo.equals("REFERRING")
                        || cargo.equals("REFERRING.TOP50")) {
                    referringPhysicians = pManager.getReferring();
                    if (replaceEntries) {
                        pManager.deleteReferring();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistReferring();
                    }
                } else if (cargo.equals("PCP") || cargo.equals("PCP.TOP50")) {
                    pcpPhysicians = pManager.getPcp();
                    if (replaceEntries) {
                        pManager.deletePcp();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistPcp();
                    }
                } else if (cargo.equals("ASSISTANTS")
                        || cargo.equals("ASSISTANTS.TOP50")) {
                    assistants = pManager.getAssistants();
                    if (replaceEntries) {
                        pManager.deleteAssistants();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistAssistants();
                    }
                } else if (cargo.equals("XCOVER")) {
                    xcoverPicklist = pManager.getXcover();
                    if (replaceEntries) {
                        pManager.deleteXcover();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistXcover();
                    }
                } else if (cargo.equals("OWNERPHYSICIAN")) {
                    ownerPhysicians = pManager.getOwnerPhysicians();
                    if (replaceEntries) {
                        pManager.deleteOwnerPhysicians();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistOwnerPhysicians();
                    }
                } else if (cargo.equals("CASETYPE")) {
                    caseTypes = pManager.getCaseType();
                    if (replaceEntries) {
                        pManager.deleteCaseType();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistCaseTypes();
                    }
                } else if (cargo.equals("VISIBLEFORMS")) {
                    visiblePatientForms = pManager.getVisiblePatientForms();
                    if (replaceEntries) {
                        pManager.deleteVisiblePatientForms();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisiblePatientForms();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_PATIENT_ORDER")) {
                    visibleFormsPatientOrder = pManager.getVisibleFormsPatientOrder();
                    if (replaceEntries) {
                        pManager.deleteVisibleFormsPatientOrder();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleFormsPatientOrder();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_DATE_LOCATION_ORDER")) {
                    visibleFormsDateLocationOrder = pManager.getVisibleFormsDateLocationOrder();
                    if (replaceEntries) {
                        pManager.deleteVisibleFormsDateLocationOrder();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleFormsDateLocationOrder();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_CASE_ORDER")) {
                    visibleFormsCaseOrder = pManager.getVisibleFormsCaseOrder();
                    if (replaceEntries) {
                        pManager.deleteVisibleFormsCaseOrder();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleFormsCaseOrder();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_VISIT_ORDER")) {
                    visibleFormsVisitOrder = pManager.getVisibleFormsVisitOrder();
                    if (replaceEntries) {
                        pManager.deleteVisibleFormsVisitOrder();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleFormsVisitOrder();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_CHARGE_ORDER")) {
                    visibleFormsChargeOrder = pManager.getVisibleFormsChargeOrder();
                    if (replaceEntries) {
                        pManager.deleteVisibleFormsChargeOrder();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleFormsChargeOrder();
                    }
                } else if (cargo.equals("VISIBLE_FORMS_DATE_LOCATION")) {
                    visibleDateLocationForms = pManager.getVisibleDateLocationForms();
                    if (replaceEntries) {
                        pManager.deleteVisibleDateLocationForms();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistVisibleDateLocationForms();
                    }
                } else if (cargo.equals("POS")) {
                    posCodes = pManager.getPosCodes();
                    if (replaceEntries) {
                        pManager.deletePosCodes();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistPosCodes();
                    }
                } else if (cargo.equals("BATCHNONCLONECODE")) {
                    // The batch list is rebuilt for each reply and saved with the overWrite flag,
                    // then emptied. An empty reply saves nothing, even with overWrite set.
                    CodeManager codeM = AppSingleton.getInstance().getCodeManager();
                    if (v.size() > 0) {
                        batchNonCloneCodes = new BigVector();
                        addPicklistEntries(v, cargo);
                        codeM.saveOrUpdateBatchNonCloneCodes(batchNonCloneCodes, replaceEntries);
                        batchNonCloneCodes.removeAll();
                    }
                } else if (cargo.equals("SERVICEGROUPTYPE")) {
                    serviceGroups = pManager.getServiceGroups();
                    if (replaceEntries) {
                        pManager.deleteServiceGroups();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistServiceGroups();
                    }
                } else if (cargo.equals("NOTETEMPLATES")) {
                    noteTemplates = pManager.getNoteTemplates();
                    if (replaceEntries) {
                        pManager.deleteNoteTemplates();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.persistNoteTemplates();
                    }
                } else if (cargo.equals("DISCHARGE_DISPOSITION")) {
                    // For these seven types, entries are saved only when overWrite is "true"; with
                    // "false", the list is built and then left unused.
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateDischargeDispositions(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("FOLLOWUP_REASON")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateFollowUpReasons(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("FOLLOWUP_TIME")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateFollowUpTimes(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("EXP_REASON")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateFollowUpExpireReasons(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("TRANSFER_REASON")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateTransferReasons(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("START_REASON")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateDialysisStartReasons(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("DIALYSIS_DISPOSITION")) {
                    workingPicklist = new BigVector();
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                    }
                    if (replaceEntries) {
                        pManager.saveOrUpdateDialysisDispositions(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("VISIBLE_FORMS_PATIENT_READONLY")) {
                    // Read-only types delete stored entries first when overWrite is "true", then
                    // save a non-empty reply with the same flag.
                    workingPicklist = new BigVector();
                    if (replaceEntries) {
                        pManager.deletePatientReadonlyForms();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.saveOrUpdateVisibleFormsPatientReadonly(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("VISIBLE_FORMS_PREFERENCE_READONLY")) {
                    workingPicklist = new BigVector();
                    if (replaceEntries) {
                        pManager.deletePreferenceReadonlyForms();
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.saveOrUpdateVisibleFormsPreferenceReadonly(workingPicklist, replaceEntries);
                    }
                } else if (cargo.equals("VISIBLE_FORMS_DISCHARGE_REQUIRED")
                        || cargo.equals("VISIBLE_FORMS_DISCHARGE_DEFAULT")
                        || cargo.equals("VISIBLE_FORMS_FOLLOWUP_REQUIRED")
                        || cargo.equals("VISIBLE_FORMS_FOLLOWUP_DEFAULT")) {
                    // The four discharge and follow-up form types share one path. The cargo is
                    // passed to the manager's delete and save calls to say which of the four sets
                    // is meant.
                    workingPicklist = new BigVector();
                    if (replaceEntries) {
                        pManager.deleteDischargeFollowupForms(cargo);
                    }
                    if (v.size() > 0) {
                        addPicklistEntries(v, cargo);
                        pManager.saveOrUpdateVisibleFormsDischargeFollowup(workingPicklist, replaceEntries, cargo);
                    }
                }
            }
        }
    }

    /**
     * Returns a fresh list without touching any field. Only REFERRING, PCP, ASSISTANTS and UDFTYPE
     * produce entries, so any other cargo, including the ".TOP50" names, returns an empty list.
     * Non-HashMap elements are skipped.
     */
    public final BigVector buildPicklist(Vector values, String cargo) {
        BigVector result = new BigVector();
        for (int i = 0; i < values.size(); i++) {
            Object nextOb = values.elementAt(i);
            if (nextOb instanceof HashMap) {
                HashMap map = (HashMap) nextOb;
                Picklist cpl = null;
                if (map != null) {
                    if (cargo.equals("REFERRING")) {
                        cpl = new Referring();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Referring) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                    } else if (cargo.equals("PCP")) {
                        cpl = new PCP();
                        cpl.setDesc((String) map.get("Desc"));
                        ((PCP) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                    } else if (cargo.equals("ASSISTANTS")) {
                        cpl = new Assistants();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Assistants) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                    } else if (cargo.equals("UDFTYPE")) {
                        Udf udf = new Udf();
                        cpl = udf;
                        // UdfId must be a numeric string; otherwise parseLong throws and the whole
                        // list is lost to the caller's handler.
                        udf.setKey(new Long(Long.parseLong((String) map.get("UdfId"))));
                        udf.setName((String) map.get("UdfName"));
                        udf.setLabel((String) map.get("UdfLabel"));
                        udf.setType(UdfUtil.mapType((String) map.get("UdfType")));
                        udf.setObjectType(UdfUtil.mapObjectType((String) map.get("UdfObjectType")));
                        udf.setRequired(StringUtil.convertToBoolean((String) map.get("UdfRequired")));
                        udf.setSerializedValue((String) map.get("UdfValues"));
                        udf.setIndicator(StringUtil.convertToBoolean((String) map.get("UdfIndicator")));
                        // The values list is parsed from the serialized string just stored, using
                        // the value node type. The visible-regex list further down is parsed the
                        // same way from UdfValuesVisibleRegEx.
                        udf.setValues(UdfUtil.parseUdfValues(udf.getSerializedValue(),
                                AppConstants.UDF_VALUE_PARSE_NODE_TYPE));
                        udf.setTriggerVisibleEventControlRegEx((String) map.get("TriggerVisibleEventControlRegEx"));
                        udf.setTriggerVisibleEventControlRegEx((String) map.get("TriggerVisibleEventControlRegEx"));
                        udf.setTriggerVisibleEventValueRegEx((String) map.get("TriggerVisibleEventValueRegEx"));
                        udf.setPageNo((String) map.get("PageNo"));
                        udf.setStartDateField((String) map.get("StartDateField"));
                        udf.setStartTimeField((String) map.get("StartTimeField"));
                        udf.setEndDateField((String) map.get("EndDateField"));
                        udf.setEndTimeField((String) map.get("EndTimeField"));
                        udf.setOrderNo((String) map.get("OrderNo"));
                        udf.setPageLabel((String) map.get("PageLabel"));
                        udf.setShowInDateLocation(StringUtil.convertToBoolean((String) map.get("UdfShowInDateLocation")));
                        udf.setInherit(StringUtil.convertToBoolean((String) map.get("UdfInherit")));
                        udf.setModifiersTriggerRegEx((String) map.get("modifiersTriggerRegEx"));
                        udf.setModifiersToAdd((String) map.get("modifiersToAdd"));
                        udf.setTeams(StringUtil.convertToBoolean((String) map.get("UdfTeams")));
                        udf.setValueVisibleRegEx((String) map.get("UdfValuesVisibleRegEx"));
                        udf.setValueControlVisibleRegEx((String) map.get("UdfValuesControlVisibleRegEx"));
                        udf.setValueListVisibleRegEx(UdfUtil.parseUdfValues(udf.getValueVisibleRegEx(),
                                AppConstants.UDF_VALUE_VISIBLE_REGEX_PARSE_NODE_TYPE));
                    }
                }
                if (cpl != null) {
                    result.addElement(cpl);
                }
            }
        }
        return result;
    }

    /**
     * Parses each HashMap in values and adds it to the field the cargo selects, which the caller
     * must have set to a non-null list. Duplicate handling varies: people lists use
     * PicklistUtil.hasEntity, and favorites use the CodeManager exists checks. Case types and
     * forms are matched by Id ignoring case and updated in place. Locations, POS codes, service
     * groups, note templates, batch codes and the reason lists are appended without any check.
     */
    public final void addPicklistEntries(Vector values, String cargo) {

        for (int i = 0; i < values.size(); i++) {
            Object nextOb = values.elementAt(i);
            if (nextOb instanceof HashMap) {
                HashMap map = (HashMap) nextOb;
                Picklist cpl = null;
                if (map != null) {
                    if (cargo.equals("LOCATIONS")) {
                        cpl = new Location();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Location) cpl).setFacility((String) map.get("Facility"));
                        cpl.setId((String) map.get("Id"));
                        ((Location) cpl).setPosCode((String) map.get("POS"));
                        ((Location) cpl).setSerializedPosCodes((String) map.get("PosList"));
                        ((Location) cpl).setLatitude((String) map.get("Latitude"));
                        ((Location) cpl).setLongitude((String) map.get("Longitude"));
                        ((Location) cpl).setCptFavCodes((String) map.get("CptFavList"));
                        ((Location) cpl).setIcdFavCodes((String) map.get("IcdFavList"));
                        ((Location) cpl).setModFavCodes((String) map.get("ModFavList"));
                        ((Location) cpl).setFilterCode((String) map.get("FilterCode"));
                        // Locations are appended without a duplicate check; a repeated Id adds a
                        // second entry unless the manager list was cleared by overWrite.
                        locations.addElement(cpl);
                    } else if (cargo.equals("REFERRING")
                            || cargo.equals("REFERRING.TOP50")) {
                        cpl = new Referring();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Referring) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                        // People lists skip an entry that PicklistUtil.hasEntity reports as
                        // already present, so a repeated referring entry is not added twice.
                        if (!PicklistUtil.hasEntity(referringPhysicians, (Entity) cpl)) {
                            referringPhysicians.addElement(cpl);
                        }
                    } else if (cargo.equals("PCP") || cargo.equals("PCP.TOP50")) {
                        cpl = new PCP();
                        cpl.setDesc((String) map.get("Desc"));
                        ((PCP) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                        if (!PicklistUtil.hasEntity(pcpPhysicians, (Entity) cpl)) {
                            pcpPhysicians.addElement(cpl);
                        }
                    } else if (cargo.equals("ASSISTANTS")
                            || cargo.equals("ASSISTANTS.TOP50")) {
                        cpl = new Assistants();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Assistants) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                        if (!PicklistUtil.hasEntity(assistants, (Entity) cpl)) {
                            assistants.addElement(cpl);
                        }
                    } else if (cargo.equals("XCOVER")) {
                        cpl = new Xcover();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Xcover) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                        ((Xcover) cpl).setUserType((String) map.get("UserType"));
                        if (!PicklistUtil.hasEntity(xcoverPicklist, (Entity) cpl)) {
                            xcoverPicklist.addElement(cpl);
                        }
                    } else if (cargo.equals("OWNERPHYSICIAN")) {
                        cpl = new OwnerPhysician();
                        cpl.setDesc((String) map.get("Desc"));
                        ((OwnerPhysician) cpl).setTel1((String) map.get("Tel1"));
                        cpl.setId((String) map.get("Id"));
                        ((OwnerPhysician) cpl).setUserType((String) map.get("UserType"));
                        if (!PicklistUtil.hasEntity(ownerPhysicians, (Entity) cpl)) {
                            ownerPhysicians.addElement(cpl);
                        }
                    } else if (cargo.equals("CPT4FAV")) {
                        cpl = new CPT();
                        cpl.setDesc((String) map.get("Desc"));
                        ((CPT) cpl).setNumber((String) map.get("Number"));
                        cpl.setId((String) map.get("Id"));
                        ((CPT) cpl).setTransFacRvu((String) map.get("TFRvu"));
                        ((CPT) cpl).setTransNonFacRvu((String) map.get("TNFRvu"));
                        ((CPT) cpl).setPeriod((String) map.get("Period"));
                        ((CPT) cpl).setCategory((String) map.get("Category"));
                        // The code type and dates are set after the add. The list holds the same
                        // object, so the stored favorite still receives them.
                        if (AppSingleton.getInstance().getCodeManager().codeExistsInCPTFavorites((CPT) cpl) == false) {
                            favoriteCpts.addElement(cpl);
                        }

                        ((CPT) cpl).setCodeType((String) map.get("CodeType"));
                        ((CPT) cpl).setEffective((String) map.get("Effective"));
                        ((CPT) cpl).setExpire((String) map.get("Expire"));
                    } else if (cargo.equals("ICD9CMFAV")) {
                        cpl = new ICD9();
                        cpl.setDesc((String) map.get("Desc"));
                        ((ICD9) cpl).setNumber((String) map.get("Number"));
                        cpl.setId((String) map.get("Id"));
                        ((ICD9) cpl).setCategory((String) map.get("Category"));
                        if (AppSingleton.getInstance().getCodeManager().codeExistsInICD9Favorites((ICD9) cpl) == false) {
                            favoriteIcd9s.addElement(cpl);
                        }

                        ((ICD9) cpl).setCodeType((String) map.get("CodeType"));
                        ((ICD9) cpl).setEffective((String) map.get("Effective"));
                        ((ICD9) cpl).setExpire((String) map.get("Expire"));
                    }
                    // CASETYPE
                    else if (cargo.equals("CASETYPE")) {
                        cpl = new CaseType();
                        cpl.setDesc((String) map.get("Desc"));
                        ((CaseType) cpl).setCaseVisibility((String) map.get("Desc2"));
                        ((CaseType) cpl).setVisitVisibility((String) map.get("Desc3"));
                        ((CaseType) cpl).setChargeVisibility((String) map.get("Desc4"));
                        ((CaseType) cpl).setExpirationDate((Date) map.get("ExpirationDate"));
                        ((CaseType) cpl).setEffectiveDate((Date) map.get("EffectiveDate"));
                        cpl.setId((String) map.get("Id"));
                        ((CaseType) cpl).setDefaultLocation((String) map.get("DefaultLocation"));
                        ((CaseType) cpl).setDefaultCpt((String) map.get("DefaultCpt"));

                        // When a match is found, the loop breaks with nextCT on the matching
                        // entry, which is then updated in place and marked cache-changed;
                        // otherwise the new CaseType is appended.
                        boolean exists = false;
                        CaseType nextCT = null;
                        for (int k2 = 0; k2 < caseTypes.size(); k2++) {
                            nextCT = (CaseType) caseTypes.elementAt(k2);
                            if (nextCT.getId().equalsIgnoreCase(cpl.getId())) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists == false) {
                            caseTypes.addElement(cpl);
                        } else if (nextCT != null && exists == true) {
                            // update record
                            nextCT.setCaseVisibility(((CaseType) cpl).getCaseVisibility());
                            nextCT.setVisitVisibility(((CaseType) cpl).getVisitVisibility());
                            nextCT.setChargeVisibility(((CaseType) cpl).getChargeVisibility());
                            nextCT.setDesc(cpl.getDesc());
                            nextCT.setDefaultLocation(((CaseType) cpl).getDefaultLocation());
                            nextCT.setDefaultCpt(((CaseType) cpl).getDefaultCpt());
                            nextCT.setExpirationDate(((CaseType) cpl).getExpirationDate());
                            nextCT.setEffectiveDate(((CaseType) cpl).getEffectiveDate());
                            nextCT.setCacheChanged(true);
                        }
                    } else if (cargo.equals("VISIBLEFORMS")) {
                        // The form and order lists all go through addVisibleFormType, which adds
                        // by Id or updates an existing entry.
                        addVisibleFormType(map, visiblePatientForms);
                    } else if (cargo.equals("VISIBLE_FORMS_PATIENT_ORDER")) {
                        addVisibleFormType(map, visibleFormsPatientOrder);
                    } else if (cargo.equals("VISIBLE_FORMS_DATE_LOCATION_ORDER")) {
                        addVisibleFormType(map, visibleFormsDateLocationOrder);
                    } else if (cargo.equals("VISIBLE_FORMS_CASE_ORDER")) {
                        addVisibleFormType(map, visibleFormsCaseOrder);
                    } else if (cargo.equals("VISIBLE_FORMS_VISIT_ORDER")) {
                        addVisibleFormType(map, visibleFormsVisitOrder);
                    } else if (cargo.equals("VISIBLE_FORMS_CHARGE_ORDER")) {
                        addVisibleFormType(map, visibleFormsChargeOrder);
                    } else if (cargo.equals("VISIBLE_FORMS_DATE_LOCATION")) {
                        // Same add-or-update by Id as addVisibleFormType, applied to the
                        // date/location form list.
                        VisibleFormType vFormType = new VisibleFormType();
                        vFormType.setDesc((String) map.get("Desc"));
                        vFormType.setFormVisibility((String) map.get("Desc2"));
                        vFormType.setId((String) map.get("Id"));

                        boolean exists = false;
                        VisibleFormType nextVFT = null;
                        for (int k2 = 0; k2 < visibleDateLocationForms.size(); k2++) {
                            nextVFT = (VisibleFormType) visibleDateLocationForms.elementAt(k2);
                            if (nextVFT.getId().equalsIgnoreCase(vFormType.getId())) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists == false) {
                            visibleDateLocationForms.addElement(vFormType);
                        } else if (nextVFT != null && exists == true) {
                            // update record
                            nextVFT.setFormVisibility(vFormType.getFormVisibility());
                            nextVFT.setDesc(vFormType.getDesc());
                            nextVFT.setCacheChanged(true);
                        }
                    } else if (cargo.equals("POS")) {
                        cpl = new PosCode();
                        cpl.setDesc((String) map.get("Desc"));
                        ((PosCode) cpl).setCode((String) map.get("Desc2"));
                        cpl.setId((String) map.get("Id"));
                        posCodes.addElement(cpl);
                    } else if (cargo.equals("BATCHNONCLONECODE")) {
                        // Only the raw "Code" string is kept; storePicklists then saves this list
                        // and empties it.
                        String pickValue = (String) map.get("Code");
                        batchNonCloneCodes.addElement(pickValue);
                    } else if (cargo.equals("SERVICEGROUPTYPE")) {
                        cpl = new ServiceGroup();
                        cpl.setDesc((String) map.get("Desc"));
                        // The id comes from "ServiceGroupKey", not "Id" as for other types.
                        cpl.setId((String) map.get("ServiceGroupKey"));
                        serviceGroups.addElement(cpl);
                    } else if (cargo.equals("MODIFIERFAV")) {
                        cpl = new Modifier();
                        cpl.setDesc((String) map.get("Desc"));
                        ((Modifier) cpl).setNumber((String) map.get("Number"));
                        cpl.setId((String) map.get("Id"));
                        ((Modifier) cpl).setCategory((String) map.get("Category"));
                        if (AppSingleton.getInstance().getCodeManager().codeExistsInModifierFavorites(
                                (Modifier) cpl) == false) {
                            favoriteModifiers.addElement(cpl);
                        }

                        ((Modifier) cpl).setCodeType((String) map.get("CodeType"));
                        ((Modifier) cpl).setEffective((String) map.get("Effective"));
                        ((Modifier) cpl).setExpire((String) map.get("Expire"));
                    } else if (cargo.equals("NOTETEMPLATES")) {
                        // A note template's label comes from "Desc" and its value from "Desc2".
                        cpl = new NoteTemplate();
                        ((NoteTemplate) cpl).setLabel((String) map.get("Desc"));
                        ((NoteTemplate) cpl).setValue((String) map.get("Desc2"));
                        cpl.setId((String) map.get("Id"));
                        noteTemplates.addElement(cpl);
                    } else if (cargo.equals("DISCHARGE_DISPOSITION")
                            || cargo.equals("FOLLOWUP_REASON")
                            || cargo.equals("FOLLOWUP_TIME")
                            || cargo.equals("EXP_REASON")
                            || cargo.equals("TRANSFER_REASON")
                            || cargo.equals("START_REASON")
                            || cargo.equals("DIALYSIS_DISPOSITION")) {
                        cpl = new Picklist();
                        cpl.setDesc((String) map.get("Desc"));
                        cpl.setId((String) map.get("Id"));
                        workingPicklist.addElement(cpl);
                    } else if (cargo.equals("VISIBLE_FORMS_PATIENT_READONLY")
                            || cargo.equals("VISIBLE_FORMS_PREFERENCE_READONLY")
                            || cargo.equals("VISIBLE_FORMS_DISCHARGE_REQUIRED")
                            || cargo.equals("VISIBLE_FORMS_DISCHARGE_DEFAULT")
                            || cargo.equals("VISIBLE_FORMS_FOLLOWUP_REQUIRED")
                            || cargo.equals("VISIBLE_FORMS_FOLLOWUP_DEFAULT")) {
                        VisibleFormType vFormType = new VisibleFormType();
                        vFormType.setDesc((String) map.get("Desc"));
                        vFormType.setFormVisibility((String) map.get("Desc2"));
                        vFormType.setId((String) map.get("Id"));

                        boolean exists = false;
                        VisibleFormType nextVFT = null;
                        // The cast is valid because storePicklists gives these types a fresh
                        // workingPicklist that only this branch fills, so every element is a
                        // VisibleFormType.
                        for (int k2 = 0; k2 < workingPicklist.size(); k2++) {
                            nextVFT = (VisibleFormType) workingPicklist.elementAt(k2);
                            if (nextVFT.getId().equalsIgnoreCase(vFormType.getId())) {
                                exists = true;
                                break;
                            }
                        }
                        if (exists == false) {
                            workingPicklist.addElement(vFormType);
                        } else if (nextVFT != null && exists == true) {
                            // update record
                            nextVFT.setFormVisibility(vFormType.getFormVisibility());
                            nextVFT.setDesc(vFormType.getDesc());
                            nextVFT.setCacheChanged(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a form entry or updates the one with the same Id, matched ignoring case. With an
     * existing "abc", an incoming "ABC" updates the visibility and description of "abc" and marks
     * it cache-changed instead of adding a second entry.
     */
    public final void addVisibleFormType(HashMap map, BigVector list) {
        VisibleFormType vFormType = new VisibleFormType();
        vFormType.setDesc((String) map.get("Desc"));
        vFormType.setFormVisibility((String) map.get("Desc2"));
        vFormType.setId((String) map.get("Id"));

        boolean exists = false;
        VisibleFormType nextVFT = null;
        for (int k2 = 0; k2 < list.size(); k2++) {
            nextVFT = (VisibleFormType) list.elementAt(k2);
            if (nextVFT.getId().equalsIgnoreCase(vFormType.getId())) {
                exists = true;
                break;
            }
        }
        if (exists == false) {
            list.addElement(vFormType);
        } else if (nextVFT != null && exists == true) {
            // update record
            nextVFT.setFormVisibility(vFormType.getFormVisibility());
            nextVFT.setDesc(vFormType.getDesc());
            nextVFT.setCacheChanged(true);
        }
    }


    /**
     * Parses the "bundles" reply into Bundle objects with their line items and saves them in one
     * call. When overWrite is "true", stored bundles are deleted first, even if the reply is
     * empty. An empty vector saves nothing.
     */
    public final void storeBundles(Map cargoMap) {
        String overWrite = "false";
        if (cargoMap.containsKey("overWrite")) {
            overWrite = (String) cargoMap.get("overWrite");
        }
        boolean replaceEntries = overWrite.equalsIgnoreCase("true");
        Object vObj = null;
        vObj = cargoMap.get("bundles");
        // store bundles
        if (vObj instanceof Vector) {
            Vector v = (Vector) vObj;
            BundleManager bManager = AppSingleton.getInstance().getBundleManager();
            BundleManager.getBundles();
            if (replaceEntries) {
                bManager.deleteBundles();
            }
            if (v.size() > 0) {
                BigVector bundles = new BigVector();
                Object nextOb = null;
                HashMap map = null;
                for (int i = 0; i < v.size(); i++) {
                    nextOb = v.elementAt(i);
                    if (nextOb instanceof HashMap) {
                        map = (HashMap) nextOb;
                        Bundle bundle = null;
                        if (map != null) {
                            bundle = new Bundle();
                            bundle.setBundleDesc((String) map.get("bundleDesc"));
                            // bundleId must be a numeric string; otherwise parseLong throws and no
                            // bundle from this reply is saved.
                            bundle.setBundleId(new Long(Long.parseLong((String) map.get("bundleId"))));
                            // "bundleLineItems" must be present on every bundle, and each item
                            // must be a HashMap, or the casts fail.
                            Vector bLineItems = (Vector) map.get("bundleLineItems");
                            int bLineItemSize = bLineItems.size();
                            BigVector lineItemsList = new BigVector();
                            for (int idx1 = 0; idx1 < bLineItemSize; idx1++) {
                                BundleLineItem lineItem = new BundleLineItem();
                                HashMap bunLineItemHash = (HashMap) bLineItems.elementAt(idx1);

                                lineItem.setCptDesc((String) bunLineItemHash.get("cptDesc"));
                                lineItem.setCptKey((String) bunLineItemHash.get("cptKey"));
                                lineItem.setCptNumber((String) bunLineItemHash.get("cptNumber"));
                                lineItem.setTransFacRvu((String) bunLineItemHash.get("cptTFRvu"));
                                lineItem.setTransNonFacRvu((String) bunLineItemHash.get("cptTNFRvu"));
                                lineItem.setPeriod((String) bunLineItemHash.get("cptPeriod"));

                                // Each line item carries up to three modifiers; absent keys leave
                                // the setter with null.
                                lineItem.setMod1Number((String) bunLineItemHash.get("mod1Number"));
                                lineItem.setMod2Number((String) bunLineItemHash.get("mod2Number"));
                                lineItem.setMod3Number((String) bunLineItemHash.get("mod3Number"));
                                lineItem.setMod1Desc((String) bunLineItemHash.get("mod1Desc"));
                                lineItem.setMod2Desc((String) bunLineItemHash.get("mod2Desc"));
                                lineItem.setMod3Desc((String) bunLineItemHash.get("mod3Desc"));

                                // Up to twelve ICD number and description pairs are copied per
                                // line item, numbered 1 to 12 as in the reply keys.
                                lineItem.setIcd1Num((String) bunLineItemHash.get("icd1Number"));
                                lineItem.setIcd1Desc((String) bunLineItemHash.get("icd1Desc"));
                                lineItem.setIcd2Num((String) bunLineItemHash.get("icd2Number"));
                                lineItem.setIcd2Desc((String) bunLineItemHash.get("icd2Desc"));
                                lineItem.setIcd3Num((String) bunLineItemHash.get("icd3Number"));
                                lineItem.setIcd3Desc((String) bunLineItemHash.get("icd3Desc"));
                                lineItem.setIcd4Num((String) bunLineItemHash.get("icd4Number"));
                                lineItem.setIcd4Desc((String) bunLineItemHash.get("icd4Desc"));
                                lineItem.setIcd5Num((String) bunLineItemHash.get("icd5Number"));
                                lineItem.setIcd5Desc((String) bunLineItemHash.get("icd5Desc"));
                                lineItem.setIcd6Num((String) bunLineItemHash.get("icd6Number"));
                                lineItem.setIcd6Desc((String) bunLineItemHash.get("icd6Desc"));
                                lineItem.setIcd7Num((String) bunLineItemHash.get("icd7Number"));
                                lineItem.setIcd7Desc((String) bunLineItemHash.get("icd7Desc"));
                                lineItem.setIcd8Num((String) bunLineItemHash.get("icd8Number"));
                                lineItem.setIcd8Desc((String) bunLineItemHash.get("icd8Desc"));
                                lineItem.setIcd9Num((String) bunLineItemHash.get("icd9Number"));
                                lineItem.setIcd9Desc((String) bunLineItemHash.get("icd9Desc"));
                                lineItem.setIcd10Num((String) bunLineItemHash.get("icd10Number"));
                                lineItem.setIcd10Desc((String) bunLineItemHash.get("icd10Desc"));
                                lineItem.setIcd11Num((String) bunLineItemHash.get("icd11Number"));
                                lineItem.setIcd11Desc((String) bunLineItemHash.get("icd11Desc"));
                                lineItem.setIcd12Num((String) bunLineItemHash.get("icd12Number"));
                                lineItem.setIcd12Desc((String) bunLineItemHash.get("icd12Desc"));

                                lineItemsList.addElement(lineItem);
                            }
                            bundle.setBundleLineItems(lineItemsList);
                        }
                        if (bundle != null) {
                            bundles.addElement(bundle);
                        }
                    }
                }
                // All bundles from this reply are saved together, after parsing finishes.
                bManager.saveOrUpdateBundles(bundles);
            }
        }
    }

}
