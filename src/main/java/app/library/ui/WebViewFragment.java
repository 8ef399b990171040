/*
 * Hosts a WebView whose content depends on the app mode read from settings. "b2b" loads a bundled
 * guide page. "b2c" installs title and loading clients and loads either a default URL or a login
 * URL built from the user's library record. A "school" value in the appMode string resource loads
 * the same guide. In b2c mode a connectivity receiver registered in onCreateView and unregistered
 * in onDestroy toggles a background layout, and a LoadingDialog follows page start and finish.
 */
package app.library.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.reader.launcher.LoadingDialog;
import app.download.DeviceIdProvider;
import app.download.NetworkStatusUtil;
import app.listener.CloseListener;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;

import com.welvidex.ebooklib.R;

import java.util.HashMap;

public class WebViewFragment extends Fragment {

    private CloseListener host = null;
    private LoadingDialog progressDialog = null;
    private WebView mWebView;
    private NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    private LinearLayout ll_background;  // 네트웍 끊어진 경우

    public WebViewFragment() {
    }

    /**
     * Enables JavaScript, disables caching and all file URL access, and adds a version marker and
     * the app name to the user agent.
     */
    public void configureWebView(WebView view) {

        // 웹뷰 하드웨어가속 강제시작 LAYER_TYPE_HARDWARE
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.getSettings().setAllowFileAccess(false);
        view.getSettings().setAllowFileAccessFromFileURLs(false);
        view.getSettings().setAllowUniversalAccessFromFileURLs(false);
        view.getSettings().setUserAgentString(view.getSettings().getUserAgentString() + "_version=99"+getString(R.string.appName)+";webview");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // host is set only when the context is an Activity; the cast throws if that activity does
        // not implement CloseListener.
        if (activity instanceof Activity) {
            host = (CloseListener)(Activity)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ebl_fragment_webview, container, false);
        progressDialog = new LoadingDialog(getContext());
        mWebView = (WebView)view.findViewById(R.id.webView);
        ll_background = (LinearLayout)view.findViewById(R.id.ll_background);
        configureWebView(mWebView);
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Handles only the release of Back: with no history the host is closed, otherwise
                // the WebView steps back, and the press itself passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
                    if (!mWebView.canGoBack()) {
                        host.close();
                    } else {
                        mWebView.goBack();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });

        // Modes are compared without case; when no branch matches, nothing is loaded and no
        // clients or receiver are installed.
        if(AppSettings.getAppMode(getContext()).equalsIgnoreCase("b2b")){
            mWebView.loadUrl("file:///android_asset/info/guide.html");
        }else if(AppSettings.getAppMode(getContext()).equalsIgnoreCase("b2c")){
            mWebView.setWebChromeClient(new TitleChromeClient());
            mWebView.setWebViewClient(new LoadingWebViewClient());

            try{
                // A login flag of "N" loads the default URL; otherwise the login URL is built from
                // the record's site URL, auth key, member sequence and HMAC key plus the device
                // id.
                if(AppSettings.getLoginYn(getContext()).equals("N")){
                    String url = "http://library.example";
                    url = LoginUrlBuilder.buildDefaultUrl(url);
                    mWebView.loadUrl(url);
                }else{
                    HashMap<String, String> item = LibraryMaster.findLibrary(SqliteManager.getInstance(getContext()), null, AppSettings.getUserId(getContext()));


                    String url = LoginUrlBuilder.buildLoginUrl(item.get("LM_SITE_URL"),
                            item.get("LM_AUTH_KEY"),
                            item.get("LM_MEM_SEQ"),
                            DeviceIdProvider.getDeviceId(getContext()),
                            item.get("LM_HMAC_KEY")
                            );


                    mWebView.loadUrl(url);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            //네트워크 상태 수신 리시버 등록
            getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        }else if(getString(R.string.appMode).equalsIgnoreCase("school")){
            mWebView.loadUrl("file:///android_asset/info/guide.html");
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Unregistering is guarded by the same mode check used at registration, so it pairs with
        // it.
        if(AppSettings.getAppMode(getContext()).equalsIgnoreCase("b2c")){
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    /*
    * 네트워크 연결이 끊어진 경우 배경 화면을 표시
    * */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A connect type of 0 counts as disconnected and shows the background layout over the
            // page; any other value hides it.
            if(NetworkStatusUtil.getNetworkConnectType(getContext()) == 0){
                ll_background.setVisibility(View.VISIBLE);
            }else{
                ll_background.setVisibility(View.GONE);
            }
        }
    }

    public class TitleChromeClient extends WebChromeClient{
        @Override
        public void onReceivedTitle(WebView view, String title){
            super.onReceivedTitle(view, title);
            Log.e("webclient", title);
            // Each received page title is passed to the host.
            host.onTitleChanged(title);
        }
    }

    public class LoadingWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(progressDialog != null) progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Shown only when not already visible, so several page starts during redirects do not
            // reopen it.
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded in this same WebView, and returning true marks it as handled
            // here.
            view.loadUrl(url);
            return true;
        }
    }
}
