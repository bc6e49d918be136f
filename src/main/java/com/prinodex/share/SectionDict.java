/*
 * Enumerates the known sections, each pairing a section name with the DataFileType it belongs to
 * and a description for display. find resolves a name through a lazily built map keyed by
 * lower-cased section name, or through the exact constant name, so callers may pass either
 * spelling.
 */
package com.prinodex.share;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This is a list of all sections we know about, with some description that we can
 * display.
 *
 */
public enum SectionDict {
	Zero("", DataFileType.All, "Section Zero -- the magical unnamed section"),
	PatientParentDir(DataFileType.HolterIni, "Patient directory list"),
	Current(DataFileType.HolterIni, "Current patient directory for Analysis purposes"),
	UICurrent(DataFileType.HolterIni, "Current patient directory for UI purposes"),
	Diary("Diary", DataFileType.Patient, "Diary entries"),
	H_Diary("h.Diary", DataFileType.Patient, "Diary Reference List"),
	FTP(DataFileType.Patient, "FTP Information"),
	H_Page("h.Page", DataFileType.Patient, "Page settings"),
	Time_Domain_Intervals(DataFileType.Patient, "Touples of time domain intervalss"),
	H_Settings("h.Settings", DataFileType.Patient, "Settings section of pat.001 file"),
	Settings("Settings", DataFileType.HolterIni, "Settings section of h4w.ini"),
	PhysicanName("physician name", DataFileType.Info, "List of saved physicians"),
	InterpretingPhysican("physician interp", DataFileType.Info, "List of saved initerpeting physicians"),
	SummaryPhrases("repcomments", DataFileType.Info, "List of saved initerpeting physicians"),
	Report(DataFileType.Patient, "Information concerning the printed report"),
	Persistance("UISettings", DataFileType.HolterIni, "UI persistance"),
	Backup("backup", DataFileType.Patient, "Backup information"),
	SettingsReports("p.Report", DataFileType.Settings, "Settings report information"),
	HolterTesting("HolterTesting", DataFileType.Patient, "Contain debugging options for holter");
	
	private String description;
	private String name;
	private DataFileType fileType;
	/**
	 * Built on first need by getDataMap and shared by all later lookups; keys are lower-cased
	 * section names.
	 */
	private static Map<String, SectionDict> dataMap = null;
	
	/**
	 * Passing null makes the three-argument constructor fall back to the constant's own name, so
	 * FTP gets the section name "FTP" and the map key "ftp".
	 */
	SectionDict(DataFileType file, String description)
	{
		this(null, file, description);
	}
	
	SectionDict(String name, DataFileType file, String description) {
		this.name = name == null ? name() : name;
		this.description = description;
		this.fileType = file; 
	}
	
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	/**
	 * Both the exact constant name and the section name, ignoring case, are tried, whether or
	 * not the map has been built yet.
	 */
	public static SectionDict find( String name )
	{
		// Example: find("diary") before the map exists fails valueOf, because the constant is
		// Diary, and then falls through to the map, which returns Diary; find("H_Diary") matches
		// valueOf directly.
		if(dataMap != null && dataMap.containsKey(name.toLowerCase()))
			return getDataMap().get(name.toLowerCase());
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e)
		{
			// A name that matches neither spelling gets null from the map rather than an
			// exception.
			Map<String, SectionDict> map = getDataMap();
			return map.get(name.toLowerCase());
		}
	}

	/**
	 * Zero's empty section name becomes the key "", so find("") fails valueOf and then resolves to
	 * Zero here.
	 */
	private static Map<String, SectionDict> getDataMap() {
		if (dataMap != null) return dataMap;
		dataMap = new HashMap<String, SectionDict>(SectionDict.values().length);
		for (SectionDict d : SectionDict.values())
		{
			dataMap.put(d.getName().toLowerCase(), d);
		}
		return dataMap;
	}

	public DataFileType getFileType() {
		return fileType;
	}
}
