/*
 * Converts between numbered form fields and the model objects behind them: patients, cases,
 * visits, charges, discharge and visit rows held in LocationDateVO, dialysis visits, preferences,
 * users and follow-up records. Each record type has a getFieldValue that turns a field id into
 * display text and a setFieldValue that parses text back into the model. Dates go through
 * DateUtil, flags through StringUtil, and place-of-service codes are swapped with their
 * descriptions. A getter and setter pair must agree id for id. Ids past a type's fixed range are
 * shifted down and passed to UdfUtil as user-defined field indexes. Every method is static and
 * acts only on the objects passed in; the fields are constant captions.
 */
package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.LocationDateVO;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.ui.screen.FollowUpAppointmentScreen;
import com.renvorio.mdcoder.ui.screen.FollowUpDischargeScreen;
import com.renvorio.mdcoder.ui.screen.PreferencesVO;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.FollowUpAppointment;
import com.zentedor.mdcoder.dao.model.FollowUpDischarge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Visit;

import java.util.ArrayList;
import java.util.Vector;

public class ActivityDataUtil {

    /**
     * Captions returned by getFieldValue(User, int) for ids 9, 10 and 11. setFieldValue(User, ...)
     * has no case for those ids, so these rows always show a fixed caption and never hold an
     * editable value.
     */
    public static final String REMOVE = "Remove";
    public static final String ARCHIVE = "Archive";
    public static final String RESET = "Reset";

    /**
     * Maps patient field ids 0 to 56 to Patient properties, and ids of 57 or more to user-defined
     * fields in udf. The numbering must match setFieldValue(Patient, ...), which writes each id to
     * the same property. For example, id 5 reads the stored POS code and shows its description;
     * setting id 5 to that description stores the code and the description back. Any change to an
     * id here needs the same change in the setter, or edits will land on a different property than
     * the one displayed.
     */
    public static String getFieldValue(Patient patient, int id, Vector udf) {
        String res = "";
        switch (id) {
            case 0:
                res = patient.getLastName();
                break;
            case 1:
                res = patient.getFirstName();
                break;
            case 2:
                res = patient.getMiddleName();
                break;
            case 3:
                res = getPatientDob(patient);
                break;
            case 4:
                // Ids 4, 6, 8, 12, 15, 49, 50 and 52 pass through cleanupValue, so an empty
                // location or provider shows as the "Not assigned" placeholder. The setters for
                // these ids store the text they receive, so the placeholder exists only on
                // display.
                res = cleanupValue(patient.getServiceLocation());
                break;
            case 5:
                // POS ids 5, 7, 9 and 16 hold a code on the patient and are shown through
                // getPosDesc. A code that PosUtil does not know appears as the
                // other-place-of-service description.
                res = getPosDesc(patient.getPos());
                break;
            case 6:
                res = cleanupValue(patient.getGuestLocation());
                break;
            case 7:
                res = getPosDesc(patient.getGuestPos());
                break;
            case 8:
                res = cleanupValue(patient.getHospitalLocation());
                break;
            case 9:
                res = getPosDesc(patient.getHospitalPos());
                break;
            case 10:
                res = getPatientAdmitDate(patient);
                break;
            case 11:
                res = patient.getServiceRoom();
                break;
            case 12:
                res = cleanupValue(patient.getReferring());
                break;
            case 13:
                res = patient.getLocationTransferReason();
                break;
            case 14:
                res = getPatientLocationTransferDate(patient);
                break;
            case 15:
                res = cleanupValue(patient.getDialysisLocation());
                break;
            case 16:
                res = getPosDesc(patient.getDialysisPos());
                break;
            case 17:
                res = patient.getDialysisStartReason();
                break;
            case 18:
                res = getPatientDialysisStartDate(patient);
                break;
            case 19:
                res = getPatientFirstDialysisDate(patient);
                break;
            case 20:
                res = patient.getAge();
                break;
            case 21:
                // Gender is stored as a one-letter code and expanded here into the full entry from
                // the gender picklist. Id 21 in the setter reduces the text back to its first
                // letter through getGenderCode.
                res = getGenderDesc(patient.getGender());
                break;
            case 22:
                res = patient.getAccount();
                break;
            case 23:
                res = patient.getMrn();
                break;
            case 24:
                // SSN and phone values are normalised by StringUtil on read as well as on write,
                // so a value stored by another path is still shown in the normalised form.
                res = getPatientSsn(patient);
                break;
            case 25:
                // An empty marital status is shown as the picklist's unknown value, but no such
                // default is written back unless the caller saves the displayed text.
                res = getPatientMaritalStatus(patient);
                break;
            case 26:
                // Ids 26 to 29 call getAddress() and ids 39 to 42 call getEmployerAddress() with
                // no null guard. The patient must therefore carry both address objects before
                // these ids are read or written.
                res = patient.getAddress().getAddress1();
                break;
            case 27:
                res = patient.getAddress().getCity();
                break;
            case 28:
                res = patient.getAddress().getState();
                break;
            case 29:
                res = patient.getAddress().getZip();
                break;
            case 30:
                res = getPatientPhone(patient);
                break;

            case 31:
                res = patient.getSuffix();
                break;
            case 32:
                res = getPatientPrefix(patient);
                break;
            case 33:
                // Flag ids 33, 35, 36 and 37 become text through StringUtil.convertToString, and
                // the matching setters turn the text back with StringUtil.convertToBoolean. Both
                // directions must use the same spellings for true and false.
                res = StringUtil.convertToString(patient.isDeceased());
                break;
            case 34:
                res = getPatientDateOfDeath(patient);
                break;
            case 35:
                res = StringUtil.convertToString(patient.isFullTimeStudent());
                break;
            case 36:
                res = StringUtil.convertToString(patient.isPartTimeStudent());
                break;
            case 37:
                res = StringUtil.convertToString(patient.isEmployed());
                break;
            case 38:
                res = patient.getEmployer();
                break;
            case 39:
                res = patient.getEmployerAddress().getAddress1();
                break;
            case 40:
                res = patient.getEmployerAddress().getCity();
                break;
            case 41:
                res = patient.getEmployerAddress().getState();
                break;
            case 42:
                res = patient.getEmployerAddress().getZip();
                break;
            case 43:
                res = getPatientPhone2(patient);
                break;
            case 44:
                res = getPatientPhone3(patient);
                break;
            case 45:
                res = patient.getEmergencyContact();
                break;
            case 46:
                res = getPatientEmergencyPhone(patient);
                break;
            case 47:
                res = getEmergencyRelationship(patient);
                break;
            case 48:
                res = patient.getOwnerPhysician();
                break;
            case 49:
                res = cleanupValue(patient.getConsultingProviders());
                break;
            case 50:
                res = cleanupValue(patient.getPcp());
                break;
            case 51:
                res = patient.getNotes();
                break;
            case 52:
                res = cleanupValue(patient.getXcover());
                break;
            case 53:
                res = getPatientLastSeenDate(patient);
                break;
            case 54:
                res = getPatientLastServiceDate(patient);
                break;
            case 55:
                res = patient.getServiceGroups();
                break;
            case 56:
                res = patient.getEmail();
                break;

            // Negative ids fall through to here and yield an empty string. For id 57 and up, the
            // user-defined index is id minus 57, so id 60 reads the field at index 3. The last
            // argument is true when the patient id is zero or negative.
            default:
                // Indexes past the fixed fields address user-defined fields
                if (id < 57)
                    res = "";
                else
                    res = UdfUtil.getUdfFieldValue(udf, id - 57, patient.getPatientId() <= 0);
        }
        return res;
    }

    /**
     * Reads one of eight discharge row fields, ids 0 to 7, as text. Any other id returns null, not
     * an empty string as the patient getter does. Id 4 shows the location with the cleanupValue
     * placeholder when it is empty, and id 5 shows the description of the stored POS code.
     */
    public static Object getFieldValueDischarge(LocationDateVO discharge, int id) {
        String res = "";
        switch (id) {
            case 0:
                res = getDischargeDos(discharge);
                break;
            case 1:
                res = getDischargeDosTo(discharge);
                break;
            case 2:
                res = getDischargeObj(discharge);
                break;
            case 3:
                res = getCaseType(discharge);
                break;
            case 4:
                res = getDischargeLocation(discharge);
                break;
            case 5:
                res = getDischargePosDesc(discharge);
                break;
            case 6:
                res = getDischargeRoom(discharge);
                break;
            case 7:
                res = getDischargeNote(discharge);
                break;
            default:
                res = null;
                break;
        }
        return res;
    }

    private static String getDischargeNote(LocationDateVO vo) {
        return vo.getNote();
    }

    private static String getDischargeRoom(LocationDateVO discharge) {
        return discharge.getRoom();
    }

    /**
     * Converts the stored POS code into its description. setFieldValueDischarge id 5 does the
     * reverse through getPosCode, so a description PosUtil cannot match is stored as the
     * other-place-of-service code and then reads back as that code's description.
     */
    private static String getDischargePosDesc(LocationDateVO discharge) {
        return getPosDesc(discharge.getPos());
    }

    private static String getDischargeLocation(LocationDateVO discharge) {
        return cleanupValue(discharge.getLocation());
    }

    private static String getCaseType(LocationDateVO discharge) {
        return discharge.getCaseType();
    }

    private static String getDischargeObj(LocationDateVO vo) {
        return vo.getDischargeCode();
    }

    private static String getDischargeDosTo(LocationDateVO vo) {
        return DateUtil.convertToString(vo.getProcedureDateTo());
    }

    private static String getDischargeDos(LocationDateVO vo) {
        return DateUtil.convertToString(vo.getProcedureDate());
    }


    /**
     * Dialysis visit rows use three ids, listed here in reverse order: 0 is the rendering
     * provider, 1 the visit type and 2 the visit date as DateUtil text. Any other id yields an
     * empty string. setDialysisFieldValue uses the same numbering.
     */
    public static String getDialysisFieldValue(Visit visit, int id) {
        String res = "";
        switch (id) {
            case 2:
                res = getDialysisVisitDos(visit);
                break;
            case 1:
                res = getDialysisVisitType(visit);
                break;
            case 0:
                res = getDialysisVisitRenderingProvider(visit);
                break;

            default:
                res = "";
        }
        return res;
    }

    private static String getDialysisVisitRenderingProvider(Visit visit) {

        return visit.getRenderingProvider();
    }

    private static String getDialysisVisitType(Visit visit) {
        return visit.getDialysisVisitType();
    }

    private static String getDialysisVisitDos(Visit visit) {
        return DateUtil.convertToString(visit.getDialysisVisitDate());
    }

    /**
     * Writes a dialysis visit field using the ids of getDialysisFieldValue. Id 2 parses its text
     * with DateUtil.convertToDate, so the string must be in the form DateUtil produces. Ids
     * outside 0 to 2 change nothing.
     */
    public static void setDialysisFieldValue(Visit visit, int id, String value) {
        switch (id) {
            case 2:
                setDialysisVisitDos(visit, value);
                break;
            case 1:
                setDialysisVisitType(visit, value);
                break;
            case 0:
                setDialysisVisitRenderingProvider(visit, value);
                break;
        }
    }

    private static void setDialysisVisitRenderingProvider(Visit visit, String value) {
        visit.setRenderingProvider(value);
    }

    private static void setDialysisVisitType(Visit visit, String value) {
        visit.setDialysisVisitType(value);
    }

    private static void setDialysisVisitDos(Visit visit, String value) {
        visit.setDialysisVisitDate(DateUtil.convertToDate(value));
    }

