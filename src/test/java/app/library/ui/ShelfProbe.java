package app.library.ui;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.welvidex.ebooklib.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ShelfProbe {
    @Test
    public void probe() throws Exception {
        Activity main = AppHarness.startApp();
        main.getClass().getMethod("login_library", android.view.View.class).invoke(main, (Object) null);
        AppHarness.waitFor(() -> main.findViewById(com.welvidex.ebooklib.R.id.idInput) != null, 3000);
        ((EditText) main.findViewById(com.welvidex.ebooklib.R.id.idInput)).setText("reader");
        ((EditText) main.findViewById(com.welvidex.ebooklib.R.id.passwordInput)).setText("secret");
        main.findViewById(com.welvidex.ebooklib.R.id.button_login).performClick();
        boolean ok = AppHarness.waitFor(() -> "Y".equals(AppSettings.getLoginYn(main)), 10000);
        System.out.println("LOGIN " + ok + " toast=" + ShadowToast.getTextOfLatestToast() + " user=" + AppSettings.getUserId(main));
        System.out.print(AppHarness.dump(main.getWindow().getDecorView()));
    }
}
