/*
 * Asks in a dialog that cannot be cancelled whether to submit the current count of new charges
 * now, e.g. "Submit 3 charge(s) now?". The YES and NO listeners read this object's screen and
 * flags, and the shown dialog is stored as the screen's active dialog.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;

import com.renvorio.mdcoder.dao.PatientManager;

public class SubmitChargesPrompt implements Runnable
{
	public final PatientsScreen screen;
	public final boolean relogin;
	public final boolean startEngine;

	public SubmitChargesPrompt(PatientsScreen screen, boolean startEngine, boolean relogin)
	{
		this.screen = screen;
		this.startEngine = startEngine;
		this.relogin = relogin;
	}

	@Override
	public void run()
	{
		final long numCharges = PatientManager.getNewChargesCount();
		screen.activeDialog = new AlertDialog.Builder(screen._this).setMessage("Submit " + numCharges + " charge(s) now?").setCancelable(false).setPositiveButton("YES", new SubmitChargesYesListener(this)).setNegativeButton("NO", new SubmitChargesNoListener(this)).show();
	}
}
