/*
 * Simple XML mapping of a ROOT response for loan registration: a required error code, an optional
 * message and an optional DATA block whose fields are exposed through forwarding getters.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ROOT")
public class BookLoanRegForm {
    @Element(name = "DATA", required = false)
    private BookLoanData data;
    /**
     * This element is not marked optional, so a response without ERROR_CODE fails to deserialize.
     */
    @Element(name = "ERROR_CODE")
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;

    public BookLoanData getData() {
        return data;
    }

    /**
     * The forwarding getters read through data, so they need a DATA block to have been present in
     * the response.
     */
    public String getDownAppScheme() {
        return data.getDownAppScheme();
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getLoanEndDt() {
        return data.getLoanEndDt();
    }

    public String getLoanStartDt() {
        return data.getLoanStartDt();
    }

    public String getOrderSeq() {
        return data.getOrderSeq();
    }

    public void setData(BookLoanData data) {
        this.data = data;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
