/*
 * Declares the application's user-interface texts as ISymbol constants, plus the static machinery
 * for looking them up. Each constant is a SymbolRef built from a lookup key and usually an English
 * default text; a few also pass a true flag or a second string. Every lookup goes through
 * getDefaultSymbols. On first use it builds a SymbolSet called "Default Symbols" on top of a
 * second, lazily built "hard-coding" set. loadDefaultSymbols replaces that shared set with one
 * loaded for a working directory and locale, and resetDefaultSymbols drops it so the next lookup
 * rebuilds it. A text whose whole value begins with "$" names another symbol, which expand
 * resolves; a separate static map of substitution keys is compiled into one regex alternation.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.StrList;
import com.prinodex.share.StringTransform;
import com.prinodex.share.Strings;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Base type for one text entry. Subclasses supply getText, getHelpText and getTextList, while this
 * class holds the name field that name, toString and compareTo all read. Ordering uses that name
 * alone, so two symbols with equal names compare as 0 whatever their texts are. The class also
 * owns the shared static state below: the default and internal symbol sets, the lookup flags and
 * the substitution map. Every symbol therefore reads the same settings.
 */
public abstract class Symbol implements ISymbol {
	

	/**
	 * One logger is shared by every symbol. The two setters near the end test
	 * isLoggable(Level.FINEST) before tracing, so the trace call is skipped entirely unless that
	 * level is enabled for this class's logger.
	 */
	static Logger logger = Logger.getLogger(Symbol.class.getName());

	/**
	 * The key uses the default.ini.h. prefix, which the two 6MWA default lists further down also
	 * use. The text holds twelve '|'-separated entries, each a score, a dash and a description,
	 * running from 0 to 10 with 0.5 between the first two. Two of the entries hold filler wording
	 * rather than a description, so code that picks an entry by position still needs all twelve in
	 * place.
	 */
	public static final ISymbol BorgScale_list_default =
			new SymbolRef("default.ini.h.6mwa.borgscale.list",
				      "0 - Nothing at all|0.5 - Very, very slight (just noticeable)|1 - Very slight|2 - Slight|3 - Moderate|4 - Somewhat severe|5 - Severe|6 - Intentionally left blank|7 - Very severe|8  - Intentionally left blank|9 - Very, very sever (almost maximal)|10 - Maximal");

	/**
	 * Only a key is passed here, unlike the neighbours that also pass an English default. The
	 * Title and Message keys differ only in their last segment, which nameToKey keeps apart as
	 * diary_edit_warning_title and diary_edit_warning_message.
	 */
	public static final ISymbol Diary_Edit_Warning_Message =
			new SymbolRef("Diary.Edit.Warning.Message");

	public static final ISymbol Diary_Edit_Warning_Title =
			new SymbolRef("Diary.Edit.Warning.Title");

	/**
	 * Passes true as a third argument, as Null, ErrTitle, Delete, Title_Login and several list
	 * constants also do. The two-argument constants around it pass only a key and a default.
	 */
	public static final ISymbol Err_NoValue =
			new SymbolRef("Err.NoValue",
				      "(none)", true);

	public static final ISymbol H4WINI_Restore =
			new SymbolRef("H4W.ini.restore.backup",
				      "Restoring H4W.ini from backup");

	/**
	 * The key is dot-separated like most here; nameToKey maps it to
	 * patient_list_operation_canceled by turning each '.' into '_' and lower-casing the result.
	 */
	public static final ISymbol Patient_List_Operation_Canceled =
			new SymbolRef("Patient.List.Operation.Canceled");

	/**
	 * Three '|'-separated unit names with no spaces around the separator. Months_Month and many
	 * other lists pad each '|' with spaces instead, so any splitter applied to these texts has to
	 * cope with both styles.
	 */
	public static final ISymbol Ages_Age =
			new SymbolRef("Ages.Age",
				      "Years|Months|Days");

	public static final ISymbol Error_Flash_Problem =
			new SymbolRef("Error.Problem.Flash",
				      "Problem with the flash.dat file");

	/**
	 * The key carries a .Text suffix that the field name drops; lookups go by the key, so renaming
	 * the field has no effect on which text is found.
	 */
	public static final ISymbol EventsAsArtifacts =
			new SymbolRef("EventsAsArtifacts.Text",
				      "Label Events as Artifact");
	
	/**
	 * The text starts with '|'. A split on '|' that keeps empty strings therefore yields an empty
	 * first entry before cm and in, so index 0 is the blank choice. WeightUnits and
	 * LeadLabel_ChannelList have the same leading empty slot.
	 */
	public static final ISymbol HeightUnits_List =
			new SymbolRef("HeightUnits.List",
				      "|cm|in", true);
	
	/**
	 * Eleven entries once the leading empty slot is counted: the blank, three channel numbers and
	 * seven lead labels. Spacing inside the labels varies, so exact-text matching has to use them
	 * as written.
	 */
	public static final ISymbol LeadLabel_ChannelList =
			new SymbolRef("LeadLabel.ChannelList",
				      "|Ch1|Ch2|Ch3|CM5|lead I|lead II|leadIII|mod aVF|mod V1|modV5");

	public static final ISymbol PDF_File_Open =
			new SymbolRef("PDF.File.CurrentlyOpen");

	/**
	 * Patient_SixMinute and Patient_Type_6MWA both describe the walk test but have separate keys
	 * and defaults. A translation of one does not change the other.
	 */
	public static final ISymbol Patient_SixMinute =
			new SymbolRef("Patient.SixMinute",
				      "6 Min Walk");
	
	public static final ISymbol Patient_Type_6MWA =
			new SymbolRef("Patient.Type.6MWA",
				      "6 Minute");

	/**
	 * Each of the three entries names another symbol with a leading '$' instead of repeating its
	 * text. They point to Patient_Type_Holter, Patient_Type_Sleep and Patient_Type_6MWA. expand
	 * checks only the first character of the string it is given, so the list has to be split first
	 * and expand applied to each entry; done that way, the choices read Normal, Sleep and 6
	 * Minute.
	 */
	public static final ISymbol Patient_Type_Choices =
			new SymbolRef("Patient.Type.Choices",
				      "$Patient.Type.Holter|$Patient.Type.Sleep|$Patient.Type.6MWA",
				      true);
	
	public static final ISymbol Patient_Type_Holter =
			new SymbolRef("Patient.Type.Holter",
				      "Normal");

	public static final ISymbol Patient_Type_Sleep =
			new SymbolRef("Patient.Type.Sleep",
				      "Sleep");

	/**
	 * The key contains a space instead of dots. nameToKey replaces each space with a double
	 * underscore, so this key becomes summary__phrases.
	 */
	public static final ISymbol Phrase_Title =
			new SymbolRef("Summary Phrases");

	/**
	 * Thirteen entries separated by ' | '. Set_RecorderType lists the same recorder names in the
	 * same positions except the first and the twelfth. An index shared between the two lists keeps
	 * its meaning only while both keep that alignment.
	 */
	public static final ISymbol RecTypes_RecorderType =
			new SymbolRef("RecTypes.RecorderType",
				      "Old NEM PC Card | Cassette 2-Channel | Oxford MR-10 | Oxford MR-14 | Reynolds | Clock test | No Clock 1 mm | Cassette 3-Channel | Paced-Cassette | Clock Scope | No Clock 2 mm | - | DR180+ Flashcard");

	/**
	 * Three choices with ' | ' separators; the spaces around each bar are part of the raw text
	 * until something trims them.
	 */
	public static final ISymbol Set_Settings_FlashRecorders =
			new SymbolRef("Set.Settings.FlashRecorders",
				      "DR180+ and SD360 | DR180+ only | SD360 only");

	/**
	 * Two single-letter entries with no spaces, so a split on '|' gives exactly M and F.
	 */
	public static final ISymbol Sexs_Sex =
			new SymbolRef("Sexs.Sex",
				      "M|F");

	public static final ISymbol Title_Anal =
			new SymbolRef("Title.Anal",
				      "Analysis");

	/**
	 * The only constant here built with two strings after the key. The first is the short label;
	 * the second is a longer sentence describing the same action.
	 */
	public static final ISymbol Verbal_Redo =
			new SymbolRef("Verbal.Redo",
				      "Re-run generator",
				      "Replace the current text with a freshly generated version");

	/**
	 * Same shape as HeightUnits_List: an empty first entry, then kg and lbs, plus the true flag.
	 */
	public static final ISymbol WeightUnits =
			new SymbolRef("WeightUnits.List",
				      "|kg|lbs", true);

	/**
	 * Java identifiers cannot start with a digit, so the field gets an n prefix while the key
	 * keeps its leading 12. nameToKey turns the key into 12qt_hours. The six hour choices each
	 * double the one before, except the last step from 16 to 24.
	 */
	public static final ISymbol n12qt_Hours =
			new SymbolRef("12qt.Hours",
				      "1 | 2 | 4 | 8 | 16 | 24", true);
	




	/**
	 * The Diary.Date constants here carry keys only. The ERROR variant adds one extra segment to
	 * the After.End key, and nameToKey keeps the two apart as diary_date_after_end and
	 * diary_date_after_end_error.
	 */
	public static final ISymbol DIARY_DATE_AFTER_END =
			new SymbolRef("Diary.Date.After.End");

	public static final ISymbol DIARY_DATE_AFTER_END_ERROR =
			new SymbolRef("Diary.Date.After.End.ERROR");

	public static final ISymbol DIARY_DATE_BEFORE_START =
			new SymbolRef("Diary.Date.Before.Start");

	public static final ISymbol DIARY_DATE_OK_INVALID =
			new SymbolRef("Diary.Date.OK.Invalid");

	/**
	 * The key is all lower case. Since nameToKey lower-cases every key, a capitalised variant such
	 * as Default.TimeDomain.Label would reach the same converted name, default_timedomain_label.
	 */
	public static final ISymbol DefaultTimeDomainLabel =
			new SymbolRef("default.timedomain.label");

	/**
	 * Field and key are both Null. nameToKey reduces the key to the four-letter string null, an
	 * ordinary string that has nothing to do with the Java null reference.
	 */
	public static final ISymbol Null =
			new SymbolRef("Null",
				      "Null Object Value internal program use", true);

	/**
	 * The key is Patient.File.Locked, which is not the Patient.Already.Open key used by
	 * Patient_Already_Open further down. The two fields reach different entries despite their
	 * similar names.
	 */
	public static final ISymbol PatientAlreadyOpen =
			new SymbolRef("Patient.File.Locked");

	public static final ISymbol Patient_Start =
			new SymbolRef("Patient.Start",
				      "Start");

	public static final ISymbol Phrase_Add =
			new SymbolRef("Phrases.Add",
				      "Phrase addition text");

	/**
	 * The field name and key differ: confirmExit is looked up as Remote.Exit.Confirm. Only the key
	 * matters to lookups.
	 */
	public static final ISymbol confirmExit =
			new SymbolRef("Remote.Exit.Confirm");

	public static final ISymbol currently_uploading =
			new SymbolRef("Remote.Still.Uploading");

	public static final ISymbol remote_send_completed =
			new SymbolRef("Remote.patient.send.complete");

	public static final ISymbol remote_sending =
			new SymbolRef("Remote.patient.sending");

	public static final ISymbol remote_sending_error =
			new SymbolRef("Remote.patient.send.error");

	/**
	 * The default text is the empty string. Bar_Time, Bar_Bin_SingleCnt,
	 * Err_Time_ContrainedTimeFieldInvalid_withInterval and several Set_Spec_Range entries also
	 * default to empty.
	 */
	public static final ISymbol remote_unsent =
			new SymbolRef("Remote.patient.unsent",
				      "", true);






	/**
	 * The key spells Analysis correctly even though the field name does not. nameToKey gives
	 * apnea_analysis_running, taken from the key, not the field.
	 */
	public static final ISymbol Apnea_Analsys_Running =
			new SymbolRef("Apnea.Analysis.Running");






	/**
	 * A key with no dots. nameToKey only lower-cases it, giving applyall.
	 */
	public static final ISymbol ApplyAll =
			new SymbolRef("ApplyAll");

	/**
	 * A lower-case key. Because nameToKey lower-cases its input, Back.Export and back.export would
	 * both convert to back_export.
	 */
	public static final ISymbol Back_Export =
			new SymbolRef("back.export");






	public static final ISymbol Backup_Main_Frame_Title =
			new SymbolRef("backup.main.frame.title");

	/**
	 * The default puts '&' before one letter, as many Bar_, Patient_ and Set_ labels do. Any
	 * caller that shows the text without interpreting the '&' shows it as a literal character.
	 */
	public static final ISymbol Bar_Bin_Single =
			new SymbolRef("Bar.Bin.Single",
				      "Sin&gle");

	/**
	 * Empty default next to Bar_Bin_Single, so this entry shows nothing until a loaded set
	 * supplies a value for the key.
	 */
	public static final ISymbol Bar_Bin_SingleCnt =
			new SymbolRef("Bar.Bin.SingleCnt",
				      "");

	/**
	 * Gain and ST labels for the calibration bar. The ST one states its unit, milliseconds, inside
	 * the text, so the unit cannot be changed without changing the default.
	 */
	public static final ISymbol Bar_Cal_GainData =
			new SymbolRef("Bar.Cal.GainData",
				      "Gain");

	public static final ISymbol Bar_Cal_StData =
			new SymbolRef("Bar.Cal.StData",
				      "ST Segment (ms)");

	/**
	 * Short data-type labels for the export bar: SpO2, ST and Slope.
	 */
	public static final ISymbol Bar_Exp_O2 =
			new SymbolRef("Bar.Exp.O2",
				      "SpO2");

	public static final ISymbol Bar_Exp_ST =
			new SymbolRef("Bar.Exp.ST",
				      "ST");

	public static final ISymbol Bar_Exp_Slope =
			new SymbolRef("Bar.Exp.Slope",
				      "Slope");

	public static final ISymbol Bar_L1_Edit =
			new SymbolRef("Bar.L1.Edit",
				      "Add/&amp.Del");

	/**
	 * This and the neighbouring L1 labels mix '&' markers with plain words. Bar_L1_Strip has no
	 * marker at all.
	 */
	public static final ISymbol Bar_L1_Excl_Excl =
			new SymbolRef("Bar.L1.Excl.Excl",
				      "Exc&amp.lude");

	public static final ISymbol Bar_L1_HR =
			new SymbolRef("Bar.L1.HR",
				      "&HR");

	public static final ISymbol Bar_L1_KeepCal =
			new SymbolRef("Bar.L1.KeepCal",
				      "Kee&amp.p cal");

	public static final ISymbol Bar_L1_Ref =
			new SymbolRef("Bar.L1.Ref",
				      "Re&ference");

	public static final ISymbol Bar_L1_Strip =
			new SymbolRef("Bar.L1.Strip",
				      "Strip");

	/**
	 * Bar_L2_Hours and Bar_L3_Hours have the same default, &Hours, but separate keys. Each can be
	 * translated independently.
	 */
	public static final ISymbol Bar_L2_Hours =
			new SymbolRef("Bar.L2.Hours",
				      "&Hours");

	public static final ISymbol Bar_L2_Type =
			new SymbolRef("Bar.L2.Type",
				      "&Type");

	public static final ISymbol Bar_L3_Gain =
			new SymbolRef("Bar.L3.Gain",
				      "S&cale");

	/**
	 * Hi and Lo form a pair with plain defaults, High and Low, and no '&' marker.
	 */
	public static final ISymbol Bar_L3_Hi =
			new SymbolRef("Bar.L3.Hi",
				      "High");

	public static final ISymbol Bar_L3_Hours =
			new SymbolRef("Bar.L3.Hours",
				      "&Hours");

	public static final ISymbol Bar_L3_Lo =
			new SymbolRef("Bar.L3.Lo",
				      "Low");

	public static final ISymbol Bar_L3_Rotate =
			new SymbolRef("Bar.L3.Rotate",
				      "R&otate");

	public static final ISymbol Bar_L3_Run =
			new SymbolRef("Bar.L3.Run",
				      "&Run");

	/**
	 * The three axis labels are keyed XYZ0 to XYZ2, so the trailing digit in the key gives axis
	 * index 0, 1 and 2 for X, Y and Z. Code that builds the key from an index gets the matching
	 * letter.
	 */
	public static final ISymbol Bar_L3_XYZ0 =
			new SymbolRef("Bar.L3.XYZ0",
				      "X");

	public static final ISymbol Bar_L3_XYZ1 =
			new SymbolRef("Bar.L3.XYZ1",
				      "Y");

	public static final ISymbol Bar_L3_XYZ2 =
			new SymbolRef("Bar.L3.XYZ2",
				      "Z");

	public static final ISymbol Bar_Page_Chan =
			new SymbolRef("Bar.Page.Chan",
				      "&Lead");

	public static final ISymbol Bar_Page_Zoom =
			new SymbolRef("Bar.Page.Zoom",
				      "&Zoom");

