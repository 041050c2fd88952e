// Stand-in for SQLCipher's SQLiteDatabaseHook: called around keying; here both run right after opening.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
