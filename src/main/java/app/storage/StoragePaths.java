/*
 * Builds absolute path strings for the app's storage directories and per-content files, and
 * creates any missing directories as it goes. Most paths hang off getAppDataDir. On SDK 34 and
 * later that is the internal files directory; otherwise it is Android/data/<package>/files on
 * external storage. The .book, .thumb, .download, .ma_content and .ma_temp directories sit beneath
 * it, while .temp and temp sit under the internal files directory. Per-content getters append the
 * content id to a parent getter's result and return null when that getter does.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public abstract class StoragePaths {

    /**
     * Example: content id 42 gives <thumbDir>/42.aka. Only the path is built; the file itself is
     * not created.
     */
    public static String getAkaPath(Context context, int contentId) {
        String thumbDir = getThumbDir(context);
        if (thumbDir == null) return null;
        return thumbDir + File.separator + Integer.toString(contentId) + ".aka";
    }

    public static String getDownloadDir(Context context) {
        // The state string is only tested for null, not for a mounted value, so these getters go
        // on whenever any state is reported.
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String appDir = getAppDataDir(context);
        if (appDir == null) return null;
        String downloadDir = appDir + File.separator + ".download";
        File downloadDirFile = new File(downloadDir);
        // mkdir creates just the last level, so this relies on getAppDataDir having already made
        // the parent.
        if (!downloadDirFile.exists()) downloadDirFile.mkdir();
        return downloadDir;
    }

    public static String getBookDir(Context context, int contentId) {
        String root = getBookRootDir(context);
        if (root == null) return null;
        // The trailing separator marks a directory path: id 7 gives <appDir>/.book/7/. The
        // per-item directory itself is not created here.
        return root + File.separator + Integer.toString(contentId) + File.separator;
    }

    public static String getBookRootDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String appDir = getAppDataDir(context);
        if (appDir == null) return null;
        String bookDir = appDir + File.separator + ".book";
        File bookDirFile = new File(bookDir);
        if (!bookDirFile.exists()) bookDirFile.mkdir();
        return bookDir;
    }

    public static String getMaContentDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String appDir = getAppDataDir(context);
        if (appDir == null) return null;
        String contentDir = appDir + File.separator + ".ma_content";
        File contentDirFile = new File(contentDir);
        if (!contentDirFile.exists()) contentDirFile.mkdir();
        return contentDir;
    }

    /**
     * Like getBookDir, this ends with a separator and does not create the item directory.
     */
    public static String getMaTempItemDir(Context context, int contentId) {
        String tempDir = getMaTempDir(context);
        if (tempDir == null) return null;
        return tempDir + File.separator + Integer.toString(contentId) + File.separator;
    }

    public static String getMaTempDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String appDir = getAppDataDir(context);
        if (appDir == null) return null;
        String tempDir = appDir + File.separator + ".ma_temp";
        File tempDirFile = new File(tempDir);
        if (!tempDirFile.exists()) tempDirFile.mkdir();
        return tempDir;
    }

    public static String getHiddenTempItemPath(Context context, int contentId) {
        String tempDir = getHiddenTempDir(context);
        if (tempDir == null) return null;
        // No trailing separator here, unlike getMaTempItemDir: id 7 gives <filesDir>/.temp/7.
        return tempDir + File.separator + Integer.toString(contentId);
    }

    /**
     * The directory lives in internal storage, yet the external storage state is still checked
     * first.
     */
    public static String getHiddenTempDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String filesDir = getInternalFilesDir(context);
        if (filesDir == null) return null;
        String tempDir = filesDir + File.separator + ".temp";
        File tempDirFile = new File(tempDir);
        if (!tempDirFile.exists()) tempDirFile.mkdir();
        return tempDir;
    }

    public static String getTmpFilePath(Context context, int contentId) {
        String thumbDir = getThumbDir(context);
        if (thumbDir == null) return null;
        return thumbDir + File.separator + Integer.toString(contentId) + ".tmp";
    }

    public static String getNamedTmpPath(Context context, String name) {
        String thumbDir = getThumbDir(context);
        if (thumbDir == null) return null;
        // The name is used as given, so "cover" gives <thumbDir>/cover.tmp.
        return thumbDir + File.separator + name + ".tmp";
    }

    public static String getThumbDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String appDir = getAppDataDir(context);
        if (appDir == null) return null;
        String thumbDir = appDir + File.separator + ".thumb";
        File thumbDirFile = new File(thumbDir);
        // mkdirs here, unlike the sibling getters, also creates any missing parents.
        if (!thumbDirFile.exists()) thumbDirFile.mkdirs();
        return thumbDir;
    }

    public static String getAppDataDir(Context context) {
        // On SDK 34 and later, the internal files directory is returned at once, with no external
        // state check and no directory creation.
        if (Build.VERSION.SDK_INT >= 34)
            return context.getFilesDir().getAbsolutePath();

        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String dir = getExternalAppDir(context);
        if (dir == null) return null;
        // Example: external root /sdcard and package p give /sdcard/Android/data/p/files. mkdirs
        // creates the package and files levels under data.
        String appDir = dir + File.separator + context.getPackageName() + File.separator + "files";
        File appDirFile = new File(appDir);
        if (!appDirFile.exists()) appDirFile.mkdirs();
        return appDir;
    }

    public static String getExternalAppDir(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String androidDir = Environment.getExternalStorageDirectory() + File.separator + "Android";
        String appDir = androidDir + File.separator + "data";
        File androidDirFile = new File(androidDir);
        // Android and then Android/data are each made with a single-level mkdir, in this order, so
        // the parent exists before its child.
        if (!androidDirFile.exists()) androidDirFile.mkdir();
        File appDirFile = new File(appDir);
        if (!appDirFile.exists()) appDirFile.mkdir();
        return appDir;
    }

    public static String getEbookContentDir() {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        // This takes no Context and sits outside the app directory, in an ebook_content folder at
        // the shared external root.
        String contentDir = Environment.getExternalStorageDirectory() + File.separator + "ebook_content";
        File contentDirFile = new File(contentDir);
        if (!contentDirFile.exists()) contentDirFile.mkdir();
        return contentDir;
    }

    private static String getInternalFilesDir(Context context) {
        // This is the app's internal storage; getHiddenTempDir and getTempFolder build on it.
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getTempFolder(Context context) {
        String state = Environment.getExternalStorageState();
        if (state == null) return null;
        String filesDir = getInternalFilesDir(context);
        if (filesDir == null) return null;
        // Note "temp" without a dot and with a trailing separator. It is a different directory
        // from getHiddenTempDir's .temp.
        String tempDir = filesDir + File.separator + "temp" + File.separator;
        File tempDirFile = new File(tempDir);
        if (!tempDirFile.exists()) tempDirFile.mkdir();
        return tempDir;
    }

    /**
     * Directories of the older storage layout under the ebook content directory, which
     * MainActivity.prepareStorage moves into getThumbDir (content and thumbnails) or deletes
     * (tally) at start. Unlike the getters above, these create nothing.
     */
    public static String getThumbPath(Context context) {
        // The context argument is unused. Calling getEbookContentDir can still create the
        // ebook_content folder itself.
        return getEbookContentDir() + File.separator + ".thumb";
    }

    public static String getContentPath(Context context) {
        return getEbookContentDir() + File.separator + ".content";
    }

    public static String getTallyPath(Context context) {
        return getEbookContentDir() + File.separator + ".tally";
    }
}
