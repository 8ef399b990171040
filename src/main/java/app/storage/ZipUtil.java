/*
 * Packs a directory tree into a zip file and extracts zip archives, decoding entry names as
 * EUC-KR. zipDirectory hands each top-level item to the recursive addToZip, and the two share the
 * static basePath and zipFailed fields. unzip and unzipWithProgress first open and close the
 * archive with java.util.zip, so an unreadable file fails before extraction starts. unzip then
 * writes out only META-INF/encryption.xml. unzipWithProgress writes every entry that resolves
 * inside outDir and reports progress and errors to a Handler. copyStreamToFile does the byte
 * copying for both extractors.
 */
package app.storage;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public abstract class ZipUtil {

    /**
     * Writes the archive to zipDirectory/zipFileName and returns true only if it was closed and no
     * entry failed.
     */
    public static boolean zipDirectory(String directory, String zipDirectory, String zipFileName) {
        File zipDir = new File(directory);
        String zipFiles[] = zipDir.list();

        // The source directory must be both readable and writable; otherwise nothing is written
        // and false is returned.
        if (!zipDir.canRead() || !zipDir.canWrite()) {
            return false;
        }

        int size = zipFiles.length;

        // Example: "/a/b" becomes "/a/b/", so directory + name and the basePath stripping in
        // addToZip line up.
        if (directory.charAt(directory.length() - 1) != '/') {
            directory += "/";
        }
        // basePath is static and shared with addToZip, so two zipDirectory calls must not overlap.
        ZipUtil.basePath = directory;
        ZipUtil.zipFailed = false;

        try {
            // Writes through a 2048-byte buffer. The output name is joined with '/' rather than
            // File.separator.
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipDirectory + "/" + zipFileName), 2048));

            for (int i = 0; i < size; i++) {
                // Top-level items start with an empty prefix, so files land at the archive root.
                addToZip("", new File(directory + zipFiles[i]), zipOut);
            }

            // The stream is closed before zipFailed is checked, so a partly failed archive is
            // still finished on disk.
            zipOut.close();
            if (ZipUtil.zipFailed) {
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e("File not found", e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e("IOException", e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Extracts only the META-INF/encryption.xml entry, matched without regard to case. Failures
     * are printed and rethrown rather than turned into false.
     */
    public static boolean unzip(File file, File outDir) throws IOException {
        ZipFile zip = null;

        try {
            java.util.zip.ZipFile zf = null;
            try {
                zf = null;
                zf = new java.util.zip.ZipFile(file);
                // The entry count is read and discarded; opening the archive here is what tests
                // it.
                zf.size();
            } finally {
                if (zf != null) {
                    try {
                        zip = null;
                        zf.close();
                    } catch (IOException e) {
                        zip = null;
                        e.printStackTrace();
                    }
                }
            }
            // EUC-KR decodes entry names stored in that encoding.
            zip = new ZipFile(file, "EUC-KR");
            Enumeration<?> e = zip.getEntries();

            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();

                String zipName = entry.getName();
                Log.e("unzip", zipName);

                // On Android the separator is '/', so this matches the zip's own '/'-separated
                // entry name.
                String name = "META-INF" + File.separator + "encryption.xml";
                if (zipName.equalsIgnoreCase(name)) {
                    InputStream in = null;
                    try {
                        File to = new File(outDir, zipName);
                        if (entry.isDirectory()) {
                            File toFile = new File(to.getAbsolutePath());
                            if (!toFile.isDirectory())
                                toFile.mkdirs();
                        } else {
                            // we can't count on having a zipEntry for all parent paths.
                            // So, to be sure, try to create the directories no matter what.
                            File parent = new File(to.getParent());
                            if (!parent.isDirectory())
                                parent.mkdirs();
                            // copy to file.
                            in = zip.getInputStream(entry);
                            // Parent directories are made first because the archive need not hold
                            // an entry for each of them.
                            copyStreamToFile(in, to);
                        }
                    } finally {
                        if (in != null)
                            in.close();
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Never throws. Any exception, including one from stopUtil.checkStop, is printed, sent to h as
     * message 119 with the exception text, and turned into false.
     */
    public static boolean unzipWithProgress(File file, File outDir, Handler h, IprThreadStopDataUtil stopUtil) {
        ZipFile zip = null;
        try {
            int entryCount = 0;
            java.util.zip.ZipFile zf = null;
            try {
                zf = null;
                zf = new java.util.zip.ZipFile(file);
                // This count is the progress total. With 5 entries, h gets 0/5 first, then 1/5
                // through 5/5.
                entryCount = zf.size();
            } finally {
                if (zf != null) {
                    try {
                        zip = null;
                        zf.close();
                    } catch (IOException e) {
                        zip = null;
                        e.printStackTrace();
                    }
                }
            }

            if (h != null) {
                //핸들러로넘기는부분
                //total entries
                Map<String, Object> mapDataRead = new HashMap<String, Object>();
                // Despite the key names, both values are entry counts, not byte sizes. Message 0
                // carries the progress map.
                mapDataRead.put("TOTAL_FILE_SIZE", entryCount);
                mapDataRead.put("CURRENT_FILE_SIZE", 0);
                Message msgRead = new Message();
                msgRead.what = 0;
                msgRead.obj = mapDataRead;
                h.sendMessage(msgRead);
            }

            zip = new ZipFile(file, "EUC-KR");
            Enumeration<?> e = zip.getEntries();
            int lastCount = 0;

            while (e.hasMoreElements()) {
                if (stopUtil != null) {
                    // Checked before each entry, so a stop takes effect between files, not in the
                    // middle of one.
                    stopUtil.checkStop();
                }
                ZipEntry entry = (ZipEntry) e.nextElement();
                String zipName = entry.getName();
                // count is one-based, so the last entry reports count equal to entryCount.
                int count = lastCount + 1;
                if (h != null) {
                    //핸들러로넘기는부분
                    //entries read
                    Map<String, Object> mapDataRead = new HashMap<String, Object>();
                    mapDataRead.put("TOTAL_FILE_SIZE", entryCount);
                    mapDataRead.put("CURRENT_FILE_SIZE", count);
                    Message msgRead = new Message();
                    msgRead.what = 0;
                    msgRead.obj = mapDataRead;
                    h.sendMessage(msgRead);
                }
                lastCount = count;
                InputStream in = null;
                try {
                    File to = new File(outDir, zipName);
                    // Canonical paths resolve ".." and links, so an entry such as ../x is refused
                    // with an IOException. That ends extraction and returns false.
                    if (!isInsideDir(outDir, to)) {
                        throw new IOException("Entry is outside of the target dir: " + zipName);
                    }
                    if (entry.isDirectory()) {
                        File toFile = new File(to.getAbsolutePath());
                        if (!toFile.isDirectory())
                            toFile.mkdirs();
                    } else {
                        // we can't count on having a zipEntry for all parent paths.
                        // So, to be sure, try to create the directories no matter what.
                        File parent = new File(to.getParent());
                        if (!parent.isDirectory())
                            parent.mkdirs();
                        // copy to file.
                        in = zip.getInputStream(entry);
                        copyStreamToFile(in, to);
                    }
                } finally {
                    if (in != null)
                        in.close();
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (h != null) {
                Message msg = new Message();
                // Message 119 signals failure; its obj is the exception's string form rather than
                // a map.
                msg.what = 119;
                msg.obj = ex.toString();
                h.sendMessage(msg);
            }
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies in 1 KB chunks and returns outFile at end of stream. If a read returns 0 bytes, it
     * returns null and leaves a partial file. The input stream is not closed here; both callers
     * close it.
     */
    private static File copyStreamToFile(InputStream in, File outFile) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];

            // Transfer bytes from the input stream to the file
            while(true) {
                int bytesRead = in.read(buffer);
                if (bytesRead == -1) break;
                if (bytesRead == 0) return null;

                out.write(buffer, 0, bytesRead);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return outFile;
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // Example: base /out gives prefix /out/, so /out/a passes but /outer/a fails, which a
        // plain startsWith(base) would accept.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Set by zipDirectory to the source path with a trailing '/'. addToZip strips it to get paths
     * relative to the archive root.
     */
    private static String basePath;

    /**
     * Reset by each zipDirectory call and set by addToZip on any IOException.
     */
    private static boolean zipFailed;

    /**
     * A file becomes one entry named path + its name. A directory becomes an entry ending in '/',
     * and its children follow with that entry name as their prefix.
     */
    private static void addToZip(String path, File srcFile, ZipOutputStream zip) {
        ZipEntry zipEntry = null;

        try {
            byte[] buf = new byte[2048];

            if (srcFile.isFile()) {
                // Files use the prefix passed in by the caller; directories ignore it and work out
                // their own prefix from basePath.
                zip.putNextEntry(new ZipEntry(path + srcFile.getName()));
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile));
                try {
                    while(true) {
                        int len = in.read(buf, 0, 2048);
                        if (len == -1) break;
                        zip.write(buf, 0, len);
                    }

                    zip.flush();
                    zip.closeEntry();
                } finally {
                    // The input stream is closed even when a write fails; that failure then sets
                    // zipFailed below.
                    in.close();
                }
            } else if (srcFile.isDirectory()) {
                // Example: basePath /src/ and directory /src/a/b give relFilePath a/b, newPath a/,
                // and entry a/b/.
                String relFilePath = srcFile.getPath().replace(basePath, "");
                String newPath = relFilePath.substring(0, relFilePath.length() - srcFile.getName().length());

                zipEntry = new ZipEntry(newPath + srcFile.getName() + "/");
                zip.putNextEntry(zipEntry);

                String zipFiles[] = srcFile.list();
                if (zipFiles != null) {
                    int size = zipFiles.length;
                    for (int i = 0; i < size; i++) {
                        // Children get the directory's entry name as prefix, so a file c inside
                        // a/b/ becomes the entry a/b/c.
                        addToZip(zipEntry.getName(), new File(srcFile.getPath() + "/" + zipFiles[i]), zip);
                    }
                }
            }
        } catch (IOException e) {
            // IO errors for one entry are logged. The remaining files are still added, and
            // zipDirectory returns false.
            e.printStackTrace();
            zipFailed = true;
        }
    }
}
