/*
 * Helpers for file types, storage paths and MIME types. The type checks inspect only file names
 * and extensions, never contents. guessMimeType looks in MIMETYPE_MAP first, then asks the
 * platform MimeTypeMap, and falls back to octet-stream. isImage relies on that result.
 * getExternalSDCardRootsForSDK19 derives removable-volume roots from the app's external files
 * directories. guessAccessFilePath uses those roots to map storage-document URIs to file paths,
 * and the read-only check compares paths against them. sync forces a file's data to the storage
 * device.
 */
package udk.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidFileUtil
{
    /**
     * A public, mutable static map that guessMimeType consults before the platform table. Keys are
     * lowercase extensions without the dot, because guessMimeType lowercases the extension before
     * looking it up.
     */
    public static Map<String, String> MIMETYPE_MAP = new HashMap<String, String>();
    static
    {
        MIMETYPE_MAP.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIMETYPE_MAP.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
        MIMETYPE_MAP.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
        MIMETYPE_MAP.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
        MIMETYPE_MAP.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIMETYPE_MAP.put("sldx", "application/vnd.openxmlformats-officedocument.presentationml.slide");
        MIMETYPE_MAP.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIMETYPE_MAP.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
        MIMETYPE_MAP.put("xlam", "application/vnd.ms-excel.addin.macroEnabled.12");
        MIMETYPE_MAP.put("xlsb", "application/vnd.ms-excel.sheet.binary.macroEnabled.12");

        MIMETYPE_MAP.put("jpg", "image/*");
        MIMETYPE_MAP.put("gif", "image/*");
        MIMETYPE_MAP.put("png", "image/*");
        MIMETYPE_MAP.put("pdf", "application/pdf");
    }

    public static boolean isEPUB(File file)
    {
        // The one-argument variants pass skipNonFile true, so a directory always reports false.
        return isEPUB(file, true);
    }

    public static boolean isImage(File file)
    {
        return isImage(file, true);
    }

    public static boolean isPDF(File file)
    {
        return isPDF(file, true);
    }

    public static boolean isText(File file)
    {
        return isText(file, true);
    }

    public static boolean isZip(File file)
    {
        return isZip(file, true);
    }

    public static boolean isEPUB(File file, boolean skipNonFile)
    {
        // The condition binds as (skipNonFile && isDirectory) ? false : ... With skipNonFile
        // false, a directory named "book.EPUB" returns true, since the match ignores case.
        return skipNonFile && file.isDirectory() ? false : file.getAbsolutePath().toLowerCase().endsWith(".epub");
    }

    public static boolean isImage(File file, boolean skipNonFile)
    {
        // True for any guessed MIME containing "image", including platform results such as
        // "image/jpeg".
        return skipNonFile && file.isDirectory() ? false : (guessMimeType(file).indexOf("image") >= 0);
    }

    public static boolean isPDF(File file, boolean skipNonFile)
    {
        return skipNonFile && file.isDirectory() ? false : file.getAbsolutePath().toLowerCase().endsWith(".pdf");
    }

    public static boolean isText(File file, boolean skipNonFile)
    {
        // Compares the extension returned by FileUtil.getExtension against txt, htm, html and xml.
        return skipNonFile && file.isDirectory() ? false : AssignChecker.inSilently(FileUtil.getExtension(file.getName()), new String[] {"txt", "htm", "html", "xml"}, false);
    }

    public static boolean isZip(File file, boolean skipNonFile)
    {
        return skipNonFile && file.isDirectory() ? false : file.getAbsolutePath().toLowerCase().endsWith(".zip");
    }

    @SuppressLint ("NewApi")
    public static String [] getExternalSDCardRootsForSDK19(Context context)
    {
        // Index 0 is the primary shared storage; later entries are secondary volumes and may be
        // null when a volume is unavailable.
        File[] roots = context.getExternalFilesDirs(null);

        if (roots != null && roots.length >= 2)
        {
            List<String> realRoots = new ArrayList<String>();
            for (int i = 1; i < roots.length; i++) // Remove internal sd card
            {
                if (roots[i] != null)
                {
                    String path = roots[i].getAbsolutePath();
                    // Cuts the path at "/Android", so "/storage/AB12-CD34/Android/data/pkg/files"
                    // becomes "/storage/AB12-CD34". A position of 0 or -1 adds nothing.
                    int position = path.indexOf(File.separator + "Android");
                    if (position > 0) realRoots.add(path.substring(0, position));
                }
            }

            // Returns null rather than an empty array when there are fewer than two directories or
            // no root could be derived.
            if (AssignChecker.isAssigned(realRoots)) return realRoots.toArray(new String [0]);
        }

        return null;
    }

    public static String guessAccessFilePath (Context context, Uri uri, boolean supportExternalSDCard)
    {
        String filePath = null;
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if ("file".equals(scheme))
        {
            // File URIs map straight to their path.
            filePath = uri.getPath();
        }
        else if ("content".equals(scheme))
        {
            if (path != null && path.startsWith("/document/primary:"))
            {
                // For example, "/document/primary:Download/a.pdf" becomes the external storage
                // directory, a separator, then "Download/a.pdf". replace acts on every occurrence,
                // not only the prefix.
                filePath = path.replace("/document/primary:", Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
            }
            else if (supportExternalSDCard && "com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                String [] roots = getExternalSDCardRootsForSDK19(context);
                if (AssignChecker.isAssigned(roots))
                {
                    // Strips the "/document/<volume>:" prefix, then tries each root in order; the
                    // first root where the file exists wins.
                    String relativePath = path.replaceAll("^/document/[^:]+?:", "");
                    for (String root: roots)
                    {
                        File file = new File (root + File.separator + relativePath);
                        if (file.exists())
                        {
                            filePath = file.getAbsolutePath();
                            break;
                        }
                    }
                }
            }
        }

        // Null for other schemes, other authorities, or paths that no root resolves.
        return filePath;
    }

    public static String guessMimeType(File file)
    {
        String filename = file.getName();
        if (filename.indexOf(".") >= 0)
        {
            // Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf" and hits
            // the map entry "application/pdf".
            String ext = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();

            String mime = MIMETYPE_MAP.get(ext);
            if (AssignChecker.isAssigned(mime)) return mime;

            // Falls back to the platform table, which takes the extension from the absolute path.
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));
            if (AssignChecker.isAssigned(mime)) return mime;
        }

        // Names with no dot, or unknown extensions, get the generic binary type.
        return "application/octet-stream";
    }

    // True when the path lies under one of the external SD card roots.
    public static boolean isReadOnlyBecauseExistsInExternalSDForSDK19(Context activity, String fullPath)
    {
        boolean nReadOnly = false;
        String[] roots = getExternalSDCardRootsForSDK19(activity);
        if (AssignChecker.isAssigned(roots)) for (int i = 0; i < roots.length; i++)
        {
            // A plain string-prefix test with no separator check; the loop keeps running after a
            // match.
            if (fullPath.startsWith(roots[i])) nReadOnly = true;
        }
        return nReadOnly;
    }

    public static void sync(String filePath)
    {
        RandomAccessFile randomAccessFile = null;
        try
        {
            // Mode "rws" opens the file for reading and writing and creates it if it is absent.
            // getFD().sync() then pushes buffered data to the device. Errors are logged, and the
            // file is closed in the finally block.
            randomAccessFile = new RandomAccessFile (filePath, "rws");
            FileDescriptor fileDescriptor = randomAccessFile.getFD ();
            fileDescriptor.sync();
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
        finally
        {
            CloseUtil.close(randomAccessFile);
        }
    }
}
