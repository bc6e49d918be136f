/*
 * Checkbox dialog from $app/setwhat.ini that selects what to display and print. "sel" flips every
 * checkbox at once. "clear" wipes the strip labels after confirmation and then cancels. ok
 * reprocesses the patient after saved edits and re-adds the root window's previous command.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.Feature;
import com.prinodex.share.MDialog;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Window to set what parameters to display and what to print...
 */
public class SetWhat extends MDialog {
  public SetWhat(Patient currentPatient) {
    super();
    myPatient = currentPatient;
    // The section argument is null when AUTOSAVE_PRO_SCREEN is active, otherwise "0".
    String sect = Feature.AUTOSAVE_PRO_SCREEN.isActive() ? null : "0";
    defaultPanel("$app/setwhat.ini", sect, ApplicationModelWithPatient.model().getCurrentPatient().key());
    if(ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
      _res.findButtonControl("sel").setVisible(false);
      _res.getOKButton().setVisible(false);
      getRootPane().setDefaultButton(_res.getCancelButton());
    }
    JButton clear;
    if((clear = _res.findButtonControl("clear", false)) != null) {
      // Clear is hidden for admin or locked patients, for unanalyzed ones, or when
      // ShowClearStripsLabels is 0 (Fake behavior supplies a value when the setting is absent).
      if(ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked() ||
         !ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed() ||
         HolterApplicationModel.model().ini().set().intValue("ShowClearStripsLabels", Sect.EFieldReturnBehavior.Fake) == 0)
      {
        clear.setVisible(false);
      }
    }
    setVisible(true);
  }

  public boolean action1(String cmd) {
    if(cmd.equals("sel")) {
      toggleAllCheckboxes();
    } else if(cmd.equals("clear")) {
      clear();
    }
    return true;
  }

  void toggleAllCheckboxes() {
    // _sel starts false, so the first press checks every box and the second unchecks them all,
    // whatever their individual states were.
    _sel = !_sel;
    JComponent jc;
    // Walks the controls by index until o returns null.
    for(int ia = 0; (jc = _res.o(ia)) != null; ia++) {
      if(jc instanceof JCheckBox)
        ((JCheckBox)jc).setSelected(_sel);
    }
  }

  void clear() {
    if(!YesOrNoUtil.ask("$YN.SetWhat.LabelStrips"))
      return;
    ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().clearLabels();
    // Labels are cleared at once; cancelling then discards any unsaved checkbox changes.
    cancel();
  }

  public boolean ok() {
    boolean Result = super.ok();
    if(Result && wasDirty()) {
      Anal.reprocessPat(myPatient);
    }
    // The previous command is restored even when ok fails.
    RootWindowManager root = ApplicationView.getRoot();
    if(root != null) {
      ECmd previousCommand = root.getPreviousCommand();
      if(previousCommand != null && previousCommand != ECmd.CmdNone) {
        root.add(previousCommand, false);
      }
    }
    return Result;
  }

  boolean _sel;
  private Patient myPatient;
}
