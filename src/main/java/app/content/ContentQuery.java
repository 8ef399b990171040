/*
 * Reads content rows from CONTENT_MASTER, usually joined with their STORAGE_MASTER row, through
 * helper.query, which returns an ArrayList of HashMap rows whose values are Strings. findContent
 * and findContentList turn those maps into ContentRecord objects, and most public lookups build a
 * SELECT and delegate to one of these two. findContentsByLibrary and countByStorageId work on the
 * raw maps instead. Sort input is checked by orderColumn and orderDirection before it is spliced
 * into SQL, and every failure is logged and rethrown.
 */
package app.content;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.LibraryDatabase;
import app.database.QueryBase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

/**
 * Queries on CONTENT_MASTER.
 *
 * Most of these convert query result maps into ContentRecord instances.
 */
public abstract class ContentQuery extends QueryBase {

    /**
     * smStorageId is an int, so it is concatenated directly without quoting. The count comes back
     * as a String under the alias CNT and is parsed. A storage with no content yields 0, because
     * count(*) returns one row; the exception fires only if the query returns no row at all.
     */
    public static int countByStorageId(LibraryDatabase helper,
            SQLiteDatabase database, int smStorageId) throws Exception{
        try {
            ArrayList records = helper.query (
                    database,
                    ""
                    + "SELECT count(*) CNT "
                    + "FROM CONTENT_MASTER "
                    + " WHERE CM_STORAGE_ID = " + smStorageId
            );

            if (records.size() == 0) {
                throw new Exception("unknown storageId");
            }

            return Integer.valueOf((String)((HashMap)records.get(0)).get("CNT"));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Runs the SQL it is given unchanged and maps only the first row; any further rows are
     * ignored. Returns null when nothing matches. Fields whose columns were not selected keep
     * their ContentRecord defaults.
     */
    public static ContentRecord findContent(LibraryDatabase helper,
            SQLiteDatabase database, String sql) {
        ContentRecord result = null;
        ArrayList records = null;
        HashMap record = null;

        try {
            records = helper.query (
                    database,
                    sql
            );

            if (records.size() == 0) {
                result = null;
            } else {
                record = (HashMap)(records.get(0));
                result = new ContentRecord(record);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when nothing matches, so callers must check for null
     * before calling size or get. Records keep the row order of the query.
     */
    public static ArrayList findContentList(LibraryDatabase helper,
            SQLiteDatabase database, String sql) {
        ArrayList result = null;
        ArrayList records = null;
        HashMap record = null;

        try {
            records = helper.query (
                    database,
                    sql
            );

            if (records.size() == 0) {
                result = null;
            } else {
                result = new ArrayList();

                for (int i = 0; i < records.size(); i++) {
                    record = (HashMap)records.get(i);

                    result.add(new ContentRecord(record));
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
        return result;
    }

    /**
     * An smStorageId of 0 means all contents whose storage password is the empty string; any other
     * value restricts the result to that storage id, whatever its password. For example,
     * sortColumn "CM.CM_TITLE" with sortOrder " desc " ends the SQL with ORDER BY CM.CM_TITLE
     * desc.
     */
    public static ArrayList findStorageContents(LibraryDatabase helper,
            int smStorageId, String sortColumn, String sortOrder) {
        try {
            return findContentList(
                    helper,
                    null,
                    ""
                    + (
                            smStorageId == 0 ?
                                    (
                                "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                                + " WHERE SM.SM_STORAGE_PASSWORD = ''"
                                    )
                                    :
                                    (
                                "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                                + " WHERE SM.SM_STORAGE_ID = " + smStorageId
                                    )
                    )
                    + ""
                    + " ORDER BY " + orderColumn(sortColumn) + " " + orderDirection(sortOrder)
            );
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Accepts one identifier made of letters, digits and underscores that does not start with a
     * digit, optionally prefixed by one alias and a dot, such as SM.SM_STORAGE_ORDER. Null,
     * spaces, quotes or a second dot throw IllegalArgumentException. The check matters because the
     * value goes into ORDER BY unquoted.
     */
    private static String orderColumn(String sortColumn) {
        if (sortColumn == null
                || !sortColumn.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
            throw new IllegalArgumentException("invalid sort column");
        }
        return sortColumn;
    }

    /**
     * Null or blank input gives an empty string, which leaves SQLite's default ascending order.
     * Otherwise only ASC or DESC is accepted, in any letter case and after trimming; for example "
     * Asc" becomes "Asc". Anything else throws.
     */
    private static String orderDirection(String sortOrder) {
        if (sortOrder == null || sortOrder.trim().isEmpty()) {
            return "";
        }
        String direction = sortOrder.trim();
        if (!direction.equalsIgnoreCase("ASC") && !direction.equalsIgnoreCase("DESC")) {
            throw new IllegalArgumentException("invalid sort order");
        }
        return direction;
    }

    /**
     * Uses the same join and filter as queryContentsByLibrary but returns helper.query's raw
     * HashMap rows instead of ContentRecords, so callers read String values by column name.
     */
    public static ArrayList findContentsByLibrary(LibraryDatabase helper,
            String libraryId) {
        try {
            ArrayList result = helper.query (
                    null,
                    ""
                    + "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                    + " WHERE CM_LIBRARY_ID=" + SqlFormat.quote(libraryId)
            );

            if(result != null) {
                return result;
            }else{
                return null;
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    public static ArrayList queryContentsByLibrary(LibraryDatabase helper,
            String libraryId) {
        try {
            return findContentList(
                    helper,
                    null,
                    ""
                    + "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                    + " WHERE CM_LIBRARY_ID=" + SqlFormat.quote(libraryId)
            );
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * findContentList returns null when there is no match, so get(0) is reached only when a row
     * exists; otherwise this method returns null.
     */
    public static ContentRecord findContentById(LibraryDatabase helper,
            int contentId) {
        try {
            String sql = "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                    + " WHERE CM_CONTENT_ID=" + contentId;
            ArrayList list = findContentList(helper, null, sql
                            + " LIMIT 1");

            return (list != null ? (ContentRecord)(list.get(0)) : null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Returns a list of at most one record, the one with the greatest CM_REG_DATE as SQLite
     * compares the stored values. Returns null when the table is empty.
     */
    public static ArrayList findLatestContent(LibraryDatabase helper) {
        try {
            return findContentList(
                    helper,
                    null,
                    ""
                    + "SELECT SM.*, CM.* FROM CONTENT_MASTER CM INNER JOIN STORAGE_MASTER SM ON CM.CM_STORAGE_ID = SM.SM_STORAGE_ID "
                    + " ORDER BY CM_REG_DATE DESC"
                    + " LIMIT 1"
            );
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Selects from CONTENT_MASTER alone, without the storage join, so the storage fields of the
     * result keep their defaults.
     */
    public static ContentRecord findContentByOrderSeq(LibraryDatabase helper, String orderSeq) {
        try {
            ContentRecord rc = findContent(
                    helper,
                    null,
                    ""
                    + "SELECT * FROM CONTENT_MASTER "
                    + " WHERE CM_ORDER_SEQ = " +
                            SqlFormat.quote(orderSeq)
                    + " LIMIT 1");

            return (rc == null ? null : rc);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

    /**
     * Loads a full row only to test for its presence. Returns true when any content row has this
     * order sequence.
     */
    public static boolean existsByOrderSeq(LibraryDatabase helper, String orderSeq) {
        try {
            ContentRecord rc = findContent(
                    helper,
                    null,
                    ""
                    + "SELECT * FROM CONTENT_MASTER "
                    + " WHERE CM_ORDER_SEQ = " +
                            SqlFormat.quote(orderSeq)
                    + " LIMIT 1");

            return (rc != null);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            throw ex;
        }
    }

}
