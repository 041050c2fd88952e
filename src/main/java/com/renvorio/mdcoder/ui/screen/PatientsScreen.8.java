package com.renvorio.mdcoder.ui.screen;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BatchList;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SyncUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.ParseUtil;
import com.zentedor.mdcoder.util.TextUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the patient list screen. It receives every RPC result for the list and dispatches on the
 * called method's name to update settings, the local store and the views.
 */
public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
        SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {
    /**
     * This is set to 0 after a session is obtained, 1 after sync succeeds, 2 after an invalid
     * login, and 3 after any other login-call failure.
     */
    public int listState;
    public String handoffNoteValue;
    public BigVector batchDischargeSelections;
    public BigVector allPatients2;
    /**
     * This is reset to 0 before each next specialty download.
     */
    public int pendingAction;
    public boolean loadingLocalCache;
    public Patient selectedPatient;
    /**
     * This holds the case whose save is awaiting a response. It is cleared when that response
     * arrives, whether it succeeded or failed.
     */
    public Case currentCase;
    /**
     * This holds the visit whose save is awaiting a response. It is cleared when that response
     * arrives, whether it succeeded or failed.
     */
    public Visit currentVisit;
    public int listLoadState;
    /**
     * This holds the patient whose save is awaiting saveOrUpdatePatients. It is set to null once
     * the response is applied.
     */
    public Patient loadedPatient;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;
    /**
     * These patients get the hand-off owner value when savePatientHandoffs reports success.
     */
    public List<Patient> handOffPatients;
    public boolean videoCallNow;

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

                            checkLoginState();
                            onLoginSettingsSaved();
                            refreshAfterLogin();
                            finishLogin();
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

                        onSyncSuccessful();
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
                        storePatientKeys(returnedData);
                    } else if (methodCalledName.equals("getStagedPatientsAndVisitsNextBatchSelectiveAndLazy") ||
                            methodCalledName.equals("getStagedPatientsAndVisitsNextBatchSelective")) {
                        loadPatientResults(returnedData, false, false, methodCalledName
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

                        loadPatientResults(returnedData,
                                true,
                                false,
                                true,
                                true,
                                dateFilterActive);

                        settingsManager.setScheduledPatientCounts(SyncUtil.convertToPatientScheduledCounts(returnedData));

                        listLoadState = 1;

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
                                onNoMipsPatientsFound();
                            }
                        }
                    } else if (methodCalledName.equals("getPatientsByKeys2") ||
                            methodCalledName.equals("getPatientsByKeysAndStage2")) {
                        // Each key-based fetch moves on to the next pending request once its
                        // results are loaded. The error path does the same, so the queue keeps
                        // draining.
                        loadPatientResults(returnedData, false, true, false, false, false);
                        processNextPendingRequest();
                    } else if (methodCalledName.equals("getPatientsByKeysWithCriteria2")) {
                        loadPatientResults(returnedData, false, true, false, true, false);
                        processNextPendingRequest();
                    } else if (methodCalledName.equals("getPatientMeasuresAndVisitsForDate")) {
                        loadPatientResults(returnedData, false, true, false, true, false);
                        processNextPendingRequest();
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
                                processNextPendingRequest();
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
                                                        onMobilePreferencesUpdated();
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
                            onSaveConfigSettingFailed();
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
                                    showAlert(urlString);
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
            // login is marked invalid. The cut text is shown through showErrorMessage at the end,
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
                processNextPendingRequest();
            } else if (methodCalledName.equals("saveSendPatientByKeyToFollowUp")) {
                asyncHidePleaseWait();
            } else if (methodCalledName.equals("saveOrUpdateCharges")) {
                // Remove the lock, update the flag.
                boolean gotLock = SyncEngine.tryToGetDirtySyncLock();
                SyncEngine.setSendingDirtyCharges(false);
                SyncEngine.returnTriedDirtySyncLock(gotLock);
            } else if (methodCalledName.equals("getBinaryObject")) {
                // A failed download still advances the queue, so later requests are not stalled.
                processNextPendingRequest();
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
                onSaveConfigSettingFailed();
            } else if(methodCalledName.equals(AppConstants.METHOD_NAME_PATIENT_FOLLOWUPS)){
                asyncHidePleaseWait();
                displayAsyncMessage("Error retrieving patient follow ups.");
            } else if(methodCalledName.equals("saveOrUpdateAppointments")){
                asyncHidePleaseWait();
            }
        }

        // showMessage is set only on the error path, for unknown-user and bad-credential errors.
        if (showMessage) {
            this.showErrorMessage(message);
        }
    }

    /**
     * Writers lock on this vector before clearing it.
     */
    public Vector visiblePatients = new Vector();
    public Vector filteredPatientVector = new Vector();
    /**
     * Readers and writers lock on this object, because sync results arrive off the UI thread.
     */
    public MDTVector allPatients;
    public PatientHelper patientHelper = null;

}
