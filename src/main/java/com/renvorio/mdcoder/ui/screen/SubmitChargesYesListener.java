/*
 * Handles YES on the submit-charges prompt the same way as the NO listener, except that submit-now
 * is set to true before starting the engine or flagging relogin and calling
 * asyncChangeMultiLocation.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.DialogInterface;

import com.renvorio.mdcoder.sync.SyncEngine;

public class SubmitChargesYesListener implements DialogInterface.OnClickListener
{
	public final SubmitChargesPrompt prompt;

	public SubmitChargesYesListener(SubmitChargesPrompt prompt)
	{
		this.prompt = prompt;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		prompt.screen.settingsManager.setSubmitNow(true);
		if (prompt.startEngine)
		{
			prompt.screen.startTheSyncEngine();
		}
		else if (prompt.relogin)
		{
			SyncEngine.setRelogin(true);
		}

		prompt.screen.asyncChangeMultiLocation();
	}
}
