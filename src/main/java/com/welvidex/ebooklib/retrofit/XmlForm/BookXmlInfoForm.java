/*
 * Simple XML mapping of a Data_List element: a required name attribute, a required error code, an
 * optional message and an optional Parameter block. getBookTitle and getImgUrl forward to that
 * block, so they work only when it was present.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Data_List")
public class BookXmlInfoForm {
    /**
     * Read from the name attribute of the root element, not from a child element; it is required,
     * so a missing attribute fails the parse.
     */
    @Attribute(name = "name")
    private String dataName;
    @Element(name = "ERROR_CODE")
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;
    @Element(name = "Parameter", required = false)
    private BookXmlInfo_ParameterForm parameterForm;

    public String getBookTitle() {
        return parameterForm.getTitle();
    }

    public String getDataName() {
        return dataName;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getImgUrl() {
        return parameterForm.getCoverImg();
    }

    public BookXmlInfo_ParameterForm getParameterForm() {
        return parameterForm;
    }

    public void setDataName(String dataName) {
        this.dataName = dataName;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setParameterForm(BookXmlInfo_ParameterForm parameterForm) {
        this.parameterForm = parameterForm;
    }
}
