package com.welvidex.ebooklib.epublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welvidex.ebooklib.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.settings.AppSettings;
import app.storage.StoragePaths;

/** Job 19: DownloadingActivity from a content link, with the host completing DownloadManager's part. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    /** Lends a book to lib1's member m100 on the library's site; returns the content link and order. */
    static String[] lend(String bookSeq) throws Exception {
        return AppHarness.borrow("lib1", "m100", bookSeq);
    }

    /** Starts DownloadingActivity for the link from the given screen, as the app does, and runs it. */
    static Activity download(Activity from, String link, boolean hostDownloads) throws Exception {
        from.startActivityForResult(new Intent(from, DownloadingActivity.class).putExtra("contentUrl", link), 11);
        return AppHarness.runDownloading(AppHarness.nextStarted(from), hostDownloads);
    }

    @Test
    public void downloadsEpubFromContentLinkThenAnswersOwnedBook() throws Exception {
        Activity main = AppHarness.startApp();
        String[] loan = lend("b1");
        assertTrue(loan[0].startsWith(main.getString(R.string.common_eb_scheme)));

        Activity down = download(main, loan[0], true);
        assertEquals(Activity.RESULT_OK, shadowOf(down).getResultCode());
        assertEquals("1", AppSettings.getLibraryXmlVersion(main));
        HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, "lib1");
        assertEquals("m100", lib.get("LM_MEM_SEQ"));
        ContentRecord book = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(main), loan[1]);
        assertEquals("First Book", book.title);
        assertEquals(AppHarness.server().books.get("b1").writer, book.writer);
        assertEquals("NONE", book.drmType);
        assertEquals("First Library", book.libraryTitle);
        assertTrue(new File(StoragePaths.getBookDir(main, book.contentId) + book.contentId + ".epub").length() > 0);
        assertTrue(new File(StoragePaths.getTmpFilePath(main, book.contentId)).length() > 0); // the cover

        Activity again = download(main, loan[0], false);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(again).getResultCode());
        assertEquals(loan[1], shadowOf(again).getResultIntent().getStringExtra("order_seq"));
    }

    @Test
    public void storesPdfAndImageZip() throws Exception {
        Activity main = AppHarness.startApp();
        String[] pdf = lend("b2");
        assertEquals(Activity.RESULT_OK, shadowOf(download(main, pdf[0], true)).getResultCode());
        ContentRecord book = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(main), pdf[1]);
        assertTrue(new File(StoragePaths.getBookDir(main, book.contentId) + book.contentId + ".pdf").length() > 0);

        String[] zip = lend("b3");
        assertEquals(Activity.RESULT_OK, shadowOf(download(main, zip[0], true)).getResultCode());
        ArrayList latest = ContentQuery.findLatestContent(SqliteManager.getInstance(main));
        ContentRecord images = (ContentRecord) latest.get(0);
        assertEquals("zip", images.type.toLowerCase());
        assertEquals(zip[1], images.uuid);
        assertTrue(images.ebookInfo, images.ebookInfo.length() > 0); // the page index AbookaZipLoader made
        assertTrue(new File(StoragePaths.getTmpFilePath(main, images.contentId)).length() > 0); // its thumbnail
    }

    @Test
    public void moaBookStopsAtLicenceRefusal() throws Exception {
        Activity main = AppHarness.startApp();
        String[] moa = lend("b4");
        Activity down = download(main, moa[0], false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(down).getResultCode());
        assertEquals("인증에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(ContentQuery.existsByOrderSeq(SqliteManager.getInstance(main), moa[1]));
    }
}
