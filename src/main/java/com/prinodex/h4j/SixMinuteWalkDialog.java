/*
 * Six-minute walk form. It loads $app/6mwa.ini and fills the four Borg-scale combos and the
 * walk-pace combo from a settings section, or from a symbol default when that section is absent.
 * It fills the reasons list from the patient's section or a default, and reads every value from
 * the patient key. Editing is disabled for a locked patient, and OK is hidden for admin or locked
 * ones.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.NMComboBox;
import com.prinodex.share.NMDataControl;
import com.prinodex.share.NMList;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SixMinuteWalkDialog extends MDialog {

	/**
	 * Each constant's name gives the control "6MWA.<name>", paired with the settings section that
	 * lists its choices and a fallback symbol list.
	 */
	enum controlInfo {
		BaseDysDesc("h.borgscale_list", Symbol.BorgScale_list_default),
		BaseFatDesc("h.borgscale_list", Symbol.BorgScale_list_default),
		PostDysDesc("h.borgscale_list", Symbol.BorgScale_list_default),
		PostFatDesc("h.borgscale_list", Symbol.BorgScale_list_default),
		WalkPace("h.6mwa_walkpace_list",Symbol.SixMinute_walkpace_default);
		private String list;
    
    private ISymbol defaultList;
		
		private controlInfo(String list,ISymbol defaultList) {
			this.list = list;
      this.defaultList = defaultList;
		}

		public String getControlName() {
			return "6MWA." + name();
		}
		
		public String getList() {
			return list;
		}
	  
	  public ISymbol getDefaultList() {
	    return defaultList;
	  }
	}

	public SixMinuteWalkDialog(Patient p) {
		patient = p;
		panels();
		// Must follow panels so every control exists before being enabled or disabled.
		updateLockStatus();
		setModal(true);
		setVisible(true);
	}

	private void updateLockStatus() {
		boolean enable = !patient.isLock();
		// NMList controls also have editability toggled, not just the enabled state.
		for (JComponent com1 : _res) {
			if ((com1 instanceof JTextField) || (com1 instanceof JComboBox)||(com1 instanceof NMDataControl)) {
				com1.setEnabled(enable);
			}
			if (com1 instanceof NMList){
				com1.setEnabled(enable);
				((NMList) com1).setEditable(enable);
			}
		}
	}

	private void panels() {
		// Loaded with a null key; the patient key is assigned and read only after the combos and
		// reasons list are filled, so stored values can match the options.
		defaultPanel("$app/6mwa.ini", null, null);

		for (controlInfo ci : controlInfo.values()) {
			configureCombo(ci);
		}
		configureReasons();
    _key=patient.key();
    _res.keyRead(_key);
		btnOK = _res.findButtonControl("ok", false);
		if (patient.isAdminOrLocked())
			btnOK.setVisible(false);
	}

	private void configureReasons() {

		// AllowNullResult gives null when the patient has no reasons section, which selects the
		// default list.
		Sect s = patient.getSection("h.6mwa_reasons_list", Key.SST.AllowNullResult);
		String[] list;

		if (null == s) {
			//Create Default Value
			list = Symbol.SixMinute_Reasons_default.getTextList().toArrayS();

		} else {
			

			list = s.getLines();
		}

		NMList combo = _res.newlist("$6MWA_Reasons", false);
		if (null != combo)
			combo.setupOptions(list);		

		// AddIfMissing ensures a "6MWA_Reasons" section exists in the patient key before the list
		// reads from it.
		s = patient.key().getSection("6MWA_Reasons", Key.SST.AddIfMissing);
		if (null != combo)
			combo.readFrom(patient.key());
		

	}

	private void configureCombo(controlInfo ci) {

		String controlName = ci.getControlName();
		// The cast assumes the layout defines this control as an NMComboBox.
		NMComboBox combo = (NMComboBox) _res.findComboBoxControl(controlName);

		//Get List
		List<String> strList = getList(ci);

		DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
		//Fill Elements
		if (null != strList) {
			// Options are appended to whatever the model already holds from the layout.
			for (String s : strList) {
				model.addElement(s);
			}
		}
		
		//Select an read Values;
		combo.readFrom(patient.key());	
		
		
	}

  private List<String> getList(controlInfo ci) {

		String settingsListName = ci.getList();
		// The list is looked up in the application settings, not in the patient key.
		Sect s = HolterApplicationModel.model().ini().getSection(settingsListName, Key.SST.AllowNullResult);

		if (null == s) {
			//In none defined in Setting, get default Value
      return ci.getDefaultList().getTextList();
		}

		// A copy of the raw lines is returned.
		return s.getRawLinesCopy();
	}

  @Override
  public void save() {
    super.save(); 
  }
	
	private Patient patient;
	private JButton btnOK;
}
