package com.prinodex.share;

public class ReportSelection {

	
	/**
	 * The initial selection comes from the report's default-on flag.
	 */
	public ReportSelection(Report report,Boolean selected) {
		this.report=report;
		this.selected=report.isDefaultOn();
	}

	public ReportSelection(Report report) {
		this.report=report;
	}

	Report report;
	/**
	 * A report built with the one-argument constructor starts unselected.
	 */
	Boolean selected=Boolean.FALSE;
	/**
	 * @return the readable report name
	 */
	public String getReportName() {
		return report.getReadableName();
	}
	/**
	 * @return the selected - value of check box
	 */
	public Boolean getSelected() {
		
		return selected;
	}
	/**
	 * @param selected the selected to set
	 */
	public void setSelected(Boolean selected) {
		this.selected = selected;
	}
	
	public Report report() {
		return this.report;
	}
}
