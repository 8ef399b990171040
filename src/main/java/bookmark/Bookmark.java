package bookmark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved reading place in an EPUB: a title, the spine item (idref) and the CFI inside it.
 */
public class Bookmark {

    private final String title;
    private final String idref;
    private final String cfi;

    public Bookmark(String title, String idref, String cfi) {
        this.title = title;
        this.idref = idref;
        this.cfi = cfi;
    }

    public String getTitle() {
        return title;
    }

    public String getIdref() {
        return idref;
    }

    public String getCfi() {
        return cfi;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("idref", idref);
        json.put("contentCFI", cfi);
        return json;
    }

    static Bookmark fromJSON(JSONObject json) {
        return new Bookmark(json.optString("title"), json.optString("idref"), json.optString("contentCFI"));
    }
}
