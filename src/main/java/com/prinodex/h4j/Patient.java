/*
 * Represents one Holter recording directory: it loads the patient settings key, merges
 * configuration and default values into it, and opens the recording's data files on demand for the
 * views and the analysis. Opening runs through open and initializeKey, which take the directory
 * lock, copy configuration sections into the key, reset level-dependent fields, and derive gain,
 * time range and labels before the opened event is fired. openAll and closeAll then bring the data
 * files up and down, and close writes the key, closes it and releases the lock. Every data-file
 * getter records what it creates in _files, which is the list that closeAll, removeAll and dumpAll
 * walk. The remaining members handle diary strips, report and reanalysis file cleanup, backup and
 * restore of the key, and token substitution in text.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.data.ApneaData;
import com.prinodex.h4j.data.ApneaDataListener;
import com.prinodex.share.AnalysisType;
import com.prinodex.share.ConditionCancelException;
import com.prinodex.share.ConfigFile;
import com.prinodex.share.DT;
import com.prinodex.share.DataDict;
import com.prinodex.share.Feature;
import com.prinodex.share.Field;
import com.prinodex.share.FieldChangeVetoer;
import com.prinodex.share.FileLock;
import com.prinodex.share.Files;
import com.prinodex.share.FlashFile;
import com.prinodex.share.ILock;
import com.prinodex.share.Key;
import com.prinodex.share.LockException;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.NMLogger;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.NotOurLockException;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.PatientFieldConstants;
import com.prinodex.share.PatientListener;
import com.prinodex.share.ProgressTracker;
import com.prinodex.share.PurePatient;
import com.prinodex.share.Report;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.SectionDict;
import com.prinodex.share.StrList;
import com.prinodex.share.StringCatalog;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.DiaryEntry;
import com.prinodex.ui.DiaryList;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class Patient extends PurePatient 
{
	private static NMLogger logger = new NMLogger (Patient.class);
	/**
	 * Sent to observers through setChanged and notifyObservers: setInvert and setHideChan both
	 * send HideChannel, and uninitializeKey sends ClosePatient.
	 */
	public enum Events { HideChannel, InvertChannel, ClosePatient }

	/**
	 * View state kept only in memory (transient); both values start at -1 and change only through
	 * setDisplayZoom and setDisplayChannel.
	 */
	transient int displayZoom = -1;
	transient int displayChannel = -1;

		/**
		 * Every data file handed out by the lazy getters is appended here so that closeAll,
		 * removeAll and dumpAll can reach it. A getter that replaces a closed instance appends the
		 * new one without removing the old one.
		 */
		protected List <HolterDataFile> _files = new ArrayList <HolterDataFile> ();
	/**
	 * Set by openAll only after the open listeners have run, and cleared by closeAll before the
	 * closing listeners run.
	 */
	private boolean filesAreOpen;
	
	private transient FlashCopier flashCopier = null;
	public FlashCopier getFlashCopier(){ return flashCopier; }
	/**
	 * The copier is kept only while a copy runs. The tracker added here clears the field when the
	 * copier reports that it finished, whether or not it succeeded, so getFlashCopier returns null
	 * from then on.
	 */
	public void setFlashCopier (final FlashCopier copier) 
	{ 
		this.flashCopier = copier;
		copier.addTracker( new ProgressTracker() {
			public void started() {} 
			public void progress (long current, long size) {}
			public void finished (boolean success) 
			{
				flashCopier = null;
			}
		});
	}
	
	/**
	 * Each getter below follows one pattern: it reuses the cached file while it is open, and
	 * otherwise builds a fresh instance bound to this patient and registers it in _files so
	 * closeAll will close it.
	 */
	public AnnMkFile getAnnmkInstance () 
	{
		if (annMkFile == null || annMkFile.isClosed () )
		{
			annMkFile = new AnnMkFile (this);
			_files.add (annMkFile);
		}
		return annMkFile;
	}
	
	public DCFile getDCInstance () 
	{
		if (dcFile == null || dcFile.isClosed () )
		{
			dcFile = new DCFile (this);
			_files.add (dcFile);
		}
		return dcFile;
	}
	
	public AnnExFile getAnnExFile ()
	{
		if (annExFile == null || annExFile.isClosed () )
		{
			annExFile = new AnnExFile (this);
			_files.add (annExFile);
		}
		return annExFile;
	}
	
	public AnnLogFile getAnnLogFile () 
	{
		if (annLogFile == null || annLogFile.isClosed () )
		{
			annLogFile = new AnnLogFile (this);
			_files.add (annLogFile);
		}
		return annLogFile;
	}
	
	public AnnEqFile getAnnEqFile ()
	{
		if (annEqFile == null || annEqFile.isClosed () )
		{
			annEqFile = new AnnEqFile (this);
			_files.add (annEqFile);
		}
		return annEqFile;
	}
	
	public HourFile getHourFile () 
	{
		if (hourFile == null || hourFile.isClosed () )
		{
			hourFile = new HourFile (this);
			_files.add (hourFile);
		}
		return hourFile;
	}
	
	public MinuteFile getMinuteFile () 
	{
		if (minuteFile == null || minuteFile.isClosed () )
		{
			minuteFile = new MinuteFile (this);
			_files.add (minuteFile);
		}
		return minuteFile;
	}
	
	public OxiFile getOxiFile () 
	{
		if (oxiFile == null || oxiFile.isClosed() )
		{
			oxiFile = new OxiFile (this);
			_files.add (oxiFile);
		}
		return oxiFile;
	}
	
	public StripFile getStripFile () 
	{
		if (stripFile == null || stripFile.isClosed () )
		{
			stripFile = new StripFile (this);
			_files.add (stripFile);
		}
		return stripFile;
	}
	
	public TemplFile getTemplFile () 
	{
		if (templFile == null || templFile.isClosed () )
		{
			templFile = new TemplFile (this);
			_files.add (templFile);
		}
		return templFile;
	}
	
	public STeventFile getStEventFile () 
	{
		if (stEventFile == null || stEventFile.isClosed() )
		{
			stEventFile = new STeventFile (this);
			_files.add (stEventFile);
		}
		return stEventFile;
	}
	
	public LeadFile getLeadFile() 
	{
		if (leadFile == null || leadFile.isClosed() ) 
		{
			leadFile = new LeadFile (this);
			_files.add (leadFile);
		}
		return leadFile;
	}
	
	/**
	 * Unlike getLeadFile, this only checks the cached lead file and never creates one.
	 */
	public boolean isLeadFileOpen () { return leadFile != null && !leadFile.isClosed (); }
	
	public LeadHFile getLeadHFile() 
	{
		if (leadHFile == null || leadHFile.isClosed () ) 
		{
			leadHFile = new LeadHFile (this);
			_files.add (leadHFile);
		}
		return leadHFile;
	}

	/**
	 * The beat file is built only when beatstr.001 exists in the patient directory. Otherwise the
	 * field is returned as it stands, which is null if no beat file was ever opened.
	 */
	public BeatFile getBeatFile () 
	{
		if (beatFile == null || beatFile.isClosed () ) 
		{
			File beatFSFile = new File(getPatientDir(), "beatstr.001");
			if (beatFSFile.exists()) 
			{
				beatFile = new BeatFile ( this );
				_files.add (beatFile);

				// The offset of the last beat record becomes TapeTimeTotal, and begEndTot then
				// recomputes beg, end and tot from it. beatFile is already assigned here, so the
				// getBeatFile call inside isAnalyzed returns it without re-entering this branch.
				BeatFile.Record end = beatFile.end();
				int offset = end._off;
				String offStr = Off.toStr(offset);
				sectionZero().setField("TapeTimeTotal", offStr);
				begEndTot ();
			}
		}
		return beatFile;
	}
	
	public boolean isFilesAreOpen() { return filesAreOpen; }

	/**
	 * Returns false without touching any file when beatstr.001 is missing. Otherwise the result is
	 * true, the marker file is opened, and the data-files-open listeners are fired.
	 */
	boolean openAll () 
	{
		logger.trace("Calling Patient.openAll()");

		boolean result = true;
		File beatFile = new File(getPatientDir(), "beatstr.001");
		if ( !beatFile.exists() )
		{
			return false;
		}
		
		// Clears the shared message buffer first, so that only messages raised while opening below
		// are reported.
		HolterDataFile.clearMsgHack();
		StringBuffer msg = HolterDataFile.getMsgHack();
		
		// With XML lead data, the beat and DC files are switched to their XML handling. With any
		// other lead format, every file is closed and any collected messages are shown.
		if ( getLeadFile().isXML() )
		{
			result = true;
			getBeatFile().fakeXML();
			getDCInstance().fakeXML();
		}
		else
		{
			closeAll();
			if ( msg.length() > 0 ) 
			{
				S.err (msg.toString());
			}
		}
		// the marker file loads the recording's annotation settings (Ann.t), which the views read
		getAnnmkInstance();
		
		// The listeners run before filesAreOpen is set, so a listener that calls isFilesAreOpen
		// during this event still sees false.
		if ( result )
		{
			fireDatafilesOpen();
			filesAreOpen = true;
		}
		
		return result;
	}
	
	/**
	 * The closing event fires only when the files were marked open, so a second call does not fire
	 * it again but still closes whatever is in _files.
	 */
	public void closeAll () 
	{
		if (filesAreOpen)
		{
			filesAreOpen = false;
			fireDatafilesClosing ();
		}
		// A fresh list is swapped in before the loop, so the loop walks a list that nothing else
		// appends to. Any file that a getter reopens afterwards lands in the new list.
		List <HolterDataFile> files = _files;
		_files = new ArrayList <HolterDataFile> ();
		for (HolterDataFile f : files) 
		{
			// Temporary data for each file is removed before the file itself is closed.
			f.tmpRm ();
			f.close();
		}
	}
	
	/**
	 * Deletes every registered file that is not marked no-remove. The DC file is also deleted when
	 * rmDatacard is true, because && binds tighter than ||. Only files already in _files are
	 * affected, apart from the oxi file below.
	 */
	public void removeAll(boolean rmDatacard) 
	{
		for (int i=0; i<_files.size(); i++) 
		{
			HolterDataFile f = _files.get(i);
			if( !f.isNoRm() || rmDatacard && f instanceof DCFile)
			{
				S.rm(f.fname());
			}
		}
		// Goes through getOxiFile, so an oxi file is created and registered first if none is open,
		// and is then removed.
		getOxiFile ().rm ();
		
		return;
	}

	/**
	 * Writes one debug line per registered file with its record length, record count and length.
	 */
	void dumpAll()
	{
		for (int i=0; i<_files.size(); i++) 
		{
			HolterDataFile f = _files.get(i);
			S.debug(f.fname() 
					+ " recLen/recCnt/length: " 
					+ f.recLen() + "/" + f.recordCount() + "/" + f.length());
		}
	}

	/**
	 * Filled in by open through FileLock.findLock when it is still null. The no-argument
	 * constructor installs a lock whose methods do nothing and which reports that it is never
	 * held.
	 */
	private ILock lock;
	public ILock getFileLock() { return lock; }
	
	private Sect _sectionZero;
	public Sect sectionZero() { return _sectionZero ; }
	
	/**
	 * Set only when the key is writable. getPatientType falls back to it when section zero has no
	 * PatientType field.
	 */
	private Sect _hSettingsSection;
	
	/**
	 * Index into the Page.Gain text list; initializeKey derives it from the Gain field and setGain
	 * writes it back.
	 */
	private int _gainCombo;
	private Off _beg;
	private Off _end;
	private Off _tot;
	private String[] _labels;
	private String[] _labelsSort;
 
	int annotate () 
	{
		return HolterApplicationModel.model().ini().getAnnotate();
	}

	/**
	 * True when either the CountIrregularHRAsAF flag or the DisableSVPB flag is set in section
	 * zero.
	 */
	public boolean isAfib () 
	{
		return
				_sectionZero.booleanValue(DataDict.CountIrregularHRAsAF.getFieldName())
				||_sectionZero.booleanValue(DataDict.DisableSVPB.getFieldName());
	}

	/**
	 * Requires four things: an open key, a non-null nonzero Status field, an existing beat file
	 * and beat data in that file. Because of getBeatFile, this check can open the beat file as a
	 * side effect.
	 */
	public boolean isAnalyzed() 
	{
		if (key() == null)
			return false;
		Integer status = (Integer) key().getField(DataDict.Status);
		if (status == null) 
		{
			return false;
		}
		if (status == 0) 
		{
			return false;
		}
		
		BeatFile bf = getBeatFile();
		if (bf == null) 
		{
			return false;
		}
		
		return bf.hasData();
	}

	public boolean isDemo()
	{
		// Matches "demo" in any letter case anywhere in the patient file name, including its
		// directory part.
		String fName = this.fname().toLowerCase();
		return !(fName.indexOf("demo") == -1);
	}
	
	boolean isPaced ()
	{
		return _sectionZero.intValue ("PaceType") > 0;
	}

	public int getGain() { return _gainCombo; }
	public int getStatus() 
	{		
		// In flash mode the status is always reported as 0, whatever the pat file holds.
		return Opt.optInstance.isFlash() ? 0 : _sectionZero.intValue("status");
	}

	String[] labels() { return _labels ; }
	String[] labelsSort() { return _labelsSort ; }
	
	/*
	 * Colors
	 */
	public Color cBack() { return H4JFrame.isPrint() ? Color.white : new Color (0, 0, 0) ; }
	public Color cRRText() { return H4JFrame.isBW() ? Color.black : new Color (255, 255, 0) ; }
	Color cPause() { return H4JFrame.isBW() ? Color.black : new Color (255, 255, 255) ; }
	Color cOxiPulse() { return H4JFrame.isBW() ? Color.black : new Color (255, 255, 255) ; }
	public Color cManyLabel() { return H4JFrame.isBW() ? Color.black : new Color (255, 255, 0) ; }
	Color cBeat() { return H4JFrame.isBW() ? Color.lightGray : new Color (164, 164, 255) ; }
	public Color getBorderColor() { return H4JFrame.isBW() ? Color.lightGray : new Color (255, 255, 255) ; }
	public Color cBox () { return H4JFrame.isBW() ? Color.lightGray : new Color (0, 0, 255) ; }
	public Color cDrag () { return H4JFrame.isBW() ? Color.lightGray : new Color (255, 0, 255) ; }
	public Color cEcgGrid() { return H4JFrame.isBW() ? Color.lightGray : new Color (50, 50, 50); }
	Color cManySelect() { return H4JFrame.isBW() ? Color.lightGray : new Color (255, 255, 0); }

	/*
	 * offset management
	 */
	public Off beg () { return _beg ; }
	Off end () { return _end ; }
	public Off tot() { return _tot ; }
	
	public void setStatus (int v) 
	{
		// Under the key's lock, as its writers hold it: a write running meanwhile (the idle save on
		// the event thread while the analysis thread ends) would otherwise clear the change's dirty flag.
		synchronized (key()) 
		{
			_sectionZero.setField("status", v );
		}
		return;
	}
	/**
	 * True when the ini ST measurement setting is 0.
	 */
	boolean stMeasureJ () { return HolterApplicationModel.model().ini().getSTMeasurment() == 0 ; }

	
	/**
	 * Holds the calibration that getCalibration reads from the 14-token Calibration field: two
	 * offsets, three gains, and a 3x3 table of ST values indexed as [value][channel].
	 */
	public static class Calib 
	{
		public int _gainOff;
		public int _stOff;
		int _gain[] = new int[3];
		int _st[][] = new int[3][3];
		Calib(){};

		@Override
		public String toString () { return toString (false); }
		
		/**
		 * The output order matches what getCalibration parses: the two offsets (left out when
		 * partial is true), the three gains, and then for each channel i the values _st[0][i],
		 * _st[1][i] and _st[2][i]. The full form therefore round-trips through the Calibration
		 * field.
		 */
		public String toString (boolean partial) {
			StringBuffer sb = new StringBuffer();
			if (!partial) {
				sb.append(Off.toStr(_gainOff) + " " + Off.toStr(_stOff));
			}
			for (int i = 0; i < 3; i++) {
				sb.append(" " + _gain[i]);
			}
			for (int i = 0; i < 3; i++) {
				sb.append(" " + _st[0][i] + " " + _st[1][i] + " " + _st[2][i]);
			}
			return sb.toString();
		}
	};
 
	public Patient ()
	{
		// A patient built this way has no directory, so it gets a lock that never locks and never
		// reports itself as held. close and finalize then never try to unlock.
		lock = new ILock () {
			public void unlock() throws NotOurLockException {}
			public void lock() throws LockException, ConditionCancelException {}
			public boolean isLocked() { return false; }
			public boolean hasLock() { return false; }
			public String getWho() { return null; }
			public void confirmLock() throws NotOurLockException { }
			public void breakExistingLock() throws LockException {}
			public String getWhere() { return null; }
			public String getTime() { return null; }
			public String getAttribution() { return null; }
			public boolean isOurLock() { return false; }
		};
	}
	
	public Patient (File file)
	{
		// Opens with a null configuration, so initializeKey depends on the ConfigFilePath stored
		// in the pat file.
		patientFile = file;
		open (file, null);
	}
	
	public Patient (File file, ConfigFile cfg)
	{
		patientFile = file;
		open (file, cfg);		
	}
	
	public ApneaData getApneaData ()
	{
		// Builds a new ApneaData on each call over apnea.001 in the directory of the key file. The
		// minute and oxi file fields are passed as they stand, while the beat file goes through
		// its getter.
		final ApneaData apneaData;		
		
		String patientFileName = key().fname();
		File patientFile = new File( patientFileName );
		File patientDir = patientFile.getParentFile();
		File apneaFile = new File( patientDir, "apnea.001" );
		
		apneaData = new ApneaData( apneaFile, minuteFile, getBeatFile(), oxiFile );
		// The ApneaUpToDate flag is written once now and again, with a key write, each time the
		// data reports a change in its up-to-date status.
		setApneaUpToDate( apneaData );
		
		apneaData.addListener( new ApneaDataListener() {			
			@Override
			public void upToDateStatusChanged() 
			{
				setApneaUpToDate( apneaData );
			}
		} );
		
		return apneaData;
	}
	
	/**
	 * True only when oxymin.001 and oxypulse.dat both exist as regular files and both are
	 * non-empty.
	 */
	public boolean isOxyPatient()
	{
		String patientFileName = key().fname();
		File patientFile = new File( patientFileName );
		File patientDir = patientFile.getParentFile();
		File oxyFile = new File( patientDir, "oxymin.001" );
		File oxyPulseFile = new File( patientDir, "oxypulse.dat" );
		
		return 	oxyFile.isFile() &&
				oxyPulseFile.isFile() &&
				( oxyFile.length() > 0 ) && 
				( oxyPulseFile.length() > 0 );
	}
	
	public boolean isDemoPatient( String pDirectoryPath )
	{
		// A null path gives false; otherwise "demo" is matched in any letter case.
		if( null == pDirectoryPath )
		{
			return false;
		}
		return pDirectoryPath.toLowerCase().indexOf( "demo" ) > -1;
	}

	/**
	 * Merges a configuration into the patient key and saves it. The configuration's blank entries
	 * are removed first.
	 */
	private Key patCopy (final ConfigFile configFile) 
	{
		Key from = (Key) configFile;
		Key to = key();		
		boolean empty = to.empty ();
		from.removeAllBlanks ();

		Sect sectP = from.getSection ("p");
		// An empty key gets section zero built straight from the "p" section lines. A key that
		// already has content only gains the fields it lacks.
		if (empty) 
		{
			Sect toSect= new Sect (to, (String) null, sectP.getRawLines ());
			to.addSect (toSect);
		}
		else 
		{
			to.getSectionZero ();
			ensureFields (to.getSectionZero (), sectP);
		}		
		
		// Sections named "p.x" are copied under the name "x", and "h.x" sections keep their full
		// name. The three-character minimum means at least one character follows the prefix.
		for (Sect sect : from)
		{
			String name = sect.getName ();
			if (name.length () >=  3 && name.toLowerCase (Locale.US).startsWith ("p.")) 
			{
				ensureSection (to, name.substring (2), sect);
			}
			
			if (name.length () >= 3 && name.toLowerCase (Locale.US).startsWith ("h.")) 
			{
				ensureSection (to, name, sect);
			}
		}
		
		Ini iniFile = HolterApplicationModel.model().ini();
		// A missing report.mod section is built from the reports selected in the configuration, or
		// from the ini defaults when none are selected.
		if (to.getSection ("report.mod", Key.SST.AllowNullResult) == null) 
		{
			logger.detail ("[reports.mod] section missing.  Creating a new one");
			
			List<String> reports = configFile.getSelectedReports ();			
			StrList lines;
			
			if (null != reports) 
			{
				lines = iniFile.defaultModArgvHack (new HashSet <String> (reports));
			} else
			{
				lines = iniFile.defaultModArgvHack ();
			}
			to.addSect (new Sect (to, "report.mod", lines));
		}
		
		// Report rules are applied to the merged key before the write.
		Rules.rulesInstance.repUpdate(to);
		to.write();
				
		return to;
	}
	
	/**
	 * An existing section is merged field by field only when its type is UniqueValues; other
	 * existing sections are left unchanged. A missing section is copied in whole.
	 */
	private void ensureSection (Key to, final String substring, final Sect sect) 
	{
		if (to.hasSection (substring)) 
		{
			if (sect.getSectionType () == Sect.Type.UniqueValues) 
			{
				ensureFields(to.getSection (substring), sect);
			}
		} 
		else 
		{
			Sect s = new Sect (to, substring, sect.getRawLines ());
			to.addSect (s);
		}
	}

	/**
	 * Only field names absent from the target are copied, so existing patient values always win
	 * over configuration values.
	 */
	private void ensureFields (final Sect to, Sect sectP) 
	{
		for (final Field f : sectP) 
		{
			if (!to.hasField (f.getName ())) 
			{
				to.setField (f.getName (), f.getValue ());
			}
		}
	}
	
	public void open ()
	{
		logger.trace("Calling Patient.open()");
		ApplicationModelWithPatient model = HolterApplicationModel.model();
		// Uses the ini default configuration, which initializeKey applies only when the pat file
		// names no configuration of its own.
		open (model.ini().getDefaultConfigFile());
	}
	
	public void open (ConfigFile f) 
	{
		logger.trace("Calling Patient.open(ConfigFile f)");
		open (getPatientFile(), f);
	}
	
	/**
	 * The new pat.001 is placed in the ini's current patient directory, and the new-patient event
	 * is fired only after open has finished.
	 */
	public void createPatient (final ConfigFile f) 
	{
		String patFileName = HolterApplicationModel.model().ini().currentPatientFilePath ("pat.001");
		open (new File (patFileName), f);
		firePatientNew ();
	}
	
	/**
	 * The order matters: the directory lock is taken before the key is read or written, and the
	 * opened event fires only after initializeKey has filled in section zero, gain, range and
	 * labels.
	 */
	private void open (File f, ConfigFile configFile) 
	{
		logger.trace("Calling Patient.open(File, ConfigFile)");
		if (lock == null)
		{
			lock = FileLock.findLock (f.getParentFile());
		}
		if (!lock.hasLock())
		{
			lock.lock();
		}
		
		initializeKey(f, configFile);
		
		firePatientOpened();
		
		initializeReport();
	}

	private void initializeReport() 
	{
		// At the basic level, the summary field in h.settings is replaced with the default front
		// page name from the rules.
		if ( Opt.optInstance.isBasic() )
		{
			key().rep ("h.settings/summary", Rules.rulesInstance.getDefaultFrontPage(this).getName());
		}
	}

	/**
	 * Builds the key for the pat file and brings it to a usable state. Read-only keys skip every
	 * step that would write settings, calibration or patient type.
	 */
	private void initializeKey(File patientFile, ConfigFile configFile) 
	{
		String path = patientFile.getPath();
		
		Key key = new Key(path,Key.KST.KnoZip);
		logger.debug("Setting up key for " + patientFile + " with " + configFile);
		setKey(key);
		
		// A configuration named in the pat file takes precedence over the one passed in. The
		// passed one is used only when the stored path and description resolve to nothing.
		ConfigFile cfg = getConfigFile();
		
		if(cfg != null)
		{
			patCopy( cfg );
			setConfiguration(cfg);
		}
		else
		{
			patCopy(configFile);
			setConfiguration(configFile);
		}
				
		// The Release field is stamped with the program's date and version on every open.
		_sectionZero = key().getSectionZero();
		_sectionZero.setField("Release", H4JFrame.Date + " " + H4JFrame.Ver);
		// The h2.Settings section is dropped, and the default-patient values and a random
		// PatientUUID are added only where they are missing.
		if (!key().readOnly()) 
		{
			_hSettingsSection = key().getSection(SectionDict.H_Settings, Key.SST.AddIfMissing);
			if (key().hasSection(S_H2)) 
			{
				key().removeSect(S_H2);
			}
			ensureRequiredFields();
		}
		int gain;
		// Resets the shared current offset to 0 before the time range is recomputed.
		Off._cur._v = 0;
		// Gain is scaled by 4, halved by the shift, and the number of halvings until zero becomes
		// the combo index, capped at 4. Example: Gain 1.0 gives 4>>1=2, then 2→1→0, so the index
		// is 2; Gain 0.5 gives index 1, Gain 2.0 gives 3, and Gain 0.25 gives 0.
		gain = (int) ( _sectionZero.doubleValue("Gain") * 4 ) >> 1;
		_gainCombo = 0;
		while( gain > 0 && _gainCombo < 4 )
		{
			_gainCombo++ ;
			gain >>=1;
		}
		if (!key().readOnly())
		{
			getCalibration ();
		}
		begEndTot ();
		labelsInit ();
		if(!key().readOnly())
		{
			forcePatientTypeField();
		}
		hackIndMed ();
		HolterApplicationModel.model().ini().chmod(patientFile.getParentFile());
		reconcileFieldsToLevel();
		setupDefaultValues();
		// The many field changes above are saved in one write, and only if something actually
		// changed.
		if( key().dirty() )
		{
			key().write();
		}

		// The vetoer goes on only after the startup changes above have been written, so those
		// changes are not subject to it.
		setupLockHandling(key());
			
		ensureDefaultFrontPage();
		// ExpandStrips takes the ini ExpandSavedStrips value only when the pat file has not set
		// it.
		if(!key().isFieldSet(DataDict.ExpandStrips))
		{
			key().setField(DataDict.ExpandStrips, HolterApplicationModel.model().ini().getField(DataDict.ExpandSavedStrips));
		}
	}
	
	private void ensureRequiredFields()
	{
		// The default-patient values go in first; a PatientUUID is then generated only if neither
		// source supplied one.
		copyFromDefaultPatient();
		ensureField(_sectionZero, DataDict.PatientUUID, UUID.randomUUID().toString());
	}

	/**
	 * Run for a new patient through the model listener in the static block; it seeds StripSort
	 * from the ini default.
	 */
	protected void initializeNewPatient ()
	{
		Key k = key();
		int defaultStripSort = ApplicationModelWithPatient.model().ini().getDefaultStripSort();
		k.setField (DataDict.StripSort, defaultStripSort );
	}
	
	/**
	 * Holds the pending basic-level front-page listener, so ensureDefaultFrontPage registers it at
	 * most once until it resolves and clears this field.
	 */
	private deferredPageSetter deferredPageSetter;
	
	/**
	 * Resolution order: the stored front-page label, then at basic level a deferred rules default,
	 * otherwise the configured default label, and finally the first applicable front page. While
	 * the data files are closed, the choice is put off to a listener that runs when they open.
	 */
	private void ensureDefaultFrontPage() 
	{
		Report defaultFrontPage = null;
		
		String reportLabel = key().getFieldText(DataDict.PatientFrontPageLabel);
		if (reportLabel != null) 
		{
			defaultFrontPage = Rules.rulesInstance.find(reportLabel);
		}
		
		if (defaultFrontPage == null) 
		{
			logger.finer("Patient has no default report by index.  Assigning");			
			// At basic level with files already open, this branch leaves the page null, and the
			// code below picks the first applicable front page.
			if (Variation.BASIC.isSelected()) 
			{
				if (!isFilesAreOpen()) 
				{
					logger.finer("Level is basic.  Will set new default front page after files are open");
					if (deferredPageSetter == null) 
					{
						addPatientListener(deferredPageSetter = new deferredPageSetter() {
							public Report getFrontPage() 
							{
								return Rules.rulesInstance.getDefaultFrontPage();
							}
						});
					}
					return;
				}
			} 
			else if (key().isFieldSet(DataDict.PatientDefaultFrontPageLabel)) 
			{
				String defaultFrontPageLabel = key().getFieldText(DataDict.PatientDefaultFrontPageLabel);
				defaultFrontPage = Rules.rulesInstance.find(defaultFrontPageLabel);
				logger.finer("Default front page is " + defaultFrontPage + " by config file setting");
			}
		}
		
		// A deferred setter registered here picks the first applicable front page, or nothing when
		// the rules return none.
		if (defaultFrontPage == null) 
		{
			if (!isFilesAreOpen()) 
			{
				logger.finer("Level is NOT basic.  Will set new default front page after files are open");
				addPatientListener(new deferredPageSetter() 
				{
					public Report getFrontPage() 
					{
						logger.info("Cannot set default front page.  Missing setting from config file");
						Report[] applicableFrontPages = Rules.rulesInstance
								.getApplicableFrontPages(Patient.this);
						if (applicableFrontPages != null
								&& applicableFrontPages.length > 0) 
						{
							return applicableFrontPages[0];
						}
						return null;
					}
				});
				return;
			} 
			else 
			{
				logger.info ("Missing default front page setting from config file.  Using arbitrary result");
				final Report[] applicableFrontPages = Rules.rulesInstance.getApplicableFrontPages (this);
				
				if(applicableFrontPages != null && applicableFrontPages.length > 0)
				{
					defaultFrontPage = applicableFrontPages[0];
				} 
				else 
				{
					defaultFrontPage = null;
				}
			}
		}
		
		// Reports the failure but leaves the stored front-page fields unchanged.
		if ( null == defaultFrontPage ) 
		{
			S.err ("Front page cannot be set.  Patient might not work correctly");
		}

		if ( null != defaultFrontPage )
		{
			setCurrentSummary (defaultFrontPage);
		}
	}
	
	/**
	 * This method tries to put some default values in the pat file so the
	 * user won't have to enter the data.
	 */
	private void copyFromDefaultPatient ()
	{
		// Loops over every section of the default patient, adding missing sections and then only
		// the fields that are absent.
		Key from = getDefaultPatient();
		
		for( Sect s : from)
		{
			String sectionName = s.getName();
			Sect toSect = key().getSection( sectionName, Key.SST.AddIfMissing );
			for( Field f : s )
			{
				String fieldName = f.getName();
				String value = f.getValue();
				ensureField( toSect, fieldName, value );
			}
		}
	}	
	
	/**
	 * A field counts as missing only when the lookup returns null, so a field present with a blank
	 * value is kept as it is.
	 */
	private void ensureField( Sect toSect, final String fieldName, final String value )
	{
		if( toSect.fieldValue(fieldName, Sect.EFieldReturnBehavior.Null) == null )
		{
			toSect.setField( fieldName, value );
		}
	}
	
	private void ensureField (Sect toSect, DataDict fieldName, String value) 
	{
		if (toSect.fieldValue( fieldName, Sect.EFieldReturnBehavior.Null) == null) 
		{
			toSect.setField(fieldName, value);
		}
	}

	/**
	 * Loaded once and shared by every Patient. A default-patient.ini in the work directory is
	 * preferred over the bundled blank-patient.ini, and later changes to that file are not
	 * re-read.
	 */
	private static Key defaultPatient = null;
	
	private Key getDefaultPatient()
	{
		if( null == defaultPatient )
		{
			File defaultPatientFile = new File( S.getInWorkDir("default-patient.ini") );
			if( defaultPatientFile.exists() )
			{
				defaultPatient = new Key( defaultPatientFile );
			}
			else
			{
				defaultPatient = new Key( this.getClass().getResourceAsStream("/com/prinodex/h4j/blank-patient.ini"), "blank-patient.ini" );
			}
		}
		return defaultPatient;
	}

	private void setupDefaultValues() 
	{
		// Copies the listed fields from the h.Settings section into section zero only when section
		// zero lacks them and the setting exists.
		Sect settings = getConfigurationSettings();
		Sect data = key().getSectionZero();
		String[] fields = {
				"QTcCalculation",
				"channel1label",
				"channel2label",
				"channel3label",
				"labeleventsasartifact",
				"MaximumAFInterruption",
				"MinimumAFLength"
		};
		for( String s : fields)
		{
			String existing = data.fieldValue( s, Sect.EFieldReturnBehavior.Null );
			String setting = settings.fieldValue(s, Sect.EFieldReturnBehavior.Null);
			if( existing == null && null != setting )
			{
				data.setField(s, setting );
			}
		}
	}

	private Sect getConfigurationSettings() 
	{
		return key().getSection (S_H);
	}

	private void forcePatientTypeField() 
	{
		// The resolved type is written back to section zero, so later reads find it there rather
		// than in the settings section.
		_sectionZero.setField( S_PatientType, getPatientType());		
	}

	/**
	 * Vetoes field changes on locked patients. The first value is taken from isLock when the
	 * vetoer is built, and a change to HISExportDate or setting IsLock to "0" turns it to true.
	 * Once true, it stays true for this vetoer's lifetime.
	 */
	private void setupLockHandling(Key targetKey) 
	{
		FieldChangeVetoer listener = new FieldChangeVetoer() 
		{
			boolean allowChange = !isLock();
			
			public boolean allowfieldChange(Sect section, String fieldName, String oldValue, String newValue) 
			{
				if( fieldName.equals("HISExportDate") )
				{
					allowChange = true;
				}
				else if( DataDict.IsLock.equals("",fieldName) && "0".equals(newValue) )
				{
					allowChange = true;
				}
				return allowChange;
			}
		};
		targetKey.addVetoer( listener );
	}
	
	/**
	 * Stores the combo index and writes the matching Page.Gain text into the Gain field; val must
	 * be a valid index into that text list.
	 */
	public void setGain (int val) 
	{
		_gainCombo = val;
		_sectionZero.setField("Gain", Symbol.ensureSymbol("Page.Gain").getTextList().get(_gainCombo).toString() );
	}
	
	private BeatFile beatFile;
	private HourFile hourFile;
	private MinuteFile minuteFile;
	private OxiFile oxiFile;
	private StripFile stripFile;
	private TemplFile templFile;
	private DCFile dcFile;
	private STeventFile stEventFile;
	private LeadFile leadFile;
	private LeadHFile leadHFile;
	private AnnExFile annExFile;
	private AnnMkFile annMkFile;
	private AnnLogFile annLogFile;
	private AnnEqFile annEqFile;

	/**
	 * The order matters: listeners are told before anything closes, the data files close before
	 * the key is written and closed, and the directory lock is released last.
	 */
	public void close() 
	{
		firePatientClosing();
		
		super.close();

		closeAll();
		uninitializeKey();
		
		if (lock.hasLock())
		{
			lock.unlock();
		}
	}

	/**
	 * Does nothing when no key is open. Otherwise it writes, closes, notifies observers with
	 * ClosePatient and only then clears the key, so observers can still reach it.
	 */
	private void uninitializeKey() {
		if (key() == null) 
		{
			return;
		}
		key().write();

		key().close();
		setChanged();
		notifyObservers(Events.ClosePatient);
		setKey(null);
	}

	/**
	 * Releases a lock that is still held if the patient is garbage-collected without close.
	 */
	@Override
	protected void finalize () throws Throwable
	{
		if (lock.hasLock())
		{
			lock.unlock();
		}
		
		super.finalize();
	}

	private static final String F_Gain = "Gain";
	private static final String F_HideChan = "HideChannel";
	private static final String F_IsLock = "IsLock";
	private static final String F_Invert = "Invert";
	private static final String F_LenPause = "LengthPause";
	private static final String F_PatNameFirst = "PatientNameFirst";
	private static final String F_PatNameMI = "PatientNameMI";
	private static final String F_PremVPB = "PrematurityVPB";
	private static final String F_RepIntervSize = "RepIntervSize";
	private static final String S_H = "h.Settings";
	private static final String S_H2 = "h2.Settings";
	private static final String S_Label = "h.Label";
	private static final String S_PatientType = "PatientType";
	private static final String S_QTcCalculation = "QTcCalculation";



	/**
	 * Data files are opened, and the view is optionally initialised, only when the status is
	 * positive. The title, the toolbar state and the cleric import always run.
	 */
	public void openTest (final boolean runInit) {
		logger.trace("Calling Patient.openTest(boolean)");

		if (getStatus() > 0) {
			openAll();
			Ecg._hideChan = getHideChan();

			if (runInit) {
				ApplicationView.getRoot().init(this);
			}
		}

		setTitle();
		if (HolterToolbar.instance != null) {
			HolterToolbar.instance.enabled(isAnalyzed());
		}
		clericTest();
	}

	/**
	 * _labels keeps the h.Label lines in file order for index lookup. _labelsSort holds a sorted
	 * copy without duplicates, and the cleaned lines are written back to the section.
	 */
	@SuppressWarnings("unchecked")
	private void labelsInit() {
		Sect sect = key().getSection (S_Label);
		sect.removeBlankLines(false);
		_labels = sect.getRawLinesArray ();
		StrList sort = sect.getRawLinesCopy ();
		Collections.sort(sort);
		// Sorted order puts duplicates next to each other, and i-- re-checks the same position
		// after a removal. Example: V, N, V sorts to N, V, V and becomes N, V.
		for( int i=1; i<sort.size(); i++ )
		{
			if( sort.getS(i).equals(sort.getS( i - 1 )) )
			{
				sort.remove( i-- );
			}
		}
		_labelsSort = sort.toArrayS ();
		getSection (S_Label).rep (sect.getRawLines ());
	}

	/**
	 * Derives the recording's time range from section zero. Until analysis, a 48-hour total stands
	 * in, so that initial positions can be computed.
	 */
	void begEndTot() {
		String fieldValue;
		fieldValue = _sectionZero.fieldValue("TapeTimeBeg");
		_beg = new Off(fieldValue);

		// This is a bit of a hack. If not analyzed, then assume 48 hr
		// tot is used for computing initial position
		if (isAnalyzed() ) {
			_tot = new Off(_sectionZero.fieldValue("TapeTimeTotal"));
		}
		else {
			_tot = new Off(Off.hours(48));
		}

		// end is beg plus tot. Example: beg 10 h and tot 24 h give end 34 h in offset units.
		_end = new Off(_beg._v + _tot._v);
		MTimeUtils.setOffRel( this._beg._v );

		// The shared maximum offset follows tot, so it changes whenever this patient's range is
		// recomputed.
		Off._max.set(_tot);
	}

	/*
	 * display control
	 */

	void setTitle() {
		// A blank name shows "-" for analysed recordings and the new-patient text otherwise.
		// Alpha, beta and debug builds also show the patient directory.
		String name = patName();
		StringBuffer sb = new StringBuffer(name);
		if (S.isBlank(name)) {
			sb.setLength(0);
			sb.append (isAnalyzed() ? "-" : com.prinodex.h4j.E.I_NewPat);
		}

		if (H4JFrame._isAlpha || H4JFrame._isBeta || HolterApplicationModel.model().ini().isDebug()) {
			sb.append(" (" + S.dir(key().fname()) + ")");
		}

		NEMMainFrame.instance().setTitle ("LX Analysis: " + sb.toString());
	}

	/*
	 * System
	 */
	@Deprecated
	void hToIni ()
	{
		sect2sect (_hSettingsSection, HolterApplicationModel.model().ini().set ());
		HolterApplicationModel.model().ini().write();
	}
	/**
	 * Copies every key=value line from one section to another and cuts each value at the key's
	 * comment character. Example: with ';' as that character, "Gain=2 ; note" is copied as Gain=2.
	 */
	static void sect2sect( Sect from, Sect to ) {
		char comment = from.key().commentCh();
		for ( int i = 0; i < from.length(); i++ ) {
			String[] flds = from.line2Fld( i );
			if ( flds != null ) {
				int pos;
				if ( ( pos = flds[ 1 ].indexOf( comment ) ) > -1 )
					flds[ 1 ] = flds[ 1 ].substring( 0, pos ).trim();
				to.setField( flds[ 0 ], flds[ 1 ] );
			}
		}
	}

	/*
	 * label access
	 */

	public String label(int index) {
		// Out-of-range indexes and blank labels both give "-", so callers never receive an empty
		// string.
		String result = index >= 0 && index < _labels.length ? _labels[index]
				: "-";
		if (result.length() == 0 || S.isBlank(result)) 
		{
			result = "-";
		}

		return result;
	}
	
	/**
	 * Reads the space-separated Invert flags into three slots and forces the slots at or beyond
	 * the DC file's ST channel count to false. Example: with nChansSt 2, "1 1 1" gives true, true,
	 * false.
	 */
	boolean [] getInvert ()
	{
		Parse p, general;

		general = new Parse (_sectionZero.fieldValue(F_Invert));
		p = general;
		boolean [] result = new boolean[3];
		for (int i=0; i<p.cnt(); i++) {
			result[i] = S.atob (p.get(i));
		}
		
		for (int i=getDCInstance ().nChansSt (); i<result.length; i++)
		{
			result[i] = false;
		}
		
		return result;
	}

	
	/**
	 * Expects one to three flags: ch has three slots, and removing the trailing space needs at
	 * least one. The passed array itself is changed, since channels beyond nChansSt are set to
	 * false in place.
	 */
	void setInvert (boolean [] vals)
	{
		StringBuffer sb = new StringBuffer();
		int [] ch = new int[3];
		for (int i=getDCInstance ().nChansSt (); i<vals.length; i++) //zero out beyond matched channels
		{
			vals[i] = false;
		}
		
		for (int i=0; i<vals.length; i++) {
			sb.append((vals[i] ? "1 " : "0 "));
			ch[i] = vals[i] ? 1 : 0;
		}
		// Removes the trailing space, so three flags are stored as "1 0 0".
		sb.deleteCharAt(sb.length() - 1);
		
		_sectionZero.setField (F_Invert, sb.toString());

		// The inversion goes to the proxy as 0/1 ints, and observers receive the HideChannel
		// event.
		NmsProxy.invert (ch );
		
		setChanged();
		notifyObservers(Events.HideChannel);
	}
	
	/**
	 * Imports cleric.dat from the patient directory when it is non-empty and parses. Its section
	 * zero replaces the "Cleric" section and, when the lead file is usable, is passed to the lead
	 * file.
	 */
	private void clericTest () 
	{ 
		String fname = HolterApplicationModel.model().ini().currentPatientFilePath ("cleric.dat");
		
		if ( S.fileLength (fname) > 0 )
		{
			Key key = new Key (fname);
			if (key.good() ) 
			{
				key().removeSect ("Cleric");
				key().addSect("Cleric", key.getSectionZero().getRawLines ());

				LeadFile lead = getLeadFile ();
				if (lead.isGood ()) 
				{
					lead.setFrom3 (key.getSectionZero());
				}
			}
		}
		// cleric.dat is deleted whether or not it was imported, so it is processed only once.
		if (S.fileExists (fname)) S.rm (fname);
		
		// Oxi HR and desaturation flags are applied only to analysed recordings that have a Cleric
		// section. Missing values fall back to the Fake behaviour.
		Sect sect = key().getSection ("Cleric", Key.SST.AllowNullResult);
		if (sect == null || !isAnalyzed()) return; 
		
		OxiFile oxi = getOxiFile ();
		oxi.setHr(sect.booleanValue ("SPO2_Detected_SPHR", Sect.EFieldReturnBehavior.Fake));
		oxi.setDesat (sect.booleanValue ("SPO2_Desat_calculated", Sect.EFieldReturnBehavior.Fake));
	}

	public boolean isLock() 
	{
		// Unboxes the IsLock field, so the key must be open and hold a Boolean value for it.
		return (Boolean) key().getField(DataDict.IsLock);
	}
	
	public boolean isAdminMode()
	{
		ApplicationModelWithPatient model = (HolterApplicationModel) ApplicationModelWithPatient.model();
		return model.ini().isAdminMode();
	}
	
	public boolean isAdminOrLocked()
	{
		boolean lockMode = isLock();
		boolean adminMode = isAdminMode();

		return lockMode || adminMode;
	}

	/**
	 * Parses the Calibration field, falls back to the default values when the token count is not
	 * 14, and writes the normalised result back to the key and to disk. It runs on every writable
	 * open.
	 */
	public Calib getCalibration() 
	{
		Parse p = new Parse(_sectionZero.fieldValue("Calibration"));
		Calib calib = new Calib();
		if (p.cnt() != 14) 
		{
			p = new Parse("00:05:00.000 00:20:00.000 128 128 128 -14 13 25 -14 13 25 -14 13 25");
		}
		calib._gainOff = Off.str2off(p.get(0));
		calib._stOff = Off.str2off(p.get(1));

		// Tokens 0 and 1 are offsets, tokens 2 to 4 are the per-channel gains, and tokens 5 to 13
		// hold three ST values per channel in order. For example, channel 1 uses tokens 8, 9 and
		// 10.
		int stIndex = 5;
		int gainIndex = 2;
		for (int i = 0; i < 3; i++) 
		{
			calib._gain[i] = com.prinodex.h4j.E.gain(S.atoi( p.get(gainIndex++) ));
			calib._st[0][i] = com.prinodex.h4j.E.stCursor(S.atoi(p.get(stIndex++)));
			calib._st[1][i] = com.prinodex.h4j.E.stCursor(S.atoi(p.get(stIndex++)));
			calib._st[2][i] = com.prinodex.h4j.E.stCursor(S.atoi(p.get(stIndex++)));
		}
		_sectionZero.setField ("Calibration", calib.toString());
		
		key().write ();
		
		return calib;
	}
	
	/**
	 * Pads the shorter of the indication and medication sections with "-" lines until both have
	 * the same length. Example: 3 indications and 5 medications gets two "-" lines appended to
	 * indication.
	 */
	void hackIndMed () 
	{
		Sect ind = getSection ("indication"); 
		Sect med = getSection ("medication"); 
		
		ind.removeBlankLines(true);med.removeBlankLines(true);
		if (ind.length() == med.length()) return;
		
		Sect s = ind.length() < med.length() ? ind : med;
		for (int i=s.length(), max = Math.max (ind.length(), med.length()); i<max; i++)
		{
			s.appendLine ("-");
		}
		
		write ();
	}
	
	/**
	 * Adjusts the analysis fields to the selected level of analysis
	 * (Basic, Enhanced, Enhanced Plus).
	 */
	private void reconcileFieldsToLevel() 
	{
		// The enhanced reset is skipped when the pro-screen autosave feature is active. PauseAfib
		// is always zeroed, and which AF or SVPB flag is zeroed depends on whether the level is at
		// least Enhanced Plus.
		if (Variation.BASIC.isSelected())
		{
			zeroAllButBasicFields();
		} else if (!Feature.AUTOSAVE_PRO_SCREEN.isActive()) 
		{
			zeroAllButEnhancedFields();
		}
		_sectionZero.setField( DataDict.PauseAfib.getFieldName(), 0L );
		
		if (Variation.ENHANCED_PLUS.isAtLeast()) 
		{
			_sectionZero.setField( PatientFieldConstants.F_DisableSVPB, 0L );
		}
		else
		{
			_sectionZero.setField( PatientFieldConstants.F_CountIrregularHRasAF, 0L );
		}
	}

	/**
	 * Forces fixed basic-level thresholds, then zeroes every autostrip field whose suffix is not
	 * in keep.
	 */
	private void zeroAllButBasicFields() {
		String prefix = "autostrip";
		String[] keep = {"diary","event","1perhr","minhr","maxhr"};
		
		int prefLen = prefix.length();
		
		_sectionZero.setField("ExtraDeadTime", "0.10");
		_sectionZero.setField("HRateBrady", 50L);
		_sectionZero.setField("HRateSVT", 120L);
		_sectionZero.setField("HRateTachy", 100L);
		_sectionZero.setField("HRateVTAC", 120L);
		_sectionZero.setField(F_LenPause, "2.50");
		_sectionZero.setField("ModeArtifactFilter", 1L);
		_sectionZero.setField("ModeNarrowQRS", 0L);
		_sectionZero.setField("PaceHrateMax", 125L);
		_sectionZero.setField("PaceHrateMin", 40L);
		_sectionZero.setField("PaceIntPrMax", 300L);
		_sectionZero.setField("PaceIntVpaceRMax", 150L);
		_sectionZero.setField("PaceSvpbAllowed", 1L);
		_sectionZero.setField("PrematuritySVPB", 20L);
		_sectionZero.setField(F_PremVPB, 20L);
		_sectionZero.setField("ProcAutoChanSelect", 1L);
		_sectionZero.setField("ProcAutoStSelect", 1L);
		_sectionZero.setField("ProcNumChans", 2L);
		_sectionZero.setField("ProcStEvents", 1L);
		_sectionZero.setField(F_RepIntervSize, 60L);
		_sectionZero.setField("ProcSignalQuality", 1L);
		_sectionZero.setField("SingleEventMax", 40L);
		
		String fld;
		// Walks every field line of section zero. Matching is done on a lowercased, trimmed copy,
		// and the '=' must come at or after the prefix end.
		for (int i=0; (fld = _sectionZero.findFieldLine (i)) != null; i++)
		{
			fld = fld.toLowerCase ().trim ();
			int ind = fld.indexOf ('=');
			
			// Example: "AutoStripDiary=1" lowercases to suffix "diary", which is kept.
			// "autostripbigeminy=1" is set to 0.
			if (fld.startsWith (prefix) && ind >= prefLen)
			{
				fld = fld.substring (0, ind).trim ();
				if (S.inStr (fld.substring (prefLen), keep) < 0)
				{
					_sectionZero.setField (fld, 0L);
				}
			}
		}
	}

	/**
	 * The reverse of the basic reset: only autostrip fields whose suffix is in excl are zeroed,
	 * and all others keep their values.
	 */
	private void zeroAllButEnhancedFields() 
	{
		String prefix = "autostrip";
		String[] excl = { "earlyvpb", "ront", "bigeminy", "quadrigeminy",
				"trigeminy", "tachycardia", "bradycardia", "irregularrr",
				"longvt", "fastvt", "longsvt", "fastsvt", "stonset", "stmaxhr",
				"stend", "minrr", "maxrr" };
		int prefLen = prefix.length();
		_sectionZero.setField(F_PremVPB, 100L);
		_sectionZero.setField("HRateSVT", 120L);
		_sectionZero.setField("HRateVTAC", 120L);

		String fld;
		for (int i = 0; (fld = _sectionZero.findFieldLine(i)) != null; i++) 
		{
			fld = fld.toLowerCase().trim();
			int ind = fld.indexOf('=');

			if (fld.startsWith(prefix) && ind >= prefLen) 
			{
				fld = fld.substring(0, ind).trim();
				if (S.inStr(fld.substring(prefLen), excl) >= 0) 
				{
					_sectionZero.setField(fld, 0L);
				}
			}
		}
	}
	
	/**
	 * Runs only when auto-sequencing is enabled in the ini. A blank ScanNo becomes the ISO date
	 * plus the first five characters of the time; otherwise the template is expanded by autoSeq.
	 */
	void autoSequenceScanNumber () 
	{
		if (!HolterApplicationModel.model().ini().isAutoSeq ()) return;
		
		String fld = _sectionZero.fieldValue ("ScanNo").trim ();
		
		String [] dt = DT.iso ();
		String date = dt[0];
		String time = dt[1].substring (0, 5);
		
		if (!S.isBlank (fld)) 
		{
			fld = autoSeq (fld, date, time);
		} 
		else 
		{
			fld = date + " " + time;
		}
		_sectionZero.setField ("ScanNo", fld);
	}
	
	/**
	 * Replaces the first occurrence of each of $seq, $date and $time, matched in any letter case.
	 * Text before the first '$' is kept as a prefix, left unsubstituted, and is the text handed to
	 * the ini sequence counter.
	 */
	String autoSeq (String fld, String date, String time) 
	{
		String seqVar = "$seq", dateVar = "$date", timeVar = "$time";
		String [] vars = {seqVar, dateVar, timeVar};
		String prefix = "";
		// this hack handles the special case of when the substitution location
		// is other than the first char in the string.  In that case, the prefix
		// is set aside and not matched for variable substitution.
		int ind = fld.indexOf ('$');
		// Example: "AB$seq-$date" splits into the prefix "AB" and "$seq-$date"; the result is "AB"
		// plus the next sequence value, "-" and the date.
		if (ind > 0) 
		{
			prefix = fld.substring (0, ind);
			fld = fld.substring (ind);
		}
		
		for (int i=0; i<vars.length; i++) 
		{
			String var = vars[i], val = "";
			// Positions are found in a lowercased copy but cut from fld. This works because the
			// variables are lowercase and substitution does not change the case of the rest.
			String fld1 = fld.toLowerCase ();
			int ind1 = fld1.indexOf (var);
			int len = var.length ();
			if (ind1 < 0) continue;
			
			// Identity comparison holds because var is always taken from the same three string
			// objects as the variables.
			if (var == dateVar) val = date;
			else if (var == timeVar) val = time;
			else if (var == seqVar) {
				val = HolterApplicationModel.model ().ini ().autoSeq (prefix);
			}
			
			fld = fld.substring (0, ind1) + val + fld.substring (ind1 + len);
		}
		return prefix+fld;
	}
	
	/**
	 * A missing HideChannel field parses as no tokens, so all three channels are shown. Channels
	 * beyond the DC file's ST channel count are always reported as not hidden.
	 */
	boolean [] getHideChan ()
	{
		Parse p = new Parse(_sectionZero.fieldValue (F_HideChan, Sect.EFieldReturnBehavior.Fake));
		boolean [] result = new boolean[3];
		for (int i=0; i<p.cnt(); i++) result[i] = S.atob (p.get(i));
		
		for (int i=getDCInstance ().nChansSt (); i<result.length; i++)
		{
			result[i] = false;
		}
		
		return result;
	}

	
	/**
	 * Follows the same rules as setInvert (one to three flags, caller's array changed), but it
	 * reads the dcFile field directly and does not call the proxy.
	 */
	void setHideChan (boolean [] vals)
	{	
		StringBuffer sb = new StringBuffer();
		int [] ch = new int[3];
		for (int i=dcFile.nChansSt (); i<vals.length; i++) //zero out beyond matched channels
		{
			vals[i] = false;
		}
		
		for (int i=0; i<vals.length; i++) 
		{
			sb.append((vals[i] ? "1 " : "0 "));
			ch[i] = vals[i] ? 1 : 0;
		}
		sb.deleteCharAt(sb.length() - 1);
		
		_sectionZero.setField (F_HideChan, sb.toString());

		setChanged();
		notifyObservers(Events.HideChannel);
	}
	

	public String patName () 
	{
		return patName (_sectionZero);
	}
	
	/**
	 * Builds "last, first mi" from the split name fields. Example: LAST, FIRST and M give "LAST,
	 * FIRST M", and with no first name or initial only "LAST" is returned.
	 */
	static String patName (Sect sect) 
	{
		String result = sect.fieldValue ("PatientName",Sect.EFieldReturnBehavior.Fake);
		String last = sect.fieldValue ("PatientNameLast",
				Sect.EFieldReturnBehavior.Fake);
		String first = sect.fieldValue (F_PatNameFirst,Sect.EFieldReturnBehavior.Fake);
		String mi = sect.fieldValue (F_PatNameMI,Sect.EFieldReturnBehavior.Fake);

		StringBuffer sb = new StringBuffer(last);
		// When only the single PatientName field is filled, it is copied into PatientNameLast as a
		// side effect. sb was already built from the blank last name, so this call still returns
		// PatientName.
		if (!S.isBlank(result) && S.isBlank(last + first + mi)) 
		{
			sect.setField ("PatientNameLast", result);
		}
		if (!S.isBlank(mi + first)) 
		{
			sb.append(",");
			if (!S.isBlank(first)) 
			{
				sb.append(" " + first);
			}
			if (!S.isBlank(mi)) 
			{
				sb.append(" " + mi);
			}
		}
		// The composed name wins whenever it is non-blank; PatientName is returned only when the
		// composed name is blank.
		String flm = sb.toString().trim();
		if (!S.isBlank(flm) || S.isBlank(result)) 
		{
			result = flm;
		}
			
		return result;
	}
	
	public File getVerbalFile()
	{
		return new File( getPatientFile().getParent(), "verbal.001" ); 
	}
	
	public File getVerbalHTMLFile()
	{
		return new File( getPatientFile().getParent(), "verbal.html" ); 
	}
		
	public File getCommentFile()
	{
		return new File( getPatientFile().getParent(), "comment.001" ); 
	}
	
	public File getCommentHTMLFile()
	{
		return new File( getPatientFile().getParent(), "comment.html" ); 
	}

	/**
	 * Writes to the temp file "versum" a single line of control character 0x18, "MOD [VER_" plus
	 * the upper-cased front-page name, "]" and 0x19. Example: the name "summary" gives MOD
	 * [VER_SUMMARY]. IO failures are rethrown unchecked.
	 */
	public void writeVersumFile() 
	{
		String section = getCurrentSummaryName();
		File file = new File( S.tmpDir(), "versum" );
		try
		{
			PrintWriter pw = new PrintWriter( new FileWriter( file ) );
			pw.print( (char) 0x18 );
			pw.print( "MOD [VER_" );
			pw.print( section.toUpperCase() );
			pw.print( "]" );
			pw.println( (char) 0x19 );
			pw.close();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void showLockMessage() 
	{
		JOptionPane.showMessageDialog(H4JFrame.instance, Symbol.Patient_Locked.getText());
	}

	public AnalysisType getPatientAnalysisType() 
	{
		// The stored integer is used directly as an ordinal of AnalysisType.
		int typeOrdinal = getPatientType();
		
		return AnalysisType.values()[typeOrdinal];
	}
	
	/**
	 * first look in pat file and use it as indicator, because that's where updates
	 * are stored.
	 *
	 * Second use ini file (has been copied from defaults), because of old pat file
	 * @return the integer value associated with the patient type
	 */
	private int getPatientType() 
	{
		// Section zero is checked first, then the h.Settings section, and 0 is used when neither
		// has the field.
		Object patFileValue = _sectionZero.fieldValue( S_PatientType, Sect.EFieldReturnBehavior.Null);
		
		if( patFileValue != null )
		{
			return _sectionZero.intValue(S_PatientType);
		}
		else
		{
			String iniFileValue = _hSettingsSection.fieldValue( S_PatientType, Sect.EFieldReturnBehavior.Null);
			
			if( null != iniFileValue )
			{
				return _hSettingsSection.intValue(S_PatientType);
			}
			else
			{
				return 0;
			}
			
		}
	}
	
	public String getCurrentSummaryName()
	{
		return key().getFieldText( DataDict.PatientFrontPageLabel );
	}
	
	/**
	 * Returns 0 when no front-page index has been stored.
	 */
	public int getFrontPageIndex()
	{
		if( sectionZero().isFieldSet(DataDict.PatientFrontPageIndex) == true )
		{
			return sectionZero().intValue( DataDict.PatientFrontPageIndex );
		}

		return 0;
	}
	
	/**
	 * Stores the report's name, index and page size together and writes the key, so that the four
	 * fields stay consistent on disk.
	 */
	public void setCurrentSummary( Report report )
	{
		sectionZero().setField( DataDict.PatientFrontPageLabel, report.getName() );
		sectionZero().setField( DataDict.PatientFrontPageIndex, "" + report.getIndex() );
		sectionZero().setField( DataDict.PatientFrontPageHeight, report.getHeightString() );
		sectionZero().setField( DataDict.PatientFrontPageWidth, report.getWidthString() );
		write();
	}

	public void deleteVerbalFile( )
	{
		File file = getVerbalFile();
		if( file.exists() )
		{
			logger.detail("Deleting " + file );
			Files.delete( file );
		}
		file = getVerbalHTMLFile();
		if( file.exists() )
		{
			logger.detail("Deleting " + file);
			Files.delete(file);
		}
	}

	/**
	 * Rebuilds the pat file from a new configuration while keeping the preserved fields. They are
	 * read before the key is closed, because key() is null after uninitializeKey.
	 */
	public void resetConfigurationInPatFile(ConfigFile configFile)
	{
		Map<String,Object> savedFields = getSavedData();
		File patientFile = file();

		//close pat file
		uninitializeKey();
		Files.delete( patientFile );

		initializeKey( patientFile, configFile );
		setPatientAnalysisType( configFile.getPatientAnalysisType() );
		
		restoreSavedData( savedFields );
	}
	
	public static void receiveRemoteDataFile( String file )
	{
		receiveRemoteDataFile( new File(file) );
	}
	
	/**
	 * Rewrites a received pat file so that only the preserved fields survive. The file is marked
	 * Remote first so that the origin is among the saved data, and the address report lines are
	 * kept when an address is present.
	 */
	public static void receiveRemoteDataFile( File file )
	{
		Key key = new Key( file );
		key.setFieldText( DataDict.PatientOrigin, "Remote" );
		List<String> fields = readSavedDataFields();
		if( key.isFieldSet(DataDict.AddressLine) )
		{
			for (int i=1; i<=5; i++)
			{
				fields.add( "Report/Line" + i );
			}
		}
		Map<String,Object> savedData = new HashMap<String, Object>( fields.size() );
		Map<String,Object> savedFields = key.getSavedData(savedData, fields);
		logger.detail("Deleting " + file );
		Files.delete( file );
		// A fresh key at the same path starts empty once the file is deleted, and the saved fields
		// are restored into it before the write.
		key = new Key( file, Key.KST.KnoZip );
		key.restoreSavedData(savedFields);
		key.write( true );
	}
	
	private void setPatientAnalysisType(AnalysisType patientAnalysisType) 
	{
		_sectionZero.setField(S_PatientType,patientAnalysisType.ordinal() );
	}

	private void restoreSavedData( Map<String,Object> savedFields )
	{
		key().restoreSavedData( savedFields);
	}

	/**
	 * Remote-origin patients with an address also keep Report/Line1 to Report/Line5, as
	 * receiveRemoteDataFile does.
	 */
	private Map<String, Object> getSavedData() 
	{
		List<String> fields = readSavedDataFields();
		if( isRemoteOrigin() && key().isFieldSet(DataDict.AddressLine) )
		{
			for (int i=1; i<=5; i++)
			{
				fields.add( "Report/Line" + i );
			}
		}
		
		Map<String,Object> savedData = new HashMap<String, Object>( fields.size() );

		return key().getSavedData( savedData, fields );
	}

	private boolean isRemoteOrigin() 
	{
		  return "Remote".equals( key().getFieldText( DataDict.PatientOrigin ) );
	}

	/**
	 * Reads PreservedFieldsList.txt next to this class and returns one field name per line. A
	 * missing resource or a read failure surfaces as an unchecked exception.
	 */
	static List<String> readSavedDataFields()
	{
		try
		{
			List<String> results = new ArrayList<String>();
			InputStream fieldsListStream = Patient.class.getResourceAsStream("PreservedFieldsList.txt");
			BufferedReader fieldsListReader = new BufferedReader( new InputStreamReader(fieldsListStream) );
			String line;
			while( null != (line = fieldsListReader.readLine()) )
			{
				// Blank lines are skipped, and so is any line containing '#' anywhere, not only
				// lines that start with it.
				if (  whitespace.matcher(line).matches() 
				   || comment.matcher(line).matches() )
				{
					continue;
				}
				results.add( line );
			}
			fieldsListReader.close();
			return results;
		}
		catch (IOException e)
		{
			throw new RuntimeException("Internal Error");
		}
	}
	
	private static Pattern whitespace = Pattern.compile("^\\s*$");
	private static Pattern comment = Pattern.compile(".*#.*$");
	/**
	 * Matches a whole "[name]" header line and captures the name between the brackets.
	 */
	static Pattern SectionPattern = Pattern.compile("^\\[(.*)\\]$");
	
	/**
	 * Stores the configuration path as the parent directory name plus the file name, for example
	 * configs/std.cfg for a file in a configs directory. getConfigFile resolves it again with
	 * S.getInWorkDir.
	 */
	public void setConfiguration(ConfigFile file) 
	{
		File f = file.getFile();
		File configFilePath = new File( f.getParentFile().getName(), f.getName() );
		String fileName = configFilePath.getPath();
		
		key().setFieldText( DataDict.ConfigurationDescription, file.getDescription() );
		key().setFieldText( DataDict.ConfigFilePath, fileName );
	}

	public String getConfigurationDescription() 
	{		
		return _sectionZero.fieldValue(DataDict.ConfigurationDescription,Sect.EFieldReturnBehavior.Null );
	}
	
	/**
	 * With no stored path, the ini is asked to find a configuration by its description. Returns
	 * null when neither the description nor the resolved path leads to an existing file.
	 */
	public ConfigFile getConfigFile()
	{
		String path = key().getFieldText( DataDict.ConfigFilePath );
		String description = key().getFieldText(DataDict.ConfigurationDescription);
		
		if (path == null || path.equals (""))
		{ 
			/*
			 * try via description
			 */
			ConfigFile file = HolterApplicationModel.model().ini().getConfigFileByDescription (description);
			if (file != null) return file;
		}
		
		String cfg = S.getInWorkDir (path);
		
		File f = new File (cfg);
		if (f.exists ()) 
		{
			return new ConfigFile (f);
		}

		return null;
	}
	
	public boolean is12Lead() 
	{
		return leadFile.is12Lead();
	}
	
	/**
	 * The stored value is an ordinal into QTCTypes; Bazett is returned when the field is absent.
	 */
	public QTCTypes getQTC() 
	{
		String value = _sectionZero.fieldValue( S_QTcCalculation, Sect.EFieldReturnBehavior.Null );
		if (value != null) 
		{
			return QTCTypes.values()[Integer.parseInt(value)];
		}

		return QTCTypes.Bazett;
	}
	
	/**
	 * Removes the comment and verbal files (plain and HTML) and the generated report command and
	 * PDF, skipping any that do not exist.
	 */
	public void resetCommentAndReportFiles()
	{
		File parent = getPatientFile().getParentFile();
		File [] victims = {
				getCommentFile(),
				getCommentHTMLFile(),
				getVerbalFile(),
				getVerbalHTMLFile(),
				new File (parent,"out_01.cmd"),
				new File (parent,"out_01.pdf")				
		}; 
		removeFiles(victims);
	}
	
	public void invalidateReport()
	{
		File parent = getPatientFile().getParentFile();
		File [] victims = {
				new File (parent,"out_01.cmd"),
				new File (parent,"out_01.pdf")
		};
		removeFiles( victims );
	}

	private void removeFiles(File... victims)
	{
		for (File f : victims)
		{
			if( f.exists() )
			{
				logger.detail("Deleting " + f );
				Files.delete( f );				
			}
		}
	}

	/**
	 * Removes everything the research filter accepts, which keeps datacard.dat in addition to the
	 * files kept by the normal reset.
	 */
	public void resetPatientForResearchReanalysis()
	{
		File parent = getPatientFile().getParentFile();
		File[] victims = parent.listFiles( researchFileFilter );
		removeFiles( victims );		
	}
	
	/**
	 * Data files are closed before deletion and reopened afterwards. Whether flash data is ignored
	 * decides which file set survives.
	 */
	public void resetPatientForReanalysis()
	{
		closeAll();
		if (Anal.ignoreFlash ())
		{
			resetPatientForResearchReanalysis ();
		}
		else 
		{
			resetPatientForNormalReanalysis ();
		}
		openAll();
	}
	
	public void resetPatientForNormalReanalysis()
	{
		File parent = getPatientFile().getParentFile();
		File [] victims = parent.listFiles( normalFileFilter );
		removeFiles( victims );
	}
	
	public void removeReports ()
	{
		File parent = getPatientFile().getParentFile();
		removeFiles(
			new File (parent,"out_01.cmd"),
			new File (parent,"out_01.pdf")
		);
	}
		
	/**
	 * Accepts every name except flash.dat, strings.001 and pat.001 (in any letter case) and names
	 * starting with '.'. The hidden key backup from getBackup therefore survives a reset.
	 */
	static FilenameFilter normalFileFilter = new FilenameFilter() 
	{
		public boolean accept(File dir, String name) 
		{
			//delete everything except flash.dat, strings.001, pat.001 and names starting with .
			return  !name.equalsIgnoreCase("flash.dat") && 
					!name.equalsIgnoreCase("strings.001") &&
					!name.equalsIgnoreCase("pat.001") &&
					!name.startsWith(".");
		}
	};
	
	static FilenameFilter researchFileFilter = new FilenameFilter() 
	{
		public boolean accept(File dir, String name) 
		{
			// delete everything except flash.dat, strings.001, datacard.dat,
			// pat.001 and names starting with .
			return !name.equalsIgnoreCase("flash.dat") &&
				   !name.equalsIgnoreCase("strings.001") &&
					!name.equalsIgnoreCase("datacard.dat") &&
					!name.equalsIgnoreCase("pat.001") && 
					!name.startsWith(".");
		}
	}; 
	
	/**
	 * Records the apnea data's AHI up-to-date state as 1 or 0 and writes the key at once.
	 */
	private void setApneaUpToDate ( ApneaData data )
	{
		if ( data.isAHIUpToDate () )
		{
			_sectionZero.setField( DataDict.ApneaUpToDate, 1 );
		}
		else
		{
			_sectionZero.setField( DataDict.ApneaUpToDate, 0 );
		}
		write ();
	}
	
	@Deprecated
	public void setApneaUpToDate( boolean isUpToDate ) 
	{
		_sectionZero.setField( DataDict.ApneaUpToDate, isUpToDate ? 1 : 0 );
		write ();
	}
	
	/**
	 * Both accessors use the StripSort field, and the getter returns 0 when it is unset.
	 */
	public void setStripSort( int ind ) 
	{
		_sectionZero.setField( DataDict.StripSort, ind ); 
		write ();
	}
	public int getStripSort() 
	{
		if ( _sectionZero.isFieldSet (DataDict.StripSort) )
		{
			return _sectionZero.intValue( DataDict.StripSort );
		}
		return 0;
	}	
	
	public void postAnalyze() 
	{
		logger.trace("Entering Patient.postAnalyze()");
		Key key = key();
		// The key's monitor is held for the whole update, so that other writers that lock on the
		// key do not interleave with it. Time domain 0 is set to span the whole tape, from zero to
		// TapeTimeTotal.
		synchronized (key) 
		{
			try 
			{
				logger.trace("have lock on " + key);
				key.logInfo("postAnalyze");
				key.setFieldText(DataDict.TimeDomainStart0,"00:00:00.000");
				key.setFieldText(DataDict.TimeDomainStop0,_sectionZero.fieldValue( DataDict.TapeTimeTotal ) );
				key.setFieldText(DataDict.TimeDomainLabel0, Symbol.DefaultTimeDomainLabel.getText());
				key.write();
			}
			catch (RuntimeException e)
			{
				logger.error("Error reading patient key", e );
				logKeyDetails(logger, key);
				throw e;
			}
		}
	}
	
	/**
	 * Logs the section count, the file's size and modification time, and every field of the first
	 * section. It is used when a key operation fails.
	 */
	static void logKeyDetails( NMLogger logger, Key key )
	{
		logger.debug("key is " + key);
		List<Sect> sections = key.sects();
		if( sections == null )
		{
			logger.debug("   key sections is NULL");
		}
		else
		{
			logger.debug("   key has " + sections.size() + "sections");
		}
		File f = key.file();
		if( f.isFile() )
		{
			logger.debug("   key file " + f + " exists with size " + f.length() + " and last modified " + new Date(f.lastModified()) );
		}
		else
		{
			logger.debug("   key file DOES NOT EXIST");
		}
		
		if( sections != null )
		{
			logger.debug("   key file " + f + " section zero is:" );
			Sect sect = sections.get(0);
			for( Field field : sect )
			{
				logger.debug("        " + field.getName() + "=" + field.getValue() );
			}
		}
	}
	
	/**
	 * Writes the key only when it is open and has unsaved changes.
	 */
	public void idle ()
	{
		if ( key() != null && key().dirty () )
		{
			key().write ();
		}
	}
	
	/**
	 * The tokens are matched in any letter case. Only these four names are recognised, so expand's
	 * final fallback applies only to a caller that passes other text.
	 */
	private static Pattern subPattern = Pattern.compile("(?i)\\$(IDNO|STATUSTIMESTAMP|DateRecorded|CurrentTimestamp)");
	
	/**
	 * Each token is replaced with its expansion, quoted so that '$' or '\' in field values is
	 * copied literally. Example: "$IdNo-$CurrentTimestamp" gives the IdNo field, "-" and the
	 * current time in milliseconds.
	 */
	public String substitute (final String s)
    {
        Matcher m = Patient.subPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find ()) 
        {
            m.appendReplacement(sb, Matcher.quoteReplacement(expand (m.group ())) );
        }
        m.appendTail(sb);

        return sb.toString();
    }

	/**
	 * key is put into the regex as it is, so it is read as a pattern, and matching ignores case.
	 */
	public static String substitute (String s, String key, String value)
	{
		Pattern p = Pattern.compile( "(?i)\\$" + key );
		Matcher m = p.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find ())
		{
			// Backslashes and dollar signs are escaped because appendReplacement treats them specially.
			m.appendReplacement( sb, value.replace( "\\", "\\\\" ).replace( "$", "\\$" ) );
		}
		m.appendTail(sb);
		
		return sb.toString();		
	}
	
	private String expand (final String group) 
	{
		if ("$IdNo".equalsIgnoreCase( group ) )
		{
			return key().getFieldText (DataDict.IdNo);
		}
		else if ("$STATUSTIMESTAMP".equalsIgnoreCase( group ) )
		{
			// Status date and time are joined with no separator between them.
			return key().getFieldText(DataDict.StatusDate) + key().getFieldText(DataDict.StatusTime);
		}
		else if ("$DateRecorded".equalsIgnoreCase( group ))
		{
			return key().getFieldText(DataDict.DateRecorded);
		}
		else if ("$CurrentTimestamp".equalsIgnoreCase( group ))
		{
			return Long.toString(System.currentTimeMillis());
		}
		
		return group;
	}

	/**
	 * Compares canonical paths, so different spellings of the same directory still match. An IO
	 * failure counts as not matching.
	 */
	public boolean isPatientDir( String dir ) 
	{
		try 
		{
			return file().getParentFile().getCanonicalFile().compareTo(new File(dir).getCanonicalFile()) == 0;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;
		}
	}
	
	public File getReportPDFFile() 
	{
		File parent = getPatientFile().getParentFile();
		File reportFile = new File (parent,"out_01.pdf");
		return reportFile;
	}
	
	/**
	 * The report is stale when any dependency was modified after the PDF. Missing files have
	 * modification time 0, so a missing dependency never makes it stale, and a missing PDF makes
	 * it stale whenever any dependency exists.
	 */
	public boolean isReportUpToDate() 
	{
		File parent = getPatientFile().getParentFile();
		File pdf = getReportPDFFile();
		long lastPDFMod = pdf.lastModified();
		File [] dependencies = {
				getCommentFile(),
				getCommentHTMLFile(),
				getVerbalFile(),
				getVerbalHTMLFile(),
				new File (parent,"out_01.cmd"),
				getPatientFile()
		};
		for (File f: dependencies) 
		{
			if (f.lastModified() > lastPDFMod) 
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A one-shot listener that chooses the front page once the data files open and then
	 * unregisters itself. Being an inner class, it clears the enclosing patient's
	 * deferredPageSetter field.
	 */
	abstract class deferredPageSetter extends PatientAdapter implements PatientListener
	{
		/**
		 * Registration happens in the constructor, so creating an instance is enough to make it
		 * listen.
		 */
		public deferredPageSetter() 
		{
			addPatientListener(this);
		}
		
		public abstract Report getFrontPage();
		
		@Override
		public void patientDatafilesClosing(PurePatient patient) 
		{
			patient.removePatientListener(this);
		}

		/**
		 * The key is written even when no page was found. The listener then removes itself, so the
		 * choice is made only once.
		 */
		@Override
		public void patientDatafilesOpen(PurePatient patient) 
		{
			Report defaultFrontPage = getFrontPage();
			logger.finer("Deferred front page selection resolved.  Setting to " + defaultFrontPage);
			if (defaultFrontPage != null)
			{
				setCurrentSummary(defaultFrontPage);
			}
			key().write();
			patient.removePatientListener(this);
			deferredPageSetter = null;
		}
	}

	/**
	 * Exporting stamps the current ISO date and time and saves at once. Clearing empties the field
	 * without writing.
	 */
	public void setHISExported(boolean b) 
	{
		if (b) 
		{
			String[] dt = DT.iso();
			sectionZero().setField(DataDict.HISExportDate, dt[0]+" "+dt[1]);
			write();
		} 
		else 
		{
			sectionZero().setField(DataDict.HISExportDate, "");
		}
	}
	
	/**
	 * The argument must be the patient directory. File.equals compares paths as written, not
	 * canonical paths.
	 */
	public boolean isThisPatient(File file) 
	{
		if(key() == null)
		{
			return false;
		}
		
		File patientFile = getPatientFile();
		if(patientFile == null)
		{
			return false;
		}
		File patientDir = patientFile.getParentFile();
		return file.equals(patientDir);
	}

	public boolean ignoreFlash() 
	{
		return sectionZero ().booleanValue("IgnoreFlashFile",Sect.EFieldReturnBehavior.Fake);
	}	
	
	/**
	 * Saves the current key to a hidden ".<name>.bak" next to the pat file, for example
	 * .pat.001.bak. Returns null when the key has no file.
	 */
	public File getBackup ()
	{
		if (file () == null) return null;
		File dir = file ().getParentFile ();
		File backup = new File (dir, "." + file ().getName () + ".bak");
		key().write (backup.getPath ());
		
		return backup;
	}
	
	public void restore (File backupFile)
	{
		if (!backupFile.exists ()) 
		{
			return;
		}
		logger.detail ("Restoring patient from file "+backupFile);
		File patientFile = file ();
		File tmpFile = new File(backupFile + ".tmp");
		
		// The backup is first renamed to a temp name, then the patient is closed (which writes the
		// key), and the pat file is replaced with the temp file. The finally block stops with a
		// fatal error if no pat file is left, and removes any leftovers.
		try
		{
			/* save previous state */
			backupFile.renameTo (tmpFile);
			
			close ();
			Files.delete (patientFile);
			tmpFile.renameTo (patientFile);
		}
		finally
		{
			if (!patientFile.exists ()) S.fatal ("Error with patient file "+patientFile+" after restore.  Please manually fix patient before re-opening.");
			if (tmpFile.exists ()) 	Files.delete (tmpFile);
			if (backupFile.exists ()) Files.delete (backupFile);
		}

		// The patient is reopened with the default configuration and its data files, and the diary
		// strips are regenerated, replacing the old ones.
		ApplicationModelWithPatient model = HolterApplicationModel.model();
		open( patientFile, model.ini().getDefaultConfigFile() );
		
		openAll ();
		
		saveStrips (true);
	}

	/**
	 * Counts raw lines in the diary section, including any that DiaryList would not parse.
	 */
	public int getDiaryListSize ()
	{
		Sect s = key ().getSection (SectionDict.Diary);
		return s._argv.size ();
	}

	public DiaryList getDiary ()
	{
		DiaryList list = new DiaryList (getStartDate ());
		Sect s = key().getSection (SectionDict.Diary);
		list.readFrom (s);
		
		return list;
	}

	/**
	 * Writes the diary and regenerates its strips only when the list differs from the stored one.
	 * The return value tells the caller whether anything changed.
	 */
	public boolean setDiary (DiaryList list)
	{
		Sect s = key().getSection (SectionDict.Diary);
		
		DiaryList existentList = getDiary();
		
		if (!list.equals (existentList))
		{
			list.writeTo (s);
			saveStrips (true, list);
			return true;
		}
		
		return false;
	}

	public List<String> getDiaryLines () { return getDiary().getRawLines (); }

	public void saveStrips (boolean deleteOld)
	{
		saveStrips (deleteOld, getDiary());
	}
		
	/**
	 * Turns diary entries into saved strips of type 6. Nothing happens for unanalysed recordings
	 * or when AutoStripDiary is off; a null list throws, and a missing start time is reported as a
	 * flash problem.
	 */
	public void saveStrips (boolean deleteOld, DiaryList list)
	{
		Patient currentPatient = this;
		
		if (!currentPatient.isAnalyzed()) return;
		
		if (list == null) throw new NullPointerException ("Diary list cannot be null");
		
		list = deduplicateDiaryByOffset (list);
		
		if (!currentPatient.sectionZero().booleanValue("AutoStripDiary")) return;
		
		Date dStart = currentPatient.getStartTime ();
		if (dStart == null) 
		{
			S.err (Symbol.Error_Flash_Problem.getText());
			return;
		}
		long lStart = dStart.getTime ();
		// The last standard strip length is kept clear of the end, so every strip fits inside the
		// recording.
		final int tot = currentPatient.tot()._v - Off.StripPrintStd._v;
		
		List <StripFile.Record> rList = new ArrayList <StripFile.Record> (list.size ());
		
		for (DiaryEntry de : list)
		{
			Date entryDate = de.getTimestamp ();
			// Offsets count 180 units per second: 10 s after the start is 10000 ms * 180 / 1000 =
			// 1800. Entries before the start or past the limit are skipped with a console message.
			long offsetMillis = entryDate.getTime () - lStart;
			long loff = offsetMillis * 180 / 1000;
			int off = (int)loff;
			if (off >= 0 && off < tot)
			{
				StripFile.Record r = new StripFile.Record();
				r._hr = currentPatient.getMinuteFile().getHeartRateAt(off);
				r._off = off;
				// Original and saved are both set to 6, matching the type passed to add, which
				// deletes earlier strips of that type when deleteOld is true.
				r._original = 6;
				r._saved = 6;
				r.setText (de.getText ());
				rList.add(r);
			}
			else
			{
				System.out.println ("Diary offset out of range");
			}
		}
		
		StripFile.Record [] rs = rList.toArray (new StripFile.Record [rList.size ()]);
		currentPatient.getStripFile ().add (rs, deleteOld, (short)6);
	}
	
	/**
	 * Keeps only the first entry for each exact timestamp, in list order.
	 */
	private DiaryList deduplicateDiaryByOffset (DiaryList list)
	{
		DiaryList newList = new DiaryList (list.getEpoch ());
		
		HashSet<Date> dates = new HashSet <Date> ();
		
		for (Iterator<DiaryEntry> it = list.iterator (); it.hasNext ();)
		{
			DiaryEntry e = it.next ();
			Date time = e.getTimestamp ();
			
			if (!dates.contains (time))
			{
				newList.add (e);
			}
			dates.add (time);
		}
		
		return newList;
	}
	
	/**
	 * Older line-based form: each "offset text" line's absolute offset is made relative to beg
	 * before the range check. A null list is taken from the raw diary section.
	 */
	@Deprecated
	public void saveStrips (boolean deleteOld, List <String> list)
	{
		Patient currentPatient = this;
		
		if (!currentPatient.isAnalyzed()) return;

		if (list == null)
		{
			list = currentPatient.key ().getSection (SectionDict.Diary).getRawLinesList (false);
		}
		
		// Drops repeated lines in place before they are turned into strips; lines without a space
		// are dropped too.
		deduplicateDiaryByOffset (list);
		
		if (!currentPatient.sectionZero().booleanValue("AutoStripDiary")) return;
		
		String[] argv = list.toArray (new String [list.size ()]);
		final int beg = currentPatient.beg()._v;
		final int tot = currentPatient.tot()._v - Off.StripPrintStd._v;
		
		List <StripFile.Record> rList = new ArrayList <StripFile.Record> (argv.length);
		
		for (int i=0; i < argv.length; i++) {
			String buf = argv[i].trim ();
			int pos;
			
			if ( ( pos = buf.indexOf (' ') ) >= 0)
			{
				// Lines without a space carry no text and are skipped silently.
				int off = Off.str2off( buf.substring(0, pos) ) - beg;
				if (off >= 0 && off < tot)
				{
					StripFile.Record r = new StripFile.Record();
					r._hr = currentPatient.getMinuteFile().getHeartRateAt(off);
					r._off = off;
					r._original = 6;
					r._saved = 6;
					r.setText (buf.substring(pos + 1).trim ());
					rList.add(r);
				}
				else
				{
					System.out.println ("Offset out of range");
				}
			}
		}
		
		StripFile.Record [] rs = rList.toArray (new StripFile.Record [rList.size ()]);
		currentPatient.getStripFile ().add (rs, deleteOld, (short)6);
	}

	/**
	 * These fire methods call the listeners in getListeners order, passing this patient.
	 */
	protected void fireDiaryChanged()
	{
		logger.debug("Firing listeners on " + this );
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) 
		{
			l.patientDiaryChanged(this);
		}
	}

	protected void fireDatafilesClosing ()
	{
		logger.debug("Firing listeners on " + this );
		List<PatientListener> listeners = getListeners();
		for (PatientListener l : listeners) 
		{
			l.patientDatafilesClosing (this);
		}
	}
	
	protected void fireDatafilesOpen ()
	{
		logger.debug ("Firing listeners on " + this );
		List<PatientListener> listeners = getListeners ();
		for (PatientListener l : listeners) 
		{
			l.patientDatafilesOpen (this);
		}
	}

	/**
	 * Carries a diary line with its parsed offset and text. Ordering compares offsets only, so
	 * lines at the same offset keep their list order in the stable sort.
	 */
	static class EventData implements Comparable <EventData>
	{
		private String line;
		private int offset;
		private String event;
	
		public EventData (String line, int offset, String event)
		{
			this.line = line;
			this.offset = offset;
			this.event = event;
		}
	
		@Override
		public int compareTo (EventData o)
		{
			return Integer.compare (offset, o.offset);
		}
	}
	
	/**
	 * Rebuilds the list in place, sorted by offset and without near-repeats. Lines without a space
	 * are dropped, and a null or empty list is left as it is.
	 */
	static void deduplicateDiaryByOffset (final List <String> list)
	{		
		if (list == null || list.size () < 1) return;
		
		List <EventData> events = new ArrayList <EventData> (list.size ());

		for (String s : list)
		{
			String buf = s.trim ();
			int pos;
			
			if ((pos = buf.indexOf (' ')) < 0) continue;

			int off = Off.str2off(buf.substring (0, pos));
			String txt = buf.substring (pos+1).trim();
			
			events.add (new EventData (buf, off, txt));
		}
		
		list.clear ();
		list.addAll (deduplicateDiaryByOffset2 (events));		
	}
	
	/**
	 * An entry is dropped when its text equals the last kept entry's text and it comes less than
	 * two seconds after that entry. Example: "A" at 0 s, "A" at 1 s and "A" at 3 s keep the first
	 * and third.
	 */
	static List <String> deduplicateDiaryByOffset2 (final List <EventData> events)
    {
        List <String> results = new ArrayList <String> (events.size ());
        
        String prevTxt, txt;
        
        prevTxt = null;
        int prevOff, off;
        prevOff = -1;
        
        Collections.sort (events);    
        
        for (EventData e : events)
        {
            off = e.offset;
            txt = e.event;
            
            if (events.size () > 0 && txt.equals (prevTxt) && off - prevOff < Off.secs (2))
            {
                continue;
            }
            
            // Only kept entries move the reference point, so a run of repeats is measured from the
            // entry that was kept.
            prevOff = off;
            prevTxt = txt;
            
            results.add (e.line);
        }
        
        return results;        
    }

	public boolean hasFlashFile()
	{
		File flashFile = new File(getPatientDir(),"flash.dat");
		if(flashFile.exists())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Maps the Backup section's type field: R means report, F means full, any other value is
	 * unknown, and a missing section or field means not backed up.
	 */
	public BackupType getBackupType() 
	{
		Sect sect = key().getSection("Backup", Key.SST.AllowNullResult);
		if (sect != null) 
		{
			String type = sect.fieldValue("type",
					Sect.EFieldReturnBehavior.Null);
			if (type != null) 
			{
				if (type.equalsIgnoreCase("R")) 
				{
					return BackupType.Report;
				}
				else if (type.equalsIgnoreCase("F")) 
				{
					return BackupType.Full;
				}
				else 
				{
					return BackupType.Unknown;
				}
			}
		}
		return BackupType.NotBackedUp;
	}

	public boolean isDiaryEmpty() 
	{
		return getDiary().size() < 1;
	}

	/**
	 * Reads "channel<n>label" from section zero and falls back to "Ch. <n>", for example "Ch. 2".
	 */
	public String getLeadLabel(int leadNumber) 
	{
		Sect s0 = sectionZero();
		String channelName = "channel"+leadNumber+"label";
		String label = s0.fieldValue(channelName, Sect.EFieldReturnBehavior.Null);
		if (label == null) 
		{
			label = "Ch. "+leadNumber;
		}
		return label;
	}

	public void setExpand(boolean expand) { key().setField(DataDict.ExpandStrips, expand); }
	public boolean getExpand() { return (Boolean)key().getField(DataDict.ExpandStrips); }

	private ClericInfo clericInfo;
	
	/**
	 * Cached only once a non-empty flash file was found. Until then every call returns null and
	 * checks again.
	 */
	public ClericInfo getClericInfo() 
	{
		if (clericInfo == null) {
			File flashFile = getFlashFile();
			if (flashFile.exists() && flashFile.length() > 0) {
				clericInfo = new ClericInfo(flashFile, getPatientDir());
			}
		}
		return clericInfo;
	}	

	/**
	 * Registered once when the class loads: the model's opened event makes the patient run
	 * openTest with view initialisation, and its new-patient event seeds new-patient fields.
	 */
	static 
	{
		ApplicationModelWithPatient.model().addPatientListener(new PatientAdapter() 
		{
			public void patientOpened(PurePatient pat) 
			{
				((Patient) pat).openTest(true);
			}

			public void patientNew(PurePatient pat) 
			{
				((Patient) pat).initializeNewPatient();
			}

		});
	}
	
	/**
	 * Shrink interface to make application logic easier to contextualize
	 * NEVER initiate settings changes through here!
	 */
	public PatientDebugging getDebugging()
	{
		// Built once, as a proxy over the HolterTesting section, which may be null when the key
		// has no such section.
		if( debugging != null )
		{
			return debugging;
		}
		Sect s = key().getSection(SectionDict.HolterTesting, Key.SST.AllowNullResult);
		debugging = (PatientDebugging) Proxy.newProxyInstance(
			     getClass().getClassLoader(),
			     new Class[] { PatientDebugging.class },
			     new DebuggingProxyImpl(s));
		return debugging;
	}

	PatientDebugging debugging = null;
	private StringCatalog stringCatalog;


	/**
	 * The new flag is set only after the superclass has started the patient.
	 */
	@Override
	public void startNewPatient( FlashFile flash )
	{
		super.startNewPatient(flash);
		setPatientIsNew( true );
	}

	/**
	 * Created on first use for the patient directory and kept afterwards.
	 */
	public StringCatalog getStringCatalog()
	{		
		if( stringCatalog == null )
		{
			stringCatalog = new StringCatalog( getPatientDir() );
		}
		return stringCatalog;
	}

	public int getDisplayZoom()
	{
		return displayZoom;
	}

	/**
	 * Zoom level n covers 2^n minutes, for example zoom 3 gives 8.
	 */
	public int getZoomMins()
	{
		return 1 << displayZoom;
	}

	public int zoomOff() 
	{
		// Minutes times 60 seconds times 180 units per second. Example: zoom 0 gives 10800, and
		// the expanded page view halves it to 5400.
		int result = getZoomMins() * 180 * 60; 
		Boolean e = PageWindow.getExpand();
		if(e != null && e)
		{
			result = result / 2;
		}
		return result;
	}

	public void setDisplayZoom(int displayZoom)
	{
		this.displayZoom = displayZoom;
	}

	public int getDisplayChannel()
	{
		return displayChannel;
	}

	public void setDisplayChannel(int channel)
	{
		displayChannel = channel;
	}
	
	private transient int selectedEventType = -1;
	public int getSelectedEventType() 
	{
		return selectedEventType;
	}

	public void setSelectedEventType(int selectedEventType) 
	{
		this.selectedEventType = selectedEventType;
	}	
}
