/*
 * Robolectric tests that log in to the app against the SyncService test server and drive the
 * patient list through discharge, follow-up, dialysis-visit, calendar, telehealth-appointment and
 * video-visit flows, checking results both in the server's tables and in the app's local SQLite
 * database. Most tests seed server rows or login-reply settings first, because logIn runs the
 * first sync that brings them to the device. Helpers then tap through screens (patientMenu,
 * tapField, save, turnDown), and until polls because uploads finish on other threads. The fields
 * server and patients are the state the helpers share; patients is set only by logIn, so every
 * helper that reads rows needs logIn to have run.
 */
package com.renvorio.mdcoder.ui.screen;

import static com.renvorio.mdcoder.TestApp.back;
import static com.renvorio.mdcoder.TestApp.choose;
import static com.renvorio.mdcoder.TestApp.message;
import static com.renvorio.mdcoder.TestApp.ok;
import static com.renvorio.mdcoder.TestApp.open;
import static com.renvorio.mdcoder.TestApp.pick;
import static com.renvorio.mdcoder.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renvorio.mdcoder.FreshAppRunner;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.TestApp;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.stub.sync.SyncService;
import com.zentedor.mdcoder.dao.model.Patient;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * From the patient list against the sync stand-in: discharge, follow-up request and list, dialysis visits added and
 * viewed, edited, deleted, the appointments calendar, a telehealth appointment and joining a video visit; then the
 * rules they rest on.
 */
@RunWith(FreshAppRunner.class)
public class FollowUpScheduleJobsTest {
    /**
     * Formatted once, when the class loads, as two-digit month and day plus four-digit year; the
     * tests use it both as the visit dates they seed and as the date text they expect on list
     * lines and in uploaded rows.
     */
    static final String TODAY = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
    /**
     * JUnit applies this rule around each test method, and that includes setUp, so whatever the
     * rule prepares is in place when setUp reads TestApp.sync.
     */
    @Rule public final TestRule standIns = TestApp.standIns();
    /**
     * The server object the tests seed and query. Changes made to it before logIn reach the device
     * through the first sync; changes made afterwards need another sync.
     */
    SyncService server;
    /**
     * Null until logIn returns, so row, patientMenu and any test that touches the list must call
     * logIn first.
     */
    PatientsScreen patients;

    @Before
    public void setUp() throws Exception {
        // Taken fresh for each test, so a test sees only the server that its own run of the rule
        // set up.
        server = TestApp.sync.service;
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in with these login-reply settings; the patient list shows Ann Baker. */
    void logIn(String... settings) {
        // settings holds alternating key and value strings. For example, ("SchedulerMode", "true")
        // adds one entry to the login reply of the user "doctor". An odd count throws on
        // settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            server.users.get("doctor").login.put(settings[i], settings[i + 1]);
        }
        // Values must already be in the login map at this point, because this call sends the login
        // request that reads them.
        patients = TestApp.logIn();
        // The list fills in only after the first sync, so the test waits for the Baker row to
        // become visible before going on.
        until(() -> row("Baker") != null);
        // Drains the queue of started activities, so a later open(...) or getNextStartedActivity
        // check sees only the screens the test itself starts.
        while (shadowOf(patients).getNextStartedActivity() != null) {
            // screens the first sync opened
        }
    }

    /**
     * Fails the test with "timed out" when TestApp.waitFor returns false within the limit of 10000
     * passed to it.
     */
    static void until(BooleanSupplier condition) {
        assertTrue("timed out", TestApp.waitFor(condition, 10000));
    }

