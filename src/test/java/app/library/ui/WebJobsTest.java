package app.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.AudioViewerActivity;
import com.welvidex.ebooklib.epublib.DownloadingActivity;
import com.welvidex.ebooklib.epublib.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.content.ContentQuery;
import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.settings.AppSettings;

/** Jobs 13-15: the library web page, the wish list and the settings screen, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    static Fragment shown(FragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainheaderlayout);
    }

    static void accept(String messagePart) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()), String.valueOf(shadowOf(dialog).getMessage()).contains(messagePart));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor(() -> true, 100);
    }

    /**
     * A loan made on the library's site for the member, and the content link that its loans page
     * offers, that page opened as a b2b member does: from the page the app opened after login, by
     * the site's own link.
     */
    static String loanLink(MainActivity main, String bookSeq) throws Exception {
        java.util.HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, AppSettings.getUserId(main));
        String order = AppHarness.borrow((String) lib.get("LM_ID"), (String) lib.get("LM_MEM_SEQ"), bookSeq)[1];
        WebView web = shown(main).getView().findViewById(R.id.webView1);
        String loans = AppHarness.tapLink(web, AppHarness.finishPage(web), "대여목록");
        String prefix = main.getString(R.string.url_content_get);
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(prefix) + "[^\"]*)\"").matcher(loans);
        while (link.find()) {
            String decoded = new String(java.util.Base64.getDecoder().decode(link.group(1).substring(prefix.length())), StandardCharsets.UTF_8);
            if (decoded.contains("order_seq=" + order + "&")) return link.group(1);
        }
        throw new AssertionError("no link for " + order);
    }

    @Test
    public void libraryWebPageInterceptsContentRemoveAudioAndAppLinks() throws Exception {
        MainActivity main = AppHarness.signIn(AppHarness.startApp(), "reader", "secret");
        // a loaned book the phone does not hold: download it through DownloadingActivity
        String link = loanLink(main, "b1");
        LibraryWebFragment page = (LibraryWebFragment) shown(main);
        WebView web = page.getView().findViewById(R.id.webView1);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        accept(main.getString(R.string.success_order_need_down));
        Intent download = AppHarness.nextStarted(main);
        assertEquals(DownloadingActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(link, download.getStringExtra("contentUrl"));
        Robolectric.buildActivity(DownloadingActivity.class, download).setup();
        AppHarness.completeDownload(8000);
        String orderSeq = orderOf(link);
        assertTrue(AppHarness.waitFor(() -> ContentQuery.existsByOrderSeq(SqliteManager.getInstance(main), orderSeq), 8000));

        // the same link for an owned book opens it (loan checked with the server, then the reader)
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        accept(main.getString(R.string.success_order_existed));
        Intent[] opened = new Intent[1];
        assertTrue(AppHarness.waitFor(() -> (opened[0] = AppHarness.nextStarted(main)) != null, 8000));
        assertEquals("com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity", opened[0].getComponent().getClassName());

        // remove link: the local copy goes
        assertTrue(client.shouldOverrideUrlLoading(web, main.getString(R.string.url_contentremove_get) + "orderid=" + orderSeq));
        assertFalse(ContentQuery.existsByOrderSeq(SqliteManager.getInstance(main), orderSeq));

        // audio link: the audio viewer with the decoded address
        String audio = "http://lib1.library.example/files/a.mp3";
        assertTrue(client.shouldOverrideUrlLoading(web, main.getString(R.string.url_playaudio_get) + URLEncoder.encode(audio, "UTF-8")));
        Intent player = AppHarness.nextStarted(main);
        assertEquals(AudioViewerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(audio, player.getStringExtra("URL"));

        // intent:// for an app that is not installed goes to its store page; market:// opens as VIEW
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.reader;end"));
        assertEquals("market://details?id=com.example.reader", AppHarness.nextStarted(main).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.example.other"));
        assertEquals("market://details?id=com.example.other", AppHarness.nextStarted(main).getDataString());

        // the connection drops: the offline view shows
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        AppHarness.waitFor(() -> true, 100);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.offline_layout).getVisibility());
    }

    static String orderOf(String link) {
        String decoded = new String(java.util.Base64.getDecoder().decode(link.substring(link.indexOf("ebook.content.get") + 17)),
                StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("order_seq=([^&]*)").matcher(decoded);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void wishListLoadsTheServersPageAndHomeLinkScans() throws Exception {
        MainActivity main = AppHarness.signIn(AppHarness.startApp(), "reader", "secret");
        main.clickGbiList(null);
        assertTrue(AppHarness.waitFor(() -> shown(main) instanceof GbiListFragment, 3000));
        WebView web = shown(main).getView().findViewById(R.id.pagegbi);
        assertTrue(AppHarness.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 8000));
        String site = (String) LibraryMaster.findLibrary(SqliteManager.getInstance(main), null, AppSettings.getUserId(main)).get("LM_SITE_URL");
        assertEquals(site + "gbi?mem_seq=m100", shadowOf(web).getLastLoadedUrl());
        assertTrue(AppHarness.fetch(shadowOf(web).getLastLoadedUrl()).contains("Wish list"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, site + "gbi/detail"));
        assertEquals(site + "gbi/detail", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, main.getString(R.string.homeUrl1)));
        Intent scan = AppHarness.nextStarted(main);
        assertTrue(scan.getComponent().getClassName().contains("Capture"));
    }

    @Test
    public void settingsTogglesStoreWhatTheyShowAndHiddenTaps() throws Exception {
        MainActivity main = (MainActivity) AppHarness.startApp();
        main.clicksettings(null);
        assertTrue(AppHarness.waitFor(() -> shown(main) instanceof SettingsFragment, 3000));
        View screen = shown(main).getView();
        int[] toggles = {R.id.toggle_wifi, R.id.toggle_note, R.id.toggle_auto_open, R.id.toggle_move_volume,
                R.id.toggle_touch_space, R.id.toggle_brightness, R.id.toggle_screen_bright, R.id.toggle_auto_download};
        for (int id : toggles) screen.findViewById(id).performClick();
        assertFalse(AppSettings.isNetUse(main));
        assertTrue(AppSettings.isNotesyncUse(main));
        assertTrue(AppSettings.isAutoOpenUse(main));
        assertTrue(AppSettings.isScreenRotate(main));      // "화면 회전"
        assertTrue(AppSettings.isMoveToVolumeKey(main));   // "볼륨키 넘김"
        assertTrue(AppSettings.isTouchSpace(main));        // "터치 넘김"
        assertTrue(AppSettings.isScreenBrightUse(main));
        assertTrue(AppSettings.isBookstyleUse(main));
        assertTrue(AppSettings.isUserstyleUse(main));      // book style carries the user style along
        // the screen shows the stored values when it is opened again
        main.clicksettings(null);
        AppHarness.waitFor(() -> shown(main) != null && shown(main).getView() != screen, 3000);
        for (int id : toggles) {
            boolean want = id != R.id.toggle_wifi;
            assertEquals(want, ((ToggleButton) shown(main).getView().findViewById(id)).isChecked());
        }
        // push needs a login: refused and unchecked
        ToggleButton push = shown(main).getView().findViewById(R.id.toggle_push);
        push.performClick();
        assertFalse(push.isChecked());
        assertFalse(AppSettings.isPushUse(main));
        assertEquals("로그인후 설정해주세요", ShadowToast.getTextOfLatestToast());

        // five taps on the app name switch log writing on, five more off
        View name = shown(main).getView().findViewById(R.id.app_name_row);
        for (int i = 0; i < 4; i++) name.performClick();
        assertFalse(AppSettings.isWriteLogFile(main));
        name.performClick();
        assertTrue(AppSettings.isWriteLogFile(main));
        for (int i = 0; i < 5; i++) name.performClick();
        assertFalse(AppSettings.isWriteLogFile(main));

        // five taps on the version ask to reset the app; confirming clears its data
        View version = shown(main).getView().findViewById(R.id.app_version_row);
        for (int i = 0; i < 5; i++) version.performClick();
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(reset).getMessage()).contains("초기화"));
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(AppHarness.waitFor(() -> shadowOf(am).isApplicationUserDataCleared(), 2000));
    }
}
