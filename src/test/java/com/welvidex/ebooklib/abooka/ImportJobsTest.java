package com.welvidex.ebooklib.abooka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welvidex.ebooklib.AppHarness;
import com.welvidex.ebooklib.R;
import com.welvidex.ebooklib.epublib.DownloadingActivity;
import com.welvidex.ebooklib.epublib.MainActivity;
import com.welvidex.ebooklib.epublib.readium.EpubWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.content.LibraryMaster;
import app.content.SqliteManager;
import app.download.ByteCodec;
import app.settings.AppSettings;

/** Job 20: the import activity's deep links, delivered as the system delivers a VIEW link. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
    @After
    public void settle() throws Exception {
        AppHarness.settle(); // no server answer of this test lands in the next one
    }

    /** The system opens a link: the manifest's VIEW filter picks the activity. */
    private static Activity open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(AbookaImportEbook_Activity.class.getName(), found.activityInfo.name);
        return Robolectric.buildActivity(AbookaImportEbook_Activity.class, view).setup().get();
    }

    private static Intent next(Activity activity) {
        Intent[] next = {null};
        AppHarness.waitFor(() -> (next[0] = AppHarness.nextStarted(activity)) != null, 10000);
        assertNotNull(next[0]);
        return next[0];
    }

    /** A QR-login value as the library prints it: AES under the app's url_param_key, Base64, URL-encoded. */
    private static String qr(String value) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        String key = RuntimeEnvironment.getApplication().getString(R.string.url_param_key);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
        return URLEncoder.encode(Base64.getEncoder().encodeToString(aes.doFinal(value.getBytes(StandardCharsets.UTF_8))), "UTF-8");
    }

    @Test
    public void loanLinkSignedOutThenQrLoginThenLoanStartsImport() throws Exception {
        AppHarness.startApp();
        String loanLink = "welvidexebook://loan.download?book_seq=b2";
        Activity out = open(loanLink);
        Intent main = next(out);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(loanLink, main.getStringExtra("downuri"));
        assertTrue(out.isFinishing());

        Activity login = open("welvidexebook://qrlogin?lib_seq=" + qr("lib1") + "&mem_seq=" + qr("m100"));
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("Y", AppSettings.getLoginYn(login));
        assertEquals("lib1", AppSettings.getUserId(login));
        HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(login), null, "lib1");
        assertEquals("m100", lib.get("LM_MEM_SEQ"));
        assertEquals("lib1-hmac-key", lib.get("LM_HMAC_KEY"));

        android.app.Dialog before = ShadowDialog.getLatestDialog();
        Activity loan = open(loanLink);
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != before, 10000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("컨텐츠를 다운로드 하시겠습니까?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent download = next(loan);
        assertEquals(DownloadingActivity.class.getName(), download.getComponent().getClassName());
        String content = new String(ByteCodec.decode(download.getStringExtra("contentUrl")
                .substring(loan.getString(R.string.common_eb_scheme).length())), StandardCharsets.UTF_8);
        String order = AppHarness.server().loans.values().stream()
                .filter(l -> l.bookSeq.equals("b2") && l.memSeq.equals("m100") && l.active()).findFirst().get().order;
        assertTrue(content, content.contains("order_seq=" + order) && content.endsWith("&mem_seq=m100"));
    }

    @Test
    public void ebookLinkImportsThroughDownloadingThenOpensOwnedBook() throws Exception {
        AppHarness.startApp();
        String[] loan = AppHarness.borrow("lib1", "m100", "b1");
        Activity imp = open(loan[0]);
        Intent download = next(imp);
        assertEquals(loan[0], download.getStringExtra("contentUrl"));
        Activity down = AppHarness.runDownloading(download, true);
        shadowOf(imp).receiveResult(download, shadowOf(down).getResultCode(), shadowOf(down).getResultIntent());
        assertEquals(EpubWebViewActivity.class.getName(), next(imp).getComponent().getClassName());
        assertTrue(imp.isFinishing());

        Activity owned = open(loan[0]);
        assertEquals(EpubWebViewActivity.class.getName(), next(owned).getComponent().getClassName());
    }

    @Test
    public void qrLoginB2cSavesLibraryAndLogsInAsGuest() throws Exception {
        AppHarness.startApp();
        Activity login = open("welvidexebook://qrlogin.b2c?type=qr&server_id=lib2&guest_id=g700");
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertTrue(AppSettings.isGuestLogin(login));
        assertEquals("lib2", AppSettings.getUserId(login));
        HashMap lib = LibraryMaster.findLibrary(SqliteManager.getInstance(login), null, "lib2");
        assertEquals("Second Library", lib.get("LM_TITLE"));
        assertEquals("g700", lib.get("LM_MEM_SEQ"));
    }
}
