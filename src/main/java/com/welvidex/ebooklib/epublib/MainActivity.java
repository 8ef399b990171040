/*
 * Runs the main screen of a library e-book app. It picks the first screen from the network type
 * and login state, loads the logged-in library's web menu from its site, and swaps fragments into
 * the mainheaderlayout container, while setScreenMode keeps the toolbar buttons and bottom menu
 * icons in step. Library rows come from LibraryMaster as HashMaps keyed by LM_ columns, and
 * LoginUrlBuilder turns them into signed page URLs, branching on libtype (1 b2b, 2 b2c, 3 school),
 * which onCreate sets once. Menu items fetched by MenuLoadTask are cached in the static
 * mlibrarydatas list, which the drawer, the settings button and the push dialogs all index into,
 * so it is cleared before every reload and on logout. Push messages arrive as broadcasts handled
 * by mfcmMessageReceiver, and scanner, reader and bookshelf results all come back through
 * onActivityResult, keyed by request code.
 */
package com.welvidex.ebooklib.epublib;

import app.api.ApiService;
import app.converter.ConverterFactory;
import app.download.DeviceIdProvider;
import app.download.FileUtil;
import app.download.FileUtil2;
import app.download.NetworkStatusUtil;
import app.library.ui.GbiListFragment;
import app.library.ui.LibraryListFragment;
import app.library.ui.LibraryWebFragment;
import app.library.ui.LoginFragment;
import app.library.ui.RentalFragment;
import app.library.ui.SettingsFragment;
import app.library.ui.ShelfFragment;
import app.library.ui.WebViewFragment;
import app.listener.CloseListener;
import app.reader.launcher.BookLauncher;
import app.reader.launcher.LoadingDialog;
import app.content.BookListTable;
import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.ContentRecord;
import app.content.LibraryDbHelper;
import app.content.LibraryMaster;
import app.content.ReadStatusMaster;
import app.content.ReadStatusRecord;
import app.content.SqliteManager;
import app.content.StorageMaster;
import app.database.LibraryDatabase;
import app.common.BaseActivity;
import app.common.BookListSyncTask;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import app.storage.ContentCleaner;
import app.storage.StoragePaths;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.welvidex.ebooklib.abooka.AbookaImportEbook_Activity;
import com.welvidex.ebooklib.epublib.fragment.DrawerNavigationFragment;
import com.welvidex.ebooklib.epublib.ui.BookshelfActivity;
import com.welvidex.ebooklib.retrofit.XmlForm.BookLoanReqForm;
import com.welvidex.ebooklib.retrofit.XmlForm.ErrorForm;
import com.welvidex.ebooklib.retrofit.XmlForm.FCMForm;
import com.welvidex.ebooklib.retrofit.XmlForm.Info;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryForm;
import com.welvidex.ebooklib.retrofit.XmlForm.LibraryVersionForm;
import com.welvidex.ebooklib.retrofit.XmlForm.Menu;
import com.welvidex.ebooklib.retrofit.XmlForm.MenuListForm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lint's NewApi check is off for the whole class, which covers calls such as Context.getDrawable
 * in onCreate; the only explicit SDK guard is the TIRAMISU check around registerReceiver. Drawer
 * taps arrive through NavigationDrawerCallbacks and a close request through CloseListener. Most
 * public click methods take a View, and several are also called directly with null from code.
 */
