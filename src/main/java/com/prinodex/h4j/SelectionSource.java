package com.prinodex.h4j;

/**
 * A view whose user can select a range of its data; it is handed to each
 * SelectionChangeListener when that selection changes.
 */
public interface SelectionSource {
	/**
	 * @return true while the user has a selection on this view
	 */
	boolean hasSelection();
}