    /**
     * Writes one patient field using the id numbering of getFieldValue(Patient, ...). The case
     * labels are not in numeric order: 56 (email) sits after 25. Each id still reaches exactly one
     * property. POS ids 5, 7, 9 and 16 take a description and store both the looked-up code and
     * PicklistUtil's description for the same text. Phone, emergency phone and SSN values are
     * normalised by StringUtil before they are stored.
     */
    public static void setFieldValue(Patient patient, int id, String value, Vector udf) {
        switch (id) {
            case 0:
                patient.setLastName(value);
                break;
            case 1:
                patient.setFirstName(value);
                break;
            case 2:
                patient.setMiddleName(value);
                break;
            case 3:
                setPatientDob(patient, value);
                break;
            case 4:
                // Id 4 writes the service location and id 11 the service room, the same properties
                // read at ids 4 and 11. Location text is stored as given, without the placeholder
                // that cleanupValue adds on read.
                setPatientLocation(patient, value);
                break;
            case 5:
                setPatientPos(patient, value);
                break;
            case 6:
                setPatientGuestLocation(patient, value);
                break;
            case 7:
                setPatientGuestPos(patient, value);
                break;
            case 8:
                setPatientHospitalLocation(patient, value);
                break;
            case 9:
                setPatientHospitalPos(patient, value);
                break;
            case 10:
                setPatientAdmissionDate(patient, value);
                break;
            case 11:
                setPatientRoom(patient, value);
                break;
            case 12:
                setPatientReferring(patient, value);
                break;
            case 13:
                setPatientServiceTransferReason(patient, value);
                break;
            case 14:
                setPatientServiceTransferDate(patient, value);
                break;
            case 15:
                setPatientDialysisLocation(patient, value);
                break;
            case 16:
                setPatientDialysisPos(patient, value);
                break;
            case 17:
                setPatientDialysisTreamentReason(patient, value);
                break;
            case 18:
                setPatientDialysisStartDate(patient, value);
                break;
            case 19:
                setPatientFirstDialysisDate(patient, value);
                break;
            case 20:
                setPatientAge(patient, value);
                break;
            case 21:
                // Only the first letter of the gender text is kept, upper-cased, so "male" is
                // stored as "M". Empty text is stored as "U".
                setPatientGender(patient, value);
                break;
            case 22:
                setPatientAccount(patient, value);
                break;
            case 23:
                setPatientMrn(patient, value);
                break;
            case 24:
                setPatientSsn(patient, value);
                break;

            case 25:
                setPatientMaritalStatus(patient, value);
                break;

            case 56:
                setPatientEmail(patient, value);
                break;

            case 26:
                // Ids 26 to 29 write into the object returned by getAddress(), not a new address.
                // The patient's existing address is changed in place.
                setPatientAddress(patient, value);
                break;
            case 27:
                setPatientCity(patient, value);
                break;
            case 28:
                setPatientState(patient, value);
                break;
            case 29:
                setPatientZip(patient, value);
                break;
            case 30:
                setPatientPhone(patient, value);
                break;

            case 31:
                setPatientSuffix(patient, value);
                break;
            case 32:
                setPatientPrefix(patient, value);
                break;
            case 33:
                setPatientIsDeceased(patient, value);
                break;
            case 34:
                setPatientDateOfDeath(patient, value);
                break;
            case 35:
                setPatientIsFullTimeStudent(patient, value);
                break;
            case 36:
                setPatientIsPartTimeStudent(patient, value);
                break;
            case 37:
                setPatientIsEmployed(patient, value);
                break;
            case 38:
                setPatientEmployer(patient, value);
                break;
            case 39:
                setPatientEmployerAddress(patient, value);
                break;
            case 40:
                setPatientEmployerCity(patient, value);
                break;
            case 41:
                setPatientEmployerState(patient, value);
                break;
            case 42:
                setPatientEmployerZip(patient, value);
                break;
            case 43:
                setPatientPhone2(patient, value);
                break;
            case 44:
                setPatientPhone3(patient, value);
                break;
            case 45:
                setPatientEmergencyContact(patient, value);
                break;
            case 46:
                setPatientEmergencyPhone(patient, value);
                break;
            case 47:
                setPatientEmergencyRelationship(patient, value);
                break;
            case 48:
                setPatientDoctor(patient, value);
                break;
            case 49:
                setPatientConsultingProviders(patient, value);
                break;
            case 50:
                setPatientPcp(patient, value);
                break;
            case 51:
                setPatientNotes(patient, value);
                break;
            case 52:
                setPatientXcover(patient, value);
                break;
            case 53:
                setPatientLastSeenDate(patient, value);
                break;
            case 54:
                setPatientLastServiceDate(patient, value);
                break;
            case 55:
                setPatientServiceGroups(patient, value);
                break;

            // Ids of 57 or more go to UdfUtil at index id minus 57, so id 58 writes the field at
            // index 1. Every id from 0 to 56 has its own case, so only negative ids reach here and
            // change nothing.
            default:
                if (id >= 57) {
                    UdfUtil.setUdfFieldValue(udf, id - 57, value);
                    break;
                }

        }
    }

    /**
     * Writes a discharge row field using the ids of getFieldValueDischarge. selectedObject is cast
     * to String for every id, so any other type throws ClassCastException. Ids 0 and 1 are parsed
     * into dates, and ids outside 0 to 7 leave the row untouched.
     */
    public static void setFieldValueDischarge(LocationDateVO discharge, int id, Object selectedObject) {
        switch (id) {
            case 0:
                discharge.setProcedureDate(DateUtil.convertToDate((String) selectedObject));
                break;
            case 1:
                discharge.setProcedureDateTo(DateUtil.convertToDate((String) selectedObject));
                break;
            case 2:
                discharge.setDischargeCode((String) selectedObject);
                break;
            case 3:
                discharge.setCaseType((String) selectedObject);
                break;
            case 4:
                discharge.setLocation((String) selectedObject);
                break;
            case 5:
                // The row keeps only the POS code. getPosCode turns the chosen description into a
                // code and falls back to the other-place-of-service code when the description is
                // unknown.
                discharge.setPos(getPosCode((String) selectedObject));
                break;
            case 6:
                discharge.setRoom((String) selectedObject);
                break;
            case 7:
                discharge.setNote((String) selectedObject);
                break;
        }
    }

    /**
     * Serves the case form. Ids 0 to 30 read the Case, ids 31 to 36 read the current Visit, and
     * ids from 37 read user-defined fields at index id minus 37. The UDF flag is true when the
     * case id is zero or negative. The visit may be null: the visit helpers then return empty
     * text, and the rendering provider instead passes through cleanupValue.
     */
    public static String getFieldValue(Case caseRecord, Visit visit, int id, Vector udf) {
        String res = "";
        switch (id) {
            case 0:
                res = getCaseType(caseRecord);
                break;
            case 1:
                res = getCaseDesc(caseRecord);
                break;
            case 2:
                // Date ids 2, 4 to 15, 17 and 22 to 24 are formatted with
                // DateUtil.convertToString. Flag ids 16, 18 to 21 and 25 are formatted with
                // StringUtil.convertToString. The setter parses the same ids back with the
                // matching converters.
                res = getAccidentDate(caseRecord);
                break;
            case 3:
                res = getAccidentState(caseRecord);
                break;
            case 4:
                res = getDisabilityFrom(caseRecord);
                break;
            case 5:
                res = getDisabilityTo(caseRecord);
                break;
            case 6:
                res = getFirstDxDate(caseRecord);
                break;

            case 7:
                res = getLastSeenDate(caseRecord);
                break;
            case 8:
                res = getLastWorkedDate(caseRecord);
                break;
            case 9:
                res = getLastXrayDate(caseRecord);
                break;
            case 10:
                res = getLmpDate(caseRecord);
                break;
            case 11:
                res = getAccidentDate2(caseRecord);
                break;
            case 12:
                res = getIllnessDate(caseRecord);
                break;
            case 13:
                res = getPriorIllnessDate(caseRecord);
                break;
            case 14:
                res = getHospitalizationFrom(caseRecord);
                break;
            case 15:
                res = getHospitalizationTo(caseRecord);
                break;
            case 16:
                res = getSpecialProgram(caseRecord);
                break;
            case 17:
                res = getReturnToWork(caseRecord);
                break;
            case 18:
                res = getAccidentOther(caseRecord);
                break;
            case 19:
                res = getAccidentAuto(caseRecord);
                break;
            case 20:
                res = getNotPhyEmployment(caseRecord);
                break;
            case 21:
                res = getPregnant(caseRecord);
                break;

            case 22:
                res = getCareAssumedFrom(caseRecord);
                break;
            case 23:
                res = getCareAssumedTo(caseRecord);
                break;
            case 24:
                res = getEstimatedDob(caseRecord);
                break;
            case 25:
                res = getCrimeVictim(caseRecord);
                break;
            case 26:
                res = getCaseReferringProvider(caseRecord);
                break;
            case 27:
                res = getCaseRoom(caseRecord);
                break;
            case 28:
                res = getCaseDefaultLocation(caseRecord);
                break;
            case 29:
                res = getCasePos(caseRecord);
                break;
            case 30:
                res = getCaseSupervisingProvider(caseRecord);
                break;
            case 31:
                // From this id onward the values come from the visit argument, not the case.
                // Switching the visit while the case stays the same changes only ids 31 to 36.
                res = getCaseVisitAssistingPhysician(visit);
                break;
            case 32:
                res = getCaseVisitComplaint(visit);
                break;
            case 33:
                res = getCaseVisitNotes(visit);
                break;
            case 34:
                res = getCaseVisitOrderDate(visit);
                break;
            case 35:
                res = getCaseVisitRenderingProvider(visit);
                break;
            case 36:
                res = getCaseVisitAssignment(visit);
                break;

            default:
                if (id < 37)
                    res = "";
                else
                    res = UdfUtil.getUdfFieldValue(udf, id - 37, caseRecord.getCaseId() <= 0);
        }
        return res;
    }

    /**
     * Each case-form visit helper checks for a null visit first and returns empty text in that
     * case. Here the assignment-of-benefits flag is otherwise returned as text.
     */
    private static String getCaseVisitAssignment(Visit visit) {
        return visit != null ? StringUtil.convertToString(visit.isAssignmentOfBenefits()) : "";
    }

    /**
     * Unlike its sibling helpers, this one wraps the result in cleanupValue, so a blank rendering
     * provider shows as the "Not assigned" placeholder.
     */
    private static String getCaseVisitRenderingProvider(Visit visit) {

        return cleanupValue(visit != null ? visit.getRenderingProvider() : "");
    }

    private static String getCaseVisitOrderDate(Visit visit) {

        return visit != null ? DateUtil.convertToString(visit.getOrderDate()) : "";
    }

    private static String getCaseVisitNotes(Visit visit) {
        return visit != null ? visit.getNotes() : "";
    }

    private static String getCaseVisitComplaint(Visit visit) {
        return visit != null ? visit.getComplaint() : "";
    }

    private static String getCaseVisitAssistingPhysician(Visit visit) {
        return visit != null ? visit.getAssistingPhysician() : "";
    }

    private static String getCaseSupervisingProvider(Case caseRecord) {
        return cleanupValue(caseRecord.getSupervisingProvider());
    }

    /**
     * Shows the description of the case's stored POS code. setCasePos stores both a code and a
     * description derived from the chosen text.
     */
    private static String getCasePos(Case caseRecord) {
        return getPosDesc(caseRecord.getPos());
    }

    private static String getCaseDefaultLocation(Case caseRecord) {
        return cleanupValue(caseRecord.getDefaultLocation());
    }

    private static String getCaseRoom(Case caseRecord) {
        return caseRecord.getRoom();
    }

    private static String getCaseReferringProvider(Case caseRecord) {
        return cleanupValue(caseRecord.getReferringProvider());
    }

