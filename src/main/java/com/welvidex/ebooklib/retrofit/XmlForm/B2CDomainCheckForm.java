/*
 * Simple XML mapping of a ROOT response that holds an agency sequence, an error code and an error
 * message as plain strings.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ROOT")
public class B2CDomainCheckForm {
    /**
     * Every element is optional, so a missing one leaves its getter returning null instead of
     * failing the parse.
     */
    @Element(name = "AGENCY_SEQ", required = false)
    private String agencySeq;
    @Element(name = "ERROR_CODE", required = false)
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;

    public String getAgencySeq() {
        return agencySeq;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setAgencySeq(String agencySeq) {
        this.agencySeq = agencySeq;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
