/*
 * Helpers for patient, case, visit and charge records. They fill blank location and
 * place-of-service fields with defaults, create new cases and visits under a patient and save
 * them, and pick the case and visit that match a date of service. They also work out a default
 * location, POS and room through a chain of fallbacks, and merge a remote copy of a patient into
 * the local one. getCaseVisitCaseTypeLocPosRm calls getCaseUsingDos, which relies on
 * getVisitForDate, and then calls getDefaultLocationPosRoom. mergeAll walks cases, visits, the
 * charge summary, attachments and notes in that order. Settings and managers are read from
 * AppSingleton on each call rather than held here.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.LocationPosRoom;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Note;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Every member is static and the class keeps no fields, so calls share state only through the
 * objects passed in and AppSingleton.
 */
public class PatientUtil {

    /**
     * Linear scan that returns the position of the first charge whose id equals src's id, or -1
     * when none does. Ids are compared as primitive longs, so two different Long objects with the
     * same value still match; both ids must be non-null. mergeAll uses it against both the local
     * summary and the collected visit charges.
     */
    public static int findChargeIndex(MDTVector charges, Charge src) {
        for (int i=0; i<charges.size(); i++) {
            Charge trg = (Charge)charges.elementAt(i);
            if(trg.getChargeId().longValue() == src.getChargeId().longValue()) return i;
        }
        return -1;
    }

    /**
     * Only blank fields are filled; set values are left alone. The description is built after the
     * location default, so a case of type "Inpatient" with empty location and description ends up
     * with description "Inpatient - Not assigned".
     */
    public static void cleanupCase(Case cas) { //set defaults
        if (StringUtil.isEmpty(cas.getDefaultLocation())) { cas.setDefaultLocation("Not assigned"); }
        if (StringUtil.isEmpty(cas.getPos())) {
            cas.setPos("99");
            cas.setPosDesc("Other Place of Service");
        }
        if (StringUtil.isEmpty(cas.getDesc())) {
            cas.setDesc(cas.getCaseType() + " - " + cas.getDefaultLocation());
        }
    }

    /**
     * Pos and its description are set together, and only when pos is empty; a patient with pos set
     * but no description keeps the empty description.
     */
    public static void cleanupPatient(Patient pat) { //set defaults
        if (StringUtil.isEmpty(pat.getServiceLocation())) { pat.setServiceLocation("Not assigned"); }
        if (StringUtil.isEmpty(pat.getPos())) {
            pat.setPos("99");
            pat.setPosDesc("Other Place of Service");
        }
    }

    /**
     * Same default rule as for patients, applied to the visit's location and place of service.
     */
    public static void cleanupVisit(Visit vis) { //set defaults
        if (StringUtil.isEmpty(vis.getLocation())) { vis.setLocation("Not assigned"); }
        if (StringUtil.isEmpty(vis.getPos())) {
            vis.setPos("99");
            vis.setPosDesc("Other Place of Service");
        }
    }

    /**
     * Builds a case for the patient, places it first in the patient's case list, makes it the
     * current case and saves it with the cache and remote-update flags set.
     */
    public static Case createNewCase(Patient patient, String caseType, String defaultCaseLocationAndDesc, String posCode, String room, Date appointmentDate){
        Case newCase = new Case();

        newCase.setCaseType(caseType);
        newCase.setPatientId(patient.getPatientId());
        newCase.setCaseId(new Long(-1));
        // Runs before the setters below, so the description, location, pos and room passed in
        // override whatever inherit copies from the patient.
        newCase.inherit(patient);
        newCase.setDesc(caseType + " - " + defaultCaseLocationAndDesc);
        newCase.setDefaultLocation(defaultCaseLocationAndDesc);

        newCase.setPos(posCode);
        newCase.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
        newCase.setRoom(room);

        // Case UDF defaults are filled first, then values inherited from the patient are applied
        // on top of them.
        UdfUtil.populateCaseDefaultUdfValues(newCase);
        UdfUtil.inheritUdfValueForCase(newCase,patient);
        // Inserting at index 0 puts the newest case at the head of the patient's list.
        patient.getCases().insertElementAt(newCase, 0);
        patient.getCases().setCurrentObject(newCase);
        //Set Defaults
        cleanupCase(newCase);
        newCase.setCacheChanged(true);
        newCase.setUpdateRemote(true);
        SaveUtil.saveCase(newCase);
        return newCase;
    }

