package com.prinodex.share;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Patient record backed by a Key, with listener lists for lifecycle events and field changes. A
 * patient opened from a URL has no patientFile, so every directory-relative file getter resolves
 * against the working directory.
 */
public class PurePatient extends Observable {
	
	static NMLogger logger=NMLogger.getLogger(PurePatient.class);
	private Key _key;
	private List<PatientListener> patientListeners = new ArrayList<PatientListener>();
	public enum SendStatus {UNSENT,SENDING,SEND_COMPLETED,ERROR};
	FlashFile selectedFlashFile=null;
	
	/**
	 * Transient, so it is null on an instance restored by serialization; setKey checks for that.
	 */
	private transient Collection<FieldChangeListener> fieldChangeListeners=new HashSet<FieldChangeListener>();
	protected File patientFile;
	private FlashFile flashFileObject;
	private transient boolean patientIsNew = false;
	
	public PurePatient() {
	}

	/**
	 * A directory argument is taken to hold the record as pat.001 inside it.
	 */
	public PurePatient(File f) {
		if(f.isDirectory()) {
			f=new File(f,"pat.001");
		}
		open(f);
	}

	public PurePatient(URL url) {
		open(url);
	}

	private void open(File f) {
		patientFile = f;
		_key = new Key(f, Key.KST.Knull);
		restoreChangeListeners(_key);
	}

	/**
	 * patientFile stays null here, so getPatientDir returns null.
	 */
	private void open(URL f) {
		_key = new Key(f);
		restoreChangeListeners(_key);
	}

