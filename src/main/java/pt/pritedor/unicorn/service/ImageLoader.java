package pt.pritedor.unicorn.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import pt.pritedor.unicorn.pools.HbTask;
import pt.pritedor.unicorn.pools.HbThreadPool;
import pt.pritedor.unicorn.pools.setter.ImageSetter;
import pt.pritedor.unicorn.pools.tasks.ImageLoadingTask;
import pt.pritedor.unicorn.services.ImageFile;

/**
 * Loads an Image given a ImageFile
 * 
 * @see ImageSetter
 * @see ImageLoadingTask
 * 
 */
public class ImageLoader {
	
	/**
	 * Thread Pool to load all img
	 */
	private static HbThreadPool pool = new HbThreadPool(10);
	
	/**
	 * All tasks for loading
	 */
	public static ConcurrentMap<String, HbTask> tasks = new ConcurrentHashMap<String, HbTask>();

    /**
     * Load ImageFile from server, if it is not already on disk
     *
     * @param imageFile     Image File to load
     * @param priority      Priority (0 to 9), 0 is loaded first
     */
	public static void loadImageFile(ImageFile imageFile, int priority) {
		loadImageFile(imageFile, priority, null);
	}

    /**
     * Load ImageFile from server, if it is not already on disk and set it to ImageSetter
     *
     * @param imageFile     Image File to load
     * @param priority      Priority (0 to 9), 0 is loaded first
     * @param setter        ImageSetter to set Drawable
     */
	public static void loadImageFile(ImageFile imageFile, int priority, ImageSetter setter) {
		try {
			// An image already on disk is set directly on the caller's thread, without a task.
			if (imageFile.onDevice()) {
                if (setter != null)
				    setter.setImage(imageFile.getDrawable());
			} else {

				// The map holds at most one task per image id. Entries are removed by
				// ImageLoadingTask.finish.
				ImageLoadingTask task = (ImageLoadingTask) tasks.get(imageFile.getId());
				if (task == null) {
					task = new ImageLoadingTask(imageFile, setter);
					tasks.put(imageFile.getId(), task);
					pool.addTask(task, priority);
				} else {
					// An existing download is not duplicated. The caller only reprioritises it, if
					// it is still queued, and adds its setter.
					pool.changePriority(task, priority);
					if (!task.addSetter(setter)) loadImageFile(imageFile, priority, setter); // it just finished
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public static void loadImageFile(ImageFile imageFile, int priority, ImageSetter setter, int width, int height) {
		try {
			// Width and height apply only on this on-disk path. A downloaded image reaches the
			// setter through the task, without resizing.
			if (imageFile.onDevice()) {
				if (setter != null)
					setter.setImage(imageFile.getDrawable(width, height));
			} else {
				ImageLoadingTask task = (ImageLoadingTask) tasks.get(imageFile.getId());
				if (task == null) {
					task = new ImageLoadingTask(imageFile, setter);
					tasks.put(imageFile.getId(), task);
					pool.addTask(task, priority);
				} else {
					pool.changePriority(task, priority);
					if (!task.addSetter(setter)) loadImageFile(imageFile, priority, setter, width, height); // it just finished
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
