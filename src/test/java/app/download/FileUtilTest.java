package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void namesAndExtensionsComeFromTheLastSegment() {
        // DownloadingActivity picks the book type from the extension and the title from the name.
        assertEquals("EPUB", FileUtil.getFileExtension("/sd/.download/v1.2/book.EPUB"));
        assertEquals("book", FileUtil.getFileName("/sd/.download/v1.2/book.EPUB"));
        assertEquals("", FileUtil.getFileExtension("/sd/v1.2/book"));
        assertEquals("book", FileUtil.getFileName("/download/v1.2/book"));
        assertEquals("", FileUtil.getExtension("cover"));
        assertEquals("jpg", FileUtil.getExtension("cover.jpg"));
    }

    @Test
    public void deleteRemovesADirectoryWithItsContents() throws Exception {
        File dir = tmp.newFolder("book");
        assertTrue(new File(dir, "OEBPS").mkdir());
        assertTrue(new File(dir, "OEBPS/page.xhtml").createNewFile());

        assertTrue(FileUtil.delete(dir.getPath()));
        assertFalse(dir.exists());
        assertFalse(FileUtil.fileExists(dir.getPath()));
        assertFalse(FileUtil.fileExists(null));
    }

    @Test
    public void deleteRemovesALinkButNotTheFolderItPointsTo() throws Exception {
        File elsewhere = tmp.newFolder("elsewhere");
        File kept = new File(elsewhere, "kept.txt");
        assertTrue(kept.createNewFile());
        File book = tmp.newFolder("book");
        java.nio.file.Files.createSymbolicLink(new File(book, "link").toPath(), elsewhere.toPath());
        File pages = tmp.newFolder("pages");
        java.nio.file.Files.createSymbolicLink(new File(pages, "link").toPath(), elsewhere.toPath());

        assertTrue(FileUtil.delete(book.getPath()));
        udk.android.util.FileUtil.deleteFileWithSub(pages);
        assertFalse(book.exists());
        assertFalse(pages.exists());
        assertTrue(kept.exists());
    }
}
