package com.renvorio.mdcoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(FreshAppRunner.class)
public class LoginScreenTest {

    @Test
    public void loginScreenShowsItsFieldsAndContinue() {
        MDCoder coder = Robolectric.buildActivity(MDCoder.class).setup().get();
        assertNotNull((EditText) coder.findViewById(R.id.editTextUsername));
        assertNotNull((EditText) coder.findViewById(R.id.editTextPassword));
        Button cont = coder.findViewById(R.id.buttonContinue);
        assertEquals(coder.getString(R.string.label_continue), cont.getText().toString());
    }

    @Test
    public void continueWithoutPasswordIsRefused() {
        MDCoder coder = Robolectric.buildActivity(MDCoder.class).setup().get();
        while (shadowOf(coder).getNextStartedActivity() != null) {
            // the first start opens the welcome guide
        }
        coder.usernameField.setText("doctor");
        coder.continueButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals("Invalid password entered. Please try again.", message.getText().toString());
        assertNull(shadowOf(coder).getNextStartedActivity());
    }
}
