/*
 * Copies one directory entry out of its DOM node into serializable fields: text fields, optional
 * coordinates, a death status flag and an optional icon file. Every text field is "" rather than
 * null when its element is absent.
 */
package pt.pritedor.unicorn.services;

import java.io.Serializable;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.utils.Utils;

/**
 * An entry of a directory list (listaicon / listasimples labels)
 */
public class ListEntry implements Serializable {

	private String title;
	private String description;
	private String address;
	private String link;
	private String email;
	private String phone;
	private Double latitude;
	private Double longitude;
	private boolean death;
	private ImageFile icon;

	public ListEntry(Node pNode) {
		title = ProcessXml.get(pNode, "title");
		description = ProcessXml.get(pNode, "description");
		address = ProcessXml.get(pNode, "address");
		link = ProcessXml.get(pNode, "link");
		email = ProcessXml.get(pNode, "email");
		phone = ProcessXml.get(pNode, "phone");
		// Parsed by Utils.getDouble from the element's text, which is "" when the element is
		// missing.
		latitude = Utils.getDouble(ProcessXml.get(pNode, "latitude"));
		longitude = Utils.getDouble(ProcessXml.get(pNode, "longitude"));
		// Only the exact, case-sensitive status DEATH sets the flag; "death" or any other value
		// leaves it false.
		death = "DEATH".equals(ProcessXml.get(pNode, "status"));
		// icon stays null when the node has no file child.
		Node fileNode = ProcessXml.getNode(pNode, "file");
		if (fileNode != null)
			icon = new ImageFile(fileNode);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAddress() {
		return address;
	}

	public String getLink() {
		return link;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public boolean isDeath() {
		return death;
	}

	public ImageFile getIcon() {
		return icon;
	}
}
