package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the read-status upload: ERROR_CODE "0" means the records were stored.
 */
@Root(name = "ROOT", strict = false)
public class ErrorForm {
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
