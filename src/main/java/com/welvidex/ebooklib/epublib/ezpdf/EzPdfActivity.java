/*
 * Shows a downloaded PDF book in a full-screen reader, keyed by a content id taken from the
 * launching intent. onCreate configures the global PDF settings and the views, shows a locked
 * loading dialog and starts DocumentLoader. DocumentLoader looks up the content record, prepares a
 * readable PDF in a temp directory according to the record's DRM type, and then opens that path at
 * the last read page. Once PDFView reports the open, the thumbnail bar, bookmark, outline and
 * navigation layers are built. After that, PDFView, media and text search callbacks keep the menu,
 * bookmark marker and result list in step. The static viewerParam carries the reading state; page
 * changes and bookmark edits serialize it back into the content database, and the temp copies are
 * deleted at the next start or on a confirmed close.
 */
package com.welvidex.ebooklib.epublib.ezpdf;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.download.DateUtil;
import app.download.DeviceIdProvider;
import app.download.FileUtil;
import app.download.FileUtil2;
import app.download.SerializableUtil;
import app.drm.DrmFileSource;
import app.gallery.ThumbnailGallery;
import app.log.ErrorLogger;
import app.reader.launcher.LoadingDialog;
import app.settings.AppSettings;
import app.storage.StoragePaths;
import layer.BaseLayer;
import display.DisplayUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.epublib.ezpdf.framelayout.Ezpdf_BookMark_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.ezpdf.framelayout.Ezpdf_Menu_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.ezpdf.framelayout.Ezpdf_Toc_Layer_FrameLayout;
import com.welvidex.ebooklib.epublib.ezpdf.util.ezPdfViewerParam;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParamUtil;
import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.pdf.action.PlayableMediaInfo;
import udk.android.reader.view.pdf.GlobalConfigurationService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.PDFViewEvent;
import udk.android.reader.view.pdf.PDFViewListener;
import udk.android.util.AssignChecker;
import udk.android.util.LayoutUtil;
import udk.android.util.Workable;

/**
 * Listens to its own PDFView for view, media-play and text search events. The callbacks that
 * change views after an open, page, media or search event post their work through pdfView.post.
 */
public class EzPdfActivity extends Activity implements PDFViewListener, PDFView.MediaPlayStateListener, TextSearchListener {
    /**
     * Static so other classes can reach the view through getActivePdfView. It is null until
     * onCreate assigns it, is replaced by each new instance, and is cleared when the activity
     * that owns it is destroyed.
     */
    private static PDFView pdfView;
    /**
     * Taken from the PDFView in onCreate. Its events arrive in the onTextSearch methods below, and
     * the result list adapter reads page counts and pages from it.
     */
    private TextSearchService searchService;
    /**
     * Static reading state holding the bookmarks and the last read page. onCreate builds a fresh
     * one, and openLoadedDocument may replace it with the one deserialized from the record. Each
     * save serializes the whole object into the database.
     */
    public static IprEpubViewerParam viewerParam;
    public int screenWidth;
    public int screenHeight;
    public float screenDensity;
    public ArrayList cachedList = new ArrayList<>();
    /**
     * Read from the CONTENT_ID extra, and 0 when that extra is missing. It keys the database
     * record and every temp file name below.
     */
    private int contentId;
    private FrameLayout.LayoutParams pdfLayoutParams;
    private LoadingDialog progressDialog;
    /**
     * The running loader. It is cancelled and cleared on a confirmed close and in onDestroy.
     */
    private DocumentLoader openTask;
    private NavigationLayer navLayer;
    private Ezpdf_Toc_Layer_FrameLayout tocLayer;
    private Ezpdf_BookMark_Layer_FrameLayout bookmarkLayer;
    /**
     * Null until onOpenCompleted creates it, so every method that reads its visibility expects the
     * document to be open.
     */
    private ThumbnailGallery bottomBar;
    public Ezpdf_Menu_Layer_FrameLayout menuLayer;
    private FrameLayout pdfContainer;
    /**
     * Set while PDFView reports active media. Paging by tap, volume key or goToPage stops the
     * media first when this is true.
     */
    private boolean mediaActive;
    /**
     * Filled asynchronously after the open. It stays null until then, and hasMediaOnPage treats
     * null as no media on any page.
     */
    private PlayableMediaInfo[] mediaInfos;
    /**
     * Mirrors the mode last passed to setContinuousAudioPlay. Apart from that it is only written
     * to the page-change log.
     */
    private boolean continuousAudioPlay;
    /**
     * Page count captured in onOpenCompleted. recordCurrentPage writes it as the total, so it is 0
     * until the open completes.
     */
    private int pageCount;
    private LinearLayout searchPanel;
    private ListView searchResultList;
    private EditText searchInput;
    private ImageButton searchButton;
    private FirebaseCrashlytics crashlytics;


