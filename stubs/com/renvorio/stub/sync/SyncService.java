// Stand-in for the sync server's Hessian service: every method the app calls, answered from data kept in memory.
package com.renvorio.stub.sync;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Stand-in for the sync server's Hessian service (the methods the app calls at its sync URL, see
 * SyncServer). Keeps everything in memory: users, sessions and named tables of objects (patients,
 * cases, visits, charges, documents, attachments, picklist.TYPE, favorites.TYPE, udfs, bundles,
 * code tables, measures, appointments, follow-ups, ...), seeded from sync-seed.json and changed by
 * the save calls. Every reply is built from what is stored. Values are strings as the app sends
 * them; stored date strings go back as dates under the keys the app reads as dates.
 */
public class SyncService {
    public static final Set<String> DATE_KEYS = new HashSet<String>(Arrays.asList(("DOB DateOfDeath LastDateOfService "
            + "LastDateSeen CreatedOn LastModified LocTransDate AdmitDate DialysisStartDate DialysisInitialDate LastCopdAsked "
            + "AccidentDate DateCareAssumed DateCareRelinquished DisabledFrom DisabledTo EstimatedDOB HospitalizationFrom "
            + "HospitalizationTo InitialTreatmentDate LastSeenDate LastWorkedDate LastXrayDate IllnessOnsetDate LmpOnsetDate "
            + "InjuryOnsetDate PriorIllnessDate ReturnToWork OrderDate OnsetIllnessDate OnsetInjuryDate OnsetLmpDate "
            + "AppointmentDate Created DateOfServiceBegin DateOfServiceEnd DialysisVisitDate ExpirationDate EffectiveDate").split(" ")));
    /** Methods called without a session (their only parameter is a map). */
    public static final Set<String> NO_SESSION = new HashSet<String>(Arrays.asList("getLoginSession2",
            "getExistingAccountRequest", "getNewAccountRequest", "sendPasswordReset", "saveNewPassword"));
    /** Key field per table; other tables use "Id". */
    public static final Map<String, String> KEYS = new HashMap<String, String>();
    /** Tables whose change makes checkForChanges name a method. */
    public static final Map<String, String> TABLE_METHODS = new HashMap<String, String>();

    static {
        String[] k = {"patients", "PatientID", "cases", "CaseID", "visits", "VisitID", "charges", "ChargeID",
                "documents", "PatientDocumentID", "attachments", "ObjectID", "followUps", "FollowUpKey",
                "configSettings", "configKey", "codes.CPT4", "Key", "codes.ICD9CM", "Key", "bundles", "bundleId",
                "udfs", "UdfId", "measures", "MeasureKey", "specialties", "SpecialtyKey", "serviceGroups", "ServiceGroupKey"};
        for (int i = 0; i < k.length; i += 2) {
            KEYS.put(k[i], k[i + 1]);
        }
        String[] m = {"udfs", "getUserDefinedFieldsSelective", "serviceGroups", "getServiceGroupsSelective",
                "bundles", "getStagedBundles", "dischargeCodes", "getDischargeCodes", "documentCodes", "getDocumentCodes",
                "followUpCodes", "getFollowUpCodes", "followUpCloneCodes", "getFollowUpCloneCodes"};
        for (int i = 0; i < m.length; i += 2) {
            TABLE_METHODS.put(m[i], m[i + 1]);
        }
    }

    public static class User {
        public String username;
        public String password;
        public HashMap login = new HashMap();
        public Set<String> staged = new LinkedHashSet<String>();
    }

    public static class Session {
        public User user;
        public String device;
        public long seenSeq;
        public boolean overWrite;
        public Set<String> deviceKeys = new HashSet<String>();
        public List<String> cursor = new ArrayList<String>();
    }

    public Map<String, User> users = new LinkedHashMap<String, User>();
    public Map<String, Session> sessions = new HashMap<String, Session>();
    public Map<String, Map<String, HashMap>> tables = new HashMap<String, Map<String, HashMap>>();
    public Map<String, Long> tableSeq = new HashMap<String, Long>();
    public Map<String, String> tableBy = new HashMap<String, String>();
    public Map<String, Long> syncStamps = new HashMap<String, Long>();
    public Map<String, byte[]> files = new HashMap<String, byte[]>();
    public long seq = 0;
    public long nextKey = 10000;

    public String chatServerUrl = "";
    public String imoHost = "127.0.0.1";
    public int imoPort = 0;

    /** seed: {"users":[{username, password, login:{...}, staged:[ids]}], "tables":{name:[objects]}} */
    public SyncService(Map seed) {
        for (Object o : list(seed.get("users"))) {
            Map u = (Map) o;
            User user = new User();
            user.username = str(u.get("username"));
            user.password = str(u.get("password"));
            user.login.putAll((Map) u.get("login"));
            for (Object id : list(u.get("staged"))) {
                user.staged.add(str(id));
            }
            users.put(user.username, user);
        }
        Map t = (Map) seed.get("tables");
        for (Object name : t.keySet()) {
            for (Object row : list(t.get(name))) {
                store((String) name, (HashMap) row, null);
            }
        }
    }

    // ---------------------------------------------------------------- dispatch

