package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The libraries a content link may belong to, one INFO per library.
 */
@Root(name = "ROOT", strict = false)
public class LibraryXmlListForm {
    @ElementList(entry = "INFO", inline = true, required = false)
    private List<Info> infoList;

    public List<Info> getInfoList() {
        return infoList;
    }
}
