/*
 * Records whether one measure was completed for a patient on a date of service at a named
 * location, as a mutable value holder.
 */
package com.renvorio.mdcoder.dao.model;

public class MipsMeasure {

    /**
     * Starts with patientKey -1 and empty strings instead of null. setPatientKey still accepts
     * null.
     */
    public Long patientKey = -1L;
    public String measure = "";
    /**
     * The date of service is kept as a String, so no date parsing or format check happens here.
     */
    public String dateOfService = "";
    public String locationName = "";
    /**
     * Starts false until setCompleted is called.
     */
    public boolean completed = false;

    public MipsMeasure() {
    }

    public String getDateOfService() {
        return dateOfService;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getMeasure() {
        return measure;
    }

    public Long getPatientKey() {
        return patientKey;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setDateOfService(String dateOfService) {
        this.dateOfService = dateOfService;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setMeasure(String measure) {
        this.measure = measure;
    }

    public void setPatientKey(Long patientKey) {
        this.patientKey = patientKey;
    }
}
