/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.EPub3 (JNI front of the native Readium
 * SDK; no registry serves it). Opens the .epub for real as a zip archive.
 */
package org.readium.sdk.android;

import java.io.IOException;

public class EPub3 {

    /**
     * Opens the EPUB file at path: META-INF/container.xml, its package document (OPF) and table of
     * contents. A missing or broken file throws an IllegalStateException, as the native call fails.
     */
    public static Container openBook(String path) {
        try {
            return new Container(path);
        } catch (IOException e) {
            throw new IllegalStateException("cannot open EPUB " + path + ": " + e.getMessage(), e);
        }
    }

    public static void closeBook(Container container) {
        if (container != null) {
            container.close();
        }
    }
}
