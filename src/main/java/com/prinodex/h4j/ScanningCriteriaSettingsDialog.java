/*
 * Edits the scanning settings of setscan.ini in the section for the product variation and, after
 * OK, decides whether an analyzed patient needs full reanalysis or only reprocessing. The
 * constructor copies section zero before the dialog shows; ok compares the result with that copy,
 * skips fields in the ignore table and stops at the first field in the reanalysis table. An
 * optional semaphore is acquired in the constructor and released on cancel or on a successful OK,
 * so a caller can wait for the dialog. Primary and alternate channel combos are kept distinct, and
 * the auto channel box follows the channel count.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.DataDict;
import com.prinodex.share.Doc;
import com.prinodex.share.FieldInfo;
import com.prinodex.share.MDialog;
import com.prinodex.share.MText;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Parse;
import com.prinodex.share.ResData;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.Variation;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class ScanningCriteriaSettingsDialog extends MDialog implements FocusListener {

	NMLogger logger = NMLogger.getLogger(ScanningCriteriaSettingsDialog.class);

	/**
	 * Control names, with the leading dot used for lookups in the panel.
	 */
	static final String
				F_PrimChan = ".PrimaryChannel",
				F_AltChan  = ".AlternateChannel";
	
	/**
	 * A change to one of these fields does not count as a change in ok.
	 */
	static final String[] F_Ignore = new String[] { "channel1label", "channel2label", "channel3label", "Release", "Custom_15" };
	
	/**
	 * A change to any of these fields offers a full reanalysis; other changes only reprocess.
	 */
	static final String[] F_Reanal = new String[] {
					"ProcSignalQuality",
					"ProcNumChans",
					"PrimaryChannel",
					"AlternateChannel",
					"ProcAutoChanSelect",
					"labeleventsasartifact",
					"ProcAutoStSelect",
					"ProcStEvents", 
					"ModeNarrowQRS",
					"ModeArtifactFilter",
					"TapeTimeReq",
					"PaceType",
					"PaceHrateMin",
					"PaceHrateMax", 
					"ExtraDeadTime",
					"PaceIntVpaceRMax",
					"PaceIntPrMax",
					"PaceSvpbAllowed",
					"MinimumAFLength",
					"MaximumAFInterruption",
					DataDict.CountIrregularHRAsAF.name(),
					DataDict.DisableSVPB.name()
	};
	
	/**
	 * Lowercased sets built from the arrays, so changed field names match without regard to case.
	 */
	private static HashMap<String, String> M_ignore = new HashMap<String, String>();
	private static HashMap<String, String> M_reanal = new HashMap<String, String>();
	
	static {
		for (String s : F_Reanal) {
			String s1 = s.toLowerCase();
			M_reanal.put(s1,s1);
		}
		
		for (String s : F_Ignore) {
			String s1 = s.toLowerCase();
			M_ignore.put(s1,s1);
		}
		
	}
	
	
	JComboBox _prim, _alt;
	JTextField _hrTachy, _hrBrady, _numChan;
	JCheckBox _autoChan;
	JButton _oxi;
	private Patient myPatient;
	/**
	 * Copy of section zero, made only for an analyzed patient that is not admin or locked.
	 */
	private Sect savedSect;
	private Semaphore semaphore;
	@Override
	public void focusGained(FocusEvent e) {
	}
	public ScanningCriteriaSettingsDialog(Patient myPatient) {
		this(myPatient, null);
	}
	public ScanningCriteriaSettingsDialog(Patient myPatient, Semaphore semaphore) {
		this.myPatient = myPatient;
		this.semaphore = semaphore;
		try {
			// Blocks until a permit is free; on interruption the error is logged and the dialog is
			// still built.
			if (semaphore != null)
				semaphore.acquire();
		} catch (InterruptedException e) {
			// Should never happen
			logger.error("Should never receive this",e);
		}
		String section = null;
		switch (Variation.getVariation()) {
		case PRO:
			section = "Pro";
			break;
		case ENHANCED_PLUS:
			section = "EnhancedPlus";
			break;
		case ENHANCED:
			section = "Enhanced";
			break;
		default:
			section = "Basic";
			break;
		}

		defaultPanel("$app/setscan.ini", section, myPatient.key());
		// Admin or locked patients get no OK button, and Cancel becomes the default button.
		if (myPatient.isAdminOrLocked()) {
			_res.getOKButton().setVisible(false);
			getRootPane().setDefaultButton(_res.getCancelButton());
		}
		
		_prim    = _res.findComboBoxControl(F_PrimChan);
		_alt     = _res.findComboBoxControl(F_AltChan);
		_hrTachy = _res.text(".HRateTachy", null, false);
		_hrBrady = _res.text(".HRateBrady", null, false);
		_numChan = _res.text(".ProcNumChans", null, false);
		_autoChan = _res.findCheckBoxControl(".ProcAutoChanSelect", false);;
		_oxi = _res.findButtonControl(ECmd.CmdSetOxi.getName(), false);
		test100();
		setupFieldEnable();
		// The oxi button is hidden for an analyzed patient whose oxi file has no data.
		if (_oxi != null && myPatient.isAnalyzed() && !myPatient.getOxiFile().hasData())
			_oxi.setVisible(false);
		testAutoChan();
		if (myPatient.isAnalyzed() && !myPatient.isAdminOrLocked()) {
			Sect sect = this._key.getSectionZero();
			// Copied before the user edits, so ok can list the changed fields against it.
			savedSect = sect.clone();
		}
		setVisible(true);
	}
	
	private void setupFieldEnable() {
		JComponent panel = _res.findControl(".QTCCalculation", FieldInfo.FieldType.combo, false);
		if (panel == null) {
			return;
		}	
		// The QTc calculation combo is enabled only for 12-lead patients.
		if (myPatient.is12Lead()) {
			panel.setEnabled(true);
		}	else {
			panel.setEnabled(false);
		}
	}
	
	void testAutoChan() {
		if (_numChan == null || _autoChan == null)
			return;
		// Auto channel selection is enabled only when the channel count parses to more than 1.
		_autoChan.setEnabled(S.atoi(_numChan.getText()) > 1);
	}
	//--------------------------
	@Override
	public boolean action1(Object o) {
		if (o == _prim || o == _alt) {
			// When a pick makes both channels equal, the other combo moves to (pInd+1)%3. For
			// example, choosing primary 0 while alternate is 0 sets alternate to 1, and choosing
			// alternate 2 while primary is 2 sets primary to 0.
			int pInd = _prim.getSelectedIndex(),
					aInd = _alt.getSelectedIndex(),
					notUsed = (pInd+1) % 3;

			if (o == _prim && pInd == aInd)
				_alt.setSelectedIndex(notUsed);
			if (o == _alt && pInd == aInd)
				_prim.setSelectedIndex(notUsed);
		} else if (_oxi != null && o == _oxi) {
			new SetOxi(myPatient);
		}
		return true;
	}
	@Override
	public void focusLost(FocusEvent e) {
		Component c = e.getComponent();

		if (c instanceof JTextField && c == _numChan) {
			testAutoChan();
		}
	}
	@Override
	public void cancel() {
		if (semaphore != null)
			semaphore.release();
		super.cancel();
	}
	
	@Override
	public boolean ok() {
		boolean Result = super.ok();
		boolean somethingChanged  ;
		boolean	reanal = false;
		try {
			boolean analyzed = myPatient.isAnalyzed();
			boolean wasDirty = wasDirty();
			// Only a successful, dirty edit of an analyzed patient is checked for changes.
			if (Result && wasDirty && analyzed) {
				Sect sect = this._key.getSectionZero();
				List<String> changedFields = sect.getChangedFields(savedSect);
				somethingChanged = false;
				for (String s : changedFields) {
					String s1 = s.toLowerCase();
					if (M_ignore.containsKey(s1)) {
						continue;
					}
					somethingChanged = true;
					if (M_reanal.containsKey(s1)) {
						reanal = true;
						break;
					}
				}
				// If only ignored fields changed, ok returns false without reanalysis or
				// reprocessing.
				if (!somethingChanged) {
					return false;
				}
				if (reanal) {
					// Yes closes any open patient dialog and starts analysis; no adds the saved
					// copy back into the key and writes the key.
					if (YesOrNoUtil.ask("$YN.Reanalyze.SetScan")) {
						if (PatientDialog.patDlgSingleton != null) {
							PatientDialog.patDlgSingleton.dispose();
						}
						Anal.go(true, myPatient);
						return Result;
					} else {
						sect.key().addSect(savedSect);
						this._key.write();
						return Result;
					}
				} else {
					// Non-reanalysis changes reprocess the patient, then the root's previous
					// command is queued again unless it is none.
					Anal.reprocessPat(myPatient);
					RootWindowManager root = ApplicationView.getRoot();
					if (root != null) {
						ECmd previousCommand = root.getPreviousCommand();
						if (previousCommand != null && previousCommand != ECmd.CmdNone) {
							root.add(previousCommand, false);
						}
					}
					return Result;
				}
			}
			return Result;
		} finally {
			// Runs on every return path, but gives the permit back only when super.ok() closed the
			// dialog; it stays open, holding the permit, when validation failed.
			if (semaphore != null && Result)
				semaphore.release();
		}
	}
	@Override
	public boolean valid() {
		if (!super.valid())
			return false;
		String buf = null;
		if (_hrTachy != null && _hrBrady != null) {
			int tachy = S.atoi(_hrTachy.getText()),
					brady = S.atoi(_hrBrady.getText());

			// Tachy must exceed brady; for example tachy 100 with brady 120 fails, shows the error
			// and focuses the tachy field.
			if (tachy <= brady) {
				buf = Format.sprintf(Symbol.Err_SetScan_TachyBrady.getText(), new Parameters().add(tachy).add(brady));
				_hrTachy.requestFocus();
			}
		}
		if (buf != null)
			S.err(buf);
		return buf == null;
	}
	private void test100() {
		String timeReqStr = ".TapeTimeReq";
		JTextField textField = _res.text(timeReqStr, null, false);
		if (!(textField instanceof MText))
			return;
		MText timeReq = (MText)textField;	  
		// Applies only when the Analyze100 setting is on.
		if (null == timeReq || !HolterApplicationModel.model().ini().set().booleanValue("Analyze100", Sect.EFieldReturnBehavior.Fake))
			return;
		Doc doc = timeReq.doc();
		ResData o = _res.getO(timeReqStr, true);
		String buf = o.getXy();
		Parse p = new Parse(buf, ",");
		// The control's position string has four comma parts; when the third is at most 4 it
		// becomes 4.5, e.g. "10,20,4,1" becomes " 10,20,4.5,1", and the panel is laid out again.
		if (p.cnt() == 4 && S.atod(p.get(2)) <= 4.) {
			o.setXy(" "+p.get(0)+","+p.get(1)+","+"4.5,"+p.get(3));
			_res.layoutAndFocus(_pane);
		}
		doc.initTime(true);
		// Shows the stored TapeTimeReq value, converted by MTimeUtils.sb2loc for the doc's type.
		timeReq.setText(MTimeUtils.sb2loc(this._key.getSectionZero().fieldValue("TapeTimeReq"), doc.type(), true));
	}
}
