package app.content;

import java.util.HashMap;

/**
 * One booklist or templist row.
 */
public class ReadStatusRecord {

    public String memSeq;
    public String libraryId;
    public String indexKey;
    public String bookId;
    public String percentage;
    public String inDatetime;
    public String fileType;

    public ReadStatusRecord(HashMap<String, String> row) {
        memSeq = row.get("MEM_ID");
        libraryId = row.get("LIB_SEQ");
        indexKey = row.get("DBKEY");
        bookId = row.get("EANCODE");
        percentage = row.get("PERCENTAGE");
        inDatetime = row.get("REGDATE");
        fileType = row.get("FILETYPE");
    }
}
