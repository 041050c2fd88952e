/*
 * Runs a fingerprint prompt for an Activity that implements Callback. It first probes whether the
 * platform fingerprint service and the Android key store can be used. startListening then shows a
 * non-cancelable dialog and starts FingerprintManager.authenticate with this object as the
 * listener, and outcomes reach Callback after a short delay. startListening must run before any
 * success callback, because that path dismisses the dialog it creates. stopListening sets the
 * stopped flag before cancelling, which makes onAuthenticationError ignore the error that
 * cancelling can raise.
 */
package com.renvorio.mdcoder.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.fingerprint.feedback.FingerprintFailureRunnable;

import com.renvorio.mdcoder.R;
import com.zentedor.mdcoder.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.KeyGenerator;

public class FingerprintHelper extends FingerprintManager.AuthenticationCallback {

    /**
     * Also serves as the Activity for system services, dialogs and toasts. The constructor casts
     * it, so a Callback that is not an Activity throws ClassCastException.
     */
    public final Callback callback;
    public FingerprintManager fingerprintManager;
    public Dialog dialog;
    public View dialogView;

    public CancellationSignal cancellationSignal;
    /**
     * Set by stopListening; while true, onAuthenticationError does nothing.
     */
    public boolean stopped;
    public Button passwordButton;
    public TextView statusText;
    public Activity activity;

    public Animation bounceAnimation;

    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Set by the constructor when the fingerprint service, key store or AES key generator cannot
     * be obtained; it makes isFingerprintAuthAvailable return false.
     */
    public boolean unavailable;

    public FingerprintHelper(Callback callback) {
        this.callback = callback;

        activity = (Activity) callback;

        fingerprintManager = (FingerprintManager) ((Activity) callback).getSystemService(FingerprintManager.class);
        if (fingerprintManager == null) {
            unavailable = true;
            return;
        }
        // Probe that the Android key store and its AES key generator are available
        try {
            // Only checks that the provider exists; the returned instance is not kept.
            KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            Log.error("Failed to get an instance of KeyStore");
            Log.error(e.toString());
            unavailable = true;
            return;
        }
        try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            Log.error("Failed to get an instance of KeyGenerator");
            Log.error(e.toString());
            unavailable = true;
            return;
        }

        KeyguardManager keyguardManager = ((Activity) callback).getSystemService(KeyguardManager.class);
        // An unsecured lock screen is only logged, and only when fingerprint hardware exists; it
        // does not mark the helper unavailable.
        if (!keyguardManager.isKeyguardSecure()) {
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                Log.error("Secure lock screen hasn't been set up.\n"
                        + "Please go to 'Settings -> Security -> Fingerprint' to set up a fingerprint.");
            }
        }
    }

    /**
     * True only when the constructor found every prerequisite, hardware is present and at least
     * one fingerprint is enrolled.
     */
    public boolean isFingerprintAuthAvailable() {
        boolean isAvailable = false;
        if (!unavailable && fingerprintManager != null) {
            if (fingerprintManager.isHardwareDetected()) {
                if (fingerprintManager.hasEnrolledFingerprints()) {
                    isAvailable = true;
                }
            }
        }
        return isAvailable;
    }

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
        if (!stopped) {

            // Both runnables use the same 1600 ms delay on handlers bound to the calling thread's
            // looper. They therefore run in posting order: failure feedback first, then
            // onAuthError.
            new Handler().postDelayed(new FingerprintFailureRunnable(this), 1600);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthError();
                }
            }, 1600);

        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Toast.makeText((Activity) callback, helpString, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only schedules feedback; authentication keeps running, so no Callback
        // method is called.
        new Handler().postDelayed(new FingerprintFailureRunnable(this), 1600);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Relies on startListening having created the dialog; onAuthenticated follows 1300 ms
        // later.
        dialog.dismiss();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAuthenticated();
            }
        }, 1300);
    }

    public void startListening() {
        // Without usable fingerprint auth no dialog appears and no Callback method is ever called.
        // The caller must check isFingerprintAuthAvailable to choose another path.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        LayoutInflater factory = LayoutInflater.from(activity);

        dialogView = factory.inflate(R.layout.touch_id_dialog, null);


        dialog.setContentView(dialogView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons dismiss the dialog, stop listening and then report a cancel. The
                // flag tells the Activity whether the user chose the device password (true) or
                // plain cancel (false).
                dialog.dismiss();
                stopListening();
                callback.onAuthCancel(false);
            }
        });

        passwordButton = (Button) dialogView.findViewById(R.id.enterPassword);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                stopListening();
                callback.onAuthCancel(true);
            }
        });
        statusText = (TextView) dialogView.findViewById(R.id.touchIDTextView);
        bounceAnimation = AnimationUtils.loadAnimation(
                dialogView.getContext(), R.anim.bounce_text_animation);

        // A fresh signal per attempt, with stopped cleared, so an earlier stopListening does not
        // silence this attempt's errors.
        cancellationSignal = new CancellationSignal();
        stopped = false;
        // Flags 0 and a null handler, so the framework delivers these callbacks on the main
        // thread.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            stopped = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public interface Callback {
        void onAuthCancel(boolean wasDevicePasswordInvoked);

        void onAuthError();

        void onAuthenticated();
    }
}
