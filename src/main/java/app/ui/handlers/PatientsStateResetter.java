package app.ui.handlers;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

public class PatientsStateResetter implements Runnable {

    public final PatientsScreen screen;

    public PatientsStateResetter(PatientsScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        // 14 retries the camera capture and 15 the picture picker. Both clear lastErrorCode before
        // their call, so a code set by that call survives.
        switch (screen.lastErrorCode) {
            case 0:
                break;
            case 14:
                screen.lastErrorCode = 0;
                screen.startCameraCapture();
                return;
            case 15:
                screen.lastErrorCode = 0;
                PatientsScreen.openPicturePickerFor(screen);
                return;
            default:
                screen.lastErrorCode = 0;
                return;
        }
        screen.lastErrorCode = 0;
    }
}
