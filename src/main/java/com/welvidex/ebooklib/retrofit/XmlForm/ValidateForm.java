package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of a loan check, extension or licence validation: ERROR_CODE "0" with the loan's period.
 */
@Root(name = "ROOT", strict = false)
public class ValidateForm {
    @Element(name = "ERROR_CODE", required = false)
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;
    @Element(name = "LOAN_START_DT", required = false)
    private String startDate;
    @Element(name = "LOAN_END_DT", required = false)
    private String endDate;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
