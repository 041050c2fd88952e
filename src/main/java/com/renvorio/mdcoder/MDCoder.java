/*
 * Runs the app's login screen: a username and password form, optional fingerprint login, a sliding
 * side menu with help, sharing, guides and a hidden sync URL option, and the handling of the
 * server's login replies. onCreate binds the form and fills it from saved settings. The Continue
 * button and a fingerprint success both call attemptLogin, which validates the input, may confirm
 * a username change that wipes local data, then calls performLogin. performLogin either opens the
 * patients screen offline or starts a server login whose reply arrives in rpcResultCallback, where
 * the returned values are copied into the shared login session and settings. pendingPassword
 * carries a typed password until the server accepts it, and openedPatientsScreen tells onDestroy
 * not to end the process.
 */
package com.renvorio.mdcoder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.CoderContextMenuListener;
import app.listeners.ContextMenuRegistrar;
import app.listeners.NoOpCoderDialogListener;
import app.listeners.LoginRequiredDialogListener;
import app.listeners.CoderStartTask;

import com.crashlytics.android.Crashlytics;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.ui.dialog.TextDialog;
import com.renvorio.mdcoder.ui.screen.MDCoderBaseScreen;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.ui.screen.RpcAwareScreen;
import com.renvorio.mdcoder.ui.screen.Step1Dialog;
import com.renvorio.mdcoder.ui.screen.TellAFriendScreen;
import com.renvorio.mdcoder.ui.screen.WebViewScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.FingerprintHelper;
import com.renvorio.mdcoder.util.PermissionUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.tutorial.TutorialActivity;
import com.zentedor.mdcoder.helper.LoginHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.TextUtil;

import io.fabric.sdk.android.Fabric;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the click listener for its three login buttons, the listener for the sync URL text
 * dialog, and the receiver of fingerprint results through onAuthenticated, onAuthError and
 * onAuthCancel.
 */
public class MDCoder extends RpcAwareScreen implements View.OnClickListener, TextDialog.TextDialogListener, FingerprintHelper.Callback {
    public Button continueButton, forgotPasswordButton;
    public EditText usernameField, passwordField;
    /**
     * Holds the typed password only when settings require entering it each time. It is copied into
     * the saved settings only after the server accepts a getLoginSession2 call, and an offline
     * login compares it with the saved password. It stays null until attemptLogin takes that
     * branch.
     */
    public String pendingPassword = null;
    /**
     * Both rows are assigned only in setupSlidingMenu, and refreshMenuItems dereferences
     * createAccountLayout without a null check, so the menu must be built before the username
     * watcher or refreshMenuItems runs.
     */
    public RelativeLayout createAccountLayout, urlOptionLayout;
    public Button touchLoginButton;
    /**
     * Set to true once tapCount passes 9, which is the tenth tap on the status button.
     * setupSlidingMenu resets both this flag and tapCount each time it runs.
     */
    public boolean hiddenOptionsUnlocked;
    public Integer tapCount;

    /**
     * Item ids added by populateContextMenu, all in group 0, and matched again in
     * onContextItemSelected.
     */
    public static final int CONTEXT_MENU_ITEM_SHOW_SITE = 2;
    public static final int CONTEXT_MENU_ITEM_SHOW_EMAIL = 3;
    public static final int CONTEXT_MENU_ITEM_SHOW_CALL = 4;
    public static final int CONTEXT_MENU_ITEM_SHOW_DEMO = 5;

    /**
     * Set to true only by openPatientsScreen, just before finish, so that onDestroy skips
     * System.exit.
     */
    public boolean openedPatientsScreen = false;

    /**
     * Stays null if the helper's constructor throws in onCreate. Every use therefore checks for
     * null and for isFingerprintAuthAvailable first.
     */
    public FingerprintHelper fingerprintHelper;

    public static SettingsManager settingsManagerOf(MDCoder coder) {
        return coder.settingsManager;
    }

