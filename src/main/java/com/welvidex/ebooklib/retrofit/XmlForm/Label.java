package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One field of a library's login screen: its position, input type and caption.
 */
@Root(name = "LABEL", strict = false)
public class Label {
    @Element(name = "ORDER", required = false)
    private String order;
    @Element(name = "TYPE", required = false)
    private String type;
    @Element(name = "TEXT", required = false)
    private String text;

    public String getOrder() {
        return this.order;
    }

    public String getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }
}
