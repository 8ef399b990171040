/*
 * Plain serializable record of nine string fields, including title, author, publisher, issue date,
 * link, flag, libraryNo, memId and orderNo. It has no XML annotations and no logic, and Java
 * serialization writes all nine fields as they are.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import java.io.Serializable;

public class FCMForm implements Serializable {
    /**
     * Every field stays null until its setter runs.
     */
    private String author;
    private String flag;
    /**
     * The issue date is a raw string, and no format is checked.
     */
    private String issueDate;
    private String libraryNo;
    /**
     * The link is stored exactly as set; no prefix rewriting happens here, unlike the XML forms in
     * this package.
     */
    private String linkUrl;
    private String memId;
    private String orderNo;
    private String publisher;
    private String title;

    public String getAuthor() {
        return this.author;
    }

    public String getFlag() {
        return this.flag;
    }

    public String getIssueDate() {
        return this.issueDate;
    }

    public String getLibraryNo() {
        return this.libraryNo;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }

    public String getMemId() {
        return this.memId;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setLibraryNo(String libraryNo) {
        this.libraryNo = libraryNo;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setMemId(String memId) {
        this.memId = memId;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