	/**
	 * The key has numeric segments, 123 and 0. nameToKey keeps digits unchanged, giving
	 * bar_rel_123_0.
	 */
	public static final ISymbol Bar_Rel_123_0 =
			new SymbolRef("Bar.Rel.123.0",
				      "&1 Single");





	public static final ISymbol Bar_Rel_Bin =
			new SymbolRef("Bar.Rel.Bin",
				      "Bin");

	public static final ISymbol Bar_Rel_Morph =
			new SymbolRef("Bar.Rel.Morph",
				      "&Mode");

	public static final ISymbol Bar_Sig_Empty =
			new SymbolRef("Bar.Sig.Empty",
				      "Empty");

	/**
	 * Takes two format arguments in order: an integer for %d, then a string for %s. With 72 and
	 * "lead II", String.format gives "Strip HR: 72 (lead II)". Bar_Sig_HRStrip2 is the same prefix
	 * with no slots, for use without the values.
	 */
	public static final ISymbol Bar_Sig_HRStrip1 =
			new SymbolRef("Bar.Sig.HRStrip1",
				      "Strip HR: %d (%s)");

	public static final ISymbol Bar_Sig_HRStrip2 =
			new SymbolRef("Bar.Sig.HRStrip2",
				      "Strip HR:");

	/**
	 * A complete sentence with no slots, unlike the formatted strip-HR texts just above.
	 */
	public static final ISymbol Bar_Sig_SVPB_Disabled =
			new SymbolRef("Bar.Sig.SVPB.Disabled",
				      "SVPB counts were disabled");

	public static final ISymbol Bar_Sig_Sort =
			new SymbolRef("Bar.Sig.Sort",
				      "So&rt");

	/**
	 * The two x-axis labels for the signal view, time of day and RR interval. The second gives its
	 * unit, ms, in the text.
	 */
	public static final ISymbol Bar_Sig_Xaxis_24 =
			new SymbolRef("Bar.Sig.Xaxis.24",
				      "Time of day");

	public static final ISymbol Bar_Sig_Xaxis_RR =
			new SymbolRef("Bar.Sig.Xaxis.RR",
				      "RR interval (ms)");

	public static final ISymbol Bar_Sig_Yaxis =
			new SymbolRef("Bar.Sig.Yaxis",
				      "Count");

	/**
	 * Channel numbers are stored as text, "1" to "3", so a translation can change the digits or
	 * their script without touching code.
	 */
	public static final ISymbol Bar_Ss_Chan_1 =
			new SymbolRef("Bar.Ss.Chan.1",
				      "1");

	public static final ISymbol Bar_Ss_Chan_2 =
			new SymbolRef("Bar.Ss.Chan.2",
				      "2");

	public static final ISymbol Bar_Ss_Chan_3 =
			new SymbolRef("Bar.Ss.Chan.3",
				      "3");

	public static final ISymbol Bar_Ss_Channel =
			new SymbolRef("Bar.Ss.Channel",
				      "Channel");

	public static final ISymbol Bar_Time =
			new SymbolRef("Bar.Time",
				      "");

	public static final ISymbol Bar_Trend_ApneaLabel =
			new SymbolRef("Bar.Trend.ApneaLabel",
				      "Apnea");

	public static final ISymbol Bar_Trend_Data_RR =
			new SymbolRef("Bar.Trend.Data.RR",
				      "RR");

	/**
	 * Ends with a colon and a space, so whatever the caller appends after it reads as the
	 * continuation of the message. Beat_NotChanged and Beat_UndoAt follow the same pattern.
	 */
	public static final ISymbol Beat_CannotEdit =
			new SymbolRef("Beat.CannotEdit",
				      "Cannot be changed (try single beat edit): ");

	/**
	 * One %s slot for the label. Beat_ChangedCnt adds a %d: formatted with "VPB" and 3 it reads
	 * "Changed: VPB, 3 beats". Beat_Changed0 is the bare form.
	 */
	public static final ISymbol Beat_Changed =
			new SymbolRef("Beat.Changed",
				      "Changed: %s, single beat mode");

	public static final ISymbol Beat_Changed0 =
			new SymbolRef("Beat.Changed0",
				      "Changed: %s");

	public static final ISymbol Beat_ChangedCnt =
			new SymbolRef("Beat.ChangedCnt",
				      "Changed: %s, %d beats");

	public static final ISymbol Beat_NotChanged =
			new SymbolRef("Beat.NotChanged",
				      "Already: ");

	public static final ISymbol Beat_UndoAt =
			new SymbolRef("Beat.UndoAt",
				      "Undo at: ");

	public static final ISymbol BorgScale =
			new SymbolRef("borgscale",
				      "Borg Scale");

	/**
	 * Two choices separated by ' | '. The same pair of words appears in Lead_Select as QRS | ST
	 * Markers, but under a different key.
	 */
	public static final ISymbol Calibrate_Select =
			new SymbolRef("Calibrate.Select",
				      "Gain | ST markers");

	/**
	 * One %d slot, so the argument must be an integer type. Passing a String makes String.format
	 * throw IllegalFormatConversionException.
	 */
	public static final ISymbol Channel_Long =
			new SymbolRef("Channel.Long",
				      "Channel %d");

	public static final ISymbol Column_Sn =
			new SymbolRef("Column.Sn",
				      "Serial #");

	public static final ISymbol Column_Vol =
			new SymbolRef("Column.Vol",
				      "Volume");

	/**
	 * The key is Menu.Delete although the field is called Delete. Patient_List_Delete and
	 * Text_Delete have their own keys with the same default word.
	 */
	public static final ISymbol Delete =
			new SymbolRef("Menu.Delete",
				      "Delete", true);

	public static final ISymbol Dest =
			new SymbolRef("Dest");

	public static final ISymbol Diary_Event =
			new SymbolRef("Diary.Event",
				      "Event");

	public static final ISymbol Dir_Refresh =
			new SymbolRef("Dir.Refresh",
				      "New Directories");

	/**
	 * The customer-code and serial labels both end in whitespace. The trailing spaces in Dongle_SN
	 * are part of the default text and go into any string built from it.
	 */
	public static final ISymbol Dongle_CustCode =
			new SymbolRef("Dongle.CustCode",
				      "CustCode: ");

	public static final ISymbol Dongle_SN =
			new SymbolRef("Dongle.SN",
				      "SN:              ");

	/**
	 * One %d slot for a day number: with 2 it reads "Day 2".
	 */
	public static final ISymbol DrawTime_Day =
			new SymbolRef("DrawTime.Day",
				      "Day %d");

	public static final ISymbol ErrTitle =
			new SymbolRef("ErrTitle",
				      "Error", true);

	/**
	 * One %s slot, followed by newline characters that lay out a sentence and then three numbered
	 * suggestions, each on its own line. A display that ignores newlines runs them together.
	 */
	public static final ISymbol Err_Analysis_TemplateMax =
			new SymbolRef("Err.Analysis.TemplateMax",
				      "Analysis terminated after %s because the number of templates saved exceeded the maximum limit.\nPossibly, re-analyze with:\n1. Setting Signal quality to a lower level (e.g., change Excellent to Normal).\n2. Changing Primary/Alternate channel.\n3. Changing to single channel processing.");

	public static final ISymbol Err_Bundle_Button =
			new SymbolRef("Err.Bundle.Button",
				      "Create debugging bundle for Acme ");

	public static final ISymbol Err_Bundle_Failed =
			new SymbolRef("Err.Bundle.Failed",
				      "Error creating debugging bundle.  Please contact support.");

	public static final ISymbol Err_Bundle_IncludeCurrentPatient =
			new SymbolRef("Err.Bundle.IncludeCurrentPatient",
				      "Include current patient summary");

	/**
	 * %PATH is not a String.format conversion, and the text has no other slots. Passing it to
	 * String.format throws UnknownFormatConversionException, so the token can only be filled by a
	 * plain text replacement.
	 */
	public static final ISymbol Err_Bundle_Message =
			new SymbolRef("Err.Bundle.Message",
				      "Debugging Bundle Created.  Please send %PATH to support.");

	public static final ISymbol Err_CMD_File_Missing =
			new SymbolRef("Err.Cmd.File.Missing",
				      "Cmd file is missing");

	public static final ISymbol Err_CannotSendInvalid =
			new SymbolRef("Err.CannotSendInvalidPatient",
				      "Patient is not valid and cannot be sent");

	/**
	 * Asterisks frame the message as part of the default text, as in Err_DcDir and the FTP error
	 * texts below.
	 */
	public static final ISymbol Err_CopyFailed =
			new SymbolRef("Err.CopyFailed",
				      "*** Copy failed ***");

	/**
	 * A fixed sentence with no slot; the two dates involved are not part of it.
	 */
	public static final ISymbol Err_DOBafterRec =
			new SymbolRef("Err.DOBafterRec",
				      "D.O.B. later than Date recorded");

	/**
	 * Two %d slots on separate lines: the first takes the hardware key's customer code, the second
	 * the recorder's. Swapping the arguments swaps the labels silently, without any error.
	 */
	public static final ISymbol Err_DR180BadCC =
			new SymbolRef("Err.DR180BadCC",
				      "Hardware key customer code does not match the recorder's:\nHardware key: %d\nRecorder: %d");

	/**
	 * The text stops right after "(1-", so the caller has to append the month's last day and the
	 * closing parenthesis. With 30 appended plus ")" it reads "Day of month not in range (1-30)".
	 */
	public static final ISymbol Err_Date_DDrange =
			new SymbolRef("Err.Date.DDrange",
				      "Day of month not in range (1-");

	public static final ISymbol Err_Date_Incomplete =
			new SymbolRef("Err.Date.Incomplete",
				      "Date entered is not complete");

	public static final ISymbol Err_Date_MMM =
			new SymbolRef("Err.Date.MMM");

	/**
	 * The ranges 1-12 and 1850-2100 are written into these texts, not passed as arguments.
	 * Changing the accepted range means changing these defaults and every translation too.
	 */
	public static final ISymbol Err_Date_MMrange =
			new SymbolRef("Err.Date.MMrange",
				      "Month not in range (1-12): ");

	public static final ISymbol Err_Date_YYrange =
			new SymbolRef("Err.Date.YYrange",
				      "Year not in range (1850-2100): ");

	public static final ISymbol Err_DcDir =
			new SymbolRef("Err.DcDir",
				      "*** Direct Copy directory blank or not found:");

	/**
	 * Three %s slots in order: range start, range end, then the rejected value. For example,
	 * "08:00", "20:00" and "21:15" give "Time not in the range of 08:00 - 20:00: 21:15".
	 */
	public static final ISymbol Err_Diary_Range =
			new SymbolRef("Err.Diary.Range",
				      "Time not in the range of %s - %s: %s");

	/**
	 * Ends with a colon after the sentence; the list of directories is expected to follow the
	 * text.
	 */
	public static final ISymbol Err_DirBad =
			new SymbolRef("Err.DirBad",
				      "Inaccessible directories or directory name has an embedded space:");

	public static final ISymbol Err_DirInUse =
			new SymbolRef("Err.DirInUse",
				      "Directory is probably in use by Holter for Windows. Change the current patient in the Patient Information dialog, then try again.");

	public static final ISymbol Err_DirNotFound =
			new SymbolRef("Err.DirNotFound",
				      "Directory not found: ");

	/**
	 * Uses a %s slot, while Err_Mkdir nearby says the same thing with a trailing ": " for
	 * concatenation. Each constant must be filled in its own style.
	 */
	public static final ISymbol Err_Dir_CannotCreate =
			new SymbolRef("Err.Dir.CannotCreate",
				      "Directory could not be created: %s");

	public static final ISymbol Err_DongleNotFound =
			new SymbolRef("Err.DongleNotFound");

	public static final ISymbol Err_DongleNotFound_Demo =
			new SymbolRef("Err.DongleNotFound.Demo",
				      "A hardware key was NOT found.\nThe system will now run ONLY as a demo system.");

	/**
	 * The label "needed/free (MB):" names two numbers, and the caller appends them in that order.
	 */
	public static final ISymbol Err_DriveFull =
			new SymbolRef("Err.DriveFull",
				      "Drive is full - needed/free (MB):");

	public static final ISymbol Err_FileBadLen =
			new SymbolRef("Err.FileBadLen",
				      "Bad file length: ");

	public static final ISymbol Err_FileCantOpen =
			new SymbolRef("Err.FileCantOpen",
				      "Trouble opening: ");

	public static final ISymbol Err_FileNotFound =
			new SymbolRef("Err.FileNotFound",
				      "File not found: ");

	public static final ISymbol Err_FileReadOnly =
			new SymbolRef("Err.FileReadOnly",
				      "File is read-only: ");

	/**
	 * One %s slot for the flash file, then two numbered reasons on separate lines, each with its
	 * own suggested menu action.
	 */
	public static final ISymbol Err_FlashNoData =
			new SymbolRef("Err.FlashNoData",
				      "Flash file has no patient data on it: %s.  The likely reasons are:\n1. The incorrect flashcard is in the drive.  Try using a different flashcard.\n2. The wrong flashcard drive is selected.  Try File > Flashcard > Find to find the correct drive.");

	public static final ISymbol Err_FtpConnect =
			new SymbolRef("Err.FtpConnect",
				      "*** FTP: Could not connect");

	public static final ISymbol Err_FtpOpen =
			new SymbolRef("Err.FtpOpen",
				      "*** FTP: Trouble logging in");

	public static final ISymbol Err_InsertTooClose =
			new SymbolRef("Err.InsertTooClose",
				      "Insert is too close to adjacent beats: ");

	public static final ISymbol Err_InternalException =
			new SymbolRef("Err.InternalException",
				      "Internal exception case while processing patient DIR.  Closing and re-opening patient.");

	/**
	 * The two Java version messages are halves meant to sit next to each other: one gives the
	 * required version and the other the version in use, each ending with ": " for its value.
	 */
	public static final ISymbol Err_JavaOld1 =
			new SymbolRef("Err.JavaOld1",
				      "Java version necessary: ");

	public static final ISymbol Err_JavaOld2 =
			new SymbolRef("Err.JavaOld2",
				      "Version in use: ");

	public static final ISymbol Err_MagicVortex_Dir_CannotCreate =
			new SymbolRef("Err.MagicVortex.Dir.CannotCreate");

	/**
	 * Starts with a newline, so it reads as a continuation of an earlier message. Its single %d
	 * takes an integer status code.
	 */
	public static final ISymbol Err_MagicVortex_Status =
			new SymbolRef("Err.MagicVortex.Status",
				      "\nFiles were NOT tranferred.\nStatus: %d");

	public static final ISymbol Err_MagicVortex_Unknown =
			new SymbolRef("Err.MagicVortex.Unknown",
				      "Unknown MagicVortex error");

	/**
	 * Names the -file option literally, so a translation should leave that token as it is.
	 */
	public static final ISymbol Err_MismatchedQuotes =
			new SymbolRef("Err.MismatchedQuotes",
				      "Mismatched quotes with the -file option");

	public static final ISymbol Err_Mkdir =
			new SymbolRef("Err.Mkdir",
				      "Could not create directory: ");

	public static final ISymbol Err_MvSrcNotFound =
			new SymbolRef("Err.MvSrcNotFound",
				      "Rename failure, source not found: ");

	/**
	 * A complete instruction with no slot. It does not include how many rows were selected.
	 */
	public static final ISymbol Err_NoRowsSelected =
			new SymbolRef("Err.NoRowsSelected",
				      "At least one patient must be selected to delete");

	/**
	 * A fixed message for a settings combination, with no slot for which proxy is enabled.
	 */
	public static final ISymbol Err_ProxyBothOn =
			new SymbolRef("Err.ProxyBothOn",
				      "Socks and FTP proxy cannot be enabled simultaneously");

	/**
	 * Ends with ": " for the missing field name. Err_Sect_SectNotFound ends with "in " for the
	 * file name.
	 */
	public static final ISymbol Err_Sect_FieldNotFound =
			new SymbolRef("Err.Sect.FieldNotFound",
				      "Field not found: ");

	public static final ISymbol Err_Sect_SectNotFound =
			new SymbolRef("Err.Sect.SectNotFound",
				      "Section not found in ");

	/**
	 * Two %d slots: the tachycardia value first, then bradycardia. With 100 and 120 it reads
	 * "Tachycardia (100) must be greater than Bradycardia (120).".
	 */
	public static final ISymbol Err_SetScan_TachyBrady =
			new SymbolRef("Err.SetScan.TachyBrady",
				      "Tachycardia (%d) must be greater than Bradycardia (%d).");

	/**
	 * Three %s slots: range start, range end, then the offending value, after a sentence stating
	 * both the range rule and the order of max deviation between onset and end.
	 */
	public static final ISymbol Err_StEvent_Ranges =
			new SymbolRef("Err.StEvent.Ranges",
				      "All times must be in the range of %s to %s and Max deviation time must be between Onset and End: %s");

