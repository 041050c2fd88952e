/*
 * Opens the app's encrypted SQLCipher database and keeps its schema current. When the encrypted
 * file is missing or cannot be opened and upgraded, the data comes from a plain SQLite file
 * instead: either one already on disk or one copied from the app assets. The plain file is
 * upgraded to schema version 30, copied table by table into a new encrypted file, and then
 * deleted. Both upgrade paths read and write the "db_version" row of tbl_settings through
 * putSetting. All instances share one static connection, a cache of local keys and a one-permit
 * semaphore that callers take and give back around their database work.
 */
package com.renvorio.mdcoder.dao;

import android.content.Context;
import android.database.Cursor;

import app.util.DataHelpers;

import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class DaoManager
{
	/**
	 * Maps a query plus its parent argument to the last local key handed out for that pair, so
	 * getNextKey queries the database only once per pair. It is static, but each new DaoManager
	 * replaces it with an empty table, which drops every cached key.
	 */
	public static Hashtable<String, Long> keyCache;
	/**
	 * The one encrypted connection that all instances share. It is set by open and cleared by
	 * close, and open does nothing while it is non-null.
	 */
	public static SQLiteDatabase connection;
	/**
	 * A fair semaphore with a single permit. It is not reentrant: a thread that calls acquireLock
	 * twice without releasing in between blocks itself.
	 */
	public static final Semaphore lock = new Semaphore(1, true);
	
	/**
	 * Only resets the shared key cache. The connection is left alone, so a new instance reuses any
	 * database that is already open.
	 */
	public DaoManager()
	{
		keyCache = new Hashtable<>();
	}
	
	/**
	 * Set after the SQLCipher native libraries have loaded, so later calls to open skip loading
	 * them again. If loading throws, it stays false and open falls back to the asset copy.
	 */
	public static boolean loadedLibs = false;
	/**
	 * Picks a data source in this order: the existing encrypted file, then a leftover plain file
	 * at the old path, then the plain file bundled in the assets. Any plain source is then moved
	 * into a new encrypted file. For example, if the encrypted file exists but its upgrade throws,
	 * the connection is closed and the old path is tried. If no file is there, the plain open
	 * throws and the code falls through to the assets. Does nothing when a connection is already
	 * open.
	 */
	public void open(Context context)
	{
		//Load database
		if (connection == null)
		{
			// Holds whichever plain database ends up as the migration source. It is closed once
			// its tables have been copied.
			android.database.sqlite.SQLiteDatabase plainDatabase = null;
			boolean useOldData = false;
			boolean restoreFromAssets = false;
			
			try
			{
				// The native libraries must be loaded before any SQLCipher call. A failure here,
				// or while checking the old path, sends the flow straight to the asset copy.
				if (!loadedLibs)
				{
					SQLiteDatabase.loadLibs(context);
					loadedLibs = true;
				}
				
				// A plain file still on the old path means a migration has not finished, so it
				// takes priority over any encrypted file.
				File oldFile = new File(Constants.DATA_PATH + File.separator + Constants.DB_OLD_NAME);
				useOldData = oldFile.exists();
			}
			catch (Exception e)
			{
				restoreFromAssets = true;
			}
			
			// This branch is skipped when library loading failed, because then neither file path
			// is checked.
			if (!restoreFromAssets)
			{
				//Check if we have an existing old database
				if (!useOldData)
				{
					try
					{
						//Check if we have an existing new database
						File newFile = new File(Constants.DATA_PATH + File.separator + Constants.DB_NEW_NAME);
						// Throwing here reuses the catch below, so a missing encrypted file is
						// handled the same way as one that fails to open.
						if (!newFile.exists())
							throw(new Exception());
						
						// Opens the existing file read-write without localized collators. The hook
						// runs the same settings as the create call further down, so files made by
						// that call can be read back here.
						connection =  SQLiteDatabase.openDatabase(Constants.DATA_PATH + File.separator + Constants.DB_NEW_NAME, "DATABASE_PASSPHRASE_PLACEHOLDER", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS, new SQLiteDatabaseHook()
						{
							public void preKey(SQLiteDatabase database)
							{
								
							}
							public void postKey(SQLiteDatabase database)
							{
								// These run in postKey, after the key is set, so the key
								// derivation iteration count and the HMAC setting apply when the
								// encrypted pages are read.
								database.execSQL("PRAGMA kdf_iter = 4000;");
								database.execSQL("PRAGMA cipher_use_hmac = OFF;");
							}
						});
						
						// Brings an existing encrypted file from its stored version up to 75. If a
						// step throws, the catch closes the file and treats it as unusable.
						upgradeDatabase(connection);
					}
					catch (Exception e)
					{
						// Closes a connection that opened but failed to upgrade, so the static
						// field is null again before the migration path runs.
						if (connection != null)
						{
							connection.close();
							connection = null;
						}
						useOldData = true;
					}
				}
				
				//Get data from the old path if necessary; either it does not exist on the new path or we are unable to open it
				if (useOldData == true)
				{
					try
					{
						// The plain open has no create flag, so a missing old file throws. That
						// turns into a restore from the assets.
						plainDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(Constants.DATA_PATH + File.separator + Constants.DB_OLD_NAME, null, android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					}
					catch (Exception e)
					{
						restoreFromAssets = true;
					}
					
					if (!restoreFromAssets)
					{
						try
						{
							// The plain file must reach version 30 before copying, because the
							// column lists passed to copyTable name columns added by steps 17
							// through 30.
							upgradeDatabase(plainDatabase);
						}
						catch (Exception e1)
						{
							// An old file that cannot be upgraded is given up for the asset copy.
							// The asset copy overwrites the same path.
							plainDatabase.close();
							restoreFromAssets = true;
						}
					}
				}
			}
			
			//Fall back to the database bundled in the assets
			if (restoreFromAssets)
			{
				boolean bodyMapDownloaded = false;
				
				try
				{
					// Writes the bundled database over the old path, so it is picked up by the
					// same migration code as a leftover old file.
					copyAssetDatabase(context);
					bodyMapDownloaded = true;
				}
				catch (IOException e)
				{
					bodyMapDownloaded = false;
					useOldData = false;
				}
				
				if (bodyMapDownloaded)
				{
					// Unlike the open further up, this one is not wrapped in a try, so a failure
					// to open or upgrade the freshly copied file propagates out of open.
					plainDatabase = android.database.sqlite.SQLiteDatabase.openDatabase(Constants.DATA_PATH + File.separator + Constants.DB_OLD_NAME, null, android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					upgradeDatabase(plainDatabase);
					if (bodyMapDownloaded)
						putSetting(plainDatabase, "server_url", AppConstants.PRODUCTION_URL);
					// From here the asset copy takes the same migration path as an old file found
					// on disk.
					useOldData = true;
				}
			}
			
			if (useOldData)
			{
				// Creates the encrypted file, or opens it if it is already there, for example
				// after an earlier migration stopped partway. The table creation and copy below
				// work in both cases.
				connection = SQLiteDatabase.openOrCreateDatabase(Constants.DATA_PATH + File.separator + Constants.DB_NEW_NAME, "DATABASE_PASSPHRASE_PLACEHOLDER", null, new SQLiteDatabaseHook()
				{
					public void preKey(SQLiteDatabase database)
					{
						
					}
					public void postKey(SQLiteDatabase database)
					{
						database.execSQL("PRAGMA kdf_iter = 4000;");
						database.execSQL("PRAGMA cipher_use_hmac = OFF;");
					}
				});
				
				//Make sure all tables exist
				try
				{
					// Each CREATE runs in its own try, so a table or index that already exists
					// only makes that one statement fail. Every other statement still runs. These
					// definitions match the version 30 schema, which is what the plain source has
					// been upgraded to.
					connection.execSQL("CREATE TABLE tbl_attachments (key_id INTEGER PRIMARY KEY AUTOINCREMENT, key_ref_obj_key INTEGER, key_server_attach INTEGER, key_type INTEGER, fld_desc TEXT, fld_down TEXT, fld_up TEXT, fld_transcribe TEXT, fld_suffix TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_bundle (key_bundle INTEGER, fld_desc TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_bundle_line_items (key_bundle INTEGER,fld_cpt TEXT,fld_cpt_desc TEXT,fld_mod1 TEXT,fld_mod2 TEXT,fld_mod3 TEXT,fld_mod1_desc TEXT,fld_mod2_desc TEXT,fld_mod3_desc TEXT,fld_icd1 TEXT, fld_icd2 TEXT, fld_icd3 TEXT, fld_icd4 TEXT, fld_icd1_desc TEXT, fld_icd2_desc TEXT, fld_icd3_desc TEXT, fld_icd4_desc TEXT, fld_tnfrvu TEXT, fld_tfrvu TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_cases (key_case INTEGER,key_patient INTEGER,fld_desc TEXT,fld_accident_dt TEXT,fld_disabled_from_dt TEXT,fld_disabled_to_dt TEXT,fld_init_treatment_dt TEXT,fld_last_seen_dt TEXT,fld_last_worked_dt TEXT,fld_last_xray_dt TEXT,fld_onset_lmp_dt TEXT,fld_onset_injury_dt TEXT,fld_onset_illness_dt TEXT,fld_prior_illness_dt TEXT,fld_hosp_from_dt TEXT,fld_hosp_to_dt TEXT,fld_special_prog INTEGER,fld_return_work_dt TEXT,fld_case_type TEXT,fld_accident_other INTEGER,fld_accident_auto INTEGER,fld_employ_related INTEGER,fld_pregnant INTEGER,fld_care_assumed_dt TEXT,fld_care_relinquished_dt TEXT,fld_estimate_dob_dt TEXT,fld_crime_victim INTEGER,fld_refer_provider TEXT,fld_dirty INTEGER,fld_last_modified_id INTEGER, fld_room TEXT, fld_location TEXT, fld_pos TEXT, fld_supervising TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_charges (key_charge INTEGER,fld_cpt TEXT,fld_cpt_desc TEXT,fld_icd9_desc_1 TEXT,fld_icd9_num_1 TEXT,fld_icd9_desc_2 TEXT,fld_icd9_num_2 TEXT,fld_icd9_desc_3 TEXT,fld_icd9_num_3 TEXT,fld_icd9_desc_4 TEXT,fld_icd9_num_4 TEXT,fld_is_history INTEGER,fld_mod_num_1 TEXT,fld_mod_desc_1 TEXT,fld_mod_num_2 TEXT,fld_mod_desc_2 TEXT,fld_mod_num_3 TEXT,fld_mod_desc_3 TEXT,key_patient INTEGER,fld_proc_date TEXT,key_visit INTEGER,fld_notes TEXT,fld_location TEXT,fld_dirty INTEGER,fld_last_modified_id INTEGER, fld_units INTEGER, fld_tnfrvu TEXT, fld_tfrvu TEXT, fld_pos TEXT, fld_charging_physician TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_favorite_codes (key_id INTEGER,fld_num TEXT,fld_desc TEXT,fld_type TEXT,fld_tnfrvu TEXT, fld_tfrvu TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_patients (key_patient INTEGER,fld_account_num TEXT,fld_first_name TEXT,fld_last_name TEXT,fld_gender TEXT,fld_checked INTEGER,fld_mrn TEXT,fld_pcp TEXT,fld_owner TEXT,fld_ssn TEXT,fld_xcover TEXT,fld_phone TEXT,fld_notes TEXT,fld_dob TEXT,fld_middle_name TEXT,fld_suffix TEXT,fld_prefix TEXT,fld_phone2 TEXT,fld_phone3 TEXT,fld_address1 TEXT,fld_city TEXT,fld_state TEXT,fld_zip TEXT,fld_emer_phone TEXT,fld_emer_contact TEXT,fld_emer_relation TEXT,fld_employed INTEGER,fld_full_time_student INTEGER,fld_part_time_student INTEGER,fld_deceased INTEGER,fld_date_of_death TEXT,fld_marital_status TEXT,fld_employer TEXT,fld_empl_address1 TEXT,fld_empl_city TEXT,fld_empl_state TEXT,fld_empl_zip TEXT,fld_last_service_dt TEXT,fld_last_seen_dt TEXT,fld_dirty INTEGER,fld_deleted INTEGER DEFAULT '0', fld_location TEXT, fld_room TEXT, fld_pos TEXT, fld_stage_it TEXT, fld_referring_physician TEXT, fld_update_from_remote INTEGER DEFAULT '0', fld_service_groups TEXT, fld_undischarged_visit_count INTEGER)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_picklist (key_id INTEGER,fld_desc1 TEXT,fld_desc2 TEXT,fld_bool1 INTEGER,fld_type TEXT,fld_desc3 TEXT,fld_desc4 TEXT,fld_desc5 TEXT, fld_expiration_dt TEXT, fld_effective_dt TEXT, fld_desc6 TEXT, fld_desc7 TEXT, fld_desc8 TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_pk_pool(key_id INTEGER PRIMARY KEY AUTOINCREMENT, fld_object_type INTEGER, fld_begin INTEGER, fld_last_alloc INTEGER, fld_end INTEGER)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_settings (fld_name TEXT, fld_value TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_specialties (key_id INTEGER, fld_type TEXT, fld_hash TEXT, key_location INTEGER)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_udf (key_udf INTEGER,fld_name TEXT,fld_label TEXT,fld_type INTEGER,fld_object_type INTEGER,fld_required INTEGER,fld_value TEXT, fld_indicator INTEGER DEFAULT '0')");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_udf_info (key_udf INTEGER,fld_value TEXT,fld_type INTEGER,key_object INTEGER)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE TABLE tbl_visits (key_visit INTEGER,fld_assist_provider TEXT,fld_complaint TEXT,fld_location TEXT,fld_notes TEXT,fld_refer_provider TEXT,fld_room TEXT,key_patient INTEGER,key_case INTEGER,fld_prior_illness_dt TEXT,fld_order_dt TEXT,fld_render_provider TEXT,fld_supervise_provider TEXT,fld_last_xray_dt TEXT,fld_estimate_dob_dt TEXT,fld_last_worked_dt TEXT,fld_return_work_dt TEXT,fld_disable_from_dt TEXT,fld_disable_to_dt TEXT,fld_onset_illness_dt TEXT,fld_onset_injury_dt TEXT,fld_onset_lmp_dt TEXT,fld_last_seen_dt TEXT,fld_special_prog INTEGER,fld_assign_benefits INTEGER,fld_pregnant INTEGER,fld_dirty INTEGER,fld_last_modified_id INTEGER,fld_billed INTEGER,fld_appointment_dt TEXT,fld_created_dt TEXT,fld_pos TEXT, fld_dos_begin TEXT, fld_dos_end TEXT)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_bundle_line ON tbl_bundle_line_items(key_bundle)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_case ON tbl_cases(key_case)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_case_patient ON tbl_cases(key_patient)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_charge ON tbl_charges(key_charge)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_charge_patient ON tbl_charges(key_patient)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_charge_visit ON tbl_charges(key_visit)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_fav_id ON tbl_favorite_codes(key_id)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_fav_type ON tbl_favorite_codes(fld_type)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_patient ON tbl_patients(key_patient)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_picklist_id ON tbl_picklist(key_id)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_picklist_type ON tbl_picklist(fld_type)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_visit ON tbl_visits(key_visit)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_visit_case ON tbl_visits(key_case)");
				}
				catch (Exception e)
				{
					
				}
				try
				{
					connection.execSQL("CREATE INDEX idx_visit_patient ON tbl_visits(key_patient)");
				}
				catch (Exception e)
				{
					
				}
				
				// Copying tbl_settings also carries the source's db_version row, which is 30. The
				// upgrade that follows the copies therefore runs steps 31 to 75 on the new file.
				// Each copy first empties its target table, so rows from an earlier partial run
				// are replaced rather than duplicated.
				copyTable(plainDatabase, connection, "tbl_settings", "tbl_settings", "fld_name, fld_value");
				copyTable(plainDatabase, connection, "tbl_pk_pool", "tbl_pk_pool", "key_id, fld_object_type, fld_begin, fld_last_alloc, fld_end");
				copyTable(plainDatabase, connection, "tbl_udf_info", "tbl_udf_info", "key_udf, fld_value, fld_type, key_object");
				copyTable(plainDatabase, connection, "tbl_udf", "tbl_udf", "key_udf, fld_name, fld_label, fld_type, fld_object_type, fld_required, fld_value, fld_indicator");
				// key_id is left out of the list, so the target's autoincrement gives each copied
				// attachment a new key_id instead of the source's.
				copyTable(plainDatabase, connection, "tbl_attachments", "tbl_attachments", "key_ref_obj_key, key_server_attach, key_type, fld_desc, fld_down, fld_up, fld_transcribe, fld_suffix");
				copyTable(plainDatabase, connection, "tbl_bundle", "tbl_bundle", "key_bundle, fld_desc");
				copyTable(plainDatabase, connection, "tbl_bundle_line_items", "tbl_bundle_line_items", "key_bundle, fld_cpt, fld_cpt_desc, fld_mod1, fld_mod2, fld_mod3, fld_mod1_desc, fld_mod2_desc, fld_mod3_desc, fld_icd1, fld_icd2, fld_icd3, fld_icd4, fld_icd1_desc, fld_icd2_desc, fld_icd3_desc, fld_icd4_desc, fld_tnfrvu, fld_tfrvu");
				copyTable(plainDatabase, connection, "tbl_picklist", "tbl_picklist", "key_id, fld_desc1, fld_desc2, fld_type, fld_bool1, fld_desc3, fld_desc4, fld_desc5, fld_desc6, fld_desc7, fld_desc8, fld_expiration_dt, fld_effective_dt");
				copyTable(plainDatabase, connection, "tbl_charges", "tbl_charges", "key_charge, fld_cpt, fld_cpt_desc, fld_icd9_desc_1, fld_icd9_num_1, fld_icd9_desc_2, fld_icd9_num_2, fld_icd9_desc_3, fld_icd9_num_3, fld_icd9_desc_4, fld_icd9_num_4, fld_is_history, fld_mod_num_1, fld_mod_desc_1, fld_mod_num_2, fld_mod_desc_2, fld_mod_num_3, fld_mod_desc_3, key_patient, fld_proc_date, key_visit, fld_notes, fld_location, fld_dirty, fld_last_modified_id, fld_units, fld_tnfrvu, fld_tfrvu, fld_pos, fld_charging_physician");
				copyTable(plainDatabase, connection, "tbl_visits", "tbl_visits", "key_visit, key_patient, key_case, fld_location, fld_notes, fld_refer_provider, fld_room, fld_assist_provider, fld_complaint, fld_prior_illness_dt, fld_order_dt, fld_render_provider, fld_supervise_provider, fld_last_xray_dt, fld_estimate_dob_dt, fld_last_worked_dt, fld_return_work_dt, fld_disable_from_dt, fld_disable_to_dt, fld_onset_illness_dt, fld_onset_injury_dt, fld_onset_lmp_dt, fld_last_seen_dt, fld_special_prog, fld_assign_benefits, fld_pregnant, fld_dirty, fld_last_modified_id, fld_billed, fld_appointment_dt, fld_created_dt, fld_pos, fld_dos_begin, fld_dos_end");
				copyTable(plainDatabase, connection, "tbl_cases", "tbl_cases", "key_case, key_patient, fld_desc, fld_accident_dt, fld_disabled_from_dt, fld_disabled_to_dt, fld_init_treatment_dt, fld_last_seen_dt, fld_last_worked_dt, fld_last_xray_dt, fld_onset_lmp_dt, fld_onset_injury_dt, fld_onset_illness_dt, fld_prior_illness_dt, fld_hosp_from_dt, fld_hosp_to_dt, fld_special_prog, fld_return_work_dt, fld_case_type, fld_accident_other, fld_accident_auto, fld_employ_related, fld_pregnant, fld_care_assumed_dt, fld_care_relinquished_dt, fld_estimate_dob_dt, fld_crime_victim, fld_refer_provider, fld_dirty, fld_last_modified_id, fld_room, fld_location, fld_pos, fld_supervising");
				copyTable(plainDatabase, connection, "tbl_patients", "tbl_patients", "key_patient, fld_account_num, fld_first_name, fld_last_name, fld_gender, fld_checked, fld_mrn, fld_pcp, fld_owner, fld_ssn, fld_xcover, fld_phone, fld_notes, fld_dob, fld_middle_name, fld_suffix, fld_prefix, fld_phone2, fld_phone3, fld_address1, fld_city, fld_state, fld_zip, fld_emer_phone, fld_emer_contact, fld_emer_relation, fld_employed, fld_full_time_student, fld_part_time_student, fld_deceased, fld_date_of_death, fld_marital_status, fld_employer, fld_empl_address1, fld_empl_city, fld_empl_state, fld_empl_zip, fld_last_service_dt, fld_last_seen_dt, fld_dirty, fld_deleted, fld_location, fld_room, fld_pos, fld_stage_it, fld_referring_physician, fld_update_from_remote, fld_service_groups, fld_undischarged_visit_count");
				copyTable(plainDatabase, connection, "tbl_favorite_codes", "tbl_favorite_codes", "key_id, fld_num, fld_desc, fld_type, fld_tnfrvu, fld_tfrvu");
				
				//Make sure any structure updates are completed
				upgradeDatabase(connection);
				
				//Close
				plainDatabase.close();
				
				//Remove Old Database
				File file = new File(Constants.DATA_PATH + File.separator + Constants.DB_OLD_NAME);
				// Removing the plain file makes the next open go straight to the encrypted file
				// instead of migrating again.
				if (file.exists())
					file.delete();
			}
		}
	}
	
	
	/**
	 * Must be paired with endTransaction on the same shared connection. It needs open to have
	 * succeeded first, because the connection field is null until then.
	 */
	public void startTransaction()
	{
		getDatabaseConnection().beginTransaction();
	}
	
	/**
	 * Always marks the transaction successful before ending it, so everything run since
	 * startTransaction is committed. No method here ends a transaction without committing.
	 */
	public void endTransaction()
	{
		SQLiteDatabase database = getDatabaseConnection();
		
		database.setTransactionSuccessful();
		database.endTransaction();
	}
	
	public void executeQuery(String sql)
	{
		getDatabaseConnection().execSQL(sql);
	}
	
	/**
	 * Returns the shared static field, which is null before open and after close.
	 */
	public SQLiteDatabase getDatabaseConnection()
	{
		return(connection);
	}
	
	
	/**
	 * Nulling the field lets a later call to open run the full open logic again.
	 */
	public void close()
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}
	
	
	
	
	
	//Local keys are negative and counted down from -2
	public Long getNextKey(String objectName, String parent)
	{
		// Stays at -2 when the query returns no row, so -2 is the first key for a pair whose query
		// finds nothing.
		Long unique = -2L;
		String cacheKey;
		
		// The cache key is objectName with parent appended, and a null parent counts as empty.
		// Keys are therefore only shared by calls that pass the same query and parent.
		cacheKey = DataHelpers.newBuilderFromString(objectName).append(parent != null ? parent : "").toString();
		
		// Once cached, each later key is one below the last, with no database read. For example,
		// after -6 the next call returns -7.
		if (keyCache.containsKey(cacheKey))
		{
			unique = keyCache.get(cacheKey);
			unique--;
			keyCache.put(cacheKey, unique);
		}
		else
		{
			// objectName is used as the SQL text itself. Its first column in the first row is read
			// as the lowest key in use, and parent is bound as the only argument when it is not
			// empty.
			SQLiteDatabase database = this.getDatabaseConnection();
			Cursor cursor;
			if (StringUtil.isEmpty(parent))
				cursor = database.rawQuery(objectName, null);
			else
				cursor = database.rawQuery(objectName, new String[] { parent });
			
			if (cursor.moveToFirst())
			{
				unique = cursor.getLong(0);
				
				// A stored key of -5 gives -6. Any value above -2, such as 0, 3 or -1, is replaced
				// by -2, so handed-out keys never rise above -2.
				if (unique <= -2)
					unique--;
				else
					unique = -2L;
			}
			
			cursor.close();
			
			// Caches the result, so the next call for the same pair counts down from here without
			// reading the database again.
			keyCache.put(cacheKey, unique);
		}
		
		return(unique);
	}
	
	/**
	 * If the wait is interrupted, the stack trace is printed, the permit is still taken and the
	 * interrupt status is kept.
	 */
	public void acquireLock()
	{
		try
		{
			lock.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			lock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}
	/**
	 * Must follow exactly one acquireLock. A Semaphore accepts extra releases, and each one would
	 * let another holder in at the same time.
	 */
	public void releaseLock()
	{
		lock.release();
	}
	
	
	
	/**
	 * Upgrades a plain database from its stored version to 30. Each step runs only when the
	 * version is below the step's number and records the new version right after, so a file at
	 * version 25 runs only steps 26 to 30. The SQLCipher overload further down continues from 31,
	 * because the two database classes are unrelated types.
	 */
	public final void upgradeDatabase(android.database.sqlite.SQLiteDatabase database)
	{
		String sql;
		Cursor curSettings;
		
		sql = "SELECT * FROM tbl_settings WHERE fld_name = ?";
		curSettings = database.rawQuery(sql, new String[] {"db_version" });
		
		String dbVersionStr = null;
		if (curSettings.moveToFirst())
		{
			// Column 1 of SELECT * is fld_value, the second column in tbl_settings as created by
			// open.
			dbVersionStr = SqliteUtil.parseString(curSettings.getString(1));
		}
		curSettings.close();
		if (dbVersionStr == null)
		{
			dbVersionStr = "";
		}
		// A missing or empty db_version row is read as 16, so every step from 17 upward runs.
		if (StringUtil.isEmpty(dbVersionStr))
		{
			dbVersionStr = "16";
		}
		
		
		int databaseVersion = 0;
		
		// Stays 16 when the stored text cannot be parsed. Integer.decode also reads 0x-prefixed
		// values as hex and values with a leading 0 as octal.
		databaseVersion = 16;
		try
		{
			databaseVersion = Integer.decode(dbVersionStr);
		}catch(Exception e){}
		
		//fld_charging_physician to tbl_charges
		if (databaseVersion < 17)
		{
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_charging_physician TEXT");
			
			databaseVersion = 17;
			// Writing the version after each step means that if a later step throws, the steps
			// already done are not run again on the next upgrade.
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_referring_physician to tbl_patients
		if (databaseVersion < 18)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_referring_physician TEXT");
			
			databaseVersion = 18;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_dos_begin and fld_dos_end to tbl_visits
		if (databaseVersion < 19)
		{
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_dos_begin TEXT");
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_dos_end TEXT");
			
			databaseVersion = 19;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_update_from_remote to tbl_patients
		if (databaseVersion < 20)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_update_from_remote INTEGER DEFAULT '0'");
			
			databaseVersion = 20;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}

		//fld_effective_dt to tbl_picklist
		if (databaseVersion < 21)
		{
			database.execSQL("ALTER TABLE tbl_picklist ADD COLUMN fld_effective_dt TEXT");
			
			databaseVersion = 21;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_supervising to tbl_cases
		if (databaseVersion < 22)
		{
			database.execSQL("ALTER TABLE tbl_cases ADD COLUMN fld_supervising TEXT");
			
			databaseVersion = 22;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//tbl_attachments
		if (databaseVersion < 23)
		{
			// Creates tbl_attachments without fld_transcribe and fld_suffix. Steps 25 and 27 add
			// those columns, so the table reaches the shape open creates only once all steps up to
			// 27 have run.
			database.execSQL("CREATE TABLE tbl_attachments (key_id INTEGER PRIMARY KEY AUTOINCREMENT, key_ref_obj_key INTEGER, key_server_attach INTEGER, key_type INTEGER, fld_desc TEXT, fld_down TEXT, fld_up TEXT)");
			
			
			databaseVersion = 23;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_service_groups to tbl_patients
		if (databaseVersion < 24)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_service_groups TEXT");
			
			databaseVersion = 24;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_transcribe to tbl_attachments
		if (databaseVersion < 25)
		{
			database.execSQL("ALTER TABLE tbl_attachments ADD COLUMN fld_transcribe TEXT");
			
			
			databaseVersion = 25;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_indicator to tbl_udf
		if (databaseVersion < 26)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_indicator INTEGER DEFAULT '0'");
			
			
			databaseVersion = 26;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_suffix to tbl_attachments
		if (databaseVersion < 27)
		{
			database.execSQL("ALTER TABLE tbl_attachments ADD COLUMN fld_suffix TEXT");
			
			
			databaseVersion = 27;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_undischarged_visit_count to tbl_patients
		if (databaseVersion < 28)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_undischarged_visit_count INTEGER");
			
			databaseVersion = 28;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_desc6, fld_desc7 and fld_desc8 fields to tbl_picklist
		if (databaseVersion < 29)
		{
			database.execSQL("ALTER TABLE tbl_picklist ADD COLUMN fld_desc6 TEXT");
			database.execSQL("ALTER TABLE tbl_picklist ADD COLUMN fld_desc7 TEXT");
			database.execSQL("ALTER TABLE tbl_picklist ADD COLUMN fld_desc8 TEXT");
			
			databaseVersion = 29;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//create tbl_specialties
		if (databaseVersion < 30)
		{
			database.execSQL("CREATE TABLE tbl_specialties (key_id INTEGER, fld_type TEXT, fld_hash TEXT, key_location INTEGER)");
			
			databaseVersion = 30;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
	}
	
	/**
	 * Upgrades the encrypted database from its stored version to 75, one gated step at a time, and
	 * records each step in tbl_settings as it finishes. Both open paths call it: directly on an
	 * existing encrypted file, and after migration on a file whose copied settings say 30.
	 */
	public final void upgradeDatabase(SQLiteDatabase database)
	{
		String sql;
		String dbVersionStr;
		
		sql = "SELECT * FROM tbl_settings WHERE fld_name = ?";
		Cursor curSettings = database.rawQuery(sql, new String[] {"db_version" });
		
		dbVersionStr = null;
		if (curSettings.moveToFirst())
		{
			dbVersionStr = SqliteUtil.parseString(curSettings.getString(1));
		}
		curSettings.close();
		if (dbVersionStr == null)
		{
			dbVersionStr = "";
		}
		if (StringUtil.isEmpty(dbVersionStr))
		{
			// A missing version is read as 30 here, the level the migration schema in open
			// matches, so only steps 31 and later run.
			dbVersionStr = "30";
		}
		
		
		int databaseVersion = 30;
		
		databaseVersion = 30;
		try
		{
			// An unparsable value leaves 30, so a damaged version row still runs steps 31 to 75.
			databaseVersion = Integer.decode(dbVersionStr);
		}catch(Exception e){}
		
		
		//Version 31 has no structure changes
		if (databaseVersion < 31)
		{
			// Step 31 changes no tables but still writes the version, which keeps the stored
			// number in line with the step sequence.
			databaseVersion = 31;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}

		
		//fld_period to tbl_bundle_line_items, tbl_favorite_codes and tbl_charges
		if (databaseVersion < 32)
		{
			database.execSQL("ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_period TEXT");
			database.execSQL("ALTER TABLE tbl_favorite_codes ADD COLUMN fld_period TEXT");
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_period TEXT");
			
			databaseVersion = 32;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_desc9 field to tbl_picklist
		if (databaseVersion < 33)
		{
			database.execSQL("ALTER TABLE tbl_picklist ADD COLUMN fld_desc9 TEXT");
			
			databaseVersion = 33;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_icd1 to fld_icd4 fields to tbl_cases
		if (databaseVersion < 34)
		{
			// Columns are passed four at a time. Together the two calls add fld_icd1 through
			// fld_icd4, each with its desc column.
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd1 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd1desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd2 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd2desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd3 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd3desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd4 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd4desc TEXT");
			
			databaseVersion = 34;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_icd1 to fld_icd4 fields to tbl_visits
		if (databaseVersion < 35)
		{
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd1 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd1desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd2 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd2desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd3 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd3desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd4 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd4desc TEXT");
			
			databaseVersion = 35;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add trigger, page and date/time fields to tbl_udf table
		if (databaseVersion < 36)
		{
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_udf ADD COLUMN fld_trg_vis_evt_ctrl_reg_ex TEXT", "ALTER TABLE tbl_udf ADD COLUMN fld_trg_vis_evt_val_reg_ex TEXT", "ALTER TABLE tbl_udf ADD COLUMN fld_page_no TEXT", "ALTER TABLE tbl_udf ADD COLUMN fld_start_dt TEXT");
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_start_tm TEXT");
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_end_dt TEXT");
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_end_tm TEXT");
			
			databaseVersion = 36;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add order number field to tbl_udf table
		if (databaseVersion < 37)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_order_no TEXT");
			
			databaseVersion = 37;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add page label field to tbl_udf
		if (databaseVersion < 38)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_page_label TEXT");
			
			databaseVersion = 38;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add fld_show_in_date_location field to tbl_udf
		if (databaseVersion < 39)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_show_in_date_location INTEGER");
			
			databaseVersion = 39;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add fld_color_flag field to tbl_patients
		if (databaseVersion < 40)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_color_flag TEXT");
			
			databaseVersion = 40;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add fld_category field to tbl_favorite_codes
		if (databaseVersion < 41)
		{
			database.execSQL("ALTER TABLE tbl_favorite_codes ADD COLUMN fld_category TEXT");
			
			databaseVersion = 41;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add fld_del_after_submit field to tbl_patients
		if (databaseVersion < 42)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_del_after_submit INTEGER");
			
			databaseVersion = 42;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Create tbl_document_code and add code type, effective and expire fields to tbl_favorite_codes
		if (databaseVersion < 43)
		{
			// The first of the four statements creates tbl_document_code. Step 59 adds a column to
			// that table, so it relies on this step having run first.
			DataHelpers.execFourSql(database, "CREATE TABLE tbl_document_code (fld_code_type TEXT, fld_trigger TEXT, fld_doc_code TEXT, fld_doc_desc TEXT)", "ALTER TABLE tbl_favorite_codes ADD COLUMN fld_code_type TEXT", "ALTER TABLE tbl_favorite_codes ADD COLUMN fld_effective TEXT", "ALTER TABLE tbl_favorite_codes ADD COLUMN fld_expire TEXT");
			
			databaseVersion = 43;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_dialysis_visit_type to tbl_visits
		if (databaseVersion < 44)
		{
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_dialysis_visit_type TEXT");
			
			
			databaseVersion = 44;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_dialysis_visit_date to tbl_visits
		if (databaseVersion < 45)
		{
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_dialysis_visit_date TEXT");
			
			
			databaseVersion = 45;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_dialysis_visit_count to tbl_patients
		if (databaseVersion < 46)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_dialysis_visit_count INTEGER");
			
			
			databaseVersion = 46;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_guest_location and fld_guest_pos to tbl_patients
		if (databaseVersion < 47)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_guest_location TEXT");
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_guest_pos TEXT");
			
			databaseVersion = 47;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_loc_trans_reason to tbl_patients
		if (databaseVersion < 48)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_loc_trans_reason TEXT");
			
			
			databaseVersion = 48;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_start_reason, fld_start_date and fld_admit_date to tbl_patients
		if (databaseVersion < 49)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_start_reason TEXT");
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_start_date TEXT");
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_admit_date TEXT");
			
			databaseVersion = 49;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Icd 5 - 12 fields to bundle line items and charges table
		if (databaseVersion < 50)
		{
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd5 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd6 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd7 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd8 TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd9 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd10 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd11 TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd12 TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd5_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd6_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd7_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd8_desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd9_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd10_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd11_desc TEXT", "ALTER TABLE tbl_bundle_line_items ADD COLUMN fld_icd12_desc TEXT");
			
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_5 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_5 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_6 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_6 TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_7 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_7 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_8 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_8 TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_9 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_9 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_10 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_10 TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_11 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_11 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_desc_12 TEXT", "ALTER TABLE tbl_charges ADD COLUMN fld_icd9_num_12 TEXT");
			
			databaseVersion = 50;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fields to case and visits table
		if (databaseVersion < 51)
		{
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd5 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd5desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd6 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd6desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd7 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd7desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd8 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd8desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd9 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd9desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd10 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd10desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_cases ADD COLUMN fld_icd11 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd11desc TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd12 TEXT", "ALTER TABLE tbl_cases ADD COLUMN fld_icd12desc TEXT");
			
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd5 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd5desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd6 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd6desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd7 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd7desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd8 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd8desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd9 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd9desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd10 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd10desc TEXT");
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_icd11 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd11desc TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd12 TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_icd12desc TEXT");
			
			databaseVersion = 51;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_loc_trans_date to tbl_patients
		if (databaseVersion < 52)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_loc_trans_date TEXT");
			
			
			databaseVersion = 52;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_initial_date to tbl_patients
		if (databaseVersion < 53)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_initial_date TEXT");
			
			
			databaseVersion = 53;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_inherit to tbl_udf
		if (databaseVersion < 54)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_inherit INTEGER");
			
			
			databaseVersion = 54;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_consulting_providers to tbl_patients
		if (databaseVersion < 55)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_consulting_providers TEXT");
			
			
			databaseVersion = 55;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//fld_last_copd_asked to tbl_patients
		if (databaseVersion < 56)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_last_copd_asked TEXT");
			
			
			databaseVersion = 56;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//tbl_follow_up_request
		if (databaseVersion < 57)
		{
			database.execSQL("CREATE TABLE tbl_follow_up_request (key_patient INTEGER, fld_notes TEXT)");
			
			
			databaseVersion = 57;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//add fld_modifiers_trigger_reg_ex and fld_modifiers_to_add columns to tbl_udf
		if (databaseVersion < 58)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_modifiers_trigger_reg_ex TEXT");
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_modifiers_to_add TEXT");
			
			
			databaseVersion = 58;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//add fld_second_trigger column to tbl_document_code
		if (databaseVersion < 59)
		{
			database.execSQL("ALTER TABLE tbl_document_code ADD COLUMN fld_second_trigger TEXT");
			
			
			databaseVersion = 59;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//tbl_notes
		if (databaseVersion < 60)
		{
			// tbl_notes is created here and step 61 alters it, so these two steps must keep this
			// order.
			database.execSQL("CREATE TABLE tbl_notes (key_unique_id TEXT, key_patient INTEGER, fld_note TEXT, fld_created_by TEXT, fld_created_on TEXT, fld_modified_by TEXT, fld_modified_on TEXT )");
			
			
			databaseVersion = 60;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//update notes
		if (databaseVersion < 61)
		{
			database.execSQL("ALTER TABLE tbl_notes ADD COLUMN fld_update_remote INTEGER");
			
			
			databaseVersion = 61;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//mark patient as new
		if (databaseVersion < 62)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_marked_as_new INTEGER");
			
			
			databaseVersion = 62;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add teams and value regex columns to tbl_udf
		if (databaseVersion < 63)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_teams INTEGER DEFAULT '0'");
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_value_visible_regex TEXT");
			
			databaseVersion = 63;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add charge status column to tbl_charges table
		if (databaseVersion < 64)
		{
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_charge_status TEXT");
			
			databaseVersion = 64;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add appointment time column to tbl_visits table
		if (databaseVersion < 65)
		{
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_appointment_time TEXT");
			
			databaseVersion = 65;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add appointment columns to tbl_visits table
		if (databaseVersion < 66)
		{
			DataHelpers.execFourSql(database, "ALTER TABLE tbl_visits ADD COLUMN fld_appointment_duration TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_duration_units TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_appointment_reason TEXT", "ALTER TABLE tbl_visits ADD COLUMN fld_appointment_status TEXT");
			
			databaseVersion = 66;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add precert and insurance approved to tbl_charges
		if (databaseVersion < 67)
		{
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_precert INTEGER");
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_insurance_approved INTEGER");
			
			databaseVersion = 67;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add mips status to tbl_patients
		if (databaseVersion < 68)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_mips_status TEXT");
			
			databaseVersion = 68;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add measure column to tbl_charges table
		if (databaseVersion < 69)
		{
			database.execSQL("ALTER TABLE tbl_charges ADD COLUMN fld_measure TEXT");
			
			databaseVersion = 69;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add image set index and tag to tbl_attachments
		if (databaseVersion < 70)
		{
			database.execSQL("ALTER TABLE tbl_attachments ADD COLUMN fld_image_set_index INTEGER");
			database.execSQL("ALTER TABLE tbl_attachments ADD COLUMN fld_image_set_tag TEXT");
			
			databaseVersion = 70;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add tag to attachments
		if (databaseVersion < 71)
		{
			database.execSQL("ALTER TABLE tbl_attachments ADD COLUMN fld_tag TEXT");
			
			databaseVersion = 71;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add flag to know if facesheet was captured for patient
		if (databaseVersion < 72)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_captured_facesheet INTEGER");
			
			databaseVersion = 72;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add email column to patient table
		if (databaseVersion < 73)
		{
			database.execSQL("ALTER TABLE tbl_patients ADD COLUMN fld_email TEXT");
			
			databaseVersion = 73;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add control value reg ex column to udf table
		if (databaseVersion < 74)
		{
			database.execSQL("ALTER TABLE tbl_udf ADD COLUMN fld_value_control_visible_regex TEXT");
			
			databaseVersion = 74;
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
		//Add video conference room and password to visits table
		if (databaseVersion < 75)
		{
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_video_conf_room TEXT");
			database.execSQL("ALTER TABLE tbl_visits ADD COLUMN fld_video_conf_password TEXT");
			
			databaseVersion = 75;
			// New schema changes go after this point as another gated step with the next number,
			// ending with putSetting so the step is not repeated.
			putSetting(database, "db_version", String.valueOf(databaseVersion));
		}
		
	}
	
	/**
	 * Copies the asset file named Constants.DB_OLD_NAME to the old database path, replacing any
	 * file there. An IOException from opening or copying reaches open, which then skips the
	 * restore.
	 */
	public final void copyAssetDatabase(Context context) throws IOException
	{
		//Copy database from assets
		InputStream in = null;
		OutputStream out = null;
		
		in = context.getAssets().open(Constants.DB_OLD_NAME);
		try
		{
			// The asset name and the target file name are the same constant, so the copy lands
			// exactly where open looks for the old database.
			String path = Constants.DATA_PATH + File.separator + Constants.DB_OLD_NAME;
			out = new FileOutputStream(path);
			
			byte[] buffer = new byte[1024];
			int length = 0;
			// InputStream.read returns -1 at end of stream, which ends the loop. Each pass writes
			// only the length bytes actually read, up to the 1024-byte buffer.
			while ((length = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, length);
			}
			
			out.flush();
		}
		finally
		{
			// Both streams close even when the copy throws. out stays null if the FileOutputStream
			// could not be created, which the null check allows for.
			in.close();
			if (out != null)
				out.close();
		}
	}
	
	/**
	 * Sets a named setting on a plain database. tbl_settings has no unique key on fld_name, so the
	 * code looks the row up first and then updates it, or inserts it if none exists. Repeated
	 * calls with the same name keep a single row.
	 */
	public final void putSetting(android.database.sqlite.SQLiteDatabase database, String name, String value)
	{
		int count = 0;
		String sql;
		Cursor curSettings;
		
		sql = "SELECT * FROM tbl_settings WHERE fld_name = ?";
		curSettings = database.rawQuery(sql, new String[] { name });
		// Only whether a row exists matters here, not how many rows there are.
		if (curSettings.moveToFirst())
		{
			count = 1;
		}
		curSettings.close();
		
		if (count != 0)
		{
			sql = "UPDATE tbl_settings SET fld_value = ? WHERE fld_name = ?";
			database.execSQL(sql, new Object[] { value, name });
		}
		else
		{
			sql = "INSERT INTO tbl_settings(fld_name, fld_value) VALUES(?, ?)";
			database.execSQL(sql, new Object[] { name, value });
		}
	}
	
	/**
	 * The same lookup-then-update-or-insert logic for the SQLCipher database type, used by the
	 * upgrade steps from 31 and by migration.
	 */
	public final void putSetting(SQLiteDatabase database, String name, String value)
	{
		int count = 0;
		String sql;
		Cursor curSettings;
		
		
		sql = "SELECT * FROM tbl_settings WHERE fld_name = ?";
		curSettings = database.rawQuery(sql, new String[] { name });
		if (curSettings.moveToFirst())
		{
			count = 1;
		}
		curSettings.close();
		
		
		if (count != 0)
		{
			sql = "UPDATE tbl_settings SET fld_value = ? WHERE fld_name = ?";
			database.execSQL(sql, new Object[] { value, name });
		}
		else
		{
			sql = "INSERT INTO tbl_settings(fld_name, fld_value) VALUES(?, ?)";
			database.execSQL(sql, new Object[] { name, value });
		}
	}
	
	/**
	 * Replaces every row of tableTo with the rows of tableFrom, reading only the listed fields and
	 * writing them to the same fields in the same order. Every value is written as a quoted text
	 * literal. SQLite column affinity turns digits such as '5' back into integers in INTEGER
	 * columns, and a null source value becomes an empty string.
	 */
	public final void copyTable(android.database.sqlite.SQLiteDatabase from, SQLiteDatabase to, String tableFrom, String tableTo, String fields)
	{
		to.execSQL("DELETE FROM " + tableTo);
		// The row inserts run inside one transaction on the target, which is committed at the end.
		to.beginTransaction();
		
		to.execSQL("DELETE FROM " + tableTo);
		
		// The split list is used only to count columns. For example, "fld_name, fld_value" gives
		// two names, so two values are read from each row.
		String[] headerFields = fields.replace(" ", "").split(",");
		
		// Both the SELECT and the INSERT use the same fields string, so result column i lines up
		// with the i-th name in the INSERT column list.
		Cursor results = from.rawQuery(DataHelpers.concatFour("SELECT ", fields, " FROM ", tableFrom), null);
		
		if (results.moveToFirst())
		{
			do
			{
				StringBuilder values;
				String value, sql;
				
				// The column-list prefix is rebuilt for each row, and the quoted values built
				// below are appended to it.
				sql = new StringBuilder().append("INSERT INTO ").append(tableTo).append("(").append(fields).append(") VALUES(").toString();
				
				String dataValue = "";
				// A separator is added before every value except the first. Two values a and b
				// produce 'a', 'b'.
				for (int i = 0, size = headerFields.length; i < size; i++)
				{
					if (i > 0)
						dataValue = DataHelpers.concatTwo(dataValue, ", ");
					
					values = DataHelpers.newBuilderFromString(dataValue);
					value = SqliteUtil.parseString(results.getString(i));
					// Single quotes are doubled inside the literal, so O'Neil is written as
					// 'O''Neil' and stays one value.
					values.append(DataHelpers.newBuilderFromString("'").append(value == null ? "" : value.replace("'", "''")).append("'").toString());
					dataValue = values.toString();
				}
				
				sql = new StringBuilder().append(sql).append(dataValue).append(")").toString();
				
				// Runs one INSERT per source row. A source table with no rows leaves the target
				// empty after the delete.
				to.execSQL(sql);
			}while(results.moveToNext());
		}
		
		results.close();
		
		// Commits the delete and all inserts together once every row has been written.
		to.setTransactionSuccessful();
		to.endTransaction();
	}
}
