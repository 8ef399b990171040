package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    private File zipSampleFolder() throws Exception {
        File src = tmp.newFolder("book");
        Files.write(new File(src, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        new File(src, "sub").mkdir();
        Files.write(new File(src, "sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        File outDir = tmp.newFolder("zips");
        assertTrue(ZipUtil.zipDirectory(src.getPath(), outDir.getPath(), "book.zip"));
        return new File(outDir, "book.zip");
    }

    @Test
    public void zipsFolderAndUnzipsWithProgressMessages() throws Exception {
        File zip = zipSampleFolder();
        List<String> names = new ArrayList<>();
        try (java.util.zip.ZipFile entries = new java.util.zip.ZipFile(zip)) {
            entries.stream().forEach(e -> names.add(e.getName()));
        }
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.txt", "sub/", "sub/b.txt"), names); // relative, also below a folder
        File out = tmp.newFolder("out");

        assertTrue(ZipUtil.unzipWithProgress(zip, out, handler, new IprThreadStopDataUtil()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("alpha", new String(Files.readAllBytes(new File(out, "a.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("beta", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
        // a.txt, the sub/ folder and sub/b.txt: a first message with 0, then one per entry.
        assertEquals(4, messages.size());
        for (int i = 0; i < messages.size(); i++) {
            Map<?, ?> progress = (Map<?, ?>) messages.get(i).obj;
            assertEquals(0, messages.get(i).what);
            assertEquals(3, progress.get("TOTAL_FILE_SIZE"));
            assertEquals(i, progress.get("CURRENT_FILE_SIZE"));
        }
    }

    @Test
    public void stoppedUnzipReportsErrorMessage() throws Exception {
        File zip = zipSampleFolder();
        IprThreadStopDataUtil stopper = new IprThreadStopDataUtil();
        stopper.stop();

        assertFalse(ZipUtil.unzipWithProgress(zip, tmp.newFolder("out"), handler, stopper));
        shadowOf(Looper.getMainLooper()).idle();

        Message last = messages.get(messages.size() - 1);
        assertEquals(119, last.what);
        assertTrue(((String) last.obj).contains("IprThreadStopException"));
    }
}