	public Key key() {
		return _key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(Key key) {
		// Field listeners are attached to the incoming key before it replaces the old one, so they
		// survive a key swap.
		if (key!=null && fieldChangeListeners != null) {
			restoreChangeListeners(key);
		}
		_key=key;
	}

	public String fname() {
		if (_key != null) {
			return _key.fname();
		} else {
			return "";
		}
	}

	protected File file() {
		if(_key==null) {
			return null;
		}
		return _key.file();
	}
	
	public File getPatientFile() {
		return patientFile;
	}
	
	public File getPatientFile(String name) {
		// With a null patient dir, new File(null, name) is just the relative name.
		return new File(getPatientDir(), name);
	}
	
	public boolean isPatientNew() {
		return patientIsNew;
	}

	public void setPatientIsNew(boolean patientIsNew) {
		this.patientIsNew = patientIsNew;
		// Drops the cached FlashFile so the next getFlashFileObject call reads flash.dat again.
		flashFileObject = null;
	}

	public File getFlashFile() {
		return new File(getPatientDir(), "flash.dat");
	}

	/**
	 * Cached after the first successful load. Returns null while flash.dat is missing, and checks
	 * again on the next call.
	 */
	public FlashFile getFlashFileObject() throws IOException {
		if (null == flashFileObject) {
			File flashFile = getFlashFile();
			if (flashFile.exists()) {
				flashFileObject = new FlashFile(flashFile);
			}
		}
		return flashFileObject;
	}
	
	public File getDatacardFile() {
		return new File(getPatientDir(), "datacard.dat");
	}

	public File getPatientDir() {
		// TODO: In the case of zipped/encrypted files, this won't actually
		// return a directory!  What do we do instead?
		if (patientFile == null) {
			return null;
		}
		return patientFile.getParentFile();
	}

	public Sect getSection(String sectionName, Key.SST type) {
		return _key.getSection(sectionName,type);
	}
	
	public Sect getSection(String sectionName) {
		return _key.getSection(sectionName);
	}	

	/**
	 * Combines the recorded date with the time of day of TapeTimeBeg, in the default time zone.
	 * Example: DateRecorded 10/17/2006 and TapeTimeBeg 22:01:00 give 10/17/2006 22:01:00 local.
	 * Returns null without DateRecorded, and the date alone without TapeTimeBeg.
	 */
	public Date getStartTime() {
		Date d=(Date) key().getField(DataDict.DateRecorded);
		Date t=(Date) key().getField(DataDict.TapeTimeBeg);
		if(null==d) {
			return null;
		}
		
		TimeZone tz = TimeZone.getDefault();
		long tm=d.getTime();
		if(t==null) {
			return d;
		}
		// combine the recorded date with the tape start time of day
		Calendar c=new GregorianCalendar(d.getYear()+1900, d.getMonth(), d.getDate());
		if(null!=t) {
			// do not add in the DST.  If it is DST at the starting time, Java
			// handles the 2AM is there, 3AM is not there correctly.  Doing it before
			// we calculate the hour would give us an hour off.
			// But, the .001 file already accounts for DST in the time, so to
			// do it after, would add an hour.
			
			c.set(Calendar.HOUR_OF_DAY,t.getHours());
			c.set(Calendar.MINUTE,t.getMinutes());
			c.set(Calendar.SECOND,t.getSeconds());
		}
		return new Date(c.getTimeInMillis());
	}
	
	/**
	 * TapeTimeTotal holds a duration stored as a time on 1/1/1970 local. Subtracting local
	 * midnight of that day turns it into milliseconds. Example: 01:03:00 gives 3,780,000 ms, so a
	 * 22:01 start ends at 23:04. Null without a start time or a TapeTimeTotal.
	 */
	public Date getEndTime() {
		Date start = getStartTime();
		if (start == null) {
			return null;
		}
		Date end = (Date) key().getField(DataDict.TapeTimeTotal);
		if (end == null) {
			return null;
		}
		return new Date(start.getTime() + end.getTime() - new Date("1/1/1970 00:00:00").getTime());
	}

	public void setStartDate(Date d) {
		key().setField(DataDict.DateRecorded,d);
	}
	
	public Date getStartDate() {
		Date d=(Date) key().getField(DataDict.DateRecorded);
		if(null==d) {
			return null;
		}
		return d;
	}


	/**
	 * Stamps the send and FTP fields, then locks the record. The change is not written until save
	 * or write is called.
	 */
	public void setSending() {
		Key k=key();
		k.setField(DataDict.SendTimestamp,new Date());
		Date d=new Date();
		k.setField(DataDict.FtpDate, d);
		k.setField(DataDict.FtpTime, d);
		k.setField(DataDict.FtpDR180, true);
		setLocked(true);
	}

	/**
	 * @return the send timestamp stored in the .001 file
	 */
	public Date getSendDate() {
		Date d = (Date) key().getField(DataDict.SendTimestamp);
		return d;
	}
	
	/**
	 * @return the upload completed timestamp stored in the .001 file
	 */
	public Date getUploadCompleteDate() {
		Date dt=(Date) key().getField(DataDict.UploadedTimestamp);
		return dt;
	}
	
	/**
	 * Get the status of the patient's send
	 * @return one of UNSENT, SENDING or SEND_COMPLETED;
	 *  throws a RuntimeException if UploadedTimestamp is earlier than SendTimestamp
	 */
	public SendStatus getSendStatus() {
		Date d = (Date) key().getField(DataDict.SendTimestamp);
		Date dt=(Date) key().getField(DataDict.UploadedTimestamp);
		if (d==null && dt==null) {
			return SendStatus.UNSENT;
		}
		if (d==null) {
			return SendStatus.SEND_COMPLETED;
		}
		if (dt==null) {
			return SendStatus.SENDING;
		}
		if (!dt.before(d)) {
			return SendStatus.SEND_COMPLETED;
		}
		throw new RuntimeException("Invalid pat.001 status:  conflict between SendTimestamp and UploadedTimestamp");
	}
	

	public void setLocked(boolean locked) {
		key().setField(DataDict.IsLock, locked);
	}
	

	/**
	 * Writes only when the key reports unsaved changes.
	 */
	public void save() {
		if (_key!=null && _key.dirty()) {
			write();
		}
	}



	public void write() {
		logger.trace("Entering write()");
		if (null==_key) {
			logger.error("Attempting to write null key on patient " + this);
			return;
		}
		// Serialises writers on the same key. Listeners run while the lock is still held.
		synchronized(_key) {
			logger.trace("have lock on " + _key);
			_key.write();
			
			firePatientFileWritten();
		}
	}

	public void removePatientListener(PatientListener l) {
		patientListeners.remove(l);
	}




	public void firePatientNew() {
		logger.debug("Firing listeners on " + this);
		if (key() == null) {
			System.out.println("Patient not yet constructed");
		}
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientNew(this);
		}
	}
	

