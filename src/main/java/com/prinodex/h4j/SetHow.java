/*
 * Modal settings dialog laid out from $app/sethow.ini and bound to the patient's key. When OK
 * succeeds after edits, the patient is reprocessed through Anal.reprocessPat.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.Feature;
import com.prinodex.share.MDialog;

public class SetHow extends MDialog {
  public SetHow(Patient patient) {
    myPatient = patient;
    // The section argument for defaultPanel is null while AUTOSAVE_7_SETTINGS is active, otherwise
    // "0".
    String sect = Feature.AUTOSAVE_7_SETTINGS.isActive() ? null : "0";
    defaultPanel("$app/sethow.ini", sect, myPatient.key());
    // Admin or locked patients lose the OK button, so Enter falls to Cancel.
    if(myPatient.isAdminOrLocked()) {
      _res.getOKButton().setVisible(false);
      getRootPane().setDefaultButton(_res.getCancelButton());
    }
    setModal(true);
    setVisible(true);
  }

  public boolean ok() {
    boolean Result = super.ok();
    if(Result && wasDirty()) {
      Anal.reprocessPat(myPatient);
    }
    return Result;
  }

  private Patient myPatient;
}
