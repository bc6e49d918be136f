/*
 * Preferences dialog whose layout section is chosen by option flags. The constructor runs
 * computeSection, builds the panel, calls the initPreferences hook, sets _key to the model ini,
 * and loads the controls from it. Outside flash mode it then decodes the stored gain calibration
 * into a combo and text field and fills the after-analysis combo. action1 edits the info lists,
 * runs configuration, or refreshes gain editability. save writes everything back, then reloads
 * views and rebuilds or toggles the toolbar when its settings changed.
 */
package com.prinodex.h4j;

import com.prinodex.share.InfoFile;
import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

	public class PreferencesDialog extends MDialog {
		static final String RepComments = "repcomments";
		static final String AfterAll[] =      {"bin", "page", "sig", "ecg", "trnd", "hour", "report", "cal"};
		static final String AfterOxiM2[] =    {"trnd", "page",      "ecg", "hour", "report"};
		static final String After0[] =        {"page", "sig", "ecg", "trnd", "hour", "report"};
		/**
		 * After is picked once by the static block below. AfterList is sized from it, so that
		 * block must stay after this one.
		 */
		public static String After[];
		static {
			if (Opt.optInstance.isBasic()) After = AfterOxiM2;
			else if (Opt.optInstance.isEnhanced()) After = After0;
			else After = AfterAll;
			}
		/**
		 * Display texts are index-aligned with After; save maps the chosen combo index back into
		 * After.
		 */
		static final String AfterList[] = new String[After.length];
		static {
			for (int ia = 0; ia < AfterList.length; ia++) 
				AfterList[ia] = S.ifAnd("menu.review."+After[ia]+".check");
			}
		static final String Info1[] = {"physician name", "physician interp", RepComments};
		/**
		 * Index-aligned with the edits array in action1 (0 dredit → Physician) and used to build
		 * the title symbol keys.
		 */
		static final String Info2[] = {"Physician", "PhysicianInterp", RepComments};
		static final String Config = "config";
		static final String GainCal = "h.settings/gaincalibration";
		static final String ResGain = "hsettingsgaincalibration";
		public static final String F_AfterAnal = "Settings.AfterAnalysis";
		/**
		 * These combo indices must match the item order of the gain combo; gain2loc and gainloc2
		 * encode and decode by them.
		 */
		static final int GainMan = 0;
		static final int GainPulse = 1;
		static final int GainRwave = 2;
		JComboBox _calCombo, _after;
		JTextField _calText;
		protected ApplicationModelWithPatient model;
		
	public PreferencesDialog(ApplicationModelWithPatient model) {
	    this.model = model;
	    // The section must be known before defaultPanel; subclasses can override both this and
	    // initPreferences.
	    String sect = computeSection();
	    defaultPanel("$app/pref.ini", sect);
	    initPreferences();

	    // Read the config file
	    _key = model.ini();
	    // gain2loc and save read and write through _key, so it is assigned before them.
	    loadData(model);

	    // Disable change config if report displayed
	    JButton button;
	    // The null check skips this when the layout has no config button; the button is disabled
	    // only while the root component is a ReportsDialog.
	    if ((button = _res.findButtonControl(Config, false)) != null && ApplicationView.getRoot().getComponent() != null && ApplicationView.getRoot().getComponent() instanceof ReportsDialog) 
	    	button.setEnabled(false);

	    // In flash mode these controls are not built, and save also skips storing them.
	    if (!Opt.optInstance.isFlash()) {
	    	gain2loc(); // gui init from model
	    	afterAnalInit();
	    }
	    setVisible(true);
	}

	protected void loadData(ApplicationModelWithPatient model) {
		_res.keyRead(model.ini());
	}

	/**
	 * Additional initialization specific to subclasses
	 */
	protected void initPreferences() {} // hook

	/**
	 * Compute section for init file
	 * @return Section string
	 */
	protected String computeSection() {
		String sect = null;
		// Flash takes precedence. If no condition matches, the section is null.
		if (Opt.optInstance.isFlash()) sect = "flash";
		else if (Opt.optInstance.getVariation() == Variation.BASIC) sect = "Basic";
		else if (Opt.optInstance.getVariation() == Variation.ENHANCED) sect = "Enhanced";
		else if (Opt.optInstance.isBasic()) sect = "oxiM2";
		return sect;
		}
	/** Set up calibration gui fields from model */
	void gain2loc() {
		_calCombo = _res.combo(ResGain, null, null, false);
		if (_calCombo == null) return;
		// Start with config
		int val = S.atoi(_key.f(GainCal));
		// The stored value encodes the mode: -15 gives manual (index 0) with text 15, 20 gives
		// pulse (index 1) with 20, and 112 gives R-wave (index 2) with 12.
		int comboInd = 1;
		_calText = _res.findTextControl("calib");
		if (val < 0) {
			val *= -1;
			comboInd = 0;
			}
		else if (val > 99) {
			val -= 100; 
			comboInd = 2;
			}
		_calCombo.setSelectedIndex(comboInd);
		_calText.setText(S.ltoa(S.range(10,25,val))); 
		gainEnable();
		}
	/** Store calibration gui fields into model */
	void gainloc2() {
		// This is the reverse of gain2loc: manual 15 is stored as -15, R-wave 12 as 112, and pulse
		// is stored unchanged.
		int ind = _calCombo.getSelectedIndex();
		int val = S.atoi(_calText.getText());
		if (ind == GainMan) val *= -1;
		else if (ind == GainRwave)
			val += 100;
		_key.rep(GainCal, String.valueOf(val));
		}
	/**
	 * The text is editable only in R-wave mode; this runs at init and on every ResGain command.
	 */
	void gainEnable() { _calText.setEditable(_calCombo.getSelectedIndex() == GainRwave); }
@Override
	public boolean action1(String cmd) {
				
		String edits[] = {"dredit", "interpedit", RepComments};
		// The same index selects the list to load, the TableEdit titles, and the replace call. The
		// edited list is written back only when saved() is true.
		int ind = S.inStr(cmd, edits, true);
		InfoFile info = HolterApplicationModel.model().ini().info();
		if (ind > -1) {
			StrList array = null;
			switch(ind) {
				case 0: array = new StrList(info.getPhysicians()); break;
				case 1: array = new StrList(info.getInterpretingPhysicians()); break;
				case 2: array = new StrList(info.getSummaryPhrases()); break;
				default: S.err("Can't save unknown list index "+ind+" title "+Info2[ind]); break;
				}
			new TableEdit(Symbol.ensureSymbol("Title."+Info2[ind]).getText(), Symbol.ensureSymbol("."+Info2[ind]).getText(), array, 100, 30, S.help("Table.Edit."+cmd));
			if (saved())	{
			switch(ind) {
				case 0: info.replacePhysicians(TableEdit._new); break;
				case 1: info.replaceInterpretingPhysicians(TableEdit._new); break;
				case 2: info.replaceSummaryPhrases(TableEdit._new); break;
				default: S.err("Can't save unknown list index "+ind+" title "+Info2[ind]); break;
				}
			}
			}
		else if (cmd.equals(Config)) {
			Exec.jexec(this, Symbol.Wait_set.getText(), "set", null);
			// After the set command, an analyzed patient is closed, opened and fully reopened in
			// that order.
			if (ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed()) {
				ApplicationModelWithPatient.model().getCurrentPatient().close();
				ApplicationModelWithPatient.model().getCurrentPatient().open();
				ApplicationModelWithPatient.model().getCurrentPatient().openAll();
				}
			}
		else if (cmd.equals(ResGain)) gainEnable();
		return true;
		}
	public void save() {
		_res.getResDataList();
		// Toolbar visibility and both font sizes are captured before keyWrite so the later checks
		// can detect changes.
		HolterToolbar toolbar = HolterToolbar.instance;
		boolean isVis = (toolbar != null && toolbar.isVisible());
		int fontSz = HolterApplicationModel.model().ini().toolbarFontSz(), bigSz = HolterApplicationModel.model().ini().bigFontSz();
		_res.keyWrite(_key);
		if (!Opt.optInstance.isFlash()) {
			// gainloc2 needs _calText, which gain2loc sets only when the combo exists.
			if (_calCombo != null) gainloc2();
			if (_after != null) 
				HolterApplicationModel.model().ini().rep(F_AfterAnal, After[_after.getSelectedIndex()], '.');
			}
		_key.write(); // Write file to disk
		HolterApplicationModel.model().ini().write();
	    HolterApplicationModel.model().ini().setDateFormat();
	    if (ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed()) { 
	    	ApplicationView.getRoot().setMouseRight(ApplicationView.getRoot().wasMouseRight());
	    	ApplicationView.getRoot().reload();
	    	}
	    if (toolbar != null) toolbar.testUpdate();
	      
	    // Visibility flips only when the reviewBar setting no longer matches the earlier state.
	    if (toolbar != null && HolterApplicationModel.model().ini().reviewBar() != isVis && !Opt.optInstance.isFlash()) {
	      toolbar.setVisible(!isVis);
	      }
	    // A toolbar font change hides the old toolbar and adds a new instance to the panel's
	    // North. The new one keeps the previous visibility and is enabled by whether the patient
	    // is analyzed.
	    if (toolbar != null && !Opt.optInstance.isFlash() && fontSz != HolterApplicationModel.model().ini().toolbarFontSz()) {
	    	isVis = toolbar.isVisible();
	    	toolbar.setVisible(false);
	    	toolbar = new HolterToolbar();
			H4JFrame._toolsPanel.add(toolbar,"North");
	    	toolbar.enabled(ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed());
	    	toolbar.setVisible(isVis);
	    	}
	    if (bigSz != HolterApplicationModel.model().ini().bigFontSz())
	      HolterApplicationModel.model().ini().setFonts(1);
	    }
	void afterAnalInit() {
		String val = HolterApplicationModel.model().ini().f(F_AfterAnal, '.');
		// A negative lookup result becomes index 0, so the first option is selected.
		int ind = Math.max(0,S.inStr(val, After, true));
		_after = _res.combo(F_AfterAnal, AfterList, ind, false);
		}
	}
