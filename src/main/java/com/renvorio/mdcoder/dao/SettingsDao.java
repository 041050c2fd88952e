/*
 * Reads and writes name/value pairs in tbl_settings through the connection supplied by the
 * inherited dao. The insert and update statements are compiled lazily by prepareStatements and
 * kept in public fields for reuse. saveOrUpdateSetting first checks whether the name exists and
 * then updates or inserts. loadSetting returns an empty string rather than null when the row or
 * value is missing.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SettingsDao extends BaseDao
{
    public SQLiteStatement insertStatement = null, updateStatement = null;

    /**
     * Each statement is compiled only while its field is null, so later calls reuse the statement
     * compiled against the connection returned the first time.
     */
    public final void prepareStatements()
    {
        SQLiteDatabase db = dao.getDatabaseConnection();

        if (insertStatement == null)
        {
            insertStatement = db.compileStatement("INSERT INTO tbl_settings(fld_name, fld_value) VALUES(?, ?)");
        }
        if (updateStatement == null)
        {
            updateStatement = db.compileStatement("UPDATE tbl_settings SET fld_value = ? WHERE fld_name = ?");
        }
    }

    public String loadSetting (String name)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();
        String selectSql = "SELECT * FROM tbl_settings WHERE fld_name = ?";

        Cursor cursor = db.rawQuery(selectSql, new String[] { name });
        String returnString = null;

        if (cursor.moveToFirst())
        {
            // Column index 1 of the SELECT * row is read as the value. Only the first matching row
            // is used.
            returnString = SqliteUtil.parseString(cursor.getString(1));
        }

        cursor.close();

        if (returnString == null)
        {
            return "";
        }
        else
        {
            return returnString;
        }
    }

    public boolean saveOrUpdateSetting (String name, String value)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();
        String selectSql = "SELECT * FROM tbl_settings WHERE fld_name = ?";

        Cursor cursor = db.rawQuery(selectSql, new String[] { name });

        boolean response = false;
        // An existing row takes the update path. The cursor is closed before either statement
        // runs.
        if (cursor.moveToFirst())
        {
            cursor.close();
            prepareStatements();
            updateStatement.clearBindings();

            // The update binds the value first and the name second, matching "SET fld_value = ?
            // WHERE fld_name = ?".
            updateStatement.bindString(1, SqliteUtil.bindString(value));
            updateStatement.bindString(2, name);

            updateStatement.execute();

            response = true;
        }
        else
        {
            // close the cursor
            cursor.close();

            // prepare to insert
            prepareStatements();
            insertStatement.clearBindings();

            // The insert binds in the opposite order to the update: name, then value.
            insertStatement.bindString(1, name);
            insertStatement.bindString(2, SqliteUtil.bindString(value));

            insertStatement.execute();
            response = true;
        }

        // Both branches set true.
        return response;
    }
}
