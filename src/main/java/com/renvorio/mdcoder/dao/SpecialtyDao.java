/*
 * Manages the rows of tbl_specialties: deleting all of them, loading all of them into a caller's
 * list, and inserting a list. The insert statement is compiled on the first save and cached in a
 * public field. Nothing here updates an existing row. Inserts only add rows, so replacing the
 * stored set takes deleteSpecialties followed by saveSpecialties.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.Specialty;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class SpecialtyDao extends BaseDao
{
    public SQLiteStatement insertStatement = null;

    public boolean deleteSpecialties()
    {
        // run the delete
        SQLiteDatabase db = dao.getDatabaseConnection();
        // Removes every row. The method returns true unconditionally.
        db.execSQL("DELETE FROM tbl_specialties");

        return true;
    }

    /**
     * Fills the caller's list in place, clearing it first. If reading stops on an exception, the
     * specialties added so far stay in the list.
     */
    public void loadSpecialtyObjects (List<Specialty> specialties)
    {
        SQLiteDatabase db = dao.getDatabaseConnection();
        specialties.clear();

        // create and execute the query
        String query = "SELECT key_id, fld_type, fld_hash, key_location FROM tbl_specialties";
        Cursor c = db.rawQuery(query, null);

        try
        {
            while (c.moveToNext())
            {
                Specialty newSpecialty = new Specialty();

                newSpecialty.setKey(c.getLong(0));
                newSpecialty.setType(SqliteUtil.parseString(c.getString(1)));
                newSpecialty.setHash(SqliteUtil.parseString(c.getString(2)));
                // Column indexes follow the SELECT list: 0 key_id, 1 fld_type, 2 fld_hash, 3
                // key_location.
                newSpecialty.setLocationKey(c.getLong(3));

                specialties.add(newSpecialty);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            c.close();
        }
    }

    /**
     * An empty list returns true without touching the database. Otherwise each specialty is
     * inserted as its own row through the cached statement.
     */
    public boolean saveSpecialties (List<Specialty> specialties)
    {
        for (Specialty s : specialties)
        {
            SQLiteDatabase db = dao.getDatabaseConnection();

            // make sure we have statements
            if (insertStatement == null)
            {
                insertStatement = db.compileStatement("INSERT INTO tbl_specialties (key_id, fld_type, fld_hash, key_location) VALUES(?,?,?,?)");
            }

            // Clearing the bindings stops values from the previous specialty carrying over into
            // this insert.
            insertStatement.clearBindings();

            // build this thing
            insertStatement.bindLong(1, s.getKey());
            insertStatement.bindString(2, SqliteUtil.bindString(s.getType()));
            insertStatement.bindString(3, SqliteUtil.bindString(s.getHash()));
            insertStatement.bindLong(4, s.getLocationKey());

            // save
            insertStatement.execute();
        }

        // True is returned whenever the loop completes.
        return true;
    }
}
