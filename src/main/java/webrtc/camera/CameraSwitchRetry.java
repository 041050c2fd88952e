/*
 * Handles the result of a camera switch. If the active camera has the wrong facing, it switches
 * again with one fewer attempt, repeating until the wanted facing is active or the attempts run
 * out.
 */
package webrtc.camera;

import android.util.Log;

import com.oney.WebRTCModule.VideoCaptureController;

import org.webrtc.CameraVideoCapturer;

public class CameraSwitchRetry implements CameraVideoCapturer.CameraSwitchHandler {

    public final VideoCaptureController controller;
    public final boolean frontCamera;
    public final int remainingAttempts;

    public CameraSwitchRetry(VideoCaptureController controller, boolean frontCamera, int remainingAttempts) {
        this.controller = controller;
        this.frontCamera = frontCamera;
        this.remainingAttempts = remainingAttempts;
    }

    @Override
    public void onCameraSwitchDone(boolean currentCameraFrontFacing) {
        if (currentCameraFrontFacing != frontCamera) {
            // Wrong camera reached: keep switching until the wanted one is active or attempts run out
            int updatedAttempts = remainingAttempts - 1;
            // With remainingAttempts 1, updatedAttempts is 0, so no further switch is made and the
            // wanted facing is never stored.
            if (updatedAttempts > 0) {
                boolean retryCameraFacingMode = frontCamera;
                ((CameraVideoCapturer) controller.g).switchCamera(new CameraSwitchRetry(controller, retryCameraFacingMode, updatedAttempts));
            }
        } else {
            // Reached only when the active camera matches the wanted facing.
            controller.a = frontCamera;
        }
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {
        // An error ends the retry chain: no further switch is attempted.
        Log.e("VideoCaptureController", "Error switching camera: " + errorDescription);
    }
}
