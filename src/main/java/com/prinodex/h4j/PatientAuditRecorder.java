package com.prinodex.h4j;

import com.prinodex.share.FieldChangeListener;
import com.prinodex.share.Key;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.User;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Appends a record to audit.txt in the patient directory when the patient is closed, if there
 * have been changes to any of the patient's section fields.
 */
public class PatientAuditRecorder implements FieldChangeListener, Observer {
	PurePatient pat;

	boolean hasChanged;
	User	user;
	Set<String> changes = new HashSet<String>();

	public PatientAuditRecorder(PurePatient pat) {
		this.pat = pat;
		pat.addObserver(this);
		pat.addFieldChangeListener(this);
	}

	@Override
	public void fieldChanged(Key key, Sect section, String fieldName, String oldValue, String newValue) {
		// Only the user of the latest change is kept, and the audit record names that user.
		user = H4JFrame.instance.currentUser;
		this.hasChanged = true;
		// Keyed by section/field, so repeated edits of one field are listed once.
		changes.add(section.getName() + "/" + fieldName);
	}

    @Override
	public void update(Observable o, Object arg) {
		// Detaches before writing so the record is written once, at close.
		if (o == pat && arg == Patient.Events.ClosePatient) {
			pat.deleteObserver(this);
			pat.removeFieldChangeListener(this);
			maybeWriteAuditRecord();
		}
		
	}

	/** Append an audit record to the audit file if changes have been made.
	 * The file is created if it does not yet exist.
	 */
	private void maybeWriteAuditRecord() {
		
		if (!hasChanged)
			return;
		
		File patFile = pat.getPatientFile();
		File auditFile = new File(patFile.getParentFile(), "audit.txt");
		try {
			// Opened in append mode, so earlier audit records are kept.
			BufferedWriter fw = new BufferedWriter(new FileWriter(auditFile, true));
			//write audit record
			fw.append("-------------------------------------------------------------------\n");
			fw.append(new Date().toString() + ": user " + user.getUsername() + " id " + user.getUid() + "\n");
			fw.append("changes: ");
			boolean first = true;
			for (String s : getChanges()) {
				if (!first)
					fw.append(", ");
				first = false;
				fw.append(s);
			}
			fw.append("\n");
			fw.close();
		} catch (IOException e) {
			// Any write failure is fatal.
			S.fatal("Failed to open audit file " + auditFile);
		}
	}

	/**
	 * Sorted copy, so the listing order does not depend on HashSet iteration.
	 */
	private List<String> getChanges() {
		List<String> sChanges = new ArrayList<String>(changes.size());
		sChanges.addAll(changes);
		Collections.sort(sChanges);		
		return sChanges;
	}

}
