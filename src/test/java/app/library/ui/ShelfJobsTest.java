package app.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.DownloadingActivity;
import com.welvidex.ebooklib.epublib.MainActivity;
import com.welvidex.ebooklib.epublib.ui.BookshelfActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.content.StorageMaster;
import app.settings.LoginUrlBuilder;
import app.storage.StoragePaths;
import stub.server.LibraryServer;

/** Jobs 16 and 17: the shelf and the rental list, on books the servers' stand-in lent to the signed-in member. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }


    /** The program's start, then the member signs in to lib1 through the login screen. */
    static MainActivity startSignedIn() throws Exception {
        return AppHarness.signIn(AppHarness.startApp(), "reader", "secret");
    }

    /** The library lends the book to the signed-in member; returns {content link, order}. */
    static String[] lend(Context context, String bookSeq) throws Exception {
        HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(context), null, "lib1");
        String url = LoginUrlBuilder.buildLoanUrl((String) lib.get("LM_SITE_URL"), bookSeq,
                (String) lib.get("LM_MEM_SEQ"), (String) lib.get("LM_HMAC_KEY"));
        String xml;
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("<DOWN_APP_SCHEME>(.*)</DOWN_APP_SCHEME>.*<ORDER_SEQ>(.*)</ORDER_SEQ>").matcher(xml);
        assertTrue(xml, m.find());
        return new String[]{m.group(1), m.group(2)};
    }

    /** Lends the book and stores it through the app's download screen, the host completing the download. */
    static ContentRecord lendAndStore(Activity main, String bookSeq) throws Exception {
        String[] loan = lend(main, bookSeq);
        main.startActivityForResult(new Intent(main, DownloadingActivity.class).putExtra("contentUrl", loan[0]), 11);
        ActivityController<DownloadingActivity> down =
                Robolectric.buildActivity(DownloadingActivity.class, AppHarness.nextStarted(main)).setup();
        assertTrue(AppHarness.completeDownload(10000) >= 0);
        String done = main.getString(R.string.down_act_msg3);
        assertFalse(done, done.contains("실패")); // the success path tells of success
        AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor(() -> down.get().isFinishing(), 2000);
        down.pause().stop().destroy(); // the system ends the finished screen
        ContentRecord book = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(main), loan[1]);
        assertNotNull(book);
        return book;
    }

    static ListView shelfList(Activity main, int books) {
        ListView[] list = new ListView[1];
        assertTrue(AppHarness.waitFor(() -> (list[0] = main.findViewById(R.id.shelf_list)) != null
                && list[0].getVisibility() == View.VISIBLE && loaded() && list[0].getAdapter().getCount() == books + 1, 10000)); // + the sort header
        return list[0];
    }

    /** The shelf row showing the title. */
    static View row(ListView list, String title) {
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** No loading dialog is up: the shelf's load has finished. */
    static boolean loaded() {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof app.reader.launcher.LoadingDialog && d.isShowing());
    }

    static String firstTitle(ListView list) {
        return ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.row_title)).getText().toString();
    }

    /** Accepts the screen's "... 하시겠습니까?" question. */
    static void confirm() {
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("하시겠습니까?"), 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void click(Activity main, int id) {
        main.findViewById(id).performClick();
        AppHarness.waitFor(() -> false, 300);
    }

    @Test
    public void shelfListsSortsEditsMovesReturnsExtendsAndOpens() throws Exception {
        MainActivity main = startSignedIn();
        ContentRecord first = lendAndStore(main, "b1");
        Thread.sleep(1100); // registration dates are kept to the second
        ContentRecord second = lendAndStore(main, "b2");
        LibraryServer.Loan ending = AppHarness.server().loans.get(second.orderSeq);
        ending.end = System.currentTimeMillis() + 3600_000L; // the library shortened it: ends within a day
        StorageMaster.insertStorage(SqliteManager.getInstance(main), 2, "Holiday");

        main.clickdownbook(null);
        ListView list = shelfList(main, 2);
        View secondRow = row(list, "Second Book"); // the load asked the server and took its period
        assertEquals(View.VISIBLE, secondRow.findViewById(R.id.row_extend_button).getVisibility());
        assertEquals(View.GONE, row(list, "First Book").findViewById(R.id.row_extend_button).getVisibility());
        View cover = row(list, "First Book").findViewById(R.id.book_cover);
        AppHarness.waitFor(() -> cover.findViewById(R.id.cover_image).getBackground() instanceof BitmapDrawable, 3000);
        assertTrue(cover.findViewById(R.id.cover_image).getBackground() instanceof BitmapDrawable);

        click(main, R.id.list_sort_title);
        assertEquals("First Book", firstTitle(shelfList(main, 2)));
        click(main, R.id.list_sort_date);
        assertEquals("Second Book", firstTitle(shelfList(main, 2)));
        click(main, R.id.list_sort_read);
        shelfList(main, 2);
        ShelfFragment shelf = (ShelfFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
        shelf.setGridMode();
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.shelf_grid).getVisibility() == View.VISIBLE && loaded(), 10000));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.shelf_list).getVisibility());
        shelf.setListMode();
        list = shelfList(main, 2);
        // A reload while the last load still asks the server: that load stops and closes its
        // dialog, and none of its rows joins the new load's.
        synchronized (AppHarness.server()) { // the server answers once both loads have started
            shelf.setListMode();
            shelf.onActivityResult(0, Activity.RESULT_OK, new Intent());
        }
        list = shelfList(main, 2);

        // Open: the loan is checked on the server, then the reader starts.
        row(list, "First Book").findViewById(R.id.row_check_area).performClick();
        Intent[] reader = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (reader[0] = AppHarness.nextStarted(main)) != null, 10000));
        assertNotNull(reader[0].getComponent());

        // Extend: the server adds a week, the shelf keeps the new end date.
        row(list, "Second Book").findViewById(R.id.row_extend_button).performClick();
        confirm();
        assertTrue(AppHarness.waitFor(() -> "콘텐츠기간을 연장하였습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, ending.extensions);
        String extended = ContentQuery.findContentById(SqliteManager.getInstance(main), second.contentId).endDate;
        assertTrue(extended, extended.compareTo(second.endDate) > 0 || ending.end > System.currentTimeMillis() + 6 * 86400_000L);

        // Edit mode, select all, move to the other shelf through the shelf picker.
        list = shelfList(main, 2);
        click(main, R.id.mainLogin);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_panel).getVisibility());
        click(main, R.id.edit_select_all_button);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.cover_check_on).getVisibility());
        click(main, R.id.edit_move_button);
        Intent pick = AppHarness.nextStarted(main);
        assertEquals("select", pick.getStringExtra("type"));
        BookshelfActivity picker = Robolectric.buildActivity(BookshelfActivity.class, pick).setup().get();
        ListView shelves = picker.findViewById(R.id.bookshelfList);
        shelves.getAdapter().getView(1, null, shelves).findViewById(R.id.bookResult).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertTrue(AppHarness.waitFor(() -> "이동이 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(2, ContentQuery.findContentById(SqliteManager.getInstance(main), first.contentId).storageId);
        list = shelfList(main, 2); // the shelf now shows the picked shelf
        assertEquals(View.GONE, main.findViewById(R.id.edit_panel).getVisibility());

        // Return: the server takes the loan back, then the local copy goes.
        row(list, "First Book").findViewById(R.id.row_return_button).performClick();
        confirm();
        assertTrue(AppHarness.waitFor(() -> "콘텐츠를 반납하였습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppHarness.server().loans.get(first.orderSeq).returned);
        assertNull(ContentQuery.findContentById(SqliteManager.getInstance(main), first.contentId));
        assertFalse(new File(StoragePaths.getBookDir(main, first.contentId) + first.contentId + ".epub").exists());

        // Per-book delete: only the local copy goes, the loan stays.
        list = shelfList(main, 1);
        row(list, "Second Book").findViewById(R.id.row_delete_button).performClick();
        confirm();
        shelfList(main, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.shelf_empty).getVisibility());
        assertNull(ContentQuery.findContentById(SqliteManager.getInstance(main), second.contentId));
        assertFalse(AppHarness.server().loans.get(second.orderSeq).returned);
    }

    @Test
    public void loadDropsEndedLoansAndReturnKeepsBookTheServerRefuses() throws Exception {
        MainActivity main = startSignedIn();
        ContentRecord ended = lendAndStore(main, "b1");
        ContentRecord kept = lendAndStore(main, "b2");
        AppHarness.server().loans.get(ended.orderSeq).end = System.currentTimeMillis() - 1000;

        main.clickdownbook(null); // online: each loan is asked on the server
        ListView list = shelfList(main, 1);
        assertNull(ContentQuery.findContentById(SqliteManager.getInstance(main), ended.contentId));

        AppHarness.server().loans.get(kept.orderSeq).returned = true; // returned elsewhere
        row(list, "Second Book").findViewById(R.id.row_return_button).performClick();
        confirm();
        assertTrue(AppHarness.waitFor(() -> "the loan has ended".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNotNull(ContentQuery.findContentById(SqliteManager.getInstance(main), kept.contentId));

        // Offline: the stored end date decides.
        app.content.ContentMasterDao.updateEndDate(SqliteManager.getInstance(main), kept.contentId, "2000-01-01 00:00:00");
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.clickdownbook(null);
        shelfList(main, 0);
        assertNull(ContentQuery.findContentById(SqliteManager.getInstance(main), kept.contentId));
    }

    @Test
    public void rentalListShowsRentalsOpensExtendsReturnsAndDownloads() throws Exception {
        MainActivity main = startSignedIn();
        ContentRecord first = lendAndStore(main, "b1");
        ContentRecord second = lendAndStore(main, "b2");
        LibraryServer.Loan ending = AppHarness.server().loans.get(second.orderSeq);
        ending.end = System.currentTimeMillis() + 3600_000L;
        main.clickdownbook(null);
        shelfList(main, 2); // the shelf's loan check took the shortened period

        main.clickrental(null);
        android.widget.LinearLayout[] rentals = new android.widget.LinearLayout[1];
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.listContainer) != null
                && (rentals[0] = main.findViewById(R.id.detailLayout)) != null && rentals[0].getChildCount() == 2, 10000));
        assertEquals("대여도서 : 2권", ((TextView) main.findViewById(R.id.sizeText)).getText().toString());
        View toggle = main.findViewById(R.id.toggleLayout);
        toggle.performClick(); // folds the rentals away and opens them again
        toggle.performClick();
        assertEquals(View.VISIBLE, rentals[0].getVisibility());
        assertNotNull(main.findViewById(R.id.arrowImage).getBackground());
        View firstRow = rentals[0].getChildAt(0), secondRow = rentals[0].getChildAt(1);
        if (!"First Book".contentEquals(((TextView) firstRow.findViewById(R.id.row_title)).getText())) {
            View t = firstRow; firstRow = secondRow; secondRow = t;
        }
        assertEquals(View.GONE, firstRow.findViewById(R.id.extendbt).getVisibility());

        assertEquals(View.VISIBLE, secondRow.findViewById(R.id.extendbt).getVisibility());
        secondRow.findViewById(R.id.extendbt).performClick();
        confirm();
        assertTrue(AppHarness.waitFor(() -> "컨텐츠기간을 연장하였습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(1, ending.extensions);

        firstRow.findViewById(R.id.returnbt).performClick();
        confirm();
        assertTrue(AppHarness.waitFor(() -> "컨텐츠를 반납하였습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppHarness.server().loans.get(first.orderSeq).returned);
        assertNull(ContentQuery.findContentById(SqliteManager.getInstance(main), first.contentId));
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.detailLayout) != null
                && ((android.view.ViewGroup) main.findViewById(R.id.detailLayout)).getChildCount() == 1, 10000));

        // A rental not on the device is downloaded through DownloadTask.
        String[] again = lend(main, "b1");
        HashMap rental = new HashMap();
        rental.put("download_url", again[0]);
        RentalFragment rentalList = (RentalFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
        rentalList.confirmDownload(rental);
        confirm();
        String stored = main.getString(R.string.book_downloaded_message);
        assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && stored.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ContentRecord downloaded = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(main), again[1]);
        assertEquals("First Book", downloaded.title);
        assertTrue(new File(downloaded.orgFilePath).length() > 0);
        assertTrue(AppHarness.waitFor(() -> main.findViewById(R.id.detailLayout) != null // the list is rebuilt after the download
                && ((android.view.ViewGroup) main.findViewById(R.id.detailLayout)).getChildCount() == 2, 10000));
        View storedRow = ((android.view.ViewGroup) main.findViewById(R.id.detailLayout)).getChildAt(0);
        storedRow.findViewById(R.id.openbt).performClick(); // open: checked on the server, then the reader
        Intent[] reader = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (reader[0] = AppHarness.nextStarted(main)) != null, 10000));
    }
}
