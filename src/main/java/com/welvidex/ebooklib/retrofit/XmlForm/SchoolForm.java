package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the school look-up by name: ERROR_CODE "0" with the school library's INFO.
 */
@Root(name = "ROOT", strict = false)
public class SchoolForm {
    @Element(name = "ERROR_CODE", required = false)
    private String error_code;
    @Element(name = "INFO", required = false)
    private Info info;

    public String getError_code() {
        return error_code;
    }

    public Info getInfo() {
        return info;
    }
}
