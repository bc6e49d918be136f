package com.prinodex.ui;

import com.prinodex.share.PersistanceCookie;

/**
 * In order to persist and restore the UI a component needs to register persistence
 * cookies that can be used to restore it's settings like column layout and size.
 * This relates to user preferences.
 */
public interface PersistantUI {

	/**
	 * Set the persistence cookie that this item can read its data from.
	 * @param pc
	 */
	void setPersistenceCookie(PersistanceCookie pc);
	
}
