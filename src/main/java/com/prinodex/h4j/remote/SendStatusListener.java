package com.prinodex.h4j.remote;

import java.util.EventListener;

/**
 * Told of the progress of sending patients to the server. The remote model calls it on the event
 * thread.
 */
public interface SendStatusListener extends EventListener {

	/**
	 * @param files number of patients still waiting to be sent, the one being sent included
	 */
	void updateQueueSize(int files);

	/**
	 * @param text what is being done, or null for no text
	 * @param progress bytes done so far; negative when no file is in progress
	 * @param max total bytes, or 0 or less when the total is unknown
	 */
	void updateFileProgress(String text, long progress, long max);
}