    /**
     * Looks only at attached children, mapping child index i to adapter position firstVisible + i.
     * Separator items are skipped because they are not Patient objects. Returns null when no
     * visible row has that last name, and the until conditions depend on that null.
     */
    View row(String lastName) {
        ListView list = patients.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            Object o = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (o instanceof Patient && lastName.equals(((Patient) o).getLastName())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The row's options button, then an item of the patient's context menu. */
    void patientMenu(String lastName, String item) {
        // row returns null when the patient has no visible row, which makes this call throw a
        // NullPointerException instead of failing with a message.
        row(lastName).findViewById(R.id.show_options_for_patient_button).performClick();
        settle();
        choose(item);
    }

    /**
     * Depth-first, pre-order search that returns the first view of the given type, or null when
     * the tree has none. The dialog case in followUpAppointmentRequiresWhen uses it to reach the
     * one NumberPicker inside an AlertDialog.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the field row of an editing screen whose label reads this. */
    static void tapField(ListView fields, String label) {
        // Only attached rows are searched, and the label must match the cellLeftView text exactly.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            TextView left = row.findViewById(R.id.cellLeftView);
            if (left != null && label.equals(left.getText().toString())) {
                // performClick returns false when the row has no click listener of its own. In
                // that case the tap goes through the ListView's item-click listener instead, with
                // position firstVisible + i and the child index as the id.
                if (!row.performClick()) {
                    fields.performItemClick(row, fields.getFirstVisiblePosition() + i, i);
                }
                settle();
                return;
            }
        }
        // Reached only when no visible row carries the label, for example when the field has
        // scrolled out of view.
        fail("no field " + label);
    }

    static void save(Activity screen) {
        // Goes through the activity's options-item handling, the same path a tap on the toolbar's
        // save action takes, and then lets pending work run.
        shadowOf(screen).clickMenuItem(R.id.action_save_action);
        settle();
    }

    /** Turns a number wheel one step down as a D-pad press does, letting its scroll run to the end. */
    static void turnDown(NumberPicker wheel) {
        // The key must go to the wheel itself. Without the 20 rounds of 50 ms main-looper time and
        // computeScroll, the scroll animation would stop partway and the value would not change.
        // In createTelehealthAppointment a single step down makes the duration read "30".
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            wheel.computeScroll();
        }
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    static String text(View v) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) v).getText().toString();
    }

    /** First column of the first row of a query on the app's local database. */
    static String local(String sql, String... args) {
        // Runs on the app's own database connection, so it sees rows the app has written but not
        // yet uploaded. An aggregate such as COUNT(*) always yields one row, for example "0".
        Cursor c = AppSingleton.getInstance().getDaoManager().getDatabaseConnection().rawQuery(sql, args);
        try {
            // Returns null for an empty result. The finally block closes the cursor even when
            // getString throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The stand-in's stored rows (read under its lock, as its threads write them). */
    List<HashMap> where(String table, String field, String value) {
        // Locks the server object's monitor, so this read cannot interleave with writers that hold
        // the same lock.
        synchronized (server) {
            return server.where(table, field, value);
        }
    }

    HashMap first(String table) {
        synchronized (server) {
            // Throws NoSuchElementException on an empty table, so callers wait for a non-empty
            // table first. With several rows, which one comes back depends on the map's iteration
            // order.
            return server.table(table).values().iterator().next();
        }
    }

    HashMap visit(String id, String patient, String type, String date) {
        // SyncService.map takes alternating key and value arguments. The visit date and the
        // appointment date are the same value, and the tests pass TODAY, which puts the visit
        // under the current month.
        return SyncService.map("VisitID", id, "CaseID", "2001", "PatientID", patient, "DialysisVisitDate", date,
                "DialysisVisitType", type, "RenderingProvider", "Reyes, Dana", "AppointmentDate", date);
    }

    // ------------------------------------------------------------------ jobs

    /** Discharge Ann Baker; saving without a discharge code is refused first (the harmless mistake). */
    @Test
    public void dischargePatient() {
        // No extra login settings, so the older discharge screen (DischargeScreen) opens instead
        // of the new form.
        logIn();
        patientMenu("Baker", "Discharge Patient");
        DischargeScreen discharge = open(patients, DischargeScreen.class);
        // Saving without a code shows a toast and leaves the screen open, which the next two
        // asserts confirm.
        save(discharge);
        assertEquals("Please select a discharge code.", ShadowToast.getTextOfLatestToast());
        assertFalse(discharge.isFinishing());
        tapField(discharge.listView, "Discharge Code");
        pick("99238");
        save(discharge);
        back(discharge, patients);
        // Both conditions must hold together: patient 1001 has left the doctor's staged set, and a
        // charge with the chosen CPT has arrived on the server.
        until(() -> !server.users.get("doctor").staged.contains("1001") && !where("charges", "CPT", "99238").isEmpty());
        assertEquals("1001", where("charges", "CPT", "99238").get(0).get("PatientID"));
        // Once the discharge syncs back, the patient's row leaves the list.
        until(() -> row("Baker") == null);
    }

    /** Request a follow-up for Carl Diaz with the note template and a note. */
    @Test
    public void requestFollowUp() {
        logIn();
        patientMenu("Diaz", "Request Follow Up");
        MultiLineEdit note = open(patients, MultiLineEdit.class);
        // Accepts the dialog that opens with the note editor. The uploaded message below shows
        // that accepting it inserts the template text.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        note.textEdit.setText("Check labs in a week");
        save(note);
        until(() -> !where("followUps", "PatientID", "1002").isEmpty());
        // The uploaded VerificationMessage is the template text, then " - ", then the typed note.
        assertEquals("Seen for follow-up; stable. - Check labs in a week", where("followUps", "PatientID", "1002").get(0).get("VerificationMessage"));
        until(note::isFinishing);
        assertEquals("Followup request submitted.", ShadowToast.getTextOfLatestToast());
        // After a successful upload the request no longer sits in the device's queue table.
        until(() -> "0".equals(local("SELECT COUNT(*) FROM tbl_follow_up_request")));
    }

    /** See Ann Baker's follow-up requests. */
    @Test
    public void seeFollowUpRequests() {
        // Seeded before login, so the follow-up row reaches the device with the first sync.
        server.store("followUps", SyncService.map("PatientID", "1001", "VerificationMessage", "Call after labs",
                "Requestor", "Shaw, Lou", "RequestedDate", "06/04/2024"), null);
        logIn();
        patientMenu("Baker", "Show Follow Up Requests");
        FollowUpRequestScreen list = open(patients, FollowUpRequestScreen.class);
        assertEquals("Ann Baker", text(list.findViewById(R.id.patient_name_label)));
        View first = list.listView.getChildAt(0);
        // The first line of the row joins RequestedDate and Requestor with " - ".
        assertEquals("06/04/2024 - Shaw, Lou", text(first.findViewById(R.id.item_line1)));
        assertEquals("Call after labs", text(first.findViewById(R.id.item_line2)));
    }

    /** Add a comprehensive dialysis visit for today to both patients. */
    @Test
    public void addDialysisVisits() {
        logIn("EnableDialysisFeatures", "true");
        // Both rows must be swiped open. Tapping one add button then adds a visit to both
        // patients, as the wait for exactly two Comprehensive rows shows.
        TestApp.swipeOpen(patients, "Baker", "Diaz");
        row("Diaz").findViewById(R.id.add_visits_to_patient_button).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        choose("Comprehensive");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // saved on the device, then sent by the sync loop (3-second ticks, after a sync under way)
        assertTrue(TestApp.waitFor(() -> where("visits", "DialysisVisitType", "Comprehensive").size() == 2, 30000));
        for (HashMap v : where("visits", "DialysisVisitType", "Comprehensive")) {
            assertTrue(String.valueOf(v.get("DialysisVisitDate")).startsWith(TODAY));
            // The seeded "Last, First" provider comes back as "First Last" on the uploaded visits.
            assertEquals("Dana Reyes", v.get("RenderingProvider"));
        }
        // Once a visit is added this month, the app sets the local color flag of patient 1002 to
        // ORANGE.
        until(() -> "ORANGE".equals(local("SELECT fld_color_flag FROM tbl_patients WHERE key_patient = 1002")));
    }

    /** View this month's visits, change one's type, delete another. */
    @Test
    public void viewEditDeleteDialysisVisits() {
        server.store("visits", visit("3101", "1001", "Comprehensive", TODAY), null);
        server.store("visits", visit("3102", "1001", "Limited", TODAY), null);
        logIn("EnableDialysisFeatures", "true");
        TestApp.swipeOpen(patients, "Baker");
        row("Baker").findViewById(R.id.show_visits_for_patient_button).performClick();
        DialysisVisitsScreen visits = open(patients, DialysisVisitsScreen.class);
        // Child 0 is the month separator. Children 1 and 2 are the two seeded visits, shown as
        // "type - date".
        assertEquals("This Month", text(visits.listView.getChildAt(0).findViewById(R.id.separator_text)));
        assertEquals("Comprehensive - " + TODAY, text(visits.listView.getChildAt(1).findViewById(R.id.visit_line1)));
        assertEquals("Limited - " + TODAY, text(visits.listView.getChildAt(2).findViewById(R.id.visit_line1)));

        // Tapping the row's front layer opens the editor. The delete button sits on the same row.
        visits.listView.getChildAt(1).findViewById(R.id.front).performClick();
        EditDialysisVisitsScreen edit = open(visits, EditDialysisVisitsScreen.class);
        tapField(edit.listView, "Visit Type");
        choose("Limited");
        save(edit);
        // The edit is applied to the existing server row 3101.
        until(() -> "Limited".equals(server.get("visits", "3101").get("DialysisVisitType")));
        // The device still holds exactly one row with key 3101, so the edit updated that row and
        // did not insert a second one.
        assertEquals("1", local("SELECT COUNT(*) FROM tbl_visits WHERE key_visit = 3101"));
        back(edit, visits);
        // After this edit the server's flag for patient 1001 becomes YELLOW.
        until(() -> "YELLOW".equals(server.get("patients", "1001").get("ColorFlag")));

        visits.listView.getChildAt(2).findViewById(R.id.delete_code).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The adapter count of 2 means the separator plus the one visit left.
        until(() -> server.get("visits", "3102") == null && visits.listView.getAdapter().getCount() == 2);
    }

    /** Deleting the month's only visit clears the patient's orange flag here and on the server. */
    @Test
    public void deletingTheMonthsOnlyVisitClearsTheFlag() {
        // Set on the server before login so that the flag comes down with the first sync.
        server.get("patients", "1001").put("ColorFlag", "ORANGE");
        server.store("visits", visit("3101", "1001", "Comprehensive", TODAY), null);
        logIn("EnableDialysisFeatures", "true");
        TestApp.swipeOpen(patients, "Baker");
        row("Baker").findViewById(R.id.show_visits_for_patient_button).performClick();
        DialysisVisitsScreen visits = open(patients, DialysisVisitsScreen.class);
        assertEquals("Comprehensive - " + TODAY, text(visits.listView.getChildAt(1).findViewById(R.id.visit_line1)));
        visits.listView.getChildAt(1).findViewById(R.id.delete_code).performClick();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        until(() -> server.get("visits", "3101") == null);
        // The flag is cleared to an empty string, not removed, so the check compares with "".
        until(() -> "".equals(server.get("patients", "1001").get("ColorFlag")));
    }

    /** The appointments calendar loads this month's appointments; the day view shows one column. */
    @Test
    public void appointmentsCalendar() {
        // The appointment runs from 09:00 to 09:30 today, in the yyyy-MM-dd HH:mm form the
        // appointment rows use. The stop time is built by replacing the hour text.
        String start = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:00";
        server.store("appointments", SyncService.map("Title", "Ann Baker", "Color", "#3F51B5", "StartDate", start,
                "StopDate", start.replace("09:00", "09:30"), "PatientKey", "1001", "Location", "Video"), null);
        logIn("EnableAppointmentCalendar", "true");
        // The home button opens the sliding menu, where the schedule item can then be tapped.
        shadowOf(patients).clickMenuItem(android.R.id.home);
        patients.findViewById(R.id.menu_option_schedule_text).performClick();
        BasicCalendarActivity calendar = open(patients, BasicCalendarActivity.class);
        // The week view needs a canvas to draw on. The test draws once before waiting for this
        // month's appointments and once again after they load.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        calendar.weekView.draw(canvas);
        // Key of appointmentsByMonth, year then month, for example "2024-06" form.
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        until(() -> calendar.appointmentsByMonth.get(month) != null && !calendar.appointmentsByMonth.get(month).isEmpty());
        assertEquals("Ann Baker", calendar.appointmentsByMonth.get(month).get(0).getTitle());
        calendar.weekView.draw(canvas);
        shadowOf(calendar).clickMenuItem(R.id.action_day_view);
        // Switching to day view leaves a single visible day column.
        assertEquals(1, calendar.weekView.getNumberOfVisibleDays());
    }

    /** Create a telehealth appointment for Ann Baker: e-mail typed, 30 minutes picked. */
    @Test
    public void createTelehealthAppointment() {
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        patientMenu("Baker", "Create Telehealth Appt.");
        AppointmentScreen appointment = open(patients, AppointmentScreen.class);
        appointment.emailEditText.setText("ann.baker@example.test");
        appointment.durationView.performClick();
        settle();
        // The picker is a fragment, and it is found by the tag "minutes_picker" after the click
        // has opened it.
        MinutesPickerDialog minutes = (MinutesPickerDialog) appointment.getSupportFragmentManager().findFragmentByTag("minutes_picker");
        turnDown(minutes.minutesPicker);
        minutes.getView().findViewById(R.id.done).performClick();
        // The duration field shows the minutes chosen in the picker as plain text.
        assertEquals("30", text(appointment.durationView));
        appointment.sendButton.performClick();
        // The screen finishes with result code 279, the code this test expects on a successful
        // send.
        assertEquals(279, shadowOf(appointment).getResultCode());
        until(() -> !server.table("appointments").isEmpty());
        HashMap stored = first("appointments");
        assertEquals("1001", stored.get("PatientKey"));
        assertEquals("30", stored.get("Duration"));
        assertEquals("ann.baker@example.test", stored.get("Email"));
        // Besides uploading it, the app also stores the typed e-mail on the patient's local row.
        assertEquals("ann.baker@example.test", local("SELECT fld_email FROM tbl_patients WHERE key_patient = 1001"));
    }

    /** The duration picker reopens on the 30 minutes picked before, and Done keeps them. */
    @Test
    public void reopenedDurationPickerKeepsItsMinutes() {
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        patientMenu("Baker", "Create Telehealth Appt.");
        AppointmentScreen appointment = open(patients, AppointmentScreen.class);
        appointment.durationView.performClick();
        settle();
        MinutesPickerDialog minutes = (MinutesPickerDialog) appointment.getSupportFragmentManager().findFragmentByTag("minutes_picker");
        turnDown(minutes.minutesPicker);
        minutes.getView().findViewById(R.id.done).performClick();
        settle();
        appointment.durationView.performClick();
        settle();
        // Looked up again by tag after the second click, then closed with Done without turning the
        // wheel.
        minutes = (MinutesPickerDialog) appointment.getSupportFragmentManager().findFragmentByTag("minutes_picker");
        minutes.getView().findViewById(R.id.done).performClick();
        assertEquals("30", text(appointment.durationView));
    }

    /** Join today's video visit from the schedule view's Join Meeting button. */
    @Test
    public void joinVideoVisit() {
        // The visit type is empty and the visit is dated today. The fields added next give it a
        // start time equal to the current clock time and a video room.
        HashMap v = visit("3201", "1001", "", TODAY);
        // Formatted with hh:mm a, which gives 12-hour time with AM or PM, the way the schedule
        // rows read AppointmentTime.
        v.putAll(SyncService.map("AppointmentTime", new SimpleDateFormat("hh:mm a").format(new Date()),
                "AppointmentDuration", "30", "VideoConferenceRoom", "room-ann"));
        server.store("visits", v, null);
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        // Switches the list to the scheduled category, the only view where the Join Meeting button
        // is expected.
        patients.findViewById(R.id.patient_category_scheduled).performClick();
        until(() -> row("Baker") != null && row("Baker").findViewById(R.id.joinMeetingButton).getVisibility() == View.VISIBLE);
        row("Baker").findViewById(R.id.joinMeetingButton).performClick();
        JitsiMeetActivity meeting = open(patients, JitsiMeetActivity.class);
        // The meeting screen's first content child is a TextView whose text names the room, the
        // server and the display name.
        assertEquals("Meeting room-ann on https://meet.video.example as Dana Reyes", text(((ViewGroup) meeting.findViewById(android.R.id.content)).getChildAt(0)));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** The new follow-up/discharge form: date, then disposition are required; then the discharge is sent. */
    @Test
    public void newDischargeFormRequiresDateAndDisposition() {
        logIn("EnableNewFollowUpDischarge", "true");
        patientMenu("Baker", "Discharge Patient");
        FollowUpDischargeScreen form = open(patients, FollowUpDischargeScreen.class);
        // With EnableNewFollowUpDischarge set, the discharge menu item opens this form, titled
        // "Discharge".
        assertEquals("Discharge", form.getTitle().toString());
        save(form);
        // The date is checked before the disposition. The second save therefore reports the
        // disposition only once a date is set.
        assertEquals("Discharge Date is required.", message());
        tapField(form.listView, "Discharge Date");
        // Accepting the date dialog unchanged keeps today's date, which the uploaded dischargeDate
        // is later compared against.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        save(form);
        assertEquals("Disposition is required.", message());
        tapField(form.listView, "Disposition");
        pick("Home");
        save(form);
        until(() -> !server.table("FollowUpDischarge").isEmpty());
        HashMap sent = first("FollowUpDischarge");
        // Four fields are joined with spaces so that a single assert compares them all.
        assertEquals("1001 DISCHARGE Home " + TODAY, sent.get("PatientID") + " " + sent.get("type") + " " + sent.get("dischargeDisposition") + " " + sent.get("dischargeDate"));
        until(form::isFinishing);
    }

    /** With EnableAskDischargeNotes and no note, saving asks for one; Yes opens the note editor. */
    @Test
    public void dischargeAsksForNote() {
        logIn("EnableAskDischargeNotes", "true");
        patientMenu("Baker", "Discharge Patient");
        DischargeScreen discharge = open(patients, DischargeScreen.class);
        tapField(discharge.listView, "Discharge Code");
        pick("99239");
        save(discharge);
        assertEquals("Do you want to enter a discharge note?", message());
        // Answering Yes opens the note editor on top of the discharge screen, which stays open.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        MultiLineEdit note = open(discharge, MultiLineEdit.class);
        assertEquals("Note", note.getTitle().toString());
        assertFalse(discharge.isFinishing());
    }

    /** Follow-up appointments on: When is required, then the appointment is sent (disposition Procedure). */
    @Test
    public void followUpAppointmentRequiresWhen() {
        // With enableFollowupAppointment set, the follow-up menu item opens this form instead of
        // the plain note editor.
        logIn("enableFollowupAppointment", "true");
        patientMenu("Diaz", "Request Follow Up");
        FollowUpAppointmentScreen form = open(patients, FollowUpAppointmentScreen.class);
        save(form);
        assertEquals("When is required.", message());
        tapField(form.listView, "When");
        // The When dialog is accepted unchanged. The upload later shows that this value reads "1
        // days later".
        ok(ShadowAlertDialog.getLatestAlertDialog());
        tapField(form.listView, "Disposition");
        // A single step down on the disposition wheel selects the value uploaded as "Procedure".
        turnDown(find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class));
        ok(ShadowAlertDialog.getLatestAlertDialog());
        save(form);
        until(() -> !server.table("FollowUpAppointment").isEmpty());
        HashMap sent = first("FollowUpAppointment");
        assertEquals("1002 1 days later", sent.get("PatientID") + " " + sent.get("followUpWhen"));
        assertEquals("Procedure", sent.get("disposition"));
        until(form::isFinishing);
    }

    /** A follow-up request while the server cannot be reached: the request stays queued on the device. */
    @Test
    public void followUpRequestQueuedWhenServerDown() {
        logIn();
        patientMenu("Diaz", "Request Follow Up");
        MultiLineEdit note = open(patients, MultiLineEdit.class);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        note.textEdit.setText("Call back");
        // The sync server is stopped before saving, so the upload fails and the request stays
        // queued.
        TestApp.sync.stop();
        save(note);
        until(note::isFinishing);
        assertEquals("Network unavailable. Request queued for upload later.", message());
        // The queued request stays in the local table, keyed by patient 1002.
        assertEquals("1002", local("SELECT key_patient FROM tbl_follow_up_request"));
    }

    /** The follow-up request list with no requests on the server: a notice, no list screen. */
    @Test
    public void noFollowUpRequests() {
        logIn();
        patientMenu("Diaz", "Show Follow Up Requests");
        // The wait needs the message view to exist before the text check runs, because message()
        // reads that view.
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && "Patient has NO Follow Ups.".equals(message()));
        // No list screen was started for a patient who has no follow-up requests.
        assertNull(shadowOf(patients).getNextStartedActivity());
    }

    /** A patient who already has a dialysis visit that day gets no second one. */
    @Test
    public void noSecondDialysisVisitOnADay() {
        // An existing Limited visit for today makes the Comprehensive add below a duplicate for
        // this date.
        server.store("visits", visit("3101", "1001", "Limited", TODAY), null);
        logIn("EnableDialysisFeatures", "true");
        TestApp.swipeOpen(patients, "Baker");
        row("Baker").findViewById(R.id.add_visits_to_patient_button).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        choose("Comprehensive");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        until(() -> "The patient has an existing visit for the selected date.".equals(message()));
        // No Comprehensive visit was uploaded, so the refusal happened on the device.
        assertTrue(where("visits", "DialysisVisitType", "Comprehensive").isEmpty());
    }

    /** An edited visit without a rendering provider is refused. */
    @Test
    public void dialysisVisitNeedsRenderingProvider() {
        HashMap v = visit("3101", "1001", "Limited", TODAY);
        // An empty provider field fails validation on save. The error names the field, and the
        // editor stays open.
        v.put("RenderingProvider", "");
        server.store("visits", v, null);
        logIn("EnableDialysisFeatures", "true");
        TestApp.swipeOpen(patients, "Baker");
        row("Baker").findViewById(R.id.show_visits_for_patient_button).performClick();
        DialysisVisitsScreen visits = open(patients, DialysisVisitsScreen.class);
        visits.listView.getChildAt(1).findViewById(R.id.front).performClick();
        EditDialysisVisitsScreen edit = open(visits, EditDialysisVisitsScreen.class);
        save(edit);
        until(() -> "Please enter valid value(s) for: Rendering Provider".equals(message()));
        assertFalse(edit.isFinishing());
    }

    /** Viewing dialysis visits for a patient without visits this month: a notice, no visits screen. */
    @Test
    public void noDialysisVisits() {
        logIn("EnableDialysisFeatures", "true");
        TestApp.swipeOpen(patients, "Diaz");
        row("Diaz").findViewById(R.id.show_visits_for_patient_button).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message) != null
                && "Patient has NO visits.".equals(message()));
        assertNull(shadowOf(patients).getNextStartedActivity());
    }

    /** A contact is required and a typed e-mail must be valid; nothing is sent. */
    @Test
    public void appointmentNeedsValidContact() {
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        patientMenu("Diaz", "Create Telehealth Appt.");
        AppointmentScreen appointment = open(patients, AppointmentScreen.class);
        // With neither phone nor e-mail filled in, the generic contact error shows first. A
        // malformed e-mail then gets its own message.
        appointment.sendButton.performClick();
        assertEquals("Please enter a valid mobile phone or an email address.", message());
        appointment.emailEditText.setText("carl.diaz-at-example");
        appointment.sendButton.performClick();
        assertEquals("Please enter a valid email address.", message());
        assertFalse(appointment.isFinishing());
        // Lets any pending work run before checking that the server received no appointment.
        settle();
        assertTrue(server.table("appointments").isEmpty());
    }

    /** A telehealth appointment's "meet now": the server's new room opens at once in the meeting screen. */
    @Test
    public void meetNowJoinsTheNewRoom() {
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        patientMenu("Diaz", "Create Telehealth Appt.");
        AppointmentScreen appointment = open(patients, AppointmentScreen.class);
        // A phone number is enough contact for the send to go ahead.
        appointment.mobilePhoneEditText.setText("5550101002");
        appointment.meetNowSwitch.performClick();
        appointment.sendButton.performClick();
        JitsiMeetActivity meeting = open(patients, JitsiMeetActivity.class);
        // The room name is read back from the stored appointment, so the test does not depend on
        // how the server names the room.
        String room = (String) first("appointments").get("VideoConferenceRoom");
        assertEquals("Meeting " + room + " on https://meet.video.example as Dana Reyes", text(((ViewGroup) meeting.findViewById(android.R.id.content)).getChildAt(0)));
    }

    /** A video visit that ended earlier today offers no Join Meeting button. */
    @Test
    public void pastVideoVisitHasNoJoinButton() {
        HashMap v = visit("3201", "1001", "", TODAY);
        // The start time is three hours earlier (3 * 3600000 ms) and the visit lasts 30 minutes,
        // so it ended two and a half hours ago.
        v.putAll(SyncService.map("AppointmentTime", new SimpleDateFormat("hh:mm a").format(new Date(System.currentTimeMillis() - 3 * 3600000L)),
                "AppointmentDuration", "30", "VideoConferenceRoom", "room-ann"));
        server.store("visits", v, null);
        logIn("SchedulerMode", "true", "EnableTelehealthVideo", "true");
        patients.findViewById(R.id.patient_category_scheduled).performClick();
        // Waits for the title to switch to the schedule view, so the button's visibility is
        // checked only after that view has loaded.
        until(() -> row("Baker") != null && patients.getTitle().toString().startsWith("Schedule"));
        assertEquals(View.GONE, row("Baker").findViewById(R.id.joinMeetingButton).getVisibility());
    }
}
