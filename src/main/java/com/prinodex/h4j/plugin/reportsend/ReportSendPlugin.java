/*
 * Plugin action for patient entries in the REPORT slot state. When the entry directory holds
 * out_01.pdf as a regular file, it opens the modal send dialog and preselects the target directory
 * named after the entry's remote username; otherwise process does nothing.
 */
package com.prinodex.h4j.plugin.reportsend;

import com.prinodex.h4j.Ini;
import com.prinodex.h4j.plugins.PatientEntryProcessor;
import com.prinodex.h4j.plugins.PatientSlotRequirement;
import com.prinodex.h4j.plugins.PatientSlotStatus;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.io.File;

@PatientSlotRequirement(PatientSlotStatus.REPORT)
public class ReportSendPlugin implements PatientEntryProcessor {

    @Override
    public ISymbol getDisplaySymbol() {
        return Symbol.getDefaultSymbols().findSymbol("Remote.Report.Send.button");
    }

    @Override
    public void process(Ini ini, PatientListEntry entry) {
        String remoteUser       = entry.getRemoteUsername();
                
        if (!canProcessReport(entry)) {
            return;
        }

        new ReportSendDialog(ini, entry, remoteUser).setVisible(true);
    }


    private boolean canProcessReport(PatientListEntry entry) {
        // isFile is false both for a missing path and for a directory, and either makes process
        // return without opening the dialog.
        if (new File(entry.getDir(), "out_01.pdf").isFile()) {
            return true;
        }
        return false;
    }

    @Override
    public String getConfirmationMessage(Ini ini) {
        return null;
    }
}
