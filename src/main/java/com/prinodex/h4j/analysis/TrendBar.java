/*
 * Builds the trend window's toolbar and read-out fields and routes toolbar events to the trend
 * panel and window. The constructor picks the trend types the combo offers from the product
 * variation and whether the patient has oxygen data, adds the hours combo and the artifact,
 * sleep-period, SVPB and desaturation controls when their conditions hold, then lays out the data
 * fields. update(Buf) fills the read-outs, and the Observer update shows or hides the spo2,
 * desaturation and afib panels when the global trend type changes. setPane must be called before
 * events reach action, setType or setHours, since _pane is assigned only there.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Globals;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.OxiFile;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Feature;
import com.prinodex.share.H;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

/**
 * Display current RR and HR values of the current minute of trend data
 */
public class TrendBar extends Br implements Observer {
	private JPanel _dataPanel;
	private TrendPanel _pane;
	private JComboBox _type, _hours;
	/**
	 * Each button starts as the getNullButton value and keeps it when patient, feature or
	 * variation conditions skip its section; setSelectionAvailable calls setEnabled on all of them
	 * without null checks.
	 */
	private JButton _artifact = getNullButton(), _svpbDis = getNullButton(), _svpbEna = getNullButton(),
			_desatOn = getNullButton(), _desatOff = getNullButton(), _markSleepPeriodOn = getNullButton(),
			_markSleepPeriodOff = getNullButton(), _runSleepPeriod = getNullButton();

	/**
	 * The same holds for these panels; updateButtonsForType toggles their visibility by trend
	 * type.
	 */
	private JPanel desatPanel = getNullPanel(), afibPanel = getNullPanel();

	private JLabel _typeLabel;

	private void addHours() {
		add(_hours = Bar.newCombo("Trend.Hours",
				"Bar.Trend.Hours",
				0));

		int trendWindowHours = Globals.getInstance().getTrendWindowHours();
		// The combo holds strings, so the integer hours are turned into text to select the
		// matching item; hoursVal and setHours parse the selection back.
		_hours.setSelectedItem(trendWindowHours + "");
	}

	private void addHR(JPanel panel) {
		panel.add(_i._hr = Bar.readOnly("999", "Bar.Trend.HR"));
	}

	// ----------------------------------------------------------------------------------------------------
	void setPane(TrendPanel pane) {
		_pane = pane;
	}

	// ----------------------------------------------------------------------------------------------------
	int hoursVal() {
		return S.atoi((String) _hours.getSelectedItem());
	}

	// ----------------------------------------------------------------------------------------------------
	JPanel dataPanel() {
		return _dataPanel;
	}

	// ----------------------------------------------------------------------------------------------------
	void reanal() {
		S.err("WIP");
	}

	private TrendWindow trendWindow;

	// Patient reference used to disable editing buttons for locked patients.
	private Patient myPatient;

	// ----------------------------------------------------------------------------------------------------
	TrendBar(TrendWindow parent, Patient patient) {
		super(parent);
		trendWindow = parent;
		myPatient = patient;
		addTime();
		boolean isOxyPatient = ApplicationModelWithPatient.model().getCurrentPatient().isOxyPatient();

		// The offered types depend on the variation and on oxygen data; in BASIC an oxygen patient
		// gets only Oxy, and the global type is switched to match.
		switch (Variation.getVariation()) {
		case BASIC:
			if (isOxyPatient) {
				setupNormal(TrendWindow.Type.Oxy);
				TrendWindow.type(TrendWindow.Type.Oxy);
			} else {
				setupNormal(TrendWindow.Type.Arrhythmia, TrendWindow.Type.STLevel);
			}
			break;
		case ENHANCED:

			if (isOxyPatient) {
				setupNormal(TrendWindow.Type.Arrhythmia, TrendWindow.Type.Oxy);
			} else {
				setupNormal(TrendWindow.Type.Arrhythmia);
			}
			break;
		case ENHANCED_PLUS:
		case PRO:

			if (isOxyPatient) {
				setupNormal(TrendWindow.Type.Arrhythmia, TrendWindow.Type.STLevel, TrendWindow.Type.Oxy);
			} else {
				setupNormal(TrendWindow.Type.Arrhythmia, TrendWindow.Type.STLevel);
			}
			break;

		}

		// Data fields are added after the controls; Bar.set(this) follows setDataPanel, whose last
		// Bar.set call was given the data panel.
		setTime();
		setDataPanel();
		Bar.set(this);
		// Registering and then calling updateButtonsForType applies the current type now and again
		// on each later TrendWindowType notification.
		Globals.getInstance().addObserver(this);
		updateButtonsForType();

		if (Variation.BASIC.isSelected()) {
			_type.setVisible(false);
			_typeLabel.setVisible(false);
		}

		// Selection-dependent buttons start disabled until setSelectionAvailable(true) is called.
		setSelectionAvailable(false);
	}

