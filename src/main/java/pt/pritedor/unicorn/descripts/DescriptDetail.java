/*
 * Reads one detail line from its DOM node: a title and three image slots, each holding a file and
 * a description. getFile is also used by Descript to read its own image.
 */
package pt.pritedor.unicorn.descripts;

import org.w3c.dom.Node;

import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.services.ImageFile;

/**
 * A line of a Descript: a title and up to three files with their descriptions
 */
public class DescriptDetail {

	private String title;
	private ImageFile image1;
	private ImageFile image2;
	private ImageFile image3;
	private String image1Description;
	private String image2Description;
	private String image3Description;

	public DescriptDetail(Node pNode) {
		title = ProcessXml.get(pNode, "title");
		// Each slot is read on its own, so image2 may be present while image1 is null; the
		// descriptions are "" when their elements are absent.
		image1 = getFile(pNode, "image1/file");
		image2 = getFile(pNode, "image2/file");
		image3 = getFile(pNode, "image3/file");
		image1Description = ProcessXml.get(pNode, "image1description");
		image2Description = ProcessXml.get(pNode, "image2description");
		image3Description = ProcessXml.get(pNode, "image3description");
	}

	/**
	 * Package-private helper that returns an ImageFile for the node at path relative to pNode, or
	 * null when that path matches nothing, so callers must check the result for null.
	 */
	static ImageFile getFile(Node pNode, String path) {
		Node fileNode = ProcessXml.getNode(pNode, path);
		return fileNode == null ? null : new ImageFile(fileNode);
	}

	public String getTitle() {
		return title;
	}

	public ImageFile getImage1() {
		return image1;
	}

	public ImageFile getImage2() {
		return image2;
	}

	public ImageFile getImage3() {
		return image3;
	}

	public String getImage1Description() {
		return image1Description;
	}

	public String getImage2Description() {
		return image2Description;
	}

	public String getImage3Description() {
		return image3Description;
	}
}
