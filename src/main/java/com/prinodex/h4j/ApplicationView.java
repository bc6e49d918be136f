/*
 * Connects the application model to the Swing menus and dialogs. The constructor registers this
 * view as the static instance and builds the RootWindowManager. It makes a FileLockedException
 * answerable by a Yes/No choice and subscribes to current-patient and patient open, new and
 * closing events. On a patient change it re-enables the settings menus, watches the tape time
 * total, and either reopens the last view of an analyzed patient or runs the patient dialog.
 * Opening a patient adapts the menus to XML lead files and to the HRV hour limit. Until a view is
 * constructed, getInstance returns null and getRoot throws a NullPointerException.
 */
package com.prinodex.h4j;

import com.prinodex.share.BackgroundProcessOperation;
import com.prinodex.share.ConditionCancelException;
import com.prinodex.share.ConditionHandler;
import com.prinodex.share.DataDict;
import com.prinodex.share.Feature;
import com.prinodex.share.FieldChangeListener;
import com.prinodex.share.FileLockedException;
import com.prinodex.share.Files;
import com.prinodex.share.IConditionHandler;
import com.prinodex.share.ILock;
import com.prinodex.share.Key;
import com.prinodex.share.Morph;
import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.NMLogger;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.Frame;
import java.util.logging.Level;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The Application View represents our connection to the application menu and
 * reacts to patient changes of the application model.
 */
public class ApplicationView {
	 /**
	  * Static because the static generateVerbal logs through it as well.
	  */
	 static NMLogger logger  = new NMLogger(ApplicationView.class);
	
	protected RootWindowManager root;
	/**
	 * the status bar at the bottom
	 */
	private StatusBar statusBar;
	/**
	 * true if we should run the patient dialog whenever the patient changes
	 * Set this to false if we're loading a new patient from the command line.
	 * Otherwise it should stay set to true
	 */
	private boolean runPatientDialog = true;
	/**
	 * Assigned by each constructor call, so the most recently constructed view is the one all
	 * static accessors return.
	 */
	protected static ApplicationView instance;

	public static ApplicationView getInstance() {
		return instance;
	}

	public static RootWindowManager getRoot() {
		return instance.root; 
	}
	protected ApplicationModelWithPatient model;
	private Frame topFrame;

	public ApplicationView(Frame topFrame, ApplicationModelWithPatient applicationModel) {
		super();
		// The instance is published before root is assigned, so during the rest of the constructor
		// getRoot returns null.
		instance = this;
		this.topFrame = topFrame;
		model = applicationModel;
		root = new RootWindowManager(model);
		
		// Registered once per constructed view; every FileLockedException raised through
		// ConditionHandler is then decided by handleLockedFile.
		ConditionHandler.handler().addHandler(FileLockedException.class, new IConditionHandler<FileLockedException>(){
			public Decision handle(FileLockedException e) throws ConditionCancelException {
				return handleLockedFile(e);
			}
		});
		// currentPatientChanged needs to know when the patient has changed.
		model.addModelListener(new ApplicationModelListener(){
			public void currentPatientChanged(Patient p) {
				ApplicationView.this.currentPatientChanged(p);
			}
		});
		// Also, we listen to the model for major patient events.
		model.addPatientListener(new PatientAdapter(){
			public void patientOpened(PurePatient pat) {
				ApplicationView.this.patientOpened((Patient)pat);
			}
			public void patientNew(PurePatient pat) {
				ApplicationView.this.patientNew(pat);
			}
			public void patientClosing(PurePatient pat) {
				ApplicationView.this.patientClosing(pat);
			}
		});
	}

	protected IConditionHandler.Decision handleLockedFile(FileLockedException e) {
		ILock lock = e.getLock();
		// The lock is broken only after two Yes answers: one to the message naming who holds it,
		// where and since when, and one to the steal confirmation. No, closing the dialog
		// (CLOSED_OPTION) or No on the second question all reach the final CANCEL.
		int answer = askYesNo(Symbol.Patient_Already_Open.getText()
				+ " " + lock.getWho() + "@" + lock.getWhere() + " " + lock.getTime());
		switch(answer){
		case JOptionPane.YES_OPTION:
			int answer2 = askYesNo(Symbol.Patient_Lock_Steal_Confirm.getText());
			if(answer2 == JOptionPane.YES_OPTION){
				lock.breakExistingLock();
				return IConditionHandler.Decision.HANDLED;
			} 
		}
		return IConditionHandler.Decision.CANCEL;
	}

