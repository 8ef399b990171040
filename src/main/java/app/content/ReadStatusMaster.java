package app.content;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.LibraryDatabase;
import app.database.QueryBase;

/**
 * Reads the read-status queue (booklist, and templist before a book's pages are counted) that
 * BookListTable writes. LIB_SEQ holds the library and MEM_ID the member.
 */
public abstract class ReadStatusMaster extends QueryBase {

    public static boolean hasTables(LibraryDatabase helper) {
        ArrayList<HashMap<String, String>> rows = helper.selectList(null,
                "SELECT count(*) CNT FROM sqlite_master WHERE type='table' AND name IN ('booklist','templist')");
        return "2".equals(rows.get(0).get("CNT"));
    }

    /**
     * @return one map (EANCODE, FILETYPE) per queued book of the library and member
     */
    public static ArrayList getBooks(LibraryDatabase helper, SQLiteDatabase database,
            String libSeq, String memId) {
        return helper.selectList(database,
                "SELECT EANCODE, FILETYPE FROM booklist WHERE LIB_SEQ=? AND MEM_ID=?"
                        + " GROUP BY EANCODE, FILETYPE ORDER BY MIN(REGDATE)",
                libSeq, memId);
    }

    /**
     * @return the queued records of one book, oldest first
     */
    public static ArrayList getItems(LibraryDatabase helper, SQLiteDatabase database,
            String libSeq, String memId, String eancode) {
        return toRecords(helper.selectList(database,
                "SELECT * FROM booklist WHERE LIB_SEQ=? AND MEM_ID=? AND EANCODE=? ORDER BY REGDATE",
                libSeq, memId, eancode));
    }

    /**
     * listIndex 0 reads templist, any other value booklist, as in BookListTable.
     *
     * @return the records of one book key, or null when there are none
     */
    public static ArrayList selectBookList(LibraryDatabase helper, SQLiteDatabase database,
            int listIndex, String libSeq, String memId, String dbKey) {
        ArrayList result = toRecords(helper.selectList(database,
                "SELECT * FROM " + (listIndex == 0 ? "templist" : "booklist")
                        + " WHERE LIB_SEQ=? AND MEM_ID=? AND DBKEY=? ORDER BY REGDATE",
                libSeq, memId, dbKey));
        return result.size() == 0 ? null : result;
    }

    private static ArrayList toRecords(ArrayList<HashMap<String, String>> rows) {
        ArrayList<ReadStatusRecord> result = new ArrayList<ReadStatusRecord>();
        for (HashMap<String, String> row : rows) {
            result.add(new ReadStatusRecord(row));
        }
        return result;
    }
}
