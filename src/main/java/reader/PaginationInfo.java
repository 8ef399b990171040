package reader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader page's pagination report (the argument of LauncherUI.onPaginationChanged):
 * {"paginationInfo": {"pageProgressionDirection": .., "openPages": [{idref, spineItemIndex,
 * spineItemPageIndex, spineItemPageCount}, ..]}, ..}.
 */
public class PaginationInfo {

    private final String pageProgressionDirection;
    private final List<Page> openPages = new ArrayList<Page>();

    private PaginationInfo(String pageProgressionDirection) {
        this.pageProgressionDirection = pageProgressionDirection;
    }

    public static PaginationInfo fromJson(String json) throws JSONException {
        JSONObject info = new JSONObject(json).getJSONObject("paginationInfo");
        PaginationInfo result = new PaginationInfo(info.optString("pageProgressionDirection", "ltr"));
        JSONArray pages = info.getJSONArray("openPages");
        for (int i = 0; i < pages.length(); i++) {
            result.openPages.add(new Page(pages.getJSONObject(i)));
        }
        return result;
    }

    public String getPageProgressionDirection() {
        return pageProgressionDirection;
    }

    public List<Page> getOpenPages() {
        return openPages;
    }
}
