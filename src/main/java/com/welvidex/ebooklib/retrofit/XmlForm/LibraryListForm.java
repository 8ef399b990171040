package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The full library list (all libraries or one seller's), one INFO per library.
 */
@Root(name = "ROOT", strict = false)
public class LibraryListForm {
    @ElementList(entry = "INFO", inline = true, required = false)
    private List<Info> infoList;

    public List<Info> getInfoList() {
        return infoList;
    }
}
