package pt.pritedor.unicorn.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

/**
 * Generates an entry for a data field
 * Those are general XML fields provided by developer (server) which may have one or more possible values (depending on type)
 */
public class FieldValue implements Serializable {

	private Long id;
	private String title;
	private String tag;
	/**
	 * Initialised here so the single-value constructor can add to it.
	 */
	private List<String> values = new ArrayList<String>();

	/**
	 * Public Constructor (Simple)
 	 */
	public FieldValue(Long id, String title, String tag, String value) {
		this.id = id;
		this.title = title;
		this.tag = tag;
		this.getValues().add(value);
	}

    /**
     * Public Constructor (Simple) when there are multiple options
     */
	public FieldValue(Long id, String title, String tag, List<String> values) {
		this.id = id;
		this.title = title;
		this.tag = tag;
		// Keeps the caller's list itself, so later changes to that list show here.
		this.setValues(values);
	}

    /**
     * Public Constructor (XML parsing)
     */
	public FieldValue(Node xmlNode) {
		// The id element must hold a number, or Long.parseLong throws.
		setId(Long.parseLong(ProcessXml.get(xmlNode, "id")));
		setTitle(ProcessXml.get(xmlNode, "title"));
		setTag(ProcessXml.get(xmlNode, "tag"));

        NodeList valueNodes = ProcessXml.getNodeList(xmlNode, "values/value");
        // Replaces the initial list.
        this.values = new ArrayList<String>();
        for (int i=0; i< valueNodes.getLength(); i++) {
            String value = "";
            // An empty value element gives "". A first child with a null node value, such as a
            // nested element, is skipped.
            if (valueNodes.item(i).getChildNodes().getLength() > 0) {
                value = valueNodes.item(i).getChildNodes().item(0).getNodeValue();
            }
            if (value != null) {
                this.values.add(value);
            }
        }
        // With no values/value elements, a single value element is used instead, and its result is
        // added as is.
        if (valueNodes.getLength() == 0) {
            this.values.add(ProcessXml.get(xmlNode, "value"));
        }
    }


    /**
     * Gets the parameter id
     *
     * @return      The parameter id
     */
	public Long getId() {
		return id;
	}

    /**
     * Sets the parameter id
     *
     * @param id      The parameter id
     */
	public void setId(Long id) {
		this.id = id;
	}

    /**
     * Gets the parameter title
     *
     * @return      The parameter title
     */
	public String getTitle() {
		return title;
	}

    /**
     * Sets the parameter title
     *
     * @param  title      The parameter title
     */
	public void setTitle(String title) {
		this.title = title;
	}

    /**
     * Gets the parameter value
     *
     * @return      The parameter value
     */
	public List<String> getValues() {
		return values;
	}

    /**
     * Sets the parameter value
     *
     * @param values    The parameter value
     */
	public void setValues(List<String> values) {
		this.values = values;
	}

    /**
     * Gets the parameter tag
     *
     * @return      The parameter tag
     */
	public String getTag() {
		return tag;
	}

    /**
     * Sets the parameter tag
     *
     * @param  tag      The parameter tag
     */
	public void setTag(String tag) {
		this.tag = tag;
	}
}
