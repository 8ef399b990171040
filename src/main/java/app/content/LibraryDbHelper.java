/*
 * Opens the app's SQLite database under a fixed file name and version number and creates every
 * table and seed row when the schema is built. On upgrade it patches older schemas in place.
 * onUpgrade first reruns onCreate; when the versions differ it then reads each table's CREATE text
 * from sqlite_master, issues ALTER TABLE for columns whose names are not found, and appends a
 * trailing slash to library site URLs. Failures of individual statements in onCreate and of the
 * ALTER and UPDATE statements are logged or printed rather than thrown, and close is overridden to
 * do nothing.
 */
package app.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.LibraryDatabase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

public class LibraryDbHelper extends LibraryDatabase {

    /**
     * The file name and the numeric version are passed to LibraryDatabase; onUpgrade receives the
     * old and new version values and compares them.
     */
    public LibraryDbHelper(Context context) {
        super(context,
                "abooka7.db",
                null,
                20210408
        );
    }

    /**
     * The empty body makes close on this helper a no-op. SQLiteDatabase handles are closed
     * directly by the code that uses them, as BookListTable does.
     */
    @Override
    public synchronized void close() {
        // does nothing
    }

    /**
     * Prints any exception instead of throwing it, so a failed ALTER lets onUpgrade go on to its
     * next column check.
     */
    public void executeQuietly(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the cursor in finally even when getCount throws, so the cursor passed in cannot be
     * used after this call.
     */
    private static boolean hasRows(Cursor cursor) {
        try {
            return cursor.getCount() != 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the statement groups in a fixed order: the tables first, then the default rows for
     * storage and unique keys, then booklist and templist. A single try covers every group, so the
     * first failing statement is logged, every later statement is skipped, and no exception
     * reaches the caller.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String statements[];
        int i;

        try {
            statements = ContentMasterDao.ContentMasterSchema.createStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            statements = LibraryMaster.LibraryMasterSchema.getCreateStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            // The unique-key master has a single CREATE statement, which is wrapped in a
            // one-element array so it runs through the same loop form as the other groups.
            statements = new String[1];
            statements[0] = UniqueKeyMaster.UniqueKeyMasterSchema.getCreateStatement();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            statements = StorageMaster.StorageMasterSchema.getCreateStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            // Seed rows are inserted only after all four master tables exist, since the inserts
            // need them.
            statements = StorageMaster.StorageMasterSchema.getDefaultInsertStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            statements = UniqueKeyMaster.UniqueKeyMasterSchema.getDefaultInsertStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }

            statements = BookListTable.BookListSchema.createTableStatements();

            for (i = 0; i < statements.length; i++) {
                db.execSQL(statements[i]);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Cursor cursor;
        boolean hasColumn;

        // A missing or closed handle is replaced with getWritableDatabase before any statement
        // runs.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }

        // Running onCreate on the existing database lets it create any table the older schema
        // lacks. Statements it cannot run are logged inside onCreate and do not stop the column
        // checks below.
        onCreate(database);

        // Each check searches the table's stored CREATE text with LIKE '%NAME%', so a column
        // counts as present when its name appears anywhere in that text.
        if (newVersion != oldVersion) {
            String statement, columnName;

            //컬럼존재 여부 판단
            columnName = "FILETYPE";
            //booklist
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("booklist") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            // ADD COLUMN with no declared type adds an untyped column, and existing rows read NULL
            // in it.
            if (!hasColumn) {
                statement = "ALTER TABLE booklist ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //templist
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("templist") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE templist ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "CM_ORDER_DETAIL_SEQ";
            // CM_ORDER_DETAIL_SEQ, CM_EAN_CODE and CM_LANGUAGE are read by
            // ContentRecord.populateFromMap. On an older schema they are absent until these ALTERs
            // run.
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("CONTENT_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE CONTENT_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "CM_EAN_CODE";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("CONTENT_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE CONTENT_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "CM_LANGUAGE";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("CONTENT_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE CONTENT_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "LM_AUTH_KEY";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("DBT_LIBRARY_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (hasColumn) {
                statement = "ALTER TABLE CONTENT_MASTER DELETE COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "LM_GBI_YN";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("DBT_LIBRARY_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            // Each of the three DBT_LIBRARY_MASTER columns from here on is added only when its
            // name is absent from that table's stored SQL.
            if (!hasColumn) {
                statement = "ALTER TABLE DBT_LIBRARY_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "LM_LOGIN_UI";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("DBT_LIBRARY_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE DBT_LIBRARY_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            //컬럼존재 여부 판단
            columnName = "LM_LOGIN_UI_LABEL";
            hasColumn = hasRows(database.rawQuery(
                    "SELECT sql FROM sqlite_master WHERE name=" + SqlFormat.quote("DBT_LIBRARY_MASTER") +
                            " AND sql LIKE '%" + columnName + "%'",
                    null
            ));

            if (!hasColumn) {
                statement = "ALTER TABLE DBT_LIBRARY_MASTER ADD COLUMN " + columnName;
                executeQuietly(database, statement);
            }

            // Make sure every library site URL ends with a slash
            String SQL_PERSON = "select * from DBT_LIBRARY_MASTER WHERE LM_SITE_URL NOT like '%$/' ESCAPE '$'";
            String LIB_SITE_URL = "";
            // Selects rows whose LM_SITE_URL does not end in "/", using "$" as the LIKE escape
            // character. Rows with a NULL URL are not selected, because NOT LIKE applied to NULL
            // is not true.
            cursor = database.rawQuery(SQL_PERSON, null);
            if (cursor.getCount() != 0) {
                while (cursor.moveToNext()) {
                    LIB_SITE_URL = cursor.getString(cursor.getColumnIndex("LM_SITE_URL"));
                    // Takes the last character, or "" when the URL is empty, so an empty value
                    // becomes "/". For example, "abc" ends in "c", so "abc/" is written back.
                    String LAST_STR = LIB_SITE_URL.isEmpty() ? "" : LIB_SITE_URL.substring(LIB_SITE_URL.length() - 1, LIB_SITE_URL.length());
                    // A row that already ends in "/" ends the whole loop, not just the current
                    // row.
                    if(LAST_STR.equals("/")) break;
                    else{
                        LIB_SITE_URL = LIB_SITE_URL + "/";
                        statement = "UPDATE DBT_LIBRARY_MASTER SET LM_SITE_URL = ? WHERE LM_ID = ?";
                        try {
                            // Bound parameters carry the new URL and the row's LM_ID. A failed
                            // update is printed and the loop moves on to the next row.
                            database.execSQL(statement, new Object[]{
                                    LIB_SITE_URL, cursor.getString(cursor.getColumnIndex("LM_ID"))});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            cursor.close();
        }
    }

}
