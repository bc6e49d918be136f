/*
 * Supplies a freshly constructed Patient as the initial current patient.
 */
package com.prinodex.h4j;

public class HolterApplicationModel extends ApplicationModelWithPatient {
  @Override
  public void setupInitialPatient() {
    currentPatient = new Patient();
  }
}
