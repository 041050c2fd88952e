/*
 * Shows the user's appointments in a week view, loading them one month at a time over RPC and
 * caching them under a "yyyy-MM" key. When the view asks for a month it has not seen,
 * onMonthChange stores an empty placeholder, requests that month's date range through
 * patientHelper, and returns no events for now. rpcResultCallback groups the returned appointments
 * by start month, merges them into the cache, and posts a dataset refresh. The view then calls
 * onMonthChange again and gets events built from the cache. patientHelper is created in onCreate
 * and must exist before any month is requested.
 */
package com.renvorio.mdcoder.ui.screen;

import android.graphics.Color;
import android.os.Bundle;

import app.util.DataHelpers;

import com.alamkanak.weekview.WeekViewEvent;
import com.renvorio.mdcoder.dao.model.Appointment;
import com.renvorio.mdcoder.util.DateUtil;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class BasicCalendarActivity extends ScheduleScreen implements RpcResultCallback {
  public PatientHelper patientHelper;
  /**
   * An empty list means the month was already requested and either no reply has arrived yet or the
   * reply held no appointments for it.
   */
  public HashMap<String, List<Appointment>> appointmentsByMonth = new HashMap<String, List<Appointment>>();
  /**
   * Async background calendar reloading
   */
  public void asyncReloadCalendar() {
    // The refresh is posted to the handler, so notifyDatasetChanged runs on the handler's thread
    // and not inside the RPC callback.
    getHandler().post(new Runnable() {
      @Override
      public void run() {
        getWeekView().notifyDatasetChanged();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    patientHelper = new PatientHelper(this, this, loginHelper);

  }

  @Override
  public List<? extends WeekViewEvent> onMonthChange(int newYear, int newMonth) {
    List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

    Calendar calendar = DataHelpers.createCalendar(Calendar.MONTH, newMonth, 1, newYear);
    String monthYear = DateUtil.convertToString(calendar.getTime(), "yyyy-MM");
    List<Appointment> appointments = appointmentsByMonth.get(monthYear);
    if (appointments == null) {
      // The placeholder stops the next onMonthChange call for the same month from sending a second
      // request while the first is still pending.
      appointmentsByMonth.put(monthYear, new ArrayList<Appointment>());
      Date startDate = DateUtil.truncateDateToStartOfMonth(calendar.getTime());
      Date stopDate = DateUtil.truncateDateToEndOfMonth(calendar.getTime());
      // The reply arrives later through rpcResultCallback, so this first call returns an empty
      // event list.
      patientHelper.getMyAppointmentsForStartDate(startDate, stopDate);
    } else {
      if (appointments != null && !appointments.isEmpty()) {
        for (Appointment appointment : appointments) {
          Calendar appStartCal = Calendar.getInstance();
          Calendar appStopCal = Calendar.getInstance();
          appStartCal.setTime(appointment.getStartDate());
          appStopCal.setTime(appointment.getStopDate());
          // Long.decode needs a numeric key, such as "42" or "0x2A"; a non-numeric key throws
          // NumberFormatException.
          WeekViewEvent event = new WeekViewEvent(Long.decode(appointment.getKey()),
              appointment.getTitle(), appointment.getLocation(), appStartCal, appStopCal);
          // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
          // IllegalArgumentException on anything it cannot parse.
          event.setColor(Color.parseColor(appointment.getColor()));
          events.add(event);
        }
      }
    }
    return events;
  }

  @Override
  public void rpcResultCallback(String id, String rpcCallId, RpcErrorStatus status,
      Map results) throws Exception {
    if (id.equals("getMyAppointments")) {
      Vector entries = (Vector) results.get("Appointments");
      /* Sync the appointments */
      HashMap<String, List<Appointment>> tmpAppointments = new HashMap<String, List<Appointment>>();
      if (entries != null && !entries.isEmpty()) {
        for (Object obj : entries) {
          if (obj instanceof HashMap) {
            /* Create the appointment */
            Appointment app = Appointment.initWithDictionary((HashMap) obj);
            // An appointment is filed only under the month it starts in, so one running past the
            // end of a month shows up only under the first month.
            String month = DateUtil.convertToString(app.getStartDate(), "yyyy-MM");
            List<Appointment> apps = tmpAppointments.get(month);
            if (apps != null) {
              apps.add(app);
            } else {
              List<Appointment> createApps = new ArrayList<Appointment>();
              tmpAppointments.put(month, createApps);
              createApps.add(app);
            }
          }
        }
      }
      /* UI UPDATE BLOCK */
      if (!tmpAppointments.isEmpty()) {
        // putAll replaces only the months present in the reply. Any requested month left out keeps
        // its empty placeholder and is not requested again.
        appointmentsByMonth.putAll(tmpAppointments);
      }
      // The refresh runs even when the reply was empty.
      asyncReloadCalendar();
    }
  }
}
