/*
 * Builds every dialog described in the resource files inside a hand-made environment. That
 * environment is a patient folder of zero-filled data files, an Ini made without its constructor,
 * a model whose current patient is that one, a spare top frame and an anonymous NEMMainFrame.
 * Static state of S, NEMMainFrame, R3 and Ann is swapped in and put back in the finally block.
 * Each open call builds one dialog on the event thread with _building set; a window listener
 * closes anything shown meanwhile. Failures are collected and asserted together at the end, so one
 * broken dialog does not hide the rest.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.AnalysisApplicationView;
import com.prinodex.h4j.analysis.AnalysisRunDialog;
import com.prinodex.h4j.analysis.PatientDialogAnal;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.h4j.analysis.TwelveLeadStripsBar;
import com.prinodex.share.ErrorMessageHandler;
import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.NEMMainFrame;
import com.prinodex.share.Off;
import com.prinodex.share.Reports;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.Variation;
import com.prinodex.test.WithPatientTestBase;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * Builds each dialog whose description is a file under $app/ (h4j/en/) through its own class, in
 * each variation whose section it reads, for the current, analyzed patient. A control that the
 * dialog looks up and its description lacks makes the find methods throw; an error message, or a
 * window shown before it was laid out (1x1), fails too. Each dialog is closed as it shows.
 */
public class DialogDescriptionsTest extends WithPatientTestBase {

	/** The end of a dialog built without the main frame: centring itself on it. */
	static final String MainFrame = "\"com.prinodex.h4j.H4JFrame.instance\" is null";

	/**
	 * Filled on the event thread by open and by the window listener.
	 */
	private final List<String> _failures = new ArrayList<String>();
	/**
	 * Only touched on the event thread: open sets it inside invokeAndWait, and the listener reads
	 * it during dispatch.
	 */
	private boolean _building;

