/*
 * Package-private Simple XML mapping of a BOOK_INFO element with five optional text fields about
 * one book; it has plain getters and setters and no logic.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "BOOK_INFO")
class BookInfo {
    /**
     * Sequence values stay strings, so no numeric parsing or validation happens here.
     */
    @Element(name = "BOOK_SEQ", required = false)
    private String bookSeq;
    @Element(name = "CONTRIBUTOR_NAME", required = false)
    private String contributorName;
    /**
     * The EAN code is also a string, which keeps any leading zeros intact.
     */
    @Element(name = "EANCODE", required = false)
    private String eanCode;
    @Element(name = "MAIN_TITLE", required = false)
    private String mainTitle;
    @Element(name = "PUBLISHER_NAME", required = false)
    private String publisherName;

    public String getBookSeq() {
        return bookSeq;
    }

    public String getContributorName() {
        return contributorName;
    }

    public String getEanCode() {
        return eanCode;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setBookSeq(String bookSeq) {
        this.bookSeq = bookSeq;
    }

    public void setContributorName(String contributorName) {
        this.contributorName = contributorName;
    }

    public void setEanCode(String eanCode) {
        this.eanCode = eanCode;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }
}
