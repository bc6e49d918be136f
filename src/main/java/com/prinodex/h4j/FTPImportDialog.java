/*
 * Lists recording archives found in a chosen directory and copies selected ones into patient
 * slots. The constructor builds two tables with a copy action between them: archives on the left,
 * patient slots on the right. It then restores the saved layout, fills both tables and wires
 * selection listeners that enable or disable the copy and delete actions. A scan keeps only .zip
 * files that hold both pat.001 and flash.dat and whose key passes testKey's FTP-section checks.
 * Each copy runs in a background operation that writes the key into the slot as pat.001 and then
 * supplies flash.dat. Confirming a path in the text field or the chooser rescans it and stores it
 * as the default.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.BackgroundProgressOperation;
import com.prinodex.share.CP;
import com.prinodex.share.EncryptionManager;
import com.prinodex.share.Key;
import com.prinodex.share.LEio;
import com.prinodex.share.LifetimeTracker;
import com.prinodex.share.NEMDialogBase;
import com.prinodex.share.NMAction;
import com.prinodex.share.NMButton;
import com.prinodex.share.NMLabel;
import com.prinodex.share.NMLogger;
import com.prinodex.share.OKButton;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PersistanceCookie;
import com.prinodex.share.RemoteUtils;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.ZipFileReader;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.NMTable;
import com.prinodex.ui.UIPersister;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog whose state lives in the two tables and in ftpDir; the delete and copy actions are
 * re-enabled from table selections rather than tracked separately.
 */
public class FTPImportDialog extends NEMDialogBase {
	
	private static final NMLogger logger = NMLogger.getLogger(FTPImportDialog.class);
	
	private JPanel buttonPanel;
	/**
	 * Holds only archives that passed testKey; setupFTPEntries rebuilds it in full on each rescan.
	 */
	private NMTable<FTPListEntry> ftpTable;
	private NMTable<PatientListEntry> patientTable;
	/**
	 * The directory last scanned; browseFtpDir compares it with the text field to detect a typed
	 * but unconfirmed path.
	 */
	private File ftpDir;
	/**
	 * Enabled only when shouldEnableCopy holds; its tooltip shows how many archives are selected.
	 */
	private NMAction copyAction;
	/**
	 * Supplies the patient delete action; its configureEnabledState runs last in the constructor,
	 * once the patient table is filled.
	 */
	private PluginAssistant pluginAssistant;
	private NMAction deleteAction;
	/**
	 * Enabled only while at least one archive row is selected.
	 */
	private NMAction ftpDeleteAction;
	private JTextField ftpPathField;
	
	/**
	 * buildUI must run first because the persistence calls and setupFTPEntries use the tables and
	 * the path field it creates; the listeners are attached only after both tables are filled and
	 * packed.
	 */
	public FTPImportDialog(JFrame parent, File dir) {
		super(parent);
		
		setTitle(Symbol.Remote_Receive_Dialog_Title.getText());

		ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
		
		ftpDir = dir;
		
		buildUI();
		// One cookie keeps the dialog's geometry through UIPersister, and each table gets its own
		// subcookie under it.
		PersistanceCookie cookie = model.getPersistanceCookie("dialog.patient.ftp");
		UIPersister.persist(this, cookie);
		ftpTable.setPersistenceCookie(cookie.getSubcookie("ftpTable"));
		patientTable.setPersistenceCookie(cookie.getSubcookie("patientTable"));
		
		setupFTPEntries(dir);
		
		// The patient list is loaded once here; after a copy, copyFiles refreshes only the
		// affected rows through updateCache.
		patientTable.add(ApplicationModelWithPatient.model().getPatientList());
		setModal(true);
		this.invalidate();
		pack();
		setupTableListeners();

		// Runs after the patient table is filled and its listeners are attached, so the state it
		// sets reflects the loaded rows.
		pluginAssistant.configureEnabledState();
	}

	/**
	 * Replaces every row instead of merging, so any archive selection is lost after a rescan or a
	 * delete; the text field is synced so browseFtpDir sees no pending edit.
	 */
	private void setupFTPEntries(File dir) {
		ftpDir = dir;
		ftpPathField.setText(dir.getAbsolutePath());
		ftpTable.removeAllRows();
		ftpTable.add(getFTPEntries());
	}