	/**
	 * @param message
	 * @return the index of the selected option, JOptionPane.YES_OPTION for "Yes"
	 */
	private int askYesNo(String message) {
		String sYes = UIManager.getString("OptionPane.yesButtonText");
		String sNo = UIManager.getString("OptionPane.noButtonText");
		// With custom options the dialog returns the chosen index, so Yes (index 0) equals
		// YES_OPTION and No (index 1) equals NO_OPTION. No is the initial selection, so Enter
		// declines.
		int answer = JOptionPane.showOptionDialog(topFrame, message
				, Symbol.Warning.getText(), JOptionPane.YES_NO_OPTION
				, JOptionPane.WARNING_MESSAGE, null, new Object[]{sYes, sNo}, sNo);
		return answer;
	}

	/**
	 * Deliberately empty; subclasses can override it to react to a new patient.
	 */
	protected void patientNew(PurePatient pat) { }
	/**
	 * @return the statusBar
	 */
	public StatusBar getStatusBar() {
		return statusBar;
	}

	/**
	 * @param statusBar the statusBar to set
	 */
	public void setStatusBar(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	/**
	 * One listener object is shared by all patients; currentPatientChanged adds it to each new
	 * current patient.
	 */
	private FieldChangeListener fcl = new FieldChangeListener(){
		@Override
		public void fieldChanged(Key key, Sect section, String fieldName,
				String oldValue, String newValue) {
			// if the time total field changes, then we need to re-enable the
			// HRV menu to account for greater than 28 hours.
			if(DataDict.TapeTimeTotal.matches(section, fieldName)){
				// For example a new total of "30:00:00" disables the HRV menu, and "24:00:00"
				// enables it again.
				hackHRVMenu(newValue);
			}
		}
	};

	protected void patientClosing(PurePatient pat) {
		// Closing a patient leaves the CmdSetWhat menu and the preferences and print-screen items
		// enabled.
		settingsEnable(true);
	}

	

	protected void currentPatientChanged(Patient pat) {
		Patient p = pat;
		// The morphology colours come from the patient's "h.Color" section before any view is
		// opened.
		Morph.setColor(p.key().getSection("h.Color"));

		// patient set, settings shown
		settingsEnable(true);

		pat.addFieldChangeListener(fcl);

		// Starts from the command the root window manager last ran.
		ECmd cmd = ApplicationView.getRoot().cmd();
		boolean isOld = p.isAnalyzed();
		// analyzed patient: reopen the last view
		if( isOld && ! Opt.optInstance.isFlash()) {
			// An XML lead file always reopens the 12-strip view. Otherwise CmdNone becomes
			// CmdPage, and any other last command is kept.
			if( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().isXML()) 
				cmd = ECmd.Cmd12Strips;
			else if( cmd == ECmd.CmdNone ) 
				cmd = ECmd.CmdPage;
			// A final copy is needed so the anonymous Runnable can read the chosen command.
			final ECmd lastCmd = cmd;
			// Deferred so the view opens after the current listener call has returned.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					ApplicationView.getRoot().openLast(lastCmd);
				}
			});
			
		} 
		else if(pat.isPatientNew() == false && isRunPatientDialog()){
			NEMHolterFrame.instance().runPatientDialog();
		}
	}

	protected void patientOpened(PurePatient pat) {
		logger.debug("Patient " + pat + " opened");
		menuXML();
		hackHRVMenu(pat);
	}

	/**
	 * Acts only outside Flash mode, and only when the lead file is XML or an existing toolbar is
	 * hidden. For XML the toolbar is hidden, only the 12-strip menu stays visible, and the graph
	 * and trends items are disabled unless OPTION_ZERO_LEGACY is active. For a non-XML file with a
	 * hidden toolbar, the toolbar is shown and everything is made visible and enabled again.
	 */
	private void menuXML(){
		boolean isX = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().isXML();
		boolean isT = HolterToolbar.instance != null;
		if( ( isX || (isT && ! HolterToolbar.instance.isVisible())) && ! Opt.optInstance.isFlash()) {
			// under XML only the last menu stays visible
			ECmd[] menus = { ECmd.CmdSetWhat
					, ECmd.CmdPage,  ECmd.CmdHRVScatter, ECmd.Cmd12Strips  };
			ECmd[] items = { 
					ECmd.Cmd12Graph, ECmd.Cmd12Trends };
			if( isT) {
				HolterToolbar.instance.setVisible( ! isX);
			}
			for( int i = 0; i < menus.length; i++) {
				JMenu menu = S.menuGetMenu( Menu.menuInstance, menus[i].getName());
				// The last entry, Cmd12Strips, stays visible even for XML files.
				if( menu != null) menu.setVisible( ! isX || i == menus.length-1);
			}
			if( ! Feature.OPTION_ZERO_LEGACY.isActive()) {
				for( int i = 0; i < items.length; i++) {
					JMenuItem item = S.menuGetItem( Menu.menuInstance, items[i].getName());
					if( item != null) item.setEnabled( ! isX);
				}
			}
		}
	}

	/**
	 * Menus or items that S.menuGetMenu or S.menuGetItem cannot find (null) are skipped.
	 */
	void settingsEnable(boolean enable) {
		ECmd[] items = { ECmd.CmdPrefer, ECmd.CmdPrintScreen };
		ECmd[] menus = { ECmd.CmdSetWhat  };

		for( int i = 0; i < menus.length; i++) {
			JMenu menu = S.menuGetMenu( Menu.menuInstance, menus[i].getName());
			if( menu != null) menu.setEnabled( enable);
		}
		for( int i = 0; i < items.length; i++) {
			JMenuItem item = S.menuGetItem( Menu.menuInstance, items[i].getName());
			if( item != null) item.setEnabled( enable);
		}
	}

	private void hackHRVMenu(PurePatient pat){
		// Reads the tape time total with the Fake return behaviour, then applies the hour rule
		// below.
		String timeReq = pat.key().fieldValue(DataDict.TapeTimeTotal, Sect.EFieldReturnBehavior.Fake);
		hackHRVMenu(timeReq);
	}

	/**
	 * The hours are the text before the first ':'. "29:10:00" gives 29, which is above 28 and
	 * disables HRV, while "28:59:00" gives 28 and enables it. A null value or non-numeric hours
	 * are caught with the stack trace printed, leaving the menu as it was. Only top-level menus
	 * whose text is exactly "HRV" are changed.
	 */
	private void hackHRVMenu(String timeReq){
		try{
			boolean enableHRV = true;
			String sHours = timeReq.split(":")[0];
			int iHours = Integer.parseInt(sHours);
			if(iHours > 28)
				enableHRV = false;
			for(int i=0;i<Menu.menuInstance.getMenuCount();i++){
				JMenuItem item = Menu.menuInstance.getMenu(i);
				String text = item.getText();
				if(text.equals("HRV")) {//$NON-NLS-1$
					item.setEnabled(enableHRV);
				}
			}
		} catch(Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Requires a constructed ApplicationView for the parent frame. The verbal HTML file is touched
	 * first, then repgen.exe runs from the work directory with "-section" and the upper-cased
	 * summary name, and this method waits for it to finish.
	 */
	public static void generateVerbal( Patient patient ) {
		if(logger.isLoggable(Level.FINEST))logger.finest( "ENTERING 'generateVerbal'");
		String section = patient.getCurrentSummaryName().toUpperCase();
		
		Files.touchFile(patient.getVerbalHTMLFile());
		

		logger.debug("Running verbal generator: " + S.dirWork() + "repgen.exe" + " -section " + section );
		BackgroundProcessOperation.runSynchronously(ApplicationView.getInstance().getTopFrame()
					, patient.key(), "Verbal Generator", S.dirWork() + "repgen.exe", "-section", section);
	}


	public Frame getTopFrame() {
		return topFrame;
	}
	
	/**
	 * Skips the check when there is no current patient or its key is null.
	 */
	public void hackHRVMenu() {
		Patient currentPatient = model.getCurrentPatient();
		if(currentPatient != null && currentPatient.key() != null){
			hackHRVMenu(currentPatient);
		}
	}

	/**
	 * @return the runPatientDialog
	 */
	public boolean isRunPatientDialog() {
		return runPatientDialog;
	}

	/**
	 * @param runPatientDialog the runPatientDialog to set
	 */
	public void setRunPatientDialog(boolean runPatientDialog) {
		// Set to false before loading a patient from the command line so currentPatientChanged
		// does not open the patient dialog.
		this.runPatientDialog = runPatientDialog;
	}

}
