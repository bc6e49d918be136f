package com.prinodex.h4j;

import com.prinodex.share.ErrorDialog;
import com.prinodex.share.Key;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PatientListener;
import com.prinodex.share.S;
import com.prinodex.share.User;
import com.prinodex.share.UserDatabase;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;
import com.prinodex.ui.NMTable;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The patient side of the menu on the fixture's recording: new patient, the patient list (open,
 * delete), the patient's information dialog, login and audit, and the start's logging options.
 */
public class PatientJobsTest extends WithRecordingTestBase {

	/**
	 * The information dialog stores the edited fields in the patient file; the recording date,
	 * shown in the other date format of the settings, is stored back as it was.
	 */
	@Test
	public void infoStoresEditedFields() throws Exception {
		Ini ini = HolterApplicationModel.model().ini();
		ini.set().setField("DateFormat", 1);
		ini.setDateFormat();
		try {
			editInfo("Doe", "ID-4711");
		} finally {
			ini.set().setField("DateFormat", 0);
			ini.setDateFormat();
		}
		Key k = new Key(recording.getPatientFile().getPath(), Key.KST.KnoZip);
		Assert.assertEquals("ID-4711", k.getSectionZero().fieldValue("IdNo"));
		Assert.assertEquals("Doe", k.getSectionZero().fieldValue("PatientNameLast"));
		Assert.assertEquals("01-Mar-2024", k.getSectionZero().fieldValue("DateRecorded"));
	}

	/** New takes the first free slot, makes it current and stores what its dialog is given. */
	@Test
	public void newPatientTakesFreeSlot() throws Exception {
		final PatientDialog d = start(ECmd.CmdNew, PatientDialog.class);
		onEdt(new Runnable() {
			public void run() {
				d._res.findTextControl(".PatientNameLast").setText("Newman");
				d._res.findButtonControl("Ok").doClick();
			}
		});
		ended();
		File dir = ApplicationModelWithPatient.model().getCurrentPatient().getPatientDir();
		Assert.assertEquals("2", dir.getName());
		Assert.assertEquals("Newman", new Key(dir.getPath(), "pat.001", Key.KST.KnoZip).getSectionZero()
				.fieldValue("PatientNameLast"));
	}

	/**
	 * Open in the patient list makes the chosen patient current; opening leaves every line of the
	 * patient file's first section a field.
	 */
	@Test
	public void listOpensChosenPatient() throws Exception {
		PatientListEntry e = writePatient("3", "Roe");
		ListPatientDialog d = start(ECmd.CmdOpen, ListPatientDialog.class);
		select(d, e);
		click(button(d, Symbol.Text_Open.getText()));
		ended();
		Patient p = ApplicationModelWithPatient.model().getCurrentPatient();
		Assert.assertEquals(e.getDir().getAbsoluteFile(), p.getPatientDir().getAbsoluteFile());
		Assert.assertEquals("Roe", p.sectionZero().fieldValue("PatientNameLast"));
		for (String line : Files.readAllLines(e.getPatFile().toPath())) {
			if (line.startsWith("["))
				break;
			Assert.assertTrue("not a field: " + line, line.contains("="));
		}
	}

	/**
	 * Delete in the patient list, once confirmed, empties the patient's slot; the current patient
	 * deleted, the work folder's demo patient opens in its place, with no error shown.
	 */
	@Test
	public void listDeletesPatient() throws Exception {
		PatientListEntry e = writePatient("4", "Gone");
		ApplicationModelWithPatient.model().makeCurrentPatient(e);
		ListPatientDialog d = start(ECmd.CmdOpen, ListPatientDialog.class);
		select(d, e);
		click(button(d, Symbol.Patient_List_Delete.getText()));
		click(button(shown(JOptionPane.class), Symbol.ensureSymbol("Text.Yes").getText()));
		click(button(d, Symbol.Text_Cancel.getText()));
		ended();
		Assert.assertFalse(e.getPatFile().exists());
		Assert.assertEquals("demo", ApplicationModelWithPatient.model().getCurrentPatient().getPatientDir().getName());
		for (Window w : Window.getWindows())
			Assert.assertFalse(w instanceof ErrorDialog && w.isShowing());
	}

