/*
 * Row model for one archive in the import table. It wraps the archive file and its parsed Key,
 * looks up section zero and the FTP section once at construction, and exposes their fields as
 * column getters. It can also delete the archive.
 */
package com.prinodex.h4j;

import com.prinodex.share.DataDict;
import com.prinodex.share.Files;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Sect;
import com.prinodex.share.Sect.EFieldReturnBehavior;
import com.prinodex.ui.NMObservable;

import java.io.File;

public class FTPListEntry extends NMObservable{

	private static NMLogger logger=new NMLogger(FTPListEntry.class);
	private File file;
	private Key key;
	private Sect sectionZero;
	private Sect ftpSect;
	
	public File getFile() {
		return file;
	}

	/**
	 * getSection is called without AllowNullResult; the dialog creates entries only for keys whose
	 * FTP section testKey has already confirmed.
	 */
	public FTPListEntry(File file, Key key) {
		this.file = file;
		this.key = key;
		this.sectionZero = key.getSectionZero();
		this.ftpSect = key.getSection("FTP");

	}

	public String getUser() {
		return ftpSect.fieldValue("Initials", EFieldReturnBehavior.Fake);
	}

	public String getPatientName() {
		return Patient.patName(sectionZero);
	}

	public String getIdNo() {
		return sectionZero.fieldValue("IdNo", EFieldReturnBehavior.Fake);
	}

	public String getScanNo() {
		return sectionZero.fieldValue("ScanNo", EFieldReturnBehavior.Fake);
	}

	public String getRecorderNo() {
		return sectionZero.fieldValue(DataDict.RecorderNo
				.getFieldName(), EFieldReturnBehavior.Fake);
	}

	/**
	 * The time is cut to five characters, so 14:30:15 becomes 14:30; an 11-character date is
	 * converted by MDate.sb2iso before the two are joined with a space.
	 */
	public String getDate() {
		String date = sectionZero.fieldValue("DateRecorded", EFieldReturnBehavior.Fake);
		String time = sectionZero.fieldValue("TapeTimeBeg", EFieldReturnBehavior.Fake);
		if(time.length() > 5) time = time.substring(0, 5);
		if(date.length() == 11) date = MDate.sb2iso(date);
		return date + " " + time;
	}

	public String getNotes() {
		return sectionZero.fieldValue("Notes", EFieldReturnBehavior.Fake);
	}

	/**
	 * Returns Files.delete's result so that ftpDelete can report a failure; the failure is also
	 * logged here.
	 */
	public boolean delete() {
		logger.debug("Deleting file "+file);
		boolean deleted = Files.delete(file);
		if(!deleted) {
			logger.debug("Unable to delete file "+file);
		}
		return deleted;
	}

	public Key key() {
		return key;
	}
}
