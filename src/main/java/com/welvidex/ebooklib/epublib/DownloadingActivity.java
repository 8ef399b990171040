/*
 * Turns an incoming content URL into a downloaded, decoded and registered e-book. onCreate parses
 * parameters from the URL into a BookInfo, checks the library version list with the server, and
 * then calls requestDrmLicense. That method gets a KM device registration or a MOA MEBL license
 * and hands the file to the system DownloadManager through startDownload. A polling thread reports
 * progress to PercentHandler, and the BroadcastReceiver, registered only while the activity is
 * resumed, handles completion. By file extension and DRM type it decodes, unzips (UnzipTask) or
 * copies the file, then goes through downloadCover to registerBook. State shared across these
 * asynchronous steps lives in fields (bookInfo, urlParam, localPath, basePath, contentDir,
 * libraryIndex) and in the download id stored in AppSettings.
 */
package com.welvidex.ebooklib.epublib;

import app.download.BitmapUtil2;
import app.download.ByteCodec;
import app.download.DeviceIdProvider;
import app.download.FileUtil;
import app.download.FileUtil2;
import app.download.NetworkStatusUtil;
import app.download.SerializableUtil;

import app.settings.AppSettings;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.content.UniqueKeyMaster;

import app.drm.DrmErrorMessages;
import app.drm.DrmFileSource;
import app.drm.DrmZipArchive;
import app.drm.FileConverter;

import app.reader.launcher.BookLauncher;

import app.storage.Constants;
import app.storage.StoragePaths;
import app.storage.ZipUtil;

import app.book.BookInfo;

import app.api.ApiService;

import app.converter.ConverterFactory;

import app.database.LibraryDatabase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.inn.moadrmlib.MoaDrmJni;
import com.inn.moadrmlib.MoaDrmWrapper;
import com.welvidex.ebooklib.abooka.imageviewer.AbookaZipLoader;
import com.welvidex.ebooklib.abooka.imageviewer.OpfParser;
import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.KpcDeviceRegForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryVersionForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryXmlListForm;
import com.welvidex.ebooklib.retrofit.XmlForm.MoaDrmMeblForm;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;
import com.welvidex.ebooklib.util.IprUrlParam;
import udk.android.util.CloseUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Every path ends in showCompletion or exitActivity; both queue a DELETE_FILE message before
 * finishing, so temporary files are removed on the main thread after the current callback returns.
 */
public class DownloadingActivity extends Activity {
    /**
     * Log tag used by the license, MEBL and library-version callbacks; other spots log under their
     * own literal tags.
     */
    private final String TAG = "DownActivity";

    private Retrofit retrofit;
    private ApiService apiService;
    /**
     * Stays -1 until onCreate takes the next global key from UniqueKeyMaster. After that it names
     * the per-book directory, the local file names (for example 42 gives "42.epub" or "42.pdf")
     * and the thumbnail paths, and it is the key passed to the content insert.
     */
    private int libraryIndex = -1;
    /**
     * Paths deleted when the activity exits through failure or back press; onCreate puts the
     * per-book directory here.
     */
    ArrayList PendingFiles = new ArrayList();
    /**
     * Paths deleted after a successful registration by showCompletion: the temporary download
     * file, the KM temporary directory and the decoded EPUB.
     */
    ArrayList files = new ArrayList();
    /**
     * Static, so it is shared by every instance of this activity; onCreate replaces it, and the
     * receiver, logFailure and UnzipTask's error logging all read this same object.
     */
    private static BookInfo bookInfo;
    /**
     * Query parameters parsed from the content URL in onCreate, keyed by the names before "=", and
     * read later by buildBookInfo and requestDrmLicense.
     */
    private static HashMap params;


    /**
     * Handlers created while the activity is constructed bind to the main looper, so background
     * work (the unzip and loader code it is passed to) can update the progress views through them.
     */
    private DownloadingActivity.DownloadProgressHandler downloadProgressHandler = new DownloadingActivity.DownloadProgressHandler();
    /**
     * Passed to FileConverter.convert during MOA EPUB conversion; its messages carry file counts,
     * not bytes.
     */
    private FileCountHandler fileCountHandler = new FileCountHandler();
    /**
     * Receives the byte counts that the polling thread in startDownload posts while the
     * DownloadManager transfer runs.
     */
    private PercentHandler percentHandler = new PercentHandler();
    /**
     * Shared stop flag handed to the unzip, convert and zip-loader code; onCreate resets it and
     * onBackPressed requests a stop.
     */
    private IprThreadStopDataUtil stopDataUtil = new IprThreadStopDataUtil();
    private FirebaseCrashlytics crashlytics;
    /**
     * Central place for errors, file cleanup and duplicate-order handling; every failure path
     * queues ACTION_ERROR_MSG here before calling exitActivity.
     */
    private DownloadingActivity.ResultHandler resultHandler = new DownloadingActivity.ResultHandler();

    /**
     * Per-book directory set in onCreate; the KM EPUB branch of the receiver switches it to the KM
     * temporary item directory before decoding.
     */
    private String basePath;

    private Context context;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView sizeText;

    /**
     * Starts as the target path chosen before enqueueing, then the receiver overwrites it with the
     * path DownloadManager actually wrote to, which differs from Android Q on (see startDownload).
     */
    private String localPath = "";
    /**
     * Built only in the KM registration callback. The KM branches of the receiver write the final
     * local path into it and serialize it back into the book's DRM license.
     */
    private IprUrlParam urlParam = null;
    private String contentUrl;
    /**
     * Decoded query string from the content URL with "&uuid=" appended; the MOA branch sends it as
     * the MEBL request, or the content path instead when on-premise mode is on.
     */
    private String paramUrl = "";
    /**
     * Assigned in startDownload and read by the polling thread it starts, so that thread relies on
     * startDownload running first.
     */
    private DownloadManager downloadManager;

