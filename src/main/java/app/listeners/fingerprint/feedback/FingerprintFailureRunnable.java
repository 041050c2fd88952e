package app.listeners.fingerprint.feedback;

import com.renvorio.mdcoder.util.FingerprintHelper;

/**
 * Feedback for a scan that was not accepted: the status text of the fingerprint dialog says so and
 * bounces.
 */
public class FingerprintFailureRunnable implements Runnable {
    public final FingerprintHelper fingerprintHelper;

    public FingerprintFailureRunnable(FingerprintHelper fingerprintHelper) {
        this.fingerprintHelper = fingerprintHelper;
    }

    @Override
    public void run() {
        this.fingerprintHelper.statusText.setText("Fingerprint not recognized. Try again.");
        this.fingerprintHelper.statusText.startAnimation(this.fingerprintHelper.bounceAnimation);
    }
}
