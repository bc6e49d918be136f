/*
 * Slot states a list plugin may require; ANY is the default when the plugin is unannotated.
 */
package com.prinodex.h4j.plugins;

/**
 * PatientSlotStatus
 */


public enum PatientSlotStatus {
    EMPTY,
    IN_USE,
    ANY,
    REPORT
}
