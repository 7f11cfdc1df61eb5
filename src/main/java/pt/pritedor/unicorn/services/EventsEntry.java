package pt.pritedor.unicorn.services;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * Event entry from server response
 * This will be used to store all possible items created by the developer
 */
public class EventsEntry implements Serializable {

	/**
	 * Built from a server XML node. Missing or malformed id or date elements abort construction
	 * with an exception.
	 */
	private Long id;
	private String title;
	private String subtitle;
	private String sinopse;
	private String description;
	private String area;
	private String author;
	private byte[] icon;
	private byte[] image;
	private Date date;
	private Date eventDate;
	private SimpleDateFormat dateFormat;
	private ArrayList<ImageFile> imageFiles;

	public EventsEntry(Node xmlNode) {
		// Must be created before setDate and setEventDate, which parse with it.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The id element must hold a number, or Long.parseLong throws NumberFormatException.
		setId(Long.parseLong(ProcessXml.get(xmlNode, "id")));
		setTitle(ProcessXml.get(xmlNode, "title"));
        setSubtitle(ProcessXml.get(xmlNode, "subtitle"));
        setSinopse(ProcessXml.get(xmlNode, "sinopse"));
        setDescription(ProcessXml.get(xmlNode, "description"));
        setArea(ProcessXml.get(xmlNode, "area"));
        setAuthor(ProcessXml.get(xmlNode, "author"));
        // The date element must be present and at least two characters long. setDate does not
        // guard against null.
        setDate(ProcessXml.get(xmlNode, "date"));
		setEventDate(ProcessXml.get(xmlNode, "execution"));

		// With no file elements, imageFiles stays null.
		NodeList fileNodes = ProcessXml.getNodeList(xmlNode, "file");
		if (fileNodes != null && fileNodes.getLength() > 0) {
			if (this.imageFiles == null) this.imageFiles = new ArrayList<ImageFile>();
			for (int i=0; i < fileNodes.getLength(); i++) {
				this.imageFiles.add(new ImageFile(fileNodes.item(i)));
			}
		}
	}

    /**
     * Gets the item ID
     *
     * @return      The item ID
     */
	public Long getId() {
		return id;
	}

    /**
     * Sets the item ID
     *
     * @param id      The item ID
     */
	public void setId(Long id) {
		this.id = id;
	}

    /**
     * Gets the item Title
     *
     * @return      The item title
     */
	public String getTitle() {
		return title;
	}

    /**
     * Sets the item title
     *
     * @param title     The item title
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
     * @param description       The item description
     */
	public void setDescription(String description) {
		this.description = description;
	}

    /**
     * Gets the item icon Drawable in a byte array
     *
     * @return      The byte array with the Drawable
     */
	public byte[] getIcon() {
		return icon;
	}

    /**
     * Sets the item icon Drawable in a byte array
     *
     * @param icon      The byte array with the Drawable
     */
	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

    /**
     * Gets the item subTitle
     *
     * @return      The item subTitle
     */
	public String getSubtitle() {
		return subtitle;
	}

    /**
     * Sets the item subTitle
     *
     * @param subtitle      The item subTitle
     */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

    /**
     * Gets the item sinopse
     *
     * @return      The item sinopse
     */
	public String getSinopse() {
		return sinopse;
	}

    /**
     * Sets the item sinopse
     *
     * @param sinopse       The item sinopse
     */
	public void setSinopse(String sinopse) {
		this.sinopse = sinopse;
	}

    /**
     * Gets the item area
     *
     * @return      The item area
     */
	public String getArea() {
		return area;
	}

    /**
     * Sets the item area
     *
     * @param area       The item area
     */
	public void setArea(String area) {
		this.area = area;
	}

    /**
     * Gets the item creation date
     *
     * @return      The item creation date
     */
	public Date getDate() {
		return date;
	}

    /**
     * Sets the item creation date
     *
     * @param date       The item creation date
     */
	public void setDate(String date) {
		// Drops the last two characters before parsing. For example, a 21-character value is cut
		// to 19 characters, the length of the "yyyy-MM-dd HH:mm:ss" pattern. A null value throws
		// NullPointerException, and one shorter than two characters throws
		// StringIndexOutOfBoundsException.
		String aDate = date.substring(0, date.length()-2);
		try {
			this.date = dateFormat.parse(aDate);
		} catch (ParseException pe) {
			// On a parse failure the previous date is kept, which is null during construction.
			pe.printStackTrace();
		}
	}

    /**
     * Gets the item exhibition date
     *
     * @return      The item exhibition date
     */
	public Date getEventDate() {
		return eventDate;
	}

    /**
     * Sets the item exhibition date
     *
     * @param eventDate       The item exhibition date
     */
	public void setEventDate(String eventDate) {
		// A null or too-short value leaves eventDate unchanged.
		if (eventDate != null && eventDate.length() >= 2) {
			String aDate = eventDate.substring(0, eventDate.length() - 2);
			try {
				this.eventDate = dateFormat.parse(aDate);
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
		}
	}

    /**
     * Gets the item author
     *
     * @return      The item author
     */
	public String getAuthor() {
		return author;
	}

    /**
     * Sets the item author
     *
     * @param author       The item author
     */
	public void setAuthor(String author) {
		this.author = author;
	}

    /**
     * Gets the item image Drawable in a byte array
     *
     * @return      The byte array with the Drawable
     */
	public byte[] getImage() {
		return image;
	}

    /**
     * Sets the item image Drawable in a byte array
     *
     * @param image      The byte array with the Drawable
     */
	public void setImage(byte[] image) {
		this.image = image;
	}


	/**
	 * Null when the node had no file elements.
	 */
	public ArrayList<ImageFile> getImageFiles() {
		return imageFiles;
	}
}