    /**
     * Runs the getprop shell command and reports whether ro.build.characteristics contains
     * "tablet", ignoring case. Any failure logs and answers false, which leaves landscape in
     * single-page mode.
     */
    private static boolean isTablet() {
        try {
            Process process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            // A single read of at most 1024 bytes. Unfilled bytes stay zero and do not change the
            // result of the contains check.
            is.read(buffer);
            is.close();
            String str = new String(buffer);
            return str.toLowerCase().contains("tablet");
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * onCreate reads this extra with a default of 0.
     */
    public static Intent createIntent(Context context, int contentID) {
        Intent intent = new Intent().setClass(context, EzPdfActivity.class);
        intent.putExtra("CONTENT_ID", contentID);
        return intent;
    }

    public void onSavedAs(PDFViewEvent arg0) {
    }

    /**
     * Scans mediaInfos in order and stops at the first entry whose page equals p. Example: with
     * media on pages 3 and 7, p = 7 gives true and p = 5 gives false. A null array gives false.
     */
    private boolean hasMediaOnPage(int p) {
        boolean ret = false;
        if (mediaInfos != null) {
            int i = 0;
            while (true) {
                if (i < mediaInfos.length) {
                    if (mediaInfos[i].getPage() == p) {
                        ret = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Background task that prepares the PDF file off the UI thread and opens it in onPostExecute.
     * It reads the outer activity's contentId and fields directly, and it clears the weak
     * reference only on cancel.
     */
    private class DocumentLoader extends AsyncTask {
        /**
         * Started in the constructor and stopped in cancelLoad, together with cancel(true).
         */
        private IprThreadStopDataUtil stopData = null;
        private WeakReference mWtActivity = null;
        private ContentRecord info;


        /**
         * 생성자
         */
        public DocumentLoader(Context activity) {
            this.stopData = new IprThreadStopDataUtil();
            stopData.start();

            this.mWtActivity = new WeakReference<Context>(activity);
        }

        /**
         * Returns -1 when the record is missing, no PDF file is found, saving, decoding or
         * copying fails, or an exception is thrown. Otherwise it returns 0. A drmType other than
         * MOA, KM or NONE writes nothing and also returns 0.
         */
        protected Integer loadDocument(Void... params) {

            // Reads the content record on the worker thread. The record is kept in the field
            // because openLoadedDocument needs its DRM type, ebookInfo and title.
            try {
                info = ContentQuery.findContentById(SqliteManager.getInstance(EzPdfActivity.this), EzPdfActivity.this.contentId);
                if (info == null) {
                    return -1;
                }

                // MOA picks the first file in the book directory whose lower-case name contains
                // pdf. It decrypts that file with the device id as the security key, along with
                // the record's license and type. listFiles gives no defined order, so with several
                // matching files the choice can vary. If the directory is missing, listFiles
                // returns null, the loop throws, and the catch returns -1.
                if (info.drmType.equalsIgnoreCase("MOA")) { //MOA

                    String path = StoragePaths.getBookDir(EzPdfActivity.this, EzPdfActivity.this.contentId);
                    File ebookDir = new File(path);
                    File[] files = ebookDir.listFiles();

                    String pdfPath = null;
                    for (File file : files) {
                        if (file.getName().toLowerCase().contains("ipdf") || file.getName().toLowerCase().contains("pdf")) {
                            pdfPath = file.getAbsolutePath();
                            break;
                        }
                    }
                    if (pdfPath == null) {
                        return -1;
                    }

                    String securityKey = DeviceIdProvider.getDeviceId(EzPdfActivity.this);
                    DrmFileSource drmFileSource = new DrmFileSource(info.drmType, path, securityKey, info.drmLicense, info.type);
                    byte[] resource = drmFileSource.readBytes(EzPdfActivity.this, pdfPath);

                    // saveDocument writes to the hidden temp item path, which is the same path
                    // openLoadedDocument builds for MOA.
                    if (!EzPdfActivity.this.saveDocument(resource)) { //리소스를 파일로 저장
                        return -1;
                    }


                } else if (info.drmType.equalsIgnoreCase("KM")) {

                    // For KM the license column holds a serialized IprUrlParam, and the decoder
                    // reads it.
                    IprUrlParam urlParam = (IprUrlParam) SerializableUtil.deserialize(info.drmLicense);

                    String dir = StoragePaths.getMaTempItemDir(EzPdfActivity.this, info.contentId);
                    File decodeDir = new File(dir);
                    if (!decodeDir.exists()) {
                        decodeDir.mkdirs();
                    }

                    // The directory and file name are joined with no separator, so the string from
                    // getMaTempItemDir must end with one. openLoadedDocument builds the same
                    // string to open the file.
                    String decodeFile = dir + info.contentId + ".pdf";

                    File decodePath = new File(decodeFile);
                    // Removes any output left in this file by an earlier run before decoding into
                    // it.
                    if (decodePath.exists()) {
                        decodePath.delete();
                    }

                    try {
                        // Decodes first with the flag false and, if that reports failure, retries
                        // once with true. Two failures, or the license message exception, end the
                        // load with -1.
                        boolean result = MarkAnyUtil.decodeToFile(EzPdfActivity.this, urlParam, false, decodePath);

                        if (!result) {
                            Log.e("AbookaActivityLauncher1", "복호화 실패");
                            result = MarkAnyUtil.decodeToFile(EzPdfActivity.this, urlParam, true, decodePath);

                            if (!result) {
                                Log.e("AbookaActivityLauncher2", "복호화 실패2");
                                return -1;
                            }
                        }
                    } catch (MarkAnyUtil.DrmLicenseUserMessageException exMsg) {
                        Log.e("Exception", "복호화 실패");
                        return -1;
                    }
                } else if (info.drmType.equalsIgnoreCase("NONE")) {

                    // NONE copies the plain file at book dir plus contentId.pdf to hidden temp
                    // dir/contentId/contentId.pdf. openLoadedDocument opens it from that copy.
                    String path = StoragePaths.getBookDir(EzPdfActivity.this, info.contentId);
                    File resourceFile = new File(path + info.contentId + ".pdf");

                    Log.e("test", resourceFile.length() + "");

                    String dir = StoragePaths.getHiddenTempDir(EzPdfActivity.this) + File.separator + info.contentId;

                    File decodeDir = new File(dir);

                    if (!decodeDir.exists()) {
                        decodeDir.mkdirs();
                    }

                    String decodeFile = dir + File.separator + info.contentId + ".pdf";
                    // A false result from the copy ends the load with -1.
                    if (!FileUtil2.copyFile(resourceFile, new File(decodeFile), false)) {
                        return -1;
                    }
                }

            } catch (OutOfMemoryError e) {
                // On out of memory, a long toast is posted to the UI thread and the activity is
                // finished from this worker thread.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EzPdfActivity.this, EzPdfActivity.this.getString(R.string.reader_epub_error_out_of_mem), Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return 0;
        }

        /**
         * Runs on the UI thread. For result 0 it rebuilds the temp path that loadDocument wrote
         * for the record's DRM type; any other type leaves tempPath empty.
         */
        protected void openLoadedDocument(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {

                //장소 입력
                String tempPath = "";

                if (info.drmType.equalsIgnoreCase("MOA")) { //MOA
                    tempPath = StoragePaths.getHiddenTempItemPath(EzPdfActivity.this, info.contentId) + File.separator + info.contentId + ".pdf";

                } else if (info.drmType.equalsIgnoreCase("KM")) {

                    tempPath = StoragePaths.getMaTempItemDir(EzPdfActivity.this, info.contentId) + info.contentId + ".pdf";

                } else if (info.drmType.equalsIgnoreCase("NONE")) {

                    tempPath = StoragePaths.getHiddenTempDir(EzPdfActivity.this) + File.separator + info.contentId + File.separator + info.contentId + ".pdf";
                }


                // Uses page 1 unless the record's ebookInfo deserializes. When it does, the saved
                // lastReadPageNo is used and the title is set. If deserializing fails, page 1 and
                // the param built in onCreate are kept.
                int p = 1;
                if (info.ebookInfo != null && !info.ebookInfo.equals("")) {

                    try {
                        // Replaces the static param built in onCreate, so later bookmark and page
                        // saves extend the stored state instead of starting over.
                        viewerParam = IprEpubViewerParamUtil.deserializeParam(EzPdfActivity.this, info.ebookInfo);
                        Log.e("postext", viewerParam.contentInfo.lastReadPageNo + " title : " + info.title);
                        p = viewerParam.contentInfo.lastReadPageNo;
                        setDocumentTitle(info.title.toString());
                    } catch (Exception ep) {
                        ep.printStackTrace();
                    }

                }
                try {
                    // With file logging on, the path about to be opened is logged first.
                    if (AppSettings.isWriteLogFile(EzPdfActivity.this)) {
                        AppSettings.writeLog(EzPdfActivity.this, tempPath);
                    }
                    // A failure here is logged, the loading dialog is cancelled and the screen
                    // closes.
                    getActivePdfView().openPDF(tempPath, p);
                } catch (Exception pd) {
                    if (AppSettings.isWriteLogFile(EzPdfActivity.this)) {
                        AppSettings.writeLogWithStack(EzPdfActivity.this, pd.getMessage(), pd.getStackTrace());
                    }
                    pd.printStackTrace();
                    if (EzPdfActivity.this.progressDialog != null) {
                        EzPdfActivity.this.progressDialog.cancel();
                    }
                    Toast.makeText(EzPdfActivity.this, "PDF를 읽는데 실패하였습니다.", Toast.LENGTH_SHORT).show();
                    finish();
                }


            } else {
                // Any nonzero result shows a failure toast and closes the screen. A dialog still
                // showing is then dismissed by onDestroy.
                Toast.makeText(EzPdfActivity.this, "PDF를 읽는데 실패하였습니다.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        /**
         * 문서 로드 쓰레드 중지
         */
        public void cancelLoad() {
            // cancel(true) may interrupt the worker. Once the task is cancelled, AsyncTask calls
            // onCancelled instead of onPostExecute, so the PDF is not opened.
            this.cancel(true);
            this.stopData.stop();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The Void[0] from onCreate is passed through; loadDocument does not read it.
            return loadDocument((Void[]) params);
        }

        @Override
        protected void onCancelled() {
            // Drops the weak reference to the activity after cancellation.
            super.onCancelled();

            if (this.mWtActivity != null) {
                this.mWtActivity.clear();
                this.mWtActivity = null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is the Integer returned by loadDocument.
            openLoadedDocument((Integer) result);

        }

    }

    /**
     * The button's tag holds the state its click listener reads. true sets "stop", so the next
     * click starts a search. false sets "search", so the next click disposes the running search.
     * onTextSearchFinished calls this with true.
     */
    private void updateSearchButton(boolean search) {
        if (!search) {
            searchButton.setTag("search");
            searchButton.setImageResource(R.drawable.ipr_btn_search);
        } else {
            searchButton.setTag("stop");
            searchButton.setImageResource(android.R.drawable.ic_menu_send);

        }
    }

    /**
     * Stores the current display metrics. The PDF height is the display height converted with
     * DisplayUtil.pxToDp, reduced by 92 and converted back with dpToPx, and the view is centred
     * vertically.
     */
    private void applyScreenSize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.screenDensity = metrics.density;

        // menuLayer is still null when onCreate calls this before findViewById, so that first call
        // only records metrics and onCreate sizes the view itself. On a configuration change the
        // menu visibility and the PDF size are applied again.
        if (this.menuLayer != null) {
            this.menuLayer.setVisible(this);

            int height = DisplayUtil.pxToDp(this.screenDensity, this.screenHeight) - 92;
            this.pdfLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this.screenDensity, height));
            this.pdfLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            this.pdfView.setLayoutParams(this.pdfLayoutParams);
        }
    }

    private void startSearch(String query) {
        // Results come back through the onTextSearch callbacks, each of which refreshes the result
        // list.
        this.searchService.startSearch(query, false, false, 0);
    }

    private void disposeSearch() {
        this.searchService.disposeSearch();
    }

    /**
     * Posts to the UI thread. There it sets lastReadPageNo from the view at run time and writes
     * the current date, the "current/total" string from the captured arguments, and the serialized
     * viewerParam to the record. Example: page 12 of 240 stores "12/240". Failures are printed and
     * sent to ErrorLogger, so a save error never reaches the caller.
     */
    private void recordPageHistory(String cp, String tp) {

        final String curPageNo = cp;
        final String maxPageNo = tp;


        EzPdfActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    viewerParam.contentInfo.lastReadPageNo = getActivePdfView().getPage();
                    Log.e("updatePage", "last : " + viewerParam.contentInfo.lastReadPageNo);
                    ContentMasterDao.updateEbookInfo(SqliteManager.getInstance(getApplicationContext()), contentId, new Date(), curPageNo + "/" + maxPageNo, SerializableUtil.serialize(viewerParam));
                } catch (Exception ep) {
                    ep.printStackTrace();
                    ErrorLogger.log(ep);
                }
            }
        });
    }

    /**
     * menuLayer, tocLayer and bookmarkLayer must already be set. onCreate finds them before the
     * loader's result can arrive.
     */
    public void setDocumentTitle(String t) {
        menuLayer.setTitle(t);
        tocLayer.setTitle(t);
        bookmarkLayer.setTitle(t);
    }

    /**
     * Returns the static view. This is null before any onCreate and after the owning activity is
     * destroyed.
     */
    public static PDFView getActivePdfView() {
        if (pdfView != null) {
            return pdfView;
        }
        return null;
    }


    public void toggleSearchPanel() {
        if (searchPanel.getVisibility() == LinearLayout.VISIBLE) {
            searchPanel.setVisibility(LinearLayout.GONE);
        } else {
            searchPanel.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * Opens the bookmark list only when at least one bookmark exists; otherwise it shows a toast.
     * hideBottomBar needs bottomBar, which onOpenCompleted creates.
     */
    public void showBookmarkLayer() {
        if (viewerParam.contentInfo.arrBookmarkInfo.size() > 0) {
            bookmarkLayer.setVisibility(FrameLayout.VISIBLE);
            hideBottomBar();
        } else {
            Toast.makeText(this, "북 마크된 페이지가 없습니다", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Media became active. Posts an update that moves the menu to the current page, shows the
     * outline button and sets mediaActive, which later paging checks to stop the media first.
     */
    @Override
    public void onActivate(boolean p) {
        Log.e("Media", "activate");
        pdfView.post(new Runnable() {
            @Override
            public void run() {

                int page = getActivePdfView().getPage();
                getActivePdfView().getPageCount();
                menuLayer.setCurrentPage(page);
                menuLayer.showOutlineButton();
                mediaActive = true;

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Each press closes the topmost visible overlay, in the order navigation, bookmarks,
        // outline, thumbnail bar. Only when all of them are hidden does the close confirmation
        // appear.
        if (navLayer.getVisibility() == View.VISIBLE) {
            navLayer.setVisibility(View.INVISIBLE);
        } else if (bookmarkLayer.getVisibility() == View.VISIBLE) {
            bookmarkLayer.setVisibility(View.INVISIBLE);
        } else if (tocLayer.getVisibility() == LinearLayout.VISIBLE) {
            tocLayer.setVisibility(LinearLayout.INVISIBLE);
        } else if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.INVISIBLE);
        } else {

            new AlertDialog.Builder(EzPdfActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setIcon(R.drawable.ipr_ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage("책을 닫으시겠습니까?")
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.ipr_0006),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    try {
                                        // Deletes the temp PDF copies before leaving.
                                        clearTempFiles(EzPdfActivity.this);

                                        // Stops a load still in progress so it does not open the
                                        // document after finish.
                                        if (openTask != null) {
                                            openTask.cancelLoad();
                                            openTask = null;
                                        }


                                        // closePDF runs on a new thread. The view is captured
                                        // first because onDestroy clears the static field.
                                        final PDFView closingView = getActivePdfView();
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                closingView.closePDF();
                                            }
                                        }.start();


                                    } catch (Exception ep) {
                                        ep.printStackTrace();
                                    }

                                    // Finishes even when the cleanup above threw.
                                    EzPdfActivity.this.finish();


                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.ipr_0008),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // applyScreenSize recomputes the PDF height for the new size. Portrait always turns double
        // pages off. Landscape turns them on only when isTablet is true and otherwise keeps the
        // current setting.
        super.onConfigurationChanged(newConfig);
        applyScreenSize();

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            pdfView.setDoublePageViewing(false);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (isTablet()) {
                pdfView.setDoublePageViewing(true);
            }
        }
    }

    public void showToc() {
        // A null outline means the document has no table of contents. In that case the outline
        // button is hidden and the thumbnail bar is toggled instead.
        if (pdfView.outlineGetKids(null) != null) {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.setVisibility(View.INVISIBLE);
            }
            tocLayer.setVisibility(FrameLayout.VISIBLE);
        } else {
            navLayer.applyTocButtonVisibility(false);
            toggleBottomBar();
        }

    }

    /**
     * The order matters. Screen metrics, window flags and the content id come first. Temp files
     * are cleared before the loader starts, so the cleanup cannot delete the loader's output.
     * Listeners are attached to the PDFView before the loader opens the document.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ipr_pdf_ezpdf_activity_layout);

        applyScreenSize();

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // FLAG_SECURE keeps the window out of screenshots and screen recording. It is removed
        // again when file logging is on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (AppSettings.isWriteLogFile(this)) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }


        this.crashlytics = FirebaseCrashlytics.getInstance();

        Intent intent = this.getIntent();
        this.contentId = intent.getIntExtra("CONTENT_ID", 0);
        // Default reading state with no bookmarks. openLoadedDocument replaces it when the record
        // has saved ebookInfo.
        viewerParam = IprEpubViewerParamUtil.createParam(this, String.valueOf(this.contentId), StoragePaths.getBookRootDir(this) + "/" + this.contentId + "/", "");

        try { //이전 데이터 제거
            clearTempFiles(EzPdfActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Double page viewing is enabled library-wide, ebook mode is turned on and the background
        // is set to white, all before the view opens a file.
        LibConfiguration.USE_DOUBLE_PAGE_VIEWING = true;
        GlobalConfigurationService configurationService = GlobalConfigurationService.getInstance();
        configurationService.setSmartNavigation(false);
        configurationService.setSmartNavigation(false);
        configurationService.setEbookMode(true);
        configurationService.setDefaultBackgroundColor24(Color.WHITE);
        configurationService.setFittingMode(3);

        // Assigns the static field through this. From here on, getActivePdfView returns this
        // activity's view.
        this.pdfView = (PDFView) findViewById(R.id.pdfView);
        // Same sizing as applyScreenSize, done here because menuLayer was still null when
        // applyScreenSize ran.
        int height = DisplayUtil.pxToDp(this.screenDensity, this.screenHeight) - 92;

        this.pdfLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this.screenDensity, height));
        this.pdfLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        this.pdfView.setLayoutParams(this.pdfLayoutParams);

        this.pdfContainer = (FrameLayout) findViewById(R.id.pdfContainer);
        this.menuLayer = (Ezpdf_Menu_Layer_FrameLayout) findViewById(R.id.menuLayer);
        this.tocLayer = (Ezpdf_Toc_Layer_FrameLayout) findViewById(R.id.tocLayer);
        this.bookmarkLayer = (Ezpdf_BookMark_Layer_FrameLayout) findViewById(R.id.bookMarkLayer);
        this.searchPanel = (LinearLayout) findViewById(R.id.searchPanel);
        this.searchButton = (ImageButton) findViewById(R.id.search);
        // The tag is not "search", so the first click of the button starts a search.
        this.searchButton.setTag("stpo");
        this.searchInput = (EditText) findViewById(R.id.search_text);
        this.searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-up presses the search button and hides the keyboard, and that
                // key-up is consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.callOnClick();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tag is "search" only after a search was started and before it finished, so
                // this click disposes the running search. Any other tag starts a new one.
                if (searchButton.getTag().equals("search")) {
                    updateSearchButton(true);
                    disposeSearch();
                } else {
                    updateSearchButton(false);
                    String query = searchInput.getText().toString();
                    // An empty query still flips the button state but starts nothing.
                    if (!AssignChecker.isEmpty(query)) {
                        startSearch(query);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    }
                }
            }
        });
        // Registers this activity so search events refresh the result list.
        this.searchService = this.pdfView.getTextSearchService();
        this.searchService.addListener(this);

        // Created with the application context but inflated only in onOpenCompleted. It stays
        // invisible until then.
        this.navLayer = new NavigationLayer(getApplicationContext());
        this.pdfContainer.addView(this.navLayer);

        this.menuLayer.initialize(this);

        this.tocLayer.setVisibility(View.INVISIBLE);
        this.navLayer.setVisibility(View.INVISIBLE);

        // The dialog is locked and stays until onOpenCompleted or onPageChanged cancels it, or
        // opening the document fails.
        if (this.progressDialog == null) {
            // Created once per activity. goToPage reuses the same dialog with its own message.
            this.progressDialog = new LoadingDialog(this);
        }
        this.progressDialog.show();
        this.progressDialog.locked = true;
        this.progressDialog.showLoading();
        this.progressDialog.layout.setVisibility(View.GONE);
        this.progressDialog.messageText.setText("PDF 파일을 여는 중입니다. \n 잠시만 기다려주세요.");


        this.pdfView.setPDFViewListener(this);
        this.pdfView.setMediaPlayStateListener(this);
        // Runs when continuous audio play completes. It restores the default menu buttons and
        // clears mediaActive.
        this.pdfView.setContinuousAudioPlayCompleted(new Runnable() {


            @Override
            public void run() {

                menuLayer.showDefaultButtons();
                mediaActive = false;

            }
        });

        // The loader starts after the dialog is showing and the listeners are attached, so
        // onOpenCompleted can cancel the dialog.
        this.openTask = new DocumentLoader(this);
        this.openTask.execute(new Void[0]);

        this.searchResultList = (ListView) findViewById(R.id.search_result_list);
        TextView emptyText = (TextView) findViewById(R.id.search_empty);
        this.searchResultList.setEmptyView(emptyText);
        // The adapter caches the result count and changes it only in its notifyDataSetChanged
        // override, which each search callback calls. The list therefore shows the count from the
        // last refresh.
        this.searchResultList.setAdapter(new BaseAdapter() {
            private int searchedPageCount = 0;

            class ViewHolder {
                TextView pageLabel = null;

                ViewHolder() {
                }
            }

            private ViewHolder holder = null;

            public int getCount() {
                return this.searchedPageCount;
            }

            public Object getItem(int position) {
                // Each row is one page that has hits, in the service's order.
                return (Integer) searchService.getSearchedPageForPosition(position);
            }

            public long getItemId(int position) {
                return (long) position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {

                // View holder reuse: a row is inflated only when no recycled view is given.
                if (convertView == null) {
                    this.holder = new ViewHolder();
                    convertView = LayoutInflater.from(EzPdfActivity.this).inflate(R.layout.ipr_pdf_ezpdf_activity_list_item_button, parent, false);
                    this.holder.pageLabel = ((TextView) convertView.findViewById(R.id.page_label));
                    convertView.setTag(this.holder);
                } else {
                    this.holder = ((ViewHolder) convertView.getTag());
                }

                final int page = ((Integer) getItem(position)).intValue();
                // The label is the page number with a fixed suffix. Tapping it jumps straight to
                // that page with page(), without goToPage's loading dialog.
                this.holder.pageLabel.setText(new StringBuilder(String.valueOf(page)).append("페이지").toString());
                this.holder.pageLabel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EzPdfActivity.this.getActivePdfView().page(page);
                    }
                });
                return convertView;
            }

            public void notifyDataSetChanged() {
                this.searchedPageCount = searchService.getSearchedPageCount();
                super.notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes the first bookmark on the given page from viewerParam, from the view and from the
     * thumbnail bar. It then hides the marker and saves, and it does both even when no bookmark
     * matched.
     */
    public void removeBookmark(int page) {
        for (int i = 0; i < viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
            if (viewerParam.contentInfo.arrBookmarkInfo.get(i).pageIndex == page) {
                viewerParam.contentInfo.arrBookmarkInfo.remove(i);
                pdfView.removeBookmarkAtPage(page);
                bottomBar.setItemVisibility(page, false);
                break;
            }
        }
        menuLayer.setVisibleBookMarker(false);
        recordCurrentPage();
    }

    /**
     * Media became inactive. The default buttons come back unless continuous audio play mode is
     * on; in that mode they wait for the completion runnable set in onCreate.
     */
    public void onDeactivate() {
        Log.e("Media", "deactivate");

        pdfView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!getActivePdfView().isContinuousAudioPlayMode()) {
                        menuLayer.showDefaultButtons();
                        mediaActive = false;

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void onDestroy() {
        // Dismisses a dialog that is still showing, such as one left by a failed load.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // Cancels a load that is still running so it does not open into a destroyed activity.
        if (this.openTask != null) {
            this.openTask.cancelLoad();
            this.openTask = null;
        }
        // Clears the static view only while it still points at this activity's own view, because a
        // newer instance may already have replaced it.
        if (pdfView == findViewById(R.id.pdfView)) {
            pdfView = null;
        }
        super.onDestroy();
    }

    public void onDoubleTapUp(PDFViewEvent arg0) {
        Log.w("PDFViewListener", "onDoubleTapUp");
    }

    /**
     * When volume-key paging is on, volume keys stop any playing media and turn pages. All other
     * keys go on to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume up goes back a page and volume down goes forward. Each first hides the thumbnail
        // bar and stops active media.
        if (AppSettings.isMoveToVolumeKey(this)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    hideBottomBar();
                }
                if (mediaActive) {
                    pdfView.mediaStop();
                    menuLayer.showDefaultButtons();

                    mediaActive = false;
                }
                pdfView.prevPage();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (bottomBar.getVisibility() == View.VISIBLE) {
                    hideBottomBar();
                }
                if (mediaActive) {
                    pdfView.mediaStop();
                    menuLayer.showDefaultButtons();

                    mediaActive = false;
                }
                pdfView.nextPage();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With volume paging on, the matching key-up events are consumed as well, so the volume
        // keys do nothing else.
        if (AppSettings.isMoveToVolumeKey(this)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onLinkTapped(PDFViewEvent arg0) {
        Log.w("PDFViewListener", "onLinkTapped");
    }

    public void onLongPress(PDFViewEvent arg0) {
    }

    /**
     * The view calls this once the PDF is open. Everything that needs the open document is built
     * here on the view's thread: the dialog is cancelled, the bookmark and navigation layers are
     * set up, the thumbnail bar is created, the page count is stored, the outline and bookmark
     * marker are set, and the media list is fetched.
     */
    public void onOpenCompleted(PDFViewEvent arg0) {
        this.pdfView.post(new Runnable() {
            public void run() {
                if (EzPdfActivity.this.progressDialog != null) {
                    EzPdfActivity.this.progressDialog.cancel();
                }
                bookmarkLayer.init(EzPdfActivity.this);
                bookmarkLayer.setVisibility(FrameLayout.INVISIBLE);
                navLayer.inflateLayout(EzPdfActivity.this);
                bottomBar = new ThumbnailGallery(EzPdfActivity.this, getActivePdfView());
                // The bar is 102 dp tall. Gravity 80 is the value of Gravity.BOTTOM, and the
                // bottom margin keeps the bar 46 dp above the bottom edge.
                FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) LayoutUtil.convertDpToPixel(EzPdfActivity.this, 102.0f));
                barParams.gravity = 80;
                barParams.bottomMargin = (int) LayoutUtil.convertDpToPixel(EzPdfActivity.this, 46.0f);
                bottomBar.setVisibility(View.INVISIBLE);
                pdfContainer.addView(bottomBar, barParams);
                pageCount = getActivePdfView().getPageCount();
                menuLayer.setPdfView(getActivePdfView());

                // The outline layer is initialized only when the document has an outline, and the
                // navigation layer's outline button follows that. inflateLayout has already run
                // above, so tocButton exists.
                if (getActivePdfView().outlineGetKids(null) != null) {
                    tocLayer.initialize(EzPdfActivity.this, getActivePdfView());
                    navLayer.applyTocButtonVisibility(true);
                } else {
                    navLayer.applyTocButtonVisibility(false);
                }

                try {
                    // Sets the marker false for each entry that does not match and true at the
                    // first match; an empty list leaves the marker unchanged. A
                    // NullPointerException, such as from a param without contentInfo, replaces
                    // viewerParam with a fresh default.
                    for (int i = 0; i < viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
                        if (viewerParam.contentInfo.arrBookmarkInfo.get(i).pageIndex == getActivePdfView().getPage()) {
                            menuLayer.setVisibleBookMarker(true);
                            break;
                        } else {
                            menuLayer.setVisibleBookMarker(false);
                        }
                    }
                } catch (NullPointerException e) {
                    viewerParam = IprEpubViewerParamUtil.createParam(EzPdfActivity.this, String.valueOf(contentId), StoragePaths.getBookRootDir(EzPdfActivity.this) + "/" + contentId + "/", "");
                }


                // The media list loads asynchronously. Until the callback runs, mediaInfos is null
                // and every page reports no media.
                getActivePdfView().asyncGetMultimediaList(new Workable() {
                    public void work(Object result) {
                        applyInfos((PlayableMediaInfo[]) result);
                    }

                    // Stores the list, then shows or hides the media panels for the page that is
                    // current when the result arrives.
                    public void applyInfos(PlayableMediaInfo[] infos) {
                        mediaInfos = infos;
                        if (hasMediaOnPage(getActivePdfView().getPage())) {
                            menuLayer.showPanels();
                        } else {
                            menuLayer.hidePanels();

                        }
                    }
                });
            }
        });
    }

    public void onPageChanged(PDFViewEvent arg0) {
        // The page comes from the event. The bookmark check and the menu page use it, while the
        // media panels and the save read the view's current page.
        final int page = arg0.page;
        this.pdfView.post(new Runnable() {
            public void run() {
                Log.w("PDFViewListener", "onPageChanged");
                // Cancels the dialog shown by goToPage, or the one still left from the open.
                if (EzPdfActivity.this.progressDialog != null) {
                    EzPdfActivity.this.progressDialog.cancel();
                }
                if (!hasMediaOnPage(getActivePdfView().getPage())) {
                    menuLayer.hidePanels();
                } else {
                    menuLayer.showPanels();
                }
                // Every page change is saved to the record.
                recordPageHistory(String.valueOf(getActivePdfView().getPage()), String.valueOf(getActivePdfView().getPageCount()));
                hideBottomBar();
                menuLayer.setCurrentPage(page);
                for (int i = 0; i < viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
                    if (viewerParam.contentInfo.arrBookmarkInfo.get(i).pageIndex == page) {
                        menuLayer.setVisibleBookMarker(true);
                        break;
                    } else {
                        menuLayer.setVisibleBookMarker(false);
                    }
                }
                // Resets the zoom on each page change so a new page starts at the basic fit.
                getActivePdfView().zoomToBasic();
                Log.e("changed", "playing " + mediaActive + " flagauto" + continuousAudioPlay);

            }
        });
    }

    public void onPlayStateChanged() {
        Log.e("Media", "onPlayStateChanged");
    }

    protected void onPause() {
        super.onPause();
        // Playing media is paused when the activity leaves the foreground. onResume resumes only
        // media that is in the paused state.
        if (this.pdfView.isMediaActivatedAsPlaying()) {
            this.pdfView.mediaPause();
        }
    }

    protected void onResume() {
        super.onResume();
        if (this.pdfView.isMediaActivatedAsPausing()) {
            this.pdfView.mediaResume();
        }
    }

    /**
     * Tap zones: the left 15 percent of the screen width goes back a page and the right 15 percent
     * goes forward, each stopping active media first. Taps in the middle only hide the thumbnail
     * bar. Example: a width of 1080 puts the edges at 162 and 918 px, so a tap at x 100 goes back.
     */
    public void onSingleTapUp(final PDFViewEvent event) {
        Log.w("PDFViewListener", "onSingleTapUp");
        if (bottomBar.getVisibility() == View.VISIBLE) {
            hideBottomBar();
        }
        float LeftRange = ((float) this.screenWidth) * 0.15f;
        float RightRange = ((float) this.screenWidth) * 0.85f;
        if (event.motionEvent.getX() <= LeftRange) {
            if (mediaActive) {
                pdfView.mediaStop();
                menuLayer.showDefaultButtons();

                mediaActive = false;
            }
            this.pdfView.prevPage();
        } else if (event.motionEvent.getX() >= RightRange) {
            if (mediaActive) {
                pdfView.mediaStop();
                menuLayer.showDefaultButtons();

                mediaActive = false;
            }
            this.pdfView.nextPage();
        }

    }

    /**
     * Refreshing the adapter makes it read the new, disposed page count from the service.
     */
    public void onTextSearchDisposed(TextSearchEvent arg0) {
        this.pdfView.post(new Runnable() {
            public void run() {
                ((BaseAdapter) EzPdfActivity.this.searchResultList.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows the total hit count, refreshes the list and sets the button so that the next click
     * starts a new search.
     */
    public void onTextSearchFinished(TextSearchEvent event) {
        final TextSearchEvent e = event;
        this.pdfView.post(new Runnable() {
            public void run() {
                Toast.makeText(EzPdfActivity.this, new StringBuilder(String.valueOf(e.searchedCountTotal)).append("개의 단어가 검색되었습니다.").toString(), Toast.LENGTH_SHORT).show();
                ((BaseAdapter) EzPdfActivity.this.searchResultList.getAdapter()).notifyDataSetChanged();
                EzPdfActivity.this.updateSearchButton(true);
            }
        });
    }

    /**
     * Announces the start and clears the list down to the service's current count.
     */
    public void onTextSearchStarted(TextSearchEvent arg0) {
        this.pdfView.post(new Runnable() {
            public void run() {
                Toast.makeText(EzPdfActivity.this, "검색을 시작합니다", Toast.LENGTH_SHORT).show();
                ((BaseAdapter) EzPdfActivity.this.searchResultList.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Refreshes the list as each page with hits is found, so results appear while the search runs.
     */
    public void onTextSearchedInPage(TextSearchEvent arg0) {
        this.pdfView.post(new Runnable() {
            public void run() {
                ((BaseAdapter) EzPdfActivity.this.searchResultList.getAdapter()).notifyDataSetChanged();
            }

        });
    }


    public void onViewUpdated(PDFViewEvent arg0) {
        Log.w("PDFViewListener", "onViewUpdated");
        this.menuLayer.setVisible(this);
    }

    public void onZoomChanged(PDFViewEvent arg0) {
    }

    public void onColumnFitActivated(PDFViewEvent arg0) {
    }

    public void onColumnFitDeactivated(PDFViewEvent arg0) {
    }

    /**
     * Null when the document has no outline. This is the same check that showToc and
     * onOpenCompleted use.
     */
    public String[] getOutlineItems() {
        return pdfView.outlineGetKids(null);
    }

    /**
     * Checks visibility on the calling thread and posts the hide to the UI thread. bottomBar must
     * already exist.
     */
    public void hideBottomBar() {
        if (bottomBar.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Going to another page shows the locked loading dialog, which onPageChanged cancels, and
     * stops active media first. Asking for the current page only hides the thumbnail bar.
     */
    public void goToPage(int p) {
        if (p != pdfView.getPage()) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }
            progressDialog.show();
            progressDialog.locked = true;
            progressDialog.showLoading();
            progressDialog.layout.setVisibility(View.GONE);
            progressDialog.messageText.setText("페이지를 불러오는 중입니다 \n 잠시만 기다려주세요.");
            if (mediaActive) {
                pdfView.mediaStop();
                menuLayer.showDefaultButtons();

                mediaActive = false;
            }
            pdfView.page(p);

        } else {
            hideBottomBar();
        }
    }

    /**
     * Stops media that is playing; otherwise it resumes media.
     */
    public void toggleMediaResume() {
        Log.w("callresume", "");
        if (pdfView.isMediaActivatedAsPlaying()) {
            pdfView.mediaStop();
        } else {
            pdfView.mediaResume();
        }
    }

    /**
     * Pauses playing media. Media that is not playing is stopped, and the default buttons come
     * back.
     */
    public void pauseMedia() {
        Log.w("callpause", "");
        if (pdfView.isMediaActivatedAsPlaying()) {
            pdfView.mediaPause();
        } else {
            pdfView.mediaStop();
            menuLayer.showDefaultButtons();
        }
    }

    /**
     * Keeps the flag and the view's continuous audio mode in step. onDeactivate reads the view's
     * mode to decide whether the default buttons return.
     */
    public void setContinuousAudioPlay(boolean enable) {
        if (enable) {
            continuousAudioPlay = true;
            pdfView.setContinuousAudioPlayMode(true);

        } else {
            continuousAudioPlay = false;
            pdfView.setContinuousAudioPlayMode(false);

        }
    }

    /**
     * Stops playing media; otherwise it starts the first audio on the current page. Any exception
     * is printed and swallowed.
     */
    public void toggleMediaPlayback() {

        try {
            pdfView.mediaPlayingList();
            if (pdfView.isMediaActivatedAsPlaying()) {
                pdfView.mediaStop();
            } else {
                pdfView.playFirstAudioFromPage(pdfView.getPage());
            }
        } catch (Exception ep) {
            ep.printStackTrace();
        }
    }

    public void toggleBottomBar() {
        // The bar is refreshed before each toggle, including when it is being hidden.
        bottomBar.refresh();
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Deletes the hidden temp directory, which holds the NONE copies, and the MaTemp directory.
     * Each one is deleted only if it exists. Called at start and on a confirmed close.
     */
    public void clearTempFiles(Context context) {
        String path = StoragePaths.getHiddenTempDir(context);
        File pathFile = new File(path);
        if (pathFile.exists()) {
            FileUtil.delete(path);
        }

        String path2 = StoragePaths.getMaTempDir(context);
        File path2File = new File(path2);
        if (path2File.exists()) {
            FileUtil.delete(path2File.getPath());
        }


        String path3 = StoragePaths.getHiddenTempDir(context);
        File path3File = new File(path3);
        if (path3File.exists()) {
            FileUtil.delete(path3File.getPath());
        }
    }

    /**
     * Toggles the bookmark on the current page and returns the new state: true when one was added,
     * false when one was removed. Either way the page and the serialized param are saved.
     */
    public boolean toggleBookmark() {
        Log.e("ezpdf", "call bookmark");
        boolean bookmark = false;
        int page = pdfView.getPage();
        Date createDate = new Date();
        // An empty list cannot contain the page, so a bookmark is added directly with the
        // formatted current date.
        if (!(viewerParam.contentInfo.arrBookmarkInfo.size() > 0)) {
            viewerParam.contentInfo.arrBookmarkInfo.add(new ezPdfViewerParam.BookmarkInfo(page, DateUtil.format(createDate)));
            bookmark = true;
        } else {
            if (viewerParam.contentInfo.arrBookmarkInfo.size() > 0) {
                // the current page may be any entry of the list, not only the first one
                boolean marked = false;
                for (int i = 0; i < viewerParam.contentInfo.arrBookmarkInfo.size(); i++) {
                    if (viewerParam.contentInfo.arrBookmarkInfo.get(i).pageIndex == page) {
                        marked = true;
                        break;
                    }
                }
                // Removal goes through removeBookmark, which also clears the view and thumbnail
                // markers and saves once before the save below.
                if (marked) {
                    removeBookmark(page);
                    bookmark = false;
                } else {
                    viewerParam.contentInfo.arrBookmarkInfo.add(new ezPdfViewerParam.BookmarkInfo(page, DateUtil.format(createDate)));
                    bookmark = true;
                }
            }
        }

        recordPageHistory(String.valueOf(getActivePdfView().getPage()), String.valueOf(getActivePdfView().getPageCount()));

        return bookmark;
    }

    /**
     * Same save as recordPageHistory, but it writes the view's page over pageCount, for example
     * "12/240". Before onOpenCompleted, pageCount is 0, which gives "12/0".
     */
    public void recordCurrentPage() {
        EzPdfActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    viewerParam.contentInfo.lastReadPageNo = getActivePdfView().getPage();
                    Log.e("updateEzpdf", "last : " + viewerParam.contentInfo.lastReadPageNo);
                    ContentMasterDao.updateEbookInfo(SqliteManager.getInstance(getApplicationContext()), contentId, new Date(), getActivePdfView().getPage() + "/" + pageCount, SerializableUtil.serialize(viewerParam));
                } catch (Exception ep) {
                    ep.printStackTrace();
                    ErrorLogger.log(ep);
                }
            }
        });


    }

    /**
     * Writes the bytes to contentId.pdf in the hidden temp item directory, creating the directory
     * first and replacing any existing file. Returns false on any exception, including a null
     * array, which write rejects. The stream is closed in finally either way.
     */
    public boolean saveDocument(byte[] resource) {
        String dir = StoragePaths.getHiddenTempItemPath(this, this.contentId);
        File path = new File(dir);
        if (!path.exists()) {
            path.mkdirs();
        }

        try {
            File file = new File(dir, this.contentId + ".pdf");
            FileOutputStream fos = new FileOutputStream(file);
            OutputStream outputStream = new BufferedOutputStream(fos);
            try {
                outputStream.write(resource);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Overlay that onCreate adds to the PDF container. Its buttons exist only after inflateLayout,
     * and each button first hides the outline layer, the bookmark layer and this layer before
     * opening its target.
     */
    private class NavigationLayer extends BaseLayer {
        private LinearLayout contentLayout = null;
        RelativeLayout bookmarkButton;
        RelativeLayout tocButton;
        RelativeLayout closeButton;

        public NavigationLayer(Context applicationContext) {
            super(applicationContext);
        }

        private void hideLayers() {
            tocLayer.setVisibility(View.INVISIBLE);
            bookmarkLayer.setVisibility(View.INVISIBLE);
            this.setVisibility(View.INVISIBLE);
        }

        /**
         * Posts the change to the UI thread. tocButton is null until inflateLayout has run.
         */
        private void applyTocButtonVisibility(boolean visible) {
            final boolean flag = visible;
            EzPdfActivity.this.runOnUiThread(new Runnable() {


                @Override
                public void run() {
                    if (flag) {
                        tocButton.setVisibility(View.VISIBLE);
                    } else {
                        tocButton.setVisibility(View.GONE);
                    }

                }
            });

        }

        /**
         * Adds the navigation layout to this layer and wires its bookmark, close and outline
         * buttons.
         */
        public void inflateLayout(Context context) {

            // The inflater comes from the application, and the layout is inflated with no parent
            // and then added to this layer.
            LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.addView(inflater.inflate(R.layout.ipr_pdf_navigation_layer_frame_layout, null));

            this.contentLayout = (LinearLayout) findViewById(R.id.navigate_content);
            this.bookmarkButton = (RelativeLayout) findViewById(R.id.navi_bookmark);
            this.closeButton = (RelativeLayout) findViewById(R.id.navi_close);
            this.tocButton = (RelativeLayout) findViewById(R.id.navi_toc);

            this.bookmarkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLayers();
                    showBookmarkLayer();
                }
            });

            this.closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLayers();
                }
            });

            this.tocButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideLayers();
                    showToc();
                }
            });

        }
    }

}