	public static final ISymbol Err_Text_Numeric =
			new SymbolRef("Err.Text.Numeric",
				      "Value must be numeric: ");

	public static final ISymbol Err_Text_Required =
			new SymbolRef("Err.Text.Required",
				      "Minimum field length: ");

	/**
	 * The default is empty, so nothing shows for this key unless a loaded set provides a text.
	 */
	public static final ISymbol Err_Time_ContrainedTimeFieldInvalid_withInterval =
			new SymbolRef("Err.Time.ContrainedTimeFieldInvalid.withInterval",
				      "");

	/**
	 * This day range is 1-15, unlike the 1-31 style bound in Err_Date_DDrange; the two texts
	 * belong to different checks.
	 */
	public static final ISymbol Err_Time_DDrange =
			new SymbolRef("Err.Time.DDrange",
				      "Days not in range (1-15): ");

	/**
	 * Like Err_Date_DDrange, the text ends at an open parenthesis, so the caller supplies the hour
	 * bounds and the closing parenthesis.
	 */
	public static final ISymbol Err_Time_HHrange =
			new SymbolRef("Err.Time.HHrange",
				      "Hours not in range (");

	public static final ISymbol Err_Time_Incomplete =
			new SymbolRef("Err.Time.Incomplete",
				      "Time entered is not complete");

	/**
	 * Minutes and seconds share the fixed 0-59 range, written into the text.
	 */
	public static final ISymbol Err_Time_MMrange =
			new SymbolRef("Err.Time.MMrange",
				      "Minutes not in range (0-59): ");

	public static final ISymbol Err_Time_SSrange =
			new SymbolRef("Err.Time.SSrange",
				      "Seconds not in range (0-59): ");

	public static final ISymbol Err_Unzip_FileNotFound =
			new SymbolRef("Err.Unzip.FileNotFound",
				      "Not found in ");

	public static final ISymbol Err_Unzip_Read =
			new SymbolRef("Err.Unzip.Read",
				      "Trouble reading ");

	/**
	 * One %s slot for the report file.
	 */
	public static final ISymbol Fatal_BadData =
			new SymbolRef("Fatal.BadData",
				      "Report file has no data in it: %s");

	/**
	 * Two %s slots: the report file name, then further detail after a blank line.
	 */
	public static final ISymbol Fatal_InUse =
			new SymbolRef("Fatal.InUse",
				      "Unable to create Acrobat report file (%s) for this patient.\nPlease check to see if the file is already opened with Acrobat.\n\n%s");

	/**
	 * Two %s slots, the container and then the missing item: with "a.zip" and "b.dat" it reads
	 * "Not found in a.zip: b.dat".
	 */
	public static final ISymbol Fatal_Zip =
			new SymbolRef("Fatal.Zip",
				      "Not found in %s: %s");

	/**
	 * The slots here are the bare words FILE, FROM and TO, not % specifiers. String.format would
	 * leave them untouched, so they are filled only by replacing those words.
	 * Patient_List_FTP_Copy_Message (COUNT) uses the same style.
	 */
	public static final ISymbol File_Sync_Permission_Error =
			new SymbolRef("File.Sync.Permission.Error",
				      "Network or file permissions error syncing FILE from FROM to TO");

	/**
	 * Key-only constant with no dots; nameToKey gives flashfound.
	 */
	public static final ISymbol FlashFound =
			new SymbolRef("FlashFound");

	public static final ISymbol Flash_Button_Cancel =
			new SymbolRef("Flash.Button.Cancel");

	public static final ISymbol Flash_Button_OK =
			new SymbolRef("Flash.Button.OK");

	public static final ISymbol Flash_Custom =
			new SymbolRef("Flash.Custom",
				      "Custom");

	public static final ISymbol Flash_File_Missing =
			new SymbolRef("Flash.File.Missing");

	public static final ISymbol Flash_Select_Window_Title =
			new SymbolRef("Flash.Select.Window.Title");

	/**
	 * Starts with a space and an open parenthesis, so it is appended directly after another status
	 * text.
	 */
	public static final ISymbol Flash_WaitAnal =
			new SymbolRef("Flash.WaitAnal",
				      " (Analysis will start ...)");

	public static final ISymbol HIS_Export =
			new SymbolRef("his.export",
				      "Export to HIS");

	public static final ISymbol HIS_Export_Window_Title =
			new SymbolRef("his.export.window.title",
				      "Export to HIS");

	/**
	 * Hour-table labels: a list entry, a Total column heading and a placeholder for an empty
	 * table.
	 */
	public static final ISymbol Hour_List_St =
			new SymbolRef("Hour.List.St",
				      "ST event");

	public static final ISymbol Hour_Table_Col_Total =
			new SymbolRef("Hour.Table.Col.Total",
				      "Total");

	public static final ISymbol Hour_Table_Empty =
			new SymbolRef("Hour.Table.Empty",
				      "(empty)");

	public static final ISymbol Insert_Warning =
			new SymbolRef("Insert.Warning",
				      "Warning -- beat will be replaced at: ");

	/**
	 * The key is a whole sentence with spaces. nameToKey turns it into
	 * internal__registration__processing__error, which matches the field name apart from case.
	 */
	public static final ISymbol Internal__registration__processing__error =
			new SymbolRef("Internal registration processing error");

	public static final ISymbol Invert_Chan =
			new SymbolRef("Invert.Chan");

	public static final ISymbol L12_3lead =
			new SymbolRef("L12.3lead",
				      "3 channel data");

	/**
	 * Asterisks mark a new entry in the edit list. Set_Description_New uses the same marking.
	 */
	public static final ISymbol L12_Edit_New =
			new SymbolRef("L12.Edit.New",
				      "*NEW*");

	public static final ISymbol L12_IJS =
			new SymbolRef("L12.IJS");

	/**
	 * Twelve '$' references to the L12_L_ constants below, in groups of four: I, aVR, V1, V4, then
	 * II, aVL, V2, V5, then III, aVF, V3, V6. Changing the order here changes positions for any
	 * caller that indexes the list.
	 */
	public static final ISymbol L12_L =
			new SymbolRef("L12.L",
				      "$L12.L.1 | $L12.L.avr | $L12.L.v1 | $L12.L.v4 | $L12.L.2 | $L12.L.avl | $L12.L.v2 | $L12.L.v5 | $L12.L.3 | $L12.L.avf | $L12.L.v3 | $L12.L.v6",
				      true);

	/**
	 * The three axis labels are keyed 0 to 2, so an axis index can build the key: lead, time, then
	 * ST level in mm.
	 */
	public static final ISymbol L12_L3_Axis_0 =
			new SymbolRef("L12.L3.Axis.0",
				      "Lead");

	public static final ISymbol L12_L3_Axis_1 =
			new SymbolRef("L12.L3.Axis.1",
				      "Time");

	public static final ISymbol L12_L3_Axis_2 =
			new SymbolRef("L12.L3.Axis.2",
				      "ST Level (mm)");

	/**
	 * The lead names have one constant each, so the '$' entries in L12_L can resolve them one by
	 * one.
	 */
	public static final ISymbol L12_L_1 =
			new SymbolRef("L12.L.1",
				      "I");

	public static final ISymbol L12_L_2 =
			new SymbolRef("L12.L.2",
				      "II");

	public static final ISymbol L12_L_3 =
			new SymbolRef("L12.L.3",
				      "III");

	public static final ISymbol L12_L_avf =
			new SymbolRef("L12.L.avf",
				      "aVF");

	public static final ISymbol L12_L_avl =
			new SymbolRef("L12.L.avl",
				      "aVL");

	public static final ISymbol L12_L_avr =
			new SymbolRef("L12.L.avr",
				      "aVR");

	public static final ISymbol L12_L_v1 =
			new SymbolRef("L12.L.v1",
				      "V1");

	public static final ISymbol L12_L_v2 =
			new SymbolRef("L12.L.v2",
				      "V2");

	public static final ISymbol L12_L_v3 =
			new SymbolRef("L12.L.v3",
				      "V3");

	public static final ISymbol L12_L_v4 =
			new SymbolRef("L12.L.v4",
				      "V4");

	public static final ISymbol L12_L_v5 =
			new SymbolRef("L12.L.v5",
				      "V5");

	public static final ISymbol L12_L_v6 =
			new SymbolRef("L12.L.v6",
				      "V6");

	/**
	 * Key only. The QRS measurement labels below hang under the L12.QRS key prefix.
	 */
	public static final ISymbol L12_QRS =
			new SymbolRef("L12.QRS");



	public static final ISymbol L12_QRS_PR =
			new SymbolRef("L12.QRS.PR",
				      "PR");

	public static final ISymbol L12_QRS_QRS =
			new SymbolRef("L12.QRS.QRS",
				      "QRS");

	public static final ISymbol L12_QRS_QTC =
			new SymbolRef("L12.QRS.QTC",
				      "QT/C");

	public static final ISymbol L12_QRS_RR =
			new SymbolRef("L12.QRS.RR",
				      "RR");

	public static final ISymbol L12_ST_JST =
			new SymbolRef("L12.ST.JST",
				      "J-ST");

	public static final ISymbol L12_ST_STmm =
			new SymbolRef("L12.ST.STmm",
				      "ST (mm)");

	public static final ISymbol L12_Settings =
			new SymbolRef("L12.Settings",
				      " %s   samp rate: %s,  display: %ss,  scaling: %s\u00b5v");

	/**
	 * The automatic and manual exclusion banners are written in capitals; the case is part of the
	 * default text.
	 */
	public static final ISymbol L12_Skip_Auto =
			new SymbolRef("L12.Skip.Auto",
				      "STRIP AUTOMATICALLY EXCLUDED");

	public static final ISymbol L12_Skip_Man =
			new SymbolRef("L12.Skip.Man",
				      "STRIP MANUALLY EXCLUDED");

	public static final ISymbol L12_Trend_QTC =
			new SymbolRef("L12.Trend.QTC",
				      "QTC");

	public static final ISymbol L12_Trend_QTD =
			new SymbolRef("L12.Trend.QTD",
				      "QTD");

	public static final ISymbol Label_Dirs =
			new SymbolRef("Label.Dirs",
				      "Patient directories");

	/**
	 * A key containing an underscore and no dots; nameToKey leaves it as lang_2.
	 */
	public static final ISymbol Lang_2 =
			new SymbolRef("Lang_2");

	public static final ISymbol Lead_Measure =
			new SymbolRef("Lead.Measure",
				      "Actual | Average");

	public static final ISymbol Lead_Select =
			new SymbolRef("Lead.Select",
				      "QRS | ST Markers");

	/**
	 * Twenty-eight entries: four general orders, then one elevation entry per lead and one
	 * depression entry per lead, each set in the same twelve-lead order. A position past the first
	 * four encodes both the lead and the direction.
	 */
	public static final ISymbol Lead_Sort =
			new SymbolRef("Lead.Sort",
				      "Time | Elev./Depr. | Elevation | Depression | I elevation | II elevation | III elevation | aVr elevation | aVl elevation | aVf elevation | V1 elevation | V2 elevation | V3 elevation | V4 elevation | V5 elevation | V6 elevation | I depression | II depression | III depression | aVr depression | aVl depression | aVf depression | V1 depression | V2 depression | V3 depression | V4 depression | V5 depression | V6 depression");

	/**
	 * LinkDone and Link_Done are different keys with different defaults. nameToKey turns them into
	 * linkdone and link_done, which do not collide.
	 */
	public static final ISymbol LinkDone =
			new SymbolRef("LinkDone",
				      "Link success ... exit");

	public static final ISymbol Link_AlreadySent =
			new SymbolRef("Link.AlreadySent",
				      "File already transferred");

	public static final ISymbol Link_Dc =
			new SymbolRef("Link.Dc",
				      "Direct Copy");

	public static final ISymbol Link_Delay =
			new SymbolRef("Link.Delay",
				      "Link Delay  ... counting down ...");

	public static final ISymbol Link_Done =
			new SymbolRef("Link.Done",
				      "Success");

	/**
	 * Begins with a bracketed context marker inside the text, as the FTP and copy errors above do.
	 */
	public static final ISymbol Link_Err_Email =
			new SymbolRef("Link.Err.Email",
				      "*** Main: E-mail cannot be sent if either the Mail server/Destination email is blank");

	public static final ISymbol Link_Failed =
			new SymbolRef("Link.Failed",
				      "Link failed ... counting down ...");

	public static final ISymbol Link_Retry =
			new SymbolRef("Link.Retry",
				      "Retry");

	public static final ISymbol Link_Stop =
			new SymbolRef("Link.Stop",
				      "STOP");

	public static final ISymbol Link_Stopped =
			new SymbolRef("Link.Stopped",
				      "Link stopped");

	public static final ISymbol Mail_Good =
			new SymbolRef("Mail.Good",
				      "Successfull");

	public static final ISymbol Mail_Sending =
			new SymbolRef("Mail.Sending",
				      "Sending email to");

	public static final ISymbol Main_Text_Transfer =
			new SymbolRef("Main.Text.Transfer",
				      "Transferred");

	public static final ISymbol Menu_File =
			new SymbolRef("Menu.File",
				      "File");

	/**
	 * The spaces inside the default pad the shortcut hint away from the label. They are ordinary
	 * characters, so they shift if the label's length changes.
	 */
	public static final ISymbol Menu_File_Open =
			new SymbolRef("Menu.File.Open",
				      "Open                          ctrl-o");

	/**
	 * The whole default begins with '$'. expand therefore strips it and returns the text of the
	 * Mod.Add symbol, got through ensureSymbol on the default set.
	 */
	public static final ISymbol Mod_Add_Button =
			new SymbolRef("Mod.Add.Button",
				      "$Mod.Add");

	/**
	 * Twelve month abbreviations with spaced separators, plus the true flag; position n-1 holds
	 * month n.
	 */
	public static final ISymbol Months_Month =
			new SymbolRef("Months.Month",
				      "Jan | Feb | Mar | Apr | May | Jun | Jul | Aug | Sep | Oct | Nov | Dec", true);

	public static final ISymbol Morph_Paced =
			new SymbolRef("Morph.Paced",
				      "&P");

	public static final ISymbol Msg_Copy =
			new SymbolRef("Msg.Copy",
				      "Backup");

	public static final ISymbol Msg_ImplicitFTP_Warning =
			new SymbolRef("Msg.ImplicitFTP.Warning",
				      "Attempting to connect with Implicit FTP.  If the server does not support this it will not respond.");

	public static final ISymbol NewPatient =
			new SymbolRef("NewPatient");

	public static final ISymbol No_Valid_License =
			new SymbolRef("no.valid.license",
				      "No valid license found");

	public static final ISymbol OK_Ann_Find_Save =
			new SymbolRef("OK.Ann.Find.Save",
				      "Report saved to: ");

	public static final ISymbol OK_MagicVortex_Success =
			new SymbolRef("OK.MagicVortex.Success",
				      "MagicVortex in progress - file(s) sent: %s");

	/**
	 * Five durations with no spaces. 3.75 secs comes after 60 secs, so the entries are not in
	 * ascending order and a position cannot be read as a rank.
	 */
	public static final ISymbol PageExpand_Seconds =
			new SymbolRef("PageExpand.Seconds",
				      "7.5 secs|15 secs|30 secs|60 secs|3.75 secs");

	/**
	 * Five gain factors, each double the one before, from 0.25 to 4.0.
	 */
	public static final ISymbol Page_Gain =
			new SymbolRef("Page.Gain",
				      "0.25 | 0.50 | 1.0 | 2.0 | 4.0", true);

	public static final ISymbol Page_Num =
			new SymbolRef("Page.Num",
				      "Page: ");

	public static final ISymbol Page_Num_Read =
			new SymbolRef("Page.Num.Read",
				      "Reading Page: ");

	public static final ISymbol Page_Num_Write =
			new SymbolRef("Page.Num.Write",
				      "Writing Page: ");

	/**
	 * The two relabel modes; h_Page_RelMode further down is the label shown next to this choice.
	 */
	public static final ISymbol Page_RelMode =
			new SymbolRef("Page.RelMode",
				      "All matches | Single beat");

	public static final ISymbol Page_Text_Beats =
			new SymbolRef("Page.Text.Beats",
				      "%s: %d beats");

	/**
	 * Seven zoom spans, each double the previous one, from 30 seconds to 32 minutes.
	 */
	public static final ISymbol Page_Zoom =
			new SymbolRef("Page.Zoom",
				      "30 seconds | 1 minute | 2 minutes | 4 minutes | 8 minutes | 16 minutes | 32 minutes");

	public static final ISymbol Pat_Zip =
			new SymbolRef("Pat.Zip",
				      "Archive name");




	/**
	 * This, Patient_Lock_Stolen and Patient_Locked all default to "Patient is Locked" under three
	 * different keys, so a translation can tell them apart.
	 */
	public static final ISymbol Patient_Already_Open =
			new SymbolRef("Patient.Already.Open",
				      "Patient is Locked");

