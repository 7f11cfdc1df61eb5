/*
 * An EventsEntry that also sets its icon from the text of the icon element, passed through
 * XmlUtils.deserialize, whenever that text is not blank.
 */
package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.connect.XmlUtils;

/**
 * Highlight: a news item of kind "D"
 */
public class HighlightsEntry extends EventsEntry {

	public HighlightsEntry(Node xmlNode) {
		super(xmlNode);
		String icon = ProcessXml.get(xmlNode, "icon");
		if (icon != null && icon.trim().length() > 0)
			setIcon(XmlUtils.deserialize(icon));
	}
}
