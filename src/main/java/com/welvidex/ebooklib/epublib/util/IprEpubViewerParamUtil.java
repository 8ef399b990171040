/*
 * Builds, restores and reads a viewer parameter object for one piece of EPUB content. createParam
 * fills a fresh object with the content identity, a position that means nothing has been read yet,
 * the paging script version and the device SDK level, and deserializeParam rebuilds one from a
 * stored string. The other methods turn the stored position, a live PagePosition or a bare page
 * number into page text or a percentage scaled by 10000, through the PageInfoUtil helpers keyed by
 * the current view option key.
 */
package com.welvidex.ebooklib.epublib.util;

import paging.PagePosition;
import app.download.SerializableUtil;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public abstract class IprEpubViewerParamUtil {
    /**
     * The stored string's size is logged only when this flag is set to true.
     */
    private static boolean logEnabled = false;
    private static String tag = "IprEpubViewerParamUtil";

    public static IprEpubViewerParam createParam(Context context, String contentId, String publishingPath, String name) {
        IprEpubViewerParam param = new IprEpubViewerParam();
        IprEpubViewerParam.ContentInfo contentInfo = param.contentInfo;
        contentInfo.contentId = contentId;
        contentInfo.contentRootPath = publishingPath;
        contentInfo.contentDrmName = name;
        contentInfo.lastReadSpineId = "0";
        // -1 makes getLastReadPageInfo return an empty string until a real page is recorded.
        contentInfo.lastReadPageNo = -1;
        param.scriptPagingVersion = IprEpubViewerParamInternalUtil.pagingScriptVersion;
        param.osVersion = Build.VERSION.SDK_INT;
        return param;
    }

    public static IprEpubViewerParam deserializeParam(Context context, String strParam) {
        if (logEnabled) {
            Log.v("ipr", tag + ", DB SAVE SIZE : " + strParam.length());
        }
        // The cast throws ClassCastException if the string holds a serialized object of another
        // type.
        return (IprEpubViewerParam) SerializableUtil.deserialize(strParam);
    }

    // Returns "current/total" page text, or "" when the page map is incomplete.
    public static String getLastReadPageInfo(IprEpubViewerParam param) {
        try {
            // Any page number below 1 counts as no position, so page 0 also yields an empty
            // string.
            if (param.contentInfo.lastReadPageNo < 1) {
                return "";
            }
            if (param.contentInfo.lastReadSpineId == null) {
                return "";
            }
            String currentOptionKey = IprEpubViewerParamInternalUtil.PageInfoUtil.getViewOptionKey(param);
            if (IprEpubViewerParamInternalUtil.PageInfoUtil.findFirstUnreadPage(param, currentOptionKey) != -1) {
                return "";
            }
            // The ints are added left to right before the slash is appended: page 4 with offset 10
            // and 200 pages gives (4+10)+1, so "15/200".
            return (param.contentInfo.lastReadPageNo + IprEpubViewerParamInternalUtil.PageInfoUtil.getPageOffset(param, currentOptionKey, param.contentInfo.lastReadSpineIndex)) + 1 + "/" + IprEpubViewerParamInternalUtil.PageInfoUtil.getTotalPageCount(param, currentOptionKey);
        } catch (Exception e) {
            return "";
        }
    }

    // Progress in hundredths of a percent, or -1 when the page map is incomplete.
    public static int getProgressPercent(IprEpubViewerParam param, PagePosition currentPage) {
        String currentOptionKey = IprEpubViewerParamInternalUtil.PageInfoUtil.getViewOptionKey(param);
        if (IprEpubViewerParamInternalUtil.PageInfoUtil.findFirstUnreadPage(param, currentOptionKey) != -1) {
            return -1;
        }
        int totalPageCount = IprEpubViewerParamInternalUtil.PageInfoUtil.getTotalPageCount(param, currentOptionKey);
        // The page number plus its spine offset is made 1-based and then scaled: page 4, offset
        // 10, 200 pages gives 15/200*10000 = 750, which is 7.50%.
        return (int) ((((double) ((currentPage.getPageNo() + IprEpubViewerParamInternalUtil.PageInfoUtil.getPageOffset(param, currentOptionKey, currentPage.getSpineIndex())) + 1)) / ((double) totalPageCount)) * 10000.0d);
    }

    public static int getPercentForPage(IprEpubViewerParam param, int pageNo) {
        // Unlike getProgressPercent, this adds no +1 and does not check the page map: page 50 of
        // 200 gives 2500.
        return (int) ((((double) pageNo) / ((double) IprEpubViewerParamInternalUtil.PageInfoUtil.getTotalPageCount(param, IprEpubViewerParamInternalUtil.PageInfoUtil.getViewOptionKey(param)))) * 10000.0d);
    }
}