	public static final ISymbol Patient_Copy_Canceled =
			new SymbolRef("Patient.Copy.Canceled",
				      "Flash copy canceled copying flashcard");

	/**
	 * The flashcard copy messages below form one set: the copied state, starting another copy and
	 * stopping.
	 */
	public static final ISymbol Patient_Copy_Remove =
			new SymbolRef("Patient.Copy.Remove",
				      "Patient copied (remove flashcard)");

	public static final ISymbol Patient_Copy_StartNew =
			new SymbolRef("Patient.Copy.StartNew",
				      "Copy different flashcard");

	public static final ISymbol Patient_Copy_Stop =
			new SymbolRef("Patient.Copy.Stop",
				      "Stop copying flashcard");

	public static final ISymbol Patient_DemoName =
			new SymbolRef("Patient.DemoName",
				      "Demo Patient");

	public static final ISymbol Patient_Diary =
			new SymbolRef("Patient.Diary",
				      "&Diary");

	public static final ISymbol Patient_List =
			new SymbolRef("Patient.List",
				      "&List");

	public static final ISymbol Patient_List_Back_Full =
			new SymbolRef("Patient.List.Back.Full",
				      "Full");

	public static final ISymbol Patient_List_Back_Rep =
			new SymbolRef("Patient.List.Back.Rep",
				      "Report");

	public static final ISymbol Patient_List_Backup =
			new SymbolRef("Patient.List.Backup",
				      "Backup");

	public static final ISymbol Patient_List_Delete =
			new SymbolRef("Patient.List.Delete",
				      "Delete");

	public static final ISymbol Patient_List_Dialog_Title =
			new SymbolRef("Patient.List.Dialog.Title");

	public static final ISymbol Patient_List_FTP =
			new SymbolRef("Patient.List.FTP");

	/**
	 * This key begins with '$', as do the FTP Delete and Dir keys below. nameToKey strips one
	 * leading '$', so isDefined looks it up as patient_list_ftp_browse, while valueOf receives
	 * whatever string it is given, unchanged.
	 */
	public static final ISymbol Patient_List_FTP_Browse =
			new SymbolRef("$Patient.List.FTP.Browse");

	public static final ISymbol Patient_List_FTP_Copy =
			new SymbolRef("Patient.List.FTP.Copy");

	public static final ISymbol Patient_List_FTP_Copy_Message =
			new SymbolRef("Patient.List.FTP.Copy.Message",
				      "No room to copy.  Select a space with at least %COUNT open slots after it");

	public static final ISymbol Patient_List_FTP_Delete =
			new SymbolRef("$Patient.List.FTP.Delete");

	public static final ISymbol Patient_List_FTP_Dir =
			new SymbolRef("$Patient.List.FTP.Dir");




	/**
	 * Both list markers start with a space and three asterisks, so they read as suffixes appended
	 * after another entry.
	 */
	public static final ISymbol Patient_List_FlashFound =
			new SymbolRef("Patient.List.FlashFound",
				      " *** Flash file found");

	public static final ISymbol Patient_List_New =
			new SymbolRef("Patient.List.New",
				      " *** New");

	public static final ISymbol Patient_Lock_Steal_Confirm =
			new SymbolRef("Patient.Lock.Steal.Confirm",
				      "Are you sure you want to break the lock?");

	public static final ISymbol Patient_Lock_Stolen =
			new SymbolRef("Patient.Lock.Stolen",
				      "Patient is Locked");

	public static final ISymbol Patient_Locked =
			new SymbolRef("Patient.Locked",
				      "Patient is Locked");

	/**
	 * Next and previous use arrow-like characters instead of words.
	 */
	public static final ISymbol Patient_Next =
			new SymbolRef("Patient.Next",
				      ">>");

	public static final ISymbol Patient_Prev =
			new SymbolRef("Patient.Prev",
				      "<<");

	public static final ISymbol Patient_Reanal =
			new SymbolRef("Patient.Reanal",
				      "Re-analyze");

	public static final ISymbol Patients =
			new SymbolRef("Patients",
				      "Change columns using combo boxes, re-order in the backup screen by dragging the columns.");

	public static final ISymbol Print_Date =
			new SymbolRef("Print.Date",
				      "Date:");

	public static final ISymbol Print_Of =
			new SymbolRef("Print.Of",
				      "of");

	public static final ISymbol Print_Page =
			new SymbolRef("Print.Page");

	public static final ISymbol Print_Printing =
			new SymbolRef("Print.Printing",
				      "Printing ...");

	/**
	 * The key starts with a dot. nameToKey turns that dot into a leading underscore, giving
	 * _qtccalculation.
	 */
	public static final ISymbol QTC_Label =
			new SymbolRef(".QTcCalculation",
				      "QTC Calculation");

	/**
	 * Four formula names with no spaces around '|', plus the true flag.
	 */
	public static final ISymbol QTC_Options =
			new SymbolRef("QTC.options",
				      "Bazett|Framingham|Frederica|Hodges", true);

	public static final ISymbol Rel_Morph =
			new SymbolRef("Rel.Morph");




	public static final ISymbol Remote_Receive_Dialog_Title =
			new SymbolRef("Remote.Receive_Dialog.Title");

	public static final ISymbol Remote_Title_About =
			new SymbolRef("Remote.Title.About",
				      "About");

	public static final ISymbol Rep_Headings_List =
			new SymbolRef("Rep.Headings.List");

	public static final ISymbol Rep_List_Line =
			new SymbolRef("Rep.List.Line",
				      "Line %d");

	public static final ISymbol Rep_Table_Col_Ful =
			new SymbolRef("Rep.Table.Col.Ful",
				      "Intervals");

	public static final ISymbol Rep_Table_Col_Rep =
			new SymbolRef("Rep.Table.Col.Rep",
				      "Reports");

	public static final ISymbol Rep_Table_Full =
			new SymbolRef("Rep.Table.Full");

	public static final ISymbol Rep_Table_Report =
			new SymbolRef("Rep.Table.Report");

	/**
	 * The key ends in .Name while the field is Report_No_Default. The default describes how the
	 * text is used, not a report name.
	 */
	public static final ISymbol Report_No_Default =
			new SymbolRef("Rep.No.Default.Name",
				      "Report name used when there is no default report");

	public static final ISymbol ReportsNarrativeComments =
			new SymbolRef("reports.narrative.comments",
				      "Comments");

	public static final ISymbol ReportsNarrativeSummary =
			new SymbolRef("reports.narrative.summary",
				      "Summary");

	public static final ISymbol S000_desc =
			new SymbolRef("S000.desc",
				      "Custom");

	public static final ISymbol SD360_PaceWidthDetection =
			new SymbolRef("SD360.PaceWidthDetection",
				      "Pace detection", true);

	public static final ISymbol SD360_SampleRate =
			new SymbolRef("SD360.SampleRate",
				      "Sampling rate", true);

	public static final ISymbol SD360_SampleStorageFormat =
			new SymbolRef("SD360.SampleStorageFormat",
				      "Recording mode", true);

	public static final ISymbol SD360x_PaceWidthDetection =
			new SymbolRef("SD360x.PaceWidthDetection",
				      "None | Narrow | Wide narrow | Normal", true);

	public static final ISymbol SD360x_Permitted =
			new SymbolRef("SD360x.Permitted",
				      "0x103 0x003 0x100 0x011 0x013 0x023 ", true);

	public static final ISymbol SD360x_SampleRate =
			new SymbolRef("SD360x.SampleRate",
				      "180 | 360 | 720", true);

	public static final ISymbol SD360x_SampleStorageFormat =
			new SymbolRef("SD360x.SampleStorageFormat",
				      "High resolution | Normal", true);

	/**
	 * One %d slot for milliseconds, followed by a trailing space. Scan_Message explains the keys
	 * that change it.
	 */
	public static final ISymbol Scan_Delay =
			new SymbolRef("Scan.Delay",
				      "%d ms. delay ");

	public static final ISymbol Scan_Message =
			new SymbolRef("Scan.Message",
				      "'-' to slow down and '+' to speed up");

	/**
	 * Five scales from 5000 down to 1000 in steps of 1000, so position 0 is the largest.
	 */
	public static final ISymbol Scatter_Scale =
			new SymbolRef("Scatter.Scale",
				      "5000 | 4000 | 3000 | 2000 | 1000", true);

	public static final ISymbol Scatter_Type =
			new SymbolRef("Scatter.Type",
				      "Normal | Ventricular | Supraventricular | All", true);

	public static final ISymbol Set_Chan =
			new SymbolRef("Set.Chan",
				      "Chan 1 | Chan 2 | Chan 3");

	/**
	 * Marks a new type with asterisks like L12_Edit_New; the two have separate keys.
	 */
	public static final ISymbol Set_Description_New =
			new SymbolRef("Set.Description.New",
				      "*** New type ***");

	public static final ISymbol Set_Err_Pop =
			new SymbolRef("Set.Err.Pop",
				      "E-mail cannot be checked if Mail server/Destination email is blank");

	public static final ISymbol Set_List_Add =
			new SymbolRef("Set.List.Add",
				      "&Add");

	public static final ISymbol Set_List_Clr =
			new SymbolRef("Set.List.Clr",
				      "Delete all");

	public static final ISymbol Set_List_Del =
			new SymbolRef("Set.List.Del",
				      "&Delete");

	public static final ISymbol Set_List_List =
			new SymbolRef("Set.List.List",
				      "Cursor up or down to select an entry. Hit Del key to delete an entry.");

	public static final ISymbol Set_List_List_Label =
			new SymbolRef("Set.List.List.Label",
				      "Cursor up or down to select an entry to replace.");

	public static final ISymbol Set_List_Rep =
			new SymbolRef("Set.List.Rep",
				      "&Replace");

	/**
	 * Set_Main_Browse_Exe and Settings_Browse_Exe share the same file-filter text under different
	 * keys.
	 */
	public static final ISymbol Set_Main_Browse_Exe =
			new SymbolRef("Set.Main.Browse.Exe",
				      "Exe (*.exe)");

	public static final ISymbol Set_PrintAnnotate =
			new SymbolRef("Set.PrintAnnotate",
				      "Labels | RR | Heart rate | None");

	/**
	 * Thirteen entries aligned by position with RecTypes_RecorderType. Here the first entry is '-'
	 * and the twelfth is "Not supported".
	 */
	public static final ISymbol Set_RecorderType =
			new SymbolRef("Set.RecorderType",
				      "- | Cassette 2-Channel | Oxford MR-10 | Oxford MR-14 | Reynolds | Clock test | No Clock 1 mm | Cassette 3-Channel | Paced-Cassette | Clock Scope | No Clock 2 mm | Not supported | DR180+ Flashcard");

	public static final ISymbol Set_RecorderType_OxiOnly =
			new SymbolRef("Set.RecorderType.OxiOnly",
				      "PC card");

	public static final ISymbol Set_Report_Config =
			new SymbolRef("Set.Report.Config",
				      "&Mod files");

	public static final ISymbol Set_Report_Edit =
			new SymbolRef("Set.Report.Edit",
				      "Configure");

	public static final ISymbol Set_Report_Heading =
			new SymbolRef("Set.Report.Heading",
				      "Report heading");

	public static final ISymbol Set_Report_New =
			new SymbolRef("Set.Report.New",
				      "Copy");

	public static final ISymbol Set_Save =
			new SymbolRef("Set.Save");

	public static final ISymbol Set_Scan_Channels =
			new SymbolRef("Set.Scan.Channels",
				      "Channel 1 | Channel 2 | Channel 3");

	public static final ISymbol Set_Scan_FullDisclosure =
			new SymbolRef("Set.Scan.FullDisclosure",
				      "None | One channel | Two channels");

	public static final ISymbol Set_Scan_Paced =
			new SymbolRef("Set.Scan.Paced",
				      "Not paced | VVI | AV sequential | DDD");

	public static final ISymbol Set_Scan_SignalQuality =
			new SymbolRef("Set.Scan.SignalQuality",
				      "Research | Excellent | Normal");

	public static final ISymbol Set_Settings_Annotate =
			new SymbolRef("Set.Settings.Annotate",
				      "RR | Heart rate");

	public static final ISymbol Set_Settings_Calibration =
			new SymbolRef("Set.Settings.Calibration",
				      "Manual | Auto: Cal Pulse | Auto: R-wave");

	public static final ISymbol Set_Settings_StMeasurement =
			new SymbolRef("Set.Settings.StMeasurement",
				      "J-point | ST segment");

	public static final ISymbol Set_Settings_StripSort =
			new SymbolRef("Set.Settings.StripSort",
				      "Label | Time");

	/**
	 * The a/b range names combine into the h_Spec2d1_RangeNN labels further down. Range1 gives
	 * "ULF" + "USR1" = "ULF USR1", Range3 gives "" + "VLF" = "VLF", and Range7 gives "Total" +
	 * "USR3" = "Total USR3". An empty a-part leaves only the b-part.
	 */
	public static final ISymbol Set_Spec_Range1a =
			new SymbolRef("Set.Spec.Range1a",
				      "ULF");

	public static final ISymbol Set_Spec_Range1b =
			new SymbolRef("Set.Spec.Range1b",
				      "USR1");

	public static final ISymbol Set_Spec_Range2a =
			new SymbolRef("Set.Spec.Range2a",
				      "VLF");

	public static final ISymbol Set_Spec_Range2b =
			new SymbolRef("Set.Spec.Range2b",
				      "USR2");

	/**
	 * Ranges 3 to 6 have an empty a-part, which is why their h_Spec2d1 labels hold a single word.
	 */
	public static final ISymbol Set_Spec_Range3a =
			new SymbolRef("Set.Spec.Range3a",
				      "");

	public static final ISymbol Set_Spec_Range3b =
			new SymbolRef("Set.Spec.Range3b",
				      "VLF");

	public static final ISymbol Set_Spec_Range4a =
			new SymbolRef("Set.Spec.Range4a",
				      "");

	public static final ISymbol Set_Spec_Range4b =
			new SymbolRef("Set.Spec.Range4b",
				      "LF");

	public static final ISymbol Set_Spec_Range5a =
			new SymbolRef("Set.Spec.Range5a",
				      "");

	public static final ISymbol Set_Spec_Range5b =
			new SymbolRef("Set.Spec.Range5b",
				      "HF");

	public static final ISymbol Set_Spec_Range6a =
			new SymbolRef("Set.Spec.Range6a",
				      "");

	public static final ISymbol Set_Spec_Range6b =
			new SymbolRef("Set.Spec.Range6b",
				      "Total");

	public static final ISymbol Set_Spec_Range7a =
			new SymbolRef("Set.Spec.Range7a",
				      "Total");

	public static final ISymbol Set_Spec_Range7b =
			new SymbolRef("Set.Spec.Range7b",
				      "USR3");

	public static final ISymbol Set_Spectral_Extrapolate =
			new SymbolRef("Set.Spectral.Extrapolate",
				      "Restart | Interpolation");

	public static final ISymbol Set_Spectral_Size =
			new SymbolRef("Set.Spectral.Size",
				      "100 | 300");

	/**
	 * Nine spacing values with spaced separators, plus the true flag.
	 */
	public static final ISymbol Set_Spectral_Spacing =
			new SymbolRef("Set.Spectral.Spacing",
				      "1 | 2 | 3 | 4 | 5 | 6 | 10 | 20 | 30", true);

	public static final ISymbol Set_Spectral_Window =
			new SymbolRef("Set.Spectral.Window",
				      "None | Hamming 1 | Hamming 2 | Triangle");

	/**
	 * Six channel masks: the three single channels, then the three pairs.
	 */
	public static final ISymbol Set_Verbal_MaskFull =
			new SymbolRef("Set.Verbal.MaskFull",
				      "Chan 1 | Chan 2 | Chan 3 | Chan 1 & 2 | Chan 1 & 3 | Chan 2 & 3");

	public static final ISymbol Set_Verbal_MaskStrip =
			new SymbolRef("Set.Verbal.MaskStrip",
				      "Both | Automatic | Manual");

	public static final ISymbol Settings_Browse_Exe =
			new SymbolRef("Settings.Browse.Exe",
				      "Exe (*.exe)");

	public static final ISymbol Settings_Justify =
			new SymbolRef("Settings.Justify");

	public static final ISymbol Settings_License =
			new SymbolRef("settings_license",
				      "License key");

	public static final ISymbol Settings_Main_Frame_Title =
			new SymbolRef("Settings.Main.Frame.Title");

	/**
	 * Twenty-one tab keys with no spaces. Each entry, with "Tab." put in front, matches the key of
	 * a Tab_ constant in this class. Tab.Colors has a constant but no entry here.
	 */
	public static final ISymbol Settings_Tabs =
			new SymbolRef("Settings.Tabs",
				      "Main|List.h.Diary|How|List.h.Indication|List.h.Label|List.h.Medication|Miscellaneous|Oxi|Report|Research|List.h.Rhythm|Scan|Spec|HRV|What|Page|Trend|12Lead|List.h.12Label|SD360|6MWA", true);

