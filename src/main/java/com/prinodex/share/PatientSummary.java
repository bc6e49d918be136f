/*
 * Reads a patient's summary straight from pat.001 in a patient directory, keeping the parsed Key
 * and its section zero. load runs at construction and again on each refresh; it re-parses only
 * when the file's modification time differs from the last one seen, and it clears both fields when
 * the file is missing. Field getters fall back to an empty string or 0 while no section is loaded,
 * and the send status is derived from two timestamps in the key.
 */
package com.prinodex.share;

import java.io.File;
import java.util.Date;

public class PatientSummary {
	Key key;
	private Sect _sectionZero;
	private File file;
	private File patientDir;
	/**
	 * Starts at -1 so the first load of an existing file always parses it.
	 */
	private transient long lastFileTime=-1;

	public PatientSummary(File dir){
		patientDir = dir;
		file = new File(patientDir,"pat.001");
		load();
	}
	public PatientSummary(String path){
		this(new File(path));
	}
	
	private void load() {
		if (file.exists()){
		
			// Any difference, earlier or later, triggers a re-parse, not only a newer time.
			if (lastFileTime != file.lastModified()){
				lastFileTime = file.lastModified();
				
				key = new Key(file);
				_sectionZero = key.getSectionZero();
			}
		} else {
			key = null;
			_sectionZero = null;
		}
	}

	public String getField(String name) {
		if (_sectionZero == null)
			return "";
		return _sectionZero.fieldValue(name, Sect.EFieldReturnBehavior.Fake);
	}
	public int intField(String name) {
		if (_sectionZero == null)
			return 0;
		return _sectionZero.intValue(name, Sect.EFieldReturnBehavior.Fake);
	}
	public int getStatus() {
		if (_sectionZero == null)
			return 0;
		return _sectionZero.intValue("status", Sect.EFieldReturnBehavior.Fake);
	}
	public Sect getSection(String name, Key.SST status) {
		if (null == key)
			return null;
		return key.getSection(name,status);
	}
	public AnalysisType getPatientAnalysisType() {
	    // The stored number indexes AnalysisType.values(), so a missing type (0) selects the first
	    // constant.
	    int typeOrdinal = getPatientType();
	    return AnalysisType.values()[typeOrdinal];
	}
	
	private int getPatientType(){
        if (null == _sectionZero)
        	return 0;
    	// Presence is checked with Null behaviour first, so an absent PatientType yields 0 rather
    	// than whatever intValue would give.
    	Object patFileValue = _sectionZero.fieldValue("PatientType", Sect.EFieldReturnBehavior.Null);
    	if (patFileValue != null)
    		return _sectionZero.intValue("PatientType");

    	return 0;
	}

	public void refresh(){
		load();
	}
	public boolean hasFlashFile() {
		return getFlashFile().exists();
	}
	private File getFlashFile() {
		return new File(patientDir,"flash.dat");
	}
	/**
	 * @return the patient directory
	 */
	public File getPatientDir() {
		return patientDir;
	}
	/**
	 * @param patientDir the patient directory to set
	 */
	public void setPatientDir(File patientDir) {
		this.patientDir = patientDir;
	}
	
	/**
	 * Same derivation as in PatientListEntry: neither timestamp is UNSENT, send only is SENDING,
	 * upload only is ERROR, and both is SEND_COMPLETED; with no key loaded the result is UNSENT.
	 */
	public PurePatient.SendStatus getSendStatus() {
	    Date send=null, upload=null;
	    if (key != null){
	        send = (Date) key.getField(DataDict.SendTimestamp);
	        upload = (Date) key.getField(DataDict.UploadedTimestamp);
	    }
	    if (send == null && upload == null)
	        return PurePatient.SendStatus.UNSENT;
	    if (upload == null) 
	        return PurePatient.SendStatus.SENDING;
	    if (send == null)
	        return PurePatient.SendStatus.ERROR;
	    return PurePatient.SendStatus.SEND_COMPLETED;
	}
	
	public Date getSendDate() {
	    Date send = (Date) key().getField(DataDict.SendTimestamp);
	    return send;
	}

	public Date getUploadCompleteDate() {
	     Date upload = (Date) key().getField(DataDict.UploadedTimestamp);
	     return upload;
     }

	private Key key() {
		return key;
	}
	
}
