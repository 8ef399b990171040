package app.reader.launcher;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.welvidex.ebooklib.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenJobsTest {
    @Test
    public void explore() throws Exception {
        Activity main = AppHarness.startApp();
        System.out.println(AppHarness.dump(main.getWindow().getDecorView()));
        main.getClass().getMethod("login_library", View.class).invoke(main, new View(main));
        AppHarness.waitFor(() -> false, 500);
        ((EditText) main.findViewById(com.welvidex.ebooklib.R.id.idInput)).setText("reader");
        ((EditText) main.findViewById(com.welvidex.ebooklib.R.id.passwordInput)).setText("secret");
        main.findViewById(com.welvidex.ebooklib.R.id.button_login).performClick();
        AppHarness.waitFor(() -> false, 4000);
        System.out.println("USER " + app.settings.AppSettings.getUserId(main) + " login " + app.settings.AppSettings.getLoginYn(main));
        System.out.println(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println(d);
        System.out.println(AppHarness.dump(main.getWindow().getDecorView()));
    }
}