    public static void openMarketPage(MDCoder coder) {
        String packageName = coder._this.getPackageName();
        String marketUri = "market://details?id=" + packageName;
        try {
            coder._this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
        } catch (ActivityNotFoundException e) {
            coder._this.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openPatientsScreenFrom(MDCoder coder) {
        coder.openPatientsScreen();
    }

    public static AppSingleton getAppInstance(MDCoder coder) {
        return coder.appInstance;
    }

    public static PermissionUtil permissionUtilOf(MDCoder coder) {
        return coder.permissionUtil;
    }

    public static void openStep1DialogFrom(MDCoder coder) {
        coder.openStep1Dialog();
    }

    public static void showSyncUrlDialogFrom(MDCoder coder) {
        coder.showSyncUrlDialog();
    }

    /**
     * Returns the same field as getAppInstance.
     */
    public static AppSingleton getAppSingleton(MDCoder coder) {
        return coder.appInstance;
    }

    /**
     * On first load, the prompt to enable fingerprint login appears only if the user was never
     * asked and no password is required. The asked flag is saved before the non-cancelable dialog
     * shows, so the question is never repeated, whatever the answer. The next block needs the
     * password to be required, so within one call at most one of the two blocks runs.
     */
    @Override
    public void didLoadFirstTime() {
        if (!settingsManager.isAskedToEnableTouchIdOnce() && !settingsManager.isRequireLoginPassword()) {
            if (null != fingerprintHelper && fingerprintHelper.isFingerprintAuthAvailable()) {
                settingsManager.setAskedToEnableTouchIdOnce(true);
                settingsManager.saveSettings();
                AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                builder.setCancelable(false);
                builder.setMessage("You're device supports Touch ID. Do you want to enable it for login?\"")
                        .setPositiveButton("YES", new LoginRequiredDialogListener(this))
                        .setNegativeButton("NO", new NoOpCoderDialogListener(this))
                        .show();
            }
        }

        if (settingsManager.isRequireLoginPassword()) {
            if (null != fingerprintHelper && fingerprintHelper.isFingerprintAuthAvailable()) {
                // Listening starts at once, and the result comes back through onAuthenticated,
                // onAuthError or onAuthCancel.
                fingerprintHelper.startListening();
            }
        }

        if (settingsManager.isShowWelcomeGuide() || settingsManager.isShowWelcomeGuide2()) {
            showWelcomeGuide();
        }
    }

    /**
     * The wizard's result comes back in onActivityResult under REQUEST_REG_WIZARD_STEP_1.
     */
    public final void openStep1Dialog() {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, Step1Dialog.class);
        startActivityForResult(intent, ActivityDataManager.REQUEST_REG_WIZARD_STEP_1);
    }

    /**
     * The fingerprint button is hidden first and shown again only when a password is required and
     * fingerprint auth is available. In that mode the password field is cleared so the saved
     * password is not shown; otherwise the saved password is filled in.
     */
    public final void fillLoginFields() {
        usernameField.setText(settingsManager.getSettings().m_username);
        touchLoginButton.setVisibility(View.GONE);

        if (settingsManager.isRequireLoginPassword()) {
            passwordField.setText("");
            if (null != fingerprintHelper && fingerprintHelper.isFingerprintAuthAvailable()) {
                touchLoginButton.setVisibility(View.VISIBLE);
            }
        } else {
            passwordField.setText(settingsManager.getSettings().m_password);
        }
    }

    /**
     * A fingerprint error leaves the screen as it is, and the password can still be typed.
     */
    @Override
    public void onAuthError() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a finished step-1 wizard refreshes the form. The results for request code 224, the
        // tutorial and tell-a-friend fall through with no action.
        if (ActivityDataManager.REQUEST_REG_WIZARD_STEP_1 == requestCode && ActivityDataManager.RESULT_REG_WIZARD_STEP_1_DONE == resultCode) {
            fillLoginFields();
            refreshMenuItems();
        }
    }

    @Override
    public void onAuthenticated() {
        // Puts the saved password into the field and takes the same attemptLogin path as Continue.
        // In require-password mode, attemptLogin then copies it into pendingPassword, so the
        // offline comparison there matches.
        passwordField.setText(settingsManager.getSettings().m_password);
        attemptLogin();
    }

    @Override
    public void onAuthCancel(boolean requestFocus) {
        if (requestFocus) passwordField.requestFocus();
    }

