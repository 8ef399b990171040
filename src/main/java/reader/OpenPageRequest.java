package reader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the reader page should open a book: a spine item (idref) and, optionally, a page index
 * in it, an element CFI, or a content URL relative to a source file (a table-of-contents link).
 * toJSON gives the openPageRequest object of readium-shared-js's ReaderView.openBook.
 */
public class OpenPageRequest {

    private final String idref;
    private final int spineItemPageIndex;
    private final String elementCfi;
    private final String contentRefUrl;
    private final String sourceFileHref;

    private OpenPageRequest(String idref, int spineItemPageIndex, String elementCfi, String contentRefUrl,
                            String sourceFileHref) {
        this.idref = idref;
        this.spineItemPageIndex = spineItemPageIndex;
        this.elementCfi = elementCfi;
        this.contentRefUrl = contentRefUrl;
        this.sourceFileHref = sourceFileHref;
    }

    public static OpenPageRequest fromIdref(String idref) {
        return new OpenPageRequest(idref, -1, null, null, null);
    }

    public static OpenPageRequest fromIdrefAndIndex(String idref, int spineItemPageIndex) {
        return new OpenPageRequest(idref, spineItemPageIndex, null, null, null);
    }

    public static OpenPageRequest fromIdrefAndCfi(String idref, String elementCfi) {
        return new OpenPageRequest(idref, -1, elementCfi, null, null);
    }

    /** A link (contentRefUrl) found in the document sourceFileHref, such as a TOC entry. */
    public static OpenPageRequest fromContent(String contentRefUrl, String sourceFileHref) {
        return new OpenPageRequest(null, -1, null, contentRefUrl, sourceFileHref);
    }

    /** Reads back what toJSON wrote. */
    public static OpenPageRequest fromJSON(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new OpenPageRequest(o.has("idref") ? o.getString("idref") : null,
                o.optInt("spineItemPageIndex", -1),
                o.has("elementCfi") ? o.getString("elementCfi") : null,
                o.has("contentRefUrl") ? o.getString("contentRefUrl") : null,
                o.has("sourceFileHref") ? o.getString("sourceFileHref") : null);
    }

    /** Unset parts are left out, so getString of an unset part throws JSONException. */
    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("idref", idref);
        if (spineItemPageIndex >= 0) {
            o.put("spineItemPageIndex", spineItemPageIndex);
        }
        o.put("elementCfi", elementCfi);
        o.put("contentRefUrl", contentRefUrl);
        o.put("sourceFileHref", sourceFileHref);
        return o;
    }

    @Override
    public String toString() {
        try {
            return toJSON().toString();
        } catch (JSONException e) {
            return "OpenPageRequest{" + idref + "}";
        }
    }
}