    /**
     * Builds a visit under currentCase, saves both case and visit, makes them the current
     * selections and may bump the patient's undischarged visit count.
     */
    public static Visit createNewVisit(Patient patient, Case currentCase, String location, String posCode, String room, Date appointmentDate) {
        Visit visit = new Visit();
        // Inherits from the case first, so the location, pos, room and ids set next take
        // precedence.
        visit.inherit(currentCase);
        visit.setLocation(location);
        visit.setPos(posCode);
        visit.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
        visit.setPatientId(patient.getPatientId());
        visit.setVisitId(new Long(-1));
        visit.setCaseId(currentCase.getCaseId());
        visit.setRoom(room);

        UdfUtil.populateVisitDefaultUdfValues(visit);
        UdfUtil.inheritUdfValueForVisit(visit, currentCase, patient);
        SettingsManager sm = AppSingleton.getInstance().getSettingsManager();

        // The appointment date is set only when pulling patients by date is enabled: the sync date
        // wins when present, otherwise the appointmentDate argument is used. With the setting off,
        // the date stays as inherit left it.
        if(sm.isEnablePullPatientsByDate() && sm.getUseSyncDate() != null) {
            visit.setAppointmentDate(sm.getUseSyncDate());
        }else if(sm.isEnablePullPatientsByDate() && sm.getUseSyncDate() == null){
            visit.setAppointmentDate(appointmentDate);
        }

        //Set Defaults
        cleanupVisit(visit);
        // The case is saved before the visit. The visit is then placed first in the case's visit
        // list and made the current visit of the current case.
        currentCase.setCacheChanged(true);
        currentCase.setUpdateRemote(true);
        SaveUtil.saveCase(currentCase);
        visit.setCacheChanged(true);
        visit.setUpdateRemote(true);
        SaveUtil.saveVisit(visit);
        currentCase.getVisits().insertElementAt(visit,0);
        patient.getCases().setCurrentObject(currentCase);
        currentCase.getVisits().setCurrentObject(visit);
        //Increment undischarged visit count if the case has no discharge date.
        updateUndischargeVisitCount(patient, currentCase, visit);
        return visit;

    }

    /**
     * Returns the first case whose hospitalization range contains dos and that has a visit on that
     * date. If none does, it returns the first in-range case without such a visit, otherwise null.
     * Cases whose type equals caseType are skipped, and when sourceCaseType is given only cases of
     * that type count; both checks ignore case. Example: cases [A in range with no visit, B in
     * range with a visit] returns B.
     */
    public static Case getCaseUsingDos(Patient patient, Date dos, String sourceCaseType, String caseType) {
        Case task2Case = null;
        Case task3Case = null;

        ArrayList cases = patient.getCases();

        if((cases != null) && !cases.isEmpty()) {
            for(int i=0; i<cases.size(); i++) {
                Case caze = (Case)cases.get(i);
                Visit visit = getVisitForDate(caze, dos);
                // The visit lookup decides which of the two slots an in-range case can fill.
                boolean insideHosp = caze.isDosWithinHospitalizationRange(dos);

                // Skip cases of caseType, and cases other than sourceCaseType when it is given.
                boolean skipCase = false;
                if(caseType != null && caseType.equalsIgnoreCase(caze.getCaseType())) {
                    skipCase = true;
                }

                if(!skipCase) {
                    if(sourceCaseType != null && !sourceCaseType.equalsIgnoreCase(caze.getCaseType())) {
                        skipCase = true;
                    }
                }

                if(!skipCase && insideHosp && task2Case == null && visit != null) {
                    task2Case = caze;
                }

                if(!skipCase && insideHosp && task3Case == null && visit == null) {
                    task3Case = caze;
                }

                // Only the first match of each kind is kept, so once both slots are filled later
                // cases cannot change the result.
                if(task2Case != null && task3Case != null) break;
            }
        }

        if(task2Case != null) {
            return task2Case;
        }else if(task3Case != null) {
            return task3Case;
        }

        return null;
    }

