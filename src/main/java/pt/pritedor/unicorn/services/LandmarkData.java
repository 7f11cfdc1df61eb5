/*
 * Holds one landmark read from an XML node: text fields, coordinates kept as strings, and the id
 * of the classification that built it. Up to four ImageFile references are taken from the first
 * file under "icon", "image", "shortimage" and "locucao". Nothing is loaded while the object is
 * built. getIcon, getImage and getShortimageFile start the matching load on their first call.
 * getIconFile, getImageFile and getLocucao return the reference without loading.
 */
package pt.pritedor.unicorn.services;

import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

public class LandmarkData implements Serializable {

	private Long id;
	private String title;
	private String subtitle;
	private String sinopse;
	private String description;
	private String latitude;
	private String longitude;
	private byte[] icon;
	private byte[] image;
	private Long classeId;
	private String classeTitle;
	private byte[] classeIcon;
	/**
	 * Load guards, one for each lazily loaded file, so each file's load is requested at most once
	 * per instance.
	 */
	private boolean iconLoaded = false;
	private boolean imageLoaded = false;
	private boolean shortLoaded = false;
	private ImageFile iconFile;
	private ImageFile imageFile;
	private ImageFile shortimageFile;
	private ImageFile locucao;

	public LandmarkData(Node pNode, LandmarkClassificacaoLn pClasse) {
		setId(Long.parseLong(ProcessXml.get(pNode, "id")));
		setTitle(ProcessXml.get(pNode, "title"));
		setSubtitle(ProcessXml.get(pNode, "subtitle"));
		setSinopse(ProcessXml.get(pNode, "sinopse"));
		setDescription(ProcessXml.get(pNode, "description"));
		setLatitude(ProcessXml.get(pNode, "latitude"));
		setLongitude(ProcessXml.get(pNode, "longitude"));
		// The parent must already hold its id. Otherwise classeId is null.
		setClasseId(pClasse.getId());

		// icon
		NodeList vNodeList = ProcessXml.getNodeList(pNode, "icon/file");
		// Only the first matching file is used and any others are ignored. With no match, iconFile
		// stays null and getIcon never loads anything.
		if (vNodeList != null && vNodeList.getLength() > 0) {
			Node fileNode = vNodeList.item(0);
			iconFile = new ImageFile(fileNode);
		}

		// image
		NodeList vNodeListImg = ProcessXml.getNodeList(pNode, "image/file");
		if (vNodeListImg != null && vNodeListImg.getLength() > 0) {
			Node vFileNode = vNodeListImg.item(0);
			imageFile = new ImageFile(vFileNode);
		}

		// shortimage
		NodeList vNodeListImgShort = ProcessXml.getNodeList(pNode, "shortimage/file");
		if (vNodeListImgShort != null && vNodeListImgShort.getLength() > 0) {
			Node vFileNodeShort = vNodeListImgShort.item(0);
			shortimageFile = new ImageFile(vFileNodeShort);
		}

		// locucao
		NodeList vLocucaoList = ProcessXml.getNodeList(pNode, "locucao/file");
		if (vLocucaoList != null && vLocucaoList.getLength() > 0) {
			Node vFileNode = vLocucaoList.item(0);
			locucao = new ImageFile(vFileNode);
		}
		// The class title comes from this landmark's own "classetitle" element, not from the
		// parent classification's title.
		setClasseTitle(ProcessXml.get(pNode, "classetitle"));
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

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSinopse() {
		return sinopse;
	}

	public void setSinopse(String sinopse) {
		this.sinopse = sinopse;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public byte[] getIcon() {
		// The flag is set before load runs, so a load that throws is not retried on later calls.
		// The method returns the icon field as it stands after the call.
		if (iconFile != null && !iconLoaded) {
			iconLoaded = true;
			iconFile.load();
		}
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public byte[] getImage() {
		// Same once-only guard as getIcon, but this one calls load with an argument.
		if (imageFile != null && !imageLoaded) {
			imageLoaded = true;
			imageFile.load(1);
		}
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public Long getClasseId() {
		return classeId;
	}

	public void setClasseId(Long classeId) {
		this.classeId = classeId;
	}

	public String getClasseTitle() {
		return classeTitle;
	}

	public void setClasseTitle(String classeTitle) {
		this.classeTitle = classeTitle;
	}

	public byte[] getClasseIcon() {
		return classeIcon;
	}

	public void setClasseIcon(byte[] classeIcon) {
		this.classeIcon = classeIcon;
	}

	public ImageFile getIconFile() {
		return iconFile;
	}

	public void setIconFile(ImageFile iconFile) {
		this.iconFile = iconFile;
	}

	public ImageFile getShortimageFile() {
		// Returns the ImageFile itself rather than bytes, after its first load. It is null when
		// the node had no "shortimage/file".
		if (shortimageFile != null && !shortLoaded) {
			shortLoaded = true;
			shortimageFile.load(1);
		}
		return shortimageFile;
	}

	public void setShortimageFile(ImageFile shortimageFile) {
		this.shortimageFile = shortimageFile;
	}

	public ImageFile getImageFile() {
		return imageFile;
	}

	public void setImageFile(ImageFile imageFile) {
		this.imageFile = imageFile;
	}

	public ImageFile getLocucao() {
		return locucao;
	}

	public void setLocucao(ImageFile locucao) {
		this.locucao = locucao;
	}

}
