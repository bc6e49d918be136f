package com.prinodex.ui;

/**
 * A listener for updates from a long running task
 */
public interface ProgressListener {
	/**
	 * Notify the listener of the amount of 'work' that has been done.  For
	 * example, this could update a progress bar. The work performed has
	 * two component parts, the work done so far and the total amount of work.  
	 * Taken together they describe how close to being done a task is.
	 * 
	 * @param current
	 * 		The amount of work that has been done
	 * @param total
	 * 		The total amount of work to be done
	 */
	void progressUpdate(long current, long total);
}