    /**
     * Get all relevant initialization objects.
     */
    public static CaseVisitCaseTypeLocPosRm getCaseVisitCaseTypeLocPosRm(Patient patient, Date dos, boolean isVisitRequired, boolean caseNavigateMostRecent, boolean visitNavigateMostRecent, String sourceCaseType, String caseType, boolean isUseGuestLocation) {
        // Picks the case, visit, case type and default location, POS and room for a date of
        // service, then bundles them with the patient and dos into one result.
        Case currentCase = null;
        Visit currentVisit = null;
        CaseType currentCaseType = null;
        String currentCaseTypeDesc = null;

        // With caseNavigateMostRecent the patient's most recent case is used, and neither dos nor
        // the type filters apply.
        if(!caseNavigateMostRecent) {
            currentCase = getCaseUsingDos(patient, dos, sourceCaseType, caseType);
        }else {
            //We only want the most recent case, regardless of date.
            currentCase = patient.getMostRecentCase();
        }

        // In date mode a visit is looked up only when isVisitRequired is false; when it is true,
        // currentVisit stays null.
        if(!visitNavigateMostRecent) {
            if((currentCase != null) && !isVisitRequired) {
                currentVisit = getVisitForDate(currentCase, dos);
            }
        }else {
            if(currentCase != null) {
                //We only want the most recent visit, regardless of date.
                currentVisit = currentCase.getMostRecentVisit();
            }
        }

        // Without a case, the type comes from sourceCaseType. The settings default is used only
        // when sourceCaseType is null, and an empty result becomes null.
        if(currentCase != null) {
            currentCaseTypeDesc = currentCase.getCaseType();
        }else {
            SettingsManager sm = AppSingleton.getInstance().getSettingsManager();
            String defaultSetting = sm.getDefaultCaseType();

            if(sourceCaseType == null) {
                sourceCaseType = defaultSetting;
            }

            if(StringUtil.isEmpty(sourceCaseType)) {
                sourceCaseType = null;
            }

            currentCaseTypeDesc = sourceCaseType;
        }

        currentCaseType = PicklistUtil.getCaseType(currentCaseTypeDesc);

        // When no type resolves, or it resolves to "Not assigned", the first entry of the picklist
        // case types, as filtered by CaseTypeVisibilityUtil with caseType, is used instead. If
        // that list is empty, currentCaseType keeps its value.
        if((currentCaseType == null) || currentCaseType.getDesc().equals("Not assigned")) {
            ArrayList validSortedCaseTypes = CaseTypeVisibilityUtil.filterExpiredAndNonEffectiveCases(AppSingleton.getInstance().getPicklistManager().getCaseType(), null, caseType);

            if(!validSortedCaseTypes.isEmpty()) {
                currentCaseType = (CaseType)validSortedCaseTypes.get(0);
            }
        }

        // If no CaseType object was found, the raw description, possibly null, is passed through.
        String caseTypeDesc = (currentCaseType != null) ? currentCaseType.getDesc() : currentCaseTypeDesc;
        LocationPosRoom defaultLocationPosRoom = getDefaultLocationPosRoom(patient, currentCase, currentVisit, currentCaseType, isUseGuestLocation);
        String defaultLocation = defaultLocationPosRoom.getLocation();
        String defaultPos = defaultLocationPosRoom.getPos();
        String defaultRoom = defaultLocationPosRoom.getRoom();
        CaseVisitCaseTypeLocPosRm cvctlpobj = new CaseVisitCaseTypeLocPosRm(dos, caseTypeDesc, currentCase, currentVisit, patient, defaultLocation, defaultPos, defaultRoom);
        return cvctlpobj;
    }