	/** Preview with no recorder card in a drive asks again; giving up shows no preview. */
	@Test
	public void previewWithoutCardAsksForIt() throws Exception {
		JOptionPane ask = start(ECmd.CmdPreview, JOptionPane.class);
		Assert.assertEquals(Symbol.ensureSymbol("YNC.FlashNotFound").getText(), ask.getMessage());
		click(button(ask, Symbol.ensureSymbol("Text.No").getText()));
		ended();
		for (Window w : Window.getWindows())
			Assert.assertFalse(w instanceof Preview && w.isShowing());
	}

	/**
	 * With the start's login, a patient opened afterwards records who changed which of its fields
	 * in audit.txt when it closes.
	 */
	@Test
	public void loggedInUsersChangeIsAudited() throws Exception {
		new UserDatabase(new File(workDir, "user.db")).addUser("alice", "pw".toCharArray());
		// the start's login (run after the licence check, which the fixture stands in for)
		final LoginDialog login = new LoginDialog(frame, new UserDatabase(new File(workDir, "user.db")));
		later(() -> login.setVisible(true));
		shown(LoginDialog.class);
		onEdt(new Runnable() {
			public void run() {
				login._res.findTextControl("name").setText("alice");
				login._res.findTextControl("pass").setText("pw");
				login._res.findButtonControl("Ok").doClick();
			}
		});
		frame.currentUser = login.getUser();
		PatientListener auditing = null;
		for (int i = 1; auditing == null; i++) {
			Class<?> c = Class.forName(H4JFrame.class.getName() + "$" + i);
			if (PatientAdapter.class.isAssignableFrom(c) && c.getEnclosingConstructor() != null)
				auditing = (PatientListener) c.getDeclaredConstructor(H4JFrame.class).newInstance(frame);
		}
		ApplicationModelWithPatient.model().addPatientListener(auditing);
		try {
			PatientListEntry e = writePatient("5", "Audit");
			ApplicationModelWithPatient.model().makeCurrentPatient(e);
			editInfo("Audit", "ID-5");
			reopenRecording();
			String audit = new String(Files.readAllBytes(new File(e.getDir(), "audit.txt").toPath()));
			Assert.assertTrue(audit, audit.contains(": user alice id 1\nchanges: "));
			Assert.assertTrue(audit, audit.contains("/IdNo"));
		} finally {
			ApplicationModelWithPatient.model().removePatientListener(auditing);
			frame.currentUser = User.UNKNOWN;
		}
	}

	/**
	 * -log logs the program's classes to log/debug.log in the work folder; -log-unknown names the
	 * unknown-symbol log there.
	 */
	@Test
	public void logOptionsAtStart() throws Exception {
		Logger l = Logger.getLogger("com.prinodex");
		Handler[] before = l.getHandlers();
		Level level = l.getLevel();
		try {
			S.init0(new String[] { "-work", workDir.getPath(), "-log", "-log-unknown" });
			Assert.assertEquals(new File(workDir, "UnknownSymbols.txt"), Symbol.getUnknownSymbolLogFile());
			Handler h = l.getHandlers()[before.length];
			Assert.assertTrue(h instanceof FileHandler);
			Assert.assertTrue(new File(workDir, "log/debug.log").isFile());
		} finally {
			for (Handler h : l.getHandlers())
				if (!Arrays.asList(before).contains(h)) {
					l.removeHandler(h);
					h.close();
				}
			l.setLevel(level);
		}
	}

	@After
	public void backToTheRecording() throws Exception {
		reopenRecording();
	}

	/** Edits the current patient's name and ID in its information dialog, and presses Ok. */
	private static void editInfo(final String name, final String id) throws Exception {
		final PatientDialog d = start(ECmd.CmdInfo, PatientDialog.class);
		onEdt(new Runnable() {
			public void run() {
				d._res.findTextControl(".PatientNameLast").setText(name);
				d._res.findTextControl(".IdNo").setText(id);
				d._res.findButtonControl("Ok").doClick();
			}
		});
		ended();
	}

	/** A patient of the slot, as written through the program's Patient. */
	private static PatientListEntry writePatient(String slot, String name) {
		PatientListEntry e = slot(slot);
		Patient p = new Patient(e.getPatFile(), HolterApplicationModel.model().ini().getDefaultConfigFile());
		p.sectionZero().setField("PatientNameLast", name);
		p.close();
		e.updateCache();
		return e;
	}

	private static void select(final Container list, final PatientListEntry e) throws Exception {
		onEdt(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				((NMTable<PatientListEntry>) find(list, NMTable.class)).setSelection(e);
			}
		});
	}
}
