package pt.pritedor.unicorn.pools.tasks;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import pt.pritedor.unicorn.application.ICommFeedback;
import pt.pritedor.unicorn.connect.DataComm;
import pt.pritedor.unicorn.connect.ProcessXml;
import pt.pritedor.unicorn.pools.HbExecutionThread;
import pt.pritedor.unicorn.pools.HbTask;
import pt.pritedor.unicorn.pools.setter.ImageSetter;
import pt.pritedor.unicorn.service.ImageLoader;
import pt.pritedor.unicorn.services.ImageFile;
import pt.pritedor.unicorn.utils.Utils;

/**
 * Loads an Image given an ImageFile<br/>
 * This object will do the connection to the network in order to download the corresponding Image
 * 
 * @see ICommFeedback
 * 
 */
public class ImageLoadingTask implements HbTask, ICommFeedback {

	private ImageFile file;
	private List<ImageSetter> setters = new ArrayList<ImageSetter>();
	/**
	 * Set by finish(). After that, addSetter refuses new setters, because they would never be
	 * called.
	 */
	private boolean finished = false;
	private HbExecutionThread executor = null;
	
	/**
	 * Public constructor<br/>
	 * Receives the corresponding <code>ImageFile</code> file to load and a <code>ImageSetter</code> to set the resulting file
	 * 
	 * @param file						The Image to load
	 * @param setter					The setter to set the image when finished
	 */
	public ImageLoadingTask(ImageFile file, ImageSetter setter) {
		this.setFile(file);
		if(setter != null) setters.add(setter);
	}
	
	/**
	 * Adds a setter to the current <code>Task</code><br/>
	 * This is useful when the same resource is going to be loaded into multiple Components
	 * 
	 * @param setter					The setter to add (sets the resource after loading it)
	 * @return							The status of the addition<br/>
	 * 									If false then the loading of the <code>Image</code> has already concluded. True otherwise
	 */
	public synchronized boolean addSetter(ImageSetter setter) {
		if(finished) return false;
		if(setter != null) setters.add(setter);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see pt.pritedor.unicorn.pools.HbTask#execute(pt.pritedor.unicorn.pools.HbExecutionThread)
	 */
	@Override
	public boolean execute(HbExecutionThread executor) {
		// The pool slot is released only when CommCall later calls executor.finish().
		this.executor = executor;
		DataComm.getImage(this, getFile().getId());
		return true;
	}

	/* (non-Javadoc)
	 * @see pt.pritedor.unicorn.pools.HbTask#finish()
	 */
	@Override
	public synchronized boolean finish() {
		// The two-argument remove deletes the entry only if it still maps to this task.
		ImageLoader.tasks.remove(getFile().getId(), this); // a later request loads it again
		this.finished = true;
		// Setters run while holding the lock, so a concurrent addSetter waits until every setter
		// has been notified.
		for(ImageSetter setter : setters)
			setter.setImage(Utils.getDrawableImageFromStorage(getFile().getId(), getFile().getExtension()));
		return true;
	}
	
	/* (non-Javadoc)
	 * @see pt.pritedor.unicorn.application.ICommFeedback#CommCall(java.lang.String, boolean, java.lang.Object)
	 */
	@Override
	public void CommCall(String command, boolean success, Object data) {
		// Another command or a failed call saves nothing, but still reaches executor.finish().
		if(command.equals("loadfile") && success) {
			try{
				// Response is "<id> <xml>"
				String response = (String) data;
				// For example, "42 <xml>" gives id "42" and the XML after the space. With no
				// space, indexOf returns -1, substring throws, and the exception is caught below.
				int separator = response.indexOf(" ");
				String id = response.substring(0, separator);
				byte[] bImage = Base64.decode(ProcessXml.get(ProcessXml.getDocumentFromXmlString(response.substring(separator + 1)),
						"data"), Base64.DEFAULT);
				// Saved under the id from the response, with this task's extension.
				Utils.saveImage(id, getFile().getExtension(), bImage);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		// Must run on every path. Otherwise the pool slot stays marked as working and the task
		// stays in ImageLoader.tasks.
		executor.finish();
	}

	/**
	 * Gets the image
	 * 
	 * @return					The Image
	 */
	public ImageFile getFile() {
		return file;
	}

	/**
	 * Sets the current file to be loaded
	 * 
	 * @param file					The file to be loaded
	 */
	public void setFile(ImageFile file) {
		this.file = file;
	}
}
