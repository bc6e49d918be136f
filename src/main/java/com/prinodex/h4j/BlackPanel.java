package com.prinodex.h4j;

import javax.swing.JPanel;

/** Panel with the patient background colour */
public class BlackPanel extends JPanel {
  public BlackPanel() {
  	// The colour is read from the current patient once, at construction.
  	setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
  }
}
