/*
 * Parses a server reply string into a DOM Document and reads values out of a DOM node by XPath.
 * Every lookup goes through eval, which shares one static XPathFactory but asks it for a new XPath
 * object on each call. Failures never escape as exceptions: each one becomes null, "" or an empty
 * node list, depending on the method that was called.
 */
package pt.pritedor.unicorn.connect;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XPath helpers over the DOM of the server replies
 */
public class ProcessXml {

	/**
	 * Shared by every lookup; eval asks it for a fresh XPath object each time.
	 */
	private static final XPathFactory factory = XPathFactory.newInstance();

	/**
	 * Returned by getNodeList in place of null, so callers can loop up to getLength() without a
	 * null check.
	 */
	private static final NodeList EMPTY = new NodeList() {
		public Node item(int index) { return null; }
		public int getLength() { return 0; }
	};

	public static Document getDocumentFromXmlString(String xml) {
		// Null, empty or whitespace-only text gives null without calling the parser, and any parse
		// error also gives null.
		if (xml == null || xml.trim().length() == 0) return null;
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	private static Object eval(Node node, String xpath, javax.xml.namespace.QName type) {
		try {
			return factory.newXPath().evaluate(xpath, node, type);
		} catch (Exception e) {
			return null;
		}
	}

	public static String get(Node node, String xpath) {
		Object value = eval(node, xpath, XPathConstants.STRING);
		// A failed evaluation gives "", as does an XPath that matches no node, since the string
		// value of an empty node set is empty.
		return value == null ? "" : (String) value;
	}

	public static String get(Node node, String xpath, String def) {
		String value = get(node, xpath);
		// def replaces only the empty string, so a missing element and an element with empty text
		// both give def; e.g. get(n, "state", null) yields null for <state/>.
		return value.length() == 0 ? def : value;
	}

	public static String getCData(Node node, String xpath) {
		Node element = getNode(node, xpath);
		if (element == null) return "";
		// The first CDATA child is returned as it stands; without one, the element's whole text
		// content is returned.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.CDATA_SECTION_NODE) return child.getNodeValue();
		return element.getTextContent();
	}

	public static boolean getBoolean(Node node, String xpath, boolean def) {
		String value = get(node, xpath);
		if (value.length() == 0) return def;
		// A case-insensitive match against the listed yes words; any other non-empty value, such
		// as "no" or "1", gives false, and def applies only to an empty value.
		return "s".equalsIgnoreCase(value) || "sim".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value)
				|| "yes".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	public static Node getNode(Node node, String xpath) {
		// Null when nothing matches or when evaluation fails.
		return (Node) eval(node, xpath, XPathConstants.NODE);
	}

	public static NodeList getNodeList(Node node, String xpath) {
		NodeList list = (NodeList) eval(node, xpath, XPathConstants.NODESET);
		return list == null ? EMPTY : list;
	}
}
