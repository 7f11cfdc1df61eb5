/*
 * Checks the XML helpers against one small document built per test instance: XPath reads of text,
 * booleans, CDATA, nodes and node lists; the empty string, default or null given for missing
 * paths; and that null, blank, non-XML or badly nested input yields no document.
 */
package pt.pritedor.unicorn.connect;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ProcessXmlTest {

	/**
	 * Holds an element chosen by attribute, a boolean written as n, CDATA markup and two request
	 * elements for list access.
	 */
	private final Document doc = ProcessXml.getDocumentFromXmlString(
			"<data><customer><p tag='a'>x</p><activo>n</activo><value><![CDATA[<b>t</b>]]></value></customer>"
			+ "<requests><request><id>7</id></request><request><id>8</id></request></requests></data>");

	@Test
	public void readsPresentNodes() {
		assertEquals("x", ProcessXml.get(doc, "/data/customer/*[@tag='a']"));
		// "n" reads as false even with a true default.
		assertFalse(ProcessXml.getBoolean(doc, "/data/customer/activo", true));
		assertEquals("<b>t</b>", ProcessXml.getCData(doc, "/data/customer/value"));
		Node requests = ProcessXml.getNode(doc, "/data/requests");
		assertEquals(2, ProcessXml.getNodeList(requests, "request").getLength());
		assertEquals("8", ProcessXml.get(ProcessXml.getNodeList(requests, "request").item(1), "id"));
	}

	@Test
	public void missingNodesGiveEmptyDefaultsOrNull() {
		assertEquals("", ProcessXml.get(doc, "/data/customer/*[@tag='b']"));
		assertEquals("d", ProcessXml.get(doc, "/data/customer/*[@tag='b']", "d"));
		// A missing element gives back the default, here true.
		assertTrue(ProcessXml.getBoolean(doc, "/data/customer/validado", true));
		assertNull(ProcessXml.getNode(doc, "/data/news"));
		// A null node passed in yields an empty list rather than an exception.
		assertEquals(0, ProcessXml.getNodeList(ProcessXml.getNode(doc, "/data/news"), "new").getLength());
	}

	@Test
	public void badXmlGivesNoDocument() {
		assertNull(ProcessXml.getDocumentFromXmlString(null));
		assertNull(ProcessXml.getDocumentFromXmlString("  "));
		assertNull(ProcessXml.getDocumentFromXmlString("NO ERRNOCONFIG"));
		assertNull(ProcessXml.getDocumentFromXmlString("<data><id>1</data>"));
	}
}
