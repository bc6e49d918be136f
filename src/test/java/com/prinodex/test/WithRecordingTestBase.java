/*
 * Keeps one started main program per test class in static state. startWithRecording saves the
 * globals it will change, copies the work folder and installs a message handler that turns
 * reported errors into exceptions. startProgram then starts the frame and opens the recording it
 * writes. stop, run after the class and before the next class starts, undoes all of this. Every
 * helper that acts on the Swing event thread ends with flush, which waits for the queue and
 * rethrows what report stored, so event-thread failures fail the test thread. A command that opens
 * a modal dialog must go through start or later, then shown, click, gone and ended, because
 * invokeAndWait would block until the dialog closed.
 */
package com.prinodex.test;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.ECmd;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.h4j.HolterToolbar;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Menu;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.PatientAdapter;
import com.prinodex.h4j.analysis.TwelveLeadTrendsBar;
import com.prinodex.share.ConditionHandler;
import com.prinodex.share.ErrorMessageHandler;
import com.prinodex.share.Files;
import com.prinodex.share.LEout;
import com.prinodex.share.NEMHolterFrame;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.Off;
import com.prinodex.share.PatientListEntry;
import com.prinodex.share.PatientListener;
import com.prinodex.share.S;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;

/**
 * Base of tests that drive the main program through its menu commands. Once per test class the
 * program is started as its users start it, with -work naming a fresh copy (under the test's output
 * folder) of the shipped work folder: the one named by the system property h4j.work, else work/
 * under the working directory (Maven's project root), with the outside programs' stand-ins of
 * stubs/ put into it. The start ends at the licence check, as the dongle holds no licence; the
 * test's own licence setup then makes it a PRO installation and builds what the start builds
 * after the check: menu, tool bar, status bar, the frame shown, the
 * dispatcher ready (the login, the About box of test builds and the start's opening of the last
 * patient are left out). A three-minute recording, written through the data file classes into slot
 * 1 of the patient list and marked analysed as the analysis marks it, is then opened as the
 * patient list's Open does, which shows its page view.
 * <p>
 * A test calls dispatch(ECmd) as the menu does and looks at view(), ApplicationView.getRoot().cmd()
 * and recording; a command that shows a modal dialog is started (start, later), its windows
 * waited for (shown, gone) and worked as the user works them (click, onEdt). What the program
 * reports as an error or as fatal fails the test.
 */
public abstract class WithRecordingTestBase extends NEMTestBase {

	/** The recording's heart rate in each of its three minutes. */
	protected static final int[] MINUTE_HR = { 61, 72, 83 };

	/** The main frame (H4JFrame.instance). */
	protected static H4JFrame frame;
	/** The recording, the model's current patient. */
	protected static Patient recording;
	/** The program's work folder. */
	protected static File workDir;

	/**
	 * The test class whose program is running; compared so that the start happens once per class.
	 */
	private static Class<?> started;
	/**
	 * The handler, top frame, work folder, settings file name, variation and condition handler
	 * saved at start and put back by stop.
	 */
	private static ErrorMessageHandler handler;
	private static JFrame topFrame;
	/**
	 * Written by report on the event thread, and read and cleared by flush on the test thread.
	 */
	private static volatile RuntimeException thrown;
	/**
	 * The latch of the last later() call; it starts at zero, so ended() without a started command
	 * returns at once.
	 */
	private static CountDownLatch running = new CountDownLatch(0);
	private static String dirWork, iniFname;
	private static Variation variation;
	private static Object conditions;

