/*
 * Holds one content row, optionally joined with its storage row, as public mutable fields filled
 * from a map of column name to String, such as the rows helper.query returns. Each field starts at
 * a default: -1 for ids and the content count, 0 for the storage order, and an empty string for
 * text. A field keeps its default unless its column key is in the map, so a partial SELECT yields
 * a partly filled record. A text column that is present but null becomes an empty string, while
 * integer columns are parsed and must hold numeric text.
 */
package app.content;

import java.util.HashMap;

public class ContentRecord implements Cloneable {

    /**
     * A value of -1 means CM_CONTENT_ID was not in the map.
     */
    public int contentId = -1;
    /**
     * Filled from CM_STORAGE_ID. In the joined queries it equals storageMasterId, because the join
     * condition matches CM_STORAGE_ID to SM_STORAGE_ID.
     */
    public int storageId = -1;
    public String uuid = "";
    public String type = "";
    public String orgFilePath = "";
    public String drmType = "";
    public String regDate = "";
    public String modDate = "";
    public String title = "";
    public String publisher = "";
    public String writer = "";
    public String lastReadDate = "";
    /**
     * Kept as text; nothing here parses or range-checks it.
     */
    public String positionRate = "";
    public String storeName = "";
    public String storeUrl = "";
    public String licenseTerm = "";
    public String drmLicense = "";
    public String ebookInfo = "";
    public String libraryId = "";
    public String orderSeq = "";
    public String orderDate = "";
    public String startDate = "";
    public String endDate = "";
    public String sellType = "";
    public String libraryTitle = "";
    public String orderDetailSeq = "";
    public String eanCode = "";
    public String language = "";

    /**
     * The fields from here on come from SM_ columns. They stay at their defaults for queries that
     * select only CONTENT_MASTER, such as findContentByOrderSeq.
     */
    public int storageMasterId = -1;
    public String storageTitle = "";
    public String storagePassword = "";
    /**
     * The default is 0, not -1, so an unloaded record cannot be told apart from one whose storage
     * order is really 0.
     */
    public int storageOrder = 0;
    public int contentCount = -1;
    public String storageRegDate = "";
    public String storageModDate = "";

    /**
     * A null map throws NullPointerException, because populateFromMap calls containsKey on it
     * right away.
     */
    public ContentRecord(HashMap record) {
        populateFromMap(record);
    }

