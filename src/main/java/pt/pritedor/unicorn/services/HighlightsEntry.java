package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

/**
 * Highlight: a news item of kind "D"
 */
public class HighlightsEntry extends EventsEntry {

	public HighlightsEntry(Node xmlNode) {
		super(xmlNode);
	}
}
