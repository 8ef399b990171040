/*
 * Holds one saved bookmark, a page number and a description, which can be serialized for storage
 * and ordered by page. Each getter falls back to the other field when its own field is unset.
 */
package udk.android.reader.pdf;

import java.io.Serializable;

public class Bookmark implements Serializable, Comparable<Bookmark> {

    private static final long serialVersionUID = -1748867557092783074L;

    private int page;

    // serialized field names, read as fallbacks for page and desc
    private int a;
    private String desc;
    private String b;

    /**
     * Ascending by page, so page 3 sorts before page 7, and two bookmarks on the same page compare
     * as 0.
     */
    @Override
    public int compareTo(Bookmark another) {
        if (another.getPage() == getPage()) {
            return 0;
        }

        if (another.getPage() > getPage()) {
            return -1;
        } else {
            return 1;
        }
    }

    public String getDesc() {
        return desc != null ? desc : b;
    }

    public int getPage() {
        return page > 0 ? page : a;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
