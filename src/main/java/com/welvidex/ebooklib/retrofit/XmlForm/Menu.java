package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of a library's menu; only entries of TYPE "web" become drawer items.
 */
@Root(name = "MENU", strict = false)
public class Menu {
    @Element(name = "TYPE", required = false)
    private String type;
    @Element(name = "TITLE", required = false)
    private String title;
    @Element(name = "URL", required = false)
    private String url;
    @Element(name = "LEVEL", required = false)
    private String level;
    @Element(name = "KEY", required = false)
    private String key;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getLevel() {
        return level;
    }

    public String getKey() {
        return key;
    }
}
