/*
 * Lets the user pick which annotation parameters are selected and in what order. The constructor
 * reads every parameter value into _parm and the current selection into _sels from sections of
 * Ann.t, and fills _vars with the values not yet selected. action1 moves entries between the two
 * lists and reorders the selection. valid writes the selection back to the "Parameters.select"
 * section, saves it, reinitialises the parameters and may start a helper process. The constructor
 * is private, so run is the way in, and run checks Ann.t and AnnEcg._parm first.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.StrVect;

import java.util.Collections;

import javax.swing.JList;

public class AnnEdit extends MDialog {
  static final String SelVar = "edit.sel";
  static final String OldFn = "ann1old.dat";
  private JList _varList;
  private JList _selList;
  private StrVect _parm = new StrVect(Ann.t.getSection("Parameters").ff("Value", Sect.EFieldReturnBehavior.Fake));
  private StrVect _sels = new StrVect(Ann.t.getSection("Parameters.select").ff("Value", Sect.EFieldReturnBehavior.Fake));
  private StrVect _vars = new StrVect(_parm);

  private AnnEdit() {
    defaultPanel("$app/med/edit.ini");
    // Sorting happens before selected values are removed, so the unselected list stays sorted.
    // Each selected value removes only its first equal entry, so a value that appears twice in
    // _parm can also show up in _vars.
    Collections.sort(_vars, String.CASE_INSENSITIVE_ORDER);

              String var;

    for (int i = 0; i < _sels.size(); i++) {
      var = _sels.getS(i);

      for (int j = 0; j < _vars.size(); j++) {
        if (var.equals(_vars.getS(j))) {
          _vars.remove(j);
          break;
        }
      }
    }

    _varList = _res.listV("vars", _vars, null, true);
    _selList = _res.listV("varSel", _sels, null, true);
    setVisible(true);
  }

  static void run() {
    if (Ann.t == null) {
      S.err("$Err.Ann.Invalid");
    }
    else if(AnnEcg._parm.length < 1) {
      S.err("$Err.Ann.No.Parms");
    }
    else {
      new AnnEdit();
    }
  }

  /**
   * Each selected value becomes a "Value = x" line, and those lines replace the whole
   * "Parameters.select" section before the tables are written and reinitialised.
   */
  public boolean valid() {
    if(super.valid() == false) {
      return false;
    }

    StrList vars = new StrList();

    for (int i = 0; i < _sels.size(); i++) {
      vars.add("Value = " + _sels.getS(i));
    }

    Ann.t.getSection("Parameters.select").rep(vars);
    Ann.t.write(true);
    Ann.t.initParm(false);

    // _labBeg is reset and the panel is refreshed only when the root component is an Mdi.
    if (ApplicationView.getRoot().getComponent() instanceof Mdi) {
      AnnEcg._labBeg = 0;
      ((Mdi)ApplicationView.getRoot().getComponent()).panex().setOld();
    }

    // "janno" is launched with "-old" only if the patient's AnnExFile has data and the old file
    // exists in the patient directory.
    if(ApplicationModelWithPatient.model().getCurrentPatient().getAnnExFile().hasData()) {
      if(S.fileExists(HolterApplicationModel.model().ini().currentPatientFilePath(OldFn))) {
        S.jexec("janno", true, "-old", 512);
      }
    }

    return true;
  }

  public boolean action1(String cmd) {
    int varInd = _varList.getSelectedIndex(); 
    int selInd = _selList.getSelectedIndex(); 
          // Each value is null when its list is empty, so the add and delete branches do nothing
          // in that case.
          String var = (_vars.size() > 0 ? (String)_varList.getSelectedValue() : null); 
          String sel = (_sels.size() > 0 ? (String)_selList.getSelectedValue() : null);

    if(cmd.equals("varadd")) {
      if(var != null) {
        _sels.add(var);
        _vars.remove(varInd);
      }
    }
    else if(cmd.equals("vardel")) {
      if(sel != null) {
        _vars.add(sel);
        _sels.remove(selInd);
      }
    }
    else if(cmd.equals("upsel") || cmd.equals("dnsel") || cmd.equals("topsel")) {
      if(sel != null) {
        // Example with [a,b,c] and selInd 2: add(0,c) gives [c,a,b,c], and remove(3) gives
        // [c,a,b].
        if(cmd.equals("topsel") && selInd > 0) {
          _sels.add(0, sel);
          _sels.remove(selInd + 1);

          selInd = 0;
        }
        else if(cmd.equals("upsel") && selInd > 0) {
          // Example with [a,b,c] and selInd 2: add(1,c) gives [a,c,b,c], remove(3) gives [a,c,b],
          // and the selection moves to 1.
          _sels.add(selInd - 1, sel);
          _sels.remove(selInd-- + 1);
        }
        else if(cmd.equals("dnsel") && selInd < _sels.size() - 1) {
          // Example with [a,b,c] and selInd 0: add(2,a) gives [a,b,a,c], remove(0) gives [b,a,c],
          // and the selection moves to 1.
          _sels.add(selInd + 2, sel);
          _sels.remove(selInd++);
        }

        _selList.setListData(_sels);
        _selList.setSelectedIndex(selInd);
      }
    }
    else if(cmd.equals("varaddall")) {
      _vars = new StrVect();
      _sels = new StrVect(_parm);
      Collections.sort(_sels, String.CASE_INSENSITIVE_ORDER);
    }
    else if(cmd.equals("vardelall")) {
      _sels = new StrVect();
      _vars = new StrVect(_parm);
    }

    // Every "var" command, including the add-all and delete-all commands that replace both
    // vectors, re-sorts _vars, reloads both lists and passes the old indexes through S.range with
    // the new list bounds before selecting them again.
    if(cmd.startsWith("var")) {
      Collections.sort(_vars, String.CASE_INSENSITIVE_ORDER);

      _selList.setListData(_sels);
      _varList.setListData(_vars);
      varInd = S.range(0, _vars.size() - 1, varInd);
      selInd = S.range(0, _sels.size() - 1, selInd);
      _varList.setSelectedIndex(varInd);
      _selList.setSelectedIndex(selInd);
    }

    return false;
  }
}
