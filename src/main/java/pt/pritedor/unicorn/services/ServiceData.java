/*
 * Describes a service entry built in one of two ways. The XML constructor copies text fields, sets
 * death only when status is exactly "DEATH", and collects every "file" child as an ImageFile. The
 * context constructor leaves id null, takes level, type and sublevel from a comma-separated params
 * string, and reads up to three images from raw resources. level and sublevel are set only through
 * setParams, so for XML-built instances they stay null.
 */
package pt.pritedor.unicorn.services;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.utils.Utils;

public class ServiceData implements Serializable {

	// NODE SERVICE
	private Long id;
	private String title;
	private String description;
	private byte[] image;
	private byte[] imageb;
	private byte[] imagec;
	private String type;
	private String color;
	private String labelColor;
	private ArrayList<ImageFile> imageFiles;
	private ArrayList<ServiceData> labels;
	private ArrayList<ProcessData> requests;
	private ArrayList<ListEntry> entries;
	private String characteristics;
	private boolean death;
	private String locales;

	// CONTEXT PARAMS
	private String params;

	// PARAMS
	private String level;
	private String sublevel;

	public ServiceData(Node pNode) {
		setId(Long.parseLong(ProcessXml.get(pNode, "id")));
		setTitle(ProcessXml.get(pNode, "title"));
		setDescription(ProcessXml.get(pNode, "description"));
		setType(ProcessXml.get(pNode, "type"));
		setColor(ProcessXml.get(pNode, "color"));
		setLocales(ProcessXml.get(pNode, "locales"));
		setLabelColor(ProcessXml.get(pNode, "labelcolor"));
		// The comparison is exact and case-sensitive, and a missing status gives false.
		setDeath("DEATH".equals(ProcessXml.get(pNode, "status")));

		NodeList vFileList = ProcessXml.getNodeList(pNode, "file");
		if (vFileList != null && vFileList.getLength() > 0) {
			if (imageFiles == null)
				imageFiles = new ArrayList<ImageFile>();
			for (int i = 0; i < vFileList.getLength(); i++)
				imageFiles.add(new ImageFile(vFileList.item(i)));
		}
	}

	/**
	 * Any exception from reading a resource or its bytes propagates to the caller through throws
	 * Exception.
	 */
	public ServiceData(Context pContext, String pTag, String pTitle,
			String pDescription, String pParams, int pImage, int pImageb,
			int pImagec) throws Exception {
		setTitle(pTitle);
		setDescription(pDescription);
		// setType is called here, so type comes from params and not from any other source.
		setParams(pParams);
		// A resource id of 0 means no image, and that slot is left null.
		if (pImage != 0)
			setImage(Utils.getBytes(pContext.getResources().openRawResource(
					pImage)));
		if (pImageb != 0)
			setImageb(Utils.getBytes(pContext.getResources().openRawResource(
					pImageb)));
		if (pImagec != 0)
			setImagec(Utils.getBytes(pContext.getResources().openRawResource(
					pImagec)));
	}

	/**
	 * Resets level to "1", type to "" and sublevel to "", then overrides them from the
	 * comma-separated parts, trimmed. For example, "2, news ,x" gives "2", "news" and "x", while
	 * "3" gives "3", "" and "". Calling this on an XML-built instance overwrites the type read
	 * from XML.
	 */
	public void setParams(String params) {
		this.params = params;
		String[] vParams;

		level = "1";
		setType("");
		sublevel = "";

		if (params != null) {
			// String.split drops trailing empty parts, so "2,," yields one part. An empty string
			// yields one empty part, which makes level "".
			vParams = params.split(",");
			if (vParams.length >= 1)
				level = vParams[0].trim();
			if (vParams.length >= 2)
				setType(vParams[1].trim());
			if (vParams.length >= 3)
				sublevel = vParams[2].trim();
		}
	}

	public String getLevel() {
		return level;
	}

	public String getType() {
		return type;
	}

	public String getSublevel() {
		return sublevel;
	}

	public String getParams() {
		return params;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public String getCharacteristics() {
		return characteristics;
	}

	public void setCharacteristics(String characteristics) {
		this.characteristics = characteristics;
	}

	public byte[] getImageb() {
		return imageb;
	}

	public void setImageb(byte[] imageb) {
		this.imageb = imageb;
	}

	public byte[] getImagec() {
		return imagec;
	}

	public void setImagec(byte[] imagec) {
		this.imagec = imagec;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public ArrayList<ServiceData> getLabels() {
		return labels;
	}

	public ArrayList<ProcessData> getRequests() {
		return requests;
	}

	public ArrayList<ListEntry> getEntries() {
		return entries;
	}

	public ArrayList<ImageFile> getImageFiles() {
		return imageFiles;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(String labelColor) {
		this.labelColor = labelColor;
	}

	public boolean isDeath() {
		return death;
	}

	public void setDeath(boolean death) {
		this.death = death;
	}

	public String getLocales() {
		return locales;
	}

	public void setLocales(String locales) {
		this.locales = locales;
	}

}
