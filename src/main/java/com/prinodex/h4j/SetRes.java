/*
 * Display and print settings dialog built from $app/setres.ini for one patient. Its average-QT
 * button appears only in 12 mode for analyzed patients, and its label can be overridden by the
 * AvgQtText setting. Pressing that button first commits the dialog through ok, then runs AvgQT. A
 * successful ok reloads the root view when the 12-strip command is active.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;

import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Window to set what parameters to display and what to print...
 */
public class SetRes extends MDialog  {
  static NMLogger logger = new NMLogger(SetRes.class);

  final private JButton _avgQT;
  private String _avgQTtext;
  private Patient myPatient;

  public SetRes(Patient currentPatient) {
    myPatient = currentPatient;
    defaultPanel("$app/setres.ini", null, currentPatient.key());
    if(currentPatient.isAdminOrLocked()) {
      _res.getOKButton().setVisible(false);
      getRootPane().setDefaultButton(_res.getCancelButton());
    }
    _avgQT = _res.findButtonControl("avgqt");
    if(Opt.optInstance.is12() && currentPatient.isAnalyzed()) {
      // With the Null return behavior, a missing or blank setting leaves the label from the layout
      // file in place.
      _avgQTtext = HolterApplicationModel.model().ini().set().fieldValue("AvgQtText", Sect.EFieldReturnBehavior.Null);
      if(!S.isBlank(_avgQTtext)) {
        _avgQT.setText(_avgQTtext);
      }
    } else {
      _avgQT.setVisible(false);
    }
    setVisible(true);
  }


  public boolean action1(Object o) {
    if(o == _avgQT) {
      // OK runs first so the edited settings are stored before AvgQT uses them.
      ok();
      AvgQT.run(_avgQTtext, myPatient);
    }

    return true;
  }


  void newPat() {
    if(!YesOrNoUtil.askAssumingNo("$YN.Delete"))
      return; // fool-proof

    // The flash question is asked only if the flash file exists; otherwise flash.dat is kept.
    boolean fRmFlash = S.fileExists(HolterApplicationModel.model().ini().flashFn()) ? YesOrNoUtil.askAssumingNo("$YN.Delete.Flash") : false;
    logger.detail("Should remove flash.dat:  " + fRmFlash);
    String curDir = HolterApplicationModel.model().ini().curDir();
    String[] files = new File(curDir).list();
    // The patient is closed before its directory is emptied and reopened afterward.
    myPatient.close();
    for(int ia = 0; ia < files.length; ia++) {
      String file = files[ia];
      // The match is case-insensitive, so "FLASH.DAT" is also kept unless removal was confirmed.
      if(!file.equalsIgnoreCase("flash.dat") || fRmFlash ) {
        S.rm(curDir + "/" + file);
      }
    }
    myPatient.open();
    shutdown();
    // Deferred to the event queue so the patient dialog closes and NP.newPat runs after this
    // dialog's shutdown.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        PatientDialog.patDlgSingleton.close();
        NP.newPat();
      }
    });
  }

  public boolean ok() {
    boolean Result = super.ok();
    if(Result && ApplicationView.getRoot().cmd() == ECmd.Cmd12Strips) {
      ApplicationView.getRoot().setMouseRight(true);
      ApplicationView.getRoot().reload();
    }
    return Result;
  }
}
