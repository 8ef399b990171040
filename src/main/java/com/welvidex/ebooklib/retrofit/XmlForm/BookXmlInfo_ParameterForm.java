/*
 * Package-private Simple XML mapping of the Parameter element that BookXmlInfoForm holds, with
 * fifteen optional text fields describing one title. Every value stays a string, counts included,
 * and the class adds nothing beyond getters and setters.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Parameter")
class BookXmlInfo_ParameterForm {
    @Element(name = "action_flag", required = false)
    private String actionFlag;
    @Element(name = "author_info", required = false)
    private String authorInfo;
    @Element(name = "book_code", required = false)
    private String bookCode;
    /**
     * Index and code values are kept as given, with no numeric conversion.
     */
    @Element(name = "book_index", required = false)
    private String bookIndex;
    @Element(name = "book_info", required = false)
    private String bookInfo;
    @Element(name = "comcode", required = false)
    private String comCode;
    /**
     * BookXmlInfoForm.getImgUrl returns this value.
     */
    @Element(name = "cover_img", required = false)
    private String coverImg;
    @Element(name = "filetype", required = false)
    private String fileType;
    /**
     * Counts arrive as strings from elements spelled lentCNT, reserveCNT and volumeCNT. Callers
     * must parse them, and an absent element leaves null, not zero.
     */
    @Element(name = "lentCNT", required = false)
    private String LentCnt;
    /**
     * Filled from the publisher element; the getter and setter keep the field's spelling.
     */
    @Element(name = "publisher", required = false)
    private String publichser;
    /**
     * Filled from the author element, which is separate from author_info above.
     */
    @Element(name = "author", required = false)
    private String quthor;
    @Element(name = "reserveCNT", required = false)
    private String reserveCnt;
    /**
     * Element names are case-sensitive, so only an element spelled Target_URL fills this field.
     */
    @Element(name = "Target_URL", required = false)
    private String targetUrl;
    /**
     * BookXmlInfoForm.getBookTitle returns this value.
     */
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "volumeCNT", required = false)
    private String volumeCnt;

    public String getActionFlag() {
        return actionFlag;
    }

    public String getAuthorInfo() {
        return authorInfo;
    }

    public String getBookCode() {
        return bookCode;
    }

    public String getBookIndex() {
        return bookIndex;
    }

    public String getBookInfo() {
        return bookInfo;
    }

    public String getComCode() {
        return comCode;
    }

    public String getCoverImg() {
        return coverImg;
    }

    public String getFileType() {
        return fileType;
    }

    public String getLentCnt() {
        return LentCnt;
    }

    public String getPublichser() {
        return publichser;
    }

    public String getQuthor() {
        return quthor;
    }

    public String getReserveCnt() {
        return reserveCnt;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVolumeCnt() {
        return volumeCnt;
    }

    public void setActionFlag(String actionFlag) {
        this.actionFlag = actionFlag;
    }

    public void setAuthorInfo(String authorInfo) {
        this.authorInfo = authorInfo;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    public void setBookIndex(String bookIndex) {
        this.bookIndex = bookIndex;
    }

    public void setBookInfo(String bookInfo) {
        this.bookInfo = bookInfo;
    }

    public void setComCode(String comCode) {
        this.comCode = comCode;
    }

    public void setCoverImg(String coverImg) {
        this.coverImg = coverImg;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setLentCnt(String lentCnt) {
        LentCnt = lentCnt;
    }

    public void setPublichser(String publichser) {
        this.publichser = publichser;
    }

    public void setQuthor(String quthor) {
        this.quthor = quthor;
    }

    public void setReserveCnt(String reserveCnt) {
        this.reserveCnt = reserveCnt;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVolumeCnt(String volumeCnt) {
        this.volumeCnt = volumeCnt;
    }
}
