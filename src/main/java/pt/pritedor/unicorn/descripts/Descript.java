/*
 * Reads one descriptive block from its DOM node: a title, an optional image, an optional integer,
 * a text field and the detail lines built from its details/detail children.
 */
package pt.pritedor.unicorn.descripts;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.services.ImageFile;

/**
 * A block of descriptive contents (loaddescripts): document groups, statistics, publicity images
 */
public class Descript {

	private String title;
	private ImageFile image1;
	private Integer int1;
	private String charField1;
	private List<DescriptDetail> details = new ArrayList<DescriptDetail>();

	public Descript(Node pNode) {
		title = ProcessXml.get(pNode, "title");
		// Null when the node has no image1/file child.
		image1 = DescriptDetail.getFile(pNode, "image1/file");
		String int1s = ProcessXml.get(pNode, "int1");
		// An absent or empty int1 becomes null; e.g. "12" gives 12, while a non-numeric value
		// makes Integer.valueOf throw NumberFormatException out of the constructor.
		int1 = int1s.length() > 0 ? Integer.valueOf(int1s) : null;
		charField1 = ProcessXml.get(pNode, "charfield1");

		// Details keep document order, and when nothing matches the list stays empty, so details
		// is never null.
		NodeList detailNodes = ProcessXml.getNodeList(pNode, "details/detail");
		for (int i = 0; i < detailNodes.getLength(); i++)
			details.add(new DescriptDetail(detailNodes.item(i)));
	}

	public String getTitle() {
		return title;
	}

	public ImageFile getImage1() {
		return image1;
	}

	public Integer getInt1() {
		return int1;
	}

	public String getCharField1() {
		return charField1;
	}

	public List<DescriptDetail> getDetails() {
		return details;
	}
}
