package app.ui.handlers;

import android.content.DialogInterface;

import com.renvorio.mdcoder.ui.screen.PatientsScreen;

public class PatientsShowImageSourceListener implements DialogInterface.OnClickListener {
    public final PatientsScreen screen;
    public PatientsShowImageSourceListener(PatientsScreen f) {
        screen = f;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Every button using this listener shows the image source dialog; the id is ignored.
        PatientsScreen.showImageSourceDialog(screen);
    }
}
