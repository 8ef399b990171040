/*
 * Builds and runs raw SQL for two tables that have the same columns, booklist and templist. It
 * supplies their CREATE statements, inserts a row into either table, and deletes rows from either
 * table by filter. The insert methods use a database the caller has already opened and leave its
 * lifecycle to the caller. Each delete method gets its own database from the helper, runs a single
 * DELETE inside a transaction, and then closes that database. Every argument value is spliced into
 * the SQL text through SqlFormat.quote or quoteDate, and every failure in the insert and delete
 * methods is logged through ErrorLogger and rethrown.
 */
package app.content;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Date;

import app.database.BaseDao;
import app.database.LibraryDatabase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

public abstract class BookListTable extends BaseDao{

    /* Inner class that defines the table contents */
    public static abstract class BookListSchema implements BaseColumns {
        /**
         * Returns a new array of two CREATE TABLE statements on each call. Both tables have the
         * same seven NOT NULL columns, so a column change must be made in both strings and in the
         * matching INSERT methods. Neither statement uses IF NOT EXISTS, so SQLite rejects either
         * one when run against a database that already has that table.
         */
        public static String[] createTableStatements(){
            String statements[] = new String[]{
                    "CREATE TABLE booklist ("
                    + " \"MEM_ID\" TEXT NOT NULL"
                    + ",\"LIB_SEQ\" TEXT NOT NULL"
                    + ",\"DBKEY\" TEXT NOT NULL"
                    + ",\"EANCODE\" TEXT NOT NULL"
                    + ",\"PERCENTAGE\" TEXT NOT NULL"
                    + ",\"FILETYPE\" TEXT NOT NULL"
                    + ",\"REGDATE\" DATETIME NOT NULL"
                    + ")",

                    "CREATE TABLE templist ("
                    + " \"MEM_ID\" TEXT NOT NULL"
                    + ",\"LIB_SEQ\" TEXT NOT NULL"
                    + ",\"DBKEY\" TEXT NOT NULL"
                    + ",\"EANCODE\" TEXT NOT NULL"
                    + ",\"PERCENTAGE\" TEXT NOT NULL"
                    + ",\"FILETYPE\" TEXT NOT NULL"
                    + ",\"REGDATE\" DATETIME NOT NULL"
                    + ")"
            };

            return statements;
        }
    }


