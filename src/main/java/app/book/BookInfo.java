package app.book;

/**
 * What DownloadingActivity gathers about one book between the content link and the database row.
 * Every value starts as "". The writer comes in as the content name ("cont_nm" or the OPF creator),
 * and the original file path stored in the row is the content path the book was fetched from.
 */
public class BookInfo {
    private String contentPath = "";
    private String coverUrl = "";
    private String deviceId = "";
    private String drmLicense = "";
    private String drmType = "";
    private String eanCode = "";
    private String ebookData = "";
    private String endDate = "";
    private String etcInfo = "";
    private String fileType = "";
    private String language = "";
    private String librarySeq = "";
    private String libraryTitle = "";
    private String memberSeq = "";
    private String orderDate = "";
    private String orderDetailSeq = "";
    private String orderSeq = "";
    private String orderUrl = "";
    private String publisher = "";
    private String sellType = "";
    private String startDate = "";
    private String storeName = "";
    private String storeUrl = "";
    private String title = "";
    private String uuid = "";
    private String writer = "";

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getOriFilePath() {
        return contentPath;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDrmLicense() {
        return drmLicense;
    }

    public void setDrmLicense(String drmLicense) {
        this.drmLicense = drmLicense;
    }

    public String getDrmType() {
        return drmType;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public String getEanCode() {
        return eanCode;
    }

    public void setEanCode(String eanCode) {
        this.eanCode = eanCode;
    }

    public String getEbookData() {
        return ebookData;
    }

    public void setEbookData(String ebookData) {
        this.ebookData = ebookData;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEtcInfo() {
        return etcInfo;
    }

    public void setEtcInfo(String etcInfo) {
        this.etcInfo = etcInfo;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLibrarySeq() {
        return librarySeq;
    }

    public void setLibrarySeq(String librarySeq) {
        this.librarySeq = librarySeq;
    }

    public String getLibraryTitle() {
        return libraryTitle;
    }

    public void setLibraryTitle(String libraryTitle) {
        this.libraryTitle = libraryTitle;
    }

    public String getMemberSeq() {
        return memberSeq;
    }

    public void setMemberSeq(String memberSeq) {
        this.memberSeq = memberSeq;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderDetailSeq() {
        return orderDetailSeq;
    }

    public void setOrderDetailSeq(String orderDetailSeq) {
        this.orderDetailSeq = orderDetailSeq;
    }

    public String getOrderSeq() {
        return orderSeq;
    }

    public void setOrderSeq(String orderSeq) {
        this.orderSeq = orderSeq;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSellType() {
        return sellType;
    }

    public void setSellType(String sellType) {
        this.sellType = sellType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getWriter() {
        return writer;
    }

    public void setContentName(String contentName) {
        this.writer = contentName;
    }
}
