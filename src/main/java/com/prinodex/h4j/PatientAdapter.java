/*
 * Implements the PatientListener callbacks shown here with empty bodies, so a subclass can
 * override only the patient and view events it needs and ignore the rest.
 */
package com.prinodex.h4j;

import com.prinodex.share.PatientListener;
import com.prinodex.share.PurePatient;

public class PatientAdapter
	implements PatientListener {

	@Override
	public void patientNew(PurePatient Pat) {
	}

	@Override
	public void patientClosing(PurePatient Pat) {
	}

	@Override
	public void patientFileWritten(PurePatient Pat) {

	}


	@Override
	public void patientOpened(PurePatient Pat) {

	}

    @Override
    public void patientAnalysisStarting(PurePatient pat) {
    }

    @Override
    public void patientAnalysisComplete(PurePatient pat) {
    }

    @Override
    public void patientConfigFileChanged(PurePatient Pat) {

    }

    @Override
    public void viewAdded(PurePatient pat, Object o) {

    }

    @Override
    public void patientDiaryChanged(PurePatient patient) {

    }

    @Override
    public void patientDatafilesClosing(PurePatient patient) {

    }

    @Override
    public void patientDatafilesOpen(PurePatient patient) {

    }
}