    /**
     * Can be called again on an existing record. Keys in the new map overwrite their fields and
     * absent keys leave earlier values, so a second call merges into the record rather than
     * resetting it.
     */
    public void populateFromMap(HashMap result) {
        // Integer.valueOf throws NumberFormatException when the value is null or not numeric, for
        // example "12a". A value that is not a String throws ClassCastException. Either exception
        // leaves the fields already set in this call changed.
        if (result.containsKey("CM_CONTENT_ID")) {
            this.contentId = Integer.valueOf(
                    (String)result.get("CM_CONTENT_ID")
            );
        }

        if (result.containsKey("CM_STORAGE_ID")) {
            this.storageId = Integer.valueOf(
                    (String)result.get("CM_STORAGE_ID")
            );
        }

        // Every text column follows this pattern: a present key copies its value, and a present
        // but null value becomes "", so readers never see null in that field.
        if (result.containsKey("CM_UUID")) {
            this.uuid = (String)result.get("CM_UUID");

            if (this.uuid == null) {
                this.uuid = "";
            }
        }

        if (result.containsKey("CM_TYPE")) {
            this.type = (String)result.get("CM_TYPE");

            if (this.type == null) {
                this.type = "";
            }
        }

        // The column key CM_ORG_FILE_FULL_PATH differs from the field name, so a search by field
        // name will not find this mapping.
        if (result.containsKey("CM_ORG_FILE_FULL_PATH")) {
            this.orgFilePath = (String)result.get("CM_ORG_FILE_FULL_PATH");

            if (this.orgFilePath == null) {
                this.orgFilePath = "";
            }
        }

        if (result.containsKey("CM_DRM_TYPE")) {
            this.drmType = (String)result.get("CM_DRM_TYPE");

            if (this.drmType == null) {
                this.drmType = "";
            }
        }

        if (result.containsKey("CM_REG_DATE")) {
            this.regDate = (String)result.get("CM_REG_DATE");

            if (this.regDate == null) {
                this.regDate = "";
            }
        }

        if (result.containsKey("CM_MOD_DATE")) {
            this.modDate = (String)result.get("CM_MOD_DATE");

            if (this.modDate == null) {
                this.modDate = "";
            }
        }

        if (result.containsKey("CM_TITLE")) {
            this.title = (String)result.get("CM_TITLE");

            if (this.title == null) {
                this.title = "";
            }
        }

        if (result.containsKey("CM_PUBLISHER")) {
            this.publisher = (String)result.get("CM_PUBLISHER");

            if (this.publisher == null) {
                this.publisher = "";
            }
        }

        if (result.containsKey("CM_WRITER")) {
            this.writer = (String)result.get("CM_WRITER");

            if (this.writer == null) {
                this.writer = "";
            }
        }

        if (result.containsKey("CM_LAST_READ_DATE")) {
            this.lastReadDate = (String)result.get("CM_LAST_READ_DATE");

            if (this.lastReadDate == null) {
                this.lastReadDate = "";
            }
        }

        if (result.containsKey("CM_POSITION_RATE")) {
            this.positionRate = (String)result.get("CM_POSITION_RATE");

            if (this.positionRate == null) {
                this.positionRate = "";
            }
        }

        if (result.containsKey("CM_STORE_NAME")) {
            this.storeName = (String)result.get("CM_STORE_NAME");

            if (this.storeName == null) {
                this.storeName = "";
            }
        }

        if (result.containsKey("CM_STORE_URL")) {
            this.storeUrl = (String)result.get("CM_STORE_URL");

            if (this.storeUrl == null) {
                this.storeUrl = "";
            }
        }

        if (result.containsKey("CM_LICENSE_TERM")) {
            this.licenseTerm = (String)result.get("CM_LICENSE_TERM");

            if (this.licenseTerm == null) {
                this.licenseTerm = "";
            }
        }

        if (result.containsKey("CM_DRM_LICENSE")) {
            this.drmLicense = (String)result.get("CM_DRM_LICENSE");

            if (this.drmLicense == null) {
                this.drmLicense = "";
            }
        }

        if (result.containsKey("CM_EBOOK_INFO")) {
            this.ebookInfo = (String)result.get("CM_EBOOK_INFO");

            if (this.ebookInfo == null) {
                this.ebookInfo = "";
            }
        }

        if (result.containsKey("CM_LIBRARY_ID")) {
            this.libraryId = (String)result.get("CM_LIBRARY_ID");

            if (this.libraryId == null) {
                this.libraryId = "";
            }
        }

        if (result.containsKey("CM_ORDER_SEQ")) {
            this.orderSeq = (String)result.get("CM_ORDER_SEQ");

            if (this.orderSeq == null) {
                this.orderSeq = "";
            }
        }

        // The short keys CM_ORDER_DT, CM_ST_DT and CM_EN_DT fill orderDate, startDate and endDate.
        // All three are stored as text with no date parsing.
        if (result.containsKey("CM_ORDER_DT")) {
            this.orderDate = (String)result.get("CM_ORDER_DT");

            if (this.orderDate == null) {
                this.orderDate = "";
            }
        }

        if (result.containsKey("CM_ST_DT")) {
            this.startDate = (String)result.get("CM_ST_DT");

            if (this.startDate == null) {
                this.startDate = "";
            }
        }

        if (result.containsKey("CM_EN_DT")) {
            this.endDate = (String)result.get("CM_EN_DT");

            if (this.endDate == null) {
                this.endDate = "";
            }
        }

        if (result.containsKey("CM_SELL_TYPE")) {
            this.sellType = (String)result.get("CM_SELL_TYPE");

            if (this.sellType == null) {
                this.sellType = "";
            }
        }

        if (result.containsKey("CM_LIBRARY_TITLE")) {
            this.libraryTitle = (String)result.get("CM_LIBRARY_TITLE");

            if (this.libraryTitle == null) {
                this.libraryTitle = "";
            }
        }

        if (result.containsKey("CM_ORDER_DETAIL_SEQ")) {
            this.orderDetailSeq = (String)result.get("CM_ORDER_DETAIL_SEQ");

            if (this.orderDetailSeq == null) {
                this.orderDetailSeq = "";
            }
        }

        if (result.containsKey("CM_EAN_CODE")) {
            this.eanCode = (String)result.get("CM_EAN_CODE");

            if (this.eanCode == null) {
                this.eanCode = "";
            }
        }

        if (result.containsKey("CM_LANGUAGE")) {
            this.language = (String)result.get("CM_LANGUAGE");

            if (this.language == null) {
                this.language = "";
            }
        }

        // Parsed like the CM_ integer columns above. It stays -1 when no SM_ columns were
        // selected.
        if (result.containsKey("SM_STORAGE_ID")) {
            this.storageMasterId = Integer.valueOf(
                    (String)result.get("SM_STORAGE_ID")
            );
        }

        if (result.containsKey("SM_STORAGE_TITLE")) {
            this.storageTitle = (String)result.get("SM_STORAGE_TITLE");

            if (this.storageTitle == null) {
                this.storageTitle = "";
            }
        }

        // findStorageContents treats storages whose password is the empty string as the
        // unprotected set. A null value becomes "" here as well.
        if (result.containsKey("SM_STORAGE_PASSWORD")) {
            this.storagePassword = (String)result.get("SM_STORAGE_PASSWORD");

            if (this.storagePassword == null) {
                this.storagePassword = "";
            }
        }

        if (result.containsKey("SM_STORAGE_ORDER")) {
            this.storageOrder = Integer.valueOf(
                    (String)result.get("SM_STORAGE_ORDER")
            );
        }

        // -1 remains when SM_CONTENT_COUNT was not selected, which separates "unknown" from a real
        // count of 0.
        if (result.containsKey("SM_CONTENT_COUNT")) {
            this.contentCount = Integer.valueOf(
                    (String)result.get("SM_CONTENT_COUNT")
            );
        }

        if (result.containsKey("SM_REG_DATE")) {
            this.storageRegDate = (String)result.get("SM_REG_DATE");

            if (this.storageRegDate == null) {
                this.storageRegDate = "";
            }
        }

        if (result.containsKey("SM_MOD_DATE")) {
            this.storageModDate = (String)result.get("SM_MOD_DATE");

            if (this.storageModDate == null) {
                this.storageModDate = "";
            }
        }
    }

    /**
     * Makes a shallow copy through Object.clone, which works because the class implements
     * Cloneable. All fields are ints or immutable Strings, so changing a field on either copy does
     * not affect the other. Callers still have to handle the declared CloneNotSupportedException.
     */
    @Override
    public Object clone()
    throws CloneNotSupportedException {
        return super.clone();
    }

}
