package com.renvorio.mdcoder.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the per-day patient counts of the schedule replies (getStagedPatientsAndVisitsForDate,
 * getMipsPatients, getAppointmentCountsForDateRange): "AppointmentCounts" is a list of
 * {AppointmentDate "MM/dd/yyyy", PatientCount}. The count text is what the calendar shows on that
 * day. A reply without counts gives an empty map.
 */
public final class SyncUtil {

    public static HashMap<Date, String> convertToPatientScheduledCounts(Map returnedData) {
        HashMap<Date, String> counts = new HashMap<Date, String>();
        Object list = returnedData == null ? null : returnedData.get("AppointmentCounts");
        if (list instanceof Vector) {
            for (Object item : (Vector) list) {
                if (item instanceof Map && ((Map) item).get("AppointmentDate") instanceof String) {
                    Map map = (Map) item;
                    Date day = DateUtil.convertToDate((String) map.get("AppointmentDate"), "MM/dd/yyyy");
                    if (day != null) {
                        counts.put(day, (String) map.get("PatientCount"));
                    }
                }
            }
        }
        return counts;
    }
}
