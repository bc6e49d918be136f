/*
 * Kinds of data file, each holding a file name or, for Settings, a name pattern in
 * regular-expression syntax; All carries null.
 */
package com.prinodex.share;

public enum DataFileType {

	All, 
	Patient("pat.001"), 
	HolterIni("h4w.ini"), 
	Info("info.ini"), 
	Settings("default[0-9]*.ini|s[0-9]+.ini")
	;

	private String filename;
	
	DataFileType(String filename) {
		this.filename = filename;
	}

	DataFileType() {
		this(null);
	}
	
	public String getFilename() {
		return this.filename;
	}
}