    /**
     * The three checks are separate identity comparisons against the bound buttons. Forgot
     * password uses request code 224, and onActivityResult does not act on it.
     */
    public void onClick(View v) {
        if (v == continueButton)
            attemptLogin();
        if (v == touchLoginButton) {
            if (null != fingerprintHelper && fingerprintHelper.isFingerprintAuthAvailable()) {
                fingerprintHelper.startListening();
            }
        }
        if (v == forgotPasswordButton) {
            Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, ForgotPassword.class);
            startActivityForResult(intent, 224);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every known item hides the menu and returns true. Unknown ids return false so the system
        // can keep looking for a handler.
        switch (item.getItemId()) {
            case CONTEXT_MENU_ITEM_SHOW_SITE:
                WebViewScreen.showWebViewWithUrlAndTitleWithNavigation(this, "https://support.example", "Support site");
                hideMenu();
                return true;

            case CONTEXT_MENU_ITEM_SHOW_EMAIL:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to mail apps. If starting it throws
                // ActivityNotFoundException, a toast is shown instead.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                try {
                    startActivity(Intent.createChooser(intent, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                hideMenu();
                return true;

            case CONTEXT_MENU_ITEM_SHOW_CALL:
                callSupportPhone();
                hideMenu();
                return true;

            case CONTEXT_MENU_ITEM_SHOW_DEMO:
                WebViewScreen.showWebViewWithUrlAndTitle(_this, AppConstants.Schedule_Demo_URL, "Schedule a Demo");
                hideMenu();
                return true;

            default:
                return false;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while setting up crash reporting is swallowed so that startup continues.
        try {
            if (BuildConfig.enableCrashlytics) {
                Fabric.with(this, new Crashlytics());
            }
        } catch (Exception e) {
            // Do nothing.
        }

        // Registers this activity in AppSingleton before the rest of setup runs.
        AppSingleton.setMdcoder(this);

        // If the fingerprint helper cannot be built, the field stays null and every fingerprint
        // feature is skipped.
        try {
            fingerprintHelper = new FingerprintHelper(this);
        } catch (Exception e) {
        }

        LayoutInflater myInflater = LayoutInflater.from(this);
        View parentLayout = myInflater.inflate(R.layout.login, null);
        continueButton = (Button) parentLayout.findViewById(R.id.buttonContinue);
        touchLoginButton = (Button) parentLayout.findViewById(R.id.buttonlogin_touch);
        continueButton.setOnClickListener(this);
        touchLoginButton.setOnClickListener(this);

        forgotPasswordButton = (Button) parentLayout.findViewById(R.id.forgot_password_text);
        forgotPasswordButton.setOnClickListener(this);

        passwordField = (EditText) parentLayout.findViewById(R.id.editTextPassword);

        usernameField = (EditText) parentLayout.findViewById(R.id.editTextUsername);
        // The views are bound before setContentView and fillLoginFields, because fillLoginFields
        // writes into usernameField, passwordField and touchLoginButton.
        setContentView(parentLayout);

        fillLoginFields();

        // Gives focus to the button, so neither text field starts focused.
        continueButton.requestFocus();

        // Every change to the username reruns refreshMenuItems, which shows the create-account row
        // only while the username is empty.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshMenuItems();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        boolean notificationLaunch = false;
        if (extras != null) {
            if (extras.containsKey("MDChatter.Notification.Launch")) {
                // The extra is read as a string. Boolean.parseBoolean returns true only for "true"
                // in any letter case, so a missing or other value leaves notificationLaunch false.
                notificationLaunch = Boolean.parseBoolean(extras.getString("MDChatter.Notification.Launch"));
            }
        }

        if (notificationLaunch) {
            System.out.println("Notification Received");
            AppSingleton.getInstance().getSettingsManager().setShowMessagesImmediately(true);
        }

        Bundle extras2 = intent.getExtras();
        if (extras2 != null) {
            if (extras2.containsKey("MessageToShow")) {
                String messageToShow = extras2.getString("MessageToShow");
                // A blank message is skipped, and a non-blank one is shown asynchronously.
                if (StringUtils.isNotBlank(messageToShow)) {
                    asyncDisplayInfo(messageToShow);
                }
            }
        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        // Returning true makes the inflated login menu show.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info("Called destroyed.");

        // The process exits only when this screen was not previously loaded and the patients
        // screen was not opened. The path through openPatientsScreen sets the flag before finish,
        // so it never exits here.
        if (!this.isPreviouslyLoaded() && !openedPatientsScreen)
        {
            Log.info("Call system exit.");
            System.exit(0);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info:
                PackageManager manager = getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(
                            "com.renvorio.mdcoder", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Builds the about text around the installed package's versionName and shows it
                // with displayInfo.
                displayInfo(new StringBuilder("MD Coder").append((char) 174).append(" v").append(info.versionName).append("\r\n").append("Example Health Software, LLC\r\n").append("Copyright ").append((char) 169).append(" 2002-2020.\r\n").append("Powered by MD Message.\r\n").append("Powered by IMO").append((char) 174).append(" Terminology. ").append((char) 169).append(" 1997-2020 Intelligent Medical Objects, Inc. All Rights Reserved.").toString());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and the first grant result are checked, and only for
        // COMMON_PERMISSION_REQUEST_CODE. A granted CALL_PHONE reruns callSupportPhone, and a
        // granted GET_ACCOUNTS starts the step-1 wizard. These resume the two actions that stop
        // early when a permission check fails. Other request codes go to super.
        if (requestCode == ActivityDataManager.COMMON_PERMISSION_REQUEST_CODE) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissions != null && permissions.length > 0 && permissions[0].equals(Manifest.permission.CALL_PHONE))
                    callSupportPhone();
                else if (permissions[0].equals(Manifest.permission.GET_ACCOUNTS)) {
                    Intent intent = new Intent(Intent.ACTION_EDIT, null);
                    intent.setClass(_this, Step1Dialog.class);
                    startActivityForResult(intent, ActivityDataManager.REQUEST_REG_WIZARD_STEP_1);
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void refreshMenuItems() {
        // The URL row is only ever made visible here, never hidden. That happens only while the
        // menu is showing and after the tenth tap.
        if (mMenu.isMenuShowing()) {
            if (null != urlOptionLayout && hiddenOptionsUnlocked) {
                urlOptionLayout.setVisibility(View.VISIBLE);
            }
        }

        // An empty username shows the create-account row; typing "a" hides it, and clearing the
        // field shows it again.
        if (StringUtil.isEmpty(usernameField.getText().toString())) {
            createAccountLayout.setVisibility(View.VISIBLE);
        } else {
            createAccountLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshToggleMenu() {
        refreshMenuItems();
    }

    /**
     * Handles the server reply for every RPC this screen starts. On failure the loginHelper is
     * always left logged out. On success the handling depends on the method: getLoginSession2
     * stores the session and settings, destroyLoginSession logs out, and saveNewPassword stores
     * the new password.
     */
    @Override
    public void rpcResultCallback(String method, String invocationType, RpcErrorStatus m_errorStatus, Map results) throws Exception {
        if (!m_errorStatus.isSuccess()) {
            boolean needFullSync = true;
            this.asyncHidePleaseWait();

            String errorMessage = m_errorStatus.getMessage();
            // For a not-found reply, the message is cut at " -- ": "Login failed -- user 'bob' not
            // found in database!" becomes "Login failed". The login is also marked invalid and the
            // full sync is suppressed.
            if (errorMessage.endsWith("' not found in database!")) {
                errorMessage = errorMessage.substring(0, errorMessage.indexOf(" -- "));
                appInstance.getSettingsManager().setValidLogin(false);
                appInstance.getSettingsManager().saveSettings();
                loginHelper.setLoggedOut();
                needFullSync = false;
            }

            // getOnlineCount is read before the increment below. The first failed getLoginSession2
            // therefore shows its message and raises the count to 1. Later failures while logging
            // in stay silent, until a successful login resets the count to 0.
            boolean onlineSync = loginHelper.isLogginIn() && AppSingleton.getOnlineCount() > 0;
            if (!onlineSync) {
                displayAsyncMessage(errorMessage);
            }
            // The comparison uses the untrimmed server message against the invalid-credentials
            // resource string. A match marks the login invalid and suppresses the full sync.
            if (m_errorStatus.getMessage().compareTo(this.getResources().getString(R.string.DIALOG_PROMPT_USERNAME_PASSWORD_NOTVALID)) == 0) {
                appInstance.getSettingsManager().setValidLogin(false);
                appInstance.getSettingsManager().saveSettings();
                loginHelper.setLoggedOut();
                needFullSync = false;
            } else if (method.equals("getLoginSession2")) {
                loginHelper.setLoggedOut();
                AppSingleton.setOnlineCount(AppSingleton.getOnlineCount() + 1);
            }

            // A full sync is queued only if a login once succeeded and the error was not about
            // invalid credentials or a missing user. The helper is logged out on both branches.
            if (needFullSync && settingsManager.isLoggedInOnce()) {
                loginHelper.setLoggedOut();
                this.getHandler().post(new CoderStartTask(this));
            } else
                loginHelper.setLoggedOut();
        } else if (null != results) {
            String result = (String)results.get("ResultStatus");
            // Only an S_OK ResultStatus is processed further; any other status just hides the wait
            // indicator.
            if (result.equals("S_OK"))
            {
                this.asyncHidePleaseWait();
                if (method.equals("getLoginSession2"))
                {
                    // The shared session object is locked while all its fields and the settings
                    // are updated, so code that locks the same object sees either the old state or
                    // the complete new one.
                    synchronized (LoginHelper.m_daoLoginSession)
                    {
                        // In require-password mode, the typed password reaches the saved settings
                        // only here, after the server has accepted it. This is the value the
                        // offline check in attemptLogin compares against later.
                        if (settingsManager.isRequireLoginPassword() && !appInstance.getSettingsManager().getSettings().m_password.equals(pendingPassword)) {
                            appInstance.getSettingsManager().getSettings().m_password = pendingPassword;
                        }
                        appInstance.getSettingsManager().setValidLogin(true);
                        LoginHelper.m_daoLoginSession.setName((String) results.get("Name"));
                        LoginHelper.m_daoLoginSession.setId((String) results.get("Id"));
                        LoginHelper.m_daoLoginSession.setSyncFeatures((String) results.get("SyncFeatures"));
                        LoginHelper.m_daoLoginSession.setSession((String) results.get("Session"));
                        LoginHelper.m_daoLoginSession.setResultStatus((String) results.get("ResultStatus"));
                        LoginHelper.m_daoLoginSession.setEntityKey((String) results.get("EntityKey"));
                        LoginHelper.m_daoLoginSession.setVersion((String) results.get("Version"));

                        settingsManager.setOwnerPhysician((String) results.get("OwnerPhysician"));
                        settingsManager.setUserEntityKey((String) results.get("EntityKey"));
                        settingsManager.setDefaultCaseType((String) results.get("DefaultCaseType"));
                        // The two-argument convertToBoolean calls pass false as their default.
                        // Each key is read from the reply map and stored in settingsManager.
                        settingsManager.setEnablePqri(StringUtil.convertToBoolean((String) results.get("EnablePQRI")));
                        settingsManager.setEnablePQRILimits(StringUtil.convertToBoolean((String) results.get("EnablePQRILimits")));
                        settingsManager.setEnableTranscribe(StringUtil.convertToBoolean((String) results.get("EnableTranscribe")));
                        settingsManager.setEnableDischargeOnly(StringUtil.convertToBoolean((String) results.get("EnableDischargeOnly")));
                        settingsManager.setDefaultServiceGroupKey((String) results.get("DefaultServiceGroupKey"));
                        settingsManager.setChatterServerUrl((String) results.get("md.chatter.box.server.url"));

                        boolean askToInsertDummyData = StringUtil.convertToBoolean((String) results.get("AskToInsertDummyData"));
                        // This flag can only be switched on by a login reply; a false or missing
                        // value leaves the stored setting unchanged.
                        if (askToInsertDummyData) {
                            settingsManager.setAskToInsertDummyData(askToInsertDummyData);
                        }

                        settingsManager.setEnableColorFlags(StringUtil.convertToBoolean((String) results.get("EnableColorFlags"), false));
                        settingsManager.setEnableExtendedColorFlags(StringUtil.convertToBoolean((String) results.get("EnableExtendedColorFlags"), false));
                        settingsManager.setEnablePullPatientsByDate(StringUtil.convertToBoolean((String) results.get("EnablePullPatientsBySyncDate"), false));
                        settingsManager.setSkipColorCode((String) results.get("SkipColorCode"));
                        settingsManager.setEnableBlackFlag(StringUtil.convertToBoolean((String) results.get("EnableBlackColorFlag")));
                        settingsManager.setPracticeNameToShow((String) results.get("PracticeNameToShow"));

                        settingsManager.setIcd10EffectiveDate(StringUtil.convertToLong((String) results.get("Icd10Effective")));
                        settingsManager.setIcd9ExpireDate(StringUtil.convertToLong((String) results.get("Icd9Expire")));

                        settingsManager.setLoggedInOnce(true);
                        // Resets the failure counter that silences repeated login error messages.
                        AppSingleton.setOnlineCount(0);

                        settingsManager.setVitalWareCnonce((String) results.get("VitalWareCnonce"));
                        settingsManager.setVitalWareOauthToken((String) results.get("VitalWareOauthToken"));
                        settingsManager.setVitalWareOauthVerifier((String) results.get("VitalWareOauthVerifier"));
                        settingsManager.setVitalWareUserName((String) results.get("VitalWareUserName"));

                        settingsManager.setImoOrganizationId((String) results.get("imoOrganizationId"));
                        settingsManager.setImoServerHost((String) results.get("imoServerHost"));
                        settingsManager.setImoServerPort((String) results.get("imoServerPort"));
                        settingsManager.setImoServerHostCpt((String) results.get("cptImoServerHost"));
                        settingsManager.setImoServerPortCpt((String) results.get("cptImoServerPort"));

                        settingsManager.setPasswordPolicyDesc((String) results.get("passwordPolicyDesc"));
                        settingsManager.setPasswordPolicyExpired(StringUtil.convertToBoolean((String) results.get("passwordPolicyExpired"), false));
                        settingsManager.setPasswordPolicyFirstLogin(StringUtil.convertToBoolean((String) results.get("passwordPolicyFirstLogin"), false));
                        settingsManager.setPasswordPolicyRegEx((String) results.get("passwordPolicyRegEx"));

                        settingsManager.setEmail((String) results.get("UserEmailAddress"));

                        settingsManager.setEnableHandOffNotifications(StringUtil.convertToBoolean((String) results.get("EnableHandOffNotifications"), false));
                        settingsManager.setDialysisN18dot5ColorUdfId(StringUtil.convertToLong((String) results.get("DialysisN18dot5ColorUdfId")));
                        settingsManager.setSignOffColorUdfId(StringUtil.convertToLong((String) results.get("SignOffColorUdfId")));

                        settingsManager.setEnableDialysisFeatures(StringUtil.convertToBoolean((String) results.get("EnableDialysisFeatures"), false));
                        settingsManager.setEnableDialysisFeaturesV2(StringUtil.convertToBoolean((String) results.get("EnableDialysisFeaturesV2"), false));
                        settingsManager.setEnableDialysisFeaturesV4(StringUtil.convertToBoolean((String) results.get("EnableDialysisFeaturesV4"), false));

                        settingsManager.setDisableRVUValues(StringUtil.convertToBoolean((String) results.get("DisableRVUValues"), false));
                        settingsManager.setRequirePcpForHospPatient(StringUtil.convertToBoolean((String) results.get("RequirePcpForHospPatient"), false));

                        settingsManager.setEnableNewFollowUpDischarge(StringUtil.convertToBoolean((String) results.get("EnableNewFollowUpDischarge"), false));
                        settingsManager.setEnableFollowupAppointment(StringUtil.convertToBoolean((String) results.get("enableFollowupAppointment"), false));
                        settingsManager.setDialysisCaseType((String) results.get("DialysisCaseType"));

                        settingsManager.setUserIsMidLevel(StringUtil.convertToBoolean((String) results.get("UserIsMidLevel"), false));
                        settingsManager.setObgynMidLevelAssistantSurgeonInsurances((String) results.get("ObgynMidLevelAssistantSurgeonInsurances"));

                        settingsManager.setAskToAddImageForNewPatients(StringUtil.convertToBoolean((String) results.get("AskToAddImageForNewPatients"), false));
                        settingsManager.setCaptureFacesheetForAllPatients(StringUtil.convertToBoolean((String) results.get("CaptureFacesheetForAllPatients"), false));
                        settingsManager.setEnableAskDischargeNotes(StringUtil.convertToBoolean((String) results.get("EnableAskDischargeNotes"), false));
                        settingsManager.setEnableAKICopyOwnerToRender(StringUtil.convertToBoolean((String) results.get("EnableAKICopyOwnerToRender"), false));
                        settingsManager.setEnableDialysisVisitProviderChange(StringUtil.convertToBoolean((String) results.get("EnableDialysisVisitProviderChange"), false));
                        settingsManager.setEnableBarcodeScanner(StringUtil.convertToBoolean((String) results.get("enableBarcodeScanner"), false));
                        SettingsManager.setEnableIMOproxy(StringUtil.convertToBoolean((String) results.get("EnableIMOproxy"), false));

                        settingsManager.setProviderFilterOnOwnerOnly(StringUtil.convertToBoolean((String) results.get("ProviderFilterOnOwnerOnly"), false));
                        settingsManager.setEnableSchedulerMode(StringUtil.convertToBoolean((String) results.get("SchedulerMode"), false));
                        settingsManager.setEnableTelehealthVideo(StringUtil.convertToBoolean((String) results.get("EnableTelehealthVideo"), false));
                        settingsManager.setEnableAppointmentCalendar(StringUtil.convertToBoolean((String) results.get("EnableAppointmentCalendar"), false));

                        // An empty or missing dialysis case type from the server falls back to
                        // "Dialysis" before the settings are persisted.
                        if (StringUtils.isEmpty(settingsManager.getDialysisCaseType())){
                            settingsManager.setDialysisCaseType("Dialysis");
                        }

                        // Persists everything set above in one write, still under the session
                        // lock.
                        settingsManager.savePersistantState();

                        LoginHelper.m_errorStatus = m_errorStatus;
                    }

                    // A blank or missing token is ignored. A token is stored when none is saved
                    // yet or when it differs from the saved one, so an unchanged token causes no
                    // write.
                    String returnedDeviceUniqueToken = TextUtil.NullBlank((String) results.get("remoteDeviceUniqueToken"));
                    if (!StringUtil.isEmpty(returnedDeviceUniqueToken)) {
                        if (!StringUtil.isEmpty(appInstance.getSettingsManager().getDeviceUniqueToken())) {
                            if (!StringUtil.isSame(returnedDeviceUniqueToken, appInstance.getSettingsManager().getDeviceUniqueToken())) {
                                appInstance.getSettingsManager().setDeviceUniqueToken(returnedDeviceUniqueToken);
                                appInstance.getSettingsManager().savePersistantState();
                            }
                        } else {
                            appInstance.getSettingsManager().setDeviceUniqueToken(returnedDeviceUniqueToken);
                            appInstance.getSettingsManager().savePersistantState();
                        }

                    }

                    // ResultStatus was just copied into the session from the S_OK value checked
                    // above. The helper is marked synchronizing and a CoderStartTask is posted to
                    // the screen's handler.
                    if (LoginHelper.m_daoLoginSession.getResultStatus().equals("S_OK")) {
                        loginHelper.setSynchronizing();
                        this.getHandler().post(new CoderStartTask(this));
                    } else {
                        LoginHelper.m_errorStatus.setErrorStatus(-1,
                                this.getResources().getString(R.string.ERROR_LOGIN_FAILURE));
                    }
                } else if (method.equals("destroyLoginSession")) {
                    loginHelper.setLoggedOut();
                } else if (method.equals("saveNewPassword")) {
                    // The returned password, passed through NullBlank, replaces the saved one and
                    // is persisted before the user is told.
                    String newPassword = TextUtil.NullBlank((String) results.get("newPassword"));
                    settingsManager.getSettings().m_password = newPassword;
                    settingsManager.savePersistantState();
                    displayAsyncMessage("Successfully updated password on server and on your device.");
                }
            } else {
                this.asyncHidePleaseWait();
            }
        } else {
            this.asyncHidePleaseWait();
        }
    }

    /**
     * Builds the menu that sits behind the content. Most items hide the menu before acting; the
     * help item does not, and it passes its view to showHelpView.
     */
    @Override
    public void setupSlidingMenu() {
        LayoutInflater myInflater = LayoutInflater.from(this);
        final View parentLayout = myInflater.inflate(
                R.layout.login_menu, null);

        ((TextView) parentLayout.findViewById(R.id.menu_login_option_rate_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                openMarketPage(MDCoder.this);
            }
        });

        ((TextView) parentLayout.findViewById(R.id.menu_login_option_share_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                showTellAFriend();
            }
        });

        ((TextView) parentLayout.findViewById(R.id.menu_login_option_help_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpViewFrom(MDCoder.this, v);
            }
        });

        ((TextView) parentLayout.findViewById(R.id.menu_option_show_guide_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                showWelcomeGuide();
            }
        });

        ((TextView) parentLayout.findViewById(R.id.menu_option_show_whatsnew_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                showWhatsNewGuide();
            }
        });

        ((TextView) parentLayout.findViewById(R.id.menu_option_show_change_log_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                showChangeLog();
            }
        });

        createAccountLayout = (RelativeLayout) parentLayout.findViewById(R.id.menu_create_account);

        ((TextView) parentLayout.findViewById(R.id.menu_create_account_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();

                // Without the account permission the action stops here. A later grant starts the
                // wizard through onRequestPermissionsResult.
                if (!permissionUtilOf(MDCoder.this).hasPermissionToAccessAccount(MDCoder.this)) {
                    return;
                }

                openStep1DialogFrom(MDCoder.this);
            }
        });

        Button loginUserStatusButton = (Button) parentLayout.findViewById(R.id.button_login_user_status);
        // Tapping this button ten times reveals the sync URL option.
        loginUserStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount = tapCount + 1;
                // Every tap from the tenth on sets the flag and calls refreshMenuItems again. The
                // URL row appears only if the menu is showing at that moment.
                if (tapCount > 9) {
                    hiddenOptionsUnlocked = true;
                    refreshMenuItems();
                }
            }
        });

