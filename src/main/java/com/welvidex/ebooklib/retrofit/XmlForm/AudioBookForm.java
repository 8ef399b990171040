/*
 * Simple XML mapping of a ROOT response that carries one optional JSON_TEXT element as raw text;
 * if the element is absent, the field stays null.
 */
package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ROOT")
public class AudioBookForm {
    @Element(name = "JSON_TEXT", required = false)
    private String json_text;

    public String getJson_text() {
        return this.json_text;
    }

    public void setJson_text(String json_text) {
        this.json_text = json_text;
    }
}