	private void setupTableListeners() {
		// Reads only the patient selection but is registered on both tables, because copy
		// eligibility also depends on how many archives are selected.
		ListSelectionListener listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				PatientListEntry patientRow = 
					patientTable.getSelectedRow();
				setCopyButtonState(patientRow);
			}
		};				
		patientTable.addSelectionListener(listener);
		ftpTable.addSelectionListener(listener);
		// Passing null is enough because neither listener reads its event; this sets the initial
		// enabled states.
		listener.valueChanged(null);
		
		listener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				ftpDeleteAction.setEnabled(ftpTable.getSelectedRow() != null);
			}
		};
		ftpTable.addSelectionListener(listener);
		listener.valueChanged(null);
	}

	/**
	 * For example, 3 selected archives give the tooltip Patient_List_FTP_Copy_Message with COUNT
	 * set to 3; with none selected the tooltip is emptied.
	 */
	protected void setCopyButtonState(PatientListEntry patientRow) {
		copyAction.setEnabled(shouldEnableCopy(patientRow));
		int size = ftpTable.getSelectedObjects().size();
		if(size > 0) {
			copyAction.putValue(Action.SHORT_DESCRIPTION, Symbol.Patient_List_FTP_Copy_Message.formatText("COUNT",""+size));		
		} else {
			copyAction.putValue(Action.SHORT_DESCRIPTION, "");			
		}
	}

	/**
	 * Needs at least one selected archive and a selected slot. It then asks patientTable for as
	 * many rows as there are archives, starting at that slot. With 2 archives selected, if either
	 * returned row already holds a patient, copying is refused.
	 */
	private boolean shouldEnableCopy(PatientListEntry patientRow) {
		Collection<FTPListEntry> rows = ftpTable.getSelectedObjects();
		if(rows == null || rows.size() < 1) return false;
		if(patientRow == null) return false;		
		List<PatientListEntry> entries = patientTable.getRows(patientRow, rows.size());
		for(PatientListEntry e : entries) {
			if(e.patientExists()) {
				return false;
			}
		}
		return true;
	}
	
	private void buildUI() {
		setLayout(new BorderLayout());
		JPanel tablePanel = buildTablePanel();
		// buttonPanel must exist before addButton, which adds into it.
		buttonPanel = new JPanel(new FlowLayout());
		OKButton okButton = new OKButton(); 
		addButton(okButton);
		this.add(tablePanel, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);
	}
	
	private JPanel buildTablePanel() {
		
		JPanel ftpPanel = new JPanel(new BorderLayout());
		ftpTable = new NMTable<FTPListEntry>(FTPListEntry.class, "Patient.List.Col.Ftp.");
		ftpTable.setEditable(false);
		JPanel ftpDirPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.ipadx = 5;
		ftpDirPanel.add(new NMLabel(Symbol.Patient_List_FTP_Dir), c);
		c.gridx = 1;
		c.weightx = 1.0;		
		c.ipadx = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		ftpPathField = new JTextField(ftpDir.getAbsolutePath());
		TextFieldListener tfListener = new TextFieldListener();
        // Two listeners fire on Enter: TextFieldListener rescans the typed path, and the dialog
        // itself also receives the event.
        ftpPathField.addActionListener(tfListener);
        ftpPathField.addActionListener(this);
		ftpDirPanel.add(ftpPathField, c);
		// Browse opens a directory chooser seeded from the current or typed path.
		NMButton setPathButton = new NMButton(new NMAction(Symbol.Patient_List_FTP_Browse) {
			public void actionPerformed(ActionEvent e) {
				browseFtpDir();
			}			
		});
		c.gridx = 2;
		c.weightx = 0;
		ftpDirPanel.add(setPathButton, c);
		
		JPanel ftpButtonPanel = new JPanel();
		ftpDeleteAction =
			new NMAction(Symbol.Patient_List_FTP_Delete) {
				public void actionPerformed(ActionEvent e) {
					ftpDelete();
				}
			};
		ftpButtonPanel.add(new NMButton(ftpDeleteAction));
		ftpPanel.add(ftpDirPanel, BorderLayout.NORTH);
		ftpPanel.add(ftpTable, BorderLayout.CENTER);
		ftpPanel.add(ftpButtonPanel, BorderLayout.SOUTH);

		JPanel patientPanel = new JPanel(new BorderLayout());
		patientTable = new NMTable<PatientListEntry>(PatientListEntry.class, "Patient.List.Col.");
		patientTable.setEditable(false);
		pluginAssistant = new PluginAssistant(this, patientTable);		
		JPanel patientButtonPanel = new JPanel();
		deleteAction = pluginAssistant.getAction(new ListPatientDeleteAction());
		patientButtonPanel.add(new NMButton(deleteAction));
		patientPanel.add(patientTable, BorderLayout.CENTER);			
		patientPanel.add(patientButtonPanel, BorderLayout.SOUTH);

		JPanel actionsPanel = new JPanel(new GridLayout(2, 1));
		JPanel copyButtonPanel = new JPanel();
		copyAction = new NMAction(Symbol.Patient_List_FTP_Copy) {
			public void actionPerformed(ActionEvent e) {
				copyFiles();
			}
		};
		// Capping the maximum at the preferred size keeps the copy button from stretching inside
		// its panel.
		NMButton copyButton = new NMButton(copyAction) {
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}				
		};
		
		copyButtonPanel.add(copyButton);		
		actionsPanel.add(copyButtonPanel);	
		return assemblePanels(ftpPanel, patientPanel, actionsPanel); 
	}

	private JPanel assemblePanels(JPanel ftpPanel, JPanel patientPanel, JPanel actionsPanel) {
		return assemblePanelsWithGridBag(ftpPanel, patientPanel, actionsPanel);
	}

	/**
	 * The archive panel sits in column 0 and the patient panel in column 2, each with weight 1 and
	 * fill BOTH, so they share extra space equally. The actions panel in column 1 has weight 0 and
	 * no fill, so it stays centred at its natural size. The shared constraints give all three the
	 * same 10-pixel internal padding.
	 */
	private JPanel assemblePanelsWithGridBag(JPanel ftpPanel, JPanel patientPanel,
			JPanel actionsPanel) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.ipadx = 10;
		c.ipady = 10;
		panel.add(ftpPanel, c);
		c.gridx = 2;		
		panel.add(patientPanel, c);
		c.gridx = 1;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(actionsPanel, c);
		return panel;
	}

	/**
	 * Pairs the selected archives, in iteration order, with the rows getRows returns from the
	 * selected slot onward. Like shouldEnableCopy, it refuses a slot that holds a patient, but
	 * here it throws instead of returning false. Finally it recomputes the button state, because
	 * the filled slots now block another copy.
	 */
	protected void copyFiles() {
		
		PatientListEntry patientEntry = patientTable.getSelectedRow();
		Collection<FTPListEntry> ftpEntries = ftpTable.getSelectedObjects();
		// If getRows returns fewer rows than there are selected archives, it.next() throws
		// NoSuchElementException.
		Iterator<PatientListEntry> it = patientTable.getRows(patientEntry, ftpEntries.size()).iterator();
		for(FTPListEntry e : ftpEntries) {
			final PatientListEntry next = it.next();
			if(next.patientExists()) {
				throw new InvalidParameterException("Attempting to copy to in-use patient "+next);
			}
			FTPListEntry ftpEntry = e;
			PatientListEntry patientEntry2 = next;
			copyFile(ftpEntry, patientEntry2);
			next.updateCache();
		}
		setCopyButtonState(patientEntry);
	}

	/**
	 * Each call starts its own background operation; the final values captured in the anonymous
	 * class are the only link between the archive and its target slot.
	 */
	private void copyFile(final FTPListEntry ftpEntry, final PatientListEntry patientEntry2) {
		BackgroundProgressOperation bpo = new BackgroundProgressOperation(this) {
			public void run() {
				Key key = ftpEntry.key();
				String patName=key.fname();
				// Drops the last four characters of the key's file name and appends .dat, so
				// ABC.pat becomes ABC.dat; only the non-zip branch uses it.
				String datName=patName.substring(0,patName.length()-4)+".dat";
				final String toDir=patientEntry2.getDir().getAbsolutePath();
				final String toPat=S.buildFileName(toDir,"pat.001");
				final String toFlash=S.buildFileName(toDir,"flash.dat");
				setNote(toFlash);

				// S.rmdir is called on the slot directory before anything is written into it.
				S.rmdir(toDir,0);
				// The status is reset on the in-memory key, so the slot's pat.001 gets status 0
				// whatever the archive held.
				key.getSectionZero().setField("status",0L);
				key.write(toPat);

				// pat.001 is written and handed to receiveRemoteDataFile before the flash data is
				// copied.
				Patient.receiveRemoteDataFile(toPat);

				// Zip archives have flash.dat extracted from inside them; any other key file gets
				// its sibling .dat file copied with CP.cpSkip.
				if (key.fname().endsWith(".zip")) {
					ftpCopyZip(key.fname(), toFlash, this);
				} else {
					CP.cpSkip(datName, toFlash, 8192, 1000, CP.Warn);
				}
			}
		};
		bpo.execute();
	}
	
	// For zipped up flash.dat
	private void ftpCopyZip(String zipFile,String outputName,BackgroundProgressOperation bpo) {
	    ZipFileReader zf=null;
	    InputStream istr=null;
	    FileOutputStream fos=null;

	    try {
	    	zf = EncryptionManager.getHolterManager().getZipFileReader(new File(zipFile));
	    	ZipEntry ze=zf.getEntry("flash.dat");

	      byte[] buf=LEio.newbuf();

	      // A missing entry writes nothing; the finally block still closes the reader.
	      if (ze==null) {
	        S.err("Not found in "+zipFile+": "+"flash.dat");
	        return;
	      }

	      // ZipEntry.getSize returns -1 when the size is unknown, and that value becomes the
	      // maximum.
	      bpo.setMaximum((int)ze.getSize());
	     
	      istr = zf.getInputStream(ze);
	      
	      fos=new FileOutputStream(outputName);
	      int total=0;
	      int len=0;
	      // Progress is cumulative: reads of 100 and then 50 bytes report 100 and then 150.
	      while ((len=istr.read(buf))>0) {
	    	 total+=len;
	    	 bpo.setProgress(total);
	         fos.write(buf,0,len);
	      }

	    } catch (Exception e) {
	      S.err(e.toString());
	    } finally {
	    	// Resources are closed in the finally block so they are released on the early return
	    	// and on errors as well.
	    	ensureClosed(istr);
	    	ensureClosed(fos);
	    	ensureClosed(zf);
	    	if(fos != null) {
	    		try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}

	/**
	 * Each ensureClosed overload skips null and logs a failed close instead of throwing, so one
	 * failure does not stop the later closes.
	 */
	private void ensureClosed(ZipFileReader zf) {
		if(zf != null) {
			try {
				zf.close();
			} catch (IOException e) {
				logger.error("Error closing input stream", e);
			}
		}
	}

	private void ensureClosed(OutputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.error("Error closing input stream", e);
			}
		}
	}

	private void ensureClosed(InputStream stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				logger.error("Error closing input stream", e);
			}
		}
	}

	/**
	 * Starts the chooser from a typed but unconfirmed path when there is one; cancelling leaves
	 * the directory and the table unchanged.
	 */
	protected void browseFtpDir() {
		if (!ftpPathField.getText().equals(ftpDir.getAbsolutePath())) //user edited the path field
			ftpDir = new File(ftpPathField.getText());
		JFileChooser chooser = new JFileChooser(ftpDir);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			setDirectory(chooser.getSelectedFile());
		}
	}
	
	   protected boolean apply() {
	        return true;
	    }
    
	     /**
	      * Also used for typed paths that may not exist. For a missing directory, File.list
	      * returns null and getFTPEntries returns an empty list. The path is stored as the default
	      * FTP directory either way.
	      */
	     protected void setDirectory(File file) {
	        setupFTPEntries(file);
	        HolterApplicationModel.model().ini().setDefaultFTPDir(file);
	     }
	
	     /**
	      * Reads the field at event time, so the path confirmed with Enter is what gets scanned.
	      */
	     private class TextFieldListener implements ActionListener {

	            public void actionPerformed(final ActionEvent evt) 
	            {
	                String text=ftpPathField.getText();
	                final File f = new File(text);
	                setDirectory(f);

	            }
	        }

	
	/**
	 * The confirmation defaults to no. A failed delete is reported to LifetimeTracker and the loop
	 * goes on with the remaining entries. The directory is rescanned afterwards.
	 */
	protected void ftpDelete() {
		if(!YesOrNoUtil.ask("$YN.Delete", false)) return;
		LifetimeTracker.reportOpen("Pre-delete");
		for(FTPListEntry entry : ftpTable.getSelectedObjects()) {
			if(!entry.delete()) {
				LifetimeTracker.reportOpen("Delete failed");
			}
		}
		setupFTPEntries(ftpDir);
	}
	
	/**
	 * Extension checks ignore case: REC1.ZIP is tested, x.ini is skipped, and notes.txt never gets
	 * a key and is dropped. A zip is tried as old-style first and as new-style only when that
	 * returns null.
	 */
	private List<FTPListEntry> getFTPEntries() {
		List<FTPListEntry> list = new ArrayList<FTPListEntry>();
		String[] files = ftpDir.list();
		if(files != null) {
			for(int i=0;i<files.length;i++) {
				String file = files[i];
				Key key = null;
				if(file.toLowerCase().endsWith(".ini")) {
					// skip
				} else if(file.toLowerCase().endsWith(".zip")) {
					key = testOldStyleZip(S.buildFileName(ftpDir.getAbsolutePath(), file));
					if(key == null) {
						key = testNewStyleZip(S.buildFileName(ftpDir.getAbsolutePath(), file));
					}
				}
				if(key != null) {
					list.add(new FTPListEntry(new File(ftpDir, file), key));
				}
			}
		}
		return list;
	}

	/**
	 * Reads the archive through RemoteUtils.readZipFile. It scans entry names, ignoring case,
	 * until both pat.001 and flash.dat have been seen, then parses pat.001 into a Key and
	 * validates it. Missing entries or any exception yield null.
	 */
	private Key testNewStyleZip(String zipFile) {
	    ZipFileReader zf=null;

	    try {
	      zf=RemoteUtils.readZipFile(zipFile);
	      Enumeration<? extends ZipEntry> zList=zf.entries();
	      ZipEntry pat=null, flash=null;

	      while (zList.hasMoreElements()) {
	        ZipEntry entry=(ZipEntry)zList.nextElement();
	        String name=entry.getName().toLowerCase();
	        if (name.equals("pat.001")) pat=entry;
	        else if (name.equals("flash.dat")) flash=entry;

	        if (pat!=null && flash!=null) {
	          InputStream is=zf.getInputStream(pat);
	          Key key=new Key(is,zipFile);
	          is.close();
	          return testKey(key);
	        }
	      }
	      // failed to find data files
	      zf.close();
	      return null;
	    } catch (Exception e) {
	    	logger.debug("exception reading key in FTP Import");
	    } finally {
	        try {
	          if (null != zf) zf.close();
	        } catch (IOException ignore) {
	          return null;
	        }
	    }
	    return null;
	  }

	/**
	 * The same scan as testNewStyleZip, but it opens the file as a plain ZipFile through the
	 * logger and swallows exceptions without logging.
	 */
	private Key testOldStyleZip(String zipFile) {
		ZipFile zf=null;

	    try {
	      zf=logger.getLoggedZipFile(new File(zipFile));
	      Enumeration<? extends ZipEntry> zList=zf.entries();
	      ZipEntry pat=null,flash=null;

	      while (zList.hasMoreElements()) {
	        ZipEntry entry=(ZipEntry)zList.nextElement();
	        String name=entry.getName().toLowerCase();
	        if (name.equals("pat.001")) pat=entry;
	        else if (name.equals("flash.dat")) flash=entry;

	        if (pat!=null && flash!=null) {
	          InputStream is=zf.getInputStream(pat);
	          Key key=new Key(is,zipFile);
	          is.close();
	          return testKey(key);
	        }
	      }
	      // failed to find data files
	      zf.close();
	      return null;
	    } catch (Exception e) {
	      return null;
	    } finally {
	        try {
	          if(null != zf) zf.close();
	        } catch (IOException ignore) {
	          return null;
	        }
	    }
	}
	
	/**
	 * Accepts a key only if it is good and has an FTP section with non-blank Date and Time and a
	 * true DR180 flag; in every other case it returns null.
	 */
	private Key testKey(Key key) {
		if (key!=null && key.good()) {
			Sect sect=key.getSection("FTP",Key.SST.AllowNullResult);
			if (sect!=null && !S.isBlank(sect.fieldValue("Date",Sect.EFieldReturnBehavior.Null)) &&
					!S.isBlank(sect.fieldValue("Time",Sect.EFieldReturnBehavior.Null)) &&
					sect.booleanValue("DR180",Sect.EFieldReturnBehavior.Fake)) {
				return key;
			}
			return null;
		}
		return null;
	}
	
	  /**
	   * The dialog registers itself as the listener, so button presses reach its own
	   * actionPerformed.
	   */
	  private void addButton(JButton button) {
	        button.addActionListener(this);
	        buttonPanel.add(button);
	    }
}
