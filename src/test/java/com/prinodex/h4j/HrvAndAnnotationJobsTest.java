package com.prinodex.h4j;

import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.LEout;
import com.prinodex.share.OKButton;
import com.prinodex.share.Off;
import com.prinodex.share.Sect;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.JScrollBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * The HRV, annotation, verbal summary and oximetry commands of the menu, each run as the menu runs
 * it on the fixture's recording (with oximetry or annotation files added where the job needs them).
 */
public class HrvAndAnnotationJobsTest extends WithRecordingTestBase {

	/** The scatter plot counts the normal beats between normal beats: all but the first and last. */
	@Test
	public void scatterCountsNormalBeatPairs() throws Exception {
		Assert.assertTrue(dispatch(ECmd.CmdHRVScatter));
		final LorenzPlotWindow w = (LorenzPlotWindow) view();
		Assert.assertEquals("178", onEdt(() -> {
			paint(w);
			return readOnlyText(w.bar());
		}));
		// ventricular beats only: none
		Assert.assertEquals("0", onEdt(() -> {
			w.bar().getType().setSelectedIndex(LorenzPlot.MorphVent);
			paint(w);
			return readOnlyText(w.bar());
		}));
	}

	/** The oximetry settings store the SpO2 event level where the oximetry file reads it. */
	@Test
	public void oxiSettingsStoreTheEventLevel() throws Exception {
		final SetOxi d = start(ECmd.CmdSetOxi, SetOxi.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d._res.text("O2.Event", null, true).setText("85");
				d._res.getOKButton().doClick();
			}
		});
		ended();
		Assert.assertEquals(85, recording.key().getSection("o2").intValue("event"));
		Assert.assertEquals(85, new Key(recording.getPatientFile().getPath(), Key.KST.Kfatal).getSection("o2").intValue("event"));
	}

	/** A recording with oximetry shows the lowest SpO2 at the cursor's time in the trend. */
	@Test
	public void trendShowsSpO2() throws Exception {
		writeOximetry();
		Off._cur.set(Off.secs(150));
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		final Mdi w = (Mdi) view();
		Assert.assertEquals("89", onEdt(() -> {
			paint(w);
			return w.barx().info()._o2min.getText();
		}));
	}

	/**
	 * The verbal summary opens on the text that the verbal generator (its plain stand-in, in the
	 * work folder as a user's work folder holds it) computes from the recording, and a phrase of
	 * the saved list added to it is stored with it in the recording's summary file.
	 */
	@Test
	public void verbalSummaryStoresAnAddedPhrase() throws Exception {
		frame.getInfo().replaceSummaryPhrases(Arrays.asList("No pauses seen"));
		final RichVerbalSummaryDialog d = start(ECmd.CmdVerbal, RichVerbalSummaryDialog.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PhraseListControl phrases = find(d, PhraseListControl.class);
				phrases.phraseList.setSelectedIndex(0);
				phrases.addButton.doClick();
				find(d, OKButton.class).doClick();
			}
		});
		ended();
		String stored = Files.readString(recording.getVerbalHTMLFile().toPath()).replaceAll("\\s+", " ");
		Assert.assertTrue(stored, stored.contains("No pauses seen"));
		Assert.assertTrue(stored, stored.contains("180 beats in 3 minutes. Heart rate 61 to 83 beats per minute, average 72."));
	}

	/**
	 * Without the spectral or RR licence the spectral views (which the outside viewer specview.exe
	 * shows) are not started, and an earlier spectral result is dropped.
	 */
	@Test
	public void spectralViewsNeedTheirLicence() throws Exception {
		File spec = new File(recording.getPatientDir(), "spec2.001");
		Files.writeString(spec.toPath(), "Sz24Hr = 1\n");
		ECmd shown = ApplicationView.getRoot().cmd();
		Assert.assertTrue(dispatch(ECmd.CmdHRVTime));
		Assert.assertFalse(spec.exists());
		Assert.assertEquals(shown, ApplicationView.getRoot().cmd());
	}

	/**
	 * With the spectral licence, HRV > Time asks to run the spectral analysis, runs it and then its
	 * viewer (the stand-ins of spec.exe and specview.exe in the work folder); the result is kept, so
	 * the next view starts its viewer without asking again.
	 */
	@Test
	public void spectralResultIsKept() throws Exception {
		Feature.setRegBits(16);
		try {
			new File(recording.getPatientDir(), "spec2.001").delete();
			later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdHRVTime));
			yes();
			ended();
			later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdHRV24));
			ended();
		} finally {
			Feature.setRegBits(0);
		}
	}

	/**
	 * With the annotation licensed and the annotation of the recording at hand (the settings
	 * ann1.ini and the markers that the outside annotator janno writes, the device descriptions of
	 * medres.jar), the parameter choice drops a parameter from those shown and stores the rest.
	 */
	@Test
	public void annotationParameterChoiceIsStored() throws Exception {
		Feature.setRegBits(2048);
		try {
			try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(workDir, "medres.jar")))) {
				entry(z, "device/dev1.ini", "[ExByte]\nVar = Rate\nDesc = Pacing rate\n[ExByte]\nVar = Mode\nDesc = Pacing mode\n");
				entry(z, "device/share.ini", "[Settings]\nMsX = 2\nScaleY = 3\nTelem = A\n[Pct]\nEcg = 60\n"
						+ "[Color]\nAtrial = 255 0 0\nVent = 0 255 0\nNone = 255 255 255\nError = 255 0 255\nLabel = 255 255 0\n"
						+ "LabelLine = 80 80 80\n[LogLabel]\nValue = Event\n[Log.Event]\nValue = Syncope\n");
			}
			File dir = recording.getPatientDir();
			Files.writeString(new File(dir, Ann.Fname).toPath(), "[Settings]\nDevice = Dev1\n[Parameters]\nValue = Rate\nValue = Mode\n");
			LEout markers = new LEout(new File(dir, "marker.dat").getPath());
			markers.writeInt(2 * Off.secs(10));
			markers.write(new byte[] { 1 });
			markers.close();
			// the files are opened again as after the annotator's run
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					recording.closeAll();
					recording.openAll();
				}
			});
			// a search window that starts before the marker finds it
			Assert.assertEquals(0, recording.getAnnmkInstance().search(Off.secs(5), Off.secs(10)));
			final AnnEdit d = start(ECmd.CmdMedEditEx, AnnEdit.class);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JList shown = (JList) d._res.findControl("varSel", null, true);
					shown.setSelectedValue("Mode", false);
					d._res.findButtonControl("vardel").doClick();
					d._res.getOKButton().doClick();
				}
			});
			ended();
			Assert.assertEquals("[Rate]", new Key(new File(dir, Ann.Fname).getPath(), Key.KST.Kfatal)
					.getSection(Ann.S_Sel).ff(Ann.F_Value, Sect.EFieldReturnBehavior.Fake).toString());
		} finally {
			Feature.setRegBits(0);
		}
	}

	/**
	 * The annotation search window's report of a recording with a device log and no log records
	 * prints the device log; the window, following the ECG view, selects the error row that lies
	 * in the shown range (error offsets are in file units, twice the view's).
	 */
	@Test
	public void annotationFindReportAndErrorRowFollowTheRecording() throws Exception {
		Files.writeString(new File(recording.getPatientDir(), "devlog.001").toPath(), "[Patient]\nPatientName = Smith\n");
		Ann.t = blank(Ann.class, Key.class);
		try {
			set(Ann.class, Ann.t, "_set", new Key().getSectionZero());
			AnnFind find = blank(AnnFind.class);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			find.print1st(new PrintStream(out), 1, "");
			Assert.assertTrue(out.toString().contains("Smith"));

			Ann.t._errOff = new int[] { 2 * Off.secs(10), 2 * Off.secs(60) };
			set(AnnFind.class, find, "_t4nr", 2);
			set(AnnFind.class, find, "_errBar", new JScrollBar());
			JTable errors = new JTable(2, 1);
			errors.setRowSelectionInterval(0, 0);
			set(AnnFind.class, find, "_tErr", errors);
			find.sync(Off.secs(50), Off.secs(70));
			Assert.assertEquals(1, errors.getSelectedRow());
		} finally {
			Ann.t = null;
		}
	}

	private static void entry(ZipOutputStream z, String name, String text) throws Exception {
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.closeEntry();
	}

	/** The text of the last read-only field in c. */
	private static String readOnlyText(Container c) {
		String r = null;
		for (JTextField k : findAll(c, JTextField.class))
			if (!k.isEditable())
				r = k.getText();
		return r;
	}
}
