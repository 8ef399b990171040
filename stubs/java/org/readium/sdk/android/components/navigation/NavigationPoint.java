/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.components.navigation.NavigationPoint
 * (a table-of-contents entry; no registry serves it). content is the entry's link, relative to
 * the navigation document.
 */
package org.readium.sdk.android.components.navigation;

public class NavigationPoint extends NavigationElement {

    private final String content;

    public NavigationPoint(String title, String content) {
        super(title);
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
