/*
 * Stores primary key pools as rows of tbl_pk_pool in an SQLCipher database, each with an object
 * type, a begin, a last-allocated value and an end. Inserts and updates run through two compiled
 * statements that prepareStatements creates once and reuses. getPkPools refills a caller's vector
 * from every row, and saveOrUpdatePkPools sends each pool to insert or update depending on its
 * key.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.zentedor.mdcoder.util.BigVector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class PkPoolDao extends BaseDao {
	/**
	 * Compiled lazily by prepareStatements and reused; bindings are cleared before each use so no
	 * value carries over from the previous pool.
	 */
	public SQLiteStatement insertStatement = null;
	public SQLiteStatement updateStatement = null;

	/**
	 * Compiles a statement only while its field is null, so repeated calls from insertPkPool and
	 * savePkPool reuse the first compilation.
	 */
	public final void prepareStatements() {
		SQLiteDatabase db = dao.getDatabaseConnection();

		if (insertStatement == null) {
			insertStatement = db.compileStatement("INSERT INTO tbl_pk_pool(" + "fld_object_type, " + "fld_begin, " + "fld_last_alloc, " + "fld_end) VALUES(?,?,?,?)");
		}

		if (updateStatement == null) {
			updateStatement = db.compileStatement("UPDATE tbl_pk_pool SET " + "fld_object_type = ?, " + "fld_begin = ?, " + "fld_last_alloc = ?, " + "fld_end = ? " + "WHERE key_id = ?");
		}
	}

	public boolean deletePkPool(PrimaryKeyPool pool) {
		SQLiteDatabase db = dao.getDatabaseConnection();
		Object[] bindArgs = new Object[] { pool.getKey() };
		db.execSQL("DELETE FROM tbl_pk_pool WHERE key_id = ?", bindArgs);

		return false;
	}

	public boolean deletePkPools() {
		SQLiteDatabase db = dao.getDatabaseConnection();
		db.execSQL("DELETE FROM tbl_pk_pool");

		return false;
	}

	public void getPkPools(BigVector vector) {
		SQLiteDatabase db = dao.getDatabaseConnection();

		// The vector is emptied first, so it holds only rows read by this call; column indexes 0
		// to 4 follow the order of the SELECT list.
		vector.removeAll();

		Cursor cursor = db.rawQuery("SELECT key_id, fld_object_type, fld_begin, " + "fld_last_alloc, fld_end " + "FROM tbl_pk_pool", null);

		try {
			while (cursor.moveToNext()) {
				PrimaryKeyPool pool = new PrimaryKeyPool();
				pool.setKey(cursor.getLong(0));
				pool.setObjectType(cursor.getLong(1));
				pool.setBegin(cursor.getLong(2));
				pool.setLastAlloc(cursor.getLong(3));
				pool.setEnd(cursor.getLong(4));

				vector.add(pool);
			}
		} catch (Exception ex) {
		} finally {
			// Closed in finally so the cursor is released even when reading a row throws.
			cursor.close();
		}
	}

	public boolean insertPkPool(PrimaryKeyPool pool) {
		SQLiteDatabase db = dao.getDatabaseConnection();
		prepareStatements();

		insertStatement.clearBindings();
		insertStatement.bindLong(1, pool.getObjectType());
		insertStatement.bindLong(2, pool.getBegin());
		// A null last-allocated value is stored as 0.
		insertStatement.bindLong(3, pool.getLastAlloc() != null ? pool.getLastAlloc() : 0);
		insertStatement.bindLong(4, pool.getEnd());
		insertStatement.execute();

		// last_insert_rowid() gives the row id of the insert just executed on this connection; it
		// becomes the pool's key, so a later saveOrUpdatePkPools updates this row instead of
		// inserting it again.
		Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
		if (cursor.moveToFirst())
			pool.setKey(cursor.getLong(0));

		cursor.close();

		return true;
	}

	public boolean saveOrUpdatePkPools(BigVector vector) {
		for (int i = 0; i < vector.size(); ++i) {
			PrimaryKeyPool pool = (PrimaryKeyPool) vector.get(i);
			// A null, zero or negative key marks a pool not yet stored: key 0 goes to
			// insertPkPool, key 7 to savePkPool.
			if (pool.getKey() == null || pool.getKey() <= 0) {
				insertPkPool(pool);
			} else {
				savePkPool(pool);
			}
		}

		return false;
	}

	public boolean savePkPool(PrimaryKeyPool pool) {
		prepareStatements();

		updateStatement.clearBindings();
		updateStatement.bindLong(1, pool.getObjectType());
		updateStatement.bindLong(2, pool.getBegin());
		updateStatement.bindLong(3, pool.getLastAlloc() != null ? pool.getLastAlloc() : 0);
		updateStatement.bindLong(4, pool.getEnd());
		// The key is bound last, to the WHERE clause; a key with no matching row updates nothing.
		updateStatement.bindLong(5, pool.getKey());
		updateStatement.execute();

		return true;
	}
}