	protected void fireConfigChanged() {
		logger.debug("Firing listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientConfigFileChanged(this);
		}
	}

	protected void firePatientOpened() {
		logger.debug("Firing patientOpened listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			logger.trace("Firing listener " + l);
			l.patientOpened(this);
		}
	}

	protected void firePatientClosing() {
		logger.debug("Firing patientClosing listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientClosing(this);
		}
	}

	protected void firePatientFileWritten() {
		logger.debug("Firing patientFileWritten listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientFileWritten(this);
		}
	}

	public void firePatientAnalysisStarting() {
		logger.debug("Firing patientAnalysisStarting listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientAnalysisStarting(this);
		}
	}

	public void firePatientAnalysisCompleted() {
		logger.debug("Firing patientAnalysisComplete listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.patientAnalysisComplete(this);
		}
	}

	protected void fireViewAdded(Object view) {
		logger.debug("Firing viewAdded listeners on " + this);
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) {
			l.viewAdded(this, view);
		}
	}

	/**
	 * Can be overridden to form a more specific view
	 * @param o
	 */
	public void addView(Object o) {
		fireViewAdded(o);
	}
	
	public void addPatientListener(PatientListener l) {
		patientListeners.add(l);
	}



	/**
	 * @return a copy of the patient listeners
	 */
	protected List<PatientListener> getListeners() {
		// Listeners fire on this copy, so they may add or remove themselves without disturbing the
		// loop.
		ArrayList<PatientListener> l = new ArrayList<PatientListener>(patientListeners.size());
		l.addAll(patientListeners);
				
		return l;
	}


	public void addFieldChangeListener(FieldChangeListener fcl) {
		// Kept here as well so restoreChangeListeners can attach it to a replacement key. _key
		// must already be set.
		fieldChangeListeners.add(fcl);
		_key.addFieldChangeListener(fcl);
	}


	public void addFieldChangeListener(DataDict field,IFieldObserver fcl) {
		addFieldChangeListener(new FieldObserverInternalAdapter(field,fcl));
	}

	/**
	 * Stop listening to field changes
	 * @param fcl
	 */
	public void removeFieldChangeListener(FieldChangeListener fcl) {
		if (fieldChangeListeners != null)
			fieldChangeListeners.remove(fcl);
		if (_key!=null)
			_key.removeFieldChangeListener(fcl);
	}

	public void removeFieldChangeListener(DataDict field, IFieldObserver fo) {
		if (fieldChangeListeners != null)
			for (Iterator<FieldChangeListener> it = fieldChangeListeners.iterator(); it.hasNext();) {
				FieldChangeListener l = it.next();
				if (l instanceof FieldObserverInternalAdapter && ((FieldObserverInternalAdapter) l).isAbout(field, fo))
					it.remove();
			}
		if (_key!=null)
			_key.removeFieldChangeListener(field, fo);
		
	}

	public void setSent() {
		setLocked(false);
		key().setField(DataDict.UploadedTimestamp, new Date());
		setLocked(true);
	}

	public String getPatientName() {
		return key().getFieldText(DataDict.PatientName);
	}

	public int getStatus() {
		// Throws NumberFormatException if the Status text is not an integer.
		return Integer.parseInt(key().getFieldText(DataDict.Status));
	}

	public String getBackupDate() {
		return key().getFieldText(DataDict.BackupDate);
	}

	public void close() {
		if(null!=key()) {
			key().close();		
		}
	}

	private void restoreChangeListeners(Key key) {
		key.addChangeListeners(fieldChangeListeners);
	}

	/**
	 * Discards unsaved changes and closes the key.
	 */
	public void dispose() {
		if(_key!=null) {
			_key.setClean();
			_key.close();
		}
	}
	
	@Override
	public String toString() {
		if(_key==null) {
			return super.toString();
		} else {
			return super.toString() + "[" + getPatientDir() + "]";
		}
	}

	public FlashFile getSelectedFlashFile() {
		return selectedFlashFile;
	}

	public void startNewPatient(FlashFile flash) {
		this.selectedFlashFile=flash;
	}

}