	void setDataPanel() {
		JPanel panel;
		// With the basic option the fields go straight onto the bar and _dataPanel stays null, so
		// dataPanel() returns null; otherwise they go into a separate left-aligned panel.
		if (Opt.optInstance.isBasic()) {
			panel = this;
		} else {
			_dataPanel = panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
		}
		Bar.set(panel);
		addHR(panel);

		newBorder();
		_border.add(new JLabel(Symbol.Bar_Trend_Data_RR.getText(), SwingConstants.LEFT));

		_border.add(_i._rrMin = Bar.readOnly("99.99", "Bar.Trend.Data.RRmin"));
		_border.add(_i._rrMax = Bar.readOnly("99.99", "Bar.Trend.Data.RRmax"));
		panel.add(_border);
		Bar.set(panel);

		// Basic shows only HR and RR min/max; the count, ST and slope fields are skipped.
		if (Opt.optInstance.isBasic()) {
			return;
		}

		// Beat counts appear only with the bin option; update(Buf) checks _vpb for null before
		// filling them.
		if (Opt.optInstance.isBin()) {
			newBorder();
			_border.add(_i._vpb = Bar.readOnly("9999", "Bar.Trend.Data.VPB"));
			_border.add(_i._vtac = Bar.readOnly("9999", "Bar.Trend.Data.VTAC"));
			_border.add(_i._svpb = Bar.readOnly("9999", "Bar.Trend.Data.SVPB"));
			_border.add(_i._svt = Bar.readOnly("9999", "Bar.Trend.Data.SVT"));
			panel.add(_border);
			Bar.set(panel);
		}

		addST();
		panel.add(_border);
		addSlope();
		panel.add(_border);
	}

	// ----------------------------------------------------------------------------------------------------

