/*
 * Each list lives in its own section of the key file, one entry per line. Reads take the section
 * only if it exists, while each change adds the section when it is missing and then writes the
 * whole file at once.
 */
package com.prinodex.share;

import java.util.List;

/**
 * The work folder's info.ini: the lists of physicians, interpreting physicians and summary
 * phrases offered in the patient and report dialogs, one entry per line of its section. A missing
 * file reads as empty lists and is created by the first change.
 */
public class InfoFile extends Key {

	public InfoFile(String dir) {
		super(dir, DataFileType.Info.getFilename(), KST.KnoZip);
	}

	public String[] getPhysicians() {
		return getList(SectionDict.PhysicanName);
	}

	public String[] getInterpretingPhysicians() {
		return getList(SectionDict.InterpretingPhysican);
	}

	public String[] getSummaryPhrases() {
		return getList(SectionDict.SummaryPhrases);
	}

	public void addPhysician(String name) {
		add(SectionDict.PhysicanName, name);
	}

	public void addInterpetingPhysician(String name) {
		add(SectionDict.InterpretingPhysican, name);
	}

	public void replacePhysicians(List<String> names) {
		replace(SectionDict.PhysicanName, names);
	}

	public void replaceInterpretingPhysicians(List<String> names) {
		replace(SectionDict.InterpretingPhysican, names);
	}

	public void replaceSummaryPhrases(List<String> phrases) {
		replace(SectionDict.SummaryPhrases, phrases);
	}

	private String[] getList(SectionDict section) {
		Sect s = getSection(section, SST.AllowNullResult);
		// A missing section and null lines both give an empty array, so callers never get null.
		String[] lines = (s == null) ? null : s.getLines(false);
		return (lines == null) ? new String[0] : lines;
	}

	private void add(SectionDict section, String line) {
		getSection(section, SST.AddIfMissing).appendLine(line);
		// Each change writes at once, so adding two names writes the file twice.
		write();
	}

	private void replace(SectionDict section, List<String> lines) {
		getSection(section, SST.AddIfMissing).rep(lines);
		write();
	}
}
