/*
 * Stores user-defined field definitions (tbl_udf) and their per-object values (tbl_udf_info) in a
 * SQLCipher database and reads them back. Definitions are written by saveOrUpdateUdf, which picks
 * insert or update by looking up the key. They are read per object type by loadUdfs, which refills
 * a caller's list in place; getUDFs does this for the four lists of the UdfManager held by
 * AppSingleton. Values are written by saveOrUpdateUdfInfos according to each UdfInfo's in-database
 * flag, and getAllUdfInfos reloads them onto a patient, case, visit or charge (object types 1 to 4
 * in getAllUdfInfos and getUDFs). The four write statements are compiled lazily and reused.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class UdfDao extends BaseDao
{
    //
    // Prepared statements
    //

    public SQLiteStatement insertInfoStatement = null;
    public SQLiteStatement updateInfoStatement = null;
    public SQLiteStatement insertUdfStatement = null;
    public SQLiteStatement updateUdfStatement = null;

    /**
     * Compiles each statement only while its field is still null, so after the first call the same
     * compiled statements are reused by every write. Each user calls clearBindings before binding,
     * so no value from an earlier row is left in place.
     */
    public final void prepareStatements()
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        //
        // Prepare insert UdfInfo statement.
        //

        if (insertInfoStatement == null)
        {
            insertInfoStatement = db.compileStatement("INSERT INTO tbl_udf_info (key_udf, fld_value, fld_type, key_object) VALUES(?,?,?,?)");
        }

        //
        // Prepare update UdfInfo statement.
        //

        if (updateInfoStatement == null)
        {
            // Parameters 1 to 4 give the new values and 5 to 7 find the row by its current udf
            // key, type and object key, so one update can move a value to another object key.
            updateInfoStatement = db.compileStatement("UPDATE tbl_udf_info SET key_udf = ?, fld_value = ?, fld_type = ?, key_object = ? WHERE key_udf = ? and fld_type = ? and key_object = ?");
        }

        //
        // Prepare insert Udf statement.
        //

        if (insertUdfStatement == null)
        {
            // The 24 columns are in the same order that loadUdfs reads by position from SELECT *;
            // the key is parameter 1 here but parameter 24 in the update.
            insertUdfStatement = db.compileStatement("INSERT INTO tbl_udf (key_udf, fld_name, fld_label, fld_type, fld_object_type, fld_required, fld_value, fld_indicator, fld_trg_vis_evt_ctrl_reg_ex, fld_trg_vis_evt_val_reg_ex, fld_page_no, fld_start_dt, fld_start_tm, fld_end_dt, fld_end_tm, fld_order_no, fld_page_label, fld_show_in_date_location, fld_inherit, fld_modifiers_trigger_reg_ex, fld_modifiers_to_add, fld_teams, fld_value_visible_regex, fld_value_control_visible_regex) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)");
        }

        //
        // Prepare update Udf statement.
        //

        if (updateUdfStatement == null)
        {
            // Same columns as the insert without key_udf, so each field's parameter index is one
            // lower than in insertUdfStatement and the key moves to the WHERE clause as parameter
            // 24.
            updateUdfStatement = db.compileStatement("UPDATE tbl_udf SET fld_name = ?, fld_label = ?, fld_type = ?, fld_object_type = ?, fld_required = ?, fld_value = ?, fld_indicator = ?, fld_trg_vis_evt_ctrl_reg_ex = ?, fld_trg_vis_evt_val_reg_ex = ?, fld_page_no = ?, fld_start_dt = ?, fld_start_tm = ?, fld_end_dt = ?, fld_end_tm = ?, fld_order_no = ?, fld_page_label = ?, fld_show_in_date_location = ?, fld_inherit = ?, fld_modifiers_trigger_reg_ex = ?, fld_modifiers_to_add = ?, fld_teams = ?, fld_value_visible_regex = ?, fld_value_control_visible_regex = ?  WHERE key_udf = ?");
        }
    }

    /**
     * Removes every value row for every object; returns true whenever execSQL does not throw.
     */
    public boolean deleteAllUdfInfos()
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        db.execSQL("DELETE FROM tbl_udf_info");

        return true;
    }

    /**
     * Removes every definition; value rows in tbl_udf_info are not touched here.
     */
    public boolean deleteAllUdfs()
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        db.execSQL("DELETE FROM tbl_udf");

        return true;
    }

    /**
     * Updates the row with the udf's key if one exists, otherwise inserts one with that key, so
     * saving the same key twice leaves one row. getKey must not be null, since its toString is
     * called for the lookup. Flags are stored as 1 or 0, and loadUdfs reads back only 1 as true.
     */
    public boolean saveOrUpdateUdf(Udf udf)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        Cursor cur = db.rawQuery("SELECT * FROM tbl_udf WHERE key_udf = ?", new String[]{udf.getKey().toString()});

        // The cursor only tests whether the key exists, so both branches close it before running
        // their statement.
        if (cur.moveToFirst())
        {
            // Update

            cur.close();

            prepareStatements();

            updateUdfStatement.clearBindings();
            updateUdfStatement.bindString(1, SqliteUtil.bindString(udf.getName()));
            updateUdfStatement.bindString(2, SqliteUtil.bindString(udf.getLabel()));
            // Integer codes are bound as longs; loadUdfs reads them back with getInt.
            updateUdfStatement.bindLong(3, new Long(udf.getType()));
            updateUdfStatement.bindLong(4, new Long(udf.getObjectType()));
            updateUdfStatement.bindLong(5, udf.isRequired() ? 1 : 0);
            updateUdfStatement.bindString(6, SqliteUtil.bindString(udf.getSerializedValue()));
            updateUdfStatement.bindLong(7, udf.isIndicator() ? 1 : 0);
            updateUdfStatement.bindString(8, SqliteUtil.bindString(udf.getTriggerVisibleEventControlRegEx()));
            updateUdfStatement.bindString(9, SqliteUtil.bindString(udf.getTriggerVisibleEventValueRegEx()));
            updateUdfStatement.bindString(10, SqliteUtil.bindString(udf.getPageNo()));
            updateUdfStatement.bindString(11, SqliteUtil.bindString(udf.getStartDateField()));
            updateUdfStatement.bindString(12, SqliteUtil.bindString(udf.getStartTimeField()));
            updateUdfStatement.bindString(13, SqliteUtil.bindString(udf.getEndDateField()));
            updateUdfStatement.bindString(14, SqliteUtil.bindString(udf.getEndTimeField()));
            updateUdfStatement.bindString(15, SqliteUtil.bindString(udf.getOrderNo()));
            updateUdfStatement.bindString(16, SqliteUtil.bindString(udf.getPageLabel()));
            updateUdfStatement.bindLong(17, udf.isShowInDateLocation() ? 1 : 0);
            updateUdfStatement.bindLong(18, udf.isInherit() ? 1 : 0);
            updateUdfStatement.bindString(19, SqliteUtil.bindString(udf.getModifiersTriggerRegEx()));
            updateUdfStatement.bindString(20, SqliteUtil.bindString(udf.getModifiersToAdd()));
            updateUdfStatement.bindLong(21, udf.isTeams() ? 1 : 0);
            updateUdfStatement.bindString(22, SqliteUtil.bindString(udf.getValueVisibleRegEx()));
            updateUdfStatement.bindString(23, SqliteUtil.bindString(udf.getValueControlVisibleRegEx()));
            // The key is bound last because it fills the WHERE clause, not a SET column.
            updateUdfStatement.bindLong(24, udf.getKey());
            updateUdfStatement.execute();

            return true;
        }
        else
        {
            // Insert

            cur.close();

            prepareStatements();

            insertUdfStatement.clearBindings();
            insertUdfStatement.bindLong(1, udf.getKey());
            insertUdfStatement.bindString(2, SqliteUtil.bindString(udf.getName()));
            insertUdfStatement.bindString(3, SqliteUtil.bindString(udf.getLabel()));
            insertUdfStatement.bindLong(4, new Long(udf.getType()));
            insertUdfStatement.bindLong(5, new Long(udf.getObjectType()));
            insertUdfStatement.bindLong(6, udf.isRequired() ? 1 : 0);
            insertUdfStatement.bindString(7, SqliteUtil.bindString(udf.getSerializedValue()));
            insertUdfStatement.bindLong(8, udf.isIndicator() ? 1 : 0);
            insertUdfStatement.bindString(9, SqliteUtil.bindString(udf.getTriggerVisibleEventControlRegEx()));
            insertUdfStatement.bindString(10, SqliteUtil.bindString(udf.getTriggerVisibleEventValueRegEx()));
            insertUdfStatement.bindString(11, SqliteUtil.bindString(udf.getPageNo()));
            insertUdfStatement.bindString(12, SqliteUtil.bindString(udf.getStartDateField()));
            insertUdfStatement.bindString(13, SqliteUtil.bindString(udf.getStartTimeField()));
            insertUdfStatement.bindString(14, SqliteUtil.bindString(udf.getEndDateField()));
            insertUdfStatement.bindString(15, SqliteUtil.bindString(udf.getEndTimeField()));
            insertUdfStatement.bindString(16, SqliteUtil.bindString(udf.getOrderNo()));
            insertUdfStatement.bindString(17, SqliteUtil.bindString(udf.getPageLabel()));
            insertUdfStatement.bindLong(18, udf.isShowInDateLocation() ? 1 : 0);
            insertUdfStatement.bindLong(19, udf.isInherit() ? 1 : 0);
            insertUdfStatement.bindString(20, SqliteUtil.bindString(udf.getModifiersTriggerRegEx()));
            insertUdfStatement.bindString(21, SqliteUtil.bindString(udf.getModifiersToAdd()));
            insertUdfStatement.bindLong(22, udf.isTeams() ? 1 : 0);
            insertUdfStatement.bindString(23, SqliteUtil.bindString(udf.getValueVisibleRegEx()));
            insertUdfStatement.bindString(24, SqliteUtil.bindString(udf.getValueControlVisibleRegEx()));
            insertUdfStatement.execute();

            return true;
        }
    }

    /**
     * Writes each UdfInfo, updating those already stored and inserting the rest; a null list does
     * nothing and returns true. An update finds the row by the info's current udf key, type and
     * object key, moves it to object_key and then gives the info object_key as well. An insert
     * binds the info's own object key rather than object_key.
     */
    public boolean saveOrUpdateUdfInfos(BigVector udfInfos, Long object_key)
    {
        if (udfInfos == null)
        {
            return true;
        }

        for (int i = 0; i < udfInfos.size(); i++)
        {
            UdfInfo udfInfo = (UdfInfo) udfInfos.get(i);

            // Inserts happen only while the flag is false, and both branches set it to true, so
            // saving the same info again goes through the update branch.
            if (udfInfo.isInDatabase())
            {
                prepareStatements();

                updateInfoStatement.clearBindings();
                updateInfoStatement.bindLong(1, udfInfo.getUdfKey());
                updateInfoStatement.bindString(2, SqliteUtil.bindString(udfInfo.getSerializedValue()));
                updateInfoStatement.bindLong(3, new Long(udfInfo.getObjectType()));
                updateInfoStatement.bindLong(4, object_key);
                updateInfoStatement.bindLong(5, udfInfo.getUdfKey());
                updateInfoStatement.bindLong(6, udfInfo.getObjectType());
                // Bound before setObjectKey below overwrites it, so the WHERE clause still matches
                // the row's old object key.
                updateInfoStatement.bindLong(7, udfInfo.getObjectKey());
                updateInfoStatement.execute();

                udfInfo.setObjectKey(object_key);
                udfInfo.setInDatabase(true);
            }
            else
            {
                prepareStatements();

                insertInfoStatement.clearBindings();
                insertInfoStatement.bindLong(1, udfInfo.getUdfKey());
                insertInfoStatement.bindString(2, SqliteUtil.bindString(udfInfo.getSerializedValue()));
                insertInfoStatement.bindLong(3, new Long(udfInfo.getObjectType()));
                insertInfoStatement.bindLong(4, udfInfo.getObjectKey());
                insertInfoStatement.execute();

                udfInfo.setInDatabase(true);
            }
        }

        return true;
    }

    /**
     * Only changes the in-memory infos, giving each the object key and type; nothing is written to
     * the database. Returns true, also for a null list.
     */
    public boolean setUdfObjectKey(BigVector udfInfos, Long object_key, int object_type)
    {
        if (udfInfos == null)
        {
            return true;
        }

        for (int i = 0; i < udfInfos.size(); i++)
        {
            UdfInfo udfInfo = (UdfInfo)udfInfos.get(i);

            udfInfo.setObjectKey( object_key );
            udfInfo.setObjectType( object_type);
        }
        return true;
    }

    /**
     * Deletes all value rows of one object, matched by type and key together.
     */
    public boolean deleteUdfInfos(Long object_key, int object_type)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        db.execSQL("DELETE FROM tbl_udf_info WHERE fld_type = ? and key_object = ?", new Object[]{new Long(object_type), object_key});

        return true;
    }

    /**
     * Deletes the value rows of many objects of one type in one statement. Example: keys [7, 9]
     * and type 3 build "... fld_type = ? and key_object IN(?,?)" with params [3, 7, 9]; the type
     * is params[0] and key i goes to params[i + 1].
     */
    public boolean deleteUdfInfos(BigVector key_objects, int object_type)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        Object[] params = new Object[key_objects.size() + 1];

        params[0] = new Long(object_type);

        String sqlStatement = "DELETE FROM tbl_udf_info WHERE fld_type = ? and key_object IN(";

        // One placeholder per object key, comma separated.
        for (int i = 0; i < key_objects.size(); i++)
        {
            sqlStatement = sqlStatement + "?";
            if (i + 1 < key_objects.size())
                sqlStatement = sqlStatement + ",";

            params[i + 1] = key_objects.get(i);
        }

        db.execSQL(sqlStatement + ")", params);

        return true;
    }

    /**
     * Replaces the UdfInfo list of a patient, case, visit or charge with the rows stored for it.
     * object_type picks the cast and the id getter (1 patient, 2 case, 3 visit, 4 charge), so it
     * must match classObject's class or the cast throws. The list is emptied before the query, so
     * an object with no stored rows ends with an empty list.
     */
    public boolean getAllUdfInfos(Object classObject, int object_type)
    {
        Long key_object = new Long(-1);
        SQLiteDatabase db = dao.getDatabaseConnection();
        MDTVector r = null;
        switch (object_type)
        {
            case 1:

                Patient pr = (Patient) classObject;
                key_object = pr.getPatientId();
                r = pr.getUdfs();
                break;
            case 2:

                Case cr = (Case) classObject;
                key_object = cr.getCaseId();
                r = cr.getUdfs();
                break;
            case 3:

                Visit vr = (Visit)classObject;
                key_object = vr.getVisitId();
                r = vr.getUdfs();
                break;
            case 4:
                Charge chr = (Charge)classObject;
                key_object = chr.getChargeId();
                r = chr.getUdfs();
                break;
        }

        // Clear existing UdfInfos

        r.removeAll();

        // Load from database

        Cursor cur = db.rawQuery("SELECT * FROM tbl_udf_info WHERE fld_type = ? and key_object = ?", new String[]{(new Long(object_type)).toString(), key_object.toString()});

        // An exception while reading ends the loop and keeps the infos added so far; the cursor is
        // still closed and the method still returns true.
        try
        {
            while (cur.moveToNext())
            {
                UdfInfo udfInfo = new UdfInfo();
                // Columns 0 to 3 are read as udf key, value, type and object key, the order of the
                // insert statement's column list.
                udfInfo.setUdfKey(cur.getLong(0));
                udfInfo.setSerializedValue(SqliteUtil.parseString(cur.getString(1)));
                udfInfo.setObjectType(cur.getInt(2));
                udfInfo.setObjectKey(cur.getLong(3));
                // Marked as stored so a later saveOrUpdateUdfInfos updates these rows instead of
                // inserting them again.
                udfInfo.setInDatabase(true);

                r.add(udfInfo);

            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            cur.close();
        }

        return true;
    }

    //
    // Load the UDF definitions for each object type.
    //

    public void getUDFs()
    {
        // Refills the manager's four lists in place, one per object type, in the order patient,
        // case, visit, charge.
        UdfManager udfManager = AppSingleton.getInstance().getUdfManager();

        loadUdfs( udfManager.getPatientUdfs(), 1 );
        loadUdfs( udfManager.getCaseUdfs(), 2 );
        loadUdfs( udfManager.getVisitUdfs(), 3 );
        loadUdfs( udfManager.getChargeUdfs(), 4 );
    }

    /**
     * Empties udfs and refills it with each definition of object_type, returning the same list, so
     * anyone holding that list sees the new contents. A flag is true only when its column holds
     * exactly 1.
     */
    public final BigVector loadUdfs(BigVector udfs, int object_type)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        udfs.removeAll();

        // Cache a list of UDFs that exist for this object type.

        Cursor cur = db.rawQuery("SELECT * FROM tbl_udf WHERE fld_object_type = ?", new String[]{(new Long(object_type).toString())});

        // A failure outside the per-row parse stops reading and keeps the Udfs added so far; the
        // cursor is closed either way.
        try
        {

            while (cur.moveToNext())
            {
                Udf udf = new Udf();

                udf.setKey(new Long((cur.getLong(0))));
                udf.setName(SqliteUtil.parseString(cur.getString(1)));
                udf.setLabel(SqliteUtil.parseString(cur.getString(2)));
                udf.setType(cur.getInt(3));
                udf.setObjectType(cur.getInt(4));
                udf.setRequired(cur.getLong(5) == 1 ? true : false);
                udf.setSerializedValue(SqliteUtil.parseString(cur.getString(6)));
                udf.setIndicator(cur.getLong(7) == 1 ? true : false);
                udf.setTriggerVisibleEventControlRegEx(SqliteUtil.parseString(cur.getString(8)));
                udf.setTriggerVisibleEventValueRegEx(SqliteUtil.parseString(cur.getString(9)));
                udf.setPageNo(SqliteUtil.parseString(cur.getString(10)));
                udf.setStartDateField(SqliteUtil.parseString(cur.getString(11)));
                udf.setStartTimeField(SqliteUtil.parseString(cur.getString(12)));
                udf.setEndDateField(SqliteUtil.parseString(cur.getString(13)));
                udf.setEndTimeField(SqliteUtil.parseString(cur.getString(14)));
                udf.setOrderNo(SqliteUtil.parseString(cur.getString(15)));
                udf.setPageLabel(SqliteUtil.parseString(cur.getString(16)));
                udf.setShowInDateLocation(cur.getLong(17) == 1 ? true : false);
                udf.setInherit(cur.getLong(18) == 1 ? true : false);
                udf.setModifiersTriggerRegEx(SqliteUtil.parseString(cur.getString(19)));
                udf.setModifiersToAdd(SqliteUtil.parseString(cur.getString(20)));
                udf.setTeams(cur.getLong(21) == 1 ? true : false);
                udf.setValueVisibleRegEx(SqliteUtil.parseString(cur.getString(22)));
                udf.setValueControlVisibleRegEx(SqliteUtil.parseString(cur.getString(23)));

                // The Udf is added before its values are parsed. If parsing throws, it stays in
                // the list without parsed values and the loop goes on with the next row.
                udfs.add(udf);

                try
                {
                    // If the first parse succeeds and the second throws, the Udf keeps its parsed
                    // values but gets no visible-regex list.
                    udf.setValues(UdfUtil.parseUdfValues(udf.getSerializedValue(), AppConstants.UDF_VALUE_PARSE_NODE_TYPE));

                    udf.setValueListVisibleRegEx(UdfUtil.parseUdfValues(udf.getValueVisibleRegEx(), AppConstants.UDF_VALUE_VISIBLE_REGEX_PARSE_NODE_TYPE));
                }
                catch (Exception ex)
                {
                }
            }
        }
        catch (Exception ex)
        {
        }
        finally
        {
            cur.close();
        }

        return udfs;
    }
}
