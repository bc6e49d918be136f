/*
 * Each constant names one stored setting: its value type, the section it sits in, the field name
 * written to storage, a description and an optional Format. The five-argument constructor is the
 * only one that assigns fields, filling a missing field name with the constant's own name and a
 * missing section with SectionDict.Zero. find turns text into a constant through valueOf and a
 * lazily built map of lower-cased field names. The two matches overloads, equals and assertSection
 * compare a constant against section and field names, while getFormat, parse and getEmptyValue
 * turn stored text into typed values for the constant's DataDictType.
 */
package com.prinodex.share;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Repository of section and field names.
 * 
 *
 */
public enum DataDict {

	/**
	 * Constants given only a type and description get SectionDict.Zero and a field name equal to
	 * the constant name, so StripSort is stored as StripSort in the default section.
	 */
	StripSort(DataDictType.Choice,
			"Order of sorting saved strips (e.g. time vs label)"),
	/**
	 * Its field name ExpandSavedStrips is also the field name of the later ExpandSavedStrips
	 * constant, which overwrites it in the find map, so find reaches this constant only through
	 * the exact constant name ExpandStrips.
	 */
	ExpandStrips(DataDictType.Bool, SectionDict.Zero,
			"ExpandSavedStrips", "Whether or not to expand saved strips"),
	ApneaUpToDate(DataDictType.Bool,
			"Is apnea data up to date with respect to the source data"),
	TapeTimeBeg(DataDictType.Time, "Time at which analysis began"),
	TapeTimeTotal(DataDictType.Time, "Total time analyized"),
	TimeDomainStart0(DataDictType.Time,
			SectionDict.Time_Domain_Intervals, "Start0",
			"Start of first interval"),
	TimeDomainStop0(DataDictType.Time, SectionDict.Time_Domain_Intervals,
			"Stop0", "End of first interval"),
	TimeDomainLabel0(DataDictType.Text, SectionDict.Time_Domain_Intervals,
			"Label0", "Label of first interval"),

	PatientDefaultFrontPageLabel(
			DataDictType.Text,
			SectionDict.H_Settings,
			"Summary",
			"Name of the front page report type"),

	PatientFrontPageLabel(DataDictType.Text, SectionDict.Zero,
			"Front_Page_Label", "Name of the front page report type"),

	PatientFrontPageIndex(DataDictType.Int, SectionDict.Zero,
			"Front_Page_Type",
			"Index number of the front page type as found in ReportsList.xls"),

	PatientFrontPageHeight(DataDictType.Text, SectionDict.Zero,
			"Front_Page_Height", "Height string of the front page report"),

	PatientFrontPageWidth(DataDictType.Text, SectionDict.Zero,
			"Front_Page_Width", "Width string of the front page report type"),

	PatientType(DataDictType.Choice, SectionDict.Zero,
			"Ordinal of the patient type"),

	PatientName(DataDictType.Text, SectionDict.Zero, "Patient Name"),

	ConfigFilePath(DataDictType.Text, SectionDict.Zero,
			"directory and name of config file (relative to work dir)"),

	ConfigurationDescription(DataDictType.Text, SectionDict.Zero,
			"Human readable text description of config file"),

	PatientUUID(DataDictType.Text, SectionDict.Zero,
			"Patient Universally Unique ID"),

	ConfigFileUUID(DataDictType.Text, SectionDict.H_Settings,
			"Configuration File Universally Unique ID"),

	H4WConfigDescription(DataDictType.Text, SectionDict.Settings,
			"Descripton of default configuration in h4w.ini"),

	H4WConfigurationFile(DataDictType.Text, SectionDict.Settings,
			"File name (base only) of default configuration in h4w.ini"),

	IdNo(DataDictType.Text, SectionDict.Zero, "Patient ID number"),

	StatusDate(DataDictType.Date, SectionDict.Zero,
			"Date of patient status change"),

	StatusTime(DataDictType.Time, SectionDict.Zero,
			"Time of patient status change"),

	DateRecorded(DataDictType.Date, SectionDict.Zero,
			"Date of patient status change"),

	HISExportPath(DataDictType.Text, SectionDict.Settings,
			"Path to export HIS file"),
	
