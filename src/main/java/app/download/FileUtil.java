package app.download;

import java.io.File;

/**
 * File name rules and deletes by path. Deletes remove directories with everything under them.
 */
public abstract class FileUtil {

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the file, or the directory with its contents; true when nothing is left.
     */
    public static boolean delete(String path) {
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // a link is deleted itself, not the folder it points to
        File[] children = udk.android.util.FileUtil.isSymbolicLink(file) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        return file.delete() || !file.exists();
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    public static boolean deleteDirectory(String path) {
        return delete(path);
    }

    /**
     * The last path segment without its extension: "/a/b.c/book.epub" gives "book".
     */
    public static String getFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The text after the last dot of the last path segment, or "" when it has none:
     * "/a/b.c/book.epub" gives "epub", "/a/b.c/book" gives "".
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String getExtension(String name) {
        return getFileExtension(name);
    }
}