	@Before
	public void startWithRecording() throws Exception {
		// Later tests of the same class reuse the running program and its recording.
		if (started == getClass())
			return;
		// Ends the program of an earlier class; it returns at once when none is running.
		stop();
		started = getClass();
		// Read through reflection so that stop can put it back.
		handler = (ErrorMessageHandler) get(S.class, null, "messageHandler");
		topFrame = S.getTopFrame();
		dirWork = S.dirWork();
		iniFname = S.iniFname();
		variation = Variation.getVariation();
		// the program's handlers of conditions (a locked file...) go to a fresh ConditionHandler
		conditions = get(ConditionHandler.class, null, "handler");
		set(ConditionHandler.class, null, "handler", null);
		// absolute: the program changes the process's folder to it (NmsProxy.chdir)
		workDir = new File(getTestOutputDiretory(), "work").getAbsoluteFile();
		// The h4j.work property overrides the default; a relative value resolves against the
		// working directory.
		File shipped = new File(System.getProperty("h4j.work", "work")).getAbsoluteFile();
		Assert.assertTrue("no work folder " + shipped + " (system property h4j.work)", shipped.isDirectory());
		copy(shipped, workDir);
		// the outside programs' stand-ins, put into the work folder as README's start puts them
		for (File stub : new File(shipped.getParentFile(), "stubs").listFiles())
			for (File f : stub.isDirectory() ? stub.listFiles((d, n) -> n.endsWith(".exe")) : new File[0]) {
				// Only .exe files inside subfolders of stubs/ are copied, flat into the work
				// folder, and marked executable; plain files directly in stubs/ are skipped.
				Files.copyFile(f, new File(workDir, f.getName()));
				new File(workDir, f.getName()).setExecutable(true);
			}
		// All three handler methods go to report, which keeps the error for flush and also throws
		// it.
		S.setMessageHandler(new ErrorMessageHandler() {
			public void fatal(String title, String message, Throwable t) {
				report(title, t);
			}

			public void fatal(IOException e, String message) {
				report(message, e);
			}

			public void warning(String message, Throwable t) {
				report(message, t);
			}
		});
		// Cleared so that no earlier test's model is current while the start runs.
		ApplicationModelWithPatient.setModel(null);
		H4JFrame.inTestingMode = true;
		startProgram();
	}

	/**
	 * The main program's start with the recording opened; the test class of another program of the
	 * work folder starts that one instead.
	 */
	protected void startProgram() throws Exception {
		start();
		open(writeRecording());
	}

