/*
 * An EventsEntry that also reads a place. Its coordinates stay as text, and gps is true only for
 * the exact value "S", so "s" or "sim" give false.
 */
package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * News item (kind "N"), optionally with a place
 */
public class NewsEntry extends EventsEntry {

	private boolean gps;
	private String latitude;
	private String longitude;

	public NewsEntry(Node xmlNode) {
		super(xmlNode);
		gps = "S".equals(ProcessXml.get(xmlNode, "gps"));
		latitude = ProcessXml.get(xmlNode, "latitude");
		longitude = ProcessXml.get(xmlNode, "longitude");
	}

	public boolean isGps() {
		return gps;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
