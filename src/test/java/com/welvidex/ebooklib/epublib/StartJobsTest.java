package com.welvidex.ebooklib.epublib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.retrofit.XmlForm.FCMForm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;

import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.library.ui.GbiListFragment;
import app.library.ui.LibraryListFragment;
import app.library.ui.LibraryWebFragment;
import app.library.ui.RentalFragment;
import app.library.ui.SettingsFragment;
import app.library.ui.ShelfFragment;
import app.library.ui.WebViewFragment;
import app.settings.AppSettings;
import app.settings.LoginUrlBuilder;
import com.welvidex.ebooklib.epublib.ui.BookshelfActivity;
import stub.server.LibraryServer;

/** Jobs 1-4, 6 and 8: the start, the first screen, the drawer, the toolbar and bottom menu, scans, feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.titletext)).getText().toString();
    }

    private static String url(MainActivity main) {
        return shown(main).getArguments().getString("URL");
    }

    /** Logs in as lib1's member through the app's login screen; returns when the library's first page is shown. */
    private static void login(MainActivity main) {
        AppHarness.signIn(main, "reader", "secret");
    }

    /** The launcher again, as the user starts the app another time; returns MainActivity. */
    private static MainActivity restart() throws Exception {
        return (MainActivity) AppHarness.follow(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The system's permission screen returns the user's answer for every permission asked. */
    private static void answer(Activity activity, Intent ask, int result) {
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void firstRunAsksPermissionsThenUpdateAndVersionChecksLeadToMain() throws Exception {
        AppHarness.server();
        SqliteManager.closeInstance();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(intro.getString(R.string.txt_permission), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true, 100);
        Intent ask = AppHarness.nextStarted(intro); // the system's permission screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] asked = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(asked).contains("android.permission.READ_PHONE_STATE"));

        // The user refuses: the app explains and offers to ask again, which asks again.
        answer(intro, ask, PackageManager.PERMISSION_DENIED);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refused).getMessage().toString().contains("앱 사용이 불가능합니다"));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true, 100);
        ask = AppHarness.nextStarted(intro);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());

        // The user grants: the system grants them and reports the result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        answer(intro, ask, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), AppHarness.nextStarted(intro).getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // Next start, from a push: no notice; the Play update check fails here (no Play Store) and
        // falls through to the version check, whose defaults match this version; MainActivity gets the push.
        IntroActivity again = Robolectric.buildActivity(IntroActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("flag", "NOTICE").putExtra("link_url", "http://lib1.library.example/notice")).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (next[0] = AppHarness.nextStarted(again)) != null, 5000));
        assertNotNull(IntroActivity.getAppUpdateManager());
        assertEquals("1.0", FirebaseRemoteConfig.getInstance().getString("app_version"));
        FCMForm push = (FCMForm) next[0].getSerializableExtra("FCM_MAP");
        assertEquals("NOTICE", push.getFlag());
        assertEquals("http://lib1.library.example/notice", push.getLinkUrl());
    }

    @Test
    public void firstScreenFollowsNetworkAndLogin() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        assertTrue(shown(main) instanceof ShelfFragment); // online, logged out
        setOnline(false);
        main = restart();
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals("네트워크 상태를 확인해주세요", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        main = restart();
        login(main);
        LibraryServer.Library lib = AppHarness.server().libraries.get("lib1");
        lib.version = "2"; // the library changed its details since the login
        try {
            MainActivity again = restart();
            assertTrue(AppHarness.waitFor(() -> "2".equals(AppSettings.getLibraryVersion(again)), 5000)); // refreshed
            assertTrue(AppHarness.waitFor(() -> shown(again) instanceof LibraryWebFragment, 5000));
            assertEquals("Books", title(again));
            assertTrue(url(again).startsWith(lib.site() + "login?mem_seq=m100&")); // signed, opening item 0
            assertTrue(url(again).contains("url=" + Uri.encode(lib.site() + "books")));
            assertEquals(4, ((ListView) again.findViewById(R.id.navigation_drawer_list)).getCount()); // header + 3 web pages
        } finally {
            lib.version = "1";
        }
        setOnline(false);
        assertTrue(shown(restart()) instanceof ShelfFragment); // offline, logged in
    }

    @Test
    public void drawerTapOpensMenuPageUnderLibraryHeader() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main);
        ListView drawer = main.findViewById(R.id.navigation_drawer_list);
        TextView headerTitle = drawer.findViewById(R.id.title);
        ImageView logo = drawer.findViewById(R.id.image);
        assertEquals("First Library", headerTitle.getText().toString());
        com.bumptech.glide.request.Request logoLoad = (com.bumptech.glide.request.Request) logo.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertEquals(AppHarness.server().libraries.get("lib1").site() + "covers/cover.png",
                org.robolectric.util.ReflectionHelpers.getField(logoLoad, "model")); // Glide's request for the logo
        assertTrue(AppHarness.waitFor(logoLoad::isComplete, 5000)); // fetched from the library's site
        assertTrue(logo.getDrawable() instanceof android.graphics.drawable.TransitionDrawable); // placeholder fading to the logo

        drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
        AppHarness.waitFor(() -> url(main).endsWith("/loans"), 3000);
        assertEquals("대여목록", title(main));
        assertEquals(AppHarness.server().libraries.get("lib1").site() + "loans", url(main));
    }

    @Test
    public void toolbarAndBottomMenuActionsOpenTheirScreens() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main);
        DownloadJobsTest.download(main, DownloadJobsTest.lend("b1")[0], true);

        main.clickdownbook(null); // downloaded books
        assertTrue(AppHarness.waitFor(() -> shown(main) instanceof ShelfFragment && ((ShelfFragment) shown(main)).hasBooks(), 5000));
        ShelfFragment shelf = (ShelfFragment) shown(main);
        Button edit = main.findViewById(R.id.mainLogin);
        edit.performClick(); // shelf edit
        assertTrue(shelf.isEditMode());
        assertEquals(main.getString(2131886184), edit.getText().toString());
        ((ToggleButton) main.findViewById(R.id.mainToggle)).performClick(); // select all
        ListView books = main.findViewById(R.id.shelf_list);
        assertEquals("CHECK", ((HashMap) books.getAdapter().getItem(books.getCount() - 1)).get("checkbox_mode_for_ui"));
        shelf.getView().findViewById(2131362083).performClick(); // the edit panel's move: the shelf picker
        Intent pick = AppHarness.nextStarted(main);
        assertEquals(BookshelfActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("select", pick.getStringExtra("type"));

        main.clickrental(null);
        AppHarness.waitFor(() -> shown(main) instanceof RentalFragment, 3000);
        assertTrue(shown(main) instanceof RentalFragment);
        main.clicklibrary(null); // the library's menu again, its first page
        assertTrue(AppHarness.waitFor(() -> shown(main) instanceof LibraryWebFragment, 5000));
        assertEquals("Books", title(main));
        main.findViewById(R.id.mainSetting).performClick(); // the library's rental-list page
        AppHarness.waitFor(() -> url(main).contains("loans"), 3000);
        assertTrue(url(main).contains("url=" + Uri.encode(AppHarness.server().libraries.get("lib1").site() + "loans")));
        main.notice(null);
        AppHarness.waitFor(() -> url(main).endsWith("notice"), 3000);
        assertEquals(AppHarness.server().libraries.get("lib1").site() + "notice", url(main));
        main.clickhelpUse(null);
        AppHarness.waitFor(() -> shown(main) instanceof WebViewFragment, 3000);
        assertEquals(main.getString(R.string.myhelpusetitle), title(main));
        main.clickGbiList(main.findViewById(R.id.mainSearchbtn)); // wish-list search
        AppHarness.waitFor(() -> shown(main) instanceof GbiListFragment, 3000);
        assertEquals(main.getString(R.string.mygbiusetitle), title(main));
        main.library(null);
        AppHarness.waitFor(() -> shown(main) instanceof LibraryListFragment, 3000);
        assertEquals(main.getString(R.string.libsingletitle), title(main));
        main.clickQRlogin(main.findViewById(R.id.mainQRlogin)); // the scanner, for result 31
        assertEquals(31, shadowOf(main).getNextStartedActivityForResult().requestCode);
        main.feedback(null);
        AppHarness.waitFor(() -> shown(main) instanceof WebViewFragment, 3000);
        assertTrue(shown(main) instanceof WebViewFragment);
        main.clicksettings(null);
        AppHarness.waitFor(() -> shown(main) instanceof SettingsFragment, 3000);
        assertEquals(main.getString(R.string.mysettitle), title(main));
        int bar = ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.bannertoolbar).getBackground()).getColor();
        assertTrue(((TextView) main.findViewById(R.id.titletext)).getCurrentTextColor() != bar); // the title reads on the toolbar

        main.login_library(null); // logged in: the logout question
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> shown(main) instanceof SettingsFragment, 3000);
        assertEquals("N", AppSettings.getLoginYn(main));
        assertEquals(main.getString(R.string.msg_removed_libdata), ShadowToast.getTextOfLatestToast());
        assertEquals("", LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, "lib1").get("LM_MEM_SEQ"));
    }

    @Test
    public void scanResultsOpenWishListSearchOrTheScannedLink() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main);
        main.clickGbiList(null);
        assertTrue(AppHarness.waitFor(() -> shown(main) instanceof GbiListFragment && shown(main).getView() != null, 3000));
        WebView page = find(shown(main).getView(), WebView.class);
        assertTrue(AppHarness.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 5000)); // the member's wish list
        // the wish-list page's scan link, followed as the page does
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, main.getString(R.string.homeUrl1));
        String ean = AppHarness.server().books.get("b1").ean;
        scanned(main, 2, ean);
        assertEquals(LoginUrlBuilder.buildGbiUrl(ean), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, main.getString(R.string.homeUrl1));
        scanned(main, 2, "ABC-1"); // not an EAN
        assertEquals("ean코드 형식이 맞지 않습니다.", ShadowToast.getTextOfLatestToast());

        main.clickQRlogin(main.findViewById(R.id.mainQRlogin));
        String qr = "welvidexebook://qr.login?code=123";
        scanned(main, 31, qr);
        Intent view = AppHarness.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(qr, view.getDataString());
    }

    /** The scanner the app started for result (zxing's CaptureActivity) returns what it read. */
    private static void scanned(Activity main, int requestCode, String text) {
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, scan.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        AppHarness.waitFor(() -> true, 100);
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void feedbackMailCarriesDeviceDetailsAndTheLog() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main);
        main.clicksettings(null);
        AppHarness.waitFor(() -> main.findViewById(R.id.setting_cs) != null, 3000);
        main.findViewById(R.id.setting_cs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no details
        Intent plain = mail(main);
        assertTrue(plain.getStringExtra(Intent.EXTRA_TEXT).contains("version : \n"));
        assertNull(plain.getParcelableExtra(Intent.EXTRA_STREAM));

        for (int i = 0; i < 5; i++) main.findViewById(2131362329).performClick(); // the hidden log-file switch
        assertTrue(AppSettings.isWriteLogFile(main));
        main.findViewById(R.id.setting_cs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent full = mail(main);
        String body = full.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("version : 1.0\npck : com.welvidex.ebooklib\nos : 35\nudid : "
                + app.download.DeviceIdProvider.getDeviceId(main)));
        assertTrue(body, body.contains("도서관명 : First Library"));
        Uri log = full.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.welvidex.ebooklib.provider", log.getScheme() + "://" + log.getAuthority());
        assertTrue(log.getPath().endsWith("/ebook_content/log.txt"));
    }

    /** The mail the app handed to the chooser. */
    private static Intent mail(Activity main) {
        AppHarness.waitFor(() -> true, 100);
        Intent chooser = AppHarness.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("support@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return send;
    }
}
