/*
 * Wraps one patient directory as a row of the patient list. It locates pat.001 inside the
 * directory, takes a number from an all-digit folder name, and reads its fields through a
 * KeyProxy, which is either taken from a PurePatient via InterfaceCache or is the shared EMPTY
 * proxy while no patient file exists. Most getters carry display annotations from the ui package
 * and forward to that proxy. updateCache is the refresh path: it swaps between EMPTY and a cached
 * proxy as the patient file appears or disappears, reloads the proxy when the file's modification
 * time advances, and notifies observers. Equality and hashing use only the directory.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolName;
import com.prinodex.ui.DefaultFormat;
import com.prinodex.ui.DisplayInfo;
import com.prinodex.ui.NMObservable;
import com.prinodex.ui.NoColumn;

import java.io.File;
import java.util.Date;

public class PatientListEntry extends NMObservable {
	
	private static NMLogger logger = new NMLogger(PatientListEntry.class);
	
	/**
	 * Hashes only dir, to match equals; a null dir hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dir == null) ? 0 : dir.hashCode());
		return result;
	}

	/**
	 * Entries are equal when they are of the same class and their dirs are equal or both null;
	 * patient data is not compared, so a fresh entry for a folder matches one already in a
	 * collection.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PatientListEntry other = (PatientListEntry) obj;
		if (dir == null) {
			if (other.dir != null)
				return false;
		} else if (!dir.equals(other.dir))
			return false;
		return true;
	}

	/**
	 * Shared placeholder proxy built from a fresh Key, used while no pat.001 exists; updateCache
	 * compares against it by reference, not by content.
	 */
	private static final KeyProxy EMPTY = new Key().getProxy(KeyProxy.class);
	/**
	 * Always dir/pat.001, fixed at construction.
	 */
	File patFile;
	private File dir;
	/**
	 * Starts at 0, so the first updateCache that sees an existing file with a positive
	 * modification time treats it as changed.
	 */
	private long lastModifiedTime;
	private KeyProxy key;
	private int dirNumber;
	
	@Override
	public String toString() {
		return "PatientListEntry["+this.dir + "]";
	}
	
	@SymbolName("#")
	public int getNumber(){
		return dirNumber;
	}
	public PatientListEntry(File dir){
		this.dir = dir;
		patFile = new File(dir,"pat.001");
		String dirName = dir.getName();
		// Only all-digit names such as "12" set dirNumber; a digit string beyond int range keeps 0.
		if (dirName.matches("[0-9]+"))
			try {
				dirNumber = Integer.parseInt(dirName);
			} catch (NumberFormatException e) {
			}
		
		// Only an existing patient file gets a real proxy; otherwise the EMPTY placeholder stands
		// in, so key is never null after construction.
		if (patFile.exists())
			key = createProxy(dir);
		else	
			key=EMPTY;
	}

	/**
	 * Opens the patient, registers its key proxy through InterfaceCache, then closes the patient;
	 * later getters read the returned proxy, not the file.
	 */
	private KeyProxy createProxy(File dir) {
		PurePatient pat = new PurePatient(dir);
		KeyProxy mykey = InterfaceCache.getCache(KeyProxy.class, pat.key().getProxy(KeyProxy.class));
		pat.close();
		return mykey;
	}

	@NoColumn
	public int getStatus(){
		return key.getStatus();
	}

	@NoColumn
	public boolean getHasReport() {
		File reportFile = new File(dir,"out_01.pdf");
		return reportFile.exists();
	}
	/*
	 * Refreshes the cached proxy when the patient file appears, changes or is deleted.
	 */
	public void updateCache(){
		if (patFile.exists()){
			// Identity check: only the shared placeholder is replaced, and an existing proxy is
			// kept.
			if (key==EMPTY){
				logger.debug("Patient file " + patFile + " exist.  Creating cached proxy.");
				key = createProxy(patFile);
			}
		
			long fileModified = this.patFile.lastModified();
			// Reloads only when the file is newer than the last recorded time; for example,
			// recorded 1000 and file 1500 reloads, while 1500 and 1500 does nothing.
			if (lastModifiedTime < fileModified){
				// Only a Cached proxy can be refilled in place; any other proxy just has the new
				// time recorded.
				if (key instanceof Cached){

					logger.debug("File " + patFile + " updated.  Reloading cache");
					// If loading throws, lastModifiedTime stays unchanged, so the next call tries
					// the reload again.
					try {
						PurePatient pat = new PurePatient(dir);
						((Cached)key).fillCache(pat.key().getProxy(KeyProxy.class));
						pat.dispose();
						lastModifiedTime = pat.getPatientFile().lastModified();
					} catch (Exception e){
						logger.error("Error loading patient", e);
					}
				}
				else 
					lastModifiedTime = fileModified;
				// Observers are told after every detected change, even when the reload failed.
				notifyObservers();
			}
		} else {
			// The file is gone, so a cached proxy is dropped for EMPTY; observers are notified on
			// every call while the file stays missing.
			if (key instanceof Cached){
				logger.debug("File " + patFile + " deleted.  Removing proxy.");
				key = EMPTY;
			}
			notifyObservers();
		}
	}

	@DisplayInfo(pattern="M",count=10)
	@SymbolName("Dir")
	public File getDir() {
		return dir;
	}

	@SymbolName("PatientName")
	public String getPatientName() {
		// An empty or null name with status 0 or less becomes the flash-found text when flash.dat
		// exists beside pat.001; otherwise the raw name, which may be null, is returned.
		String name = key.getPatientName();
		if (name == null || "".equals(name)){
			int status = key.getStatus();
			if (status <= 0 && getFlashFile().exists())
				return Symbol.Patient_List_FlashFound.getText();
		}
		return name;
	}

	private Boolean isNew(){
		return !patFile.exists();
	}
	
	@NoColumn
	public Boolean getIsNew(){
		return isNew();
	}
	@SymbolName("Backup")
	public Boolean getIsBackedUp() {
	    // Counts as backed up whenever the proxy holds any backup date.
	    Date val = key.getBackupDate();
	    if (val != null)
	    	return true;
        return false;
    }

	/**
	 * Turns the derived send status into text and appends a date where one applies; with both
	 * timestamps set, the result is the completed text followed by the upload date.
	 */
	public String getSent() {
		PurePatient.SendStatus status = getSendStatus();
		switch (status) {
		case ERROR:
			return Symbol.remote_sending_error.getText();
		case SENDING:
			return Symbol.remote_sending.getText()+" "+getSendDate();
		case SEND_COMPLETED:
			return Symbol.remote_send_completed.getText()+" "+getUploadCompleteDate();
		case UNSENT:
			return Symbol.remote_unsent.getText();
		}
		throw new RuntimeException("Cannot have null status");
	}
	
	@SymbolName("ConfigurationDescription")
	public String getSConfig() {
        return key.getConfigurationName();
	}

	@SymbolName("IdNo")
	public String getIdNo(){
		return key.getIdNo();
	}

	@SymbolName("IsLock")
	public Boolean getIsLocked(){
		return key.getIsLocked();
	}
	
	@SymbolName("IsPrint")
	public Boolean getHasBeenPrinted(){
		return key.getIsPrint();
	}
	
	
	
	@SymbolName("HISExportDate")
	@DefaultFormat(DateTimeFormat.class)
	public Date getHISExportDate(){
		return key.getHISExportDate();
	}

	/**
	 * True when any HIS export date is recorded.
	 */
	public Boolean getHISExportStatus(){
		return key.getHISExportDate() != null;
	}
	
	
	public Date getSendDate() {
		return key.getSendTimestamp();
	}
	public Date getUploadCompleteDate() {
        return key.getUploadedTimestamp();
	}
	
	@SymbolName("StatusDate")
	public String getStatusDate(){
		// Returns empty text when neither pat.001 nor flash.dat exists; status 0 or below shows
		// the new-patient text, and any higher status shows the status date formatted by MDate.
		if (!patientExists()){
			return "";
		}
		int status = getStatus();
		
		if(status <=0) return Symbol.Patient_List_New.getText();
		else return MDate.getDateFormat().format(key.getStatusDate());
	}
	
	@DefaultFormat(LengthFormat.class)
	public Date getTapeTimeTotal(){
        return key.getTapeTimeTotal();
	}
	
	@SymbolName("BackupT")
	public String getBackupType(){
		// Backup type text appears only while the REMOTE_RECEIVE_LEGACY feature is inactive; codes
		// R and F map to their texts, and any other code gives an empty string.
		if (!Feature.REMOTE_RECEIVE_LEGACY.isActive()){
			String value = key.getBackupType();
			if (value.equals("R")) return Symbol.Patient_List_Back_Rep.getText();
			else if (value.equals("F")) return Symbol.Patient_List_Back_Full.getText();
		}
        return "";
	}
	
	public Boolean getIsEdit(){
        return key.getIsEdit();
	}
	
	public Boolean getIsFinished(){
        return key.getIsFinished();
	}

	private AnalysisType getPatientAnalysisType() {
	    int typeOrdinal = key.getPatientType();
	    return AnalysisType.values()[typeOrdinal];
	}

	/**
	 * Status comes from the two timestamps: neither set is UNSENT, send only is SENDING, upload
	 * only is ERROR, and both set is SEND_COMPLETED.
	 */
	private PurePatient.SendStatus getSendStatus() {
	    Date send=null, upload=null;
	    if (key != null){
	        send = key.getSendTimestamp();
	        upload = key.getUploadedTimestamp();
	    }
	    if (send == null && upload == null)
	        return PurePatient.SendStatus.UNSENT;
	    if (upload == null) 
	        return PurePatient.SendStatus.SENDING;
	    if (send == null)
	        return PurePatient.SendStatus.ERROR;
	    return PurePatient.SendStatus.SEND_COMPLETED;
	}

	private File getFlashFile() {
		// flash.dat sits in the same directory as pat.001.
		return new File(patFile.getParentFile(),"flash.dat");
	}
	public boolean patientExists() {
		// A patient counts as present with either pat.001 or flash.dat.
		return getPatFile().exists() || getFlashFile().exists();
	}
	/**
	 * @return the patFile
	 */
	@NoColumn
	public File getPatFile() {
		return patFile;
	}
	@NoColumn
	public boolean isDemoPatient(){
		// Lower-casing first makes Demo and DEMO match as well.
		return getDir().getName().toLowerCase().equals("demo");
	}
	
	public Date getSendTimestamp(){
		return key.getSendTimestamp();
	}
	
	public String getInterpretingPhysician() {
		return key.getInterpretingPhysician();
	}
	public String getPhysician() {
		return key.getPhysician();
	}
	public Date getDateOfBirth() {
		return key.getDateOfBirth();
	}
	public String getRemoteUsername() {
		return key.getRemoteUsername();
	}
	public String getRecorderNumber() {
		return key.getRecorderNumber();
	}
	public Date getDateRecorded() {
		return key.getDateRecorded();
	}
	public String getHookupTech() {
		return key.getHookupTech();
	}
	public String getAnalyst() {
		return key.getAnalyst();
	}
	public String getScanNumber() {
		return key.getScanNumber();
	}
}
