/*
 * Serializable value holding a bookmarked page index and its creation date string, both set by the
 * constructor; the fixed serialVersionUID keeps serialized forms compatible.
 */
package com.welvidex.ebooklib.epublib.ezpdf.util;

import java.io.Serializable;

/**
 * Holder of the PDF viewer's stored types. BookmarkInfo keeps its binary name
 * ezPdfViewerParam$BookmarkInfo, so bookmarks stored in the serialized viewer state still read.
 */
public class ezPdfViewerParam {

public static class BookmarkInfo implements Serializable {

    public String createDate = null;
    public int pageIndex = 0;

    public BookmarkInfo(int pageIndex, String createDate) {
        this.pageIndex = pageIndex;
        this.createDate = createDate;
    }


    private static final long serialVersionUID = 6481145509101375677L;

}
}
