/*
 * Opens the patient editing screen from EditPatientScreen with no changes.
 */
package com.renvorio.mdcoder.ui.screen;

import android.os.Bundle;

public class ChangeLocationScreen extends EditPatientScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
