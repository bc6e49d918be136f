/*
 * Edits one patient's record in a modal Swing dialog: controls come from a UI description loaded
 * by readResource, panels() fills them from the patient's Key, and save() writes them back and
 * then reprocesses or reloads. It also copies a flash recording into the patient directory through
 * a FlashCopier, whose ProgressTracker callbacks reach Swing only through
 * SwingUtilities.invokeLater, and it starts analysis with Anal.go under a one-permit semaphore.
 * start() can defer itself until a running copy succeeds, then runs again from a post-copy
 * tracker. The constructor's order matters: panels() must find the controls before the lock,
 * configuration, 6MWA and BMI-unit logic touch them. Subclasses hook in through doAnalysis and
 * initDialog, which run only for patients not yet analyzed.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.remote.RemoteApplicationModel;
import com.prinodex.share.AnalysisType;
import com.prinodex.share.CP;
import com.prinodex.share.ConfigFile;
import com.prinodex.share.DataDict;
import com.prinodex.share.Feature;
import com.prinodex.share.Files;
import com.prinodex.share.FlashFile;
import com.prinodex.share.IFieldObserver;
import com.prinodex.share.InfoFile;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.MDialog;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.NMButton;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Parse;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.ProgressTracker;
import com.prinodex.share.PurePatient;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.UIDescription;
import com.prinodex.share.UIFile;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public abstract class PatientDialog extends MDialog implements FocusListener
{
    /**
     * Declaration order is relied on: getWeightInKg and getHeightInMeters map a unit combo's
     * selected index straight to values(), so index 0 means Empty, 1 the first unit and 2 the
     * second.
     */
    enum WeightUnit { Empty, kg, lbs }
    enum HeightUnit { Empty, cm, in }
    /**
     * Keys in the "bmi-defaults" subcookie under which the chosen unit combo indices are persisted
     * between dialogs.
     */
    private static String HEIGHT_UNITS_KEY = "heightUnits";
    private static String WEIGHT_UNITS_KEY = "weightUnits";
    
    static NMLogger logger = new NMLogger(PatientDialog.class);
    /**
     * Set by each constructor and cleared in shutdown unless an import is running; isUp and
     * start() test it to see whether a dialog is still live.
     */
    public static PatientDialog patDlgSingleton;
    protected Patient myPatient;
    /**
     * ResTimeBeg..ResRecValidNo index both ResF and _resF; MaxIndMed is the length limit passed to
     * S.trimR for each indication or medication entry in saveComboListValues.
     */
    final static int ResTimeBeg =0, ResIdNo =1, ResRecNo =2, ResRecValidNo =3, MaxIndMed =25;
    /**
     * Each ResF name is looked up as "." + name in the resource; ResDobF is compared against
     * lowercased field keys in saveCleric to spot the date of birth.
     */
    final static String ResF[] = {"TapeTimeBeg", "IdNo", "RecorderNo", "VerificationNo"}, ResDobF = ".dob";
    /**
     * Each IndMed name is a Key section holding the chosen entries, a prefix for combos named
     * name0, name1, ..., and, with "h." in front, the section holding the combo's choice list.
     */
    final static String IndMed[] = {"indication", "medication"}, PatPref = "Patient.", Start = "start", Pstat = "status";
    static boolean isUp() { return patDlgSingleton != null && patDlgSingleton.isVisible(); }
    public void close() { shutdown(); }

    public void focusGained(FocusEvent e) {}

    /**
     * The same resource file serves this dialog's layout and the "status" section of
     * PatientStatusDialog.
     */
    final String
	_dlgFname = S.getResourceLocator("patient.ini");
    /**
     * Read once per dialog; flash mode picks the "flash" UI section, makes recorder fields
     * editable and replaces the start and OK buttons with NMButton.nullButton.
     */
    final boolean _isFlash = Opt.optInstance.isFlash();

    JTextField _resF[] = new JTextField[ResF.length], _dob, _ageVal, _dateRecT;
    JPanel _pane;
    JComboBox cbAgeUnit;
    JButton 
	btnStart, btnOK, btnMagicVortex, btnPstat, btnDiary, btnSet, btnExport, btnImport, btnLink, b6MWA;
    private JButton btnCancel;
    protected JButton btnFlashCopy;

    /**
     * Set when analysis is asked for while a copy is running; CopyTracker then appends the waiting
     * message to the progress text, and the post-copy trigger clears it when the copy succeeds.
     */
    protected boolean analAfterCopy = false;
    /**
     * Single permit: start() acquires it before Anal.go, and the same semaphore goes to
     * ScanningCriteriaSettingsDialog, so analysis waits while another holder keeps the permit.
     */
    protected Semaphore analSemaphore = new Semaphore(1);

    JLabel _flashCpL, _recNoL;
    /**
     * _start is true while an analysis is being started and makes save() skip its reprocess/reload
     * branch; the _doNotSave flags suppress the physician prompts in saveNewDr once and are reset
     * there.
     */
    boolean _start, _doNotSaveDr, _doNotAskReuse, _doNotSaveInterp;
    public boolean _reprocess, _importing;
    String _info[][]=new String[2][];
    Color _startColor;
    private JTextField _weight;
    private JComboBox _heightUnit;
    private JComboBox _weightUnit;
    private JTextField _height;
    private JTextField _bmi;
    private JComboBox cbCfgLabel;
    private List<ConfigFile> configurations;
    /**
     * isNewAnalysis is set when the start button is shown in its "start" state and makes a
     * configuration change reset without asking; isCopyFinished is set after a successful copy so
     * start() treats the run as a reanalysis.
     */
    private boolean isNewAnalysis = false;
    private boolean isCopyFinished = false;
    
    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public boolean isDisplaying(Patient p) { return myPatient==p; }
    
    public PatientDialog(Patient pat) {
        pat.addView(this);
        myPatient = pat;
        // Kept so cancel can roll the patient back; save() with a new configuration and dispose
        // both delete it.
        _backupFile = myPatient.getBackup();
        patDlgSingleton = this;
        if(!_isFlash) NEMMainFrame.instance().addRightButton(this);
        // panels() must run first: every call below uses controls it looks up, such as cbCfgLabel,
        // btnDiary and the unit combos.
        panels();
        setModal(true);
        updateLockStatus();
        initCopyLogic();
        // Runs before add6MWAHandler so the initial combo selection is made before the prompting
        // listener is attached.
        setupPatientTypeHandler();
        add6MWAHandler();
        ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
        PersistanceCookie cookie = model.getPersistanceCookie("patient.info");
        _heightWeightDefaults = cookie.getSubcookie("bmi-defaults");
        UIPersister.persist(this, cookie);
        // The unit combos are restored from the stored indices, so their entries must stay in
        // WeightUnit/HeightUnit order.
        UIPersister.persistIndex(_heightUnit, _heightWeightDefaults.getIntProperty(HEIGHT_UNITS_KEY));
        UIPersister.persistIndex(_weightUnit, _heightWeightDefaults.getIntProperty(WEIGHT_UNITS_KEY));
        // Clicking the window's close box does not by itself dispose the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // The dialog shuts itself down when analysis starts, the patient closes, or any
        // PatientDialog is added as a view of the same patient, so an older dialog gives way to a
        // newer one.
        listener = new PatientAdapter() {
			public void patientAnalysisStarting(PurePatient pat) { shutdown(); }
			public void patientClosing(PurePatient pat) { shutdown(); }
			public void viewAdded(PurePatient pat, Object view) {
				if (view instanceof PatientDialog) {
					shutdown();
				}
			}
		};
        myPatient.addPatientListener(listener);
        // Analyzed patients skip the subclass hooks and the DateRecorded observer, so btnDiary
        // keeps whatever state panels() gave it.
        if(myPatient.isAnalyzed()) return;
        doAnalysis();
        initDialog();
        configureDiaryButtonLogic(pat);
    }

	/**
	 * The diary button is usable only once a recording date exists; the observer follows later
	 * changes to DateRecorded and is removed on windowClosed so the patient holds no reference to
	 * this closed dialog.
	 */
	private void configureDiaryButtonLogic(Patient pat) {
		if( pat.getStartDate() == null){
            btnDiary.setEnabled(false);
        }

        final IFieldObserver diaryEnabler = new IFieldObserver(){
            @Override
            public void fieldChanged(Key key, DataDict field, Object oldValue, Object newValue) {
                btnDiary.setEnabled(newValue != null);
            }};
        pat.addFieldChangeListener(DataDict.DateRecorded, diaryEnabler);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent arg0) {
                pat.removeFieldChangeListener(DataDict.DateRecorded, diaryEnabler);
            }
        });
	}

    /**
     * If a copy is already running, this dialog subscribes to its progress; otherwise a new
     * patient has its recorder information pulled from an existing flash file right away via
     * saveCleric.
     */
    private void initCopyLogic() {
		FlashCopier fc = myPatient.getFlashCopier();
        if(fc != null) {
            fc.addTracker(new CopyTracker());
        } else if(myPatient.isPatientNew()) {
            saveCleric();
        }
	}
    
	/**
	 * Receives copier callbacks and touches Swing controls only inside invokeLater runnables, so
	 * it can be called from any thread.
	 */
	class CopyTracker implements ProgressTracker {

		@Override
		public void started() {
			SwingUtilities.invokeLater(new Runnable() {
    			@Override public void run() {
           			btnFlashCopy.setEnabled(true);
         			btnFlashCopy.setText(Symbol.Patient_Copy_Stop.getText());
			}});
		}
		
		final String analMsg = Symbol.Flash_WaitAnal.getText();
		@Override
		public void progress(long current, long size) {
			// Only the running total is shown; the total size is not part of the message.
			String msg = CP.total2str(current);
			if(analAfterCopy) {
				msg += analMsg;
			}
			final String message = msg;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_flashCpL.setText(message);
				}});
		}

		@Override
		public void finished(boolean success) {
			logger.debug("Finished copying flash");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					buttonsEnable(true); 
					if (success) {
			            isCopyFinished = true;
				        handleNewPatient(); 
						_flashCpL.setText(Symbol.Patient_Copy_Remove.getText());
						btnFlashCopy.setText(Symbol.Patient_Copy_StartNew.getText());
						btnFlashCopy.setEnabled(true);
					} else {
						_flashCpL.setText(Symbol.Patient_Copy_Canceled.getText());
						btnFlashCopy.setText(Symbol.Patient_Copy_StartNew.getText());
					}
				}
			});
		}
	}

	/**
	 * Subclass hooks called from the constructor only for patients that are not yet analyzed.
	 */
	protected void doAnalysis() {}
    protected void initDialog() {}
    
    /**
     * Selects the patient's stored configuration in the combo and enables the six-minute-walk
     * button to match; also used by handlePatientType to put the combo back when the user declines
     * a reset.
     */
    protected void setupPatientTypeHandler() {
    	setConfigurationCombo(cbCfgLabel, myPatient);
        ConfigFile cfg = (ConfigFile) cbCfgLabel.getSelectedItem();
        handlePatientType(cfg.getPatientAnalysisType());
        if(myPatient.isAdminOrLocked()) {
        	cbCfgLabel.setEnabled(false);
        }
    }

    /**
     * Every later combo selection goes through handlePatientType(ConfigFile), which may prompt and
     * reset the configuration.
     */
    public void add6MWAHandler() {
        cbCfgLabel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ConfigFile cfg = (ConfigFile) cbCfgLabel.getSelectedItem();
                handlePatientType(cfg);
            }
        });
    }
    
	/**
	 * Matches by description and stops at the first match; a null description or no match leaves
	 * the combo's selection as it is.
	 */
	private void setConfigurationCombo(JComboBox cbConfig, Patient patient) {
		String sCfgLabel = patient.getConfigurationDescription();
		if (null==sCfgLabel) return;
        for( ConfigFile f: getConfigurations()) {
            if( f.isDescription(sCfgLabel) ) {
            	cbConfig.setSelectedItem(f);
            	return;
            }
        }
	}

	/**
	 * Without a new analysis pending the user must confirm: Yes resets to the selected
	 * configuration, while No or closing the prompt (CLOSED_OPTION, -1) restores the patient's
	 * stored selection.
	 */
	private void handlePatientType(ConfigFile cfg) {
	    if (isNewAnalysis) {
	        // A new analysis resets the configuration without prompting.
	        resetConfiguration(true);
            handlePatientType(cfg.getPatientAnalysisType());
            return;
	    }

        Object[] options = {Symbol.configResetYes.getText(),
                Symbol.configResetNo.getText()};
            
        int result = JOptionPane.showOptionDialog(PatientDialog.this, 
                Symbol.configResetMessage.getText(), 
                Symbol.configResetTitle.getText(), 
                JOptionPane.YES_NO_OPTION, 
                JOptionPane.QUESTION_MESSAGE, 
                null,
                options, 
                options[0]);
        switch (result) {
        case JOptionPane.CLOSED_OPTION:
        case 1: //no
            setupPatientTypeHandler();
            break;
        case 0: //yes
            resetConfiguration(true);
            handlePatientType(cfg.getPatientAnalysisType());
            break;
        }
    }

    /**
     * Reset the patient configuration to the one selected in the combo box.
     * @param forceReanalysis Not used.
     */
    private void resetConfiguration(boolean forceReanalysis) {
        // Remembered so save() makes this configuration the ini default and resets the patient for
        // reanalysis; OK is disabled so the change proceeds through the start path.
        _newDefaultConfig = performReset();
        configureStartButton(false); // Forces reanalyis, as it were a new patient.
        if(btnOK!=null) btnOK.setEnabled(false);
    }

	/**
	 * b6MWA is never null here because panels() substitutes NMButton.nullButton when the resource
	 * has no such button.
	 */
	private void handlePatientType(AnalysisType patientType) {
		if (patientType == AnalysisType.SixMinuteWalk) {
        	b6MWA.setEnabled(true);
        } else {
        	b6MWA.setEnabled(false);
        }
	}

	/**
	 * Order matters: a running copy is stopped before files are touched, the backup is restored
	 * before removeBackupFile nulls the field, and a non-demo patient with no flash file has its
	 * patient file deleted and the last patient reopened.
	 */
	public void cancel()
    {
        if(btnCancel != null)
            btnCancel.setEnabled(false);
        FlashCopier copier = myPatient.getFlashCopier();
        if(copier != null && ! copier.isComplete()) {
            copier.cancel(); 
        }
        if(_backupFile != null && _backupFile.exists()) {
            myPatient.restore(_backupFile);
        }
        removeBackupFile();
        if (!myPatient.getFlashFile().exists() && !myPatient.isDemo()) {
            Files.delete(myPatient.getPatientFile());
            ApplicationModelWithPatient.model().openLastPatient();
        }
        super.cancel();
    }

    /**
     * Ignored while _importing, so a shutdown fired during import1's makeCurrentPatient (for
     * example by the patient listener) does not close the dialog that import1 still uses.
     */
    public void shutdown()
    {
    	if (!_importing) { 
    		patDlgSingleton = null;
    		myPatient.removePatientListener(listener);
    		super.shutdown(); 
    	}
    }
    
    /**
     * Dispatches on the source object's identity and returns true on every path; a null source
     * returns at once.
     */
    public boolean action1(Object _o)
    {
    	if(_o == null) return true;
    	if(_o == b6MWA) {
    		new SixMinuteWalkDialog(myPatient);
    	} else if(_o == btnStart) {
    		start();
    	} else if(_o == btnDiary) {
    		DiaryEntryDialog diaryDialog = new DiaryEntryDialog(myPatient);
    		diaryDialog.setVisible(true);
    	} else if(_o == btnExport) {
    		export1();
    	} else if(_o == btnImport) {
    		import1();
        } else if(_o == btnFlashCopy) {
            onFlashCopyPress();
    	} else if(_o == btnLink) {
    		// apply() must succeed before the external "jput" command runs; the encryption flag is
    		// passed only when that feature is active.
    		if(apply())
    			S.jexec("jput", false, 
                        Feature.ENCRYPTED_EXPORT_FILES.isActive() ? "-encrypted" : null);
    	} else if(_o == btnPstat) {
    		new PatientStatusDialog();
    		testStartButton();
            updateLockStatus();
    	} else if(_o == btnSet) {
    		// For analyzed patients the form is validated and saved with _start forced true so
    		// save() neither reprocesses nor reloads, then _start is put back.
    		if(myPatient.isAnalyzed()) {
    			if(!valid()) return true;
    			boolean tmp = _start; _start = true; save(); _start = tmp;
    		}
    		if(Feature.SETTINGS_ENHANCED.isActive()) {
    			settings();
    		} else {
                new ScanningCriteriaSettingsDialog(myPatient, analSemaphore);
    		}
    	}
    	// Focus returns to this dialog after the sub-dialogs opened by these buttons.
    	if(_o == btnSet || _o == btnDiary || _o == btnPstat) requestFocus();
    	return true;
    }
    
    /**
     * Only text fields and combo boxes follow the lock; buttons are left to configureStartButton.
     */
    private void updateLockStatus() {
    	boolean enable = !myPatient.isLock();
        for( JComponent component: _res ) {
            if( component instanceof JTextField ||
                    component instanceof JComboBox ) {
                component.setEnabled(enable);
            }
        }
    }

    public boolean valid()
    {
    	// setAge(true) fails only when the birth date falls after the recording date, and then
    	// focuses the dob field and shows the error.
    	boolean Result = _res.valid() && setAge(true); if(!Result) return Result;
    	return true;
    }
    
    public void save()
    {
    	
		// Once a new configuration is saved the backup is deleted, so a later cancel can no longer
		// restore the previous state.
		if(_newDefaultConfig != null) {
			// Make the newly selected configuration the default.
			HolterApplicationModel.model().ini().setDefaultConfiguration(_newDefaultConfig);
			myPatient.resetPatientForReanalysis();
			removeBackupFile();
		}    	
    	for(int i=0;i<IndMed.length;i++) {
    		String indicationOrMedicationString = IndMed[i];
    		saveComboListValues(indicationOrMedicationString);
    	}
    	// Form values go into _key; an age of 0 is then stored as a blank Age with AgeUnit "3", a
    	// unit beyond the 0..2 that setAge picks.
    	_res.keyWrite(_key);
    	if( _key.getSectionZero().intValue("Age") == 0) {
			_key.getSectionZero().setField("AgeUnit", "3");
    		_key.getSectionZero().setField("Age", " ");
    	}
    	if(_res.text(".PatientNameLast", null, false) != null){
    		_key.getSectionZero().setField("PatientName",myPatient.patName());
    	}
    	_key.write();
    	
    	// beg is read before begEndTot recomputes the start, so a changed TapeTimeBeg shows up as
    	// newBeg != beg below.
    	int beg = myPatient.beg()._v; myPatient.hackIndMed(); myPatient.setTitle(); myPatient.begEndTot();
    	saveNewDr();
        	
	    // While starting analysis nothing else happens; otherwise an analyzed patient whose start
	    // moved, or any patient with _reprocess, is reprocessed after hiding the dialog, and every
	    // other case reloads the root view.
	    if(!_start) {
	    	int newBeg = myPatient.beg()._v; 
	    	if(_reprocess || (newBeg != beg && myPatient.isAnalyzed())) {
	    		setVisible(false); 
	    		
	    		// A moved start on a patient with diary entries first shows a notice.
	    		if(myPatient.beg()._v != beg && !myPatient.isDiaryEmpty()) 
	    			S.ok("$OK.TimeRecorded"); 
	    		Anal.reprocess(myPatient);  
	           
	    	}
	    	else
                ApplicationView.getRoot().reload();
        }
	}
    
	/**
	 * Nulling the field makes repeated calls from save, cancel and dispose harmless.
	 */
	private void removeBackupFile() {
        if(_backupFile != null) {
    		logger.debug("Removing backup file");
            Files.delete(_backupFile);
            _backupFile = null;
        }
	}
    
    @Override
	public void dispose() {
        removeBackupFile();
		super.dispose();
	}

	/**
	 * Fills combos name0, name1, ... with the "h." choice list and selects the stored line with
	 * the same index, or "" beyond the stored lines; the loop ends at the first index with no such
	 * combo in the resource.
	 */
	private void loadComboListValues(String indicationOrMedicationString) {
		Sect comboValuesSection = _key.getSection("h." + indicationOrMedicationString);
        Sect selectedValuesSection = _key.getSection(indicationOrMedicationString);
        
        String comboValuesList[] = comboValuesSection.getRawLinesList(false).toArrayS();        
        
        for(int ib =0;;ib++) {
            String selectedValue = selectedValuesSection.length() > ib?selectedValuesSection.findFieldLine(ib): "";
            JComboBox combo = _res.combo(indicationOrMedicationString + ib, comboValuesList,
                selectedValue, false); if(combo == null) break;
            combo.setMaximumRowCount(S.range(1, 10, comboValuesList.length));
        }
	}

	/**
	 * Blank combos are skipped, so later entries move up; the section is rewritten only if the
	 * count or any entry differs, e.g. old [A, B] and new [A, C] is marked dirty at index 1.
	 */
	private void saveComboListValues(String indicationOrMedicationString) {
		boolean dirty = false;
		Sect section = _key.getSection(indicationOrMedicationString);
		StrList newValue = new StrList();
		StrList oldValue = section.getRawLinesList(false);
		for(int ib =0;;ib++) {
            JComboBox combo = _res.combo(indicationOrMedicationString + ib, null,null,false);
            if(combo == null) break;
            String txt = (String)combo.getSelectedItem();
            if(!S.isBlank(txt)) {
            	txt = txt.trim(); txt = S.trimR(txt, MaxIndMed);
            	newValue.add(txt);
            }
		}
		dirty = newValue.size() != oldValue.size();
		for( int k = 0; k < newValue.size() && ! dirty; k++ ) {
            dirty = ! newValue.getS(k).equals(oldValue.getS(k));
		}
		if(dirty) {
			section.setRawLines(newValue);
		}
	}

	/**
	 * _key is refetched because resetting the configuration can replace the patient's key, and
	 * save() writes through _key afterwards.
	 */
	private ConfigFile performReset() {
        ConfigFile configFile = (ConfigFile)cbCfgLabel.getSelectedItem();
        myPatient.resetConfigurationInPatFile(configFile);
        myPatient.setConfiguration(configFile);
        _key = myPatient.key();
        return configFile;
	}
	
    protected void panels()
    {
    	// panels() runs again from import1; first is true only on the first call, so layout,
    	// centering and adding _pane to the content pane happen once. isAnal also covers flash
    	// mode.
    	boolean first = _pane == null, isAnal = myPatient.isAnalyzed() || _isFlash; 

    	String sect = _isFlash?"flash":"patient";
    	
        _key = myPatient.key();
    	// readResource creates _res on the first call, so the keyRead that follows always has a
    	// resource.
    	Sect sect0 = readResource(first, sect);
    	_res.keyRead(_key);
    	
    	if(first) {
    		_res.layoutAndFocus(_pane);
			_res.center();
    	}
    	    	
		// Lookups with false may return null when the current UI section lacks the control, which
		// is why most uses below check for null.
		_dateRecT = _res.text(".DateRecorded",null,false);
		_dob = _res.text(".dob", null, false);
		_weight = _res.text(".weight", null, false);
		_heightUnit = _res.combo(".heightUnit", null, null, false);
		_height = _res.text(".height", null, false);
		_weightUnit = _res.combo(".weightUnit", null, null, false);
		_bmi = _res.text(".bmi", null, false);
		
		// Unit combo changes recompute BMI at once; the height and weight fields are handled in
		// focusLost.
		ActionListener bmiTrigger = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateBMI();
			}
		};
		if ( _weightUnit != null) {
			_weightUnit.addActionListener(bmiTrigger);
		}
		if (_heightUnit != null) {
			_heightUnit.addActionListener(bmiTrigger);
		}

    	btnMagicVortex = _res.findButtonControl("magicvortex", false);
    	btnDiary = _res.findButtonControl("diary", false);
    	btnSet = _res.findButtonControl("settings", false);

    	btnFlashCopy = _res.findButtonControl("flashCpB", false);
    	_flashCpL = _res.label("flashCpL", null, false);
    	
    	btnExport = _res.findButtonControl("export", false);
    	btnImport = _res.findButtonControl("import", false);
    	btnLink = _res.findButtonControl("flashlink", false);
    	b6MWA = _res.findButtonControl("sixminute", false);
    	cbCfgLabel = _res.findComboBoxControl(".ConfigurationLabel", false);
		_bSend = _res.findButtonControl("send", false);
		if (_bSend != null) {
			addSendAction(_bSend);
			if (!myPatient.hasFlashFile()) _bSend.setEnabled(false);
		}
    	// A null-object button lets handlePatientType call setEnabled without checks.
    	if (b6MWA == null) {
    		b6MWA = NMButton.nullButton;
    	}
    	if (cbCfgLabel != null) {
    		fillPossibleConfigurations(cbCfgLabel);
    	}
    	// A detached field stands in so setAge and saveCleric can read and write it
    	// unconditionally.
    	if(_dateRecT == null)
    		_dateRecT = new JTextField();
    	// Age and AgeUnit exist only alongside a dob field; their values are derived in setAge
    	// from the birth and recording dates.
    	if(_dob != null) {
    		_ageVal = _res.text(".Age",null,false);
    		cbAgeUnit = _res.combo(".AgeUnit", null, null,false);
    		_res.getO(".Age",true).setSkip(true);
    		_res.getO(".AgeUnit",true).setSkip(true);
    	}
    	
    	for(int i=0;i<_resF.length;i++) {
    		_resF[i] = _res.text("."+ResF[i], null, false);
    		if(_resF[i] != null) _resF[i].getSelectedText();
    		if(_resF[i] != null) {
    			// Recorder and verification numbers are never editable here; the other recorder
    			// fields only for analyzed patients or flash mode.
    			_resF[i].setEditable(isAnal && i != ResRecNo && i != ResRecValidNo);
    			if(i==ResRecNo)
    				_recNoL = _res.labelO("."+ResF[i], false);
    		}
    	}
    	_dateRecT.setEditable(isAnal);
    	if(myPatient.isDemo() && S.isBlank(sect0.fieldValue("PatientNameLast"))) {
    		_res.findTextControl(".PatientNameLast").setText(
    				Symbol.Patient_DemoName.getText());
    	}
		Ini ini = ApplicationModelWithPatient.model().ini();
		if(btnImport != null) {
			// Import is hidden unless the ini names an import program; an ImportLabel, when set,
			// replaces the button text.
			if(S.isBlank(ini.getFieldText(DataDict.ImportExe))) {
				btnImport.setVisible(false);
			} else {
				String buf;
				if(!S.isBlank(buf = ini.getFieldText(DataDict.ImportLabel))) {
					btnImport.setText(buf);
				}
			}
    	}
    	if(btnExport != null) {
			// Export needs an analyzed patient (or flash mode) and an exportexe in the patient's
			// section zero; exportlabel overrides the text.
			if(!isAnal || S.isBlank(sect0.fieldValue("exportexe",
                    Sect.EFieldReturnBehavior.Fake))) {
				btnExport.setVisible(false);
			} else {
				String buf;
				if(!S.isBlank(buf = sect0.fieldValue("exportlabel",
                        Sect.EFieldReturnBehavior.Fake))) {
					btnExport.setText(buf);
				}
			}
    	}
    	if((btnPstat = _res.findButtonControl("status", false)) != null) {
    		btnPstat.setVisible(myPatient.isAnalyzed());
    	}
    	if(btnMagicVortex != null) { btnMagicVortex.setVisible(false); }
    	JTextField backup;
    	// When a Backup section exists its type is shown, or "U" if it has no type.
    	if((backup = _res.text("backup", null, false)) != null) {
    		Sect sback = _key.getSection("Backup", Key.SST.AllowNullResult);
    		backup.setEditable(false);
    		if(sback == null) {}
    		else {
    			String type = sback.fieldValue("type", Sect.EFieldReturnBehavior.Null);
                backup.setText(type == null ? "U" : type);
    		}
    	}
    	// setAge needs the age controls found above, and testStartButton finds start, OK and
    	// Cancel, which later code uses.
    	setAge(false); testStartButton(); testRecNoValid();
    	mvTest();
    	InfoFile info = NEMMainFrame.instance().getInfo();
    	String comboName = ".Physician";
    	String[] physicians = info.getPhysicians();
    	JComboBox combo = _res.combo(comboName, physicians, "\0", false);
    	if(combo != null) {
    		// The list is at most 20 rows tall, fewer when there are fewer physicians.
    		combo.setMaximumRowCount(Math.min(20,physicians.length));
    	}
    	comboName = ".PhysicianInterp";
    	physicians = info.getInterpretingPhysicians();
    	combo = _res.combo(comboName, physicians, "\0", false);
    	if(combo != null) {
    		combo.setMaximumRowCount(Math.min(20,physicians.length));
    	}
    	for(int i=0;i<IndMed.length;i++) {
    			String indicationOrMedicationString = IndMed[i];
    			loadComboListValues(indicationOrMedicationString);
    	}
    	// With an XML lead file _start is set, so save() skips reprocess/reload and start()
    	// returns right after saving.
    	if(first) {
    		if(ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().isXML()) {
    			_start = true;
    			_res.center();
    		} else {
    			NEMMainFrame.instance().centerChildDialog(this);
    		}

    		getContentPane().add(_pane, BorderLayout.CENTER);
    	}
    	
    }
    
	/**
	 * Sending is refused while the status bar shows an error, such as the date-of-birth error from
	 * setAge; otherwise the dialog runs ok(), sends the patient and closes.
	 */
	private void addSendAction(JButton bSend) {
		bSend.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(ApplicationView.getInstance().getStatusBar().isError()) {
					S.err(Symbol.Err_CannotSendInvalid.getText());
				} else {
					ok();
					RemoteApplicationModel.model().send(myPatient);
					close();
				}
			}});
	}

	/**
	 * Builds the UI section name from the base: outside flash mode an enhanced ini adds "Pro" and
	 * an unanalyzed patient "New", e.g. "patientProNew"; flash mode always uses "flash". XML lead
	 * files use a separate resource instead.
	 */
	protected Sect readResource(boolean first, String sect) {
		Sect sect0 = _key.getSectionZero();
        if (!_isFlash) {
            if(HolterApplicationModel.model().ini().isPatEnhanced()) sect+="Pro";
            if(!myPatient.isAnalyzed()) sect+="New";
        }
    	if(first) {
    		_pane = new JPanel(new BorderLayout());
    		if(ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().isXML()) {
    			_res = new Res(this, new UIDescription(S.getResourceLocator("patxml.ini")), false);
    		} else {
    			UIFile uifile = new UIFile(_dlgFname);
    			_res = new Res(this, uifile.getUIDescription(sect), false);
    		}
    	}
		return sect0;
	}

    /**
     * Appends all loaded configurations to the combo's existing model, which must be a
     * DefaultComboBoxModel.
     */
    private void fillPossibleConfigurations(JComboBox cbConfigFiles) {
    	List<ConfigFile> files = getConfigurations();
    	DefaultComboBoxModel model = (DefaultComboBoxModel) cbConfigFiles.getModel();
        for( ConfigFile f: files) {
            model.addElement(f);
        }
	}

	/**
	 * Loaded lazily from the settings directory on first use and cached for the life of the
	 * dialog.
	 */
	private List<ConfigFile> getConfigurations() {
		if (configurations == null) {
			File settingsDir = S.getSettingsDir();
			configurations = ConfigFile.load(settingsDir);
		}
		return configurations;
	}

	/**
	 * A nonblank verification number switches the recorder label to the combined label and shows
	 * the verification field; a blank one hides it.
	 */
	void testRecNoValid() {
    	JTextField jt = _resF[ResRecValidNo];
    	String recValidNo = jt == null?"":jt.getText();
    	String label = S.isBlank(recValidNo)? 
                Symbol.ensureSymbol(".RecorderNo").getText() : 
                Symbol.ensureSymbol("RecorderAndValidationNum").getText();
    	if(_recNoL != null) { _recNoL.setText(label); }
    	if(jt != null) jt.setVisible(!S.isBlank(recValidNo));
    }
    
    /**
     * Acts only while the button is visible, enabling it when flash.dat exists at the current
     * patient path.
     */
    void mvTest()
    {
    	if(btnMagicVortex != null && btnMagicVortex.isVisible()) {
            btnMagicVortex.setEnabled(S.fileExists(HolterApplicationModel.model().ini()
                    .currentPatientFilePath("flash.dat"))); return;
        }
    }

    void testStartButton()
    {
    	// Flash mode points both buttons at NMButton.nullButton so later setEnabled calls need no
    	// null checks.
    	if(_isFlash) { btnStart = btnOK = NMButton.nullButton; return; }
    	btnStart = _res.findButtonControl(Start, false);
    	btnOK = _res.findButtonControl("OK", false);
    	btnCancel = _res.findButtonControl("Cancel", false);
    	if(btnStart == null) { return; }
    	boolean isAnal = myPatient.isAnalyzed();
		configureStartButton(isAnal);
    }

    /**
     * Start is enabled only in board mode or for a demo with a flash file, and never for admin or
     * locked patients. With analysis available and start enabled it becomes "reanalyze" and later
     * starts reuse the analysis; otherwise it becomes "start", green when enabled.
     */
    private void configureStartButton(boolean analysisAvailable) {
    	boolean enable = Opt.optInstance.isBoard() ||
    	        (myPatient.isDemo() &&  myPatient.getFlashFile().exists());
    	if(myPatient.isAdminOrLocked()) enable = false;
    	boolean isLock = analysisAvailable && myPatient.isAdminOrLocked();
    	if(isLock) {
    		enable = false;
    		btnStart.setText(Symbol.Patient_Locked.getText());
    	}
    	if(myPatient.isAdminOrLocked()) {
    		for(JButton b : new JButton[] {btnMagicVortex, btnFlashCopy}) {
    			if(b != null) b.setEnabled(false);
    		}
    	}
    	if(myPatient.isDemo() && btnFlashCopy != null) btnFlashCopy.setEnabled(false);
		btnStart.setEnabled(enable); 
    	// The default background is captured once so the reanalysis state can undo the green set
    	// for a new start.
    	if(_startColor == null) _startColor = btnStart.getBackground();
    	if(analysisAvailable && enable) {
    		_doNotAskReuse = true;
    		btnStart.setText(Symbol.Patient_Reanal.getText()); 
    		btnStart.setMnemonic(0);
    		btnStart.setBackground(_startColor); 
    	} else {
            isNewAnalysis = true;
    		btnStart.setBackground(enable?Color.green:Color.lightGray); String text = Symbol.Patient_Start.getText();
    		// The character after '&' becomes the mnemonic and the '&' is dropped from the label,
    		// e.g. "&Start" gives mnemonic 'S' and text "Start".
    		int mnLocation = text.indexOf('&');
    		if (mnLocation > -1) {
    		    char mnemonic = text.charAt(mnLocation + 1);//+1 after '&'
    		    btnStart.setMnemonic(mnemonic); 
    		}
    		btnStart.setText(text.replace("&","")); 
    	}
	}

	/**
	 * Fails only when the birth date is after the recording date; with an invalid recording date
	 * the current date is used, and an invalid birth date leaves the age blank and succeeds.
	 */
	boolean setAge(boolean showMsg)
    {
    	if(_dob == null) return true;
    	if(cbAgeUnit == null || _ageVal == null) return true;
    	String age = _dob.getText(), rec = _dateRecT.getText(), buf;
    	if(!MDate.valid(rec, false, false)) rec = MDate.sb2loc(MDate.sb(), true);
    	if(!MDate.valid(age, false, false) || !MDate.valid(rec, false, false))
    	{
    		if(_ageVal.getText().equals("0")) _ageVal.setText(" ");
    		return true;
    	}
    	int ymd_a[] = MDate.loc2ymd(age);
    	int ymd_r[] = MDate.loc2ymd(rec);
    	Calendar ca = new GregorianCalendar(ymd_a[0], ymd_a[1], ymd_a[2]);
    	Calendar cr = new GregorianCalendar(ymd_r[0], ymd_r[1], ymd_r[2]);
    	long secs = (cr.getTime().getTime() - ca.getTime().getTime())/1000;
    	if(cr.before(ca)) {
    		buf = Symbol.Err_DOBafterRec.getText();
    		if(showMsg) { _dob.requestFocus(); S.err(buf); }
    		else ApplicationView.getInstance().getStatusBar().error(buf); return false;
    	}
    	ApplicationView.getInstance().getStatusBar().blank();
    	int ageUnit, ageVal;
    	// Uses 360-day years and 30-day months: year/month/day differences of 3/2/-5 give dd =
    	// 1080 + 60 - 5 = 1135, at least 1080, so unit 0 and age 1135/360 = 3; 0/4/10 gives 130,
    	// so unit 1 and 4. Below 90 the exact day count from the time difference is used.
    	int rd = ymd_r[0]*360+ymd_r[1]*30+ymd_r[2];
    	int ad = ymd_a[0]*360+ymd_a[1]*30+ymd_a[2];
    	int dd = rd-ad;
    	if(dd >= 360*3) { ageUnit=0; ageVal=dd/360; }
    	else if(dd >= 30*3) { ageUnit=1; ageVal=dd/30; }
    	else { ageUnit=2; ageVal=(int)(secs/(60*60*24)); }
    	// Controls are written only when the value changes, avoiding needless change events.
    	if(cbAgeUnit.getSelectedIndex() != ageUnit)
    		cbAgeUnit.setSelectedIndex(ageUnit);
    	if(!_ageVal.getText().equals(S.ltoa(ageVal))) 
    		_ageVal.setText(S.ltoa(ageVal));
    	return true;
    }
	@Override
	public void focusLost(FocusEvent e)
	{ 	String age;
		if(_dob == null) return;
    	Component c = e.getComponent(); 
    	// Leaving the age field recomputes from the birth date; if that would change the typed
    	// age, the typed value is kept and the birth date cleared, so a manual age wins over dob.
    	if(c == _dob) { setAge(false); }
    	else if(c == _ageVal) {
    		age = _ageVal.getText(); setAge(false);
    		if(!_ageVal.getText().equals(age)) {
    			_ageVal.setText(age);
    			_dob.setText("");
    		}
    	} else if(c == _height || c == _weight || c == _heightUnit || c == _weightUnit) {
    		updateBMI();
    	}
	}

	/**
	 * Blank when either value is zero, which covers non-numbers, an Empty unit and missing
	 * controls; e.g. 70 kg and 175 cm gives 70 / 1.75² ≈ 22.86, shown as "22.9" in the default
	 * locale's format.
	 */
	private void updateBMI() {
		float height = getHeightInMeters();
		float weight = getWeightInKg();
		if(height == 0.0f || weight == 0.0f) {
			if(_bmi != null) {
				_bmi.setText("");
			}
			return;
		}
		float bmi = weight/(height*height);
		String sBMI = String.format("%.1f", bmi);
		if(_bmi!=null) {
			_bmi.setText(sBMI);
		}
	}

	/**
	 * Pounds are divided by 2.20462262, so 154 lbs gives about 69.85 kg.
	 */
	private float getWeightInKg() {
		if(_weight != null && _weightUnit != null) {
			WeightUnit weight = WeightUnit.values()[_weightUnit.getSelectedIndex()];
			String sValue = _weight.getText();
			if (!S.isNumber(sValue)) {
				return 0.0f;
			}
			float fValue = Float.parseFloat(sValue);
			switch (weight) {
			case kg: return fValue;
			case lbs: return (float) (fValue/2.20462262);
			case Empty: return 0.0f;
			}
			throw new RuntimeException("Unreachable code reached");
		}
		return 0.0f;
	}
    /**
     * Matches strings of only spaces and hyphens, such as "" or " - ".
     */
    static Pattern blankUnits = Pattern.compile("\\s*-*\\s*");
	private File _backupFile;
	private ConfigFile _newDefaultConfig;
	private PersistanceCookie _heightWeightDefaults;
	private JButton _bSend;
	private PatientAdapter listener;
    /**
     * Centimetres are divided by 100 and inches by 39.3700787, so 69 in gives about 1.753 m.
     */
    private float getHeightInMeters() {
		if(_heightUnit != null && _height != null ) {
			HeightUnit height = HeightUnit.values()[_heightUnit.getSelectedIndex()];
			String sValue = _height.getText();
			if (!S.isNumber(sValue)) {
				return 0.0f;
			}
			float fValue = Float.parseFloat(sValue);
			switch (height) {
			case cm: return fValue/100.0f;
			case in: return (float) (fValue/39.3700787);
			case Empty: return 0.0f;
			}
			throw new RuntimeException("Unreachable code reached");
		}
		return 0.0f;
	}

	/**
	 * In flash mode six fixed "menu.settings.*" items are built; otherwise the entries of
	 * Menu._settings are copied. The popup opens just below the settings button.
	 */
	void settings()
    {
    	JMenuItem from, to; int i; String text, cmd;
		JPopupMenu pop = new JPopupMenu();
		if(_isFlash) {
			String set[] = { "setwhat", "sethow", "setoxi", "setscan", "setspec", "setres" };
			for(i=0;i<set.length;i++) {
				cmd = "menu.settings."+set[i]; text = S.ifAnd(cmd);
				to = new JMenuItem(text);
    			to.setMnemonic(Sect._and);
				to.setActionCommand(cmd); to.setToolTipText(S.help(cmd));
				to.addActionListener(new SettingsMenuListener());
				pop.add(to);
			}
		}
		else
		for(i=0;i<Menu._settings.size();i++) {
			from=Menu._settings.get(i); to=new JMenuItem(from.getText()); to.setMnemonic(from.getMnemonic());
			to.setActionCommand(from.getActionCommand()); to.setToolTipText(S.help(from.getActionCommand()));
			to.addActionListener(new SettingsMenuListener()); pop.add(to);
		}
		
		pop.show(_res.findButtonControl("settings"), 0, S.hl(2));
    }
       
    /**
     * Maps the item's action command to an ECmd and opens that settings dialog; other commands do
     * nothing, and any exception, including one from a null command in the switch, is reported.
     */
    class SettingsMenuListener implements ActionListener
    {
    	public void actionPerformed(ActionEvent evt)
		{
    		try
    		{
    			cmd(evt.getActionCommand(), true);
    		} catch(Exception e) { S.err("Exception processing command: "+e.getMessage(), e); e.printStackTrace(); }
		}
    	
    	private void cmd(String actionCommand, boolean b)
		{
    		ECmd command = ECmd.getCommand(actionCommand);
    		switch(command)
    		{
    		case CmdSetWhat: new SetWhat(myPatient); break;
    		case CmdSetHow: new SetHow(myPatient); break; 
    		case CmdSetRes: new SetRes(myPatient); break; 
    		case CmdSetScan: new ScanningCriteriaSettingsDialog(myPatient, analSemaphore); break; 
    		case CmdSetSpec: new SetSpec(myPatient); break;
    		case CmdSetOxi: new SetOxi(myPatient); break;
    		default:
    		}
		}
    }
    
    /**
     * _importing keeps shutdown from closing the dialog while the current patient is reloaded;
     * panels() then rereads the key into the existing controls.
     */
    void import1()
    {
        if(apply()) {
    		_importing = true;
            execParsed(_key.getSectionZero().fieldValue("importexe",
                                                        Sect.EFieldReturnBehavior.Fake));
    		ApplicationModelWithPatient.model().makeCurrentPatient((String)null); _importing = false; panels();
    	}
    }
    
    void export1()
    {
    	if(apply()) {
            execParsed(_key.getSectionZero().fieldValue("exportexe",
                                                        Sect.EFieldReturnBehavior.Fake));
        }
    }
    
    /**
     * The first token is the program, resolved against the working directory when not found as
     * given. Each later argument's $...$ part is replaced by a field: "p." reads the patient key,
     * anything else the ini; a dot splits section and field, and text after the closing $ is
     * appended. Example: "$p.Patient.IdNo$.txt" reads field idno of section patient and appends
     * ".txt".
     */
    void execParsed(String cmd)
    {   String beg,end,fld="",exec,arg;
    	int i, pos1, pos2, ind; Sect sect; Key key;
    	Parse p = new Parse(cmd); StringBuffer sb = new StringBuffer();
    	if(p.cnt()<1) return;
		exec = p.get(0);
		if(!S.fileExists(exec) && S.fileExists(S.dirWork()+exec))
			exec = S.normalizePathSeparators(S.dirWork()+exec);
    	for(i=1;i<p.cnt();i++) {
    		arg=p.get(i); pos1 = arg.indexOf('$'); pos2 = arg.lastIndexOf('$');
    		sb.append(" ");
    		// An argument with no $ pair enclosing at least one character is passed unchanged;
    		// otherwise the text before the first $ is not kept.
    		if(pos1<0 || pos2-pos1<2) sb.append(arg);
    		else {
    			beg = arg.substring(pos1+1, pos2).toLowerCase();
    			end = pos2<arg.length()-1?arg.substring(pos2+1):"";
    			fld = "";
    			if(beg.startsWith("p.") && beg.length()>2) { beg = beg.substring(2); key = _key; }
    			else key = HolterApplicationModel.model().ini();
    			if(beg.indexOf('.') < 0) fld = key.getSectionZero().fieldValue(beg, Sect.EFieldReturnBehavior.Fake);
    			else {
    				ind = beg.lastIndexOf('.');
    				sect = key.getSection(beg.substring(0,ind), Key.SST.AllowNullResult);
    				if(sect != null)
    					fld = sect.fieldValue(beg.substring(ind+1), Sect.EFieldReturnBehavior.Fake);
    			}
    			fld += end;
    			if(end != null) fld = S.normalizePathSeparators(fld);
                sb.append(fld);
    		}
    	}
    	Exec.exec(this, Symbol.Wait_external.getText(), exec, sb.toString());
    }
    
    /**
     * Shows the "status" section of the patient resource file over the patient's key, with the
     * backup type's long name filled in.
     */
    public class PatientStatusDialog extends MDialog
    {
    	public PatientStatusDialog()
    	{
    		defaultPanel(_dlgFname, Pstat, myPatient.key());
    		_res.text("backup", myPatient.getBackupType().getLongName(),false);
    		setVisible(true);
    	}
    }
    
    /**
     * Runs only for unanalyzed patients when the ini asks for it; a set flag skips the check once
     * and is cleared. A name not yet in the list is offered for adding; declining or a blank name
     * sets the flag so the next save asks nothing.
     */
    private void saveNewDr() {
    	if(!HolterApplicationModel.model().ini().writeNewDr() || myPatient.isAnalyzed() || _doNotSaveDr) { _doNotSaveDr=false; return; }
		if(!ApplicationModelWithPatient.model().ini().writeNewDr() || myPatient.isAnalyzed() || _doNotSaveInterp) { _doNotSaveInterp=false; return; }
    	Sect sect = myPatient.sectionZero(); String fld = sect.fieldValue("Physician").trim();
    	String names[] = HolterApplicationModel.model().ini().info().getPhysicians();
    	if(!S.isBlank(fld) && S.inStr(fld, names, true) < 0
    			&& YesOrNoUtil.ask(Symbol.ensureSymbol("YN.AddPhysician").getText()+fld))
    		HolterApplicationModel.model().ini().info().addPhysician(fld);
    	else _doNotSaveDr = true;
    	fld = sect.fieldValue("PhysicianInterp").trim();
    	names = HolterApplicationModel.model().ini().info().getInterpretingPhysicians();
    	if(!S.isBlank(fld) && S.inStr(fld, names, true) < 0
    			&& YesOrNoUtil.ask(Symbol.ensureSymbol("YN.AddInterp").getText()+fld))
    		HolterApplicationModel.model().ini().info().addInterpetingPhysician(fld);
    	else _doNotSaveInterp = true;
    }

    /**
     * The same button both stops a running copier and starts a new copy; true means a copy was
     * started.
     */
    public boolean onFlashCopyPress()
    {
        FlashCopier copier;
        if( null != (copier = myPatient.getFlashCopier())) {
            copier.cancelCopy();
            return false;
        } 
        return doFlashCopy();
    }

	/**
	 * Returns false when nothing was chosen or the flash file holds no data; the patient is marked
	 * new before copying so the completed copy is handled as a fresh recording.
	 */
	public boolean doFlashCopy() {
		File selectedFlashFile = NP.autoFind();
		if( selectedFlashFile == null) return false;
		
        try {
			FlashFile flashFile = new FlashFile(selectedFlashFile);
			if(flashFile.isEmpty()) {
				S.err(String.format(Symbol.Err_FlashNoData.getText(), selectedFlashFile));
				return false;
			}
			myPatient.setPatientIsNew(true);
			return flashCopy(flashFile);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies only when the flash key is good and test360 passes; this dialog's tracker is added
	 * before start() so the started callback is not missed. True means a copy is running.
	 */
	public boolean flashCopy(FlashFile flashFile) throws IOException {
		ClericInfo cl = flashFile.getClericInfo(myPatient.getPatientDir());
        if( ! cl.isFlashKeyGood()) {
            return false;
        }
        if(cl.test360()) {
			ApplicationModelWithPatient model = HolterApplicationModel.model();
			model.ini();
			FlashCopier fc;
			myPatient.setFlashCopier(fc = new FlashCopier(flashFile, 
			        myPatient.getFlashFile()));
			fc.addTracker(new CopyTracker());
			fc.start();
            return true;
		}
		return false;
	}

	/**
	 * Has no effect in admin mode or while the dialog is hidden.
	 */
	void buttonsEnable(boolean enable)
    {
    	if(myPatient.isAdminMode())
    		return;
    	if(!isVisible())
    		return;
		 if(btnStart != null) btnStart.setEnabled(enable);
		 if(btnSet != null) btnSet.setEnabled(enable);
		 if(_bSend != null) _bSend.setEnabled(enable);
	}	

    /**
     * During a copy the request is deferred and re-run by the post-copy trigger. Otherwise the
     * form is saved, and the method stops if the dialog is gone or hidden, or _start is already
     * set; new recordings must pass the flash key and testCC checks before analysis runs.
     */
    private void start() {
    	FlashCopier cp = myPatient.getFlashCopier();
    	if(cp != null && !cp.isComplete()) {
    		logger.debug("Copy is in progress.  Set analAfterCopy flag = true");
    		analAfterCopy  = true;
    		addPostCopyTrigger(cp);
    		return;
    	}
    	logger.debug("No copy in progress");
          
        save();
        boolean visible = isVisible();
        if( null == patDlgSingleton || ! visible || _start) {
            return;
        }
        final boolean reAnal = _doNotAskReuse || isCopyFinished;
        ClericInfo cl = null;
        try {
            if( !reAnal && !myPatient.isAnalyzed() && !Anal.ignoreFlash())
            {
                FlashFile flashFile = myPatient.getFlashFileObject();
                if(flashFile == null) {
                	logger.debug("No flash file object found, so start copying one");
                    // No flash file yet: a copy is started and analysis is chained to its success.
                    if(onFlashCopyPress()) {
                    	analAfterCopy  = true;
                    	addPostCopyTrigger(myPatient.getFlashCopier());
                    }
                    if(isStillCopying()) {
                    	buttonsEnable(false); 
                    }
                    return; 
                }
                cl = flashFile.getClericInfo(myPatient.getPatientDir());
                if( ! cl.isFlashKeyGood() ) { 
                    return;
                }
            }
        } catch (IOException e) {
        	logger.debug("Missing flash file");
            S.err(Symbol.Flash_File_Missing.getText(), e);
            return;
        }
        if( null == cl ) {
            try {
                FlashFile ffile = myPatient.getFlashFileObject();
                if(ffile == null) { 
                    S.warn("Flash file "+myPatient.getFlashFile()+" missing");
                    return;
                }
                cl = ffile.getClericInfo(myPatient.getPatientDir());
            } catch (IOException e) {
                throw new RuntimeException("Could not load flash file");
            }
        }
        if(cl != null && cl.key() != null && !cl.testCC()) return;
        // _start is set before ok() and cleared only if ok() fails, so a save during ok() neither
        // reprocesses nor reloads.
        _start = true;
        final boolean canContinue = ok();
        if( canContinue ) {
        	try {
				// Blocks until the single permit is free.
				analSemaphore.acquire();
				Anal.go(reAnal, myPatient);
			} catch (InterruptedException e) {
				logger.error("Shold never happen", e);
			}
        } else {
            _start = false;
        }
    }

	/**
	 * Only a successful copy re-enters start(), on the event thread, where the copy is now
	 * complete so the save-and-analyze path runs.
	 */
	private void addPostCopyTrigger(FlashCopier cp) {
		cp.addTracker(new ProgressTracker() {
			@Override public void started() { 
				logger.debug("called started()");
				analAfterCopy  = true;
                buttonsEnable(false); 
			}			
			@Override public void progress(long current, long size) {}
			@Override public void finished(boolean success) { 
				logger.debug("called finished() success="+success);
				if(success) {
					analAfterCopy = false;
					logger.debug("finished copying flash.  Starting analysis");
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							start();
						}}	);
				}
			}
		});
	}

	private boolean isStillCopying() {
		FlashCopier fc = myPatient.getFlashCopier(); boolean copyInProgress = fc != null && !fc.isComplete();
		return copyInProgress;
	}
    
    /**
     * Month/day/four-digit year pattern.
     */
    SimpleDateFormat recordingDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Pulls recorder data from the patient's flash file into the key and form, then saves; with no
     * flash file or a read error it logs and returns. Physician prompts are suppressed for this
     * save.
     */
    public void saveCleric() {
    	int i; String buf, fieldKey, fieldName; ClericInfo cl = null;
    	JTextField tf; JComboBox jc; JCheckBox cb; JRadioButton rb;
    	
    	try {
            FlashFile flashFileObject = myPatient.getFlashFileObject();
            if(flashFileObject == null) { 
                logger.debug("Can't find flash file");
                return;
            }
        cl = flashFileObject.getClericInfo(myPatient.getPatientDir());
    	} catch (IOException e) {
    		logger.debug("No flash file"); return;
    	}
    	final Sect 
			sectDiary = cl.sectDiary(),
			sectPatNew = cl.sectPatNew(),
			sectInd = cl.sectInd(),
			sectMed = cl.sectMed(),
			sx[] = { sectPatNew, sectInd, sectMed },
			indMed[] = { sectInd, sectMed };
    	// The recorder's section zero is kept as section "Cleric", and each new-patient,
    	// indication and medication section as "Cleric.<name>", created when missing.
    	_key.getSection("Cleric", Key.SST.AddIfMissing).setRawLines(cl.sect0().getRawLinesList(false));
    	Sect sect = cl.sectPat();
    	for(i=0;i<ResF.length;i++) {
    		if(_resF[i] != null) {
    			_resF[i].setText(sect.fieldValue(ResF[i]));
    			_resF[i].setEditable(i != ResRecNo && i != ResRecValidNo);
    		}
    	}
    	_dateRecT.setEditable(true); buf=cl.date2loc(); _dateRecT.setText(buf);
    	// An existing start date is kept; only a missing one is taken from the recording.
    	if(myPatient.getStartDate() == null)
    		myPatient.setStartDate(cl.getRecordingDate());
    	if(sectDiary != null) {
    		_key.addSect("DIARY-SELECTIONS");
    		_key.getSection("DIARY-SELECTIONS").rep(sectDiary.getRawLinesCopy()); 
    	}
    	for(i=0;i<sx.length;i++) {
    		if((sect=sx[i]) == null) continue;
    		_key.getSection("Cleric."+sect.getName(), Key.SST.AddIfMissing).setRawLines(sect.getRawLinesList(false));
    	}
    	// Line j of each indication or medication section selects combo j; lines beyond the
    	// available combos are ignored.
    	for(i=0;i<indMed.length;i++) {
    		if((sect=indMed[i]) == null) continue;
    		StrList list1 = sect.getRawLinesList(false); int j;
    		for(j=0;j<list1.size();j++) {
    			buf = list1.getS(j); JComboBox combo = _res.combo(IndMed[i]+j, null, null, false);
    			if(combo != null) combo.setSelectedItem(buf);
    		}
    	}
    	// Each nonblank new-patient field goes into section zero and then into the first matching
    	// control by lowercased ".name": the date of birth is converted for _dob, otherwise a text
    	// field, combo, check box or radio group.
    	sect=sectPatNew;
    	if(sectPatNew != null)
    		for(i=0;i<sect.length();i++) {
    			String value;
				if(S.isBlank(fieldName = sect.namef(i))) continue;
    			if(S.isBlank(value = sect.fieldValue(fieldName, Sect.EFieldReturnBehavior.Null))) continue;
    			else _key.getSectionZero().setField(fieldName, value);
    			fieldKey = "."+fieldName; fieldKey = fieldKey.toLowerCase();
    			tf = _res.text(fieldKey, null, false); jc = _res.combo(fieldKey, null, null,false); 
    			cb = _res.findCheckBoxControl(fieldKey, false); rb = _res.radio(fieldKey, false, false);
    			if(fieldKey.equalsIgnoreCase(ResDobF)) _dob.setText(MDate.sb2loc(value, false));
    			else if(tf != null) tf.setText(value);
    			else if(jc != null) jc.setSelectedItem(value);
    			else if(cb != null) cb.setSelected(S.atob(value));
    			else if(rb != null) _res.groupSet(fieldKey, S.atoi(value));
    		}
    	_doNotSaveDr = _doNotSaveInterp = true; setAge(false);
        save();
        myPatient.begEndTot(); mvTest(); testRecNoValid();
    }

    /**
     * The patient stops counting as new before saveCleric stores its recorder data.
     */
    private void handleNewPatient() { myPatient.setPatientIsNew(false); saveCleric(); }
}
