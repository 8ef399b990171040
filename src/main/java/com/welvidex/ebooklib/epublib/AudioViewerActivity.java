/*
 * Hosts a WebView that opens the viewer URL passed in the "URL" extra, choosing screen orientation
 * and the audiobook or elearning flag from substrings of that URL. For audiobooks, a loading
 * dialog covers the hidden WebView (handler message 111). When a viewer page finishes loading, its
 * query parameters are decoded into the shared static contentData map, and injected JavaScript
 * passes a hidden field's JSON back through the "Android" bridge. The bridge builds the stream
 * list, starts AudioPlayerActivity with it and contentData, dismisses the dialog with message 112
 * and finishes this activity.
 */
package com.welvidex.ebooklib.epublib;

import audio.AudioPlayerActivity;

import app.settings.AppSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.reader.launcher.LoadingDialog;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioViewerActivity extends Activity{
	
	private WebView webView;
	
	/**
	 * Replaced in onCreate by the "URL" extra; stays about:blank when the intent has no extras.
	 */
	private String url = "about:blank";
	
	private LoadingDialog loadingDialog = null;
	private Context context = null;

	/**
	 * Set once in onCreate from the URL. The audiobook flag decides whether the loading dialog is
	 * shown, the hidden field is read and the player is launched.
	 */
	private Boolean audiobook = false;
	private Boolean elearning = false;
	
	/**
	 * Static, so one map is shared by every instance. It is replaced with an empty map each time a
	 * page finishes and is then filled from the viewer URL's query, keyed by parameter name.
	 */
	private static HashMap contentData = new HashMap();

	/**
	 * Static accessors through which the handler, the WebView client and the bridge reach this
	 * instance's fields.
	 */
	static WebView getWebView(AudioViewerActivity audioViewerActivity) {
		return audioViewerActivity.webView;
	}


	static Boolean isAudiobook(AudioViewerActivity audioViewerActivity) {
		return audioViewerActivity.audiobook;
	}

	static Boolean isElearning(AudioViewerActivity audioViewerActivity) {
		return audioViewerActivity.elearning;
	}


	static LoadingDialog getLoadingDialog(AudioViewerActivity audioViewerActivity) {
		return audioViewerActivity.loadingDialog;
	}


	static Context getContext(AudioViewerActivity audioViewerActivity) {
		return audioViewerActivity.context;
	}

	static void setLoadingDialog(AudioViewerActivity audioViewerActivity, LoadingDialog loadingDialog) {
		audioViewerActivity.loadingDialog = loadingDialog;
	}

	/**
	 * @return the contentData
	 */
	static HashMap getContentData() {
		return contentData;
	}

	/**
	 * @param contentData the contentData to set
	 */
	static void setContentData(HashMap contentData) {
		AudioViewerActivity.contentData = contentData;
	}

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it runs on
	 * the main thread's looper. Message 111 shows the loading overlay and message 112 removes it.
	 */
	Handler handler =  new Handler() {
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 111) {

				Log.e("mHandler", "SHOW_LOADING_BAR");
	        	// The dialog is built lazily from context, which onCreate assigns before it sends
	        	// 111, so context is non-null here.
	        	if(getLoadingDialog(AudioViewerActivity.this) == null) {
					setLoadingDialog(AudioViewerActivity.this, new LoadingDialog(getContext(AudioViewerActivity.this)));
	           	}
	        	getLoadingDialog(AudioViewerActivity.this).show();
				getLoadingDialog(AudioViewerActivity.this).showLoading();
	        	getLoadingDialog(AudioViewerActivity.this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        	getLoadingDialog(AudioViewerActivity.this).layout.setVisibility(View.GONE);
	        	getLoadingDialog(AudioViewerActivity.this).messageText.setText("로딩중.....");
				// Nothing in this class makes the WebView visible again; the audiobook flow ends
				// by finishing the activity once the player starts.
				getWebView(AudioViewerActivity.this).setVisibility(WebView.INVISIBLE);
        	}	        	
			if(msg.what == 112) {

				Log.e("mHandler", "CALL_NATIVE_AUDIO_PLAYER");
				// Sent by the bridge after the player activity is started. The showing check skips
				// a dialog that is already closed.
				if(getLoadingDialog(AudioViewerActivity.this) != null && getLoadingDialog(AudioViewerActivity.this).isShowing()) {
					getLoadingDialog(AudioViewerActivity.this).dismiss();
				}
   	
			}
		}
	};



	public class AudioWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("finished",url);
			if(AppSettings.getAlwaysTrue(AudioViewerActivity.this)) {
				// Runs on every finished page, so the map only holds the parameters of the most
				// recent viewer URL, and other pages leave it empty.
				setContentData(new HashMap());

				if (url.contains("/PcWebViewer/AudiobookViewer") || url.contains("/PcWebViewer/VideoViewer")) {

					// collect the query parameters of the viewer URL
					try {
						// Example: ".../PcWebViewer/AudiobookViewer?id=7&t=a%20b" yields {id=7,
						// t="a b"}. A URL without '?' makes index 1 throw; the catch logs it and
						// the map stays empty.
						String[] paramList = url.split("\\?")[1].split("&");
						for(int i=0;i<paramList.length;i++){
							String[] param = paramList[i].split("=");
							String key = param[0];
							String value = "";
							// Pairs without exactly one '=' keep the empty value, so "flag" and
							// "k=a=b" both store "". A repeated key keeps its last value.
							if(param.length==2) {
								value = URLDecoder.decode(param[1], "UTF-8");
							}
                            getContentData().put(key,value);
						}

					} catch( Exception e ){
						e.printStackTrace();
					}
					if(isAudiobook(AudioViewerActivity.this)) {
						// The javascript: URL reads the hidden input's value and hands it to
						// HtmlBridge.getHtml through the interface registered as "Android" in
						// onCreate. This needs JavaScript enabled in configureWebView.
						view.loadUrl("javascript:window.Android.getHtml(document.getElementById('hf_Audiobook_Json').value);");
					}

				}
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Returning the superclass result lets the WebView load every link itself.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return super.shouldOverrideUrlLoading(view, request);

		}
	}
	
	private class AudioChromeClient extends WebChromeClient
    {
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);
        }

    }

	/**
	 * super is not called, so Back alone never closes the viewer. Only the confirm button blanks
	 * the WebView and finishes, and setCancelable(false) keeps the dialog from being dismissed by
	 * Back.
	 */
	@Override
	public void onBackPressed() {

		//확인 메시지 창
		// 대화상자 만들기
		AlertDialog.Builder builder = new AlertDialog.Builder(AudioViewerActivity.this, R.style.AppCompatAlertDialogStyle);

		// 대화상자 설정하기
		builder.setTitle("종료").setMessage("종료하시겠습니까?").setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		}).setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				getWebView(AudioViewerActivity.this).loadUrl("about:blank");
				finish();
			}
		}).setIcon(R.drawable.exit).setCancelable(false);

		// 대화상자 생성하기
		builder.create();

		// 대화상자 보여주기
		builder.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Without extras the activity shows an error toast and finishes. finish() does not return,
		// so the rest of onCreate still runs and loads the default about:blank.
		if(extras != null) {
			url = getIntent().getExtras().getString("URL");
			Log.e("URL",url);
			// AudiobookViewer is tested first, so a URL containing both names is treated as an
			// audiobook. Any other URL rotates with the sensor and clears both flags.
			if(url.contains("AudiobookViewer")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				audiobook = true;
			}else if(url.contains("ElearningViewer")){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				elearning = true;
			}else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				audiobook = false;
				elearning = false;
			}
		}else{
			Toast.makeText(AudioViewerActivity.this, "오류가 발생하여 열람에 실패하였습니다.", Toast.LENGTH_LONG).show();
			finish();
		}

		setContentView(R.layout.activity_audioviewer);
		 
	    webView = (WebView) findViewById(R.id.audioView);
	    configureWebView(webView);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be assigned before message 111 is sent below, because the handler builds the dialog
		// from it.
		context = AudioViewerActivity.this;
		// Registered before loadUrl so the first page can already call window.Android.
		webView.addJavascriptInterface(new HtmlBridge(), "Android");

		webView.loadUrl(url);
		// Only audiobooks show the overlay, and it stays until the bridge sends 112.
		if(audiobook){
			handler.sendEmptyMessage(111);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Blanks the WebView and closes the dialog so it is not left attached to the destroyed
		// activity.
		webView.loadUrl("about:blank");
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
	}

	/**
	 * JavaScript is required by the bridge and the injected javascript: URL. Wide viewport,
	 * overview mode and a 1 percent initial scale fit the page to the screen, and LOAD_NO_CACHE
	 * fetches every page from the network.
	 */
	private void configureWebView(WebView view) {
		view.getSettings().setJavaScriptEnabled(true);//자바 스크립트 사용
		view.getSettings().setUseWideViewPort(true);//web페이지가 view기능을 제공 하도록 설정
		view.getSettings().setLoadWithOverviewMode(true);

		view.setInitialScale(1);

		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		view.setWebViewClient(new AudioWebViewClient());
		view.setWebChromeClient(new AudioChromeClient());

		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int verCode = pi.versionCode;
		String oldUa = view.getSettings().getUserAgentString();
		// Keeps the default user agent and appends the version code and app ID. For example,
		// version code 42 gives "<default>_version=42;<AppID>;webview".
		String eBookUserAgent = oldUa+"_version="+verCode+";"+ getString(R.string.AppID)+ ";webview";
		view.getSettings().setUserAgentString(eBookUserAgent);
	}

    class HtmlBridge {

        @JavascriptInterface
        public void getHtml(String str) {
            Log.d("html", str.toString());
            if (isAudiobook(AudioViewerActivity.this)) {
                try {
                    // Expects a root array whose element 0 holds RESULT_WEB[0].streamContentsList.
                    // A missing key or index throws and is caught below.
                    JSONArray jsonArrayRoot = new JSONArray(str);
                    JSONObject jsonObject = jsonArrayRoot.getJSONObject(0);
                    JSONArray jsonArrayWeb = jsonObject.getJSONArray("RESULT_WEB");

                    jsonObject = jsonArrayWeb.getJSONObject(0);

                    JSONArray jsonArray = jsonObject.getJSONArray("streamContentsList");
                    // A second root entry overrides each web item's streamurl, by index, with the
                    // one from its RESULT_MOBILE list, but only when both lists have the same
                    // length. For example, 3 web and 3 mobile items replace all three URLs, while
                    // 3 and 2 replace none.
                    if(jsonArrayRoot.length()==2){
                        jsonObject = jsonArrayRoot.getJSONObject(1);
                        JSONArray jsonArrayMb = jsonObject.getJSONArray("RESULT_MOBILE");
                        jsonObject = jsonArrayMb.getJSONObject(0);
                        JSONArray jsonArrayMobile = jsonObject.getJSONArray("streamContentsList");
                        if(jsonArray.length() == jsonArrayMobile.length()){
                            for(int i = 0;jsonArray.length()>i;i++){
                                jsonArray.getJSONObject(i).put("streamurl",jsonArrayMobile.getJSONObject(i).getString("streamurl"));
                            }
                        }
                    }

                    // The player gets the possibly merged list as JSON text, and gets the query
                    // map as a Serializable extra only when the viewer URL had parameters.
                    Intent intent = new Intent(AudioViewerActivity.this, AudioPlayerActivity.class);
                    intent.putExtra("data", jsonArray.toString());
                    if(getContentData() .size()>0) {
                        intent.putExtra("contentData", getContentData());
                    }
                    AudioViewerActivity.this.startActivity(intent);
                    handler.sendEmptyMessage(112);
                    // Finishing right after startActivity keeps this viewer out of the back stack
                    // behind the player.
                    AudioViewerActivity.this.finish();

                } catch (Exception e) {
                    // On any parse failure the player is not started, and the loading overlay
                    // stays over the hidden WebView.
                    e.printStackTrace();
                }
            } else {
                isElearning(AudioViewerActivity.this).booleanValue();
            }

        }
    }

}
