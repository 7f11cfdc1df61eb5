/*
 * Copies the type, title, creation, description and user of one history line from its DOM node
 * into strings; any missing element gives "", and no value is parsed or checked.
 */
package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * A history line of a server request: state changes and comments
 */
public class ServerProcessDetail {

	private String type;
	private String title;
	private String creation;
	private String description;
	private String user;

	public ServerProcessDetail(Node pNode) {
		type = ProcessXml.get(pNode, "type");
		title = ProcessXml.get(pNode, "title");
		creation = ProcessXml.get(pNode, "creation");
		description = ProcessXml.get(pNode, "description");
		user = ProcessXml.get(pNode, "user");
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getCreation() {
		return creation;
	}

	public String getDescription() {
		return description;
	}

	public String getUser() {
		return user;
	}
}