    private static String getCrimeVictim(Case caseRecord) {

        return StringUtil.convertToString(caseRecord.isCrimeVictim());
    }

    private static String getEstimatedDob(Case caseRecord) {

        return DateUtil.convertToString(caseRecord.getEstimatedDob());
    }

    private static String getCareAssumedTo(Case caseRecord) {

        return DateUtil.convertToString(caseRecord.getDateCareRelinquished());
    }

    private static String getCareAssumedFrom(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getDateCareAssumed());
    }

    private static String getPregnant(Case caseRecord) {
        return StringUtil.convertToString(caseRecord.isPregnant());
    }

    private static String getNotPhyEmployment(Case caseRecord) {
        return StringUtil.convertToString(caseRecord.isEmploymentRelated());
    }

    private static String getAccidentAuto(Case caseRecord) {
        return StringUtil.convertToString(caseRecord.isAccidentAuto());
    }

    private static String getAccidentOther(Case caseRecord) {
        return StringUtil.convertToString(caseRecord.isAccidentOther());
    }

    private static String getReturnToWork(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getReturnToWork());
    }

    private static String getSpecialProgram(Case caseRecord) {
        return StringUtil.convertToString(caseRecord.isSpecialProgram());
    }

    private static String getHospitalizationTo(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getHospitalizationTo());
    }

    private static String getHospitalizationFrom(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getHospitalizationFrom());
    }

    private static String getPriorIllnessDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getPriorIllnessDate());
    }

    private static String getIllnessDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getOnsetIllnessDate());
    }

    private static String getAccidentDate2(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getOnsetInjuryDate());
    }

    private static String getLmpDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getOnsetLmpDate());
    }

    private static String getLastXrayDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getLastXrayDate());
    }

    private static String getLastWorkedDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getLastWorkedDate());
    }

    private static String getLastSeenDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getLastSeenDate());
    }

    private static String getFirstDxDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getInitialTreatmentDate());
    }

    private static String getDisabilityTo(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getDisabledTo());
    }

    private static String getDisabilityFrom(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getDisabledFrom());
    }

    private static String getAccidentState(Case caseRecord) {
        return caseRecord.getAccidentState();
    }

    private static String getAccidentDate(Case caseRecord) {
        return DateUtil.convertToString(caseRecord.getAccidentDate());
    }

    private static String getCaseDesc(Case caseRecord) {
        return caseRecord.getDesc();
    }

    private static String getCaseType(Case caseRecord) {
        return caseRecord.getCaseType();
    }

    /**
     * Writes a case form field using the numbering of getFieldValue(Case, Visit, ...). Ids 31 to
     * 36 call the visit setters with no null check, so callers must pass a visit when those ids
     * are edited; the getter does tolerate a null visit. Dates go through DateUtil.convertToDate
     * and flags through StringUtil.convertToBoolean. Ids from 37 update the user-defined field at
     * index id minus 37, and negative ids change nothing.
     */
    public static void setFieldValue(Case caseRecord, Visit visit, int id, String value, Vector udf) {
        switch (id) {
            case 0:
                setCaseType(caseRecord, value);
                break;
            case 1:
                setCaseDesc(caseRecord, value);
                break;
            case 2:
                setAccidentDate(caseRecord, value);
                break;
            case 3:
                setAccidentState(caseRecord, value);
                break;
            case 4:
                setDisabilityFrom(caseRecord, value);
                break;
            case 5:
                setDisabilityTo(caseRecord, value);
                break;
            case 6:
                setFirstDxDate(caseRecord, value);
                break;

            case 7:
                setLastSeenDate(caseRecord, value);
                break;
            case 8:
                setLastWorkedDate(caseRecord, value);
                break;
            case 9:
                setLastXrayDate(caseRecord, value);
                break;
            case 10:
                setLmpDate(caseRecord, value);
                break;
            case 11:
                setAccidentDate2(caseRecord, value);
                break;
            case 12:
                setIllnessDate(caseRecord, value);
                break;
            case 13:
                setPriorIllnessDate(caseRecord, value);
                break;
            case 14:
                setHospitalizationFrom(caseRecord, value);
                break;
            case 15:
                setHospitalizationTo(caseRecord, value);
                break;
            case 16:
                setSpecialProgram(caseRecord, value);
                break;
            case 17:
                setReturnToWork(caseRecord, value);
                break;
            case 18:
                setAccidentOther(caseRecord, value);
                break;
            case 19:
                setAccidentAuto(caseRecord, value);
                break;
            case 20:
                setNotPhyEmployment(caseRecord, value);
                break;
            case 21:
                setPregnant(caseRecord, value);
                break;

            case 22:
                setCareAssumedFrom(caseRecord, value);
                break;
            case 23:
                setCareAssumedTo(caseRecord, value);
                break;
            case 24:
                setEstimatedDob(caseRecord, value);
                break;
            case 25:
                setCrimeVictim(caseRecord, value);
                break;
            case 26:
                setCaseReferringProvider(caseRecord, value);
                break;
            case 27:
                setCaseRoom(caseRecord, value);
                break;
            case 28:
                setCaseDefaultLocation(caseRecord, value);
                break;
            case 29:
                setCasePos(caseRecord, value);
                break;
            case 30:
                setCaseSupervisingProvider(caseRecord, value);
                break;
            case 31:
                // Id 31 writes the visit's assisting physician through the helper named
                // setVisitCoPhysician. This is the same property that
                // getCaseVisitAssistingPhysician reads.
                setVisitCoPhysician(visit, value);
                break;
            case 32:
                setVisitComplaint(visit, value);
                break;
            case 33:
                setVisitNotes(visit, value);
                break;
            case 34:
                setVisitOrderDate(visit, value);
                break;
            case 35:
                setVisitRenderingProvider(visit, value);
                break;
            case 36:
                setVisitAssignment(visit, value);
                break;

            default:
                if (id >= 37)
                    UdfUtil.setUdfFieldValue(udf, id - 37, value);
        }
    }

    /**
     * These visit setters are shared by the case form (ids 31 to 36) and the visit form
     * setFieldValue(Visit, ...). Changing one changes how both forms store the value.
     */
    private static void setVisitAssignment(Visit visit, String value) {
        visit.setAssignmentOfBenefits(StringUtil.convertToBoolean(value));
    }

    private static void setVisitRenderingProvider(Visit visit, String value) {
        visit.setRenderingProvider(value);
    }

    private static void setVisitOrderDate(Visit visit, String value) {
        visit.setOrderDate(DateUtil.convertToDate(value));
    }

    private static void setVisitNotes(Visit visit, String value) {
        visit.setNotes(value);
    }

    private static void setVisitComplaint(Visit visit, String value) {
        visit.setComplaint(value);
    }

    /**
     * Writes the assisting physician, the property read by both getVisitAssistingPhysician and
     * getCaseVisitAssistingPhysician.
     */
    private static void setVisitCoPhysician(Visit visit, String value) {
        visit.setAssistingPhysician(value);
    }

    private static void setCaseSupervisingProvider(Case caseRecord, String value) {
        caseRecord.setSupervisingProvider(value);
    }

    /**
     * Takes a POS description. The code comes from PosUtil via getPosCode, falling back to the
     * other-place-of-service code. The stored description comes from a separate
     * PicklistUtil.getPosCodeDesc lookup of the same text. Two lookups therefore feed the two
     * properties.
     */
    private static void setCasePos(Case caseRecord, String value) {
        caseRecord.setPos(getPosCode(value));
        caseRecord.setPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setCaseDefaultLocation(Case caseRecord, String value) {
        caseRecord.setDefaultLocation(value);
    }

    private static void setCaseRoom(Case caseRecord, String value) {
        caseRecord.setRoom(value);
    }

    private static void setCaseReferringProvider(Case caseRecord, String value) {
        caseRecord.setReferringProvider(value);
    }

    private static void setCrimeVictim(Case caseRecord, String value) {
        caseRecord.setCrimeVictim(StringUtil.convertToBoolean(value));
    }

    private static void setEstimatedDob(Case caseRecord, String value) {
        caseRecord.setEstimatedDob(DateUtil.convertToDate(value));
    }

    /**
     * Ids 22 and 23 map to the case's care-assumed and care-relinquished dates. The helper names
     * use "AssumedTo" for the relinquished date, in both the getter and the setter, so the pair
     * stays consistent.
     */
    private static void setCareAssumedTo(Case caseRecord, String value) {
        caseRecord.setDateCareRelinquished(DateUtil.convertToDate(value));
    }

    private static void setCareAssumedFrom(Case caseRecord, String value) {
        caseRecord.setDateCareAssumed(DateUtil.convertToDate(value));
    }

    private static void setPregnant(Case caseRecord, String value) {
        caseRecord.setPregnant(StringUtil.convertToBoolean(value));
    }

    /**
     * Id 20 is stored in the case's employmentRelated flag, parsed from text with
     * StringUtil.convertToBoolean.
     */
    private static void setNotPhyEmployment(Case caseRecord, String value) {
        caseRecord.setEmploymentRelated(StringUtil.convertToBoolean(value));
    }

    private static void setAccidentAuto(Case caseRecord, String value) {
        caseRecord.setAccidentAuto(StringUtil.convertToBoolean(value));
    }

    private static void setAccidentOther(Case caseRecord, String value) {
        caseRecord.setAccidentOther(StringUtil.convertToBoolean(value));
    }

    private static void setReturnToWork(Case caseRecord, String value) {
        caseRecord.setReturnToWork(DateUtil.convertToDate(value));
    }

    private static void setSpecialProgram(Case caseRecord, String value) {
        caseRecord.setSpecialProgram(StringUtil.convertToBoolean(value));
    }

    private static void setHospitalizationTo(Case caseRecord, String value) {
        caseRecord.setHospitalizationTo(DateUtil.convertToDate(value));
    }

    private static void setHospitalizationFrom(Case caseRecord, String value) {
        caseRecord.setHospitalizationFrom(DateUtil.convertToDate(value));
    }

    private static void setPriorIllnessDate(Case caseRecord, String value) {
        caseRecord.setPriorIllnessDate(DateUtil.convertToDate(value));
    }

    private static void setIllnessDate(Case caseRecord, String value) {
        caseRecord.setOnsetIllnessDate(DateUtil.convertToDate(value));
    }

    /**
     * Id 11 writes the onset-of-injury date, which is a different property from the accident date
     * at id 2, even though the helper name is setAccidentDate2.
     */
    private static void setAccidentDate2(Case caseRecord, String value) {
        caseRecord.setOnsetInjuryDate(DateUtil.convertToDate(value));
    }

    private static void setLmpDate(Case caseRecord, String value) {
        caseRecord.setOnsetLmpDate(DateUtil.convertToDate(value));
    }

    private static void setLastXrayDate(Case caseRecord, String value) {
        caseRecord.setLastXrayDate(DateUtil.convertToDate(value));
    }

    private static void setLastWorkedDate(Case caseRecord, String value) {
        caseRecord.setLastWorkedDate(DateUtil.convertToDate(value));
    }

    private static void setLastSeenDate(Case caseRecord, String value) {
        caseRecord.setLastSeenDate(DateUtil.convertToDate(value));
    }

    /**
     * On the case, id 6 maps to the initial treatment date. On the visit form, id 7 has a
     * similarly named helper but writes the prior illness date instead.
     */
    private static void setFirstDxDate(Case caseRecord, String value) {
        caseRecord.setInitialTreatmentDate(DateUtil.convertToDate(value));
    }

    private static void setDisabilityTo(Case caseRecord, String value) {
        caseRecord.setDisabledTo(DateUtil.convertToDate(value));
    }

    private static void setDisabilityFrom(Case caseRecord, String value) {
        caseRecord.setDisabledFrom(DateUtil.convertToDate(value));
    }

    private static void setAccidentState(Case caseRecord, String value) {
        caseRecord.setAccidentState(value);
    }

    private static void setAccidentDate(Case caseRecord, String value) {
        caseRecord.setAccidentDate(DateUtil.convertToDate(value));
    }

    private static void setCaseDesc(Case caseRecord, String value) {
        caseRecord.setDesc(value);
    }

    private static void setCaseType(Case caseRecord, String value) {
        caseRecord.setCaseType(value);
    }

    /**
     * Serves the standalone visit form. Ids 0 to 23 read Visit properties, and ids from 24 read
     * the user-defined field at index id minus 24. The flag is true when the visit id is zero or
     * negative. The location at id 0 is returned as stored, without the placeholder that the
     * LocationDateVO location adds. Id 1 shows the description of the stored POS code.
     */
    public static String getFieldValue(Visit visit, int id, Vector udf) {
        String res = "";
        switch (id) {
            case 0:
                res = getVisitLocation(visit);
                break;
            case 1:
                res = getVisitPosDesc(visit);
                break;
            case 2:
                res = getVisitAssistingPhysician(visit);
                break;
            case 3:
                res = getVisitComplaint(visit);
                break;
            case 4:
                res = getVisitNotes(visit);
                break;
            case 5:
                res = getVisitReferringPhysician(visit);
                break;
            case 6:
                res = getVisitRoom(visit);
                break;
            case 7:
                // Id 7 reads the prior illness date despite the helper's first-diagnosis name.
                // setVisitFirstDxDate writes the same property, so reading and writing id 7
                // round-trips.
                res = getVisitFirstDxDate(visit);
                break;
            case 8:
                res = getVisitOrderDate(visit);
                break;
            case 9:
                res = getVisitRenderingProvider(visit);
                break;
            case 10:
                res = getVisitSupervisingProvider(visit);
                break;
            case 11:
                res = getVisitLastXrayDate(visit);
                break;
            case 12:
                res = getVisitEstimatedDob(visit);
                break;
            case 13:
                res = getVisitLastWorkedDate(visit);
                break;
            case 14:
                res = getVisitReturnToWork(visit);
                break;
            case 15:
                res = getVisitDisabilityFrom(visit);
                break;
            case 16:
                res = getVisitDisabilityTo(visit);
                break;
            case 17:
                res = getVisitIllnessDate(visit);
                break;
            case 18:
                res = getVisitAccidentDate(visit);
                break;
            case 19:
                res = getVisitLmpDate(visit);
                break;
            case 20:
                res = getVisitLastSeenDate(visit);
                break;
            case 21:
                res = getVisitSpecialProgram(visit);
                break;
            case 22:
                res = getVisitAssignment(visit);
                break;
            case 23:
                res = getVisitPregnant(visit);
                break;

            default:
                // Only negative ids give empty text here, since 0 to 23 all have cases. For
                // example, id 26 reads the user-defined field at index 2.
                if (id < 24)
                    res = "";
                else
                    res = UdfUtil.getUdfFieldValue(udf, id - 24, visit.getVisitId() <= 0);
        }
        return res;
    }

    private static String getVisitPregnant(Visit visit) {
        return StringUtil.convertToString(visit.isPregnant());
    }

    private static String getVisitAssignment(Visit visit) {
        return StringUtil.convertToString(visit.isAssignmentOfBenefits());
    }

    private static String getVisitSpecialProgram(Visit visit) {
        return StringUtil.convertToString(visit.isSpecialProgram());
    }

    private static String getVisitLastSeenDate(Visit visit) {
        return DateUtil.convertToString(visit.getLastSeenDate());
    }

    private static String getVisitLmpDate(Visit visit) {
        return DateUtil.convertToString(visit.getOnsetLmpDate());
    }

    private static String getVisitAccidentDate(Visit visit) {
        return DateUtil.convertToString(visit.getOnsetInjuryDate());
    }

    private static String getVisitIllnessDate(Visit visit) {
        return DateUtil.convertToString(visit.getOnsetIllnessDate());
    }

    private static String getVisitDisabilityTo(Visit visit) {
        return DateUtil.convertToString(visit.getDisabledTo());
    }

    private static String getVisitDisabilityFrom(Visit visit) {
        return DateUtil.convertToString(visit.getDisabledFrom());
    }

    private static String getVisitReturnToWork(Visit visit) {
        return DateUtil.convertToString(visit.getReturnToWork());
    }

    private static String getVisitLastWorkedDate(Visit visit) {
        return DateUtil.convertToString(visit.getLastWorkedDate());
    }

    private static String getVisitEstimatedDob(Visit visit) {
        return DateUtil.convertToString(visit.getEstimatedDob());
    }

    private static String getVisitLastXrayDate(Visit visit) {
        return DateUtil.convertToString(visit.getLastXrayDate());
    }

    private static String getVisitSupervisingProvider(Visit visit) {
        return visit.getSupervisingProvider();
    }

    private static String getVisitRenderingProvider(Visit visit) {
        return visit.getRenderingProvider();
    }

    private static String getVisitOrderDate(Visit visit) {
        return DateUtil.convertToString(visit.getOrderDate());
    }

    private static String getVisitFirstDxDate(Visit visit) {
        return DateUtil.convertToString(visit.getPriorIllnessDate());
    }

    private static String getVisitRoom(Visit visit) {
        return visit.getRoom();
    }

    private static String getVisitReferringPhysician(Visit visit) {
        return visit.getReferringPhysician();
    }

    private static String getVisitNotes(Visit visit) {
        return visit.getNotes();
    }

    private static String getVisitComplaint(Visit visit) {
        return visit.getComplaint();
    }

    private static String getVisitAssistingPhysician(Visit visit) {
        return visit.getAssistingPhysician();
    }

    private static String getVisitPosDesc(Visit visit) {
        return getPosDesc(visit.getPos());
    }

    private static String getVisitLocation(Visit visit) {
        return visit.getLocation();
    }

    /**
     * Writes a visit form field using the numbering of getFieldValue(Visit, ...). Id 1 takes a POS
     * description and stores both code and description. Date ids 7, 8 and 11 to 20 are parsed with
     * DateUtil, and flag ids 21 to 23 with StringUtil.convertToBoolean. Ids from 24 go to the
     * user-defined field at index id minus 24, and negative ids change nothing.
     */
    public static void setFieldValue(Visit visit, int id, String value, Vector udf) {
        switch (id) {
            case 0:
                setVisitLocation(visit, value);
                break;
            case 1:
                setVisitPos(visit, value);
                break;
            case 2:
                setVisitCoPhysician(visit, value);
                break;
            case 3:
                setVisitComplaint(visit, value);
                break;
            case 4:
                setVisitNotes(visit, value);
                break;
            case 5:
                setVisitReferringPhysician(visit, value);
                break;
            case 6:
                setVisitRoom(visit, value);
                break;
            case 7:
                // Stores the parsed date as the visit's prior illness date, matching the property
                // read at id 7.
                setVisitFirstDxDate(visit, value);
                break;
            case 8:
                setVisitOrderDate(visit, value);
                break;
            case 9:
                setVisitRenderingProvider(visit, value);
                break;
            case 10:
                setVisitSupervisingProvider(visit, value);
                break;
            case 11:
                setVisitLastXrayDate(visit, value);
                break;
            case 12:
                setVisitEstimatedDob(visit, value);
                break;
            case 13:
                setVisitLastWorkedDate(visit, value);
                break;
            case 14:
                setVisitReturnToWork(visit, value);
                break;
            case 15:
                setVisitDisabilityFrom(visit, value);
                break;
            case 16:
                setVisitDisabilityTo(visit, value);
                break;
            case 17:
                setVisitIllnessDate(visit, value);
                break;
            case 18:
                setVisitAccidentDate(visit, value);
                break;
            case 19:
                setVisitLmpDate(visit, value);
                break;
            case 20:
                setVisitLastSeenDate(visit, value);
                break;
            case 21:
                setVisitSpecialProgram(visit, value);
                break;
            case 22:
                setVisitAssignment(visit, value);
                break;
            case 23:
                setVisitPregnant(visit, value);
                break;

            default:
                if (id >= 24) {

                    UdfUtil.setUdfFieldValue(udf, id - 24, value);
                    break;
                }

        }
    }

    private static void setVisitPregnant(Visit visit, String value) {
        visit.setPregnant(StringUtil.convertToBoolean(value));
    }

    private static void setVisitSpecialProgram(Visit visit, String value) {
        visit.setSpecialProgram(StringUtil.convertToBoolean(value));
    }

    private static void setVisitLastSeenDate(Visit visit, String value) {
        visit.setLastSeenDate(DateUtil.convertToDate(value));
    }

    private static void setVisitLmpDate(Visit visit, String value) {
        visit.setOnsetLmpDate(DateUtil.convertToDate(value));
    }

    private static void setVisitAccidentDate(Visit visit, String value) {
        visit.setOnsetInjuryDate(DateUtil.convertToDate(value));
    }

    private static void setVisitIllnessDate(Visit visit, String value) {
        visit.setOnsetIllnessDate(DateUtil.convertToDate(value));
    }

    private static void setVisitDisabilityTo(Visit visit, String value) {
        visit.setDisabledTo(DateUtil.convertToDate(value));
    }

    private static void setVisitDisabilityFrom(Visit visit, String value) {
        visit.setDisabledFrom(DateUtil.convertToDate(value));
    }

    private static void setVisitReturnToWork(Visit visit, String value) {
        visit.setReturnToWork(DateUtil.convertToDate(value));
    }

    private static void setVisitLastWorkedDate(Visit visit, String value) {
        visit.setLastWorkedDate(DateUtil.convertToDate(value));
    }

    private static void setVisitEstimatedDob(Visit visit, String value) {
        visit.setEstimatedDob(DateUtil.convertToDate(value));
    }

    private static void setVisitLastXrayDate(Visit visit, String value) {
        visit.setLastXrayDate(DateUtil.convertToDate(value));
    }

    private static void setVisitSupervisingProvider(Visit visit, String value) {
        visit.setSupervisingProvider(value);
    }

    private static void setVisitFirstDxDate(Visit visit, String value) {
        visit.setPriorIllnessDate(DateUtil.convertToDate(value));
    }


    private static void setVisitRoom(Visit visit, String value) {
        visit.setRoom(value);
    }

    private static void setVisitReferringPhysician(Visit visit, String value) {
        visit.setReferringPhysician(value);
    }

    /**
     * Uses the same two-lookup pattern as setCasePos. PosUtil supplies the code (the
     * other-place-of-service code when unmatched), and PicklistUtil supplies the description
     * stored beside it.
     */
    private static void setVisitPos(Visit visit, String value) {
        visit.setPos(getPosCode(value));
        visit.setPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setVisitLocation(Visit visit, String value) {
        visit.setLocation(value);
    }

    /**
     * Edits one field of a visit row held in a LocationDateVO; some ids write to objects beyond
     * the row. Ids 8 and 9 write the parent case's hospitalization from and to dates. Id 10 writes
     * the referring provider on the parent case and the parent visit, and id 11 writes the parent
     * patient's PCP. Ids 12 to 27 fill the CPT, ICD slots 1 to 12 (id minus 12) and modifier slots
     * 1 to 3 (id minus 24); for example, id 20 writes ICD slot 8 and id 26 writes modifier 2.
     */
    public static void setFieldValue(LocationDateVO visit, Case parentCase, Visit parentVisit, int id, Object value, Vector udf,
                                     Patient parentPatient) {

        switch (id) {
            case 0:
                // Values arrive as Object. Id 5 expects a Case and id 7 a Visit; every other id is
                // cast to String. A value of the wrong type throws ClassCastException.
                setVisitDos(visit, value);
                break;
            case 1:
                setVisitDosTo(visit, value);
                break;
            case 2:
                setVisitLocation(visit, value);
                break;
            case 3:
                setVisitRoom(visit, value);
                break;
            case 4:
                setVisitPos(visit, value);
                break;
            case 5:
                setVisitCaseObj(visit, value);
                break;
            case 6:
                setVisitCaseType(visit, value);
                break;
            case 7:
                setVisitVisitObj(visit, value);
                break;
            case 8:
                // Ids 8 to 10 change the parent records, not the row. A missing parent case or
                // visit makes the matching write a no-op, with no error raised.
                setVisitAdmitDate(parentCase, value);
                break;
            case 9:
                setVisitDischargeDate(parentCase, value);
                break;
            case 10:
                setVisitRefPhysician(parentCase, parentVisit, value);
                break;
            case 11:
                setVisitPcp(parentPatient, value);
                break;
            case 12:
                setVisitCpt(visit, value);
                break;
            case 13:
                setVisitIcd9(visit, 1, value);
                break;
            case 14:
                setVisitIcd9(visit, 2, value);
                break;
            case 15:
                setVisitIcd9(visit, 3, value);
                break;
            case 16:
                setVisitIcd9(visit, 4, value);
                break;
            case 17:
                setVisitIcd9(visit, 5, value);
                break;
            case 18:
                setVisitIcd9(visit, 6, value);
                break;
            case 19:
                setVisitIcd9(visit, 7, value);
                break;
            case 20:
                setVisitIcd9(visit, 8, value);
                break;
            case 21:
                setVisitIcd9(visit, 9, value);
                break;
            case 22:
                setVisitIcd9(visit, 10, value);
                break;
            case 23:
                setVisitIcd9(visit, 11, value);
                break;
            case 24:
                setVisitIcd9(visit, 12, value);
                break;
            case 25:
                setVisitModifier(visit, 1, value);
                break;
            case 26:
                setVisitModifier(visit, 2, value);
                break;
            case 27:
                setVisitModifier(visit, 3, value);
                break;

            default:
                // User-defined fields are written only when a parent case is given, matching the
                // getter, which needs the case id for its flag. The index is id minus 28, so id 30
                // writes the field at index 2.
                if (id >= 28 && parentCase != null) {
                    UdfUtil.setUdfFieldValue(udf, id - 28, (String) value);
                }
        }
    }

    /**
     * Reads the same ids as the setter above. It returns Object because ids 5 and 7 hand back the
     * Case and Visit objects attached to the row. Ids 8 to 11 read from the parent objects and
     * return empty text when a parent is missing. The location at id 2 passes through
     * cleanupValue.
     */
    public static Object getFieldValue(LocationDateVO visit, Case parentCase, Visit parentVisit, int id, Vector udf,
                                       Patient parentPatient) {
        Object res;
        switch (id) {
            case 0:
                res = getVisitDos(visit);
                break;
            case 1:
                res = getVisitDosTo(visit);
                break;
            case 2:
                res = getVisitLocation(visit);
                break;
            case 3:
                res = getVisitRoom(visit);
                break;
            case 4:
                res = getVisitPosDesc(visit);
                break;
            case 5:
                res = getVisitCaseObj(visit);
                break;
            case 6:
                res = getVisitCaseType(visit);
                break;
            case 7:
                res = getVisitVisitObj(visit);
                break;
            case 8:
                res = getVisitAdmitDate(parentCase);
                break;
            case 9:
                res = getVisitDischargeDate(parentCase);
                break;
            case 10:
                // With both parents present, the parent visit's referring physician is shown, not
                // the case's. The setter, however, writes both.
                res = getVisitReferringPhysician(parentCase, parentVisit);
                break;
            case 11:
                res = getVisitPcp(parentPatient);
                break;
            case 12:
                res = getVisitCpt(visit);
                break;
            case 13:
                res = getVisitIcd9(visit, 1);
                break;
            case 14:
                res = getVisitIcd9(visit, 2);
                break;
            case 15:
                res = getVisitIcd9(visit, 3);
                break;
            case 16:
                res = getVisitIcd9(visit, 4);
                break;
            case 17:
                res = getVisitIcd9(visit, 5);
                break;
            case 18:
                res = getVisitIcd9(visit, 6);
                break;
            case 19:
                res = getVisitIcd9(visit, 7);
                break;
            case 20:
                res = getVisitIcd9(visit, 8);
                break;
            case 21:
                res = getVisitIcd9(visit, 9);
                break;
            case 22:
                res = getVisitIcd9(visit, 10);
                break;
            case 23:
                res = getVisitIcd9(visit, 11);
                break;
            case 24:
                res = getVisitIcd9(visit, 12);
                break;
            case 25:
                res = getVisitModifier(visit, 1);
                break;
            case 26:
                res = getVisitModifier(visit, 2);
                break;
            case 27:
                res = getVisitModifier(visit, 3);
                break;

            default:
                res = "";
                // Without a parent case, ids from 28 and negative ids return empty text. With a
                // parent case, the flag is true when the case id is not positive. The test is
                // written as a ternary here but has the same result as the <= 0 checks elsewhere.
                if (id >= 28 && parentCase != null) {
                    res = UdfUtil.getUdfFieldValue(udf, id - 28, parentCase.getCaseId() > 0 ? false : true);
                    break;
                }


        }
        return res;
    }

    private static String getVisitCaseType(LocationDateVO visit) {
        return visit.getCaseType();
    }

    /**
     * The parent visit wins whenever it is present, whatever its referring physician holds. The
     * case's referring provider is read only when there is no parent visit. With neither parent,
     * the result is empty text.
     */
    private static String getVisitReferringPhysician(Case parentCase, Visit parentVisit) {
        String res = "";
        if (parentVisit != null) {
            res = parentVisit.getReferringPhysician();
        } else if (parentCase != null) {
            res = parentCase.getReferringProvider();
        }

        return res;
    }

    /**
     * The discharge date at id 9 is the case's hospitalizationTo, paired with the admit date at id
     * 8 as hospitalizationFrom. Both return empty text when no case is given.
     */
    private static String getVisitDischargeDate(Case parentCase) {
        String res = "";
        res = parentCase != null ? DateUtil.convertToString(parentCase.getHospitalizationTo()) : "";
        return res;
    }

    private static String getVisitAdmitDate(Case parentCase) {
        String res = "";
        res = parentCase != null ? DateUtil.convertToString(parentCase.getHospitalizationFrom()) : "";
        return res;
    }

    /**
     * Returns the Case object attached to the row itself, not text. Callers showing id 5 receive
     * an object where other ids give strings.
     */
    private static Object getVisitCaseObj(LocationDateVO visit) {
        return visit.getCaseObj();
    }

    private static void setVisitCaseObj(LocationDateVO visit, Object value) {
        visit.setCaseObj((Case) value);
    }

    private static void setVisitCaseType(LocationDateVO visit, Object value) {
        visit.setCaseType((String) value);
    }

    private static void setVisitVisitObj(LocationDateVO visit, Object value) {
        visit.setVisitObj((Visit) value);
    }

    private static Object getVisitVisitObj(LocationDateVO visit) {
        return visit.getVisitObj();
    }

    /**
     * Slot numbers are 1-based as passed by the switch: 1 to 3 for modifiers and 1 to 12 for ICD
     * codes. The LocationDateVO accessors receive them unchanged.
     */
    private static void setVisitModifier(LocationDateVO visit, int i, Object value) {
        visit.setModifier(i, (String) value);
    }

    private static String getVisitModifier(LocationDateVO visit, int i) {
        return visit.getModifier(i);
    }

    /**
     * The ICD slot index comes from the caller, e.g. id 13 passes 1 and id 24 passes 12. The value
     * is cast to String, so a non-string throws ClassCastException.
     */
    private static void setVisitIcd9(LocationDateVO visit, int i, Object value) {
        visit.setIcd(i, (String) value);
    }

    private static String getVisitIcd9(LocationDateVO visit, int i) {
        return visit.getIcd(i);
    }

    private static void setVisitCpt(LocationDateVO visit, Object value) {
        visit.setCpt((String) value);
    }

    private static String getVisitCpt(LocationDateVO visit) {
        return visit.getCpt();
    }

    /**
     * Writes the patient's PCP only when a parent patient exists, and changes nothing else on the
     * patient.
     */
    private static void setVisitPcp(Patient parentPatient, Object value) {
        if (parentPatient != null) {
            parentPatient.setPcp((String) value);
        }
    }

    private static String getVisitPcp(Patient parentPatient) {
        return parentPatient != null ? parentPatient.getPcp() : "";
    }

    /**
     * Writes the same referring name to each parent that is present. Each edited parent also gets
     * setUpdateRemote(true) and setCacheChanged(true). With both parents given, both receive the
     * value and both flags.
     */
    private static void setVisitRefPhysician(Case parentCase, Visit parentVisit, Object value) {
        if (parentCase != null) {
            parentCase.setReferringProvider((String) value);
            parentCase.setUpdateRemote(true);
            parentCase.setCacheChanged(true);
        }
        if (parentVisit != null) {
            parentVisit.setReferringPhysician((String) value);
            parentVisit.setUpdateRemote(true);
            parentVisit.setCacheChanged(true);
        }
    }

    /**
     * Parses the text with DateUtil into the case's hospitalizationTo and raises the same two
     * change flags. With no parent case, the value is dropped.
     */
    private static void setVisitDischargeDate(Case parentCase, Object value) {
        if (parentCase != null) {
            parentCase.setHospitalizationTo(DateUtil.convertToDate((String) value));
            parentCase.setUpdateRemote(true);
            parentCase.setCacheChanged(true);
        }
    }

    /**
     * The admit date at id 8 follows the discharge pattern: it parses into hospitalizationFrom and
     * flags the case, or does nothing without a case.
     */
    private static void setVisitAdmitDate(Case parentCase, Object value) {
        if (parentCase != null) {
            parentCase.setHospitalizationFrom(DateUtil.convertToDate((String) value));
            parentCase.setUpdateRemote(true);
            parentCase.setCacheChanged(true);
        }
    }

    /**
     * Stores only the POS code for the row and keeps no description, unlike the case, visit and
     * charge POS setters. getVisitPosDesc derives the description from the code on read.
     */
    private static void setVisitPos(LocationDateVO visit, Object value) {
        visit.setPos(getPosCode((String) value));
    }

    private static void setVisitRoom(LocationDateVO visit, Object value) {
        visit.setRoom((String) value);
    }

    private static void setVisitLocation(LocationDateVO visit, Object value) {
        visit.setLocation((String) value);
    }

    private static void setVisitDosTo(LocationDateVO visit, Object value) {
        visit.setProcedureToDate(DateUtil.convertToDate((String) value));
    }

    private static void setVisitDos(LocationDateVO visit, Object value) {
        visit.setProcedureDate(DateUtil.convertToDate((String) value));
    }

    private static String getVisitRoom(LocationDateVO visit) {
        return visit.getRoom();
    }

    private static String getVisitPosDesc(LocationDateVO visit) {
        return getPosDesc(visit.getPos());
    }

    private static String getVisitLocation(LocationDateVO visit) {
        return cleanupValue(visit.getLocation());
    }

    private static String getVisitDosTo(LocationDateVO visit) {
        return DateUtil.convertToString(visit.getProcedureToDate());
    }

    private static String getVisitDos(LocationDateVO visit) {
        return DateUtil.convertToString(visit.getProcedureDate());
    }

    /**
     * Uses two id ranges. Negative ids -17 to -2 read billing codes: CPT at -17, ICD slot at id
     * plus 17, and modifier slot at id plus 5. Ids 0 to 4 read the charge's date, location, POS
     * description, units and notes. For example, id -16 reads ICD slot 1, id -5 reads ICD slot 12,
     * and id -2 reads modifier 3.
     */
    public static String getFieldValue(Charge charge, int id, Vector udf) {
        String res = "";
        switch (id) {
            // The negative ids run in order from the CPT code through the twelve ICD slots to the
            // three modifiers. Id -1 has no case and returns empty text through the default
            // branch.
            case -17:
                res = getChargeCpt(charge);
                break;
            case -16:
                res = getChargeIcd9(charge, 1);
                break;
            case -15:
                res = getChargeIcd9(charge, 2);
                break;
            case -14:
                res = getChargeIcd9(charge, 3);
                break;
            case -13:
                res = getChargeIcd9(charge, 4);
                break;
            case -12:
                res = getChargeIcd9(charge, 5);
                break;
            case -11:
                res = getChargeIcd9(charge, 6);
                break;
            case -10:
                res = getChargeIcd9(charge, 7);
                break;
            case -9:
                res = getChargeIcd9(charge, 8);
                break;
            case -8:
                res = getChargeIcd9(charge, 9);
                break;
            case -7:
                res = getChargeIcd9(charge, 10);
                break;
            case -6:
                res = getChargeIcd9(charge, 11);
                break;
            case -5:
                res = getChargeIcd9(charge, 12);
                break;
            case -4:
                res = getChargeModifier(charge, 1);
                break;
            case -3:
                res = getChargeModifier(charge, 2);
                break;
            case -2:
                res = getChargeModifier(charge, 3);
                break;

            case 0:
                res = getChargeDate(charge);
                break;
            case 1:
                res = getChargeLocation(charge);
                break;
            case 2:
                res = getChargePosDesc(charge);
                break;
            case 3:
                res = getChargeUnits(charge);
                break;
            case 4:
                res = getChargeNotes(charge);
                break;

            default:
                // Id -1 and all other unmatched negative ids give empty text. Ids from 5 read the
                // user-defined field at index id minus 5, with the flag true when the charge id is
                // not positive.
                if (id < 5)
                    res = "";
                else
                    res = UdfUtil.getUdfFieldValue(udf, id - 5,
                            charge.getChargeId() <= 0 ? true : false);
        }
        return res;
    }

    private static String getChargeCpt(Charge charge) {
        return charge.getCpt();
    }

    private static String getChargeIcd9(Charge charge, int i) {
        return charge.getIcd9(i);
    }

    private static String getChargeModifier(Charge charge, int i) {
        return charge.getModifier(i);
    }

    private static String getChargeNotes(Charge charge) {
        return charge.getNotes();
    }

    /**
     * Shows "1" when units are unset or outside 1 to 99: null, 0, -2 and 150 all read as "1",
     * while 12 reads as "12". The Long comparison auto-unboxes, so the null test must come first
     * or a null value would throw.
     */
    private static String getChargeUnits(Charge charge) {
        Long units = charge.getUnits();
        return units == null || units <= 0 || units >= 100 ? "1" : units.toString();
    }

    private static String getChargePosDesc(Charge charge) {
        return getPosDesc(charge.getPos());
    }

    private static String getChargeLocation(Charge charge) {

        return cleanupValue(charge.getLocation());
    }

    private static String getChargeDate(Charge charge) {
        return DateUtil.convertToString(charge.getProcedureDate());
    }

    /**
     * Writes only ids 0 to 4, plus user-defined fields from id 5 (index id minus 5). The negative
     * code ids that getFieldValue(Charge, ...) reads have no case here, so they change nothing.
     */
    public static void setFieldValue(Charge charge, int id, String value, Vector udf) {
        switch (id) {
            case 0:
                setChargeDate(charge, value);
                break;
            case 1:
                setChargeLocation(charge, value);
                break;
            case 2:
                setChargePos(charge, value);
                break;
            case 3:
                setChargeUnits(charge, value);
                break;
            case 4:
                setChargeNotes(charge, value);
                break;

            default:
                if (id >= 5)
                    UdfUtil.setUdfFieldValue(udf, id - 5, value);
        }
    }

    private static void setChargeNotes(Charge charge, String value) {
        charge.setNotes(value);
    }

    /**
     * Stores 1 for empty text, for text Long.parseLong rejects, and for any value of 0 or below.
     * For "3" it stores 3, and for "-4" or "abc" it stores 1. No upper bound is applied, so "150"
     * is stored as 150 but getChargeUnits displays it as 1.
     */
    private static void setChargeUnits(Charge charge, String value) {
        Long unitsNumber = null;
        if (StringUtil.isEmpty(value))
            unitsNumber = new Long(1);
        else {
            long units = 0;
            try {
                // When parsing fails, units stays 0. The units <= 0 branch below then assigns 1
                // again, so the value set in the catch block is never what decides the result.
                units = Long.parseLong(value);
            } catch (Exception e) {
                unitsNumber = new Long(1);
            }
            if (units <= 0)
                unitsNumber = new Long(1);
            else
                unitsNumber = new Long(units);
        }
        charge.setUnits(unitsNumber);
    }

    /**
     * Takes a POS description and stores the code from getPosCode beside the description from
     * PicklistUtil, as the case and visit POS setters do.
     */
    private static void setChargePos(Charge charge, String value) {
        charge.setPos(getPosCode(value));
        charge.setPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setChargeLocation(Charge charge, String value) {
        charge.setLocation(value);
    }

    private static void setChargeDate(Charge charge, String value) {
        charge.setProcedureDate(DateUtil.convertToDate(value));
    }

    /**
     * Writes preference ids 0 to 35, casting each value to String. Id 0 is parsed into the default
     * date of birth. Ids 1, 6, 13 and 34 are stored as text, and all the rest are flags read with
     * StringUtil.convertToBoolean. Ids outside 0 to 35 are ignored.
     */
    public static void setFieldValue(PreferencesVO prefs, int id, Object value) {
        switch (id) {
            case 0:
                prefs.setDefaultDob(DateUtil.convertToDate((String) value));
                break;
            case 1:
                prefs.setDefaultLocation((String) value);
                break;
            case 2:
                prefs.setGpsSelectedLocations(StringUtil.convertToBoolean((String) value));
                break;
            case 3:
                prefs.setRememberLastDos(StringUtil.convertToBoolean((String) value));
                break;
            case 4:
                prefs.setAskForLocationOnLogin(StringUtil.convertToBoolean((String) value));
                break;
            case 5:
                prefs.setAskToSubmitChargesOnLogin(StringUtil.convertToBoolean((String) value));
                break;
            case 6:
                prefs.setPrimaryChargeScreen((String) value);
                break;
            case 7:
                prefs.setConfirmPatientRemoval(StringUtil.convertToBoolean((String) value));
                break;
            case 8:
                prefs.setHideRecentlyIcdUsedCodes(StringUtil.convertToBoolean((String) value));
                break;
            case 9:
                prefs.setHideRecentlyCptUsedCodes(StringUtil.convertToBoolean((String) value));
                break;
            case 10:
                prefs.setHideRecentlyModUsedCodes(StringUtil.convertToBoolean((String) value));
                break;
            case 11:
                prefs.setHideCodeNumbers(StringUtil.convertToBoolean((String) value));
                break;
            case 12:
                prefs.setDontSortDrilldowns(StringUtil.convertToBoolean((String) value));
                break;
            case 13:
                prefs.setAfterChargeGoTo((String) value);
                break;
            case 14:
                prefs.setSkipDateLocationScreen(StringUtil.convertToBoolean((String) value));
                break;
            case 15:
                prefs.setAppendMostRecentIcdsToFollowupCharge(StringUtil.convertToBoolean((String) value));
                break;
            case 16:
                prefs.setScrollToPatientAfterEdit(StringUtil.convertToBoolean((String) value));
                break;
            case 17:
                prefs.setAskToAddChargeAfterNewPatient(StringUtil.convertToBoolean((String) value));
                break;
            case 18:
                prefs.setAskToAddImageAfterNewPatient(StringUtil.convertToBoolean((String) value));
                break;
            case 19:
                prefs.setEnableQuickPick(StringUtil.convertToBoolean((String) value));
                break;
            case 20:
                prefs.setAppendMostRecentIcdsToCharge(StringUtil.convertToBoolean((String) value));
                break;
            case 21:
                prefs.setRequireLoginPassword(StringUtil.convertToBoolean((String) value));
                break;
            case 22:
                prefs.setKeepPatientSearchAfterAction(StringUtil.convertToBoolean((String) value));
                break;
            case 23:
                prefs.setEnableScreenLock(StringUtil.convertToBoolean((String) value));
                break;
            case 24:
                prefs.setEnableDuplicateChargeDetection(StringUtil.convertToBoolean((String) value));
                break;
            case 25:
                prefs.setDisableSavingChargesWithoutICDcodes(StringUtil.convertToBoolean((String) value));
                break;
            case 26:
                prefs.setDisableFutureDateOfService(StringUtil.convertToBoolean((String) value));
                break;
            case 27:
                prefs.setAddMyPrevIcdOnly(StringUtil.convertToBoolean((String) value));
                break;
            case 28:
                prefs.setUsePatientLocationNewCharges(StringUtil.convertToBoolean((String) value));
                break;
            case 29:
                prefs.setDisableNoIcdWarning(StringUtil.convertToBoolean((String) value));
                break;
            case 30:
                prefs.setBlockChargesWithoutCPT(StringUtil.convertToBoolean((String) value));
                break;
            case 31:
                prefs.setEnableNewChargeDosEmpty(StringUtil.convertToBoolean((String) value));
                break;
            // Cases 33 and 32 are listed out of order, but each maps to the same property as in
            // the getter, so the numbering still matches.
            case 33:
                prefs.setSubmitSchedulerApprovedChargesImmediately(StringUtil.convertToBoolean((String) value));
                break;
            case 32:
                prefs.setShowSchedulerOnLogin(StringUtil.convertToBoolean((String) value));
                break;
            case 34:
                prefs.setSelectedViewMode((String) value);
                break;
            case 35:
                prefs.setUseSubsequentDateOnClone(StringUtil.convertToBoolean((String) value));
                break;
        }
    }

    /**
     * Mirrors the setter, returning text for ids 0 to 35: dates through DateUtil, flags through
     * StringUtil, text preferences as stored. Any other id returns null.
     */
    public static Object getFieldValue(PreferencesVO prefs, int id) {
        Object res;
        switch (id) {
            case 0:
                res = DateUtil.convertToString(prefs.getDefaultDob());
                break;
            case 1:
                res = prefs.getDefaultLocation();
                break;
            case 2:
                res = StringUtil.convertToString(prefs.isGpsSelectedLocations());
                break;
            case 3:
                res = StringUtil.convertToString(prefs.isRememberLastDos());
                break;
            case 4:
                res = StringUtil.convertToString(prefs.isAskForLocationOnLogin());
                break;
            case 5:
                res = StringUtil.convertToString(prefs.isAskToSubmitChargesOnLogin());
                break;
            case 6:
                res = prefs.getPrimaryChargeScreen();
                break;
            case 7:
                res = StringUtil.convertToString(prefs.isConfirmPatientRemoval());
                break;
            case 8:
                res = StringUtil.convertToString(prefs.isHideRecentlyIcdUsedCodes());
                break;
            case 9:
                res = StringUtil.convertToString(prefs.isHideRecentlyCptUsedCodes());
                break;
            case 10:
                res = StringUtil.convertToString(prefs.isHideRecentlyModUsedCodes());
                break;
            case 11:
                res = StringUtil.convertToString(prefs.isHideCodeNumbers());
                break;
            case 12:
                res = StringUtil.convertToString(prefs.isDontSortDrilldowns());
                break;
            case 13:
                res = prefs.getAfterChargeGoTo();
                break;
            case 14:
                res = StringUtil.convertToString(prefs.isSkipDateLocationScreen());
                break;
            case 15:
                res = StringUtil.convertToString(prefs.isAppendMostRecentIcdsToFollowupCharge());
                break;
            case 16:
                res = StringUtil.convertToString(prefs.isScrollToPatientAfterEdit());
                break;
            case 17:
                res = StringUtil.convertToString(prefs.isAskToAddChargeAfterNewPatient());
                break;
            case 18:
                res = StringUtil.convertToString(prefs.isAskToAddImageAfterNewPatient());
                break;
            case 19:
                res = StringUtil.convertToString(prefs.isEnableQuickPick());
                break;
            case 20:
                res = StringUtil.convertToString(prefs.isAppendMostRecentIcdsToCharge());
                break;
            case 21:
                res = StringUtil.convertToString(prefs.isRequireLoginPassword());
                break;
            case 22:
                res = StringUtil.convertToString(prefs.isKeepPatientSearchAfterAction());
                break;
            case 23:
                res = StringUtil.convertToString(prefs.isEnableScreenLock());
                break;
            case 24:
                res = StringUtil.convertToString(prefs.isEnableDuplicateChargeDetection());
                break;
            case 25:
                res = StringUtil.convertToString(prefs.isDisableSavingChargesWithoutICDcodes());
                break;
            case 26:
                res = StringUtil.convertToString(prefs.isDisableFutureDateOfService());
                break;
            case 27:
                res = StringUtil.convertToString(prefs.isAddMyPrevIcdOnly());
                break;
            case 28:
                res = StringUtil.convertToString(prefs.isUsePatientLocationNewCharges());
                break;
            case 29:
                res = StringUtil.convertToString(prefs.isDisableNoIcdWarning());
                break;
            case 30:
                res = StringUtil.convertToString(prefs.isBlockChargesWithoutCPT());
                break;
            case 31:
                res = StringUtil.convertToString(prefs.isEnableNewChargeDosEmpty());
                break;
            case 32:
                res = StringUtil.convertToString(prefs.isShowSchedulerOnLogin());
                break;
            case 33:
                res = StringUtil.convertToString(prefs.isSubmitSchedulerApprovedChargesImmediately());
                break;
            case 34:
                res = prefs.getSelectedViewMode();
                break;
            case 35:
                res = StringUtil.convertToString(prefs.isUseSubsequentDateOnClone());
                break;
            default:
                res = null;
                break;
        }
        return res;
    }

    /**
     * Reads profile fields for ids 0 to 7 and notification settings for ids 12 to 15. The sound
     * ids fall back to "Default" when the user has none selected. Other ids return null.
     */
    public static Object getFieldValue(User user, int id) {
        String defaultSound = "Default";
        Object res;
        switch (id) {
            case 0:
                res = user.getLastName();
                break;
            case 1:
                res = user.getFirstName();
                break;
            case 2:
                res = user.getCellPhone();
                break;
            case 3:
                res = user.getEmailAddress();
                break;
            case 4:
                res = user.getNpi();
                break;
            case 5:
                res = user.getCity();
                break;
            case 6:
                res = user.getState();
                break;
            case 7:
                res = StringUtil.convertToString(user.isOptinSearch());
                break;
            case 8:
                // Id 8 comes from the application-wide settings manager, not from the user passed
                // in, so it gives the same value for any user.
                res = AppSingleton.getInstance().getSettingsManager().getMessageFontSize();
                break;
            case 9:
                res = REMOVE;
                break;
            case 10:
                res = ARCHIVE;
                break;
            case 11:
                res = RESET;
                break;
            case 12:
                res = StringUtil.convertToString(user.isPlaySoundOnPushNotification());
                break;
            case 13:
                res = StringUtil.convertToString(user.isVibrateOnPushNotification());
                break;
            case 14:
                // A null sound selection is shown as "Default". The setter stores whatever text it
                // receives, so choosing "Default" stores that literal text.
                res = user.getSelectedPushNotificationSound() != null
                        ? user.getSelectedPushNotificationSound() : defaultSound;
                break;
            case 15:
                res = user.getSelectedUrgentPushNotificationSound() != null
                        ? user.getSelectedUrgentPushNotificationSound() : defaultSound;
                break;
            default:
                res = null;
                break;
        }
        return res;
    }

    /**
     * Handles ids 0 to 7 and 12 to 15 only. Ids 8 to 11 have no case, so the message font size and
     * the three action captions cannot be written here. Flags are parsed with
     * StringUtil.convertToBoolean, and the other values are cast to String.
     */
    public static void setFieldValue(User user, int id, Object value) {
        switch (id) {
            case 0:
                user.setLastName((String) value);
                break;
            case 1:
                user.setFirstName((String) value);
                break;
            case 2:
                user.setCellPhone((String) value);
                break;
            case 3:
                user.setEmailAddress((String) value);
                break;
            case 4:
                user.setNpi((String) value);
                break;
            case 5:
                user.setCity((String) value);
                break;
            case 6:
                user.setState((String) value);
                break;
            case 7:
                user.setOptinSearch(StringUtil.convertToBoolean((String) value));
                break;
            case 12:
                user.setPlaySoundOnPushNotification(StringUtil.convertToBoolean((String) value));
                break;
            case 13:
                user.setVibrateOnPushNotification(StringUtil.convertToBoolean((String) value));
                break;
            case 14:
                user.setSelectedPushNotificationSound((String) value);
                break;
            case 15:
                user.setSelectedUrgentPushNotificationSound((String) value);
                break;
        }
    }

    /**
     * Switches on the enum constant's ordinal, so the numbers depend on the declaration order of
     * EFollowUpDischargeField. Reordering or inserting constants would shift every mapping.
     * Ordinal 0, and any ordinal above 12, returns null. Ordinals 1 and 10 are dates formatted
     * with DateUtil; the others are returned as stored.
     */
    public static Object getFieldValue(FollowUpDischarge discharge,
                                       FollowUpDischargeScreen.EFollowUpDischargeField field) {
        Object res;
        switch (field.ordinal()) {
            case 1:
                res = DateUtil.convertToString(discharge.getDischargeDate());
                break;
            case 2:
                res = discharge.getDischargeDisposition();
                break;
            case 3:
                res = discharge.getFollowUpReason();
                break;
            case 4:
                res = discharge.getFollowUpWhen();
                break;
            case 5:
                res = discharge.getFollowUpLocation();
                break;
            case 6:
                res = discharge.getFollowUpProvider();
                break;
            case 7:
                res = discharge.getFollowUpDialysisDays();
                break;
            case 8:
                res = discharge.getFollowUpDialysisShift();
                break;
            case 9:
                res = discharge.getFollowUpComment();
                break;
            case 10:
                res = DateUtil.convertToString(discharge.getAdmitDate());
                break;
            case 11:
                res = discharge.getServiceLocation();
                break;
            case 12:
                res = discharge.getServiceRoom();
                break;
            default:
                res = null;
                break;
        }
        return res;
    }

    /**
     * Uses the same ordinal numbering as the getter, so both must change together if the enum
     * changes. Ordinal 0 and unknown ordinals write nothing. Ordinals 1 and 10 are parsed as
     * dates, and the rest are cast to String.
     */
    public static void setFieldValue(FollowUpDischarge discharge,
                                     FollowUpDischargeScreen.EFollowUpDischargeField field, Object value) {
        switch (field.ordinal()) {
            case 1:
                discharge.setDischargeDate(DateUtil.convertToDate((String) value));
                break;
            case 2:
                discharge.setDischargeDisposition((String) value);
                break;
            case 3:
                discharge.setFollowUpReason((String) value);
                break;
            case 4:
                discharge.setFollowUpWhen((String) value);
                break;
            case 5:
                discharge.setFollowUpLocation((String) value);
                break;
            case 6:
                discharge.setFollowUpProvider((String) value);
                break;
            case 7:
                discharge.setFollowUpDialysisDays((String) value);
                break;
            case 8:
                discharge.setFollowUpDialysisShift((String) value);
                break;
            case 9:
                discharge.setFollowUpComment((String) value);
                break;
            case 10:
                discharge.setAdmitDate(DateUtil.convertToDate((String) value));
                break;
            case 11:
                discharge.setServiceLocation((String) value);
                break;
            case 12:
                discharge.setServiceRoom((String) value);
                break;
        }
    }

    /**
     * Only ordinals 1 to 3 of EFollowUpAppointmentField map to appointment properties. Every other
     * ordinal, including 0, returns null.
     */
    public static Object getFieldValue(FollowUpAppointment appointment,
                                       FollowUpAppointmentScreen.EFollowUpAppointmentField field) {
        Object res;
        switch (field.ordinal()) {
            case 1:
                res = appointment.getFollowUpWhen();
                break;
            case 2:
                res = appointment.getDisposition();
                break;
            case 3:
                res = appointment.getPlannedProcedure();
                break;
            default:
                res = null;
                break;
        }
        return res;
    }

    /**
     * Ordinal 1 is normalised before it is stored; ordinals 2 and 3 are stored as given. Like the
     * discharge pair, the mapping follows the enum's declaration order.
     */
    public static void setFieldValue(FollowUpAppointment appointment,
                                     FollowUpAppointmentScreen.EFollowUpAppointmentField field, Object value) {
        switch (field.ordinal()) {
            case 1: {
                // A leading minus sign is dropped before the value is stored
                String when = (String) value;
                // The minus check runs before the trim. So "-3 weeks" is stored as "3 weeks", but
                // " -3 weeks" keeps its sign and is stored as "-3 weeks". Only one leading minus
                // is removed, and null is stored as null.
                if (when != null && when.startsWith("-")) {
                    when = when.substring(1);
                }
                appointment.setFollowUpWhen(when != null ? when.trim() : when);
                break;
            }
            case 2:
                appointment.setDisposition((String) value);
                break;
            case 3:
                appointment.setPlannedProcedure((String) value);
                break;
        }
    }

    /**
     * Replaces a value that StringUtil.isEmpty reports as empty with the "Not assigned"
     * placeholder, and returns other values unchanged. It is applied only on read; no setter in
     * this class removes the placeholder.
     */
    public static String cleanupValue(String value) {
        String res = value;
        if (StringUtil.isEmpty(res)) {
            res = "Not assigned";
        }
        return res;
    }

    /**
     * SSNs pass through StringUtil.normalizeSSN on both read and write, so displayed and stored
     * forms follow the same normalisation.
     */
    private static String getPatientSsn(Patient patient) {
        return StringUtil.normalizeSSN(patient.getSsn());
    }

    /**
     * An empty marital status reads as PicklistUtil.MARITAL_STATUS_UNKNOWN. The setter stores
     * whatever text it receives, so this default exists only on display.
     */
    private static String getPatientMaritalStatus(Patient patient) {
        String res = patient.getMaritalStatus();
        if (StringUtil.isEmpty(res)) {
            res = PicklistUtil.MARITAL_STATUS_UNKNOWN;
        }
        return res;
    }

    /**
     * All four phone fields (phone, phone 2, phone 3 and emergency phone) pass through
     * StringUtil.normalizePhone on both read and write.
     */
    private static String getPatientPhone(Patient patient) {
        return StringUtil.normalizePhone(patient.getPhone());
    }

    private static String getPatientPhone3(Patient patient) {
        return StringUtil.normalizePhone(patient.getPhone3());
    }

    private static void setPatientPhone3(Patient patient, String value) {
        patient.setPhone3(StringUtil.normalizePhone(value));
    }

    private static String getPatientPrefix(Patient patient) {
        return patient.getPrefix();
    }

    private static void setPatientAge(Patient patient, String value) {
        patient.setAge(value);
    }

    private static void setPatientXcover(Patient patient, String value) {
        patient.setXcover(value);
    }

    private static void setPatientNotes(Patient patient, String value) {
        patient.setNotes(value);
    }

    private static void setPatientPcp(Patient patient, String value) {
        patient.setPcp(value);
    }

    private static void setPatientConsultingProviders(Patient patient, String value) {
        patient.setConsultingProviders(value);
    }

    private static void setPatientDoctor(Patient patient, String value) {
        patient.setOwnerPhysician(value);
    }

    /**
     * An empty emergency relationship reads as PicklistUtil.RELATIONSHIP_OTHER. As with marital
     * status, the setter stores its input without this default.
     */
    private static String getEmergencyRelationship(Patient patient) {
        String res = patient.getEmergencyRelationship();
        if (StringUtil.isEmpty(res)) {
            res = PicklistUtil.RELATIONSHIP_OTHER;
        }
        return res;
    }

    private static void setPatientEmergencyRelationship(Patient patient, String value) {
        patient.setEmergencyRelationship(value);
    }

    private static String getPatientEmergencyPhone(Patient patient) {
        return StringUtil.normalizePhone(patient.getEmergencyPhone());
    }

    private static void setPatientEmergencyPhone(Patient patient, String value) {
        patient.setEmergencyPhone(StringUtil.normalizePhone(value));
    }

    private static void setPatientEmergencyContact(Patient patient, String value) {
        patient.setEmergencyContact(value);
    }

    private static String getPatientPhone2(Patient patient) {
        return StringUtil.normalizePhone(patient.getPhone2());
    }

    private static void setPatientPhone2(Patient patient, String value) {
        patient.setPhone2(StringUtil.normalizePhone(value));
    }

    /**
     * The employer address setters change the object returned by getEmployerAddress() in place, so
     * that object must not be null.
     */
    private static void setPatientEmployerZip(Patient patient, String value) {
        patient.getEmployerAddress().setZip(value);
    }

    private static void setPatientEmployerState(Patient patient, String value) {
        patient.getEmployerAddress().setState(value);
    }

    private static void setPatientEmployerCity(Patient patient, String value) {
        patient.getEmployerAddress().setCity(value);
    }

    private static void setPatientEmployerAddress(Patient patient, String value) {
        patient.getEmployerAddress().setAddress1(value);
    }

    private static void setPatientEmployer(Patient patient, String value) {
        patient.setEmployer(value);
    }

    /**
     * Employment and student flags are parsed from text with StringUtil.convertToBoolean, the
     * inverse of the convertToString used when they are displayed.
     */
    private static void setPatientIsEmployed(Patient patient, String value) {
        patient.setEmployed(StringUtil.convertToBoolean(value));
    }

    private static void setPatientIsPartTimeStudent(Patient patient, String value) {
        patient.setPartTimeStudent(StringUtil.convertToBoolean(value));
    }

    private static void setPatientIsFullTimeStudent(Patient patient, String value) {
        patient.setFullTimeStudent(StringUtil.convertToBoolean(value));
    }

    /**
     * The date of death is read and written as DateUtil text and is independent of the deceased
     * flag at id 33. Setting one does not change the other.
     */
    private static String getPatientDateOfDeath(Patient patient) {
        return DateUtil.convertToString(patient.getDateOfDeath());
    }

    private static void setPatientDateOfDeath(Patient patient, String value) {
        patient.setDateOfDeath(DateUtil.convertToDate(value));
    }

    private static void setPatientIsDeceased(Patient patient, String value) {
        patient.setDeceased(StringUtil.convertToBoolean(value));
    }

    private static void setPatientPrefix(Patient patient, String value) {
        patient.setPrefix(value);
    }

    private static void setPatientSuffix(Patient patient, String value) {
        patient.setSuffix(value);
    }

    private static void setPatientPhone(Patient patient, String value) {
        patient.setPhone(StringUtil.normalizePhone(value));
    }

    private static void setPatientZip(Patient patient, String value) {
        patient.getAddress().setZip(value);
    }

    private static void setPatientState(Patient patient, String value) {
        patient.getAddress().setState(value);
    }

    private static void setPatientCity(Patient patient, String value) {
        patient.getAddress().setCity(value);
    }

    private static void setPatientAddress(Patient patient, String value) {
        patient.getAddress().setAddress1(value);
    }

    private static void setPatientEmail(Patient patient, String value) {
        patient.setEmail(value);
    }

    private static void setPatientMaritalStatus(Patient patient, String value) {
        patient.setMaritalStatus(value);
    }

    private static void setPatientSsn(Patient patient, String value) {
        patient.setSsn(StringUtil.normalizeSSN(value));
    }

    private static void setPatientMrn(Patient patient, String value) {
        patient.setMrn(value);
    }

    private static void setPatientAccount(Patient patient, String value) {
        patient.setAccount(value);
    }

    /**
     * Stores only the one-letter code from getGenderCode: "Male" becomes "M" and empty text
     * becomes "U". getGenderDesc expands the code again on read.
     */
    private static void setPatientGender(Patient patient, String value) {
        patient.setGender(getGenderCode(value));
    }

    /**
     * Id 19 reads and writes the patient's dialysisInitialDate, which is separate from the
     * dialysis start date at id 18.
     */
    private static void setPatientFirstDialysisDate(Patient patient, String value) {
        patient.setDialysisInitialDate(DateUtil.convertToDate(value));
    }

    private static void setPatientDialysisStartDate(Patient patient, String value) {
        patient.setDialysisStartDate(DateUtil.convertToDate(value));
    }

    private static void setPatientDialysisTreamentReason(Patient patient, String value) {
        patient.setDialysisStartReason(value);
    }

    /**
     * Dialysis POS stores a code from getPosCode and a description from PicklistUtil, as the
     * primary, guest and hospital POS setters do.
     */
    private static void setPatientDialysisPos(Patient patient, String value) {
        patient.setDialysisPos(getPosCode(value));
        patient.setDialysisPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setPatientDialysisLocation(Patient patient, String value) {
        patient.setDialysisLocation(value);
    }

    /**
     * Id 14 parses its text into the location transfer date. The paired reason at id 13 is stored
     * as plain text.
     */
    private static void setPatientServiceTransferDate(Patient patient, String value) {
        patient.setLocationTransferDate(DateUtil.convertToDate(value));
    }

    private static void setPatientServiceTransferReason(Patient patient, String value) {
        patient.setLocationTransferReason(value);
    }

    private static void setPatientReferring(Patient patient, String value) {
        patient.setReferring(value);
    }

    private static void setPatientRoom(Patient patient, String value) {
        patient.setServiceRoom(value);
    }

    /**
     * Id 10 parses the admission date with DateUtil. Text DateUtil cannot parse is stored as
     * whatever convertToDate returns for it.
     */
    private static void setPatientAdmissionDate(Patient patient, String value) {
        patient.setAdmitDate(DateUtil.convertToDate(value));
    }

    private static void setPatientHospitalPos(Patient patient, String value) {
        patient.setHospitalPos(getPosCode(value));
        patient.setHospitalPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setPatientHospitalLocation(Patient patient, String value) {
        patient.setHospitalLocation(value);
    }

    private static void setPatientGuestLocation(Patient patient, String value) {
        patient.setGuestLocation(value);
    }

    private static void setPatientGuestPos(Patient patient, String value) {
        patient.setGuestPos(getPosCode(value));
        patient.setGuestPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    private static void setPatientPos(Patient patient, String value) {
        patient.setPos(getPosCode(value));
        patient.setPosDesc(PicklistUtil.getPosCodeDesc(value));
    }

    /**
     * Looks up the PosCode whose description matches posDesc and returns its code. When PosUtil
     * finds none, it returns PosUtil.OTHER_PLACE_OF_SERVICE_CODE, so each POS setter here stores a
     * code even for unknown or empty text.
     */
    public static String getPosCode(String posDesc) {
        PosCode posCode = PosUtil.getPosCodeForDesc(posDesc);
        return posCode != null ? posCode.getCode() : PosUtil.OTHER_PLACE_OF_SERVICE_CODE;
    }

    /**
     * Id 4 sets the service location. Guest, hospital and dialysis locations have their own ids
     * (6, 8 and 15) and setters.
     */
    private static void setPatientLocation(Patient patient, String value) {
        patient.setServiceLocation(value);
    }

    private static void setPatientLastSeenDate(Patient patient, String value) {
        patient.setLastSeenDate(DateUtil.convertToDate(value));
    }

    private static String getPatientLastSeenDate(Patient patient) {
        return DateUtil.convertToString(patient.getLastSeenDate());
    }

    private static String getPatientFirstDialysisDate(Patient patient) {
        return DateUtil.convertToString(patient.getDialysisInitialDate());
    }

    /**
     * Ids 53 and 54 hold the last seen date and the last service date. Both are DateUtil text on
     * display and parsed back on write.
     */
    private static String getPatientLastServiceDate(Patient patient) {
        return DateUtil.convertToString(patient.getLastServiceDate());
    }

    private static void setPatientLastServiceDate(Patient patient, String value) {
        patient.setLastServiceDate(DateUtil.convertToDate(value));
    }

    private static void setPatientServiceGroups(Patient patient, String value) {
        patient.setServiceGroups(value);
    }

    /**
     * Reduces any non-empty value to its first character in upper case, so "female" and "F" both
     * give "F". Text StringUtil.isEmpty treats as empty gives "U". The letter is not checked
     * against the gender list.
     */
    public static String getGenderCode(String value) {
        if (StringUtil.isEmpty(value)) {
            return "U";
        } else {
            return value.substring(0, 1).toUpperCase();
        }
    }

    /**
     * The inverse of getPosCode: it finds the picklist entry for a code and returns its
     * description, or PosUtil.OTHER_PLACE_OF_SERVICE_DESC when no entry is found.
     */
    public static String getPosDesc(String posCode) {
        Picklist pos = PosUtil.getPosCodeForCode(posCode);
        return pos != null ? pos.getDesc() : PosUtil.OTHER_PLACE_OF_SERVICE_DESC;
    }

    private static String getPatientDob(Patient patient) {
        String dob = DateUtil.convertToString(patient.getDob());
        return dob;
    }

    private static void setPatientDob(Patient patient, String dob) {
        patient.setDob(DateUtil.convertToDate(dob));
    }

    /**
     * Walks PicklistUtil.getGenderList and returns the first entry whose first character
     * StringUtil.isSame matches the code. For example, with code "M", the first entry starting
     * with M is chosen. If no entry matches, the result stays PicklistUtil.GENDER_UNSPECIFIED.
     */
    public static String getGenderDesc(String genderCode) {
        String genderDesc = PicklistUtil.GENDER_UNSPECIFIED;
        ArrayList genders = PicklistUtil.getGenderList();
        for (int i = 0; i < genders.size(); i++) {
            String gender = (String) genders.get(i);
            if (StringUtil.isSame(gender.substring(0, 1), genderCode)) {
                genderDesc = gender;
                break;
            }
        }
        return genderDesc;
    }

    private static String getPatientDialysisStartDate(Patient patient) {
        return DateUtil.convertToString(patient.getDialysisStartDate());
    }

    private static String getPatientLocationTransferDate(Patient patient) {
        return DateUtil.convertToString(patient.getLocationTransferDate());
    }

    private static String getPatientAdmitDate(Patient patient) {
        return DateUtil.convertToString(patient.getAdmitDate());
    }


}
