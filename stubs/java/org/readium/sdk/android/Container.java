/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.Container (the opened EPUB archive; no
 * registry serves it). Reads META-INF/container.xml and the package documents it names.
 */
package org.readium.sdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Container {

    private static final AtomicLong nextPtr = new AtomicLong(1);

    private final String name;
    private final long nativePtr;
    private final ZipFile zip;
    private final List<Package> packages = new ArrayList<Package>();

    Container(String path) throws IOException {
        this.name = path;
        this.nativePtr = nextPtr.getAndIncrement();
        this.zip = new ZipFile(path);
        try {
            Document doc = parse("META-INF/container.xml");
            NodeList rootfiles = doc.getElementsByTagNameNS("*", "rootfile");
            for (int i = 0; i < rootfiles.getLength(); i++) {
                String fullPath = ((Element) rootfiles.item(i)).getAttribute("full-path");
                if (fullPath.length() > 0 && zip.getEntry(fullPath) != null) {
                    packages.add(new Package(this, fullPath));
                }
            }
        } catch (IOException e) {
            zip.close();
            throw e;
        }
    }

    /** Parses an XML entry of the archive (namespace aware). */
    Document parse(String entryPath) throws IOException {
        InputStream in = openEntry(entryPath);
        if (in == null) {
            throw new IOException("missing " + entryPath);
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                // XHTML documents name a DTD on the web: never fetch it
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // parser without that feature
            }
            return factory.newDocumentBuilder().parse(in);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("bad XML in " + entryPath + ": " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /** @return the entry's stream, or null when the archive has no such entry */
    InputStream openEntry(String entryPath) throws IOException {
        ZipEntry entry = zip.getEntry(entryPath);
        return entry == null || entry.isDirectory() ? null : zip.getInputStream(entry);
    }

    void close() {
        try {
            zip.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String getName() {
        return name;
    }

    public long getNativePtr() {
        return nativePtr;
    }

    public Package getDefaultPackage() {
        return packages.isEmpty() ? null : packages.get(0);
    }
}
