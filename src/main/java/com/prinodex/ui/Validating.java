package com.prinodex.ui;

/**
 * Implemented by input components. getInvalidReason describes why isValid returned false.
 */
public interface Validating {
	/** 
	 * check for valid input 
	 * @return true if input is complete and sane
	 */
	public boolean isValid();
	/** @return a description of the reason this isn't valid */
	public String getInvalidReason();
	
}
