package app.library.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.MainActivity;
import com.welvidex.ebooklib.util.IprUrlParam;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.content.ContentMasterDao;
import app.content.ContentQuery;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.download.DeviceIdProvider;
import app.download.SerializableUtil;
import app.settings.AppSettings;
import app.storage.StoragePaths;
import stub.server.LibraryServer;

/** Jobs 9-12: login (b2b, b2c, school), logout, library list sync, start/guide page, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    /** Settings -> "계정 로그인/로그아웃" -> the login form, filled and sent as a user does. */
    private static void login(MainActivity main, String company, String id, String pw) {
        main.clicksettings(null);
        AppHarness.waitFor(() -> main.findViewById(R.id.setting_account) != null, 3000);
        main.findViewById(R.id.setting_account).performClick();
        AppHarness.waitFor(() -> main.findViewById(R.id.idInput) != null, 3000);
        ((EditText) main.findViewById(R.id.companyInput)).setText(company);
        ((EditText) main.findViewById(R.id.idInput)).setText(id);
        ((EditText) main.findViewById(R.id.passwordInput)).setText(pw);
        main.findViewById(R.id.button_login).performClick();
    }

    /** Logged in, and the library's menu page that follows the login is shown. */
    private static boolean loggedIn(MainActivity main) {
        return AppHarness.waitFor(() -> "Y".equals(AppSettings.getLoginYn(main)), 10000)
                && AppHarness.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.mainheaderlayout) instanceof LibraryWebFragment, 10000);
    }

    /** The view once the screen's fragment transaction has run. */
    private static <T extends android.view.View> T view(MainActivity main, int id) {
        AppHarness.waitFor(() -> main.findViewById(id) != null, 3000);
        return main.findViewById(id);
    }

    private static HashMap row(MainActivity main, String libId) {
        return LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, libId);
    }

    /** A book of the library as the download stores it: its row and its folder. */
    private static File storeBook(MainActivity main, int contentId, String libId, String drm, String licence) throws Exception {
        File dir = new File(StoragePaths.getBookDir(main, contentId));
        dir.mkdirs();
        File file = new File(dir, "book.pdf");
        java.nio.file.Files.write(file.toPath(), new byte[]{1});
        ContentMasterDao.insertContent(SqliteManager.getInstance(main), contentId, "u" + contentId, "PDF", file.getPath(), drm,
                "Book " + contentId, "Press", "Writer", "", "", licence, "", libId, "o" + contentId, "o" + contentId,
                "2024-01-01 00:00:00", "978", "2024-01-01 00:00:00", "2099-01-01 00:00:00", "L", libId, "ko");
        return dir;
    }

    @Test
    public void b2bLoginSavesLibraryAndLogin() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "reader", "secret");
        assertTrue(loggedIn(main));
        assertEquals("lib1", AppSettings.getUserId(main));
        assertEquals(main.getString(R.string.login_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("1", AppSettings.getLibraryVersion(main));
        HashMap lib = row(main, "lib1");
        assertEquals("Y", lib.get("LM_LOGIN_YN"));
        assertEquals("m100", lib.get("LM_MEM_SEQ"));
        assertEquals("reader", lib.get("LM_LOGIN_ID"));
        assertEquals("http://lib1.library.example/", lib.get("LM_SITE_URL"));
        assertTrue(AppHarness.server().members.get(0).devices.contains(DeviceIdProvider.getDeviceId(main)));
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "reader", "wrong");
        assertTrue(AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000));
        String msg = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertEquals("ID or password is wrong\n" + main.getString(R.string.check_ipaddress_msg), msg);
        assertEquals(main.getString(R.string.login_fail) + "(2)", ShadowToast.getTextOfLatestToast());
        assertNotEquals("Y", AppSettings.getLoginYn(main));
        assertEquals("N", row(main, "lib1").get("LM_LOGIN_YN"));
    }

    /** b2c build: the domain check finds the member's library, then its version and info, then the login. */
    @Test
    @Config(qualifiers = "mcc998")
    public void b2cLoginByDomainAndSignedStartPage() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "reader2", "secret2!");
        assertTrue(loggedIn(main));
        assertEquals("lib2", AppSettings.getUserId(main));
        assertEquals("m200", row(main, "lib2").get("LM_MEM_SEQ"));

        main.clickhelpUse(null); // b2c start page: the library's site, opened as the member
        WebView web = view(main, R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://lib2.library.example/login?"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection(); // the page load the WebView makes
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        assertEquals("http://lib2.library.example/books", page.getHeaderField("Location"));
    }

    /**
     * School build: an empty school name ends in the code's message; the school's name finds its
     * library; the guide is the start page.
     */
    @Test
    @Config(qualifiers = "mcc999")
    public void schoolLoginByName() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "pupil", "pw");
        assertTrue(AppHarness.waitFor(() -> main.getString(R.string.company_not_has_api_error)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        ((EditText) main.findViewById(R.id.companyInput)).setText("예시");
        main.findViewById(R.id.button_login).performClick();
        assertTrue(loggedIn(main));
        assertEquals("school1", AppSettings.getUserId(main));
        assertEquals("m300", row(main, "school1").get("LM_MEM_SEQ"));

        main.clickhelpUse(null); // the school's start page is the app's guide, as b2b's
        assertEquals("file:///android_asset/info/guide.html", shadowOf((WebView) view(main, R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void logoutRemovesLoginAndBooks() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "reader", "secret");
        assertTrue(loggedIn(main));
        File book = storeBook(main, 901, "lib1", "NONE", "");

        main.onEmptyDrawerOpened(); // the drawer, opened while it lists no menu, shows the login screen
        view(main, R.id.button_login).performClick(); // logged in: the button logs out
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.logout_point), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> false, 300);

        assertEquals("N", AppSettings.getLoginYn(main));
        assertEquals("", AppSettings.getUserId(main));
        assertEquals("N", row(main, "lib1").get("LM_LOGIN_YN"));
        assertEquals("", row(main, "lib1").get("LM_MEM_SEQ"));
        assertNull(ContentQuery.queryContentsByLibrary(SqliteManager.getInstance(main), "lib1"));
        assertFalse(book.exists());
        assertEquals(main.getString(R.string.logout_ok), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The list service (https) gives the seller's list: stored; then the user's library is hidden
     * (forced logout); then the server drops it (removed with its KM book, licence removal first).
     */
    @Test
    public void libraryListSync() throws Exception {
        LibraryServer server = AppHarness.tls();
        MainActivity main = (MainActivity) AppHarness.startApp();
        login(main, "", "reader", "secret");
        assertTrue(loggedIn(main));
        IprUrlParam ipr = new IprUrlParam();
        ipr.PLuserID = "m100";
        ipr.markany_local_path = StoragePaths.getBookDir(main, 902) + "book.pdf";
        File km = storeBook(main, 902, "lib1", "KM", SerializableUtil.serialize(ipr));
        Map<String, LibraryServer.Library> saved = new LinkedHashMap<>(server.libraries);
        try {
            main.library(null); // settings -> "도서관 선택"
            ListView list = view(main, R.id.library_list);
            assertTrue(AppHarness.waitFor(() -> list.getAdapter().getCount() == 2, 10000));
            assertEquals("1", AppSettings.getLibraryListVersion(main));
            assertEquals("Second Library", row(main, "lib2").get("LM_TITLE"));

            synchronized (server) {
                server.libraries.get("lib1").display = false;
                server.listVersion = "2";
            }
            main.library(null);
            assertTrue(AppHarness.waitFor(() -> "2".equals(AppSettings.getLibraryListVersion(main)), 10000));
            assertEquals("N", AppSettings.getLoginYn(main));
            assertEquals("", AppSettings.getUserId(main));
            assertEquals("N", row(main, "lib1").get("LM_APP_DISP_YN"));

            synchronized (server) {
                server.libraries.remove("lib1");
                server.listVersion = "3";
            }
            main.library(null);
            assertTrue(AppHarness.waitFor(() -> "3".equals(AppSettings.getLibraryListVersion(main)), 10000));
            assertNull(row(main, "lib1"));
            assertNull(ContentQuery.queryContentsByLibrary(SqliteManager.getInstance(main), "lib1"));
            assertFalse(km.exists());
        } finally {
            synchronized (server) {
                server.libraries.clear();
                server.libraries.putAll(saved);
                server.libraries.get("lib1").display = true;
                server.listVersion = "1";
            }
        }
    }

    /** b2b: the help/start page is the app's own guide. */
    @Test
    public void b2bGuidePage() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        main.clickhelpUse(null);
        WebView web = view(main, R.id.webView);
        assertEquals("file:///android_asset/info/guide.html", shadowOf(web).getLastLoadedUrl());
        try (java.io.InputStream in = main.getAssets().open("info/guide.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h1>이용안내</h1>"));
        }
    }
}
