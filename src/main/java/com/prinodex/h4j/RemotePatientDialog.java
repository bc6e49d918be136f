/*
 * A patient-details dialog for the remote application. run() ignores the request while the
 * existing dialog is importing, closes any open dialog, and opens the current patient if it has no
 * key. It then builds the new dialog later on the event thread. readResource picks UI section
 * "patientpro", or "patientproNew" for a patient not yet analyzed. initDialog watches the tape
 * start-time field to warn once about changes.
 */
package com.prinodex.h4j;

import com.prinodex.share.Res;
import com.prinodex.share.Sect;
import com.prinodex.share.UIFile;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RemotePatientDialog extends PatientDialog {

	public RemotePatientDialog(Patient pat) {
		super(pat);
	}

	/**
	 * Per dialog instance, so each new dialog can warn once again.
	 */
	boolean haveIssuedChangeWarning = false;
	
	public static void run() {
		if (patDlgSingleton != null) {
			if (patDlgSingleton._importing)
				return;
		}

		if (patDlgSingleton != null) {
			patDlgSingleton.close();
		}

		final Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		// A null key means the patient is not open yet; it is opened before the dialog reads it.
		if (currentPatient.key() == null) {
			currentPatient.open();
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				RemotePatientDialog dialog = new RemotePatientDialog(currentPatient);
				dialog.setVisible(true);
			}
		});
	}
	
	@Override
	protected void doAnalysis() {
		SwingUtilities.invokeLater(new Runnable() {
			ApplicationModelWithPatient model = HolterApplicationModel.model();
			Patient currentPatient = model.getCurrentPatient();
			final boolean isNP = currentPatient.isPatientNew();
			
			@Override
			public void run() {
				if (isNP) return;
				
			}
		});
	}
	
	@Override
	protected Sect readResource(boolean first, String sect) {
		sect = "patientpro";
		Sect sect0 = _key.getSectionZero();

		if (!myPatient.isAnalyzed())
			sect += "New";

		if (first) {
			_pane = new JPanel(new BorderLayout());
			UIFile uifile = new UIFile(_dlgFname);
			_res = new Res(this, uifile.getUIDescription(sect), false);
		}
		return sect0;
	}

	@Override
	public void add6MWAHandler() {
		b6MWA.setEnabled(true);
	}

	@Override
	protected void setupPatientTypeHandler() {}
	
	@Override
	protected void initDialog() {
		super.initDialog();
		JTextField ctrl = _res.findTextControl(".TapeTimeBeg");
		// Inserts, removals and attribute changes to the start time all lead to the same check.
		ctrl.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				handleChange();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				handleChange();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				handleChange();
			}
		});
	}
	
	/**
	 * Warns only when the patient has at least one diary entry, and only the first time per
	 * dialog.
	 */
	protected void handleChange() {
		if (haveIssuedChangeWarning) return;
	
		if (myPatient.getDiaryListSize() < 1) return;
		
		JOptionPane.showMessageDialog(this, Symbol.StarTimeChangeWarning.getText(), Symbol.Warning.getText(), JOptionPane.WARNING_MESSAGE);
		haveIssuedChangeWarning = true;
	}
}
