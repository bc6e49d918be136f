/*
 * Answers report characteristic queries for a Holter patient: checkType maps each characteristic
 * to a test on the patient's lead, oxygen data, analysis type or active features, and fieldValue
 * reads a field from the patient's key record.
 */
package com.prinodex.h4j;

import com.prinodex.share.AnalysisType;
import com.prinodex.share.DataDict;
import com.prinodex.share.Feature;
import com.prinodex.share.ReportCharacteristic;
import com.prinodex.share.ReportCharacteristicEvaluator;

public class H4JReportCharacteristicEvaluator extends
		ReportCharacteristicEvaluator {

	/**
	 * The key must be a Patient, because it is cast directly; characteristics without a case
	 * return false.
	 */
	public boolean checkType(ReportCharacteristic c, Object key) {
		final Patient p = (Patient) key;
		final LeadFile lead = p.getLeadFile();
		final OxiFile oxi = p.getOxiFile();
		switch (c) {
			case TwelveLead:
				return lead.isGood();
			case Anno:
				return Ann.data();
			case RR:
				return Feature.RR_LEGACY.isActive();
			case SixMinuteWalk:
				return p.getPatientAnalysisType() == AnalysisType.SixMinuteWalk;
			case Spectrum:
				return Feature.SPEC_LEGACY.isActive();
			case Oxy:
				return oxi.hasData();
			case True:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the field text from the patient's key record for the given dictionary entry.
	 */
	public String fieldValue(DataDict d, Object key) {
		final Patient p = (Patient)key;
		return p.key().getFieldText(d);
	}
}
