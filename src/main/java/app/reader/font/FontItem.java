package app.reader.font;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A font the EPUB reader offers: the name shown in the settings dialog, the CSS font family, and
 * the stylesheet (under the reader's font-faces assets) that declares it. toJSON gives one entry
 * of the reader page's readiumFontFaces list.
 */
public class FontItem {

    private final String name;
    private final String fontFamily;
    private final String url;

    public FontItem(String name, String fontFamily, String url) {
        this.name = name;
        this.fontFamily = fontFamily;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("displayName", name);
        json.put("fontFamily", fontFamily);
        json.put("url", url);
        return json;
    }
}
