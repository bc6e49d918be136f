/*
 * Deletes the selected patient's directory from the patient list. Demo patients and directories
 * locked by another holder are refused, and the demo patient is opened when the deleted one was
 * current.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.PatientEntryProcessor;
import com.prinodex.h4j.plugins.PatientSlotRequirement;
import com.prinodex.h4j.plugins.PatientSlotStatus;
import com.prinodex.share.FileLock;
import com.prinodex.share.ILock;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.S;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.io.File;

@PatientSlotRequirement( value=PatientSlotStatus.IN_USE)
public class ListPatientDeleteAction implements PatientEntryProcessor {
	static final NMLogger logger = NMLogger.getLogger(ListPatientDeleteAction.class);

    @Override
    public ISymbol getDisplaySymbol(){
        return Symbol.Patient_List_Delete;
    }
    @Override
    public void process(Ini ini, PatientListEntry selection) {
        boolean currentPatientRemoved = false;
        
        Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
        File patientDir = selection.getDir();
        if(null == patientDir){ logger.debug("patientDir for " + selection + " was null"); return;}
        if(currentPatient.isThisPatient(patientDir)){
        	currentPatientRemoved = true;
        }
        
        if(currentPatient.isDemoPatient(patientDir.getAbsolutePath())){
            S.err("$Err.Demo.NoDelete");
            return;
        }
        	
        
        ILock lock = FileLock.findLock(patientDir);
        // A lock held elsewhere ends the action silently with nothing removed; no lock, or our own
        // lock, allows the delete.
        if(lock.isLocked() && !lock.isOurLock()){
            return;
        }
        S.rmdir(patientDir.getAbsolutePath(), 0);
        // Replaces the removed current patient with the demo patient.
        if(currentPatientRemoved){
        	HolterApplicationModel.model().openDemoPatient();
        }
    }

    @Override
    public String getConfirmationMessage(Ini ini) {
        return "$YN.Delete";
    }
}
