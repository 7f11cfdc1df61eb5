/*
 * Holds one selectable entry pairing an image with a text label, plus an optional Descript that
 * the constructor leaves null until setData is called.
 */
package pt.pritedor.unicorn.data;

import pt.pritedor.unicorn.descripts.Descript;
import pt.pritedor.unicorn.services.ImageFile;

public class Data {
	private ImageFile image;
	private String txt;
	private boolean selected;
	private Descript data;
	
	public Data(ImageFile image, String txt, boolean selected) {
		setImage(image);
		setTxt(txt);
		setSelected(selected);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ImageFile getImage() {
		return image;
	}

	public void setImage(ImageFile image) {
		this.image = image;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public Descript getData() {
		return data;
	}

	public void setData(Descript data) {
		this.data = data;
	}
}
