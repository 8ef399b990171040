package com.welvidex.ebooklib.epublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.abooka.AbookaImportEbook_Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.content.BookListTable;
import app.content.ContentQuery;
import app.content.ReadStatusMaster;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.library.ui.LibraryWebFragment;
import app.settings.AppSettings;
import stub.server.LibraryServer;

/** Job 5 (push messages through the app's messaging service) and job 7 (read-status upload). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
    }

    /** Delivers a message to the app's messaging service as Firebase does: an intent to the service. */
    static void deliver(Intent message) {
        Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);
        AppHarness.waitFor(() -> true, 100);
    }

    static Intent push(String flag, String orderNo, String link) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("flag", flag).putExtra("order_no", orderNo)
                .putExtra("mem_id", "reader").putExtra("library_no", "lib1").putExtra("link_url", link)
                .putExtra("title", "First Book").putExtra("author", "A. Writer").putExtra("publisher", "Example Press")
                .putExtra("issue_date", "2024-01-01");
    }

    static AlertDialog acceptDialog(String messagePart) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains(messagePart));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true, 100);
        return dialog;
    }

    @Test
    public void pushMessagesLoanReturnOpenPagesAndRegisterTheToken() throws Exception {
        LibraryServer server = AppHarness.server();
        MainActivity main = AppHarness.signIn(AppHarness.startApp(), "reader", "secret");
        HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, AppSettings.getUserId(main));
        String site = (String) lib.get("LM_SITE_URL");

        // a new token is stored and registered with the library the user is signed in to
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1"));
        assertEquals("tok-1", AppSettings.getFcmToken(main));
        LibraryServer.Member member = server.members.stream().filter(m -> m.seq.equals("m100")).findFirst().get();
        assertTrue(AppHarness.waitFor(() -> "tok-1".equals(member.pushToken), 10000));
        assertEquals("N", member.pushYn);

        // auto-loan: the loan is asked for on the library's site and the book imported
        deliver(push("AUTO_LOAN", "b1", ""));
        acceptDialog("자동대출되었습니다");
        Intent[] next = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (next[0] = AppHarness.nextStarted(main)) != null, 8000));
        assertEquals(AbookaImportEbook_Activity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getDataString().startsWith(main.getString(R.string.EbookClientEvent)));
        LibraryServer.Loan loan = server.loans.values().stream().filter(l -> l.memSeq.equals("m100") && l.bookSeq.equals("b1")
                && l.active()).findFirst().get();
        AbookaImportEbook_Activity importer = Robolectric.buildActivity(AbookaImportEbook_Activity.class, next[0]).setup().get();
        assertTrue(AppHarness.waitFor(() -> (next[0] = AppHarness.nextStarted(importer)) != null, 8000));
        assertEquals(DownloadingActivity.class.getName(), next[0].getComponent().getClassName());
        Robolectric.buildActivity(DownloadingActivity.class, next[0]).setup();
        AppHarness.completeDownload(8000);
        assertTrue(AppHarness.waitFor(() -> ContentQuery.existsByOrderSeq(SqliteManager.getInstance(main), loan.order), 8000));

        // auto-return: the local copy of that order is deleted
        deliver(push("AUTO_RET", loan.order, ""));
        assertTrue(AppHarness.waitFor(() -> !ContentQuery.existsByOrderSeq(SqliteManager.getInstance(main), loan.order), 3000));

        // notice, QnA and new-book messages: confirming opens the linked page signed in for the member
        String[][] pages = {{"NOTICE", "이 게시되었습니다"}, {"QNA", "답변이 게시되었습니다"}, {"NEW_BOOK", "도서가 입고되었습니다"}};
        for (String[] page : pages) {
            deliver(push(page[0], null, "notice"));
            acceptDialog(page[1]);
            assertTrue(AppHarness.waitFor(() -> shown(main) instanceof LibraryWebFragment && shown(main).getView() != null
                    && shadowOf((WebView) shown(main).getView().findViewById(R.id.webView1)).getLastLoadedUrl().startsWith(site + "login?"), 3000));
            String url = shadowOf((WebView) shown(main).getView().findViewById(R.id.webView1)).getLastLoadedUrl();
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setInstanceFollowRedirects(false);
            assertEquals(302, http.getResponseCode());
            assertEquals(site + "notice", http.getHeaderField("Location"));
            http.disconnect();
            AppHarness.waitFor(() -> true, 300);
        }
    }

    /** b2c build: reading progress the reader queued goes to the read-status server when the library opens. */
    @Test
    @Config(qualifiers = "mcc998") // the b2c build's settings (res/values-mcc998)
    public void readStatusIsUploadedAndClearedOnZero() throws Exception {
        LibraryServer server = AppHarness.server();
        MainActivity main = AppHarness.signIn(AppHarness.startApp(), "reader2", "secret2!");
        String lib = AppSettings.getUserId(main);
        // as the EPUB reader queues a page's progress
        BookListTable.insertBookListEntry(SqliteManager.getInstance(main), null, "m200", lib, "b1::h", "9780000000011", "35", null, "EPUB");
        assertEquals(1, ReadStatusMaster.getBooks(SqliteManager.getInstance(main), null, lib, "m200").size());

        main.clicklibrary(null);
        assertTrue(AppHarness.waitFor(() -> server.readStatus.containsKey("m200"), 8000));
        assertTrue(server.readStatus.get("m200"), server.readStatus.get("m200").contains("9780000000011_EPUB"));
        assertTrue(server.readStatus.get("m200").contains("\"PERCENTAGE\":\"35\""));
        assertTrue(AppHarness.waitFor(() -> ReadStatusMaster.getBooks(SqliteManager.getInstance(main), null, lib, "m200").isEmpty(), 5000));
    }
}
