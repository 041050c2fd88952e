package com.renvorio.mdcoder.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/*
    Handles all requests for dangerous permissions(e.g. accessing contacts, calling phone,
    accessing coarse location, etc.)
*/
public class PermissionUtil {

    //Check if app has permission to access dangerous unit.
    public final boolean hasPermission(Context context, String permission) {
        // A denied permission and one not yet answered both give false.
        return ContextCompat.checkSelfPermission(
                context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    //Ask permission for accessing the accounts of devices
    public boolean hasPermissionToAccessAccount(Activity activity) {
        // Each hasPermissionTo method returns true only if the permission is already granted.
        // Otherwise it starts the system request and returns false at once. The answer arrives
        // later through the activity's onRequestPermissionsResult, so callers must retry after the
        // user responds.
        if (!hasPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
            this.requestPermission(activity, Manifest.permission.GET_ACCOUNTS);
            return false;
        }

        return true;
    }


    //Ask permission for using the camera of the device
    public boolean hasPermissionToAccessCamera(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.CAMERA)) {
            this.requestPermission(activity, Manifest.permission.CAMERA);
            return false;
        }

        return true;
    }


    //Ask permission to access the coarse location of the device
    public boolean hasPermissionToAccessCoarseLocation(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            this.requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            return false;
        }

        return true;
    }

    //Ask permission to access contacts on the device
    public boolean hasPermissionToAccessContacts(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.READ_CONTACTS)) {
            this.requestPermission(activity, Manifest.permission.READ_CONTACTS);
            return false;
        }

        return true;
    }

    //Ask permission to access the fine location of the device
    public boolean hasPermissionToAccessFineLocation(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            this.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            return false;
        }

        return true;
    }


    //Ask permission for making phone calls using the device.
    public boolean hasPermissionToMakeCalls(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.CALL_PHONE)) {
            this.requestPermission(activity, Manifest.permission.CALL_PHONE);
            return false;
        }

        return true;
    }


    //Ask permission for reading the external storage of the device
    public boolean hasPermissionToReadExternalStorage(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            this.requestPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            return false;
        }

        return true;
    }

    //Ask permission for recording audio
    public boolean hasPermissionToRecordAudio(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            this.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
            return false;
        }

        return true;
    }

    // Ask permission for writing to the external storage of the device
    public boolean hasPermissionToWriteStorage(Activity activity) {
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return false;
        }

        return true;
    }

    public final void requestPermission(Activity activity, String permission) {
        // Every request uses request code 176, so a result handler must check the returned
        // permission names to tell requests apart. Each call asks for exactly one permission.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 176);
    }
}
