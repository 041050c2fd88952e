// Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement (no encryption).
package net.sqlcipher.database;

public class SQLiteStatement {
    final android.database.sqlite.SQLiteStatement stmt;

    SQLiteStatement(android.database.sqlite.SQLiteStatement stmt) {
        this.stmt = stmt;
    }

    public void execute() {
        stmt.execute();
    }

    public long simpleQueryForLong() {
        return stmt.simpleQueryForLong();
    }

    public void bindLong(int index, long value) {
        stmt.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        stmt.bindString(index, value);
    }

    public void clearBindings() {
        stmt.clearBindings();
    }
}
