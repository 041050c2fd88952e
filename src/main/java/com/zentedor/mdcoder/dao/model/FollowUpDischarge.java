/*
 * Mutable record of one follow-up, keyed by followUpDischargeKey and linked to a patient by
 * patientKey. It carries the follow-up place, provider, timing, dialysis days and shift, reason
 * and comment alongside discharge and admission details. Every accessor reads or writes a single
 * field with no checks, so the object does no validation of its own. The three booleans start
 * false and change only through their setters, so callers must keep them in step with their edits.
 */
package com.zentedor.mdcoder.dao.model;

import java.util.Date;

public class FollowUpDischarge {
    /**
     * Both keys are boxed Long, so they start as null and can hold null, unlike a primitive long.
     */
    public Long followUpDischargeKey;
    public Long patientKey;
    public String type;
    public String followUpLocation;
    public String followUpProvider;
    /**
     * Timing is kept here as free text, while the discharge and admit dates below are Date
     * objects.
     */
    public String followUpWhen;
    public String followUpDialysisDays;
    public String followUpDialysisShift;
    public String followUpReason;
    public String followUpComment;
    /**
     * Getters return the stored Date itself and setters keep the passed object, so mutating either
     * one changes this record too.
     */
    public Date dischargeDate;
    public String dischargeDisposition;
    public String dischargedFromLocation;
    public String serviceLocation;
    public String serviceRoom;
    public Date admitDate;
    public boolean updateRemote; //flag to indicate when we need to update this record remotely
    public boolean cacheChanged;
    /**
     * Like cacheChanged and updateRemote, this is false on construction and set only through its
     * setter; no other method here changes it.
     */
    public boolean inDatabase;

    // Following Up
    public static final String FOLLOW_UP_TYPE_DISCHARGE = "DISCHARGE";
    public static final String FOLLOW_UP_TYPE_OFFICE = "OFFICE_FU";
    // Dispositions
    public static final String DISPOSITION_REQUIRING_REASON = "EXP";
    public static final String DISPOSITION_REQUIRING_NOTHING = "NONE";
    public static final String DISPOSITION_DIALYSIS_REQUIRING_NOTHING = "DIALYSIS F/U";
    public static final String DISPOSITION_NEW_ESRD = "NEW ESRD";
    public static final String DISPOSITION_TRANSPLANT = "TRANSPLANT";
    public static final String DISPOSITION_WITH_OPTIONAL_NOTE = "OTHER";
    /**
     * T/O here and T/O: TO OUR UNIT below share the prefix T/O, so a prefix test such as
     * startsWith("T/O") would match both; only an exact comparison tells them apart.
     */
    public static final String DISPOSITION_TRANSFER_OUT = "T/O";
    public static final String DISPOSITION_TRANSFER_IN_FROM_OUR_UNIT = "T/I: FROM OUR UNIT";
    public static final String DISPOSITION_TRANSFER_OUT_TO_OUR_UNIT = "T/O: TO OUR UNIT";

    public Date getAdmitDate() {
	return admitDate;
    }

    public Date getDischargeDate() {
	return dischargeDate;
    }

    public String getDischargeDisposition() {
	return dischargeDisposition;
    }

    public String getDischargedFromLocation() {
	return dischargedFromLocation;
    }

    public String getFollowUpComment() {
	return followUpComment;
    }

    public String getFollowUpDialysisDays() {
	return followUpDialysisDays;
    }

    public String getFollowUpDialysisShift() {
	return followUpDialysisShift;
    }

    public Long getFollowUpDischargeKey() {
	return followUpDischargeKey;
    }

    public String getFollowUpLocation() {
	return followUpLocation;
    }

    public String getFollowUpProvider() {
	return followUpProvider;
    }

    public String getFollowUpReason() {
	return followUpReason;
    }

    public String getFollowUpWhen() {
	return followUpWhen;
    }

    public Long getPatientKey() {
	return patientKey;
    }

    public String getServiceLocation() {
	return serviceLocation;
    }

    public String getServiceRoom() {
	return serviceRoom;
    }

    public String getType() {
	return type;
    }

    public boolean isCacheChanged() {
	return cacheChanged;
    }

    public boolean isInDatabase() {
	return inDatabase;
    }

    public boolean isUpdateRemote() {
	return updateRemote;
    }

    public void setAdmitDate(Date admitDate) {
	this.admitDate = admitDate;
    }

    public void setCacheChanged(boolean cacheChanged) {
	this.cacheChanged = cacheChanged;
    }

    public void setDischargeDate(Date dischargeDate) {
	this.dischargeDate = dischargeDate;
    }

    /**
     * Stores any string; nothing in this class checks it against the DISPOSITION constants.
     */
    public void setDischargeDisposition(String dischargeDisposition) {
	this.dischargeDisposition = dischargeDisposition;
    }

    public void setDischargedFromLocation(String dischargedFromLocation) {
	this.dischargedFromLocation = dischargedFromLocation;
    }

    public void setFollowUpComment(String followUpComment) {
	this.followUpComment = followUpComment;
    }

    public void setFollowUpDialysisDays(String followUpDialysisDays) {
	this.followUpDialysisDays = followUpDialysisDays;
    }

    public void setFollowUpDialysisShift(String followUpDialysisShift) {
	this.followUpDialysisShift = followUpDialysisShift;
    }

    public void setFollowUpDischargeKey(Long followUpDischargeKey) {
	this.followUpDischargeKey = followUpDischargeKey;
    }

    public void setFollowUpLocation(String followUpLocation) {
	this.followUpLocation = followUpLocation;
    }

    public void setFollowUpProvider(String followUpProvider) {
	this.followUpProvider = followUpProvider;
    }

    public void setFollowUpReason(String followUpReason) {
	this.followUpReason = followUpReason;
    }

    public void setFollowUpWhen(String followUpWhen) {
	this.followUpWhen = followUpWhen;
    }

    public void setInDatabase(boolean inDatabase) {
	this.inDatabase = inDatabase;
    }

    public void setPatientKey(Long patientKey) {
	this.patientKey = patientKey;
    }

    public void setServiceLocation(String serviceLocation) {
	this.serviceLocation = serviceLocation;
    }

    public void setServiceRoom(String serviceRoom) {
	this.serviceRoom = serviceRoom;
    }

    /**
     * Stores any string; nothing in this class checks it against FOLLOW_UP_TYPE_DISCHARGE or
     * FOLLOW_UP_TYPE_OFFICE.
     */
    public void setType(String type) {
	this.type = type;
    }

    public void setUpdateRemote(boolean updateRemote) {
	this.updateRemote = updateRemote;
    }
}
