/*
 * Shows the screen's filter radio group when the settings manager enables dialysis features, and
 * otherwise sets it GONE so it takes no layout space.
 */
package com.renvorio.mdcoder.ui.screen;

import android.view.View;

public class DialysisButtonUpdater implements Runnable
{
	public final PatientsScreen screen;

	public DialysisButtonUpdater(PatientsScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public void run()
	{
		screen.filterRadioGroup.setVisibility(screen.settingsManager.isEnableDialysisFeatures() ? View.VISIBLE : View.GONE);
	}
}
