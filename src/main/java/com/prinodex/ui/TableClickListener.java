package com.prinodex.ui;

import java.util.EventListener;

/**
 * A click listener that tells client which row of the table
 * was clicked.
 */
public interface TableClickListener<T> extends EventListener {
	/**
	 * Notify the listener that the row has been activated
	 * 
	 * @param row
	 * @param column
	 */
	void rowActivated(T row, NMTable.Column<T> column);
}
