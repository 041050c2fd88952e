/*
 * Handles NO on the submit-charges prompt: clears the submit-now setting, then starts the sync
 * engine or flags a relogin as the prompt asked, with startEngine winning if both are set, and
 * finally calls asyncChangeMultiLocation.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.DialogInterface;

import com.renvorio.mdcoder.sync.SyncEngine;

public class SubmitChargesNoListener implements DialogInterface.OnClickListener {
    public final SubmitChargesPrompt prompt;

    public SubmitChargesNoListener(SubmitChargesPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        prompt.screen.settingsManager.setSubmitNow(false);
        if (prompt.startEngine) {
            prompt.screen.startTheSyncEngine();
        } else if (prompt.relogin) {
            SyncEngine.setRelogin(true);
        }

        prompt.screen.asyncChangeMultiLocation();
    }
}
