/*
 * Analysis variant of the patient dialog. The static run entry points close any open dialog unless
 * an import is running, and open the current patient when it has no key. They then build and show
 * the dialog on the Swing event thread, and can queue a press of the flash copy button. doAnalysis
 * saves cleric data when the patient is not new, the flash file is not ignored and exists, and the
 * flash key checks out.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ClericInfo;
import com.prinodex.h4j.FlashFileException;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.PatientDialog;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import javax.swing.SwingUtilities;

public class PatientDialogAnal extends PatientDialog {

	public PatientDialogAnal(Patient pat) {
		super(pat);

		// The copy button may be absent; when a flash file already exists, its label changes to
		// the start-new wording.
		if (btnFlashCopy != null) {
			if (pat.getFlashFile().exists())
				btnFlashCopy.setText(Symbol.Patient_Copy_StartNew.getText());
		}
	}

	@Override
	protected void doAnalysis() {

		// These fields are set when doAnalysis builds the Runnable, not when it runs, so isNP
		// reflects the patient at call time.
		SwingUtilities.invokeLater(new Runnable() {
			ApplicationModelWithPatient model = HolterApplicationModel.model();
			Patient currentPatient = model.getCurrentPatient();
			final boolean isNP = currentPatient.isPatientNew();

			@Override
			public void run() {
				if (isNP)
					return;
				if (!Anal.ignoreFlash() && S.fileExists(model.ini().flashFn())) {
					ClericInfo clericInfo = myPatient.getClericInfo();
					if (clericInfo != null && clericInfo.isFlashKeyGood()) {
						saveCleric();
					}
				}
			}
		});
	}

	public static void runAndCopy() {
		run(true);
	}
	
	public static void run() {
		run(false);
	}

	public static void run(final boolean copyFlashFile) {

		// While an import is running, the open dialog is kept and no new one is made.
		if (patDlgSingleton != null && patDlgSingleton._importing) {
			return;
		}

		if (patDlgSingleton != null) {
			patDlgSingleton.close();
		}

		ApplicationModelWithPatient model = ApplicationModelWithPatient.model();

		Patient currentPatient = model.getCurrentPatient();

		// A patient with no key is opened only when the model also has a current list entry.
		if (currentPatient.key() == null) {
			PatientListEntry pe = model.getCurrentPatientEntry();
			if (pe != null) {
				currentPatient.open();
			}
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					final PatientDialogAnal dialog = new PatientDialogAnal(currentPatient);
					dialog.setVisible(true);
					if (copyFlashFile) {
						// The flash copy press is posted as a separate task, so it runs after this
						// task has returned.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dialog.onFlashCopyPress();
							}
						});
					}
				} catch (FlashFileException e) {
					S.warn(e.getMessage());
				}
			}

		});
	}

	
}
