/*
 * Opens a book record from the local database in the viewer chosen by its type and DRM type.
 * openBookAfterCheck shows the loading indicator. When the device is online and a user is logged
 * in, validateAndOpenBook asks the library server to validate the license, writes the returned
 * period back and re-reads the record. In every other case the book goes straight to
 * openBookInternal. openFirstBook runs the same dispatch on the single latest record. The calling
 * Activity must implement CloseListener, because each path casts it to report the outcome and
 * close.
 */
package app.reader.launcher;

import app.R;
import app.api.ApiService;
import app.listener.CloseListener;
import app.converter.ConverterFactory;
import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.database.LibraryDatabase;
import app.download.FileUtil;
import app.download.FileUtil2;
import app.download.NetworkStatusUtil;
import app.download.SerializableUtil;
import app.reader.intent.IntentBuilder;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import app.storage.StoragePaths;
import app.storage.ZipUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.welvidex.ebooklib.abooka.drm.AbookaDrmTermExpireException;
import com.welvidex.ebooklib.epublib.ezpdf.EzPdfActivity;
import com.welvidex.ebooklib.epublib.util.IprEpubViewerParam;
import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.retrofit.XmlForm.ValidateForm;
import com.welvidex.ebooklib.util.IprUrlParam;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Opens books from the local DB in the viewer that matches their media type.
 */
public abstract class BookLauncher {
    /**
     * Written only through setAppContext, which MoaUnzipTask calls from its worker thread with the
     * context it was given.
     */
    private static Context appContext;
    /**
     * Holds the most recent MOA packing task; each MOA open replaces it with a new task.
     */
    private static MoaUnzipTask currentTask;
    /**
     * Log tag used when an old packed epub is removed before repacking.
     */
    private static final String TAG = "delete";

