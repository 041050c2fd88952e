/*
 * Matches the patients screen to the settings: scheduler mode shows the hospital category icon and
 * right image, the barcode scanner shows the photo image, and the empty layout stays visible if
 * either is on; toolbar icons are then refreshed.
 */
package com.renvorio.mdcoder.ui.screen;

import android.view.View;

public class SchedulerButtonsUpdater implements Runnable
{
	public final PatientsScreen screen;

	public SchedulerButtonsUpdater(PatientsScreen screen)
	{
		this.screen = screen;
	}

	@Override
	public void run()
	{
		screen.emptyLayout.setVisibility(!screen.settingsManager.isEnableSchedulerMode() && !screen.settingsManager.isEnableBarcodeScanner() ? View.GONE : View.VISIBLE);
		screen.hospitalCategoryIcon.setVisibility(screen.settingsManager.isEnableSchedulerMode() ? View.VISIBLE : View.GONE);
		screen.rightImage.setVisibility(screen.settingsManager.isEnableSchedulerMode() ? View.VISIBLE : View.GONE);
		screen.photoImage.setVisibility(screen.settingsManager.isEnableBarcodeScanner() ? View.VISIBLE : View.GONE);
		screen.updateToolbarIcons();
	}
}
