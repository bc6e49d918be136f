/*
 * Callback interface for the life of an open PurePatient: creation, opening and closing, file
 * writes, analysis start and end, configuration and diary changes, added views, and data files
 * being opened or closed.
 */
package com.prinodex.share;

import java.util.EventListener;

public interface PatientListener extends EventListener {

	void patientNew(PurePatient pat);

	void patientOpened(PurePatient pat);

	void patientClosing(PurePatient pat);

	void patientFileWritten(PurePatient pat);

	void patientAnalysisStarting(PurePatient pat);
	void patientAnalysisComplete(PurePatient pat);

	void patientConfigFileChanged(PurePatient pat);

	void viewAdded(PurePatient pat, Object view);

	void patientDiaryChanged(PurePatient pat);
	void patientDatafilesClosing(PurePatient pat);
	void patientDatafilesOpen(PurePatient pat);

}