    /**
     * Resolves location, POS and room from guest location, patient, case, visit, case type or the
     * settings default, depending on which objects are present. The result always has a non-empty
     * location and POS and a non-null room.
     */
    public static LocationPosRoom getDefaultLocationPosRoom(Patient patient, Case currentCase, Visit currentVisit, CaseType currentCaseType, boolean isUseGuestLocation) {
        String defaultLocation = "Not assigned";
        String defaultPos = null;
        String defaultRoom = null;

        // For PatientLocationNewCharges add new charges with Patient location as default location.
        boolean isUsePatientLocationNewCharges =  AppSingleton.getInstance().getSettingsManager().isUsePatientLocationNewCharges();
        // With this setting on, case and visit are dropped, so resolution falls into the
        // patient-only branch, or the patient-null branch when there is no patient.
        if(isUsePatientLocationNewCharges){
            currentVisit = null;
            currentCase = null;
        }

        // Case:1 If currentCase and currentVisit are not null and Patient object is not null
        String defaultLocationTemp = AppSingleton.getInstance().getSettingsManager().getDefaultLocation();
        // Order with case and visit: guest location, only when isUseGuestLocation is true; then
        // the patient's service location; then the case default; then the visit's own values. The
        // earlier sources are skipped when empty or "Not assigned". The guest branch takes its
        // room from the patient's service room.
        if (currentVisit != null && currentCase != null && patient!=null) {
            if (isUseGuestLocation && (!StringUtil.isEmpty(patient.getGuestLocation())) && (!(StringUtil.isSame(patient.getGuestLocation(), "Not assigned")))) {
                defaultLocation = patient.getGuestLocation();
                defaultPos = patient.getGuestPos();
                defaultRoom =  patient.getServiceRoom();
            } else if ((!StringUtil.isEmpty(patient.getServiceLocation())) && (!(StringUtil.isSame(patient.getServiceLocation(), "Not assigned")))) {//Taking Patient
                defaultLocation = patient.getServiceLocation();
                defaultPos = patient.getPos();
                defaultRoom = patient.getServiceRoom();
            } else if ((!StringUtil.isEmpty(currentCase.getDefaultLocation())) && (!(StringUtil.isSame(currentCase.getDefaultLocation(), "Not assigned")))) {//Taking Case
                defaultLocation = currentCase.getDefaultLocation();
                defaultPos = currentCase.getPos();
                defaultRoom = currentCase.getRoom();
            } else {
                defaultLocation = currentVisit.getLocation();
                defaultPos = currentVisit.getPos();
                defaultRoom = currentVisit.getRoom();
            }

            // Case:2 If currentCase is not null, currentVisit is null , But patient object is not null
        } else if (currentVisit == null && currentCase != null && patient!=null) {
            if (isUseGuestLocation && (!StringUtil.isEmpty(patient.getGuestLocation())) && (!(StringUtil.isSame(patient.getGuestLocation(), "Not assigned")))) {
                defaultLocation = patient.getGuestLocation();
                defaultPos = patient.getGuestPos();
                defaultRoom =  patient.getServiceRoom();
            } else if ((!StringUtil.isEmpty(patient.getServiceLocation())) && (!(StringUtil.isSame(patient.getServiceLocation(), "Not assigned")))) {//Taking Patient
                defaultLocation = patient.getServiceLocation();
                defaultPos = patient.getPos();
                defaultRoom = patient.getServiceRoom();
            } else {
                defaultLocation = currentCase.getDefaultLocation();
                defaultPos = currentCase.getPos();
                defaultRoom = currentCase.getRoom();
            }

            // Case:3 If currentCase is null, But patient object is not null
        } else if (currentCase == null && patient!=null) {
            if (isUseGuestLocation && (!StringUtil.isEmpty(patient.getGuestLocation())) && (!(StringUtil.isSame(patient.getGuestLocation(), "Not assigned")))) {
                defaultLocation = patient.getGuestLocation();
                defaultPos = patient.getGuestPos();
                defaultRoom =  patient.getServiceRoom();
            } else if ((!StringUtil.isEmpty(patient.getServiceLocation())) && (!(StringUtil.isSame(patient.getServiceLocation(), "Not assigned")))) {//Taking Patient
                defaultLocation = patient.getServiceLocation();
                defaultPos = patient.getPos();
                defaultRoom = patient.getServiceRoom();
            } else if (currentCaseType!=null && !StringUtil.isEmpty(currentCaseType.getDefaultLocation()) && (!(StringUtil.isSame(currentCaseType.getDefaultLocation(), "Not assigned")))) {//Taking Case Type
                Location location = PicklistUtil.getLocationForDesc(currentCaseType.getDefaultLocation());
                // A lookup miss leaves pos null, which the normalization below turns into "99". A
                // hit takes the location's own description and POS code with an empty room.
                if(location == null) {
                    defaultLocation = "Not assigned";
                    defaultRoom = null;
                }else {
                    defaultLocation = location.getDesc();
                    defaultPos = location.getPosCode();
                    defaultRoom =  "";
                }
            } else {
                Location location = PicklistUtil.getLocationForDesc(defaultLocationTemp);
                if (location == null) {
                    defaultLocation = "Not assigned";
                    defaultRoom = null;
                }else {//Taking total default
                    defaultLocation = location.getDesc();
                    defaultPos = location.getPosCode();
                    defaultRoom =  "";
                }

            }
            // Case:4 If patient object is null
        } else if (patient==null) {
            Location location = PicklistUtil.getLocationForDesc(defaultLocationTemp);
            if (location == null) {
                defaultLocation = "Not assigned";
                defaultRoom = null;
            }else {//Taking total default
                defaultLocation = location.getDesc();
                defaultPos = location.getPosCode();
                defaultRoom =  "";
            }

        }

        // Final normalization. E.g. a picklist miss gives location "Not assigned", pos null and
        // room null, which end up as "Not assigned", "99" and "".
        if (StringUtil.isEmpty(defaultLocation)) {
            defaultLocation = "Not assigned";
        }
        if (StringUtil.isEmpty(defaultPos)) {
            defaultPos = "99";
        }
        if (StringUtil.isEmpty(defaultRoom)) {
            defaultRoom = "";
        }

        LocationPosRoom locationPosRoom = new LocationPosRoom();
        locationPosRoom.setLocation(defaultLocation);
        locationPosRoom.setPos(defaultPos);
        locationPosRoom.setRoom(defaultRoom);
        return  locationPosRoom;

    }

