/*
 * How many patients a list plugin needs selected; MULTIPLE is the default.
 */
package com.prinodex.h4j.plugins;

/**
 * PatientSelectionCount
 */


public enum PatientSelectionCount {
	NONE,
    SINGLE,
    MULTIPLE
}
