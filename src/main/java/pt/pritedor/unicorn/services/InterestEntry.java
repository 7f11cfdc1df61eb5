package pt.pritedor.unicorn.services;

import org.w3c.dom.Node;

/**
 * An area of interest (id, title, file)
 */
public class InterestEntry extends ServiceData {

	private boolean checked;

	public InterestEntry(Node pNode) {
		super(pNode);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
