/*
 * Holds the single application model, which tracks the current Patient, its Ini settings and a
 * patient list created on first use. Patient events are relayed through listenerProxy to the
 * PatientListeners registered here. Current-patient switches go to ApplicationModelListeners, and
 * both kinds share one EventListenerList. setModel and setIni must be called before model() or
 * ini() are used, or those throw. Switching patients closes the old one, clears the local analysis
 * cache, then fires the opened and changed events, and idle callbacks save the current patient.
 */
package com.prinodex.h4j;

import com.prinodex.share.ConditionCancelException;
import com.prinodex.share.DataDict;
import com.prinodex.share.EventQueueProxy;
import com.prinodex.share.Files;
import com.prinodex.share.IApplicationIdleListener;
import com.prinodex.share.IFieldObserver;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PatientList;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PatientListener;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;
import javax.swing.event.EventListenerList;

public abstract class ApplicationModelWithPatient implements IApplicationIdleListener {
	NMLogger logger = NMLogger.getLogger(ApplicationModelWithPatient.class);
	EventListenerList listeners = new EventListenerList();
	/**
	 * Added to each patient that becomes current. The listener array is read again on every event,
	 * so listeners registered later are still reached.
	 */
	PatientListener listenerProxy = new PatientListener() {

		public void patientOpened(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientOpened(pat);
			}
		}

