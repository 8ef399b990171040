/*
 * Stand-in for the Readium SDK's org.readium.sdk.android.Package (one package document, the OPF,
 * of an opened EPUB; no registry serves it). Parses metadata, manifest, spine and the table of
 * contents (EPUB 3 navigation document, else the NCX) from the archive.
 */
package org.readium.sdk.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.readium.sdk.android.components.navigation.NavigationElement;
import org.readium.sdk.android.components.navigation.NavigationPoint;
import org.readium.sdk.android.components.navigation.NavigationTable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Package {

    private static final String OPS_NS = "http://www.idpf.org/2007/ops";

    private final Container container;
    private final String basePath;
    private String title = "";
    private String fullTitle = "";
    private String pageProgressionDirection = "";
    private String renditionLayout = "";
    private final Map<String, ManifestItem> manifest = new LinkedHashMap<String, ManifestItem>();
    private final List<SpineItem> spineItems = new ArrayList<SpineItem>();
    private NavigationTable tableOfContents;
    private String rootUrl;
    private String rootUrlMO;

    Package(Container container, String opfPath) throws IOException {
        this.container = container;
        int slash = opfPath.lastIndexOf('/');
        // An OPF at the archive root has the base path "/", never "".
        this.basePath = slash < 0 ? "/" : opfPath.substring(0, slash + 1);
        Document opf = container.parse(opfPath);

        List<String> titles = new ArrayList<String>();
        for (Element e : elements(opf.getDocumentElement(), "title")) {
            String text = text(e);
            if (text.length() > 0) {
                titles.add(text);
            }
        }
        if (!titles.isEmpty()) {
            title = titles.get(0);
            fullTitle = join(titles, ": ");
        }
        for (Element meta : elements(opf.getDocumentElement(), "meta")) {
            if ("rendition:layout".equals(meta.getAttribute("property"))) {
                renditionLayout = text(meta);
            }
        }
        for (Element e : elements(opf.getDocumentElement(), "item")) {
            ManifestItem item = new ManifestItem(e.getAttribute("id"), e.getAttribute("href"),
                    e.getAttribute("media-type"), e.getAttribute("properties"));
            manifest.put(item.getId(), item);
        }
        List<Element> spines = elements(opf.getDocumentElement(), "spine");
        String ncxId = "";
        if (!spines.isEmpty()) {
            Element spine = spines.get(0);
            pageProgressionDirection = spine.getAttribute("page-progression-direction");
            ncxId = spine.getAttribute("toc");
            for (Element ref : elements(spine, "itemref")) {
                ManifestItem item = manifest.get(ref.getAttribute("idref"));
                if (item != null) {
                    spineItems.add(new SpineItem(ref.getAttribute("idref"), item.getHref(), item.getMediaType(),
                            ref.getAttribute("properties"), !"no".equals(ref.getAttribute("linear"))));
                }
            }
        }
        tableOfContents = readTableOfContents(ncxId);
    }

    private NavigationTable readTableOfContents(String ncxId) {
        try {
            for (ManifestItem item : manifest.values()) {
                if ((" " + item.getProperties() + " ").contains(" nav ")) {
                    Document doc = container.parse(entryPath(item.getHref()));
                    List<Element> navs = elements(doc.getDocumentElement(), "nav");
                    Element toc = navs.isEmpty() ? null : navs.get(0);
                    for (Element nav : navs) {
                        if ((" " + nav.getAttributeNS(OPS_NS, "type") + " ").contains(" toc ")) {
                            toc = nav;
                            break;
                        }
                    }
                    if (toc != null) {
                        NavigationTable table = new NavigationTable("", item.getHref());
                        Element list = firstChild(toc, "ol");
                        if (list != null) {
                            readNavList(list, table);
                        }
                        return table;
                    }
                }
            }
            ManifestItem ncx = manifest.get(ncxId);
            if (ncx == null) {
                for (ManifestItem item : manifest.values()) {
                    if ("application/x-dtbncx+xml".equals(item.getMediaType())) {
                        ncx = item;
                    }
                }
            }
            if (ncx != null) {
                Document doc = container.parse(entryPath(ncx.getHref()));
                NavigationTable table = new NavigationTable("", ncx.getHref());
                List<Element> maps = elements(doc.getDocumentElement(), "navMap");
                if (!maps.isEmpty()) {
                    readNavPoints(maps.get(0), table);
                }
                return table;
            }
        } catch (IOException e) {
            // a broken navigation document leaves the table empty
        }
        return new NavigationTable("", "");
    }

    /** EPUB 3 navigation document: ol > li > (a | span) [ol]. */
    private void readNavList(Element list, NavigationElement parent) {
        for (Element li : children(list, "li")) {
            Element label = firstChild(li, "a");
            if (label == null) {
                label = firstChild(li, "span");
            }
            NavigationPoint point = new NavigationPoint(label == null ? "" : text(label),
                    label == null ? "" : label.getAttribute("href"));
            parent.appendChild(point);
            Element sub = firstChild(li, "ol");
            if (sub != null) {
                readNavList(sub, point);
            }
        }
    }

    /** NCX: navPoint > navLabel > text, content@src, nested navPoint. */
    private void readNavPoints(Element parentElement, NavigationElement parent) {
        for (Element navPoint : children(parentElement, "navPoint")) {
            Element label = firstChild(navPoint, "navLabel");
            Element content = firstChild(navPoint, "content");
            NavigationPoint point = new NavigationPoint(label == null ? "" : text(label),
                    content == null ? "" : content.getAttribute("src"));
            parent.appendChild(point);
            readNavPoints(navPoint, point);
        }
    }

    private static List<Element> elements(Element root, String localName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static Element firstChild(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element e) {
        return e.getTextContent().replaceAll("\\s+", " ").trim();
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String decode(String href) {
        try {
            return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return href;
        }
    }

    /** Archive entry of a path relative to the package's base path. */
    private String entryPath(String relativePath) {
        String path = decode(relativePath);
        int cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return "/".equals(basePath) ? path : basePath + path;
    }

    public String getTitle() {
        return title;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public String getBasePath() {
        return basePath;
    }

    public String getPageProgressionDirection() {
        return pageProgressionDirection;
    }

    String getRenditionLayout() {
        return renditionLayout;
    }

    public List<SpineItem> getSpineItems() {
        return spineItems;
    }

    public SpineItem getSpineItem(String idref) {
        for (SpineItem item : spineItems) {
            if (item.getIdRef().equals(idref)) {
                return item;
            }
        }
        return null;
    }

    /** The manifest item whose href (relative to the base path) is relativePath, or null. */
    public ManifestItem getManifestItem(String relativePath) {
        String wanted = decode(relativePath);
        for (ManifestItem item : manifest.values()) {
            if (decode(item.getHref()).equals(wanted)) {
                return item;
            }
        }
        return null;
    }

    public NavigationTable getTableOfContents() {
        return tableOfContents;
    }

    /** The file at relativePath (relative to the base path), or null when the archive lacks it. */
    public InputStream getInputStream(String relativePath, boolean isRange) {
        try {
            return container.openEntry(entryPath(relativePath));
        } catch (IOException e) {
            return null;
        }
    }

    public void setRootUrls(String rootUrl, String rootUrlMO) {
        this.rootUrl = rootUrl;
        this.rootUrlMO = rootUrlMO;
    }

    /** The package as readium-shared-js's ReaderView.openBook expects it. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("rootUrl", rootUrl);
            json.put("rootUrlMO", rootUrlMO);
            json.put("rendition_layout", renditionLayout);
            JSONArray items = new JSONArray();
            for (SpineItem item : spineItems) {
                items.put(item.toJSON());
            }
            JSONObject spine = new JSONObject();
            spine.put("items", items);
            spine.put("direction", pageProgressionDirection.length() > 0 ? pageProgressionDirection : "default");
            json.put("spine", spine);
        } catch (JSONException e) {
            // JSONObject.put only throws for non-finite numbers
        }
        return json;
    }
}
