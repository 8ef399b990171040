/*
 * Parses an OPF package document from a byte array into an OpfPackage: it fills the metadata
 * fields and builds an ordered list of manifest items that follows the spine. parse2 builds a DOM,
 * reads each metadata field through small lookup helpers that return "" on absence or error
 * instead of throwing, and indexes manifest items by lowercased id. It then walks the spine
 * itemrefs in document order to pick the referenced items, and resolves the cover id to a manifest
 * href when one matches. The helpers share no state, and parse2's temporary maps are cleared in a
 * finally block whether parsing succeeds or fails.
 */
package com.welvidex.ebooklib.abooka.imageviewer;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class OpfParser {
    /**
     * Exact, case-sensitive attribute test used by the finders: an element passes only when its
     * attrName attribute equals attrValue.
     */
    public static class AttributeMatcher {
        public String attrName;
        public String attrValue;

        public AttributeMatcher(String name, String value) {
            this.attrName = name;
            this.attrValue = value;
        }
    }

    /**
     * Result holder filled by parse2; every string field starts as an empty string, and items
     * receives ManifestItem2 objects in spine order.
     */
    public static class OpfPackage {
        public static class ManifestItem2 {
            public String desc = "";
            public String href = "";
            public String id = "";
            public String mediaType = "";
            public String title = "";
        }

        public static class OpfMetadata {
            public String bookId = "";
            public String contentDirection = "";
            public String contentType = "";
            public String coverId = "";
            public String creator = "";
            public String date = "";
            public String isbn = "";
            public String language = "";
            public String publisher = "";
            public String title = "";
        }

        public static class SpineItemRef {
            public String idRef = "";
        }

        /**
         * Raw list of ManifestItem2 instances; parse2 appends to it without clearing, so passing
         * the same OpfPackage twice accumulates entries from both documents.
         */
        public ArrayList items = new ArrayList();
        public OpfMetadata metadata = new OpfMetadata();
    }

    public static OpfPackage parse2(Context context, byte[] buffer, OpfPackage opf) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setIgnoringElementContentWhitespace(true);
        // getElementsByTagName matches on the qualified tag name, so lookups such as "dc:title"
        // depend on the document using exactly that prefix.
        domFactory.setNamespaceAware(true);
        // Do not resolve external entities where the parser allows turning them off
        try {
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        // Manifest items keyed by lowercased id; a later item with the same id replaces the
        // earlier one.
        HashMap referencePointData = new HashMap();
        HashMap spinePointData = new HashMap();
        // Spine idrefs in document order with duplicates kept; this list alone decides the order
        // of opf.items.
        ArrayList spineItemlist = new ArrayList();
        try {
            Document document = domFactory.newDocumentBuilder().parse(new ByteArrayInputStream(buffer));
            // If the document has no metadata element this is null, and each helper below then
            // catches the resulting exception and returns "", so every metadata field ends up
            // empty.
            Element metadata = OpfParser.findFirstElement(document, "metadata");
            opf.metadata.title = OpfParser.getChildText(metadata, "dc:title");
            opf.metadata.publisher = OpfParser.getChildText(metadata, "dc:publisher");
            opf.metadata.language = OpfParser.getChildText(metadata, "dc:language");
            // Takes the first dc:creator whose opf:role is exactly "aut"; creators with another
            // role or no role are skipped.
            opf.metadata.creator = OpfParser.findTextByAttribute(metadata, "dc:creator", new AttributeMatcher("opf:role", "aut"));
            opf.metadata.date = OpfParser.findTextByAttribute(metadata, "dc:date", new AttributeMatcher("opf:event", "publication"));
            // dc:identifier is searched twice with different id matchers, so one document can
            // supply both a book id and an ISBN.
            opf.metadata.bookId = OpfParser.findTextByAttribute(metadata, "dc:identifier", new AttributeMatcher("id", "bookid"));
            opf.metadata.isbn = OpfParser.findTextByAttribute(metadata, "dc:identifier", new AttributeMatcher("id", "isbn"));
            // Each of these reads the content attribute of the first meta element whose name
            // matches; for example, a meta named "cover" with content "Img01" gives coverId
            // "Img01" before the resolution step below.
            opf.metadata.coverId = OpfParser.findMetaAttribute(metadata, "meta", new AttributeMatcher("name", "cover"), "content");
            opf.metadata.contentType = OpfParser.findMetaAttribute(metadata, "meta", new AttributeMatcher("name", "contenttype"), "content");
            opf.metadata.contentDirection = OpfParser.findMetaAttribute(metadata, "meta", new AttributeMatcher("name", "contentdirection"), "content");
            // Collected document-wide rather than only under manifest, so any element named item
            // is taken as a manifest entry.
            NodeList itemlist = document.getElementsByTagName("item");
            for (int i = 0; i < itemlist.getLength(); i++) {
                Element item = (Element) itemlist.item(i);
                OpfPackage.ManifestItem2 itemdata = new OpfPackage.ManifestItem2();
                // Ids here and idrefs below are both lowercased, so spine-to-manifest matching
                // ignores case; an item without an id yields "" from getAttribute and is not
                // indexed.
                itemdata.id = OpfParser.lowerCaseOrEmpty(item.getAttribute("id"));
                itemdata.href = item.getAttribute("href");
                itemdata.mediaType = item.getAttribute("media-type");
                itemdata.title = OpfParser.getChildText(item, "title");
                itemdata.desc = OpfParser.getChildText(item, "desc");
                if (!itemdata.id.equals("")) {
                    referencePointData.put(itemdata.id, itemdata);
                }
            }
            NodeList itemrefs = document.getElementsByTagName("itemref");
            for (int j = 0; j < itemrefs.getLength(); j++) {
                Element itemref = (Element) itemrefs.item(j);
                OpfPackage.SpineItemRef itemrefdata = new OpfPackage.SpineItemRef();
                itemrefdata.idRef = OpfParser.lowerCaseOrEmpty(itemref.getAttribute("idref"));
                // Empty idrefs are skipped; a repeated idref appears twice in the list but maps to
                // a single entry.
                if (!itemrefdata.idRef.equals("")) {
                    spinePointData.put(itemrefdata.idRef, itemrefdata);
                    spineItemlist.add(itemrefdata.idRef);
                }
            }
            // Resolve the cover id to the manifest item's href when possible
            OpfPackage.ManifestItem2 coverMaifestItem = (OpfPackage.ManifestItem2) referencePointData.get(opf.metadata.coverId.toLowerCase());
            // Example: coverId "Img01" matches manifest id "img01" with href "images/c.jpg", so
            // coverId becomes "images/c.jpg"; with no match it stays as the lowercased "img01".
            if (coverMaifestItem != null) {
                opf.metadata.coverId = coverMaifestItem.href;
            } else {
                opf.metadata.coverId = opf.metadata.coverId.toLowerCase();
            }
            // Each spine entry is looked up through spinePointData, whose idRef equals the key,
            // and then in the manifest map; entries with no manifest item are dropped, so spine
            // "a", "B", "z" against manifest ids a and b gives items [a, b].
            for (int k = 0; k < spineItemlist.size(); k++) {
                OpfPackage.ManifestItem2 readMnifest = (OpfPackage.ManifestItem2) referencePointData.get(((OpfPackage.SpineItemRef) spinePointData.get(spineItemlist.get(k))).idRef);
                if (readMnifest != null) {
                    opf.items.add(readMnifest);
                }
            }
        } catch (Exception e) {
            // Parse and DOM failures are printed and rethrown to the caller; the finally block
            // still runs.
            e.printStackTrace();
            throw e;
        } finally {
            // Clearing only empties the maps; ManifestItem2 objects already added to opf.items
            // stay reachable there.
            spinePointData.clear();
            referencePointData.clear();
        }
        return opf;
    }

    /**
     * Null-tolerant lowercasing for ids and idrefs, using toLowerCase() with the default locale.
     */
    private static String lowerCaseOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase();
    }

    /**
     * Returns the first element with this tag name in document order; it gives null when there is
     * none, when the first match is not an element node (type 1), or on any exception.
     */
    private static Element findFirstElement(Document document, String tagName) {
        try {
            NodeList itemList = document.getElementsByTagName(tagName);
            if (itemList.getLength() == 0) {
                return null;
            }
            Node node = itemList.item(0);
            return node.getNodeType() == (short) 1 ? (Element) node : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins the data of every CharacterData child, so text split across several text or CDATA
     * nodes comes back whole; only when that is empty does it fall back to the first child's node
     * value, and a null element gives "".
     */
    private static String getElementText(Element element) {
        String data;
        String dataStr;
        if (element == null) {
            data = "";
        } else {
            NodeList textNodes = element.getChildNodes();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < textNodes.getLength(); i++) {
                Node node = textNodes.item(i);
                if (node instanceof CharacterData) {
                    sb.append(((CharacterData) node).getData());
                }
            }
            if (sb.length() > 0) {
                data = sb.toString();
            } else {
                Node firstChild = element.getFirstChild();
                if (firstChild == null) {
                    dataStr = "";
                } else {
                    dataStr = firstChild.getNodeValue();
                }
                data = dataStr;
            }
        }
        return data;
    }

    /**
     * Returns attrName from the first element under element named tagName that passes matcher, or
     * from the first element at all when matcher is null; no match, a null element or any
     * exception gives "".
     */
    private static String findMetaAttribute(Element element, String tagName, AttributeMatcher matcher, String attrName) {
        try {
            NodeList itemList = element.getElementsByTagName(tagName);
            if (itemList.getLength() == 0) {
                return "";
            }
            for (int i = 0; i < itemList.getLength(); i++) {
                if (itemList.item(i).getNodeType() == (short) 1) {
                    Element el = (Element) itemList.item(i);
                    if (matcher != null) {
                        String actual = el.getAttribute(matcher.attrName);
                        if (!matcher.attrValue.equals(actual)) {
                            continue;
                        }
                    }
                    String back = el.getAttribute(attrName);
                    if (back == null) {
                        return "";
                    }
                    return back;
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Text of the first descendant named tagName at any depth, not only direct children, or ""
     * when it is absent, not an element, or on error.
     */
    private static String getChildText(Element element, String tagName) {
        try {
            NodeList nodeList = element.getElementsByTagName(tagName);
            if (nodeList.getLength() == 0) {
                return "";
            }
            return nodeList.item(0).getNodeType() == (short) 1 ? getElementText((Element) nodeList.item(0)) : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same search as findMetaAttribute, but it returns the matched element's text through
     * getElementText; the first passing element wins even when later ones also match.
     */
    private static String findTextByAttribute(Element element, String tagName, AttributeMatcher matcher) {
        try {
            NodeList itemList = element.getElementsByTagName(tagName);
            if (itemList.getLength() == 0) {
                return "";
            }
            for (int i = 0; i < itemList.getLength(); i++) {
                if (itemList.item(i).getNodeType() == (short) 1) {
                    Element el = (Element) itemList.item(i);
                    if (matcher != null) {
                        String actual = el.getAttribute(matcher.attrName);
                        if (!matcher.attrValue.equals(actual)) {
                            continue;
                        }
                    }
                    return OpfParser.getElementText(el);
                }
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
