/*
 * Shows a list page in a WebView whose address is fetched from a server rather than built locally.
 * On view creation the fragment looks up the current user's library record, builds a Retrofit
 * client against that record's site URL, requests the list with the member sequence, and loads the
 * returned URL only when the error code is "0". Page starts, link handling and loadUrl post a show
 * message to the shared ProgressHandler. The chrome client posts progress updates and a hide at
 * 100, and failures and view destruction also post a hide. Every dialog change goes through that
 * handler, which owns the single progressDialog field.
 */
package app.library.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.converter.ConverterFactory;
import app.listener.CloseListener;
import app.api.ApiService;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.retrofit.XmlForm.GbiListForm;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 위시리스트 화면
 */

public class GbiListFragment extends Fragment {

    private final String tag = "GbiListFragment";
    /**
     * Set in onAttach by casting the activity; if the cast throws, the exception is caught and
     * host stays null.
     */
    private CloseListener host;
    private Context context;
    private WebView webView;
    /**
     * Created in onCreateView after configureWebView but before the list request is enqueued, so
     * it is already set when the first load triggers the WebView clients.
     */
    private ProgressHandler handler = null;
    private ProgressDialog progressDialog;
    /**
     * These three codes are the what values ProgressHandler switches on, so they must stay
     * distinct.
     */
    private final int showProgressMessage = 91;
    private final int hideProgressMessage = 92;
    private final int updateProgressMessage = 93;

    private Retrofit retrofit;
    private ApiService gbiService;
    private FirebaseCrashlytics crashlytics;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // context is assigned before the cast, so it stays set even when the activity does not
        // implement CloseListener and the cast fails.
        try{
            context = activity;
            host = (CloseListener)activity;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null ;

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.ebl_fragment_pagegbi, container, false);
        // Firebase Crashlytics
        crashlytics = FirebaseCrashlytics.getInstance();
        // Collection is switched on at runtime so that the log and recordException calls in the
        // callbacks below are reported.
        crashlytics.setCrashlyticsCollectionEnabled(true);

        webView = (WebView)view.findViewById(R.id.pagegbi);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        configureWebView(webView);

        handler = new ProgressHandler(getActivity());