        urlOptionLayout = (RelativeLayout) parentLayout.findViewById(R.id.menu_login_option_url);
        // Rebuilding the menu sets the counter and the unlock flag back to their start values.
        tapCount = 0;
        hiddenOptionsUnlocked = false;

        ((TextView) parentLayout.findViewById(R.id.menu_login_option_url_text)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                showSyncUrlDialogFrom(MDCoder.this);
            }
        });

        // Installs the built layout as the menu behind the main content, and then the action bar
        // is set up.
        setBehindContentView(parentLayout);

        this.setupActionBar(true);
        handleToolbarViewForQ(loginUserStatusButton);
    }

    /**
     * Opens the What's New web page, while showWhatsNewGuide opens the tutorial activity in its
     * What's New mode.
     */
    public void showChangeLog() {
        WebViewScreen.showWebViewWithUrlAndTitle(_this, AppConstants.WHATS_NEW_URL, "What's New");
    }


    public void showTellAFriend() {
        // Both fields lose the keyboard before the tell-a-friend screen opens.
        hideKeyboard(passwordField);
        hideKeyboard(usernameField);
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, TellAFriendScreen.class);
        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_TELL_A_FRIEND);
    }

    public void showWelcomeGuide() {
        Intent webS = new Intent(Intent.ACTION_EDIT, null);
        webS.setClass(_this, TutorialActivity.class);
        // Uses the same activity and request code as showWhatsNewGuide; only the WhatsNew extra
        // tells the two apart.
        startActivityForResult(webS, ActivityDataManager.REQUEST_CODE_TUTORIAL);
    }

    public void showWhatsNewGuide() {
        Intent webS = new Intent(Intent.ACTION_EDIT, null);
        webS.setClass(_this, TutorialActivity.class);
        webS.putExtra("WhatsNew", true);
        startActivityForResult(webS, ActivityDataManager.REQUEST_CODE_TUTORIAL);
    }

    @Override
    public void textDialogDone(TextDialog sender) {
        final String syncUrl = sender.getValue();

        // Entering the current URL again does nothing. A different URL asks for confirmation, and
        // the warning is stronger when unsynchronized charges exist.
        if (!settingsManager.getSettings().m_syncServerUrl.equals(syncUrl)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(_this);
            builder.setCancelable(false);

            String alertMessage = "Changing the Sync URL will result in loss of any unsaved data. Continue?";
            if (PatientManager.isUnsynchronizedCharges()) {
                alertMessage = "You have unsubmitted charges. Changing the Sync URL will result in loss of unsubmitted charges. Continue?";
            }

            builder.setMessage(alertMessage)
                    .setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // On YES the new URL is stored, every persistent manager is
                                    // reset and attachments are deleted. The login-related
                                    // settings are then set back to first-run values. The final
                                    // savePersistantState has to come after those setters so that
                                    // the values are written.
                                    getAppInstance(MDCoder.this).getSettingsManager().getSettings().m_syncServerUrl = syncUrl;
                                    picklistManager.resetPersistantState();
                                    patientManager.resetPersistantState();
                                    codeManager.resetPersistantState();
                                    settingsManager.resetPersistantState();
                                    bundleManager.resetPersistantState();
                                    udfManager.resetPersistantState();
                                    primaryKeyPoolManager.resetPersistantState();
                                    attachmentManager.deleteAttachments();

                                    settingsManager.setLoggedInOnce(false);
                                    settingsManager.setAskedToChangeLocationAfterLoginOnce(false);
                                    settingsManager.setDefaultLocation("Not assigned");
                                    settingsManager.setFilterByMultiLocation(false);
                                    settingsManager.setFilterByProvider(false);
                                    settingsManager.setMultiLocationFilter("");

                                    settingsManager.savePersistantState();
                                }
                            })
                    .setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }).show();
        }


    }

    @Override
    public void textDialogCanceled(TextDialog sender) {

    }

    public void updateMeasures() {
        System.out.println(getWidth());
        System.out.println(getHeight());

        // Takes the difference between the full height and the height divided by scale. With a
        // height of 1920 and a scale of 1.5 this gives 1920 - 1280 = 640, which is stored as the
        // system area height.
        final int ACTION_BAR_HEIGHT = (int) ((getHeight()) - (int) (getHeight() / MDCoderBaseScreen.scale));

        AppSingleton.getInstance();
        AppSingleton.setSystemAreaHeight(ACTION_BAR_HEIGHT);
    }

    public static void showHelpViewFrom(MDCoder m, View view) {
        m.showHelpView(view);
    }

    public final void callSupportPhone() {
        // Returns at once without permission; a later CALL_PHONE grant calls this method again
        // from onRequestPermissionsResult.
        if (!permissionUtil.hasPermissionToMakeCalls(this)) {
            return;
        }

        try {
            PackageManager pm = getPackageManager();
            // Devices without telephony get a toast instead of a call attempt. A missing dialer or
            // a refused permission at call time also ends in a toast.
            boolean telephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            if (telephony) {
                String phoneToCall = "15555550100";
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(String.format("tel:%s", phoneToCall)));
                startActivity(callIntent);
            } else {
                Toast.makeText(this, "Your device does not support phone features.", Toast.LENGTH_SHORT).show();
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, "Unable to make phone call.", Toast.LENGTH_SHORT).show();
        }
    }

    public final void showSyncUrlDialog() {
        // The dialog is prefilled with the current sync URL. This activity is its listener, so
        // confirming it leads to textDialogDone.
        final TextDialog textDialog = new TextDialog(this, this, "Sync URL");
        textDialog.setValue(settingsManager.getSettings().m_syncServerUrl);
        textDialog.show();
    }

    public final void attemptLogin() {
        hideKeyboard(passwordField);
        hideKeyboard(usernameField);

        // The username is checked before the password, so if both are empty only the username
        // message is shown.
        if (StringUtil.isEmpty(usernameField.getText().toString())) {
            displayInfo("Invalid username entered. Please try again.");
        } else if (StringUtil.isEmpty(passwordField.getText().toString())) {
            displayInfo("Invalid password entered. Please try again.");
        } else {
            // A saved username that differs from the typed one needs confirmation, because
            // accepting it wipes all local data for the old account.
            if (!(StringUtil.isEmpty(appInstance.getSettingsManager().getSettings().m_username))
                    && !appInstance.getSettingsManager().getSettings().m_username.equals(usernameField.getText().toString())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(_this);
                builder.setCancelable(false);

                String alertMessage = "Changing the username will result in loss of any unsaved data. Continue?";
                if (PatientManager.isUnsynchronizedCharges()) {
                    alertMessage = "You have unsubmitted charges. Changing the username will result in loss of unsubmitted charges. Continue?";
                }

                builder.setMessage(alertMessage)
                        .setPositiveButton("YES",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // On YES the new credentials are stored, local data is
                                        // wiped and the login-related settings are reset. Password
                                        // requirement, the fingerprint question and screen lock
                                        // are all turned off. The fields are refilled, and
                                        // performLogin(true) always goes to the server, since
                                        // nothing is stored locally anymore.
                                        getAppSingleton(MDCoder.this).getSettingsManager().getSettings().m_username = usernameField.getText().toString();
                                        appInstance.getSettingsManager().getSettings().m_password = passwordField.getText().toString();
                                        picklistManager.resetPersistantState();
                                        patientManager.resetPersistantState();
                                        codeManager.resetPersistantState();
                                        settingsManager.resetPersistantState();
                                        bundleManager.resetPersistantState();
                                        udfManager.resetPersistantState();
                                        primaryKeyPoolManager.resetPersistantState();
                                        attachmentManager.deleteAttachments();
                                        settingsManager.setLoggedInOnce(false);
                                        settingsManager.setAskedToChangeLocationAfterLoginOnce(false);
                                        settingsManager.setDefaultLocation("Not assigned");
                                        settingsManager.setFilterByMultiLocation(false);
                                        settingsManager.setFilterByProvider(false);
                                        settingsManager.setMultiLocationFilter("");

                                        settingsManager.setRequireLoginPassword(false);
                                        settingsManager.setAskedToEnableTouchIdOnce(false);
                                        settingsManager.setEnableScreenLock(false);

                                        settingsManager.savePersistantState();

                                        fillLoginFields();
                                        performLogin(true);
                                    }
                                })
                        .setNegativeButton("NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }).show();
            } else {
                // Reached when no username is saved or the typed one matches it. A saved empty
                // username with "bob" typed stores "bob" and marks the credentials as changed.
                boolean bCredentialsChanged = false;
                if (!appInstance.getSettingsManager().getSettings().m_username.equals(usernameField.getText().toString())) {
                    bCredentialsChanged = true;
                    appInstance.getSettingsManager().getSettings().m_username = usernameField.getText().toString();
                }

                // Without the password requirement, the typed password goes straight into
                // settings. With it, the password waits in pendingPassword until the server
                // accepts it.
                if (!settingsManager.isRequireLoginPassword()) {
                    if (!appInstance.getSettingsManager().getSettings().m_password.equals(passwordField.getText().toString())) {
                        bCredentialsChanged = true;
                        appInstance.getSettingsManager().getSettings().m_password = passwordField.getText().toString();
                    }
                } else {
                    pendingPassword = passwordField.getText().toString();
                }

                // Settings are written only when the username or password actually changed.
                if (bCredentialsChanged)
                    settingsManager.savePersistantState();

                if (appInstance.getSettingsManager().getSettings().m_syncServerUrl.length() == 0) {
                    displayInfo("Please verify server URL.");
                } else {
                    // When true, a server login is done instead of opening the patients screen offline.
                    boolean forceOnlineLogin = false;
                    // In require-password mode, a connection or a first-ever login forces the
                    // server login. Offline after an earlier login, the typed password must match
                    // the saved one, or the login is refused. A match leaves the flag false, so
                    // performLogin opens the patients screen offline.
                    if (settingsManager.isRequireLoginPassword()) {
                        if (getConnectionUtil().isConnected(this) || !settingsManager.isLoggedInOnce()) {
                            forceOnlineLogin = true;
                        } else if (!appInstance.getSettingsManager().getSettings().m_password.equals(pendingPassword)) {
                            displayInfo("Unable to login at this time. Your credentials may be invalid.");
                            return;
                        }
                    }

                    performLogin(forceOnlineLogin);
                }
            }
        }
    }

    public final void openPatientsScreen() {
        this.updateMeasures();
        this.asyncHidePleaseWait();

        // A count of -1 is left unchanged; any other value goes up by one. The settings are saved
        // either way.
        if (settingsManager.getLoginCount() != -1)
            settingsManager.setLoginCount(settingsManager.getLoginCount() + 1);
        settingsManager.saveSettings();

        Intent intent = new Intent(Intent.ACTION_VIEW, null);
        intent.setClass(_this, PatientsScreen.class);
        startActivity(intent);
        openedPatientsScreen = true;  //It requires this flag so the system exit called before will not be executed. Or it will exit the entire application.
        this.finish();
    }

    static public void populateContextMenuFrom(MDCoder mdcoder, ContextMenu menu) {
        mdcoder.populateContextMenu(menu);
    }

    /**
     * Always starts from the logged-out state. After an earlier login and without
     * forceOnlineLogin, the patients screen opens without contacting the server. Otherwise a
     * connection is required, and the password sent is pendingPassword in require-password mode or
     * the saved password in the other mode.
     */
    public final void performLogin(boolean forceOnlineLogin) {
        this.loginHelper.setLoggedOut();
        if (settingsManager.isLoggedInOnce() && !forceOnlineLogin) {
            this.showPleaseWait();
            this.openPatientsScreen();
        } else if (!getConnectionUtil().isConnected(this)) {
            displayInfo("Unable to login at this time. Please try again later.");
        } else {
            this.showPleaseWait();
            this.loginHelper.executeLogin(
                    AppSingleton.getInstance().getSettingsManager().getSettings().m_username,
                    settingsManager.isRequireLoginPassword() ? pendingPassword : AppSingleton.getInstance().getSettingsManager().getSettings().m_password);
        }
    }

    public final void populateContextMenu(ContextMenu menu) {
        // Clearing group 0 first means repeated calls rebuild the menu instead of adding duplicate
        // items.
        menu.removeGroup(0);
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_SITE, 0, "Support Site");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_DEMO, 0, "Schedule a Demo");
        menu.add(0, CONTEXT_MENU_ITEM_SHOW_EMAIL, 0, "Send Us an Email");

        // The call item is added only on devices that report telephony, the same check
        // callSupportPhone makes.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            menu.add(0, CONTEXT_MENU_ITEM_SHOW_CALL, 0, "Give Us a Call");
        }
    }

    public final void showHelpView(View view) {
        CoderContextMenuListener coderContextMenuListener = new CoderContextMenuListener(this);
        // A Handler built without arguments uses the current thread's Looper, so the registrar
        // runs on a later pass of that loop and not inside this click.
        Handler handler = new Handler();
        handler.post(new ContextMenuRegistrar(this, view, coderContextMenuListener));
    }
}
