/*
 * Edits the "spectral" section of the patient key. diffindlim holds a low and a high token, and
 * rangebeg and rangeend each hold seven space-separated values. setup splits these into text
 * fields, and save rebuilds the strings before handing off to the base save. The "run now" button
 * commits the dialog and then starts a spectral run on the current patient.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.AnalSave;
import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Edit spectral analysis range and params
 */
public class SetSpec extends MDialog {
  static final String SpecSect = "spectral";
  static final String SpecLoHi = "diffindlim";
  static final String[] SpecRange = {"rangebeg", "rangeend"};

  /**
   * One row per SpecRange entry (begin, end), with seven cells each; setup fills every cell, so
   * save relies on it having run.
   */
  JTextField[][] _specRan = new JTextField[2][7];
  JTextField _specLo;
  JTextField _specHi;
  JButton _runNow; // run now button

  public SetSpec(Patient currentPatient) {
    super();
    myPatient = currentPatient;
    String sect = null;
    defaultPanel("$app/setspec.ini", sect, ApplicationModelWithPatient.model().getCurrentPatient().key());
    // The false argument lets a layout without this button return null, which the check below
    // handles.
    _runNow = _res.findButtonControl("runnow", false);
    if(_runNow != null) {
      if(!currentPatient.isAnalyzed())
        _runNow.setVisible(false);
      if(currentPatient.isAdminOrLocked())
        _runNow.setEnabled(false);
    }
    if(currentPatient.isAdminOrLocked()) {
      _res.getOKButton().setVisible(false);
      getRootPane().setDefaultButton(_res.getCancelButton());
    }
    setup();
    setVisible(true);
  }

  
  public boolean action1(Object o) {
    if(o == _runNow) {
      ok();
      // ok stores the edited ranges first so the run uses them.
      AnalSave.doSpectralRun(ApplicationModelWithPatient.model().getCurrentPatient(), 1);
    }
    return true;
  }

  public void save() {
    StringBuffer sb = new StringBuffer();
    Sect sect = _key.getSection(SpecSect);
    // Stored as "lo hi" with one space, matching the two tokens setup reads back.
    sect.setField(SpecLoHi, _specLo.getText() + " " + _specHi.getText());
    String buf;
    for(int ia = 0; ia < SpecRange.length; ia++) {
      sb.setLength(0);
      for(int ib = 0; ib < _specRan[ia].length; ib++) {
        buf = _specRan[ia][ib].getText();
        // Values shorter than six characters are left-padded to width six; for example "12"
        // becomes four spaces plus "12 ". Longer values are written unpadded.
        if(buf.length() < 6)
          sb.append("      ".substring(0, 6 - buf.length()));
        sb.append(buf + " ");
      }
      // The row always has seven cells, so there is always a trailing space to drop.
      sb.setLength(sb.length() - 1); // rm the last space
      sect.setField(SpecRange[ia], sb.toString());
    }
    super.save();
  }

  void setup() {
    Sect sect = _key.getSection(SpecSect);
    StringTokenizer st = new StringTokenizer(sect.fieldValue(SpecLoHi));
    // A missing token gives a null initial text, for example when diffindlim holds only one value.
    _specLo = _res.text(SpecLoHi + "lo", st.hasMoreElements() ? st.nextToken() : null, true); // have border
    _specHi = _res.text(SpecLoHi + "hi", st.hasMoreElements() ? st.nextToken() : null, true);
    _specHi.setToolTipText(_specLo.getToolTipText());
    String buf;
    for(int ia = 0; ia < SpecRange.length; ia++) {
      st = new StringTokenizer(sect.fieldValue(SpecRange[ia]));
      for(int ib = 0; ib < _specRan[ia].length; ib++) {
        buf = st.hasMoreElements() ? st.nextToken() : null;
        // Each cell's control name is built from "spec", the row index and the column index.
        _specRan[ia][ib] = _res.text("spec" + ia + S.ltoa(ib), buf, true);
        _specRan[ia][ib].setColumns(6);
        // Only the first cell of each row carries its own tooltip; the other six copy it.
        if(ib > 0) _specRan[ia][ib].setToolTipText(_specRan[ia][0].getToolTipText());
      }
    }
  }

  private Patient myPatient;
}