    public synchronized HashMap call(String method, List args) throws Exception {
        Vector a = (Vector) normalize(args);
        if (NO_SESSION.contains(method)) {
            return account(method, (Map) a.get(0));
        }
        Session s = sessions.get(str(a.get(0)));
        if (s == null) {
            HashMap r = ok();
            r.put("Session", "E_ACCESSDENIED");
            return r;
        }
        HashMap r = ok();
        Map p1 = a.size() > 1 && a.get(1) instanceof Map ? (Map) a.get(1) : new HashMap();
        String a1 = a.size() > 1 ? str(a.get(1)) : "";
        String a2 = a.size() > 2 ? str(a.get(2)) : "";
        if (method.equals("destroyLoginSession")) {
            sessions.remove(str(a.get(0)));
        } else if (method.equals("setSyncPreferences")) {
            s.overWrite = "true".equals(p1.get("overWrite"));
            for (Object o : list(p1.get("PatientAndChildrenKeys"))) {
                s.deviceKeys.add(str(((Map) o).get("PK")));
            }
        } else if (method.equals("getPrimaryKeyPool")) {
            Vector pools = new Vector();
            for (Object type : p1.keySet()) {
                if ("true".equals(p1.get(type))) {
                    pools.add(map("ObjectType", type, "PoolBegin", "" + nextKey, "PoolEnd", "" + (nextKey + 99)));
                    nextKey += 100;
                }
            }
            r.put("PrimaryKeyPool", pools);
        } else if (method.equals("checkForChanges")) {
            s.deviceKeys.clear();
            for (Object id : list(p1.get("DevicePatientKeys"))) {
                s.deviceKeys.add(str(id));
            }
            Long stamp = syncStamps.get(str(p1.get("remoteDeviceLastSyncTimeStamp")));
            if (stamp != null) {
                s.seenSeq = stamp;
            }
            Vector changes = new Vector();
            if (!pendingPatients(s).isEmpty()) {
                changes.add("getStagedPatientsAndVisitsCountSelective");
            }
            if (!s.user.staged.containsAll(s.deviceKeys)) {
                changes.add("getStagedPatientKeys");
            }
            for (String name : tableSeq.keySet()) {
                if (tableSeq.get(name) > s.seenSeq && !s.device.equals(tableBy.get(name))) {
                    String m = name.startsWith("picklist.") ? "getStagedPicklist." + name.substring(9)
                            : name.startsWith("favorites.") ? "getStagedFavorites." + name.substring(10) : TABLE_METHODS.get(name);
                    if (m != null) {
                        changes.add(m);
                    }
                }
            }
            r.put("MethodsWithChanges", changes);
        } else if (method.equals("getStagedPatientsAndVisitsCountSelective")) {
            s.cursor = pendingPatients(s);
            r.put("PatientCount", "" + s.cursor.size());
        } else if (method.startsWith("getStagedPatientsAndVisitsNextBatchSelective")) {
            Vector patients = new Vector();
            int n = Math.max(1, Integer.parseInt(a1));
            while (!s.cursor.isEmpty() && patients.size() < n) {
                String id = s.cursor.remove(0);
                s.deviceKeys.add(id);
                patients.add(patientOut(id));
            }
            r.put("Patients", patients);
        } else if (method.equals("getStagedPatientKeys")) {
            Vector keys = new Vector();
            for (String id : s.user.staged) {
                keys.add(map("PatientID", id));
            }
            r.put("PatientKeys", keys);
        } else if (method.equals("getStagedPicklist")) {
            r.put("Picklist", outs(table("picklist." + a1.replace(".TOP50", "")).values()));
            r.put("overWrite", "true");
        } else if (method.equals("getStagedFavorites")) {
            r.put("Favorites", outs(table("favorites." + a1).values()));
            r.put("overWrite", "true");
        } else if (TABLE_METHODS.containsValue(method)) {
            for (String name : TABLE_METHODS.keySet()) {
                if (TABLE_METHODS.get(name).equals(method)) {
                    String key = name.equals("udfs") ? "UserDefinedFields" : name.equals("serviceGroups") ? "ServiceGroups"
                            : name.equals("bundles") ? "bundles" : "Codes";
                    r.put(key, outs(table(name).values()));
                }
            }
            r.put("overWrite", "true");
        } else if (method.equals("getAvailableDatabaseSpecialtyKeys")) {
            r.put("DatabaseInfos", outs(table("specialties").values()));
        } else if (method.equals("setSyncSuccessful")) {
            String stamp = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date());
            syncStamps.put(stamp, seq);
            s.seenSeq = seq;
            s.overWrite = false;
            r.put("remoteDeviceLastSyncTimeStamp", stamp);
        } else if (method.equals("saveOrUpdatePatients")) {
            Vector ids = new Vector(), accounts = new Vector(), owners = new Vector(), colors = new Vector(), news = new Vector();
            for (Object o : list(a.get(1))) {
                HashMap p = (HashMap) o;
                boolean isNew = get("patients", str(p.get("PatientID"))) == null;
                String stage = str(p.remove("SyncStatus"));
                String id = store("patients", p, s.device);
                if (isNew || stage.equals("stage")) {
                    s.user.staged.add(id);
                }
                HashMap stored = get("patients", id);
                ids.add(id);
                accounts.add(str(stored.get("Account")));
                owners.add(str(stored.get("OwnerPhysician")));
                colors.add(str(stored.get("ColorFlag")));
                news.add(isNew ? "true" : "false");
            }
            r.put("PatientID", ids);
            r.put("PatientAccountID", accounts);
            r.put("PatientOwners", owners);
            r.put("PatientColors", colors);
            r.put("PatientNewStatus", news);
        } else if (method.equals("saveOrUpdateCases")) {
            r.put("CaseID", storeAll("cases", a.get(1), s));
        } else if (method.equals("saveOrUpdateVisits")) {
            r.put("VisitID", storeAll("visits", a.get(1), s));
        } else if (method.equals("saveOrUpdateCaseAndVisit")) {
            r.put("CaseID", storeAll("cases", vector(a.get(1)), s));
            r.put("VisitID", storeAll("visits", vector(a.get(2)), s));
        } else if (method.equals("saveOrUpdateCharges")) {
            r.put("ChargeID", storeAll("charges", a.get(1), s));
        } else if (method.equals("saveOrUpdatePatientDocuments")) {
            r.put("PatientDocumentID", storeAll("documents", a.get(1), s));
        } else if (method.equals("saveOrUpdatePatientsSyncState")) {
            Vector dropped = new Vector();
            for (Object id : list(a.get(1))) {
                if (a2.equals("true") && get("patients", str(id)) != null) {
                    s.user.staged.add(str(id));
                } else if (!a2.equals("true")) {
                    s.user.staged.remove(str(id));
                    s.deviceKeys.remove(str(id));
                    dropped.add(str(id));
                }
            }
            r.put("PatientID", dropped);
        } else if (method.equals("saveOrUpdatePatientsDelayedUnSyncState")) {
            for (Object id : list(a.get(1))) {
                store("delayedUnSync", map("Id", str(id), "PatientID", str(id), "Delayed", a2), s.device);
            }
        } else if (method.equals("saveOrUpdateDeletedVisit")) {
            Vector ids = new Vector();
            for (Object id : list(a.get(1))) {
                HashMap v = table("visits").remove(str(id));
                if (v != null) {
                    for (HashMap c : where("charges", "VisitID", str(id))) {
                        table("charges").remove(str(c.get("ChargeID")));
                    }
                    touchPatient(str(v.get("PatientID")), s.device);
                    ids.add(str(id));
                }
            }
            r.put("VisitID", ids);
        } else if (method.equals("saveOrUpdateSoftDeletedObjectsByKeys")) {
            String name = a2.equals("CHARGE") ? "charges" : "documents";
            Vector ids = new Vector();
            for (Object id : list(a.get(1))) {
                HashMap o = table(name).remove(str(id));
                if (o != null) {
                    touchPatient(str(o.get("PatientID")), s.device);
                }
                ids.add(str(id));
            }
            r.put("ObjectIds", ids);
        } else if (method.equals("getPatientsByKeys2") || method.equals("getPatientsByKeysAndStage2")
                || method.equals("getPatientsByKeysWithCriteria2")) {
            Vector patients = new Vector();
            for (Object id : list(a.get(1))) {
                if (get("patients", str(id)) != null) {
                    if (method.equals("getPatientsByKeysAndStage2")) {
                        s.user.staged.add(str(id));
                        s.deviceKeys.add(str(id));
                    }
                    patients.add(patientOut(str(id)));
                }
            }
            r.put("Patients", patients);
        } else if (method.equals("getPatientsByName") || method.equals("getDuplicatePatients2")) {
            boolean dup = method.equals("getDuplicatePatients2");
            // getDuplicatePatients2: [S, first, last, dob yyyy-MM-dd, middle, ssn, account], matched as the app's local search
            String last = dup ? a2 : a1, first = dup ? a1 : a2, dob = dup ? str(a.get(3)) : "", ssn = dup ? str(a.get(5)) : "", acct = dup ? str(a.get(6)) : "";
            Vector patients = new Vector();
            for (HashMap p : table("patients").values()) {
                String pl = str(p.get("LastName")).toLowerCase(), pf = str(p.get("FirstName")).toLowerCase();
                boolean match = pl.startsWith(last.toLowerCase()) && pf.startsWith(first.toLowerCase())
                        && (!dup || date(dob) != null && date(dob).equals(date(str(p.get("DOB")))))
                        || dup && (!ssn.isEmpty() && ssn.equals(p.get("SSN")) || !acct.isEmpty() && acct.equals(p.get("Account")));
                if (match && patients.size() < (dup ? 10 : Integer.parseInt(str(a.get(3))))) {
                    patients.add(patientOut(str(p.get("PatientID"))));
                }
            }
            r.put("Patients", patients);
        } else if (method.equals("getGenderForName")) {
            r.put("Gender", "U");
            for (HashMap p : table("patients").values()) {
                if (str(p.get("FirstName")).equalsIgnoreCase(a1) && !str(p.get("Gender")).isEmpty()) {
                    r.put("Gender", p.get("Gender"));
                }
            }
        } else if (method.equals("getEntityByName")) {
            Vector found = new Vector();
            for (HashMap e : table("picklist." + str(a.get(4))).values()) {
                String desc = str(e.get("Desc")).toLowerCase();
                if (desc.contains(a1.toLowerCase()) && desc.contains(a2.toLowerCase()) && found.size() < Integer.parseInt(str(a.get(3)))) {
                    found.add(out(e));
                }
            }
            r.put("Picklist", found);
        } else if (method.equals("getStagedPatientsAndVisitsForDate") || method.equals("getMipsPatients")
                || method.equals("getAppointmentCountsForDateRange")) {
            boolean mips = method.equals("getMipsPatients");
            Date from = date(str(p1.get(p1.containsKey("AppointmentDateStart") ? "AppointmentDateStart" : mips ? "QueryDate" : "AppointmentDate")));
            Date to = p1.containsKey("AppointmentDateStop") ? date(str(p1.get("AppointmentDateStop"))) : from;
            // getMipsPatients asks for its QueryDate's year up to that date (today, or December 31 of last year)
            from = mips && to != null ? date("01/01/" + new SimpleDateFormat("yyyy").format(to)) : from;
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            Vector patients = new Vector();
            for (String id : table("patients").keySet()) {
                boolean onDate = false;
                for (HashMap v : where("visits", "PatientID", id)) {
                    Date d = date(str(v.get("AppointmentDate")));
                    if (d != null && from != null && !d.before(from) && !d.after(to)) {
                        String day = new SimpleDateFormat("MM/dd/yyyy").format(d);
                        counts.put(day, counts.containsKey(day) ? counts.get(day) + 1 : 1);
                        onDate = true;
                    }
                }
                if (onDate && (!mips || !str(get("patients", id).get("MipsStatus")).isEmpty())) {
                    patients.add(patientOut(id));
                }
            }
            Vector countList = new Vector();
            for (String day : counts.keySet()) {
                countList.add(map("AppointmentDate", day, "PatientCount", "" + counts.get(day)));
            }
            r.put("AppointmentCounts", countList);
            if (!method.equals("getAppointmentCountsForDateRange")) {
                r.put("Patients", patients);
            }
        } else if (method.equals("getMyAppointments")) {
            Date from = date(str(p1.get("StartDate"))), to = date(str(p1.get("StopDate")));
            Vector found = new Vector();
            for (HashMap ap : table("appointments").values()) {
                Date d = date(str(ap.get("StartDate")));
                if (d != null && (from == null || !d.before(from)) && (to == null || d.before(new Date(to.getTime() + 86400000L)))) {
                    found.add(out(ap));
                }
            }
            r.put("Appointments", found);
        } else if (method.equals("saveOrUpdateAppointments")) {
            Vector rooms = new Vector();
            for (Object o : list(a.get(1))) {
                Map ap = (Map) o;
                HashMap patient = get("patients", str(ap.get("PatientID")));
                Date start = parse(str(ap.get("appointmentDate")) + " " + str(ap.get("appointmentTime")), "MM-dd-yyyy hh:mm a");
                start = start == null ? new Date() : start;
                int minutes = Integer.parseInt(str(ap.get("appointmentDuration")));
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String name = patient == null ? "" : str(patient.get("FirstName")) + " " + str(patient.get("LastName"));
                String room = "room-" + UUID.randomUUID().toString().substring(0, 8);
                store("appointments", map("Title", name, "SubTitle", str(ap.get("notes")), "Color", "#3F51B5", "StartDate", f.format(start),
                        "StopDate", f.format(new Date(start.getTime() + minutes * 60000L)), "PatientKey", str(ap.get("PatientID")),
                        "PatientName", name, "PatientDob", patient == null ? "" : str(patient.get("DOB")), "ProviderKey",
                        str(s.user.login.get("Id")), "ProviderName", str(s.user.login.get("Name")), "AllDayEvent", "false",
                        "Duration", "" + minutes, "DurationUnits", str(ap.get("durationUnits")), "Location", str(ap.get("location")),
                        "LocationKey", "", "VideoConferenceRoom", room, "Email", str(ap.get("email")), "Phone", str(ap.get("phone"))), s.device);
                rooms.add(map("VideoConferenceRoom", room));
            }
            r.put("VideoConferences", rooms);
        } else if (method.equals("getDialysisVisitsForPatientForCurrentMonth")) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DATE, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            if ("true".equals(p1.get("IncludePreviousMonth"))) {
                c.add(Calendar.MONTH, -1);
            }
            Vector visits = new Vector();
            for (HashMap v : where("visits", "PatientID", str(p1.get("PatientKey")))) {
                Date d = date(str(v.get("DialysisVisitDate")));
                if (d != null && !d.before(c.getTime())) {
                    visits.add(visitOut(v));
                }
            }
            r.put("Visits", visits);
        } else if (method.equals("savePatientHandoffs")) {
            Vector done = new Vector();
            for (Object id : list(a.get(1))) {
                if (get("patients", str(id)) != null) {
                    store("patients", map("PatientID", str(id), "OwnerPhysician", str(a.get(2)), "HandoffNote", str(a.get(3))), s.device);
                    done.add(str(id));
                }
            }
            r.put("SuccessPatientIds", done);
        } else if (method.equals("saveInitialDummyPatients")) {
            if (a1.equals("true")) {
                for (HashMap template : new ArrayList<HashMap>(table("dummyPatients").values())) {
                    HashMap p = (HashMap) normalize(template);
                    p.remove("Id");
                    p.put("PatientID", "" + nextKey++);
                    s.user.staged.add(store("patients", p, null));
                }
            }
            s.user.login.put("AskToInsertDummyData", "false");
        } else if (method.equals("saveOrUpdateConfigSetting")) {
            for (Object o : list(a.get(1))) {
                Map cs = (Map) o;
                store("configSettings", (HashMap) cs, s.device);
                for (String type : new String[]{"PATIENT_LIST_CONFIG", "PATIENT_LIST_SORT_CONFIG", "MOBILE_APP_PREFERENCES_CONFIG"}) {
                    if (type.equals(str(cs.get("configKey"))) && where("picklist." + type, "Desc", type).isEmpty()) {
                        store("picklist." + type, map("Desc", type), s.device);
                    }
                    for (HashMap e : where("picklist." + type, "Desc", str(cs.get("configKey")))) {
                        e.put("Desc2", str(cs.get("value")));
                        touch("picklist." + type, s.device);
                    }
                }
            }
        } else if (method.equals("saveLocationCoordinates")) {
            for (HashMap e : where("picklist.LOCATIONS", "Desc", str(p1.get("LocationName")))) {
                e.put("Latitude", str(p1.get("Latitude")));
                e.put("Longitude", str(p1.get("Longitude")));
                touch("picklist.LOCATIONS", s.device);
            }
        } else if (method.equals("saveOrUpdateFollowUpDischarge") || method.equals("saveOrUpdateFollowUpAppointment")) {
            storeAll(method.substring(12), a.get(1), s);
        } else if (method.equals("saveSendPatientByKeyToFollowUp")) {
            store("followUps", map("PatientID", str(p1.get("PatientKey")), "VerificationMessage", str(p1.get("FollowUpNotes")),
                    "Requestor", str(s.user.login.get("Name")), "RequestedDate", new SimpleDateFormat("MM/dd/yyyy").format(new Date())), s.device);
            r.put("PatientKey", str(p1.get("PatientKey")));
            r.put("FollowUpNotes", str(p1.get("FollowUpNotes")));
        } else if (method.equals("getFollowUpRequestsForPatient")) {
            r.put("FollowUps", outs(where("followUps", "PatientID", str(p1.get("PatientKey")))));
        } else if (method.equals("saveOrUpdateMipsTracking") || method.equals("saveTellAFriend")) {
            store(method, (HashMap) p1, s.device);
            HashMap patient = get("patients", str(p1.get("PatientID")));
            if (method.equals("saveOrUpdateMipsTracking") && patient != null) {
                trackMips(patient, str(p1.get("ProcedureDate")), str(p1.get("Location")), list(p1.get("MeasureInfo")), s.device);
            }
        } else if (method.equals("getCodesForSearchCriteria") || method.equals("getIMOCodesForSearchCriteria")) {
            boolean imo = method.startsWith("getIMO");
            String text = imo ? a2.split("\\^")[2].split("\\|ShowFields")[0] : str(a.get(3));
            Vector codes = new Vector();
            for (HashMap c : table("codes." + (a1.startsWith("CPT") ? "CPT4" : "ICD9CM")).values()) {
                boolean match = true;
                for (String word : text.toLowerCase().split("[+ ]")) {
                    match &= str(c.get("Desc")).toLowerCase().contains(word) || str(c.get("Num")).toLowerCase().startsWith(word);
                }
                if (match && codes.size() < 100) {
                    codes.add(imo ? imoItem(c, a1) : out(c));
                }
            }
            if (imo) {
                r.put("jsonResponse", new Gson().toJson(map("data", map("items", codes, "page", "1", "pagerequested", "1",
                        "size", "" + codes.size(), "totalsize", "" + codes.size()))));
            } else {
                r.put("Codes", codes);
            }
        } else if (method.equals("getDrilldownForSpecialtyForCriteria")) {
            String parent = str(p1.get("Id")).isEmpty() ? "0" : str(p1.get("Id"));
            Vector codes = new Vector();
            boolean any = false;
            for (HashMap c : where("drilldown", "SearchType", str(p1.get("SearchType")))) {
                any = true;
                if (parent.equals(str(c.get("ParentId")).isEmpty() ? "0" : str(c.get("ParentId")))) {
                    codes.add(out(c));
                }
            }
            if (!any) {
                r.put("noSpecialty", "noSpecialty");
            }
            r.put("Codes", codes);
            r.put("ParentId", parent);
            r.put("SearchType", str(p1.get("SearchType")));
        } else if (method.equals("saveOrUpdateCodes") || method.equals("saveOrUpdateRemovedCodes")) {
            for (Object o : list(a.get(1))) {
                HashMap c = (HashMap) o;
                if (method.equals("saveOrUpdateCodes")) {
                    if (c.get("CodeType") == null) {
                        c.put("CodeType", a2);
                    }
                    store("favorites." + a2, c, s.device);
                } else {
                    for (HashMap f : where("favorites." + a2, "Number", str(c.get("Number")))) {
                        table("favorites." + a2).values().remove(f);
                        touch("favorites." + a2, s.device);
                    }
                }
            }
        } else if (method.equals("getDatesOfServiceForPatient")) {
            Set<String> dates = new LinkedHashSet<String>();
            for (HashMap c : where("charges", "PatientID", a1)) {
                dates.add(str(c.get("ProcDate")));
            }
            r.put("PatientKey", a1);
            r.put("DatesOfService", new Vector(dates));
        } else if (method.equals("getChargesForPatientForDateOfService")) {
            Vector charges = new Vector();
            for (HashMap c : where("charges", "PatientID", a1)) {
                if (str(c.get("ProcDate")).equals(a2)) {
                    charges.add(summaryOut(c));
                }
            }
            r.put("PatientKey", a1);
            r.put("Charges", charges);
        } else if (method.equals("getChargesForObjectKey")) {
            Vector charges = new Vector();
            for (HashMap c : where("charges", "VisitID", str(p1.get("ObjectKey")))) {
                charges.add(summaryOut(c));
            }
            r.put("ObjectKey", str(p1.get("ObjectKey")));
            r.put("ObjectKey2", str(p1.get("ObjectKey2")));
            r.put("Charges", charges);
        } else if (method.equals("getMeasures") || method.equals("getMeasuresForPatient")) {
            Vector triggers = new Vector();
            for (Object o : list(a.get(1))) {
                Map group = (Map) o;
                Vector measures = new Vector();
                for (HashMap m : table("measures").values()) {
                    for (String cpt : str(m.get("TriggerCpt")).split(",")) {
                        if (list(group.get("CptCodes")).contains(cpt) && !measures.contains(out(m))) {
                            measures.add(out(m));
                        }
                    }
                }
                triggers.add(map("CptCodes", vector(group.get("CptCodes")), "IcdCodes", vector(group.get("IcdCodes")), "Measures", measures));
            }
            r.put("CodeMeasures", triggers);
        } else if (method.equals("getPatientMeasuresAndVisitsForDate")) {
            Vector measures = new Vector();
            for (Object number : list(p1.get("MeasuresData"))) {
                for (HashMap m : where("measures", "MeasureNumber", str(number))) {
                    measures.add(out(m));
                }
            }
            r.put("Measures", measures);
            Vector patients = new Vector();
            HashMap patient = get("patients", str(p1.get("PatientKey")));
            if (patient != null) {
                // the open measures the app tells of are kept: each measure and date the patient's MIPS status lacks is
                // tracked open, as saveOrUpdateMipsTracking tracks a measure not met
                List<Map> status = mipsStatus(patient);
                List asked = list(p1.get("MeasuresData")), dates = list(p1.get("DatesOfService"));
                for (int i = 0; i < asked.size(); i++) {
                    String measure = str(asked.get(i)), dos = str(dates.get(i));
                    if (status.stream().noneMatch(e -> measure.equals(e.get("measure")) && Objects.equals(date(dos), date(str(e.get("dateOfService")))))) {
                        trackMips(patient, dos, str(patient.get("Location")), vector(map("Measure", measure)), s.device);
                    }
                }
                patients.add(patientOut(str(p1.get("PatientKey"))));
            }
            r.put("Patients", patients);
        } else if (method.equals("deleteBinaryObject")) {
            HashMap att = table("attachments").remove(str(p1.get("ObjectID")));
            files.remove(str(p1.get("ObjectID")));
            if (att != null) {
                // the app names only a set's first page; the other pages of its image set go with it
                for (HashMap page : where("attachments", "EntityID", str(att.get("EntityID")))) {
                    if (!str(att.get("ImageSetTag")).isEmpty() && att.get("ImageSetTag").equals(page.get("ImageSetTag"))) {
                        files.remove(str(page.get("ObjectID")));
                        table("attachments").remove(str(page.get("ObjectID")));
                    }
                }
                touchPatient(str(att.get("EntityID")), s.device);
            }
            r.put("ObjectID", str(p1.get("ObjectID")));
        } else {
            throw new NoSuchMethodException("The service has no method named: " + method);
        }
        return r;
    }

    public HashMap account(String method, Map p) {
        HashMap r = ok();
        User user = findUser(str(p.get(method.equals("getExistingAccountRequest") ? "email" : "username")));
        if (method.equals("getLoginSession2")) {
            if (user == null || !user.password.equals(str(p.get("password")))) {
                r.put("Session", "E_ACCESSDENIED");
                return r;
            }
            Session s = new Session();
            s.user = user;
            s.device = str(p.get("remoteDeviceUniqueToken")).isEmpty() ? UUID.randomUUID().toString() : str(p.get("remoteDeviceUniqueToken"));
            Long stamp = syncStamps.get(str(p.get("remoteDeviceLastSyncTimeStamp")));
            s.seenSeq = stamp == null ? 0 : stamp;
            String token = UUID.randomUUID().toString();
            sessions.put(token, s);
            r.putAll(user.login);
            r.put("Session", token);
            r.put("remoteDeviceUniqueToken", s.device);
            r.put("md.chatter.box.server.url", chatServerUrl);
            r.put("imoServerHost", imoPort > 0 ? imoHost : "");
            r.put("cptImoServerHost", imoPort > 0 ? imoHost : "");
            r.put("imoServerPort", imoPort > 0 ? "" + imoPort : "");
            r.put("cptImoServerPort", imoPort > 0 ? "" + imoPort : "");
        } else if (method.equals("getExistingAccountRequest")) {
            r.put("AccountExists", user != null ? "true" : "false");
        } else if (method.equals("getNewAccountRequest")) {
            if (findUser(str(p.get("email"))) != null) {
                return error("An account already exists for " + p.get("email"));
            }
            User u = new User();
            u.username = str(p.get("email"));
            u.password = str(p.get("password"));
            u.login.putAll(users.values().iterator().next().login);
            String name = str(p.get("firstName")) + " " + str(p.get("lastName"));
            String id = "" + nextKey++;
            u.login.putAll(map("Name", name, "Id", id, "EntityKey", id, "OwnerPhysician", name, "UserEmailAddress", u.username,
                    "PracticeNameToShow", str(p.get("companyName")), "passwordPolicyFirstLogin", "false", "passwordPolicyExpired", "false"));
            users.put(u.username, u);
            store("accountRequests", (HashMap) p, null);
            for (Object o : list(p.get("locations"))) {
                Map loc = (Map) o;
                store("picklist.LOCATIONS", map("Desc", str(loc.get("locationName")), "POS", str(loc.get("locationPos")), "Facility", ""), null);
            }
        } else if (method.equals("sendPasswordReset")) {
            if (user == null) {
                return error("No account found for " + p.get("username"));
            }
            store("passwordResets", map("username", user.username, "RequestedDate", new Date().toString()), null);
        } else if (method.equals("saveNewPassword")) {
            if (user == null || !user.password.equals(str(p.get("password")))) {
                return error("The current password is not valid.");
            }
            user.password = str(p.get("newPassword"));
            user.login.put("passwordPolicyExpired", "false");
            user.login.put("passwordPolicyFirstLogin", "false");
            r.put("newPassword", user.password);
        }
        return r;
    }

    // ---------------------------------------------------------------- file paths

    public synchronized boolean checkUser(String username, String password) {
        User u = findUser(username);
        return u != null && u.password.equals(password);
    }

    /** Stores an uploaded patient attachment; returns its server key. */
    public synchronized String saveAttachment(Map<String, String> q, byte[] bytes) {
        HashMap att = map("EntityID", str(q.get("EntityID")), "ObjectType", str(q.get("ObjectType")), "Desc", str(q.get("Desc")),
                "Path", "attachment." + str(q.get("FileType")), "Transcribe", "false", "Tag", str(q.get("Tag")),
                "ImageSetTag", str(q.get("ImageSetTag")), "ImageSetIndex", str(q.get("ImageSetIndex")));
        String key = store("attachments", att, null);
        touchPatient(str(q.get("EntityID")), null);
        files.put(key, bytes);
        return key;
    }

    // ---------------------------------------------------------------- store

    public Map<String, HashMap> table(String name) {
        Map<String, HashMap> t = tables.get(name);
        if (t == null) {
            t = new LinkedHashMap<String, HashMap>();
            tables.put(name, t);
        }
        return t;
    }

    public HashMap get(String name, String key) {
        return table(name).get(key);
    }

    public List<HashMap> where(String name, String field, String value) {
        List<HashMap> found = new ArrayList<HashMap>();
        for (HashMap o : table(name).values()) {
            if (str(o.get(field)).equals(value)) {
                found.add(o);
            }
        }
        return found;
    }

    /** Merges obj into the stored object of the same key (a blank key gets a new one); returns the key. */
    public String store(String name, HashMap obj, String device) {
        String keyField = KEYS.containsKey(name) ? KEYS.get(name) : "Id";
        String key = str(obj.get(keyField));
        if (key.isEmpty()) {
            key = "" + nextKey++;
            obj.put(keyField, key);
        } else if (key.matches("\\d{1,12}")) {
            nextKey = Math.max(nextKey, (Long.parseLong(key) / 100 + 1) * 100);
        }
        HashMap stored = table(name).get(key);
        if (stored == null) {
            stored = new HashMap();
            stored.put("_created", new SimpleDateFormat("MM/dd/yyyy HH:mm").format(new Date()));
            table(name).put(key, stored);
        }
        stored.putAll((HashMap) normalize(obj));
        touch(name, device);
        if (name.equals("patients")) {
            stored.put("_seq", seq);
            stored.put("_by", device == null ? "" : device);
        } else {
            touchPatient(str(stored.get("PatientID")), device);
        }
        return key;
    }

    public Vector storeAll(String name, Object rows, Session s) {
        Vector keys = new Vector();
        for (Object o : list(rows)) {
            keys.add(store(name, (HashMap) o, s.device));
        }
        return keys;
    }

    public void touch(String name, String device) {
        seq++;
        tableSeq.put(name, seq);
        tableBy.put(name, device == null ? "" : device);
    }

    public void touchPatient(String id, String device) {
        HashMap p = get("patients", id);
        if (p != null) {
            p.put("_seq", ++seq);
            p.put("_by", device == null ? "" : device);
        }
    }

    /** Staged patients the session's device lacks or that another device changed since it last synced. */
    public List<String> pendingPatients(Session s) {
        List<String> ids = new ArrayList<String>();
        for (String id : s.user.staged) {
            HashMap p = get("patients", id);
            if (p != null && (s.overWrite || !s.deviceKeys.contains(id)
                    || ((Long) p.get("_seq") > s.seenSeq && !s.device.equals(p.get("_by"))))) {
                ids.add(id);
            }
        }
        return ids;
    }

    public User findUser(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(name) || str(u.login.get("UserEmailAddress")).equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- replies

    public HashMap patientOut(String id) {
        HashMap p = out(get("patients", id));
        Vector cases = new Vector(), summary = new Vector();
        for (HashMap c : where("cases", "PatientID", id)) {
            HashMap co = out(c);
            Vector visits = new Vector();
            for (HashMap v : where("visits", "CaseID", str(c.get("CaseID")))) {
                visits.add(visitOut(v));
            }
            co.put("Visits", visits);
            cases.add(co);
        }
        Vector keep = new Vector();
        for (HashMap ch : where("charges", "PatientID", id)) {
            if ("True".equalsIgnoreCase(str(ch.get("SubmitOnSync")))) {
                summary.add(summaryOut(ch));
                keep.add(str(ch.get("ChargeID")));
            }
        }
        p.put("Cases", cases);
        p.put("ChargeSummary", summary);
        // the history charges the device keeps; a merge drops local history charges not named here
        p.put("KeepChargeSummaryKeys", keep);
        p.put("hasCharges", summary.isEmpty() ? "false" : "true");
        p.put("PatientDocuments", outs(where("documents", "PatientID", id)));
        p.put("attachments", outs(where("attachments", "EntityID", id)));
        return p;
    }

    public HashMap visitOut(HashMap v) {
        HashMap vo = out(v);
        vo.put("Created", date(str(v.get("_created"))));
        if (!vo.containsKey("DateOfServiceBegin")) {
            vo.put("DateOfServiceBegin", vo.get("AppointmentDate"));
        }
        Vector drafts = new Vector();
        for (HashMap ch : where("charges", "VisitID", str(v.get("VisitID")))) {
            if (!"True".equalsIgnoreCase(str(ch.get("SubmitOnSync")))) {
                HashMap d = out(ch);
                d.put("ChargeStatus", "DRAFT");
                d.put("ModDesc2", str(ch.get("Mod2Desc")));
                d.put("ModDesc3", str(ch.get("Mod3Desc")));
                drafts.add(d);
            }
        }
        vo.put("DraftCharges", drafts);
        return vo;
    }

    /** A stored (outgoing-form) charge in the summary form the app reads. */
    public HashMap summaryOut(HashMap c) {
        HashMap s = map("charge_id", str(c.get("ChargeID")), "visit_id", str(c.get("VisitID")), "units", str(c.get("Units")),
                "cpt_desc1", str(c.get("CPT")), "cpt_desc2", str(c.get("CPTDesc")), "mod_desc1", str(c.get("Modifier")),
                "mod_desc2", str(c.get("ModDesc")), "mod2_desc1", str(c.get("Modifier2")), "mod2_desc2", str(c.get("Mod2Desc")),
                "mod3_desc1", str(c.get("Modifier3")), "mod3_desc2", str(c.get("Mod3Desc")), "procdate", str(c.get("ProcDate")),
                "location", str(c.get("Location")), "pos", str(c.get("POS")), "notes", str(c.get("Notes")),
                "chargingPhysician", str(c.get("ChargingPhysician")));
        for (int i = 1; i <= 12; i++) {
            s.put("icd" + i + "_desc1", str(c.get("ICD9_" + i)));
            s.put("icd" + i + "_desc2", str(c.get("ICD9Desc_" + i)));
        }
        return s;
    }

    public HashMap imoItem(HashMap c, String type) {
        if (type.startsWith("CPT")) {
            return map("title", str(c.get("Desc")), "CPT_CODE", str(c.get("Num")), "CPT_DESC_SHORT", str(c.get("Desc")),
                    "CPT_DESC_MEDIUM", str(c.get("Desc")), "CPT_DESC_LONG", str(c.get("Desc")));
        }
        return map("title", str(c.get("Desc")), "ICD10CM_CODE", str(c.get("Num")), "ICD10CM_TITLE", str(c.get("Desc")));
    }

    /** A copy for the wire: maps as HashMap, lists as Vector, no "_" keys, date strings as Date. */
    public static HashMap out(Map in) {
        HashMap o = new HashMap();
        for (Object k : in.keySet()) {
            Object v = in.get(k);
            if (((String) k).startsWith("_")) {
                continue;
            }
            if (DATE_KEYS.contains(k) && v instanceof String) {
                v = date((String) v);
            }
            if (v != null) {
                o.put(k, v instanceof Map ? out((Map) v) : v instanceof List ? outs((List) v) : v);
            }
        }
        return o;
    }

    public static Vector outs(java.util.Collection in) {
        Vector o = new Vector();
        for (Object v : in) {
            o.add(v instanceof Map ? out((Map) v) : v);
        }
        return o;
    }

    // ---------------------------------------------------------------- values

    public static HashMap ok() {
        return map("ResultStatus", "S_OK");
    }

    public static HashMap error(String message) {
        return map("ResultStatus", "E_EXCEPTION", "E_EXCEPTION", message);
    }

    public static HashMap map(Object... kv) {
        HashMap m = new HashMap();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    public static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    public static List list(Object o) {
        return o instanceof List ? (List) o : new ArrayList();
    }

    public static Vector vector(Object o) {
        if (o instanceof List) {
            return new Vector((List) o);
        }
        Vector v = new Vector();
        v.add(o);
        return v;
    }

    /** Maps become HashMap, lists Vector, numbers their decimal string (seed and wire values). */
    public static Object normalize(Object o) {
        if (o instanceof Map) {
            HashMap m = new HashMap();
            for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                m.put(str(e.getKey()), normalize(e.getValue()));
            }
            return m;
        }
        if (o instanceof List) {
            Vector v = new Vector();
            for (Object e : (List) o) {
                v.add(normalize(e));
            }
            return v;
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return "" + ((Double) o).longValue();
        }
        return o instanceof Number || o instanceof Boolean ? o.toString() : o;
    }

    /** The patient's MIPS status, as the app reads it: a list of {patientKey, measure, dateOfService, locationName, completed}. */
    public static List<Map> mipsStatus(HashMap patient) {
        return new Gson().fromJson(str(patient.get("MipsStatus")).isEmpty() ? "[]" : str(patient.get("MipsStatus")), List.class);
    }

    /** Tracks the measures on that day in the patient's MIPS status: a measure not met stays open, one not eligible is closed. */
    public void trackMips(HashMap patient, String procedureDate, String location, List measureInfo, String device) {
        List<Map> status = mipsStatus(patient);
        Date day = date(procedureDate);
        String dos = day == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(day);
        for (Object o : measureInfo) {
            Map m = (Map) o;
            status.removeIf(e -> str(m.get("Measure")).equals(e.get("measure")) && dos.equals(e.get("dateOfService")));
            status.add(map("patientKey", Long.valueOf(str(patient.get("PatientID"))), "measure", str(m.get("Measure")), "dateOfService", dos,
                    "locationName", location, "completed", "true".equals(m.get("NotEligible"))));
        }
        store("patients", map("PatientID", str(patient.get("PatientID")), "MipsStatus", new Gson().toJson(status)), device);
    }

    public static Date date(String s) {
        for (String f : new String[]{"MM/dd/yyyy HH:mm", "yyyy-MM-dd HH:mm", "MM/dd/yyyy", "MM-dd-yyyy", "yyyy-MM-dd"}) {
            Date d = parse(s, f);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    public static Date parse(String s, String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setLenient(false);
        try {
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s, pos);
            return d != null && pos.getIndex() == s.length() ? d : null;
        } catch (Exception e) {
            return null;
        }
    }
}
