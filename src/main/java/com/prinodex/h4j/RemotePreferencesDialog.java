/*
 * A preferences dialog for the remote application, using section "Remote". initPreferences fills
 * the language combo from the default available language list and finds the slot-count field.
 * loadData shows the current patient-list size there. save writes the chosen language and builds a
 * DLL file of its symbols with English as fallback. It then applies the slot count and calls the
 * superclass save last.
 */
package com.prinodex.h4j;

import com.prinodex.share.NMComboBox;
import com.prinodex.share.S;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.i18n.Language;
import com.prinodex.share.i18n.LanguageList;
import com.prinodex.share.i18n.LanguageUtil;
import com.prinodex.share.symbol.SymbolSet;

import java.io.File;
import java.util.Locale;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTextField;

public class RemotePreferencesDialog extends PreferencesDialog {
	private NMComboBox languageCombo;
	private JTextField dirCount;

	public RemotePreferencesDialog(ApplicationModelWithPatient applicationModel) {
		super(applicationModel);
	}

	@Override
	protected String computeSection() {
		return "Remote";
	}

	@Override
	protected void initPreferences() {
		super.initPreferences();

		languageCombo = (NMComboBox) _res.findComboBoxControl("Setting.Language");
		DefaultComboBoxModel cbmodel = new DefaultComboBoxModel();
		for (Language l : LanguageList.getDefaultAvailable()) {
			cbmodel.addElement(l);
		}
		languageCombo.setModel(cbmodel);
		languageCombo.setValueFormat(LanguageList.getDefaultAvailable().getFormatter());

		dirCount = _res.findTextControl("Setting.DirCount");
	}
	
	@Override
	protected void loadData(ApplicationModelWithPatient model) {
		super.loadData(model);
		dirCount.setText("" + model.getPatientList().size());
	}

	/**
	 * The language is written only when one is selected.
	 */
	public void save() {
		Language lang = (Language) languageCombo.getSelectedItem();
		if (lang != null) {
			writeLanguageFile(lang.getAbbreviation());

			SymbolSet languageSpecificSymbols = new SymbolSet(S.getLanguageDir(), new Locale(lang.getAbbreviation()),
					SymbolSet.getEnglishSymbols());
			LanguageUtil.createDLLFile(S.getWorkingDir(), languageSpecificSymbols);
		}
		// A non-numeric count keeps the current slot count.
		int currentCount = model.getPatientList().size();
		int count;
		try {
			count = Integer.parseInt(dirCount.getText());
		} catch (NumberFormatException e) {
			count = currentCount;
		}
		
		// Only the first patient parent directory has its slot count changed.
		File dir = model.ini().getPatientParentDirectories().iterator().next();
		
		// Shrinking needs a Yes to "$YN.ChangedNumPat"; an equal or larger count is applied
		// without asking. With 10 slots, entering 8 asks first, while 12 or the same 10 is applied
		// directly.
		if (count < currentCount) {
			if (YesOrNoUtil.ask("$YN.ChangedNumPat")) {
				model.ini().setPatientSlotCount(dir, count, false);
			}
		} else {
			model.ini().setPatientSlotCount(dir, count, false);
		}

		super.save();
	}

	/**
	 * Writes the lowercase language abbreviation to ".language" in the working directory. A
	 * failure is reported through S.err and not rethrown, so save goes on.
	 */
	private void writeLanguageFile(String lang) {
		try {
			java.io.PrintStream ps = S.stream(S.buildFileName(S.dirWork(), ".language"));

			S.langReadSet(lang);
			ps.print(S.langRead().toLowerCase());
			ps.close();
		} catch (Exception e) {
			S.err(e.toString());
		}
	}
}
