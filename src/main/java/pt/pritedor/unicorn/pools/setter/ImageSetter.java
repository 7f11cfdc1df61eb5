package pt.pritedor.unicorn.pools.setter;

import android.graphics.drawable.Drawable;

/**
 * Sets a <code>Drawable</code><br/>
 * This will be used on the <code>Tasks</code> to be able to set an image when it finishes the background loading
 */
public interface ImageSetter {

	/** Implementation of how to set a <code>Drawable</code>
	 * 
	 * @param image				<code>Drawable</code> to be set
	 */
	public void setImage(Drawable image);
}