	public static final ISymbol Settings_UpdateDst =
			new SymbolRef("Settings.UpdateDst",
				      "Indicates the location where the update is to be placed.");

	public static final ISymbol Settings_UpdateSrc =
			new SymbolRef("Settings.UpdateSrc",
				      "Indicates the file that contains the updated Holter software.");

	/**
	 * Six interval values in ascending order, plus the true flag.
	 */
	public static final ISymbol Sig_Interval =
			new SymbolRef("Sig.Interval",
				      "5 | 10 | 15 | 20 | 30 | 60", true);

	public static final ISymbol Sig_Sort =
			new SymbolRef("Sig.Sort",
				      "RR interval | Time | 24 hours");

	public static final ISymbol Sig_Sort_Run =
			new SymbolRef("Sig.Sort.Run",
				      "Run length");

	/**
	 * Twenty-eight strip types. The last two, Normal and All, are broader than the specific types
	 * before them, so they should stay at the end if positions are used.
	 */
	public static final ISymbol Sig_Type =
			new SymbolRef("Sig.Type",
				      "VPB | Early VPB | VPB pair | VTAC | Bigeminy | Trigeminy | Quadrigeminy | R on T | SVPB | SVPB pair | SVT | Aberrant SVPB | V. paced | A. paced | AV paced | Sense failure | Saved strips | ST event | Capture failure | Inhibition | Pause | Diary or event | Irregular RR | Questionable | HR strips | Artifact | Normal | All");

	public static final ISymbol SixMinute_Reasons =
			new SymbolRef("6MWA.Reasons",
				      "Reasons for Stop");

	/**
	 * The two 6MWA default lists share the default.ini.h.6mwa prefix with BorgScale_list_default,
	 * and each holds four entries with no spaces.
	 */
	public static final ISymbol SixMinute_Reasons_default =
			new SymbolRef("default.ini.h.6mwa.reasons.list",
				      "SOB|Fatigue|Pain|Leg Cramp");

	public static final ISymbol SixMinute_walkpace_default =
			new SymbolRef("default.ini.h.6mwa.walkpace.list",
				      "Slow|Moderate|Fast|Unsteady");

	public static final ISymbol Spec24hr_Type =
			new SymbolRef("Spec24hr.Type",
				      "Log | Linear");

	/**
	 * Six hour spans with the true flag. Unlike n12qt_Hours, this list ends 12, 24.
	 */
	public static final ISymbol Spec2d1_Hours =
			new SymbolRef("Spec2d1.Hours",
				      "1 | 2 | 4 | 8 | 12 | 24", true);

	/**
	 * The field name and key differ; lookups use Patient.starttime.changed, whose mixed case
	 * nameToKey folds to patient_starttime_changed.
	 */
	public static final ISymbol StarTimeChangeWarning =
			new SymbolRef("Patient.starttime.changed");

	public static final ISymbol StatusBar_Internal_Error =
			new SymbolRef("StatusBar.Internal.Error");

	public static final ISymbol Strip_Edit_Seconds =
			new SymbolRef("Strip.Edit.Seconds",
				      "seconds");

	public static final ISymbol Strip_Edit_Single =
			new SymbolRef("Strip.Edit.Single",
				      "1 strip ");

	public static final ISymbol Strip_Records =
			new SymbolRef("Strip.Records",
				      "Strip count:");

	/**
	 * The %c slot takes a char or Character. "%c" with 'A' gives " (ch A)", and a String argument
	 * makes String.format throw.
	 */
	public static final ISymbol Strip_ST_chan =
			new SymbolRef("Strip.ST.chan",
				      " (ch %c)");

	/**
	 * Big and Small differ only by the trailing colon.
	 */
	public static final ISymbol Strip_Saved_Big =
			new SymbolRef("Strip.Saved.Big",
				      "saved:");

	public static final ISymbol Strip_Saved_Small =
			new SymbolRef("Strip.Saved.Small",
				      "saved");

	/**
	 * The Tab_ constants supply each settings tab's caption. Settings_Tabs lists their keys
	 * without the "Tab." prefix.
	 */
	public static final ISymbol Tab_12Lead =
			new SymbolRef("Tab.12Lead",
				      "12 Lead");



	public static final ISymbol Tab_6MWA =
			new SymbolRef("Tab.6MWA",
				      "6-Minute Walk Assessment");

	public static final ISymbol Tab_Colors =
			new SymbolRef("Tab.Colors",
				      "Colors");

	public static final ISymbol Tab_HRV =
			new SymbolRef("Tab.HRV",
				      "Spectral HRV");

	public static final ISymbol Tab_How =
			new SymbolRef("Tab.How",
				      "How Often Strips Auto Save");

	public static final ISymbol Tab_List_h_12Label =
			new SymbolRef("Tab.List.h.12Label",
				      "12 Lead List");

	public static final ISymbol Tab_List_h_Diary =
			new SymbolRef("Tab.List.h.Diary",
				      "Diary");

	public static final ISymbol Tab_List_h_Indication =
			new SymbolRef("Tab.List.h.Indication",
				      "Indication");

	public static final ISymbol Tab_List_h_Label =
			new SymbolRef("Tab.List.h.Label",
				      "Label");

	public static final ISymbol Tab_List_h_Medication =
			new SymbolRef("Tab.List.h.Medication",
				      "Medication");

	public static final ISymbol Tab_List_h_Rhythm =
			new SymbolRef("Tab.List.h.Rhythm",
				      "Rhythm");

	public static final ISymbol Tab_Main =
			new SymbolRef("Tab.Main",
				      "Main");

	public static final ISymbol Tab_Miscellaneous =
			new SymbolRef("Tab.Miscellaneous",
				      "Miscellaneous");

	public static final ISymbol Tab_Oxi =
			new SymbolRef("Tab.Oxi",
				      "Oximetry");

	public static final ISymbol Tab_Page =
			new SymbolRef("Tab.Page",
				      "Page/Saved Strips/Critical Events/Superimposition/Calibration");

	public static final ISymbol Tab_Report =
			new SymbolRef("Tab.Report",
				      "Report");

	public static final ISymbol Tab_Research =
			new SymbolRef("Tab.Research",
				      "Research");

	public static final ISymbol Tab_SD360 =
			new SymbolRef("Tab.SD360",
				      "SD360");

	public static final ISymbol Tab_Scan =
			new SymbolRef("Tab.Scan",
				      "Scanning Criteria");

	public static final ISymbol Tab_Spec =
			new SymbolRef("Tab.Spec",
				      "Spectral Settings");

	public static final ISymbol Tab_Trend =
			new SymbolRef("Tab.Trend",
				      "Trend/Lorenz Plot");

	public static final ISymbol Tab_What =
			new SymbolRef("Tab.What",
				      "What Strips to Auto Save");

	public static final ISymbol Table =
			new SymbolRef("Table");

	public static final ISymbol Table_Sort =
			new SymbolRef("Table.Sort",
				      "Click any column heading to sort ascending for that field. Click again to sort descending.");

	public static final ISymbol Text_Apply =
			new SymbolRef("Text.Apply",
				      "Save without exiting.");

	public static final ISymbol Text_Cancel =
			new SymbolRef("Text.Cancel",
				      "Exit without saving.");

	public static final ISymbol Text_CpSkip =
			new SymbolRef("Text.CpSkip",
				      "Skip ");

	public static final ISymbol Text_Delete =
			new SymbolRef("Text.Delete",
				      "Delete");

	public static final ISymbol Text_Done =
			new SymbolRef("Text.Done",
				      "Exit the dialog.");

	public static final ISymbol Text_New =
			new SymbolRef("Text.New",
				      "New Patient.");

	public static final ISymbol Text_Ok =
			new SymbolRef("Text.Ok",
				      "Save and exit.");

	public static final ISymbol Text_Open =
			new SymbolRef("Text.Open",
				      "Open Patient.");

	public static final ISymbol Text_Print =
			new SymbolRef("Text.Print",
				      "&Print");

	public static final ISymbol Text_Saved =
			new SymbolRef("Text.Saved",
				      "Saved");

	/**
	 * A column heading whose spacing lines up with a fixed-width listing; changing a column width
	 * means re-spacing this text.
	 */
	public static final ISymbol Text_Unzip_Ok_Heading =
			new SymbolRef("Text.Unzip.Ok.Heading",
				      "File                                      Date      Time       Length");

	public static final ISymbol Text_Working =
			new SymbolRef("Text.Working",
				      "Working ...");

	public static final ISymbol Title_About =
			new SymbolRef("Title.About",
				      "About");

	public static final ISymbol Title_ColorChooser =
			new SymbolRef("Title.ColorChooser",
				      "Color Chooser");

	public static final ISymbol Title_Erase =
			new SymbolRef("Title.Erase",
				      "Flashcard Initialization");

	public static final ISymbol Title_Strip_Edit =
			new SymbolRef("Title.Strip.Edit",
				      "Edit");

	public static final ISymbol Title_YN =
			new SymbolRef("Title.YN",
				      "Confirm");

	public static final ISymbol Trend_HRarr =
			new SymbolRef("Trend.HRarr",
				      "HR");

	/**
	 * Same spans as n12qt_Hours with the true flag, under its own key.
	 */
	public static final ISymbol Trend_Hours =
			new SymbolRef("Trend.Hours",
				      "1 | 2 | 4 | 8 | 16 | 24", true);

	public static final ISymbol Trend_SvpbDisEnaRange =
			new SymbolRef("Trend.SvpbDisEnaRange");

	/**
	 * The key starts with a digit, 12Lead.text; nameToKey gives 12lead_text.
	 */
	public static final ISymbol Twelve_Lead =
			new SymbolRef("12Lead.text",
				      "12 Lead");

	public static final ISymbol Unit_beats =
			new SymbolRef("Unit.beats",
				      "beats");

	public static final ISymbol Unit_ms =
			new SymbolRef("Unit.ms",
				      "ms");

	public static final ISymbol Upd_Directory =
			new SymbolRef("Upd.Directory",
				      "Directories");

	public static final ISymbol Upd_Preview =
			new SymbolRef("Upd.Preview",
				      "Preview");

	public static final ISymbol Upd_Updated =
			new SymbolRef("Upd.Updated",
				      "Updated files");

	public static final ISymbol ViewLog_Volume_Col =
			new SymbolRef("ViewLog.Volume.Col",
				      "Volume");

	public static final ISymbol View_Log_Title =
			new SymbolRef("View.Log.Title",
				      "Backup log");

	/**
	 * Every Wait_ message tells the user to exit another screen first, each naming that screen in
	 * its text.
	 */
	public static final ISymbol Wait_back =
			new SymbolRef("Wait.back",
				      "Exit Backup first!");

	public static final ISymbol Wait_erase =
			new SymbolRef("Wait.erase",
				      "Exit Flashcard Initialization first!");

	public static final ISymbol Wait_external =
			new SymbolRef("Wait.external",
				      "Exit External first!");

	public static final ISymbol Wait_set =
			new SymbolRef("Wait.set",
				      "Exit Configurator first!");

	public static final ISymbol Wait_specview =
			new SymbolRef("Wait.specview",
				      "Exit Spectral first!");

	/**
	 * Three numbered steps separated by newlines; the double spaces inside the steps are kept as
	 * written.
	 */
	public static final ISymbol Warn_Adobe_Print_Message =
			new SymbolRef("Warn.Adobe.Print.Message",
				      "If you choose to print the displayed Acrobat document:\n1. Turn on  Print as Image\n2. Acrobat 6: turn off  Fit to paper\n3. Acrobat 5: turn off  Expand small pages to paper size");

	public static final ISymbol Warning =
			new SymbolRef("Warning",
				      "Warning");

	public static final ISymbol YNC_FlashNotFound =
			new SymbolRef("YNC.FlashNotFound",
				      "Flash file was not found");

	public static final ISymbol YNC_FlashNotFound_Retry =
			new SymbolRef("YNC.FlashNotFound.Retry",
				      "Retry");

	public static final ISymbol YN_FlashFileIgnored =
			new SymbolRef("YN.FlashFileIgnored",
				      "OK to ignore flash file: ");

	/**
	 * Ends with a question and a trailing space, like the other YN_ prompts that expect a yes or
	 * no answer.
	 */
	public static final ISymbol YN_Flash_Zero_Format =
			new SymbolRef("YN.Flash.Zero.Format",
				      "This card contains unknown files.  Initialization will format the card and destroy these files.  Proceed? ");

	/**
	 * One %s slot for the caliper position.
	 */
	public static final ISymbol YN_Lead_KeepCal =
			new SymbolRef("YN.Lead.KeepCal",
				      "OK to keep calipers at %s?");

	/**
	 * One %s slot for the stop point, followed by a second line warning that edits are lost.
	 */
	public static final ISymbol YN_Reanalyze_Stop =
			new SymbolRef("YN.Reanalyze.Stop",
				      "OK to re-analyze, stopping at: %s.\nALL edit changes will be lost?");

	public static final ISymbol YN_RelabelTwave =
			new SymbolRef("YN.RelabelTwave",
				      "OK to relabel beat as a single?");

	/**
	 * The single-time artifact prompts take one %s; the Drag variants take two, a start and an
	 * end.
	 */
	public static final ISymbol YN_SPO2TrendArtifact =
			new SymbolRef("YN.SPO2TrendArtifact",
				      "Relabeling %s as Oxi artifact is NOT reversible.\nOK to continue?");

	public static final ISymbol YN_SPO2TrendArtifactDrag =
			new SymbolRef("YN.SPO2TrendArtifactDrag",
				      "Relabeling %s through %s as Oxi artifact is NOT reversible.\nOK to continue?");

	public static final ISymbol YN_TrendArtifact =
			new SymbolRef("YN.TrendArtifact",
				      "Relabeling %s as artifact is NOT reversible.\nOK to continue?");

	public static final ISymbol YN_TrendArtifactDrag =
			new SymbolRef("YN.TrendArtifactDrag",
				      "Relabeling %s through %s as artifact is NOT reversible.\nOK to continue?");

	public static final ISymbol YN_UseDatacard =
			new SymbolRef("YN.UseDatacard",
				      "OK to analyze using the datacard (rather than a flash file): ");

	public static final ISymbol Zip_Title =
			new SymbolRef("Zip.Title",
				      "Zip");

	/**
	 * The key starts with a dot, as in QTC_Label, so nameToKey gives _age. The field name starts
	 * with an underscore to match.
	 */
	public static final ISymbol _Age =
			new SymbolRef(".Age",
				      "Age");

	/**
	 * The apnea texts: a prefix for the AHI value, a fallback when it cannot be calculated, a
	 * rerun hint and three interpretation bands. The bands as written are below 5, 5 to 15
	 * inclusive, and above 15, so 15 falls in the middle band.
	 */
	public static final ISymbol apnea_AHIEquals =
			new SymbolRef("apnea.AHIEquals",
				      "AHI = ");

	public static final ISymbol apnea_AHINan =
			new SymbolRef("apnea.AHINan",
				      "Cannot calculate AHI");

	public static final ISymbol apnea_AHIReRun =
			new SymbolRef("apnea.AHIReRun",
				      "re-run to update AHI");

	public static final ISymbol apnea_highProbabilityOSA =
			new SymbolRef("apnea.highProbabilityOSA",
				      "> 15 High Probability OSA");

	public static final ISymbol apnea_noOSA =
			new SymbolRef("apnea.noOSA",
				      "<5 no OSA");

	public static final ISymbol apnea_possibleOSA =
			new SymbolRef("apnea.possibleOSA",
				      "5 <= AHI <= 15 Possible OSA");

	/**
	 * The configuration-reset dialog's message, title and two button labels. The message uses a
	 * newline between its warning and its question.
	 */
	public static final ISymbol configResetMessage =
			new SymbolRef("Config.Reset.Message",
				      "Changing the configuration will reset all data except demographics.\nDo you wish to change the configuration?");

	public static final ISymbol configResetNo =
			new SymbolRef("Config.Reset.No",
				      "No.  Keep the current configuration.");

	public static final ISymbol configResetTitle =
			new SymbolRef("Config.Reset.Title",
				      "Change configuration");

	public static final ISymbol configResetYes =
			new SymbolRef("Config.Reset.Yes",
				      "Yes. Reset the analysis");

	/**
	 * Default names of the four built-in reports.
	 */
	public static final ISymbol default_mod_report_6mwa_front_page =
			new SymbolRef("default.mod.report.6mwa.front.page",
				      "6 Minute Walk Assessment");

	public static final ISymbol default_mod_report_concise =
			new SymbolRef("default.mod.report.concise",
				      "Concise");

	public static final ISymbol default_mod_report_lcsummary1 =
			new SymbolRef("default.mod.report.lcsummary1",
				      "Verbal");

	public static final ISymbol default_mod_report_narrative =
			new SymbolRef("default.mod.report.narrative",
				      "Narrative");

