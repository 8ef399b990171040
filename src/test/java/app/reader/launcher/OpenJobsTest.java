package app.reader.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.content.UniqueKeyMaster;
import app.download.DeviceIdProvider;
import app.download.FileUtil2;
import app.download.SerializableUtil;
import app.drm.DrmZipArchive;
import app.storage.StoragePaths;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.abooka.imageviewer.AbookaZipLoader;
import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;
import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stub.server.LibraryServer;

/** Job 21: BookLauncher opens the app's stored books after the server's loan check. */
@RunWith(RobolectricTestRunner.class)
public class OpenJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    /** A loan of the stand-in's book to the member m100 of lib1, as the library's site makes it. */
    public static LibraryServer.Loan lend(String bookSeq) throws Exception {
        LibraryServer server = AppHarness.server();
        synchronized (server) {
            LibraryServer.Loan loan = new LibraryServer.Loan();
            loan.order = "t" + System.nanoTime();
            loan.bookSeq = bookSeq;
            loan.memSeq = "m100";
            loan.libId = "lib1";
            loan.start = System.currentTimeMillis();
            loan.end = loan.start + 14 * 24 * 3600 * 1000L;
            server.loans.put(loan.order, loan);
            return loan;
        }
    }

    /**
     * Stores a book file of the stand-in's data the way DownloadingActivity stores a downloaded
     * book of DRM kind NONE: a new content id, <book dir>/<id>.<ext> (image zips: their page index
     * from AbookaZipLoader as the row's ebook info), then the content row.
     */
    public static ContentRecord store(Context context, String file, String type, String drm, String order,
                                      String endDate, String license) throws Exception {
        int id = UniqueKeyMaster.incrementGlobalKey(SqliteManager.getInstance(context));
        String dir = StoragePaths.getBookDir(context, id);
        new File(dir).mkdirs();
        String path = dir + id + file.substring(file.lastIndexOf('.'));
        FileUtil2.copyFile(new File("stubs/server/data/" + file), new File(path), true);
        String info = "";
        if (type.equals("ZIP")) {
            DrmZipArchive archive = new DrmZipArchive(drm, path, DeviceIdProvider.getDeviceId(context), license, type);
            info = AbookaZipLoader.loadZipImages(context, archive, new android.os.Handler(android.os.Looper.getMainLooper()),
                    new IprThreadStopDataUtil()).content;
        }
        ContentMasterDao.insertContent(SqliteManager.getInstance(context), id, order + "_uuid", type, path, drm,
                file, "Example Press", "", "", "", license, info, "lib1", order, order, "2024-01-01 00:00:00",
                "9780000000011", "2024-01-01 00:00:00", endDate, "L", "First Library", "");
        return ContentQuery.findContentById(SqliteManager.getInstance(context), id);
    }

    @Test
    public void opensEachKindAfterTheLoanCheck() throws Exception {
        Activity main = AppHarness.startApp();
        AppHarness.signIn(main, "reader", "secret");

        // EPUB without DRM: the stored period has run out, the server's check renews it, and the
        // reader gets a temporary copy of the book with the viewer's extras
        LibraryServer.Loan loan = lend("b1");
        ContentRecord epub = store(main, "book1.epub", "EPUB", "NONE", loan.order, "2001-01-01 00:00:00", "");
        BookLauncher.openBookAfterCheck(main, epub);
        Intent[] started = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (started[0] = AppHarness.nextStarted(main)) != null, 10000));
        assertEquals(EpubWebViewActivity.class.getName(), started[0].getComponent().getClassName());
        String temp = started[0].getStringExtra("EPUB_URL");
        assertEquals(StoragePaths.getHiddenTempDir(main) + "/" + epub.contentId + "/" + epub.contentId + ".epub", temp);
        assertTrue(new File(temp).isFile());
        assertEquals(loan.order, started[0].getStringExtra("order_seq"));
        assertTrue(started[0].getSerializableExtra("CONTENT_INFO") != null);
        assertTrue(ContentQuery.findContentById(SqliteManager.getInstance(main), epub.contentId).endDate.startsWith(
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(loan.end))));

        // the loan was returned in the library: no renewal, the stored period ends it
        LibraryServer.Loan ended = lend("b1");
        ended.returned = true;
        BookLauncher.openBookAfterCheck(main, store(main, "book1.epub", "EPUB", "NONE", ended.order, "2001-01-01 00:00:00", ""));
        assertTrue(AppHarness.waitFor(() -> "책의 대출기한이 유효하지 않습니다.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(null, AppHarness.nextStarted(main));

        // KM: MarkAny refuses the licence, the book does not open
        IprUrlParam km = new IprUrlParam();
        BookLauncher.openBookAfterCheck(main, store(main, "book1.epub", "EPUB", "KM", lend("b1").order, "", SerializableUtil.serialize(km)));
        assertTrue(AppHarness.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("복호화에 실패하였습니다."), 10000));
        assertEquals(null, AppHarness.nextStarted(main));

        // MOA: the book's files, as the download left them unpacked, are packed again for the reader
        ContentRecord moa = store(main, "book4.epub", "EPUB", "MOA", lend("b4").order, "", "");
        File moaDir = new File(StoragePaths.getBookDir(main, moa.contentId));
        app.storage.ZipUtil.unzip(new File(moa.orgFilePath), moaDir);
        new File(moa.orgFilePath).delete();
        BookLauncher.openBookAfterCheck(main, moa);
        assertTrue(AppHarness.waitFor(() -> (started[0] = AppHarness.nextStarted(main)) != null, 10000));
        assertTrue(new File(started[0].getStringExtra("EPUB_URL")).isFile());

        // image zip and PDF go to their own viewers
        ContentRecord zip = store(main, "book3.zip", "ZIP", "NONE", lend("b3").order, "", "");
        BookLauncher.openBookAfterCheck(main, zip);
        assertTrue(AppHarness.waitFor(() -> (started[0] = AppHarness.nextStarted(main)) != null, 10000));
        assertEquals(BookLauncherActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(zip.contentId, started[0].getIntExtra("CONTENT_ID", -1));
        BookLauncher.openBookAfterCheck(main, store(main, "book2.pdf", "PDF", "NONE", lend("b2").order, "", ""));
        assertTrue(AppHarness.waitFor(() -> (started[0] = AppHarness.nextStarted(main)) != null, 10000));
        assertEquals(EzPdfActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void showsAnImageBookPageByPage() throws Exception {
        Activity main = AppHarness.startApp();
        ContentRecord zip = store(main, "book3.zip", "ZIP", "NONE", "o3", "", "");
        BookLauncher.openBookAfterCheck(main, zip);
        Activity viewer = org.robolectric.Robolectric.buildActivity(BookLauncherActivity.class, AppHarness.nextStarted(main)).setup().get();
        assertEquals("1/3", viewer.getTitle().toString());
        android.view.View page = viewer.findViewById(android.R.id.content);
        page = ((android.view.ViewGroup) page).getChildAt(0);
        assertTrue(((android.widget.ImageView) page).getDrawable() != null);
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, page.getWidth() - 1, 10, 0));
        assertEquals("2/3", viewer.getTitle().toString());
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 0, 10, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 0, 10, 0));
        assertEquals("1/3", viewer.getTitle().toString());
    }

    @Test
    public void playsAnAudioBook() throws Exception {
        com.welvidex.ebooklib.epublib.MainActivity main = AppHarness.signIn(AppHarness.startApp(), "reader", "secret");
        AppHarness.borrow("lib1", "m100", "b6");
        android.webkit.WebView loans = main.findViewById(R.id.webView1);
        // from the book list the app opened after login, the site's link to its loans page, which links
        // the audio book to the app's audio viewer
        String page = AppHarness.tapLink(loans, AppHarness.finishPage(loans), "대여목록");
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"(" + java.util.regex.Pattern.quote(
                main.getString(R.string.url_playaudio_get)) + "([^\"]*))\"").matcher(page);
        assertTrue(link.find());
        assertTrue(org.robolectric.Shadows.shadowOf(loans).getWebViewClient().shouldOverrideUrlLoading(loans, link.group(1)));
        Intent opened = AppHarness.nextStarted(main);
        String url = java.net.URLDecoder.decode(link.group(2), "UTF-8");
        assertEquals(url, opened.getStringExtra("URL"));
        Activity viewer = org.robolectric.Robolectric.buildActivity(com.welvidex.ebooklib.epublib.AudioViewerActivity.class, opened).setup().get();
        android.webkit.WebView web = viewer.findViewById(R.id.audioView);
        assertEquals(url, org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        AppHarness.finishPage(web); // the page's part list goes to the app's bridge
        Intent player = AppHarness.nextStarted(viewer);
        assertEquals(audio.AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(viewer.isFinishing());
        org.json.JSONArray parts = new org.json.JSONArray(player.getStringExtra("data"));
        assertEquals(2, parts.length());
        for (int i = 0; i < parts.length(); i++) { // each part is a file the site serves; the host plays it
            String stream = parts.getJSONObject(i).getString("streamurl");
            assertTrue(AppHarness.fetch(stream).startsWith("RIFF"));
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(stream),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Activity audioPlayer = org.robolectric.Robolectric.buildActivity(audio.AudioPlayerActivity.class, player).setup().get();
        AppHarness.waitFor(() -> true, 100);
        android.view.View screen = audioPlayer.getWindow().getDecorView();
        assertTrue(AppHarness.dump(screen).contains("Sixth Book 1 (1/2)"));
        assertTrue(((android.media.MediaPlayer) org.robolectric.util.ReflectionHelpers.getField(audioPlayer, "player")).isPlaying());
        java.util.ArrayList<android.view.View> next = new java.util.ArrayList<>();
        screen.findViewsWithText(next, "다음", android.view.View.FIND_VIEWS_WITH_TEXT);
        next.get(0).performClick();
        assertTrue(AppHarness.dump(screen).contains("Sixth Book 2 (2/2)"));
        AppHarness.waitFor(() -> true, 100);
        android.media.MediaPlayer second = org.robolectric.util.ReflectionHelpers.getField(audioPlayer, "player");
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(parts.getJSONObject(1).getString("streamurl")),
                org.robolectric.Shadows.shadowOf(second).getDataSource());
        assertTrue(second.isPlaying());
    }
}
