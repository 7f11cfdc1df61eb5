package pt.pritedor.unicorn.pools.setter;

import java.io.File;

/**
 * Sets a <code>File</code>
 */
public interface FileSetter {

	/** Implementation of how to set a <code>File</code>
	 * 
	 * @param file				<code>File</code> to be set
	 */
	public void setFile(File file);
}
