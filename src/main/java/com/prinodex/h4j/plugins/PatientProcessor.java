/*
 * Patient-list plugin that processes a Patient with an Ini and returns a confirmation message.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.h4j.Ini;
import com.prinodex.h4j.Patient;

/**
 * PatientProcessor
 */


public interface PatientProcessor extends ListPatientPlugin {
    public void process(Ini ini, Patient patient);
    public String getConfirmationMessage(Ini ini);
}
