package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PatientListener;
import com.prinodex.share.S;
import com.prinodex.share.User;
import com.prinodex.share.UserDatabase;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;
import com.prinodex.ui.NMTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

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
		Thread t = inBackground(ECmd.CmdNew);
		final PatientDialog d = await(PatientDialog.class);
		onEdt(new Runnable() {
			public void run() {
				d._res.findTextControl(".PatientNameLast").setText("Newman");
				d._res.findButtonControl("Ok").doClick();
			}
		});
		join(t);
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
		Thread t = inBackground(ECmd.CmdOpen);
		ListPatientDialog d = await(ListPatientDialog.class);
		select(d, e);
		click(d, Symbol.Text_Open.getText());
		join(t);
		Patient p = ApplicationModelWithPatient.model().getCurrentPatient();
		Assert.assertEquals(e.getDir().getAbsoluteFile(), p.getPatientDir().getAbsoluteFile());
		Assert.assertEquals("Roe", p.sectionZero().fieldValue("PatientNameLast"));
		for (String line : Files.readAllLines(e.getPatFile().toPath())) {
			if (line.startsWith("["))
				break;
			Assert.assertTrue("not a field: " + line, line.contains("="));
		}
	}

	/** Delete in the patient list, once confirmed, empties the patient's slot. */
	@Test
	public void listDeletesPatient() throws Exception {
		PatientListEntry e = writePatient("4", "Gone");
		Thread t = inBackground(ECmd.CmdOpen);
		final ListPatientDialog d = await(ListPatientDialog.class);
		select(d, e);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button(d, Symbol.Patient_List_Delete.getText()).doClick();
			}
		});
		click(await(JOptionPane.class), Symbol.ensureSymbol("Text.Yes").getText().replace("&", ""));
		click(d, Symbol.Text_Cancel.getText());
		join(t);
		Assert.assertFalse(e.getPatFile().exists());
	}

	/** Preview with no recorder card in a drive asks again; giving up shows no preview. */
	@Test
	public void previewWithoutCardAsksForIt() throws Exception {
		Thread t = inBackground(ECmd.CmdPreview);
		JOptionPane ask = await(JOptionPane.class);
		Assert.assertEquals(Symbol.ensureSymbol("YNC.FlashNotFound").getText(), ask.getMessage());
		click(ask, Symbol.ensureSymbol("Text.No").getText().replace("&", ""));
		join(t);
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
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				login.setVisible(true);
			}
		});
		await(LoginDialog.class);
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
	public void reopenRecording() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				for (PatientListEntry e : ApplicationModelWithPatient.model().getPatientList())
					if (e.getDir().getName().equals("1"))
						recording = ApplicationModelWithPatient.model().makeCurrentPatient(e);
			}
		});
	}

	/** Edits the current patient's name and ID in its information dialog, and presses Ok. */
	private static void editInfo(final String name, final String id) throws Exception {
		Thread t = inBackground(ECmd.CmdInfo);
		final PatientDialog d = await(PatientDialog.class);
		onEdt(new Runnable() {
			public void run() {
				d._res.findTextControl(".PatientNameLast").setText(name);
				d._res.findTextControl(".IdNo").setText(id);
				d._res.findButtonControl("Ok").doClick();
			}
		});
		join(t);
	}

	/** A patient of the slot, as written through the program's Patient. */
	private static PatientListEntry writePatient(String slot, String name) {
		HolterApplicationModel model = (HolterApplicationModel) ApplicationModelWithPatient.model();
		for (PatientListEntry e : model.getPatientList())
			if (e.getDir().getName().equals(slot)) {
				Patient p = new Patient(e.getPatFile(), model.ini().getDefaultConfigFile());
				p.sectionZero().setField("PatientNameLast", name);
				p.close();
				e.updateCache();
				return e;
			}
		throw new AssertionError("no slot " + slot);
	}

	private static void select(final Container list, final PatientListEntry e) throws Exception {
		onEdt(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				((NMTable<PatientListEntry>) find(list, NMTable.class, null)).setSelection(e);
			}
		});
	}

	private static void click(final Container c, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				button(c, text).doClick();
			}
		});
	}

	private static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, text);
	}

	/** The first component of the type (and button text) in c. */
	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText())))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static volatile Throwable background;

	/** Dispatches cmd on another thread, as it shows a modal dialog that the test then works. */
	private static Thread inBackground(final ECmd cmd) {
		background = null;
		Thread t = new Thread() {
			public void run() {
				try {
					dispatch(cmd);
				} catch (Throwable e) {
					background = e;
				}
			}
		};
		t.start();
		return t;
	}

	private static void join(Thread t) throws Exception {
		t.join(30000);
		Assert.assertFalse("command still running", t.isAlive());
		if (background != null)
			throw new AssertionError(background);
	}

	/** The showing window of the type, or the one holding a showing component of it. */
	private static <T extends Container> T await(Class<T> type) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				T t = type.isInstance(w) ? type.cast(w) : find(w, type, null);
				if (w.isShowing() && t != null)
					return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown", background);
	}
}
