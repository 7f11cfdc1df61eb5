package pt.pritedor.unicorn.services;

import android.graphics.drawable.Drawable;

/**
 * A row of the "participo" group of the expandable menu
 */
public class ParticipoOption {

	private String title;
	private int count;
	private Drawable icon;

	public String getTitle() {
		return title;
	}

	public int getCount() {
		return count;
	}

	public Drawable getIcon() {
		return icon;
	}
}