    /**
     * Merges remote into local in place. Cases and visits are matched by id, and unknown ones are
     * added. Charges of matched visits are collected so that summary charges can be linked back to
     * them. Summary charges are then merged and, when isCleanUnkeptCharges is set, pruned.
     * Attachments and notes are merged last.
     */
    public static void mergeAll(Patient local, Patient remote, boolean isCleanUnkeptCharges) {
        MDTVector localCharges = null;
        MDTVector remoteCharges = null;

        // Remote patient fields are applied only when local has no unsaved changes, so local edits
        // are not overwritten; the same rule applies to each case and visit below.
        if(!local.isDirty(false, false)) {
            local.merge(remote, false);
        }

        MDTVector localCases = local.getCases();
        MDTVector remoteCases = remote.getCases();
        MDTVector chargesNeedLinks = new MDTVector();

        if(remoteCases != null) {
            // Walks remote cases from last to first because new ones are inserted at index 0.
            // Remote [A, B] with both new gives local [A, B, ...], keeping the remote order.
            for(int i=(remoteCases.size()-1); i>=0; i--) {
                Case remoteCase = (Case)remoteCases.elementAt(i);
                int k = 0;
                int caseIndex = -1;

                for(k=0; k<localCases.size(); k++) {
                    Case localCase = (Case)localCases.elementAt(k);

                    if(localCase.getCaseId().longValue() == remoteCase.getCaseId().longValue()) {
                        caseIndex = k;
                        break;
                    }
                }

                if(caseIndex < 0) {
                    localCases.insertElementAt(remoteCase, 0);
                }else {
                    MDTVector localVisits = null;
                    MDTVector remoteVisits = null;
                    Case localCase = (Case)localCases.elementAt(caseIndex);
                    ArrayList visitCharges = new MDTVector();

                    if(!localCase.isDirty(false, false)) {
                        localCase.merge(remoteCase);
                    }

                    localVisits = localCase.getVisits();
                    remoteVisits = remoteCase.getVisits();

                    if(remoteVisits != null) {
                        // Visits use the same backward walk and front insertion as cases.
                        for(int j=(remoteVisits.size()-1); j>=0; j--) {
                            Visit remoteVisit = (Visit)remoteVisits.elementAt(j);
                            int i1 = 0;
                            int visitIndex = -1;

                            for(i1=0; i1<localVisits.size(); i1++) {
                                Visit localVisit = (Visit)localVisits.elementAt(i1);

                                if(localVisit.getVisitId().longValue() == remoteVisit.getVisitId().longValue()) {
                                    visitIndex = i1;
                                    break;
                                }
                            }

                            if(visitIndex < 0) {
                                localVisits.insertElementAt(remoteVisit, 0);
                            }else {
                                Visit localVisit = (Visit)localVisits.elementAt(visitIndex);

                                if(!localVisit.isDirty(false)) {
                                    localVisit.merge(remoteVisit);
                                }

                                // Every charge of a matched local visit is recorded with a
                                // back-reference to that visit. Visits just inserted from remote
                                // contribute nothing.
                                if((localVisit.getCharges() != null) && !localVisit.getCharges().isEmpty()) {
                                    for(int i2=0; i2<localVisit.getCharges().size(); i2++) {
                                        Charge saveCharge = (Charge)localVisit.getCharges().get(i2);

                                        saveCharge.setVisit(localVisit);
                                        visitCharges.add(saveCharge);
                                    }
                                }
                            }
                        }
                    }

                    // Recomputed after insertions, because both the case and visit lists may have
                    // gained entries at the front.
                    PatientListUtil.resetMostRecent(localVisits);
                    chargesNeedLinks.addAll(visitCharges);
                }
            }
        }

        PatientListUtil.resetMostRecent(localCases);
        localCharges = local.getChargeSummary();
        remoteCharges = remote.getChargeSummary();

        if(remoteCharges != null) {
            for(int i3=0,n=remoteCharges.size(); i3<n; i3++) {
                Charge remoteCharge = (Charge)remoteCharges.elementAt(i3);
                int chargeIndex = findChargeIndex(localCharges, remoteCharge);

                // A remote charge missing from the local summary is first looked up among the
                // collected visit charges. A match is merged, moved out of its visit into the
                // summary, flagged as history and saved. Otherwise the remote object itself is
                // appended.
                if(chargeIndex < 0) {
                    int i4 = findChargeIndex(chargesNeedLinks, remoteCharge);

                    if(i4 >= 0) {
                        Charge localCharge = (Charge)chargesNeedLinks.elementAt(i4);

                        localCharge.merge(remoteCharge);
                        // The charge must be removed through getVisit before setVisit(null) clears
                        // the only path to its visit's list.
                        localCharge.getVisit().getCharges().remove(localCharge);
                        localCharge.setVisit(null);
                        localCharge.setChargeHistory(true);
                        localCharge.setCacheChanged(true);
                        localCharges.addElement(localCharge);
                        SaveUtil.saveCharge(localCharge);
                    }else {
                        localCharges.addElement(remoteCharge);
                    }
                }else {
                    // Charges already in the summary are merged without any dirty check, unlike
                    // patients, cases and visits.
                    Charge localCharge = (Charge)localCharges.elementAt(chargeIndex);
                    localCharge.merge(remoteCharge);
                }
            }
        }

        //Delete the local charges which are not in the kept charge keys.
        if (isCleanUnkeptCharges) {
            // Keys go into a map for constant-time lookups. Any local summary charge whose id is
            // not among them is deleted from the patient manager and from the list.
            ArrayList keepChargeSummaryKeys = remote.getKeepChargeSummaryKeys();
            if((keepChargeSummaryKeys != null) && !keepChargeSummaryKeys.isEmpty()) {
                HashMap keepChargeSummaryKeysMap = new HashMap();

                for(int i=0; i<keepChargeSummaryKeys.size(); i++) {
                    Long keepChargeKey = (Long)keepChargeSummaryKeys.get(i);
                    keepChargeSummaryKeysMap.put(keepChargeKey, keepChargeKey );
                }

                if((localCharges != null) && (!localCharges.isEmpty())) {
                    // Iterates backward so that remove(i) shifts only entries already checked.
                    for(int i=(localCharges.size()-1); i>=0; i--) {
                        Charge charge = (Charge)localCharges.get(i);
                        if(!keepChargeSummaryKeysMap.containsKey(charge.getChargeId())) {
                            AppSingleton.getInstance().getPatientManager().deleteCharge(charge);
                            localCharges.remove(i);
                        }
                    }
                }
            }else {
                // A null or empty keep list means no charge is kept: every local summary charge is
                // deleted and the list is emptied.
                if((localCharges != null) && (!localCharges.isEmpty())) {
                    for(int i=0; i<localCharges.size(); i++) {
                        Charge charge = (Charge)localCharges.get(i);
                        AppSingleton.getInstance().getPatientManager().deleteCharge(charge);
                    }

                    localCharges.removeAll();
                }
            }
        }

        // Runs after the summary is final, so the scan sees merged, moved and pruned charges.
        local.doChargeScan();

        ArrayList localAttachments = local.getAttachments();
        ArrayList remoteAttachments = remote.getAttachments();

        // Attachments are matched by server key. A local attachment without a key never matches,
        // so an unmatched remote attachment is appended even when a keyless local copy exists. The
        // remote list must be non-null.
        for(int i=0; i<remoteAttachments.size(); i++) {
            Attachment remoteAttachment = (Attachment)remoteAttachments.get(i);
            boolean found = false;

            for(int i1=0; i1<localAttachments.size(); i1++) {
                Attachment localAttachment = (Attachment)localAttachments.get(i1);

                if((localAttachment.getServerAttachmentKey() != null) && localAttachment.getServerAttachmentKey().equals(remoteAttachment.getServerAttachmentKey())) {
                    found = true;
                    localAttachment.merge(remoteAttachment);
                    break;
                }
            }

            if(!found) {
                localAttachments.add(remoteAttachment);
            }
        }

        // Notes are matched by unique id, which must be non-null on local notes; unmatched remote
        // notes are appended.
        List<Note> localNotes = local.getPatientNotes();
        List<Note> remoteNotes = remote.getPatientNotes();
        for(int i=0; i<remoteNotes.size(); i++) {
            Note remoteNote = remoteNotes.get(i);
            boolean found = false;

            for(int i1=0; i1<localNotes.size(); i1++) {
                Note localNote = localNotes.get(i1);
                if(localNote.getUniqueId().equals(remoteNote.getUniqueId())) {
                    found = true;
                    localNote.merge(remoteNote);
                    break;
                }
            }

            if(!found) {
                localNotes.add(remoteNote);
            }
        }
    }

