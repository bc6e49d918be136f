/*
 * Receives notice when a patient list entry is added, removed or updated.
 */
package com.prinodex.share;

import java.util.EventListener;

public interface PatientListListener extends EventListener {

	void patientAdded(PatientListEntry e);
	void patientRemoved(PatientListEntry e);
	void patientUpdated(PatientListEntry e);
}
