package pt.pritedor.unicorn.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * Classification information for a Property/Item
 */
public class LandmarkClassificacao implements Serializable {

	private Long id;
	private String title;
	private String description;
	private ImageFile icon;
	/**
	 * Holds only details that have data.
	 */
	private List<LandmarkClassificacaoLn> detail = new ArrayList<LandmarkClassificacaoLn>();

	/**
	 * XML Deserialization Constructor
	 */
	public LandmarkClassificacao(Node xmlNode) {
		// The id element must hold a number, or Long.parseLong throws.
		setId(Long.parseLong(ProcessXml.get(xmlNode, "id")));
		setTitle(ProcessXml.get(xmlNode, "title"));
		setDescription(ProcessXml.get(xmlNode, "description"));

		NodeList detailNodes = ProcessXml.getNodeList(xmlNode, "details/detail");
		List <LandmarkClassificacaoLn> details = new ArrayList<LandmarkClassificacaoLn>();
		// Every detail is parsed, but those with empty data are dropped below.
		for(int i=0; i <detailNodes.getLength(); i++) details.add(new LandmarkClassificacaoLn(detailNodes.item(i)));
		for(LandmarkClassificacaoLn ln : details) {
			if(ln.getData().size()>0)
				this.detail.add(ln);
		}

		NodeList fileNodes = ProcessXml.getNodeList(xmlNode, "file");
		if (fileNodes == null || fileNodes.getLength() <= 0) return;
		// The first file that has an id becomes the icon, and its download starts during
		// construction at priority 0. If no file has an id, the icon stays null.
		for (int i=0; i < fileNodes.getLength(); i++) {
			Node imgNode = fileNodes.item(i);
			icon = new ImageFile(imgNode);
			if (icon.getId() != null) {
				icon.load();
				break;
			} else icon = null;
		}
	}

    /**
     * Gets the item id
     *
     * @return      The item id
     */
	public Long getId() {
		return id;
	}

    /**
     * Sets the item id
     *
     * @param id      The item id
     */
	public void setId(Long id) {
		this.id = id;
	}

    /**
     * Gets the item title
     *
     * @return      The item title
     */
	public String getTitle() {
		return title;
	}

    /**
     * Sets the item title
     *
     * @param title      The item title
     */
	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * Gets the item description
     *
     * @return      The item description
     */
	public String getDescription() {
		return description;
	}

    /**
     * Sets the item description
     *
     * @param description      The item description
     */
	public void setDescription(String description) {
		this.description = description;
	}

	public ImageFile getIcon() {
		return icon;
	}

	public void setIcon(ImageFile icon) {
		this.icon = icon;
	}

	public List<LandmarkClassificacaoLn> getDetail() {
		return detail;
	}

	public void setDetail(List<LandmarkClassificacaoLn> detail) {
		this.detail = detail;
	}
}
