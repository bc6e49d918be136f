/*
 * Sets up, once per test class, the PRO variation and an application model whose initial patient
 * is a Patient without a key. The model is installed with setModel before setupInitialPatient
 * runs, so the patient belongs to the installed model. newPatient gives a patient of another
 * folder, which reads section zero from its own in-memory key.
 */
package com.prinodex.test;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Key;
import com.prinodex.share.Sect;
import com.prinodex.share.Variation;

import java.io.File;

import org.junit.BeforeClass;

/**
 * Base of tests that work with the data files of a patient folder. They run behind the licence
 * check, as a PRO installation, with an application model whose current patient has no key. A
 * Patient built without a key (new Patient()) has the working directory as its folder;
 * newPatient gives one of another folder, whose key is a blank one in memory.
 */
public abstract class WithPatientTestBase extends NEMTestBase {

	@BeforeClass
	public static void licenceAndModel() {
		Variation.setVariation(Variation.PRO);
		ApplicationModelWithPatient model = new ApplicationModelWithPatient() {
			@Override
			public void setupInitialPatient() {
				// The keyless Patient, whose folder is the working directory.
				currentPatient = new Patient();
			}
		};
		ApplicationModelWithPatient.setModel(model);
		// Called directly after setModel, so currentPatient is set before any test runs.
		model.setupInitialPatient();
	}

	/**
	 * A patient of folder dir with an empty key; its section zero is the key's first section.
	 */
	protected static Patient newPatient(final File dir) {
		final Key key = new Key();
		return new Patient() {
			{
				// The instance initialiser runs after Patient's constructor, so this patient file
				// and key are the ones the patient keeps.
				patientFile = new File(dir, "pat.001");
				setKey(key);
			}

			@Override
			public Sect sectionZero() {
				return key().getSectionZero();
			}
		};
	}
}
