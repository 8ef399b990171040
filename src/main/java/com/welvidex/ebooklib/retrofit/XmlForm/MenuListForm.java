package com.welvidex.ebooklib.retrofit.XmlForm;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A library's menu, in the order the drawer shows it.
 */
@Root(name = "ROOT", strict = false)
public class MenuListForm {
    @ElementList(entry = "MENU", inline = true, required = false)
    private List<Menu> menulist;

    public List<Menu> getMenulist() {
        return menulist;
    }
}
