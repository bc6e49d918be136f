/*
 * Holds the set of report definitions and answers questions about its front-page reports: their
 * readable names, their position, lookup by name, and which one applies or is the default for a
 * patient. It also fills a patient key's report.mod section with the default mod line of each
 * report it lacks, and keeps the stored summary choice pointing at an existing front page. The
 * last constructed instance is kept in rulesInstance.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.Report;
import com.prinodex.share.Reports;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.List;

public class Rules {
	/**
	 * Set by each constructor call to the most recently built instance.
	 */
	static Rules rulesInstance; 
	static final String Options = "Options";
	static final String Summary = "Summary";

	private Reports reportsFile = new Reports ();

	Rules(String setDir, Reports ruleFile){
		rulesInstance = this;
		this.reportsFile = ruleFile;
	}

	/**
	 * Keeps the stored summary if it names an existing front page; otherwise it stores the first
	 * front-page report's name, which requires at least one front-page report.
	 */
	private void patSummary(Key key)
	{
		String cur = key.f("h.settings/summary");

		if (cur != null && reportsFile.getFrontPage(cur) != null)
			return;

		// using a name not num.
		key.rep("h.settings/summary", reportsFile.getFrontPageReports().get(0).getName());
	}

	String[] text()
	{
		List<String> reports = new ArrayList<String>(); 
		for (Report r : reportsFile.getFrontPageReports()) {
			reports.add(r.getReadableName());
		}
		return reports.toArray(new String[reports.size()]); 
	}

	/**
	 * Case-insensitive; an unknown name gives 0, the same index as the first report.
	 */
	int sumIndex(String report) {
		List<Report> reps = reportsFile.getFrontPageReports();
		for(int i = 0; i < reps.size(); i++) {
			if(reps.get(i).getName().equalsIgnoreCase(report)) return i;
		}
		return 0;
	}

	boolean keepIt(String name) {
		if (reportsFile == null) {
			return false;
		}
		Report rep = reportsFile.getReport(name);
		if (rep == null) {
			return false;
		}
		return rep.accept(name, ApplicationModelWithPatient.model().getCurrentPatient());
	}

	// Adds the default mod line of every report missing from the patient's report.mod section.
	void repUpdate(Key to)
	{
		Sect sect = to.getSection("report.mod", Key.SST.AllowNullResult);
		if (sect == null)
		{
			// A missing section is created whole from the default lines.
			to.addSect(new Sect(to, "report.mod", reportsFile.getDefaultModLines()));
			return;
		}

		StrList argv = sect.getRawLines();

		// Existing lines are kept as they are; default lines for the missing reports are appended
		// to the same raw list, and the key is marked dirty.
		Reports pat001Reports = new Reports( argv );
		for (Report r : reportsFile) {
			if (!pat001Reports.contains(r))
			{
				argv.add(r.getDefaultModLine());
				to.setDirty(true);
			}
		}			
	}

	public Reports getRulesFile () {
		return reportsFile;
	}

	public Report getDefaultFrontPage () {
		Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		return getDefaultFrontPage(currentPatient);
	}

	/**
	 * Picks the first front page marked default, then the first one the patient accepts, and
	 * otherwise a placeholder built from Report_No_Default, so it never returns null.
	 */
	public Report getDefaultFrontPage(Patient currentPatient) {
		for (Report r : reportsFile.getFrontPageReports()) {
			if (r.isDefault(currentPatient)) {
				return r;
			}
		}
		List<Report> reports = reportsFile.getFrontPageReports();
		for (Report r : reports) {
			if (r.accept(r.getName(), currentPatient)) {
				return r;
			}
		}                
		return new Report(Symbol.Report_No_Default);
	}

	/**
	 * Keeps the order of the front-page list.
	 */
	public Report[] getApplicableFrontPages (Patient patientSingleton) {
		List<Report> reports = new ArrayList<Report>();;
		for (Report r : reportsFile.getFrontPageReports()) {
			if (r.accept(r.getName(), patientSingleton)) {
				reports.add(r);
			}
		}
		return reports.toArray(new Report[reports.size()]);
	}

	/**
	 * Case-insensitive; returns null when no front page matches.
	 */
	public Report find(String name) {
		for (Report r : reportsFile.getFrontPageReports()) {
			if (r.getName().equalsIgnoreCase(name)) {
				return r;
			}
		}
		return null;
	}

}
