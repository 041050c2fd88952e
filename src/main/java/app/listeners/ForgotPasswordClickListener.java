package app.listeners;

import android.view.View;

import com.renvorio.mdcoder.ForgotPassword;

/**
 * Forgot password button click: sends a password reset for the entered user name.
 */
public class ForgotPasswordClickListener implements View.OnClickListener {
    public final ForgotPassword _activity;

    public ForgotPasswordClickListener(ForgotPassword activity) {
        _activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Shows the wait indicator before the reset request starts; the user name is sent exactly
        // as typed, untrimmed.
        _activity.showPleaseWait();
        ForgotPassword.getLoginHelper2(_activity)
                .sendPasswordReset(_activity.usernameField.getText().toString());
    }
}
