package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One library's description; INFO is absent when the library is unknown.
 */
@Root(name = "ROOT", strict = false)
public class LibraryForm {
    @Element(name = "INFO", required = false)
    private Info info;

    public Info getInfo() {
        return info;
    }
}