    /**
     * Every failure, whether it happens before the request is sent or inside either callback, ends
     * in openBookInternal with the record as passed in, so a server or network problem still lets
     * the user read the stored copy.
     */
    private static void validateAndOpenBook(Context context, ContentRecord content) {
        try {

            // This library row for the current user supplies the server base URL and the HMAC key
            // used below.
            final LibraryDatabase database = SqliteManager.getInstance(context);

            HashMap library = LibraryMaster.findLibrary(database, null,
                    AppSettings.getUserId(context));

            // A new Retrofit client is built on each call. A site URL that Retrofit rejects as a
            // base URL makes build throw, and the outer catch then opens the book offline.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl((String) library.get("LM_SITE_URL"))
                    .addConverterFactory(ConverterFactory.create())
                    .build();

            ApiService service = retrofit.create(ApiService.class);


            Call<ValidateForm> call = null;

            String siteUrl = (String) library.get("LM_SITE_URL");
            String hmacKey = (String) library.get("LM_HMAC_KEY");
            String orderSeq = content.orderSeq;

            // The apisign resource string is parsed as a boolean, so only "true" (in any case)
            // picks the signed request; any other value sends the plain URL built by
            // LoginUrlBuilder.
            if (Boolean.parseBoolean(context.getString(R.string.apisign))) {
                call = service.validateSignedLicense(orderSeq,
                        LoginUrlBuilder.buildSignedUrl(siteUrl, orderSeq, hmacKey));
            } else {
                String url = LoginUrlBuilder.buildUrl(siteUrl, orderSeq, hmacKey);
                call = service.validateLicense(content.orderSeq, url);
            }


            // enqueue is asynchronous: this method returns at once, and the book opens later from
            // one of the two callbacks.
            call.enqueue(new Callback<ValidateForm>() {
                @Override
                public void onResponse(Call<ValidateForm> call,
                                       Response<ValidateForm> serializable) {
                    try {
                        ContentRecord finalContent;

                        // A response without a body, such as an HTTP error, opens the record
                        // unchanged.
                        if (serializable.body() == null) {
                            finalContent = content;
                        } else {
                            ValidateForm validateForm = serializable.body();

                            // Server values are written back only when the error code is "0" and
                            // the unsigned API is in use; with the signed API the record is simply
                            // re-read. A null error code throws here and falls to the catch below.
                            if (validateForm.getErrorCode().equals("0") && !Boolean.parseBoolean(context.getString(R.string.apisign))) {

                                String startDate = validateForm.getStartDate();
                                String endDate = validateForm.getEndDate();
                                // Storing the loan period in the content table lets the re-read
                                // below, and later opens, see it.
                                ContentMasterDao.updatePeriod(database, content.contentId,
                                        startDate, endDate);

                                // KM books also keep the end date inside their serialized license,
                                // stripped of '-', ':' and spaces, so "YYYY-MM-DD hh:mm:ss"
                                // becomes "YYYYMMDDhhmmss". A null end date is stored as an empty
                                // string.
                                if (content.drmType.equalsIgnoreCase("KM")) {
                                    if (endDate != null)
                                        endDate = endDate.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "");
                                    else
                                        endDate = "";


                                    IprUrlParam iprUrlParam = (IprUrlParam) SerializableUtil.deserialize(content.drmLicense);
                                    iprUrlParam.end_date = endDate;

                                    // The license is saved again by order sequence, so every
                                    // record with this order picks up the new end date.
                                    ContentMasterDao.updateDrmLicense(database, content.orderSeq,
                                            SerializableUtil.serialize(iprUrlParam));
                                }
                            }

                            // Re-reading the record by order sequence gives openBookInternal the
                            // updated period and license rather than the stale object.
                            finalContent = ContentQuery.findContentByOrderSeq(database,
                                    content.orderSeq);
                        }

                        // context is cast to Activity here; the callers pass an Activity.
                        openBookInternal((Activity) context, finalContent);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        // Any failure while applying the response, including a failed deserialize
                        // or DB update, still opens the book from the original record.
                        openBookInternal((Activity) context, content);
                    }
                }

                @Override
                public void onFailure(Call<ValidateForm> call, Throwable t) {
                    // A network failure opens the stored record, the same result as an offline
                    // open.
                    openBookInternal((Activity) context, content);
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();

            // This also covers failures before the request is sent, such as a missing library row
            // or a bad base URL.
            openBookInternal((Activity) context, content);
        }
    }

    // Packs the MOA book directory into an epub in the background, then starts the viewer.
    private static class MoaUnzipTask extends AsyncTask<Object[], Void, Intent> {
        /**
         * Launching activity; it must also implement CloseListener, since showUnzipResult casts
         * it.
         */
        private Activity hostActivity;

        public MoaUnzipTask(Activity activity) {
            super();
            hostActivity = activity;
        }

        @Override
        protected Intent doInBackground(Object[]... params) {
            // Runs on a worker thread; a null result tells onPostExecute that packing or lookup
            // failed.
            return unzipBook(params);
        }

        @Override
        protected void onPostExecute(Intent resultData) {
            // Runs on the main thread, where starting an activity and closing the dialog are done.
            showUnzipResult(resultData);
        }

        protected Intent unzipBook(Object[]... params) {
            // params[0] must be {Context, Integer contentId, String drmType, Intent viewer
            // intent}, the array built by openFirstBook and openBookInternal; a different layout
            // fails with ClassCastException on the worker thread.
            Object[] inputParams = (Object[]) params[0];
            Context context = (Context) inputParams[0];
            BookLauncher.setAppContext(context);

            int contentId = (Integer) inputParams[1];
            String drmType = (String) inputParams[2];
            Intent resultIntent = (Intent) inputParams[3];
            IprEpubViewerParam intentData = (IprEpubViewerParam) resultIntent
                    .getSerializableExtra(hostActivity.getString(R.string.extra_param));

            // Source directory of the unpacked book, taken from the viewer parameters that
            // IntentBuilder put in the intent.
            String inputPathString = (String) intentData.contentInfo.contentRootPath;

            String appRootDir = StoragePaths.getHiddenTempDir(context);
            String separator = File.separator;
            // For contentId 42 this is "<hidden temp>/42/"; the directory is created if it is
            // missing and removed when packing reports failure.
            String tempPath = appRootDir + separator + contentId + separator;

            File tempPathFile = new File(tempPath);

            if (!tempPathFile.exists()) {
                tempPathFile.mkdirs();
            }

            // The packed epub for id 42 goes under "<book root>/42/".
            String inflaterPath = StoragePaths.getBookRootDir(context) + separator + contentId + separator;

            File inflaterPathFile = new File(inflaterPath);

            if (!inflaterPathFile.exists()) {
                inflaterPathFile.mkdirs();
            }

            File sourceFile = new File(inputPathString);
            // The epub is named after the source directory's last path segment, so ".../book"
            // becomes "book.epub".
            String zipName = sourceFile.getName() + ".epub";
            String outputPath = inflaterPath;

            File zipFile = new File(outputPath + zipName);
            // An epub left by an earlier run is removed first, so the file found below is the one
            // built now.
            if (zipFile.exists()) {
                zipFile.delete();
                Log.e(TAG, "oldzipfile : " + zipFile.getAbsolutePath());
            }

            try {
                // When zipDirectory returns false, the temp directory is removed, the failure is
                // optionally written to the app log file, and null is returned.
                if (!ZipUtil.zipDirectory(outputPath, outputPath, zipName)) {
                    Log.e("makezip", "faile");

                    // Remove temp.
                    FileUtil.deleteDirectory(tempPath);

                    if (AppSettings.isWriteLogFile(context)) {
                        AppSettings.writeLog(context, "makezip faile");
                        AppSettings.writeLog(context, tempPath);
                    }

                    return null;
                } else {
                    Log.e("makezip", "succ");
                    Log.e("outputPath", outputPath + zipName);
                }
            } catch (Exception zipExcetption) {
                // An exception while zipping also yields null after being logged, with its stack
                // trace written when log files are enabled.
                logError(zipExcetption);
                zipExcetption.printStackTrace();

                if (AppSettings.isWriteLogFile(context)) {
                    AppSettings.writeLogWithStack(context, zipExcetption.getMessage(),
                            zipExcetption.getStackTrace());
                }

                return null;
            }

            // The viewer gets the first epub in the output directory, in case-insensitive name
            // order; an empty directory yields null.
            List<String> books = listBooks(new File(outputPath));

            if (books.size() == 0) {
                if (AppSettings.isWriteLogFile(context)) {
                    AppSettings.writeLog(context, "getinnerbooks list size = 0");
                }

                return null;
            }

            String bookPath = outputPath + (String) books.get(0);

            // Re-attach viewer param and book path
            resultIntent.putExtra(hostActivity.getString(R.string.extra_param), intentData);
            // The viewer parameters and the chosen epub path go back on the same intent under the
            // extra_param and extra_file keys.
            resultIntent.putExtra(hostActivity.getString(R.string.extra_file), bookPath);

            return resultIntent;
        }

        protected void showUnzipResult(Intent inputIntent) {
            // Both outcomes end in dismissAndFinish; on a null intent, onDownloadFailed is called
            // first.
            CloseListener closer = (CloseListener) hostActivity;

            try {
                if (inputIntent != null) {
                    hostActivity.startActivity(inputIntent);
                    closer.dismissAndFinish();
                } else {
                    closer.onDownloadFailed();
                    closer.dismissAndFinish();
                }
            } catch (Exception startExcetption) {
                // A failure to start the viewer is handled like a failed pack: it is logged, then
                // onDownloadFailed and dismissAndFinish are called.
                logError(startExcetption);

                if (AppSettings.isWriteLogFile(hostActivity)) {
                    AppSettings.writeLogWithStack(hostActivity, startExcetption
                            .getMessage(), startExcetption.getStackTrace());
                }

                startExcetption.printStackTrace();
                closer.onDownloadFailed();
                closer.dismissAndFinish();
            }
        }
    }

    static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    /**
     * get book list under given directory
     *
     * @param directory parent directory for find books
     * @return a list of book. normally, list element is file name(include extension) eg)[pub_a.epub, pub_b.epub, ...]
     */
    static List<String> listBooks(final File directory) {
        return listEpubFiles(directory);
    }

    /**
     * Keeps only regular files whose extension is "epub" in any case. A missing or unreadable
     * directory (listFiles returns null) gives an empty list.
     */
    private static List<String> listEpubFiles(final File directory) {
        List<String> result = new ArrayList<String>();

        File[] files = directory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = file.getName();
                    String extension = FileUtil.getExtension(fileName);

                    if (extension.equalsIgnoreCase("epub")) {
                        result.add(fileName);
                        Log.i("books", fileName);
                    }
                }
            }
        }

