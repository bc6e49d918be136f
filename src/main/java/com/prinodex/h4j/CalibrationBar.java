/*
 * Tool bar for the calibration window: two radio buttons switch the attached pane between gain and
 * ST views, a two-row table shows per-channel values from the edited calibration, and Cancel or
 * Done close the windows. setPane must be called before a radio button is used, since those
 * actions call into the pane. Done writes the combined gain to the patient and starts a new
 * analysis only when the edited calibration differs from the stored one and the user confirms.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.S;
import com.prinodex.share.TableRow;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public  class CalibrationBar extends Br {
  static final String Prefix = "Bar.Cal.";
  private CalibrationPane _pane;
  private final int _nChans = ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChansSt();
  private final ButtonGroup _radioGroup = new ButtonGroup();
  /**
   * Calibration being edited; beforeAfter() changes its gain array in place.
   */
  private final Patient.Calib _calib = CalibrationWindow.t.calib();
  private final T1 _t1 = new T1();
  private final JTable _table = new JTable(_t1);
  private final JScrollPane _scroll = new JScrollPane();
  private JButton _cancel, _done;
  private JRadioButton[] _radio = new JRadioButton[2];
  private Patient myPatient;
  void setPane(Object o) {_pane = (CalibrationPane)o;}
  boolean isGain() { return _radio[0].isSelected();}
  boolean isSt() { return _radio[1].isSelected();}
  CalibrationBar(Mdi parent, Patient patient) {
    super(parent);
    myPatient = patient;
    tableSetup();
    addTime();
    newBorder();
    _border.add(_radio[0] = Bar.radio(Prefix+"gain"));
    _border.add(_radio[1] = Bar.radio(Prefix+"st"));
    addBorder();
    _radioGroup.add(_radio[0]);
    _radioGroup.add(_radio[1]);
    // The initial selection comes from CalibrationWindow.getSel(), which must be 0 or 1.
    _radio[CalibrationWindow.getSel()].setSelected(true);
    add(_scroll);
    add(_cancel = Bar.button(Prefix+"Cancel"));
    add(_done = Bar.button(Prefix+"Done"));
    _done.setBackground(Color.green);
    // Admin or locked patients can view a calibration but not commit it.
    if(ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) _done.setVisible(false);
  }
  @Override
  protected void action(ActionEvent e, Object o) {
    if (Bar.event(e)) return;
    if (o == _radio[0]) _pane.setGain();
    else if (o == _radio[1]) _pane.setSt();
    else if (o == _cancel) cancel();
    else if (o == _done) done();
    else S.debug(o.toString());
  }
  void cancel() {ApplicationView.getRoot().removeCurrentWindows();}
  /**
   * Both strings are taken before the windows close; equal strings mean nothing changed and
   * nothing is written.
   */
  void done() {
    String cur = _calib.toString(true);
    String prev = ApplicationModelWithPatient.model().getCurrentPatient().getCalibration().toString(true);
    ApplicationView.getRoot().removeCurrentWindows();
    if (cur.equals(prev)) S.ok("$OK.Calibrate.Nochange");
    else if (YesOrNoUtil.ask("$YN.Calibrate.confirm")) {
      ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().setField("Calibration", beforeAfter());
      // Resets ProcAutoStSelect to 0 and writes the patient before the analysis reruns with the
      // calibration flag set.
      ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().setField("ProcAutoStSelect", (long) 0);
      ApplicationModelWithPatient.model().getCurrentPatient().write();
      Anal._isCalibration = true;
      Anal.go(myPatient);
    }
  }
  /**
   * Combines stored and edited gains as fixed point with 2^14 as unity, rounded; e.g. before 100
   * and after 200 give (2560000 + 8192) / 16384 = 156.
   */
  String beforeAfter() {
    int sq = 1 << 14;
    int[] before = ApplicationModelWithPatient.model().getCurrentPatient().getCalibration()._gain;
    int[] after = _calib._gain;
    for (int ia = 0; ia < after.length; ia++) {
      after[ia] = (128*before[ia]*after[ia] + sq/2) / sq;
    }
    return  _calib.toString();
  }
  /**
   * Refills both rows from _calib and redraws the table.
   */
  void updateData() {_t1.fill(); _table.repaint(); _table.revalidate();}
  void update() {setTime();}
  void tableSetup() {
    String[] col2 = {Symbol.Bar_Cal_GainData.getText(), Symbol.Bar_Cal_StData.getText()};
    Dimension dim = new Dimension(S.labelWidth(21), S.hl(3.2));
    _table.setRowSelectionAllowed(false);
    _table.setColumnSelectionAllowed(false);
    _table.setToolTipText(S.help(Prefix + "Table"));
    _scroll.setViewportView(_table);
    _scroll.setPreferredSize(dim);
    TableRow tr = TableRow.setColumn(_table, _scroll, col2);
    tr.setHorizontalAlignment(SwingConstants.LEFT);
  }
  /**
   * Row 0 holds gains and row 1 ST values, with one column per ST channel, headed 1, 2 and so on.
   */
  class T1 extends AbstractTableModel {
    /**
     * Stored gains captured when the model is built, used to scale every later fill.
     */
    final int[] _prev = ApplicationModelWithPatient.model().getCurrentPatient().getCalibration()._gain;
    final Object[][] _data = new Object[2][_nChans];
    @Override
    public int getColumnCount() { return _data[0].length; }
    @Override
    public String getColumnName(int c) { return ""+ (c + 1); }
    @Override
    public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
    @Override
    public int getRowCount() {return _data.length;}
    @Override
    public Object getValueAt(int r, int c) {return _data[r][c];}
    @Override
    public boolean isCellEditable(int r, int c) {return false;}
    @Override
    public void setValueAt(Object v, int r, int c) {
      _data[r][c] = v;
      fireTableCellUpdated(r, c);
    }
    T1() {fill();}
    void fill() {
      int[] _gain = _calib._gain;
      int[][] _st = _calib._st;
      Object[] data = _data[0];
      int[] prev = _prev;
      for (int ia = 0; ia < data.length; ia++) {
        double val = (double) _gain[ia];
        // The shown gain is the edited factor times the stored gain; e.g. 8192 with a stored 100
        // shows 50.00.
        data[ia] = S.dtoa((val*prev[ia]) / (1 << 14), 2);
      }
      if (_data.length < 2) return;
      data = _data[1];
      for (int iCol = 0; iCol < data.length; iCol++) {
        // The difference of two ST points indexes DecRate, so it must be a valid index of that
        // table.
        int delta = _st[2][iCol] - _st[1][iCol];
        data[iCol] = new Integer(MTimeUtils.DecRate[delta]);
      }
    }
  }
}
