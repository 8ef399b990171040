package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

import app.log.ErrorLogger;

/**
 * SQLiteOpenHelper base of the app's database. Every call that takes a database uses the given
 * handle, or the helper's writable database when it is null, so a caller's transaction covers it.
 */
public abstract class LibraryDatabase extends SQLiteOpenHelper {

    public LibraryDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Opens the file (creating or upgrading it on first use). Throws SQLiteException when the
     * database cannot be opened.
     */
    public void checkOpen() {
        if (!getWritableDatabase().isOpen()) {
            throw new SQLiteException("database is not open");
        }
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase openWritableDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    /**
     * Runs one statement. Returns false, after logging, when SQLite rejects it.
     */
    public boolean execute(SQLiteDatabase db, String sql) {
        try {
            (db == null ? getWritableDatabase() : db).execSQL(sql);
            return true;
        } catch (android.database.SQLException e) {
            ErrorLogger.log(e);
            return false;
        }
    }

    public boolean executeSql(SQLiteDatabase db, String sql) {
        return execute(db, sql);
    }

    public boolean execSQL(SQLiteDatabase db, String sql) {
        return execute(db, sql);
    }

    /**
     * @return one map per row, column name to text value (null for SQL NULL)
     */
    public ArrayList<HashMap<String, String>> selectList(SQLiteDatabase db, String sql, String... args) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        Cursor cursor = (db == null ? getWritableDatabase() : db).rawQuery(sql, args.length == 0 ? null : args);
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    public ArrayList query(SQLiteDatabase db, String sql) {
        return selectList(db, sql);
    }
}
