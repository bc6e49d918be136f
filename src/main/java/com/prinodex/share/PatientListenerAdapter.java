/*
 * Gives every PatientListener method an empty body, so a listener can extend this class and
 * override only the events it cares about; each method left alone ignores its event.
 */
package com.prinodex.share;

public class PatientListenerAdapter implements PatientListener {

	@Override
	public void patientNew(PurePatient pat) {}
	@Override
	public void patientOpened(PurePatient pat) {}
	@Override
	public void patientClosing(PurePatient pat) {}
	@Override
	public void patientFileWritten(PurePatient pat) {}
	@Override
	public void patientAnalysisStarting(PurePatient pat) {}
	@Override
	public void patientAnalysisComplete(PurePatient pat) {}
	@Override
	public void patientConfigFileChanged(PurePatient pat) {}
	/**
	 * The view arrives as a plain Object, so an override must check its type before using it.
	 */
	@Override
	public void viewAdded(PurePatient pat, Object view) {}
	@Override
	public void patientDiaryChanged(PurePatient pat) {}
	@Override
	public void patientDatafilesClosing(PurePatient pat) {}
	@Override
	public void patientDatafilesOpen(PurePatient pat) {}

}
