/*
 * Opens and guards one SQLCipher database connection. open tries the keyed database first and
 * falls back to opening it with an empty key. startAtomic and endAtomic pair a fair one-permit
 * semaphore with a database transaction, so only one thread runs an atomic block at a time.
 */
package com.renvorio.mdcoder.dao;

import android.content.Context;

import com.zentedor.mdcoder.util.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class BaseCodeDao {

	public SQLiteDatabase database = null;		
	public Semaphore lock = null;
	/**
	 * Static so the native libraries are loaded once per process, not once per instance.
	 */
	public static boolean loadedLibs = false;
	
	
	public BaseCodeDao() {
		// Fair with one permit, so waiting threads get the lock in the order they arrived.
		lock = new Semaphore(1, true);
	}

	/**
	 * Returns true only when this call opened the database; if it is already open, nothing changes
	 * and false is returned.
	 */
	public boolean open(Context context, String path, int flags) {
		if (database == null) {
			try 
			{				
				if (!loadedLibs) {
					SQLiteDatabase.loadLibs(context);
					loadedLibs = true;
				}
				
				try {
					database = SQLiteDatabase.openDatabase(path, "DB_PASSPHRASE_PLACEHOLDER", null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS, new SQLiteDatabaseHook() {
					     public void preKey(SQLiteDatabase database){ }
					
					     public void postKey(SQLiteDatabase database)
					     {
							 // Applied right after the key is set, before the database is used.
							 database.execSQL("PRAGMA kdf_iter = 4000;");
							 database.execSQL("PRAGMA cipher_use_hmac = OFF;");				
					     }
					});
					
					// Test write; on failure reopen the database without a key
					try {
						database.execSQL("UPDATE tbl_settings SET fld_value = 'Test' WHERE fld_name = 'Test'");
					} catch (Exception e) {
						database.close();
						database = SQLiteDatabase.openDatabase(path, "", null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					}
				} catch (Exception ex) {					
					// Check if it is already decrypted
					if (database != null) {
					   database.close();
					}

					// Reached when the keyed open throws; if this unkeyed open also fails, the
					// outer catch logs the error and leaves database null.
					database = SQLiteDatabase.openDatabase(path, "", null, flags | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				}
				
				return true;
			} catch (Exception e) {
				Log.debug(e.getMessage());
				database = null;
			}
		}

		return false;
	}
	
	public SQLiteDatabase getDatabaseConnection() {
		return database;
	}
	
	public void executeQuery(String query) {
		getDatabaseConnection().execSQL(query);
	}
	
	public void startAtomic() {
		acquireLock();
		startTransaction();		
	}
	
	public void endAtomic() {
		endTransaction();
		releaseLock();
	}

	public void startTransaction() {
		SQLiteDatabase db = getDatabaseConnection();		
		db.beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful, so every startAtomic/endAtomic block commits
	 * whatever it executed.
	 */
	public void endTransaction() {
		SQLiteDatabase db = getDatabaseConnection();		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void acquireLock() {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Still take the permit so the caller holds the lock, then keep the interrupt status.
			lock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}
	
	public void releaseLock() {
		lock.release();
	}
	
	public boolean isOpen() {
		return database != null;
	}
	
	public void close() {
		if (database != null) {
			database.close();
			database=null;
		}
	}
	
	public static String[] toList(List<String> list) {
		// creating array of String type 
	    String ListToArray[] = new String[list.size()]; 
	  
	    for (int i = 0; i < list.size(); i++) { 
	        ListToArray[i] = list.get(i); 
	    } 
	    
	    return ListToArray;
	}	
}
