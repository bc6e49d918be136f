/*
 * Declares a single boolean query, getErrorInBins, for implementers to answer.
 */
package com.prinodex.h4j;

public interface PatientDebugging {

	public boolean getErrorInBins();

}
