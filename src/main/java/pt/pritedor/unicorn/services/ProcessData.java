/*
 * Parses one process definition from an XML node. Text fields are copied as they are. The GPS flag
 * is true only when its text is exactly "S". Each "file" child becomes an ImageFile, which is not
 * loaded here. Each "fields/field" node becomes a ProcessDataFields, in document order. imageFiles
 * stays null when there are no file children. fields is left null only when getNodeList returns
 * null, and an empty node list gives an empty list. icon and button are never filled by the
 * constructor, only by their setters.
 */
package pt.pritedor.unicorn.services;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

public class ProcessData implements Serializable {

	private Long id;
	private String title;
	private String tag;
	private String description;
	private String status;
	private String color;
	private String labelColor;
	private byte[] icon;
	private byte[] button;
	private boolean gps;
	private List<ProcessDataFields> fields;
	private ArrayList<ImageFile> imageFiles;

	public ProcessData(Node pNode) {
		setId(Long.parseLong(ProcessXml.get(pNode, "id")));
		setTitle(ProcessXml.get(pNode, "title"));
		setTag(ProcessXml.get(pNode, "tag"));
		// Writes the tag to the Android debug log under the label "TAG".
		Log.d("TAG", getTag());
		setDescription(ProcessXml.get(pNode, "description"));
		setStatus(ProcessXml.get(pNode, "status"));
		setColor(ProcessXml.get(pNode, "color"));
		setLabelColor(ProcessXml.get(pNode, "labelcolor"));
		// "S".equals is null-safe, so a missing element or any other text gives false.
		setGps("S".equals(ProcessXml.get(pNode, "gps")));

		NodeList vFileList = ProcessXml.getNodeList(pNode, "file");
		if (vFileList != null && vFileList.getLength() > 0) {
			if (imageFiles == null)
				imageFiles = new ArrayList<ImageFile>();
			for (int i = 0; i < vFileList.getLength(); i++)
				imageFiles.add(new ImageFile(vFileList.item(i)));
		}

		NodeList vNodeList = ProcessXml.getNodeList(pNode, "fields/field");
		if (vNodeList != null) {
			// The list is created before the loop, so a field list with no entries still yields an
			// empty list rather than null.
			setFields(new ArrayList<ProcessDataFields>());
			for (int i = 0; i < vNodeList.getLength(); i++) {
				ProcessDataFields vField = new ProcessDataFields(
						vNodeList.item(i));
				getFields().add(vField);
			}
		}

	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public byte[] getButton() {
		return button;
	}

	public void setButton(byte[] button) {
		this.button = button;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<ProcessDataFields> getFields() {
		return fields;
	}

	public void setFields(List<ProcessDataFields> fields) {
		this.fields = fields;
	}

	public boolean isGps() {
		return gps;
	}

	public void setGps(boolean gps) {
		this.gps = gps;
	}

	public ArrayList<ImageFile> getImageFiles() {
		return imageFiles;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public void setLabelColor(String labelColor) {
		this.labelColor = labelColor;
	}

}