	/**
	 * Runs the start (H4JFrame's constructor) to the licence check, then the test's licence and
	 * what the constructor builds after the check.
	 */
	private static void start() throws Exception {
		try {
			// The constructor must throw at the licence check; reflection wraps this in
			// InvocationTargetException, whose cause must carry the No_Valid_License text, so any
			// other failure fails here.
			construct(H4JFrame.class, (Object) new String[] { "-work", workDir.getPath() });
			Assert.fail("started without a licence");
		} catch (InvocationTargetException e) {
			Assert.assertEquals(Symbol.No_Valid_License.getText(), e.getCause().getMessage());
		}
		// Errors reported during the interrupted start are dropped.
		thrown = null;
		// The frame is taken from H4JFrame.instance, which the constructor set before the check.
		frame = H4JFrame.instance;

		Variation.setVariation(Variation.PRO);

		Object dispatcher = get(NEMHolterFrame.class, frame, "_dispatcher");
		// The menu is built from the frame's dispatcher and the menu ini name from Opt's
		// getMenuIniFileName, then stored as the global menu instance.
		Menu bar = Menu.menuInstance = construct(Menu.class, dispatcher, call(Opt.class, Opt.optInstance, "getMenuIniFileName"));
		Opt.optInstance.setMenuOptions(bar);
		Container cont = frame.getContentPane();
		H4JFrame._cont = cont;
		// ToolsPanel is a nested class of H4JFrame, loaded by name and made with the frame as its
		// one argument; it is also stored in H4JFrame's _toolsPanel.
		Component panel = (Component) construct(Class.forName(H4JFrame.class.getName() + "$ToolsPanel"), frame);
		set(H4JFrame.class, null, "_toolsPanel", panel);
		cont.add(panel, BorderLayout.NORTH);
		cont.add(ApplicationView.getInstance().getStatusBar(), BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addRightButton(frame);
		frame.addKeyListener(frame);
		frame.getRootPane().setJMenuBar(bar);
		frame.setContentPane(cont);
		// The frame is shown first; after that, the dispatcher's _ready field, declared in its
		// superclass, is set to true as the last step.
		frame.setVisible(true);
		set(dispatcher.getClass().getSuperclass(), dispatcher, "_ready", true);
	}

	/**
	 * Slot 1 of the patient list gets a patient file from the default configuration and a
	 * beat a second on a normal template for three minutes, the minutes' heart rates, their hour and a
	 * three-channel datacard, as the analysis leaves them, and the analysed status.
	 */
	private static PatientListEntry writeRecording() throws Exception {
		// The model the start installed; its ini names the default configuration that the patient
		// file is made from.
		HolterApplicationModel model = (HolterApplicationModel) ApplicationModelWithPatient.model();
		PatientListEntry slot = slot("1");
		File dir = slot.getDir();
		Patient p = new Patient(slot.getPatFile(), model.ini().getDefaultConfigFile());
		p.sectionZero().setField("TapeTimeBeg", "08:00:00.000");
		p.sectionZero().setField("DateRecorded", "01-Mar-2024");
		// 180 normal beats at offsets Off.secs(0) to Off.secs(179), one each second.
		writeNormalBeats(dir, IntStream.range(0, 180).map(Off::secs).toArray());
		LEout out = new LEout(new File(dir, "templet.001").getPath());
		// the fixed templates 0..8, 144 bytes each: template i holds morph code i (at byte 74)
		for (int i = 0; i < 9; i++) {
			out.write(new byte[74]);
			out.writeShort(i);
			out.write(new byte[68]);
		}
		out.close();
		out = new LEout(new File(dir, "minute.001").getPath());
		// The minute file is first sized to three zeroed records of 148 bytes, so that MinuteFile
		// can read and rewrite each of them.
		out.write(new byte[MINUTE_HR.length * 148]);
		out.close();
		MinuteFile minutes = p.getMinuteFile();
		for (int i = 0; i < MINUTE_HR.length; i++) {
			// get loads record i as the current record; only its _hr is changed before put writes
			// it back.
			minutes.get(i);
			minutes.currentRecord()._hr = (short) MINUTE_HR[i];
			minutes.put();
		}
		// one 384-byte hour record: start 0, minimum, average and maximum rate, beats
		out = new LEout(new File(dir, "interval.001").getPath());
		// Five ints (0, 61, 72, 83 and 180), then zeros up to the 384 bytes.
		for (int v : new int[] { 0, MINUTE_HR[0], MINUTE_HR[1], MINUTE_HR[2], 180 })
			out.writeInt(v);
		out.write(new byte[384 - 5 * 4]);
		out.close();
		// 76-byte blocks of a 4-byte header and 24 three-channel samples, 180 samples a second
		try (OutputStream dc = new FileOutputStream(new File(dir, "datacard.dat"))) {
			// Every block is the same: the first byte is -56 and the rest are zero.
			byte[] b = new byte[76];
			b[0] = (byte) -56;
			// 180 s × 180 samples a second ÷ 24 samples a block gives 1350 blocks.
			for (int block = 0; block < 180 * 180 / 24; block++)
				dc.write(b);
		}
		// Status 1 marks the recording as analysed.
		p.setStatus(1);
		// the analysis dates the status
		p.sectionZero().setField("StatusDate", "01-Mar-2024");
		p.sectionZero().setField("StatusTime", "09:00:00");
		// The patient is closed before open makes the slot current.
		p.close();
		return slot;
	}

	/** Opens the slot as the patient list's Open does, and waits for the views it queues. */
	private static void open(PatientListEntry slot) throws Exception {
		ApplicationModelWithPatient model = ApplicationModelWithPatient.model();
		// Patient registers its open listener on the model of the time it loads: in a run of
		// several test classes, an earlier test's model
		Class<?> opener = null;
		// Patient's anonymous classes are named Patient$1, Patient$2 and so on; the listener is
		// the first one that is a PatientAdapter and has no enclosing method. Class.forName throws
		// if the numbering runs out before one is found.
		for (int i = 1; opener == null; i++) {
			Class<?> c = Class.forName(Patient.class.getName() + "$" + i);
			if (PatientAdapter.class.isAssignableFrom(c) && c.getEnclosingMethod() == null)
				opener = c;
		}
		// The listener is added only when the current model has none, so it is never registered
		// twice.
		boolean registered = false;
		for (PatientListener l : (PatientListener[]) call(ApplicationModelWithPatient.class, model, "getListeners"))
			registered |= opener.isInstance(l);
		if (!registered)
			model.addPatientListener((PatientListener) construct(opener));
		// The slot is made current, which is what the opener listener reacts to; flush then waits
		// for the views this queues.
		recording = model.makeCurrentPatient(slot);
		flush();
	}

	/**
	 * Dispatches cmd as its menu item does, on the event thread, and waits for what it queues.
	 */
	protected static boolean dispatch(final ECmd cmd) throws Exception {
		// The command's result is carried out of the runnable in a one-slot array.
		final boolean[] done = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				done[0] = frame.getUICommandDispatcher().cmd(cmd);
			}
		});
		flush();
		return done[0];
	}

	/** The patient list's slot of the folder name. */
	protected static PatientListEntry slot(String name) {
		// Matches on the slot folder's name, such as "1" for the recording.
		for (PatientListEntry e : ApplicationModelWithPatient.model().getPatientList())
			if (e.getDir().getName().equals(name))
				return e;
		throw new AssertionError("no slot " + name);
	}

	/** Makes the recording the current patient again. */
	protected static void reopenRecording() throws Exception {
		// Runs on the event thread; onEdt's flush then waits for what the change queues.
		onEdt(() -> {
			recording = ApplicationModelWithPatient.model().makeCurrentPatient(slot("1"));
		});
	}

	/**
	 * Oximetry for the recording, its files then opened again: a SpO2 record each 6 s (95 % in the
	 * first minute, 92 % in the second, 89 % in the third), each with its minute's heart rate.
	 */
	protected static void writeOximetry() throws Exception {
		File dir = recording.getPatientDir();
		LEout out = new LEout(new File(dir, "oxymin.001").getPath());
		for (int r = 0; r < 30; r++) {
			// Records 0–9 give 95, records 10–19 give 92 and records 20–29 give 89: ten 6 s
			// records a minute, 3 points lower each minute.
			int spo2 = 95 - 3 * (r / 10);
			// Each record is 32 bytes: spo2, spo2, 0, spo2, 18 zero bytes, the minute's rate, then
			// 4 zero bytes.
			out.writeShort(spo2);
			out.writeShort(spo2);
			out.writeShort(0);
			out.writeShort(spo2);
			out.write(new byte[18]);
			out.writeShort(MINUTE_HR[r / 10]);
			out.write(new byte[4]);
		}
		out.close();
		// The event file holds only two empty section headers.
		java.nio.file.Files.writeString(new File(dir, "singevnt.001").toPath(), "[single-event-spo2-time]\n[single-event-rate-time]\n");
		// The files are closed and reopened on the event thread; openAll is private, so call
		// reaches it.
		onEdt(() -> {
			recording.closeAll();
			return call(Patient.class, recording, "openAll");
		});
	}

	protected static void key(final int code) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The event goes straight to the frame's own keyPressed, the listener start added
				// to the frame.
				frame.keyPressed(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
		flush();
	}

	/** Paints the view, then lists the read-only field and label texts of c that are not blank. */
	protected static List<String> paintedTexts(final Container c) throws Exception {
		final List<String> r = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mdi w = (Mdi) view();
				// Painted synchronously on the event thread before the texts are read.
				w.paintImmediately(0, 0, w.getWidth(), w.getHeight());
			}
		});
		// the repaints that the painting queues (the many-strip view paints its strips so)
		for (int i = 0; i < 5; i++)
			flush();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				texts(c, r);
			}
		});
		return r;
	}

	private static void texts(Container c, List<String> r) {
		for (Component k : c.getComponents()) {
			// Read-only text fields count anywhere; labels count only as direct children of a
			// TwelveLeadTrendsBar.
			String t = k instanceof JTextField && !((JTextField) k).isEditable() ? ((JTextField) k).getText()
					: k instanceof JLabel && c instanceof TwelveLeadTrendsBar ? ((JLabel) k).getText() : null;
			if (t != null && t.trim().length() > 0)
				r.add(t);
			// Every component is searched, depth first, so the texts come in component order.
			if (k instanceof Container)
				texts((Container) k, r);
		}
	}

	/**
	 * Runs cmd as the menu does, without waiting for it to end (ended() does), and returns the
	 * window of the given type that it shows.
	 */
	protected static <T> T start(final ECmd cmd, Class<T> type) throws Exception {
		// later sets the latch that ended() waits on; shown then polls for the window.
		later(() -> frame.getUICommandDispatcher().cmd(cmd));
		return shown(type);
	}

	/** Runs r on the event thread without waiting for it (it shows a modal dialog); ended() waits. */
	protected static void later(final Runnable r) {
		// running is replaced on each call, so ended() waits only for the latest command.
		final CountDownLatch done = running = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				r.run();
			} finally {
				// Counted down in finally, so ended() also returns when r throws.
				done.countDown();
			}
		});
	}

	/** Waits for what start or later started to end. */
	protected static void ended() throws Exception {
		// Gives up after 60 s.
		Assert.assertTrue("the command did not end", running.await(60, TimeUnit.SECONDS));
		flush();
	}

	/** The showing window of the type, or the first component of the type in a showing window, waited for. */
	protected static <T> T shown(Class<T> type) throws Exception {
		// Polls up to 300 times with 100 ms sleeps, about 30 s, flushing each round so queued
		// windows appear and event-thread errors surface.
		for (int i = 0; i < 300; i++) {
			flush();
			for (Window w : Window.getWindows()) {
				// Only showing windows are searched; find checks the window itself first, then its
				// components in order.
				T t = w.isShowing() ? find(w, type) : null;
				if (t != null)
					return t;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Waits until the window has closed. */
	protected static void gone(Window w) throws Exception {
		// Waits up to 600 × 100 ms, about 60 s, before the assertion.
		for (int i = 0; i < 600 && w.isShowing(); i++)
			Thread.sleep(100);
		flush();
		Assert.assertFalse(w.getClass().getSimpleName() + " stays open", w.isShowing());
	}

	/** Presses the button as the user does, without waiting for what it shows. */
	protected static void click(final AbstractButton b) {
		// doClick does nothing on a disabled button, so that case fails here with the button's
		// text.
		Assert.assertTrue(b.getText() + " disabled", b.isEnabled());
		// invokeLater rather than invokeAndWait, since a modal dialog opened by the click would
		// block the call until it closed.
		SwingUtilities.invokeLater(() -> b.doClick());
	}

	/** Answers the question shown with its first option (yes). */
	protected static void yes() throws Exception {
		final JOptionPane yn = shown(JOptionPane.class);
		// Setting the pane's value to its first option closes its dialog, as choosing that option
		// does.
		onEdt(() -> yn.setValue(yn.getOptions()[0]));
	}

	/** Runs c on the event thread, waits for what it queues and returns its result. */
	protected static <T> T onEdt(final Callable<T> c) throws Exception {
		// Slot 0 holds the result and slot 1 an exception, which is rethrown on the test thread
		// before flush.
		final Object[] r = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				r[1] = e;
			}
		});
		if (r[1] != null)
			throw (Exception) r[1];
		flush();
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	protected static void onEdt(final Runnable r) throws Exception {
		// The Runnable version returns null through the Callable version, so it also waits and
		// rethrows.
		onEdt(() -> {
			r.run();
			return null;
		});
	}

	/** Paints c into an image, as the screen does. */
	protected static void paint(Component c) {
		// Paints into a new image of c's size; a width or height of zero makes BufferedImage
		// throw.
		c.paint(new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
	}

	/** The showing button in c whose text (without the mnemonic's &) or action command is s. */
	protected static AbstractButton button(Container c, String s) {
		// & is removed so that a symbol's text with its mnemonic marker matches the button's text.
		s = s.replace("&", "");
		for (AbstractButton b : findAll(c, AbstractButton.class))
			if (b.isShowing() && (s.equals(b.getText()) || s.equals(b.getActionCommand())))
				return b;
		throw new AssertionError("no button " + s + " in " + c);
	}

	/** c, or the first component of the type in it, or null. */
	protected static <T> T find(Component c, Class<T> type) {
		List<T> all = findAll(c, type);
		// Collects the whole tree, then takes the first match.
		return all.isEmpty() ? null : all.get(0);
	}

	/** c and the components in it that are of the type, in order. */
	protected static <T> List<T> findAll(Component c, Class<T> type) {
		List<T> all = new ArrayList<T>();
		if (type.isInstance(c))
			all.add(type.cast(c));
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				all.addAll(findAll(k, type));
		return all;
	}

	/** The view in the centre of the main frame, or null. */
	protected static Component view() {
		// The content pane's layout is a BorderLayout; the result is null when nothing is in its
		// centre.
		return ((BorderLayout) H4JFrame._cont.getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	/**
	 * What the program reports as an error or as fatal (on the event thread, EventQueueProxy
	 * reports what a handler throws): kept for flush, and thrown.
	 */
	private static void report(String message, Throwable t) {
		// Only the first error since the last flush is kept; later ones are still thrown but not
		// stored.
		IllegalStateException e = new IllegalStateException(message, t);
		if (thrown == null)
			thrown = e;
		// Clearing _fatalRecurse lets the next fatal report reach the handler again.
		try {
			set(S.class, null, "_fatalRecurse", false); // S.fatal reports once in a run
		} catch (Exception x) {
			throw new AssertionError(x);
		}
		// Also thrown, so the program code that made the report stops there.
		throw e;
	}

	/**
	 * Waits until the event thread has run what was queued so far; what it threw meanwhile is
	 * thrown here.
	 */
	protected static void flush() throws Exception {
		// An empty runnable: invokeAndWait returns only after everything queued before it has run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// Read and cleared, so each error fails only one flush.
		RuntimeException t = thrown;
		thrown = null;
		if (t != null)
			throw new AssertionError("on the event thread: " + t, t);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Called both after the class and at the next class's start; the started check makes the
		// second call do nothing.
		if (started == null)
			return;
		started = null;
		// Windows are removed and the recording closed on the event thread, before the frame is
		// disposed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (recording != null) {
					ApplicationView.getRoot().removeCurrentWindows();
					recording.close();
				}
				if (frame != null)
					frame.dispose();
			}
		});
		// what the start set that other tests read
		H4JFrame.instance = null;
		set(NEMMainFrame.class, null, "instance", null);
		H4JFrame._cont = null;
		Menu.menuInstance = null;
		HolterToolbar.instance = null;
		S.setTopFrame(topFrame);
		S.setWorkdir(dirWork);
		S.setIniFname(iniFname);
		S.setMessageHandler(handler);
		Variation.setVariation(variation);
		set(ConditionHandler.class, null, "handler", conditions);
		frame = null;
		recording = null;
	}

	/**
	 * Recursive copy that leaves out every logging.properties file, at any depth.
	 */
	private static void copy(File from, File to) throws IOException {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory())
				copy(f, new File(to, f.getName()));
			else if (!f.getName().equals("logging.properties"))
				Files.copyFile(f, new File(to, f.getName()));
		}
	}
}
