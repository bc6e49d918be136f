/*
 * Callback for when the application's current patient is replaced.
 */
package com.prinodex.h4j;

import java.util.EventListener;

public interface ApplicationModelListener extends EventListener {

	void currentPatientChanged(Patient p);

}
