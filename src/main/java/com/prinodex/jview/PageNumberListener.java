package com.prinodex.jview;

/**
 * Callback for page progress notifications
 */
public interface PageNumberListener {

	/**
	 * Chooses which progress message is shown for a page.
	 */
	public enum Operation {
		READING, WRITING
	}

	/**
	 * Notify a new page has been encounted.
	 * 
	 * @param op
	 * @param pageNumber
	 */
	public void newPage(Operation op, int pageNumber);
}
