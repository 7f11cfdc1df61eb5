package pt.pritedor.unicorn.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pt.pritedor.unicorn.pools.setter.ImageSetter;
import pt.pritedor.unicorn.service.ImageLoader;
import pt.pritedor.unicorn.utils.ImageUtils;
import pt.pritedor.unicorn.utils.Utils;

/**
 * Represents an Image file
 * Loads on demand and implements caching mechanisms
 * @see ImageLoader
 *
 */
public class ImageFile implements Serializable {
	
	/**
	 * Together with extension, this names the stored file: for id "7" and extension "png", the
	 * path is storage path plus "/7.png", and toString gives "7-png".
	 */
	private String id;
	private String mime;
	private String extension;
	private String name;
    private boolean cache;
	private boolean correct = false;

    public ImageFile(Node xmlNode) {
		// A null node leaves every field null, including id.
		if(xmlNode == null) return;
        NodeList list = xmlNode.getChildNodes();
        for(int i = 0; i<list.getLength(); i++) {
            Node node = list.item(i);
            // Only the first child's value is read. Empty elements and unknown names leave their
            // fields unset.
            if (node != null && node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {
                if("id".equals(node.getNodeName())) {
                    setId(node.getChildNodes().item(0).getNodeValue());
                } else if("mime".equals(node.getNodeName())) {
                    setMime(node.getChildNodes().item(0).getNodeValue());
                } else if("extension".equals(node.getNodeName())) {
                    setExtension(node.getChildNodes().item(0).getNodeValue());
                } else if("name".equals(node.getNodeName())) {
                    setName(node.getChildNodes().item(0).getNodeValue());
                }
            }
        }
    }

    /**
     * Loads the content of a file on an ImageSetter object
     *
     * @param setter        The object that will set the Drawable
     * @param priority      Loading priority (0 to 9, 0 is loaded first)
     */
	public void load(int priority, ImageSetter setter) {
		 ImageLoader.loadImageFile(this, priority, setter);
	}

    /**
     * Loads the content of a file on an ImageSetter object
     *
     * @param setter        The object that will set the Drawable
     */
	public void load(ImageSetter setter) {
		// Loads with priority 0, so it runs first.
		ImageLoader.loadImageFile(this, 0, setter);
	}

    /**
     * Loads the content of a file on an ImageSetter object
     *
     * @param setter        The object that will set the Drawable
     * @param width         Resize it to this width
     * @param height        Resize it to this height
     */
	public void load(ImageSetter setter, int width, int height) {
		ImageLoader.loadImageFile(this, 0, setter, width, height);
	}

    /**
     * Loads the content of a file without an ImageSetter object
     *
     * @param priority      Loading priority (0 to 9, 0 is loaded first)
     */
	public void load(int priority) {
		ImageLoader.loadImageFile(this, priority);
	}

    /**
     * Loads the content of a file without an ImageSetter object
     */
	public void load() {
		ImageLoader.loadImageFile(this, 0);
	}

    /**
     * Verifies if the item is on the device or not
     *
     * @return      True if it is on device. False otherwise
     */
	public boolean onDevice() {
		// isLoaded is the same check.
		return Utils.fileExists(getId(), getExtension());
	}

    /**
     * Gets the <code>File</code> corresponding to the file
     *
     * @return      The file with the current contents
     */
	public File getFile() {
		return Utils.getFile(getId(), getExtension());
	}

    /**
     * Gets the <code>File</code> as a <code>Drawable</code> object
     *
     * @return      The <code>File</code> as a <code>Drawable</code>
     */
	public Drawable getDrawable() {
		return Utils.getDrawableImageFromStorage(getId(), getExtension(), this.isCorrect());
	}
	
	public Drawable getDrawable(int width, int height) {
		// The stored drawable must be a BitmapDrawable, or the cast throws. It is resized only
		// when at least one dimension is nonzero. Both zero returns it at its stored size.
		Drawable d = Utils.getDrawableImageFromStorage2(getId(), getExtension());
		((BitmapDrawable)d).getBitmap();
		if(height!=0 || width != 0) 
			return ImageUtils.getResizeDrawable(d, width, height);
		else 
			return d;
	}
	
	public String getFilePath() {
		return Utils.getImageStoragePath()+"/"+getId()+"."+getExtension();
	}
	
	public Bitmap getBitmap() {
		// Returns null without decoding when the file is missing.
		if(!Utils.fileExists(getId(), getExtension())) return null;
		return BitmapFactory.decodeFile(getFilePath());
	}

    @Override
	public String toString() {
		return getId()+"-"+getExtension();
	}
	
	public boolean isLoaded() {
		return onDevice();
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getMime() {
		return mime;
	}
	
	public void setMime(String mime) {
		this.mime = mime;
	}
	
	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

	public boolean isCorrect() {
		return correct;
	}

	public void setCorrect(boolean value) {
		this.correct = value;
	}
}
