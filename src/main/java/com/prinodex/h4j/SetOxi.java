/*
 * Modal settings dialog built from $app/setoxi.ini. A successful, edited OK reprocesses the
 * patient, but only once that patient has been analyzed.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.MDialog;

public class SetOxi extends MDialog {
  public SetOxi(Patient currentPatient) {
    super();
    myPatient = currentPatient;
    String sect = null;
    // The key and the lock check come from the application model's current patient, while
    // reprocessing uses the patient passed to the constructor.
    defaultPanel("$app/setoxi.ini", sect, ApplicationModelWithPatient.model().getCurrentPatient().key());
    if(ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
      _res.getOKButton().setVisible(false);
      getRootPane().setDefaultButton(_res.getCancelButton());
    }
    setModal(true);
    setVisible(true);
  }

  public boolean ok() {
    boolean Result = super.ok();
    // Unanalyzed patients keep the saved settings but skip reprocessing.
    if(Result && wasDirty() && ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed()) {
      Anal.reprocessPat(myPatient);
    }
    return Result;
  }

  private Patient myPatient;
}
