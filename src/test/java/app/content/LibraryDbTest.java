package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.database.LibraryDatabase;
import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class LibraryDbTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LibraryDatabase db;

    @Before
    public void open() {
        SqliteManager.closeInstance();
        db = SqliteManager.getInstance(context);
    }

    private static int count(LibraryDatabase db, String sql) {
        return Integer.parseInt(db.selectList(null, sql).get(0).values().iterator().next());
    }

    private static void addBook(LibraryDatabase db, int id, String title, String orderSeq) throws Exception {
        ContentMasterDao.insertContent(db, id, "uuid" + id, "EPUB", "/books/" + id + ".epub", "NONE",
                title, "pub", "writer", "store", "http://store.example/", "", "", "LIB1", orderSeq,
                "1", "20240101", "978000000000" + id, "20240101", "20240115", "L", "Library", "ko");
    }

    @Test
    public void firstOpenCreatesTablesAndDefaultRows() {
        assertSame(db, SqliteManager.getInstance(context));
        for (String table : new String[]{"CONTENT_MASTER", "DBT_LIBRARY_MASTER", "UNIQUE_KEY_MASTER", "STORAGE_MASTER", "booklist", "templist"}) {
            assertEquals(table, 1, count(db, "SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + table + "'"));
        }
        assertTrue(ReadStatusMaster.hasTables(db));
        HashMap shelf = StorageMaster.findStorage(db, null, 1);
        assertEquals("기본책장", shelf.get("SM_STORAGE_TITLE"));
        assertEquals("", shelf.get("SM_STORAGE_PASSWORD"));
        assertEquals("0", db.selectList(null, "SELECT UKM_VALUE FROM UNIQUE_KEY_MASTER WHERE UKM_KEY='GLOBAL'").get(0).get("UKM_VALUE"));
    }

    @Test
    public void olderVersionIsUpgradedKeepingRows() {
        SqliteManager.closeInstance();
        File file = context.getDatabasePath("abooka7.db");
        context.deleteDatabase("abooka7.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE CONTENT_MASTER (CM_CONTENT_ID INTEGER PRIMARY KEY, CM_STORAGE_ID INTEGER, CM_TITLE TEXT)");
        old.execSQL("CREATE TABLE DBT_LIBRARY_MASTER (LM_ID TEXT PRIMARY KEY, LM_TITLE TEXT, LM_SITE_URL TEXT)");
        old.execSQL("CREATE TABLE booklist (MEM_ID TEXT, LIB_SEQ TEXT, DBKEY TEXT, EANCODE TEXT, PERCENTAGE TEXT, REGDATE DATETIME)");
        old.execSQL("INSERT INTO CONTENT_MASTER VALUES (7, 1, 'Old book')");
        old.execSQL("INSERT INTO DBT_LIBRARY_MASTER VALUES ('L0', 'No site yet', '')");
        old.execSQL("INSERT INTO DBT_LIBRARY_MASTER VALUES ('L1', 'Old library', 'http://lib.example')");
        old.execSQL("INSERT INTO booklist VALUES ('M1', 'L1', 'K', 'E', '10', '2020-01-01 00:00:00')");
        old.setVersion(20200101);
        old.close();

        db = SqliteManager.getInstance(context);

        assertEquals(20210408, db.getWritableDatabase().getVersion());
        HashMap<String, String> book = db.selectList(null, "SELECT * FROM CONTENT_MASTER").get(0);
        assertEquals("Old book", book.get("CM_TITLE"));
        assertTrue(book.containsKey("CM_LANGUAGE") && book.containsKey("CM_EAN_CODE") && book.containsKey("CM_ORDER_DETAIL_SEQ"));
        HashMap library = LibraryMaster.findLibrary(db, null, "L1");
        assertEquals("http://lib.example/", library.get("LM_SITE_URL"));
        assertTrue(library.containsKey("LM_LOGIN_UI_LABEL") && library.containsKey("LM_GBI_YN"));
        HashMap<String, String> queued = db.selectList(null, "SELECT * FROM booklist").get(0);
        assertEquals("10", queued.get("PERCENTAGE"));
        assertTrue(queued.containsKey("FILETYPE"));
    }

    @Test
    public void shelvesAddCountMoveAndDelete() throws Exception {
        int id = Integer.parseInt((String) StorageMaster.findLastStorage(db, null).get("MAX")) + 1;
        assertEquals(1, StorageMaster.insertStorage(db, id, "Tom's shelf"));
        assertEquals(1, StorageMaster.insertStorageWithPassword(db, id + 1, "Private", "1234"));
        assertEquals(3, StorageMaster.findAllStorages(db, null).size());
        assertEquals("Tom's shelf", StorageMaster.findStorage(db, null, id).get("SM_STORAGE_TITLE"));
        assertEquals("1234", StorageMaster.findStorage(db, null, id + 1).get("SM_STORAGE_PASSWORD"));

        addBook(db, 10, "Book", "O10");
        assertEquals("1", StorageMaster.findStorage(db, null, 1).get("SM_CONTENT_COUNT"));
        ContentMasterDao.moveStorage(db, 10, 1, id);
        assertEquals(id, ContentQuery.findContentById(db, 10).storageId);
        assertEquals("0", StorageMaster.findStorage(db, null, 1).get("SM_CONTENT_COUNT"));
        assertEquals("1", StorageMaster.findStorage(db, null, id).get("SM_CONTENT_COUNT"));

        // deleting the shelf sends its books back to the shelf they were added to
        assertEquals(1, StorageMaster.deleteStorage(db, id));
        assertNull(StorageMaster.findStorage(db, null, id));
        assertEquals(1, ContentQuery.findContentById(db, 10).storageId);
        assertEquals("1", StorageMaster.findStorage(db, null, 1).get("SM_CONTENT_COUNT"));
    }

    @Test
    public void booksInsertListFindUpdateDelete() throws Exception {
        int first = UniqueKeyMaster.incrementGlobalKey(db);
        addBook(db, first, "Alpha", "O1");
        addBook(db, UniqueKeyMaster.incrementGlobalKey(db), "Beta", "O2");

        ArrayList list = ContentQuery.findStorageContents(db, 1, "CM.CM_TITLE", "DESC");
        assertEquals("Beta", ((ContentRecord) list.get(0)).title);
        assertEquals("Alpha", ((ContentRecord) list.get(1)).title);
        assertEquals("기본책장", ((ContentRecord) list.get(0)).storageTitle);

        assertTrue(ContentQuery.existsByOrderSeq(db, "O1"));
        ContentRecord alpha = ContentQuery.findContentByOrderSeq(db, "O1");
        assertEquals(first, alpha.contentId);
        assertEquals(2, ContentQuery.queryContentsByLibrary(db, "LIB1").size());

        assertEquals(1, ContentMasterDao.updateReadPosition(db, first, new java.util.Date(), "12||0.5"));
        assertEquals(1, ContentMasterDao.updatePeriod(db, first, "20240201", "20240301"));
        alpha = ContentQuery.findContentById(db, first);
        assertEquals("12||0.5", alpha.positionRate);
        assertEquals("20240201", alpha.startDate);
        assertEquals("20240301", alpha.endDate);

        assertEquals(1, ContentMasterDao.deleteContent(db, first, alpha.storageId));
        assertFalse(ContentQuery.existsByOrderSeq(db, "O1"));
        assertNull(ContentQuery.findContentById(db, first));
        assertEquals(1, ContentQuery.countByStorageId(db, null, 1));
        assertEquals("1", StorageMaster.findStorage(db, null, 1).get("SM_CONTENT_COUNT"));
    }

    private static final String LIBRARY_XML = "<ROOT><INFO><ID>L1</ID><TITLE>City Library</TITLE><HMAC_KEY>k</HMAC_KEY>"
            + "<LOGO_URL>http://lib.example/logo.png</LOGO_URL><SITE_URL>http://lib.example</SITE_URL>"
            + "<GNB_COLOR>#111111</GNB_COLOR><TITLE_COLOR>#222222</TITLE_COLOR><ROLLOVER_COLOR>#333333</ROLLOVER_COLOR>"
            + "<ROLLOUT_COLOR>#444444</ROLLOUT_COLOR><CLOSING_YN>N</CLOSING_YN><APP_DISP_YN>Y</APP_DISP_YN>"
            + "<ETC_INFO></ETC_INFO><GBI_YN>Y</GBI_YN><LOGIN_UI><TYPE>ID_PW</TYPE>"
            + "<LABEL><ORDER>1</ORDER><TYPE>id</TYPE><TEXT>User ID</TEXT></LABEL>"
            + "<LABEL><ORDER>2</ORDER><TYPE>pw</TYPE><TEXT>Password</TEXT></LABEL></LOGIN_UI></INFO></ROOT>";

    @Test
    public void librariesSaveLogInAndFind() throws Exception {
        Info info = new Persister().read(LibraryForm.class, LIBRARY_XML).getInfo();
        assertEquals(1, AppSettings.insertLibraryInfo(db, info, "GOV"));
        assertNull(LibraryMaster.findLoginLibraries(db, null));

        assertEquals(1, LibraryMaster.updateLoginInfo(db, "L1", "Y", "MEM7", "reader"));
        assertTrue(LibraryMaster.hasLibrary(db, null, "L1", "MEM7"));
        assertEquals(1, LibraryMaster.findLoginLibraries(db, null).size());

        // a refresh from the server keeps the login
        Info refreshed = new Persister().read(LibraryForm.class, LIBRARY_XML.replace("City Library", "Town Library")).getInfo();
        assertEquals(1, AppSettings.updateLibraryInfo(db, refreshed));
        HashMap library = LibraryMaster.findLibrary(db, null, "L1");
        assertEquals("Town Library", library.get("LM_TITLE"));
        assertEquals("Y", library.get("LM_LOGIN_YN"));
        assertEquals("reader", library.get("LM_LOGIN_ID"));
        assertEquals("http://lib.example/", library.get("LM_SITE_URL"));
        assertEquals("ID_PW", library.get("LM_LOGIN_UI"));
        assertEquals("[{\"order\":\"1\",\"type\":\"id\",\"text\":\"User ID\"},{\"order\":\"2\",\"type\":\"pw\",\"text\":\"Password\"}]",
                library.get("LM_LOGIN_UI_LABEL"));
    }

    @Test
    public void readStatusQueueAddListAndClear() throws Exception {
        BookListTable.insertBookListEntry(db, null, "M1", "L1", "B::h", "E1", "10", "2024-01-01 10:00:00", "EPUB");
        BookListTable.insertBookListEntry(db, null, "M1", "L1", "B::h", "E1", "20", "2024-01-01 11:00:00", "EPUB");
        BookListTable.insertBookListEntry(db, null, "M2", "L1", "B::h", "E1", "30", null, "EPUB");
        assertTrue(BookListTable.insertTempListEntry(db, null, "M1", "L1", "B::h", "E1", "3||4", "EPUB"));

        ArrayList books = ReadStatusMaster.getBooks(db, null, "L1", "M1");
        assertEquals(1, books.size());
        assertEquals("EPUB", ((HashMap) books.get(0)).get("FILETYPE"));
        ArrayList items = ReadStatusMaster.getItems(db, null, "L1", "M1", "E1");
        assertEquals("10", ((ReadStatusRecord) items.get(0)).percentage);
        assertEquals("2024-01-01 11:00:00", ((ReadStatusRecord) items.get(1)).inDatetime);
        assertEquals("3||4", ((ReadStatusRecord) ReadStatusMaster.selectBookList(db, null, 0, "L1", "M1", "B::h").get(0)).percentage);

        // after an upload only that library's and member's records go
        BookListTable.deleteListEntries(db, 1, "L1", "M1", null);
        assertEquals(0, ReadStatusMaster.getBooks(db, null, "L1", "M1").size());
        assertEquals(1, ReadStatusMaster.getItems(db, null, "L1", "M2", "E1").size());
        BookListTable.deleteTempEntries(db, "L1", "M1");
        assertNull(ReadStatusMaster.selectBookList(db, null, 0, "L1", "M1", "B::h"));
    }

    @Test
    public void globalKeyIncreases() throws Exception {
        assertEquals(1, UniqueKeyMaster.incrementGlobalKey(db));
        assertEquals(2, UniqueKeyMaster.incrementGlobalKey(db));
        assertEquals(3, UniqueKeyMaster.incrementGlobalKey(SqliteManager.getInstance(context)));
    }

    @Test
    public void rulesAndErrorPaths() throws Exception {
        // an unseeded key has no row to increment
        try {
            UniqueKeyMaster.incrementKey(db, "MISSING");
            fail();
        } catch (Exception e) {
            assertEquals("need key registed.", e.getMessage());
        }
        // a shelf id already in use is refused, not replaced
        assertEquals(0, StorageMaster.insertStorage(db, 1, "Again"));
        assertEquals("기본책장", StorageMaster.findStorage(db, null, 1).get("SM_STORAGE_TITLE"));
        // a content id in use is refused and the shelf count stays as it was
        addBook(db, 5, "Alpha", "O5");
        try {
            addBook(db, 5, "Alpha again", "O6");
            fail();
        } catch (Exception e) {
            assertEquals("insert fail", e.getMessage());
        }
        assertEquals("1", StorageMaster.findStorage(db, null, 1).get("SM_CONTENT_COUNT"));
        // storage 0 lists every shelf without a password; books on a locked shelf stay hidden
        StorageMaster.insertStorageWithPassword(db, 2, "Locked", "pw");
        ContentMasterDao.moveStorage(db, 5, 1, 2);
        assertNull(ContentQuery.findStorageContents(db, 0, "CM.CM_REG_DATE", "DESC"));
        assertEquals(1, ContentQuery.findStorageContents(db, 2, "CM.CM_REG_DATE", null).size());
        // sort arguments cannot carry SQL
        try {
            ContentQuery.findStorageContents(db, 0, "CM_TITLE; DROP TABLE CONTENT_MASTER", "ASC");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // library info without a login UI is not stored
        Info noUi = new Persister().read(LibraryForm.class, "<ROOT><INFO><ID>L2</ID><TITLE>T</TITLE></INFO></ROOT>").getInfo();
        assertEquals(-1, AppSettings.insertLibraryInfo(db, noUi, ""));
        assertEquals(-1, AppSettings.updateLibraryInfo(db, null));
        assertNull(LibraryMaster.findAllLibraries(db, null));
    }
}
