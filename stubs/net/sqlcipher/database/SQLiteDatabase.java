// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its natives can't load here): only the members
// this app calls. It hands on to android.database.sqlite and stores WITHOUT encrypting; the password is ignored.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

/**
 * Declares no methods here, whereas SQLCipher's CursorFactory declares newCursor; any factory
 * passed in is ignored.
 */
public class SQLiteDatabase {
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    public interface CursorFactory {
    }

    public final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Empty here, whereas SQLCipher's loadLibs loads its native libraries, which this stub never
     * needs.
     */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return openDatabase(path, password, factory, flags, null);
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY, hook);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public void close() {
        db.close();
    }
}
