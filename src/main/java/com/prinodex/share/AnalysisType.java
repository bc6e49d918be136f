/*
 * Reordering or inserting constants changes what stored PatientType numbers mean.
 */
package com.prinodex.share;

/**
 * Kind of recording a patient or configuration is analysed as. The ordinal is what the
 * "PatientType" field stores, in the order of the Patient.Type.Choices list.
 */
public enum AnalysisType {
	Holter,
	Sleep,
	SixMinuteWalk
}
