/*
 * A PatientListListener whose three callbacks all do nothing, so subclasses can override just the
 * ones they need.
 */
package com.prinodex.share;

public class PatientListAdapter implements PatientListListener {

	public void patientAdded(PatientListEntry pat) { }
	public void patientRemoved(PatientListEntry pat) { }
	public void patientUpdated(PatientListEntry pat) { }

}
