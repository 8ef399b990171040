/*
 * Shows library web pages in a WebView and intercepts special URLs instead of loading them. A
 * content-get URL is decoded and either reopens an already registered book or starts the download
 * screen. A content-remove URL deletes local files and database rows, a play-audio URL opens the
 * audio viewer, and intent or market URLs launch other apps. Page callbacks drive one shared
 * progress dialog, the offline layout and the host's title. Connectivity broadcasts toggle the
 * offline layout; the receivers are registered in onCreateView and unregistered in onDestroy, and
 * the host activity must implement CloseListener.
 */
package app.library.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.R;
import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.SqliteManager;
import app.content.StorageMaster;
import app.database.LibraryDatabase;
import popup.PasswordDialog;
import android.app.ProgressDialog;
import app.download.ByteCodec;
import app.download.NetworkStatusUtil;
import app.listener.CloseListener;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.LoadingDialog;
import app.settings.AppSettings;
import app.storage.ContentCleaner;
import app.storage.DownloadTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.epublib.AudioViewerActivity;
import com.welvidex.ebooklib.epublib.DownloadingActivity;

import java.net.URLDecoder;
import java.util.HashMap;

public class LibraryWebFragment extends Fragment {
	
	private WebView webView;
	private LinearLayout offlineLayout;
	private TextView errorText;
	private FirebaseCrashlytics crashReporter;
	/**
	 * Set when the view is created, when a link points at the current URL and after a navigation
	 * exception; onPageFinished clears it, and below SDK 23 it first triggers one extra reload.
	 */
	private boolean needsReload;
	
	/**
	 * Each Handler below is built with the no-argument constructor during field initialisation, so
	 * its messages run on the looper of the thread that constructs the fragment.
	 */
	private class UrlActionHandler {
		
		private AlertHandler alertHandler = new AlertHandler();
		private NetworkCheckHandler networkHandler = new NetworkCheckHandler();
		private ProgressHandler progressHandler = new ProgressHandler();
		private ResultHandler resultHandler = new ResultHandler();
		
