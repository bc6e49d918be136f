/*
 * Patient-list plugin that processes one PatientListEntry with an Ini and returns a confirmation
 * message for an Ini.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.h4j.Ini;
import com.prinodex.share.PatientListEntry;

/**
 * PatientEntryProcessor
 */


public interface PatientEntryProcessor extends ListPatientPlugin {
    public void process(Ini ini, PatientListEntry entry);
    public String getConfirmationMessage(Ini ini);
}
