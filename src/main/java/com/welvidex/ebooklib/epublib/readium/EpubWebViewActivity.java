package com.welvidex.ebooklib.epublib.readium;

import com.welvidex.ebooklib.R;
import app.library.ui.FirstDialog;
import app.library.ui.TtsSpeedDialog;
import app.reader.settings.ViewerSettingsDialog;
import app.settings.AppSettings;
import app.download.SerializableUtil;
import settings.ServerConfig;
import container.ContainerHolder;
import server.HtmlInjector;
import server.ReaderServer;
import bookmark.Bookmark;
import bookmark.BookmarkDatabase;
import app.reader.font.FontItem;
import reader.OpenPageRequest;
import reader.Page;
import reader.PaginationInfo;
import reader.ReadiumJSApi;
import app.content.ReadStatusRecord;
import app.content.ReadStatusMaster;
import app.content.BookListTable;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.ContentMasterDao;
import app.content.SqliteManager;
import screen.ScreenHelper;
import app.api.ApiService;
import app.converter.ConverterFactory;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.epublib.readium.frame.Bookmark_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.readium.frame.BookmarksActivity;
import com.welvidex.ebooklib.epublib.readium.frame.Menu_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.readium.frame.Toc_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.ui.GuidePopActivity;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamInternalUtil;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamUtil;
import com.welvidex.ebooklib.epublib.util.IprEpubViewer_Main_CloseActivity_UIException;
import com.welvidex.ebooklib.readium.model.ViewerSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.Container;
import org.readium.sdk.android.EPub3;
import org.readium.sdk.android.ManifestItem;
import org.readium.sdk.android.SpineItem;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class EpubWebViewActivity extends FragmentActivity implements ViewerSettingsDialog.ViewerSettingsListener, FirstDialog.Listener, TtsSpeedDialog.Listener {

    /**
     * Container for the visible reader; onCreate registers it in ContainerHolder under its native
     * pointer, its name keys every BookmarkDatabase lookup, and onDestroy closes it together with
     * secondContainer.
     */
    private static Container container;
    /**
     * A second, independent handle on the same EPUB file, used only by the page-counting WebView
     * so that its spine-by-spine navigation never moves the page the user is reading.
     */
    private static Container secondContainer;
    /**
     * Default package of container; its base path is stripped from URLs in toFirstReaderPath, its
     * manifest supplies media types for intercepted requests, and its JSON is sent with every
     * openBook call of the visible reader.
     */
    public static org.readium.sdk.android.Package publicPackage;
    /**
     * Package of secondContainer, served by readerServer2; its spine size bounds the counting loop
     * and sizes the page count slots created for a new layout.
     */
    public static org.readium.sdk.android.Package secondPackage;
    /**
     * Viewer parameters taken from the intent's CONTENT_INFO extra; holds view options, last read
     * spine and page, and per-layout page counts, and is re-serialized by saveViewerParams after
     * most changes.
     */
    public static IprEpubViewerParam contentParam;
    /**
     * First open page from the visible reader's latest pagination event; null until a page has
     * been shown, which updatePageInfo checks before computing a page number.
     */
    private static Page currentPageInfo;
    /**
     * True once every spine item has a stored page count for the current bookHash; it decides
     * between real page numbers and the counting message, and between final and temporary progress
     * rows in savePageProgress.
     */
    protected static boolean isPageCountComplete;
    /**
     * Base URL of the bundled reader scripts for the visible WebView, built in onCreate from the
     * reader_port string; requests under it are answered from the app's assets instead of the
     * book.
     */
    private static String reader1Url;
    /**
     * Same base for the counting WebView, differing only in its loopback address.
     */
    private static String reader2Url;
    /**
     * reader.html below reader1Url, the page loaded into webView during onCreate.
     */
    private static String readerPage1Url;
    private static String readerPage2Url;
    /**
     * Every PaginationInfo received while counting; when the last spine has been measured, the
     * page counts of all open pages in these entries are summed into the broadcast total.
     */
    public static List pageInfoList = new ArrayList<>();
    /**
     * Also used as the utterance id when a chunk is spoken, and reset to 0 when a page's chunks
     * run out or TTS stops.
     */
    private static int ttsIndex = 0; // tts 페이지 인덱스

    private boolean mediaOverlayAvailable;    // 미디어 오버레이 가능
    private boolean mediaOverlayPlaying;      // 미디어 오버레이 재생중
    private boolean menuVisible = false; // 메뉴 보임

    /**
     * JavaScript API wrapper bound to webView; each script it produces is handed to
     * webView.loadUrl by the loader given in onCreate.
     */
    private ReadiumJSApi readerController;
    /**
     * Same wrapper bound to secondWebView; used to open spine items for counting and to mirror
     * setting changes so counts match the visible layout.
     */
    private ReadiumJSApi readerController2;
    /**
     * Position the visible reader opens when its page reports initialization; set from the last
     * read position in onCreate, or from a bookmark result or request JSON before reopening.
     */
    protected OpenPageRequest openPageData;
    /**
     * Spine item the counting WebView should open next; replaced each time a spine's page count
     * has been stored.
     */
    protected OpenPageRequest pendingPageData;

    private ReaderServer readerServer;
    private ReaderServer readerServer2;
    private final boolean unusedFlag = false;
    /**
     * Interprets touches on webView as page-turn taps, flings and menu toggles.
     */
    private GestureDetectorCompat gestureHelper;
    /**
     * Closes the enlarged image overlay on a single tap.
     */
    private GestureDetectorCompat gestureHelper2;
    private FrameLayout rootLayout; // 메뉴바 포함 레이아웃
    protected WebView webView;
    protected WebView secondWebView; // 웹뷰 2개 생성
    /**
     * Overlay WebView that shows a tapped image enlarged; back or a tap clears it with about:blank
     * and hides it.
     */
    protected WebView videoWebView;
    /**
     * Crash reporter used to record exceptions and attach file and package details when opening
     * fails.
     */
    private FirebaseCrashlytics crashReporter;

    /**
     * Preprocessor shared by both ReaderServers: HTML and XHTML resources are decoded as UTF-8 and
     * get an injected script block, and every other resource gets null back.
     */
    protected final ReaderServer.ResourcePreprocessor readerCallback = new ReaderServer.ResourcePreprocessor() {

        @Override
        public byte[] process(byte[] data, String mimeType, String filePath, ManifestItem manifestItem) {
            if (mimeType != null && (mimeType == "text/html" || mimeType == "application/xhtml+xml")) {
                Log.d("webview", "PRE-PROCESSED HTML: " + filePath);
                String html = new String(data, Charset.forName("UTF-8"));
                // The first script defines a one-shot setter that assigns
                // navigator.epubReadingSystem, undefines itself and removes both injected script
                // elements from the document.
                String reps1 = "<script id=\"readium_epubReadingSystem_inject1\" type=\"text/javascript\">\n//<![CDATA[\nwindow.readium_set_epubReadingSystem = function (obj) {\nwindow.navigator.epubReadingSystem = obj;\nwindow.readium_set_epubReadingSystem = undefined;\nvar el1 = document.getElementById(\"readium_epubReadingSystem_inject1\");\nif (el1 && el1.parentNode) { el1.parentNode.removeChild(el1); }\nvar el2 = document.getElementById(\"readium_epubReadingSystem_inject2\");\nif (el2 && el2.parentNode) { el2.parentNode.removeChild(el2); }\n};\n//]]>\n</script>"
                    + String.format("<script id=\"readium_epubReadingSystem_inject2\" type=\"text/javascript\" src=\"/%d/readium_epubReadingSystem_inject.js\"> </script>", ++injectCounter);

                // MathJax is added only when the markup contains a math or m:math tag; both
                // clients answer readium_MathJax.js from the reader-payloads asset.
                if (html.contains("<math") || html.contains("<m:math"))
                {
                    reps1 += "<script type=\"text/javascript\" src=\"/readium_MathJax.js\"> </script>";
                }

                // HtmlInjector.inject receives the original markup and the script block, and its
                // result becomes the resource body sent by the server.
                String reps = HtmlInjector.inject(html, reps1);

                return reps.getBytes();
            }

            return null;
        }
    };

    /* JAVASCRIPT INJECT COUNTER (because the file resource is reloaded by EPUB render)*/
    private int injectCounter = 0;

    /**
     * Created in onCreate; reads and writes the page counts stored in contentParam under bookHash.
     */
    private IprEpubViewerParamInternalUtil.PageInfoUtil pageHelper;
    /**
     * Key derived from the current view options by getViewOptionKey; page counts are stored per
     * key, so a new font or layout selects a different set of counts, and applyViewerSettings
     * recomputes it.
     */
    protected String bookHash;
    /**
     * _EPUB or _PDF according to the content record's type, stored with temporary progress rows;
     * it stays empty for any other type or if the lookup fails.
     */
    private String fileTypeSuffix = "";
    public Menu_Layer_FrameLayout menuLayer = null;
    public Toc_Layer_FrameLayout tocLayer = null;
    public Bookmark_Layer_FrameLayout bookmarkLayer = null;
    public ScreenHelper screenHelper = null;

    private String orderSeq;
    /**
     * onActivityResult acts only on results for this code that are not cancelled and carry data
     * with an openPageRequestData JSON string.
     */
    private int requestCode = 10;  // Booklayer >> BookmarkActivity
    private String epubPath; // Epub이 저장된 경로

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the screen is
     * paused are not received.
     */
    private PageCountReceiver pageCountReceiver = new PageCountReceiver();
    /**
     * Total shown on the seekbar; set from the broadcast and recomputed from contentParam in
     * updatePageInfo.
     */
    private int totalPageCount = 0;
    /**
     * Spine index the counting WebView is measuring; advanced after each stored count and reset
     * from findFirstUnreadPage whenever counting starts or restarts.
     */
    private int currentSpineIndex = 0;
    private ViewerSettingsDialog settingsDialog = null;
    /**
     * Updated only by Wi-Fi network state broadcasts and checked by savePageProgress before
     * posting progress to the server.
     */
    boolean NETWORK_CONNECTED = false;
    /**
     * Member sequence from the library record, used as the owner of every progress row and sent as
     * mem_seq.
     */
    private String memSeq = ""; // 유저 시퀀스
    /**
     * EAN code of the content record; joined with bookHash it forms the progress index key.
     */
    private String bookId = "";
    /**
     * Library id of the content record, used with memSeq to select progress rows.
     */
    private String bookKey = "";
    private String lastSpineId = "";

    /**
     * When true, single taps do nothing, and flings turn pages only if they start in the top or
     * bottom 15% of the screen; set by setVerticalMode and setFullScreen.
     */
    private boolean verticalMode = false;

    /* TTS*/
    private TextToSpeech tts;
    /**
     * True between startTts and stopTts; blocks tap and fling page turns and makes back stop TTS
     * first.
     */
    private boolean isTtsActive = false;
    /**
     * Cleared when the engine fails to initialise or the chosen language is missing data or
     * unsupported; startTts then only shows a toast.
     */
    public boolean ttsAvailable = true;

    /**
     * Chunk count reported by returnTTSInfo for the current page; compared with the finished index
     * to choose between the next chunk and the next page.
     */
    private int ttsTotalPages = 0;

    private ArrayList fontList; // 폰트목록
    /**
     * Set when TTS turns the page; the next pagination event clears it and requests TTS info so
     * reading continues on the new page. Manual tap turns clear it.
     */
    private boolean gotoNextPage = false;

    /**
     * Moved in 0.2 steps by ttsSpeedDown and ttsSpeedUp and passed to setSpeechRate.
     */
    private float ttsSpeed = 1.0f; // 기본 배속

    private FirstDialog firstDialog = null;
    private TtsSpeedDialog ttsSpeedDialog = null;

    /**
     * Set when the package's page progression direction is rtl; updatePageInfo then measures the
     * seekbar position from the end.
     */
    public boolean rightToLeft = false;

    /**
     * Language name from the content record, matched case-insensitively in the TTS init callback
     * to choose a Locale.
     */
    private String ttsLanguage = "";

    /**
     * onDone returns early in states 0 and 2, so stopping or pausing does not advance to the next
     * chunk.
     */
    private int ttsMode = 0; // 0: stop, 1 : speaking, 2 : paused

    /**
     * Retrofit service built at the end of onCreate and used to post read status.
     */
    private ApiService apiService;
    private Retrofit retrofit;

    /**
     * Set by setBoldText; while true, stopTts keeps the orientation locked instead of handing it
     * back to the sensor.
     */
    private Boolean landscapeMode = Boolean.FALSE;

    private int themeIndex = 0; // 조도 센서로 어두운 테마 적용 전의 테마

    private String bookTitle = "";

    /**
     * Decor view flags computed once in onCreate and reapplied on every initScreenLayout call,
     * which restores full screen after menus and dialogs.
     */
    private int systemUiFlags = 0;

    /**
     * Current theme background as ARGB; the image overlay uses its RGB part as page colour.
     */
    private int backgroundColor;

    private AudioAttributes audioAttributes;
    /**
     * Rebuilt on API 26+ for each spoken chunk; stopTts and onDestroy abandon the most recent one.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Sensor service used to register and unregister the light listener.
     */
    private SensorManager sensorManager;
    private Sensor lightSensor;

    /**
     * Permanent loss of audio focus stops TTS; gain is only logged and transient losses fall
     * through the switch unhandled.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focus) {
            switch (focus) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopTts();
                    Log.e("test", "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e("test", "AUDIOFOCUS_GAIN");
                    break;
            }
        }
    };

    // 12 : TTS 종료 타이머, 13 : 콘텐츠 초기화 실패
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 12 is posted with a delay by setAutoPageInterval and removed by stopTts and
            // onDestroy.
            if (message.what == 12) {
                stopTts();
            } else if (message.what == 13) {
                // Message 13 is sent by the URL conversion helpers when a path cannot be mapped,
                // just before they finish the activity.
                Toast.makeText(EpubWebViewActivity.this,
                        "\ucee8\ud150\uce20 \ucd08\uae30\ud654\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    // 주변이 어두우면 테마 3으로 바꾸고, 밝아지면 이전 테마로 되돌린다
    SensorEventListener lightSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // For a light sensor the first value is ambient illuminance in lux.
            float lux = event.values[0];
            Log.e("light", "lux : " + lux);
            // At or below 100 lux the current theme is remembered in themeIndex and theme 3
            // applied; if theme 3 is already active nothing happens, so the remembered theme is
            // kept.
            if (100.0F >= lux) {
                int currentTheme = contentParam.viewOptionInfo.themeIndex;
                if (currentTheme != 3) {
                    themeIndex = currentTheme;
                    applyTheme(3);
                }
            } else if (contentParam.viewOptionInfo.themeIndex == 3
                    && themeIndex != contentParam.viewOptionInfo.themeIndex) {
                // Above 100 lux, while theme 3 is active and the remembered theme differs from 3,
                // the remembered theme is restored; before any dimming that value is the field's
                // initial 0.
                applyTheme(themeIndex);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };

    /**
     * One filter for the app's page count broadcast and for Wi-Fi state changes; onResume
     * registers it non-exported on API 33 and later.
     */
    private IntentFilter createReceiverFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_pagecount_complete");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        return filter;
    }

    /**
     * Receives the page total from the counting bridge and Wi-Fi state changes, updating fields
     * read by updatePageInfo and savePageProgress.
     */
    public class PageCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action){
                case "action_pagecount_complete":
                    // The broadcast total is stored, and updatePageInfo recomputes it from
                    // contentParam when a current page is known.
                    totalPageCount = intent.getIntExtra("action_page_totalcount", 0);
                    updatePageInfo();
                    break;
                // NETWORK 연결 체크
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    // Only the Wi-Fi interface is checked, so connected or connecting Wi-Fi sets
                    // the flag and anything else clears it.
                    NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                        NETWORK_CONNECTED = true;
                    } else {
                        NETWORK_CONNECTED = false;
                    }
                    break;
            }
        }
    }

    /**
     * Opens a book-wide page number by locating its spine item with findPageIndexForOffset and
     * subtracting that spine's first page offset.
     */
    public void openSpineIndex(int index) {
        // -1 means there is no page to open and the call does nothing.
        if (index == -1)
            return;

        try {
            int spineIndex = IprEpubViewerParamInternalUtil.PageInfoUtil.findPageIndexForOffset(contentParam, bookHash, index);
            // Index is made 0-based, with 0 kept as 0, then made local to the spine; for example
            // index 12 in a spine whose offset is 10 gives 11 − 10 = 1.
            int localPageNum = ((index != 0) ? (index - 1) : index) - IprEpubViewerParamInternalUtil.PageInfoUtil.getPageOffset(contentParam, bookHash, spineIndex);
            OpenPageRequest openPageRequestData = OpenPageRequest.fromIdrefAndIndex(((SpineItem) publicPackage.getSpineItems().get(spineIndex)).getIdRef(), localPageNum);
            openPageRequest(openPageRequestData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-opens the whole package in the visible reader at the requested position, posted to the UI
     * thread because callers include JavaScript bridge threads.
     */
    public void openPageRequest(final OpenPageRequest request) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                readerController.openBook(publicPackage.toJSON(), viewerSettings, request);
            }
        });
    }

    /**
     * Normalises the element CFI before opening: one without a colon gets :0 appended, so /4/2/6
     * becomes /4/2/6:0, while /4/2/6:12 is used as given.
     */
    public void openPageFromRequestData(String requestData) {
        try {
            openPageData = OpenPageRequest.fromJSON(requestData);
            if (openPageData.toJSON().getString("elementCfi").contains(":")) {
                openPageRequest(openPageData);
            } else {
                JSONObject request = new JSONObject(requestData);
                request.put("elementCfi", request.getString("elementCfi") + ":0");
                openPageData = OpenPageRequest.fromJSON(request.toString());
                openPageRequest(openPageData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * JavaScript bridge of the hidden counting WebView, registered under LauncherUI; its
     * pagination callback stores one spine's page count and opens the next spine until all are
     * counted.
     */
    public class ReaderJsInterface {

        String logTag = "webview2";

        @JavascriptInterface
        public void onReaderInitialized() {
            Log.d(logTag, "onReaderInitialized");
            Log.d(logTag, "openPageRequestData: " + pendingPageData);

            // Only while counting is unfinished does initialization open pendingPageData, the
            // first spine item without a count.
            if(!isPageCountComplete) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerController2.openBook(secondPackage.toJSON(), viewerSettings, pendingPageData);
                    }
                });
            }
        }

        @JavascriptInterface
        public void onContentLoaded() {
            Log.e(logTag, "onContentLoaded");
        }

        @JavascriptInterface
        public void onPageLoaded() {
            Log.e(logTag, "onPageLoaded");
        }

        // 보조 웹뷰에서 스파인을 하나씩 열어 전체 페이지 수를 센다
        @JavascriptInterface
        public void onPaginationChanged(String currentPagesInfoString) {
            try {
                // Once counting is done, any further pagination event just rebroadcasts the total
                // stored in contentParam.
                if (isPageCountComplete) {
                    int totalPages = pageHelper.getTotalPageCount(contentParam, bookHash);
                    Log.e(logTag, "isCompletePage : "+totalPages);
                    Intent i = new Intent();
                    i.setAction("action_pagecount_complete");
                    i.setPackage(getPackageName());
                    i.putExtra("action_page_totalcount", totalPages);
                    EpubWebViewActivity.this.sendBroadcast(i);
                } else {

                    // Each event during counting is kept in pageInfoList for the final sum.
                    PaginationInfo sCurrentInfo = PaginationInfo.fromJson(currentPagesInfoString);
                    pageInfoList.add(sCurrentInfo);
                    List sCurrentPageInfo = sCurrentInfo.getOpenPages();
                    int all_count = 0;

                    // An event with no open pages returns early without advancing
                    // currentSpineIndex, so no next spine is requested from it.
                    if (sCurrentPageInfo.isEmpty()) return;
                    Page fastPage = (Page) sCurrentPageInfo.get(0);
                    /* FIND PAGE COUNT */
                    pageHelper.setPageInfo(contentParam, bookHash, fastPage.getSpineItemIndex(), fastPage.getSpineItemPageCount());

                    if (currentSpineIndex == pageHelper.findFirstUnreadPage(contentParam, bookHash)) {
                        Log.e("webview", "pageinfos :  " + String.valueOf(contentParam.pageInfos.get(Integer.valueOf(currentSpineIndex))) + " cpage2 " + fastPage.getSpineItemIndex());
                        pageHelper.setPageInfo(contentParam, bookHash, fastPage.getSpineItemIndex(), fastPage.getSpineItemPageCount());
                    }

                    // Saving after every spine lets counts survive if the viewer closes mid-count;
                    // a later start resumes at the first spine without a count.
                    saveViewerParams();

                    // Advances by one step, independent of which spine index the event reported.
                    currentSpineIndex++;

                    // The next spine item is opened in the counting WebView, whose pagination
                    // event comes back into this method.
                    if (currentSpineIndex < secondPackage.getSpineItems().size()) {

                        pendingPageData = OpenPageRequest.fromIdref(((SpineItem) secondPackage.getSpineItems().get(currentSpineIndex)).getIdRef());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                readerController2.openBook(secondPackage.toJSON(), viewerSettings, pendingPageData);
                            }
                        });

                    } else {
                        // Past the last spine: counting is marked complete and the sum of all
                        // collected spine page counts is broadcast as the total.
                        isPageCountComplete = true;
                        for (PaginationInfo pageInfo1 : (List<PaginationInfo>) pageInfoList) {
                            Log.w("webview", "info : " + pageInfo1.getPageProgressionDirection());
                            for (Page pInfo2 : (List<Page>) pageInfo1.getOpenPages()) {
                                Log.w("webview", pInfo2.getIdref() + "/" + pInfo2.getSpineItemPageCount());
                                all_count += pInfo2.getSpineItemPageCount(); // 파라미터로 담긴 전체 페이지 카운트
                            }
                        }
                        Log.e("webview", "page count complete : " + all_count + " iprcount : " + pageHelper.getTotalPageCount(contentParam, bookHash));
                        Intent i = new Intent();
                        i.setAction("action_pagecount_complete");
                        i.setPackage(getPackageName());
                        i.putExtra("action_page_totalcount", all_count);
                        EpubWebViewActivity.this.sendBroadcast(i);

                    }

                }
            } catch (JSONException e) {
                Log.w("webview", "" + e.getMessage(), e);
            }
            if (pageHelper.findFirstUnreadPage(contentParam, bookHash) != -1){
                Log.e("pageparser", "getNotUpdatedSpineIndex : "+pageHelper.findFirstUnreadPage(contentParam, bookHash));}
            else Log.e("pageparser","index : "+currentSpineIndex+" total "+secondPackage.getSpineItems().size());
        }

        @JavascriptInterface
        public void onSettingsApplied() {
            Log.d("webview", "onSettingsApplied");
        }

        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String jsonMsg) {
        }

        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String isAvailableString) {
            Log.d(logTag, "onIsMediaOverlayAvailable");
        }

    }

    /**
     * Applies stored brightness, then reuses viewerSettings when all five values equal param's
     * view options and otherwise builds a new ViewerSettings from them; on the first call
     * viewerSettings is null, so a new one is built.
     */
    private ViewerSettings buildViewerSettings(IprEpubViewerParam param) {

        setBrightness(AppSettings.getScreenBrightness(this));
        if(viewerSettings == null) {
            return new ViewerSettings(
                    ViewerSettings.syntheticSpreadModeOf(param.viewOptionInfo.pageModeIndex),
                    ViewerSettings.scrollModeOf(param.viewOptionInfo.scrollModeIndex),
                    param.viewOptionInfo.textSizeIndex,
                    param.viewOptionInfo.pageGapIndex,
                    param.viewOptionInfo.fontSelectionIndex
            );
        } else if(viewerSettings.getSyntheticSpreadModeCode() != param.viewOptionInfo.pageModeIndex ||
                viewerSettings.getColumnGapIndex() != param.viewOptionInfo.pageGapIndex ||
                viewerSettings.getScrollModeCode() != param.viewOptionInfo.scrollModeIndex ||
                viewerSettings.getFontSize() != param.viewOptionInfo.textSizeIndex ||
                viewerSettings.getFontSelection() != param.viewOptionInfo.fontSelectionIndex
                ) {
            return new ViewerSettings(
                    ViewerSettings.syntheticSpreadModeOf(param.viewOptionInfo.pageModeIndex),
                    ViewerSettings.scrollModeOf(param.viewOptionInfo.scrollModeIndex),
                    param.viewOptionInfo.textSizeIndex,
                    param.viewOptionInfo.pageGapIndex,
                    param.viewOptionInfo.fontSelectionIndex
            );
        }
        return this.viewerSettings;
    }

    /**
     * Settings sent with every openBook and updateSettings call; replaced by applyViewerSettings
     * when the user changes layout or font.
     */
    protected ViewerSettings viewerSettings;

    /**
     * Both servers and every local URL test use this port from the reader_port string; a
     * non-numeric string throws NumberFormatException.
     */
    protected int getReaderPort() {
        return Integer.parseInt(getString(R.string.reader_port));
    }

    /**
     * Protected, so a subclass can return another object for the visible WebView's LauncherUI
     * bridge.
     */
    protected Object createLauncherBridge() {
        return new LauncherJsInterface();
    }

    public final class ReaderWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d("webview", "onLoadResource: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("webview", "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("webview", "onPageFinished: " + url);
        }

        /**
         * Every navigation, including links inside the book, becomes a VIEW intent for a browser;
         * returning true cancels loading inside the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("webview", "shouldOverrideUrlLoading: " + url);

            // 링크는 외부 브라우저로 연다
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(intent);
            return true;
        }

        /**
         * Runs script in webView on the UI thread; shouldInterceptRequest runs off the UI thread,
         * so it posts instead of calling directly.
         */
        private void evaluateScript(final String javascript) {
            EpubWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("webview", "WebView evaluateJavascript: " + javascript);
                    Log.d("webview", "WebView evaluateJavascript KitKat+ API");
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logResult(s);
                        }

                        public void logResult(String result) {
                            Log.d("webview", "WebView evaluateJavascript RETURN: " + result);
                        }
                    });
                }
            });
        }

        /**
         * Checks run in a fixed order and the first match returns: remote http, reader assets, the
         * inject script, MathJax, annotations CSS, font faces, then manifest items over the file
         * scheme.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d("webview", "-------- shouldInterceptRequest: " + url);
            // A missing or undefined URL gets an empty response instead of reaching default
            // handling.
            if (url == null || url == "undefined") {
                Log.e("webview", "NULL URL RESPONSE: " + url);
                return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
            }

            boolean isLocalReadiumReader =  url.startsWith("http://127.0.0.1:" + getReaderPort());

            if (url.startsWith("http") && !isLocalReadiumReader) {
                Log.d("webview", "HTTP (NOT LOCAL): " + url);
                return super.shouldInterceptRequest(view, url);
            }

            String pathRelativeToEpubRoot = toFirstReaderPath(url, false);

            Log.d("webview", url + " => " + pathRelativeToEpubRoot);

            String mime = null;
            // MIME type comes from the lowercased extension after the last dot via
            // ReaderServer.MIME_TYPES; no dot or no entry gives application/octet-stream.
            int index = pathRelativeToEpubRoot.lastIndexOf('.');

            if (index >= 0) {
                mime = (String) ReaderServer.MIME_TYPES.get(pathRelativeToEpubRoot.substring(index + 1).toLowerCase());
            }
            if (mime == null) {
                mime = "application/octet-stream";
            }

            // The converted path keeps the readium-shared-js prefix, for example
            // readium-shared-js/reader.html, and is opened with that name from the app assets.
            if (url.startsWith(reader1Url)) {
                Log.d("webview", "READER ASSET ...");

                // font-faces/fonts.js is generated: it defines readiumFontFaces as a JSON array of
                // fontList entries, or is empty when there are no fonts or serialization fails.
                if (url.matches(reader1Url + "\\/?font-faces\\/fonts.js"))
                {
                    Log.d("webview", "readiumFontFaces inject ...");
                    if (fontList == null || fontList.size() <= 0) {
                        return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                    }

                    JSONArray fontObjs = new JSONArray();
                    try {
                        for (int i = 0; i < fontList.size(); i++) {
                            FontItem item = (FontItem) fontList.get(i);
                            fontObjs.put(item.toJSON());
                        }

                        String script = "var readiumFontFaces =" + fontObjs.toString() + ";";

                        return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(script.getBytes()));

                    } catch (JSONException e) {
                        return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }

                // Reader pages typed as XHTML are served as text/html.
                if (mime.equals("application/xhtml+xml"))
                    mime = "text/html";

                InputStream is;
                try {
                    is = getAssets().open(pathRelativeToEpubRoot);
                } catch (IOException e) {
                    Log.e("webview", "asset fail: " + pathRelativeToEpubRoot);
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return new WebResourceResponse(mime, "utf-8", is);
            }

            // Matches the numbered URL from readerCallback, such as
            // /3/readium_epubReadingSystem_inject.js; the real work is evaluating epubRSInject,
            // which walks frames recursively and calls each frame's setter with the top window's
            // object, while the response is an empty function so the tag loads.
            if (pathRelativeToEpubRoot.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js"))
            {
                Log.d("webview", "navigator.epubReadingSystem inject ...");

                String script = "var epubRSInject =\nfunction(win) {\nvar ret = '';\nret += win.location.href;\nret += ' ---- ';\nif (win.frames)\n{\nfor (var i = 0; i < win.frames.length; i++)\n{\nvar iframe = win.frames[i];\nret += ' IFRAME ';\ntry {\n\nif (iframe.readium_set_epubReadingSystem)\n{\nret += ' EPBRS ';\niframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n}\nret += epubRSInject(iframe);\n} catch(err) { console.log(err); }\n}\n}\nreturn ret;\n};\nepubRSInject(window);";

                evaluateScript(script);

                return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream("(function(){})()".getBytes()));
            }

            // MathJax requested by injected documents comes from the reader-payloads asset; if it
            // cannot be opened an empty body is returned.
            if (pathRelativeToEpubRoot.matches("\\/?readium_MathJax.js"))
            {
                Log.d("webview", "MathJax.js inject ...");

                InputStream is;
                try {
                    is = getAssets().open("reader-payloads/MathJax.js");
                } catch (IOException e) {
                    Log.e("webview", "MathJax.js asset fail!");
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }

                return new WebResourceResponse("text/javascript", "utf-8", is);
            }

            // Annotation styles are likewise read from reader-payloads and served as text/css.
            if (pathRelativeToEpubRoot.matches("\\/?readium_Annotations.css"))
            {
                Log.d("webview", "annotations.css inject ...");

                InputStream is;
                try {
                    is = getAssets().open("reader-payloads/annotations.css");
                } catch (IOException e) {
                    Log.e("webview", "annotations.css asset fail!");
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }

                return new WebResourceResponse("text/css", "utf-8", is);
            }

            // Any other path containing font-faces/ is cut to start at its last font-faces/ and
            // read from assets; a missing file falls back to default handling.
            if (pathRelativeToEpubRoot.matches(".*\\/?font-faces\\/.*"))
            {
                Log.d("webview", "font-face inject ...");

                String path = pathRelativeToEpubRoot.substring(pathRelativeToEpubRoot.lastIndexOf("font-faces/"));
                InputStream is;
                try {
                    is = getAssets().open(path);
                } catch (IOException e) {
                    Log.e("webview", "font-face asset fail!");
                    return super.shouldInterceptRequest(view, url);
                }

                return new WebResourceResponse(null, "utf-8", is);
            }

            // epub document resources
            ManifestItem itemMO = publicPackage.getManifestItem(pathRelativeToEpubRoot);
            // A non-empty manifest media type replaces the extension guess, except when the guess
            // is one of the two XML types tested here.
            final String mediaType = (itemMO != null) ? itemMO.getMediaType() : null;

            if (mime != "application/xhtml+xml"
                    && mime != "application/xml"
                    && mediaType != null
                    && mediaType.length() > 0) {
                mime = mediaType;
            }

            // file: 주소는 로컬 리더 서버의 HTTP 주소로 돌려서 읽는다
            boolean isFileItem = url.startsWith("file:");
            // File URLs are served only for manifest items; unknown items go to default handling.
            if (isFileItem)
            {
                if (itemMO == null) {
                    Log.e("webview", "NO MANIFEST ITEM ... " + url);
                    return super.shouldInterceptRequest(view, url);
                }

                // Converted with query and fragment kept, so they reach the loopback server.
                String redirectedUrl = toFirstReaderPath(url, true);

                String redirectPath = "http://127.0.0.1:" + getReaderPort() + "/" + redirectedUrl;
                Log.e("webview", "FILE to HTTP REDIRECT: " + redirectPath);

                try {
                    HttpURLConnection url_con = (HttpURLConnection) (new URL(redirectPath).openConnection());
                    // Caches are disabled on this loopback connection, and HTML requests also send
                    // Accept-Ranges: none.
                    url_con.setUseCaches(false);

                    if (mime == "application/xhtml+xml" || mime == "text/html") {
                        url_con.setRequestProperty("Accept-Ranges", "none");
                    }

                    InputStream httpResponse = url_con.getInputStream();

                    // A null encoding leaves charset detection to the WebView; a failed connection
                    // is logged and falls through to default handling below.
                    return new WebResourceResponse(mime, null, httpResponse);

                } catch (Exception e) {
                    Log.e("webview", "FAIL: " + redirectPath + " -- " + e.getMessage(), e);
                }
            }

            Log.d("webview", "RESOURCE FETCH ... " + url);

            return super.shouldInterceptRequest(view, url);
        }
    }

    public final class SecondReaderWebViewClient extends WebViewClient {

        String secondLogTag = "222222222";

        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(secondLogTag, "onLoadResource: " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(secondLogTag, "onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(secondLogTag, "onPageFinished: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(secondLogTag, "shouldOverrideUrlLoading: " + url);
            // Returning false keeps navigations within the hidden WebView instead of launching a
            // browser.
            return false;
        }

        /**
         * Same hop to the UI thread as the visible client, evaluating in secondWebView.
         */
        private void evaluateScript(final String javascript) {
            EpubWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(secondLogTag, "WebView evaluateJavascript: " + javascript);
                    Log.d(secondLogTag, "WebView evaluateJavascript KitKat+ API");
                    secondWebView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            logResult(s);
                        }

                        public void logResult(String result) {
                            Log.d(secondLogTag, "WebView evaluateJavascript RETURN: " + result);
                        }
                    });
                }
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d(secondLogTag, "-------- shouldInterceptRequest: " + url);
            if (url == null || url == "undefined") {
                Log.e(secondLogTag, "NULL URL RESPONSE: " + url);
                return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
            }

            boolean isSecondLocalReadiumReader =  url.startsWith("http://127.0.0.2:" + getReaderPort());

            if (url.startsWith("http") && !isSecondLocalReadiumReader) {
                Log.d(secondLogTag, "HTTP (NOT LOCAL): " + url);
                return super.shouldInterceptRequest(view, url);
            }

            // Conversion uses secondPackage's base path, since this WebView shows the second copy
            // of the book.
            String pathRelativeToEpubRoot = toSecondReaderPath(url, false);

            Log.d(secondLogTag, url + " => " + pathRelativeToEpubRoot);

            String mime = null;
            int index = pathRelativeToEpubRoot.lastIndexOf('.');

            if (index >= 0) {
                mime = (String) ReaderServer.MIME_TYPES.get(pathRelativeToEpubRoot.substring(index + 1).toLowerCase());
            }
            if (mime == null) {
                mime = "application/octet-stream";
            }

            // Reader assets under reader2Url are served from the same asset files as for the
            // visible reader.
            if (url.startsWith(reader2Url)) {
                Log.d(secondLogTag, "READER ASSET ...");

                if (url.matches(reader2Url + "\\/?font-faces\\/fonts.js"))
                {
                    Log.d(secondLogTag, "readiumFontFaces inject ...");
                    if (fontList == null || fontList.size() <= 0) {
                        return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                    }

                    JSONArray fontObjs = new JSONArray();
                    try {
                        for (int i = 0; i < fontList.size(); i++) {
                            FontItem item = (FontItem) fontList.get(i);
                            fontObjs.put(item.toJSON());
                        }

                        String script = "var readiumFontFaces =" + fontObjs.toString() + ";";

                        return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream(script.getBytes()));

                    } catch (JSONException e) {
                        return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                    }
                }

                if (mime.equals("application/xhtml+xml"))
                    mime = "text/html";

                InputStream is;
                try {
                    is = getAssets().open(pathRelativeToEpubRoot);
                } catch (IOException e) {
                    Log.e("webview", "asset fail: " + pathRelativeToEpubRoot);
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                return new WebResourceResponse(mime, "utf-8", is);
            }

            // The counting reader gets the same generated reading-system script, run in
            // secondWebView.
            if (pathRelativeToEpubRoot.matches("\\/?\\d*\\/readium_epubReadingSystem_inject.js"))
            {
                Log.d(secondLogTag, "navigator.epubReadingSystem inject ...");

                String script = "var epubRSInject =\nfunction(win) {\nvar ret = '';\nret += win.location.href;\nret += ' ---- ';\nif (win.frames)\n{\nfor (var i = 0; i < win.frames.length; i++)\n{\nvar iframe = win.frames[i];\nret += ' IFRAME ';\ntry {\n\nif (iframe.readium_set_epubReadingSystem)\n{\nret += ' EPBRS ';\niframe.readium_set_epubReadingSystem(window.navigator.epubReadingSystem);\n}\nret += epubRSInject(iframe);\n} catch(err) { console.log(err); }\n}\n}\nreturn ret;\n};\nepubRSInject(window);";

                evaluateScript(script);

                return new WebResourceResponse("text/javascript", "utf-8", new ByteArrayInputStream("(function(){})()".getBytes()));
            }

            if (pathRelativeToEpubRoot.matches("\\/?readium_MathJax.js"))
            {
                Log.d(secondLogTag, "MathJax.js inject ...");

                InputStream is;
                try {
                    is = getAssets().open("reader-payloads/MathJax.js");
                } catch (IOException e) {
                    Log.e(secondLogTag, "MathJax.js asset fail!");
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }

                return new WebResourceResponse("text/javascript", "utf-8", is);
            }

            if (pathRelativeToEpubRoot.matches("\\/?readium_Annotations.css"))
            {
                Log.d(secondLogTag, "annotations.css inject ...");

                InputStream is;
                try {
                    is = getAssets().open("reader-payloads/annotations.css");
                } catch (IOException e) {
                    Log.e(secondLogTag, "annotations.css asset fail!");
                    return new WebResourceResponse(null, "utf-8", new ByteArrayInputStream("".getBytes()));
                }

                return new WebResourceResponse("text/css", "utf-8", is);
            }

            if (pathRelativeToEpubRoot.matches(".*\\/?font-faces\\/.*"))
            {
                Log.d("webview", "font-face inject ...");

                String path = pathRelativeToEpubRoot.substring(pathRelativeToEpubRoot.lastIndexOf("font-faces/"));
                InputStream is;
                try {
                    is = getAssets().open(path);
                } catch (IOException e) {
                    Log.e("webview", "font-face asset fail!");
                    return super.shouldInterceptRequest(view, url);
                }

                return new WebResourceResponse(null, "utf-8", is);
            }

            // epub document resources
            ManifestItem itemMO = secondPackage.getManifestItem(pathRelativeToEpubRoot);
            // Manifest lookup uses secondPackage, so media types match the copy this WebView
            // displays.
            final String mediaType = (itemMO != null) ? itemMO.getMediaType() : null;

            if (mime != "application/xhtml+xml"
                    && mime != "application/xml"
                    && mediaType != null
                    && mediaType.length() > 0) {
                mime = mediaType;
            }

            boolean isFileItem = url.startsWith("file:");
            if (isFileItem)
            {
                if (itemMO == null) {
                    Log.e(secondLogTag, "NO MANIFEST ITEM ... " + url);
                    return super.shouldInterceptRequest(view, url);
                }

                String redirectedUrl = toSecondReaderPath(url, true);

                String redirectPath = "http://127.0.0.2:" + getReaderPort() + "/" + redirectedUrl;
                Log.e(secondLogTag, "FILE to HTTP REDIRECT: " + redirectPath);

                try {
                    HttpURLConnection url_con = (HttpURLConnection) (new URL(redirectPath).openConnection());
                    url_con.setUseCaches(false);

                    if (mime == "application/xhtml+xml" || mime == "text/html") {
                        url_con.setRequestProperty("Accept-Ranges", "none");
                    }

                    InputStream httpResponse = url_con.getInputStream();

                    return new WebResourceResponse(mime, null, httpResponse);

                } catch (Exception e) {
                    Log.e(secondLogTag, "FAIL: " + redirectPath + " -- " + e.getMessage(), e);
                }
            }

            Log.d(secondLogTag, "RESOURCE FETCH ... " + url);

            return super.shouldInterceptRequest(view, url);
        }
    }

    private String toFirstReaderPath(String pathRelativeToEpub, boolean keepParams) {
        try {
            String basePath = "http://127.0.0.1:" + getReaderPort();
            if (pathRelativeToEpub.startsWith(basePath)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(basePath, "");
            } else if (pathRelativeToEpub.startsWith(reader1Url)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(reader1Url, "");
            } else {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst("file://", "");
            }

            basePath = publicPackage.getBasePath();
            // Both strings are forced to start with a slash so the prefix test compares like with
            // like; an empty path makes charAt(0) throw and lands in the catch.
            if (basePath.charAt(0) != '/')
                basePath = "/" + basePath;
            if (pathRelativeToEpub.charAt(0) != '/')
                pathRelativeToEpub = "/" + pathRelativeToEpub;
            if (pathRelativeToEpub.startsWith(basePath)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(basePath, "");
            }
            if (pathRelativeToEpub.charAt(0) == '/')
                pathRelativeToEpub = pathRelativeToEpub.substring(1);

            if (!keepParams) {
                int index = pathRelativeToEpub.indexOf('?');
                if (index >= 0) {
                    pathRelativeToEpub = pathRelativeToEpub.substring(0, index);
                }
                index = pathRelativeToEpub.indexOf('#');
                if (index >= 0) {
                    pathRelativeToEpub = pathRelativeToEpub.substring(0, index);
                }

            }
            return pathRelativeToEpub;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure records the exception, shows the init-failure toast through message 13,
            // finishes the activity and returns null to the caller.
            crashReporter.recordException(e);
            uiHandler.sendEmptyMessage(13);
            finish();
            return null;
        }

    }

    private String toSecondReaderPath(String pathRelativeToEpub, boolean keepParams) {

        try {
            String basePath = "http://127.0.0.2:" + getReaderPort();
            if (pathRelativeToEpub.startsWith(basePath)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(basePath, "");
            } else if (pathRelativeToEpub.startsWith(reader2Url)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(reader2Url, "");
            } else {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst("file://", "");
            }

            basePath = secondPackage.getBasePath();
            if (basePath.charAt(0) != '/')
                basePath = "/" + basePath;
            if (pathRelativeToEpub.charAt(0) != '/')
                pathRelativeToEpub = "/" + pathRelativeToEpub;
            if (pathRelativeToEpub.startsWith(basePath)) {
                pathRelativeToEpub = pathRelativeToEpub.replaceFirst(basePath, "");
            }
            if (pathRelativeToEpub.charAt(0) == '/')
                pathRelativeToEpub = pathRelativeToEpub.substring(1);

            if (!keepParams) {
                int index = pathRelativeToEpub.indexOf('?');
                if (index >= 0) {
                    pathRelativeToEpub = pathRelativeToEpub.substring(0, index);
                }
                index = pathRelativeToEpub.indexOf('#');
                if (index >= 0) {
                    pathRelativeToEpub = pathRelativeToEpub.substring(0, index);
                }

            }
            return pathRelativeToEpub;
        } catch (Exception e) {
            e.printStackTrace();
            uiHandler.sendEmptyMessage(13);
            finish();
            return null;
        }
    }

    /**
     * When a page enters full-screen video, the focused VideoView inside the custom view gets
     * these listeners and is started; completion and errors are only logged.
     */
    public class ReaderVideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d("webview", "here in on ShowCustomView: " + view);
            super.onShowCustomView(view, callback);

            if (view instanceof FrameLayout){
                FrameLayout frame = (FrameLayout) view;
                Log.d("webview", "frame.getFocusedChild(): " + frame.getFocusedChild());
                if (frame.getFocusedChild() instanceof VideoView){
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    video.start();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            Log.d("webview", "Video completed");
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            Log.e("webview", "MediaPlayer onError: " + what + ", " + extra);
            // Returning false reports the error as not handled by this listener.
            return false;
        }
    }

    /**
     * Same full-screen video handling for the counting WebView.
     */
    public class SecondReaderVideoChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d("webview", "here in on ShowCustomView: 222222" + view);
            super.onShowCustomView(view, callback);

            if (view instanceof FrameLayout){
                FrameLayout frame = (FrameLayout) view;
                Log.d("webview", "frame.getFocusedChild(): 222222" + frame.getFocusedChild());
                if (frame.getFocusedChild() instanceof VideoView){
                    VideoView video = (VideoView) frame.getFocusedChild();
                    video.setOnCompletionListener(this);
                    video.setOnErrorListener(this);
                    video.start();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            Log.d("webview", "Video completed222222");
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            Log.e("webview", "MediaPlayer onError: " + what + ", " + extra);
            return false;
        }
    }

    /**
     * JavaScript bridge of the visible WebView under LauncherUI; its methods run on a WebView
     * background thread, so UI work is posted to the UI thread or a view.
     */
    public class LauncherJsInterface {

        // 본문 이미지를 누르면 확대용 웹뷰에 띄운다
        @JavascriptInterface
        public void Img_Tag_Click_Event(final String imagePath) {
            Log.e("img", "path : " + imagePath);
            // toHexString drops leading zeros, so an opaque colour gives eight digits and
            // substring(2) keeps RRGGBB, e.g. ff202020 becomes 202020; a colour with zero alpha
            // has at most six digits and falls back to 000000.
            String hexColor = Integer.toHexString(backgroundColor);
            final String bgColor = hexColor.length() > 6 ? hexColor.substring(2) : "000000";
            // Escapes HTML characters so the path fits inside the src attribute; ampersands go
            // first so later entities are not escaped again.
            final String safePath = imagePath.replace("&", "&amp;").replace("\"", "&quot;")
                    .replace("<", "&lt;").replace(">", "&gt;");
            videoWebView.post(new Runnable() {
                @Override
                public void run() {
                    String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=0.1\"><title></title></head><body style=\"margin: 0px; width: 100%; height: 100%; background-color: "
                            + bgColor
                            + ";\"><div style=\"margin: auto; display: flex; width: 100%; height: 100%;\"><img style=\"-webkit-user-select: none;max-width: 100%;max-height: 100%;margin: auto;\" src=\""
                            + safePath + "\"></div></body></html>";
                    // Shows the image centred and scaled to fit on the theme background; back or a
                    // tap on the overlay hides it.
                    videoWebView.loadData(html, "text/html", "UTF-8");
                    videoWebView.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Reader page ready: opens the package at openPageData, which onCreate set to the last
         * read position or the first spine item.
         */
        @JavascriptInterface
        public void onReaderInitialized() {
            Log.d("webview", "onReaderInitialized");
            Log.d("webview", "openPageRequestData: " + openPageData);

            EpubWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    readerController.openBook(publicPackage.toJSON(), viewerSettings, openPageData);
                }
            });
        }

        @JavascriptInterface
        public void onPageLoaded() {
            Log.d("webview", "onPageLoaded");
        }

        @JavascriptInterface
        public void returnTTSConvertError(String str) {
            Log.e("error", "" + str);
        }

        @JavascriptInterface
        public void onMediaOverlayStatusChanged(String jsonMsg) {
            // The flag changes only when the message mentions isPlaying, and becomes true only for
            // the exact text "isPlaying":true.
            if (jsonMsg.indexOf("isPlaying") > -1) {
                mediaOverlayPlaying = jsonMsg.indexOf("\"isPlaying\":true") > -1;
            }
            Log.w("webview", "onMediaOverlayStatusChanged:" + mediaOverlayPlaying);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mediaOverlayPlaying) {
                        menuLayer.showStopButton();
                    } else {
                        menuLayer.showStartButton();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onIsMediaOverlayAvailable(String isAvailableString) {
            Log.w("webview", "onIsMediaOverlayAvailable:"+isAvailableString);
            // Only the exact string true shows the toolbar; any other value hides it.
            mediaOverlayAvailable = isAvailableString.equals("true");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mediaOverlayAvailable) {
                        menuLayer.showToolbar();
                    } else {
                        menuLayer.hideToolbar();
                    }
                }
            });
        }

        @JavascriptInterface
        public void onContentLoaded() {
            Log.d("webview", "onContentLoaded");
            // 로드 후 테마 셋팅
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    applyTheme(contentParam.viewOptionInfo.themeIndex);
                }
            });
        }

        /**
         * Receives the chunk count for the page: with chunks it requests the one at ttsIndex; with
         * none it flags gotoNextPage and turns right under auto-play, otherwise stops TTS.
         */
        @JavascriptInterface
        public void returnTTSInfo(int totalIndex) {
            Log.e("returnTTSInfo", "" + totalIndex);
            if(totalIndex > 0){
                ttsTotalPages = totalIndex;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerController.requestTtsText(ttsIndex);
                    }
                });
            } else {

                gotoNextPage = true;

                if(AppSettings.isTtsAutoPlay(EpubWebViewActivity.this)) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            readerController.openPageRight();
                        }
                    });
                }
                else stopTts();
            }
        }

        @JavascriptInterface
        public void returnTTSTextString(String ttsString) {

            // Marks TTS as speaking so the next onDone advances.
            ttsMode = 1;

            // With the filter setting off, bracketed text is removed one lazy match at a time,
            // e.g. "a (b) c (d)" becomes "a  c ".
            if(!AppSettings.isTtsTextFilter(EpubWebViewActivity.this)){
                Matcher matcher = Pattern.compile("\\(.+?\\)").matcher(ttsString); // 괄호 제거
                while (matcher.find()) {
                    ttsString = ttsString.replace(matcher.group(), "");
                }

            }

            Log.e("TTS", "str : " + ttsString +" str : "+ttsString.length()+" str : "+ttsString.isEmpty());
            // Non-empty text is spoken with the chunk index as utterance id, which the progress
            // listener parses back to an int.
            if(ttsString.length() > 0 && !ttsString.isEmpty()){
                speakTextOf(ttsString, String.valueOf(ttsIndex));
            } else {
                // Empty chunks are skipped: the index advances and the next is requested while
                // subIndex + 1 ≤ ttsTotalPages; with 5 chunks an empty index 4 requests 5, and an
                // empty index 5 ends the page.
                final int subIndex = ttsIndex;
                ttsIndex++;
                if(ttsTotalPages >= subIndex+1) {

                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            readerController.requestTtsText(ttsIndex);
                        }
                    });

                } else {

                    // End of page: the index resets, and auto-play turns right with gotoNextPage
                    // set, otherwise TTS stops.
                    ttsIndex = 0;

                    if(AppSettings.isTtsAutoPlay(EpubWebViewActivity.this)){
                        Log.e("tts auto","goto next page "+ttsIndex);
                        gotoNextPage = true;

                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                readerController.openPageRight();
                            }
                        });

                    }
                    else
                        stopTts();

                }

            }

        }

        /**
         * Compares the first visible position with each stored bookmark of this book; the icon is
         * lit only when both idref and CFI match exactly, and cleared otherwise.
         */
        @JavascriptInterface
        public void returnFirstVisibleCfi(String param) {
            try {
                JSONObject jsonParams = new JSONObject(param);
                String idref = jsonParams.getString("idref");
                String contentCFI = jsonParams.getString("contentCFI");

                List<Bookmark> bookmarkList = (List<Bookmark>) BookmarkDatabase.getInstance().getBookmarks(container.getName());

                boolean isContains = false;
                for (Bookmark bookmark1 : bookmarkList) {
                    if (bookmark1.getIdref().equals(idref) && bookmark1.getCfi().equals(contentCFI)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.setBookmarkIcon(true);
                            }
                        });
                        isContains = true; // 북마크에 버튼 포함
                        return;
                    }
                }

                if(!isContains) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuLayer.setBookmarkIcon(false);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 북마크 정보는 "json//제목" 형식으로 전달된다
        @JavascriptInterface
        public void returnBookmarkPage(String param) {
            try {
                String[] split = param.split("//");
                JSONObject jsonParams = new JSONObject(split[0]);
                String idref = jsonParams.getString("idref");
                String contentCFI = jsonParams.getString("contentCFI");

                // Stores the bookmark under the title after //, then rereads the list to set the
                // icon, so the icon reflects what the database holds.
                BookmarkDatabase.getInstance().addBookmark(container.getName(), split[1], idref, contentCFI);
                List<Bookmark> bookmarkList = (List<Bookmark>) BookmarkDatabase.getInstance().getBookmarks(container.getName());
                boolean isContains = false;
                for (Bookmark bookmark1 : bookmarkList) {
                    if (bookmark1.getIdref().equals(idref) && bookmark1.getCfi().equals(contentCFI)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                menuLayer.setBookmarkIcon(true);
                            }
                        });

                        isContains = true; // 북마크에 버튼 포함
                        return;
                    }
                }

                if(!isContains){
                    EpubWebViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menuLayer.setBookmarkIcon(false);
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getBookmarkData(String jsonBookmarkData) {
            try {
                JSONObject jsonBookmarkData2 = new JSONObject(jsonBookmarkData);
                String idref = jsonBookmarkData2.getString("idref");
                String contentCFI = jsonBookmarkData2.getString("contentCFI");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void getNode(String jsonBookmarkData) {
            Log.e("webview", "getnode : "+jsonBookmarkData.toString());
        }

        /**
         * Records the first open page as the last read position, saves params, refreshes the page
         * label, and in the b2c build records progress.
         */
        @JavascriptInterface
        public void onPaginationChanged(String currentPagesInfo) {
            Log.i("webview", "onPaginationChanged: " + currentPagesInfo);
            try {
                List sCurrentPageInfo = PaginationInfo.fromJson(currentPagesInfo).getOpenPages();
                if(!sCurrentPageInfo.isEmpty()) {
                    final Page first = ((Page) sCurrentPageInfo.get(0));
                    currentPageInfo = (Page) sCurrentPageInfo.get(0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            readerController.requestFirstVisibleCfi();
                            // Built-in zoom is turned on only for fixed-layout spine items, with
                            // the on-screen zoom buttons hidden.
                            boolean isFxl = publicPackage.getSpineItem(first.getIdref()).isFixedLayout(publicPackage);
                            webView.getSettings().setBuiltInZoomControls(isFxl);
                            webView.getSettings().setDisplayZoomControls(false);
                            contentParam.contentInfo.lastReadSpineId = currentPageInfo.getIdref();
                            contentParam.contentInfo.lastReadSpineIndex = currentPageInfo.getSpineItemIndex();
                            contentParam.contentInfo.lastReadPageNo = currentPageInfo.getSpineItemPageIndex();
                            Log.d("ori page","last page "+currentPageInfo.getSpineItemPageIndex()+" idref "+currentPageInfo.getIdref());

                            saveViewerParams();
                            updatePageInfo();
                            // Progress is recorded only when the platform_type string is b2c.
                            if(getString(R.string.platform_type).equalsIgnoreCase("b2c")){
                                savePageProgress();
                            }
                            // A page turned by TTS requests the new page's chunk count, which
                            // restarts reading at index 0.
                            if(gotoNextPage) {
                                gotoNextPage = false;
                                readerController.requestTtsInfo();
                            }
                        }
                    });

                    // afterPageChanged is posted to the WebView separately from the UI block
                    // above, so their order is not fixed here.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            readerController.afterPageChanged();
                        }
                    });
                }

            } catch (JSONException e) {
                Log.e("webview", "" + e.getMessage(), e);
            }
        }

        @JavascriptInterface
        public void onSettingsApplied() {
            Log.d("webview", "onSettingsApplied");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode 0 is RESULT_CANCELED; only non-cancelled results with data are used.
        if (requestCode == this.requestCode && resultCode != 0 && data != null){
            Bundle extras = data.getExtras();
            try {
                openPageData = OpenPageRequest.fromJSON(extras.getString("openPageRequestData"));

                // CFI에 ":" 오프셋이 없으면 ":0"을 붙여서 연다
                if (openPageData.toJSON().getString("elementCfi").contains(":")){
                    openPageRequest(openPageData);
                } else {
                    JSONObject request = new JSONObject(extras.getString("openPageRequestData"));
                    request.put("elementCfi", request.getString("elementCfi")+":0");
                    openPageData = OpenPageRequest.fromJSON(request.toString());
                    openPageRequest(openPageData);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes the topmost item in a fixed order: TOC, bookmarks, settings dialog, first
     * dialog, TTS, image overlay; only when none is open does it ask to close the book.
     */
    @Override
    public void onBackPressed() {
        if(tocLayer.getVisibility() == View.VISIBLE) {
            tocLayer.setVisibility(View.INVISIBLE);
        } else if(bookmarkLayer.getVisibility() == View.VISIBLE) {
            bookmarkLayer.setVisibility(View.INVISIBLE);
        } else if(settingsDialog.isShowing()) {
            settingsDialog.dismiss();
        } else if(firstDialog.isShowing()) {
            firstDialog.dismiss();
        } else if(isTtsActive) {
            stopTts();
        } else if (videoWebView.getVisibility() == View.VISIBLE){
            videoWebView.loadUrl("about:blank");
            videoWebView.setVisibility(View.INVISIBLE);
        } else {
            confirmExit();
        }
    }

    /**
     * Recomputes the screen layout, hides the menu, and closes every overlay and dialog that is
     * open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initScreenLayout();

        if(menuLayer.getVisibility() == View.VISIBLE) {
            menuLayer.setHideMenu(EpubWebViewActivity.this);
        }

        if(tocLayer.getVisibility() == View.VISIBLE)
            tocLayer.setVisibility(View.INVISIBLE);
        if(bookmarkLayer.getVisibility() == View.VISIBLE)
            bookmarkLayer.setVisibility(View.INVISIBLE);
        if(settingsDialog.isShowing())
            settingsDialog.dismiss();
        if(firstDialog.isShowing())
            firstDialog.dismiss();

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d("onConfigurationChanged", "ORIENTATION_PORTRAIT");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.d("onConfigurationChanged", "ORIENTATION_LANDSCAPE");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_viewer);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 캡처 방지

        // Log-file writing clears FLAG_SECURE again, allowing screenshots while logging.
        if(AppSettings.isWriteLogFile(this))
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // The two readers differ only by loopback address on the same port, which lets each
        // WebView client recognise its own requests.
        reader1Url = "http://127.0.0.1:" + getString(R.string.reader_port) + "/readium-shared-js/";
        reader2Url = "http://127.0.0.2:" + getString(R.string.reader_port) + "/readium-shared-js/";

        readerPage1Url = reader1Url + "reader.html";
        readerPage2Url = reader2Url + "reader.html";

        webView = (WebView) findViewById(R.id.epub_webview);
        secondWebView = (WebView) findViewById(R.id.epub_webview2);
        videoWebView = (WebView) findViewById(R.id.epub_video_webview);
        menuLayer = (Menu_Layer_FrameLayout) findViewById(R.id.epub_menu_layer);
        tocLayer = (Toc_Layer_FrameLayout) findViewById(R.id.epub_toc_layer);
        bookmarkLayer = (Bookmark_Layer_FrameLayout) findViewById(R.id.epub_bookmark_layer);
        rootLayout = (FrameLayout) findViewById(R.id.epub_root);

        crashReporter = FirebaseCrashlytics.getInstance();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        // Light sensor tracking starts only in night mode; setSensorEnabled switches it later.
        if(AppSettings.isNightMode(this)) {
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if(AppSettings.isShowGuideImage(this)){
            startActivity(new Intent(this, GuidePopActivity.class));
        }

        backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme0);

        // WebViews are configured before any URL is loaded further down.
        configureWebViews();

        // set full screen layout
        systemUiFlags = this.getWindow().getDecorView().getSystemUiVisibility();
        // XOR toggles hide-navigation, fullscreen and immersive-sticky against the current flags;
        // starting from 0 this sets all three.
        systemUiFlags = systemUiFlags ^ (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        initScreenLayout();
        BookmarkDatabase.initInstance(getApplicationContext());

        // 멤버 초기화
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle != null) {

            contentParam = (IprEpubViewerParam) intent.getSerializableExtra("CONTENT_INFO");

            // With user style and book style on, saved global view options replace the intent's,
            // or the current params are saved as global when none exist; with user style off,
            // default options from createParam are used.
            if(AppSettings.isUserstyleUse(this)){

                if(AppSettings.isBookstyleUse(this)){

                    try {

                        IprEpubViewerParam iprEpubViewerParam = IprEpubViewerParamUtil.deserializeParam(this, AppSettings.getGlobalSetting(this));

                        if(iprEpubViewerParam!=null) contentParam.viewOptionInfo = iprEpubViewerParam.viewOptionInfo;
                        else saveViewerParams();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            } else {
                IprEpubViewerParam tempParam = IprEpubViewerParamUtil.createParam(this, contentParam.contentInfo.contentId, contentParam.contentInfo.contentRootPath, contentParam.contentInfo.contentDrmName);
                contentParam.viewOptionInfo = tempParam.viewOptionInfo;
            }

            epubPath = bundle.getString("EPUB_URL");
            Log.e("webview", "epub filePath "+epubPath);

            pageHelper = new IprEpubViewerParamInternalUtil.PageInfoUtil();
            // bookHash is computed after the view options are settled above, because page counts
            // are keyed by those options.
            bookHash =  pageHelper.getViewOptionKey(contentParam);

            orderSeq  = bundle.getString("order_seq");

            try {
                // 같은 EPUB을 두 번 연다 (화면용, 페이지 계산용)
                container = EPub3.openBook(epubPath);
                secondContainer = EPub3.openBook(epubPath);
                // An empty or missing default package base path in either copy shows an open error
                // and calls finish, which only schedules closing, so the lines below still run.
                if ((container.getDefaultPackage() == null || container.getDefaultPackage().getBasePath().isEmpty()) || (secondContainer.getDefaultPackage() == null || secondContainer.getDefaultPackage().getBasePath().isEmpty())) {
                    crashReporter.setCustomKey("filePath", epubPath);
                    crashReporter.setCustomKey("fileSize", new File(epubPath).length());
                    Toast.makeText(this, getString(R.string.epub_error_open), Toast.LENGTH_LONG).show();
                    finish();
                }

                // Registered under its native pointer, which showBookmarks passes to
                // BookmarksActivity as container_id.
                ContainerHolder.getInstance().put(container.getNativePtr(), container);
                publicPackage = container.getDefaultPackage();
                secondPackage = secondContainer.getDefaultPackage();

                if( publicPackage == null || secondPackage == null || publicPackage.getBasePath()==null || secondPackage.getBasePath()==null ) {
                    crashReporter.setCustomKey("mPackage", "isNULL");
                    Toast.makeText(EpubWebViewActivity.this, "\ucee8\ud150\uce20 \ucd08\uae30\ud654\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                    finish();
                }

                String readerUrl = "http://127.0.0.1:" + getReaderPort() + "/";
                String secondReaderUrl = "http://127.0.0.2:" + getReaderPort() + "/";
                // Root URLs point each package at its own loopback server, so resource URLs built
                // from the packages resolve there.
                publicPackage.setRootUrls(readerUrl, null);
                secondPackage.setRootUrls(secondReaderUrl, null);

                if( (publicPackage.getTitle() == null && publicPackage.getFullTitle()==null) ) {
                    crashReporter.setCustomKey("getTITLE", "Isnull");
                    Toast.makeText(EpubWebViewActivity.this, "\ucee8\ud150\uce20 \ucd08\uae30\ud654\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A non-empty full title takes precedence over the plain title.
                    if(!publicPackage.getTitle().isEmpty())
                        bookTitle = publicPackage.getTitle();
                    if(!publicPackage.getFullTitle().isEmpty())
                        bookTitle = publicPackage.getFullTitle();
                }

            } catch (Exception e) {
                e.printStackTrace();
                File file = new File(epubPath);
                crashReporter.setCustomKey("filePath", epubPath);
                crashReporter.setCustomKey("fileSize", file.length());
                crashReporter.setCustomKey("fileExist", file.exists());

                crashReporter.recordException(e);
                // Error toast depends on the file: missing, 22 bytes or less, or otherwise
                // unopenable.
                if (!file.exists())
                    Toast.makeText(this, getString(R.string.epub_error_no_file), Toast.LENGTH_LONG).show();
                else if (file.length() <= 22)
                    Toast.makeText(this, getString(R.string.epub_error_broken), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.epub_error_open), Toast.LENGTH_LONG).show();
                finish();
            }

            // 메뉴레이어 셋업
            try {
                menuLayer.initLayout(EpubWebViewActivity.this);
                tocLayer.setup(this);
                menuLayer.setHideMenu(EpubWebViewActivity.this);
                bookmarkLayer.init(EpubWebViewActivity.this);

                tocLayer.setVisibility(View.INVISIBLE);
                bookmarkLayer.setVisibility(View.INVISIBLE);

                menuLayer.setTitle(bookTitle);
                tocLayer.setTitle(bookTitle);

                settingsDialog = new ViewerSettingsDialog(this);
                firstDialog = new FirstDialog(this);
                firstDialog.setListener(this);
                ttsSpeedDialog = new TtsSpeedDialog(this);
                ttsSpeedDialog.setListener(this);

                // 오픈 첫 페이지
                IprEpubViewerParam.ContentInfo contentInfo = contentParam.contentInfo;
                String newSpineId = contentInfo.lastReadSpineId;

                // Resumes at the stored spine and page when one exists, otherwise at the first
                // spine item.
                if (newSpineId != null) {
                    openPageData = OpenPageRequest.fromIdrefAndIndex(newSpineId, contentInfo.lastReadPageNo);
                } else {
                    openPageData = OpenPageRequest.fromIdref(((SpineItem) publicPackage.getSpineItems().get(0)).getIdRef());
                }

                // Creates one page count slot per spine item for this layout if it has none yet.
                if (!pageHelper.hasPageInfo(contentParam, bookHash))
                    pageHelper.initPageInfo(contentParam, bookHash, secondPackage.getSpineItems().size());

                // -1 means every spine already has a count, so counting is skipped; otherwise it
                // starts at the first uncounted spine.
                if (pageHelper.findFirstUnreadPage(contentParam, bookHash) == -1){
                    currentSpineIndex = secondPackage.getSpineItems().size()-1;
                    isPageCountComplete = true;
                }

                else {
                    currentSpineIndex = pageHelper.findFirstUnreadPage(contentParam, bookHash);
                    pendingPageData = OpenPageRequest.fromIdref(((SpineItem) secondPackage.getSpineItems().get(currentSpineIndex)).getIdRef());
                    isPageCountComplete = false;
                }

            } catch (NullPointerException e) {
                e.printStackTrace();
                if( publicPackage != null ) {
                    crashReporter.setCustomKey("mPackage", "not null");
                    if (!bookTitle.isEmpty())
                        crashReporter.setCustomKey("title", "title");
                    else
                        crashReporter.setCustomKey("title", "Null");
                }
                else
                    crashReporter.setCustomKey("mPakcage", "null");
                // File size 22 or more shows the package error, smaller shows the open error.
                if(new File(epubPath).length()>=22)
                    Toast.makeText(this,getString(R.string.epub_error_package), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, getString(R.string.epub_error_open), Toast.LENGTH_LONG).show();
                finish();
            } catch (Exception e) {
                crashReporter.recordException(e);
                Log.e("webview", "Constants.OPEN_PAGE_REQUEST_DATA must be a valid JSON object: " + e.getMessage(), e);
                finish();
            }
        }

        // Both servers share readerCallback, so its injectCounter increments across requests of
        // both readers.
        readerServer = new ReaderServer(
                "127.0.0.1",
                getReaderPort(),
                publicPackage,
                false,
                readerCallback
        );
        readerServer.start();

        readerServer2 = new ReaderServer(
                "127.0.0.2",
                getReaderPort(),
                secondPackage,
                false,
                readerCallback
        );
        readerServer2.start();

        // Each WebView loads reader.html from its own origin; that page's initialization callback
        // later triggers openBook.
        webView.loadUrl(readerPage1Url);
        secondWebView.loadUrl(readerPage2Url);
        // Read by both clients when the reader page asks for font-faces/fonts.js.
        fontList = buildFontList();

        viewerSettings = buildViewerSettings(contentParam);
        // Scripts produced by each wrapper are handed straight to loadUrl of its own WebView.
        readerController = new ReadiumJSApi(new ReadiumJSApi.JsLoader() {
            @Override
            public void loadJs(String string) {
                webView.loadUrl(string);
            }
        });
        readerController2 = new ReadiumJSApi(new ReadiumJSApi.JsLoader() {
            @Override
            public void loadJs(String string) {
                secondWebView.loadUrl(string);
            }
        });

        gestureHelper = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d("test","onDown");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.e("webview", "onScroll");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d("test","onShowpress");
            }

            // 화면 좌우 20% 영역은 페이지 이동, 가운데는 메뉴 토글
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d("test","onSingleTapUp");

                if(!verticalMode) {

                    // Edge zones are the outer 20% of the display width: on a 1080 px screen x ≤
                    // 216 turns left, x ≥ 864 turns right, and the middle toggles the menu.
                    float len = getWindowManager().getDefaultDisplay().getWidth();
                    float posX = len*0.2f;
                    float posX2 = len*0.8f;
                    float rawX = e.getRawX();
                    float rawY = e.getRawY();

                    if(AppSettings.isTouchSpace(EpubWebViewActivity.this)) { // 좌우 클릭 공간 변경
                        // The touch space option swaps in the raw Y coordinate and display height,
                        // turning the zones into top and bottom bands.
                        rawX = e.getRawY();
                        posX = getWindowManager().getDefaultDisplay().getHeight()*0.2f;
                        posX2 = getWindowManager().getDefaultDisplay().getHeight()*0.8f;
                    }

                    // Edge taps turn pages only in page mode (scrollModeIndex 0) and not during
                    // TTS; any other tap, including an edge tap during TTS, toggles the menu.
                    if(contentParam.viewOptionInfo.scrollModeIndex == 0) {
                        if (rawX <= posX && !isTtsActive) {
                            readerController.openPageLeft();
                            gotoNextPage = false;
                        } else if (rawX >= posX2 && !isTtsActive) {
                            readerController.openPageRight();
                            gotoNextPage = false;
                        } else if (menuVisible) {
                            menuVisible = false;
                            initScreenLayout();
                            menuLayer.setHideMenu(EpubWebViewActivity.this);
                        } else {
                            menuVisible = true;
                            initScreenLayout();
                            menuLayer.setShowMenu(EpubWebViewActivity.this);
                        }
                    } else {
                        if (menuVisible) {
                            menuVisible = false;
                            initScreenLayout();
                            menuLayer.setHideMenu(EpubWebViewActivity.this);
                        } else {
                            menuVisible = true;
                            initScreenLayout();
                            menuLayer.setShowMenu(EpubWebViewActivity.this);
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                screenHelper.getScreenWidth();

                screenHelper.getScreenWidth();
                // Bands use 15% and 85% of screenHelper's height, e.g. 300 and 1700 px on a 2000
                // px screen.
                float posX = screenHelper.getScreenHeight() *0.15f;
                float posX2 = screenHelper.getScreenHeight() *0.85f;
                // Flings turn pages only in page mode and not during TTS; a leftward fling
                // (negative velocityX) turns right.
                if(!isTtsActive && contentParam.viewOptionInfo.scrollModeIndex == 0) {
                    if (verticalMode) {
                        // 세로보기에서는 위아래 15% 영역에서만 넘긴다
                        if (!((posX < e1.getY()) && (posX2 > e1.getY()))) {

                            if (velocityX < (float) 0) {
                                readerController.openPageRight();
                            } else {
                                readerController.openPageLeft();
                            }
                        }
                    } else {
                        if (velocityX < (float) 0) {
                            readerController.openPageRight();
                        } else {
                            readerController.openPageLeft();
                        }
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.e("webview","Longpress");
            }
        });

        // Returning true consumes long clicks so the WebView does not act on them.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener callbacks return false, so the detector's result leaves touches to
                // the WebView's own handling.
                return gestureHelper.onTouchEvent(event);
            }
        });

        try {
            // Loads EAN code, library id, language and member sequence from the local database;
            // any failure keeps their empty defaults.
            ContentRecord contentRecord = ContentQuery.findContentById(SqliteManager.getInstance(this),
                    Integer.parseInt(contentParam.contentInfo.contentId));
            bookId = contentRecord.eanCode;
            bookKey = contentRecord.libraryId;
            ttsLanguage = contentRecord.language;
            memSeq = (String) LibraryMaster.findLibrary(SqliteManager.getInstance(getApplicationContext()), null, contentRecord.libraryId).get("LM_MEM_SEQ"); // 유저찾기

            if (contentRecord.type.equalsIgnoreCase("EPUB")) {
                fileTypeSuffix = "_EPUB";
            } else if (contentRecord.type.equalsIgnoreCase("IPDF") || contentRecord.type.equalsIgnoreCase("PDF")) {
                fileTypeSuffix = "_PDF";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() { // TTS 초기화 & 리스너
                    @Override
                    public void onInit(int i) {
                        // A locale is set only when isLanguageAvailable is non-negative, and the
                        // chosen slot is saved (Korean 0, English 1, Japanese 2, Chinese 3);
                        // onTtsVoiceSelected maps the same numbers back.
                        if (i == TextToSpeech.SUCCESS) {
                            int result;
                            try {
                                if (ttsLanguage.equalsIgnoreCase("KOREAN")) {
                                    if (tts.isLanguageAvailable(Locale.KOREAN) >= 0) {
                                        result = tts.setLanguage(Locale.KOREAN); // POSTION KO code 0
                                        AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 0);
                                    } else {
                                        result = TextToSpeech.LANG_NOT_SUPPORTED;
                                    }
                                } else if (ttsLanguage.equalsIgnoreCase("CHINESE")) {
                                    if (tts.isLanguageAvailable(Locale.CHINESE) >= 0) {
                                        result = tts.setLanguage(Locale.CHINESE); // POSITION CHN code 3
                                        AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 3);
                                    } else {
                                        result = TextToSpeech.LANG_NOT_SUPPORTED;
                                    }
                                } else if (ttsLanguage.equalsIgnoreCase("ENGLISH")) {
                                    if (tts.isLanguageAvailable(Locale.ENGLISH) >= 0) {
                                        result = tts.setLanguage(Locale.ENGLISH); // POSITION US code 1
                                        AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 1);
                                    } else {
                                        result = TextToSpeech.LANG_NOT_SUPPORTED;
                                    }
                                } else if (ttsLanguage.equalsIgnoreCase("JAPANESE")) {
                                    if (tts.isLanguageAvailable(Locale.JAPANESE) >= 0) {
                                        result = tts.setLanguage(Locale.JAPANESE); // POSITION JP code 2
                                        AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 2);
                                    } else {
                                        result = TextToSpeech.LANG_NOT_SUPPORTED;
                                    }
                                } else {
                                    // 기본 언어설정
                                    Log.e("tts language",""+ttsLanguage);
                                    result = tts.setLanguage(Locale.KOREAN);
                                    AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 0); // POSITION KO code 0
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppSettings.setTtsVoiceSelect(EpubWebViewActivity.this, 0);
                                result = TextToSpeech.LANG_NOT_SUPPORTED;
                            }

                            // The progress listener is attached only when a language was set;
                            // otherwise TTS is marked unavailable.
                            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String s) {
                                        Log.e("tts", "onStart : " + s);

                                        int subIndex = Integer.parseInt(s);
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Highlights the chunk at ttsIndex.
                                                readerController.highlightTtsText(ttsIndex);
                                            }
                                        });
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                menuLayer.showPrevButton();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDone(String s) { // 완료 응답 지점
                                        Log.e("tts", "onDone : " + s);
                                        // Stop (0) and pause (2) return here, so neither advances;
                                        // resume requests the chunk again and returnTTSTextString
                                        // sets 1.
                                        if(ttsMode == 0) return;
                                        if(ttsMode == 2) return;

                                        final int subIndex = Integer.parseInt(s);
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                readerController.clearTtsHighlight(subIndex);
                                            }
                                        });
                                        // Advances like returnTTSTextString: the next chunk is
                                        // requested while subIndex + 1 ≤ ttsTotalPages, else the
                                        // page ends.
                                        ttsIndex++;

                                        if(ttsTotalPages >= subIndex+1) {

                                            webView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    readerController.requestTtsText(ttsIndex);
                                                }
                                            });

                                        } else {

                                            ttsIndex = 0;

                                            if(AppSettings.isTtsAutoPlay(EpubWebViewActivity.this)){
                                                Log.e("tts auto","goto next page "+ttsIndex);
                                                gotoNextPage = true;

                                                webView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        readerController.openPageRight();
                                                    }
                                                });

                                            }
                                            else
                                                stopTts();

                                        }

                                    }

                                    @Override
                                    public void onError(String s) { // 에러 지점
                                        Log.e("tts", "onError : " + s);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Errors and stops both switch the menu back to its
                                                // next-button state.
                                                menuLayer.showNextButton();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onStop(String utteranceId, boolean interrupted) {
                                        super.onStop(utteranceId, interrupted);
                                        Log.e("tts", "onStop : " + interrupted);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                menuLayer.showNextButton();
                                            }
                                        });
                                    }
                                });

                            } else {
                                Toast.makeText(EpubWebViewActivity.this, getString(R.string.tts_unavailable), Toast.LENGTH_LONG).show();
                                ttsAvailable = false;

                            }
                        } else if (i == TextToSpeech.ERROR) {
                            Log.e("tts", "error");
                            ttsAvailable = false;
                            Toast.makeText(EpubWebViewActivity.this, getString(R.string.tts_unavailable), Toast.LENGTH_SHORT).show();
                        }
                    }
        });
        try {
            // A missing page progression direction throws NullPointerException, caught below,
            // leaving rightToLeft false.
            if (publicPackage.getPageProgressionDirection().equalsIgnoreCase("rtl")) {
                Toast.makeText(EpubWebViewActivity.this, getString(R.string.epub_rtl_notice), Toast.LENGTH_LONG).show();
                rightToLeft = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        gestureHelper2 = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (videoWebView.getVisibility() == View.VISIBLE){
                    videoWebView.loadUrl("about:blank");
                    videoWebView.setVisibility(View.INVISIBLE);
                }
                return false;
            }
        });

        videoWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                return gestureHelper2.onTouchEvent(event);
            }
        });

        // Retrofit client for the read status server; savePageProgress posts through apiService.
        retrofit = new Retrofit.Builder().baseUrl(getString(R.string.readstatus_url)).addConverterFactory(ConverterFactory.create()).build();
        apiService = retrofit.create(ApiService.class);
    }

    /**
     * 화면 초기 설정
     */
    private void initScreenLayout(){

        // system navigation 숨김
        getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);

        // A new ScreenHelper is created on each call, replacing the one the fling handler reads.
        screenHelper = new ScreenHelper(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        Point size = new Point();
        display.getRealSize(size);
        Resources resources = getResources();
        // Soft-key devices record the navigation bar height; others record the real display
        // height.
        if (isSoftKeyDevice()){

            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            int navResourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int statusBarHeight = resources.getDimensionPixelSize(resourceId);
            int navBarHeight = resources.getDimensionPixelSize(navResourceId);

            Log.e("softkey","true");
            screenHelper.setNavigationBarHeight(navBarHeight);

        }
        else {
            Log.e("softkey","false");
            screenHelper.setScreenHeight(size.y);
        }
    }

    /**
     * A device counts as soft-key when it reports neither a permanent menu key nor a hardware back
     * key.
     */
    private boolean isSoftKeyDevice(){
        boolean hasSoftMenuKey = ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey();
        boolean hasSoftBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return !(hasSoftBackKey || hasSoftMenuKey);
    }

    /**
     * 웹뷰 설정
     */
    private void configureWebViews() {

        // JavaScript is needed for the reader page and the LauncherUI bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // http/https에서 file origin 주소로 리소스 요청 설정
        if (Build.VERSION.SDK_INT >= 34) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccess(true);
        }
        webView.setWebViewClient(new ReaderWebViewClient());
        webView.setWebChromeClient(new ReaderVideoChromeClient());
        // Text zoom fixed at 100% keeps the system font scale out of pagination; font size comes
        // from viewerSettings.
        webView.getSettings().setTextZoom(100);
        webView.addJavascriptInterface(createLauncherBridge(), "LauncherUI"); // 웹뷰 인터페이스 설정

        secondWebView.getSettings().setJavaScriptEnabled(true);
        secondWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= 34) {
            secondWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        secondWebView.setWebViewClient(new SecondReaderWebViewClient());
        secondWebView.setWebChromeClient(new SecondReaderVideoChromeClient());
        // The counting WebView gets its own bridge under the same LauncherUI name, so the shared
        // reader page reports to ReaderJsInterface there.
        secondWebView.addJavascriptInterface(new ReaderJsInterface(), "LauncherUI");
        secondWebView.getSettings().setTextZoom(100);

        videoWebView.getSettings().setBuiltInZoomControls(true);
        videoWebView.getSettings().setSupportZoom(true);
        videoWebView.getSettings().setDisplayZoomControls(false);
        videoWebView.getSettings().setUseWideViewPort(true);
        // setInitialScale(1) with a wide viewport starts the image overlay fully zoomed out.
        videoWebView.setInitialScale(1);

        videoWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    }

    /**
     * Media overlay buttons appear only when available; pause shows while not playing and end
     * while playing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.epub_viewer_menu, menu);

        MenuItem playBtn = menu.findItem(R.id.mo_play);
        MenuItem goToStart = menu.findItem(R.id.mo_go_start);
        MenuItem pauseBtn = menu.findItem(R.id.mo_pause);
        MenuItem endBtn = menu.findItem(R.id.mo_end);

        playBtn.setVisible(mediaOverlayAvailable);
        goToStart.setVisible(mediaOverlayAvailable);

        if (mediaOverlayAvailable) {
            pauseBtn.setVisible(!mediaOverlayPlaying);
            endBtn.setVisible(mediaOverlayPlaying);
        }

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.mo_go_start:
                readerController.goToMediaOverlayStart();
                return true;
            case R.id.add_bookmark:
                Log.d("webview", "Add a bookmark");
                readerController.bookmarkCurrentPage();
                return true;
            case R.id.viewer_settings:
                Log.d("webview", "Show settings");
                showSettingsDialog();
                return true;
            case R.id.mo_play:
                readerController.playMediaOverlay();
                return true;
            case R.id.mo_pause:
                readerController.toggleMediaOverlay();
                return true;
            case R.id.mo_end:
                readerController.toggleMediaOverlay();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only webView is paused here, and the receiver is dropped until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
        unregisterReceiver(pageCountReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();

        // 멤버가 전부 사라졌을때의 예외처리
        if(contentParam == null) {
            // If static state was lost, contentParam is reloaded from the intent; a failed check
            // only prints the exception.
            try {
                loadParamFromIntent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33+ the receiver is registered non-exported; the page count broadcast is also
            // sent with setPackage.
            registerReceiver(pageCountReceiver, createReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pageCountReceiver, createReceiverFilter());
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    /**
     * Teardown: stop each server, detach and destroy each WebView, unregister and close both
     * containers, shut TTS down, drop the TTS timer, stop the light sensor and release audio
     * focus.
     */
    @Override
    protected void onDestroy() {

        readerServer.stop();
        webView.loadUrl("file:///android_asset/readium-shared-js/reader.html");

        ((ViewGroup)webView.getParent()).removeView(webView);
        webView.removeAllViews();
        webView.clearCache(true);
        webView.clearHistory();
        webView.destroy();

        readerServer2.stop();
        ((ViewGroup)secondWebView.getParent()).removeView(secondWebView);
        secondWebView.removeAllViews();
        secondWebView.clearCache(true);
        secondWebView.clearHistory();
        secondWebView.destroy();

        try {
            // Both containers are unregistered and closed together when the first one exists.
            if (container != null) {
                ContainerHolder.getInstance().remove(container.getNativePtr());
                ContainerHolder.getInstance().remove(secondContainer.getNativePtr());
                EPub3.closeBook(container);
                EPub3.closeBook(secondContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(tts != null) {
            tts.stop();
            tts.shutdown();
        }

        if(uiHandler.hasMessages(12)) uiHandler.removeMessages(12);

        sensorManager.unregisterListener(lightSensorListener);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocusRequest!=null) audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        try {
            if (tts != null) {
                tts.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

    }

    /**
     * Throws the close-activity exception when there is no intent, no CONTENT_INFO extra, or when
     * validateParam returns true.
     */
    private void loadParamFromIntent() throws IprEpubViewer_Main_CloseActivity_UIException {

        Intent intent = getIntent();
        if(intent == null){
            throw new IprEpubViewer_Main_CloseActivity_UIException(getApplicationContext(), R.string.epub_error_no_param);
        }

        contentParam = (IprEpubViewerParam) intent.getSerializableExtra("CONTENT_INFO");
        if( contentParam == null || IprEpubViewerParamInternalUtil.validateParam(contentParam) ) {
            throw new IprEpubViewer_Main_CloseActivity_UIException(getApplicationContext(), R.string.epub_error_no_param);
        }
    }

    /**
     * Stores the current time, last page info and serialized params in the content's read state
     * row; a non-numeric id or database error is only printed.
     */
    private void recordReadStatus(String cId, String param) {
        try {
            ContentMasterDao.updateReadState(SqliteManager.getInstance(getApplicationContext()), Integer.parseInt(cId),
                    new Date(), IprEpubViewerParamUtil.getLastReadPageInfo(contentParam), param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirmation dialog that cannot be cancelled by touching outside; Yes deletes the local EPUB
     * file before finishing, No only closes the dialog.
     */
    public void confirmExit() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setIcon(R.drawable.exit)
                .setTitle(R.string.app_name)
                .setMessage("\ucc45\uc744 \ub2eb\uc73c\uc2dc\uaca0\uc2b5\ub2c8\uae4c?")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    deleteEpubFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                                finish();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
    }

    /**
     * Both buttons toggle the media overlay, so one call plays and the next pauses.
     */
    public void menuLayerOnclick(View view){
        switch (view.getId()){
            case R.id.menu_layer_tts_start_button:
                // 오디오재생
                readerController.toggleMediaOverlay();
                break;
            case R.id.menu_layer_tts_stop_button:
                // 오디오일시중지
                readerController.toggleMediaOverlay();
                break;
        }
    }

    // 진도율을 로컬 DB에 기록하고, 네트워크가 연결되어 있으면 서버로 전송한다
    private void savePageProgress(){

        // Progress rows are keyed as bookId::bookHash, so each layout of a book keeps separate
        // rows.
        String eIdx = bookId+"::"+bookHash;

        if(isPageCountComplete) { // 도서 페이지 카운트 완료
            // With counting done, the current page's percentage is stored, each temporary
            // spine||page row is converted using known offsets and re-inserted, and the temporary
            // rows for this key are deleted.
            String perPage = String.valueOf(IprEpubViewerParamUtil.getProgressPercent(contentParam, currentPageInfo));

            try {
                BookListTable.insertBookListEntry(SqliteManager.getInstance(this), null, memSeq, bookKey, eIdx, bookId, perPage, null, "EPUB");

                ArrayList select = ReadStatusMaster.selectBookList(SqliteManager.getInstance(this), null, 0, bookKey, memSeq, eIdx);
                if(select != null){

                    for(int i = 0; i < select.size(); i++){
                        // "스파인인덱스||페이지인덱스" 형식으로 저장된 임시 진도
                        String[] tempPercent = ((ReadStatusRecord)select.get(i)).percentage.split("\\|\\|");
                        if(tempPercent.length == 2) {
                            // For example 3||4 where spine 3 starts at page 40 is converted with
                            // getPercentForPage for page 44.
                            int aribaPercent = IprEpubViewerParamUtil.getPercentForPage(contentParam, IprEpubViewerParamInternalUtil.PageInfoUtil.getPageOffset(contentParam, bookHash, Integer.parseInt(tempPercent[0])) + Integer.parseInt(tempPercent[1]));
                            BookListTable.insertBookListEntry(SqliteManager.getInstance(this), null, ((ReadStatusRecord)select.get(i)).memSeq, ((ReadStatusRecord)select.get(i)).libraryId, ((ReadStatusRecord)select.get(i)).indexKey, ((ReadStatusRecord)select.get(i)).bookId, String.valueOf(aribaPercent), ((ReadStatusRecord)select.get(i)).inDatetime, ((ReadStatusRecord)select.get(i)).fileType);
                        }
                    }

                    BookListTable.deleteListEntries(SqliteManager.getInstance(this), 0, bookKey, memSeq, eIdx);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only when Wi-Fi was reported connected is all stored progress of this member and
            // library posted.
            if(NETWORK_CONNECTED) { // 네트워크 연결 판단

                JSONObject sJson = new JSONObject();
                try {
                    ArrayList select2 = ReadStatusMaster.getBooks(SqliteManager.getInstance(this), null, bookKey, memSeq);
                    JSONArray EANcodeItems = new JSONArray();
                    for(int idx = 0; idx <select2.size(); idx++) {

                        JSONObject detailItemTag = new JSONObject();
                        String[] nameTokens = eIdx.split("::");

                        if(((String) ((HashMap)select2.get(idx)).get("FILETYPE")).equalsIgnoreCase("epub")){
                            detailItemTag.put("EANCODE", (String) ((HashMap)select2.get(idx)).get("EANCODE")+"_EPUB");
                        }

                        ArrayList items = ReadStatusMaster.getItems(SqliteManager.getInstance(this), null, bookKey, memSeq,
                                (String) ((HashMap)select2.get(idx)).get("EANCODE"));

                        JSONArray dictionary = new JSONArray();

                        for(int idx2 = 0; idx2 < items.size(); idx2++) {

                            JSONObject newData = new JSONObject();

                            newData.put("PERCENTAGE", ((ReadStatusRecord)items.get(idx2)).percentage);
                            newData.put("IN_DATETIME", ((ReadStatusRecord)items.get(idx2)).inDatetime);

                            dictionary.put(newData);
                        }
                        detailItemTag.put("ITEMS", dictionary);
                        EANcodeItems.put(detailItemTag);
                    }
                    sJson.put("READSTATUS", EANcodeItems);
                    Log.d("json3",sJson.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ServerConfig.setBaseUrl(getString(R.string.readstatus_url));

                Map<String, Object> pParams = new HashMap<>();

                pParams.put("mem_seq", memSeq);
                pParams.put("json_read_data", sJson);

                // On a successful response rows of type 1 for this key are deleted; on failure
                // they stay for the next save.
                apiService.postReadStatus(pParams).enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            Log.e("postJindo","onResponse");
                            // 전송 완료된 목록 삭제
                            if (response.isSuccessful()) {
                                BookListTable.deleteListEntries(SqliteManager.getInstance(EpubWebViewActivity.this),
                                        1, bookKey, memSeq, eIdx);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call call, Throwable t) {
                        Log.e("webview", "aq error"+t.getMessage());
                    }

                });

            }

        }
        else { // 페이지 카운트 전 > 임시리스트에 먼저 저장
            // Before counting finishes there is no book-wide page number, so spine and page index
            // are stored as spine||page for later conversion.
            try {

                Log.i("insert templist", "result : " + BookListTable.insertTempListEntry(SqliteManager.getInstance(this), null, memSeq, bookKey, eIdx, bookId, String.valueOf(currentPageInfo.getSpineItemIndex()+"||"+currentPageInfo.getSpineItemPageIndex()), fileTypeSuffix));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fonts for the settings dialog, also served to the reader as readiumFontFaces; each CSS path
     * under font-faces is read from assets by the clients.
     */
    private ArrayList buildFontList()
    {
        ArrayList model = new ArrayList<>();

        model.add(new FontItem("바탕 Light", "KoPub Batang Light", "font-faces/kopub-batang-light/kopub-batang-light.css"));
        model.add(new FontItem("바탕 Medium", "KoPub Batang Medium", "font-faces/kopub-batang-medium/kopub-batang-medium.css"));
        model.add(new FontItem("바탕 Bold", "KoPub Batang Bold", "font-faces/kopub-batang-bold/kopub-batang-bold.css"));
        model.add(new FontItem("돋움 Light", "Kopub Dotum Light", "font-faces/kopub-dotum-light/kopub-dotum-light.css"));
        model.add(new FontItem("돋움 Medium", "Kopub Dotum Medium", "font-faces/kopub-dotum-medium/kopub-dotum-medium.css"));
        model.add(new FontItem("돋움 Bold", "Kopub Dotum Bold", "font-faces/kopub-dotum-bold/kopub-dotum-bold.css"));

        return model;
    }

    /**
     * Any close, cancelled or dismissed, reapplies the full-screen layout.
     */
    public void showSettingsDialog() {

        settingsDialog.show();
        settingsDialog.bind(contentParam, this, fontList);
        settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initScreenLayout();
            }
        });

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                initScreenLayout();
            }
        });

    }

    public void showFirstDialog() {
        firstDialog.show();
        firstDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initScreenLayout();
            }
        });
    }

    public void showTtsSpeedDialog() {
        ttsSpeedDialog.show();
        ttsSpeedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                initScreenLayout();
            }
        });
    }

    /**
     * Deletes only an existing non-directory file; failure is silent.
     */
    public void deleteEpubFile() {
        File file = new File(epubPath);
        if (!file.isDirectory() && file.exists() && file.delete()) {
            Log.e("webview", "delete succ exists : ");
        }
    }

    public void setVerticalMode(boolean enabled) {
        Log.e("viewmode", "mode : " + enabled);
        if (enabled) {
            verticalMode = true;
        } else {
            verticalMode = false;
        }
    }

    /**
     * Writes contentParam to three places: the intent's CONTENT_INFO extra, the global setting,
     * and the content's read status row.
     */
    protected void saveViewerParams(){

        try {
            saveParamToIntent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppSettings.setGlobalSetting(this, SerializableUtil.serialize(contentParam));
        recordReadStatus(contentParam.contentInfo.contentId, SerializableUtil.serialize(contentParam));
    }

    private void saveParamToIntent() throws IprEpubViewer_Main_CloseActivity_UIException {

        Intent intent = getIntent();
        if(intent == null){
            throw new IprEpubViewer_Main_CloseActivity_UIException(getApplicationContext(), R.string.epub_error_no_param);
        }
        intent.putExtra("CONTENT_INFO", contentParam);
    }

    /**
     * Book-wide page is the spine's offset plus page index plus 1, e.g. offset 40 and index 4 give
     * 45; in rtl books the seekbar counts from the end, so 45 of 200 sits at 155.
     */
    private void updatePageInfo() {
        Menu_Layer_FrameLayout layer = menuLayer;
        if (layer != null) {
            if (isPageCountComplete) {
                if (currentPageInfo != null) {
                    totalPageCount = IprEpubViewerParamInternalUtil.PageInfoUtil.getTotalPageCount(contentParam, bookHash);
                    int displayPageNo = IprEpubViewerParamInternalUtil.PageInfoUtil.getPageOffset(contentParam, bookHash, currentPageInfo.getSpineItemIndex())
                            + currentPageInfo.getSpineItemPageIndex() + 1;
                    menuLayer.setSeekbarMaxValue(totalPageCount);
                    if (rightToLeft) {
                        menuLayer.setPageInfo(displayPageNo + "/" + totalPageCount);
                        menuLayer.setSeekbarPpsition(totalPageCount - displayPageNo);
                    } else {
                        menuLayer.setPageInfo(displayPageNo + "/" + totalPageCount);
                        menuLayer.setSeekbarPpsition(displayPageNo);
                    }
                }
            } else {
                layer.setPageInfo(getString(R.string.page_counting));
                menuLayer.setSeekbarMaxValue(0);
            }
        }
    }

    /**
     * Acts only when font size, column gap, font or spread mode differ; a change of scroll mode
     * alone does nothing.
     */
    private void applyViewerSettings(ViewerSettings settings) {
        if (viewerSettings.getFontSize() != settings.getFontSize() || viewerSettings.getColumnGap() != settings.getColumnGap()
                || viewerSettings.getFontSelection() != settings.getFontSelection()
                || viewerSettings.getSyntheticSpreadModeCode() != settings.getSyntheticSpreadModeCode()) {
            viewerSettings = settings;
            contentParam.viewOptionInfo.pageModeIndex = settings.getSyntheticSpreadModeCode();
            contentParam.viewOptionInfo.scrollModeIndex = viewerSettings.getScrollModeCode();
            contentParam.viewOptionInfo.textSizeIndex = viewerSettings.getFontSize();
            contentParam.viewOptionInfo.pageGapIndex = viewerSettings.getColumnGap();
            contentParam.viewOptionInfo.fontSelectionIndex = viewerSettings.getFontSelection();
            IprEpubViewerParamInternalUtil.logParam(contentParam, "SETTING \ubcc0\uacbd\ud6c4");
            saveViewerParams();
            // New options give a new bookHash, so counts are looked up, or created, for the new
            // layout.
            bookHash = IprEpubViewerParamInternalUtil.PageInfoUtil.getViewOptionKey(contentParam);
            readerController.updateSettings(settings);
            readerController2.updateSettings(settings);
            if (!AppSettings.isUserstyleUse(this)) {
                AppSettings.setUserstyleUse(this, true);
            }
            if (!IprEpubViewerParamInternalUtil.PageInfoUtil.hasPageInfo(contentParam, bookHash)) {
                IprEpubViewerParamInternalUtil.PageInfoUtil.initPageInfo(contentParam, bookHash, secondPackage.getSpineItems().size());
            }
            // 설정이 바뀌면 페이지 수를 다시 센다
            int unreadIndex = IprEpubViewerParamInternalUtil.PageInfoUtil.findFirstUnreadPage(contentParam, bookHash);
            // A layout counted before is used at once; otherwise the counting WebView restarts at
            // the first uncounted spine.
            if (unreadIndex == -1) {
                isPageCountComplete = true;
                currentSpineIndex = secondPackage.getSpineItems().size() - 1;
            } else {
                isPageCountComplete = false;
                currentSpineIndex = unreadIndex;
                pendingPageData = OpenPageRequest.fromIdref(((SpineItem) secondPackage.getSpineItems().get(currentSpineIndex)).getIdRef());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        readerController2.openBook(secondPackage.toJSON(), viewerSettings, pendingPageData);
                    }
                });
            }
        }
    }

    /**
     * Requests media focus for speech before each chunk; if refused, the chunk is not spoken and
     * nothing advances.
     */
    private void speakTextOf(String text, String utteranceId) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int requestResult;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false).setOnAudioFocusChangeListener(audioFocusListener).build();
            requestResult = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            requestResult = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // QUEUE_FLUSH drops anything still queued, so only this chunk plays.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        } else {
            Log.e("tts error", "\uc624\ub514\uc624 \uc0ac\uc6a9\uc911");
        }
    }

    /**
     * Works only in page mode; locks orientation and asks the reader for the page's chunk count,
     * answered by returnTTSInfo.
     */
    public void startTts() {
        if (ttsAvailable) {
            if (contentParam.viewOptionInfo.scrollModeIndex != 0) {
                Toast.makeText(this,
                        "\uc2a4\ud06c\ub864\ubdf0 \ubaa8\ub4dc\uc5d0\uc11c\ub294 TTS\uae30\ub2a5\uc744 \uc0ac\uc6a9\ud558\uc2e4\uc218 \uc5c6\uc2b5\ub2c8\ub2e4.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            isTtsActive = true;
            menuLayer.setTTSLayout(true);
            menuLayer.showPrevButton();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    readerController.requestTtsInfo();
                }
            });
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            Toast.makeText(this, getString(R.string.tts_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets TTS state on the WebView's queue, restores orientation by landscapeMode, cancels the
     * timer, releases focus on API 26+, and switches the timer setting off.
     */
    public void stopTts() {
        ttsMode = 0;
        if (tts.isSpeaking()) {
            tts.stop();
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                readerController.clearTtsHighlight(ttsIndex);
                ttsIndex = 0;
                ttsTotalPages = 0;
                isTtsActive = false;
                menuLayer.setTTSLayout(isTtsActive);
                menuLayer.showNextButton();
                menuLayer.setShowMenu(EpubWebViewActivity.this);
            }
        });
        if (landscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (uiHandler.hasMessages(12)) {
            uiHandler.removeMessages(12);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocusRequest(audioFocusRequest);
        }
        AppSettings.setTtsTimerUse(this, false);
    }

    /**
     * Setting ttsMode to 0 first makes onDone ignore completions until the new text sets 1; the
     * index moves forward while ttsIndex + 1 ≤ ttsTotalPages.
     */
    public void ttsNext() {
        ttsMode = 0;
        if (tts.isSpeaking()) {
            tts.stop();
        }
        readerController.clearTtsHighlight(ttsIndex);
        if (ttsIndex + 1 <= ttsTotalPages) {
            ttsIndex++;
        }
        readerController.requestTtsText(ttsIndex);
    }

    /**
     * Pausing keeps ttsIndex, so ttsResume re-requests and speaks the same chunk from its start.
     */
    public void ttsPause() {
        ttsMode = 2;
        if (tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * Steps back one chunk, stopping at 0, and re-requests it.
     */
    public void ttsPrevious() {
        ttsMode = 0;
        if (tts.isSpeaking()) {
            tts.stop();
        }
        readerController.clearTtsHighlight(ttsIndex);
        if (ttsIndex >= 1) {
            ttsIndex--;
        }
        readerController.requestTtsText(ttsIndex);
    }

    /**
     * Requests the current chunk only when nothing is speaking.
     */
    public void ttsResume() {
        ttsMode = 1;
        if (tts != null && !tts.isSpeaking()) {
            readerController.requestTtsText(ttsIndex);
        }
    }

    /**
     * Each step lowers the rate by 0.2, e.g. 1.0 to 0.8 shown as 0.8x, and restarts the current
     * chunk at the new rate.
     */
    public void ttsSpeedDown() {
        if (tts.isSpeaking()) {
            tts.stop();
        }
        ttsSpeed -= 0.2F;
        menuLayer.setTTSSpeed(String.format("%.1f", Float.valueOf(ttsSpeed)) + "x");
        if (ttsSpeedDialog.isShowing()) {
            ttsSpeedDialog.setSpeedText(String.format("%.1f", Float.valueOf(ttsSpeed)) + "x");
        }
        tts.setSpeechRate(ttsSpeed);
        ttsResume();
    }

    /**
     * Each step raises the rate by 0.2, e.g. 1.0 to 1.2 shown as 1.2x, then restarts the current
     * chunk.
     */
    public void ttsSpeedUp() {
        if (tts.isSpeaking()) {
            tts.stop();
        }
        ttsSpeed += 0.2F;
        menuLayer.setTTSSpeed(String.format("%.1f", Float.valueOf(ttsSpeed)) + "x");
        if (ttsSpeedDialog.isShowing()) {
            ttsSpeedDialog.setSpeedText(String.format("%.1f", Float.valueOf(ttsSpeed)) + "x");
        }
        tts.setSpeechRate(ttsSpeed);
        ttsResume();
    }

    /**
     * Opens the bookmark layer only when the book has bookmarks; the intent carries book name,
     * container pointer and params.
     */
    public void showBookmarks() {
        List list = BookmarkDatabase.getInstance().getBookmarks(container.getName());
        if (list.size() > 0) {
            if (tocLayer.getVisibility() == View.VISIBLE) {
                tocLayer.setVisibility(View.INVISIBLE);
            }
            Intent intent = new Intent(this, BookmarksActivity.class);
            intent.putExtra("bookname", container.getName());
            intent.putExtra("container_id", container.getNativePtr());
            intent.putExtra("CONTENT_INFO", contentParam);
            bookmarkLayer.setData(intent);
            bookmarkLayer.setVisibility(View.VISIBLE);
            Bookmark first = (Bookmark) list.get(0);
            Log.e("webview", OpenPageRequest.fromIdrefAndCfi(first.getIdref(), first.getCfi()).toString());
        } else {
            Toast.makeText(this, getString(R.string.no_bookmark), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the reader for the current position; returnBookmarkPage stores it.
     */
    public void addBookmark() {
        readerController.requestBookmarkPage();
    }

    public void showToc() {
        if (bookmarkLayer.getVisibility() == View.VISIBLE) {
            bookmarkLayer.setVisibility(View.INVISIBLE);
        }
        tocLayer.setVisibility(View.VISIBLE);
    }

    /**
     * Registers or removes the light listener that drives the automatic dark theme.
     */
    @Override
    public void setSensorEnabled(boolean enabled) {
        if (enabled) {
            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            sensorManager.unregisterListener(lightSensorListener, lightSensor);
        }
    }

    @Override
    public void onTtsTextFilterChanged(boolean enabled) {
        Log.e("textfilter", "isboolean : " + enabled);
    }

    /**
     * Applied only when the brightness setting is on; the value goes straight into window
     * screenBrightness.
     */
    @Override
    public void setBrightness(float f) { // 밝기 조절함수
        if(AppSettings.isScreenBrightUse(EpubWebViewActivity.this)){
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
            layoutParams.screenBrightness = f;
            Log.e("bright","float : %f"+f);
            getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * On: reapplies the stored theme and options. Off: theme 0 and default options go to the
     * reader while contentParam keeps the user's values.
     */
    @Override
    public void setNightMode(boolean enabled) {
        if (enabled) {
            applyTheme(contentParam.viewOptionInfo.themeIndex);
            readerController.updateSettings(new ViewerSettings(
                    ViewerSettings.syntheticSpreadModeOf(contentParam.viewOptionInfo.pageModeIndex),
                    ViewerSettings.scrollModeOf(contentParam.viewOptionInfo.scrollModeIndex),
                    contentParam.viewOptionInfo.textSizeIndex,
                    contentParam.viewOptionInfo.pageGapIndex,
                    contentParam.viewOptionInfo.fontSelectionIndex));
        } else {
            // 기본 스타일로 되돌린다
            rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_bg_theme0));
            backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme0);
            readerController.applyTheme(0);
            IprEpubViewerParam.ViewOptionInfo info = new IprEpubViewerParam.ViewOptionInfo();
            readerController.updateSettings(new ViewerSettings(
                    ViewerSettings.syntheticSpreadModeOf(info.pageModeIndex),
                    ViewerSettings.scrollModeOf(info.scrollModeIndex),
                    info.textSizeIndex, info.pageGapIndex, info.fontSelectionIndex));
        }
    }

    @Override
    public void onTtsSpeedDown() {
        ttsSpeedDown();
    }

    @Override
    public void onTtsSpeedUp() {
        ttsSpeedUp();
    }

    @Override
    public void saveSettings(ViewerSettings settings) {
        applyViewerSettings(settings);
    }

    /**
     * Locks orientation when enabled and returns it to the sensor otherwise; stopTts reads the
     * same flag.
     */
    @Override
    public void setBoldText(boolean enabled) {
        landscapeMode = enabled;
        if (enabled) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    /**
     * Voice numbers match the slots saved at TTS init; other numbers change nothing.
     */
    @Override
    public void onTtsVoiceSelected(int voice) {
        if (voice == 0) {
            tts.setLanguage(Locale.KOREAN);
        } else if (voice == 1) {
            tts.setLanguage(Locale.ENGLISH);
        } else if (voice == 2) {
            tts.setLanguage(Locale.JAPANESE);
        } else if (voice == 3) {
            tts.setLanguage(Locale.CHINESE);
        }
    }

    /**
     * Themes 0–3 set the root background and backgroundColor; any value, even unknown, is still
     * stored, saved and sent to the reader.
     */
    @Override
    public void applyTheme(int theme) {
        try {
            if (theme == 0) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_bg_theme0));
                backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme0);
            } else if (theme == 1) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_bg_theme1));
                backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme1);
            } else if (theme == 2) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_bg_theme2));
                backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme2);
            } else if (theme == 3) {
                rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.viewer_bg_theme3));
                backgroundColor = ContextCompat.getColor(this, R.color.viewer_bg_theme3);
            }
            if (!AppSettings.isUserstyleUse(this)) {
                AppSettings.setUserstyleUse(this, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saving happens on every call, including each sensor-driven switch.
        contentParam.viewOptionInfo.themeIndex = theme;
        saveViewerParams();
        readerController.applyTheme(theme);
        AppSettings.setViewerThemeNum(this, theme);
    }

    /**
     * -1 returns brightness control to the system; enabled applies the stored brightness.
     */
    @Override
    public void setAutoBrightness(boolean enabled) {
        if (!enabled) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = -1.0F;
            getWindow().setAttributes(attributes);
        } else {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.screenBrightness = AppSettings.getScreenBrightness(this);
            getWindow().setAttributes(attributes);
        }
    }

    /**
     * Shares verticalMode with setVerticalMode, so both settings change the same tap and fling
     * rules.
     */
    @Override
    public void setFullScreen(boolean enabled) {
        if (enabled) {
            verticalMode = true;
        } else {
            verticalMode = false;
        }
    }

    // 분 단위 타이머 후 TTS 종료
    @Override
    public void setAutoPageInterval(int minutes) {
        // Minutes to milliseconds in int, e.g. 30 gives 1,800,000; values above 35,791 minutes
        // wrap before widening. TTS starts if silent and message 12 stops it after the delay.
        long delay = minutes * 60000;
        if (!tts.isSpeaking()) {
            startTts();
        }
        uiHandler.sendEmptyMessageDelayed(12, delay);
    }

    /**
     * With the volume key option, up turns left and down turns right and the key is consumed;
     * otherwise false is returned without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(AppSettings.isMoveToVolumeKey(getApplicationContext())) {
                readerController.openPageLeft();
                return true;
            }
            return false;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            if(AppSettings.isMoveToVolumeKey(getApplicationContext())) {
                readerController.openPageRight();
                return true;
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key-ups of the volume keys are consumed too when the option is on, matching onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(AppSettings.isMoveToVolumeKey(getApplicationContext())) {
                return true;
            }
            return false;
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            if(AppSettings.isMoveToVolumeKey(getApplicationContext())) {
                return true;
            }
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }
}