	/**
	 * Key-only column headings for the diary table.
	 */
	public static final ISymbol diary_date =
			new SymbolRef("Diary.Column.Date");

	public static final ISymbol diary_text =
			new SymbolRef("Diary.Column.Text");

	public static final ISymbol diary_time =
			new SymbolRef("Diary.Column.Time");

	/**
	 * Keys with an "h." prefix. Several share the rest of their key with a constant above, such as
	 * h.Page.Zoom and Page.Zoom, and nameToKey keeps them apart as h_page_zoom and page_zoom.
	 */
	public static final ISymbol h_12qt_ColorAxis =
			new SymbolRef("h.12qt.ColorAxis",
				      "Axis");

	public static final ISymbol h_12qt_ColorHr =
			new SymbolRef("h.12qt.ColorHr",
				      "Hr");

	public static final ISymbol h_12qt_ColorPr =
			new SymbolRef("h.12qt.ColorPr",
				      "Pr");

	public static final ISymbol h_12qt_ColorQrs =
			new SymbolRef("h.12qt.ColorQrs",
				      "Qrs");

	public static final ISymbol h_12qt_ColorQt =
			new SymbolRef("h.12qt.ColorQt",
				      "Qt");

	public static final ISymbol h_12qt_ColorQtd =
			new SymbolRef("h.12qt.ColorQtd",
				      "Qtd");

	public static final ISymbol h_12qt_ColorSt =
			new SymbolRef("h.12qt.ColorSt",
				      "ST");

	public static final ISymbol h_12qt_ColorText =
			new SymbolRef("h.12qt.ColorText",
				      "Text");

	public static final ISymbol h_12qt_Hours =
			new SymbolRef("h.12qt.Hours",
				      "Hours");

	public static final ISymbol h_12qt_Type =
			new SymbolRef("h.12qt.Type",
				      "Type");

	public static final ISymbol h_12st_ColorBack =
			new SymbolRef("h.12st.ColorBack",
				      "Background");

	public static final ISymbol h_12st_ColorMeshBot =
			new SymbolRef("h.12st.ColorMeshBot",
				      "Bottom mesh");

	public static final ISymbol h_12st_ColorMeshTop =
			new SymbolRef("h.12st.ColorMeshTop",
				      "Top mesh");

	public static final ISymbol h_12st_ColorText =
			new SymbolRef("h.12st.ColorText",
				      "Text");

	public static final ISymbol h_12st_Gain =
			new SymbolRef("h.12st.Gain",
				      "Gain");

	public static final ISymbol h_12st_Hours =
			new SymbolRef("h.12st.Hours",
				      "Hours");

	/**
	 * Rotate and RotateB both concern the x, y and z axes; the B key holds the enable label.
	 */
	public static final ISymbol h_12st_Rotate =
			new SymbolRef("h.12st.Rotate",
				      "Rotate x,y,z");

	public static final ISymbol h_12st_RotateB =
			new SymbolRef("h.12st.RotateB",
				      "Enable x,y,z");

	public static final ISymbol h_12st_StHi =
			new SymbolRef("h.12st.StHi",
				      "ST high");

	public static final ISymbol h_12st_StLow =
			new SymbolRef("h.12st.StLow",
				      "ST low");

	public static final ISymbol h_12st_Vselect =
			new SymbolRef("h.12st.Vselect",
				      "View");

	public static final ISymbol h_Calibrate_Cal1 =
			new SymbolRef("h.Calibrate.Cal1",
				      "Iso-electric");

	public static final ISymbol h_Calibrate_Cal2 =
			new SymbolRef("h.Calibrate.Cal2",
				      "J-point");

	public static final ISymbol h_Calibrate_Cal3 =
			new SymbolRef("h.Calibrate.Cal3",
				      "ST segment");

	public static final ISymbol h_Calibrate_Select =
			new SymbolRef("h.Calibrate.Select",
				      "Type");

	public static final ISymbol h_Color_Artifact =
			new SymbolRef("h.Color.Artifact",
				      "Artifact");

	public static final ISymbol h_Color_Background =
			new SymbolRef("h.Color.Background",
				      "Background");

	public static final ISymbol h_Color_Beat =
			new SymbolRef("h.Color.Beat",
				      "Expand ecg beat rectangle");

	public static final ISymbol h_Color_Border =
			new SymbolRef("h.Color.Border",
				      "Border");

	public static final ISymbol h_Color_Box =
			new SymbolRef("h.Color.Box",
				      "Page current beat border");

	public static final ISymbol h_Color_Drag =
			new SymbolRef("h.Color.Drag",
				      "Drag");

	public static final ISymbol h_Color_EcgGrid =
			new SymbolRef("h.Color.EcgGrid",
				      "Grid");

	public static final ISymbol h_Color_ManyLabel =
			new SymbolRef("h.Color.ManyLabel",
				      "Many text");

	public static final ISymbol h_Color_ManySelect =
			new SymbolRef("h.Color.ManySelect",
				      "Many select border");

	public static final ISymbol h_Color_Normal =
			new SymbolRef("h.Color.Normal",
				      "Normal");

	public static final ISymbol h_Color_OxiPulse =
			new SymbolRef("h.Color.OxiPulse",
				      "SPO2 pulse waveform");

	public static final ISymbol h_Color_Paced =
			new SymbolRef("h.Color.Paced",
				      "Paced");

	public static final ISymbol h_Color_Pause =
			new SymbolRef("h.Color.Pause",
				      "Pause");

	public static final ISymbol h_Color_RRText =
			new SymbolRef("h.Color.RRText",
				      "RR text");

	public static final ISymbol h_Color_Reviewbar =
			new SymbolRef("h.Color.Reviewbar",
				      "Review bar highlight");

	public static final ISymbol h_Color_Svent =
			new SymbolRef("h.Color.Svent",
				      "Supraventricular");

	public static final ISymbol h_Color_Vent =
			new SymbolRef("h.Color.Vent",
				      "Ventricular");

	public static final ISymbol h_Ecg_Data =
			new SymbolRef("h.Ecg.Data",
				      "Data");

	public static final ISymbol h_Ecg_Expand =
			new SymbolRef("h.Ecg.Expand",
				      "Expanded");

	public static final ISymbol h_Hist_Expand =
			new SymbolRef("h.Hist.Expand",
				      "Expanded");

	public static final ISymbol h_Hist_Graph =
			new SymbolRef("h.Hist.Graph",
				      "Graph");

	public static final ISymbol h_Hist_Grid =
			new SymbolRef("h.Hist.Grid",
				      "Grid");

	public static final ISymbol h_Hist_Interval =
			new SymbolRef("h.Hist.Interval",
				      "Interval (mins)");

	public static final ISymbol h_Hist_Sort =
			new SymbolRef("h.Hist.Sort",
				      "Sort");

	public static final ISymbol h_Hist_Text =
			new SymbolRef("h.Hist.Text",
				      "Text");

	public static final ISymbol h_Hist_Type =
			new SymbolRef("h.Hist.Type",
				      "Type");

	public static final ISymbol h_Lead_ColorCal =
			new SymbolRef("h.Lead.ColorCal",
				      "Calipers");

	public static final ISymbol h_Lead_ColorExclude =
			new SymbolRef("h.Lead.ColorExclude",
				      "Excluded strip");

	public static final ISymbol h_Lead_ColorMax =
			new SymbolRef("h.Lead.ColorMax",
				      "QTD max");

	public static final ISymbol h_Lead_ColorMin =
			new SymbolRef("h.Lead.ColorMin",
				      "QTD min");

	public static final ISymbol h_Lead_ColorRef =
			new SymbolRef("h.Lead.ColorRef",
				      "Reference strip");

	public static final ISymbol h_Lead_ColorRefThresh =
			new SymbolRef("h.Lead.ColorRefThresh",
				      "Reference threshold");

	public static final ISymbol h_Lead_ColorText =
			new SymbolRef("h.Lead.ColorText",
				      "Text");

	public static final ISymbol h_Lead_Expand =
			new SymbolRef("h.Lead.Expand",
				      "Expanded");

	public static final ISymbol h_Lead_FilterLine =
			new SymbolRef("h.Lead.FilterLine",
				      "12 lead line filter");

	public static final ISymbol h_Lead_Grid =
			new SymbolRef("h.Lead.Grid",
				      "Grid");

	public static final ISymbol h_Lead_Measure =
			new SymbolRef("h.Lead.Measure",
				      "Caliper measurement");

	public static final ISymbol h_Lead_Select =
			new SymbolRef("h.Lead.Select",
				      "Type");

	public static final ISymbol h_Lead_Sort =
			new SymbolRef("h.Lead.Sort",
				      "Sort");

	public static final ISymbol h_PageExpand_Seconds =
			new SymbolRef("h.PageExpand.Seconds",
				      "Expanded seconds");

	public static final ISymbol h_Page_Chan =
			new SymbolRef("h.Page.Chan",
				      "Channel");

	public static final ISymbol h_Page_Expand =
			new SymbolRef("h.Page.Expand",
				      "Expanded");

	public static final ISymbol h_Page_RelMode =
			new SymbolRef("h.Page.RelMode",
				      "Expanded relabel mode");

	public static final ISymbol h_Page_Zoom =
			new SymbolRef("h.Page.Zoom",
				      "Zoom");

	public static final ISymbol h_Scatter_ColorAxis =
			new SymbolRef("h.Scatter.ColorAxis",
				      "Axis");

	public static final ISymbol h_Scatter_ColorPlot =
			new SymbolRef("h.Scatter.ColorPlot",
				      "Plot");

	public static final ISymbol h_Scatter_ColorText =
			new SymbolRef("h.Scatter.ColorText",
				      "Text");

	public static final ISymbol h_Scatter_Scale =
			new SymbolRef("h.Scatter.Scale",
				      "Scale");

	public static final ISymbol h_Scatter_Type =
			new SymbolRef("h.Scatter.Type",
				      "Type");

	public static final ISymbol h_Settings_Annotate =
			new SymbolRef("h.Settings.Annotate",
				      "Annotate");

	public static final ISymbol h_Settings_Custom =
			new SymbolRef("h.Settings.Custom",
				      "Custom form");

	public static final ISymbol h_Settings_Description =
			new SymbolRef("h.Settings.Description",
				      "Description");

	public static final ISymbol h_Settings_MaskFull =
			new SymbolRef("h.Settings.MaskFull",
				      "Full disclosure");

	public static final ISymbol h_Settings_MaskStrip =
			new SymbolRef("h.Settings.MaskStrip",
				      "Saved strips");

	public static final ISymbol h_Settings_PrintAnnotate =
			new SymbolRef("h.Settings.PrintAnnotate",
				      "Strip annotation");

	public static final ISymbol h_Settings_PrintManager =
			new SymbolRef("h.Settings.PrintManager",
				      "Print manager");

	public static final ISymbol h_Settings_StMeasurement =
			new SymbolRef("h.Settings.StMeasurement",
				      "ST measurement");

	public static final ISymbol h_Settings_StripSort =
			new SymbolRef("h.Settings.StripSort",
				      "Sort by");

	public static final ISymbol h_Settings_Summary =
			new SymbolRef("h.Settings.Summary",
				      "Report summary");

	public static final ISymbol h_Spec24hr_ColorText =
			new SymbolRef("h.Spec24hr.ColorText",
				      "Text");

	public static final ISymbol h_Spec24hr_Graph =
			new SymbolRef("h.Spec24hr.Graph",
				      "Graph");

	public static final ISymbol h_Spec24hr_Type =
			new SymbolRef("h.Spec24hr.Type",
				      "Type");

	public static final ISymbol h_Spec2d1_ColorText =
			new SymbolRef("h.Spec2d1.ColorText",
				      "Text");

	public static final ISymbol h_Spec2d1_Hours =
			new SymbolRef("h.Spec2d1.Hours",
				      "Hours");

	public static final ISymbol h_Spec2d1_Range01 =
			new SymbolRef("h.Spec2d1.Range01",
				      "ULF USR1");

	public static final ISymbol h_Spec2d1_Range02 =
			new SymbolRef("h.Spec2d1.Range02",
				      "VLF USR2");

	public static final ISymbol h_Spec2d1_Range03 =
			new SymbolRef("h.Spec2d1.Range03",
				      "VLF");

	public static final ISymbol h_Spec2d1_Range04 =
			new SymbolRef("h.Spec2d1.Range04",
				      "LF");

	public static final ISymbol h_Spec2d1_Range05 =
			new SymbolRef("h.Spec2d1.Range05",
				      "HF");

	public static final ISymbol h_Spec2d1_Range06 =
			new SymbolRef("h.Spec2d1.Range06",
				      "Total");

	public static final ISymbol h_Spec2d1_Range07 =
			new SymbolRef("h.Spec2d1.Range07",
				      "Total USR3");

	public static final ISymbol h_Spec2d2_ColorText =
			new SymbolRef("h.Spec2d2.ColorText",
				      "Text");

	public static final ISymbol h_Spec2d2_Hours =
			new SymbolRef("h.Spec2d2.Hours",
				      "Hours");

	public static final ISymbol h_Spec2d2_MeanRr =
			new SymbolRef("h.Spec2d2.MeanRr",
				      "MeanRr");

	public static final ISymbol h_Spec2d2_Nn50 =
			new SymbolRef("h.Spec2d2.Nn50",
				      "Nn50");

	public static final ISymbol h_Spec2d2_Pnn50 =
			new SymbolRef("h.Spec2d2.Pnn50",
				      "Pnn50");

	public static final ISymbol h_Spec2d2_ProcTime =
			new SymbolRef("h.Spec2d2.ProcTime",
				      "Process time");

	public static final ISymbol h_Spec2d2_Rms =
			new SymbolRef("h.Spec2d2.Rms",
				      "Rms");

	public static final ISymbol h_Spec2d2_Sdnn =
			new SymbolRef("h.Spec2d2.Sdnn",
				      "Sdnn");

	public static final ISymbol h_Spec2d2_Sdsd =
			new SymbolRef("h.Spec2d2.Sdsd",
				      "Sdsd");

	public static final ISymbol h_Spec3d_ColorBack =
			new SymbolRef("h.Spec3d.ColorBack",
				      "Background");

	public static final ISymbol h_Spec3d_ColorMeshBot =
			new SymbolRef("h.Spec3d.ColorMeshBot",
				      "Mesh bottom");

	public static final ISymbol h_Spec3d_ColorMeshTop =
			new SymbolRef("h.Spec3d.ColorMeshTop",
				      "Mesh top");

	public static final ISymbol h_Spec3d_ColorText =
			new SymbolRef("h.Spec3d.ColorText",
				      "Text");

	public static final ISymbol h_Spec3d_DrawContours =
			new SymbolRef("h.Spec3d.DrawContours",
				      "Contours");

	public static final ISymbol h_Spec3d_DrawShaded =
			new SymbolRef("h.Spec3d.DrawShaded",
				      "Shaded");

	public static final ISymbol h_Spec3d_DrawZones =
			new SymbolRef("h.Spec3d.DrawZones",
				      "Zones");

	public static final ISymbol h_Spec3d_HiddenLines =
			new SymbolRef("h.Spec3d.HiddenLines",
				      "Hidden lines");

	public static final ISymbol h_Spec3d_Hours =
			new SymbolRef("h.Spec3d.Hours",
				      "Hours");

	public static final ISymbol h_Spec3d_MeshX =
			new SymbolRef("h.Spec3d.MeshX",
				      "Mesh x");

	public static final ISymbol h_Spec3d_MeshY =
			new SymbolRef("h.Spec3d.MeshY",
				      "Mesh y");

	/**
	 * Eleven colour-band labels in steps of 0.5, from "0.0+" down to "-5.0+". ZP5, "-0.5 ..  0.0",
	 * keeps a double space so it lines up with the longer labels.
	 */
	public static final ISymbol h_Spec3d_Z0 =
			new SymbolRef("h.Spec3d.Z0",
				      "0.0+");

	public static final ISymbol h_Spec3d_Z1P0 =
			new SymbolRef("h.Spec3d.Z1P0",
				      "-1.0 .. -0.5");

	public static final ISymbol h_Spec3d_Z1P5 =
			new SymbolRef("h.Spec3d.Z1P5",
				      "-1.5 .. -1.0");

	public static final ISymbol h_Spec3d_Z2P0 =
			new SymbolRef("h.Spec3d.Z2P0",
				      "-2.0 .. -1.5");

	public static final ISymbol h_Spec3d_Z2P5 =
			new SymbolRef("h.Spec3d.Z2P5",
				      "-2.5 .. -2.0");

	public static final ISymbol h_Spec3d_Z3P0 =
			new SymbolRef("h.Spec3d.Z3P0",
				      "-3.0 .. -2.5");

	public static final ISymbol h_Spec3d_Z3P5 =
			new SymbolRef("h.Spec3d.Z3P5",
				      "-3.5 .. -3.0");

