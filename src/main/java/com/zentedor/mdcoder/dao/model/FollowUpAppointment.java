/*
 * Plain holder for a follow-up appointment: a patient ID, timing text, a disposition and a planned
 * procedure, plus a change flag. Each getter returns its field and each setter overwrites it
 * without checks, so the string fields stay null until set.
 */
package com.zentedor.mdcoder.dao.model;

public class FollowUpAppointment {
    public String followUpAppointmentPatientID; // patient ID associated with the record
    public String followUpWhen;
    public String disposition;
    public String plannedProcedure;
    /**
     * No setter in this class touches this flag, so it stays false until setCacheChanged is
     * called, whatever other fields change.
     */
    public boolean cacheChanged;

    /**
     * setDisposition stores any string; nothing in this class compares it with this value.
     */
    public static final String DISPOSITION_REQUIRING_REASON = "Procedure";

    public String getDisposition() {
	return disposition;
    }

    /**
     * @return the followUpAppointmentPatientID
     */
    public String getFollowUpAppointmentPatientID() {
	return followUpAppointmentPatientID;
    }

    public String getFollowUpWhen() {
	return followUpWhen;
    }

    public String getPlannedProcedure() {
	return plannedProcedure;
    }

    public boolean isCacheChanged() {
	return cacheChanged;
    }

    public void setCacheChanged(boolean cacheChanged) {
        this.cacheChanged = cacheChanged;
    }

    public void setDisposition(String disposition) {
	this.disposition = disposition;
    }

    /**
     * @param followUpAppointmentPatientID
     *            the followUpAppointmentPatientID to set
     */
    public void setFollowUpAppointmentPatientID(
	    String followUpAppointmentPatientID) {
	this.followUpAppointmentPatientID = followUpAppointmentPatientID;
    }

    public void setFollowUpWhen(String followUpWhen) {
	this.followUpWhen = followUpWhen;
    }

    public void setPlannedProcedure(String plannedProcedure) {
	this.plannedProcedure = plannedProcedure;
    }
}
