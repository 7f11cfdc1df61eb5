/*
 * Builds the full view of one server request from its DOM node. It reads two text fields plus
 * three lists, taken from the fields/field, files/file and entries/entry children, turning each
 * child into its own object in document order.
 */
package pt.pritedor.unicorn.services;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * A request as the server holds it (detailrequest): fields, files and history
 */
public class ServerProcess {

	private String type;
	private String creation;
	private List<FieldValue> fields = new ArrayList<FieldValue>();
	private List<ImageFile> images = new ArrayList<ImageFile>();
	private List<ServerProcessDetail> entries = new ArrayList<ServerProcessDetail>();

	public ServerProcess(Node pNode) {
		type = ProcessXml.get(pNode, "type");
		creation = ProcessXml.get(pNode, "creation");

		// getNodeList never returns null, so a missing section leaves its list empty. The getters
		// return these same list objects, so a caller that changes one changes this object.
		NodeList nodes = ProcessXml.getNodeList(pNode, "fields/field");
		for (int i = 0; i < nodes.getLength(); i++)
			fields.add(new FieldValue(nodes.item(i)));

		nodes = ProcessXml.getNodeList(pNode, "files/file");
		for (int i = 0; i < nodes.getLength(); i++)
			images.add(new ImageFile(nodes.item(i)));

		nodes = ProcessXml.getNodeList(pNode, "entries/entry");
		for (int i = 0; i < nodes.getLength(); i++)
			entries.add(new ServerProcessDetail(nodes.item(i)));
	}

	public String getType() {
		return type;
	}

	public String getCreation() {
		return creation;
	}

	public List<FieldValue> getFields() {
		return fields;
	}

	public List<ImageFile> getImages() {
		return images;
	}

	public List<ServerProcessDetail> getEntries() {
		return entries;
	}
}
