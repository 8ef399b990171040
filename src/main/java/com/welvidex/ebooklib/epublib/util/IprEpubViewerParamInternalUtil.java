/*
 * Static helpers that check an IprEpubViewerParam and maintain its page-width cache. validateParam
 * rejects params with a blank id, DRM name or root path, stamps the OS version, and clears the
 * cache when the paging script version or OS changes. PageInfoUtil treats each cache entry as a
 * dense array of widths indexed from 0. initPageInfo creates the entry with -1 placeholders,
 * setPageInfo fills it, and the lookups read it under the key built from the view options.
 */
package com.welvidex.ebooklib.epublib.util;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public abstract class IprEpubViewerParamInternalUtil {

    private static String logTag = "IprEpubViewerParamInternalUtil";

    private static boolean IS_DEBUG_ON = false;

    /**
     * Compared with params.scriptPagingVersion; changing this value makes every saved page cache
     * be cleared on the next validateParam.
     */
    public static int pagingScriptVersion = 1770;

    /**
     * Builds and prints the summary only while IS_DEBUG_ON is true, which it never is in the shown
     * code.
     */
    public static void logParam(IprEpubViewerParam params, String title) {
        if (IS_DEBUG_ON) {

            StringBuffer sb = new StringBuffer();

            sb.append(logTag);
            sb.append(", ");
            sb.append(title);
            sb.append(", ");
            sb.append("pagemode:");
            sb.append(params.viewOptionInfo.pageModeIndex);
            sb.append(", ");
            sb.append("textsize:");
            sb.append(params.viewOptionInfo.textSizeIndex);
            sb.append(", ");
            sb.append("pagegap:");
            sb.append(params.viewOptionInfo.pageGapIndex);
            sb.append(", ");
            sb.append("scrollmode:");
            sb.append(params.viewOptionInfo.scrollModeIndex);

            Log.w("ipr", sb.toString());

        }
    }

    /**
     * Returns false at the first null or blank contentId, contentDrmName or contentRootPath,
     * without changing params. Otherwise it may write osVersion and clear pageInfos before
     * returning true.
     */
    public static boolean validateParam(IprEpubViewerParam params) {
        if (params.contentInfo.contentId == null
                || params.contentInfo.contentId.trim().equals("")) {
            return false;
        }

        if (params.contentInfo.contentDrmName == null
                || params.contentInfo.contentDrmName.trim().equals("")) {
            return false;
        }

        if (params.contentInfo.contentRootPath == null
                || params.contentInfo.contentRootPath.trim().equals("")) {
            return false;
        }

        // 0 means no OS version was stored yet, so the current one is stamped; the check below
        // then leaves the cache alone for such params.
        if (params.osVersion == 0) {
            params.osVersion = android.os.Build.VERSION.SDK_INT;
        }

        // cached page layouts are dropped when the paging script or the OS version changed
        if (params.scriptPagingVersion != pagingScriptVersion) {
            params.pageInfos.clear();
        } else {
            if (params.osVersion != android.os.Build.VERSION.SDK_INT) {
                params.pageInfos.clear();
            }
        }

        return true;
    }

    public static class PageInfoUtil {

        public static String getViewOptionKey(IprEpubViewerParam params) {

            // The unary plus keeps the first operand an int before the string concatenation.
            // Example: text size 100, gap 20, font 0 gives "100:20:0". Scroll mode, page mode and
            // theme are not part of the key, so they share one cache.
            return +params.viewOptionInfo.textSizeIndex + ":"
                    + params.viewOptionInfo.pageGapIndex + ":"
                    + params.viewOptionInfo.fontSelectionIndex;

        }

        /**
         * Returns the first index whose width is still -1, such as 1 for {0:300, 1:-1}. It returns
         * -1 when every page is measured or the key has no entry; a gap in the indexes throws on
         * unboxing, which is caught and also gives -1.
         */
        public static int findFirstUnreadPage(IprEpubViewerParam params,
                                              String key) {

            try {

                if (params.pageInfos.get(key) != null) {

                    HashMap<Integer, Integer> pageKey = params.pageInfos.get(key);

                    for (int i = 0; i < pageKey.size(); i++) {
                        int tmp = pageKey.get(i);
                        if (tmp == -1) {
                            return i;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;

        }

        /**
         * Walks the widths as running totals and returns the first page whose end reaches offset.
         * With widths 300 and 300, offset 0 and 300 give 0, 301 gives 1, and 700 gives -1.
         * Unmeasured -1 widths lower the running total.
         */
        public static int findPageIndexForOffset(IprEpubViewerParam params,
                                                 String key, int offset) {

            try {

                if (params.pageInfos.get(key) != null) {

                    int totalPageWidth = 0;

                    HashMap<Integer, Integer> pageKey = params.pageInfos.get(key);

                    for (int i = 0; i < pageKey.size(); i++) {
                        int tmp = pageKey.get(i);
                        totalPageWidth += tmp;
                        if (offset <= totalPageWidth) {
                            return i;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return -1;

        }

        /**
         * Sums the widths of the pages before pageNo: with 300 and 300, pageNo 2 gives 600. A
         * missing key gives 0, and a missing index throws inside the loop, which is caught, so the
         * offset stays 0.
         */
        public static int getPageOffset(IprEpubViewerParam params, String key,
                                        int pageNo) {

            int offset = 0;

            try {

                if (params.pageInfos.get(key) != null) {
                    HashMap<Integer, Integer> pageKey = params.pageInfos.get(key);
                    int sum = 0;
                    for (int i = 0; i < pageNo; i++) {
                        sum += pageKey.get(i);
                    }
                    offset = sum;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return offset;

        }

        /**
         * The returned value is the sum of all widths in the entry, for example 300 + 300 = 600,
         * with any -1 placeholders included; it is not the number of entries.
         */
        public static int getTotalPageCount(IprEpubViewerParam params,
                                            String key) {

            int totalPageCount = 0;

            try {

                if (params.pageInfos.get(key) != null) {
                    HashMap<Integer, Integer> pageKey = params.pageInfos.get(key);
                    int sum = 0;
                    for (int i = 0; i < pageKey.size(); i++) {
                        sum += pageKey.get(i);
                    }
                    totalPageCount = sum;

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return totalPageCount;

        }

        /**
         * Replaces any existing entry for key with pageSize placeholders of -1, dropping widths
         * measured before.
         */
        public static void initPageInfo(IprEpubViewerParam params, String key,
                                        int pageSize) {

            HashMap<Integer, Integer> pageInfo = new HashMap<Integer, Integer>();
            for (int i = 0; i < pageSize; i++) {
                pageInfo.put(i, -1);
            }

            params.pageInfos.put(key, pageInfo);

        }

        public static boolean hasPageInfo(IprEpubViewerParam params, String key) {
            return params.pageInfos.get(key) != null;
        }

        /**
         * Ignored when key has not been initialised; a pageNo outside the initialised range adds a
         * new entry to the map.
         */
        public static void setPageInfo(IprEpubViewerParam params, String key,
                                       int pageNo, int pageWidth) {

            if (params.pageInfos.get(key) != null) {
                params.pageInfos.get(key).put(pageNo, pageWidth);
            }
        }
    }
}