	public static final ISymbol h_Spec3d_Z4P0 =
			new SymbolRef("h.Spec3d.Z4P0",
				      "-4.0 .. -3.5");

	public static final ISymbol h_Spec3d_Z4P5 =
			new SymbolRef("h.Spec3d.Z4P5",
				      "-4.5 .. -4.0");

	public static final ISymbol h_Spec3d_Z5P0 =
			new SymbolRef("h.Spec3d.Z5P0",
				      "-5.0+");

	public static final ISymbol h_Spec3d_ZP5 =
			new SymbolRef("h.Spec3d.ZP5",
				      "-0.5 ..  0.0");

	/**
	 * Threshold and count labels for ST event detection settings, each a plain phrase with no
	 * slots.
	 */
	public static final ISymbol h_St_AbsDeprThresh =
			new SymbolRef("h.St.AbsDeprThresh",
				      "Absolute depression threshold");

	public static final ISymbol h_St_AbsElevThresh =
			new SymbolRef("h.St.AbsElevThresh",
				      "Absolute elevation threshold");

	public static final ISymbol h_St_ConsecCnt =
			new SymbolRef("h.St.ConsecCnt",
				      "Consecutive count");

	public static final ISymbol h_St_DevDeprThresh =
			new SymbolRef("h.St.DevDeprThresh",
				      "Deviation depression threshold");

	public static final ISymbol h_St_DevElevThresh =
			new SymbolRef("h.St.DevElevThresh",
				      "Deviation elevation threshold");

	public static final ISymbol h_St_MinDur =
			new SymbolRef("h.St.MinDur",
				      "Minimum duration");

	public static final ISymbol h_St_OnsetTermDur =
			new SymbolRef("h.St.OnsetTermDur",
				      "Onset termination duration");

	public static final ISymbol h_St_OnsetTermThresh =
			new SymbolRef("h.St.OnsetTermThresh",
				      "Onset termination threshold");

	public static final ISymbol h_St_StabilityCnt =
			new SymbolRef("h.St.StabilityCnt",
				      "Stability count");

	public static final ISymbol h_St_WindowSize =
			new SymbolRef("h.St.WindowSize",
				      "Window size");

	public static final ISymbol h_St_WindowThresh =
			new SymbolRef("h.St.WindowThresh",
				      "Window threshold");

	public static final ISymbol h_Super_Hash =
			new SymbolRef("h.Super.Hash",
				      "Hash");

	public static final ISymbol h_Super_Markers =
			new SymbolRef("h.Super.Markers",
				      "Markers");

	public static final ISymbol h_Super_RR =
			new SymbolRef("h.Super.RR",
				      "RR");

	public static final ISymbol h_Super_Text =
			new SymbolRef("h.Super.Text",
				      "Text");

	public static final ISymbol h_Trend_Data =
			new SymbolRef("h.Trend.Data",
				      "Data");

	public static final ISymbol h_Trend_Drag =
			new SymbolRef("h.Trend.Drag",
				      "Drag");

	public static final ISymbol h_Trend_Grid =
			new SymbolRef("h.Trend.Grid",
				      "Grid");

	public static final ISymbol h_Trend_Hours =
			new SymbolRef("h.Trend.Hours",
				      "Hours");

	public static final ISymbol h_Trend_Hr =
			new SymbolRef("h.Trend.Hr",
				      "Heart rate");

	public static final ISymbol h_Trend_Oxi =
			new SymbolRef("h.Trend.Oxi",
				      "Oximetry");

	public static final ISymbol h_Trend_OxiEvent =
			new SymbolRef("h.Trend.OxiEvent",
				      "Oximetry event");

	public static final ISymbol h_Trend_OxiHr =
			new SymbolRef("h.Trend.OxiHr",
				      "Oximetry heart rate");

	public static final ISymbol h_Trend_RR =
			new SymbolRef("h.Trend.RR",
				      "RR");

	public static final ISymbol h_Trend_St1 =
			new SymbolRef("h.Trend.St1",
				      "ST Event 1");

	public static final ISymbol h_Trend_St2 =
			new SymbolRef("h.Trend.St2",
				      "ST Event 2");

	public static final ISymbol h_Trend_StBaseLine =
			new SymbolRef("h.Trend.StBaseLine",
				      "ST base line");

	public static final ISymbol h_Trend_Text =
			new SymbolRef("h.Trend.Text",
				      "Text");

	public static final ISymbol h_Trend_Type =
			new SymbolRef("h.Trend.Type",
				      "Type");

	/**
	 * link and main_button_link share the default "Link", and linkdelay and main_button_linkdelay
	 * share "Delay", under distinct keys.
	 */
	public static final ISymbol link =
			new SymbolRef("link",
				      "Link");

	public static final ISymbol linkdelay =
			new SymbolRef("linkdelay",
				      "Delay");

	public static final ISymbol main_button_link =
			new SymbolRef("main_button_link",
				      "Link");

	public static final ISymbol main_button_linkdelay =
			new SymbolRef("main_button_linkdelay",
				      "Delay");

	public static final ISymbol main_button_refresh =
			new SymbolRef("main_button_refresh",
				      "Refresh");

	/**
	 * The key begins with digits, so the field gets the n prefix, like n12qt_Hours.
	 */
	public static final ISymbol n12qt_Type =
			new SymbolRef("12qt.Type",
				      "Beat measurements | ST level");

	public static final ISymbol n12st_Gain =
			new SymbolRef("12st.Gain",
				      "Auto | .5x | 1x | 2x");

	/**
	 * Nine hour spans, plus the true flag.
	 */
	public static final ISymbol n12st_Hours =
			new SymbolRef("12st.Hours",
				      "1 | 2 | 3 | 4 | 8 | 12 | 16 | 20 | 24", true);

	public static final ISymbol n12st_Vselect =
			new SymbolRef("12st.Vselect",
				      "Depression | Elevation | Custom");

	/**
	 * From here the keys start with "p.", which nameToKey turns into a p_ prefix. The field names
	 * follow the same pattern.
	 */
	public static final ISymbol p_AfibMinDuration =
			new SymbolRef("p.AfibMinDuration",
				      "AFib Minimum Duration");

	public static final ISymbol p_AfibMinSeparation =
			new SymbolRef("p.AfibMinSeparation",
				      "AFib Minumum Separation");

	public static final ISymbol p_AlternateChannel =
			new SymbolRef("p.AlternateChannel",
				      "Alternate channel");

	public static final ISymbol p_Analyst =
			new SymbolRef("p.Analyst",
				      "Analyst");

	public static final ISymbol p_AutoLabelStrips =
			new SymbolRef("p.AutoLabelStrips",
				      "Label strips");

	public static final ISymbol p_AutoStrip1perHR =
			new SymbolRef("p.AutoStrip1perHR",
				      "Save 1 strip/hour");

	public static final ISymbol p_AutoStripArrest =
			new SymbolRef("p.AutoStripArrest",
				      "Arrest");

	public static final ISymbol p_AutoStripBigeminy =
			new SymbolRef("p.AutoStripBigeminy",
				      "Bigeminy");

	public static final ISymbol p_AutoStripBradycardia =
			new SymbolRef("p.AutoStripBradycardia",
				      "Bradycardia");

	public static final ISymbol p_AutoStripCalibration =
			new SymbolRef("p.AutoStripCalibration",
				      "Calibration strip");

	public static final ISymbol p_AutoStripCaptureFail =
			new SymbolRef("p.AutoStripCaptureFail",
				      "Failure to capture");

	public static final ISymbol p_AutoStripDiary =
			new SymbolRef("p.AutoStripDiary",
				      "Diary or event");

	public static final ISymbol p_AutoStripEarlyVPB =
			new SymbolRef("p.AutoStripEarlyVPB",
				      "Early VPB");

	public static final ISymbol p_AutoStripFastSVT =
			new SymbolRef("p.AutoStripFastSVT",
				      "Fastest SVT");

	public static final ISymbol p_AutoStripFastVT =
			new SymbolRef("p.AutoStripFastVT",
				      "Fastest VTAC");

	public static final ISymbol p_AutoStripInhibit =
			new SymbolRef("p.AutoStripInhibit",
				      "Inhibition");

	public static final ISymbol p_AutoStripIrregularRR =
			new SymbolRef("p.AutoStripIrregularRR",
				      "Irregular RR");

	public static final ISymbol p_AutoStripLongSVT =
			new SymbolRef("p.AutoStripLongSVT",
				      "Longest SVT");

	public static final ISymbol p_AutoStripLongVT =
			new SymbolRef("p.AutoStripLongVT",
				      "Longest VTAC");

	public static final ISymbol p_AutoStripMaxHR =
			new SymbolRef("p.AutoStripMaxHR",
				      "Maximum HR");

	public static final ISymbol p_AutoStripMaxRR =
			new SymbolRef("p.AutoStripMaxRR",
				      "Longest RR");

	public static final ISymbol p_AutoStripMinHR =
			new SymbolRef("p.AutoStripMinHR",
				      "Minimum HR");

	public static final ISymbol p_AutoStripMinRR =
			new SymbolRef("p.AutoStripMinRR",
				      "Shortest RR");

	public static final ISymbol p_AutoStripNewVPB =
			new SymbolRef("p.AutoStripNewVPB",
				      "New VPB template");

	public static final ISymbol p_AutoStripPause =
			new SymbolRef("p.AutoStripPause",
				      "Pause");

	public static final ISymbol p_AutoStripQuadrigeminy =
			new SymbolRef("p.AutoStripQuadrigeminy",
				      "Quadrigeminy");

	public static final ISymbol p_AutoStripRonT =
			new SymbolRef("p.AutoStripRonT",
				      "R on T");

	public static final ISymbol p_AutoStripSTBaseline =
			new SymbolRef("p.AutoStripSTBaseline",
				      "Baseline");

	public static final ISymbol p_AutoStripSTDepression =
			new SymbolRef("p.AutoStripSTDepression",
				      "Depression");

	public static final ISymbol p_AutoStripSTDeviation =
			new SymbolRef("p.AutoStripSTDeviation",
				      "Maximum deviation");

	public static final ISymbol p_AutoStripSTElevation =
			new SymbolRef("p.AutoStripSTElevation",
				      "Elevation");

	public static final ISymbol p_AutoStripSTEnd =
			new SymbolRef("p.AutoStripSTEnd",
				      "End");

	public static final ISymbol p_AutoStripSTMaxHR =
			new SymbolRef("p.AutoStripSTMaxHR",
				      "Maximum HR");

	public static final ISymbol p_AutoStripSTOnset =
			new SymbolRef("p.AutoStripSTOnset",
				      "Onset");

	public static final ISymbol p_AutoStripSVPB =
			new SymbolRef("p.AutoStripSVPB",
				      "SVPB");

	public static final ISymbol p_AutoStripSVPBPair =
			new SymbolRef("p.AutoStripSVPBPair",
				      "SVPB pair");

	public static final ISymbol p_AutoStripSVT =
			new SymbolRef("p.AutoStripSVT",
				      "SVT");

	public static final ISymbol p_AutoStripSenseFail =
			new SymbolRef("p.AutoStripSenseFail",
				      "Failure to sense");

	public static final ISymbol p_AutoStripTachycardia =
			new SymbolRef("p.AutoStripTachycardia",
				      "Tachycardia");

	public static final ISymbol p_AutoStripTrigeminy =
			new SymbolRef("p.AutoStripTrigeminy",
				      "Trigeminy");

	public static final ISymbol p_AutoStripVPB =
			new SymbolRef("p.AutoStripVPB",
				      "VPB");

	public static final ISymbol p_AutoStripVPBPair =
			new SymbolRef("p.AutoStripVPBPair",
				      "VPB pair");

	public static final ISymbol p_AutoStripVTAC =
			new SymbolRef("p.AutoStripVTAC",
				      "VTAC");

	/**
	 * The error-limit labels differ only in the wave point named at the end, from Iso to T.
	 */
	public static final ISymbol p_ErrorLimitCalIso =
			new SymbolRef("p.ErrorLimitCalIso",
				      "Max difference between detection of two Iso");

	public static final ISymbol p_ErrorLimitCalJ =
			new SymbolRef("p.ErrorLimitCalJ",
				      "Max difference between detection of two J");

	public static final ISymbol p_ErrorLimitCalP =
			new SymbolRef("p.ErrorLimitCalP",
				      "Max difference between detection of two P");

	public static final ISymbol p_ErrorLimitCalQ =
			new SymbolRef("p.ErrorLimitCalQ",
				      "Max difference between detection of two Q");

	public static final ISymbol p_ErrorLimitCalS =
			new SymbolRef("p.ErrorLimitCalS",
				      "Max difference between detection of two S");

	public static final ISymbol p_ErrorLimitCalStSeg =
			new SymbolRef("p.ErrorLimitCalStSeg",
				      "Max difference between detection of two ST Seg");

	public static final ISymbol p_ErrorLimitCalT =
			new SymbolRef("p.ErrorLimitCalT",
				      "Max difference between detection of two T");

	public static final ISymbol p_ExportExe =
			new SymbolRef("p.ExportExe",
				      "Export program");

	public static final ISymbol p_ExportLabel =
			new SymbolRef("p.ExportLabel",
				      "Export label");

	public static final ISymbol p_ExtraDeadTime =
			new SymbolRef("p.ExtraDeadTime",
				      "Extra dead-time");

	public static final ISymbol p_FullDisclosure =
			new SymbolRef("p.FullDisclosure",
				      "Full disclosure output");

	public static final ISymbol p_Gain =
			new SymbolRef("p.Gain",
				      "Gain");

	public static final ISymbol p_HRateBrady =
			new SymbolRef("p.HRateBrady",
				      "Bradycardia");

	public static final ISymbol p_HRateSVT =
			new SymbolRef("p.HRateSVT",
				      "SVT");

	public static final ISymbol p_HRateTachy =
			new SymbolRef("p.HRateTachy",
				      "Tachycardia");

	public static final ISymbol p_HRateVTAC =
			new SymbolRef("p.HRateVTAC",
				      "VTAC");

	public static final ISymbol p_HookupTech =
			new SymbolRef("p.HookupTech",
				      "Hookup tech");

	public static final ISymbol p_IgnoreFlashFile =
			new SymbolRef("p.IgnoreFlashFile",
				      "Ignore flash.dat in patient dir (datacard will be used to analyze)");

	public static final ISymbol p_ImportExe =
			new SymbolRef("p.ImportExe",
				      "Import program");

	public static final ISymbol p_ImportLabel =
			new SymbolRef("p.ImportLabel",
				      "Import label");

	public static final ISymbol p_JSt =
			new SymbolRef("p.JSt",
				      "12 lead J-ST");

	public static final ISymbol p_LeadContInterval =
			new SymbolRef("p.LeadContInterval",
				      "12-lead continuous interval");

	public static final ISymbol p_LeadDispNonCaliper =
			new SymbolRef("p.LeadDispNonCaliper",
				      "12 lead turn off artifact detection during analysis");

	public static final ISymbol p_LeadDispNonNormal =
			new SymbolRef("p.LeadDispNonNormal",
				      "12 lead display info with non-normal beats");

	public static final ISymbol p_LeadInclMedNotCalc =
			new SymbolRef("p.LeadInclMedNotCalc",
				      "12-lead include beats where median can't be calculated");

	public static final ISymbol p_LeadRefRatio =
			new SymbolRef("p.LeadRefRatio",
				      "12 lead ratio of current ST level vs the reference");

	public static final ISymbol p_LeadRefThresh =
			new SymbolRef("p.LeadRefThresh",
				      "Lead reference threshold (uv)");

	public static final ISymbol p_LengthArrest =
			new SymbolRef("p.LengthArrest",
				      "Arrest length (sec.)");

	public static final ISymbol p_LengthPause =
			new SymbolRef("p.LengthPause",
				      "Pause length (sec.)");

	/**
	 * Minimum-peak labels follow the same pattern for J, P, Q, S and T.
	 */
	public static final ISymbol p_MinPeakCalJ =
			new SymbolRef("p.MinPeakCalJ",
				      "J min peak");

	public static final ISymbol p_MinPeakCalP =
			new SymbolRef("p.MinPeakCalP",
				      "P min peak");

	public static final ISymbol p_MinPeakCalQ =
			new SymbolRef("p.MinPeakCalQ",
				      "Q min peak");

	public static final ISymbol p_MinPeakCalS =
			new SymbolRef("p.MinPeakCalS",
				      "S min peak");

	public static final ISymbol p_MinPeakCalT =
			new SymbolRef("p.MinPeakCalT",
				      "T min peak");

	public static final ISymbol p_ModeArtifactFilter =
			new SymbolRef("p.ModeArtifactFilter",
				      "Artifact filter");

	public static final ISymbol p_ModeNarrowQRS =
			new SymbolRef("p.ModeNarrowQRS",
				      "Narrow QRS");

	public static final ISymbol p_Notes =
			new SymbolRef("p.Notes",
				      "Notes");

