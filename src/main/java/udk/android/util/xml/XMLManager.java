package udk.android.util.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A parsed DOM document plus static helpers for walking elements. Element names that are not
 * valid XML names (e.g. form field titles with spaces or a leading digit) are written as
 * "_xHHHH_" escapes by encodeElementName and restored by decodeElementName.
 */
public class XMLManager {

	private static final Pattern ESCAPE = Pattern.compile("_x([0-9A-Fa-f]{4})_");
	private static final Pattern TAG_NAME = Pattern.compile("<(/?)([^\\s/>?!]+)");

	private Document document;

	public XMLManager(String xml, String encoding) throws Exception {
		this(xml.getBytes(encoding));
	}

	public XMLManager(byte[] xml) throws Exception {
		this(new ByteArrayInputStream(xml));
	}

	public XMLManager(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		this.document = builder.parse(in);
	}

	public Document getDocument() {
		return document;
	}

	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	/**
	 * All elements of the given name anywhere below the root, in document order.
	 */
	public Element[] getElementsByTagNameFromRootElement(String tagName) {
		return getElementsByTagName(document.getDocumentElement(), tagName);
	}

	public Element getFirstElementByTagNameFromRootElement(String tagName) {
		Element[] elements = getElementsByTagNameFromRootElement(tagName);
		return elements.length > 0 ? elements[0] : null;
	}

	public String writeToString() throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * Elements of the given name anywhere below element (element itself excluded).
	 */
	public static Element[] getElementsByTagName(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		Element[] r = new Element[nodes.getLength()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (Element) nodes.item(i);
		}
		return r;
	}

	/**
	 * Direct child elements; an empty array for a null element.
	 */
	public static Element[] getChildElements(Element element) {
		return getChildElementsByTagName(element, null);
	}

	/**
	 * Direct child elements with the given name (any name when tagName is null).
	 */
	public static Element[] getChildElementsByTagName(Element element, String tagName) {
		List<Element> r = new ArrayList<Element>();
		if (element != null) {
			NodeList nodes = element.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(n.getNodeName()))) {
					r.add((Element) n);
				}
			}
		}
		return r.toArray(new Element[r.size()]);
	}

	public static Element getFirstChildElementByTagName(Element element, String tagName) {
		Element[] children = getChildElementsByTagName(element, tagName);
		return children.length > 0 ? children[0] : null;
	}

	public static Element getParentElement(Element element) {
		Node parent = element.getParentNode();
		return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent : null;
	}

	/**
	 * Text of the element and its descendants, or null for a null element.
	 */
	public static String getTextValue(Element element) {
		return element != null ? element.getTextContent() : null;
	}

	public static String getTextValueOfFirstChildElementByTagName(Element element, String tagName) {
		return getTextValue(getFirstChildElementByTagName(element, tagName));
	}

	/**
	 * Position of element among the siblings sharing its name, or -1 when it is the only one.
	 */
	public static int getIndexInSameNameSiblings(Element element) {
		Element parent = getParentElement(element);
		if (parent == null) {
			return -1;
		}
		Element[] same = getChildElementsByTagName(parent, element.getTagName());
		if (same.length < 2) {
			return -1;
		}
		for (int i = 0; i < same.length; i++) {
			if (same[i] == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Escapes every character that may not stand in an XML name (and a digit, '-' or '.' in
	 * first place) as "_xHHHH_", e.g. "my field" gives "my_x0020_field". An underscore that would
	 * read as an escape is escaped itself, so decoding restores the name exactly.
	 */
	public static String encodeElementName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean valid = i == 0 ? isNameStartChar(c) : isNameChar(c);
			if (c == '_' && ESCAPE.matcher(name).region(i, name.length()).lookingAt()) {
				valid = false;
			}
			if (valid) {
				sb.append(c);
			} else {
				sb.append(String.format("_x%04X_", (int) c));
			}
		}
		return sb.toString();
	}

	public static String decodeElementName(String name) {
		if (name == null) {
			return null;
		}
		Matcher m = ESCAPE.matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Encodes the name of every start and end tag in an XML text.
	 */
	public static String encodeAllElementsName(String xml) {
		return replaceTagNames(xml, true);
	}

	/**
	 * Decodes the name of every start and end tag in an XML text.
	 */
	public static String decodeAllElementsName(String xml) {
		return replaceTagNames(xml, false);
	}

	private static String replaceTagNames(String xml, boolean encode) {
		if (xml == null) {
			return null;
		}
		Matcher m = TAG_NAME.matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = encode ? encodeElementName(m.group(2)) : decodeElementName(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + name));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static boolean isNameStartChar(char c) {
		return Character.isLetter(c) || c == '_' || c == ':';
	}

	private static boolean isNameChar(char c) {
		return isNameStartChar(c) || Character.isDigit(c) || c == '-' || c == '.';
	}
}