	@Test
	public void everyDialogFindsTheControlsItLooksUp() throws Exception {
		File dir = getTestOutputDiretory();
		// what the run changes of the program's state, restored at its end
		String work = (String) get(S.class, null, "_dirWork"), locator = S.getResourceLocator();
		Object handler = get(S.class, null, "messageHandler");
		JFrame top = S.getTopFrame();
		S.setWorkdir(dir.getPath() + "/");
		final Patient p = patient(dir);
		final Ini ini = HolterApplicationModel.model().ini();
		// where S.initializeSymbols("h4j", ...) points "$app/"
		set(S.class, null, "_resourceLocator", "/h4j/en");
		// Every error report throws, so a dialog that would show an error fails its own open call
		// instead.
		S.setMessageHandler(new ErrorMessageHandler() {
			public void fatal(String title, String message, Throwable t) {
				throw new AssertionError(title, t);
			}

			public void fatal(IOException e, String message) {
				throw new AssertionError(message, e);
			}

			public void warning(String message, Throwable e) {
				throw new AssertionError(message, e);
			}
		});
		AWTEventListener closer = new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				// while a dialog is being built
				if (_building && e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof Dialog) {
					Dialog w = (Dialog) e.getSource();
					// Any dialog that is not an MDialog is taken as a message box.
					if (!(w instanceof MDialog))
						_failures.add("message shown: " + w.getTitle());
					else if (w.getWidth() < 100 || w.getHeight() < 50)
						_failures.add(w.getClass().getSimpleName() + " laid out " + w.getSize());
					// Hiding a modal dialog ends its modal loop, so the constructor that showed it
					// can return.
					w.setVisible(false);
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(closer, AWTEvent.WINDOW_EVENT_MASK);
		// The original top frame is kept in top and restored at the end.
		S.setTopFrame(new JFrame());
		// the main frame of the patient dialogs
		new NEMMainFrame() {
			public void centerChildDialog(JDialog dlg) {
				dlg.setLocationRelativeTo(this);
			}

			public void addRightButton(Component c) {
			}
		};
		new Rules(S.getSettingsDir().getPath(), new Reports());
		try {
			for (Variation v : new Variation[] { Variation.BASIC, Variation.ENHANCED, Variation.ENHANCED_PLUS,
					Variation.PRO, Variation.REMOTE }) {
				Variation.setVariation(v);
				open("pref " + v, () -> new PreferencesDialog(ApplicationModelWithPatient.model()));
				if (v == Variation.REMOTE) // the flash-card program
					break;
				open("setscan " + v, () -> new ScanningCriteriaSettingsDialog(p));
				open("setwhat " + v, () -> new SetWhat(p));
				open("sethow " + v, () -> new SetHow(p));
				open("strip Edit " + v, () -> new Keep(1, new StripFile.Record(), "VPB", false));
				// The report and interval table dialogs centre themselves on the main frame, which
				// only the program's start makes (it ends here at the licence check): built up to
				// there, past every look-up.
				open("rep " + v, MainFrame, () -> new ReportsDialog(p));
				ApplicationView.getRoot().setComponent(null); // as the unbuilt dialog's shutdown
			}
			Variation.setVariation(Variation.PRO);
			open("pref oxiM2", () -> {
				// The feature is on only while the constructor runs; the finally block turns it
				// off even if construction throws.
				Feature.OXI_M2_LEGACY.setActive(true);
				try {
					return new PreferencesDialog(ApplicationModelWithPatient.model());
				} finally {
					Feature.OXI_M2_LEGACY.setActive(false);
				}
			});
			open("setwhat locked", () -> {
				// The lock is set only while the constructor runs and is cleared in the finally
				// block.
				p.sectionZero().setField("IsLock", 1);
				try {
					return new SetWhat(p);
				} finally {
					p.sectionZero().setField("IsLock", 0);
				}
			});
			open("strip Keep", () -> new Keep(1, new StripFile.Record(), "VPB", true));
			open("setres", () -> new SetRes(p));
			open("setoxi", () -> new SetOxi(p));
			open("setspec", () -> new SetSpec(p));
			open("6mwa", () -> new SixMinuteWalkDialog(p));
			// These open from a static run, return nothing and are closed by the listener.
			open("invert", () -> { Invert.run(); return null; });
			open("avgqt", () -> { AvgQT.run(null, p); return null; });
			open("stedit", () -> new STedit(0, null));
			open("hour", MainFrame, () -> new IntervalTablesDialog(p, true));
			open("hourzero", () -> {
				HourZero d = new HourZero(0);
				d.save(); // reads its check boxes
				return d;
			});
			open("houredit", () -> new HourEdit(0));
			open("12edit table", () -> new L1E(p));
			open("12edit hr", () -> {
				TwelveLeadStrips view = blank(TwelveLeadStrips.class);
				set(Mdi.class, view, "myPatient", p);
				TwelveLeadStripsBar bar = blank(TwelveLeadStripsBar.class);
				set(Br.class, bar, "_parent", view);
				return bar.new HrSet(p.getLeadFile().new LeadRecord(0, 0), 60);
			});
			// The nested class is reached by its binary name, with $ after the enclosing class
			// name.
			open("printreview", () -> construct(Class.forName(RootWindowManager.class.getName() + "$PrintReviewDialog")));
			open("warning", () -> blank(ReportsDialog.class).new AcrobatWarning());
			open("insert status", () -> blank(ExpP.class).new Insert(Off.secs(10), true, Off.secs(11)));
			open("insert nostatus", () -> blank(ExpP.class).new Insert(Off.secs(10), false, 0));
			open("anal", () -> new AnalysisRunDialog(new File(dir, "flash.dat"), construct(Anal.class, p, false), () -> {}));
			open("med/edit", () -> {
				Ann ann = blank(Ann.class, Key.class);
				// Parameters lists SpO2 and Pulse, with Pulse selected; Ann.t is set before
				// AnnEdit is built and cleared in the finally block.
				ann.addSect("Parameters", new StrList(new String[] { "Value = SpO2", "Value = Pulse" }));
				ann.addSect("Parameters.select", new StrList(new String[] { "Value = Pulse" }));
				Ann.t = ann;
				return construct(AnnEdit.class);
			});
			for (boolean is360 : new boolean[] { true, false }) {
				open("preview " + is360, () -> {
					set(R3.class, null, "_is360", is360);
					// the patient section of a flash card's cleric.dat
					Sect cleric = new Key().getSectionZero();
					cleric.setField("RecorderNo", "123456");
					cleric.setField("DateRecorded", "02-Jan-2024");
					ClericInfo cl = new ClericInfo(null, null);
					set(ClericInfo.class, cl, "_sectPat", cleric);
					set(ClericInfo.class, cl, "_sect0", cleric);
					return construct(Preview.class, cl);
				});
			}
			for (String mode : new String[] { "patient", "patientNew", "patientPro", "patientProNew", "flash", "patxml" }) {
				open(mode, () -> {
					// The mode name sets three things: New gives status 0, patientPro gives
					// EnhancedPatient 1, and flash gives REMOTE. For example, patientProNew means
					// status 0, EnhancedPatient 1 and PRO.
					p.sectionZero().setField("status", mode.endsWith("New") ? 0 : 1);
					ini.set().setField("EnhancedPatient", mode.startsWith("patientPro") ? 1 : 0);
					Variation.setVariation(mode.equals("flash") ? Variation.REMOTE : Variation.PRO);
					// the lead file of a 12-lead XML recording, opened
					LeadFile lead = p.getLeadFile();
					set(LeadFile.class, lead, "_isXML", mode.equals("patxml"));
					set(HolterDataFile.class, lead, "open", mode.equals("patxml"));
					PatientDialogAnal d = new PatientDialogAnal(p);
					// Only the plain patient mode also builds and disposes the status dialog.
					if (mode.equals("patient"))
						d.new PatientStatusDialog().dispose();
					return d;
				});
			}
		} finally {
			Variation.setVariation(Variation.PRO);
			Toolkit.getDefaultToolkit().removeAWTEventListener(closer);
			// The main frame is disposed and the static instance cleared, so later tests start
			// without one.
			NEMMainFrame.instance().dispose();
			set(NEMMainFrame.class, null, "instance", null);
			S.getTopFrame().dispose();
			S.setTopFrame(top);
			S.setMessageHandler((ErrorMessageHandler) handler);
			set(S.class, null, "_resourceLocator", locator);
			S.setWorkdir(work);
			set(R3.class, null, "_is360", false);
			Ann.t = null;
		}
		// Comparing with an empty list puts every failure into the assertion message.
		Assert.assertEquals("dialogs that failed", new ArrayList<String>(), _failures);
	}

	private void open(String what, Callable<?> dialog) throws Exception {
		// No expected exception message, so every throwable counts as a failure.
		open(what, null, dialog);
	}

	/**
	 * Builds the dialog on the event thread; what it throws is a failure of that dialog, but for
	 * the exception whose message holds end.
	 */
	private void open(final String what, final String end, final Callable<?> dialog) throws Exception {
		// invokeAndWait blocks until the build finishes. Throwables are caught inside the task, so
		// they never escape as invokeAndWait's own InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			_building = true;
			try {
				// S.fatal reports once in a run; each dialog gets its own report
				set(S.class, null, "_fatalRecurse", false);
				Object d = dialog.call();
				// A dialog that returns without showing is disposed, so it does not linger into
				// the next build.
				if (d instanceof Window)
					((Window) d).dispose();
			} catch (Throwable t) {
				// Reflective construction wraps the constructor's exception; it is unwrapped to
				// match end and to report the real cause.
				if (t instanceof InvocationTargetException)
					t = t.getCause();
				// String.valueOf turns a null message into text, so contains cannot throw.
				if (end != null && String.valueOf(t.getMessage()).contains(end))
					return;
				t.printStackTrace();
				_failures.add(what + ": " + t);
			} finally {
				_building = false;
			}
		});
	}

	/**
	 * An analyzed patient of folder dir (three-channel datacard, a minute of beats, two hours of
	 * counts, an ST event) with the fields and sections that configuration and analysis leave, current in a
	 * model whose settings (h4w.ini) are a blank key; one configuration in the settings folder.
	 */
	private static Patient patient(File dir) throws Exception {
		S.getSettingsDir().mkdirs();
		// One saved configuration, whose Description matches ConfigurationDescription below.
		try (PrintWriter w = new PrintWriter(new File(S.getSettingsDir(), "s001.ini"))) {
			w.println("[h.Settings]");
			w.println("Description = Standard");
		}
		final File pat = new File(dir, "pat.001");
		final Key key = new Key(pat, Key.KST.KnoZip);
		Sect zero = key.getSection((String) null, Key.SST.AddIfMissing);
		for (String f : new String[] { "status = 1", "IsLock = 0", "TapeTimeBeg = 08:00:00", "TapeTimeReq = 24:00:00",
				"PaceSvpbAllowed = 0", "ConfigurationDescription = Standard", "HRateSVT = 100", "HRateVTAC = 160",
				"Invert = 0 0 0", "HideChannel = 0 0 0", "ProcStEvents = 1" })
			zero.setField(f.substring(0, f.indexOf(" =")), f.substring(f.indexOf('=') + 2));
		Sect spectral = key.getSection("Spectral", Key.SST.AddIfMissing);
		spectral.setField("diffindlim", "1 2");
		spectral.setField("rangebeg", "0.0001 0.003 0.0033 0.04 0.15 0.0033 0.0001");
		spectral.setField("rangeend", "0.003 0.0033 0.04 0.15 0.4 0.4 0.4");
		key.addSect("report.mod");
		key.addSect("h.Settings");
		for (String list : new String[] { "h.Rhythm", "h.12label", "h.indication", "h.medication", "indication", "medication" })
			key.addSect(list, new StrList(new String[] { "Sinus rhythm" }));
		// An anonymous subclass sets patientFile and the key in its initializer.
		final Patient p = new Patient() {
			{
				patientFile = pat;
				setKey(key);
			}
		};
		set(Patient.class, p, "_sectionZero", zero);
		p.getLeadFile();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "datacard.dat"))) {
			// Two zero-filled datacard blocks of 76 bytes.
			out.write(new byte[2 * 76]);
		}
		// One normal beat each second for a minute.
		writeNormalBeats(dir, IntStream.range(0, 60).map(Off::secs).toArray());
		try (FileOutputStream out = new FileOutputStream(new File(dir, "interval.001"))) {
			// Zero-filled files sized for two hour records, sixty minute records and one ST event.
			out.write(new byte[2 * 0x180]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "minute.001"))) {
			out.write(new byte[60 * 148]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "stevent.001"))) {
			out.write(new byte[92]);
		}
		new File(dir, "hist.001").createNewFile();
		// Ini's constructor is the program's start-up (command line, licence, configuration)
		final Ini ini = blank(Ini.class, Key.class);
		set(Ini.class, ini, "_set", ini.getSection(Ini.F_Set, Key.SST.AddIfMissing));
		set(Ini.class, ini, "_configDir", S.getSettingsDir().getPath());
		ini.set().setField("Time1000", 0);
		// LoadedPatient points at dir, the folder that holds this patient.
		ini.getSection("Current", Key.SST.AddIfMissing).setField("LoadedPatient", dir.getPath());
		ini.getSection("h.settings", Key.SST.AddIfMissing).setField("gaincalibration", 15);
		// The model's overrides return the Ini built here and make p the current patient, without
		// the program's start-up.
		HolterApplicationModel model = new HolterApplicationModel() {
			@Override
			public void setupInitialPatient() {
				currentPatient = p;
			}

			@Override
			public Ini ini() {
				return ini;
			}
		};
		ApplicationModelWithPatient.setModel(model);
		new AnalysisApplicationView(null, model);
		// Here this only makes p the current patient, as the override above does.
		model.setupInitialPatient();
		Hin.init(" ");
		Hin.read();
		return p;
	}
}
