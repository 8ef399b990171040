/*
 * Removes the stored files for one content id: its book directory and the .aka and .tmp files in
 * the thumbnail directory. Each path comes from StoragePaths and is deleted through FileUtil only
 * when it exists. deleteItemFiles does the same for a record's contentId, but first removes the
 * license of a KM-type item.
 */
package app.storage;

import app.content.ContentRecord;
import app.download.FileUtil;
import app.download.SerializableUtil;

import android.content.Context;

import com.welvidex.ebooklib.epublib.util.MarkAnyUtil;
import com.welvidex.ebooklib.util.IprUrlParam;

import java.io.File;

public abstract class ContentCleaner {

    public static void deleteContentFiles(Context context, int contentId) {
        String bookDir = StoragePaths.getBookDir(context, contentId);
        File bookDirFile = new File(bookDir);

        if (bookDirFile.exists())
            FileUtil.delete(bookDir);

        String filePath = StoragePaths.getAkaPath(context, contentId);
        File aka = new File(filePath);
        if (aka.exists())
            FileUtil.delete(filePath);

        filePath = StoragePaths.getTmpFilePath(context, contentId);
        File tmp = new File(filePath);
        if (tmp.exists())
            FileUtil.delete(filePath);
    }

    public static void deleteItemFiles(Context context, ContentRecord item) {
        // The comparison ignores case, so "km" also matches. drmType must be non-null here.
        if (item.drmType.equalsIgnoreCase("KM")) {
            // The stored license is deserialized back into an IprUrlParam and removed before any
            // files are touched.
            MarkAnyUtil.removeLicense(
                    context,
                    (IprUrlParam) SerializableUtil.deserialize(item.drmLicense)
            );
        }

        // From here the steps match deleteContentFiles, using item.contentId.
        String bookDir = StoragePaths.getBookDir(context, item.contentId);
        File bookDirFile = new File(bookDir);
        if (bookDirFile.exists())
            FileUtil.delete(bookDir);

        String filePath = StoragePaths.getAkaPath(context, item.contentId);
        File aka = new File(filePath);
        if (aka.exists())
            FileUtil.delete(filePath);

        filePath = StoragePaths.getTmpFilePath(context, item.contentId);
        File tmp = new File(filePath);
        if (tmp.exists())
            FileUtil.delete(filePath);
    }
}
