/*
 * Callback for objects told when an ApneaData's up-to-date status flips.
 */
package com.prinodex.h4j.data;

public interface ApneaDataListener {
	public abstract void upToDateStatusChanged();
}
