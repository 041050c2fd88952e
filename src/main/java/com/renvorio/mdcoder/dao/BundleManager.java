/*
 * Holds the in-memory bundle list and error flag as static state shared across the app. It keeps
 * that state in step with the tables through BundleDao, running each operation in one
 * startAtomic/endAtomic transaction.
 */
package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.util.BigVector;

public class BundleManager {
	
	public static BigVector bundles = new MDTVector();
	public static boolean bundleErrorMessae = false;
	/**
	 * Static but assigned by the constructor, so each new BundleManager replaces the dao that
	 * every caller uses.
	 */
	public static BundleDao bundleDao;
	
	public static Boolean persistentStateLoaded = new Boolean(false);
	
	public static BundleLineItem reviewBundleLineItem;
	
	public BundleManager() {
		bundleDao = new BundleDao();
	}

	public static BigVector getBundles() {
		return bundles;
	}

	public void deleteBundles() {
		
		bundleDao.startAtomic();
		bundles.removeAll();
		bundleDao.deleteBundles();
		bundleDao.endAtomic();
		 
	}
	
	public void loadPersistantState() {
		
		// Set before loading, so the load runs at most once even if it fails; resetPersistantState
		// does not clear this flag.
		if (persistentStateLoaded == false) {
			persistentStateLoaded = new Boolean(true);
			bundleDao.startAtomic();
			bundleDao.getBundles();
			bundleDao.endAtomic();
			};
	}

	public void resetPersistantState()
	{
		synchronized (bundles)
		{
			deleteBundles();
		}
	}
	
	public void saveOrUpdateBundles(BigVector bundleVector){
		
		bundleDao.startAtomic();
		bundleDao.deleteBundles();
		// Skipped when the caller passes the shared list itself, since removeAll would empty the
		// source before it is copied and saved.
		if (bundleVector != bundles) {
			bundles.removeAll();
			bundles.addAll(bundleVector);
		}
		
		for (int x = 0; x < bundleVector.size(); x++) {
			Bundle bundle = (Bundle)bundleVector.get(x);
			bundleDao.saveOrUpdateBundle(bundle);			
		}
		bundleDao.endAtomic();
	}

	public static BundleLineItem getReviewBundleLineItem() {
		return reviewBundleLineItem;
	}

	public static void setReviewBundleLineItem(BundleLineItem reviewBundleLineItem) {
		BundleManager.reviewBundleLineItem = reviewBundleLineItem;
	}
	
}
