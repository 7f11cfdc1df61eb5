/*
 * Builds one classification from an XML node and the landmarks that belong to it. Text fields are
 * read through ProcessXml, one icon is chosen from the "file" children and loaded at once, and
 * each "locais/local" node becomes a LandmarkData that is handed this object. The id must be set
 * before the landmark loop, because every LandmarkData copies it from this object while being
 * built.
 */
package pt.pritedor.unicorn.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

public class LandmarkClassificacaoLn implements Serializable {

	private Long id;
	private String title;
	private String description;
	private String iconnumbered;
	private String numbercolor;
	private List<LandmarkData> data;
	private ImageFile icon;

	public LandmarkClassificacaoLn(Node pNode) {
		this.data = new ArrayList<LandmarkData>();

		// Long.parseLong throws NumberFormatException when "id" is missing or not numeric, so the
		// whole classification then fails to build.
		setId(Long.parseLong(ProcessXml.get(pNode, "id")));
		setTitle(ProcessXml.get(pNode, "title"));
		setDescription(ProcessXml.get(pNode, "description"));
		setIconnumbered(ProcessXml.get(pNode, "iconnumbered"));
		setNumbercolor(ProcessXml.get(pNode, "numbercolor"));

		NodeList vFileList = ProcessXml.getNodeList(pNode, "file");
		if (vFileList != null && vFileList.getLength() > 0) {
			// Keeps the first file whose ImageFile has a non-null id. A file without one resets
			// icon to null, so icon is null if no file qualifies. For example, with files [no id,
			// id 7, id 9] the icon is the file with id 7.
			for (int i = 0; i < vFileList.getLength(); i++) {
				Node fileNode = vFileList.item(i);
				icon = new ImageFile(fileNode);
				if (icon.getId() != null)
					break;
				icon = null;
			}
			if (icon != null) {
				icon.load();
			}
		}

		NodeList vNodeList = ProcessXml.getNodeList(pNode, "locais/local");
		for (int i = 0; i < vNodeList.getLength(); i++) {
			// This object is passed in so the landmark can take its classification id, which was
			// set above.
			LandmarkData data = new LandmarkData(vNodeList.item(i), this);
			this.data.add(data);
		}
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

	public String getIconnumbered() {
		return iconnumbered;
	}

	public void setIconnumbered(String iconnumbered) {
		this.iconnumbered = iconnumbered;
	}

	public List<LandmarkData> getData() {
		return data;
	}

	public void setData(List<LandmarkData> data) {
		this.data = data;
	}

	public String getNumbercolor() {
		return numbercolor;
	}

	public void setNumbercolor(String numbercolor) {
		this.numbercolor = numbercolor;
	}

	public ImageFile getIcon() {
		return icon;
	}

	public void setIcon(ImageFile icon) {
		this.icon = icon;
	}

}
