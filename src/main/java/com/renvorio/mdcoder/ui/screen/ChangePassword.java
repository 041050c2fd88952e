/*
 * Lets the signed-in user set a new password, either by choice or because the caller marked the
 * current one as expired, and handles the server's reply. onCreate builds the form, hides the
 * fields that do not apply, and attaches a ChangePasswordClickListener to the send button, passing
 * this screen to it. The reply arrives in rpcResultCallback. On an "S_OK" result it stores
 * newPassword in the settings, persists them and closes the screen. validate checks text against
 * the password-policy regex from settingsManager.
 */
package com.renvorio.mdcoder.ui.screen;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.handlers.ChangePasswordClickListener;

import com.crashlytics.android.Crashlytics;
import com.renvorio.mdcoder.BuildConfig;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChangePassword extends RpcAwareScreen {

    
    /**
     * Read from the "PasswordExpired" intent extra in onCreate, and false when the extra is
     * absent; when true, the existing-password field is hidden.
     */
    public boolean passwordExpired = false;
    public String passwordPolicyDesc;
    public String passwordPolicyRegEx;
    public String passwordLabel;
    public String passwordHint;
    /**
     * Written into the settings as the saved password only when the server answers "S_OK"; this
     * class never assigns it, so it holds whatever value was set before the reply arrives.
     */
    public String newPassword;
    public EditText usernameField;
    public EditText existingPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    public Button sendButton;
    public TextView mainTextView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize Crashlytics if it hasn't been set up yet
        try {
            // Fabric is started only when both hold: no Crashlytics instance exists yet and the
            // build flag enables it.
            if (Crashlytics.getInstance() == null && BuildConfig.enableCrashlytics) {
                Fabric.with(this, new Crashlytics());
            }
            Crashlytics.getInstance();
            // Tags crash reports with the username held in the settings singleton.
            Crashlytics.setUserName(AppSingleton.getInstance().getSettingsManager().getSettings().m_username);
        } catch (Exception e) {
            // crash reporting setup failures are ignored
        }

        LayoutInflater li = LayoutInflater.from(this);
        // The forgot_password layout is reused; the lines below hide the username field and
        // relabel the heading and button so it serves as a change-password form.
        View confirmView = li.inflate(R.layout.forgot_password, null);
        setContentView(confirmView);
        setTitle(getResources().getString(R.string.TITLE_BACK));
        
        

        passwordExpired = this.getIntent().getBooleanExtra("PasswordExpired", false);
        usernameField = (EditText) this.findViewById(R.id.editTextUsername);
        existingPasswordField = (EditText) this.findViewById(R.id.editTextexisting_password);
        newPasswordField = (EditText) this.findViewById(R.id.editTextnew_password);
        confirmPasswordField = (EditText) this.findViewById(R.id.editTextconfirm_password);
        mainTextView = (TextView) this.findViewById(R.id.main_text);
        sendButton = (Button) this.findViewById(R.id.buttonsend);
        
        mainTextView.setText(passwordExpired ? "Password Expired" : "Update Password");
        sendButton.setText("UPDATE");
        usernameField.setVisibility(EditText.GONE);
        // An expired password skips the existing-password field, while a voluntary change shows
        // it.
        existingPasswordField.setVisibility(passwordExpired ? EditText.GONE : EditText.VISIBLE);
        newPasswordField.setVisibility(EditText.VISIBLE);
        confirmPasswordField.setVisibility(EditText.VISIBLE);
             

        sendButton.setOnClickListener(new ChangePasswordClickListener(ChangePassword.this));

        // if password policy description available, show it as a dialog
        passwordPolicyDesc = settingsManager.getPasswordPolicyDesc();
        // isNotEmpty treats null and "" alike, so a missing policy shows no dialog.
        if (StringUtils.isNotEmpty(passwordPolicyDesc)) {
            AlertDialog(passwordPolicyDesc);
        }
        

    }

    @Override
    public void rpcResultCallback(String webMethod, String jsonRpcpayload, RpcErrorStatus status,
                                  Map dataObject) throws Exception {
        if (!status.isSuccess()) {
            
            final String message = status.getMessage();
            // The message is held in a final local so the anonymous Runnable can capture it;
            // display is posted through runOnUiThread, while asyncHidePleaseWait is called
            // directly from here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Error", "Error?? " + message);
                    displayAsyncMessage(message);
                }

            });

            asyncHidePleaseWait();

            
        } else if (dataObject != null) {
            // If the call succeeded but dataObject is null, neither branch runs and nothing is
            // shown.
            String returnCode = (String)dataObject.get("ResultStatus"); 
            // Only the exact string "S_OK" counts as success; any other ResultStatus gets the
            // failure message.
            if ( returnCode.equals("S_OK") ){
                Log.e("Value", "Value?? " + dataObject);
                asyncHidePleaseWait();
                
                displayAsyncMessage("Password successfully Updated");
                // The new password goes into the in-memory settings before savePersistantState
                // writes them out, and only then does finish close the screen.
                AppSingleton.getInstance().getSettingsManager().getSettings().m_password = newPassword;
                settingsManager.savePersistantState();
                finish();
            } else {
                asyncHidePleaseWait();
                displayAsyncMessage("Password update failed");
            }
        } 
    }

    /**
     * Returns text.matches(regex), which must match the whole string: with regex "[a-z]{8,}",
     * "abcdefgh" passes and "abc" fails. A null or empty policy accepts any text. The regex is
     * re-read from settingsManager on every call and kept in passwordPolicyRegEx.
     */
    public boolean validate(String text) {
        passwordPolicyRegEx = settingsManager.getPasswordPolicyRegEx();

        if (StringUtils.isNotEmpty(passwordPolicyRegEx)) {
            return text.matches(passwordPolicyRegEx);
        }
        return true;
    }
}
