/*
 * Callback that receives the view whose selection changed, to be queried with hasSelection.
 */
package com.prinodex.h4j;

/**
 * Told by a SelectionSource each time the user changes, makes or clears its selection.
 */
public interface SelectionChangeListener {
	void selectionChanged(SelectionSource source);
}
