/*
 * Exports one patient to a hospital information system by filling a configured file path and
 * command with the patient's data, then running the command as a background process. The path gets
 * a unique number where it holds '#', and its parent folders are created before the command runs.
 * The final absolute path is put into the command, so the command can write to it. Success marks
 * the patient as exported; failure is only logged.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.plugins.PatientProcessor;
import com.prinodex.h4j.plugins.PatientSlotRequirement;
import com.prinodex.h4j.plugins.PatientSlotStatus;
import com.prinodex.h4j.plugins.VariationRequirement;
import com.prinodex.share.BackgroundOperation;
import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.DataDict;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.io.File;
import java.util.logging.Logger;

@PatientSlotRequirement(PatientSlotStatus.REPORT)
@VariationRequirement(Variation.PRO)
public class HISExportPlugin implements PatientProcessor {
	
	static Logger logger = Logger.getLogger(HISExportPlugin.class.getName());

	@Override
	public ISymbol getDisplaySymbol() {
		return Symbol.HIS_Export;
	}

	@Override
	public void process(Ini ini, Patient pat) {
		String exportPath = ini.getFieldText(DataDict.HISExportPath);
		String exportCommand = ini.getFieldText(DataDict.HISExportCommand);
		
		// Patient substitution runs before the '#' numbering, so uniqueness is checked against the
		// final file name.
		File expandedPath = ensureUniquePath(pat.substitute(exportPath));
		expandedPath.getAbsoluteFile().getParentFile().mkdirs();
		
		// The command receives the chosen path through its HISExportPath placeholder, so this step
		// must follow ensureUniquePath.
		String expandedCommand = Patient.substitute(exportCommand, "HISExportPath", expandedPath.getAbsolutePath());
		
		BackgroundOperation bo = new BackgroundProcessOperation(ApplicationView.getInstance().getTopFrame(), pat.key(), Symbol.HIS_Export_Window_Title.getText(), expandedCommand);
		if(bo.runNormally()) {
			pat.setHISExported(true);
		}
		else {
			logger.fine("Errors with HIS Export");
		}
		
	}
	/**
	 * If the path contains '#', replaces it with the lowest integer
	 * that gives a file which doesn't exist yet.
	 */
	private File ensureUniquePath(String path) {
		if(!path.contains("#")) return new File(path);
		int i = 0;
		do {
			// Numbers start at 0 and every '#' gets the same number. For example, with export#.xml
			// where export0.xml and export1.xml exist, i reaches 2 and export2.xml is returned.
			File f = new File(path.replace("#", String.valueOf(i++)));
			if(!f.exists()) return f;
		} while(i<100000);
		// Reached only when the numbers 0 to 99999 all name existing files.
		throw new RuntimeException("Out of patience error -- more than 100000 export files, assuming something is wrong");
	}


	@Override
	public String getConfirmationMessage(Ini ini) {
		return null;
	}

}
