/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.ManifestItem (an OPF manifest entry; no
 * registry serves it).
 */
package org.readium.sdk.android;

public class ManifestItem {

    private final String id;
    private final String href;
    private final String mediaType;
    private final String properties;

    ManifestItem(String id, String href, String mediaType, String properties) {
        this.id = id;
        this.href = href;
        this.mediaType = mediaType;
        this.properties = properties;
    }

    String getId() {
        return id;
    }

    String getHref() {
        return href;
    }

    String getProperties() {
        return properties;
    }

    public String getMediaType() {
        return mediaType;
    }
}
