package com.welvidex.ebooklib.epublib.ezpdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.content.UniqueKeyMaster;
import app.download.SerializableUtil;
import app.gallery.ThumbnailGallery;
import app.reader.launcher.BookLauncher;
import app.storage.StoragePaths;
import udk.android.reader.view.pdf.PDFView;

import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

/** PDF reader (JOBS.md 23): a downloaded PDF opened from the program's start through BookLauncher. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }


    /** A 3-page PDF with text on each page ("apple" on pages 2 and 3) and a 2-entry outline. */
    private static byte[] samplePdf() {
        String[] texts = {"Page one", "An apple here", "Another apple"};
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R /Outlines 3 0 R >>");
        objs.add("<< /Type /Pages /Kids [7 0 R 9 0 R 11 0 R] /Count 3 >>");
        objs.add("<< /Type /Outlines /First 4 0 R /Last 5 0 R /Count 2 >>");
        objs.add("<< /Title (Chapter 1) /Parent 3 0 R /Next 5 0 R /Dest [7 0 R /Fit] >>");
        objs.add("<< /Title (Chapter 2) /Parent 3 0 R /Prev 4 0 R /Dest [11 0 R /Fit] >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < texts.length; i++) {
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 6 0 R >> >> /Contents "
                    + (8 + 2 * i) + " 0 R >>");
            String stream = "BT /F1 18 Tf 40 300 Td (" + texts[i] + ") Tj ET";
            objs.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Stores a PDF book the way DownloadingActivity does: id from the global key, file in the book dir, database row. */
    private static int installBook(Context ctx, String drm, String license) throws Exception {
        int id = UniqueKeyMaster.incrementGlobalKey(SqliteManager.getInstance(ctx));
        File dir = new File(StoragePaths.getBookDir(ctx, id));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".pdf"))) {
            out.write(samplePdf());
        }
        if (drm.equals("NONE")) {
            ContentMasterDao.insertContentPartial(SqliteManager.getInstance(ctx), id, "uuid" + id, "PDF", "", drm,
                    "Sample PDF", "", "", "", "lib1", "o" + id, "d" + id, "20240101", "", "", "", "", "First Library", "");
        } else {
            ContentMasterDao.insertContent(SqliteManager.getInstance(ctx), id, "uuid" + id, "PDF", "", drm,
                    "Sample PDF", "", "", "", "", license, "", "lib1", "o" + id, "d" + id, "20240101", "", "", "", "",
                    "First Library", "");
        }
        return id;
    }

    /** Opens the book as the shelf does (BookLauncher.openBookAfterCheck) and follows to the reader. */
    private static EzPdfActivity open(Activity main, int id) {
        ContentRecord record = ContentQuery.findContentById(SqliteManager.getInstance(main), id);
        BookLauncher.openBookAfterCheck(main, record);
        Intent intent = AppHarness.nextStarted(main);
        assertEquals(EzPdfActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EzPdfActivity.class, intent).setup().get();
    }

    private static EzPdfActivity openNew(Activity main) throws Exception {
        EzPdfActivity reader = open(main, installBook(main, "NONE", ""));
        assertTrue(AppHarness.waitFor(() -> view().getPageCount() == 3 && reader.menuLayer != null, 10000));
        idle(500);
        return reader;
    }

    private static PDFView view() {
        return EzPdfActivity.getActivePdfView();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** A tap on the reader's window (through the overlays above the page) at x, half-way down. */
    private static void tap(EzPdfActivity reader, float x) {
        tap(reader, x, reader.screenHeight / 2f);
    }

    /** A tap on the reader's window where the control with the given id shows. */
    private static void tapOn(EzPdfActivity reader, int id) {
        View control = reader.findViewById(id);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        tap(reader, at[0] + control.getWidth() / 2f, at[1] + control.getHeight() / 2f);
    }

    private static void tap(EzPdfActivity reader, float x, float y) {
        View v = reader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000); // past the double-tap window
    }

    private static String stored(Context ctx, int id) {
        return ContentQuery.findContentById(SqliteManager.getInstance(ctx), id).positionRate;
    }

    @Test
    public void opensAtStoredPageAndSavesPositionOnEachPageChange() throws Exception {
        Activity main = AppHarness.startApp();
        int id = installBook(main, "NONE", "");
        EzPdfActivity reader = open(main, id);
        assertTrue(AppHarness.waitFor(() -> view().getPageCount() == 3, 10000));
        assertEquals(1, view().getPage());
        view().nextPage();
        assertTrue(AppHarness.waitFor(() -> "2/3".equals(stored(main, id)), 3000));
        view().nextPage();
        assertTrue(AppHarness.waitFor(() -> "3/3".equals(stored(main, id)), 3000));
        ContentRecord record = ContentQuery.findContentById(SqliteManager.getInstance(main), id);
        assertEquals(3, IprEpubViewerParamUtil.deserializeParam(main, record.ebookInfo).contentInfo.lastReadPageNo);

        reader.finish();
        open(main, id);
        assertTrue(AppHarness.waitFor(() -> view().getPageCount() == 3, 10000));
        assertEquals(3, view().getPage());
        assertEquals("Sample PDF", ((TextView) EzPdfActivity.getActivePdfView().getRootView()
                .findViewById(R.id.page_title)).getText().toString());
    }

    @Test
    public void tapsTurnPagesAndSeekBarJumps() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        tap(reader, reader.screenWidth * 0.95f);
        assertEquals(2, view().getPage());
        tap(reader, reader.screenWidth * 0.05f);
        assertEquals(1, view().getPage());
        tap(reader, reader.screenWidth * 0.5f); // the middle turns no page
        assertEquals(1, view().getPage());

        SeekBar seek = reader.findViewById(R.id.sb_page);
        assertEquals(2, seek.getMax());
        seek.setProgress(2);
        assertEquals("3/3", ((TextView) reader.findViewById(R.id.page_progress_text)).getText().toString());
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 3, 3000));
    }

    @Test
    public void thumbnailStripShowsPagesAndJumps() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        reader.findViewById(R.id.btm_bar_layer).performClick();
        ThumbnailGallery gallery = findGallery(reader.getWindow().getDecorView());
        assertNotNull(gallery);
        assertTrue(AppHarness.waitFor(() -> gallery.isShown() && gallery.getChildCount() > 0, 3000));
        assertEquals(3, gallery.getAdapter().getCount());
        ImageView thumb = gallery.getChildAt(0).findViewById(app.ui.ResourceIds.thumbnailImage);
        assertTrue(AppHarness.waitFor(() -> thumb.getDrawable() != null, 5000));

        gallery.performItemClick(gallery.getChildAt(0), 2, 2);
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 3, 3000));
        assertFalse(gallery.isShown()); // a page change hides the strip
    }

    private static ThumbnailGallery findGallery(View v) {
        if (v instanceof ThumbnailGallery) return (ThumbnailGallery) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ThumbnailGallery g = findGallery(((ViewGroup) v).getChildAt(i));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void bookmarkToggleAndList() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        touch(reader.findViewById(R.id.rl_bookmarks), MotionEvent.ACTION_DOWN);
        assertEquals("북 마크된 페이지가 없습니다", ShadowToast.getTextOfLatestToast());

        view().nextPage();
        idle(500);
        reader.findViewById(R.id.iv_bookmark).performClick();
        assertEquals(1, EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.size());
        assertEquals(2, EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.get(0).pageIndex);
        view().prevPage();
        idle(500);

        touch(reader.findViewById(R.id.rl_bookmarks), MotionEvent.ACTION_DOWN);
        View layer = reader.findViewById(R.id.bookMarkLayer);
        assertTrue(layer.isShown());
        ListView list = layer.findViewById(R.id.list);
        assertTrue(AppHarness.waitFor(() -> list.getChildCount() == 1, 3000));
        TextView label = list.getChildAt(0).findViewById(R.id.lbl_id_bookmark);
        assertEquals("Page : 2", label.getText().toString());
        TextView created = list.getChildAt(0).findViewById(R.id.lbl_createTime_bookmark);
        assertTrue(created.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        list.getChildAt(0).findViewById(R.id.rootLayout).performClick();
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 2, 3000));
        assertFalse(layer.isShown());

        reader.findViewById(R.id.iv_bookmark).performClick(); // second toggle removes it
        assertEquals(0, EzPdfActivity.viewerParam.contentInfo.arrBookmarkInfo.size());
    }

    @Test
    public void outlineListsChaptersAndJumps() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        int[] buttons = {R.id.rl_back, R.id.rl_search, R.id.rl_list, R.id.rl_bookmarks, R.id.iv_bookmark, R.id.iv_nightmode};
        String[] words = {"뒤로", "검색", "목차", "책갈피 목록", "책갈피", "연속 재생"}; // each menu button shows what it does
        for (int i = 0; i < buttons.length; i++)
            assertTrue(words[i], AppHarness.words(reader.findViewById(buttons[i])).contains('"' + words[i] + '"'));
        touch(reader.findViewById(R.id.rl_list), MotionEvent.ACTION_DOWN);
        View layer = reader.findViewById(R.id.tocLayer);
        assertTrue(layer.isShown());
        ListView list = layer.findViewById(R.id.toc_list);
        assertTrue(AppHarness.waitFor(() -> list.getChildCount() == 2, 3000));
        assertEquals("Chapter 2", ((TextView) list.getChildAt(1).findViewById(R.id.text)).getText().toString());
        list.getChildAt(1).findViewById(R.id.item).performClick();
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 3, 3000));
        assertFalse(layer.isShown());
    }

    @Test
    public void searchListsResultPagesAndOpensOne() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        tapOn(reader, R.id.rl_search);
        View panel = reader.findViewById(R.id.searchPanel), bar = reader.findViewById(R.id.btm_bar_layer);
        assertTrue(panel.isShown());
        int[] panelAt = new int[2], barAt = new int[2];
        panel.getLocationInWindow(panelAt);
        bar.getLocationInWindow(barAt);
        assertTrue(panelAt[1] + panel.getHeight() <= barAt[1]); // its last rows aren't under the bar
        ((EditText) reader.findViewById(R.id.search_text)).setText("apple");
        reader.findViewById(R.id.search).performClick();
        ListView results = reader.findViewById(R.id.search_result_list);
        assertTrue(AppHarness.waitFor(() -> results.getChildCount() == 2, 10000));
        assertEquals("2개의 단어가 검색되었습니다.", ShadowToast.getTextOfLatestToast());
        TextView second = results.getChildAt(1).findViewById(R.id.page_label);
        assertEquals("3페이지", second.getText().toString());
        second.performClick();
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 3, 3000));

        // a new search while those results are listed: the list lays out its rows until told of the new ones
        ((android.widget.BaseAdapter) results.getAdapter()).notifyDataSetChanged(); // as after a searched page
        ((EditText) reader.findViewById(R.id.search_text)).setText("one");
        reader.findViewById(R.id.search).performClick();
        results.measure(View.MeasureSpec.makeMeasureSpec(results.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(results.getHeight(), View.MeasureSpec.EXACTLY));
        results.layout(results.getLeft(), results.getTop(), results.getRight(), results.getBottom());
        assertTrue(AppHarness.waitFor(() -> results.getChildCount() == 1, 10000));
        TextView first = results.getChildAt(0).findViewById(R.id.page_label);
        assertEquals("1페이지", first.getText().toString());
        first.performClick();
        assertTrue(AppHarness.waitFor(() -> view().getPage() == 1, 3000));
        tapOn(reader, R.id.rl_search); // the menu's 검색 stays clear of the panel and closes it
        assertFalse(panel.isShown());
    }

    @Test
    public void closeDeletesTempFiles() throws Exception {
        EzPdfActivity reader = openNew(AppHarness.startApp());
        File temp = new File(StoragePaths.getHiddenTempDir(reader));
        assertTrue(temp.exists() && temp.list().length > 0);
        reader.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(reader::isFinishing, 3000));
        assertFalse(new File(temp, String.valueOf(reader.getIntent().getIntExtra("CONTENT_ID", 0))).exists());
        assertTrue(AppHarness.waitFor(() -> !view().getPDF().isOpened(), 3000));
    }

    @Test
    public void drmBooksStopAtTheLicenceRefusal() throws Exception {
        Activity main = AppHarness.startApp();
        IprUrlParam km = new IprUrlParam();
        int kmId = installBook(main, "KM", "");
        km.markany_local_path = StoragePaths.getBookDir(main, kmId) + kmId + ".pdf";
        ContentMasterDao.updateDrmLicense(SqliteManager.getInstance(main), "o" + kmId, SerializableUtil.serialize(km));
        EzPdfActivity reader = open(main, kmId);
        assertTrue(AppHarness.waitFor(reader::isFinishing, 10000));
        assertEquals("PDF를 읽는데 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(view().getPDF().isOpened());

        int moaId = installBook(main, "MOA", "licence");
        File meta = new File(StoragePaths.getBookDir(main, moaId), "META-INF");
        meta.mkdirs();
        new FileOutputStream(new File(meta, "encryption.xml")).close();
        open(main, moaId);
        idle(3000);
        assertFalse(view().getPDF().isOpened()); // the refused licence leaves nothing to open
    }
}