@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements DrawerNavigationFragment.NavigationDrawerCallbacks,CloseListener{

    /**
     * Static flag that the two buttons of the setting_feedback dialog write just before it is
     * passed to sendAppInfoMail; true means the mail body gets device details and the phone
     * number, false keeps only the login fields.
     */
    private static  boolean feedbackcheck = false;


    /**
     * Deep link taken from the "downuri" extra when the app starts logged out with launch extras;
     * onLoginCompleted opens it once through a package-restricted VIEW intent and sets it back to
     * null, so a later login does not reopen it.
     */
    private String downloadUri = null;
    /**
     * The one tracked menu loader; initLibraryData, reloadMenu, onLoginCompleted and openLibrary
     * all cancel the current one before assigning a new one, so at most one is referenced at a
     * time.
     */
    private MenuLoadTask menuLoadTask = null;
    private DrawerNavigationFragment mNavigationDrawerFragment;
    /**
     * Menu entries for the logged-in library, each a HashMap with TITLE and URL (b2c entries also
     * LEVEL and KEY). It is static, so it outlives this activity instance. onPostExecute fills it
     * on the main thread, while onPreExecute and onLoggedOut clear it. Index 0 is the landing page
     * for the push dialogs, the menu load and showloanDialog.
     */
    private static ArrayList mlibrarydatas = new ArrayList();
    private Toolbar toolbar ;

    /**
     * Null until onCreate; logUserName, syncLibraryList, the library-version failure path and the
     * scan error path all call it, so none of them may run before onCreate.
     */
    private FirebaseCrashlytics firebaseCrashlytics = null;

    /**
     * Screen modes for showScreen and setScreenMode. They must stay final with constant
     * initialisers, because that makes them constant variables, which the switch in setScreenMode
     * needs for its case labels. modeRental is used for every library web page, not only a rental
     * list.
     */
    final int modeDownload  = 1;
    final int modeRental    = 2;
    final int modeHelp      = 3;
    final int modeSetings   = 4;
    final int modeGbi      = 5;

    /**
     * Toolbar widgets looked up from the bannertoolbar layout in onCreate; every show/hide helper
     * below dereferences them, so those helpers work only after onCreate.
     */
    private TextView mtitleText ;
    private ToggleButton menutoggle;
    private Button loginbutton;
    private Button qrLoginbutton;
    /**
     * Bottom menu icons and their labels, paired by position (Down, Return, Rental, Feed,
     * Setting); setScreenMode highlights one pair and dims the other four.
     */
    private ImageView b2cMenuDown;
    private ImageView b2cMenuReturn;
    private ImageView b2cMenuRental;
    private ImageView b2cMenuFeed;
    private ImageView b2cMenuSetting;

    private TextView b2tMenuTextDown;
    private TextView b2tMenuTextReturn;
    private TextView b2tMenuTextRental;
    private TextView b2tMenuTextFeed;
    private TextView b2tMenuTextSetting;

    private Button logoutbutton;
    private Button settingsbutton;
    /**
     * Shared Retrofit client and service. showloanDialog, initLibraryData, MenuLoadTask and
     * openLibrary each overwrite them for their own base URL, so they hold whatever the last of
     * those set, including a MenuLoadTask writing from its background thread.
     */
    private Retrofit m_retrofit;
    private ApiService service;
    private BookListSyncTask mBookListSyncTask;

    /**
     * Fragment references kept so that toolbar buttons and activity results can reach the live
     * instance; each is replaced by a new fragment whenever its screen is opened again.
     */
    private ShelfFragment m_bookshelfFragment = null;
    private RentalFragment m_rentalFragment = null;
    private LibraryListFragment m_librayListFragment = null;
    private LibraryWebFragment m_libraryWebFragment = null;
    private GbiListFragment m_gbiListFragment = null;
    private LoginFragment m_loginLogoutFragment  = null;

    /**
     * 0 until onCreate maps the libType resource: "b2b" gives 1, "b2c" gives 2, "school" gives 3.
     * Types 1 and 3 share the company/no-company login URL builders, type 2 uses the b2c builder,
     * and type 3 also deletes the library row when its data is removed.
     */
    private int libtype = 0;


    /**
     * Handed to BookListSyncTask in syncLibraryList. It is created during field initialisation
     * with the no-argument Handler constructor, so it is bound to the looper of the thread that
     * creates the activity, and handleMessage runs there.
     */
    private FcmTokenHandler mFcmTokenHandler = new FcmTokenHandler();

    /**
     * Static so that showLoadingDialog and hideLoadingDialog share one reference even when the
     * dialog was made for another Activity; each show call replaces it.
     */
    private static LoadingDialog mLoadingDlg = null;

    private static boolean onLogined = false;

    /**
     * Receives the push actions listed in getReceiverIntentFilter, including the ones onCreate
     * re-sends from its own launch intent. Before branching, it opens the database and loads the
     * row for the current library id; QNA, NOTICE and NEWBOOK replace that row when the message
     * names another library. Any exception in the branches is printed and the broadcast is
     * dropped.
     */
    private final BroadcastReceiver mfcmMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // The FCMForm payload from the FCM_MAP extra; the RENTAL, DELETE, QNA, NOTICE and
                // NEWBOOK branches read it, and the token-refresh branch never touches it.
                FCMForm mHashmap  = (FCMForm) intent.getSerializableExtra("FCM_MAP");
                LibraryDatabase sqlitem = SqliteManager.getInstance(MainActivity.this);
                HashMap libraryinfo = LibraryMaster.findLibrary(sqlitem,null, AppSettings.getUserId(MainActivity.this));

                    // Auto-loan push: only a message with an order number gets the loan dialog,
                    // and a failure inside showloanDialog is printed by the inner catch.
                    if(action.equals("ACTION_FCM_MSG_RENTAL")){

                        if (mHashmap.getOrderNo() != null) {
                            try{
                                showloanDialog(mHashmap,libraryinfo);
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }}} else if(action.equals("ACTION_FCM_MSG_DELETE")) {
                        // Auto-return push: with an order number, it switches to the first menu
                        // page when mlibrarydatas is non-empty, and removes the local copy of
                        // that order's book either way.
                        if (mHashmap.getOrderNo() != null) {
                                if (!mlibrarydatas.isEmpty()) {
                                    showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));
                                }
                                MainActivity.this.autoDownloadOrder(mHashmap.getOrderNo());
                            }
                    }else if(action.equals("ACTION_FCM_MSG_QNA")){
                        // The QNA, NOTICE and NEWBOOK branches build the same kind of URL. link is
                        // the library's LM_SITE_URL followed by the message's relative link, and
                        // url wraps it in a signed login URL for that library's member. For
                        // libtype 1 or 3, the noneCompanyCodeUame resource picks
                        // buildNoCompanyLoginUrl over buildLoginUrl, which also takes the
                        // inAppPocket flag. libtype 2 uses buildB2cLoginUrl, and any other type
                        // leaves url empty.
                        String link = "";
                        String url = "";
                       // When the message is for a library other than the current one, that
                       // library's own row is loaded, so the site URL, member sequence and HMAC
                       // key all come from it; the dialog text then names that library too.
                       if(!AppSettings.getUserId(MainActivity.this).equals(mHashmap.getLibraryNo())){
                           libraryinfo = LibraryMaster.findLibrary(sqlitem, null, mHashmap.getLibraryNo());
                           link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                           String finalLink1 = link;
                           if(libtype == 1 || libtype == 3){
                               if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                   url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink1,(String) libraryinfo.get("LM_HMAC_KEY") );
                               }else{
                                   url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)) );
                               }
                           }else if(libtype ==  2 ){
                               url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"));
                           }
                       }else{
                           link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                           String finalLink = link;
                           if(libtype == 1 || libtype == 3){
                               if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                   url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink,(String) libraryinfo.get("LM_HMAC_KEY") );

                               }else{
                                   url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)) );
                               }
                           }else if(libtype ==  2 ){
                               url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this),finalLink,(String) libraryinfo.get("LM_HMAC_KEY"));
                           }
                       }

                        // url is assigned in several branches, so it is not effectively final;
                        // Java lets the anonymous click listener below capture only a local that
                        // is, hence the copy into finalUrl.
                        String finalUrl = url;
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this,R.style.alert_dialog);
                            builderSingle.setTitle("QNA");
                            // The message is the member id followed by text saying that an answer
                            // was posted to their inquiry at the named library.
                            builderSingle.setMessage(mHashmap.getMemId() + "님이 " + libraryinfo.get("LM_TITLE") +"에 접수한 문의글에답변이 게시되었습니다.");
                            builderSingle.setNegativeButton(
                                    "닫기",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        // Confirm opens the signed URL. With an empty menu list it only dismisses.
                        // Otherwise it first sets the screen to the first menu entry's title in
                        // modeRental, then puts a LibraryWebFragment carrying the URL under the
                        // "URL" argument into mainheaderlayout.
                        builderSingle.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                if (mlibrarydatas.isEmpty()){
                                    dialog.dismiss();
                                    return;
                                }
                                showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));
                                Bundle bundle = new Bundle();
                                bundle.putString("URL", finalUrl);
                                Fragment mFrament = new LibraryWebFragment();
                                mFrament.setArguments(bundle);
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();

                                dialog.dismiss();
                            }

                        });

                            builderSingle.show();

                    }else if(action.equals("ACTION_FCM_MSG_NOTICE")) {
                        // Notice push: the same URL building as for QNA, with a dialog saying the
                        // library posted a notice; confirm behaves as in QNA.
                        String url = "";
                        String link = "";
                       if(!AppSettings.getUserId(MainActivity.this).equals(mHashmap.getLibraryNo())){
                           libraryinfo = LibraryMaster.findLibrary(sqlitem, null, mHashmap.getLibraryNo());
                           link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                           String finalLink1 = link;
                           if(libtype == 1 || libtype == 3){
                               if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                   url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"));
                               }else{
                                   url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                               }
                           }else if(libtype ==  2 ){
                               url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"));
                           }
                       }else{
                           link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                           String finalLink = link;
                           if(libtype == 1 || libtype == 3){
                               if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                   url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"));
                               }else{
                                   url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                               }
                           }else if(libtype ==  2 ){
                               url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"));
                           }
                       }



                        String finalUrl = url;
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this,R.style.alert_dialog);
                            builderSingle.setTitle("공지사항");
                            // The message is the library title followed by text saying it was
                            // posted.
                            builderSingle.setMessage(libraryinfo.get("LM_TITLE") + "이 게시되었습니다");
                            builderSingle.setNegativeButton(
                                    "닫기",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builderSingle.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mlibrarydatas.isEmpty()){
                                        dialog.dismiss();
                                    }else{
                                        showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));
                                        Bundle bundle = new Bundle();
                                        bundle.putString("URL", finalUrl);
                                        Fragment mFrament = new LibraryWebFragment();
                                        mFrament.setArguments(bundle);
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                        fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();
                                        dialog.dismiss();
                                    }
                                }
                            });

                            builderSingle.show();

                    }else if(action.equals("ACTION_FCM_MSG_NEWBOOK")) {

                        // New-book push: the same URL building again, with a dialog saying books
                        // arrived at the library; confirm opens the link page the same way.
                        String url = "";
                        String link = "";
                        if(!AppSettings.getUserId(MainActivity.this).equals(mHashmap.getLibraryNo())){
                            libraryinfo = LibraryMaster.findLibrary(sqlitem, null, mHashmap.getLibraryNo());
                            link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                            String finalLink1 = link;
                            if(libtype == 1 || libtype == 3){
                                if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                    url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"));
                                }else{
                                    url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                                }
                            }else if(libtype ==  2 ){
                                url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink1,(String) libraryinfo.get("LM_HMAC_KEY"));
                            }
                        }else{
                            link = (String) libraryinfo.get("LM_SITE_URL") + mHashmap.getLinkUrl();
                            String finalLink = link;
                            if(libtype == 1 || libtype == 3){
                                if(Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                    url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"));
                                }else{
                                    url = LoginUrlBuilder.buildLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                                }
                            }else if(libtype ==  2 ){
                                url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryinfo.get("LM_SITE_URL"), (String) libraryinfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), finalLink,(String) libraryinfo.get("LM_HMAC_KEY"));
                            }
                        }



                        String finalUrl = url;
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this,R.style.alert_dialog);
                        builderSingle.setTitle("신간 알림");
                        builderSingle.setMessage(libraryinfo.get("LM_TITLE") + "도서가 입고되었습니다");
                        builderSingle.setNegativeButton(
                                "닫기",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builderSingle.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mlibrarydatas.isEmpty()){
                                    dialog.dismiss();
                                }else{
                                    showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));
                                    Bundle bundle = new Bundle();
                                    bundle.putString("URL", finalUrl);
                                    Fragment mFrament = new LibraryWebFragment();
                                    mFrament.setArguments(bundle);
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();
                                    dialog.dismiss();
                                }
                            }
                        });

                        builderSingle.show();

                    }else if (action.equals("ACTION_FCM_TOKEN_REFRESH")){
                        // Token refresh reruns syncLibraryList, so BookListSyncTask runs again
                        // about five seconds later with whatever push token AppSettings holds
                        // then.
                        syncLibraryList();
                    }

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };


    /**
     * True when Java's double parser accepts the text, so "9788912345678", "12.5", "1e3" and "NaN"
     * all pass, while "97889-1" fails. The argument must be non-null: parseDouble(null) throws
     * NullPointerException, which this catch does not handle. onActivityResult uses it to accept
     * scanned EAN text.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Return a non-modifiable list with initial values. */
    private static List listOf(String... vals) {
        // Arrays.asList wraps the varargs array itself, and the wrapper makes add, remove and set
        // throw UnsupportedOperationException; startBarcodeScan uses it for its format-name list.
        return Collections.unmodifiableList(Arrays.asList(vals));
    }

    /**
     * Every action the receiver branches on must be added here, because an action sent without a
     * matching entry never reaches onReceive. onCreate registers the receiver with this filter.
     */
    private static IntentFilter getReceiverIntentFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FCM_MSG_RENTAL");
        filter.addAction("ACTION_FCM_MSG_DELETE");
        filter.addAction("ACTION_FCM_TOKEN_REFRESH");
        filter.addAction("ACTION_FCM_MSG_QNA");
        filter.addAction("ACTION_FCM_MSG_NOTICE");
        filter.addAction("ACTION_FCM_MSG_NEWBOOK");
        return filter;
    }
    /**
     * Opens a mail chooser with a filled-in feedback template. The login id and library name are
     * filled whenever the login state is "Y". check adds the app version, package name, SDK level,
     * device id, model and, when READ_PHONE_STATE is granted, the line-1 number. Every label is
     * kept even when its value is missing, so with check false the body still contains "version :
     * " and the other blank fields for the user to complete.
     */
    private void sendAppInfoMail(boolean check){
        String appinfo = "appinfo \n" ;
        String appVersionCode = "version : ";
        String appPackage = "pck : ";
        String appOsVersion = "os : ";
        String appUDID = "udid : ";
        String appUserId = "계정 : ";
        String appLibName = "도서관명 : ";
        String appPhoneNum = "연락처 : ";
        String appMobilePhoneInfo = "이용기기 모델명 : ";

        String strSubject = "의견 보내기";

        try {
            LibraryDbHelper libraryDatabase = new LibraryDbHelper(this);
            if(AppSettings.getLoginYn(this).equalsIgnoreCase("Y")) {
                HashMap libraryInfo = LibraryMaster.findLibrary(libraryDatabase, null, AppSettings.getUserId(this));
                appUserId += (String) libraryInfo.get("LM_LOGIN_ID");
                appLibName += (String) libraryInfo.get("LM_TITLE");
            }

            if(check) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionCode += pInfo.versionName;
                appPackage += getPackageName();
                appOsVersion += Build.VERSION.SDK_INT;
                appUDID += DeviceIdProvider.getDeviceId(this);
                appMobilePhoneInfo += Build.MODEL;

                // getLine1Number may return null, and string concatenation then appends the text
                // "null". Without the permission the number stays blank, and a toast asks the user
                // to write a contact number themselves.
                TelephonyManager mTelephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    String phoneNum = mTelephonyManager.getLine1Number();
                    appPhoneNum += phoneNum;
                }else{
                    Toast.makeText(MainActivity.this,"꼭 연락처를 적어주시기 바랍니다",Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){
            // A failure part way through leaves the fields filled so far and blank labels for the
            // rest; the mail is still composed below, because this catch does not return.
            e.printStackTrace();
        }
        String strBody = appinfo +
                appVersionCode + "\n" +
                appPackage + "\n" +
                appOsVersion + "\n" +
                appUDID + "\n" +
                appUserId + "\n" +
                appLibName + "\n" +
                "문제도서명 : " + "\n" +
                appPhoneNum + "\n" +
                "연락가능시간 : " + "\n" +
                appMobilePhoneInfo + "\n" +
                "내용을 적어주세요 : ";

        Intent send = new Intent(Intent.ACTION_SEND);
        String[] strEmailReceiver = new String[]{"support@mail.example"};
        // The recipient, subject and assembled body go into the standard EXTRA_EMAIL,
        // EXTRA_SUBJECT and EXTRA_TEXT extras, so the chosen mail app fills them in.
        send.setType("plain/text");
        send.putExtra(Intent.EXTRA_EMAIL, strEmailReceiver);
        send.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        send.putExtra(Intent.EXTRA_TEXT, strBody);

        // With logging enabled, log.txt from the log directory is attached through FileProvider.
        // The authority is the package name plus ".provider" and must match a provider declared
        // for this package, otherwise getUriForFile throws IllegalArgumentException; this part is
        // outside the try above.
        if (AppSettings.isWriteLogFile(this)){
            String logPath = StoragePaths.getEbookContentDir() + File.separator + "log.txt";
            Uri u = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    new File(logPath));
            send.putExtra(Intent.EXTRA_STREAM, u);
        }

        // createChooser always shows the app picker, titled "Send mail", instead of going to a
        // default handler.
        startActivity(Intent.createChooser(send, "Send mail"));
    }

    /**
     * Builds one line identifying the session from the library id, member sequence and login id
     * and hands it to firebaseCrashlytics.l; for example, library "L1", sequence "42" and login
     * "user1" give "L1 userName : 42:user1". It runs after each menu load, and a failure is only
     * printed.
     */
    private void logUserName(HashMap libraryinfo){
        String username = "";
        String user ="";
        username = (String) libraryinfo.get("LM_MEM_SEQ");
        user = (String) libraryinfo.get("LM_LOGIN_ID");
        try {
            String contents = AppSettings.getUserId(this) + " userName : " + username  + ":" + user;
            firebaseCrashlytics.setUserId(contents);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the auto-loan dialog for a pushed order. It first switches to the first menu entry's
     * title when mlibrarydatas is non-empty. The message lists title, author and publisher separated by
     * slashes, then the issue date, then asks whether to download the auto-loaned book.
     */
    private void showloanDialog(FCMForm mHashmap,HashMap libraryinfo){

        try {
            if (!mlibrarydatas.isEmpty()) {
                showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));
            }
            String contests = mHashmap.getTitle() + "/" + mHashmap.getAuthor() + "/" + mHashmap.getPublisher() + "\n" + mHashmap.getIssueDate() + "\n자동대출되었습니다 다운받으시겠습니까";
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("대출");
            alertDialogBuilder
                    .setMessage(contests)
                    .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                   try {
                    // Network type 0 is treated as offline everywhere in this class; no request is
                    // sent and only a toast is shown.
                    if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
                        Toast.makeText(MainActivity.this, "현재 네트워크에 연결되어 있지 않습니다.", Toast.LENGTH_LONG).show();
                    }else {

                            // Builds a client for this library's site and overwrites the shared
                            // m_retrofit and service fields. The loan URL is signed from the order
                            // number, member sequence and HMAC key of the row passed in, which the
                            // receiver loads for the current library.
                            m_retrofit = (new Retrofit.Builder()).baseUrl((String) libraryinfo.get("LM_SITE_URL")).addConverterFactory(ConverterFactory.create()).build();
                            String eventserviceurl = LoginUrlBuilder.buildLoanUrl((String) libraryinfo.get("LM_SITE_URL"), mHashmap.getOrderNo(), (String) libraryinfo.get("LM_MEM_SEQ"),(String) libraryinfo.get("LM_HMAC_KEY"));
                            service = (m_retrofit).create(ApiService.class);
                            Call<BookLoanReqForm> booklistreq = service.requestLoan(eventserviceurl);
                            // The request is asynchronous, so the click returns at once. Retrofit
                            // on Android delivers onResponse and onFailure on the main thread, so
                            // the toasts and startActivity inside them run there.
                            booklistreq.enqueue(new Callback<BookLoanReqForm>() {
                                @Override
                                public void onResponse(Call<BookLoanReqForm> booklistreq, Response<BookLoanReqForm> response) {


                                            BookLoanReqForm returnValue = response.body();

                                            if (returnValue != null) {

                                                // Asks the response for a scheme URI using the
                                                // EbookClientEvent string. A non-empty result is
                                                // opened in AbookaImportEbook_Activity as
                                                // ACTION_VIEW data; an empty one does nothing.
                                                String eventUri = returnValue.getDownAppScheme(getString(R.string.EbookClientEvent));

                                                if (!eventUri.isEmpty()) {
                                                    Intent intent = new Intent(MainActivity.this, AbookaImportEbook_Activity.class);
                                                    Uri uri = Uri.parse(eventUri);
                                                    intent.setData(uri);
                                                    intent.setAction(Intent.ACTION_VIEW);
                                                    startActivity(intent);

                                                }
                                            } else {

                                                // A null body means there is no usable loan reply;
                                                // the toast reports an error and tells the user to
                                                // download from My Library instead.
                                                Toast.makeText(MainActivity.this, "정보를 가져오던중 오류가 발생하였습니다.\n내서재에서 다운로드 해주시기 바랍니다.", Toast.LENGTH_LONG).show();
                                            }


                                }


                                @Override
                                public void onFailure(Call<BookLoanReqForm> call, Throwable t) {
                                    // Network failures are only logged; the user gets no message.
                                    Log.e("onFailure", "msg : " + t.getMessage());
                                }
                            });
                        }

                    }catch (Exception e){
                        // Any exception while building or sending the request ends with a
                        // registration-failed toast.
                        e.printStackTrace();
                        Toast.makeText(MainActivity.this, "등록에 실패하였습니다.", Toast.LENGTH_LONG).show();
                    }


                        }
                    });
            alertDialogBuilder.setNegativeButton(
                    "취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }
                    });
            alertDialogBuilder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Removes the locally stored book for a returned order. When ContentQuery finds the order, its
     * files are deleted before its ContentMaster row (keyed by contentId and storageId), so a
     * failure while deleting files leaves the row in place. A toast names the title. Orders not
     * stored locally are only logged.
     */
    private void autoDownloadOrder(String orderNo){
        try {
                LibraryDatabase sqlitem = SqliteManager.getInstance(MainActivity.this);
                if(ContentQuery.existsByOrderSeq(sqlitem,orderNo)){
                    Log.e("isOderData","true");
                    ContentRecord contentitem = ContentQuery.findContentByOrderSeq(sqlitem, orderNo);
                    ContentCleaner.deleteItemFiles(MainActivity.this, contentitem);

                    ContentMasterDao.deleteContent(sqlitem,contentitem.contentId,contentitem.storageId );
                    Toast.makeText(MainActivity.this, contentitem.title + "컨텐츠를 자동반납하였습니다", Toast.LENGTH_LONG).show();
                    // The shelf is told through its onActivityResult, with codes 0 and an empty
                    // Intent, only when the action bar's m() value reads as the mydowntitle text
                    // and a shelf fragment exists.
                    if(getSupportActionBar().getTitle().toString().equals(getString(R.string.mydowntitle))){
                        if(m_bookshelfFragment!=null) {
                            m_bookshelfFragment.onActivityResult(0,0, new Intent());
                        }
                    }
                }else{
                    Log.e("isOderData","false");
                }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }



    /**
     * Schedules a library sync 5000 ms later on a Handler bound to the calling thread's looper, so
     * that thread must have one; the callers here are the receiver and onPostExecute, both on the
     * main thread. With stored libraries, it runs BookListSyncTask on the thread-pool executor
     * with the stored push token and mFcmTokenHandler. With none, it records a Throwable to
     * Crashlytics that includes the library id and login state.
     */
    private void syncLibraryList ()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LibraryDatabase sqlitem = SqliteManager.getInstance(MainActivity.this);
                    ArrayList libraryList = LibraryMaster.findAllLibraries(sqlitem,null);
                    if (!libraryList.isEmpty())
                    {
                        mBookListSyncTask = new BookListSyncTask(MainActivity.this, AppSettings.getFcmToken(MainActivity.this),mFcmTokenHandler);
                        // The whole list is passed as the single element of an ArrayList[] for the
                        // task's varargs parameter. A new task is created each time, because an
                        // AsyncTask may be executed only once.
                        mBookListSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList[]{libraryList});
                    }else{
                        LibraryMaster.findLibrary(sqlitem,null, AppSettings.getUserId(MainActivity.this));
                        // The message says the logged-in library could not be found, followed by
                        // the id and login state for diagnosis.
                        String error_msg = "로그인된 도서관이 검색되지 않는다."+ "LIB_ID : " + AppSettings.getUserId(MainActivity.this) + " Settings.Login : " + AppSettings.getLoginYn(MainActivity.this);
                        firebaseCrashlytics.recordException(new Throwable(error_msg));
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 5000);
    }


    /**
     * Replace current content fragment.
     *
     * @param newFragment The fragment to replace the main container fragment.
     */
    private static void commitContentFragment (final FragmentActivity activity, final Fragment newFragment)
    {
        // The transaction is skipped entirely when the manager's O0() check is true, so the
        // caller's fragment is simply not shown. MenuLoadTask uses this helper and
        // commitReplaceFragment, whose bodies are identical.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        if (!fragmentManager.isStateSaved())
        {
            fragmentManager.beginTransaction().replace(R.id.mainheaderlayout, newFragment).commit();
        }
    }



    /**
     * Same steps as commitContentFragment: it commits into mainheaderlayout only while O0() is
     * false. MenuLoadTask picks between the two by libLogin, but the transaction is the same.
     */
    private static void commitReplaceFragment (final FragmentActivity activity, final Fragment newFragment)
    {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (!fragmentManager.isStateSaved())
        {
            fragmentManager.beginTransaction().replace(R.id.mainheaderlayout, newFragment).commit();
        }
    }


    /**
     * Opens the drawer entry at position; offline, it shows the network message instead. The title
     * becomes the entry's TITLE in modeRental. The page URL is the entry's URL wrapped by
     * buildNoCompanyLoginUrl when noneCompanyCodeUame parses as true, and the entry's URL as given
     * otherwise; unlike the push handlers, libtype is not consulted. position must index
     * mlibrarydatas, and an out-of-range index throws and is printed by the catch.
     */
    @Override
    public void onNavigationDrawerItemSelected (final int position)
    {
        try
        {
            if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0)
            {
                showMessage("네트워크 상태를 확인하여 주세요.");
            }else {

                    HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(SqliteManager.getInstance(this), null, AppSettings.getUserId(this));
                    String url;
                    showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(position)).get("TITLE"));
                    if(Boolean.parseBoolean(getString(R.string.noneCompanyCodeUame))){
                        url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(this), (String) ((HashMap) mlibrarydatas.get(position)).get("URL"),(String) libraryInfo.get("LM_HMAC_KEY"));
                    }else{
                        url = (String) ((HashMap) mlibrarydatas.get(position)).get("URL");
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", url);

                    Fragment mFrament = new LibraryWebFragment();
                    mFrament.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shown only by setScreenMode's modeGbi case. Each time it is shown, the background is tinted
     * with menu_button_color using SRC_ATOP, which keeps the drawable's shape and replaces its
     * colour.
     */
    public void setLogoutVisible (boolean visibility){
        if(visibility){
            logoutbutton.setVisibility(View.VISIBLE);
           logoutbutton.getBackground().setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.menu_button_color), PorterDuff.Mode.SRC_ATOP);
        }else {
            logoutbutton.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshToolbar ()
    {
        // The login button doubles as the shelf edit toggle (see its listener in onCreate), so
        // this restores the label used while edit mode is off.
        loginbutton.setText(getString(R.string.text_login));
    }

    /**
     * Chooses the first content. When logged out ("N" exactly), any launch extra, not only
     * downuri, sends the user to login_library, and downloadUri is null when downuri is absent;
     * without extras, the shelf is shown. When logged in, a MenuLoadTask is prepared for the
     * current library's row, and the preurl resource decides how library details are refreshed
     * around it.
     */
    public void initLibraryData ()
    {
        Bundle extra = null;
        if (AppSettings.getLoginYn(this).equals("N"))
        {

            Intent intent = getIntent();
            extra = intent.getExtras();

            if(extra !=null)
            {
                downloadUri = getIntent().getStringExtra("downuri");
                login_library(null);

            }else{
                showScreen(modeDownload, getString(R.string.mydowntitle));

                m_bookshelfFragment = new ShelfFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.mainheaderlayout, m_bookshelfFragment).commit();
            }

        }
        else
        {
            try
            {
                String preUrl =  getString(R.string.preurl);
                LibraryDatabase sqlitem = SqliteManager.getInstance(this);
                HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(sqlitem, null, AppSettings.getUserId(this));
                // cancel(true) interrupts the running background work, and a cancelled AsyncTask
                // skips onPostExecute, so only the newest loader switches fragments.
                AsyncTask task = this.menuLoadTask;
                if (task != null) {
                    task.cancel(true);
                    menuLoadTask = null;
                }
                // Built with libLogin false; it starts only on the paths below that call
                // executeOnExecutor on it.
                menuLoadTask = new MenuLoadTask(this,false,libraryInfo);


                // There are three paths: preurl empty, preurl equal to the stored site URL, or
                // preurl set but different. When preurl matches LM_SITE_URL (ignoring case),
                // library info is fetched from the API by institution code and the prepared task
                // is not started; a new one is built and run from the callback only when
                // saveLibraryInfo returns 1. When preurl is set but different, the prepared task
                // runs at once with the stored row.
                if(!preUrl.isEmpty()){
                    if(preUrl.equalsIgnoreCase((String) libraryInfo.get("LM_SITE_URL"))) {
                       Log.e("test", "old yes");
                        m_retrofit = (new Retrofit.Builder()).baseUrl("http://ebook-api.example/").addConverterFactory(ConverterFactory.create()).build();
                        service = (m_retrofit).create(ApiService.class);
                        Call<LibraryForm> libraryRetroCall = null;
                        // libType "b2b" or "b2c" picks the matching library endpoint for the
                        // institutionCode resource.
                        if(getString(R.string.libType).equalsIgnoreCase("b2b")){
                            libraryRetroCall = service.getB2bLibrary(getString(R.string.institutionCode));
                        }else if(getString(R.string.libType).equalsIgnoreCase("b2c")){
                            libraryRetroCall = service.getB2cLibrary(getString(R.string.institutionCode));
                        }
                        libraryRetroCall.enqueue(new Callback<LibraryForm>() {
                            @Override
                            public void onResponse(Call<LibraryForm> libraryRetroCall, Response<LibraryForm> response) {
                                Info libinfo = response.body() != null ? response.body().getInfo() : null;
                                if (libinfo != null && AppSettings.updateLibraryInfo(sqlitem, libinfo) == 1) {

                                    // The row is read again after saving, so the new task uses the
                                    // refreshed site URL, member sequence and key instead of the
                                    // copy read before the request.
                                    HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(sqlitem, null, AppSettings.getUserId(MainActivity.this));
                                    menuLoadTask = new MenuLoadTask(MainActivity.this, false, libraryInfo);
                                    menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }


                            @Override
                            public void onFailure(Call<LibraryForm> call, Throwable t) {

                                Log.e("initfragment", "onFailure" + t.getMessage());
                            }
                        });

                    }else{
                        menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }else{
                    // With no preurl, the library info is checked against the API in the
                    // background while the menu loads at once with the stored row, so a refreshed
                    // row only affects later loads.
                    m_retrofit = (new Retrofit.Builder()).baseUrl("http://ebook-api.example/").addConverterFactory(ConverterFactory.create()).build();
                    service = (m_retrofit).create(ApiService.class);
                    // For addtype "single", the version endpoint is asked about the institution
                    // code. When its version differs from the stored one (ignoring case), the full
                    // library record is fetched from the URL that response supplies. The row is
                    // saved and the new version stored only when Info is non-null, so a failed
                    // fetch keeps the old version and the check repeats on the next start.
                    if(getString(R.string.addtype).equalsIgnoreCase("single")){

                        Call<LibraryVersionForm> rv = null;
                        if(getString(R.string.libType).equalsIgnoreCase("b2b")){
                            rv = service.getB2bLibraryVersion(getString(R.string.institutionCode),"Y");
                        }else if(getString(R.string.libType).equalsIgnoreCase("b2c")){
                            rv = service.getB2cLibraryVersion(getString(R.string.institutionCode),"Y");
                        }
                        if (rv != null) rv.enqueue(new Callback<LibraryVersionForm>() {
                            @Override
                            public void onResponse(Call<LibraryVersionForm> rv, Response<LibraryVersionForm> response) {
                                if (response.body() == null) {
                                    return;
                                }
                                String logVersion = AppSettings.getLibraryVersion(MainActivity.this);
                                String currentVer = response.body().getVersion();
                                if(!logVersion.equalsIgnoreCase(currentVer)) {

                                    // Read into a local because it is used inside the nested
                                    // callback, which can capture only effectively final locals.
                                    String ver = response.body().getVersion();

                                    service.getLibrary(response.body().getUrl()).enqueue(new Callback<LibraryForm>() {
                                        @Override
                                        public void onResponse(Call<LibraryForm> call, Response<LibraryForm> response) {
                                            Info libInfo = response.body() != null ? response.body().getInfo() : null;
                                            if(libInfo !=null){
                                                AppSettings.updateLibraryInfo(sqlitem, libInfo);
                                                AppSettings.setLibraryVersion(MainActivity.this, ver);
                                            }

                                        }


                                        @Override
                                        public void onFailure(Call<LibraryForm> call, Throwable t) {
                                            try{
                                                Log.e("Lib version", t.toString());
                                                // A failed library fetch is passed to
                                                // firebaseCrashlytics.e with the error text; any
                                                // exception there is printed.
                                                firebaseCrashlytics.log("lib_version : " + t.toString());
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                            @Override
                            public void onFailure(Call<LibraryVersionForm> call, Throwable t) {
                                    Log.e("Fail","msg : "+t.getMessage());
                            }
                            });

                    }else{
                        // For any other addtype, the library list is requested, and
                        // VersionCheckCallback, given this activity and the open database, handles
                        // the reply.
                        Call<LibraryForm> libraryRetroCall = null;
                        if(getString(R.string.libType).equalsIgnoreCase("b2b")) {
                            libraryRetroCall = service.getLibraryList(getString(R.string.seller_code),"Y");
                        }else if(getString(R.string.libType).equalsIgnoreCase("b2c")) {
                        }
                        if (libraryRetroCall != null) libraryRetroCall.enqueue(new VersionCheckCallback(this,sqlitem));
                    }
                    // Started without waiting for the version or list callbacks above.
                    menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }


            }

            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Has no effect here; the list itself is cleared by onPreExecute and onLoggedOut.
     */
    @Override
    public void onMenuCleared ()
    {

    }

    /**
     * After the not-registered toast, openLibrary either sends a logged-out user to settings or
     * reloads the menu for the stored library.
     */
    @Override
    public void onUserNotRegistered ()
    {
        Toast.makeText(this, getString(R.string.error_login_notregsteruser), Toast.LENGTH_LONG).show();

        openLibrary();
    }

    /**
     * b2c builds never show the settings button, whatever the argument; for other types it follows
     * visible. setScreenMode asks for it only in modeRental.
     */
    public void setSettingsVisible (boolean visible){

        if(getString(R.string.libType).equalsIgnoreCase("b2c")){
            settingsbutton.setVisibility(View.GONE);
        }else {
            if (visible) {
                settingsbutton.setVisibility(View.VISIBLE);

            } else {
                settingsbutton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The QR button can appear only when the QRBtnFlag resource equals "true" ignoring case, the
     * same text Boolean.parseBoolean accepts in setScreenMode; otherwise it is hidden whatever the
     * argument.
     */
    public void setQrVisible (boolean visible){

        if(getString(R.string.QRBtnFlag).equalsIgnoreCase("true")) {
            if (visible) {
                qrLoginbutton.setVisibility(View.VISIBLE);

            } else {
                qrLoginbutton.setVisibility(View.GONE);
            }
        }else{
            qrLoginbutton.setVisibility(View.GONE);
        }

    }

    /**
     * Offline, the settings screen is shown instead of a login form. Online, a new LoginFragment
     * goes into mainheaderlayout under the tag "LOGIN_LOGOUT_FRAGMENT", so it can be looked up by
     * that tag, and is kept in m_loginLogoutFragment.
     */
    @Override
    public void onEmptyDrawerOpened ()
    {
        if (NetworkStatusUtil.getNetworkConnectType(this) == 0)
        {
            showScreen(modeSetings, getString(R.string.mysettitle));
            Fragment breadCrumb = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commit();
        }else{
            m_loginLogoutFragment = new LoginFragment();
            showScreen(modeSetings, getString(R.string.mysettitle));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainheaderlayout,m_loginLogoutFragment,"LOGIN_LOGOUT_FRAGMENT");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Applies a mode in two steps: action bar state first, then the toolbar buttons and the bottom
     * menu. In modeRental the drawer toggle is enabled only when the is_b2c resource parses as
     * true, and every other mode disables it. Each case below highlights exactly one bottom icon
     * and dims the other four. A mode value without a case changes only the action bar part.
     */
    public void setScreenMode (int screenMode)
    {
        // Logs the mode number, for example 2 for modeRental, under the tag "URL=".
        Log.d("URL=", String.valueOf(screenMode));

        if (screenMode == modeRental) {

            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);

            if (!Boolean.parseBoolean(getString(R.string.is_b2c))) {
                getSupportActionBar().hide();
                mNavigationDrawerFragment.setDrawerEnabled(false);
            } else {
                getSupportActionBar().show();
                Log.e("offset","" + getSupportActionBar().getHideOffset());
                mNavigationDrawerFragment.setDrawerEnabled(true);
            }
        }else {
            ActionBar actionbar = getSupportActionBar();
            actionbar.setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().show();
            mNavigationDrawerFragment.setDrawerEnabled(false);
        }

        // The highlighted item per mode is Down for modeDownload, Return for modeRental, Feed for
        // modeHelp, Setting for modeSetings and Rental for modeGbi.
        switch (screenMode) {

            case modeDownload:
                // On the shelf screen, the edit button and select-all toggle appear only when
                // logged in. A logged-out user gets the QR button instead when QRBtnFlag parses as
                // true, and neither otherwise.
                if (AppSettings.getLoginYn(MainActivity.this).equalsIgnoreCase("Y")) {
                    setLoginButtonsVisible(true);
                    setQrVisible(false);
                }else if(Boolean.parseBoolean(getString(R.string.QRBtnFlag))){
                    setLoginButtonsVisible(false);
                    setQrVisible(true);
                }else {
                    setLoginButtonsVisible(false);
                    setQrVisible(false);
                }
                setLogoutVisible(false);
                setSettingsVisible(false);

                highlightMenuButton(b2cMenuDown, b2tMenuTextDown, R.color.bottom_menu_icon_on, R.color.bottom_menu_text_on);
                dimMenuButton(b2cMenuReturn, b2tMenuTextReturn, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuRental, b2tMenuTextRental, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuFeed, b2tMenuTextFeed, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuSetting, b2tMenuTextSetting, R.color.bottom_menu_dim);

                break;

            case modeRental:
                // Library web pages ask for the QR and settings buttons, but setSettingsVisible
                // still hides settings in b2c builds and setQrVisible still hides QR unless
                // QRBtnFlag is "true".
                setLoginButtonsVisible(false);
                setLogoutVisible(false);
                setQrVisible(true);
                setSettingsVisible(true);

                dimMenuButton(b2cMenuDown, b2tMenuTextDown, R.color.bottom_menu_dim);
                highlightMenuButton(b2cMenuReturn, b2tMenuTextReturn, R.color.bottom_menu_icon_on, R.color.bottom_menu_text_on);
                dimMenuButton(b2cMenuRental, b2tMenuTextRental, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuFeed, b2tMenuTextFeed, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuSetting, b2tMenuTextSetting, R.color.bottom_menu_dim);

                break;
            case modeHelp:
                setLoginButtonsVisible(false);
                setLogoutVisible(false);
                setQrVisible(false);
                setSettingsVisible(false);

                dimMenuButton(b2cMenuDown, b2tMenuTextDown, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuReturn, b2tMenuTextReturn, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuRental, b2tMenuTextRental, R.color.bottom_menu_dim);
                highlightMenuButton(b2cMenuFeed, b2tMenuTextFeed, R.color.bottom_menu_icon_on, R.color.bottom_menu_text_on);
                dimMenuButton(b2cMenuSetting, b2tMenuTextSetting, R.color.bottom_menu_dim);
                break;
            case modeSetings:
                setLoginButtonsVisible(false);
                setQrVisible(false);
                setLogoutVisible(false);
                setSettingsVisible(false);

                dimMenuButton(b2cMenuDown, b2tMenuTextDown, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuReturn, b2tMenuTextReturn, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuRental, b2tMenuTextRental, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuFeed, b2tMenuTextFeed, R.color.bottom_menu_dim);
                highlightMenuButton(b2cMenuSetting, b2tMenuTextSetting, R.color.bottom_menu_icon_on, R.color.bottom_menu_text_on);

                break;
            case modeGbi:
                setLoginButtonsVisible(false);
                setQrVisible(false);
                // The logout button appears only in this mode, which is reached only after
                // clickGbiList assigns m_gbiListFragment, so its click listener has a fragment to
                // call.
                setLogoutVisible(true);
                setSettingsVisible(false);

                dimMenuButton(b2cMenuDown, b2tMenuTextDown, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuReturn, b2tMenuTextReturn, R.color.bottom_menu_dim);
                highlightMenuButton(b2cMenuRental, b2tMenuTextRental, R.color.bottom_menu_icon_on, R.color.bottom_menu_text_on);
                dimMenuButton(b2cMenuFeed, b2tMenuTextFeed, R.color.bottom_menu_dim);
                dimMenuButton(b2cMenuSetting, b2tMenuTextSetting, R.color.bottom_menu_dim);
                break;


        }
    }

    /**
     * Every call closes the drawer, resets the home indicator to back_arrow_white2 tinted with
     * menu_button_color, sets the toolbar title and then applies the mode. Because the icon is
     * reset here, a later showScreen undoes an earlier setHomeIndicator(true).
     * mNavigationDrawerFragment must already be set up, which onCreate does before its first
     * showScreen.
     */
    public void showScreen (int mode, String location)
    {
        mNavigationDrawerFragment.closeDrawer();

        Drawable backarrow = getResources().getDrawable(R.drawable.back_arrow_white2);
        backarrow.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.menu_button_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backarrow);

        mtitleText.setText(location);
        setScreenMode(mode);

    }

    /**
     * The edit button and the select-all toggle always change together, since both act only on the
     * shelf fragment.
     */
    public void setLoginButtonsVisible (boolean visible)
    {
        if(visible) {
            loginbutton.setVisibility(View.VISIBLE);
            menutoggle.setVisibility(View.VISIBLE);
        }else {
            loginbutton.setVisibility(View.GONE);
            menutoggle.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a scan with the EAN_8 and EAN_13 format names from listOf. onActivityResult handles
     * numeric scan text under request code 2 by loading it into the Gbi list.
     */
    @Override
    public void goHome(){

        List<String> list = listOf("EAN_8", "EAN_13");
        IntentIntegrator scanIntegrator = new IntentIntegrator(MainActivity.this);

        scanIntegrator.setDesiredBarcodeFormats(list);

        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setRequestCode(2);
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.initiateScan();

   }

    /**
     * Rebuilds the menu for the stored library with libLogin false, cancelling any loader still
     * running.
     */
    @Override
    public void onNetworkConnected(){
        try {
            LibraryDatabase sqlitem = SqliteManager.getInstance(this);
            HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(sqlitem, null,
                    AppSettings.getUserId(this));
            AsyncTask task = this.menuLoadTask;
            if (task != null) {
                task.cancel(true);
                menuLoadTask = null;
            }
            menuLoadTask = new MenuLoadTask(this, false, libraryInfo);
            menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch (Exception e){
        e.printStackTrace();
        }
    }

    /**
     * After login, a pending downuri link comes first: the shelf is shown, and the link is opened
     * with a VIEW intent limited to this app's package, so only this app's own components can
     * resolve it; then the link is cleared. Otherwise the menu reloads with libLogin true. Any
     * failure shows a login-processing error toast numbered (3).
     */
    @Override
    public void navigateToMain ()
    {
        try
        {
            onLogined = true;
            if(downloadUri != null)
            {
                showScreen(modeDownload, getString(R.string.mydowntitle));
                m_bookshelfFragment = new ShelfFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.mainheaderlayout, m_bookshelfFragment).commit();
                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downloadUri));
                startActivity(intent);
                downloadUri = null;

            } else {
                LibraryDatabase sqlitem = SqliteManager.getInstance(MainActivity.this);
                HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(sqlitem, null,
                        AppSettings.getUserId(this));
                AsyncTask task = this.menuLoadTask;
                if (task != null) {
                    task.cancel(true);
                    menuLoadTask = null;
                }

                menuLoadTask = new MenuLoadTask(this, true, libraryInfo);
                menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }
        catch (Exception e)
        {
            Toast.makeText(this, "로그인 처리에 문제가 발생하였습니다.(3)", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /**
     * Repeated calls do nothing once the dialog is gone or was never made, which lets onDestroy
     * call it unconditionally.
     */
    @Override
    public void closeScreen () {
        try {
            if (mLoadingDlg != null) {
                if (mLoadingDlg.isShowing()) {
                    mLoadingDlg.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true sets back_arrow_white and false sets back_arrow_white2, both tinted with
     * menu_button_color; showScreen always resets the icon to back_arrow_white2.
     */
    @Override
    public void onDrawerVisibilityChanged(boolean check) {
        if(check){
            Drawable backarrow = getResources().getDrawable(R.drawable.back_arrow_white);
            backarrow.setColorFilter( ContextCompat.getColor(MainActivity.this, R.color.menu_button_color), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backarrow);
        }else{
            Drawable backarrow = getResources().getDrawable(R.drawable.back_arrow_white2);
            backarrow.setColorFilter( ContextCompat.getColor(MainActivity.this, R.color.menu_button_color), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(backarrow);
        }
    }

    /**
     * Opens the Gbi list only for a logged-in user; logged-out users go to settings. Network types
     * 2 and 3 need the mobile-network permission stored in AppSettings; without it a dialog asks,
     * and yes stores the permission before opening. Type 1 opens directly, type 0 shows the
     * network message, and any other type does nothing. The fragment is committed before
     * showScreen(modeGbi), so m_gbiListFragment is set before the logout button can appear.
     */
    public void clickGbiList (View v){
        if(AppSettings.getLoginYn(this).equals("Y")){
            if( NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 2
                    || NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 3) {
                    if (!AppSettings.isNetUse(MainActivity.this)){

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        alertDialogBuilder.setTitle(getString(R.string.alerttitle));
                        alertDialogBuilder.setMessage(getString(R.string.mobile_network_message));
                        alertDialogBuilder.setPositiveButton(getString(R.string.alertyes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppSettings.setNetUse(MainActivity.this, true);
                                m_gbiListFragment = new GbiListFragment();
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                fragmentTransaction.replace(R.id.mainheaderlayout, m_gbiListFragment).commit();
                                showScreen(modeGbi, getString(R.string.mygbiusetitle));
                            }
                        });
                        alertDialogBuilder.setNegativeButton(
                                getString(R.string.alertno),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        alertDialogBuilder.show();
                    }else{
                        m_gbiListFragment = new GbiListFragment();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.mainheaderlayout, m_gbiListFragment).commit();
                        showScreen(modeGbi, getString(R.string.mygbiusetitle));
                    }
                } else if(NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 1){
                    m_gbiListFragment = new GbiListFragment();
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.mainheaderlayout, m_gbiListFragment).commit();
                    showScreen(modeGbi, getString(R.string.mygbiusetitle));
                }else if( NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
                    showMessage("네트워크 상태를 확인하여 주세요.");
                }
        }else{
            showScreen(modeSetings, getString(R.string.mysettitle));
            Fragment breadCrumb = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commit();

        }
    }

    /**
     * Starts a scan for the "QR_CODE" format name. Types 2 and 3 scan only when mobile data is
     * already allowed, and otherwise just show the network message without the prompt other
     * screens use; type 1 scans directly. The value 31 is picked for the toolbar mainQRlogin
     * button and 30 for the other view id. onActivityResult opens scan text under either 30 or 31
     * as a VIEW URI.
     */
    public void clickQRlogin(View view){
            int networkType = NetworkStatusUtil.getNetworkConnectType(MainActivity.this);
            if (networkType == 0) {
                showMessage("네트워크 상태를 확인하여 주세요.");
            } else if (networkType == 2 || networkType == 3) {
                if(AppSettings.isNetUse(MainActivity.this)){
                    IntentIntegrator sQrscan = new IntentIntegrator(MainActivity.this);
                    sQrscan.setDesiredBarcodeFormats("QR_CODE");
                    sQrscan.setBeepEnabled(false);
                    sQrscan.setOrientationLocked(true);
                    if(view.getId() == R.id.mainQRlogin){
                        sQrscan.setRequestCode(31);
                    }else if(view.getId() == R.id.setting_qr_login){
                        sQrscan.setRequestCode(30);
                    }
                    sQrscan.initiateScan();
                }else{
                    showMessage("네트워크 상태를 확인하여 주세요.");
                }
            }else if (networkType == 1) {
                IntentIntegrator qrScan = new IntentIntegrator(MainActivity.this);
                qrScan.setDesiredBarcodeFormats("QR_CODE");
                qrScan.setBeepEnabled(false);
                qrScan.setOrientationLocked(true);
                if(view.getId() == R.id.mainQRlogin){
                    qrScan.setRequestCode(31);
                }else if(view.getId() == R.id.setting_qr_login){
                    qrScan.setRequestCode(30);
                }
                qrScan.initiateScan();
            }else {
                showMessage("네트워크 상태를 확인하여 주세요.");
            }

    }

    /**
     * A new ShelfFragment replaces the stored one, so from now on the toolbar toggle and edit
     * button act on this instance.
     */
    public void clickdownbook (View v)
    {
        setMenuTitle(getResources().getString(R.string.mydowntitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
        showScreen(modeDownload, getString(R.string.mydowntitle));

        m_bookshelfFragment = new ShelfFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainheaderlayout, m_bookshelfFragment).commit();

    }

    /**
     * The help page is a WebViewFragment with no arguments; unlike library pages, it gets no "URL"
     * bundle.
     */
    public void clickhelpUse(View view){
        setMenuTitle(getString(R.string.myhelpusetitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
        showScreen(modeHelp, getString(R.string.myhelpusetitle));
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mFrament = new WebViewFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commitAllowingStateLoss();

    }

    /**
     * When mobile data is not yet allowed, types 2 and 3 ask first, and yes stores the permission
     * before opening; type 1 opens directly; type 0 falls through both checks and nothing happens.
     * When mobile data is allowed, only type 0 is refused, with the network message.
     */
    public void clicklibrary(View v){
        if(!AppSettings.isNetUse(MainActivity.this)) {
            if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 2
                    || NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 3) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.alerttitle));
                alertDialogBuilder.setMessage(getString(R.string.mobile_network_message));
                alertDialogBuilder.setPositiveButton(getString(R.string.alertyes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppSettings.setNetUse(MainActivity.this, true);
                        openLibrary();
                    }
                });
                alertDialogBuilder.setNegativeButton(
                        getString(R.string.alertno),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                alertDialogBuilder.show();
            } else if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 1) {
                openLibrary();
            }
        }else{
            if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
               showMessage("네트워크 상태를 확인하여 주세요.");
            }else{
                    openLibrary();
            }
        }
    }

    /**
     * Calls setScreenMode directly instead of showScreen, so the drawer is not closed and the
     * toolbar title text and home icon keep their previous values; only the menu title is set,
     * through setMenuTitle.
     */
    public void clickrental(View v){
        setMenuTitle(getResources().getString(R.string.myrentaltitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
        setScreenMode(modeRental);
        m_rentalFragment = new RentalFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainheaderlayout, m_rentalFragment).commit();
    }

    /**
     * The title follows the addtype resource: "single" uses libsingletitle and anything else
     * libmultititle; both show the library list fragment.
     */
    public void library(View v){
        if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
            showMessage("네트워크 상태를 확인하여 주세요.");
        } else {
            if(getString(R.string.addtype).equalsIgnoreCase("single")) {
                showScreen(modeSetings, getString(R.string.libsingletitle));
            }else{
                showScreen(modeSetings, getString(R.string.libmultititle));
            }
            m_librayListFragment = new LibraryListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.mainheaderlayout,m_librayListFragment).commit();
        }
    }
    /**
     * Behaviour depends on addtype. "select" shows the library list to pick from. "single" offers
     * to remove the stored login when the current library row has a non-empty LM_MEM_SEQ, and
     * shows the login form when it does not. Any other addtype value does nothing when online.
     */
    public void login_library(View v){
        if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
            showMessage("네트워크 상태를 확인하여 주세요.");

        } else if(getString(R.string.addtype).equalsIgnoreCase("select")){
            m_librayListFragment = new LibraryListFragment();
            setMenuTitle(getString(R.string.liblogintitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
            showScreen(modeSetings, getString(R.string.liblogintitle));
            getSupportFragmentManager().beginTransaction().replace(R.id.mainheaderlayout,m_librayListFragment).commit();
        }else if(getString(R.string.addtype).equalsIgnoreCase("single")){
            try {
                LibraryDatabase sqlitem = SqliteManager.getInstance(this);
                HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(sqlitem, null, AppSettings.getUserId(this));
                // A non-empty member sequence is taken as the sign that this library is logged in;
                // null and "" both lead to the login form.
                if(libraryInfo != null && libraryInfo.get("LM_MEM_SEQ") != null && !Objects.equals(libraryInfo.get("LM_MEM_SEQ"), "")) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.libAlertmsg)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.textok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // After confirmation, the removal runs in this order:
                                            // clear the login on the library row, delete every
                                            // downloaded book of that library, drop extra
                                            // storages, reset the current-library settings, then
                                            // call onLoggedOut. It all runs only if updateLogin
                                            // returned 1. Any exception stops the remaining steps
                                            // and prints a trace.
                                            try {
                                                LibraryDatabase sqlitem = SqliteManager.getInstance(MainActivity.this);
                                                if (LibraryMaster.updateLoginInfo(sqlitem, (String) libraryInfo.get("LM_ID"),"N","","")==1){
                                                    ArrayList libContents = ContentQuery.queryContentsByLibrary(sqlitem, (String) libraryInfo.get("LM_ID"));
                                                    if (libContents != null && !libContents.isEmpty()) {
                                                        // For each book, the files are deleted first and
                                                        // then its ContentMaster row, keyed by contentId and
                                                        // storageId.
                                                        for (int i = 0; i < libContents.size(); i++) {
                                                            ContentCleaner.deleteItemFiles(MainActivity.this, (ContentRecord) libContents.get(i));
                                                            ContentMasterDao.deleteContent(SqliteManager.getInstance(MainActivity.this), ((ContentRecord) libContents.get(i)).contentId, ((ContentRecord) libContents.get(i)).storageId);
                                                        }
                                                    }
                                                    ArrayList storages = StorageMaster.findAllStorages(sqlitem, null);

                                                    // Storages are pruned only when more than one
                                                    // exists, and storage id 1 is always kept; for
                                                    // example, ids 1, 2 and 5 leave only 1.
                                                    // SM_STORAGE_ID must parse as an int, otherwise
                                                    // parseInt throws and the catch ends the removal
                                                    // here.
                                                    if (storages != null && storages.size() > 1) {

                                                        for (int i = 0; i < storages.size(); i++) {

                                                            int sId = Integer.parseInt((String) ((HashMap) storages.get(i)).get("SM_STORAGE_ID"));
                                                            if (sId != 1) {
                                                                StorageMaster.deleteStorage(sqlitem, sId);
                                                            }
                                                        }
                                                    }

                                                    // Settings are reset only when the removed library
                                                    // is the current one. Otherwise the login state
                                                    // stays as it was, and onLoggedOut, which acts only
                                                    // on "N", changes nothing.
                                                    if (Objects.equals(libraryInfo.get("LM_ID"), AppSettings.getUserId(MainActivity.this))) {

                                                        AppSettings.setUserId(MainActivity.this, "");
                                                        AppSettings.setLoginYn(MainActivity.this, "N");
                                                    }

                                                    // School builds (libtype 3) also delete the library
                                                    // row itself; other types keep the row with its
                                                    // login cleared.
                                                    if(libtype == 3){
                                                        LibraryMaster.deleteLibrary(sqlitem, null, (String) libraryInfo.get("LM_ID"));
                                                    }

                                                    AppSettings.setLibraryChanged(MainActivity.this, true);

                                                    Toast.makeText(MainActivity.this, R.string.msg_removed_libdata, Toast.LENGTH_LONG).show();

                                                    // Called with the login state now "N", so the screen
                                                    // is re-titled and the menu list cleared before the
                                                    // settings screen replaces the content.
                                                    MainActivity.this.refreshNavigation();

                                                    showScreen(modeSetings, getString(R.string.mysettitle));
                                                    Fragment breadCrumb = new SettingsFragment();
                                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                    fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commit();
                                                }else{
                                                    Toast.makeText(MainActivity.this, R.string.loginError, Toast.LENGTH_LONG).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.textcancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                    builder.setTitle(R.string.removeTitle);
                    builder.show();
                }else {
                    m_loginLogoutFragment = new LoginFragment();
                    setMenuTitle(getString(R.string.mysettitletxt), ContextCompat.getColor(this, R.color.new_menu_top_button));
                    setScreenMode(modeSetings);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.mainheaderlayout, m_loginLogoutFragment, "LOGIN_LOGOUT_FRAGMENT");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }


            }catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Needs a selected library: an empty library id shows a message asking the user to choose a
     * site. The notice URL comes from buildNoCompanyNoticeUrl or buildNoticeUrl, depending on
     * noneCompanyCodeUame, and takes only the site URL. The title and mode are left as they were.
     */
    public void notice(View v){

        if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {
            showMessage("네트워크 상태를 확인하여 주세요.");
        } else {
            if (AppSettings.getUserId(this).equals("")) {
                showMessage("사이트를 선택해 주세요.");
            }else{
                try {
                    LibraryDatabase db = SqliteManager.getInstance(this);
                    HashMap<String, Object> datas;
                    datas = LibraryMaster.findLibrary(db, null, AppSettings.getUserId(this));
                    String url ;
                    if(Boolean.parseBoolean(getString(R.string.noneCompanyCodeUame))){
                        url = LoginUrlBuilder.buildNoCompanyNoticeUrl((String) datas.get("LM_SITE_URL"));
                    }else{
                        url = LoginUrlBuilder.buildNoticeUrl((String) datas.get("LM_SITE_URL"));
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", url);
                    Fragment mFrament = new LibraryWebFragment();
                    mFrament.setArguments(bundle);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts only when the login state is exactly "N". runOnUiThread runs the block at once when
     * already on the main thread and posts it otherwise, so this may be called from any thread.
     * The menu list is cleared inside the same block.
     */
    @Override
    public void refreshNavigation() {
        if (AppSettings.getLoginYn(this).equals("N")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getString(R.string.addtype).equalsIgnoreCase("single")) {
                        showScreen(modeSetings, getString(R.string.libsingletitle));
                    } else {
                        showScreen(modeSetings, getString(R.string.libmultititle));
                    }
                    mlibrarydatas.clear();
                }
            });
        }
    }

    /**
     * Shows the help web page but applies modeSetings, so the Setting item is highlighted and the
     * toolbar title text is left unchanged.
     */
    public void feedback(View v){

        setMenuTitle(getString(R.string.myhelpusetitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
        setScreenMode(modeSetings);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment mFrament = new WebViewFragment();
        fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();

    }

    /**
     * Rebuilds the settings screen with a new SettingsFragment; FcmTokenHandler calls it with null
     * when settings is the current fragment, so that screen is recreated after the push flags
     * change.
     */
    public void clicksettings(View v){

        setMenuTitle(getString(R.string.mysettitle), ContextCompat.getColor(this, R.color.new_menu_top_button));
        showScreen(modeSetings, getString(R.string.mysettitle));
        Fragment breadCrumb = new SettingsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commitAllowingStateLoss();

    }

    @Override
    public void updateTitle(String url) {

        if(url != null && !Boolean.parseBoolean(getString(R.string.noneCompanyCodeUame)))
        {
                try {

                    LibraryDatabase mDatabase = SqliteManager.getInstance(this);
                    HashMap<String, Object> libraryInfo;
                    libraryInfo = LibraryMaster.findLibrary(mDatabase, null, AppSettings.getUserId(this));
                    if (libraryInfo != null) {
                        String site_url = (String) libraryInfo.get("LM_SITE_URL");
                        String test[] = site_url.split("//");
                        if (test.length > 1) {
                            if (url.contains(test[1])) {
                                mtitleText.setText("LOADING.....");
                            } else {
                                mtitleText.setText(url);
                            }
                        } else {
                            mtitleText.setText(url);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }


    @Override
    public void close() {
        // Delegates to closeScreen.
        closeScreen();
    }




    /**
     * Handles messages whose what field is one of the FCM_TOKEN_ codes below; it is the handler
     * given to BookListSyncTask. Codes outside 111 to 113 are ignored. It runs on the looper of
     * the thread that created the activity, so its toasts and fragment checks happen there.
     */
    private class FcmTokenHandler extends Handler
    {
        public static final int FCM_TOKEN_SUCC = 111;
        public static final int FCM_TOKEN_FAILE = 112;
        public static final int FCM_TOKEN_NON = 113;

        @Override
        public void handleMessage(Message args0)
        {
            switch(args0.what)
            {
                // Success only marks the push state as checked.
                case    FCM_TOKEN_SUCC:
                {
                    Log.e("FcmTokenHandler","SUCC");
                    AppSettings.setPushChecked(MainActivity.this,true);
                    break;
                }
                // On failure, a toast says the push setting could not be saved on the server; push
                // is switched off but still marked checked, and the settings screen is rebuilt if
                // it is the current fragment.
                case    FCM_TOKEN_FAILE:
                {
                    Toast.makeText(MainActivity.this, "서버에 PUSH수신여부를 저장하지 못했습니다.", Toast.LENGTH_LONG).show();
                    AppSettings.setPushUse(MainActivity.this,false);
                    AppSettings.setPushChecked(MainActivity.this,true);
                    try
                    {
                        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
                        if(currentFragment instanceof SettingsFragment)
                        {
                            clicksettings(null);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Log.e("FcmTokenHandler","FAILE");
                    break;
                }
                // No token: acts only while push is enabled. It says the push service is being
                // prepared, switches push off and marks it unchecked, unlike the failure case,
                // which marks it checked. The settings screen is rebuilt the same way.
                case    FCM_TOKEN_NON:
                {
                    if (AppSettings.isPushUse(MainActivity.this)) {
                        Toast.makeText(MainActivity.this, "PUSH서비스가 준비중입니다..", Toast.LENGTH_LONG).show();
                        AppSettings.setPushUse(MainActivity.this, false);
                        AppSettings.setPushChecked(MainActivity.this, false);
                        try {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
                            if (currentFragment instanceof SettingsFragment) {
                                clicksettings(null);
                            }
                            Log.e("FcmTokenHandler", "NON");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing for a finishing activity. Otherwise a new LoadingDialog is always created and
     * replaces the static reference, so its isShowing check is false and it is shown. After show,
     * the view is initialised, its layout hidden and its message set to "로딩중.....".
     */
    @Override
    public void bindActivity(Activity activity){
         try {
            if (!activity.isFinishing()) {
                mLoadingDlg = new LoadingDialog(activity);
                if (!mLoadingDlg.isShowing()) {
                    mLoadingDlg.show();
                    mLoadingDlg.showLoading();
                    mLoadingDlg.layout.setVisibility(View.GONE);
                    mLoadingDlg.messageText.setText("로딩중.....");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Startup storage housekeeping, run from onCreate. It creates missing read-status tables,
     * deletes the tally directory, moves old content into the thumbnail directory and then into
     * the old-thumbnail directory, and finally makes sure the institution's site URL ends with a
     * slash. The two try blocks are separate, so a file failure does not skip the URL step.
     */
    public void prepareStorage(Context context){
        try {
            File old_thumb_dir = new File(StoragePaths.getThumbDir(context));
            File thumb_dir = new File(StoragePaths.getThumbPath(context));
            File content_dir = new File(StoragePaths.getContentPath(context));
            File tally_dir = new File(StoragePaths.getTallyPath(context));
            LibraryDatabase contentDb = SqliteManager.getInstance(this);
            boolean exist_read_data = ReadStatusMaster.hasTables(contentDb);

            // Create the read status tables when they are missing
            if (!exist_read_data) {
                // The create statements from BookListSchema are executed one by one in array
                // order.
                String[] TBs = BookListTable.BookListSchema.createTableStatements();
                for(int i = 0 ; i<TBs.length; i++){
                    contentDb.execSQL(null, TBs[i]);
                }
            }

            if(tally_dir.exists() )
            {
                FileUtil.deleteDirectory(tally_dir.getAbsolutePath());
            }

            // Each move is a copy followed by a delete, so if the copy throws, the source
            // directory stays intact.
            if (content_dir.exists()) {
                FileUtil2.copyDirectory(content_dir, thumb_dir, true);
                FileUtil.deleteDirectory(content_dir.getPath());
            }

            // list() returns null when the thumbnail directory does not exist, and the resulting
            // exception ends this block; the URL step below still runs in its own try.
            if (thumb_dir.list().length > 0) {
                FileUtil2.copyDirectory(thumb_dir, old_thumb_dir, true);
                FileUtil.deleteDirectory(thumb_dir.getPath());

            }

        }catch(Exception e){
            e.printStackTrace();
        }

        // Make sure the stored site URL ends with a slash
        try {
            LibraryDatabase mDatabase = SqliteManager.getInstance(this);
            HashMap<String, Object> libraryInfo;
            libraryInfo = LibraryMaster.findLibrary(mDatabase, null, getResources().getString(R.string.institutionCode));
            String libUrl = (String) libraryInfo.get("LM_SITE_URL");
            // startsWith("/", length - 1) tests only the last character. "…/lib" gets "/" appended
            // and "…/lib/" is left alone; an empty string gives offset -1, for which startsWith
            // returns false, so it becomes "/".
            if (!libUrl.startsWith("/", libUrl.length() - 1)) {
                LibraryMaster.updateSiteUrl(mDatabase, getResources().getString(R.string.institutionCode), libUrl + "/");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Routes results by request code. 11 is the reader result and 10 is the request code this
     * class uses for BookshelfActivity; every code other than 11 is first passed to g3.a_2.h, and
     * only a null from it falls back to the superclass. Code 10 is also forwarded to the shelf
     * fragment at the end, after whatever the branch above did.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 11)
        {
            // A cancelled reader is only logged; any other result code hands over to
            // BookLauncher.openFirstBook. data must be non-null then, since getStringExtra is
            // called on it for the log.
            if(resultCode == Activity.RESULT_CANCELED)
            {

                Log.e("onActivityResult", "RESULT_CANCELED");
            }else{
                Log.e("resultcode", "resultCode : " + resultCode + " str : " +data.getStringExtra("result"));

                BookLauncher.openFirstBook(this);
            }

        } else {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            if (result != null) {

                // With no value from result.getContents(), a cancel under request code 2 tells the Gbi
                // fragment to go back through goBack2; other cases are only logged.
                if (result.getContents() == null) {
                    Log.e("zxing", "result null");
                    if (resultCode == RESULT_CANCELED && requestCode == 2) {
                        m_gbiListFragment.goBack2();
                    }
                } else {

                    try {
                        Log.i("qrcode", result.getContents());

                        // Codes 30 and 31 are handled alike: the scanned text is parsed as a URI
                        // and opened with ACTION_VIEW, so whichever app handles that URI opens it.
                        if (requestCode == 30) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getContents()));
                            startActivity(i);
                        } else if (requestCode == 31) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(result.getContents()));
                            startActivity(i);
                        } else if (requestCode == 2) {

                            String contests = result.getContents();

                            // Code 2 accepts only text that isNumeric passes, such as a 13-digit
                            // EAN, and loads buildGbiUrl's result into the Gbi list. Anything else
                            // gets a format toast and a log line with its length; for example,
                            // "ABC-1" logs length 5.
                            if (isNumeric(contests)) {

                                String orderDetail = LoginUrlBuilder.buildGbiUrl(contests);
                                m_gbiListFragment.loadUrl(orderDetail);
                            } else {
                                Toast.makeText(this, "ean코드 형식이 맞지 않습니다.", Toast.LENGTH_SHORT).show();
                                Log.w("zxing", "code : " + contests + " code length " + contests.length());
                            }


                        }

                    } catch (Exception e) {
                        // Any failure here, such as startActivity finding no app for the URI,
                        // shows a data-error toast and reports the request code and scanned text
                        // to Crashlytics as custom keys, along with the exception.
                        Toast.makeText(this, "데이터에 오류가 있습니다.", Toast.LENGTH_SHORT).show();
                        firebaseCrashlytics.log("Qr코드 오류 발생");
                        firebaseCrashlytics.setCustomKey("requestCode", requestCode);
                        firebaseCrashlytics.setCustomKey("Contents", result.getContents());
                        firebaseCrashlytics.recordException(e);
                    }
                }
            } else {

                super.onActivityResult(requestCode, resultCode, data);

            }
        }
        // Runs after the chain above however it ended, so the shelf fragment gets bookshelf
        // results whenever it exists.
        if (requestCode == 10) {
            if(m_bookshelfFragment !=null){
                m_bookshelfFragment.onActivityResult(requestCode,resultCode,data);
            }
        }

    }


    /**
     * Order matters here. Crashlytics is set up first because later steps may log to it. The
     * receiver is registered before the launch intent is re-broadcast at the end. The drawer is
     * set up before the first showScreen, which closes it. The toolbar views are looked up before
     * the start screen is chosen by network type and login state.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        firebaseCrashlytics = FirebaseCrashlytics.getInstance();
        firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // From API 33 a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, while the app's own
            // sendBroadcast at the end still arrives.
            registerReceiver(mfcmMessageReceiver,getReceiverIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else
        {
            // Before API 33 only senders holding the app's own signature permission get through.
            registerReceiver(mfcmMessageReceiver, getReceiverIntentFilter(), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }


        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mNavigationDrawerFragment = (DrawerNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer), this);

        // The bottom menu icons and labels are looked up by raw resource ids; setScreenMode and
        // the libType branch below rely on all ten being present in activity_main.
        b2cMenuDown =  findViewById(R.id.bottom_icon_down);
        b2cMenuReturn =  findViewById(R.id.bottom_icon_rental);
        b2cMenuRental =  findViewById(R.id.bottom_icon_gbi);
        b2cMenuFeed =  findViewById(R.id.bottom_icon_help);
        b2cMenuSetting =  findViewById(R.id.bottom_icon_setting);

        b2tMenuTextDown = findViewById(R.id.bottom_text_down);
        b2tMenuTextReturn = findViewById(R.id.bottom_text_rental);
        b2tMenuTextRental = findViewById(R.id.bottom_text_gbi);
        b2tMenuTextFeed = findViewById(R.id.bottom_text_help);
        b2tMenuTextSetting = findViewById(R.id.bottom_text_setting);


        // Stores the company type: a string resource equal to "only" gives "only", and anything
        // else gives "company".
        if(getString(R.string.company_type).equals("only")) {
            AppSettings.setAppLoginMode(MainActivity.this, "only");
        }else{
            AppSettings.setAppLoginMode(MainActivity.this, "company");
        }


        // Maps the libType resource to libtype and stores it in AppSettings. b2c swaps the first
        // two icons compared with b2b and school. An unknown value leaves libtype at 0, the
        // default icons and no stored type.
        if(getString(R.string.libType).equalsIgnoreCase("b2b")){
            libtype = 1;
            AppSettings.setAppMode(this, "b2b");
            b2cMenuDown.setImageDrawable(getDrawable(R.drawable.ic_b2b_download));
            b2cMenuReturn.setImageDrawable(getDrawable(R.drawable.ic_return));

            b2tMenuTextDown.setText(getString(R.string.download_txt));
            b2tMenuTextReturn.setText(getString(R.string.return_txt));
        }else if(getString(R.string.libType).equalsIgnoreCase("b2c")){
            libtype = 2;
            AppSettings.setAppMode(this, "b2c");
            b2cMenuDown.setImageDrawable(getDrawable(R.drawable.ic_round));
            b2cMenuReturn.setImageDrawable(getDrawable(R.drawable.ic_b2b_download));

            b2tMenuTextDown.setText(getString(R.string.download_txt));
            b2tMenuTextReturn.setText(getString(R.string.return_txt));
        }else if(getString(R.string.libType).equalsIgnoreCase("school")){
            libtype = 3;
            AppSettings.setAppMode(this, "school");
            b2cMenuDown.setImageDrawable(getDrawable(R.drawable.ic_b2b_download));
            b2cMenuReturn.setImageDrawable(getDrawable(R.drawable.ic_return));

            b2tMenuTextDown.setText(getString(R.string.download_txt));
            b2tMenuTextReturn.setText(getString(R.string.return_txt));
        }



        // These lookups must come before any showScreen or setScreenMode call, since both set the
        // title and button visibility on these views.
        toolbar = (Toolbar) findViewById(R.id.bannertoolbar);
        mtitleText =(TextView) toolbar.findViewById(R.id.titletext);
        menutoggle = (ToggleButton) toolbar.findViewById(R.id.mainToggle);
        loginbutton = (Button) toolbar.findViewById(R.id.mainLogin);
        qrLoginbutton = (Button) toolbar.findViewById(R.id.mainQRlogin);
        logoutbutton = (Button) toolbar.findViewById(R.id.mainLogout);
        settingsbutton = (Button) toolbar.findViewById(R.id.mainSetting);


        Drawable setbackground = getResources().getDrawable(R.drawable.btn_background_dash);
        setbackground.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.new_menu_top_text), PorterDuff.Mode.SRC_ATOP);
        settingsbutton.setBackground(setbackground);

        // The settings button opens the library's rental list page. It takes the URL of the last
        // menu entry whose TITLE contains "대여목록" or "대여 목록" (rental list, with or without a
        // space), signs it with the same libtype rules as the push handlers, and loads it in a
        // LibraryWebFragment. No match gives a toast saying the library page cannot be found; an
        // empty menu list does nothing.
        settingsbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    LibraryDatabase mDatabase = SqliteManager.getInstance(MainActivity.this);
                    HashMap<String, Object> libraryInfo = LibraryMaster.findLibrary(mDatabase, null, AppSettings.getUserId(MainActivity.this));
                    String url = null;
                    if (!mlibrarydatas.isEmpty()) {
                        String surl = "";
                        for (int i = 0; i < mlibrarydatas.size(); i++) {
                            if (((String) ((HashMap) mlibrarydatas.get(i)).get("TITLE")).contains("대여목록") || ((String) ((HashMap) mlibrarydatas.get(i)).get("TITLE")).contains("대여 목록")) {
                                surl = (String) ((HashMap) mlibrarydatas.get(i)).get("URL");
                            }
                        }
                    if(!surl.isEmpty()) {
                        if (libtype == 1 || libtype == 3) {
                            if (Boolean.parseBoolean((getString(R.string.noneCompanyCodeUame)))) {
                                url = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), surl, (String) libraryInfo.get("LM_HMAC_KEY"));
                            } else {
                                url = LoginUrlBuilder.buildLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), surl, (String) libraryInfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                            }
                        } else if (libtype == 2) {
                            url = LoginUrlBuilder.buildB2cLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), surl, (String) libraryInfo.get("LM_HMAC_KEY"));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", url);
                        Fragment mFrament = new LibraryWebFragment();
                        mFrament.setArguments(bundle);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();


                    }else{
                        Toast.makeText(MainActivity.this, "내서재를 찾을수 없습니다.", Toast.LENGTH_LONG).show();
                    }
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }

            }
        });

        qrLoginbutton.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {
                clickQRlogin(v);
            }
        });

        // Only b2c builds make the title clickable. It opens BookshelfActivity in "list" mode
        // under request code 10, and only once a shelf fragment has been created.
        if (libtype == 2) {

            mtitleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_bookshelfFragment != null){
                        Intent intent = new Intent(MainActivity.this,
                                BookshelfActivity.class);
                        intent.putExtra("type", "list");

                        startActivityForResult(intent, 10);
                    }

                }
            });

        }


        // The toggle selects or clears every item on the shelf, and only once the shelf fragment
        // reports that it is loaded.
        menutoggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if(m_bookshelfFragment !=null && m_bookshelfFragment.hasBooks()){
                        m_bookshelfFragment.selectAllItems();
                    }
                } else {

                    if(m_bookshelfFragment != null && m_bookshelfFragment.hasBooks()){
                        m_bookshelfFragment.markAllUnchecked();
                    }

                }

            }

        });

        // The login button acts as the shelf edit switch: it flips edit mode and then sets its
        // label from the new state, so the label always matches isEditMode.
        loginbutton.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {
                if(m_bookshelfFragment !=null && m_bookshelfFragment.hasBooks()) {
                    m_bookshelfFragment.toggleEditMode();
                    if (m_bookshelfFragment.isEditMode()) {
                        loginbutton.setText(getString(R.string.text_edit_done));
                    } else {
                        loginbutton.setText(getString(R.string.text_login));
                    }
                }

            }
        });

        // Visible only in modeGbi, after clickGbiList has assigned m_gbiListFragment.
        logoutbutton.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {

                m_gbiListFragment.requestUrl();

            }
        });

        // The toolbar must be installed as the action bar before getSupportActionBar is used here
        // and in showScreen.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Picks the start screen by network type. Offline, a logged-in user gets the shelf and
        // anyone else gets a network message and settings. For types 2 and 3, the library data
        // loads if mobile data was allowed earlier; otherwise a dialog asks, where yes loads it
        // this time without storing the permission and no shows settings. Type 1 loads directly,
        // and any other type leaves the content empty.
        if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 0) {

            if(AppSettings.getLoginYn(this).equalsIgnoreCase("Y")) {
                showScreen(modeDownload, getString(R.string.mydowntitle));

                m_bookshelfFragment = new ShelfFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.mainheaderlayout, m_bookshelfFragment).commit();
            }else{
                showMessage("네트워크 상태를 확인해주세요");
                showScreen(modeSetings, getString(R.string.mysettitle));
                Fragment breadCrumb = new SettingsFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commit();
            }
        } else if(NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 2
                || NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 3)
        {
                if(AppSettings.isNetUse(this)) {
                    initLibraryData();
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.alerttitle));
                    alertDialogBuilder.setMessage(getString(R.string.mobile_network_message));
                    alertDialogBuilder.setPositiveButton(getString(R.string.alertyes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            initLibraryData();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(
                            getString(R.string.alertno),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    showScreen(modeSetings, getString(R.string.mysettitle));
                                    Fragment breadCrumb = new SettingsFragment();
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commit();


                                }
                            });

                    alertDialogBuilder.show();

                }

        } else if(NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 1)
        {
            initLibraryData();

        }

        // Runs after the start screen is chosen; the menu loads on its own threads, so this
        // housekeeping and the first menu request can overlap.
        prepareStorage(MainActivity.this);

        try {
            LibraryDatabase sqlitem = SqliteManager.getInstance(this);
            LibraryMaster.findLibrary(sqlitem, null, AppSettings.getUserId(this));
            // A launch carrying FCM_MAP is turned back into the matching broadcast, so the
            // receiver shows the same dialog it would for a push while running. Flags are compared
            // ignoring case: AUTO_LOAN becomes RENTAL, AUTO_RET becomes DELETE, and QNA, NOTICE
            // and NEW_BOOK map to their own actions. An unknown flag sends an intent with no
            // action, which the filter does not match.
            if (getIntent().getExtras() != null) {
                FCMForm mHashmap = (FCMForm) getIntent().getSerializableExtra("FCM_MAP");
                if (mHashmap.getFlag() != null) {
                    Intent intent = new Intent();
                    if(mHashmap.getFlag().equalsIgnoreCase("AUTO_LOAN")){
                        intent.setAction("ACTION_FCM_MSG_RENTAL");
                    }else if(mHashmap.getFlag().equalsIgnoreCase("AUTO_RET")){
                        intent.setAction("ACTION_FCM_MSG_DELETE");
                    }else if(mHashmap.getFlag().equalsIgnoreCase("QNA")){
                        intent.setAction("ACTION_FCM_MSG_QNA");
                    }else if(mHashmap.getFlag().equalsIgnoreCase("NOTICE")){
                        intent.setAction("ACTION_FCM_MSG_NOTICE");
                    }else if(mHashmap.getFlag().equalsIgnoreCase("NEW_BOOK")){
                        intent.setAction("ACTION_FCM_MSG_NEWBOOK");
                    }
                    intent.putExtra("FCM_MAP", mHashmap);
                    sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that and any other exception are printed, and super.onDestroy always runs last.
     */
    @Override
    protected void onDestroy ()
    {
        try
        {
            unregisterReceiver(mfcmMessageReceiver);
            closeScreen();

        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();

    }


    /**
     * Opens BookshelfActivity in "select" mode under request code 10, whose result
     * onActivityResult forwards to the shelf fragment; nothing happens before a shelf exists.
     */
    @Override
    public void openBasket ()
    {
        if(m_bookshelfFragment != null) {
            Intent intent = new Intent(this,
                    BookshelfActivity.class);
            intent.putExtra("type", "select");

            startActivityForResult(intent, 10);
        }

    }



    /**
     * b2c builds show the help page instead of a mail. Other builds ask whether contact details
     * may be filled in automatically; confirm sends the mail with device details and phone number,
     * and cancel still sends it with only the login fields.
     */
    public void setting_feedback(View v){


            if(getString(R.string.libType).equalsIgnoreCase("b2c")){

                clickhelpUse(null);

            }else {
                new AlertDialog.Builder(this)
                        .setTitle("안내")
                        .setMessage("이메일 문의시 편의를 위해 전화번호 등이 자동으로 기입됩니다.\n앱의 접근을 허락하시겠습니까?")
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                feedbackcheck = true;
                                MainActivity.this.sendAppInfoMail(feedbackcheck);

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                feedbackcheck = false;
                                MainActivity.this.sendAppInfoMail(feedbackcheck);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }





    /**
     * When logged out ("N" exactly), it shows a login-required message and settings. When logged
     * in, with read-status sync enabled in a b2c build, local reading progress is uploaded first,
     * and the menu then reloads with libLogin true whether or not the upload succeeds. The upload
     * is sent only on type 1, or on types 2 and 3 when mobile data is already allowed; there is no
     * prompt here.
     */
    public void openLibrary(){

        if (AppSettings.getLoginYn(MainActivity.this).equals("N")) {
            showMessage("로그인후 이용하실 수 있습니다.");
            showScreen(modeSetings, getString(R.string.mysettitle));
            Fragment breadCrumb = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mainheaderlayout, breadCrumb).commitAllowingStateLoss();
        } else {
            LibraryDatabase db1 = null;
            try {
                db1 = SqliteManager.getInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, Object> datas = LibraryMaster.findLibrary(db1, null, AppSettings.getUserId(this));
            if (AppSettings.isPagesyncUse(this)) {
                try {
                    if (getString(R.string.libType).equalsIgnoreCase("b2c") ) {

                        if( NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 2
                                || NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 3) {
                            if (AppSettings.isNetUse(MainActivity.this)) {
                                // Builds {"READSTATUS":[...]} with one object per book from
                                // ReadStatusMaster.getBooks, each holding an ITEMS array of
                                // {PERCENTAGE, IN_DATETIME} records from getItems for that book's
                                // EANCODE. Only epub books get an EANCODE key, written as the code
                                // plus "_EPUB"; other books are sent with ITEMS only. For example,
                                // one epub book with two records gives one entry with EANCODE
                                // "<code>_EPUB" and two ITEMS.
                                JSONObject jsonArray = new JSONObject();
                                ArrayList result = ReadStatusMaster.getBooks(SqliteManager.getInstance(this), null, AppSettings.getUserId(this), (String) datas.get("LM_MEM_SEQ"));
                                JSONArray drrayArray = new JSONArray();
                                for (int i = 0; i < result.size(); i++) {
                                    JSONObject jsonObject = new JSONObject();
                                    if (((String) ((HashMap) result.get(i)).get("FILETYPE")).equalsIgnoreCase("epub")) {
                                        jsonObject.put("EANCODE", (String) ((HashMap) result.get(i)).get("EANCODE") + "_EPUB");
                                    }
                                    ArrayList result2 = ReadStatusMaster.getItems(SqliteManager.getInstance(this), null, AppSettings.getUserId(this), (String) datas.get("LM_MEM_SEQ"), (String) ((HashMap) result.get(i)).get("EANCODE"));
                                    JSONArray jsonArray2 = new JSONArray();
                                    for (int j = 0; j < result2.size(); j++) {
                                        JSONObject jsonObject2 = new JSONObject();
                                        jsonObject2.put("PERCENTAGE", ((ReadStatusRecord) result2.get(j)).percentage);
                                        jsonObject2.put("IN_DATETIME", ((ReadStatusRecord) result2.get(j)).inDatetime);
                                        jsonArray2.put(jsonObject2);
                                    }
                                    jsonObject.put("ITEMS", jsonArray2);
                                    drrayArray.put(jsonObject);
                                }
                                jsonArray.put("READSTATUS", drrayArray);

                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("mem_seq", datas.get("LM_MEM_SEQ"));
                                params.put("json_read_data", jsonArray);
                                // The upload uses a separate base URL and overwrites the shared
                                // m_retrofit, while its service object stays local.
                                m_retrofit = (new Retrofit.Builder()).baseUrl("http://readb2bc.example/").addConverterFactory(ConverterFactory.create()).build();

                                ApiService readStatusService = (m_retrofit).create(ApiService.class);
                                Call<ErrorForm> booklistreq = readStatusService.uploadReadStatus(params);
                                booklistreq.enqueue(new Callback<ErrorForm>() {
                                    @Override
                                    public void onResponse(Call<ErrorForm> call, Response<ErrorForm> response) {

                                        // An error code of "0", ignoring case, is the only reply
                                        // that clears the uploaded records for this library and
                                        // member through BookListTable.clearUploaded; otherwise
                                        // the local records are left as they are.
                                        if (response.body() != null && response.body().getErrorCode().equalsIgnoreCase("0")) {
                                            try {
                                                BookListTable.deleteListEntries(SqliteManager.getInstance(MainActivity.this), 1, AppSettings.getUserId(MainActivity.this), (String) datas.get("LM_MEM_SEQ"), null);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ErrorForm> call, Throwable t) {

                                        Log.e("onFailure", "msg : " + t.getMessage());

                                    }
                                });
                            }
                        } else if (NetworkStatusUtil.getNetworkConnectType(MainActivity.this) == 1) {
                            // Type 1 builds and uploads exactly the same payload as the mobile
                            // branch, without the permission check.
                            JSONObject jsonArray = new JSONObject();
                            ArrayList result = ReadStatusMaster.getBooks(SqliteManager.getInstance(this), null, AppSettings.getUserId(this), (String) datas.get("LM_MEM_SEQ"));
                            JSONArray drrayArray = new JSONArray();
                            for (int i = 0; i < result.size(); i++) {
                                JSONObject jsonObject = new JSONObject();
                                if (((String) ((HashMap) result.get(i)).get("FILETYPE")).equalsIgnoreCase("epub")) {
                                    jsonObject.put("EANCODE", (String) ((HashMap) result.get(i)).get("EANCODE") + "_EPUB");
                                }
                                ArrayList result2 = ReadStatusMaster.getItems(SqliteManager.getInstance(this), null, AppSettings.getUserId(this), (String) datas.get("LM_MEM_SEQ"), (String) ((HashMap) result.get(i)).get("EANCODE"));
                                JSONArray jsonArray2 = new JSONArray();
                                for (int j = 0; j < result2.size(); j++) {
                                    JSONObject jsonObject2 = new JSONObject();
                                    jsonObject2.put("PERCENTAGE", ((ReadStatusRecord) result2.get(j)).percentage);
                                    jsonObject2.put("IN_DATETIME", ((ReadStatusRecord) result2.get(j)).inDatetime);
                                    jsonArray2.put(jsonObject2);
                                }
                                jsonObject.put("ITEMS", jsonArray2);
                                drrayArray.put(jsonObject);
                            }
                            jsonArray.put("READSTATUS", drrayArray);
                            HashMap<String, Object> params = new HashMap<String, Object>();
                            params.put("mem_seq", datas.get("LM_MEM_SEQ"));
                            params.put("json_read_data", jsonArray);
                            m_retrofit = (new Retrofit.Builder()).baseUrl("http://readb2bc.example/").addConverterFactory(ConverterFactory.create()).build();
                            ApiService readStatusService = (m_retrofit).create(ApiService.class);
                            Call<ErrorForm> booklistreq = readStatusService.uploadReadStatus(params);
                            booklistreq.enqueue(new Callback<ErrorForm>() {
                                @Override
                                public void onResponse(Call<ErrorForm> call, Response<ErrorForm> response) {

                                    if (response.body() != null && response.body().getErrorCode().equalsIgnoreCase("0")) {
                                        try {
                                            BookListTable.deleteListEntries(SqliteManager.getInstance(MainActivity.this), 1, AppSettings.getUserId(MainActivity.this), (String) datas.get("LM_MEM_SEQ"), null);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                                @Override
                                public void onFailure(Call<ErrorForm> call, Throwable t) {

                                    Log.e("onFailure", "msg : " + t.getMessage());

                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

            // Whatever happened with the upload, any running loader is cancelled and the menu is
            // loaded for the row read above, with libLogin true.
            AsyncTask task = this.menuLoadTask;

                if (task != null) {
                    task.cancel(true);
                    menuLoadTask = null;
                }


                menuLoadTask = new MenuLoadTask(this,true,datas);

                menuLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        }



    /**
     * Loads the library menu off the main thread. onPreExecute shows a progress dialog and clears
     * mlibrarydatas, and doInBackground collects the items from the site's menu endpoint and
     * returns a status code. onPostExecute, on the main thread, copies them into the list,
     * hands the list to the drawer, picks the
     * content fragment from that code, then updates the search button and schedules
     * syncLibraryList.
     */
    public class MenuLoadTask extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog progressDialog;
        private Context context;
        private HashMap libraryInfo;
        private boolean libLogin;
        private ArrayList loadedItems = new ArrayList();

        /**
         * context is cast to Activity in onPreExecute, so it must be one. libLogin only chooses
         * between commitContentFragment and commitReplaceFragment. libraryInfo supplies the site
         * URL, member sequence and HMAC key for the request and for the signed landing URL.
         */
        public MenuLoadTask(Context context,boolean libLogin,HashMap libraryInfo) {
            this.context = context;
            this.libLogin = libLogin;
            this.libraryInfo = libraryInfo;

        }


        // 1000 offline, 1001 empty menu, 1003 error
        protected Integer doInBackground(Integer... values) {
            // Runs on a thread-pool thread. When offline, it returns 1000 before any request;
            // otherwise a client for LM_SITE_URL replaces the shared m_retrofit and service
            // fields.
            try {
                Log.e("doInBackground", "call");
                if (NetworkStatusUtil.getNetworkConnectType(context) == 0) {
                    return 1000;
                }

                m_retrofit = (new Retrofit.Builder()).baseUrl((String) libraryInfo.get("LM_SITE_URL")).addConverterFactory(ConverterFactory.create()).build();
                service = (m_retrofit).create(ApiService.class);
                Call<MenuListForm> menuRetroCall;
                // The endpoint follows libtype: types 1 and 3 use getSimpleMenu when
                // noneCompanyCodeUame is true and getMenu otherwise, and type 2 uses getB2cMenu.
                if (libtype == 1 || libtype == 3){
                    if(Boolean.parseBoolean(getString(R.string.noneCompanyCodeUame))){
                        menuRetroCall = service.getSimpleMenu();
                    }else{
                        menuRetroCall = service.getMenu();
                    }
                }else if(libtype == 2){
                    menuRetroCall = service.getB2cMenu();
                }else{
                    menuRetroCall = null;
                }
                // execute() blocks until the reply arrives, which is acceptable only because this
                // runs on a background thread; any exception, including a missing body, returns
                // 1003.
                Response<MenuListForm> menuResult = menuRetroCall.execute();
                List<Menu> menuSet = menuResult.body().getMenulist();
                // Only entries whose type is "web", ignoring case, become menu items, in server
                // order; for example, web A, link B, web C yields [A, C], with A as the landing
                // page. A list with no web entries still returns 0, and onPostExecute then shows
                // the shelf because mlibrarydatas is empty. An empty or null list returns 1001.
                if(menuSet != null && !menuSet.isEmpty()) {
                    for (int i = 0; i < menuSet.size(); i++) {
                        if (menuSet.get(i).getType().equalsIgnoreCase("web")) {
                            if (libtype == 1) {
                                HashMap<String, Object> dataitem = new HashMap<String, Object>();
                                dataitem.put("TITLE", menuSet.get(i).getTitle());
                                dataitem.put("URL", menuSet.get(i).getUrl());
                                loadedItems.add(dataitem);
                            } else if (libtype == 2) {
                                HashMap<String, Object> dataitem = new HashMap<String, Object>();
                                dataitem.put("TITLE", menuSet.get(i).getTitle());
                                dataitem.put("URL", menuSet.get(i).getUrl());
                                // b2c entries also carry LEVEL and KEY; types 1 and 3 store only
                                // TITLE and URL.
                                dataitem.put("LEVEL", menuSet.get(i).getLevel());
                                dataitem.put("KEY", menuSet.get(i).getKey());
                                loadedItems.add(dataitem);
                            }else if(libtype == 3){
                                HashMap<String, Object> dataitem = new HashMap<String, Object>();
                                dataitem.put("TITLE", menuSet.get(i).getTitle());
                                dataitem.put("URL", menuSet.get(i).getUrl());
                                loadedItems.add(dataitem);
                            }
                        }

                    }
                }else{
                    return 1001;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 1003;
            }
        }


        /**
         * Runs on the main thread after doInBackground; a cancelled task never gets here. For
         * result 0 with entries, the drawer gets the list, the title becomes the first TITLE, and
         * the first URL is wrapped in a signed login URL by the libtype rules. Result 0 without
         * entries, 1001, 1002 and 1003 all show a new shelf. Result 1000 shows the help title over
         * a LibraryWebFragment with an empty URL.
         */
        protected void onPostExecute(Integer result) {
            try {
                mlibrarydatas.addAll(loadedItems);
                progressDialog.dismiss();
                if (result == 0) {
                    if (!mlibrarydatas.isEmpty()) {
                        mNavigationDrawerFragment.setItems(mlibrarydatas);
                        showScreen(modeRental, (String) ((HashMap) mlibrarydatas.get(0)).get("TITLE"));

                        String surl = null;
                        if (libtype == 1 || libtype == 3) {
                                if (Boolean.parseBoolean(getString(R.string.noneCompanyCodeUame))) {
                                    surl = LoginUrlBuilder.buildNoCompanyLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), (String) ((HashMap) mlibrarydatas.get(0)).get("URL"), (String) libraryInfo.get("LM_HMAC_KEY"));
                                } else {
                                    surl = LoginUrlBuilder.buildLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), (String) ((HashMap) mlibrarydatas.get(0)).get("URL"), (String) libraryInfo.get("LM_HMAC_KEY"), Boolean.parseBoolean(getString(R.string.inAppPocket)));
                                }
                        } else if (libtype == 2) {
                            surl = LoginUrlBuilder.buildB2cLoginUrl((String) libraryInfo.get("LM_SITE_URL"), (String) libraryInfo.get("LM_MEM_SEQ"), DeviceIdProvider.getDeviceId(MainActivity.this), (String) ((HashMap) mlibrarydatas.get(0)).get("URL"), (String) libraryInfo.get("LM_HMAC_KEY"));
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("URL", surl);
                        Fragment mFrament = new LibraryWebFragment();
                        mFrament.setArguments(bundle);
                        // Both helpers commit into mainheaderlayout the same way; libLogin only
                        // selects which one is called.
                        if (libLogin) {
                            commitContentFragment(MainActivity.this, mFrament);
                        }else {
                            commitReplaceFragment(MainActivity.this,mFrament);
                        }
                    } else {
                        showScreen(modeDownload, getString(R.string.mydowntitle));
                        m_bookshelfFragment = new ShelfFragment();
                        if (libLogin) {
                            commitContentFragment(MainActivity.this, m_bookshelfFragment);
                        }else {
                            commitReplaceFragment(MainActivity.this,m_bookshelfFragment);
                        }

                    }
                } else if (result == 1000) {
                    mNavigationDrawerFragment.setItems(mlibrarydatas);
                    showScreen(modeHelp, getString(R.string.myhelpusetitle));
                    Bundle bundle = new Bundle();
                    bundle.putString("URL", "");
                    Fragment mFrament = new LibraryWebFragment();
                    mFrament.setArguments(bundle);
                    if (libLogin) {
                        commitContentFragment(MainActivity.this, mFrament);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.mainheaderlayout, mFrament).commit();
                    } else {
                        commitReplaceFragment(MainActivity.this, mFrament);
                    }

                    } else if (result == 1001){
                        showScreen(modeDownload, getString(R.string.mydowntitle));
                        m_bookshelfFragment = new ShelfFragment();
                        if (libLogin) {
                            commitContentFragment(MainActivity.this, m_bookshelfFragment);
                        }else {
                            commitReplaceFragment(MainActivity.this,m_bookshelfFragment);
                        }

                } else if (result == 1002){
                    showScreen(modeDownload, getString(R.string.mydowntitle));
                    m_bookshelfFragment = new ShelfFragment();
                    if (libLogin) {
                        commitContentFragment(MainActivity.this, m_bookshelfFragment);
                    }else {
                        commitReplaceFragment(MainActivity.this,m_bookshelfFragment);
                    }

                } else if (result == 1003){
                    showScreen(modeDownload, getString(R.string.mydowntitle));
                    m_bookshelfFragment = new ShelfFragment();
                    if (libLogin) {
                        commitContentFragment(MainActivity.this, m_bookshelfFragment);
                    }else {
                        commitReplaceFragment(MainActivity.this,m_bookshelfFragment);
                    }

                }

                // After any result, the search button and its divider show when the current
                // library's LM_GBI_YN is "Y" (ignoring case) or the gbiSearchFlag resource parses
                // as true. Then the delayed library sync is scheduled and the user line is logged.
                // An exception in the result handling above skips this part.
                LibraryDatabase db1 = SqliteManager.getInstance(MainActivity.this);
                HashMap<String, Object> datas = LibraryMaster.findLibrary(db1, null, AppSettings.getUserId(MainActivity.this));
                LinearLayout search = (LinearLayout) MainActivity.this.findViewById(R.id.mainSearchbtn);
                View searchLine = MainActivity.this.findViewById(R.id.toolbar_left_line_1);
                if (datas.get("LM_GBI_YN") != null && ((String) datas.get("LM_GBI_YN")).equalsIgnoreCase("Y")) {
                    search.setVisibility(View.VISIBLE);
                    searchLine.setVisibility(View.VISIBLE);
                }else if(Boolean.parseBoolean(getString(R.string.gbiSearchFlag))) {
                    search.setVisibility(View.VISIBLE);
                    searchLine.setVisibility(View.VISIBLE);
                }else{
                    search.setVisibility(View.GONE);
                    searchLine.setVisibility(View.GONE);
                }

                syncLibraryList();
                logUserName(datas);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        /**
         * Runs on the main thread before doInBackground, and creates the progress dialog only for
         * an Activity context that is not finishing.
         */
        protected void onPreExecute() {

                try {
                    if (this.context != null && !((Activity)this.context).isFinishing()) {
                        progressDialog = new ProgressDialog(this.context);

                        progressDialog.setMessage("메뉴 목록을 불러오고 있습니다.");
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared in finally, so even a failure creating the dialog leaves an empty
                    // list for onPostExecute to fill; without it, each reload would append a
                    // second copy of the menu.
                    mlibrarydatas.clear();
                }


            Log.e("onPreExecute", "return");
            super.onPreExecute();
        }
    }

}
