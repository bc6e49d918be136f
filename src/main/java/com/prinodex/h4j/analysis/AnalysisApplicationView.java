/*
 * Analysis-program view whose patientNew opens the analysis patient dialog, leaving the passed
 * patient unused.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PurePatient;

import java.awt.Frame;

public class AnalysisApplicationView extends ApplicationView {
	
	static NMLogger logger=new NMLogger(AnalysisApplicationView.class);
	
	public AnalysisApplicationView(Frame topframe,HolterApplicationModel appmodel){
		super(topframe,appmodel);
	}
	
	@Override
	public void patientNew(PurePatient pat) {
		PatientDialogAnal.run();
	}
	
	
	
}
