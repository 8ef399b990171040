/*
 * Serializable value holding a bookmarked page index and its creation date string, both set by the
 * constructor; the fixed serialVersionUID keeps serialized forms compatible.
 */
package com.welvidex.ebooklib.epublib.ezpdf.util;

import java.io.Serializable;

public class ezPdfViewerParam$BookmarkInfo implements Serializable {

    public String createDate = null;
    public int pageIndex = 0;

    public ezPdfViewerParam$BookmarkInfo(int pageIndex, String createDate) {
        this.pageIndex = pageIndex;
        this.createDate = createDate;
    }


    private static final long serialVersionUID = 6481145509101375677L;

}