	private void addArtifact() {
		// Artifact marking is offered only for a patient that is neither admin nor locked.
		if (!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
			add(_artifact = Bar.button("Bar.Trend.Artifact"));
		}
		// Sleep-period controls need apnea data and an inactive edit mode; the buttons and the
		// panel are handed to the trend window, where their actions also go.
		if (trendWindow.hasApneaData() && !Feature.EDIT_MODE.isActive()) {
			JPanel apneaPanel = new JPanel();
			apneaPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

			String labelString = Symbol.Bar_Trend_ApneaLabel.getText();
			apneaPanel.add(new JLabel(labelString));
			apneaPanel.add(this._markSleepPeriodOn = Bar.button("Bar.Trend.MarkSleepOn"));
			apneaPanel.add(this._markSleepPeriodOff = Bar.button("Bar.Trend.MarkSleepOff"));
			apneaPanel.add(this._runSleepPeriod = Bar.button("Bar.Trend.RunSleep"));

			add(apneaPanel);

			trendWindow.setSleepButtons(_markSleepPeriodOn, _markSleepPeriodOff);
			trendWindow.setApneaPanel(apneaPanel);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	private void setupNormal(TrendWindow.Type... whichtypes) {
		TrendWindow.Type type = TrendWindow.type();
		// The initial selection index is the current type's ordinal in the full Type enum.
		add(_type = Bar.combo("Trend.Type", whichtypes, "Bar.Trend.Type", type.ordinal()));
		_typeLabel = Bar.labelText();
		// With a single offered type the combo and its label are hidden, since there is nothing to
		// choose.
		if (whichtypes.length > 1) {
			Bar.separator();
		} else {
			_type.setVisible(false);
			Bar.labelText().setVisible(false);
		}
		setupCommon();
	}

	private void setupCommon() {
		addHours();
		Bar.separator();
		addArtifact();
		// afibPanel is taken from newBorder whether or not the SVPB feature is on; the label and
		// buttons are added only when it is.
		afibPanel = newBorder();
		if (Feature.TRENDS_SVPB.isActive()) {
			_border.add(Bar.label("Bar.Trend.Svpb"));
			_border.add(_svpbDis = Bar.button("Bar.Trend.SvpbDis"));
			_border.add(_svpbEna = Bar.button("Bar.Trend.SvpbEna"));
			addBorder();
		}

		addDesat();

		addOxi();
	}

	void addDesat() {
		// Desaturation marking needs oxygen data and a patient that is neither admin nor locked;
		// otherwise desatPanel keeps its getNullPanel value.
		if (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().hasData()
				&& !ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
			desatPanel = newBorder();
			desatPanel.add(Bar.label("Bar.Trend.OxiDesat"));
			desatPanel.add(_desatOn = Bar.button("Bar.Trend.OxiDesatOn"));
			desatPanel.add(_desatOff = Bar.button("Bar.Trend.OxiDesatOff"));
			addBorder(desatPanel);
		}
	}

	// ----------------------------------------------------------------------------------------------------
	@Override
	protected void action(ActionEvent e, Object src) {
		// Bar.event sees the event first, and when it returns true nothing is dispatched here.
		if (Bar.event(e)) {
			return;
		}
		// Dispatch is by source identity; a source matching nothing is only logged.
		if (src == _type) {
			setType();
		} else if (src == _hours) {
			setHours();
		} else if (src == _time) {
			setTimeFromMText();
		} else if (src == _artifact) {
			_pane.artifact();
		} else if (src == _markSleepPeriodOn) {
			trendWindow.markSleepPeriod(true);
		} else if (src == _markSleepPeriodOff) {
			trendWindow.markSleepPeriod(false);
		} else if (src == _runSleepPeriod) {
			trendWindow.runSleepPeriod();
		} else if (src == _svpbEna || src == _svpbDis) {
			// One handler serves each pair of SVPB and desaturation buttons; the boolean separates
			// enable or on from disable or off.
			_pane.afib(src == _svpbEna);
		} else if (src == _desatOn || src == _desatOff) {
			_pane.desat(src == _desatOn);
		} else {
			S.debug(src.toString());
		}
	}

	// ----------------------------------------------------------------------------------------------------
	void setType() {
		TrendWindow.type((TrendWindow.Type) _type.getSelectedItem());
		_pane.setOld();
	}

	// ----------------------------------------------------------------------------------------------------
	void setHours() {

		// TrendApneaGraph's update applies TrendWindowHours notifications to its window width.
		Globals.getInstance().setTrendWindowHours(Integer.parseInt((String) _hours.getSelectedItem()));
		// The pane's beginning resets to 0 when isGTtot holds and to the current offset otherwise,
		// before paintInit, paintResize and setOld run in that order.
		_pane.beg()._v = _pane.isGTtot() ? 0 : Off._cur._v;

		_pane.paintInit();
		_pane.paintResize();
		_pane.setOld();
	}

	// ----------------------------------------------------------------------------------------------------
	void update(TrendData.Buf buf) {
		// Index 0 of _cnts is the heart rate; an artifact value is shown as *** instead of a
		// number.
		int hr = buf._cnts[0];
		boolean isArt = H.isArtHr(hr);
		setTime();
		_i._hr.setText(isArt ? "***" : S.ltoa(hr));
		if (_i._o2min != null) {

			final int ind = _pane.is30() ? 0 : 0;
			final int omin = buf._oxiMin[ind];
			final int omax = buf._oxiMax[ind];
			final int ohr = buf._cnts[8];
			// An artifact minimum blanks min, max and the oxygen heart rate (_cnts[8]) together;
			// the oxygen fields are null-checked.
			if (OxiFile.isArt(omin)) {
				_i._o2min.setText("***");
				_i._o2max.setText("***");
				if (_i._o2hr != null) {
					_i._o2hr.setText("***");
				}
			} else {
				_i._o2min.setText(S.ltoa(omin));
				_i._o2max.setText(S.ltoa(omax));
				if (_i._o2hr != null) {
					_i._o2hr.setText(E.hr2a(ohr));
				}
			}
		}
		// _rrMin is created in setDataPanel before every remaining field, so its absence ends the
		// update.
		if (_i._rrMin == null) {
			return;
		}

		if (isArt) {
			// On an artifact minute every RR, count, ST and slope field shows ***, and count
			// fields absent from the current layout are skipped.
			JTextField f[] = { _i._rrMin, _i._rrMax, _i._vpb, _i._vtac, _i._svpb, _i._svt };
			for (int ia = 0; ia < f.length; ia++) {
				if (f[ia] != null) {
					f[ia].setText("***");
				}
			}

			if (_i._st != null) {
				for (int ia = 0; ia < _i._st.length; ia++) {
					_i._st[ia].setText("***");
					_i._slope[ia].setText("***");
				}
			}

		} else {
			// Scales by 100/180 with integer division, e.g. 144 becomes 80, which dectoa then
			// formats.
			_i._rrMin.setText(S.dectoa(buf._rrMin * 100 / 180));
			_i._rrMax.setText(S.dectoa(buf._rrMax * 100 / 180));

			if (_i._vpb != null) {
				_i._vpb.setText(S.ltoa(buf._cnts[1]));
				_i._vtac.setText(S.ltoa(buf._cnts[2]));
				_i._svpb.setText(S.ltoa(buf._cnts[3]));
				_i._svt.setText(S.ltoa(buf._cnts[4]));
			}

			if (_i._st != null) {
				// Each lead's row holds value pairs, and is30 picks the second pair (elements 2
				// and 3) over the first (0 and 1). The level comes from the first value and the
				// slope from the difference; an artifact in either value blanks both fields.
				final int index = _pane.is30() ? 1 : 0;
				for (int ia = 0; ia < _i._st.length; ia++) {
					final int val1 = buf._st[ia][index * 2];
					final int val2 = buf._st[ia][index * 2 + 1];
					final int v1 = E.stConvert(val1);
					final int v2 = E.stConvert(val2 - val1);
					isArt = H.isArt(val1) || H.isArt(val2);

					_i._st[ia].setText(isArt ? "***" : S.dectoa(v1));
					_i._slope[ia].setText(isArt ? "***" : S.dectoa(v2));
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------
	void setTimeFromMText() {
		String val = _time.getText();
		// A valid typed time is made relative to the patient's beginning, stored as the current
		// offset and the pane syncs to it; an invalid entry is overwritten by setTime.
		if (MTimeUtils.valid(val, false, false)) {
			Off off = new Off(val);
			off._v -= ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
			Off._cur.set(off);

			_pane.sync();
		} else {
			setTime();
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only TrendWindowType is acted on; other variables are ignored.
		if (arg instanceof Globals.Variable) {
			switch ((Globals.Variable) arg) {
			case TrendWindowType:
				updateButtonsForType();
				break;
			}
		}
	}

	private void updateButtonsForType() {
		// The early return needs both spo2Panel and desatPanel to be null; afibPanel is not
		// checked.
		if (spo2Panel == null && desatPanel == null) {
			return;
		}

		// Arrhythmia shows only afibPanel, STLevel hides all three, and Oxy shows spo2Panel and
		// desatPanel.
		switch (Globals.getInstance().getTrendWindowType()) {
		case Arrhythmia:
			spo2Panel.setVisible(false);
			desatPanel.setVisible(false);
			afibPanel.setVisible(true);
			break;
		case STLevel:
			spo2Panel.setVisible(false);
			desatPanel.setVisible(false);
			afibPanel.setVisible(false);
			break;
		case Oxy:
			spo2Panel.setVisible(true);
			desatPanel.setVisible(true);
			afibPanel.setVisible(false);
			break;
		}
	}

	// Enables the selection-dependent buttons; the SVPB buttons stay
	// disabled for locked patients.
	public void setSelectionAvailable(boolean isAvailable) {
		_desatOn.setEnabled(isAvailable);
		_desatOff.setEnabled(isAvailable);
		_artifact.setEnabled(isAvailable);
		// Lock state comes from the patient given to the constructor; the desaturation and
		// artifact buttons follow isAvailable alone.
		final boolean unlocked = !myPatient.isAdminOrLocked();
		_svpbDis.setEnabled(isAvailable && unlocked);
		_svpbEna.setEnabled(isAvailable && unlocked);
	}
}
