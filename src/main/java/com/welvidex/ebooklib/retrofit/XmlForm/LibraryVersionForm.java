package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Version of a library's (or library list's) description and the URL to fetch it from.
 */
@Root(name = "ROOT", strict = false)
public class LibraryVersionForm {
    @Element(name = "ERROR_CODE", required = false)
    private String errorCode;
    @Element(name = "ERROR_MSG", required = false)
    private String errorMsg;
    @Element(name = "VERSION", required = false)
    private String version;
    @Element(name = "URL", required = false)
    private String url;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }
}