	HISExportCommand(DataDictType.Text, SectionDict.Settings,
			"Command to run to perform export"),
	
	/**
	 * This uses the four-argument constructor whose last parameter is a Format, so the third
	 * string is the description and the field name defaults to HISExportDate; its pattern replaces
	 * the default Timestamp pattern dd-MMM-yyyy HH:mm:ss.SSS.
	 */
	HISExportDate(DataDictType.Timestamp, SectionDict.Zero,
			"Date of patient HIS Export", new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss")),

	SleepPeriodDigest(DataDictType.Text, SectionDict.Zero,
			"Digest of sleep period settings.  Used to detected sleep period changes"),

	ScaleFactorCmdGrid(DataDictType.Int, SectionDict.Settings,
			"Multple applied to grid line width on PDFs"),

	ScaleFactorCmdPoly(DataDictType.Int, SectionDict.Settings,
			"Multple applied to data line width on PDFs"),

	Annotate(DataDictType.Int, SectionDict.Settings,
			"Whether to annotate with RR or HR"),

	StMeasurement(DataDictType.Int, SectionDict.Settings,
			"ST Measurement Type"),

	PatientOrigin(DataDictType.Text, SectionDict.Zero,
			"Source of the patient:  currently either 'Remote' empty"),

	AddressLine(DataDictType.Text, SectionDict.Report, "Line1",
			"First line of Report address fields"),

	SendTimestamp(DataDictType.Timestamp, SectionDict.Zero, "Date of send"),

	UploadedTimestamp(DataDictType.Timestamp, SectionDict.Zero,
			"Date of successful transmission"),

	/**
	 * IsEdit through IsPrint take section Zero and their constant names as field names, while
	 * CurrentPatient is stored under LoadedPatient in section Current.
	 */
	IsEdit(DataDictType.Bool, SectionDict.Zero,
			"Is the patient [edited or editable?]?"), IsFinished(
			DataDictType.Bool, SectionDict.Zero,
			"Is the patient complete?"), IsLock(
			DataDictType.Bool, SectionDict.Zero,
			"Is the patient locked?"), IsPrint(
			DataDictType.Bool, SectionDict.Zero,
			"Has the patient been printed?"), CurrentPatient(
			DataDictType.Text, SectionDict.Current,
			"LoadedPatient", "Current patient"), LastPatient(
			DataDictType.Text, SectionDict.Current,
			"LastPatient", "Last patient opened"),

	CurrentPatientForIPC(DataDictType.Text,
			SectionDict.Current, "PatDir", "Current patient"),

	FtpDate(DataDictType.Date, SectionDict.FTP, "Date",
			"Date of send"), FtpTime(DataDictType.Time,
			SectionDict.FTP, "Time", "time of send"), FtpDR180(
			DataDictType.Bool, SectionDict.FTP, "DR180",
			"Check for DR180"),

	Status(DataDictType.Int, SectionDict.Zero, "Patient Status"),

	/**
	 * BackupDate's field name date and FtpDate's Date lower-case to the same map key, and
	 * BackupDate, declared later, keeps it, so find("Date") falls through valueOf and returns
	 * BackupDate.
	 */
	BackupDate(DataDictType.Date, SectionDict.Backup, "date",
			"Date of last backup"), BackupType(DataDictType.Text,
			SectionDict.Backup, "type",
			"Type of last backup"),

	StripSortDefault(DataDictType.Choice,
			SectionDict.Settings, "Default strip sort order"),
	AdminMode(DataDictType.Bool, SectionDict.Settings,
			"If Admin mode is on"), SelectedReports(
			DataDictType.Text, SectionDict.SettingsReports,
			"Which reports are selected to turn on by default"),

	InterpretingPhysician(
			DataDictType.Text,
			SectionDict.Zero,
			"PhysicianInterp",
			"Interpreting Physician"), Physician(
			DataDictType.Text, SectionDict.Zero,
			"Physician", "Attending Physician"),

	DateOfBirth(DataDictType.Date, SectionDict.Zero, "DOB",
			"Date of Birth"), RemoteUser(DataDictType.Text,
			SectionDict.Zero, "User name of remote user"),

	ExpandSavedStrips(DataDictType.Bool,
			SectionDict.Settings, "ExpandSavedStrips",
			"Preference for saved strip expansion"),

	PauseAfib(DataDictType.Int, SectionDict.Zero,
			"Disable SVPB or count irr. HR as AF. No longer used as of 1/8/14."),

	CountIrregularHRAsAF(DataDictType.Bool, SectionDict.Zero,
			"Count irregular HR as AF"), DisableSVPB(
			DataDictType.Bool, SectionDict.Zero, "Disable SVPB"),

	EraseLastSelectedOption(DataDictType.Text,
			SectionDict.Settings, "Last option that was selected by the user"),

	ImportExe(DataDictType.Text, SectionDict.Settings,
			"Import exeuctable"), ImportLabel(
			DataDictType.Text, SectionDict.Settings,
			"Import button label"),

	ScanNo(DataDictType.Text, SectionDict.Zero, "Scan Number"),

	HookupTech(DataDictType.Text, SectionDict.Zero,
			"Hookup Technician"),

	Analyst(DataDictType.Text, SectionDict.Zero, "Analyst"),

	RecorderNo(DataDictType.Text, SectionDict.Zero,
			"Recorder Number"),
	
	ErrorInBins(DataDictType.Bool, SectionDict.HolterTesting,
			"Cause exception when 'bins' is pressed"),
	
	ThrowDuringAnalysis(DataDictType.Bool, SectionDict.HolterTesting,
			"Cause exception while doing analysis"), 

	CopyFilesLocally(DataDictType.Text, SectionDict.Settings,
			"True if we should skip copying files locally for analysis and other work");

	/**
	 * This is never null after construction, because an absent section becomes SectionDict.Zero.
	 */
	private SectionDict section;
	private String description;
	private String fieldName;
	private DataDictType type;
	/**
	 * This is null when the constant gave no format, in which case getFormat builds a default from
	 * the type.
	 */
	private Format format;
	/**
	 * Maps lower-cased field names to constants and stays null until getDataMap first runs.
	 */
	private static Map<String, DataDict> dataMap = null;

	DataDict(DataDictType type, String description) {
		this(type, null, null, description);
	}

	DataDict(DataDictType type, SectionDict section, String description) {
		this(type, section, null, description);
	}

	DataDict(DataDictType type, SectionDict section, String description, Format fmt) {
		this(type, section, null, description, fmt);
	}

	DataDict(DataDictType type, SectionDict section, String name, String description) {
		this(type, section, name, description, null);
	}

	/**
	 * All other constructors delegate here. Example: TapeTimeBeg(Time, desc) arrives with a null
	 * section and name, so it is stored under SectionDict.Zero with the field name TapeTimeBeg.
	 */
	DataDict(DataDictType type, SectionDict section, String name, String description, Format fmt) {
		fieldName = name == null ? this.name() : name;
		this.section = section == null ? SectionDict.Zero : section;
		this.description = description;
		this.type = type;

		this.format = fmt;
	}

	public SectionDict getSection() {
		return this.section;
	}

	public String getDescription() {
		return this.description;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public DataDictType getType() {
		return type;
	}

	/**
	 * Both the exact constant name and the lower-cased field name are tried, whether or not the
	 * map has been built yet, so a constant whose field name differs from its name, such as
	 * ExpandStrips, is found by either. Returns null when nothing matches, and a null name throws
	 * NullPointerException.
	 */
	public static DataDict find(String name) {
		// Once the map exists, a lower-cased field-name hit is returned before valueOf is tried.
		if (dataMap != null && dataMap.containsKey(name.toLowerCase()))
			return getDataMap().get(name.toLowerCase());

		try {
			// This is an exact, case-sensitive match on constant names; a miss throws
			// IllegalArgumentException, which falls through to the field-name map.
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			// The map is built on the first miss. For example, find("DOB") fails valueOf and finds
			// DateOfBirth under the key dob.
			Map<String, DataDict> map = getDataMap();
			return map.get(name.toLowerCase());
		}
	}

	private static Map<String, DataDict> getDataMap() {

		if (dataMap != null)
			return dataMap;

		// The map is sized to the number of constants, and its keys come from getFieldName rather
		// than name().
		dataMap = new HashMap<String, DataDict>(values().length);
		for (DataDict d : values()) {
			// When two field names lower-case to the same key, the constant declared last keeps
			// it.
			dataMap.put(d.getFieldName().toLowerCase(), d);
		}
		return dataMap;
	}

	public boolean matches(SectionDict sectionName, String field) {
		// Unlike the field argument, a null section is rejected outright instead of compared.
		if (sectionName == null)
			throw new NullPointerException("Null not a valid section name");

		// Both section and field names compare exactly, case included, so matches(Zero,
		// "tapetimebeg") is false for TapeTimeBeg.
		if (matchesAllowingNulls(sectionName.getName(), this.section.getName())
				&& matchesAllowingNulls(field, this.getFieldName()))
			return true;

		return false;
	}

	public void assertSection(String name) {
		// A null name passes only if the section's name is also null.
		if (!matchesAllowingNulls(name, this.section.getName()))
			throw new IllegalArgumentException("Cannot reference field "
					+ this + " in section " + name);
	}

	/**
	 * Two nulls count as equal and one null never equals a non-null; otherwise String.equals
	 * decides, whatever the parameter names suggest is compared.
	 */
	private boolean matchesAllowingNulls(String name, String sectionName) {
		if (name == null) {
			if (sectionName == null)
				return true;
			else
				return false;
		}

		if (sectionName == null)
			return false;

		return name.equals(sectionName);
	}

	public boolean isType(DataDictType candidateType) {
		return this.type == candidateType;
	}

	public boolean matches(Sect sect, String field) {
		// Unlike the SectionDict overload, the field comparison ignores case and a null field
		// throws NullPointerException; it runs first, so the section is read only after a field
		// hit.
		boolean fieldMatch = field.equalsIgnoreCase(getFieldName());
		if (!fieldMatch)
			return false;

		boolean sectionMatch = sect.getName().equals(this.section.getName());
		return sectionMatch;
	}

	public Format getFormat() {
		// Without an explicit format, a new default is built on each call, so date and time types
		// get a fresh SimpleDateFormat every time.
		if (null == this.format)
			return getDefaultFormat();

		return this.format;
	}

	public Object parse(String fieldText) {
		Format fmt = getFormat();
		Object val;

		// Null and empty text both yield null for every type, even Int, where getEmptyValue would
		// give 0.
		if ((null == fieldText) || ("".equals(fieldText)))
			val = null;
		else
			try {
				// Example: BackupDate has no format of its own, so "26-Jun-2007" is parsed with
				// dd-MMM-yyyy into a Date.
				val = fmt.parseObject(fieldText);
			} catch (ParseException e) {
				// Unparseable text surfaces as an unchecked RuntimeException wrapping the
				// ParseException.
				throw new RuntimeException(e);
			}
		return val;
	}

	private Format getDefaultFormat() {

		switch (this.type) {
		case Int:
			return IntegerFormat.instance;

		case Text:
			return StringFormat.instance;

		case Bool:
			return HolterBooleanFormat.instance;

		// Locale.US makes month abbreviations such as Jun parse and print in English whatever the
		// default locale is.
		case Date:
			return new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

		case Time:
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss.SSS",
					Locale.US);
			return fmt;

		case Timestamp:
			return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS", Locale.US);

		// Choice values are read with IntegerFormat, as Int values are.
		case Choice:
			return IntegerFormat.getInstance(); 

		// Any type without a case above has no default and throws.
		default:
			throw new RuntimeException("No default formatter for type "
					+ this.type + " of field " + this);
		}
	}

	public boolean equals(String sectionName, String fieldName) {
		// This compares the constant name, not the field name, ignoring case, so DateOfBirth
		// matches "DateOfBirth" but not "DOB"; a null argument gives false.
		return (this.section.getName().equalsIgnoreCase(sectionName) && this
				.name().equalsIgnoreCase(fieldName));
	}

	/**
	 * @return a sensible blank value for the field type
	 */
	public Object getEmptyValue() {
		// Int and Choice give 0, Bool gives false, the date and time types give null, and Text or
		// any other type gives an empty string.
		switch (this.getType()) {
		case Int:
		case Choice:
			return new Integer(0);

		case Bool:
			return Boolean.FALSE;

		case Date:
		case Time:
		case Timestamp:
			return null;

		default:
			return "";
		}
	}
}
