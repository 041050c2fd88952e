/*
 * Drives the app's account flows in Robolectric, starting from the real login screen (MDCoder) and
 * going through its menus, screens and alerts to a SyncServer that runs in the same process, then
 * checks both the UI and what the server recorded. start() builds the login screen, clears the
 * intents it started, and saves the server's sync URL into the settings so later network calls
 * reach that server. The helpers open the next started screen, wait for an alert with an exact
 * message, type into EditTexts and fill the first account step. The later tests build single
 * screens on their own to check validation and error paths, and the last one checks the
 * login-count rule for the rating prompt.
 */
package com.renvorio.mdcoder;

import static com.renvorio.mdcoder.TestApp.back;
import static com.renvorio.mdcoder.TestApp.choose;
import static com.renvorio.mdcoder.TestApp.menu;
import static com.renvorio.mdcoder.TestApp.message;
import static com.renvorio.mdcoder.TestApp.ok;
import static com.renvorio.mdcoder.TestApp.open;
import static com.renvorio.mdcoder.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meltenix.tutorial.TutorialActivity;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.rating.AppRating;
import com.renvorio.mdcoder.ui.screen.ChangePassword;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.ui.screen.Step1Dialog;
import com.renvorio.mdcoder.ui.screen.Step2Dialog;
import com.renvorio.mdcoder.ui.screen.Step3Dialog;
import com.renvorio.mdcoder.ui.screen.Step4Dialog;
import com.renvorio.mdcoder.ui.screen.TellAFriendScreen;
import com.renvorio.mdcoder.ui.screen.WebViewScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.stub.sync.SyncServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * From the login screen against the sync stand-in on loopback: create an account, require the password when no
 * fingerprint is at hand, forgotten and changed password, unlock, help, welcome guide, dashboard, tell a friend,
 * rating; then the rules they rest on.
 */
@RunWith(FreshAppRunner.class)
public class AccountJobsTest {
    /**
     * Applies the TestApp.standIns() rule around every test in this class.
     */
    @Rule public final TestRule standIns = TestApp.standIns();
    /**
     * Taken from TestApp.sync in start(); tests read its users, sessions and tables after the UI
     * acts to check what reached the server.
     */
    SyncServer server;
    /**
     * login() pauses and stops this controller, so it must always refer to the login screen that
     * is currently in use; requiredPasswordLogsInWithoutFingerprint points it at a new screen
     * before it logs in again.
     */
    ActivityController<MDCoder> coderController;
    MDCoder coder;

    @Before
    public void start() throws Exception {
        server = TestApp.sync;
        // as on a phone, the system's sticky connectivity broadcast reaches each screen that registers for it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        coderController = Robolectric.buildActivity(MDCoder.class).setup();
        coder = coderController.get();
        // Each call removes one queued intent, so the empty loop drops every intent the first
        // start queued; after it, getNextStartedActivity and next() see only screens the test
        // itself opens.
        while (shadowOf(coder).getNextStartedActivity() != null) {
            // the first start opens the welcome guide
        }
        // The URL is set and then saved, so the server address is kept in the persistent settings
        // as well as in memory.
        settings().getSettings().m_syncServerUrl = server.getSyncUrl();
        settings().savePersistantState();
    }

    // ------------------------------------------------------------------ helpers

    static SettingsManager settings() {
        return AppSingleton.getInstance().getSettingsManager();
    }

    /** Waits for the next screen the given one starts and builds it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // Same as TestApp.open(from, cls); the tests call it by this name.
        return open(from, cls);
    }

    /** Waits until an alert with this text shows. */
    static AlertDialog dialog(final String text) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals but
        // needs to hand back the match.
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            // Each poll goes through every dialog shown so far and counts only an AlertDialog that
            // is still showing and whose message equals the text exactly; if several match, the
            // last one in the list is kept.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && text.equals(message((AlertDialog) d))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Logs in as the stand-in's user; the patient list opens and the login screen goes to the background. */
    ActivityController<PatientsScreen> login(MDCoder screen) throws Exception {
        ActivityController<PatientsScreen> patients = TestApp.logIn(screen);
        // This pauses the controller in the field, not the screen passed in, so callers must keep
        // coderController set to that screen's controller.
        coderController.pause().stop();
        return patients;
    }

