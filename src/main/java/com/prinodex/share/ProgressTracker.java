package com.prinodex.share;

/**
 * Tracks progress on a time-consuming task
 *
 */
public interface ProgressTracker {
	/**
	 * Signals that the work has started.
	 */
	public void started();
	/**
	 * Once progress has started, update amount of work completed
	 */
	public void progress(long progressMin, long progressMax);
	
	/**
	 * 
	 * @param successfully true if process finished without interruption, or false otherwise 
	 */
	public void finished(boolean successfully);
}
