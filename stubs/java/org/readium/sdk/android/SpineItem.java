/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.SpineItem (an OPF spine entry; no
 * registry serves it).
 */
package org.readium.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SpineItem {

    private final String idRef;
    private final String href;
    private final String mediaType;
    private final String properties;
    private final boolean linear;

    SpineItem(String idRef, String href, String mediaType, String properties, boolean linear) {
        this.idRef = idRef;
        this.href = href;
        this.mediaType = mediaType;
        this.properties = properties;
        this.linear = linear;
    }

    public String getIdRef() {
        return idRef;
    }

    private String getRenditionLayout() {
        if (properties.contains("rendition:layout-pre-paginated")) {
            return "pre-paginated";
        }
        if (properties.contains("rendition:layout-reflowable")) {
            return "reflowable";
        }
        return "";
    }

    private String getPageSpread() {
        if (properties.contains("page-spread-left")) {
            return "page-spread-left";
        }
        if (properties.contains("page-spread-right")) {
            return "page-spread-right";
        }
        return properties.contains("page-spread-center") ? "page-spread-center" : "";
    }

    /** Fixed layout when the item, or else the whole package, is pre-paginated. */
    public boolean isFixedLayout(Package pkg) {
        String layout = getRenditionLayout();
        if (layout.length() == 0) {
            layout = pkg.getRenditionLayout();
        }
        return "pre-paginated".equals(layout);
    }

    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("href", href);
        json.put("idref", idRef);
        json.put("media_type", mediaType);
        json.put("page_spread", getPageSpread());
        json.put("rendition_layout", getRenditionLayout());
        json.put("linear", linear ? "yes" : "no");
        return json;
    }
}
