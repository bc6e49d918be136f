/*
 * Lists the named characteristics that ReportRule.parse accepts, in any case, and hands to the
 * evaluator.
 */
package com.prinodex.share;

/**
 * Characteristics of a recording that report rules can require; the current
 * ReportCharacteristicEvaluator answers whether a patient has one.
 */
public enum ReportCharacteristic {
	TwelveLead,
	Anno,
	RR,
	SixMinuteWalk,
	Spectrum,
	Oxy,
	True
}
