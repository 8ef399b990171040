package app.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DrmSourcesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] xml = "<encryption/>".getBytes(StandardCharsets.UTF_8);

    private File bookFolder() throws Exception {
        File dir = tmp.newFolder("book");
        new File(dir, "META-INF").mkdir();
        Files.write(new File(dir, "META-INF/encryption.xml").toPath(), xml);
        return dir;
    }

    private File bookZip() throws Exception {
        File zip = tmp.newFile("book.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("META-INF/Encryption.xml"));
            out.write(xml);
            out.closeEntry();
        }
        return zip;
    }

    private static void assertFailsWith(String message, ThrowingRunnable r) {
        try {
            r.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void plainKindReadsFilesAndMoaIsRefused() throws Exception {
        File dir = bookFolder();
        DrmFileSource plain = new DrmFileSource("NONE", dir.getPath(), "hoc", "key", "EPUB");
        assertArrayEquals(xml, plain.readBytes(context, new File(dir, "META-INF/encryption.xml").getPath()));
        Handler handler = new Handler(Looper.getMainLooper());
        assertTrue(FileConverter.convert(context, plain, handler, new IprThreadStopDataUtil()));

        assertFailsWith("moadrm init fail", () -> new DrmFileSource("MOA", dir.getPath(), "hoc", "key", "EPUB"));
        assertFailsWith("drm type fail", () -> new DrmFileSource("XYZ", dir.getPath(), "hoc", "key", "EPUB"));
        // A KM source has no file conversion of its own.
        assertFalse(FileConverter.convert(context, new DrmFileSource("KM", dir.getPath(), "hoc", "key", "EPUB"),
                handler, new IprThreadStopDataUtil()));
    }

    @Test
    public void zipArchivePlainKindPassesBytesAndMoaIsRefused() throws Exception {
        File zip = bookZip();
        DrmZipArchive plain = new DrmZipArchive("NONE", zip.getPath(), "hoc", "key", "ZIP");
        assertEquals("META-INF/Encryption.xml", plain.findEntryName("meta-inf/encryption.xml"));
        assertArrayEquals(xml, plain.decryptBytes(context, "META-INF/Encryption.xml", xml));

        assertFailsWith("moadrm init fail", () -> new DrmZipArchive("MOA", zip.getPath(), "hoc", "key", "ZIP"));
    }

    @Test
    public void markAnyLicenceIsRefused() throws Exception {
        IprUrlParam param = new IprUrlParam();
        param.markany_local_path = tmp.newFile("book.epub").getPath();
        param.PLuserID = "user";
        param.SPLID = "42";
        param.end_date = "20991231235959";
        File out = new File(tmp.getRoot(), "decoded.epub");

        assertFalse(MarkAnyUtil.decodeToFile(context, param, false, out));
        assertFalse(out.exists());
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("DRMManager GetLicense Fail"));
        assertFalse(MarkAnyUtil.removeLicense(context, param));

        param.markany_local_path = new File(tmp.getRoot(), "missing.epub").getPath();
        assertFalse(MarkAnyUtil.decodeToFile(context, param, true, out));
        assertTrue(FirebaseCrashlytics.getInstance().logs.contains("isFileExist file not found"));
    }
}
