/*
 * Turns an incoming ACTION_VIEW link into one of several actions, chosen by the URI's prefix:
 * opening a book that is already stored, downloading and registering a new one, requesting a loan
 * from a library server, or completing a QR-code login. onResume saves the intent in the static
 * pendingIntent and calls handleIntent once storage permission is held; otherwise
 * onRequestPermissionsResult calls it after the user grants permission. Downloads go through
 * importEbook, which waits one second and then has ImportHelper.startDownload launch
 * DownloadingActivity with request code 11, and onActivityResult opens the resulting book. The
 * fields importTask, progressDialog and loadingDialog are shared by the helper, the dialog
 * listeners and onDestroy, and each network call rebuilds apiClient and apiService with the base
 * URL it needs.
 */
package com.welvidex.ebooklib.abooka;

import app.api.ApiService;

import app.common.BaseActivity;

import app.listener.CloseListener;

import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.download.ByteCodec;
import app.download.UrlParamCodec;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.LoadingDialog;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import app.storage.DownloadTask;

import app.database.LibraryDatabase;

import app.converter.ConverterFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.AudioViewerActivity;
import com.welvidex.ebooklib.epublib.DownloadingActivity;
import com.welvidex.ebooklib.epublib.MainActivity;
import com.welvidex.ebooklib.retrofit.XmlForm.BookLoanRegForm;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.Label;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Of the overridden listener and lifecycle callbacks, only dismissAndFinish and showLoading do any
 * work; the others return without effect.
 */
public class AbookaImportEbook_Activity extends BaseActivity implements CloseListener{
    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getClassName() {
        return AbookaImportEbook_Activity.class.getName();
    }

    @Override
    protected Boolean isDebug() {
        return DEBUG;
    }

    @Override
    protected String getLogTag() {
        // Matches the tag hard-coded in this class's Log calls, so filtering on it collects both
        // kinds of output.
        return "inno";
    }

    /**
     * Used as a prefix inside log messages and as the tag for the permission-check error log.
     */
    private static String TAG = "AbookaImportEbook_Activity";
    /**
     * Static, so it outlives this instance: it holds the link that is waiting for the
     * storage-permission answer, and the permission callback clears it after handleIntent runs.
     */
    private static Intent pendingIntent = null;
    /**
     * Reported by isDebug and kept false, so the verbose Log.v calls in handleIntent and
     * importEbook are skipped.
     */
    private static boolean DEBUG = false;

    /**
     * Rebuilt for each request in handleIntent, because the library-info calls use a fixed base
     * URL while the loan request uses the library's own site URL.
     */
    private Retrofit apiClient;
    private ApiService apiService;

    /**
     * Looked up in onCreate. importEbook shows it during the one-second wait, so importEbook must
     * not run before onCreate.
     */
    private FrameLayout progressLayout = null;
    private ImportHelper importHelper = new ImportHelper();
    /*책을 다운로드 하고 임포팅 하는 객체*/
    private DownloadTask importTask = null;
    /**
     * Created lazily by startDownload and reused for later downloads. The handlers and
     * onActivityResult cancel it, and every use outside startDownload checks it for null first.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Set by showLoading and cancelled by dismissAndFinish; onDestroy dismisses it when it is
     * non-null.
     */
    LoadingDialog loadingDialog = null;

    @Override
    public void dismissAndFinish(){
        // Any exception from the dialog calls is printed and sent to crashReporter. finish still
        // runs afterwards, so the activity closes whether or not the cancel succeeded.
        try{
            if(loadingDialog.isShowing()){
                loadingDialog.cancel();
            }
        }catch(Exception e){
           e.printStackTrace();
            crashReporter.recordException(new RuntimeException(e));
        }

        finish();
    }

