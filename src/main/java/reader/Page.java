package reader;

import org.json.JSONObject;

import paging.PagePosition;

/**
 * One open page as readium-shared-js reports it in a pagination change: the spine item (idref,
 * index) and the page's index and count inside it.
 */
public class Page implements PagePosition {

    private final int spineItemPageIndex;
    private final int spineItemPageCount;
    private final String idref;
    private final int spineItemIndex;

    Page(JSONObject json) {
        this.spineItemPageIndex = json.optInt("spineItemPageIndex");
        this.spineItemPageCount = json.optInt("spineItemPageCount");
        this.idref = json.optString("idref");
        this.spineItemIndex = json.optInt("spineItemIndex");
    }

    public int getSpineItemPageIndex() {
        return spineItemPageIndex;
    }

    public int getSpineItemPageCount() {
        return spineItemPageCount;
    }

    public String getIdref() {
        return idref;
    }

    public int getSpineItemIndex() {
        return spineItemIndex;
    }

    @Override
    public int getPageNo() {
        return spineItemPageIndex;
    }

    @Override
    public int getSpineIndex() {
        return spineItemIndex;
    }
}