    /**
     * Only the e-mail and the confirm password change between calls: passing "Password-1" matches
     * the fixed password, and any other value, such as "Password-2", makes the two differ.
     */
    static void fillStep1(Step1Dialog step1, String email, String confirmPassword) {
        type(step1, R.id.txtFirstName, "Ana");
        type(step1, R.id.txtLastName, "Lopez");
        type(step1, R.id.txtEmail, email);
        type(step1, R.id.txtZipCode, "10001");
        type(step1, R.id.txtPhone, "5550100");
        type(step1, R.id.txtPassword, "Password-1");
        type(step1, R.id.txtConfirmPassword, confirmPassword);
        shadowOf(step1).clickMenuItem(R.id.action_next_action);
    }

    // ------------------------------------------------------------------ jobs

    /** Create an account through the four steps; the stand-in then knows the new user. */
    @Test
    public void createAccountThroughFourSteps() throws Exception {
        // The permission is granted before the create-account menu opens Step1Dialog, so the
        // screen finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        menu(coder, R.id.menu_create_account_text);
        Step1Dialog step1 = next(coder, Step1Dialog.class);
        fillStep1(step1, "new.doc@example.test", "Password-1");
        Step2Dialog step2 = next(step1, Step2Dialog.class);
        // Step 2 is skipped with its Skip link instead of the next menu item.
        step2.findViewById(R.id.txtSkip).performClick();
        Step3Dialog step3 = next(step2, Step3Dialog.class);
        shadowOf(step3).clickMenuItem(R.id.action_next_action);
        Step4Dialog step4 = next(step3, Step4Dialog.class);
        step4.findViewById(R.id.infoHospitalButton).performClick();
        // The info button opens the location alert, which is the latest alert at this point; after
        // OK the typed name is the only entry, so the list adapter holds exactly 1 item.
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) location.findViewById(R.id.txtLocation)).setText("Lakeside Clinic");
        ok(location);
        assertEquals(1, step4.locationListView.getAdapter().getCount());
        shadowOf(step4).clickMenuItem(R.id.action_next_action);
        ok(dialog("Thank you! Your account has been created."));
        // Backs out of each step in reverse order until the login screen is showing again, whose
        // username field should now hold the new e-mail.
        back(step4, step3);
        back(step3, step2);
        back(step2, step1);
        back(step1, coder);
        assertEquals("new.doc@example.test", coder.usernameField.getText().toString());
        assertTrue(server.service.checkUser("new.doc@example.test", "Password-1"));
        // Checks on the server that the location row named "Lakeside Clinic" got the POS value
        // that belongs to the hospital button pressed in step 4.
        assertEquals("Inpatient Hospital", server.service.where("picklist.LOCATIONS", "Desc", "Lakeside Clinic").get(0).get("POS"));
    }

    /** A harmless mistake when creating an account: an e-mail that already has an account is refused at step 1. */
    @Test
    public void emailInUseIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        menu(coder, R.id.menu_create_account_text);
        Step1Dialog step1 = next(coder, Step1Dialog.class);
        // Uses an e-mail that the server already has an account for, so step 1 stops at the in-use
        // alert below.
        fillStep1(step1, "doctor@example.test", "Password-1");
        dialog("The email address is already in use. If you believe this has been done in error call customer support at 1-800-555-0100 or email us at support@company.example.");
        // No next screen was started, so the flow stayed on step 1.
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    /** With the login password required and no fingerprint hardware, the typed password logs in online. */
    @Test
    public void requiredPasswordLogsInWithoutFingerprint() throws Exception {
        login(coder);
        settings().setRequireLoginPassword(true);
        settings().savePersistantState();
        // A fresh login screen is built, and coderController is pointed at it so that login(again)
        // pauses this screen rather than the first one.
        coderController = Robolectric.buildActivity(MDCoder.class).setup();
        MDCoder again = coderController.get();
        while (shadowOf(again).getNextStartedActivity() != null) {
            // the welcome guide again
        }
        assertEquals("", again.passwordField.getText().toString());
        // With the password required, the password field starts empty and the fingerprint button
        // stays GONE, since Robolectric offers no fingerprint hardware.
        assertEquals(View.GONE, again.touchLoginButton.getVisibility());
        // The session count is read before logging in, so the check can show that login(again)
        // added exactly one session on the server, meaning it logged in online.
        int sessions = server.service.sessions.size();
        login(again);
        assertEquals(sessions + 1, server.service.sessions.size());
    }

    /** Reset a forgotten password; the stand-in records the request. */
    @Test
    public void forgotPasswordSendsReset() throws Exception {
        coder.forgotPasswordButton.performClick();
        ForgotPassword forgot = next(coder, ForgotPassword.class);
        type(forgot, R.id.editTextUsername, "doctor");
        forgot.sendButton.performClick();
        ok(dialog("Password reset instructions have been sent to your email address."));
        assertTrue(forgot.isFinishing());
        // Takes the first row of the passwordResets table and checks the username the reset was
        // requested for.
        assertEquals("doctor", server.service.table("passwordResets").values().iterator().next().get("username"));
    }

    /** A password the server marks expired opens the change screen after login; change it from the patient list's
     * status menu; server and device take the new one. */
    @Test
    public void changePasswordFromStatusMenu() throws Exception {
        // Marks the user's login data on the server as expired, so the login that follows brings
        // back the expired flag.
        server.service.users.get("doctor").login.put("passwordPolicyExpired", "true");
        PatientsScreen patients = login(coder).get();
        // This first ChangePassword, opened with PasswordExpired true, is taken from the queue
        // here, so the later next() finds the one opened from the status menu.
        assertTrue(next(patients, ChangePassword.class).getIntent().getBooleanExtra("PasswordExpired", false));
        menu(patients, R.id.button_user_status);
        choose("Change Password");
        ChangePassword change = next(patients, ChangePassword.class);
        // The screen first shows an alert with the password policy text; it has to be dismissed
        // before the fields are typed into.
        ok(dialog("At least 8 characters."));
        type(change, R.id.editTextexisting_password, TestApp.PASSWORD);
        type(change, R.id.editTextnew_password, "Better-456");
        type(change, R.id.editTextconfirm_password, "Better-456");
        change.sendButton.performClick();
        // The screen finishes only after the change request returns, so the test waits for
        // isFinishing rather than checking it at once.
        waitFor(change::isFinishing);
        assertTrue(server.service.checkUser("doctor", "Better-456"));
        assertEquals("Better-456", settings().getSettings().m_password);
    }

    /** After more than a minute in the background with the screen lock on, the password unlocks the app. */
    @Test
    public void unlockAfterBackground() throws Exception {
        ActivityController<PatientsScreen> patients = login(coder);
        settings().setEnableScreenLock(true);
        patients.pause().stop();
        // Runs the main looper's tasks due in the next 3 seconds, so work posted on stop has run
        // before the background time is set.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Sets backgroundTime to 65000 ms ago, which is 65 s and so more than a minute, the time
        // the unlock rule is tested against.
        patients.get().backgroundTime = new Date(System.currentTimeMillis() - 65000);
        // restart, start, resume goes through the same callbacks as coming back from the
        // background, and the patient list then starts UnlockScreen.
        patients.restart().start().resume();
        UnlockScreen unlock = next(patients.get(), UnlockScreen.class);
        type(unlock, R.id.editTextPassword, TestApp.PASSWORD);
        unlock.unlockButton.performClick();
        assertTrue(unlock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        // After a good password the lock screen is no longer marked as showing in the settings.
        assertFalse(settings().isShowingLockScreen());
    }

    /** Help from the login menu, "Support Site" opens the support page. */
    @Test
    public void helpOpensSupportSite() throws Exception {
        menu(coder, R.id.menu_login_option_help_text);
        choose("Support Site");
        WebViewScreen web = next(coder, WebViewScreen.class);
        assertEquals("Support site", web.getTitle().toString());
        assertEquals("https://support.example", shadowOf(web.webView).getLastLoadedUrl());
    }

    /** The welcome guide, paged through to its end. */
    @Test
    public void welcomeGuideRunsToTheEnd() throws Exception {
        menu(coder, R.id.menu_option_show_guide_text);
        TutorialActivity guide = next(coder, TutorialActivity.class);
        // Clicks next until the skip button reads "No Thanks!", with at most 30 clicks so that a
        // guide never showing that label ends the loop and the checks below fail instead of the
        // test hanging.
        for (int page = 0; page < 30 && !"No Thanks!".equals(guide.mSkipTutorialButton.getText().toString()); page++) {
            guide.mNextImageButton.performClick();
        }
        guide.mSkipTutorialButton.performClick();
        // After skipping, the next button reads "Continue"; clicking it sets result code 141 and
        // finishes the guide.
        assertEquals("Continue", guide.mNextImageButton.getText().toString());
        guide.mNextImageButton.performClick();
        assertEquals(141, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    /** "What's new" shows its single page; Download opens the store, Continue closes the guide. */
    @Test
    public void whatsNewOffersDownloadAndContinue() throws Exception {
        menu(coder, R.id.menu_option_show_whatsnew_text);
        TutorialActivity guide = next(coder, TutorialActivity.class);
        assertEquals("Download", guide.mSkipTutorialButton.getText().toString());
        guide.mSkipTutorialButton.performClick();
        // On this page the skip button reads Download and starts a VIEW intent for the store page
        // built from the package name.
        Intent store = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + guide.getPackageName(), store.getDataString());
        guide.mNextImageButton.performClick();
        assertEquals(141, shadowOf(guide).getResultCode());
    }

    /** The dashboard opens the server's login page for the signed-in user. */
    @Test
    public void dashboardOpensServerPage() throws Exception {
        PatientsScreen patients = login(coder).get();
        menu(patients, R.id.menu_option_dashboard_text);
        WebViewScreen web = next(patients, WebViewScreen.class);
        assertEquals("Dashboard", web.getTitle().toString());
        String url = shadowOf(web.webView).getLastLoadedUrl();
        // The expected prefix is the sync URL with every "hessian" replaced by
        // "login.jsp?j_username=doctor&"; anything after the "&" can be anything.
        assertTrue(url, url.startsWith(server.getSyncUrl().replace("hessian", "login.jsp?j_username=doctor&")));
        // Fetches the page from the server over a real connection; the "\A" delimiter makes the
        // whole stream a single token.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Signed in as doctor"));
        }
    }

    /** Tell a friend from the patient list's menu; the stand-in receives the invitation. */
    @Test
    public void tellAFriendSendsInvitation() throws Exception {
        PatientsScreen patients = login(coder).get();
        menu(patients, R.id.menu_option_share_text);
        TellAFriendScreen tell = next(patients, TellAFriendScreen.class);
        // Dismisses the alert the screen shows when it opens, before the fields are typed into.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        type(tell, R.id.email_control, "sam.lee@example.test");
        type(tell, R.id.first_name_control, "Sam");
        type(tell, R.id.last_name_control, "Lee");
        type(tell, R.id.message_content, "Try it");
        shadowOf(tell).clickMenuItem(R.id.action_send_action);
        assertEquals("Sent Invitation", ShadowToast.getTextOfLatestToast());
        assertEquals(103, shadowOf(tell).getResultCode());
        // The invitation reaches the server after the toast and the result code, so the test waits
        // until the saveTellAFriend table has a row.
        waitFor(() -> !server.service.table("saveTellAFriend").isEmpty());
        Map sent = server.service.table("saveTellAFriend").values().iterator().next();
        // Recipients is a Vector of maps; the first recipient's RecipientAddress must be the
        // e-mail that was typed.
        assertEquals("sam.lee@example.test", ((Map) ((Vector) sent.get("Recipients")).get(0)).get("RecipientAddress"));
    }

    /** At the fifth login the patient list asks for a rating; "Rate now" opens the store page. */
    @Test
    public void ratingPromptAtFifthLogin() throws Exception {
        // Stores a login count of 4 before logging in, and the prompt must then show, even though
        // shouldShowRateDialog(4) itself is false.
        settings().setLoginCount(4);
        PatientsScreen patients = login(coder).get();
        assertTrue(AppRating.dialog.isShowing());
        AppRating.dialog.findViewById(R.id.ratingBtnProceed).performClick();
        Intent market = null;
        // Goes through every started intent and keeps only the last, which must be the store
        // intent; if none was started, market stays null and the check below throws.
        for (Intent i; (i = shadowOf(patients).getNextStartedActivity()) != null; ) {
            market = i;
        }
        assertEquals("market://details?id=" + patients.getPackageName(), market.getDataString());
        assertFalse(AppRating.dialog.isShowing());
    }

    /** "Rate" in the login menu opens the store page. */
    @Test
    public void rateFromLoginMenu() throws Exception {
        menu(coder, R.id.menu_login_option_rate_text);
        Intent market = shadowOf(coder).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + coder.getPackageName(), market.getDataString());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void step1RefusesMismatchedPasswordsWithoutAsking() throws Exception {
        // Builds step 1 on its own, without the login screen or the create-account menu.
        Step1Dialog step1 = Robolectric.buildActivity(Step1Dialog.class).setup().get();
        fillStep1(step1, "other@example.test", "Password-2");
        dialog("Your passwords do not match.");
        // No step 2 was started after the mismatch alert.
        assertNull(shadowOf(step1).getNextStartedActivity());
    }

    @Test
    public void step4NeedsALocation() throws Exception {
        Step4Dialog step4 = Robolectric.buildActivity(Step4Dialog.class).setup().get();
        // Clicks next while the location list is still empty.
        shadowOf(step4).clickMenuItem(R.id.action_next_action);
        dialog("You must specify at least one location.");
        assertFalse(step4.isFinishing());
    }

    @Test
    public void forgotPasswordForUnknownUserShowsServerError() throws Exception {
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        type(forgot, R.id.editTextUsername, "nobody");
        forgot.sendButton.performClick();
        // The message is matched with endsWith, so any text before the server's error is allowed;
        // String.valueOf turns a null message into "null" instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(message(ShadowAlertDialog.getLatestAlertDialog())).endsWith("No account found for nobody"));
        assertFalse(forgot.isFinishing());
    }

    @Test
    public void changePasswordRefusesMismatchThenPolicy() throws Exception {
        // The pattern ".{8,}" needs 8 or more characters, and "short" has 5, so once the two
        // passwords match the policy check refuses it.
        settings().setPasswordPolicyRegEx(".{8,}");
        settings().setPasswordPolicyDesc("At least 8 characters.");
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        type(change, R.id.editTextexisting_password, TestApp.PASSWORD);
        type(change, R.id.editTextnew_password, "short");
        type(change, R.id.editTextconfirm_password, "shorter");
        // "short" and "shorter" differ, so the mismatch alert comes first, before the policy is
        // checked.
        change.sendButton.performClick();
        dialog("New Password did not match. Try again?");
        type(change, R.id.editTextconfirm_password, "short");
        change.sendButton.performClick();
        // The latest alert is checked right after the click, without waiting, so the policy alert
        // is expected to show at once.
        assertEquals("At least 8 characters.", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(change.isFinishing());
    }

    @Test
    public void unlockRefusesWrongPassword() throws Exception {
        // Puts the correct password into the settings, so UnlockScreen has a stored password to
        // compare "guess" with.
        settings().getSettings().m_password = TestApp.PASSWORD;
        UnlockScreen unlock = Robolectric.buildActivity(UnlockScreen.class).setup().get();
        type(unlock, R.id.editTextPassword, "guess");
        unlock.unlockButton.performClick();
        dialog("Invalid password entered. Please try again.");
        // A wrong password empties the field, and the screen stays open.
        assertEquals("", unlock.passwordField.getText().toString());
        assertFalse(unlock.isFinishing());
    }

    @Test
    public void tellAFriendRefusesBadEmail() throws Exception {
        // Opens tell a friend from the login menu, without logging in.
        menu(coder, R.id.menu_login_option_share_text);
        TellAFriendScreen tell = next(coder, TellAFriendScreen.class);
        // An address with no "@" is refused before anything is sent.
        type(tell, R.id.email_control, "colleague-at-example");
        type(tell, R.id.first_name_control, "Sam");
        type(tell, R.id.last_name_control, "Lee");
        shadowOf(tell).clickMenuItem(R.id.action_send_action);
        dialog("Invalid email address. Please correct.");
        assertFalse(tell.isFinishing());
    }

    @Test
    public void ratingPromptFollowsLoginCount() {
        // Only these four counts are checked: 5 and 15 show the prompt, while 4 and 6 do not.
        assertFalse(AppRating.shouldShowRateDialog(4));
        assertTrue(AppRating.shouldShowRateDialog(5));
        assertFalse(AppRating.shouldShowRateDialog(6));
        assertTrue(AppRating.shouldShowRateDialog(15));
    }
}