		public void patientNew(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientNew(pat);
			}

		}

		public void patientFileWritten(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientFileWritten(pat);
			}
		}

		public void patientClosing(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientClosing(pat);
			}
		}

		public void patientAnalysisStarting(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientAnalysisStarting(pat);
			}
		}

		public void patientAnalysisComplete(PurePatient pat) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientAnalysisComplete(pat);
			}
		}

		public void patientConfigFileChanged(PurePatient purePatient) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientConfigFileChanged(purePatient);
			}
		}

		public void viewAdded(PurePatient pat, Object view) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.viewAdded(pat, view);
			}
		}

		public void patientDiaryChanged(PurePatient patient) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientDiaryChanged(patient);
			}
		}

		public void patientDatafilesClosing(PurePatient patient) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientDatafilesClosing(patient);
			}
		}

		public void patientDatafilesOpen(PurePatient patient) {
			for (PatientListener l : ApplicationModelWithPatient.this.getListeners()) {
				l.patientDatafilesOpen(patient);
			}
		}
	};

	/**
	 * Set only through setModel; model() throws while it is null.
	 */
	private static ApplicationModelWithPatient instance;
	protected Patient currentPatient;
	private Ini ini;
	private PatientList availablePatients;

	

	public Patient getCurrentPatient() {
		return currentPatient;
	}

	protected PatientListener[] getListeners() {
		return listeners.getListeners(PatientListener.class);
	}

	/**
	 * ApplicationModel constructor.
	 */
	public ApplicationModelWithPatient() {
		EventQueueProxy.setIdleListener(this);
	}

	/**
	 * The first call builds the list from the ini and starts a repeating Swing Timer. The timer
	 * polls every 2000 ms, starting 2000 ms after creation, and is never stopped. Later calls
	 * return the same list.
	 */
	private PatientList ensurePatientList() {
		logger.trace("calling ensurePatientList()");
		if (null == availablePatients) {
			logger.debug("Creating new patient list");
			PatientList list = ini.createPatientList();
			availablePatients = list;
			Timer timer = new Timer(2000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(null!=availablePatients)availablePatients.poll();
				}
			});
			timer.setInitialDelay(2000);
			timer.setRepeats(true);
			timer.start();
		} else {
			logger.trace("patient list already available");
		}
		return availablePatients;
	}

	public abstract void setupInitialPatient();

	public void openCurrentPatient() {
		String curdir = ini().curDir();
		makeCurrentPatient(curdir);
	}

	public static ApplicationModelWithPatient model() {

		if (instance == null) {
			throw new RuntimeException("No application model instance");
		}

		return instance;
	}

	public static void setModel(ApplicationModelWithPatient model) {
		instance = model;
	}

	public File getWorkingDir() {
		return S.getWorkingDir();
	}

	public Patient reinitPatient(Patient patient) {
		firePatientOpened(patient);
		return patient;
	}

	/**
	 * A switch happens only when dir is not the ini's current dir, or when the current patient has
	 * no key. Otherwise pat is dropped and the current patient is returned. If setCurDir or a
	 * listener throws ConditionCancelException, the old patient is reopened and "opened" is fired
	 * again, but "changed" is not, and the deleted cache files stay deleted.
	 */
	public Patient makeCurrentPatient(Patient pat) {
		String dir = pat.getPatientDir().getAbsolutePath(); 
		boolean changed = dir == null || !ini.isCurDir(dir);
		Patient cp = currentPatient;
		if (changed || cp.key() == null) {
			cp.close();
			removeLocalCacheFiles();
			try {
				pat.addPatientListener(listenerProxy);
				currentPatient = pat;
				ini.setCurDir(dir);
				firePatientOpened(currentPatient);
				fireCurrentPatientChanged(currentPatient);
			} catch (ConditionCancelException e) {
				currentPatient = cp;
				cp.open();
				firePatientOpened(currentPatient);
			}
		}
		return currentPatient;
	}

	/**
	 * Deletes everything inside the local analysis directory but keeps the directory itself.
	 */
	private void removeLocalCacheFiles() {
		File dir = ini.getLocalAnalysisDirectory();
		for(File f:dir.listFiles()) {
			Files.recursiveDelete(f);
		}
	}

	public Patient makeCurrentPatient(String dir) {
		return makeCurrentPatient(dir, true);
	}

	public Patient makeCurrentPatient(PatientListEntry entry) {
		return makeCurrentPatient(entry.getDir().getAbsolutePath(), true);
	}

	/**
	 * Every String and list-entry overload ends here, building a Patient from pat.001 in dir with
	 * the ini's default config file.
	 */
	public Patient makeCurrentPatient(String dir, boolean run) {
		return makeCurrentPatient(new Patient(new File(dir, "pat.001"), ini().getDefaultConfigFile()));
	}

	public static boolean hasModel() {
		return instance!=null;
	}

	public PersistanceCookie getPersistanceCookie(String name) {
		return ini().getPersistanceCookie(name);
	}

	/**
	 * Runs on each idle callback and does nothing before setModel.
	 */
	public void appIdle() {
		if (instance == null)
			return;
		Patient p = model().getCurrentPatient();
		if (p != null) {
			p.save();
		}
	}
	
	/**
	 * Throws before setIni has been called. Some methods read the field directly instead of using
	 * this check.
	 */
	public Ini ini() {
		if(null==ini)throw new NullPointerException("Ini requested, but is null");
		return ini;
	}
	void setIni(Ini ini) {
		this.ini = ini;
	}

	
	/**
	 * Both listener kinds live in one EventListenerList keyed by class, so
	 * getListeners(PatientListener.class) returns only patient listeners.
	 */
	public void addModelListener(ApplicationModelListener listener) {
		listeners.add(ApplicationModelListener.class, listener);
	}
	public void removeModelListener(ApplicationModelListener listener) {
		listeners.remove(ApplicationModelListener.class, listener);
	}

	public void addPatientListener(PatientListener listener) {
		listeners.add(PatientListener.class, listener);
	}

	public void removePatientListener(PatientListener listener) {
		listeners.remove(PatientListener.class, listener);
	}

	protected void firePatientOpened(PurePatient patient) {
		for (PatientListener l : listeners.getListeners(PatientListener.class)) {
			logger.debug("firing patient listener " + l);
			l.patientOpened(patient);
		}
	}

	protected void fireCurrentPatientChanged(Patient patient) {
		for (ApplicationModelListener l : listeners.getListeners(ApplicationModelListener.class)) {
			logger.debug("firing patient listener " + l);
			l.currentPatientChanged(patient);
		}
	}

	public void addCurrentPatientObserver(IFieldObserver observer) {
		ini().addFieldChangeListener(DataDict.CurrentPatient, observer);
	}

	public void removeCurentPatientObserver(IFieldObserver observer) {
		ini().removeFieldChangeListener(DataDict.CurrentPatient,	observer);
	}

	public PatientList getPatientList() {
		return ensurePatientList();
	}

	/**
	 * The entry is found by File.equals on the patient directory. This can create the patient list
	 * and start its timer.
	 */
	public PatientListEntry getCurrentPatientEntry() {
		File dir = currentPatient.getPatientDir();
		if(dir==null)return null;
		for (PatientListEntry entry : getPatientList()) {
			if (dir.equals(entry.getDir())) {
				return entry;
			}
		}
		return null;
	}
	
	public PatientListEntry getDemoPatient() {
		for(PatientListEntry e:HolterApplicationModel.model().getPatientList()) {
			if(e.isDemoPatient())return e;
		}
		return null;
	}
	

	public String getLastPatientDir() {
		return ini.lastDir();
	}

	/**
	 * If no last directory is stored, the demo patient is opened.
	 */
	public Patient openLastPatient() {
		String lastPatientDir = getLastPatientDir();
		if (lastPatientDir!=null)  {
			return makeCurrentPatient(lastPatientDir);
		}
		return openDemoPatient();
	}

	public Patient openDemoPatient() {
		return makeCurrentPatient(getDemoPatient());
	}
	
	
	/**
	 * The current patient is reused if it has a directory, is not analyzed, is not the demo, and
	 * no file exists at ini().flashFn(). Otherwise the first list entry that passes every check
	 * below is returned.
	 */
	public PatientListEntry findEmptySlot() {
		PatientListEntry currentEntry = getCurrentPatientEntry();
		Patient curpat = getCurrentPatient();
		if(curpat.getPatientDir()!=null)
			if(!curpat.isAnalyzed() && !S.fileExists(ini().flashFn()) && !curpat.isDemo())
			return currentEntry;
		
		pe: for(PatientListEntry e:getPatientList()) {
			File dir = e.getDir();
			// Skips directories whose name ends in "demo" in any case, and directories that hold
			// flash.dat or datacard.dat.
			if(dir.getName().toLowerCase().endsWith("demo"))continue pe;
			if(new File(dir,"flash.dat").isFile())continue pe;
			if(new File(dir,"datacard.dat").isFile())continue pe;
			Key key = new Key(dir.getPath(), "pat.001", Key.KST.KnoZip);
			// An empty pat.001 is a free slot. Otherwise a status of 0 is free and 2 is skipped.
			if(key.empty())return e;
			if(key.getSectionZero().intValue("status", Sect.EFieldReturnBehavior.Fake) >= 1)continue pe;
			return e;
		}
		return null;

	}
}
