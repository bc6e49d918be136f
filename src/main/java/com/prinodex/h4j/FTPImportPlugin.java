/*
 * Patient-list action that opens the import dialog on the FtpGetDir path from the ini settings,
 * with its separators normalized.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.ListPatientActionPlugin;
import com.prinodex.h4j.plugins.PatientSlotRequirement;
import com.prinodex.h4j.plugins.PatientSlotStatus;
import com.prinodex.h4j.plugins.VariationRequirement;
import com.prinodex.share.S;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.io.File;

/**
 * The annotations declare which patient-slot status and which variations this action requires.
 */
@PatientSlotRequirement(PatientSlotStatus.ANY)
@VariationRequirement({ Variation.PRO, Variation.ENHANCED_PLUS })
public class FTPImportPlugin implements ListPatientActionPlugin {

	public ISymbol getDisplaySymbol() {
		return Symbol.Patient_List_FTP;
	}

	// setModal(true) makes setVisible block until the dialog closes.
	public void perform() {
		String dir = S.normalizePathSeparators(HolterApplicationModel.model().ini().set().fieldValue("FtpGetDir"));
		new FTPImportDialog(H4JFrame.instance(), new File(dir)).setVisible(true);
	}

}