		/**
		 * Shows msg.obj as an alert message; pressing OK also cancels the shared download dialog.
		 */
		private class AlertHandler extends Handler {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try{
					new AlertDialog.Builder(getActivity())
									.setMessage(msg.obj.toString())
									.setPositiveButton(getResources().getString(R.string.ok), 
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if(downloadDialog != null)
														downloadDialog.cancel();
												}
									}).show();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Runs after a completed download: it updates the dialog text, then opens the first book
		 * at once when auto-open is set, or asks first with an OK and a negative button.
		 */
		private class NetworkCheckHandler  extends Handler {
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try{
					if(downloadDialog != null)
						downloadDialog.messageText.setText(getResources().getString(R.string.creating_db));
					if(AppSettings.isAutoOpenUse(getContext())){
						if(downloadDialog != null)
							downloadDialog.cancel();
						BookLauncher.openFirstBook(getActivity());	
					}else{
						new AlertDialog.Builder(getActivity())
						.setCancelable(false)
						.setMessage(getResources().getString(R.string.success_download))
						.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(downloadDialog != null)
										downloadDialog.cancel();
									
									BookLauncher.openFirstBook(getActivity());	
								}
						})
						.setNegativeButton("취소"
								,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if(downloadDialog != null)
											downloadDialog.cancel();
									}
							}).show();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Replaces the download dialog's message with the text of msg.obj.
		 */
		private class ProgressHandler  extends Handler {
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try{
					if(downloadDialog != null)
						downloadDialog.messageText.setText(msg.obj.toString());
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * msg.obj carries an order sequence; the matching record is looked up and opened, with a
		 * password check that depends on its storage.
		 */
		private class ResultHandler  extends Handler {
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try{
					if(downloadDialog != null)
						downloadDialog.cancel();
					
					try{
						String orderSeq = String.valueOf(msg.obj);
						LibraryDatabase db = SqliteManager.getInstance(getActivity());
						ContentRecord record = ContentQuery.findContentByOrderSeq(db, orderSeq);
						
						// Storage id 1 opens without any storage lookup or password.
						if(record.storageId == 1){
							BookLauncher.openBookAfterCheck(getActivity(), record);
						}else{
							final HashMap<String,String> strMap = StorageMaster.findStorage(db, null, record.storageId);
							if(strMap.get("SM_STORAGE_PASSWORD").length() > 0){
								// Matching the current bookshelf id skips the password prompt.
								if(AppSettings.getCurrentBookshelfId(getActivity()) == record.storageId){
									BookLauncher.openBookAfterCheck(getActivity(), record);	
								}else{
									final PasswordDialog dialog = new PasswordDialog(getActivity());
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();
									dialog.titleView.setText(strMap.get("SM_STORAGE_TITLE"));
									
									// Empty input only shows a toast and leaves the dialog open; a
									// wrong password toasts and keeps it open; a match dismisses
									// it and opens the book.
									dialog.confirmButton.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if(dialog.passwordInput.getText().toString().length() == 0){
												Toast.makeText(getActivity(), "암호를 입력해주세요.", Toast.LENGTH_LONG).show();
											}else{
												if(strMap.get("SM_STORAGE_PASSWORD").toString().equals(dialog.passwordInput.getText().toString())){
													dialog.dismiss();
													BookLauncher.openBookAfterCheck(getActivity(), record);
												}else
													Toast.makeText(getActivity(),"비밀번호가 틀렸습니다.", Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Strips the content-get prefix and a leading '?', decodes the rest with ByteCodec and
		 * parses it as query pairs into urlParams. The order_seq value then decides between
		 * offering to open a registered book and offering a download.
		 */
		private void handleOrderUrl(final String url){
			HashMap<String,String> urlParams = new HashMap<String,String>();
			if(url.startsWith(getActivity().getString(R.string.url_content_get))){
				final String params = url.startsWith(getActivity().getString(R.string.url_content_get)) ? url.substring(getActivity().getString(R.string.url_content_get).length()) : url.substring(33);
				String base64param = params.startsWith("?") ? params.substring(1,params.length()) : params;
				String orderEnc = new String(ByteCodec.decode(base64param)).trim();
				try {
					String[] arrParam;
					// The resource flag is read as a boolean. When it is true, the decoded text is
					// the query itself; when it is false, only the part after the first '?' is
					// parsed, so "x?order_seq=12" yields "order_seq=12".
					if(Boolean.parseBoolean(getActivity().getString(R.string.enable_under_market_ver9))){
						arrParam = orderEnc.split("&");
					}else{
						String[] enc = orderEnc.split("\\?");
						arrParam = enc[1].split("&");
					}
					
					// Pairs are split on '=' and values are URL-decoded, so
					// "order_seq=12&book_nm=A%20B" gives order_seq 12 and book_nm "A B". A pair
					// without exactly two parts, such as "a" or "a=b=c", is stored with an empty
					// value, and a repeated key keeps its last value.
					for(int i=0;i<arrParam.length;i++){
						String key = arrParam[i].split("=")[0];
						if(arrParam[i].split("=").length == 2){
							String val = URLDecoder.decode(arrParam[i].split("=")[1], "UTF-8");
							urlParams.put(key, val);
						}else{
							String val = "";
							urlParams.put(key, val);
						}
					}
					
					LibraryDatabase db = SqliteManager.getInstance(getActivity());
					
					// Already registered: confirming posts the order sequence to resultHandler.
					// Otherwise confirming starts DownloadingActivity with the original URL under
					// request code 11.
					if(ContentQuery.existsByOrderSeq(db, urlParams.get("order_seq"))){
						final String orderSeq = urlParams.get("order_seq");
						AlertDialog.Builder alert =  new AlertDialog.Builder(getActivity());
						alert.setTitle(getActivity().getString(R.string.success_order));
						alert.setMessage(urlParams.get("book_nm") + getString(R.string.success_order_existed));
						alert.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								// Sending through resultHandler makes the open step run later from
								// the handler's queue, not inside the click callback.
								Message m = new Message();
								m.obj = orderSeq;
								resultHandler.sendMessage(m);
							}
						});
						alert.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								if(downloadDialog != null)
									downloadDialog.cancel();
								dialog.dismiss();
							}
						});
						alert.show();
					}else{
						AlertDialog.Builder alert =  new AlertDialog.Builder(getActivity());
						alert.setTitle(getActivity().getString(R.string.success_order));
						alert.setMessage(urlParams.get("book_nm") + getActivity().getString(R.string.success_order_need_down));
						alert.setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								if(downloadDialog != null)
									downloadDialog.cancel();
								Intent intent = new Intent(getActivity(), DownloadingActivity.class);
								intent.putExtra("contentUrl", url);
								getActivity().startActivityForResult(intent, 11);
							}
						});
						alert.setNegativeButton(getActivity().getString(R.string.cancel), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								if(downloadDialog != null)
									downloadDialog.cancel();
								dialog.dismiss();
							}
						});
						alert.show();
					}
				}catch(Exception e){
					e.printStackTrace();
					if(downloadDialog != null)
						downloadDialog.cancel();
					Toast.makeText(getActivity(), "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		/**
		 * Stops any earlier task, then reuses or lazily creates the shared LoadingDialog. It shows
		 * the dialog and hands the URL to handleOrderUrl synchronously.
		 */
		public void startDownload(final String url) {
			if(downloadTask != null){
				downloadTask.stop();
				downloadTask = null;
			}
			
			if(downloadDialog == null){
				downloadDialog = new LoadingDialog(getActivity());
				downloadDialog.setCancelable(true);
			}
			
			downloadDialog.show();
			// The listener is replaced on every call, so cancelling the dialog from any of the
			// order alerts also stops whatever downloadTask is current.
			downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(downloadTask != null){
						downloadTask.stop();
						downloadTask = null;
					}
				}
			});
			
			downloadDialog.showLoading();
			downloadDialog.layout.setVisibility(View.GONE);
			downloadDialog.messageText.setText("파일을 내서재에 등록중입니다.");

			handleOrderUrl(url);
		}
	}
	
	private UrlActionHandler urlHandlers = new UrlActionHandler();
	private DownloadTask downloadTask = null; 
	/**
	 * Page-load progress dialog, shown in onPageStarted and shouldOverrideUrlLoading and dismissed
	 * on finish or on a final error.
	 */
	private ProgressDialog loadingDialog = null;
	/**
	 * Shared by all URL handlers and created once; later calls reuse the same instance.
	 */
	private LoadingDialog downloadDialog = null;
	
	private WifiReceiver wifiReceiver = new WifiReceiver();
	private NetworkReceiver networkReceiver = new NetworkReceiver();
	
	/**
	 * A connect type of 0 shows the offline layout; any other value hides it.
	 */
	public class WifiReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(NetworkStatusUtil.getNetworkConnectType(getActivity()) == 0){ 
				offlineLayout.setVisibility(View.VISIBLE);
			}else{
				offlineLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same check as WifiReceiver, except that when connected and the URL argument is empty it
	 * calls the host's onNetworkConnected and leaves the layout as it is.
	 */
	public class NetworkReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(NetworkStatusUtil.getNetworkConnectType(getActivity()) == 0){
				offlineLayout.setVisibility(View.VISIBLE);
			}else{
				if(getArguments().getString("URL").equals("")){
					navigationCallbacks.onNetworkConnected();
				}else
					offlineLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private CloseListener navigationCallbacks = null;
	
	@Override
	public void onResume() {
		Log.d(getClass().getSimpleName(), "onResume()");
		super.onResume();
	}
	
	/**
	 * Enables JavaScript and popup windows, disables the cache, fixes text zoom at 100% and
	 * appends app data to the user agent. For example, versionCode 57 and app name "Lib" append
	 * "_version=57;Lib;webview".
	 */
	public void configureWebView(WebView webView){
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setTextZoom(100);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		
		PackageInfo pi = null;
		try {
			pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		int version = pi.versionCode;
		
		String defaultUserAgent = webView.getSettings().getUserAgentString() + "_version=" + version + ";" + getString(R.string.appName) + ";webview";
		webView.getSettings().setUserAgentString(defaultUserAgent);
		Log.w("webagent", webView.getSettings().getUserAgentString());
		
		webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	}
	
	private Activity activity = null;
	/**
	 * Counts consecutive main-frame load errors; only shouldOverrideUrlLoading resets it, so
	 * reloads made after an error keep counting.
	 */
	private int redirectCount = 0;
	private String defaultTitle = "";
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			if(activity instanceof Activity){
				this.activity = (Activity) activity;
				navigationCallbacks = (CloseListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_library_2, container, false);

		crashReporter = FirebaseCrashlytics.getInstance();
		crashReporter.setCrashlyticsCollectionEnabled(true);
		
		needsReload = true;
		
		loadingDialog = new ProgressDialog(getActivity());
		webView = (WebView) view.findViewById(R.id.webView1);
		offlineLayout = (LinearLayout) view.findViewById(R.id.offline_layout);
		errorText = (android.widget.TextView) view.findViewById(R.id.errortext);
		
		// The WebView is configured and both clients are set before loadUrl, so the first page's
		// callbacks already reach this fragment.
		configureWebView(webView);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		webView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on key-up only and consumes it; the matching key-down returns false. The
				// host is closed when there is no history left.
				if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()){
					if (!webView.canGoBack())
						navigationCallbacks.close();
					else
						webView.goBack();
					
					return true;
				}
				
				return false;
			}
	    });
		
		webView.setWebChromeClient(new TitleChromeClient());
		webView.setWebViewClient(new ReaderWebViewClient());
		webView.loadUrl(getArguments().getString("URL"));
		
		getActivity().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")); 
		getActivity().registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		defaultTitle = getString(R.string.app_title);
		
		// This dialog stays up until onPageFinished or a final main-frame error dismisses it.
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the two registerReceiver calls in onCreateView.
		getActivity().unregisterReceiver(wifiReceiver);
		getActivity().unregisterReceiver(networkReceiver);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// With activity null, shouldOverrideUrlLoading returns false for every URL and lets the
		// WebView load it itself.
		activity = null;
	}

	public class TitleChromeClient extends WebChromeClient{
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			navigationCallbacks.updateTitle(title);
		}
	}
	
	public class ReaderWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.w("webview","onPageFinished");
			String title = view.getTitle();
			Log.w("webview",title);
			try{
				// Pages whose title contains "LoginRedirect" do not update the host title or
				// signal page loaded, but the progress dialog is still dismissed.
				if(title.indexOf("LoginRedirect") >= 0){
					Log.w("webview","onPageFinished Loading");
				}else{
					Log.w("webview","onPageFinished not Loading");
					navigationCallbacks.updateTitle(title);
					navigationCallbacks.onPageLoaded();
				}
					
				
				if(loadingDialog != null)
					loadingDialog.dismiss();
				
				// Below SDK 23 the first finished page with needsReload set is reloaded once; from
				// 23 up the flag is only cleared.
				if(needsReload){
					needsReload = false;
					if(Build.VERSION.SDK_INT < 23)
						view.reload();
				}
				
				needsReload = false;
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("URL=", url);
			try{
				if(!loadingDialog.isShowing())
					loadingDialog.show();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			super.onReceivedError(view, request, error);
			// Subresource failures such as images or scripts are ignored; only the main document
			// counts.
			if(!request.isForMainFrame())
				return;
			Log.e("test","recevie error");
			
			crashReporter.log("onReceivedError");
			crashReporter.log("URL : " + view.getUrl());
			if (Build.VERSION.SDK_INT >= 23)
				crashReporter.log("Error : " + error.getDescription().toString());
			crashReporter.recordException(new RuntimeException("LibraryFrag receive erorr"));
			
			// retry a few times before showing the offline view
			redirectCount ++;
			// With the counter starting at 0, the first and second errors reload the page; the
			// third falls through and shows the offline layout.
			if(redirectCount < 3){
				try {
					Thread.sleep(50);
					view.reload();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			Log.d("WebView", "onReceivedError!!");
			// WebResourceError.getDescription exists only from API 23, so older devices keep the
			// existing error text.
			if (Build.VERSION.SDK_INT >= 23)
				errorText.setText(error.getDescription());
			offlineLayout.setVisibility(View.VISIBLE);
			try{
				if(loadingDialog !=null && loadingDialog.isShowing())
					loadingDialog.dismiss();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			Log.e("test","ssl");
			
			String currentURL = view.getUrl();
			
			if(currentURL.startsWith("http://"))
				view.loadUrl(currentURL.replace("http://", "https://"));
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try{
				// If the dialog's owner activity is finishing, a new ProgressDialog is made on the
				// current context; with no owner nothing is shown.
				if(loadingDialog.getOwnerActivity() != null){
					if(loadingDialog.getOwnerActivity().isFinishing()){
						if(getContext() != null){
							loadingDialog = new ProgressDialog(getContext());
							if(!loadingDialog.isShowing())
								loadingDialog.show();
						}
					}else{
						if(!loadingDialog.isShowing())
							loadingDialog.show();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Every intercepted navigation starts the error retry count afresh and hides the
			// offline layout.
			redirectCount = 0;
			Log.i("url", ""+ url.toString());
			try{
				offlineLayout.setVisibility(View.GONE);
			}catch(Exception e){
				e.printStackTrace();
			}
			
			if(activity != null){
				if(url.startsWith(activity.getString(R.string.url_contentremove_get))){
					try{
						// The order sequence is the text after the prefix plus "orderid=": a URL
						// of prefix + "orderid=42" gives "42". The page reloads even when no
						// record is found or the deletion fails.
						String orderSeq = url.substring(activity.getString(R.string.url_contentremove_get).concat("orderid=").length(), url.length());
						ContentRecord record = ContentQuery.findContentByOrderSeq(SqliteManager.getInstance(activity), orderSeq);
						
						if(record != null){
							ContentCleaner.deleteItemFiles(activity, record);
							ContentMasterDao.deleteContent(SqliteManager.getInstance(activity), record.contentId, record.storageId);	
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					
					view.reload();
				}else if(url.startsWith(activity.getString(R.string.url_content_get))){
					try {
						// Registration is handled in-app; the method then reaches the final return
						// true, so the WebView does not load this URL.
						urlHandlers.startDownload(url);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(activity, "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
					}
				}else if(url.startsWith(activity.getString(R.string.url_playaudio_get))){
					try {
						// The text after the prefix is URL-decoded and passed to
						// AudioViewerActivity as its "URL" extra.
						url = url.substring(activity.getString(R.string.url_playaudio_get).length(), url.length());
						url = URLDecoder.decode(url,"utf-8");
						Intent intent = new Intent(getContext(), AudioViewerActivity.class);
						intent.putExtra("URL", url);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(activity, "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
						return false;
					}
	
				}else if(url.startsWith("intent://")){
					try {
						// The component and selector are cleared and the browsable category is
						// added before launch. If a named package has no launch intent, its market
						// details page is opened. A parse failure returns false, so the WebView
						// tries the URL itself.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						if(intent.getPackage() == null || activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null){
							startActivity(intent);
						}else //앱이 설치되어 있지않을경우. 설치.
						{
							Log.e("intent receive", "package search null");
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id="+intent.getPackage()));
							startActivity(marketIntent);
						}
					} catch (Exception e) {
						//intent://  URI 형식에서 예외 발생.
	
						crashReporter.log(url);
						crashReporter.recordException(new RuntimeException("Extra App Call erorr"));
						e.printStackTrace();
						return false;
					}
				}
				else if(url.startsWith("market://")){
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}
				else{
					// Ordinary links return false so the WebView loads them. A link equal to the
					// current URL sets needsReload and reloads instead. Below SDK 23 with
					// needsReload set, links outside the main URL are also loaded explicitly.
					try{
						String currentURL = view.getUrl();
						if(currentURL == null)
							return false;
		
						if(currentURL.equals(url)){
							needsReload = true;
							view.reload();
							return false;
						}
		
						if(Build.VERSION.SDK_INT < 23 && needsReload && !url.startsWith(activity.getString(R.string.url_main))){
							view.loadUrl(url);
						}
						return false;
					}catch(Exception e){
						e.printStackTrace();
						Log.d("WebView", "Exception!!");
						needsReload = true;
	
						return false;
					}
				}
				// Reached by every handled custom scheme that did not return earlier, which keeps
				// the WebView from loading it.
				return true;
			}
			return false;
		}
	}
}