	public static final ISymbol p_O2_Event =
			new SymbolRef("p.O2.Event",
				      "SpO2 event");

	public static final ISymbol p_PaceHrateMax =
			new SymbolRef("p.PaceHrateMax",
				      "Maximum heart rate");

	public static final ISymbol p_PaceHrateMin =
			new SymbolRef("p.PaceHrateMin",
				      "Minimum heart rate");

	public static final ISymbol p_PaceIntPrMax =
			new SymbolRef("p.PaceIntPrMax",
				      "Maximum atrial to R interval");

	public static final ISymbol p_PaceIntVpaceRMax =
			new SymbolRef("p.PaceIntVpaceRMax",
				      "Maximum vent. to R interval");

	public static final ISymbol p_PaceSvpbAllowed =
			new SymbolRef("p.PaceSvpbAllowed",
				      "Paced beat and the beat after can be called a SVPB");

	public static final ISymbol p_PaceType =
			new SymbolRef("p.PaceType",
				      "Pacemaker type");

	public static final ISymbol p_PauseAfib =
			new SymbolRef("p.PauseAfib",
				      "Disable SVPB counts");

	public static final ISymbol p_Physician =
			new SymbolRef("p.Physician",
				      "Physician");

	public static final ISymbol p_PhysicianInterp =
			new SymbolRef("p.PhysicianInterp",
				      "Interpreting physician");

	public static final ISymbol p_PrematuritySVPB =
			new SymbolRef("p.PrematuritySVPB",
				      "SVPB prematurity");

	public static final ISymbol p_PrematurityVPB =
			new SymbolRef("p.PrematurityVPB",
				      "VPB prematurity");

	public static final ISymbol p_PrimaryChannel =
			new SymbolRef("p.PrimaryChannel",
				      "Primary channel");

	public static final ISymbol p_ProcAutoChanSelect =
			new SymbolRef("p.ProcAutoChanSelect",
				      "Automatic channel selection");

	public static final ISymbol p_ProcAutoStSelect =
			new SymbolRef("p.ProcAutoStSelect",
				      "Automatic ST Marker selection");

	public static final ISymbol p_ProcNumChans =
			new SymbolRef("p.ProcNumChans",
				      "Number of channels processed");

	public static final ISymbol p_ProcSignalQuality =
			new SymbolRef("p.ProcSignalQuality",
				      "Signal quality");

	public static final ISymbol p_ProcStEvents =
			new SymbolRef("p.ProcStEvents",
				      "Process ST events");

	public static final ISymbol p_RecorderType =
			new SymbolRef("p.RecorderType",
				      "Recorder type");

	public static final ISymbol p_RepIntervSize =
			new SymbolRef("p.RepIntervSize",
				      "Interval size (min.)");

	/**
	 * Labels for the report's contact block, one per field.
	 */
	public static final ISymbol p_Report_Address1 =
			new SymbolRef("p.Report.Address1",
				      "Address 1");

	public static final ISymbol p_Report_Address2 =
			new SymbolRef("p.Report.Address2",
				      "Address 2");

	public static final ISymbol p_Report_Address3 =
			new SymbolRef("p.Report.Address3",
				      "Address 3");

	public static final ISymbol p_Report_City =
			new SymbolRef("p.Report.City",
				      "City");

	public static final ISymbol p_Report_Company =
			new SymbolRef("p.Report.Company",
				      "Company");

	public static final ISymbol p_Report_Email =
			new SymbolRef("p.Report.Email",
				      "Email");

	public static final ISymbol p_Report_Fax =
			new SymbolRef("p.Report.Fax",
				      "Fax");

	public static final ISymbol p_Report_FirstName =
			new SymbolRef("p.Report.FirstName",
				      "First name");

	public static final ISymbol p_Report_LastName =
			new SymbolRef("p.Report.LastName",
				      "Last name");

	public static final ISymbol p_Report_MI =
			new SymbolRef("p.Report.MI",
				      "Middle initial");

	public static final ISymbol p_Report_State =
			new SymbolRef("p.Report.State",
				      "State");

	public static final ISymbol p_Report_Telephone =
			new SymbolRef("p.Report.Telephone",
				      "Telephone");

	public static final ISymbol p_Report_Zip =
			new SymbolRef("p.Report.Zip",
				      "Zip");

	public static final ISymbol p_Reprocess12lead =
			new SymbolRef("p.Reprocess12lead",
				      "Update 12 lead records after every Update Tables");

	public static final ISymbol p_SD360_PaceWidthDetection =
			new SymbolRef("p.SD360.PaceWidthDetection",
				      "Pace detectio");

	public static final ISymbol p_SD360_SampleRate =
			new SymbolRef("p.SD360.SampleRate",
				      "Sampling rate");

	public static final ISymbol p_SD360_SampleStorageFormat =
			new SymbolRef("p.SD360.SampleStorageFormat",
				      "Storage format");

	public static final ISymbol p_ScanNo =
			new SymbolRef("p.ScanNo",
				      "Scan #");

	public static final ISymbol p_SingleEventMax =
			new SymbolRef("p.SingleEventMax",
				      "Maximum number of alternative strips");

	public static final ISymbol p_Spectral_AvgFreq =
			new SymbolRef("p.Spectral.AvgFreq",
				      "Frequency range used for average");

	public static final ISymbol p_Spectral_AvgOfLog =
			new SymbolRef("p.Spectral.AvgOfLog",
				      "Take average of logs");

	public static final ISymbol p_Spectral_AvgSeconds =
			new SymbolRef("p.Spectral.AvgSeconds",
				      "Number of seconds over which the spectral average is made");

	public static final ISymbol p_Spectral_DiffIndLim =
			new SymbolRef("p.Spectral.DiffIndLim",
				      "Lower/upper limits for differential index measurements");

	public static final ISymbol p_Spectral_Extrapolate =
			new SymbolRef("p.Spectral.Extrapolate",
				      "Extrapolate");

	public static final ISymbol p_Spectral_MinValPct =
			new SymbolRef("p.Spectral.MinValPct",
				      "Minimum percentage of an interval that is valid");

	public static final ISymbol p_Spectral_RangeBeg =
			new SymbolRef("p.Spectral.RangeBeg",
				      "Beginning of frequency ranges");

	public static final ISymbol p_Spectral_RangeEnd =
			new SymbolRef("p.Spectral.RangeEnd",
				      "End of frequency ranges");

	public static final ISymbol p_Spectral_Run =
			new SymbolRef("p.Spectral.Run",
				      "Run spectral analysis after analysis completes");

	public static final ISymbol p_Spectral_Size =
			new SymbolRef("p.Spectral.Size",
				      "Size (secs.)");

	public static final ISymbol p_Spectral_Spacing =
			new SymbolRef("p.Spectral.Spacing",
				      "Spacing (secs.) between spectrums for average calculations");

	public static final ISymbol p_Spectral_Window =
			new SymbolRef("p.Spectral.Window",
				      "Window type");

	public static final ISymbol p_StripSaveMax =
			new SymbolRef("p.StripSaveMax",
				      "Maximum number of arrhythmia strips");

	public static final ISymbol p_StripSaveMaxInter =
			new SymbolRef("p.StripSaveMaxInter",
				      "Maximum number of strips per interval");

	public static final ISymbol p_StripSaveMaxInterSame =
			new SymbolRef("p.StripSaveMaxInterSame",
				      "Maximum strips per interval of the same name");

	public static final ISymbol p_StripSaveMaxSame =
			new SymbolRef("p.StripSaveMaxSame",
				      "Maximum strips of the same name");

	public static final ISymbol p_StripSaveMaxSt =
			new SymbolRef("p.StripSaveMaxSt",
				      "Maximum number of ST events documented");

	public static final ISymbol p_StripSaveMinTimeSame =
			new SymbolRef("p.StripSaveMinTimeSame",
				      "Minimum time (minutes) between strips of the same name");

	public static final ISymbol p_TapeTimeReq =
			new SymbolRef("p.TapeTimeReq",
				      "Analysis duration");

	public static final ISymbol refresh =
			new SymbolRef("refresh",
				      "Refresh");

	/**
	 * The key begins with 6mwa; the four distance units have no spaces around '|'.
	 */
	public static final ISymbol totalDistanceUnits =
			new SymbolRef("6mwa.TotalDistanceUnit.List",
				      "ft|m|km|miles");

	public static final ISymbol trend_type =
			new SymbolRef("trend_type",
				      "ST level | Arrhythmia | Oxi");

	/**
	 * The fallback text for the error display itself, with the true flag.
	 */
	public static final ISymbol Err_ErrorHandler_Fatal =
			new SymbolRef("Err.ErrorHandler.Fatal",
				      "Error displaying warning message", true);

	/**
	 * The login labels use underscore keys such as login_button_label, which nameToKey leaves
	 * unchanged apart from case.
	 */
	public static final ISymbol Login_Button_Label =
			new SymbolRef("login_button_label",
				      "Log in");
	
	public static final ISymbol Password_Prompt =
			new SymbolRef("password_prompt",
				      "Password:");
	
	public static final ISymbol Register_User_Button_Label =
			new SymbolRef("register_user_button_label",
					  "Create new user");
	
	public static final ISymbol Username_Prompt =
			new SymbolRef("username_prompt",
					  "Username:");

	public static final ISymbol Title_Login =
			new SymbolRef("Title.Login",
				      "Log in", true);

	/**
	 * Login_Refused and Login_Name_Taken take the true flag like Title_Login.
	 */
	public static final ISymbol Login_Refused =
			new SymbolRef("login_refused",
				      "Unknown user name or wrong password", true);

	public static final ISymbol Login_Name_Taken =
			new SymbolRef("login_name_taken",
				      "This user name is empty or already taken", true);

	/**
	 * The text quotes the setting names in single quotes, so translations should keep those names
	 * recognisable.
	 */
	public static final ISymbol Bigeminy_OutOfRange =
			new SymbolRef("Bigeminy.OutOfRange",
					"'Bigeminy beats' must be less than the sum of 'VPB singles' and 'Early VPB'", true);

	/**
	 * The symbol's key. name, toString and compareTo read it directly; instances built through
	 * SymbolRef receive it from their first argument.
	 */
	String name;


	/**
	 * Stored and returned by its accessor pair below. Here it starts as null.
	 */
	static File unknownSymbolLogFile=null;
	/**
	 * Package-private flags with their initial values. Only useSymbolName has public accessors in
	 * this class.
	 */
	static boolean useLegacyLookup=false;
	static boolean useEnglishFallback=true;
	static boolean useSymbolName=false;
	/**
	 * The shared default set behind valueOf, values, ensureSymbol and isDefined. It is null until
	 * first use and again after resetDefaultSymbols.
	 */
	static SymbolSet symbols;
	
	/**
	 * The base set that getDefaultSymbols builds on. resetDefaultSymbols leaves it untouched, so
	 * it survives a reset.
	 */
	static SymbolSet internalSymbols;

	/**
	 * Builds the default set on the first call, over the internal set, and returns the same
	 * instance afterwards until setDefaultSymbols, loadDefaultSymbols or resetDefaultSymbols
	 * changes the field.
	 */
	public static SymbolSet getDefaultSymbols() {
		if (null != symbols) return symbols;
		symbols = new SymbolSet("Default Symbols", getInternalSymbols());
		return symbols;
	}
	
	/**
	 * Package-private replacement of the shared set; passing null has the same effect as
	 * resetDefaultSymbols.
	 */
	static void setDefaultSymbols(SymbolSet s) {
		symbols = s;
	}
	
	/**
	 * Creates the "hard-coding" set on the first call and reuses it after that. It is never
	 * cleared in this class.
	 */
	public static SymbolSet getInternalSymbols() {
		if (null != internalSymbols) return internalSymbols;
		internalSymbols = new SymbolSet("hard-coding");
		return internalSymbols;
	}
	
	public abstract String getHelpText();
	
	public abstract String getText();
	
	/**
	 * Only a leading '$' triggers a lookup: expand("$Mod.Add") returns the Mod.Add symbol's text,
	 * while expand("Sleep") returns "Sleep" unchanged. A '$' later in the string is ignored, so a
	 * '|' list of references must be split first. A null argument throws NullPointerException.
	 */
	public static String expand(String s) {
		if (s.startsWith("$"))
			return ensureSymbol(s.substring(1)).getText();
		return s;
	}
	
	/**
	 * A shared set of symbols that starts empty. Its contents are managed from elsewhere in the
	 * package.
	 */
	static Set<Symbol> missingValues = new HashSet<Symbol>();
	
	
	/**
	 * Strips one leading '$', turns every space into a double underscore and every '.' into '_',
	 * then lower-cases. "Patient.Type.Holter" becomes patient_type_holter, and "Summary Phrases"
	 * becomes summary__phrases. Keys that differ only by case, or by '.' versus '_', convert to
	 * the same name.
	 */
	static String nameToKey(String key) {
		if (key.startsWith("$")) key=key.substring(1);
		return key.replace(" ", "__").replace('.', '_').toLowerCase();
	}
	
	/**
	 * Delegates to the default set, building it first if needed. Nothing in this class converts
	 * the key before the call.
	 */
	public static Symbol ensureSymbol(String key) {
		return getDefaultSymbols().ensureSymbol(key);
    }
	
	/**
	 * Converts the key with nameToKey before looking it up, so the local name here is the
	 * converted key, not the instance field. valueOf itself passes its argument unchanged, so
	 * isDefined(k) and valueOf(k) look up different strings unless k is already in converted form.
	 */
	public static boolean isDefined(String key) {
		String name = nameToKey(key);
		ISymbol s = Symbol.valueOf(name);
		if (s==null) return false;
		return true;
	}

	public String name() {
		return name;
	}

	/**
	 * Returns whatever the default set holds for the exact string given, or null when it holds
	 * nothing; no conversion is applied here.
	 */
	public static ISymbol valueOf(String name) {
		 return getDefaultSymbols().get(name);
	}

	/**
	 * Exposes the default set's values as SymbolImp instances, building the set first if it is
	 * still null.
	 */
	public static Collection<SymbolImp> values() {
	  return getDefaultSymbols().values();
	}

	/**
	 * Replaces the shared set with a new one over the given fallback before loading. The
	 * replacement stays in place even when loadSymbols returns false, so a failed load still
	 * leaves the new set installed.
	 */
	public static boolean loadDefaultSymbols(File workingDir, Locale locale, SymbolSet fallback) 
	{
		symbols = new SymbolSet(fallback);
		return symbols.loadSymbols(workingDir, locale);
	}
	
	public abstract StrList getTextList();

	/**
	 * @return the unknownSymbolLogFile
	 */
	public static File getUnknownSymbolLogFile() {
		return unknownSymbolLogFile;
	}

	/**
	 * @param unknownSymbolLogFile the unknownSymbolLogFile to set
	 */
	public static void setUnknownSymbolLogFile(File unknownSymbolLogFile) {
		if (logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'setUnknownSymbolLogFile'");
		Symbol.unknownSymbolLogFile = unknownSymbolLogFile;
	}

	/**
	 * @return the useSymbolName
	 */
	public static boolean isUseSymbolName() {
		return useSymbolName;
	}

	/**
	 * @param useSymbolName the useSymbolName to set
	 */
	public static void setUseSymbolName(boolean useSymbolName) {
		if (logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'setUseSymbolName'");
		Symbol.useSymbolName = useSymbolName;
	}

	/**
	 * Returns the key, not the displayed text, so string concatenation with a symbol yields its
	 * name.
	 */
	public String toString() {
		return name();
	}
	
	
	/**
	 * Clears only the default set. The next getDefaultSymbols call rebuilds it over the internal
	 * set, dropping anything loaded by loadDefaultSymbols.
	 */
	public static void resetDefaultSymbols() {
		symbols=null;
	}

	/**
	 * Compares keys with String.compareTo, so upper-case initials sort before lower-case ones:
	 * "Zip.Title" comes before "apnea.AHIEquals". A null name on either side throws
	 * NullPointerException.
	 */
	public int compareTo(ISymbol arg0) {
		return name().compareTo(arg0.name());
	}

	
	/**
	 * A shared map of substitution keys to values, and the regex built from its keys. The pattern
	 * stays null until a non-empty map is set.
	 */
	protected static Map<String,String> substitutionMap = new HashMap<String, String>();
	protected static Pattern substPattern = null;


	/**
	 * @return the substitutionMap
	 */
	public static Map<String, String> getSubstitutionMap() {
		return substitutionMap;
	}

	/**
	 * @param map the substitutionMap to set
	 */
	public static void setSubstitutionMap(Map<String, String> map) {
		substitutionMap = map;
		if (map.size() < 1) return;
		// An identity transform, so each key enters the pattern exactly as written.
		StringTransform t = new StringTransform() {
			
			@Override
			public String transform(String s) {
				return s;
			}
		};
		substPattern = Pattern.compile(Strings.join(Strings.map(map.keySet(), t), "|"));
	}
}
