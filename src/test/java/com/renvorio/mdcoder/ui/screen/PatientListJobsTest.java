/*
 * Robolectric tests of the patient list screen. Each test logs in through open(), then uses the
 * list's search box, filter and sort menu, row buttons, row context menu, sliding menu and options
 * menu. Results are checked as the rows the adapter renders, as Intents of started screens, as
 * rows in the local database and as entries in the SyncService tables. Started screens are not run
 * on their own. A test takes the Intent with started(), builds the activity with Robolectric from
 * it, acts on it, and passes its result back to the list with back(). Server seeding happens
 * before open() so that the first sync carries it.
 */
package com.renvorio.mdcoder.ui.screen;

import static com.renvorio.mdcoder.TestApp.choose;
import static com.renvorio.mdcoder.TestApp.idle;
import static com.renvorio.mdcoder.TestApp.message;
import static com.renvorio.mdcoder.TestApp.pick;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.meltenix.tutorial.TutorialActivity;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.CalendarModes;
import com.renvorio.mdchatter.inbox.InboxActivity;
import com.renvorio.mdcoder.FreshAppRunner;
import com.renvorio.mdcoder.LoginScreenTest;
import com.renvorio.mdcoder.MDCoder;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.TestApp;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.stub.sync.SyncService;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.LoginHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The patient list, from the login through the list's own screens, menus and rows, against the sync stand-in
 * (seeded with Baker, Ann and Diaz, Carl on the user's list; Baxter, Eve on the server only).
 */
@RunWith(FreshAppRunner.class)
public class PatientListJobsTest {
    /**
     * JUnit applies this rule around each test method.
     */
    @Rule public final TestRule standIns = TestApp.standIns();
    /**
     * The list screen under test. It is set by open(), or built directly in
     * comingBackWithNewChargesAsksToSubmitThem, and read by every row helper.
     */
    PatientsScreen screen;

    @Test
    public void browseListShowsPatientsByLetterAndOpensOne() {
        open();
        // Rows come back as the adapter renders them: a section letter, then that letter's
        // patients as "Last, First".
        assertEquals(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"), rows());
        front("Diaz, Carl").performClick();
        Intent edit = started(EditPatientScreen.class);
        // The edit screen is started with Mode 3 when an existing patient's row is tapped. The
        // options-menu add uses 1.
        assertEquals(3, edit.getIntExtra("Mode", 0));
        // Tapping the row also makes that patient the current patient.
        assertEquals("Diaz", AppSingleton.getInstance().getPatientManager().getCurrentPatient().getLastName());
    }

    @Test
    public void searchFiltersTheListAndFindsServerPatientsByName() {
        open();
        screen.searchEditText.setText("Diaz");
        awaitRows(Arrays.asList("D", "Diaz, Carl"));
        screen.searchEditText.setText("Baxter");
        // This patient is on the server only, so the row appears only after the server search
        // answers, which is why the wait is longer.
        assertTrue(TestApp.waitFor(() -> rows().contains("Baxter, Eve"), 8000));
        assertTrue(patient("Baxter, Eve").isSearchResult());
        screen.searchEditText.setText("Zyxw");
        // A term with no match leaves a single message row.
        awaitRows(Arrays.asList("No results found..."));
        // The action button clears the search text, and the full list returns.
        screen.actionButton.performClick();
        idle();
        assertEquals("", screen.searchEditText.getText().toString());
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    @Test
    public void scannedBarcodeFillsTheSearchBox() {
        open();
        // Camera permission is granted before the tap, so the scanner screen is started at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.hospital_scan_patient).performClick();
        Intent scan = started(BarcodeScannerActivity.class);
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        assertTrue(scanner.scannerView.cameraRunning);
        // The scan result is fed straight to the scanner's result handler with the text "Diaz".
        // back() then hands the scanner's result to the list, which fills the search box.
        scanner.scannerView.resultHandler.handleResult(new Result("Diaz", null, null, null));
        back(scanner);
        assertEquals("Diaz", screen.searchEditText.getText().toString());
        awaitRows(Arrays.asList("D", "Diaz, Carl"));
    }

    // the location multi-select, "Clear All Filters", then the provider multi-select
    @Test
    public void locationFilterKeepsOnlyPatientsThere() {
        open();
        screen.filterButton.performClick();
        choose("Location Filter");
        MultiSelectListScreen pick = Robolectric.buildActivity(MultiSelectListScreen.class, started(MultiSelectListScreen.class)).setup().get();
        click(pick.valuesList, "North Clinic");
        shadowOf(pick).clickMenuItem(R.id.action_save_action);
        back(pick);
        // Neither seeded patient is at the chosen location, so a single notice row is left.
        awaitRows(Arrays.asList("No patients found, please change filter."));
        // The saved multi-location filter ends each location with ";", for example "North
        // Clinic;".
        assertEquals("North Clinic;", AppSingleton.getInstance().getSettingsManager().getMultiLocationFilter());
        screen.filterButton.performClick();
        choose("Clear All Filters");
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
        screen.filterButton.performClick();
        choose("Provider Filter");
        Intent providers = started(MultiSelectListScreen.class);
        assertEquals("Providers", providers.getStringExtra("label"));
        pick = Robolectric.buildActivity(MultiSelectListScreen.class, providers).setup().get();
        click(pick.valuesList, "Reyes, Dana");
        shadowOf(pick).clickMenuItem(R.id.action_save_action);
        back(pick);
        // Both patients match the chosen provider, so the list looks unchanged.
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    // a field filter, its field and value chosen in the two pickers
    @Test
    public void fieldFilterKeepsPatientsWithThatValue() {
        open();
        screen.filterButton.performClick();
        choose("Add Filter 1");
        // The first pick chooses the field and the second pick chooses the value to keep.
        pick("First Name");
        pick("Carl");
        awaitRows(Arrays.asList("D", "Diaz, Carl"));
        screen.filterButton.performClick();
        // The menu item that removes the filter includes the filtered value in its label.
        choose("Remove Filter 1 (Carl)");
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    // with / without charges today
    @Test
    public void chargeFilterKeepsPatientsWithChargesToday() {
        // Charge 4001 is dated today before login. After that, only its patient has a charge
        // today.
        TestApp.sync.service.get("charges", "4001").put("ProcDate", today());
        open();
        screen.filterButton.performClick();
        choose("Add Charge Filter");
        // The first action button of the charge-filter dialog keeps the patients who have charges
        // today.
        ShadowDialog.getLatestDialog().findViewById(R.id.action1Button).performClick();
        awaitRows(Arrays.asList("B", "Baker, Ann"));
        screen.filterButton.performClick();
        choose("Remove Charge Filter");
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    // sort direction, saved to the server
    @Test
    public void sortDescendingReordersAndIsSaved() {
        open();
        screen.filterButton.performClick();
        choose("Sort 1: Descending");
        // Descending order reverses the section order as well as the rows inside each section.
        awaitRows(Arrays.asList("D", "Diaz, Carl", "B", "Baker, Ann"));
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.table("configSettings").isEmpty(), 5000));
        // The setting is saved as Sort1Type and Sort1Asc pairs joined by ";".
        assertTrue(String.valueOf(TestApp.sync.service.table("configSettings")).contains("Sort1Type=Last Name;Sort1Asc=false"));
        // the picklist a login on another device reads holds the saved sort
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.table("picklist.PATIENT_LIST_SORT_CONFIG")).contains("Desc2=Sort1Type=Last Name;Sort1Asc=false"), 5000));
    }

    // a sort field chosen in the field picker, saved to the server
    @Test
    public void sortByAnotherFieldChosenInThePicker() {
        open();
        screen.filterButton.performClick();
        choose("Modify Sort 1 (Last Name)");
        pick("First Name");
        // Sorting by first name regroups the sections under the first-name initials.
        awaitRows(Arrays.asList("A", "Baker, Ann", "C", "Diaz, Carl"));
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.table("configSettings")).contains("Sort1Type=First Name"), 5000));
    }

    // the list's columns
    @Test
    public void customizedColumnsShowOnTheRowsAndAreSaved() {
        open();
        slide("Customize list");
        TableColumnVisibleScreen columns = Robolectric.buildActivity(TableColumnVisibleScreen.class, started(TableColumnVisibleScreen.class)).setup().get();
        // Selecting the Room column adds each patient's room number, in parentheses, to the first
        // line of the row.
        click(columns.listView, "Room");
        shadowOf(columns).clickMenuItem(R.id.action_save_action);
        assertTrue(TestApp.waitFor(columns::isFinishing, 8000));
        back(columns);
        awaitRows(Arrays.asList("B", "Baker, Ann, (204)", "D", "Diaz, Carl, (311)"));
        // The saved PATIENT_LIST_CONFIG value holds the chosen column list in its value entry.
        assertTrue(String.valueOf(TestApp.sync.service.table("configSettings").get("PATIENT_LIST_CONFIG")).contains("value=0,1,14;"));
    }

    @Test
    public void syncListForADateShowsThatDaysPatients() {
        // The sync-list-for-date menu item is offered only when this login setting is on.
        TestApp.sync.service.users.get("doctor").login.put("EnablePullPatientsBySyncDate", "true");
        // Only visit 3002 is dated today, so the date list shows just that visit's patient.
        TestApp.sync.service.get("visits", "3002").put("AppointmentDate", today());
        open();
        screen.filterButton.performClick();
        choose("Show Sync List for Date");
        // Accepting the date dialog unchanged picks today.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        awaitRows(Arrays.asList("D", "Diaz, Carl"));
        screen.filterButton.performClick();
        choose("Clear Sync List for Date");
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    @Test
    public void searchResultIsAddedToMySyncList() {
        open();
        screen.searchEditText.setText("Baxter");
        assertTrue(TestApp.waitFor(() -> rows().contains("Baxter, Eve"), 8000));
        front("Baxter, Eve").performClick();
        press(dialog("Do you want to add the patient to your synchronization list?"), AlertDialog.BUTTON_POSITIVE);
        // Accepting the prompt stages patient 1003 for the doctor on the server, and the next sync
        // stores that patient's row locally.
        assertTrue(TestApp.waitFor(() -> TestApp.sync.service.users.get("doctor").staged.contains("1003"), 8000));
        assertTrue(TestApp.waitFor(() -> "Baxter".equals(local("SELECT fld_last_name FROM tbl_patients WHERE key_patient = 1003")), 8000));
    }

    @Test
    public void removePatientTakesItOffTheListHereAndOnTheServer() {
        open();
        row("Diaz, Carl").findViewById(R.id.delete_patient).performClick();
        awaitRows(Arrays.asList("B", "Baker, Ann"));
        // Removal goes both ways: the patient is unstaged on the server and its local row is
        // deleted.
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.users.get("doctor").staged.contains("1002"), 5000));
        assertTrue(TestApp.waitFor(() -> "0".equals(local("SELECT count(*) FROM tbl_patients WHERE key_patient = 1002")), 5000));
    }

    // "later" flags the patient black (removed at a later sync); its menu then clears the flag
    @Test
    public void removeLaterFlagsThePatientBlackUntilCleared() {
        // Only with EnableBlackColorFlag on does removing a patient ask "now or later".
        TestApp.sync.service.users.get("doctor").login.put("EnableBlackColorFlag", "true");
        open();
        row("Diaz, Carl").findViewById(R.id.delete_patient).performClick();
        // The negative button is "later". It flags the row BLACK locally at once and marks the
        // server's delayedUnSync entry Delayed=true.
        press(dialog("Remove the patient now or later?"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("BLACK", local("SELECT fld_color_flag FROM tbl_patients WHERE key_patient = 1002"));
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.table("delayedUnSync").get("1002")).contains("Delayed=true"), 8000));
        options("Diaz, Carl", "Clear Black Flag");
        // Clearing the flag empties the local color at once, and Delayed turns false on the server
        // after the next sync.
        assertEquals("", local("SELECT fld_color_flag FROM tbl_patients WHERE key_patient = 1002"));
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.table("delayedUnSync").get("1002")).contains("Delayed=false"), 8000));
    }

    // a patient with new charges is offered their submission before it leaves the list
    @Test
    public void removingAPatientWithNewChargesSubmitsThemFirst() {
        open();
        newCharge("Diaz, Carl");
        row("Diaz, Carl").findViewById(R.id.delete_patient).performClick();
        // Accepting uploads the unsubmitted charge first. Then the patient is unstaged and leaves
        // the list.
        press(dialog("This patient has unsubmitted charges. Would you like to submit them now?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.where("charges", "CPT", "99232").isEmpty(), 10000));
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.users.get("doctor").staged.contains("1002"), 10000));
        awaitRows(Arrays.asList("B", "Baker, Ann"));
    }

    @Test
    public void skipPatientFlagsItPurpleHereAndOnTheServer() {
        open();
        options("Diaz, Carl", "Skip Patient");
        // The purple flag is written locally at once and reaches the server's ColorFlag only after
        // the next sync.
        assertEquals("PURPLE", local("SELECT fld_color_flag FROM tbl_patients WHERE key_patient = 1002"));
        assertTrue(TestApp.waitFor(() -> "PURPLE".equals(TestApp.sync.service.get("patients", "1002").get("ColorFlag")), 8000));
    }

    @Test
    public void signOffIsMarkedAndCleared() {
        open();
        options("Diaz, Carl", "Mark Sign Off");
        // Sign-off is stored among the patient's udfs as a color value, and clearing it removes
        // that value.
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.get("patients", "1002").get("udfs")).contains("#000000"), 8000));
        options("Diaz, Carl", "Clear Sign Off");
        assertTrue(TestApp.waitFor(() -> !String.valueOf(TestApp.sync.service.get("patients", "1002").get("udfs")).contains("#000000"), 8000));
    }

    @Test
    public void handOffPatientToAnotherProvider() {
        open();
        // The hand-off button sits behind the row's swipe, so the row is swiped open first.
        TestApp.swipeOpen(screen, "Diaz");
        row("Diaz, Carl").findViewById(R.id.handoff_button).performClick();
        SingleItemWithSearchPicker owner = Robolectric.buildActivity(SingleItemWithSearchPicker.class, started(SingleItemWithSearchPicker.class)).setup().get();
        click(owner.listView, "Shaw, Lou");
        back(owner);
        // The picked "Last, First" entry is stored as "First Last" in OwnerPhysician on the server
        // and in the local owner column.
        assertTrue(TestApp.waitFor(() -> "Lou Shaw".equals(TestApp.sync.service.get("patients", "1002").get("OwnerPhysician")), 8000));
        assertEquals("Lou Shaw", local("SELECT fld_owner FROM tbl_patients WHERE key_patient = 1002"));
    }

    @Test
    public void swipedPatientIsAssignedToATeam() {
        // Seeded before login so that the teams field is synced down. The location filter is set
        // first because the teams button needs it.
        seedTeams();
        open();
        screen.filterButton.performClick();
        choose("Location Filter");
        MultiSelectListScreen pick = Robolectric.buildActivity(MultiSelectListScreen.class, started(MultiSelectListScreen.class)).setup().get();
        click(pick.valuesList, "General Hospital");
        shadowOf(pick).clickMenuItem(R.id.action_save_action);
        back(pick);
        TestApp.swipeOpen(screen, "Diaz");
        row("Diaz, Carl").findViewById(R.id.patient_teams_button).performClick();
        SingleItemWithSearchPicker teams = Robolectric.buildActivity(SingleItemWithSearchPicker.class, started(SingleItemWithSearchPicker.class)).setup().get();
        // Only the team whose visibility pattern matches the filtered location is offered, so one
        // entry is listed.
        assertEquals(1, teams.listView.getAdapter().getCount());
        click(teams.listView, "Red Team");
        back(teams);
        assertTrue(TestApp.waitFor(() -> String.valueOf(TestApp.sync.service.get("patients", "1002").get("udfs")).contains("Red Team"), 8000));
    }

    @Test
    public void scheduleViewShowsTodaysScheduledPatients() {
        TestApp.sync.service.users.get("doctor").login.put("SchedulerMode", "true");
        // Visits 3002 and 3003 are dated today, so the schedule lists their two patients under a
        // blank section header.
        TestApp.sync.service.get("visits", "3002").put("AppointmentDate", today());
        TestApp.sync.service.get("visits", "3003").put("AppointmentDate", today());
        open();
        screen.findViewById(R.id.patient_category_scheduled).performClick();
        awaitRows(Arrays.asList(" ", "Baxter, Eve", "Diaz, Carl"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.schedule_calendar_layout).getVisibility());
        assertEquals("Schedule", screen.getTitle().toString());
        // The per-date scheduled counts hold a single entry, the 2 scheduled for today.
        assertEquals(Arrays.asList("2"), new ArrayList<Object>(AppSingleton.getInstance().getSettingsManager().getScheduledPatientCounts().values()));
        // The calendar strip draws that count as a text span, which counts() reads back as "2 ".
        assertTrue(TestApp.waitFor(() -> counts(screen.calendarView).equals("2 "), 5000));
        TestApp.swipeOpen(screen, "Baxter");
        // Admitting a patient from the schedule stages that patient for the doctor, so it then
        // also shows in the hospital list.
        row("Baxter, Eve").findViewById(R.id.admit_button).performClick();
        assertTrue(TestApp.waitFor(() -> TestApp.sync.service.users.get("doctor").staged.contains("1003"), 8000));
        // Tapping the date text switches the calendar to month mode and loads counts for the whole
        // range.
        screen.calendarDateText.performClick();
        assertTrue(TestApp.waitFor(() -> AppSingleton.getInstance().getSettingsManager().getScheduledPatientRangeCounts() != null, 5000));
        assertEquals(CalendarMode.MONTHS, CalendarModes.of(screen.calendarView));
        screen.findViewById(R.id.patient_category_hospital).performClick();
        awaitRows(Arrays.asList("B", "Baker, Ann", "Baxter, Eve", "D", "Diaz, Carl"));
    }

    @Test
    public void mipsWorklistListsThisYearsMipsPatients() {
        TestApp.sync.service.users.get("doctor").login.put("EnablePQRI", "true");
        // MipsStatus holds a JSON array with one open measure for patient 1001, dated today.
        TestApp.sync.service.get("patients", "1001").put("MipsStatus", "[{\"patientKey\":1001,\"measure\":\"47\",\"dateOfService\":\"" + today() + "\",\"completed\":false}]");
        // substring(6) of the MM/dd/yyyy form is the four-digit year, so visit 3001 falls on
        // January 1st of the current year.
        TestApp.sync.service.get("visits", "3001").put("AppointmentDate", "01/01/" + today().substring(6));
        open();
        slide("My quality measures");
        // The string compare on the two-digit month is true in January and February only. The test
        // then expects a year choice and picks the current year.
        if (new SimpleDateFormat("MM").format(new Date()).compareTo("02") <= 0) {
            choose(new SimpleDateFormat("yyyy").format(new Date()));
        }
        awaitRows(Arrays.asList("B", "Baker, Ann"));
        // Marking the worklist done returns the list to its usual patients.
        shadowOf(screen).clickMenuItem(R.id.action_mips_done);
        awaitRows(Arrays.asList("B", "Baker, Ann", "D", "Diaz, Carl"));
    }

    // The sliding menu: each label opens what it names
    @Test
    public void slidingMenuItemsOpenWhatTheySay() {
        open();
        // Each pair is a menu label and the class of the screen that label must start. started()
        // asserts the class and takes the Intent off the queue.
        Object[][] items = {{"Inbox", InboxActivity.class}, {"Schedule", BasicCalendarActivity.class},
                {"Dashboard", WebViewScreen.class}, {"CPT favorites", ChargeCPTFavScreen.class}, {"ICD-10 favorites", ChargeICD9FavScreen.class},
                {"CPT search", SearchCPTScreen.class}, {"Customize list", TableColumnVisibleScreen.class}, {"Preferences", AppPreferencesScreen.class},
                {"User guide", TutorialActivity.class}, {"What's new", TutorialActivity.class},
                {"Change log", WebViewScreen.class}, {"Share the app", TellAFriendScreen.class}};
        for (Object[] item : items) {
            slide((String) item[0]);
            started((Class<?>) item[1]);
        }
        slide("ICD-10 search");
        // Without the offline codes downloaded, ICD-10 search shows a notice and starts no screen.
        dialog("This feature is currently disabled until you download the offline codes.");
        slide("Rate the app");
        Intent rate = TestApp.nextStarted(screen, 3000);
        // The rate item opens the store listing for this app's own package name.
        assertEquals("market://details?id=" + screen.getPackageName(), rate.getDataString());
    }

    // The status menu of the sliding menu
    @Test
    public void statusMenuShowsStatusSyncsAndLogsOut() {
        open();
        status("Show Status");
        // The status text names today's date in the "EEE MMM dd" form.
        String today = new SimpleDateFormat("EEE MMM dd").format(new Date());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Connected to server. Last synchronized on " + today));
        status("Change Password");
        started(ChangePassword.class);
        // The count of server sessions is taken before Sync Now. A sync then counts as one more
        // session.
        int logins = TestApp.sync.service.sessions.size();
        status("Sync Now");
        assertTrue(TestApp.waitFor(() -> TestApp.sync.service.sessions.size() > logins, 8000));
        status("Logout");
        started(MDCoder.class);
        // Logging out starts the login screen and finishes the list.
        assertTrue(screen.isFinishing());
    }

    // The help menu of the sliding menu
    @Test
    public void helpMenuReachesSiteDemoEmailAndPhone() {
        // The device must report telephony and hold CALL_PHONE, so "Give Us a Call" can start an
        // ACTION_CALL intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        open();
        slide("Help");
        choose("Support Site");
        assertEquals("https://support.example", started(WebViewScreen.class).getStringExtra("url"));
        slide("Help");
        choose("Schedule a Demo");
        assertEquals("Schedule a Demo", started(WebViewScreen.class).getStringExtra("title"));
        slide("Help");
        choose("Send Us an Email");
        // The mail Intent comes wrapped in the started Intent's EXTRA_INTENT, so the test unwraps
        // it before reading the address.
        Intent mail = TestApp.nextStarted(screen, 3000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        slide("Help");
        choose("Give Us a Call");
        Intent call = TestApp.nextStarted(screen, 3000);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550199", call.getDataString());
    }

    // The options menu
    @Test
    public void addPatientFromTheOptionsMenu() {
        open();
        shadowOf(screen).clickMenuItem(R.id.action_add_patient);
        assertEquals(1, started(EditPatientScreen.class).getIntExtra("Mode", 0));
    }

    // The patient's context menu: each item runs its own action
    @Test
    public void patientMenuItemsRunTheirOwnActions() {
        open();
        options("Baker, Ann", "+Charge");
        started(ChargeTypeScreen.class);
        options("Baker, Ann", "Discharge Patient");
        started(DischargeScreen.class);
        options("Baker, Ann", "Change Location");
        started(ChangeLocationScreen.class);
        options("Baker, Ann", "Capture Image");
        // Capture Image opens a chooser dialog, not a screen, and Cancel closes it so that the
        // next menu item can open.
        assertEquals("Select Image Source", titleOf(ShadowAlertDialog.getLatestAlertDialog()));
        choose("Cancel");
        options("Baker, Ann", "Capture Audio");
        started(AudioCapture.class);
        options("Baker, Ann", "Request Follow Up");
        assertEquals("Follow Up Request", started(MultiLineEdit.class).getStringExtra("label"));
        options("Baker, Ann", "Show Follow Up Requests");
        dialog("Patient has NO Follow Ups.");
    }

    // Submitting the new charges from the sliding menu
    @Test
    public void submitChargesSendsNewCharges() {
        open();
        newCharge("Diaz, Carl");
        // The charge-summary and submit items are reached by view id through slide(int).
        slide(R.id.menu_option_charge_summary_text);
        started(NewChargesSummaryScreen.class);
        slide(R.id.menu_option_submit_text);
        // The prompt names the count of new charges, 1 here.
        press(dialog("Are you sure you want to submit 1 charge(s)?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.where("charges", "CPT", "99232").isEmpty(), 10000));
        // Charges sent from this menu arrive with SubmitOnSync set to "True".
        assertEquals("True", TestApp.sync.service.where("charges", "CPT", "99232").get(0).get("SubmitOnSync"));
    }

    // The submit-charges prompt when the user comes back to the app with new charges
    @Test
    public void comingBackWithNewChargesAsksToSubmitThem() {
        // logs in as TestApp.logIn does, keeping both screens' controllers to send the app to the background
        ActivityController<MDCoder> coder = Robolectric.buildActivity(MDCoder.class).setup();
        // Drains the screens the login screen started on its first run.
        while (shadowOf(coder.get()).getNextStartedActivity() != null) {
            // the welcome guide
        }
        // Points the app at this run's sync server before logging in.
        AppSingleton.getInstance().getSettingsManager().getSettings().m_syncServerUrl = TestApp.sync.getSyncUrl();
        coder.get().usernameField.setText(TestApp.USER);
        coder.get().passwordField.setText(TestApp.PASSWORD);
        coder.get().continueButton.performClick();
        // The list is built from the Intent the login screen started, and its controller is kept
        // so its lifecycle can be driven below.
        ActivityController<PatientsScreen> list = Robolectric.buildActivity(PatientsScreen.class, TestApp.nextStarted(coder.get(), 10000)).setup();
        screen = list.get();
        // Four rows means two section letters and two patients.
        TestApp.waitFor(() -> LoginHelper.loginState == LoginHelper.STATE_LOGGED_IN && rows().size() == 4, 20000);
        AppSingleton.getInstance().getSettingsManager().setAskToSubmitCharges(true); // the user's "ask to submit" preference
        newCharge("Diaz, Carl");
        coder.pause().stop(); // Home pressed
        list.pause().stop();
        // Lets 3 seconds of main-looper time pass while both screens are stopped, before the list
        // comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Resuming the list with a new charge pending and the preference on shows the submit
        // prompt.
        list.start().resume(); // back to the app
        press(dialog("Submit 1 charge(s) now?"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(TestApp.waitFor(() -> !TestApp.sync.service.where("charges", "CPT", "99232").isEmpty(), 15000));
    }

    // the overview video library, from the sync stand-in's list to the chosen video in another app
    @Test
    public void overviewVideosOpenTheVideoList() {
        open();
        slide("Overview videos");
        OverViewVideoListScreen videos = Robolectric.buildActivity(OverViewVideoListScreen.class, started(OverViewVideoListScreen.class)).setup().get();
        assertEquals("Overview Videos", videos.getTitle().toString());
        // Renders position 1 of the video adapter on its own and checks its title before the
        // click.
        View row = videos.videoListView.getAdapter().getView(1, null, videos.videoListView);
        assertEquals("Capturing a charge", ((TextView) row.findViewById(R.id.video_row_item_title)).getText().toString());
        videos.videoListView.performItemClick(row, 1, 1);
        Intent play = shadowOf(videos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The chosen video opens in another app, as an ACTION_VIEW Intent with the video's URI.
        assertEquals(Uri.parse("https://videos.example/charge"), play.getData());
    }

    // A harmless mistake the list checks for: the teams filter asked for before any location filter
    @Test
    public void teamsFilterBeforeALocationFilterIsRefused() {
        seedTeams();
        open();
        screen.filterButton.performClick();
        choose("Teams Filter");
        // The teams filter refuses with a notice and starts no picker.
        dialog("Please set the location filter first.");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ---- helpers ----

    /** A new charge for today on the patient, saved as the charge screens save one (not yet submitted). */
    void newCharge(String name) {
        // Saved through the list screen's own method with today's date and CPT 99232, the code the
        // submit tests then look for on the server.
        screen.createVisitAndCharge(patient(name), new Date(), "99232", "Inpatient", "General Hospital", "21", "311", false, "",
                "Subsequent hospital care, moderate", false, false, null, null);
    }

    /** A teams field on the server: Red Team works at General Hospital, Blue Team at North Clinic. */
    static void seedTeams() {
        // The values list and the visibility-pattern list pair up by position, giving each team
        // the location where it shows.
        TestApp.sync.service.table("udfs").put("60", SyncService.map("UdfId", "60", "UdfName", "Teams",
                "UdfLabel", "Teams", "UdfType", "dropdown", "UdfObjectType", "Patient Type", "UdfTeams", "true",
                "UdfValues", "<v><udf_value>Red Team</udf_value><udf_value>Blue Team</udf_value></v>",
                "UdfValuesVisibleRegEx", "<v><udf_value_visible_regex>General Hospital</udf_value_visible_regex>"
                        + "<udf_value_visible_regex>North Clinic</udf_value_visible_regex></v>"));
    }

    void open() {
        screen = TestApp.logIn();
        // The wait's result is not checked here. Tests then assert on rows() through awaitRows or
        // position.
        TestApp.waitFor(() -> rows().size() >= 4, 5000);
        // Drains the tips and guides, so started() in a test sees only the screens that test
        // starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // the tips and guides the first start opens
        }
    }

    /** The list's rows as shown: section letters and patient names. */
    List<String> rows() {
        // Every adapter position gets a freshly inflated view, off-screen rows included. Patient
        // rows are read from patient_line1, and separators from separator_text.
        List<String> shown = new ArrayList<String>();
        ListAdapter adapter = screen.listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, screen.listView);
            TextView line = row.findViewById(R.id.patient_line1);
            shown.add((line != null ? line : (TextView) row.findViewById(R.id.separator_text)).getText().toString());
        }
        return shown;
    }

    void awaitRows(List<String> expected) {
        // Waits up to the limit. The following assertEquals then fails with both lists in its
        // message when the wait ran out.
        TestApp.waitFor(() -> rows().equals(expected), 8000);
        assertEquals(expected, rows());
    }

    int position(String name) {
        // Index in rows() is the adapter position, because rows() walks the adapter in order.
        int at = rows().indexOf(name);
        assertTrue("no row " + name, at >= 0);
        return at;
    }

    Patient patient(String name) {
        // The cast fails for a separator position, so callers pass a patient name.
        return (Patient) screen.listView.getAdapter().getItem(position(name));
    }

    View row(String name) {
        int at = position(name);
        // Measuring first lets the list lay out its children before one is looked up by its
        // visible index.
        screen.listView.measure(0, 0);
        View row = screen.listView.getChildAt(at - screen.listView.getFirstVisiblePosition());
        // When the row is not attached, a fresh view from the adapter is used instead. Clicks on
        // it still reach the listeners the adapter sets.
        return row != null ? row : screen.listView.getAdapter().getView(at, null, screen.listView);
    }

    View front(String name) {
        return row(name).findViewById(R.id.front);
    }

    /** Taps the row of a list that shows this text. */
    static void click(ListView list, String text) {
        // Matches by substring on the text of every view in the row, so a row with more text than
        // the label still matches, and the first matching position is taken.
        ListAdapter adapter = list.getAdapter();
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, list);
            String shown = texts(v);
            seen.add(shown);
            if (shown.contains(text)) {
                list.performItemClick(v, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // The failure message lists every row's text, to show what the list held instead.
        fail("no row " + text + " in " + seen);
    }

    static String texts(View v) {
        // A TextView gives its own text. A group gives each child's text followed by a space, and
        // any other view gives "".
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
            }
        }
        return b.toString();
    }

    /** The counts the calendar strip draws on its days. */
    static String counts(View v) {
        StringBuilder b = new StringBuilder();
        // Collects the titles of TitleSpan spans from spanned TextViews, depth-first, each
        // followed by a space. One day marked 2 gives "2 ".
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) v).getText();
            for (com.renvorio.mdcoder.decorator.TitleSpan span : text.getSpans(0, text.length(), com.renvorio.mdcoder.decorator.TitleSpan.class)) {
                b.append(span.title).append(' ');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(counts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Opens a patient row's menu (the row's "more" button) and chooses an item. */
    void options(String name, String item) {
        row(name).findViewById(R.id.show_options_for_patient_button).performClick();
        choose(item);
    }

    /** Opens the status menu of the sliding menu and chooses an item. */
    void status(String item) {
        slide(R.id.button_user_status);
        choose(item);
    }

    /** Opens the sliding menu and taps an item whose label counts charges. */
    void slide(int id) {
        // Opens the sliding menu only when the item is not already shown. The assert requires the
        // item to be visible and laid out, and its click to be handled.
        View item = screen.findViewById(id);
        if (!item.isShown()) {
            LoginScreenTest.tapHome(screen);
        }
        assertTrue(item.isShown() && item.getWidth() > 0 && item.performClick());
        idle();
    }

    static String titleOf(AlertDialog d) {
        // Finds the framework's title view by resource name. Returns null when the dialog has no
        // such view.
        TextView text = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return text == null ? null : text.getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static AlertDialog dialog(String message) {
        // The single-element array lets the lambda hand the matched dialog out. A match needs the
        // latest dialog to be showing and its message to equal the text exactly.
        AlertDialog[] found = new AlertDialog[1];
        TestApp.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            TextView text = d == null ? null : d.findViewById(android.R.id.message);
            found[0] = text != null && d.isShowing() && message.equals(text.getText().toString()) ? d : null;
            return found[0] != null;
        }, 5000);
        assertNotNull("no dialog: " + message, found[0]);
        return found[0];
    }

    Intent started(Class<?> cls) {
        // Takes the next started Intent within the limit and checks that it targets the expected
        // class by full name.
        Intent intent = TestApp.nextStarted(screen, 5000);
        assertNotNull("nothing started, wanted " + cls.getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Hands a finished screen's result back to the patient list, under the request code it was started with. */
    void back(Activity from) {
        // Fails when the screen has not finished. Otherwise its result code and result Intent go
        // to the list, paired with the Intent it was started by.
        assertTrue(from.isFinishing());
        shadowOf(screen).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Opens the sliding menu and taps the item with this label. */
    void slide(String label) {
        // Always taps home first, so the menu is open before the views are searched.
        LoginScreenTest.tapHome(screen);
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText can also return views whose text only contains the label, so the loop
        // keeps only an exact match.
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (label.equals(((TextView) v).getText().toString())) {
                assertTrue(v.isShown() && v.getWidth() > 0 && v.performClick());
                idle();
                return;
            }
        }
        fail("no menu item " + label);
    }

    static String today() {
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date());
    }

    static String local(String sql) {
        // Runs on the app's database connection with no arguments, returning the first column of
        // the first row, or null when there are no rows. The cursor is closed in finally.
        Cursor c = AppSingleton.getInstance().getDaoManager().getDatabaseConnection().rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
