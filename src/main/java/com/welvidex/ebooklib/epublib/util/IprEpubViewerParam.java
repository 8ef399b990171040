/*
 * Serializable bundle of reader state for one EPUB. It holds the content ids and root path, the
 * last reading position, highlights and bookmarks, and display options, plus cached page widths.
 * scriptPagingVersion and osVersion record what produced that cache, so
 * IprEpubViewerParamInternalUtil.validateParam can discard it.
 */
package com.welvidex.ebooklib.epublib.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class IprEpubViewerParam implements Serializable {

    private static final long serialVersionUID = -8837585775779947587L;

    public ContentInfo contentInfo = new ContentInfo();
    
    public ViewOptionInfo viewOptionInfo = new ViewOptionInfo();
    
    public int scriptPagingVersion = 0;
    public int commonSequenceKeyNumber = 0;
    public int osVersion = 0;
    
    /**
     * Page-width cache. The outer key comes from PageInfoUtil.getViewOptionKey, for example
     * "100:20:0", and the inner map goes from page index to width, with -1 for a page not yet
     * measured.
     */
    public HashMap<String, HashMap<Integer, Integer>> pageInfos = new HashMap<String, HashMap<Integer,Integer>>();
    
    public static class ContentInfo implements Serializable {

        private static final long serialVersionUID = -7937538481219523839L;

        public String contentDrmName = null;
        public String contentId = null;
        public String contentRootPath = null;
        
        public String lastReadCfi = null;
        public String lastReadSpineId = null;
        /**
         * -1 marks "no position recorded", since 0 is a valid spine index and page number.
         */
        public int lastReadSpineIndex = -1;
        public int lastReadPageNo = -1;
        
        public ArrayList<Object> arrHighlightInfo = new ArrayList<Object>();
        public ArrayList<com.welvidex.ebooklib.epublib.ezpdf.util.ezPdfViewerParam.BookmarkInfo> arrBookmarkInfo = new ArrayList<com.welvidex.ebooklib.epublib.ezpdf.util.ezPdfViewerParam.BookmarkInfo>();
        
    }
    
    public static class ViewOptionInfo implements Serializable {

        private static final long serialVersionUID = -6658675825252633040L;

        public int textSizeIndex = 100;
        
        public int pageGapIndex = 20;
        
        public int scrollModeIndex = 0;
        
        public int pageModeIndex = 0;
        
        public int fontSelectionIndex = 0;
        
        public int themeIndex = 0;
        
    }
    
}
