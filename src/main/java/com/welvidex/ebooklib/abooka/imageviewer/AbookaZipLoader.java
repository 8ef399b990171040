/*
 * Builds the page index for an image book stored in a DRM-protected zip, returns it serialized
 * along with a small thumbnail, and reports progress to a Handler along the way. loadZipImages
 * treats every image entry as a comic page and sorts the pages by path. loadPhotoBook reads an OPF
 * package and keeps the manifest order, plus per-item titles, descriptions and EXIF flags. Both
 * methods follow the same sequence: count the entries with java.util.zip, enumerate them with the
 * Apache zip using EUC-KR names, read and decrypt each image, measure only its bounds to choose
 * one or two pages, and decode a subsampled thumbnail. Both clear the shared static pageList at
 * the start and again in their finally blocks.
 */
package com.welvidex.ebooklib.abooka.imageviewer;

import app.download.FileUtil;
import app.download.SerializableUtil;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDescriptor;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.drm.DrmZipArchive;

import com.welvidex.ebooklib.abooka.imageviewer.AbookaImageFileData.AbookaImageFileInfo;
import com.welvidex.ebooklib.abooka.imageviewer.AbookaImageFileData.AbookaPhotoBookFileInfo;
import com.welvidex.ebooklib.abooka.imageviewer.OpfParser.OpfPackage;
import com.welvidex.ebooklib.util.IprThreadStopDataUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public abstract class AbookaZipLoader {
    /**
     * Tag text added to the verbose log lines, which are written only while debug is true.
     */
    private static String logTag = "AbookaZipUtil";
    private static boolean debug = false;
    /**
     * Shared by every call and cleared at both the start and the end of each loader method, so it
     * holds nothing between calls.
     */
    private static List pageList = new ArrayList<String>();

    /**
     * Orders pages by path with the default locale's Collator, after lower-casing both paths, so
     * "P10.jpg" and "p10.JPG" compare alike and the locale decides where digits and letters fall.
     */
    private static final Comparator pageOrder = new Comparator() {
        private final Collator collator = Collator.getInstance();
        // Compares two page entries by their lower-cased paths; any exception during the
        // comparison yields 1.
        public int comparePaths(AbookaImageFileInfo file1, AbookaImageFileInfo file2) {
            try {
                return collator.compare(file1.path.toLowerCase(), file2.path.toLowerCase());
            }
            catch (Exception localException) {
                return 1;
            }
        }
        // Raw Comparator entry point used by Collections.sort; every element must be an
        // AbookaImageFileInfo or the cast throws ClassCastException.
        public int compare(Object obj1, Object obj2) {
            return comparePaths((AbookaImageFileInfo) obj1, (AbookaImageFileInfo) obj2);
        }
    };

    /**
     * Holds the two outputs of a load; each loader fills both fields before returning.
     */
    public static class LoadResult {
        /**
         * The serialized AbookaImageFileData, produced by SerializableUtil.serialize at the end of
         * each loader.
         */
        public String content;
        /**
         * Subsampled image of the first page or the cover; stays null when there is no such image,
         * when its data is empty, or when decoding returns null.
         */
        public Bitmap thumbnail;
    }

    /**
     * Indexes every .jpg, .gif, .png and .bmp entry of the archive as a comic page, with landscape
     * images counted as two pages, sorts the pages by path and builds the thumbnail from the first
     * sorted page. Progress is sent as what=0 messages whose map holds TOTAL_FILE_SIZE (the entry
     * count) and CURRENT_FILE_SIZE. Exceptions from reading, decrypting or cancelling are logged
     * and rethrown, and the Apache zip is closed in every case.
     */
    public static LoadResult loadZipImages(Context context, DrmZipArchive drmZipArchive, Handler loadThreadHandler, IprThreadStopDataUtil iprThreadStopDataUtil) throws Exception {
        LoadResult result = new LoadResult();

        File zipFile = new File(drmZipArchive.zipPath);

        java.util.zip.ZipFile zipFileObj = null;
        ZipFile zipFileObj2 = null;
        InputStream stream = null;
        InputStream stream2 = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream2 = null;
        String firstPagePath;
        int count = 0;
        try {
            // Plain image zips are always non-photobook in COMIC mode; the mode is never changed
            // later in this method.
            AbookaImageFileData abookaImageFileData = new AbookaImageFileData();
            abookaImageFileData.isPhotoBook = false;
            abookaImageFileData.mode = "COMIC";
            pageList.clear();

            // The plain zip is only opened to count the entries for the progress report
            zipFileObj = new java.util.zip.ZipFile(zipFile);
            int totalFileSize;
            try {
                // Counts every entry, directories included, so it matches the loop below, which
                // also advances the counter before it skips directories.
                totalFileSize = zipFileObj.size();
                HashMap dataMap = new HashMap();
                dataMap.put("TOTAL_FILE_SIZE", totalFileSize);
                dataMap.put("CURRENT_FILE_SIZE", 0);
                Message arg1 = new Message();
                // Code 0 marks a progress update; the first message reports 0 of the total before
                // any entry is read.
                arg1.what = 0;
                arg1.obj = dataMap;
                loadThreadHandler.sendMessage(arg1);
            } finally {
                try {
                    zipFileObj.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // The Apache zip decodes entry names as EUC-KR, so Korean file names that
            // java.util.zip would misread are kept intact; each path stored for a page is the name
            // as decoded here.
            zipFileObj2 = new ZipFile(zipFile, "EUC-KR");
            Enumeration<ZipEntry> entries = zipFileObj2.getEntries();

            // Checked once per entry, before anything is read, so a stop request is observed
            // between entries rather than in the middle of decrypting one.
            while (entries.hasMoreElements()) {
                iprThreadStopDataUtil.checkStopped();

                // Counted before the directory check, so CURRENT_FILE_SIZE reaches TOTAL_FILE_SIZE
                // on the last entry even when the archive has folders.
                count++;
                HashMap dataMap = new HashMap();
                dataMap.put("TOTAL_FILE_SIZE", totalFileSize);
                dataMap.put("CURRENT_FILE_SIZE", count);
                Message arg1 = new Message();
                arg1.what = 0;
                arg1.obj = dataMap;
                loadThreadHandler.sendMessage(arg1);

                ZipEntry zipEntry = entries.nextElement();
                String filePath = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                if (debug) {
                    Log.v("inno", logTag + ", ImageZip : " + filePath);
                }

                String toLowerCase = filePath.toLowerCase();
                // The extension test is case-insensitive, but ".jpeg" is not included here as it
                // is in loadPhotoBook, and a non-image entry is neither read nor listed.
                if (toLowerCase.endsWith(".jpg")
                        || toLowerCase.endsWith(".gif")
                        || toLowerCase.endsWith(".png")
                        || toLowerCase.endsWith(".bmp")) {

                    stream = zipFileObj2.getInputStream(zipEntry);
                    byteArrayOutputStream = null;
                    try {
                        byteArrayOutputStream = new ByteArrayOutputStream();

                        // Reads the whole encrypted entry into memory in 1 KB chunks, because
                        // decryptBytes works on a complete byte array.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int length = stream.read(buffer);
                            if (length == -1 || length == 0) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, length);
                        }

                        // Empty entries are skipped entirely, so they never become pages or count
                        // toward the totals.
                        if (byteArrayOutputStream.size() != 0) {
                            // The entry name is passed along with the bytes, so decryption gets
                            // the same path that is stored for the page.
                            byte[] decryptedData = drmZipArchive.decryptBytes(
                                    context,
                                    filePath,
                                    byteArrayOutputStream.toByteArray());

                            try {
                                Bitmap bitmap = null;
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // Only the width and height are read, without allocating the
                                    // pixels, so even large pages are cheap to measure here.
                                    options.inJustDecodeBounds = true;

                                    bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptedData), null, options);
                                    // Landscape images count as two pages
                                    if (options.outWidth > options.outHeight) {
                                        // Example: a 2400x1700 spread is stored with count 2, and
                                        // a 1200x1700 page with count 1. An equal width and height
                                        // count as one page.
                                        abookaImageFileData.mapComicPageInfo.add(new AbookaImageFileInfo(filePath, 2));
                                    } else {
                                        abookaImageFileData.mapComicPageInfo.add(new AbookaImageFileInfo(filePath, 1));
                                    }
                                } finally {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }
                    } finally {
                        if (byteArrayOutputStream != null) {
                            byteArrayOutputStream.close();
                        }
                        if (stream != null) {
                            stream.close();
                        }
                    }
                }
            }

            // Sorts by path only after every page is collected, so the zip's storage order does
            // not decide reading order.
            Collections.sort(abookaImageFileData.mapComicPageInfo, pageOrder);

            // Reset before the tally so the counts depend only on the sorted list.
            firstPagePath = "";
            abookaImageFileData.totalPhotoCount = 0;
            abookaImageFileData.totalComicCount = 0;
            // totalPhotoCount counts images and totalComicCount adds up their page counts.
            // Example: three images with one landscape among them give 3 and 4.
            for (int i = 0; i < abookaImageFileData.mapComicPageInfo.size(); i++) {
                AbookaImageFileInfo abookaImageFileInfo = abookaImageFileData.mapComicPageInfo.get(i);
                if (i == 0) {
                    firstPagePath = abookaImageFileInfo.path;
                }
                abookaImageFileData.totalPhotoCount++;
                abookaImageFileData.totalComicCount += abookaImageFileInfo.count;
            }

            // An empty string means no page was found, and then no thumbnail is made and
            // result.thumbnail stays null.
            if (!firstPagePath.equals("")) {
                // Looked up again by path because the per-page loop keeps only names. The path
                // came from this same archive, so the lookup finds the entry.
                ZipEntry zipEntry = zipFileObj2.getEntry(firstPagePath);
                String fileName3 = zipEntry.getName();

                stream2 = zipFileObj2.getInputStream(zipEntry);
                byteArrayOutputStream2 = null;
                try {
                    byteArrayOutputStream2 = new ByteArrayOutputStream();
                    byte[] buffer2 = new byte[1024];
                    while (true) {
                        int length2 = stream2.read(buffer2);
                        if (length2 == -1 || length2 == 0) {
                            break;
                        }
                        byteArrayOutputStream2.write(buffer2, 0, length2);
                    }

                    if (byteArrayOutputStream2.size() != 0) {
                        byte[] decryptBytes = drmZipArchive.decryptBytes(
                                context,
                                fileName3,
                                byteArrayOutputStream2.toByteArray());

                        Bitmap bitmap2 = null;
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            // This first pass only measures the image; its bounds decide the
                            // sample size for the real decode below.
                            bitmap2 = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptBytes), null, options);
                            // Thumbnail of about 120x170 from the first page
                            int thumbScale = Math.min(options.outWidth / 120, options.outHeight / 170);

                            BitmapFactory.Options options2 = new BitmapFactory.Options();
                            // Example: a 1200x1700 page gives min(10, 10) = 10. An image smaller
                            // than 120x170 gives 0, which BitmapFactory treats as 1, and the
                            // decoder may round the value down to a power of two.
                            options2.inSampleSize = thumbScale;
                            // Decodes the decrypted bytes a second time with subsampling, so the
                            // full-size page is never held as a bitmap.
                            result.thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptBytes), null, options2);
                        } finally {
                            if (bitmap2 != null && !bitmap2.isRecycled()) {
                                bitmap2.recycle();
                            }
                        }
                    }
                } finally {
                    if (byteArrayOutputStream2 != null) {
                        byteArrayOutputStream2.close();
                    }
                    if (stream2 != null) {
                        stream2.close();
                    }
                }
            }

            // The index and counts go back as serialized text. The caller has to deserialize it to
            // get the AbookaImageFileData back.
            result.content = SerializableUtil.serialize(abookaImageFileData);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The Apache zip is closed here, on both success and failure. Each per-entry stream is
            // closed in its own finally block.
            pageList.clear();
            if (zipFileObj2 != null) {
                try {
                    zipFileObj2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a photobook index from the OPF file at opfFilePath, whose metadata and manifest fill
     * opfPackage. Pages follow manifest order and are not sorted, and each image gets both a
     * AbookaPhotoBookFileInfo entry and a comic page entry. The thumbnail comes from the image
     * named by coverId, not from the first page. Progress totals count manifest items, except for
     * the first message, whose total is the archive's entry count.
     */
    public static LoadResult loadPhotoBook(Context context, DrmZipArchive drmZipArchive, Handler loadThreadHandler, IprThreadStopDataUtil iprThreadStopDataUtil, String opfFilePath, OpfPackage opfPackage) throws Exception {
        LoadResult result = new LoadResult();

        File zipFile = new File(drmZipArchive.zipPath);
        // Filled with every entry of the archive before any lookup, so that OPF paths match entry
        // names whatever their case.
        HashMap hashtable = new HashMap();

        java.util.zip.ZipFile zipFileObj = null;
        ZipFile zipFileObj2 = null;
        InputStream stream = null;
        InputStream stream2 = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream2 = null;
        int count = 0;
        try {
            AbookaImageFileData abookaImageFileData = new AbookaImageFileData();
            // Marks the result as a photobook; the OPF content type may still switch mode to
            // PHOTO.
            abookaImageFileData.isPhotoBook = true;
            abookaImageFileData.mode = "COMIC";
            pageList.clear();

            zipFileObj = new java.util.zip.ZipFile(zipFile);
            try {
                int totalFileSize = zipFileObj.size();
                HashMap dataMap = new HashMap();
                dataMap.put("TOTAL_FILE_SIZE", totalFileSize);
                dataMap.put("CURRENT_FILE_SIZE", 0);
                Message arg1 = new Message();
                arg1.what = 0;
                arg1.obj = dataMap;
                loadThreadHandler.sendMessage(arg1);
            } finally {
                try {
                    zipFileObj.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Names are decoded as EUC-KR here as well, so the keys and values in hashtable are
            // the names this archive object recognizes.
            zipFileObj2 = new ZipFile(zipFile, "EUC-KR");

            ZipEntry zipEntry;
            String fileName2;
            // Maps lower-case entry names to the names stored in the zip
            Enumeration<ZipEntry> entries = zipFileObj2.getEntries();
            while (entries.hasMoreElements()) {
                iprThreadStopDataUtil.checkStopped();
                fileName2 = entries.nextElement().getName();
                hashtable.put(fileName2.toLowerCase(), fileName2);
            }

            // The OPF path is matched case-insensitively and must name an entry in the archive.
            String opfFullPath = (String) hashtable.get(opfFilePath.toLowerCase());
            zipEntry = zipFileObj2.getEntry(opfFullPath);

            stream = zipFileObj2.getInputStream(zipEntry);
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int length = stream.read(buffer);
                    if (length == -1 || length == 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, length);
                }

                // An empty OPF stops the whole load; the exception message is thrown as written.
                if (byteArrayOutputStream.size() == 0) {
                    throw new Exception("OPF 파일의 내용이 없습니다.");
                }

                byte[] decryptedData = drmZipArchive.decryptBytes(context, opfFullPath, byteArrayOutputStream.toByteArray());
                // Fills the caller's opfPackage, so its metadata and items are available to the
                // checks below and to the manifest loop.
                OpfParser.parse2(context, decryptedData, opfPackage);

                // Only an exact, upper-case "P" or "C" passes; any other value, lower-case letters
                // included, throws before the mode is set.
                if (!opfPackage.metadata.contentType.equals("P")) {
                    if (!opfPackage.metadata.contentType.equals("C")) {
                        throw new Exception("OPF의 컨텐츠타입이 잘못되었습니다.");
                    }
                }
                // "P" selects PHOTO mode and "C" keeps COMIC.
                if (opfPackage.metadata.contentType.equalsIgnoreCase("P")) {
                    abookaImageFileData.mode = "PHOTO";
                } else {
                    abookaImageFileData.mode = "COMIC";
                }

                // The direction has to be exactly "R" or "L", checked the same way as the content
                // type.
                if (!opfPackage.metadata.contentDirection.equals("R")) {
                    if (!opfPackage.metadata.contentDirection.equals("L")) {
                        throw new Exception("OPF의 컨텐츠 방향이 잘못되었습니다.");
                    }
                }
                // "R" stores isReverse as false and "L" stores it as true.
                if (opfPackage.metadata.contentDirection.equalsIgnoreCase("R")) {
                    abookaImageFileData.isReverse = false;
                } else {
                    abookaImageFileData.isReverse = true;
                }
            } finally {
                if (byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                if (stream != null) {
                    stream.close();
                }
            }

            // Progress from here on counts manifest items, not zip entries, and it advances for
            // every item, images or not.
            int size = opfPackage.items.size();
            for (int i = 0; i < size; i++) {
                OpfPackage.ManifestItem2 manifestItem = (OpfPackage.ManifestItem2) opfPackage.items.get(i);
                count++;
                HashMap dataMap = new HashMap();
                dataMap.put("TOTAL_FILE_SIZE", size);
                dataMap.put("CURRENT_FILE_SIZE", count);
                Message arg1 = new Message();
                arg1.what = 0;
                arg1.obj = dataMap;
                loadThreadHandler.sendMessage(arg1);

                // Turns backslashes into slashes and resolves segments such as "..". With the
                // working directory at the root, "img\\..\\p\\01.jpg" becomes "/p/01.jpg", and the
                // leading slash is then cut off to give "p/01.jpg".
                fileName2 = new File(manifestItem.href.replace("\\", "/"))
                        .getCanonicalPath()
                        .substring(1);
                // The resolved href is looked up in lower case, so the manifest's case does not
                // have to match the archive's.
                String entryName = (String) hashtable.get(fileName2.toLowerCase());

                zipEntry = zipFileObj2.getEntry(entryName);
                // Filled for every manifest item, but added to the index only when the item turns
                // out to be a readable, non-empty image.
                AbookaPhotoBookFileInfo info = new AbookaPhotoBookFileInfo();
                info.opf_title = manifestItem.title;
                info.opf_desc = manifestItem.desc;

                String name = new File(entryName).getName();
                info.filename_ext = FileUtil.getExtension(name);
                // The extension is used without its dot, so for "p01.jpg" with "jpg" the name
                // becomes "p01". A name with no extension is kept whole.
                if (info.filename_ext.equals("")) {
                    info.filename_name = name;
                } else {
                    info.filename_name = name.substring(0, name.length() - info.filename_ext.length() - 1);
                }
                // Directory entries and non-image items are skipped, and no page is recorded for
                // them.
                if (!zipEntry.isDirectory()) {
                    if (debug) {
                        Log.v("inno", logTag + ", ImageZip : " + entryName);
                    }
                    // Also accepts "jpeg", which loadZipImages does not, and compares
                    // case-insensitively.
                    if (info.filename_ext.equalsIgnoreCase("jpg")
                            || info.filename_ext.equalsIgnoreCase("jpeg")
                            || info.filename_ext.equalsIgnoreCase("gif")
                            || info.filename_ext.equalsIgnoreCase("png")
                            || info.filename_ext.equalsIgnoreCase("bmp")) {
                        stream2 = zipFileObj2.getInputStream(zipEntry);
                        byteArrayOutputStream2 = null;
                        try {
                            byteArrayOutputStream2 = new ByteArrayOutputStream();
                            byte[] concatData = new byte[1024];
                            while (true) {
                                int bytesRead = stream2.read(concatData);
                                if (bytesRead == -1 || bytesRead == 0) {
                                    break;
                                }
                                byteArrayOutputStream2.write(concatData, 0, bytesRead);
                            }
                            // Empty image data adds nothing, just as in loadZipImages.
                            if (byteArrayOutputStream2.size() != 0) {
                                byte[] decryptedConcatData = drmZipArchive.decryptBytes(context, entryName, byteArrayOutputStream2.toByteArray());
                                try {
                                    // Stores the size of the decrypted bytes, not the compressed
                                    // or encrypted size of the entry.
                                    info.filesize = decryptedConcatData.length;
                                    // The flag starts false and is set below when the metadata
                                    // holds an EXIF directory.
                                    info.exif_is_exist = Boolean.FALSE;

                                    BufferedInputStream bufferedInputStream2 = null;
                                    ByteArrayInputStream byteArrayInputStream2 = null;
                                    try {
                                        byteArrayInputStream2 = new ByteArrayInputStream(decryptedConcatData);
                                        bufferedInputStream2 = new BufferedInputStream(byteArrayInputStream2);
                                        // Reads the image metadata and records whether EXIF is present
                                        Metadata metadata = JpegMetadataReader.readMetadata(bufferedInputStream2);
                                        // The flag is set when EXIF data is found in either the
                                        // IFD0 directory or the Exif SubIFD directory. Any
                                        // exception while reading is logged, the flag stays false
                                        // and the page still loads.
                                        if (metadata.getFirstDirectoryOfType(ExifIFD0Directory.class) != null
                                                || metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class) != null) {
                                            info.exif_is_exist = Boolean.TRUE;
                                        }
                                        new ExifSubIFDDescriptor(null);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        if (bufferedInputStream2 != null) {
                                            bufferedInputStream2.close();
                                        }
                                        if (byteArrayInputStream2 != null) {
                                            byteArrayInputStream2.close();
                                        }
                                    }

                                    Bitmap bitmap = null;
                                    try {
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        options.inJustDecodeBounds = true;
                                        // The bounds pass again only measures; a decoding failure
                                        // here is logged and rethrown and ends the load.
                                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptedConcatData), null, options);

                                        // Landscape images count as two pages
                                        if (options.outWidth > options.outHeight) {
                                            // Both lists grow together for each accepted image, so
                                            // an index in mapPhotoBookInfo matches the same index
                                            // in mapComicPageInfo.
                                            abookaImageFileData.mapPhotoBookInfo.add(info);
                                            abookaImageFileData.mapComicPageInfo.add(new AbookaImageFileInfo(entryName, 2));
                                        } else {
                                            abookaImageFileData.mapPhotoBookInfo.add(info);
                                            abookaImageFileData.mapComicPageInfo.add(new AbookaImageFileInfo(entryName, 1));
                                        }
                                    } finally {
                                        if (bitmap != null) {
                                            if (!bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    throw e;
                                }
                            }
                        } finally {
                            if (byteArrayOutputStream2 != null) {
                                byteArrayOutputStream2.close();
                            }
                            if (stream2 != null) {
                                stream2.close();
                            }
                        }
                    }
                }
            }

            // The same tally as in loadZipImages, taken over manifest order. Example: pages with
            // counts 1, 2 and 1 give a photo count of 3 and a comic count of 4.
            String firstPagePath = "";
            abookaImageFileData.totalPhotoCount = 0;
            abookaImageFileData.totalComicCount = 0;
            for (int i2 = 0; i2 < abookaImageFileData.mapComicPageInfo.size(); i2++) {
                AbookaImageFileInfo abookaImageFileInfo = abookaImageFileData.mapComicPageInfo.get(i2);
                if (i2 == 0) {
                    firstPagePath = abookaImageFileInfo.path;
                }
                abookaImageFileData.totalPhotoCount++;
                abookaImageFileData.totalComicCount += abookaImageFileInfo.count;
            }
            // An empty coverId leaves result.thumbnail null; the first page is not used as a
            // fallback here.
            if (!opfPackage.metadata.coverId.equals("")) {
                // The cover path goes through the same slash replacement, canonical resolution and
                // lower-case lookup as the manifest hrefs.
                String fileName3 = (String) hashtable.get(
                        new File(
                                opfPackage.metadata.coverId.replace("\\", "/")
                        ).getCanonicalPath()
                                .substring(1)
                                .toLowerCase());
                zipEntry = zipFileObj2.getEntry(fileName3);

                // A cover entry that is a directory gives no thumbnail.
                if (!zipEntry.isDirectory()) {
                    stream2 = zipFileObj2.getInputStream(zipEntry);
                    byteArrayOutputStream2 = null;
                    try {
                        byteArrayOutputStream2 = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        while (true) {
                            int read = stream2.read(bytes);
                            if (read == -1 || read == 0) {
                                break;
                            }
                            byteArrayOutputStream2.write(bytes, 0, read);
                        }

                        if (byteArrayOutputStream2.size() != 0) {
                            byte[] decryptBytes3 = drmZipArchive.decryptBytes(context, fileName3, byteArrayOutputStream2.toByteArray());

                            Bitmap bitmap3 = null;
                            try {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                bitmap3 = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptBytes3), null, options);
                                // Thumbnail of about 120x170 from the cover image
                                int corverScale = Math.min(options.outWidth / 120, options.outHeight / 170);
                                BitmapFactory.Options options2 = new BitmapFactory.Options();
                                // Example: a 2400x3400 cover gives min(20, 20) = 20, which the
                                // decoder may round down to 16. A cover below 120x170 gives 0,
                                // which BitmapFactory treats as 1.
                                options2.inSampleSize = corverScale;
                                result.thumbnail = BitmapFactory.decodeStream(new ByteArrayInputStream(decryptBytes3), null, options2);
                            } finally {
                                if (bitmap3 != null) {
                                    if (!bitmap3.isRecycled()) {
                                        bitmap3.recycle();
                                    }
                                }
                            }
                        }
                    } finally {
                        if (byteArrayOutputStream2 != null) {
                            byteArrayOutputStream2.close();
                        }
                        if (stream2 != null) {
                            stream2.close();
                        }
                    }
                }
            }
            // Serialized the same way as in loadZipImages. The result also carries the photobook
            // list, the mode and isReverse.
            result.content = SerializableUtil.serialize(abookaImageFileData);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every exit; the OPF and image streams were already closed in their own
            // finally blocks.
            pageList.clear();
            if (zipFileObj2 != null) {
                try {
                    zipFileObj2.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
