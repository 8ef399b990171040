/*
 * Builds SQL text for the CONTENT_MASTER table and runs it through LibraryDatabase. The table
 * holds one row per content item, with the storage that now holds it and its reading, order and
 * license fields. insertContent, insertContentPartial, deleteContent and moveStorage each open a
 * writable database and begin a transaction. Each changes a row and adjusts the per-storage
 * content count in StorageMaster, and commits only if every step reports a nonzero result. The
 * single-column updates pass null as the database argument and turn execute's boolean into 1 or 0.
 * Every method logs an exception through ErrorLogger before rethrowing it.
 */
package app.content;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Date;

import app.database.BaseDao;
import app.database.LibraryDatabase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

/*
 * CONTENT_MASTER DAO
 */
public abstract class ContentMasterDao extends BaseDao {

    /**
     * Holds the DDL for CONTENT_MASTER; implementing BaseColumns adds no column here, because the
     * table keys on CM_CONTENT_ID and not _ID.
     */
    public abstract static class ContentMasterSchema implements BaseColumns {

        /**
         * Returns five statements: index 0 creates the table and indexes 1 to 4 each create one
         * index. Run them in array order, since every index refers to the table. The array size 1
         * + 4 must grow with any added index, or the assignment throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String[] createStatements() {
            String[] statements = new String[1 + 4];

            statements[0] = "CREATE TABLE CONTENT_MASTER (";

            // As INTEGER PRIMARY KEY this is SQLite's rowid alias, but insertContentRow always
            // writes the caller's contentId rather than letting SQLite choose one.
            statements[0] += " \"CM_CONTENT_ID\" INTEGER PRIMARY KEY NOT NULL UNIQUE";

            statements[0] += ",\"CM_STORAGE_ID\" INTEGER NOT NULL";

            // Keeps the storage a row was inserted into; restoreOriginalStorage copies it back
            // into CM_STORAGE_ID.
            statements[0] += ",\"CM_ORG_STORAGE_ID\" INTEGER NOT NULL";

            statements[0] += ",\"CM_UUID\" TEXT NOT NULL";

            statements[0] += ",\"CM_TYPE\" TEXT NOT NULL";
            statements[0] += ",\"CM_ORG_FILE_FULL_PATH\" TEXT NOT NULL";

            statements[0] += ",\"CM_DRM_TYPE\" TEXT NOT NULL";

            // CM_REG_DATE is written once, at insert; CM_MOD_DATE is rewritten by moves,
            // read-state updates and restores, but not by the period, end-date or license updates.
            statements[0] += ",\"CM_REG_DATE\" DATETIME NOT NULL";
            statements[0] += ",\"CM_MOD_DATE\" DATETIME NOT NULL";
            statements[0] += ",\"CM_TITLE\" TEXT NOT NULL";

            // From here on the columns are nullable, but insertContentRow still writes a quoted
            // value into every one of them.
            statements[0] += ",\"CM_PUBLISHER\" TEXT";
            statements[0] += ",\"CM_WRITER\" TEXT";

            statements[0] += ",\"CM_LAST_READ_DATE\" DATETIME";     // 마지막 읽은 날짜
            statements[0] += ",\"CM_POSITION_RATE\" TEXT";          // 읽은 위치+비율

            statements[0] += ",\"CM_STORE_NAME\" TEXT";
            statements[0] += ",\"CM_STORE_URL\" TEXT";
            statements[0] += ",\"CM_LICENSE_TERM\" TEXT";
            statements[0] += ",\"CM_DRM_LICENSE\" TEXT";

            statements[0] += ",\"CM_EBOOK_INFO\" TEXT";

            statements[0] += ",\"CM_LIBRARY_ID\" TEXT";

            // The order and period dates are TEXT, not DATETIME, so updatePeriod and updateEndDate
            // store the caller's strings through quote without date formatting.
            statements[0] += ",\"CM_ORDER_SEQ\" TEXT";
            statements[0] += ",\"CM_ORDER_DT\" TEXT";
            statements[0] += ",\"CM_ST_DT\" TEXT";
            statements[0] += ",\"CM_EN_DT\" TEXT";
            statements[0] += ",\"CM_SELL_TYPE\" TEXT";
            statements[0] += ",\"CM_LIBRARY_TITLE\" TEXT";
            statements[0] += ",\"CM_EAN_CODE\" TEXT";
            statements[0] += ",\"CM_ORDER_DETAIL_SEQ\" TEXT";
            statements[0] += ",\"CM_LANGUAGE\" TEXT";

            // The table statement has no trailing semicolon, unlike the four index statements.
            statements[0] += ")";

            // The four indexes cover title, registration date, last-read date and storage id; the
            // storage index matches the CM_STORAGE_ID filters in moveStorage and
            // restoreOriginalStorage.
            statements[1] = "CREATE INDEX CONTENT_MASTER_IDX1 ON CONTENT_MASTER(CM_TITLE);";

            statements[2] = "CREATE INDEX CONTENT_MASTER_IDX2 ON CONTENT_MASTER(CM_REG_DATE);";

            statements[3] = "CREATE INDEX CONTENT_MASTER_IDX3 ON CONTENT_MASTER(CM_LAST_READ_DATE);";

            statements[4] = "CREATE INDEX CONTENT_MASTER_IDX4 ON CONTENT_MASTER(CM_STORAGE_ID);";

            return statements;
        }
    }


    /**
     * Moves one content row from oldStorageId to newStorageId and fixes both storage counts in one
     * transaction. It returns 1 on success. Any failure is logged and rethrown through
     * sneakyThrow, so the method needs no throws clause.
     */
    public static int moveStorage(LibraryDatabase libraryDb, int contentId,
                                  int oldStorageId, int newStorageId) {
        SQLiteDatabase database = null;
        try {
            database = libraryDb.openWritableDatabase();
            database.beginTransaction();

            // The counts change before the row does. If a later step throws,
            // setTransactionSuccessful is skipped, and endTransaction rolls back the count changes
            // too. For example, if the increment for newStorageId returns 0, the decrement already
            // made on oldStorageId is undone.
            if (StorageMaster.decrementContentCount(libraryDb, database, oldStorageId) == 0) {
                throw new Exception("group update count fail");
            }
            if (StorageMaster.incrementContentCount(libraryDb, database, newStorageId) == 0) {
                throw new Exception("group update count fail");
            }

            // update content
            {
                String sql = "";
                sql = "UPDATE CONTENT_MASTER";
                sql += " SET CM_STORAGE_ID=" + newStorageId;
                sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(new Date());
                sql += " WHERE";
                sql += "     CM_CONTENT_ID=" + contentId;
                // Matching on the old storage as well means the UPDATE touches the row only while
                // it still sits in oldStorageId.
                sql += " AND CM_STORAGE_ID=" + oldStorageId;
                if (!libraryDb.execute(database, sql)) {
                    throw new Exception("content update fail");
                }
            }

            // Reached only when all three steps passed; without this call endTransaction in
            // finally rolls everything back.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e);
            // sneakyThrow never returns; the throw keyword only satisfies the compiler that the
            // catch block cannot fall through.
            throw sneakyThrow(e);
        } finally {
            // The null check covers openWritableDatabase throwing before any handle or transaction
            // exists; the transaction ends before the handle is closed.
            if (database != null) database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return 1;
    }

    /**
     * Overwrites only CM_EN_DT of one content id; CM_MOD_DATE stays unchanged, unlike the
     * read-state updates.
     */
    public static int updateEndDate(LibraryDatabase libraryDb, int contentId, String stEndDate) throws Exception {
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_EN_DT=" + SqlFormat.quote(stEndDate);
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Sets start and end of the period together in one UPDATE, again leaving CM_MOD_DATE alone.
     */
    public static int updatePeriod(LibraryDatabase libraryDb, int contentId, String stStartDate, String stEndDate) throws Exception {
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_ST_DT=" + SqlFormat.quote(stStartDate);
            sql += " \t , CM_EN_DT=" + SqlFormat.quote(stEndDate);
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Saves position, ebook info and the caller's lastReadDate, and stamps CM_MOD_DATE with the
     * current time. The two dates can therefore differ when the caller passes an earlier read
     * time.
     */
    public static int updateReadState(LibraryDatabase libraryDb, int contentId,
                                      Date lastReadDate, String positionRate, String ebookInfo) throws Exception {
        Date nowDate = new Date();
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_POSITION_RATE=" + SqlFormat.quote(positionRate);
            sql += " \t , CM_EBOOK_INFO=" + SqlFormat.quote(ebookInfo);
            sql += " \t , CM_LAST_READ_DATE=" + SqlFormat.formatDate(lastReadDate);
            sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(nowDate);
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Same as updateReadState but leaves CM_EBOOK_INFO untouched, for saving a reading position
     * alone.
     */
    public static int updateReadPosition(LibraryDatabase libraryDb, int contentId,
                                         Date lastReadDate, String positionRate) throws Exception {
        Date nowDate = new Date();
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_POSITION_RATE=" + SqlFormat.quote(positionRate);
            sql += " \t , CM_LAST_READ_DATE=" + SqlFormat.formatDate(lastReadDate);
            sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(nowDate);
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Writes the same four columns as updateReadState, only in a different SET order, so the
     * stored result is the same for the same arguments.
     */
    public static int updateEbookInfo(LibraryDatabase libraryDb, int contentId,
                                      Date lastReadDate, String positionRate, String ebookInfo) throws Exception {
        Date nowDate = new Date();
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_POSITION_RATE=" + SqlFormat.quote(positionRate);
            sql += " \t , CM_LAST_READ_DATE=" + SqlFormat.formatDate(lastReadDate);
            sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(nowDate);
            sql += "   , CM_EBOOK_INFO=" + SqlFormat.quote(ebookInfo);
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }

    /**
     * Keys on CM_ORDER_SEQ rather than the content id, so every row sharing that order sequence
     * receives the license. The 1 or 0 reflects only execute's boolean, not how many rows changed.
     */
    public static int updateDrmLicense(LibraryDatabase libraryDb, String stOrderSeq, String stDrmLicense) throws Exception {
        try {
            String sql = "";

            sql = "UPDATE CONTENT_MASTER";
            sql += " SET CM_DRM_LICENSE=" + SqlFormat.quote(stDrmLicense);
            sql += " WHERE";
            sql += "     CM_ORDER_SEQ=" + SqlFormat.quote(stOrderSeq);

            return libraryDb.execute(null, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }


    /**
     * Deletes a row and decrements the count of storageId in one transaction. The storage id is
     * not read from the row, so the caller must pass the storage that row is in, or the wrong
     * count drops.
     */
    public static int deleteContent(LibraryDatabase libraryDb, int contentId, int storageId) {
        SQLiteDatabase database = null;
        try {
            database = libraryDb.openWritableDatabase();
            database.beginTransaction();

            if (deleteContentRow(libraryDb, database, contentId) == 0) {
                throw new Exception("delete fail");
            }
            // The new instance is discarded; the count change goes through StorageMaster's static
            // methods.
            new StorageMaster();
            if (StorageMaster.decrementContentCount(libraryDb, database, storageId) == 0) {
                throw new Exception("group update count fail");
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw sneakyThrow(e);
        } finally {
            if (database != null) database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return 1;
    }

    /**
     * Runs on the caller's database handle, so it takes part in whatever transaction that handle
     * has open; deleteContent relies on this.
     */
    public static int deleteContentRow(LibraryDatabase libraryDb, SQLiteDatabase database,
                                       int contentId) throws Exception {

        try {
            String sql = "";

            sql = "DELETE FROM CONTENT_MASTER";
            sql += " WHERE";
            sql += "     CM_CONTENT_ID=" + contentId;

            return libraryDb.execute(database, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }


    /**
     * Inserts a fully described content item into storage 1 with an empty license term, and raises
     * that storage's count in the same transaction. Unlike moveStorage and deleteContent, it
     * rethrows e directly because its signature declares Exception.
     */
    public static long insertContent(LibraryDatabase libraryDb,
                                     int contentId, String uuid,
                                     String stType,
                                     String stOrgFileFullPath,
                                     String stDrmType,

                                     String stTitle,
                                     String stPublisher,
                                     String stWriter,
                                     String stStoreName,
                                     String stStoreUrl,
                                     String stDrmLicense,
                                     String stEbookInfo,
                                     String stLibraryId,
                                     String stOrderSeq,
                                     String stOrderDetailSeq,
                                     String stOrderDt,
                                     String stEanCode,
                                     String stSt_dt,
                                     String stEn_dt,
                                     String stSellType,
                                     String stLibTitle,
                                     String lang
    ) throws Exception {

        SQLiteDatabase database = null;
        try {
            database = libraryDb.openWritableDatabase();
            database.beginTransaction();

            // Storage 1 is fixed here. Both storage columns of the new row get 1, and storage 1's
            // count is the one incremented.
            int storageId = 1;
            if (insertContentRow(libraryDb, database,
                    contentId,
                    storageId,
                    uuid,
                    stType,
                    stOrgFileFullPath,
                    stDrmType,
                    stTitle,
                    stPublisher,
                    stWriter,
                    stStoreName,
                    stStoreUrl,
                    "", // licenseTerm
                    stDrmLicense,
                    stEbookInfo,
                    stLibraryId,
                    stOrderSeq,
                    stOrderDetailSeq,
                    stOrderDt,
                    stEanCode,
                    stSt_dt,
                    stEn_dt,
                    stSellType,
                    stLibTitle,
                    lang
            ) == 0) {
                throw new Exception("insert fail");
            }
            new StorageMaster();
            if (StorageMaster.incrementContentCount(libraryDb, database, storageId) == 0) {
                throw new Exception("group update count fail");
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        } finally {
            if (database != null) database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return 1;
    }

    /**
     * Same flow as insertContent, but store name, store URL, license term and DRM license are
     * written as empty strings. updateDrmLicense can later fill the license by order sequence.
     */
    public static long insertContentPartial(LibraryDatabase libraryDb,
                                            int contentId, String uuid,
                                            String stType,
                                            String stOrgFileFullPath,
                                            String stDrmType,

                                            String stTitle,
                                            String stPublisher,
                                            String stWriter,
                                            String stEbookInfo,
                                            String stLibraryId,
                                            String stOrderSeq,
                                            String stOrderDetailSeq,
                                            String stOrderDt,
                                            String stEanCode,
                                            String stSt_dt,
                                            String stEn_dt,
                                            String stSellType,
                                            String stLibTitle,
                                            String lang
    ) throws Exception {

        SQLiteDatabase database = null;
        try {
            database = libraryDb.openWritableDatabase();
            database.beginTransaction();

            int storageId = 1;
            if (insertContentRow(libraryDb, database,
                    contentId,
                    storageId,
                    uuid,
                    stType,
                    stOrgFileFullPath,
                    stDrmType,
                    stTitle,
                    stPublisher,
                    stWriter,
                    "", // storeName
                    "", // storeUrl
                    "", // licenseTerm
                    "", // drmLicense
                    stEbookInfo,
                    stLibraryId,
                    stOrderSeq,
                    stOrderDetailSeq,
                    stOrderDt,
                    stEanCode,
                    stSt_dt,
                    stEn_dt,
                    stSellType,
                    stLibTitle,
                    lang
            ) == 0) {
                throw new Exception("insert fail");
            }
            new StorageMaster();
            if (StorageMaster.incrementContentCount(libraryDb, database, storageId) == 0) {
                throw new Exception("group update count fail");
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        } finally {
            if (database != null) database.endTransaction();
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        return 1;
    }

    /**
     * Writes all 29 columns of the table. The column block and the value block must list them in
     * the same order, even though that order differs from the CREATE TABLE order. Adding a column
     * means changing the schema, both blocks and every caller's argument list.
     */
    private static long insertContentRow(LibraryDatabase libraryDb, SQLiteDatabase database,
                                         int contentId, int storageId,
                                         String uuid,
                                         String stType,
                                         String stOrgFileFullPath,
                                         String stDrmType,

                                         String stTitle,
                                         String stPublisher,
                                         String stWriter,
                                         String stStoreName,
                                         String stStoreUrl,
                                         String stLicenseTerm,
                                         String stDrmLicense,
                                         String stEbookInfo,
                                         String stLibraryId,
                                         String stOrderSeq,
                                         String stOrderDetailSeq,
                                         String stOrderDt,
                                         String stEanCode,
                                         String stSt_dt,
                                         String stEn_dt,
                                         String stSellType,
                                         String stLibTitle,
                                         String lang) throws Exception {
        // One timestamp feeds both CM_REG_DATE and CM_MOD_DATE, so a new row starts with equal
        // dates.
        Date nowDate = new Date();
        try {
            String sql = "";

            sql = "INSERT INTO CONTENT_MASTER(";

            // keys columns
            {
                sql += " CM_CONTENT_ID";

                sql += ",CM_STORAGE_ID";
                sql += ",CM_ORG_STORAGE_ID";
                sql += ",CM_UUID";

                // info
                sql += ",CM_TYPE";
                sql += ",CM_ORG_FILE_FULL_PATH";
                sql += ",CM_DRM_TYPE";

                // date
                sql += ",CM_REG_DATE";
                sql += ",CM_MOD_DATE";

                sql += ",CM_TITLE";
                sql += ",CM_LAST_READ_DATE";
                sql += ",CM_POSITION_RATE";

                sql += ",CM_PUBLISHER";
                sql += ",CM_WRITER";

                sql += ",CM_STORE_NAME";
                sql += ",CM_STORE_URL";
                sql += ",CM_LICENSE_TERM";
                sql += ",CM_DRM_LICENSE";
                sql += ",CM_EBOOK_INFO";
                sql += ",CM_LIBRARY_ID";

                sql += ",CM_ORDER_SEQ";
                sql += ",CM_ORDER_DETAIL_SEQ";

                sql += ",CM_ORDER_DT";
                sql += ",CM_EAN_CODE";

                sql += ",CM_ST_DT";
                sql += ",CM_EN_DT";

                sql += ",CM_SELL_TYPE";
                sql += ",CM_LIBRARY_TITLE";
                sql += ",CM_LANGUAGE";
            }

            sql += ") VALUES(";

            // key values
            {
                // The contentId is written as given; inserting an id that already exists breaks
                // the PRIMARY KEY constraint and fails the insert.
                sql += " " + contentId;

                sql += "," + storageId;
                sql += "," + storageId;     // 입력 과정에서는 ORG_STORAGE_ID==STORAGE_ID 이다.
                sql += "," + SqlFormat.quote(uuid);

                sql += "," + SqlFormat.quote(stType);
                sql += "," + SqlFormat.quote(stOrgFileFullPath);
                sql += "," + SqlFormat.quote(stDrmType);

                sql += "," + SqlFormat.formatDate(nowDate);
                sql += "," + SqlFormat.formatDate(nowDate);

                sql += "," + SqlFormat.quote(stTitle);
                // Last-read date and position start as quote("") rather than SQL NULL, until one
                // of the read-state updates fills them.
                sql += "," + SqlFormat.quote("");
                sql += "," + SqlFormat.quote("");

                sql += "," + SqlFormat.quote(stPublisher);
                sql += "," + SqlFormat.quote(stWriter);

                sql += "," + SqlFormat.quote(stStoreName);
                sql += "," + SqlFormat.quote(stStoreUrl);
                sql += "," + SqlFormat.quote(stLicenseTerm);
                sql += "," + SqlFormat.quote(stDrmLicense);
                sql += "," + SqlFormat.quote(stEbookInfo);
                sql += "," + SqlFormat.quote(stLibraryId);

                sql += "," + SqlFormat.quote(stOrderSeq);
                sql += "," + SqlFormat.quote(stOrderDetailSeq);

                sql += "," + SqlFormat.quote(stOrderDt);
                sql += "," + SqlFormat.quote(stEanCode);

                sql += "," + SqlFormat.quote(stSt_dt);
                sql += "," + SqlFormat.quote(stEn_dt);

                sql += "," + SqlFormat.quote(stSellType);
                sql += "," + SqlFormat.quote(stLibTitle);
                sql += "," + SqlFormat.quote(lang);
            }

            sql += ")";
            // execute's boolean becomes 1 or 0, which the insert methods test against 0 to decide
            // whether to abort the transaction.
            return libraryDb.execute(database, sql) ? 1 : 0;
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
    }


    /**
     * Moves rows now in storageId back to their original storage, handling original storages 1 and
     * 2 only. Rows from any other original storage stay where they are. It uses the caller's
     * handle and opens no transaction of its own, so the caller decides whether the steps commit
     * together.
     */
    public static int restoreOriginalStorage(LibraryDatabase libraryDb, SQLiteDatabase database, int storageId)
            throws Exception {
        Date nowDate = new Date();
        try {
            String sql = "";

            // update storage1
            {
                sql = "UPDATE CONTENT_MASTER";
                sql += " SET CM_STORAGE_ID=CM_ORG_STORAGE_ID";
                sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(nowDate);
                sql += " WHERE";
                sql += "     CM_STORAGE_ID=" + storageId;
                sql += " AND CM_ORG_STORAGE_ID=1";
                // The result of execute is ignored here, so a failed UPDATE does not stop the
                // recount that follows.
                libraryDb.execute(database, sql);

                // The count is rebuilt from the rows rather than incremented. For example, storage
                // 1 holding 4 rows before, and 2 rows moving back from storageId, gives a count of
                // 6. The count of storageId itself is not changed in this method.
                int nCount = ContentQuery.countByStorageId(libraryDb, database, 1);
                StorageMaster.setContentCount(libraryDb, database, 1, nCount);
            }

            // update storage2
            {
                sql = "UPDATE CONTENT_MASTER";
                sql += " SET CM_STORAGE_ID=CM_ORG_STORAGE_ID";
                sql += " \t , CM_MOD_DATE=" + SqlFormat.formatDate(nowDate);
                sql += " WHERE";
                sql += "     CM_STORAGE_ID=" + storageId;
                sql += " AND CM_ORG_STORAGE_ID=2";
                libraryDb.execute(database, sql);

                int nCount = ContentQuery.countByStorageId(libraryDb, database, 2);
                StorageMaster.setContentCount(libraryDb, database, 2, nCount);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            throw e;
        }
        // Returns 0 on completion, unlike the other write methods, which return 1 on success.
        return 0;
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T does nothing at run time because of generic erasure, so the original
        // exception is thrown unchanged. Declaring RuntimeException as the return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }


}
