package com.prinodex.share;

import java.io.File;
import java.util.EventListener;

/**
 * Track long running file transfers
 */
public interface FileProgressListener extends EventListener {

	/**
	 * Called periodically (as defined by the caller) during file transfers
	 * 
	 * @param file
	 * @param totalRead
	 * @param totalSize
	 */
	public void progress(File file, long totalRead, long totalSize);

	/**
	 * Called at transfer completion or cancellation
	 * 
	 * @param file
	 */
	public void complete(File file);

}