        try {

            // findLibrary is called with null and the stored user id; from the returned map,
            // LM_SITE_URL becomes the Retrofit base URL and LM_MEM_SEQ the member sequence passed
            // to getGbiList.
            HashMap<String, String> item = LibraryMaster.findLibrary(SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));
            retrofit = new Retrofit.Builder().baseUrl(item.get("LM_SITE_URL")).addConverterFactory(ConverterFactory.create()).build();
            gbiService = retrofit.create(ApiService.class);
            // 회원 시퀀스를 받아 리스트 페이지 호출
            gbiService.getGbiList(item.get("LM_MEM_SEQ"),"").enqueue(new Callback<GbiListForm>() {
                @Override
                public void onResponse(Call<GbiListForm> call, Response<GbiListForm> response) {
                    // A null body, for example from an error status or a failed parse, hides the
                    // dialog and stops; only the HTTP code is logged.
                    if(response.body() == null) {
                        handler.sendEmptyMessage(hideProgressMessage);
                        Log.e("gbitest", "empty response : " + response.code());
                        return;
                    }
                    // No hide is sent on success, because loadUrl posts a show and
                    // ProgressChromeClient hides the dialog once progress reaches 100.
                    if(response.body().getError_code().equals("0"))  {  //정상처리 된 경우에만 URL 로드
                        loadUrl(response.body().getUrl());
                        Log.e("gbitest", "loadurl : " + response.body().getUrl());
                    }else{
                        // Any other code hides the dialog, and the code and message are logged
                        // first so they are attached to the recorded exception.
                        handler.sendEmptyMessage(hideProgressMessage);
                        crashlytics.log("ErrorCode : "+response.body().getError_code());
                        crashlytics.log("ErrorMsg : "+response.body().getError_msg());
                        Log.e("gbitest", "error : " + response.body().getError_msg());
                        crashlytics.recordException(new RuntimeException("GBI onResponse Error"));
                    }
                }
                @Override
                public void onFailure(Call<GbiListForm> call, Throwable t) {
                    // Network or conversion failures hide the dialog and report the throwable
                    // itself.
                    handler.sendEmptyMessage(hideProgressMessage);
                    Log.e("gbitest", "response error : " + t.getMessage());
                    crashlytics.log("XML ERROR : "+t.getMessage());
                    crashlytics.recordException(t);
                }
            });

        } catch (Exception e) {
            // Exceptions from the lookup or the Retrofit setup are only printed, so the view is
            // still returned with an empty page and the key listener below still attached.
            e.printStackTrace();
        }

        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the release of Back is handled; the press returns false and passes on. With
                // no history the host is closed, otherwise the WebView steps back one page.
                if(keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()){
                    if(!webView.canGoBack()){
                        host.close();
                    }else{
                        webView.goBack();
                    }

                    return true;
                }else{
                    return false;
                }
            }
        });

        return view;
    }

    private void configureWebView(WebView webView) {
        webView.setWebViewClient(new UrlWebViewClient());
        webView.setWebChromeClient(new ProgressChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A zoom of 100 keeps page text at its designed size regardless of the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        try {
            // versionCode is appended to the existing agent, giving for example
            // "<agent>_version=12;<appName>;webview" for version 12.
            int version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "_version="+version +";"+context.getString(R.string.appName)+";webview");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The handler sets the field to null on hide, so the next show creates a fresh dialog.
     */
    private ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    private class ProgressHandler extends Handler{
        private Context context;
        public ProgressHandler(Context context){
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // Show creates the dialog lazily in horizontal style with the activity context, and
            // repeated shows reuse the same instance.
            switch (msg.what) {
                case showProgressMessage:
                    if (getProgressDialog() == null) {
                        progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_HORIZONTAL);
                    }
                    getProgressDialog().setTitle("로딩중 입니다....");
                    getProgressDialog().setMessage("로딩중 입니다...");
                    getProgressDialog().show();
                    break;
                case hideProgressMessage:
                    if (getProgressDialog() != null) {
                        getProgressDialog().dismiss();
                        progressDialog = null;
                    }
                    break;

                case updateProgressMessage:
                    // msg.obj holds the Integer boxed by ProgressChromeClient, and this cast
                    // unboxes it.
                    int progress = (int)msg.obj;
                    if (getProgressDialog() != null) {
                        // Progress 45 displays "45 / 100"; updates that arrive after a hide are
                        // ignored because the field is null by then.
                        getProgressDialog().setMessage(progress + " / 100");
                    }

                    break;
            }
        }
    }

    public class ProgressChromeClient extends WebChromeClient{
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Log.w("progresss", "percent : "+ String.valueOf(newProgress ));
            // The update is queued before the hide below, so at 100 the handler processes them in
            // that order and the dialog ends dismissed.
            Message msg = new Message();
            msg.what = updateProgressMessage;
            msg.obj = newProgress;
            handler.sendMessage(msg);
            if(newProgress==100) {    //100% 로딩인 경우에서 종료
                Log.e("progresss", "percent : " + String.valueOf(newProgress));
                handler.sendEmptyMessage(hideProgressMessage);
            }

        }
    }

    public class UrlWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("onPageFinished", "webview url : " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("onPageStarted", "webview url : " + url);
            // Every page start, including redirects, posts a show; the handler reuses an open
            // dialog rather than stacking a new one.
            handler.sendEmptyMessage(showProgressMessage);
            super.onPageStarted(view, url, favicon);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload only shows the dialog and returns the default result, which lets the
            // WebView carry on loading the request itself.
            handler.sendEmptyMessage(showProgressMessage);
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            handler.sendEmptyMessage(showProgressMessage);
            Log.e("mWebviewClient", "webview url : " + url);

            // URLs starting with the homeUrl1 string are handed to host.goHome; any other URL is
            // loaded in this view, and returning true marks the navigation as handled here.
            if(url.startsWith(context.getString(R.string.homeUrl1))) {
                host.goHome();
            }else{
                view.loadUrl(url);
            }

            return true;
        }
    }

    /**
     * 위시리스트 호출
     * 1. 정보를 ASYNC 를 통해 호출
     * 2. 읽어온 정보를 기반으로 loadUrl 실행
     */
    public void requestUrl(){
        try {
            // The dialog is shown before the lookup; each callback path hides it before anything
            // else. The LoginUrlBuilder result is only logged, and the page address comes from the
            // response.
            handler.sendEmptyMessage(showProgressMessage);
            HashMap<String, String> item = LibraryMaster.findLibrary(SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));
            String url = LoginUrlBuilder.buildGbiUrl(item.get("LM_SITE_URL"), item.get("LM_MEM_SEQ"), "/m/");

            Log.e(tag, "url : "+ url);

                retrofit = new Retrofit.Builder().baseUrl(item.get("LM_SITE_URL")).addConverterFactory(ConverterFactory.create()).build();
                gbiService = retrofit.create(ApiService.class);
                // 회원 시퀀스를 받아 리스트 페이지 호출
                gbiService.getGbiList(item.get("LM_MEM_SEQ"),"/m/").enqueue(new Callback<GbiListForm>() {
                    @Override
                    public void onResponse(Call<GbiListForm> call, Response<GbiListForm> response) {
                        handler.sendEmptyMessage(hideProgressMessage);
                        if(response.body() == null) {
                            Log.e("gbitest", "empty response : " + response.code());
                            return;
                        }
                        if(response.body().getError_code().equals("0"))  {  //정상처리 된 경우에만 URL 로드
                            // loadUrl posts a new show, replacing the hide sent above, until the
                            // page reaches 100.
                            loadUrl(response.body().getUrl());
                        }else{
                            Log.e("gbitest", "gowish : " + response.body().getError_msg());
                            crashlytics.log("goWishBook ErrorCode : "+response.body().getError_code());
                            crashlytics.log("ErrorMsg : "+response.body().getError_msg());
                            crashlytics.recordException(new RuntimeException("goWithBook Exception"));
                        }
                    }
                    @Override
                    public void onFailure(Call<GbiListForm> call, Throwable t) {
                        handler.sendEmptyMessage(hideProgressMessage);
                        crashlytics.recordException(t);
                    }
                });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Steps back only when history exists; unlike the Back key listener, it never closes the host.
     */
    public void goBack2(){
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    public void loadUrl(String url){
        Log.e(tag, "loadWebview : " + url);
        // The show is posted before loading, and ProgressChromeClient hides it when progress
        // reaches 100.
        handler.sendEmptyMessage(showProgressMessage);
        webView.loadUrl(url);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posts a hide so that no dialog outlives the view.
        handler.sendEmptyMessage(hideProgressMessage);
    }
}
