/*
 * Copies the fields of one request summary from its DOM node into strings. Each field is "" when
 * its element is absent, except state.
 */
package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * Summary of a request known by the server (listrequests)
 */
public class ProcessSinopse {

	private String rid;
	private String title;
	private String type;
	private String creation;
	private String state;
	private String color;
	private String latitude;
	private String longitude;

	public ProcessSinopse(Node pNode) {
		rid = ProcessXml.get(pNode, "rid");
		title = ProcessXml.get(pNode, "title");
		type = ProcessXml.get(pNode, "type");
		creation = ProcessXml.get(pNode, "creation");
		// An absent or empty state gives null rather than "", so SyncedRequest rows built from
		// this summary can hold a null state, as local rows do.
		state = ProcessXml.get(pNode, "state", null);
		color = ProcessXml.get(pNode, "color");
		latitude = ProcessXml.get(pNode, "latitude");
		longitude = ProcessXml.get(pNode, "longitude");
	}

	public String getRid() {
		return rid;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getCreation() {
		return creation;
	}

	public String getState() {
		return state;
	}

	public String getColor() {
		return color;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
