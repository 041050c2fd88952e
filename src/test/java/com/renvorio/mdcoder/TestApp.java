package com.renvorio.mdcoder;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.stub.chat.ChatServer;
import com.renvorio.stub.sync.SyncServer;
import com.zentedor.mdcoder.helper.LoginHelper;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * Test support: the app as a fresh process has it, the server stand-ins on loopback, and the login a user does.
 */
public final class TestApp {

    public static final String USER = "doctor";
    public static final String PASSWORD = "Secret-123";

    public static SyncServer sync;
    public static ChatServer chat;

    /** Starts the sync and chat stand-ins on free ports (tests run with FreshAppRunner: a fresh app each). */
    public static void start() throws Exception {
        chat = new ChatServer();
        chat.start(0);
        chat.addUser(USER, PASSWORD, "Dana", "Doctor", "doctor@example.test", "");
        sync = new SyncServer(SyncServer.DEFAULT_SEED);
        sync.setChatServerUrl(chat.getUrl());
        sync.start(0);
    }

    public static void stop() throws Exception {
        sync.stop();
        chat.stop();
    }

    /** The login screen, with the app's own sync-URL setting pointing at the stand-in. */
    public static MDCoder openLogin() {
        MDCoder coder = Robolectric.buildActivity(MDCoder.class).setup().get();
        while (shadowOf(coder).getNextStartedActivity() != null) {
            // the welcome guide that the first start opens
        }
        AppSingleton.getInstance().getSettingsManager().getSettings().m_syncServerUrl = sync.getSyncUrl();
        AppSingleton.getInstance().getSettingsManager().savePersistantState();
        return coder;
    }

    /** Logs in as a user does and returns the patient list once the first sync has finished. */
    public static PatientsScreen logIn() {
        MDCoder coder = openLogin();
        coder.usernameField.setText(USER);
        coder.passwordField.setText(PASSWORD);
        coder.continueButton.performClick();
        Intent intent = nextStarted(coder, 10000);
        assertNotNull("the patient list did not open", intent);
        PatientsScreen screen = Robolectric.buildActivity(PatientsScreen.class, intent).setup().get();
        waitFor(() -> LoginHelper.loginState == LoginHelper.STATE_LOGGED_IN, 20000);
        return screen;
    }

    /** Runs the main looper until the condition holds or the time is up; true when it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The next screen the activity starts, waiting for it up to the given time. */
    public static Intent nextStarted(Activity activity, long millis) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, millis);
        return started[0];
    }
}