        // Sorting ignores case, so ["b.epub", "A.epub"] becomes ["A.epub", "b.epub"]; callers that
        // take index 0 depend on this order.
        Collections.sort(result, new Comparator<String>() {
            public int compare(String fileName0, String fileName1) {
                return fileName0.compareToIgnoreCase(fileName1);
            }
        });

        return result;
    }

    static void logError(Throwable ex) {
        reportError(ex);
    }

    /**
     * path is joined straight to the file name, so it must end with a separator. If the directory
     * holds no epub, get(0) throws IndexOutOfBoundsException to the caller.
     */
    public static void deleteFirstEpub(String path) {
        List<String> books = listEpubFiles(new File(path));

        String deletePath = path + books.get(0).toString();
        File deleteFile = new File(deletePath);
        if (deleteFile.delete()) {
            Log.e("webview", "delete succ exists : " + deleteFile.exists());
        }
    }

    private static void reportError(Throwable exception) {
        // no-op
    }

    private static void onOpenFailed(ContentRecord content, Throwable exception) {
        // no-op
    }


    /* ====================================================
     * Viewer launch helpers
     * ==================================================== */

    private static void openEzPdf(Activity activity, int contentId) {
        Intent intent = EzPdfActivity.createIntent(activity, contentId);
        // SINGLE_TOP reuses the viewer if it is already on top; the result comes back with request
        // code 0.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * 책목록 화면을 표시하지 않고 자동으로 첫번째 책 재생
     */
    public static void openFirstBook(Activity activity) {
        // Stays null until a record is selected, so a failure before that point passes null to
        // onOpenFailed.
        ContentRecord content = null;

        try {
            final CloseListener listener = (CloseListener) activity;
            // An activity that does not implement CloseListener throws ClassCastException here,
            // which the outer catch turns into a toast.
            listener.showLoading(activity);

            final LibraryDatabase database = SqliteManager.getInstance(activity);
            final ArrayList<ContentRecord> contents = ContentQuery.findLatestContent(database);

            // Only exactly one latest record is opened; zero records, several records or a null
            // list show a toast and return.
            if (contents != null && contents.size() == 1) {
                content = contents.get(0);
            } else {
                Toast.makeText(activity, "책을 열 수 없습니다.\n DB를 확인해주세요.", Toast.LENGTH_LONG)
                        .show();

                return;
            }

            if (content.type.equalsIgnoreCase("EPUB")) {

                if (content.drmType.equalsIgnoreCase("NONE")) {
                    // A NONE book is copied to "<hidden temp>/<id>/<id>.epub", for example
                    // "<hidden temp>/42/42.epub", and the viewer opens that copy instead of the
                    // stored file.
                    Intent intent = IntentBuilder.buildIntent(activity, content);

                    String bookPath = intent.getStringExtra(activity.getString(R.string.extra_file));
                    String appRootDir = StoragePaths.getHiddenTempDir(activity);
                    String separator = File.separator;
                    String tempFilePath = appRootDir + separator + content.contentId
                            + separator + content.contentId + ".epub";

                    File tempFile = new File(tempFilePath);

                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }

                    File bookFile = new File(bookPath);
                    boolean isCopy = FileUtil2.copyFile(bookFile, tempFile, false);

                    // If the copy fails, the method shows a toast and returns before starting any
                    // viewer.
                    if (!isCopy) {
                        Toast.makeText(activity, "책을 열 수 없습니다.", Toast.LENGTH_LONG).show();

                        return;
                    }

                    intent.putExtra(activity.getString(R.string.extra_file), tempFilePath);

                    activity.startActivity(intent);
                    listener.dismissAndFinish();

                } else if (content.drmType.equalsIgnoreCase("MOA")) {
                    final Intent intent = IntentBuilder.buildIntent(activity, content);
                    // MOA books are repacked off the main thread; the task itself closes the
                    // activity when it finishes, so nothing is dismissed here.
                    currentTask = new MoaUnzipTask(activity);
                    currentTask.execute(new Object[][]{
                            {activity, content.contentId, content.drmType, intent}});
                } else if (content.drmType.equalsIgnoreCase("KM")) {
                    final Intent intent = IntentBuilder.buildIntent(activity, content);
                    IprEpubViewerParam intentData = (IprEpubViewerParam) intent
                            .getSerializableExtra(activity.getString(R.string.extra_param));

                    // The KM license stored in the record is deserialized into the parameters that
                    // the decoder needs.
                    IprUrlParam urlParam = (IprUrlParam) SerializableUtil
                            .deserialize(content.drmLicense);

                    // getMaTempItemDir is joined straight to the file name below, so its result
                    // must end with a separator.
                    String unzipPath = StoragePaths.getMaTempItemDir(activity, content.contentId);
                    File unzipPathFile = new File(unzipPath);

                    if (!unzipPathFile.exists()) {
                        if (!unzipPathFile.mkdirs()) {
                            listener.dismissAndFinish();

                            Toast.makeText(activity, "압축해제할 폴더를 생성 할수 없습니다",
                                    Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    // For id 42 the decoded book is written to "<MA temp dir>42.epub".
                    String saveFilePath = unzipPath + content.contentId + ".epub";

                    File saveFile = new File(saveFilePath);

                    // The previous decode is removed so the viewer never opens stale output.
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }

                    boolean bHasNewWaterMark = false;
                    try {
                        // Decoding is tried first with false and then with true as the third
                        // argument; the method stops with a toast only if both return false.
                        bHasNewWaterMark = MarkAnyUtil.decodeToFile(activity, urlParam, false, saveFile);
                        if (!bHasNewWaterMark) {
                            Log.e("AbookaActivityLauncher1", "복호화 실패");
                            bHasNewWaterMark = MarkAnyUtil.decodeToFile(activity, urlParam, true, saveFile);
                            if (!bHasNewWaterMark) {
                                Log.e("AbookaActivityLauncher2", "복호화 실패2");
                                Toast.makeText(activity, "복호화에 실패하였습니다.(3)", Toast.LENGTH_LONG).show();

                                return;
                            }
                        }
                    } catch (MarkAnyUtil.DrmLicenseUserMessageException e) {
                        // A license error reported by the decoder ends the open with a toast and
                        // an onOpenFailed call.
                        Toast.makeText(activity, "복호화에 실패하였습니다.(4)", Toast.LENGTH_LONG).show();
                        Log.e("AbookaActivityLauncher2", "복호화 실패");
                        onOpenFailed(content, e);
                        return;
                    }

                    // Re-attach viewer param and book path
                    intent.putExtra(activity.getString(R.string.extra_param), intentData);
                    intent.putExtra(activity.getString(R.string.extra_file), saveFilePath);

                    activity.startActivity(intent);
                    listener.dismissAndFinish();
                }
            } else if (content.type.equalsIgnoreCase("ZIP") ||
                    content.type.equalsIgnoreCase("IMAN") ||
                    content.type.equalsIgnoreCase("MZIP")) {
                // ZIP, IMAN and MZIP books open in BookLauncherActivity, keyed by content id.
                openZipBook(activity, content.contentId);
                listener.dismissAndFinish();
            } else if (content.type.equalsIgnoreCase("IPDF") ||
                    content.type.equalsIgnoreCase("PDF")) {
                // The pdfViewerTyp resource selects the viewer: "ezpdf" or "ipdf". Any other value
                // opens nothing and leaves the activity open.
                if (activity.getString(R.string.pdfViewerTyp).equals("ezpdf")) {
                    openEzPdf(activity, content.contentId);
                    listener.dismissAndFinish();
                }

                if (activity.getString(R.string.pdfViewerTyp).equals("ipdf")) {
                    openIpdfViewer(activity, content.contentId);
                    listener.dismissAndFinish();
                }
            }
        } catch (Exception exception) {
            // Any other failure, such as a null field or a failed cast, shows the generic toast.
            exception.printStackTrace();
            onOpenFailed(content, exception);
            Toast.makeText(activity, "책을 열 수 없습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ipdf 뷰어를 실행한다.
     */
    private static void openIpdfViewer(Activity activity, int contentId) {
        // Builds the same EzPdfActivity intent with the same flag and request code as openEzPdf.
        Intent intent = EzPdfActivity.createIntent(activity, contentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    private static void openZipBook(Activity activity, int contentId) {
        // The content id travels as the CONTENT_ID extra, which BookLauncherActivity reads back.
        Intent intent = BookLauncherActivity.newIntent(activity, contentId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, 0);
    }

    /* ====================================================
     * Network-aware open (online/offline branch)
     * ==================================================== */

    public static void openBookAfterCheck(Activity activity, ContentRecord content) {
        // The loading indicator is optional here: a failed cast is only printed, and the open
        // still goes ahead.
        try {
            CloseListener listener = (CloseListener) activity;
            listener.showLoading(activity);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // online check
        if (NetworkStatusUtil.getNetworkConnectType(activity) != 0
                && !AppSettings.getUserId(activity).isEmpty()) {
            // Online means a connection type other than 0 and a non-empty user id; the book then
            // opens only after the asynchronous validation returns.
            validateAndOpenBook(activity, content);
        } else {
            // Offline, or with no user logged in, the stored record opens without contacting the
            // server.
            openBookInternal(activity, content);
        }
    }

    /**
     * 콘텐츠를 오픈한다.
     *
     * @param activity
     * @param content
     */
    private static void openBookInternal(Activity activity, ContentRecord content) {
        // Uses the same type and DRM dispatch as openFirstBook, but opens the given record. Here a
        // failed NONE copy only shows a toast, inside the if/else, rather than returning early.
        try {
            CloseListener listener = (CloseListener) activity;

            if (content.type.equalsIgnoreCase("EPUB")) {
                if (content.drmType.equalsIgnoreCase("NONE")) {
                    Intent intent = IntentBuilder.buildIntent(activity, content);

                    String bookPath = intent.getStringExtra(activity.getString(R.string.extra_file));
                    String appRootDir = StoragePaths.getHiddenTempDir(activity);
                    String separator = File.separator;
                    String tempFilePath = appRootDir + separator + content.contentId
                            + separator + content.contentId + ".epub";

                    File tempFile = new File(tempFilePath);

                    if (!tempFile.getParentFile().exists()) {
                        tempFile.getParentFile().mkdirs();
                    }

                    File bookFile = new File(bookPath);
                    boolean isCopy = FileUtil2.copyFile(bookFile, tempFile, false);

                    if (isCopy) {
                        intent.putExtra(activity.getString(R.string.extra_file), tempFilePath);

                        activity.startActivity(intent);
                        listener.dismissAndFinish();
                    } else {
                        Toast.makeText(activity, "책을 열 수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                } else if (content.drmType.equalsIgnoreCase("MOA")) {
                    final Intent intent = IntentBuilder.buildIntent(activity, content);
                    currentTask = new MoaUnzipTask(activity);
                    currentTask.execute(new Object[][]{
                            {activity, content.contentId, content.drmType, intent}});
                } else if (content.drmType.equalsIgnoreCase("KM")) {
                    final Intent intent = IntentBuilder.buildIntent(activity, content);
                    IprEpubViewerParam intentData = (IprEpubViewerParam) intent
                            .getSerializableExtra(activity.getString(R.string.extra_param));

                    IprUrlParam urlParam = (IprUrlParam) SerializableUtil
                            .deserialize(content.drmLicense);

                    String unzipPath = StoragePaths.getMaTempItemDir(activity, content.contentId);
                    File unzipPathFile = new File(unzipPath);

                    if (!unzipPathFile.exists()) {
                        if (!unzipPathFile.mkdirs()) {
                            listener.dismissAndFinish();

                            Toast.makeText(activity, "압축해제할 폴더를 생성 할수 없습니다",
                                    Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    String saveFilePath = unzipPath + content.contentId + ".epub";
                    File saveFile = new File(saveFilePath);

                    if (saveFile.exists()) {
                        saveFile.delete();
                    }

                    boolean bHasNewWaterMark = false;
                    try {
                        bHasNewWaterMark = MarkAnyUtil.decodeToFile(activity, urlParam, false, saveFile);
                        if (!bHasNewWaterMark) {
                            Log.e("AbookaActivityLauncher1", "복호화 실패");
                            bHasNewWaterMark = MarkAnyUtil.decodeToFile(activity, urlParam, true, saveFile);
                            if (!bHasNewWaterMark) {
                                Log.e("AbookaActivityLauncher2", "복호화 실패2");
                                Toast.makeText(activity, "복호화에 실패하였습니다.(1)", Toast.LENGTH_LONG).show();

                                return;
                            }
                        }
                    } catch (MarkAnyUtil.DrmLicenseUserMessageException e) {
                        Log.e("AbookaActivityLauncher2", "복호화 실패");
                        Toast.makeText(activity, "복호화에 실패하였습니다.(2)", Toast.LENGTH_LONG).show();

                        onOpenFailed(content, e);

                        return;
                    }

                    // Re-attach viewer param and book path
                    intent.putExtra(activity.getString(R.string.extra_param), intentData);
                    intent.putExtra(activity.getString(R.string.extra_file), saveFilePath);

                    activity.startActivity(intent);
                    listener.dismissAndFinish();
                }
            } else if (content.type.equalsIgnoreCase("ZIP") ||
                    content.type.equalsIgnoreCase("IMAN") ||
                    content.type.equalsIgnoreCase("MZIP")) {
                openZipBook(activity, content.contentId);
                listener.dismissAndFinish();
            } else if (content.type.equalsIgnoreCase("IPDF") ||
                    content.type.equalsIgnoreCase("PDF")) {
                if (activity.getString(R.string.pdfViewerTyp).equals("ezpdf")) {
                    openEzPdf(activity, content.contentId);
                    listener.dismissAndFinish();
                }

                if (activity.getString(R.string.pdfViewerTyp).equals("ipdf")) {
                    openIpdfViewer(activity, content.contentId);
                    listener.dismissAndFinish();
                }
            }
        } catch (AbookaDrmTermExpireException termexception) {
            // When an AbookaDrmTermExpireException reaches here, the user sees a short loan-period
            // message instead of the generic failure toast.
            Toast.makeText(activity, "책의 대출기한이 유효하지 않습니다.",
                    Toast.LENGTH_SHORT).show();

            termexception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(activity, "책을 열 수 없습니다.", Toast.LENGTH_LONG).show();

            // The record is known here, so onOpenFailed gets the actual content rather than null.
            onOpenFailed(content, exception);
        }
    }
}
