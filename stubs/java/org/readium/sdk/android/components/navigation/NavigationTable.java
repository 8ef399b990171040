/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.components.navigation.NavigationTable
 * (the root of a navigation tree such as the table of contents; no registry serves it).
 * sourceHref is the navigation document's href relative to the package.
 */
package org.readium.sdk.android.components.navigation;

public class NavigationTable extends NavigationElement {

    private final String sourceHref;

    public NavigationTable(String title, String sourceHref) {
        super(title);
        this.sourceHref = sourceHref;
    }

    public String getSourceHref() {
        return sourceHref;
    }
}
