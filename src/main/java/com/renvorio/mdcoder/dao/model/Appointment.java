/*
 * Builds an appointment record from a string-keyed map, such as a parsed response, and then
 * exposes each value through public fields and plain getters and setters. initWithDictionary is
 * the only place that converts values. It parses the two dates with one fixed pattern and reads
 * the all-day flag from text, while every other entry is copied as the raw string. Nothing here
 * checks that keys are present or that the stop date follows the start date.
 */
package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.DateUtil;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class Appointment {

    /**
     * Each map value is cast to String, so an entry holding another type throws
     * ClassCastException, while an absent key simply leaves the matching field null.
     */
    public static Appointment initWithDictionary(HashMap dictionary) {

        Appointment appt = new Appointment();
        appt.key = (String) dictionary.get("Id");
        appt.title = (String) dictionary.get("Title");
        appt.subTitle = (String) dictionary.get("SubTitle");
        appt.color = (String) dictionary.get("Color");

        // Dates are parsed only when the text is non-empty, so a missing or blank StartDate or
        // StopDate leaves the field null instead of passing empty text to DateUtil. Present text
        // must follow the year-month-day hour:minute pattern given here.
        String str = (String) dictionary.get("StartDate");
        if (!StringUtils.isEmpty(str)) {
            appt.startDate = DateUtil.convertToDate(str, "yyyy-MM-dd HH:mm");
        }

        str = (String) dictionary.get("StopDate");
        if (!StringUtils.isEmpty(str)) {
            appt.stopDate = DateUtil.convertToDate(str, "yyyy-MM-dd HH:mm");
        }

        appt.patientKey = (String) dictionary.get("PatientKey");
        appt.patientName = (String) dictionary.get("PatientName");
        appt.patientDob = (String) dictionary.get("PatientDob");
        appt.providerKey = (String) dictionary.get("ProviderKey");
        appt.providerName = (String) dictionary.get("ProviderName");

        // Only the text "true", in any letter case, sets the flag. "TRUE" gives true, "yes" or "1"
        // give false, and a missing or empty value keeps the default false.
        str = (String) dictionary.get("AllDayEvent");
        if (!StringUtils.isEmpty(str)) {
            appt.allDayEvent = "true".equalsIgnoreCase(str);
        }

        // Duration stays the raw string paired with DurationUnits as given, and neither is turned
        // into a number here.
        appt.duration = (String) dictionary.get("Duration");
        appt.durationUnits = (String) dictionary.get("DurationUnits");
        appt.location = (String) dictionary.get("Location");
        appt.locationKey = (String) dictionary.get("LocationKey");

        return appt;
    }

    public String title;
    public String subTitle;
    public String color;

    public Date startDate;
    public Date stopDate;

    public String patientKey;
    public String patientName;
    public String patientDob;

    public String providerKey;
    public String providerName;

    /**
     * Defaults to false, and initWithDictionary changes it only when AllDayEvent text is present.
     */
    public boolean allDayEvent;
    public String duration;
    public String durationUnits;

    public String location;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getColor() {
        return color;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public String getPatientKey() {
        return patientKey;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientDob() {
        return patientDob;
    }

    public String getProviderKey() {
        return providerKey;
    }

    public String getProviderName() {
        return providerName;
    }

    public boolean isAllDayEvent() {
        return allDayEvent;
    }

    public String getDuration() {
        return duration;
    }

    public String getDurationUnits() {
        return durationUnits;
    }

    public String getLocation() {
        return location;
    }

    public String key;

    public String getKey() {
        return key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public void setPatientKey(String patientKey) {
        this.patientKey = patientKey;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPatientDob(String patientDob) {
        this.patientDob = patientDob;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDurationUnits(String durationUnits) {
        this.durationUnits = durationUnits;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocationKey() {
        return locationKey;
    }

    public void setLocationKey(String locationKey) {
        this.locationKey = locationKey;
    }

    public String locationKey;

}