    /**
     * Only acts on the download whose id matches the one startDownload saved in AppSettings. After
     * checking the row's status, it picks a branch by file extension (EPUB, IPDF/PDF,
     * ZIP/IMAN/MZIP) and by DRM type (KM, MOA or anything else), and each branch ends in an error
     * exit or continues toward registerBook.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("downReceiver", "receive");
            crashlytics.log("onReceive event");

            // The extras hold the finished download's id. Comparing it with the stored id drops
            // broadcasts for any other download, including ones that finish after an error reset
            // the stored id to -1.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                long receiverID = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
                long downID = receiverID;
                if (receiverID != AppSettings.getCurrentDownloadId(getApplicationContext())) {
                    return;
                }

                Log.e("downReceiver", "Download Success down_id = " + AppSettings.getCurrentDownloadId(getApplicationContext()) + " receiver_id = " + receiverID);
                crashlytics.log("Download Success down_id = " + AppSettings.getCurrentDownloadId(getApplicationContext()) + " receiver_id = " + receiverID);
                // A fresh query by id is needed because the broadcast carries only the id, not the
                // status or local file location.
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query downQuery = new DownloadManager.Query();
                downQuery.setFilterById(receiverID);

                Cursor cursor = downloadManager.query(downQuery);

                // A missing row (for example a download removed by onBackPressed) closes the
                // cursor and stops here without an error message.
                if (cursor == null || !cursor.moveToFirst()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    crashlytics.log("cursor null");
                    return;
                }

                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        crashlytics.log("status_successfull");

                        // A reported total of 22 bytes or less is logged as a failure for
                        // diagnosis, but processing continues; for example "22" and "10" are
                        // logged and "23" is not.
                        if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)).equals("22") || Integer.parseInt(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))) < 22) {
                            logFailure(bookInfo, "size 22 download cSize : " + cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                        }


                        // The local URI is a file URI, so Uri.getPath drops the scheme and leaves
                        // the absolute file path that every branch below reads.
                        String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        localPath = new File(Uri.parse(uriString).getPath()).getAbsolutePath();

                        File targetFile = new File(localPath);
                        // The extension decides the branch. requestDrmLicense names KM ".ipdf"
                        // downloads "<index>.pdf", and MOA names them "<UUID>.<F_TYPE>", so the
                        // extension reflects what those steps chose.
                        String fileExt = FileUtil.getFileExtension(localPath);

                        // Closed here because every read from the row is done and the work that
                        // follows can be long or can leave the method early.
                        cursor.close();
                        if (fileExt.equalsIgnoreCase("EPUB")) {
                            // KM EPUB: the downloaded file is decoded into a plain EPUB inside the
                            // KM temporary directory and then unzipped; the cover step waits for
                            // UnzipTask.onPostExecute.
                            if (bookInfo.getDrmType().equalsIgnoreCase("KM")) {
                                String fileName = FileUtil.getFileName(localPath);
                                basePath = StoragePaths.getMaTempItemDir(context, libraryIndex);

                                // The temporary directory goes into files so showCompletion
                                // removes it once the book is registered.
                                files.add(basePath);

                                long written = targetFile.length();
                                // Stops with an error before any decoding if DownloadManager
                                // reports success but no file exists at the resolved path.
                                if (!targetFile.exists()) {
                                    Log.e("exist", "exist false");
                                    crashlytics.log("MarkAny !targetFile.exists");
                                    Message rMsg = new Message();
                                    rMsg.what = ResultHandler.ACTION_ERROR_MSG;

                                    rMsg.obj = "파일 검증에 실패하였습니다.";

                                    resultHandler.sendMessage(rMsg);
                                    exitActivity();
                                    return;
                                }

                                // Serializing urlParam again stores the actual downloaded path
                                // inside the book's license, replacing the value set before the
                                // download started.
                                urlParam.markany_local_path = localPath;
                                bookInfo.setDrmLicense(SerializableUtil.serialize(urlParam));

                                // 입력 파일 압축 풀기
                                contentDir = new File(basePath);
                                // The temporary directory may not exist yet; the decoded EPUB is
                                // written directly into it.
                                if (!contentDir.exists()) {
                                    contentDir.mkdirs();
                                }

                                // basePath and the index are joined as they are, with no separator
                                // added, so index 42 gives basePath + "42.epub".
                                String unzipDest = basePath;
                                unzipDest += libraryIndex + ".epub";
                                File epubFile = new File(unzipDest);
                                try {
                                    // A false return and an exception get different error texts
                                    // (the second carries "(1)"), and both clean up and exit
                                    // before any unzip starts.
                                    if (!MarkAnyUtil.decodeToFile(context, urlParam, true, epubFile)) {
                                        Message errMsg = new Message();
                                        errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                        errMsg.obj = "DRM정보 오류로 복호화에 실패하였습니다.\n 고객센터에 알려주시기 바랍니다.";
                                        resultHandler.sendMessage(errMsg);
                                        exitActivity();
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Message errMsg = new Message();
                                    errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                    errMsg.obj = "DRM정보 오류로 복호화에 실패하였습니다.(1)\n 고객센터에 알려주시기 바랍니다.";
                                    resultHandler.sendMessage(errMsg);
                                    exitActivity();
                                    return;
                                }

                                // Listed for deletion after completion because only the unzipped
                                // copy in contentDir is kept.
                                files.add(epubFile.getPath());

                                // Runs off the main thread; this catch only sees errors thrown by
                                // execute itself, while unzip failures come back through
                                // onPostExecute.
                                UnzipTask unzipTask = new UnzipTask(context, bookInfo);

                                try{
                                    unzipTask.execute(epubFile, contentDir);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    logFailure(bookInfo, "UnzipFaile" + e.getMessage());
                                    Message errMsg = new Message();
                                    errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                    errMsg.obj = "압축해제에 실패하였습니다.";
                                    resultHandler.sendMessage(errMsg);
                                    exitActivity();
                                    return;
                                }

                            } else if (bookInfo.getDrmType().equalsIgnoreCase("MOA")) {
                                // MOA EPUB: the downloaded file is the archive itself, so it is
                                // checked and then unzipped straight into contentDir, which the
                                // MEBL callback emptied and recreated.
                                if (!targetFile.exists()) {
                                    crashlytics.log("MoaDRM !targetFile.exists");
                                    Message rMsg = new Message();
                                    rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                    rMsg.obj = "다운로드된 파일이 검증에 실패하였습니다.";
                                    resultHandler.sendMessage(rMsg);
                                    exitActivity();
                                    return;
                                }

                                // The download is temporary because its contents end up in
                                // contentDir.
                                files.add(localPath);

                                UnzipTask unzipTask = new UnzipTask(context, bookInfo);
                                try{
                                    unzipTask.execute(targetFile, contentDir);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    logFailure(bookInfo, "UnzipFaile" + e.getMessage());
                                    Message errMsg = new Message();
                                    errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                    errMsg.obj = "압축해제에 실패하였습니다.";
                                    resultHandler.sendMessage(errMsg);
                                    exitActivity();
                                    return;
                                }

                            } else { // NONE
                                // 임시 디렉토리에 파일 복사하기
                                String filePath = basePath + libraryIndex + "." + fileExt.toLowerCase();
                                // No DRM: the file is copied into the per-book directory as
                                // "<index>.<ext>", with the extension lower-cased, for example
                                // "42.epub".
                                File decFile = new File(filePath);
                                FileUtil2.copyFile(targetFile, decFile, true);
                            }
                            // Only the no-DRM copy goes straight to the cover step here; KM and
                            // MOA reach downloadCover from UnzipTask.onPostExecute once unzip
                            // succeeds.
                            if (!bookInfo.getDrmType().equalsIgnoreCase("MOA") && !bookInfo.getDrmType().equalsIgnoreCase("KM")) {
                                downloadCover(DownloadingActivity.this.context, bookInfo);
                            }
                        } else if (fileExt.equalsIgnoreCase("IPDF") || fileExt.equalsIgnoreCase("PDF")) {
                            try {
                                // MOA PDFs are unzipped like EPUBs, but UnzipTask converts only
                                // when the stored file type is EPUB, so this path just unpacks.
                                if (bookInfo.getDrmType().equalsIgnoreCase("MOA")) {
                                    UnzipTask unzipTask = new UnzipTask(context, bookInfo);
                                    try{
                                        unzipTask.execute(targetFile, contentDir);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        logFailure(bookInfo, "UnzipFaile" + e.getMessage());
                                    }

                                } else if (bookInfo.getDrmType().equalsIgnoreCase("KM")) {
                                    // KM PDFs are not decoded here; only the downloaded path is
                                    // recorded in the license before the cover step.
                                    urlParam.markany_local_path = localPath;
                                    bookInfo.setDrmLicense(SerializableUtil.serialize(urlParam));

                                    downloadCover(DownloadingActivity.this.context, bookInfo);
                                } else {
                                    String filePath = basePath + libraryIndex + "." + fileExt.toLowerCase();
                                    File decFile = new File(filePath);
                                    // No-DRM PDFs are copied into the per-book directory, and a
                                    // failed copy cleans up and exits before registration.
                                    if (!FileUtil2.copyFile(targetFile, decFile, true)) {
                                        Message errMsg = new Message();
                                        errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                        errMsg.obj = "DRM정보 오류로 복호화에 실패하였습니다.(3)\n 고객센터에 알려주시기 바랍니다.";
                                        resultHandler.sendMessage(errMsg);
                                        exitActivity();
                                        return;
                                    }
                                    DrmFileSource drmFileSource = new DrmFileSource(bookInfo.getDrmType(), basePath, bookInfo.getDeviceId(), bookInfo.getDrmLicense(), bookInfo.getFileType());
                                    downloadCover(DownloadingActivity.this.context, bookInfo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                logFailure(bookInfo, "PDF Decode faile" + e.getMessage());
                                Message errMsg = new Message();
                                errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                errMsg.obj = "PDF복호화에 실패하였습니다.(1)\n 고객센터에 알려주시기 바랍니다.";
                                resultHandler.sendMessage(errMsg);
                                exitActivity();
                            }
                        } else if (fileExt.equalsIgnoreCase("ZIP") || fileExt.equalsIgnoreCase("IMAN") || fileExt.equalsIgnoreCase("MZIP")) {
                            try {
                                String fileName = FileUtil.getFileName(localPath);
                                String filePath = basePath + File.separator + libraryIndex + "." + fileExt;
                                long fileSize = targetFile.length();
                                // If the URL supplied no uuid, one is built from the file name and
                                // byte length, for example name "book" and 2048 bytes give
                                // "book_2048".
                                if (bookInfo.getUuid().equals("")) {
                                    bookInfo.setUuid(fileName + "_" + fileSize);
                                }
                                // The defaults are the file name as title and empty publisher and
                                // author; OPF metadata below replaces each one only when its value
                                // is non-empty.
                                bookInfo.setTitle(fileName);
                                bookInfo.setPublisher("");
                                bookInfo.setContentName("");
                                FileUtil2.copyFile(targetFile, new File(filePath), true);

                                // The archive reader is built on the copy in the per-book
                                // directory, not on the download, so the temporary file can be
                                // deleted afterwards.
                                DrmZipArchive archive = new DrmZipArchive(bookInfo.getDrmType(), filePath, bookInfo.getDeviceId(), bookInfo.getDrmLicense(), bookInfo.getFileType());

                                // findEntryName returns "" when the entry is absent, so bOpf is
                                // true only when an entry named by Constants.innFileName exists.
                                Boolean bOpf = archive.findEntryName(Constants.innFileName).equals("") ? false : true;
                                AbookaZipLoader.LoadResult loadResult = null;
                                OpfParser.OpfPackage opfPack = new OpfParser.OpfPackage();
                                if (bOpf) {
                                    // With an OPF entry, the photo-book loader reads "package.opf"
                                    // and fills opfPack's metadata; without one, the images in the
                                    // zip are loaded directly.
                                    loadResult = AbookaZipLoader.loadPhotoBook(context, archive, downloadProgressHandler, stopDataUtil, "package.opf", opfPack);
                                    if (!opfPack.metadata.title.equals("")) {
                                        bookInfo.setTitle(opfPack.metadata.title);
                                    }
                                    if (!opfPack.metadata.publisher.equals("")) {
                                        bookInfo.setPublisher(opfPack.metadata.publisher);
                                    }
                                    if (!opfPack.metadata.creator.equals("")) {
                                        bookInfo.setContentName(opfPack.metadata.creator);
                                    }
                                } else {
                                    loadResult = AbookaZipLoader.loadZipImages(context, archive, downloadProgressHandler, stopDataUtil);
                                }

                                // The loader's content result is stored as the book's ebook data
                                // in the content row.
                                bookInfo.setEbookData(loadResult.content);

                                Bitmap srcBitmap = null;
                                Bitmap targetBitmap = null;
                                FileOutputStream fileOut = null;
                                try {
                                    // The archive's own thumbnail is scaled to 120x170 and written
                                    // as JPEG quality 70 to the same temporary path downloadCover
                                    // uses, so both routes leave the same kind of thumbnail.
                                    srcBitmap = loadResult.thumbnail;
                                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                        targetBitmap = BitmapUtil2.scaleBitmap(srcBitmap, 120, 170);
                                        File compressFile = new File(StoragePaths.getTmpFilePath(context, libraryIndex));
                                        compressFile.createNewFile();
                                        fileOut = new FileOutputStream(compressFile);
                                        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOut);
                                        fileOut.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (fileOut != null) {
                                        try {
                                            fileOut.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                } finally {
                                    // zip 썸네일 bitmap 해제필요
                                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                                        // The source thumbnail belongs to the load result and is
                                        // freed here once the scaled copy has been written.
                                        srcBitmap.recycle();
                                    }
                                    if (targetBitmap != null && targetBitmap.isRecycled()) {
                                        targetBitmap.recycle();
                                    }
                                }

                                // Order, EAN, period and sell-type fields are set to empty
                                // strings, so the registered row holds none of the values parsed
                                // from the URL.
                                bookInfo.setOrderSeq("");
                                bookInfo.setOrderDetailSeq("");
                                bookInfo.setOrderDate("");
                                bookInfo.setEanCode("");
                                bookInfo.setStartDate("");
                                bookInfo.setEndDate("");
                                bookInfo.setSellType("");
                                // Registration runs here on the receiver's call, with no cover
                                // download for archives.
                                registerBook(bookInfo, context);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message errMsg = new Message();
                                errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                errMsg.obj = "파일 등록에 실패하였습니다.";
                                resultHandler.sendMessage(errMsg);
                                exitActivity();
                            }
                        }
                    } else { // Download Failed
                        // Any final status other than successful, such as failed, ends with a
                        // retry message; the cursor is closed first because this path returns
                        // without reading more.
                        cursor.close();

                        Log.e("downReceiver", "currentID Down not Complete");
                        crashlytics.log("status currentID Down not Complete");
                        crashlytics.log("SettingID = " + AppSettings.getCurrentDownloadId(getApplicationContext()) + " downID = " + downID);

                        Message errMsg = new Message();
                        errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        errMsg.obj = "다운로드가 정상적으로 완료되지 않았습니다. 다시 시도해주세요.";
                        resultHandler.sendMessage(errMsg);
                        exitActivity();
                    }
                } else {
                    Log.e("downReceiver", "currentID not searching DB");
                    crashlytics.log("status currentID Down not Complete");
                    crashlytics.log("SettingID = " + AppSettings.getCurrentDownloadId(getApplicationContext()) + " downID = " + downID);

                    Message errMsg = new Message();
                    errMsg.what = ResultHandler.ACTION_ERROR_MSG;
                    errMsg.obj = "다운로드가 정상적으로 완료되지 않았습니다. 다시 시도해주세요.";
                    resultHandler.sendMessage(errMsg);
                    exitActivity();
                }
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing; the id is used only for the queries
                // below.
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                isDownloadComplete(context, referenceId);

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query downQuery = new DownloadManager.Query();
                downQuery.setFilterById(referenceId);
                Cursor cursor = downloadManager.query(downQuery);

                // This branch only logs status for diagnosis and never starts processing;
                // completion handling stays in the DOWNLOAD_COMPLETE branch.
                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            crashlytics.log("Noti click status_successfull");
                        }
                    }
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // cursor null
                    logFailure(bookInfo, "Noti click cursor null");
                }
            }else{
              // Any other action is reported with its name, and nothing else happens.
              logFailure(bookInfo, "Download Action not find : " + intent.getAction());
            }
        }
    };

    /**
     * Returns true only when a row exists for the id and its status is successful; a missing row
     * or any other status (pending, running, paused, failed) returns false. The cursor is closed
     * on every path.
     */
    private boolean isDownloadComplete(Context context, long downloadId_in) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query downQuery = new DownloadManager.Query();
        downQuery.setFilterById(downloadId_in);