    /**
     * Inserts one booklist row through the caller's open database and returns 1 when
     * helper.execute reports true, otherwise 0. No transaction is started here and the database is
     * not closed. A null regdate is replaced by the current time; any other value is quoted
     * exactly as given.
     */
    public static long insertBookListEntry(
            LibraryDatabase helper,
            SQLiteDatabase database,
            String memId,
            String libSeq,
            String dbKey,
            String eancode,
            String percentage,
            String regdate,
            String fileType
    )
            throws Exception {
        boolean result = false;
        String statement = "";
        // Read only when regdate is null, so it is the time of this call and not of the row's
        // creation elsewhere.
        Date today = new Date();

        try {
            statement = ("INSERT INTO booklist(");
            statement += " MEM_ID";
            statement += ",LIB_SEQ";
            statement += ",DBKEY";
            statement += ",EANCODE";
            statement += ",PERCENTAGE";
            // REGDATE comes before FILETYPE in this column list, which differs from the CREATE
            // order. The VALUES part follows this list, so the two lists must stay aligned.
            statement += ",REGDATE";
            statement += ",FILETYPE";
            statement += (") VALUES(");
            statement += (" " + SqlFormat.quote(memId));
            statement += ("," + SqlFormat.quote(libSeq));
            statement += ("," + SqlFormat.quote(dbKey));
            statement += ("," + SqlFormat.quote(eancode));
            statement += ("," + SqlFormat.quote(percentage));
            // For example, a null regdate stores quoteDate(now), while "20200101" is stored as
            // that quoted text with no format check.
            if(regdate == null){
                statement += ("," + SqlFormat.quoteDate(today));
            }else{
                statement += ("," + SqlFormat.quote(regdate));
            }
            statement += ("," + SqlFormat.quote(fileType));
            statement += (")");

            result = helper.execute(database, statement);

            if(result){
                return 1;
            }else{
                return 0;
            }
        }catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Works like insertBookListEntry but targets templist. It has no regdate parameter, always
     * stamps REGDATE with the current time, and returns helper.execute's boolean directly.
     */
    public static boolean insertTempListEntry(
            LibraryDatabase helper,
            SQLiteDatabase database,
            String memId,
            String libSeq,
            String dbKey,
            String eancode,
            String percentage,
            String fileType
    )
            throws Exception {
        boolean result = false;
        String statement = "";
        Date today = new Date();

        try {
            statement = ("INSERT INTO templist(");
            statement += " MEM_ID";
            statement += ",LIB_SEQ";
            statement += ",DBKEY";
            statement += ",EANCODE";
            statement += ",PERCENTAGE";
            statement += ",REGDATE";
            statement += ",FILETYPE";
            statement += (") VALUES(");
            statement += (" " + SqlFormat.quote(memId));
            statement += ("," + SqlFormat.quote(libSeq));
            statement += ("," + SqlFormat.quote(dbKey));
            statement += ("," + SqlFormat.quote(eancode));
            statement += ("," + SqlFormat.quote(percentage));
            statement += ("," + SqlFormat.quoteDate(today));
            statement += ("," + SqlFormat.quote(fileType));
            statement += (")");

            result = helper.execute(database, statement);

            return result;
        }catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * A listIndex of 0 selects templist; any other value, negatives included, selects booklist.
     * All rows matching the memId filter are deleted and the method returns 1. On failure it
     * throws instead of returning 0.
     */
    public static int deleteAllListEntries (
            LibraryDatabase helper,
            int listIndex,
            String memId
    )
            throws Exception {
        SQLiteDatabase database = null;
        String query;

        try {
            database = helper.getDatabase();
            // The DELETE runs after the transaction begins, so an exception reaches endTransaction
            // without setTransactionSuccessful and the delete is rolled back.
            database.beginTransaction();

            if(listIndex == 0) {
                query = ("DELETE FROM templist");
                query += (" WHERE");
                query += (" lib_seq ="+ SqlFormat.quote(memId));
            }else{
                query = ("DELETE FROM booklist");
                query += (" WHERE");
                query += (" lib_seq ="+ SqlFormat.quote(memId));
            }

            helper.execute(database, query);

            // This only marks the transaction for commit; the commit itself happens in
            // endTransaction in the finally block.
            database.setTransactionSuccessful();

            return 1;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        } finally {
            // The transaction must end before the handle is closed. The handle obtained above is
            // closed on every path, so nothing opened here stays open for the caller.
            if(database != null){
                database.endTransaction();
            }
            if(database != null && database.isOpen()){
                database.close();
            }
        }
    }

    /**
     * A listIndex of 0 filters templist by memId, libSeq and dbKey. Any other value filters
     * booklist by memId and libSeq only, and dbKey is ignored.
     */
    public static int deleteListEntries(
            LibraryDatabase helper,
            int listIndex,
            String memId,
            String libSeq,
            String dbKey
    )
            throws Exception {
        SQLiteDatabase database = null;
        String query;

        try {
            database = helper.getDatabase();
            database.beginTransaction();

            if(listIndex == 0) {
                query = ("DELETE FROM templist");
                query += (" WHERE");
                query += (" lib_seq ="+ SqlFormat.quote(memId));
                query += ("and mem_id ="+ SqlFormat.quote(libSeq));
                query += ("and dbkey ="+ SqlFormat.quote(dbKey));
            }else{
                query = ("DELETE FROM booklist");
                query += (" WHERE");
                query += (" lib_seq ="+ SqlFormat.quote(memId));
                query += ("and mem_id ="+ SqlFormat.quote(libSeq));
            }

            helper.execute(database, query);

            database.setTransactionSuccessful();

            return 1;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        } finally {
            if(database != null){
                database.endTransaction();
            }
            if(database != null && database.isOpen()){
                database.close();
            }
        }
    }

    /**
     * Equivalent to the templist branch of deleteListEntries without the dbKey filter, so it
     * removes every templist row that matches memId and libSeq.
     */
    public static int deleteTempEntries (
            LibraryDatabase helper,
            String memId,
            String libSeq
    )
            throws Exception {
        SQLiteDatabase database = null;
        String query;

        try {
            database = helper.getDatabase();
            database.beginTransaction();

            query = ("DELETE FROM templist");
            query += (" WHERE");
            query += (" lib_seq ="+ SqlFormat.quote(memId));
            query += ("and mem_id ="+ SqlFormat.quote(libSeq));

            helper.execute(database, query);

            database.setTransactionSuccessful();

            return 1;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        } finally {
            if(database != null){
                database.endTransaction();
            }
            if(database != null && database.isOpen()){
                database.close();
            }
        }
    }
}