    @Override
    public void close() {

    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void setLoading(boolean showLoading) {
    }

    @Override
    public void showLoading(Activity activity) {
        try{
            // Each call builds a new dialog and replaces the reference, so dismissAndFinish and
            // onDestroy reach only the most recent one.
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.show();
            loadingDialog.showLoading();
            // Hides the dialog's inner layout so that only the message text shows; a failure in
            // any of these steps is reported but does not close the activity.
            loadingDialog.layout.setVisibility(View.GONE);
            loadingDialog.messageText.setText("로딩중.....");
        }catch(Exception e){
            e.printStackTrace();
            crashReporter.recordException(new RuntimeException(e));
        }

    }

    /*임포트를 위한 파일을 파싱하는 작업 외의 다른 작업을 처리하는 오브젝트*/
    private class ImportHelper{

        /**
         * The no-argument Handler constructor binds each handler to the looper of the thread that
         * creates ImportHelper. That thread is the main thread here, because ImportHelper is built
         * during activity field initialisation, so handleMessage may touch views.
         */
        private FailHandler failHandler = new FailHandler();
        private SuccessHandler successHandler = new SuccessHandler();
        private ProgressHandler progressHandler = new ProgressHandler();
        private ResultHandler resultHandler = new ResultHandler();

        /**
         * 파일다운로드 시작
         */
        public void startDownload(String downPath){
            // Stops any earlier task first, so a second call cannot leave two downloads running
            // against the same dialog.
            if (importTask != null){
                importTask.stop();
                importTask = null;
            }

            // Step 01 --------------------------------------------------------------------------------------------
            // 2. 서버에서 파일 다운로드 받을 ProgressDialog 생성하여 실행한다.
            // ----------------------------------------------------------------------------------------------------
            if (progressDialog == null){
                // The dialog is created once and reused, which keeps the listeners below attached
                // to a single instance.
                progressDialog = new LoadingDialog(getActivity());
            }

            progressDialog.show();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the ACTION_DOWN half of a key press is handled, so the back key stops
                    // the task once per press. Returning true consumes the key and keeps the
                    // dialog open while the cancel message shows; every other key falls through to
                    // the dialog's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN){
                        switch (keyCode){
                            case KeyEvent.KEYCODE_BACK:
                                if (importTask != null){
                                    importTask.stop();
                                    importTask = null;
                                }
                                progressDialog.messageText.setText("취소중입니다.");
                                return true;

                            default:
                                break;
                        }
                    }
                    return false;
                }
            });

            // Dismissing the dialog by any route also stops the task, so the download does not
            // outlive its progress display.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try{
                        if (importTask != null){
                            importTask.stop();
                            importTask = null;
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            });

            progressDialog.showLoading();
            progressDialog.layout.setVisibility(View.GONE);
            progressDialog.messageText.setText("파일을 내서재에 등록중입니다.");

            // DownloadingActivity does the actual download. Request code 11 routes its result to
            // onActivityResult, which closes this dialog and opens the book.
            Intent intent = new Intent(getActivity(), DownloadingActivity.class);
						intent.putExtra("contentUrl", downPath);
						startActivityForResult(intent, 11);
        }

        public void reset(){

        }

        /**
         * 임포트 실패 처리 핸들러
         */
        private class FailHandler extends Handler{
            /**
             * Expects msg.obj to hold the error text, which becomes the dialog message through
             * toString. Confirming cancels the progress dialog and closes the activity; if obj is
             * null, the exception inside the try is only logged.
             */
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    new AlertDialog.Builder(getActivity())
                            .setMessage(msg.obj.toString()).setPositiveButton(getResources().getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(progressDialog != null){
                                progressDialog.cancel();
                            }

                            finish();
                        }
                    }).show();
                }catch (Exception e) {
                    Log.e("inno", TAG + ", ImportFail_Handler Exception, " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

		/**
		 * 임포트 성공 처리 핸들러
		 */
		 private class SuccessHandler extends Handler{
			 /**
			  * Changes the progress text first. When the auto-open setting is on, it opens the
			  * first book at once; otherwise it asks the user, where confirming opens the book and
			  * cancelling closes the activity. Both open paths cancel the progress dialog before
			  * launching so it does not cover the reader.
			  */
			 @Override
			 public void handleMessage(Message msg) {
				 super.handleMessage(msg);

				 try{
					 if(progressDialog != null){
						 progressDialog.messageText.setText(getResources().getString(R.string.txt_refresh_layout));
					 }

					 if (AppSettings.isAutoOpenUse(getApplicationContext())) {
						 if (progressDialog != null)
						 progressDialog.cancel();
						 BookLauncher.openFirstBook(getActivity());
					 } else {
						 new AlertDialog.Builder(getActivity())
								 .setMessage(getResources().getString(R.string.txt_popup_open_layout))
								 .setPositiveButton(getResources().getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int which) {
										 if (progressDialog != null)
										 progressDialog.cancel();
										 BookLauncher.openFirstBook(getActivity());
									 }
								 }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
									 @Override
									 public void onClick(DialogInterface dialog, int which) {
										 if (progressDialog != null)
										 progressDialog.cancel();

										 finish();
									 }
								 }).show();
					 }

				 }catch (Exception e) {
					 Log.e("inno", TAG + ", ImportSuccess_Handler Exception, " + e.getMessage());
					 e.printStackTrace();
				 }
				}
		 }

        /**
         * 진행상태 처리 핸들러
         */
        private class ProgressHandler extends Handler{
            /**
             * Copies msg.obj's text into the progress dialog; if there is no dialog, the message
             * is dropped.
             */
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    if(progressDialog != null){
                        progressDialog.messageText.setText(msg.obj.toString());
                    }
                }catch (Exception e) {
                    Log.e("inno", TAG + ", ProgressMessage_Handler Exception, " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        /**
         * 최종 결과 처리 핸들러
         */
        private class ResultHandler extends Handler{
            /**
             * Closes the progress dialog, then treats msg.obj as an order sequence. String.valueOf
             * turns it into text (an Integer 42 becomes "42"), the record is looked up, and
             * openBookAfterCheck decides how to open it. Lookup or launch failures are caught by
             * the inner try and only printed.
             */
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    if(progressDialog != null){
                        progressDialog.cancel();


                    }

                    try{
                    	String content_id = String.valueOf(msg.obj);
											ContentRecord item = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(AbookaImportEbook_Activity.this), content_id);

											BookLauncher.openBookAfterCheck(AbookaImportEbook_Activity.this, item);
										}catch(Exception e){
                        e.printStackTrace();
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 11 from startDownload is handled. RESULT_CANCELED (0) closes this
        // activity, and RESULT_OK (-1) closes the progress dialog and opens the first book. The
        // custom code 1 carries an order_seq extra, so that exact record is opened. Any other code
        // leaves the activity open.
        if (requestCode == 11) {
            if (resultCode == RESULT_CANCELED) {
							Log.e("AbookaImportEbook", "onactivityresult RESULT_CANCELED");
							finish();
            } else  if (resultCode == Activity.RESULT_OK) {
                if (progressDialog != null) progressDialog.cancel();
                BookLauncher.openFirstBook(getActivity());
            } else if (resultCode == 1) {
                if (progressDialog != null) progressDialog.cancel();
                try{
                    // For example, an order_seq extra of "123" makes findContentByOrderSeq fetch
                    // that record. A null data intent or a failed lookup is caught and printed.
                    String orderSeq = data.getStringExtra("order_seq");
                    ContentRecord item = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(this), orderSeq);
                    BookLauncher.openBookAfterCheck(AbookaImportEbook_Activity.this, item);

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress frame starts INVISIBLE, which keeps its layout space, until importEbook
        // reveals it.
        setContentView(R.layout.loading);

        try{
            importHelper.reset();
            progressLayout = (FrameLayout)findViewById(R.id.favor_layout_load);
            progressLayout.setVisibility(View.INVISIBLE);
        }catch(Exception e){
            // If the frame cannot be found or cast, the activity closes instead of running without
            // it.
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases both dialogs and stops any task, so nothing keeps drawing over, or working for,
        // a destroyed activity.
        if(loadingDialog!=null){
            loadingDialog.dismiss();
        }
        if(importTask != null){
            importTask.stop();
            importTask = null;
        }

        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * 전달된 경로의 도서를 1초 뒤에 다운로드하여 내서재에 등록한다.
     */

    public void importEbook(String path){
        // The frame is shown right away and hidden again when the delayed message arrives.
        progressLayout.setVisibility(View.VISIBLE);
        // The delay is built from a Handler message. sendMessageDelayed below posts an empty
        // Message, and handleMessage then stops any old task and calls startDownload with the
        // captured path.
        Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    if(DEBUG){ Log.v("inno", TAG + ", Start ImportEbook");}

                    progressLayout.setVisibility(View.INVISIBLE);

                    if(importTask != null){
                        if(DEBUG){ Log.v("inno", TAG + ", onCreate Task Clear");}
                        importTask.stop();
                        importTask = null;
                    }

                    if(importTask == null){
                        if(DEBUG){ Log.v("inno", TAG + ", onCreate Start ImportOnFile");}
                        // 다운로드 시작
											importHelper.startDownload(path);
                    }

                }catch(Exception e){
                    e.printStackTrace();
                    // If starting the download fails, a registration-failed dialog appears whose
                    // confirm button closes the activity.
                    new AlertDialog.Builder(getActivity()).setMessage("등록에 실패하였습니다.").setPositiveButton(getResources().getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                }
            }
        };

        handler.sendMessageDelayed(new Message(), 1000);
    }
    protected Activity getActivity(){
        // Lets the inner classes and listeners reach this activity without qualifying the outer
        // this.
        return this;
    }

    @Override
    public void onImportStarted() {

    }

    @Override
    public void onImportCancelled() {

    }

    @Override
    public void onImportPaused() {

    }

    @Override
    public void onDownloadStarted(){

    }
    @Override
    public void onDownloadFinished(){

    }
    @Override
    public void onDownloadCancelled(){

    }

    @Override
    public void onDownloadFailed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 11 is the storage-permission request made by checkPermission.
        switch (requestCode){
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Replays the link saved by onResume, then clears it so it is handled only
                    // once.
                    if (pendingIntent != null){
                        handleIntent(pendingIntent);
                        pendingIntent = null;
                    }
                } else {
                    // On denial, a non-cancelable dialog offers two choices. Exiting closes the
                    // activity. Retrying calls checkPermission, which requests permission again
                    // and handles the pending link only if permission is already present.
                    new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                            .setTitle("안내")
                            .setMessage("어플리케이션에 권한을 허용해주시지 않는경우 앱 사용이 불가능합니다.\n앱을 종료하시겠습니까?")
                            .setNegativeButton("앱종료", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            })
                            .setPositiveButton("권한요청 다시보기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (checkPermission() && pendingIntent != null){
                                        handleIntent(pendingIntent);
                                        pendingIntent = null;
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();

                }
                return;
            }
        }
    }

    public boolean checkPermission(){
        // Returns true at once when storage permission is held. Otherwise it starts the system
        // request with code 11, whose answer arrives in onRequestPermissionsResult, and returns
        // false so the caller waits. An exception is logged and also yields false.
        boolean granted = true;
        try {
            if (!AppSettings.hasStoragePermissions(this)){
                AppSettings.requestStoragePermissions(this, 11);
                return false;
            }
        } catch (Exception e){
            Log.e(TAG, e.getMessage(),e);
            return false;
        }
        return granted;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null) {
            // Only VIEW intents are processed; any other intent leaves the activity idle.
            if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW)){
                // Saved before the permission check so that, if a request dialog appears, the
                // permission callback can still reach this intent.
                pendingIntent = intent;

                if (checkPermission()){
                    handleIntent(intent);
                }

                // Replaces the intent with an empty one whose action is null, so the same link is
                // not handled again on the next resume.
                setIntent(new Intent());
            }
        }
    }

    private void handleIntent(Intent intent){
        // Picks a branch by comparing the lowercased URI with each resource prefix in turn; the
        // first match wins, and an unknown prefix closes the activity. An exception thrown
        // synchronously anywhere here is printed and also closes the activity. Network callbacks
        // handle their own failures.
        try{
            if(intent != null){
                if (DEBUG){
                    if(intent.getAction() != null){Log.v("inno", TAG + ", INTENT.ACTION : " + intent.getAction());}
                    if(intent.getCategories() != null){Log.v("inno", TAG + ", INTENT.CATEGORY : " + intent.getCategories());}
                    if(intent.getData() != null){Log.v("inno", TAG + ", INTENT.DATA : " + intent.getData());}
                }
                if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)){
                    final Uri uri = intent.getData();
                    if(uri != null){
                    	if(uri.toString().toLowerCase().startsWith(getString(R.string.ebook_scheme1))){
												HashMap<String, String> resultMap = AppSettings.parseUrlParams(uri.toString(), getApplicationContext());
												// A book already stored under the link's order_seq
												// opens directly, without any download.
												if(ContentQuery.existsByOrderSeq(SqliteManager.getInstance(this.getApplicationContext()),resultMap.get("order_seq"))){
													BookLauncher.openBookAfterCheck(this, ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(this),resultMap.get("order_seq")));
												}else{
													// For the b2c library type, the library named by
													// lib_seq must be known locally before importing,
													// and it is fetched from the server when missing.
													// Other library types import the link directly.
													if(getString(R.string.libType).equalsIgnoreCase("b2c")){
														String finalUrl = uri.toString();
														HashMap<String, String> findContentsParam = AppSettings.parseUrlParams(uri.toString(), getApplicationContext());
														LibraryDatabase db = SqliteManager.getInstance(getApplicationContext());
														HashMap<String, String> libraryItem = LibraryMaster.findLibrary(db, null, findContentsParam.get("lib_seq"));
														// A library that is already known only needs the
														// user id set to its lib_seq before the import
														// starts.
														if(libraryItem != null){
															AppSettings.setUserId(AbookaImportEbook_Activity.this, findContentsParam.get("lib_seq"));
															importEbook(finalUrl);
														}else{
															apiClient = new Retrofit.Builder().baseUrl("http://ebook-api.library.example/")
																	.addConverterFactory(ConverterFactory.create())
																	.build();
															apiService = apiClient.create(ApiService.class);
															apiService.getLibrary(findContentsParam.get("lib_seq")).enqueue(new Callback<LibraryForm>() {
																@Override
																public void onResponse(Call<LibraryForm> call, Response<LibraryForm> response) {
																	// On success, the returned library is stored with
																	// the link's mem_seq, the stored library version is
																	// reset to "0", and the user id is set before
																	// importing. A missing body or a network failure
																	// ends in showFatalErrorAndExit.
																	if(response.body() != null && response.body().getInfo() != null){
																		Info info = response.body().getInfo();
																		AppSettings.insertLibraryInfo(db, info, findContentsParam.get("mem_seq"));
																		AppSettings.setLibraryVersion(AbookaImportEbook_Activity.this, "0");
																		AppSettings.setUserId(AbookaImportEbook_Activity.this, findContentsParam.get("lib_seq"));

																		importEbook(finalUrl);
																	}else{
																		showFatalErrorAndExit(AbookaImportEbook_Activity.this);
																	}
																}

																@Override
																public void onFailure(Call<LibraryForm> call, Throwable t) {
																	showFatalErrorAndExit(AbookaImportEbook_Activity.this);
																}
															});
														}
													}else{
														importEbook(uri.toString());
													}
												}

                    	}else if(uri.toString().toLowerCase().startsWith(getString(R.string.ebook_scheme3))){
												SqliteManager.getInstance(getApplicationContext());
                    	}else if(uri.toString().toLowerCase().startsWith(getString(R.string.ulscomm_download_scheme))){
												// Loan links need a logged-in user, with the flag
												// compared to "y" ignoring case. Otherwise the URI
												// is passed to MainActivity as the downuri extra and
												// this activity closes.
												if(AppSettings.getLoginYn(getApplicationContext()).equalsIgnoreCase("y")) {
													// The current library is the one whose id equals the
													// stored user id. Its site URL, member seq and HMAC
													// key feed the loan URL.
													final HashMap<String, String> libraryInfo = LibraryMaster.findLibrary(SqliteManager.getInstance(getApplicationContext()), null, AppSettings.getUserId(getApplicationContext()));
													String[] resultParam = uri.toString().split("\\?");
													HashMap<String, String> bookParam = new HashMap<String, String>();
													// Only a URI that splits into exactly two parts on
													// '?' is parsed, and its query is read as one
													// name=value pair. For ...?book_seq=123 the map
													// holds book_seq → 123, which buildLoanUrl receives.
													if(resultParam.length == 2){
														String[] param = resultParam[1].split("=");
														bookParam.put(param[0], param[1]);
													}
													String loanUrl = LoginUrlBuilder.buildLoanUrl(libraryInfo.get("LM_SITE_URL"), bookParam.get("book_seq"), libraryInfo.get("LM_MEM_SEQ"), libraryInfo.get("LM_HMAC_KEY"));

													// Retrofit's builder rejects a null base URL or one
													// whose path does not end in '/'. That exception is
													// thrown synchronously, so handleIntent catches it
													// and closes the activity.
													apiClient = new Retrofit.Builder().baseUrl(libraryInfo.get("LM_SITE_URL"))
															.addConverterFactory(ConverterFactory.create())
															.build();

													apiService = apiClient.create(ApiService.class);

													apiService.requestBookLoan(loanUrl).enqueue(new Callback<BookLoanRegForm>() {
														@Override
														public void onResponse(Call<BookLoanRegForm> call, Response<BookLoanRegForm> response) {
															Log.e("test", "onResponse");
															BookLoanRegForm result = response.body();
															// An error code of "0" marks a successful loan. The
															// prefix of the returned downAppScheme then decides
															// between the audiobook player and the ebook path.
															if(result != null && "0".equals(result.getErrorCode())){
																String downAppScheme = result.getDownAppScheme();
																String order_seq = result.getOrderSeq();
																String mem_seq = libraryInfo.get("LM_MEM_SEQ");
																if(downAppScheme.startsWith(getString(R.string.audiobook_scheme))){
																	try {
																		// The text after the audiobook prefix is URL-decoded
																		// as UTF-8 and passed to AudioViewerActivity as URL,
																		// and this activity closes. If decoding or launching
																		// fails, a toast appears and the activity stays
																		// open.
																		String decoding_a = downAppScheme.substring(getString(R.string.audiobook_scheme).length());
																		String audioPlayUrl = URLDecoder.decode(decoding_a, "utf-8");
																		Intent new_intent = new Intent(AbookaImportEbook_Activity.this, AudioViewerActivity.class);
																		new_intent.putExtra("URL", audioPlayUrl);
																		startActivity(new_intent);
																		finish();

																	} catch (Exception e) {
																		Toast.makeText(getApplicationContext(), "웹브라우저를 열지 못했습니다", Toast.LENGTH_LONG).show();
																		e.printStackTrace();
																	}
																}else if(downAppScheme.startsWith(getString(R.string.ebook_scheme1))){
																	try{
																		// A book already stored under the returned order_seq
																		// opens directly when auto-open is on. Otherwise it
																		// opens after a confirm dialog, and that dialog's
																		// cancel button closes the activity.
																		if(ContentQuery.existsByOrderSeq(SqliteManager.getInstance(AbookaImportEbook_Activity.this.getApplicationContext()), order_seq)){
																			ContentRecord content = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(AbookaImportEbook_Activity.this), order_seq);
																			if(AppSettings.isAutoOpenUse(AbookaImportEbook_Activity.this.getApplicationContext())) {
																				try{
																					BookLauncher.openBookAfterCheck(AbookaImportEbook_Activity.this, content);
																				}catch(Exception e){
																					e.printStackTrace();
																				}
																			}else{
																				AlertDialog.Builder builder = new AlertDialog.Builder(AbookaImportEbook_Activity.this);
																				builder.setTitle("알림");
																				builder.setMessage(content.title + getString(R.string.txt_popup_open_content));
																				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						try{
																							Toast.makeText(AbookaImportEbook_Activity.this, "책을 여는 중입니다", Toast.LENGTH_LONG).show();
																							BookLauncher.openBookAfterCheck(AbookaImportEbook_Activity.this, content);
																							AbookaImportEbook_Activity.this.finish();
																						}catch(Exception e){
																							e.printStackTrace();
																						}
																					}
																				});
																				builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
																					@Override
																					public void onClick(DialogInterface dialog, int which) {
																						dialog.dismiss();
																						AbookaImportEbook_Activity.this.finish();
																					}
																				});
																				builder.setCancelable(false);
																				builder.show();
																			}
																		}else{
																			// For a book not yet stored, the user confirms the
																			// download first; cancelling closes the activity.
																			AlertDialog.Builder builder = new AlertDialog.Builder(AbookaImportEbook_Activity.this);
																			builder.setTitle("알림");
																			builder.setMessage("컨텐츠를 다운로드 하시겠습니까?");
																			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(DialogInterface dialog, int which) {
																					// Rebuilds a download link from the text after the
																					// ebook prefix. ByteCodec decodes that text to
																					// bytes, which become the trimmed file name, and
																					// buildDownloadUrl combines it with order_seq and
																					// the member seq. Only a result that still starts
																					// with the ebook prefix is imported.
																					String decode = downAppScheme.substring(getString(R.string.ebook_scheme1).length());
																					String filename = new String(ByteCodec.decode(decode)).trim();
																					String finalUrl = LoginUrlBuilder.buildDownloadUrl(getString(R.string.ebook_scheme1), filename, order_seq, mem_seq);
																					if(finalUrl.toLowerCase().startsWith(getString(R.string.ebook_scheme1))){
																						importEbook(finalUrl);
																					}

																				}
																			});
																			builder.setNegativeButton(getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(DialogInterface dialog, int which) {
																					dialog.dismiss();
																					AbookaImportEbook_Activity.this.finish();
																				}
																			});
																			builder.setCancelable(false);
																			builder.show();

																		}
																	}catch(Exception e){
																		e.printStackTrace();
																	}
																}
															}else{
																// When result is null, only the fixed failure text
																// is shown and no server message is read. The
																// activity closes in either case.
																Toast.makeText(getApplicationContext(), (result != null ? result.getErrorMsg() : "") + "대출에 실패하였습니다.", Toast.LENGTH_LONG).show();
																finish();
															}
														}


														@Override
														public void onFailure(Call<BookLoanRegForm> call, Throwable t) {
															// A network failure shows the loan-failed toast and
															// closes the activity.
															Log.e("test", "onFailure");
															Toast.makeText(getApplicationContext(), "대출에 실패하였습니다.", Toast.LENGTH_LONG).show();
															finish();
														}
													});
												}else{
														Intent i = new Intent(this, MainActivity.class);
														i.putExtra("downuri", uri.toString());
														startActivity(i);
														finish();
												}
                    	}else if(uri.toString().toLowerCase().startsWith(getString(R.string.qrcodeLoginB2c_scheme))){
												// The whole URI is split on '&' and each piece on
												// '='. A piece with exactly one '=' stores its
												// value; any other shape stores an empty string. For
												// example, guest_id=g1 gives guest_id → g1, and a
												// piece with no '=' maps its text to "".
												String[] params = uri.toString().split("&");
												HashMap<String, String> loginParam = new HashMap<String, String>();
												for (int i = 0 ; i < params.length ; i++) {
													String[] param = params[i].split("=");
													String paramName = param[0];
													if(param.length ==2) {
														String paramVal = param[1];
														loginParam.put(paramName, paramVal);
													}else{
														loginParam.put(paramName, "");
													}
												}
												// Guest login is recorded before the server call, so
												// it stays set even if the call fails.
												AppSettings.setGuestLogin(this,true);
												String server_id = loginParam.get("server_id");
												String guest_id = loginParam.get("guest_id");

                            apiClient = new Retrofit.Builder().baseUrl("http://ebook-api.library.example/")
                                    .addConverterFactory(ConverterFactory.create())
                                    .build();

												apiService = apiClient.create(ApiService.class);

                                apiService.getLibraryInfo(server_id).enqueue(new Callback<LibraryForm>() {
                                    @Override
                                    public void onResponse(Call<LibraryForm> call, Response<LibraryForm> response) {
																			// A missing body ends the login with a failure
																			// toast, and return stops the code below from
																			// reading it.
																			if(response.body() == null){
																				Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
																				finish();
																				return;
																			}
                                        Info info = response.body().getInfo();

                                        try{
                                            LibraryDatabase db = SqliteManager.getInstance(AbookaImportEbook_Activity.this);
                                        	HashMap<String, String> libraryItem = LibraryMaster.findLibrary(db, null, server_id);
                                        	// A library that is not yet stored is inserted with
                                        	// its login UI labels flattened into a JSON array, one
                                        	// object with order, type and text per label, so three
                                        	// labels yield an array of length three.
                                        	if(libraryItem == null){ //DB에 저장된 정보가 없으면 신규 등록
                                        		List<Label> labels = info.getLogin_ui().getLabel();

                                        		//json array 형태로 변환
                                        		JSONArray jsonArray = new JSONArray();
                                        		for(Label l : labels){
                                        			JSONObject jsonObject = new JSONObject();
                                        			// A JSONException on one label is printed, and that
                                        			// object is still appended, possibly without its
                                        			// later keys.
                                        			try {
		                                    jsonObject.put("order", l.getOrder());
		                                    jsonObject.put("type", l.getType());
		                                    jsonObject.put("text", l.getText());
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
                                        			jsonArray.put(jsonObject);
																						}
																						String login_ui = jsonArray.toString();

																			// The login flag is "Y", and guest_id is passed
																			// twice, matching the two ids that the
																			// existing-library branch passes to updateLoginInfo.
																			LibraryMaster.insertLibrary(db, null, info.getId(), info.getTitle(), info.getHmac_key(),
																							info.getLogo_url(), info.getSite_url(), info.getGnb_color(), info.getTitle_color(),
																							info.getRollover_color(), info.getRollout_color(), "Y", guest_id, info.getClosing_yn(), info.getApp_disp_yn(), guest_id, info.getEtc_info(), info.getGbi_yn(), info.getLogin_ui().getType(), login_ui);
																		}else{
                                            // An existing library only has its login flag and ids
                                            // updated.
                                            LibraryMaster.updateLoginInfo(db,server_id, "Y", guest_id, guest_id);
																		}
																		// Login state and user id are saved before
																		// MainActivity starts, and this activity then closes
																		// so the back key does not return here.
																		AppSettings.setLoginYn(AbookaImportEbook_Activity.this, "Y");
																		AppSettings.setUserId(AbookaImportEbook_Activity.this, server_id);
																		Log.e("qrlogin", "update");
																		startActivity(new Intent(AbookaImportEbook_Activity.this,MainActivity.class));
																		finish();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
                                            finish();
                                        }

                                    }

																	@Override
																	public void onFailure(Call<LibraryForm> call, Throwable t) {
																		// A network failure gives the same failure toast and
																		// closes the activity.
																		Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
																		finish();
																	}
																});

                    	}else if(uri.toString().toLowerCase().startsWith(getString(R.string.qrcodeLogin_scheme))){
												// Unlike the b2c form, only the query after '?' is
												// split on '&'. Each value is URL-decoded, decrypted
												// by UrlParamCodec with the url_param_key resource,
												// and URL-decoded again as UTF-8. A piece without
												// exactly one '=' stores an empty string, and a URI
												// with no '?' throws here, so handleIntent closes
												// the activity.
												String[] resultParam =  uri.toString().split("\\?");
												String[] params = resultParam[1].split("&");
												HashMap<String, String> loginParam = new HashMap<String, String>();
												for (int i = 0 ; i < params.length ; i++) {
													String[] param = params[i].split("=");
													String paramName = param[0];
													if(param.length ==2) {
														String paramVal = param[1];
														loginParam.put(paramName, URLDecoder.decode(UrlParamCodec.decrypt(getString(R.string.url_param_key), URLDecoder.decode(paramVal)), "UTF-8"));
													}else{
														loginParam.put(paramName, "");
													}
												}
												// lib_seq selects the library to fetch and becomes
												// the user id; mem_seq is stored as both member ids.
												String lib_seq = loginParam.get("lib_seq");
												String mem_seq = loginParam.get("mem_seq");

												apiClient = new Retrofit.Builder().baseUrl("http://ebook-api.library.example/")
														.addConverterFactory(ConverterFactory.create())
														.build();

												apiService = apiClient.create(ApiService.class);

												apiService.getLibraryInfo(lib_seq).enqueue(new Callback<LibraryForm>() {
													@Override
													public void onResponse(Call<LibraryForm> call, Response<LibraryForm> response) {
														// Follows the same steps as the b2c QR branch, with
														// mem_seq in place of guest_id and no guest flag
														// set. A null body or any exception gives the
														// failure toast and closes the activity.
														if(response.body() != null){
															try {
																Info info = response.body().getInfo();

																LibraryDatabase db = SqliteManager.getInstance(AbookaImportEbook_Activity.this);
																HashMap<String, String> libraryItem = LibraryMaster.findLibrary(db, null, lib_seq);
																if(libraryItem == null){ //DB에 저장된 정보가 없으면 신규 등록
																	List<Label> labels = info.getLogin_ui().getLabel();
																	//json array 형태로 변환
																	JSONArray jsonArray = new JSONArray();
																	for(Label l : labels){
																		JSONObject jsonObject = new JSONObject();
																		try {
																			jsonObject.put("order", l.getOrder());
																			jsonObject.put("type", l.getType());
																			jsonObject.put("text", l.getText());
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																		jsonArray.put(jsonObject);
																	}
																	String login_ui = jsonArray.toString();

																	LibraryMaster.insertLibrary(db, null, info.getId(), info.getTitle(), info.getHmac_key(),
																			info.getLogo_url(), info.getSite_url(), info.getGnb_color(), info.getTitle_color(),
																			info.getRollover_color(), info.getRollout_color(), "Y", mem_seq, info.getClosing_yn(), info.getApp_disp_yn(), mem_seq, info.getEtc_info(), info.getGbi_yn(), info.getLogin_ui().getType(), login_ui);
																}else{
																	LibraryMaster.updateLoginInfo(db,lib_seq, "Y", mem_seq, mem_seq);
																}
																AppSettings.setLoginYn(AbookaImportEbook_Activity.this, "Y");
																AppSettings.setUserId(AbookaImportEbook_Activity.this, lib_seq);
																Log.e("qrlogin", "update");
																startActivity(new Intent(AbookaImportEbook_Activity.this,MainActivity.class));
																finish();
															} catch (Exception e) {
																e.printStackTrace();
																Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
																finish();
															}
														}else{
															Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
															finish();
														}
													}

													@Override
													public void onFailure(Call<LibraryForm> call, Throwable t) {
														// Logs the failure message, then shows the failure
														// toast and closes the activity.
														Log.e("QRLogin", t.getMessage());
														Toast.makeText(AbookaImportEbook_Activity.this, "QR로그인에 실패하였습니다.", Toast.LENGTH_LONG).show();
														finish();
													}
												});
                    	}else{
                    		// A URI that matches none of the prefixes closes the activity.
                    		finish();
                    	}
                    }
                }

            }
        }catch(Exception e){
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Called when the b2c library lookup fails. The dialog cannot be cancelled, and its only
     * button kills the whole process rather than just finishing this activity.
     */
    private static void showFatalErrorAndExit(Context context) {

            new AlertDialog.Builder(context)
                    .setMessage("도서관 정보를 가져오지 못하였습니다.\n" +
                            " 다시 시도해주시기 바랍니다.")
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.txt_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
    }
}
