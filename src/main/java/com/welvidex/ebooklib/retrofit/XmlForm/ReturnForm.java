package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of a loan return: ERROR_CODE "0" means the loan was ended, otherwise ERROR_MSG says why.
 */
@Root(name = "ROOT", strict = false)
public class ReturnForm {
    @Element(name = "ERROR_CODE", required = false)
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
