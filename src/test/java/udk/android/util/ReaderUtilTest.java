package udk.android.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsReadFromAFileAreCommittedBackToIt() throws Exception {
        File file = tmp.newFile("reader.cfg");
        Files.write(file.toPath(), "zoom=2\n".getBytes(StandardCharsets.UTF_8));

        ConfigureFileManager settings = new ConfigureFileManager(file.getPath());
        settings.update("zoom", 3);
        settings.commit("UTF-8");

        assertEquals(3, new ConfigureFileManager(file.getPath()).getInt("zoom"));
    }

    @Test
    public void immersiveModeOffShowsTheSystemBarsAgain() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ActivityUtil.setSystemUIimmersiveModeForSKD19(activity, true);
        ActivityUtil.setSystemUIimmersiveModeForSKD19(activity, false);

        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(0, flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }
}
