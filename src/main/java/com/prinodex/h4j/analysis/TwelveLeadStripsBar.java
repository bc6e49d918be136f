/*
 * Builds the control bar for the lead-strip window and routes its events to the strip panel and
 * the patient's lead file. The constructor lays out a top row of time, scan, optional expand,
 * gain, grid, strip edit buttons and a lead-column chooser. It also builds a second row, returned
 * by bot, holding sort or position, the selection and measurement radios, the heart-rate controls
 * and the XML buttons. Mode changes are written to TwelveLeadStrips' static settings, and most
 * actions end with _pane.setOld() so the panel redraws. action uses _pane, which only setPane
 * assigns. HrSet is a dialog for editing the current record's heart rate.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.L1E;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.CP;
import com.prinodex.share.H;
import com.prinodex.share.MDialog;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TwelveLeadStripsBar extends Br 
{
  static NMLogger logger = NMLogger.getLogger(TwelveLeadStripsBar.class);
  /**
   * Indexes into _measRad and _selRad, matching the 0/1 values kept in TwelveLeadStrips._meas and
   * _sel.
   */
  static final int MeasActual = 0;	
  static final int MeasAvg = 1;	 
  static final int SelQRS = 0;
  static final int SelSt = 1;
  static final String F_Sort = "Lead.Sort";
  static final String F_Select = "Lead.Select";

  /**
   * Labels for _excl: update shows ExclIncl when the current record is skipped and ExclExcl
   * otherwise.
   */
  static final String ExclExcl = S.ifAnd("Bar.L1.Excl.Excl");
  static final String ExclIncl = S.ifAnd("Bar.L1.Excl.Incl");

  private TwelveLeadStripsPanel _pane;
  private final JTextField _index; // Current record
  private final JTextField _hrT;
  private final JCheckBox _grid;
  private final JButton _ref;	// Set Reference values
  private final JButton _keepCal;	// Save Calibration
  private final JButton _excl;	// Exclude current record
  private final JButton _edit;
  private final JButton _hrB;
  private final JComboBox _sort;
  private final JComboBox _gain;
  private final JPanel _bot = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
  private final ButtonGroup _measGrp = new ButtonGroup();
  private final ButtonGroup _selGrp = new ButtonGroup();
  private final ButtonGroup _colGrp = new ButtonGroup();
  private final JRadioButton[] _measRad = new JRadioButton[2];
  private final JRadioButton[] _selRad = new JRadioButton[2];
  private final JRadioButton[] _colRad = new JRadioButton[4];
  JButton _export,_xml;
  private Patient myPatient;

  void setPane(Object o) {
    _pane = (TwelveLeadStripsPanel)o;
  }

  JComboBox getSort()   {
    return _sort;
  }

  JPanel bot() {
    return _bot  ;
  }

  boolean isQrs() {
    return _selRad[TwelveLeadStripsBar.SelQRS].isSelected();
  }

  boolean isSt() {
    return _selRad[TwelveLeadStripsBar.SelSt].isSelected();
  }

  boolean isActual() {
    return _measRad[TwelveLeadStripsBar.MeasActual].isSelected();
  }

  boolean isAvg() {
    return _measRad[TwelveLeadStripsBar.MeasAvg].isSelected();
  }

  public void keep(boolean v) {
    _keepCal.setEnabled(v);
  }

  TwelveLeadStripsBar(Mdi parent, Patient currentPatient) {
    super(parent);
    myPatient = currentPatient;
    addTime();
    add(scanButton());
    // Files from3 get no expand button; TwelveLeadStrips.expand reports them as expanded.
    if (!myPatient.getLeadFile().from3()) {
      add(expandButton());
    }
    add(_gain = Bar.newCombo("Page.Gain", "Bar.Page.Gain", myPatient.getGain()));
    add(_grid = Bar.newCheckbox("Bar.L1.Grid", true, TwelveLeadStrips.getGrid()));
    // Admin or locked patients cannot change gain, and the strip edit buttons built next are
    // created but never added for them.
    if (myPatient.isAdminOrLocked()) _gain.setEnabled(false);
    newBorder();
    _edit = Bar.button(Symbol.Bar_L1_Edit.name());
    _ref = Bar.button(Symbol.Bar_L1_Ref.name());
    _keepCal = Bar.button(Symbol.Bar_L1_KeepCal.name());
    _excl = Bar.button(Symbol.Bar_L1_Excl_Excl.name());
    if (!myPatient.isAdminOrLocked()) 
    {
      _border.add(new JLabel(Symbol.Bar_L1_Strip.getText(), SwingConstants.LEFT));
      _border.add(_edit);
      _border.add(_ref);
      _border.add(_keepCal);
      _border.add(_excl);
    }
    addBorder();
    // For from3 files a label replaces the column chooser; the four radio buttons are still
    // created, unattached and ungrouped, so getCol and setCol keep working, and column 2 is
    // forced.
    if (myPatient.getLeadFile().from3()) 
    {
      String text = Symbol.L12_3lead.getText();
      JLabel label = new JLabel(text);
      for (int i = 0; i < _colRad.length; i++) 
      {
        _colRad[i] = new JRadioButton("");
      }
      TwelveLeadStrips.setCol(2);
      _colRad[2].setSelected(true);
      label.setFont(E.Font20Bold);
      add(label);
    } 
    else 
    {
      Font font = E.Font10Bold;
      {
        // Three rows of four cells: the radio buttons for columns 0 to 3 fill the first row, and
        // labels for leads L[4] to L[11] fill the other two. The preferred height is cut to 72
        // percent, so 100 pixels becomes 72.
        GridLayout gl = new GridLayout(3, 4, 0, 0) 
        {
          public Dimension preferredLayoutSize (Container parent) 
          {
            Dimension d;
            synchronized (parent.getTreeLock()) 
            {
              logger.debug("Have lock on " + parent.getTreeLock() );
              d = super.preferredLayoutSize(parent);
              d.height = (d.height * 72) / 100;
            }
            return d;
          }
        };
        _border = new JPanel(gl) {
          public Insets getInsets() {
            return new Insets(5, 2, 2, 2);
          }
        };
        _border.setBorder(BorderFactory.createLoweredBevelBorder());
        Bar.set(_border);
      }
      for (int i = 0; i < _colRad.length; i++) 
      {
        String text = Symbol.ensureSymbol("L12.L." + LeadFile.P[i]).getText();
        JRadioButton b = _colRad[i] = Bar.radio(text);
        b.setText(b.getText());
        b.setFont(font);
        b.setHorizontalAlignment(SwingConstants.RIGHT);
        _border.add(b);
        _colGrp.add(b);
      }
      for (int i = 1; i < 3; i++) 
      {
        for (int p = 0; p < 4; p++) 
        {
          String txt = Symbol.ensureSymbol(LeadFile.L[i*4+p]).getText();
          JLabel b = new JLabel(txt + " ", SwingConstants.RIGHT);
          b.setForeground( _colRad[0].getForeground() );
          b.setFont(font);
          _border.add(b);
        }
      }
      addBorder();
      // Restores the column kept in the shared setting.
      _colRad[TwelveLeadStrips.getCol()].setSelected(true);
    }
    Bar.set(_bot);
    // Sort
    _bot.add(_sort = Bar.newCombo(F_Sort, "Bar.L1.Sort", TwelveLeadStrips.getSort()));
    // XML files hide the sort combo and its label and show only the position field, which a
    // single-strip file hides too; update replaces the field's initial text.
    if (myPatient.getLeadFile().isXML()) 
    {
      _sort.setVisible(false);
      Bar.labelText().setVisible(false);
      _bot.add(_index = Bar.readOnly("12/12", null));
      if (myPatient.getLeadFile().isOneStrip())
        _index.setVisible(false);
    } 
    else _bot.add(_index = Bar.readOnly("12345/12345", null));
    newBorder();
    for (int i = 0; i < _selRad.length; i++) {
      _border.add(_selRad[i] = Bar.radio("Bar.L1.sel." + i));
      _selGrp.add(_selRad[i]);
    }
    _bot.add(_border);
    Bar.set(_bot);
    // Measured ?
    newBorder();
    for (int i = 0; i < _measRad.length; i++) 
    {
      _border.add(_measRad[i] = Bar.radio("Bar.L1.meas." + i));
      _measGrp.add(_measRad[i]);
    }
    _bot.add(_border);
    newBorder();
    _border.add(_hrB = Bar.button("Bar.L1.HR"));
    _border.add(_hrT = Bar.readOnly("1234", null));
    _bot.add(_border);
    Bar.set(_bot);
    if (Variation.BASIC.isSelected()) {
      _border.setVisible(false);
    }
    _border.setVisible(true);
    _ref.setVisible(true);
    // Measurement is forced to average here, so the average radio is selected below whatever init
    // loaded, and testSt then enables the ST selection.
    TwelveLeadStrips.setMeas(1);
    // XML files lose scan and exclude, and gain export and XML buttons plus a label with the
    // file's settings.
    if (myPatient.getLeadFile().isXML()) 
    {
      _scan.setVisible(false);
      _excl.setVisible(false);
      _bot.add(_export = Bar.button("Bar.L1.Export"));
      _bot.add(_xml = Bar.button("Bar.L1.XML"));
      _bot.add(new JLabel(myPatient.getLeadFile().settings()));
    }
    Bar.set(_bot);
    _selRad[TwelveLeadStrips.getSel()].setSelected(true);
    _measRad[TwelveLeadStrips.getMeas()].setSelected(true);
    // Keep-calibration stays disabled until keep(true) enables it.
    _keepCal.setEnabled(false);
    testSt();
  }

  void setAvg() {
    _measRad[TwelveLeadStripsBar.MeasAvg].doClick();
    _pane._isAvg = true;
    TwelveLeadStrips.setMeas(TwelveLeadStripsBar.MeasAvg);
    testSt();
  }

  void actualEnable(boolean v) {
    _measRad[TwelveLeadStripsBar.MeasActual].setEnabled(v);
  }

  /**
   * ST selection is offered only for averaged measurement.
   */
  void testSt() {
    _selRad[TwelveLeadStripsBar.SelSt].setEnabled(isAvg());
  }

  protected void action(ActionEvent e, Object src) {
    // Events that Bar.event handles stop here.
    if (Bar.event(e)) {
      return;
    }
    if (src == _expand) setExpand();
    else if (src == _excl) excl();
    else if (src == _ref) _pane.setRef();
    else if (src == _export) export();
    else if (src == _xml) xml();
    else if (src == _hrB) hrSet();
    else if (src == _scan) {
      Graph.setAuto(_scan, _pane);
      _pane.setOld();
    } else if (src == _sort) {
      // The new index becomes the shared sort setting, and the lead file is reordered before the
      // redraw.
      TwelveLeadStrips.setSort(_sort.getSelectedIndex());
      (myPatient.getLeadFile()).resort();
      _pane.setOld();
    } else if (src == _edit) {
      new L1E(myPatient);
      _pane.setOld();
    } else if (src == _gain) {
      myPatient.setGain(_gain.getSelectedIndex());
      _pane.setOld();
    } else if (src == _grid) {
      TwelveLeadStrips.setGrid(!TwelveLeadStrips.getGrid());
      _pane.setOld();
    } else if (src == _keepCal) {
      (myPatient.getLeadFile()).put();
      _pane.setOld();
    } else if (src == _time) {
      if (timeFld2time()) {
        _pane.sync();
      }
    } else { // Radio buttons
      int i;
      for (i = 0; i < _colRad.length; i++) {
        if (src != _colRad[i]) {
          continue;
        }
        TwelveLeadStrips.setCol(i);
        // In the many-strip view a column change goes through calSel instead of a plain redraw.
        if (_pane.isMany())
          _pane.calSel();
        else
          _pane.setOld();
        break;
      }
      for (i = 0; i < _selRad.length; i++) {
        if (src == _selRad[i]) {
          TwelveLeadStrips.setSel(i);
          testSt();
          _pane.setOld();
          break;
        }
      }
      for (i = 0; i < _measRad.length; i++) {
        if (src == _measRad[i]) {
          // The clicked radio is already selected, so isAvg gives the new mode. Switching to
          // actual while ST is selected falls back to QRS, because testSt is about to disable ST.
          _pane._isAvg = isAvg();
          TwelveLeadStrips.setMeas(i);
          if (isActual() && isSt()) {
            TwelveLeadStrips.setSel(TwelveLeadStripsBar.SelQRS);
            _selRad[TwelveLeadStripsBar.SelQRS].setSelected(true);
          }
          testSt();
          _pane.measChanged();
          _pane.setOld();
          break;
        }
      }
    }
  }

  void setCol(int ind) {
    // Wraps into 0 to 3, so 5 selects column 1.
    ind %= 4;
    _colRad[ind].setSelected(true);
    TwelveLeadStrips.setCol(ind);
  }

  int getCol() {
    int result = 0;
    // Returns the first selected column, or 0 when none is selected.
    for (int i = 0; i < _colRad.length; i++) {
      if (_colRad[i].isSelected()) {
        result = i;
        break;
      }
    }
    return result;
  }

  void update() {
    setTime();
    // The position is 1-based: sort number 0 of 40 records shows 1/40.
    _index.setText("" + (myPatient.getLeadFile()._cur._sortNo + 1) + "/" + myPatient.getLeadFile()._records.length);
    _excl.setText(myPatient.getLeadFile()._cur.isSkip() ? TwelveLeadStripsBar.ExclIncl : TwelveLeadStripsBar.ExclExcl);
    hrDisp();
  }

  void setExpand() {
    expandXOR();
    _pane.setExpand();
  }

  void excl() {
    LeadFile.LeadRecord r = (myPatient.getLeadFile())._cur;
    // Toggles exclusion: a skipped record is set to 0 and any other to 2, and the change is
    // written to the file.
    r.setSkip(r.isSkip() ? 0 : 2);
    (myPatient.getLeadFile())
        .writeSkip(r);
    _pane.setOld();
  }

  private void xml() 
  {
    // The current averages are saved first; then l2x runs with the patient directory, the work lib
    // directory and -done.
    xmlSaveActual();
    S.jexec ( "l2x", true, S.argv() + " -dir " + HolterApplicationModel.model().ini().curDir() + 
        " -lib "+ S.buildFileName ( S.dirWork(), "lib") + " -done", 512) ;
  }

  private void xmlSaveActual() 
  {
    LeadFile.LeadRecord r = (myPatient.getLeadFile())._cur;
    // Copies the absolute average values into the actual-values row at rc2ind(1, 0), over the
    // length of row 0. It then saves the record and marks the patient as edited through IsEdit.
    int actInd = LeadFile.rc2ind(1, 0);
    for (int i = 0; i < r._act[0].length; i++) {
      r._act[actInd][i] = (short) Math.abs(r._avg[i]);
    }
    (myPatient.getLeadFile()).put();
    myPatient.sectionZero().setField("IsEdit", 1L);
  }

  private void export() 
  {
    // Export requires at least one saved record in the lead H file; otherwise an error is shown
    // and nothing changes.
    if (myPatient.getLeadHFile().recordCount() < 1)
    {
      S.err("$Err.L1.Export.Save1");
      return;
    }
    // These six files are touched before runit and removed after it.
    String files[] = { myPatient.getBeatFile().fname(), myPatient.getStripFile().fname(), myPatient.getHourFile().fname(), myPatient.getMinuteFile().fname(),
                       myPatient.getStEventFile().fname(), myPatient.getTemplFile().fname() };
    String tmpPath = HolterApplicationModel.model().ini().currentPatientFilePath("lead.002");
    LeadFile.LeadRecord r = (myPatient.getLeadFile())._cur;
    // Truncation length, the end of the current record (its 902-byte header and 24 bytes a
    // sample of the XML file), is taken before anything is rescaled.
    int len = r._seekPos + 902 + 24 * r._numSamps;
    int rate = (myPatient.getLeadFile()).sampRate();
    xmlSaveActual();
    S.rm(HolterApplicationModel.model().ini().currentPatientFilePath("dumpint.txt"));
    for (int i = 0; i < files.length; i++) {
      S.touch(files[i]);
    }
    // The lead file is backed up to lead.002 before rescaling, so the scaled and truncated values
    // exist on disk only while runit runs. Afterwards the backup is copied back, the file is
    // reopened and the copy is deleted.
    CP.cp(((myPatient.getLeadFile()).fname()), tmpPath, CP.Fatal);
    for (int i = 0; i < r._avg.length; i++) {
      // Multiplies by 720 and then divides by rate in integer arithmetic: at rate 180 a value of
      // 100 becomes 400, and at rate 720 values stay the same.
      r._avg[i] = (short) (r._avg[i] * 720 / rate);
    }
    for (int i = 0; i < r._act.length; i++) {
      for (int j = 0; j < r._act[0].length; j++) {
        r._act[i][j] = (short) (r._act[i][j] * 720 / rate);
      }
    }
    (myPatient.getLeadFile()).put();
    (myPatient.getLeadFile()).setLength(len);
    (myPatient.getLeadFile()).close();
    S.jexec("runit", true, null, 512, "-work", S.dirWork());
    for (int i = 0; i < files.length; i++) {
      S.rm(files[i]);
    }
    myPatient.resetCommentAndReportFiles();
    CP.cp(tmpPath, (myPatient.getLeadFile()).fname(), CP.Fatal);
    (myPatient.getLeadFile()).open();
    S.rm(tmpPath);
  }

  private void hrSet() {
    // The dialog starts from the displayed rate; update then refreshes the fields from the record.
    new HrSet(((myPatient.getLeadFile()))._cur, S.atoi(_hrT.getText()));
    update();
  }

  private void hrDisp() {
    LeadFile.LeadRecord r = (myPatient.getLeadFile())._cur;
    int hr = r._hr;
    String str = E.hr2a(hr);
    // When H.isArtHr flags the stored rate, the rate is recomputed from the gap between average
    // points 5 and 2. Sample rate 180 and a gap of 160 give (10800 + 90) / 160 = 68; a gap of 0 or
    // less shows ***.
    if (H.isArtHr(hr)) {
      hr = Math.abs(r._avg[5]) - Math.abs(r._avg[2]);
      str = hr <= 0 ? "***" : E.hr2a(((myPatient.getLeadFile()).sampRate() * 60 + (myPatient.getLeadFile()).sampRate() / 2) / hr);
    }
    _hrT.setText(str);
  }

  /**
   * Dialog that takes a typed heart rate for one record or offers one derived from the beat two
   * after the record's beat; save writes the entered value to the record.
   */
  public class HrSet extends MDialog
  {
    final int _hr2;	// hr from the interval to the beat 2 later
    final LeadFile.LeadRecord _r;
    final JTextField _hrT;
    final JButton _hr2B;

    public HrSet(LeadFile.LeadRecord r, int hr) {
      defaultPanel("$app/12edit.ini", "hr", null);
      _r = r;
      _hrT = _res.text("Bar.L1.HrEdit", S.ltoa(hr), true);
      Patient p = ((TwelveLeadStripsBar.this)._parent).getMyPatient();
      BeatFile beatFile = p.getBeatFile();
      beatFile.beat(_r.toOff());
      // Within four beats of the end of the beat list, or when the gap is under 1, the value falls
      // back to 60. Otherwise it is 21600 divided by the gap, so a gap of 300 gives 72.
      if (beatFile.r()._recNo >= beatFile.big().size() - 4)
        _hr2 = 60;
      else {
        int off = beatFile.big().get(beatFile.r()._recNo + 2)._off - beatFile.r()._off;
        _hr2 = off < 1 ? 60 : 21600 / off;
      }
      _hr2B = _res.findButtonControl("Bar.L1.HR2rr");
      String fmt = _hr2B.getText();
      // The button's own text serves as a format string and is filled with _hr2.
      _hr2B.setText(Format.sprintf(fmt, new Parameters().add(_hr2)));
      setVisible(true);
    }

    public boolean action1(Object o) {
      // Pressing the button copies _hr2 into the text field, replacing any typed value.
      if (o == _hr2B) {
        _hrT.setText(S.ltoa(_hr2));
      }
      return true;
    }

    public void save() {
      _r.setHr(S.atoi(_hrT.getText()), true);
    }
  }
}
// End TwelveLeadStripsBar
