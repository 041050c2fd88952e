/*
 * Reads and writes bundles and their line items in tbl_bundle and tbl_bundle_line_items through
 * the DaoManager inherited from BaseDao. getBundles refills the shared bundle list held by
 * BundleManager: it reads every bundle, then each bundle's line items by bundle key.
 * saveOrUpdateBundle inserts one bundle and all its line items with prepared statements compiled
 * on first use. None of these methods opens a transaction itself; BundleManager wraps them in
 * startAtomic and endAtomic.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.util.AppSingleton;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.util.BigVector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class BundleDao extends BaseDao {

	/**
	 * Null until compileStatements runs, then reused for every insert this instance makes.
	 */
	public SQLiteStatement insertBundleStatement = null;
	public SQLiteStatement insertLineItemStatement = null;
	
	/**
	 * Compiles each insert statement once per instance and reuses it; the statements stay tied to
	 * the connection that was current at the first call.
	 */
	public final void compileStatements()
	{
		SQLiteDatabase db = dao.getDatabaseConnection();

		if(insertBundleStatement == null)
			insertBundleStatement = db.compileStatement("INSERT INTO tbl_bundle (key_bundle, fld_desc) VALUES(?,?)");
		
		// The 36 placeholders match 36 columns: the bundle key, the CPT number and description,
		// three modifiers and their descriptions, ICD 1 to 4 and their descriptions, two RVU
		// values, the period, then ICD 5 to 12 and their descriptions.
		if(insertLineItemStatement == null)
			insertLineItemStatement = db.compileStatement("INSERT INTO tbl_bundle_line_items "+
							"(key_bundle, fld_cpt, fld_cpt_desc, fld_mod1, fld_mod2, fld_mod3, fld_mod1_desc, fld_mod2_desc, fld_mod3_desc, fld_icd1, fld_icd2, fld_icd3, fld_icd4, fld_icd1_desc, fld_icd2_desc, fld_icd3_desc, fld_icd4_desc, fld_tnfrvu, fld_tfrvu, fld_period, fld_icd5, fld_icd6, fld_icd7, fld_icd8, fld_icd9, fld_icd10, fld_icd11, fld_icd12, fld_icd5_desc, fld_icd6_desc, fld_icd7_desc, fld_icd8_desc, fld_icd9_desc, fld_icd10_desc, fld_icd11_desc, fld_icd12_desc)" +
							" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? ,?,?,?,? ,?,?,?,? ,?,?,?,? ,?,?,?,?)");
	}
	
	/////////////////////////
	////bundles operations
	/////////////////////////
	
	public boolean deleteBundles() {
		SQLiteDatabase db = dao.getDatabaseConnection();		
		db.execSQL("DELETE FROM tbl_bundle");
		db.execSQL("DELETE FROM tbl_bundle_line_items");
		
		return true;
	}
	
	/**
	 * Nothing is returned: the results replace the contents of BundleManager's shared bundle list,
	 * and read errors are reported through BundleManager.bundleErrorMessae.
	 */
	public void getBundles() {
		
		BundleManager bManager=AppSingleton.getInstance().getBundleManager();
		BigVector bundles=bManager.getBundles();
		
		SQLiteDatabase db = dao.getDatabaseConnection();
		Cursor cursor;

		// The shared list is emptied first, so a second call does not duplicate bundles.
		bundles.removeAll();
		// SELECT * is read by position, so column 0 must be the bundle key and column 1 the
		// description.
		cursor = db.rawQuery("SELECT * FROM tbl_bundle", null);
		try
		{
			while(cursor.moveToNext()) {
				Bundle bundle=new Bundle();
				int col=0;
				// col++ moves one column per setter, so adding or removing a setter shifts every
				// later field.
				bundle.setBundleId(cursor.getLong(col++));
				bundle.setBundleDesc(SqliteUtil.parseString(cursor.getString(col++)));
				bundles.add(bundle);
				
			}
		} catch (Exception ex) {
			// No partial list: a read error leaves it empty and sets the manager's error flag.
			bundles.removeAll();
			// This static flag lives on BundleManager; this class only sets it and never resets
			// it.
			BundleManager.bundleErrorMessae = true;
			
		}
		finally {
			// Closed in finally, so the cursor is released on both the normal path and the error
			// path.
			cursor.close();
		}
		
		
		//loop for line item fetch for individial bundle
		for(int i=0;i<bundles.size();i++) {
			
			Bundle bundle=(Bundle)bundles.get(i);
			db= dao.getDatabaseConnection();
			// Bundle Line item 
			bundle.getBundleLineItems().removeAll();

			// Line items are queried once per bundle, with the key bound as a string, so n bundles
			// run n queries.
			cursor = db.rawQuery("SELECT * FROM tbl_bundle_line_items WHERE key_bundle = ?", new String[] {bundle.getBundleId().toString()});
			try
			{
				while (cursor.moveToNext()) {
					BundleLineItem bundleLineItem = new BundleLineItem();
					// Columns are read in the same order as the insert column list in
					// compileStatements, so the table's column order must match that list.
					int col = 0;
					bundleLineItem.setBundleKey(cursor.getLong(col++));
					bundleLineItem.setCptNumber(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setCptDesc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod1Number(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod2Number(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod3Number(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod1Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod2Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setMod3Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd1Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd2Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd3Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd4Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd1Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd2Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd3Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd4Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setTransNonFacRvu(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setTransFacRvu(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setPeriod(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd5Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd6Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd7Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd8Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd9Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd10Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd11Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd12Num(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd5Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd6Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd7Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd8Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd9Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd10Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd11Desc(SqliteUtil.parseString(cursor.getString(col++)));
					bundleLineItem.setIcd12Desc(SqliteUtil.parseString(cursor.getString(col++)));
					
					bundle.getBundleLineItems().add(bundleLineItem);
				}
			} catch (Exception ex) {
				// Emptying the list also ends this loop, so no bundle is left with partial items.
				bundles.removeAll();
				BundleManager.bundleErrorMessae = true;
			} finally {
			    cursor.close();
			}				
		}
				
	}
		
	/**
	 * Plain INSERTs, not an upsert; the caller shown here, BundleManager.saveOrUpdateBundles,
	 * deletes all rows first. Always returns true, and a failure surfaces as an exception from
	 * execute.
	 */
	public boolean saveOrUpdateBundle(Bundle bundle) {
	
		// Bundles
		compileStatements();
		// clearBindings drops the previous bundle's values before the two new ones are bound.
		insertBundleStatement.clearBindings();
		insertBundleStatement.bindLong(1, bundle.getBundleId());
		insertBundleStatement.bindString(2, SqliteUtil.bindString(bundle.getBundleDesc()));
		// Inserts the bundle row; its line items follow, each carrying the same key_bundle.
		insertBundleStatement.execute();
		
		
		// Bundle Line items
			for (int subIndex = 0; subIndex < bundle.getBundleLineItems().size(); subIndex++)
			{
				BundleLineItem ckOut = (BundleLineItem) bundle.getBundleLineItems().get(subIndex);
				// Each line item takes its bundle's id before binding, so any other key on the
				// item is overwritten.
				ckOut.setBundleKey(bundle.getBundleId());
				// After the first call this does nothing, since both statements are already
				// compiled.
				compileStatements();
				insertLineItemStatement.clearBindings();
				insertLineItemStatement.bindLong(1, ckOut.getBundleKey());
				insertLineItemStatement.bindString(2, SqliteUtil.bindString(ckOut.getCptNumber()));
				insertLineItemStatement.bindString(3, SqliteUtil.bindString(ckOut.getCptDesc()));
				insertLineItemStatement.bindString(4, SqliteUtil.bindString(ckOut.getMod1Number()));
				insertLineItemStatement.bindString(5, SqliteUtil.bindString(ckOut.getMod2Number()));
				insertLineItemStatement.bindString(6, SqliteUtil.bindString(ckOut.getMod3Number()));
				insertLineItemStatement.bindString(7, SqliteUtil.bindString(ckOut.getMod1Desc()));
				insertLineItemStatement.bindString(8, SqliteUtil.bindString(ckOut.getMod2Desc()));
				insertLineItemStatement.bindString(9, SqliteUtil.bindString(ckOut.getMod3Desc()));
				insertLineItemStatement.bindString(10, SqliteUtil.bindString(ckOut.getIcd1Num()));
				insertLineItemStatement.bindString(11, SqliteUtil.bindString(ckOut.getIcd2Num()));
				insertLineItemStatement.bindString(12, SqliteUtil.bindString(ckOut.getIcd3Num()));
				insertLineItemStatement.bindString(13, SqliteUtil.bindString(ckOut.getIcd4Num()));
				insertLineItemStatement.bindString(14, SqliteUtil.bindString(ckOut.getIcd1Desc()));
				insertLineItemStatement.bindString(15, SqliteUtil.bindString(ckOut.getIcd2Desc()));
				insertLineItemStatement.bindString(16, SqliteUtil.bindString(ckOut.getIcd3Desc()));
				insertLineItemStatement.bindString(17, SqliteUtil.bindString(ckOut.getIcd4Desc()));
				insertLineItemStatement.bindString(18, SqliteUtil.bindString(ckOut.getTransNonFacRvu()));
				insertLineItemStatement.bindString(19, SqliteUtil.bindString(ckOut.getTransFacRvu()));
				insertLineItemStatement.bindString(20, SqliteUtil.bindString(ckOut.getPeriod()));
				insertLineItemStatement.bindString(21, SqliteUtil.bindString(ckOut.getIcd5Num()));
				insertLineItemStatement.bindString(22, SqliteUtil.bindString(ckOut.getIcd6Num()));
				insertLineItemStatement.bindString(23, SqliteUtil.bindString(ckOut.getIcd7Num()));
				insertLineItemStatement.bindString(24, SqliteUtil.bindString(ckOut.getIcd8Num()));
				insertLineItemStatement.bindString(25, SqliteUtil.bindString(ckOut.getIcd9Num()));
				insertLineItemStatement.bindString(26, SqliteUtil.bindString(ckOut.getIcd10Num()));
				insertLineItemStatement.bindString(27, SqliteUtil.bindString(ckOut.getIcd11Num()));
				insertLineItemStatement.bindString(28, SqliteUtil.bindString(ckOut.getIcd12Num()));
				insertLineItemStatement.bindString(29, SqliteUtil.bindString(ckOut.getIcd5Desc()));
				insertLineItemStatement.bindString(30, SqliteUtil.bindString(ckOut.getIcd6Desc()));
				insertLineItemStatement.bindString(31, SqliteUtil.bindString(ckOut.getIcd7Desc()));
				insertLineItemStatement.bindString(32, SqliteUtil.bindString(ckOut.getIcd8Desc()));
				insertLineItemStatement.bindString(33, SqliteUtil.bindString(ckOut.getIcd9Desc()));
				insertLineItemStatement.bindString(34, SqliteUtil.bindString(ckOut.getIcd10Desc()));
				insertLineItemStatement.bindString(35, SqliteUtil.bindString(ckOut.getIcd11Desc()));
				insertLineItemStatement.bindString(36, SqliteUtil.bindString(ckOut.getIcd12Desc()));
								
				// Runs once per line item; an empty item list leaves only the bundle row.
				insertLineItemStatement.execute();
			}
		
		
		return true;
	}
	
	
}
