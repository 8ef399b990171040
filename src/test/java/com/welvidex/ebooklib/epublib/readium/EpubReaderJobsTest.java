package com.welvidex.ebooklib.epublib.readium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.OpenJobsTest;
import app.settings.AppSettings;

import bookmark.BookmarkDatabase;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/** Job 22: the EPUB reader on a stored book; the page's callbacks come through its bridge. */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }


    private static String pages(String idref, int spine, int page, int count) {
        return "{\"paginationInfo\":{\"pageProgressionDirection\":\"ltr\",\"openPages\":[{\"idref\":\"" + idref
                + "\",\"spineItemIndex\":" + spine + ",\"spineItemPageIndex\":" + page + ",\"spineItemPageCount\":" + count + "}]}}";
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream s = in) {
            return new String(s.readAllBytes(), "UTF-8");
        }
    }

    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        AppHarness.waitFor(() -> true, 100);
    }

    /** Taps a menu button as the user does: only one that is shown, found by the word it shows. */
    private static void press(Activity reader, int id, String word) {
        View button = reader.findViewById(id);
        assertTrue(button.isShown());
        assertTrue(AppHarness.words(button), AppHarness.words(button).contains('"' + word + '"'));
        button.performClick();
    }

    @Test
    public void readsAStoredEpub() throws Exception {
        Activity main = AppHarness.startApp();
        ContentRecord book = OpenJobsTest.store(main, "book1.epub", "EPUB", "NONE", "o1", "", "");
        BookLauncher.openBookAfterCheck(main, book);
        Intent open = AppHarness.nextStarted(main);
        String temp = open.getStringExtra("EPUB_URL");
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN); // the host's speech engine speaks Korean
        org.robolectric.android.controller.ActivityController<EpubWebViewActivity> screen =
                Robolectric.buildActivity(EpubWebViewActivity.class, open).setup();
        EpubWebViewActivity reader = screen.get();
        AppHarness.waitFor(() -> true, 200);

        // the reader page and the book's documents come from the local reader server
        WebView web = reader.findViewById(R.id.epub_webview);
        ShadowWebView page = shadowOf(web);
        String readerUrl = "http://127.0.0.1:" + reader.getString(R.string.reader_port) + "/readium-shared-js/reader.html";
        assertEquals(readerUrl, page.getLastLoadedUrl());
        WebResourceResponse html = page.getWebViewClient().shouldInterceptRequest(web, readerUrl);
        assertTrue(read(html.getData()).contains("reader.js"));
        String chapter = read(new URL("http://127.0.0.1:" + reader.getString(R.string.reader_port) + "/c1.xhtml").openStream());
        assertTrue(chapter.contains("Chapter 1") && chapter.contains("readium_epubReadingSystem_inject"));

        // the page is ready: the book opens at its first item; the counting view counts 3 + 2 pages
        EpubWebViewActivity.LauncherJsInterface ui = (EpubWebViewActivity.LauncherJsInterface) page.getJavascriptInterface("LauncherUI");
        EpubWebViewActivity.ReaderJsInterface counter = (EpubWebViewActivity.ReaderJsInterface)
                shadowOf((WebView) reader.findViewById(R.id.epub_webview2)).getJavascriptInterface("LauncherUI");
        ui.onReaderInitialized();
        AppHarness.waitFor(() -> true, 100);
        assertTrue(page.getLastLoadedUrl().contains("ReadiumSDK.reader.openBook(") && page.getLastLoadedUrl().contains("\"idref\":\"c1\""));
        counter.onReaderInitialized();
        counter.onPaginationChanged(pages("c1", 0, 0, 3));
        counter.onPaginationChanged(pages("c2", 1, 0, 2));
        ui.onPaginationChanged(pages("c1", 0, 1, 3));
        TextView pageText = reader.findViewById(R.id.menu_layer_page_text);
        assertTrue(AppHarness.waitFor(() -> "2/5".equals(pageText.getText().toString()), 3000));
        assertTrue(pageText.isShown()); // over the page while the menu is hidden
        // position saved to the book's row
        IprEpubViewerParam saved = IprEpubViewerParamUtil.deserializeParam(reader,
                ContentQuery.findContentById(SqliteManager.getInstance(reader), book.contentId).ebookInfo);
        assertEquals("c1", saved.contentInfo.lastReadSpineId);
        assertEquals(1, saved.contentInfo.lastReadPageNo);

        // a tap on the right edge turns the page
        tap(web, reader.getWindowManager().getDefaultDisplay().getWidth() * 0.9f);
        assertTrue(page.getLastLoadedUrl().contains("ReadiumSDK.reader.openPageRight()"));

        // a tap in the middle shows the menu over the page, after the page's call on each chapter load
        ui.onIsMediaOverlayAvailable("false");
        AppHarness.waitFor(() -> true, 100);
        assertFalse(reader.findViewById(R.id.menu_layer_settings_button).isShown());
        tap(web, reader.getWindowManager().getDefaultDisplay().getWidth() * 0.5f);
        assertTrue(reader.findViewById(R.id.epub_read_percent).isShown());
        assertTrue(reader.findViewById(R.id.menu_layer_back_button).isShown());
        assertFalse(reader.findViewById(R.id.menu_layer_tts_start_button).isShown()); // no media overlay in this book

        // table of contents: its second entry opens chapter 2
        press(reader, R.id.menu_layer_settings_button, "목차");
        View toc = reader.findViewById(R.id.epub_toc_layer);
        assertEquals(View.VISIBLE, toc.getVisibility());
        ListView tocList = toc.findViewById(R.id.learn_more_list);
        assertEquals(2, tocList.getAdapter().getCount());
        tocList.getAdapter().getView(1, null, tocList).findViewById(R.id.bg).performClick();
        AppHarness.waitFor(() -> true, 100);
        assertTrue(page.getLastLoadedUrl().contains("c2.xhtml"));

        // bookmark: added from the page's answer, listed, opened, deleted
        press(reader, R.id.menu_layer_font_button, "책갈피");
        assertTrue(page.getLastLoadedUrl().contains("ReaderApp.requestBookmarkPage()"));
        ui.returnBookmarkPage("{\"idref\":\"c2\",\"contentCFI\":\"/4/2/2\"}//Chapter 2");
        assertEquals(1, BookmarkDatabase.getInstance().getBookmarks(temp).size());
        reader.showBookmarks();
        ListView marks = reader.findViewById(R.id.bookmarkList);
        assertEquals(1, marks.getAdapter().getCount());
        marks.getAdapter().getView(0, null, marks).findViewById(R.id.bookmarkItem).performClick();
        AppHarness.waitFor(() -> true, 100);
        assertTrue(page.getLastLoadedUrl().replace("\\/", "/").contains("\"elementCfi\":\"/4/2/2:0\""));

        // a pick in BookmarksActivity comes back as its result and opens that place
        reader.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("openPageRequestData",
                "{\"idref\":\"c1\",\"elementCfi\":\"/4/2\"}"));
        assertTrue(page.getLastLoadedUrl().replace("\\/", "/").contains("\"elementCfi\":\"/4/2:0\""));
        reader.showBookmarks();
        reader.findViewById(R.id.bookmarkEditButton).performClick();
        marks.getAdapter().getView(0, null, marks).findViewById(R.id.bookmarkItem).performClick();
        reader.findViewById(R.id.bookmarkDeleteButton).performClick();
        assertEquals(0, BookmarkDatabase.getInstance().getBookmarks(temp).size());
        reader.bookmarkLayer.hide();

        // settings: a larger text is applied to the page and saved
        press(reader, R.id.menu_layer_search_button, "설정");
        ShadowDialog.getLatestDialog().findViewById(R.id.textSizeUpButton).performClick();
        assertTrue(page.getLastLoadedUrl().contains("updateSettings") && page.getLastLoadedUrl().contains("\"fontSize\":110"));
        assertEquals(110, IprEpubViewerParamUtil.deserializeParam(reader, AppSettings.getGlobalSetting(reader)).viewOptionInfo.textSizeIndex);
        ShadowDialog.getLatestDialog().dismiss();

        // text-to-speech reads the sentences the page gives
        press(reader, R.id.menu_layer_note_button, "듣기");
        AppHarness.waitFor(() -> true, 100);
        assertTrue(page.getLastLoadedUrl().contains("ReaderApp.requestTtsInfo()"));
        ui.returnTTSInfo(2);
        AppHarness.waitFor(() -> true, 100);
        assertTrue(page.getLastLoadedUrl().contains("ReaderApp.requestTtsText(0)"));
        ui.returnTTSTextString("Chapter 2");
        assertEquals("Chapter 2", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        reader.stopTts();
        AppHarness.waitFor(() -> true, 100); // the reader shows its menu again
        tap(web, reader.getWindowManager().getDefaultDisplay().getWidth() * 0.5f); // another middle tap hides the menu
        assertFalse(reader.findViewById(R.id.menu_layer_search_button).isShown());

        // close: confirmed, the temporary copy is deleted
        AppHarness.waitFor(() -> true, 100);
        reader.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.waitFor(reader::isFinishing, 1000));
        assertFalse(new File(temp).exists());
        screen.destroy(); // the reader servers stop
    }

    /** The guide on first open ("don't show again" kept), then the TTS options and speed from the reader's TTS menu. */
    @Test
    public void guideAndTtsOptionsFromTheMenu() throws Exception {
        Activity main = AppHarness.startApp();
        ContentRecord book = OpenJobsTest.store(main, "book1.epub", "EPUB", "NONE", "o1", "", "");
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        BookLauncher.openBookAfterCheck(main, book);
        org.robolectric.android.controller.ActivityController<EpubWebViewActivity> first =
                Robolectric.buildActivity(EpubWebViewActivity.class, AppHarness.nextStarted(main)).setup();
        Intent guideIntent = AppHarness.nextStarted(first.get());
        assertEquals(com.welvidex.ebooklib.epublib.ui.GuidePopActivity.class.getName(), guideIntent.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(com.welvidex.ebooklib.epublib.ui.GuidePopActivity.class, guideIntent).setup().get();
        guide.findViewById(R.id.guideCheckBox).performClick();
        guide.findViewById(R.id.imageButton).performClick();
        assertTrue(guide.isFinishing());
        assertFalse(AppSettings.isShowGuideImage(main));
        first.pause().stop().destroy();

        // the next open shows no guide
        BookLauncher.openBookAfterCheck(main, book);
        org.robolectric.android.controller.ActivityController<EpubWebViewActivity> screen =
                Robolectric.buildActivity(EpubWebViewActivity.class, AppHarness.nextStarted(main)).setup();
        EpubWebViewActivity reader = screen.get();
        assertEquals(null, AppHarness.nextStarted(reader));
        AppHarness.waitFor(() -> true, 200);

        // TTS menu -> voice options: English is chosen, stored and set on the speech engine
        tap(reader.findViewById(R.id.epub_webview), reader.getWindowManager().getDefaultDisplay().getWidth() * 0.5f);
        assertFalse(reader.findViewById(R.id.epub_read_percent).isShown()); // the pages are not counted yet
        press(reader, R.id.menu_layer_note_button, "듣기");
        press(reader, R.id.btn_tts_voice, "음성 설정");
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof app.library.ui.FirstDialog && options.isShowing());
        options.findViewById(2).performClick();
        assertEquals(1, AppSettings.getTtsVoiceSelect(reader));
        android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(Locale.ENGLISH, shadowOf(tts).getCurrentLanguage());
        options.dismiss();

        // speed dialog: faster, then slower, applied to the engine and shown
        press(reader, R.id.tts_toc_layout, "1.0x");
        android.app.Dialog speed = ShadowDialog.getLatestDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) speed.findViewById(android.R.id.content)).getChildAt(0);
        row.getChildAt(2).performClick();
        assertEquals("1.2x", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("1.2x", ((TextView) reader.findViewById(R.id.tts_speed_text)).getText().toString());
        android.os.Bundle engine = org.robolectric.util.ReflectionHelpers.getField(tts, "mParams");
        assertEquals(120, engine.getInt("rate"));
        row.getChildAt(0).performClick();
        assertEquals("1.0x", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(100, engine.getInt("rate"));
        screen.pause().stop().destroy();
    }

    /** In a b2c build each page shown is queued for the read-status upload (in hundredths of a percent) once the pages are counted. */
    @Test
    @org.robolectric.annotation.Config(shadows = AppHarness.BuildStrings.class)
    public void queuesReadingProgressInAB2cBuild() throws Exception {
        AppHarness.BuildStrings.values.put("platform_type", "b2c");
        try {
            Activity main = AppHarness.startApp();
            ContentRecord book = OpenJobsTest.store(main, "book1.epub", "EPUB", "NONE", "o1", "", "");
            BookLauncher.openBookAfterCheck(main, book);
            org.robolectric.android.controller.ActivityController<EpubWebViewActivity> screen =
                    Robolectric.buildActivity(EpubWebViewActivity.class, AppHarness.nextStarted(main)).setup();
            EpubWebViewActivity reader = screen.get();
            EpubWebViewActivity.ReaderJsInterface counter = (EpubWebViewActivity.ReaderJsInterface)
                    shadowOf((WebView) reader.findViewById(R.id.epub_webview2)).getJavascriptInterface("LauncherUI");
            EpubWebViewActivity.LauncherJsInterface ui = (EpubWebViewActivity.LauncherJsInterface)
                    shadowOf((WebView) reader.findViewById(R.id.epub_webview)).getJavascriptInterface("LauncherUI");
            counter.onPaginationChanged(pages("c1", 0, 0, 3));
            counter.onPaginationChanged(pages("c2", 1, 0, 2));
            ui.onPaginationChanged(pages("c2", 1, 1, 2));
            AppHarness.waitFor(() -> true, 200);
            java.util.ArrayList queued = app.content.ReadStatusMaster.getItems(SqliteManager.getInstance(reader), null, "lib1", "", "9780000000011");
            assertEquals(1, queued.size());
            assertEquals("10000", ((app.content.ReadStatusRecord) queued.get(0)).percentage);
            screen.destroy();
        } finally {
            AppHarness.BuildStrings.values.clear();
        }
    }
}
