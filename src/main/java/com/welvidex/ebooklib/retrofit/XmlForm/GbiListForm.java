package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Reply of the wish-list request: the page URL to load when ERROR_CODE is "0".
 */
@Root(name = "ROOT", strict = false)
public class GbiListForm {
    @Element(name = "ERROR_CODE", required = false)
    private String error_code;
    @Element(name = "ERROR_MSG", required = false)
    private String error_msg;
    @Element(name = "URL", required = false)
    private String url;

    public String getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public String getUrl() {
        return url;
    }
}
