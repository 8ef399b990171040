package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Atom link of a loan feed entry, e.g. type "application/mebl" with the download link.
 */
@Root(name = "link")
class Link {

    @Attribute(name = "href")
    private String href;

    @Attribute(name = "rel", required = false)
    private String rel;

    @Attribute(name = "type", required = false)
    private String type;

    public String getHref() {
        return this.href;
    }

    public String getRel() {
        return this.rel;
    }

    public String getType() {
        return this.type;
    }
}
