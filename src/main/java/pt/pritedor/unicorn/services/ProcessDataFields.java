/*
 * Holds one form field: its definition, parsed from XML, and the input state gathered while the
 * form is used. values holds the chosen answers and buttons holds the views bound to the field.
 * setValue replaces all answers with one. checkView adds or removes an answer for multi-choice
 * views, or replaces it for radio views and unchecks the other registered views. values and
 * buttons are created on first use, so getValue, getValues and getView never fail on them.
 */
package pt.pritedor.unicorn.services;

import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.connect.ProcessXml;

public class ProcessDataFields implements Serializable {

	private Long id;
	private String title;
	private String tag;
	private boolean eTitle;
	private String type;
	private Integer length;
	private boolean repeatable;
	private boolean mandatory;
	private String orientation;
	/**
	 * Package-private. It is null when getNodeList returns null and otherwise has one entry per
	 * option that could be read.
	 */
	List<String> options;

	private List<String> values;
	private List<View> buttons;

	public ProcessDataFields(Node pNode) {
		setId(Long.parseLong(ProcessXml.get(pNode, "id")));
		setTitle(ProcessXml.get(pNode, "title"));
		setTag(ProcessXml.get(pNode, "tag"));
		Log.d("TAG2", getTag());
		seteTitle("S".equals(ProcessXml.get(pNode, "etitle")));
		setType(ProcessXml.get(pNode, "type"));
		// Integer.parseInt throws NumberFormatException unless "length" holds an integer, so every
		// field node needs one.
		setLength(Integer.parseInt(ProcessXml.get(pNode, "length")));
		setRepeatable("S".equals(ProcessXml.get(pNode, "repeatable")));
		setMandatory("S".equals(ProcessXml.get(pNode, "mandatory")));
		setOrientation(ProcessXml.get(pNode, "orientation"));
		NodeList vNodeList = ProcessXml.getNodeList(pNode, "options/option");
		if (vNodeList != null) {
			this.options = new ArrayList<String>();
			for (int i = 0; i < vNodeList.getLength(); i++) {
				// An option with no child nodes is stored as "". An option whose first child has a
				// null node value, such as an element, is skipped.
				String vOption = "";
				if (vNodeList.item(i).getChildNodes().getLength() > 0)
					vOption = vNodeList.item(i).getChildNodes().item(0)
							.getNodeValue();
				if (vOption != null)
					options.add(vOption);
			}
		}
	}

	public void setValue(String value) {
		if (values == null)
			values = new ArrayList<String>();
		// After this call values holds exactly one entry. getValue then returns it, or "" when
		// values is empty.
		values.clear();
		values.add(value);
	}

	public String getValue() {
		if (values == null)
			values = new ArrayList<String>();
		if (values.size() > 0)
			return values.get(0);
		return "";
	}

	public List<String> getValues() {
		if (values == null)
			values = new ArrayList<String>();
		return values;
	}

	public View getView() {
		if (buttons == null)
			buttons = new ArrayList<View>();
		if (buttons.size() > 0) {
			return buttons.get(0);
		}
		return null;
	}

	public void addView(View pView) {
		if (buttons == null)
			buttons = new ArrayList<View>();
		buttons.add(pView);
	}

	/**
	 * pCheck is ignored in radio mode. A null pValue is treated as "".
	 */
	public void checkView(View pView, String pValue, boolean pCheck,
			boolean pRadio) {
		if (buttons == null)
			buttons = new ArrayList<View>();

		if (values == null)
			values = new ArrayList<String>();

		if (pValue == null)
			pValue = "";

		int vValueIdx = -1;

		// Multi-choice mode toggles one value. With values ["a"], checking "b" gives ["a","b"],
		// then unchecking "a" gives ["b"]. Checking a value already present leaves the list
		// unchanged, so no duplicates are added.
		if (!pRadio) {
			for (int i = 0; i < values.size(); i++) {
				if (pValue.equals(values.get(i))) {
					vValueIdx = i;
					break;
				}
			}

			if (vValueIdx >= 0 && !pCheck) {
				values.remove(vValueIdx);
			}

			if (vValueIdx < 0 && pCheck) {
				values.add(pValue);
			}
		} else {
			// Radio mode keeps a single answer whatever pCheck says.
			values.clear();
			values.add(pValue);
		}

		if (pRadio) {
			// uncheck every other button of the group
			for (View view : buttons) {
				// Views are compared by identity. Every other view registered through addView is
				// cast to RadioButton, so in radio mode all of them must be RadioButtons or the
				// cast throws ClassCastException.
				if (view != pView) {
					((RadioButton) view).setChecked(false);
				}
			}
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

	public boolean iseTitle() {
		return eTitle;
	}

	public void seteTitle(boolean eTitle) {
		this.eTitle = eTitle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public boolean isRepeatable() {
		return repeatable;
	}

	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public List<String> getOptions() {
		return options;
	}

	public void setOptions(List<String> options) {
		this.options = options;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
