package com.renvorio.mdcoder.ui.screen;

import com.zentedor.mdcoder.dao.model.Charge;

/**
 * Interface to action on a group charge.
 */
public interface ChargeGroupChargeSelected {
	/**
	 * Delete charge.
	 */
	public void deleteCharge(Charge charge);

	/**
	 * Submit charge to server.
	 */
	public void submitChargeToServer(Charge charge);

	/**
	 * Clone charge.
	 */
	public void cloneCharge(Charge charge);

	/**
	 * Select a charge to show.
	 */
	public void clickedOnCharge(Charge charge);

	/**
	 * Show options for charge.
	 */
	public void optionsOnCharge(Charge charge);

	/**
	 * If online feature is available.
	 * 
	 * @return true if available
	 */
	public boolean isOnlineFeatureAvailable();

	/**
	 * Shows 'please wait' dialog.
	 */
	public void showPleaseWait();

	/**
	 * Hides 'please wait' dialog.
	 */
	public void hidePleaseWait();

	/**
	 * Close the view with no animation.
	 */
	public void closeViewWithNoAnimation();

}