    /**
     * Adds one to the patient's count only when the case has no hospitalization end date, then
     * saves the patient. Nothing here ever decrements the count.
     */
    public static void updateUndischargeVisitCount(Patient patient,Case currentCase,Visit visit){
        if(currentCase.getHospitalizationTo() == null){
            patient.setUndischargeVisitCount(patient.getUndischargeVisitCount() + 1 );
            patient.setCacheChanged(true);
            SaveUtil.savePatient(patient);
        }
    }

    /**
     * Prefers the first visit whose service end date falls on the same date as validDate. Failing
     * that, it takes the first visit with no end date whose created date matches. A visit with an
     * end date on another day is never matched by its created date. Example: [V1 ended on another
     * day, V2 no end date and created that day] returns V2.
     */
    public static Visit getVisitForDate(Case caze, Date validDate) {
        Visit task2Visit = null;
        Visit task3Visit = null;
        ArrayList visits = caze.getVisits();

        if((visits == null) || visits.isEmpty()) {
            return null;
        }

        for(int i=0; i<visits.size(); i++) {
            Visit currentVisit = (Visit)visits.get(i);

            if(currentVisit != null) {
                Date endDate = currentVisit.getDateOfServiceEnd();

                if(endDate != null) {
                    if((task2Visit == null) && DateUtil.isDateSameOtherDate(endDate, validDate)) {
                        task2Visit = currentVisit;
                    }
                }else if(endDate == null) {
                    Date createdDate = currentVisit.getCreatedDate();

                    if((createdDate != null) && (task3Visit == null) && DateUtil.isDateSameOtherDate(createdDate, validDate)) {
                        task3Visit = currentVisit;
                    }
                }

                // Both slots keep only their first hit, so once both are filled the rest of the
                // list cannot change the result.
                if((task2Visit != null) && (task3Visit != null)) break;
            }
        }

        if(task2Visit != null) {
            return task2Visit;
        }else if(task3Visit != null) {
            return task3Visit;
        }

        return null;
    }
}
