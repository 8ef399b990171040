package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Version of the library list and the URL of the full list.
 */
@Root(name = "ROOT", strict = false)
public class LibraryList_SellerForm {
    @Element(name = "VERSION", required = false)
    private String version;
    @Element(name = "URL", required = false)
    private String url;

    public String getVersion() {
        return version;
    }

    public String getURL() {
        return url;
    }
}