        Cursor cursor = downloadManager.query(downQuery);

        int status;

        if (cursor != null && cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

            if (DownloadManager.STATUS_SUCCESSFUL == status) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Progress for unzip and zip loading. What 0 carries a map of byte counts; what 119 carries a
     * failure string that is only sent to the crash log.
     */
    private class DownloadProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: { // loading progress
                    HashMap map = (HashMap) msg.obj;
                    // The values are read through toString and Long.parseLong, so Integer, Long
                    // and numeric String values in the map all parse.
                    long totalFileSize = Long.parseLong(map.get("TOTAL_FILE_SIZE").toString());
                    long currentFileSize = Long.parseLong(map.get("CURRENT_FILE_SIZE").toString());
                    statusText.setText(getString(R.string.down_act_load_title2));
                    sizeText.setText("(" + currentFileSize + "/" + totalFileSize + ")");
                    // The bar's maximum and position are the raw counts, for example 3/10 shows
                    // "(3/10)" and fills 30%.
                    progressBar.setMax((int) totalFileSize);
                    progressBar.setProgress((int) currentFileSize);
                }
                break;
                case 119: // unzip failure
                    String failMsg = (String) msg.obj;
                    logFailure(bookInfo, "unzip Faile exception : " + failMsg);
                    break;
            }
        }
    }

    /**
     * Reports conversion progress as file counts; the map must contain TOTAL_FILE_COUNT and
     * CURRENT_FILE_COUNT.
     */
    private class FileCountHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            HashMap map = (HashMap) msg.obj;
            long totalFileCount = Long.parseLong(map.get("TOTAL_FILE_COUNT").toString());
            long currentFileCount = Long.parseLong(map.get("CURRENT_FILE_COUNT").toString());
            statusText.setText("파일을 확인 중입니다.");
            sizeText.setText("(" + currentFileCount + "/" + totalFileCount + ")");
            progressBar.setMax((int) totalFileCount);
            progressBar.setProgress((int) currentFileCount);
        }
    }

    /**
     * Turns the byte counts from startDownload's polling thread into a percentage shown on the
     * bar, which is rescaled to a maximum of 100.
     */
    private class PercentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                HashMap map = (HashMap) msg.obj;
                // The polling thread puts Integer values, so these unboxing casts work; any other
                // type or a missing key throws and is swallowed by the catch.
                int totalFileCount = (int) map.get("TOTAL_FILE_SIZE");
                int currentPG = (int) map.get("CURRENT_FILE_SIZE");
                // Multiplying by 100L does the product in long, so 30,000,000 bytes times 100 does
                // not overflow int; for example 1,250,000 of 5,000,000 gives 25. A total of 0
                // throws ArithmeticException, which the catch absorbs, so that poll updates
                // nothing.
                int percent = (int) ((currentPG * 100L) / totalFileCount);
                Log.e("progress", percent + "");
                progressBar.setProgress(percent);
                progressBar.setMax(100);
                sizeText.setText(percent + "%");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Unpacks an archive off the main thread. The first execute argument is the archive and the
     * second the destination directory; onPostExecute chooses between the error exit and the cover
     * step.
     */
    private class UnzipTask extends AsyncTask<File, Void, Boolean> {
        private Context context;
        private BookInfo bookInfo;

        private UnzipTask(Context context, BookInfo bookInfo) {
            this.context = context;
            this.bookInfo = bookInfo;
        }

        @Override
        protected Boolean doInBackground(File... params) {
            File epubFile = params[0];
            File destFolder = params[1];
            Boolean result = true;

            try {
                // A false return from the unzip stops before conversion and leads to the error
                // message in onPostExecute.
                if (!ZipUtil.unzipWithProgress(epubFile, destFolder, downloadProgressHandler, stopDataUtil)) {
                    return false;
                }

                // Only MOA books that the MEBL step marked as EPUB are converted after unzipping,
                // using a DrmFileSource over basePath with the book's device id and license.
                if (bookInfo.getDrmType().equalsIgnoreCase("MOA")) {
                    final DrmFileSource drmFileSource = new DrmFileSource(bookInfo.getDrmType(), basePath,
                            bookInfo.getDeviceId(), bookInfo.getDrmLicense(), bookInfo.getFileType());

                    if (bookInfo.getFileType().equalsIgnoreCase("EPUB")) {
                        if (!FileConverter.convert(DownloadingActivity.this.context, drmFileSource, fileCountHandler, stopDataUtil)) {
                            result = false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Logs against the activity's static bookInfo rather than the task's own field.
                logFailure(DownloadingActivity.bookInfo, "UnzipFaile : " + e.getMessage());
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                Message rMsg = new Message();
                rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                rMsg.obj = "압축해제에 실패하였습니다.";
                resultHandler.sendMessage(rMsg);
                Log.e("DownActivity", "압축해제 실패");
                exitActivity();
            } else {
                // Success continues to the cover download, which in turn calls registerBook.
                downloadCover(context, bookInfo);
            }
        }
    }

    /**
     * Handles three message kinds on the main looper: error display (13), file cleanup (11) and
     * duplicate orders (12).
     */
    private class ResultHandler extends Handler {
        public static final int ACTION_ERROR_MSG = 13;

        public static final int DELETE_FILE = 11;
        public static final int ORDER_SEQ_DUP = 12;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Resetting the stored download id to -1 makes the receiver ignore a late
                // completion for the failed download and makes onBackPressed skip removing it.
                case ACTION_ERROR_MSG: {
                    AppSettings.setCurrentDownloadId(getApplicationContext(), -1);
                    crashlytics.log("setDownloadID set -1 Action_Error");
                    String errMsg = (String) msg.obj;
                    crashlytics.log(errMsg);

                    // The error text goes to the optional log file, a long toast and a non-fatal
                    // crash report.
                    if (AppSettings.isWriteLogFile(context)) {
                        AppSettings.writeLog(context, "ACTION_ERROR_MSG : " + errMsg);
                    }
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();

                    crashlytics.recordException(new RuntimeException("ACTION_ERROR_MSG"));
                }
                break;
                // Deletes each listed path, continuing past individual failures, and then deletes
                // the whole download directory, which also clears files recorded elsewhere in it.
                case DELETE_FILE: {
                    ArrayList files = (ArrayList) msg.obj;
                    if (files.size() > 0) {
                        for (int i = 0; i < files.size(); i++) {
                            try {
                                FileUtil.deleteFile((String) files.get(i));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        FileUtil.deleteFile(StoragePaths.getDownloadDir(context));
                    } catch (Exception e) {
                        crashlytics.recordException(e);
                    }

                }
                break;
                // The order already exists locally. Launched from a plain activity, it returns
                // RESULT_FIRST_USER with the order_seq extra; inside a parent, it opens the stored
                // book through BookLauncher instead.
                case ORDER_SEQ_DUP: {
                    String duporderSeq = "";
                    try {
                        duporderSeq = (String) msg.obj;
                        ContentRecord item = ContentQuery.findContentByOrderSeq((SqliteManager.getInstance(context)), duporderSeq);

                        //Activity에서 불렀을때
                        if (getParent() == null) {
                            Intent intent = new Intent();
                            intent.putExtra("order_seq", duporderSeq);
                            setResult(RESULT_FIRST_USER, intent);
                            finish();
                        } else {
                            BookLauncher.openBookAfterCheck(getParent(), item);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }


    /**
     * Cleans up the temporary artefacts in files, then either returns RESULT_OK at once when
     * auto-open is on, or asks with a dialog that cannot be dismissed by back or outside touch.
     */
    private void showCompletion() {
        Log.e("Download", "Complete");
        Message rMsg = new Message();
        rMsg.what = ResultHandler.DELETE_FILE;
        rMsg.obj = files;
        resultHandler.sendMessage(rMsg);

        if (AppSettings.isAutoOpenUse(context)) {
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (!isFinishing()) {
            AlertDialog dlg = new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.down_act_msg3)).setCancelable(false).
                    setPositiveButton(getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent();
                            DownloadingActivity.this.setResult(RESULT_OK, intent);
                            DownloadingActivity.this.finish();
                        }
                    }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadingActivity.this.setResult(RESULT_CANCELED);
                            DownloadingActivity.this.finish();
                        }
                    }).show();
        }
    }

    /**
     * Gets the rights to download and starts it. KM registers the device with the DRM server and
     * builds urlParam from the parsed parameters; any other type requests a MEBL and runs the MOA
     * license steps. Each failure queues an error and exits, and success ends in startDownload.
     */
    private void requestDrmLicense(final BookInfo bookInfo, final HashMap params) {
        if (bookInfo.getDrmType().equalsIgnoreCase("KM")) {
            apiService.registerKpcDevice("2",
                    (String) params.get("SPLID"),  //sp 별 유저 ID
                    "I", "N", "A",
                    DeviceIdProvider.getDeviceId(context),
                    bookInfo.getMemberSeq())
                    .enqueue(new Callback<KpcDeviceRegForm>() {

                        @Override
                        public void onResponse(Call<KpcDeviceRegForm> call, Response<KpcDeviceRegForm> response) {
                            // Only error code "0" in a non-null body counts as success; everything
                            // else goes to the first error message below.
                            if (response.body() != null && response.body().getError_code().equals("0")) {
                                // Dashes, colons and spaces are removed, so a value shaped like
                                // yyyy-MM-dd HH:mm:ss becomes yyyyMMddHHmmss; a null end date
                                // becomes "".
                                String endDate = bookInfo.getEndDate() != null ? bookInfo.getEndDate().replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "") : "";

                                urlParam = new IprUrlParam();
                                urlParam.SPID = (String) params.get("SPID");
                                urlParam.SPCID = (String) params.get("SPCID");
                                urlParam.SPLID = (String) params.get("SPLID");
                                urlParam.PLuserID = (String) params.get("PLuserID");
                                urlParam.Content_path = bookInfo.getContentPath();
                                urlParam.drm = bookInfo.getDrmType();
                                urlParam.SPPID = (String) params.get("SPPID");
                                urlParam.KPCCID = (String) params.get("KPCCID");
                                urlParam.LIBID = (String) params.get("LIBID");
                                urlParam.end_date = endDate;

                                // The response can arrive after the user has left, and then no
                                // download is started.
                                if (((Activity) context).isFinishing()) {
                                    return;
                                }

                                String downDir = StoragePaths.getMaContentDir(context);
                                File downFolder = new File(downDir);

                                // File.delete removes a directory only when it is empty, so
                                // existing files can survive; mkdirs then makes sure the directory
                                // exists.
                                if (downFolder.exists()) {
                                    downFolder.delete();
                                }

                                downFolder.mkdirs();

                                // The content path must contain a dot, because lastIndexOf returns
                                // -1 and substring(-1) would throw. The extension keeps its dot,
                                // for example ".epub".
                                int typeIdx = bookInfo.getContentPath().lastIndexOf(".");
                                String fileExt = bookInfo.getContentPath().substring(typeIdx);
                                String fileName;

                                // ".ipdf" content is saved as "<index>.pdf", so the receiver's
                                // IPDF/PDF branch sees "pdf"; other types keep their extension,
                                // for example index 7 with ".epub" gives "7.epub".
                                if (fileExt.equalsIgnoreCase(".ipdf")) {
                                    fileName = libraryIndex + ".pdf";
                                } else {
                                    fileName = libraryIndex + fileExt;
                                }

                                File targetFile = new File(downDir + File.separator + fileName);
                                // Deleting any leftover file at the target path keeps
                                // DownloadManager from writing beside an old copy.
                                if (targetFile.exists()) {
                                    targetFile.delete();
                                }

                                localPath = targetFile.getPath();

                                // The planned path is serialized into the license now; the
                                // receiver overwrites it with the path DownloadManager reports.
                                urlParam.markany_local_path = localPath;
                                bookInfo.setDrmLicense(SerializableUtil.serialize(urlParam));
                                startDownload(Uri.parse(urlParam.Content_path), Uri.fromFile(targetFile), bookInfo.getTitle());

                            } else {
                                Message rMsg = new Message();
                                rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                rMsg.obj = "DRM사 디바이스 등록에 실패하였습니다.(1)";
                                resultHandler.sendMessage(rMsg);
                                // Both the null-body and error-code cases exit; only the logged
                                // details differ.
                                if (response.body() != null) {
                                    Log.e(TAG, "Kpc DeviceReg Fail" + response.body().getError_code() + " : " + response.body().getError_msg());
                                    exitActivity();
                                    logFailure(bookInfo, "Kpc DeviceReg onFailure " + response.body().getError_code() + " : " + response.body().getError_msg());
                                } else {
                                    Log.e(TAG, "Kpc DeviceReg Fail response body null");
                                    exitActivity();
                                    logFailure(bookInfo, "Kpc DeviceReg onFailure response body null");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<KpcDeviceRegForm> call, Throwable t) {
                            logFailure(bookInfo, "Kpc DeviceReg onFailure " + t.getMessage());
                            Message rMsg = new Message();
                            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                            rMsg.obj = "DRM사 디바이스 등록에 실패하였습니다.(2)";
                            resultHandler.sendMessage(rMsg);
                            Log.e(TAG, "Kpc DeviceReg Fail");

                            exitActivity();
                        }
                    });
        } else { // MOADRM
            // In on-premise mode the MEBL request uses the book's content path in place of the
            // decoded query string.
            if (Boolean.parseBoolean(getString(R.string.using_on_premise))) {
                paramUrl = bookInfo.getContentPath();
            }

            apiService.requestMebl(paramUrl).enqueue(new Callback<MoaDrmMeblForm>() {
                @Override
                public void onResponse(Call<MoaDrmMeblForm> call, Response<MoaDrmMeblForm> response) {
                    String mebl;

                    if (response.body() == null) {
                        Toast.makeText(context, "response!!!!", Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "response body NULL");
                        Log.e(TAG, "URL" + response.toString());
                        Log.e(TAG, "URL" + call.request().url().toString());

                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = "DRM인증에 실패하였습니다(1)";
                        resultHandler.sendMessage(rMsg);
                        logFailure(bookInfo, "moadrm response body null");
                        exitActivity();
                        return;
                    }

                    // A MEBL is used only when the error code is "0" and the value is non-null; it
                    // is trimmed before being passed to the DRM library.
                    if (response.body().getErrorCode() != null && response.body().getErrorCode().equals("0") && response.body().getMebl() != null) {
                        mebl = response.body().getMebl().trim();
                    } else {
                        // The details add up, so error code "5" together with a null MEBL gives
                        // "errorCOde notequals 5mebl null".
                        String errorMsg = "";
                        if (response.body().getErrorCode() == null) {
                            errorMsg += "errorCode null";
                        } else if (!response.body().getErrorCode().equals("0")) {
                            errorMsg += "errorCOde notequals " + response.body().getErrorCode();
                        }
                        if (response.body().getMebl() == null) {
                            errorMsg += "mebl null";
                        }

                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = "DRM인증에 실패하였습니다(2)" + errorMsg;
                        resultHandler.sendMessage(rMsg);
                        logFailure(bookInfo, "moadrm response body null 2");
                        exitActivity();
                        return;
                    }

                    // The per-book directory is deleted and recreated, so the later unzip of the
                    // MOA download starts empty.
                    if (contentDir.exists()) {
                        try {
                            FileUtil.deleteFile(basePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    contentDir.mkdirs();

                    String udid = DeviceIdProvider.getDeviceId(context);
                    // An empty device id stops the flow, because the license issued below is bound
                    // to this id.
                    if (udid.equals("")) {
                        Log.e(TAG, "UDID NULL");
                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = "디바이스 구별자가 확인되지 않습니다";
                        resultHandler.sendMessage(rMsg);
                        exitActivity();
                        return;
                    }

                    bookInfo.setDeviceId(udid);

                    // license update
                    long ret = MoaDrmWrapper.moadrmProcess(mebl);
                    if (ret != 0) {
                        String errMsg = DrmErrorMessages.getErrorMessage(ret, "MEBL의 인증서에 오류가 있습니다.(1)");
                        Log.e(TAG, "DRM error " + errMsg);
                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = errMsg;
                        resultHandler.sendMessage(rMsg);
                        logFailure(bookInfo, "MEBL인증서 오류" + errMsg);
                        exitActivity();
                        return;
                    }

                    // The processed MEBL supplies UUID, F_TYPE and DOWN_URL, which name the
                    // temporary file and the download source below.
                    MoaDrmWrapper.getMoadrmProcessResultRtn rtn = new MoaDrmWrapper.getMoadrmProcessResultRtn();
                    ret = MoaDrmWrapper.getMoadrmProcessResult(rtn);
                    if (ret != 0) {
                        String errMsg = DrmErrorMessages.getErrorMessage(ret, "MEBL의 인증서에 오류가 있습니다.(2)");
                        Log.e(TAG, "DRM error " + errMsg);
                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = errMsg;
                        resultHandler.sendMessage(rMsg);
                        logFailure(bookInfo, "MEBL인증서 오류1" + errMsg);
                        exitActivity();
                        return;
                    }

                    // The temporary file is named "<UUID>.<F_TYPE>", so F_TYPE decides which
                    // extension branch the receiver takes; for example "pdf" leads to the IPDF/PDF
                    // branch.
                    String tempFileName = rtn.UUID + "." + rtn.F_TYPE;
                    if (bookInfo.getDrmType().equalsIgnoreCase("MOA")) {
                        MoaDrmJni.moadrmLicenseRtn licenseRtn = new MoaDrmJni.moadrmLicenseRtn();
                        // The per-device license is issued for udid, and its byte array is stored
                        // as a string (platform default charset) in the book's DRM license.
                        long ret2 = MoaDrmWrapper.moadrmLicense(udid, licenseRtn);
                        if (ret2 != 0) {//라이센스 발급받지 못한 경우
                            Log.e(TAG, "Moadrm 2st License faile");
                            Log.e(TAG, DrmErrorMessages.getErrorMessage(ret2, ""));
                            String errMsg = DrmErrorMessages.getErrorMessage(ret2, "2차 인증에 실패하였습니다");
                            Message rMsg = new Message();
                            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                            rMsg.obj = errMsg;
                            resultHandler.sendMessage(rMsg);
                            logFailure(bookInfo, "2차 인증 실패" + errMsg);
                            exitActivity();
                            return;
                        }

                        bookInfo.setDrmLicense(new String(licenseRtn.arrLicense).toString());
                    }

                    // The download goes to the app download directory, and the path is added to
                    // files because only the unzipped contents are kept.
                    File localFile = new File(StoragePaths.getDownloadDir(context) + File.separator + tempFileName);
                    localPath = localFile.getPath();

                    // 임시저장할 데이터 주입하기
                    bookInfo.setUuid(rtn.UUID);
                    bookInfo.setFileType(rtn.F_TYPE);
                    bookInfo.setOrderUrl(contentUrl);
                    bookInfo.setStoreName("");
                    bookInfo.setStoreUrl("");
                    bookInfo.setEbookData("");
                    bookInfo.setContentPath(rtn.DOWN_URL);

                    files.add(localFile.getPath());
                    startDownload(Uri.parse(rtn.DOWN_URL), Uri.fromFile(localFile), bookInfo.getTitle());
                }

                @Override
                public void onFailure(Call<MoaDrmMeblForm> call, Throwable t) {
                    Log.e(TAG, "MEBL onFailure");

                    Message rMsg = new Message();
                    rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                    rMsg.obj = "DRM인증에 실패하였습니다(3)";
                    resultHandler.sendMessage(rMsg);
                    logFailure(bookInfo, "MEBL onFailure " + t.getMessage());
                    exitActivity();
                }
            });
        }
    }

    /**
     * Queues deletion of PendingFiles (the per-book directory), returns RESULT_CANCELED and
     * finishes; callers usually queue an ACTION_ERROR_MSG first, and it is still handled after
     * finish.
     */
    private void exitActivity() {
        Log.e("DownActivity", "EXIT Call________________________________________");
        Message rMsg = new Message();
        rMsg.what = ResultHandler.DELETE_FILE;
        rMsg.obj = PendingFiles;
        resultHandler.sendMessage(rMsg);

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Destination for unzipped content. onCreate points it at the per-book directory, the KM EPUB
     * branch reassigns it to the KM temporary directory, and the MEBL callback recreates it.
     */
    private File contentDir;

    /**
     * Maps the parsed query keys (book_nm, pub_nm, drm, content_path, lib_seq and others) onto a
     * new BookInfo; missing keys give null fields, except the trimmed dates, which are set only
     * when present.
     */
    private BookInfo buildBookInfo(HashMap params) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.setTitle((String) params.get("book_nm"));
        bookInfo.setPublisher((String) params.get("pub_nm"));
        bookInfo.setContentName((String) params.get("cont_nm"));
        bookInfo.setCoverUrl((String) params.get("cover_url"));
        bookInfo.setOrderSeq((String) params.get("order_seq"));
        bookInfo.setOrderDate((String) params.get("order_dt"));

        if (params.get("st_dt") != null) {
            bookInfo.setStartDate(((String) params.get("st_dt")).trim());
        }
        if (params.get("en_dt") != null) {
            bookInfo.setEndDate(((String) params.get("en_dt")).trim());
        }
        bookInfo.setSellType((String) params.get("sell_type"));
        bookInfo.setMemberSeq((String) params.get("mem_seq"));
        bookInfo.setLibrarySeq((String) params.get("lib_seq"));

        // The raw DRM value is stored first, and then a null, "MOADRM" or "I_OPMSMOA" value
        // (case-insensitive) becomes "MOA"; others such as "KM" or "NONE" stay as given.
        bookInfo.setDrmType((String) params.get("drm"));

        try {
            if (params.get("drm") == null) {
                bookInfo.setDrmType("MOA");
            } else if (((String) params.get("drm")).equalsIgnoreCase("MOADRM") || ((String) params.get("drm")).equalsIgnoreCase("I_OPMSMOA")) {
                bookInfo.setDrmType("MOA");
            }
            bookInfo.setFileType((String) params.get("file_type"));
            bookInfo.setContentPath((String) params.get("content_path"));
            // A non-empty content path is URL-decoded as UTF-8, for example "%2F" becomes "/"; if
            // decoding throws, the undecoded value set just before remains.
            if (params.get("content_path") != null && !((String) params.get("content_path")).equals("")) {
                bookInfo.setContentPath(URLDecoder.decode((String) params.get("content_path"), "UTF-8"));
            }

        } catch (Exception e) {
            crashlytics.recordException(e);
            e.printStackTrace();
        }

        bookInfo.setLanguage((String) params.get("language"));
        bookInfo.setEanCode((String) params.get("eancode"));
        bookInfo.setOrderDetailSeq((String) params.get("order_detail_seq"));


        // lib_seq must be present, since getLibrarySeq is called on it. The listed aliases are
        // replaced with library sequences from string resources, and any other value passes
        // through.
        if (bookInfo.getLibrarySeq().equalsIgnoreCase("dasan_NPS")) {
            bookInfo.setLibrarySeq(getString(R.string.nps_lib_seq));
        } else if (bookInfo.getLibrarySeq().equalsIgnoreCase("dasan_kiain")) {
            bookInfo.setLibrarySeq(getString(R.string.kiain_lib_seq));
        } else if (bookInfo.getLibrarySeq().equalsIgnoreCase("dasan_HYAUTO")) {
            bookInfo.setLibrarySeq(getString(R.string.hyauto_lib_seq));
        }

        return bookInfo;
    }

    /**
     * Only completion broadcasts are registered, so the notification-click branch of the receiver
     * is not fed by this filter.
     */
    private IntentFilter createDownloadFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        return intentFilter;
    }

    /**
     * Fetches the cover image, stores it and a 120x170 JPEG thumbnail under the book's index, and
     * then registers. A missing or unusable cover URL and a failed request skip straight to
     * registerBook, while errors writing the files exit without registering.
     */
    private void downloadCover(Context context, BookInfo bookInfo) {
        try {
            // An empty cover URL is not an error: the title is logged and the book is registered
            // without a cover.
            if (bookInfo.getCoverUrl().isEmpty()) {
                crashlytics.log("coverUrl Empty");
                crashlytics.log("title : " + bookInfo.getTitle());
                registerBook(bookInfo, context);
                return;
            }
            // A URL not starting with "http", such as a relative path like "covers/1.jpg", is
            // reported and the book is registered without a cover.
            if (!bookInfo.getCoverUrl().startsWith("http") && !bookInfo.getCoverUrl().startsWith("https")) {
                logFailure(bookInfo, "coverUrl Broken");
                registerBook(bookInfo, context);
                return;
            }

            final String coverPath = StoragePaths.getAkaPath(context, libraryIndex);
            apiService.downloadFile(bookInfo.getCoverUrl()).enqueue(new Callback<ResponseBody>() {

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    File file = new File(coverPath);
                    InputStream is = null;
                    OutputStream os = null;
                    // A response without a body registers the book without a cover instead of
                    // exiting.
                    if (response.body() == null) {
                        registerBook(bookInfo, context);
                        return;
                    }
                    try {
                        // The body is streamed in 2048-byte chunks until read returns -1, so the
                        // whole image never has to sit in memory.
                        byte[] fileReader = new byte[2048];
                        is = response.body().byteStream();
                        os = new FileOutputStream(file);

                        while (true) {
                            int read = is.read(fileReader);

                            if (read == -1) {
                                break;
                            }

                            os.write(fileReader, 0, read);
                        }
                        os.flush();
                        is.close();
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed write closes the stream, file and response and exits without
                        // registering.
                        CloseUtil.close(is, os, response.body());
                        exitActivity();
                        return;
                    }

                    Bitmap srcBitmap = null;
                    Bitmap targetBitmap = null;
                    FileOutputStream fileOut = null;
                    try {
                        // The thumbnail is decoded from the cover file just saved, then scaled and
                        // written as JPEG quality 70 to the temporary thumbnail path; any
                        // exception in these steps exits without registering.
                        srcBitmap = BitmapFactory.decodeFile(StoragePaths.getAkaPath(context, libraryIndex));
                        targetBitmap = BitmapUtil2.scaleBitmap(srcBitmap, 120, 170);
                        File compressFile = new File(StoragePaths.getTmpFilePath(context, libraryIndex));
                        compressFile.createNewFile();
                        fileOut = new FileOutputStream(compressFile);
                        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOut);
                        fileOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (fileOut != null) {
                            try {
                                fileOut.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        exitActivity();
                        return;
                    } finally {
                        // The full-size cover bitmap is freed once the scaled thumbnail is on
                        // disk.
                        if (srcBitmap != null) {
                            if (!srcBitmap.isRecycled()) {
                                srcBitmap.recycle();
                            }
                        }

                        if (targetBitmap != null) {
                            if (targetBitmap.isRecycled()) {
                                targetBitmap.recycle();
                            }
                        }
                    }

                    registerBook(bookInfo, context);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e("failure", t.getMessage());
                    registerBook(bookInfo, context);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            logFailure(bookInfo, e.getMessage());
        }
    }

    /**
     * Inserts the content row and picks the completion or exit path from the returned sequence. KM
     * and MOA use the full insert with store and license fields; "NONE" uses the partial insert
     * without them.
     */
    private void registerBook(BookInfo bookInfo, Context context) {
        long headerSeq = -1;

        if (bookInfo.getDrmType().equalsIgnoreCase("KM") || bookInfo.getDrmType().equalsIgnoreCase("MOA")) {
            try {
                headerSeq = ContentMasterDao.insertContent((SqliteManager.getInstance(context)), libraryIndex,
                        bookInfo.getUuid(), bookInfo.getFileType(), bookInfo.getOriFilePath(), bookInfo.getDrmType(),
                        bookInfo.getTitle(), bookInfo.getPublisher(), bookInfo.getWriter(), bookInfo.getStoreName(),
                        bookInfo.getStoreUrl(), bookInfo.getDrmLicense(), bookInfo.getEbookData(),
                        bookInfo.getLibrarySeq(), bookInfo.getOrderSeq(), bookInfo.getOrderDetailSeq(), bookInfo.getOrderDate(),
                        bookInfo.getEanCode(), bookInfo.getStartDate(), bookInfo.getEndDate(), bookInfo.getSellType(),
                        bookInfo.getLibraryTitle(), bookInfo.getEtcInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (bookInfo.getDrmType().equalsIgnoreCase("NONE")) {
            try {
                headerSeq = ContentMasterDao.insertContentPartial((SqliteManager.getInstance(context)), libraryIndex,
                        bookInfo.getUuid(), bookInfo.getFileType(), bookInfo.getOriFilePath(), bookInfo.getDrmType(),
                        bookInfo.getTitle(), bookInfo.getPublisher(), bookInfo.getWriter(), bookInfo.getEbookData(),
                        bookInfo.getLibrarySeq(), bookInfo.getOrderSeq(), bookInfo.getOrderDetailSeq(), bookInfo.getOrderDate(),
                        bookInfo.getEanCode(), bookInfo.getStartDate(), bookInfo.getEndDate(), bookInfo.getSellType(),
                        bookInfo.getLibraryTitle(), bookInfo.getEtcInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // headerSeq stays -1 for any other DRM type or if an insert throws, and a negative result
        // from the insert is treated the same way: exit instead of completion.
        if (headerSeq < 0) {
            exitActivity();
            return;
        }
        showCompletion();
    }

    /**
     * Attaches the book's fields to the crash report as custom keys and records a non-fatal
     * exception carrying msg, so each call produces one report; a null bookInfo records only
     * "param" = "NULL".
     */
    private void logFailure(BookInfo bookInfo, String msg) {
        if (bookInfo != null) {
            crashlytics.setCustomKey("deviceID", bookInfo.getDeviceId());
            crashlytics.setCustomKey("cm_uuid", bookInfo.getUuid());
            crashlytics.setCustomKey("cm_type", bookInfo.getFileType());
            crashlytics.setCustomKey("cm_oriFileFullpath", bookInfo.getOriFilePath());
            crashlytics.setCustomKey("cm_drmType", bookInfo.getDrmType());
            crashlytics.setCustomKey("cm_storeName", bookInfo.getStoreName());
            crashlytics.setCustomKey("cm_storeUrl", bookInfo.getStoreUrl());
            // the license itself is not sent to the crash report
            crashlytics.setCustomKey("cm_drmLicense", bookInfo.getDrmLicense() == null ? "null" : "***");
            crashlytics.setCustomKey("cm_ebookData", bookInfo.getEbookData());
            crashlytics.setCustomKey("cm_title", bookInfo.getTitle());
            crashlytics.setCustomKey("cm_publisher", bookInfo.getPublisher());
            crashlytics.setCustomKey("cm_writer", bookInfo.getWriter());
            crashlytics.setCustomKey("cm_cover_url", bookInfo.getCoverUrl());
            crashlytics.setCustomKey("cm_order_seq", bookInfo.getOrderSeq());
            crashlytics.setCustomKey("cm_order_dt", bookInfo.getOrderDate());
            crashlytics.setCustomKey("cm_st_dt", bookInfo.getStartDate());
            crashlytics.setCustomKey("cm_en_dt", bookInfo.getEndDate());
            crashlytics.setCustomKey("cm_sell_type", bookInfo.getSellType());
            crashlytics.setCustomKey("cm_mem_seq", bookInfo.getMemberSeq());
            crashlytics.setCustomKey("cm_lib_seq", bookInfo.getLibrarySeq());
            crashlytics.setCustomKey("cm_library_title", bookInfo.getLibraryTitle());
            crashlytics.setCustomKey("cm_ean_code", bookInfo.getEanCode());
            crashlytics.setCustomKey("cm_order_detail_seq", bookInfo.getOrderDetailSeq());


            // The timestamp pattern includes the AM/PM marker together with 24-hour hours.
            SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd a HH:mm:ss");
            crashlytics.setCustomKey("sys_date", fm.format(new Date()));
        } else {
            crashlytics.setCustomKey("param", "NULL");
        }

        crashlytics.recordException(new RuntimeException(msg));
    }

    /**
     * Tags the crash-report user as "lib_seq : X mem_seq : Y"; a missing key appears as "null"
     * because of string concatenation, and any exception is swallowed.
     */
    private void logLibraryInfo(HashMap params) {
        try {
            crashlytics.setUserId("lib_seq : " + (String) params.get("lib_seq") + " mem_seq : " + (String) params.get("mem_seq"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enqueues the download, saves its id to AppSettings for the receiver and the polling thread,
     * and starts the polling thread. Any exception while building or enqueuing reports "download
     * failed" and exits.
     */
    private void startDownload(Uri srcUri, Uri destUri, String message) {
        try {
            File destFile = new File(destUri.getPath());
            DownloadManager.Request req = null;
            req = new DownloadManager.Request(srcUri)
                    .setTitle(message)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setAllowedOverMetered(AppSettings.isNetUse(context))
                    .setVisibleInDownloadsUi(true)
                    .setDescription(message);

            // Before Android Q the exact destination URI is used. From Q on, the file goes to the
            // app's external files directory, under a folder named like destUri's parent, for
            // example parent "P" and file "F" give <external files>/P/F, which is why the receiver
            // reads the real path from the download row.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                req.setDestinationUri(destUri);
            } else {
                req.setDestinationInExternalFilesDir(context, destFile.getParentFile().getName(), destFile.getName());
            }

            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

            crashlytics.log("DownloadStart");
            crashlytics.log("downURI : " + srcUri.toString());

            // The id is saved outside the activity; the receiver compares broadcasts against it,
            // and ResultHandler and onBackPressed later reset it to -1 or 0.
            long downID = downloadManager.enqueue(req);
            AppSettings.setCurrentDownloadId(getApplicationContext(), downID);
            crashlytics.log("start DownloadID : " + downID + " saveID : " + AppSettings.getCurrentDownloadId(getApplicationContext()));
            Log.e("start Download ID : ", downID + " saveID : " + AppSettings.getCurrentDownloadId(getApplicationContext()));
            statusText.setText(R.string.down_act_load_title1);

            if (AppSettings.isWriteLogFile(context)) {
                AppSettings.writeLog(context, "DownloadStart");
                AppSettings.writeLog(context, "downURI : " + srcUri.toString());
            }

            // Polls the download row by the stored id and posts each sample to PercentHandler. It
            // stops when the row is gone (for example after onBackPressed removes the download) or
            // after posting one last sample once status is successful or failed.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isProgress = true;
                    int batsPos = 0;
                    int totalFileSize = 0;

                    while (isProgress) {
                        DownloadManager.Query aq = new DownloadManager.Query();
                        aq.setFilterById(AppSettings.getCurrentDownloadId(getApplicationContext()));
                        Cursor cursor = downloadManager.query(aq);

                        // A missing row ends the loop at once, without posting a final sample.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            break;
                        }

                        batsPos = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // DownloadManager reports -1 as the total until the size is known, and
                        // that value is passed on to PercentHandler unchanged.
                        totalFileSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                                || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                            Log.e("DownThread", "STATUS Code : " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                            isProgress = false;
                        }

                        cursor.close();

                        HashMap map = new HashMap();
                        map.put("TOTAL_FILE_SIZE", totalFileSize);
                        map.put("CURRENT_FILE_SIZE", batsPos);
                        Message downMsg = new Message();
                        downMsg.what = 0;
                        downMsg.obj = map;
                        percentHandler.sendMessage(downMsg);
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            Message rMsg = new Message();
            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
            rMsg.obj = "다운로드에 실패하였습니다.";
            resultHandler.sendMessage(rMsg);
            logFailure(bookInfo, "Down : " + e.getMessage());
            exitActivity();
        }
    }

    /**
     * super.onBackPressed finishes the activity. The stop flag is then raised so running unzip,
     * convert or loader work can stop, and the per-book directory is queued for deletion.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (stopDataUtil != null) {
            stopDataUtil.requestStop();
        }
        Message rmg = new Message();
        rmg.what = ResultHandler.DELETE_FILE;
        rmg.obj = PendingFiles;
        resultHandler.sendMessage(rmg);

        // -1 is what an error leaves as the stored id, so nothing is removed after an error; a
        // live download is removed from DownloadManager and the stored id set to 0, which no later
        // completion broadcast will match.
        if(AppSettings.getCurrentDownloadId(getApplicationContext()) != -1){
            ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).remove(AppSettings.getCurrentDownloadId(getApplicationContext()));
            AppSettings.setCurrentDownloadId(getApplicationContext(), 0);
            crashlytics.log("setDownloadID set 0 DownloadCancel");
            Toast.makeText(context, "다운로드가 취소되었습니다.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets up the dimmed, untitled window and reads contentUrl. It blocks mobile-data use when the
     * setting forbids it, allocates libraryIndex and the per-book paths, and parses the URL, then
     * either starts the license step at once or first checks the library version list. Any
     * exception during setup reports "download failed" and exits.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // Replaces all window flags with dim-behind only, at 0.8, so whatever is behind the
        // activity shows darkened.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;
        getWindow().setAttributes(lpWindow);
        setContentView(R.layout.activity_downloading);

        setFinishOnTouchOutside(false);

        // 전달받은 데이터
        contentUrl = getIntent().getStringExtra("contentUrl");

        // 현재 컨텍스트 설정
        context = this;

        progressBar = (ProgressBar) findViewById(R.id.down_progress);
        statusText = (TextView) findViewById(R.id.down_status_view);
        sizeText = (TextView) findViewById(R.id.down_size_view);

        // A new instance must clear a stop request left from an earlier cancel, because the flag
        // object is checked by the unzip and convert code.
        stopDataUtil.resetStop();

        // connection types 2 and 3 are mobile data connections
        if((NetworkStatusUtil.getNetworkConnectType(this) == 2) || (NetworkStatusUtil.getNetworkConnectType(this) == 3)){
            // With mobile data not allowed in settings, a notice is shown and onCreate returns
            // before any key, path or request is created.
            if(!AppSettings.isNetUse(context)){
                new AlertDialog.Builder(context)
                        .setTitle("안내")
                        .setMessage("WIFI 접속중이 아니나 3G, LTE데이터 사용이 제한되어있습니다. \n설정메뉴에서 변경후 다시 시도해주세요.")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                return;
            }
        }

        try {
            // Each download takes a new global key, so the directories and file names of separate
            // downloads do not collide.
            libraryIndex = UniqueKeyMaster.incrementGlobalKey((SqliteManager.getInstance(DownloadingActivity.this)));
            basePath = StoragePaths.getBookDir(context, libraryIndex);
            contentDir = new File(basePath);

            PendingFiles.add(basePath);
            File compressFile = new File(StoragePaths.getTmpFilePath(context, libraryIndex));

             PendingFiles.add(basePath);

            // 1. 변수 초기화
            bookInfo = new BookInfo();

            // Lower-cased only for the scheme test; contentUrl must be non-null, or the outer
            // catch reports a download failure.
            String lowerUrl = contentUrl.toLowerCase();
            params = new HashMap();

            // 2. url 확인
            if (!lowerUrl.startsWith(getString(R.string.common_eb_scheme))) {
                // A URL without the app scheme is taken as the content location and goes straight
                // to the license step with the empty BookInfo and parameter map, skipping parsing
                // and the library checks.
                localPath = contentUrl;
                // 다음과정 진행(라이선스 발급 및 다운로드)
                requestDrmLicense(bookInfo, params);
            } else {
                // The scheme prefix and a leading "?" are removed before ByteCodec decodes the
                // rest, and then the device id is appended as a uuid parameter.
                paramUrl = contentUrl.substring(getString(R.string.common_eb_scheme).length());

                // 스트링에 query 문자가 붙어 왔을 경우 처리하기
                if (paramUrl.startsWith("?")) {
                    paramUrl = paramUrl.substring(1);
                }
                paramUrl = new String(ByteCodec.decode(paramUrl)).trim();
                paramUrl = paramUrl + "&uuid=" + DeviceIdProvider.getDeviceId(context);

                // 2/1. url -> parsing 값 얻어오기
                try {
                    String[] urlParams;

                    // On-premise URLs are plain key=value lists; otherwise only the part after the
                    // first "?" is parsed, and a string without "?" throws into the catch below,
                    // leaving params empty.
                    if (Boolean.parseBoolean(getString(R.string.using_on_premise))) {
                        urlParams = paramUrl.split("&");
                    } else {
                        // 쿼리에 ?가 붙어왔을 경우 안붙여왔을 경우를 나눠서 파싱을 시도함
                        urlParams = paramUrl.split("\\?")[1].split("&");
                    }

                    for (int i = 0; i < urlParams.length; i++) {
                        String key = urlParams[i].split("=")[0];

                        // Only a pair with exactly one "=" keeps a URL-decoded value;
                        // "a=1&b&c=x=y" gives a="1", b="" and c="".
                        if (urlParams[i].split("=").length == 2) {
                            String value = URLDecoder.decode(urlParams[i].split("=")[1], "UTF-8");
                            params.put(key, value);
                        } else {
                            params.put(key, "");
                        }
                    }
                } catch (Exception e) {
                    crashlytics.recordException(e);
                    e.printStackTrace();
                }

                logLibraryInfo(params);
                bookInfo = buildBookInfo(params);

                // Access mode and platform come from string resources and choose one of four
                // version requests; any other combination leaves versionCall null, so enqueue
                // throws and the outer catch reports a download failure.
                String accessMode = getString(R.string.common_access_method);
                String platform = getString(R.string.common_platform);

                retrofit = new Retrofit.Builder().baseUrl("http://ebook-api.example/").addConverterFactory(ConverterFactory.create()).build();
                apiService = retrofit.create(ApiService.class);
                LibraryDatabase db = SqliteManager.getInstance(context);
                Call<LibraryVersionForm> versionCall = null;

                //접점별 분기 처리
                if (accessMode.equalsIgnoreCase("single")) {
                    if (platform.equalsIgnoreCase("b2b")) {
                        String userId = getString(R.string.common_b2b_id);
                        versionCall = apiService.getSingleLibraryVersionB2b(userId, "Y");
                    } else if (platform.equalsIgnoreCase("b2c")) {
                        String userId = AppSettings.getUserId(context);
                        versionCall = apiService.getSingleLibraryVersionB2c(userId,  "Y");
                    }
                } else if (accessMode.equalsIgnoreCase("select")) {
                    if (platform.equalsIgnoreCase("b2b")) {
                        String companyId = getString(R.string.select_company_id);
                        versionCall = apiService.getSelectLibraryVersionB2b(companyId, "Y");
                    } else if (platform.equalsIgnoreCase("b2c")) {
                        versionCall = apiService.getSelectLibraryVersionB2c();
                    }
                }

                versionCall.enqueue(new Callback<LibraryVersionForm>() {
                    @Override
                    public void onResponse(Call<LibraryVersionForm> call, Response<LibraryVersionForm> response) {
                        if (response.body() != null) {
                            String version = response.body().getVersion();
                            String url = response.body().getUrl();

                            // The library list is fetched and stored only when the server version
                            // differs from the saved one; otherwise the flow goes straight to the
                            // duplicate check and the license step.
                            if (!AppSettings.getLibraryXmlVersion(context).equalsIgnoreCase(version)) {
                                apiService.getLibraryXmlList(url).enqueue(new Callback<LibraryXmlListForm>() {
                                    @Override
                                    public void onResponse(Call<LibraryXmlListForm> call, Response<LibraryXmlListForm> response) {
                                        if (response.body() != null) {
                                            List<Info> infoList = response.body().getInfoList();
                                            try {
                                                for (int i = 0; i < infoList.size(); i++) {
                                                    Info info = infoList.get(i);
                                                    // A missing etc_info defaults to "XML" before the
                                                    // library row is inserted or updated.
                                                    if (info.getEtc_info() == null || info.getEtc_info().equals("")) {
                                                        info.setEtc_info("XML");
                                                    }

                                                    //사용중이던 단말기 탈퇴처리된 경우 등록정보 삭제
                                                    if (accessMode.equalsIgnoreCase("select")
                                                            && AppSettings.getUserId(context).equals(info.getId())
                                                            && info.getApp_disp_yn().equalsIgnoreCase("N")) {//탈퇴한회원의 경우
                                                        AppSettings.setUserId(context, "");
                                                        AppSettings.setLoginYn(context, "N");
                                                    }
                                                    //insert library Info
                                                    if (LibraryMaster.findLibrary(db, null, info.getId()) == null) {
                                                        AppSettings.insertLibraryInfo(db, info, bookInfo.getMemberSeq());
                                                    } else {
                                                        AppSettings.updateLibraryInfo(db, info);
                                                    }
                                                }

                                                // The new version is saved only after every entry
                                                // has been stored, so an exception in the loop
                                                // leaves the old version and the list is fetched
                                                // again next time.
                                                AppSettings.setLibraryXmlVersion(context, version);

                                                // An order sequence already in the content table
                                                // goes to ORDER_SEQ_DUP, which opens or returns the
                                                // existing book instead of downloading again.
                                                if (ContentQuery.existsByOrderSeq(db, bookInfo.getOrderSeq())) {
                                                    Message orderMsg = new Message();
                                                    orderMsg.what = ResultHandler.ORDER_SEQ_DUP;
                                                    orderMsg.obj = bookInfo.getOrderSeq();
                                                    resultHandler.sendMessage(orderMsg);
                                                    return;
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            // The book's library must exist after the update; its
                                            // title and etc info are copied into bookInfo and its
                                            // member sequence updated before the license step.
                                            if (LibraryMaster.findLibrary(db, null, bookInfo.getLibrarySeq()) == null) {
                                                Message rmg = new Message();
                                                rmg.what = ResultHandler.ACTION_ERROR_MSG;
                                                rmg.obj = "도서관 정보가 확인되지 않았습니다. 다시 시도해주세요.";
                                                resultHandler.sendMessage(rmg);
                                                exitActivity();
                                                return;
                                            } else {
                                                HashMap searchMap = LibraryMaster.findLibrary(db, null, bookInfo.getLibrarySeq());

                                                try {
                                                    LibraryMaster.updateMemSeq(db, bookInfo.getLibrarySeq(), bookInfo.getMemberSeq());
                                                    bookInfo.setLibraryTitle((String) searchMap.get("LM_TITLE"));
                                                    bookInfo.setEtcInfo((String) searchMap.get("LM_ETC_INFO"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                requestDrmLicense(bookInfo, params);
                                            }

                                        } else {
                                            Message rMsg = new Message();
                                            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                            rMsg.obj = "도서관 정보 조회에 실패하였습니다. 다시 시도해주세요.";
                                            resultHandler.sendMessage(rMsg);
                                            exitActivity();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<LibraryXmlListForm> call, Throwable t) {
                                        Log.e(TAG, "lsit msg : " + t.getMessage());
                                        Message rMsg = new Message();
                                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                                        rMsg.obj = "도서관 정보 조회에 실패하였습니다. 다시 시도해주세요.";
                                        resultHandler.sendMessage(rMsg);
                                        exitActivity();
                                    }
                                });
                            } else {
                                try {
                                    // This path does not look up the library row, so libraryTitle
                                    // and etcInfo stay as buildBookInfo left them.
                                    if (ContentQuery.existsByOrderSeq(db, bookInfo.getOrderSeq())) {
                                        Message rMsg = new Message();
                                        rMsg.what = ResultHandler.ORDER_SEQ_DUP;
                                        rMsg.obj = bookInfo.getOrderSeq();
                                        resultHandler.sendMessage(rMsg);
                                    } else {
                                        // 다음과정 진행(라이선스 발급 및 다운로드)
                                        requestDrmLicense(bookInfo, params);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            Log.e(TAG, "body null");
                            Message rMsg = new Message();
                            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                            rMsg.obj = "도서관 정보 조회에 실패하였습니다. 다시 시도해주세요.";
                            resultHandler.sendMessage(rMsg);
                            exitActivity();
                        }
                    }

                    @Override
                    public void onFailure(Call<LibraryVersionForm> call, Throwable t) {
                        Log.e(TAG, "version msg : " + t.getMessage());
                        Message rMsg = new Message();
                        rMsg.what = ResultHandler.ACTION_ERROR_MSG;
                        rMsg.obj = "도서관 정보 조회에 실패하였습니다. 다시 시도해주세요.";
                        resultHandler.sendMessage(rMsg);
                        exitActivity();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message rMsg = new Message();
            rMsg.what = ResultHandler.ACTION_ERROR_MSG;
            rMsg.obj = "다운로드에 실패하였습니다.";
            resultHandler.sendMessage(rMsg);
            exitActivity();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: completion broadcasts reach this receiver only while the activity
        // is in the foreground.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From Android 13 on, registering a receiver needs an explicit export flag; the download
        // receiver is registered as exported so the system's completion broadcast can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, createDownloadFilter(), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, createDownloadFilter());
        }
    }
}
