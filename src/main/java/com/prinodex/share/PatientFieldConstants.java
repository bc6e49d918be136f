/*
 * Holds the string keys used for patient record fields and settings sections. The constants are
 * grouped loosely by prefix: F_ for fields and S_ for settings sections. Most values are literals,
 * but two are taken from DataDict constant names at class initialisation.
 */
package com.prinodex.share;

/** Static class with String entries for every definable Patient record entry */
public final class PatientFieldConstants {

	/**
	 * A private constructor with no other constructor means the class can never be instantiated.
	 */
	private PatientFieldConstants() { }
	/**
	 * Unlike the F_ keys below, this value is dotted and numbered rather than a field word.
	 */
	public static final String Fname 				= "pat.001";

	public static final String F_12InclMedNotCalc		= "LeadInclMedNotCalc";
	public static final String F_12RefThresh			= "LeadRefThresh";
	public static final String F_12ShowRefRatio		= "LeadRefRatio";
	
	public static final String F_labelEventsAsArtifact = "labeleventsasartifact";

	

	public static final String F_Age				= "Age";
	public static final String F_AgeUnit			= "AgeUnit";
	public static final String F_AltChan			= "AlternateChannel";
	public static final String F_AlternMax			= "SingleEventMax";
	public static final String F_AutoDiary			= "AutoStripDiary";
	public static final String F_Calibration		= "Calibration";
	/**
	 * name() is not a compile-time constant, so this value is set when the class initialises, is
	 * not inlined into other classes, and cannot be a switch case label. Renaming the DataDict
	 * constant changes this key.
	 */
	public static final String F_CountIrregularHRasAF = DataDict.CountIrregularHRAsAF.name();
	public static final String F_DateRec			= "DateRecorded";
	public static final String F_ExtraDeadTime		= "ExtraDeadTime";
	public static final String F_Gain				= "Gain";
	public static final String F_HideChan			= "HideChannel";
	public static final String F_HrateBrady			= "HRateBrady";
	public static final String F_HrateSVT			= "HRateSVT";
	public static final String F_HrateTachy			= "HRateTachy";
	public static final String F_HrateVTAC			= "HRateVTAC";
	public static final String F_IdNo				= "IdNo";
	public static final String F_IgnoreFlash		= "IgnoreFlashFile";
	public static final String F_IsEdit				= "IsEdit";
	public static final String F_IsLock				= "IsLock";  
	public static final String F_Invert				= "Invert";
	public static final String F_LenPause			= "LengthPause";
	public static final String F_ModeArtFilter		= "ModeArtifactFilter";
	public static final String F_ModeNarrowQRS		= "ModeNarrowQRS";

	public static final String F_MinimumAFLength = "MinimumAFLength";
	public static final String F_MaximumAFInterruption = "MaximumAFInterruption";

	public static final String F_Notes				= "Notes";
	
	public static final String F_PatNameLast	= "PatientNameLast";
	public static final String F_PatNameFirst	= "PatientNameFirst";
	public static final String F_PatNameMI		= "PatientNameMI";
	public static final String F_PatFullName	= "PatientName";
	
	public static final String F_PaceHrateMax		= "PaceHrateMax";
	public static final String F_PaceHrateMin		= "PaceHrateMin";
	public static final String F_PaceIntPrMax		= "PaceIntPrMax";
	public static final String F_PaceIntVpaceRMax 	= "PaceIntVpaceRMax";
	public static final String F_PaceSvpbAllowed 	= "PaceSvpbAllowed";
	public static final String F_PaceType			= "PaceType";
	public static final String F_Physician			= "Physician";
	public static final String F_PhysicianInterp	= "PhysicianInterp";
	public static final String F_PremSVPB			= "PrematuritySVPB";
	/**
	 * Follows the same rule as F_CountIrregularHRasAF: the key is whatever DataDict.DisableSVPB's
	 * name is at run time.
	 */
	public static final String F_DisableSVPB        = DataDict.DisableSVPB.name();
	public static final String F_PremVPB			= "PrematurityVPB";
	public static final String F_PrimChan			= "PrimaryChannel";
	public static final String F_ProcAutoChanSel	= "ProcAutoChanSelect";
	public static final String F_ProcAutoStSel		= "ProcAutoStSelect";
	public static final String F_ProcNumChans		= "ProcNumChans";
	public static final String F_ProcStEvents		= "ProcStEvents";
	public static final String F_RecNo				= "RecorderNo";
	public static final String F_Release			= "Release"; 
	public static final String F_RepIntervSize		= "RepIntervSize";
	public static final String F_ScanNo				= "ScanNo";
	public static final String F_SignalQuality		= "ProcSignalQuality";
	public static final String F_StDepression		= "StDepressionTime";
	public static final String F_StElevation		= "StElevationTime";
	/**
	 * The value is all lower case, unlike the capitalised StatusDate and StatusTime next to it;
	 * String.equals treats such keys as different from any differently cased spelling.
	 */
	public static final String F_Status				= "status";
	public static final String F_StatusDate			= "StatusDate";
	public static final String F_StatusTime			= "StatusTime";  
	public static final String F_StripSaveMaxSt		= "StripSaveMaxSt";
	/**
	 * This value has a lower-case "h.settings" prefix, while S_H is "h.Settings"; the two are
	 * distinct strings under String.equals.
	 */
	public static final String F_Summary			= "h.settings/summary";

	public static final String F_TimeBeg			= "TapeTimeBeg";
	public static final String F_TimeReq			= "TapeTimeReq";
	public static final String F_TimeTotal			= "TapeTimeTotal";
	public static final String F_VerificationNo		= "VerificationNo";
	
	public static final String F_AfibMinDur			= "AfibMinDuration";
	public static final String F_AfibMinSep			= "AfibMinSeparation";
	
	public static final String S_12Label			= "h.12label";
	/**
	 * The only key here written in upper case with a hyphen, so code comparing keys must use this
	 * exact spelling.
	 */
	public static final String S_DiarySel			= "DIARY-SELECTIONS";
	public static final String S_Cleric				= "Cleric";
	public static final String S_Color				= "h.Color";	
	public static final String S_Diary				= "h.Diary";
	public static final String S_Indication			= "indication";
	public static final String S_Medication			= "medication";
	public static final String S_Rhythm				= "h.Rhythm";
	public static final String S_Spectral			= "Spectral";
	public static final String S_H					= "h.Settings";
	public static final String S_H2					= "h2.Settings";
	public static final String S_Label    			= "h.Label";
	public static final String S_PatientType		= "PatientType";
	public static final String	S_QTcCalculation		= "QTcCalculation";
}
