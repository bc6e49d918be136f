/*
 * Runs whole analyses fed by a datacard that writeDatacard builds once, while it fills the static
 * beats list with the same beats in signed form. Results are checked against that list: offsets
 * and ventricular labels in the beat file, hour-table rates and counts, the trend readout and the
 * 12-lead strips. Each test's patient listener opens the ended latch when analysis completes, so
 * awaiting it orders the checks after the background run. Tests rely on the state earlier ones
 * leave, hence the fixed name order. The datacard feature bits are set before each test and
 * cleared after it.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.h4j.analysis.PatientDialogAnal;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.share.Feature;
import com.prinodex.share.Key;
import com.prinodex.share.Morph;
import com.prinodex.share.NmsProxy;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.PatientListenerAdapter;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Analysis runs on the fixture's recording, which they replace by their results, its datacard
 * replaced by one of the test's own: 16 minutes at known heart rates, a few beats wide or
 * inverted. By name, the calibration, which wants the analysed recording, runs first; Start,
 * Reanalyze and Update then follow each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnalysisRunTest extends WithRecordingTestBase {

	/** The rate of each minute of the datacard, up and down in steps. */
	private static final int[] RATE = { 60, 72, 90, 120, 90, 72, 60, 72, 90, 120, 90, 72, 60, 72, 90, 120 };

	/** The offsets of the datacard's beats, the ventricular ones negated. */
	private static final List<Integer> beats = new ArrayList<Integer>();

	/**
	 * JUnit makes a new instance per test, so each test gets a fresh latch for its own run.
	 */
	private final CountDownLatch ended = new CountDownLatch(1);

	/** On a dongle with the datacard option and the bins (the trend's VPB count). */
	@Before
	public void listen() throws Exception {
		Feature.setRegBits(65536 | 32);
		ApplicationModelWithPatient.model().addPatientListener(new PatientListenerAdapter() {
			public void patientAnalysisComplete(PurePatient pat) {
				ended.countDown();
			}
		});
		// beats is static, so only the first test writes the datacard; later tests reuse both the
		// list and the file.
		if (beats.isEmpty())
			writeDatacard();
	}

	@After
	public void noDatacardOption() {
		Feature.setRegBits(0);
	}

	/**
	 * A recording not analysed yet, its datacard beside the recorder's flash file: the patient
	 * dialog's Start analyses the datacard to its end and opens the view for after analysis (the
	 * bins); the hour table and the trend show the rates and ventricular beats of the datacard.
	 */
	@Test
	public void startAnalysesTheDatacard() throws Exception {
		try (FileOutputStream flash = new FileOutputStream(new File(recording.getPatientDir(), "flash.dat"))) {
			// A zero-filled flash file beside the datacard is what raises the question answered
			// below. IgnoreFlashFile and status 0 then leave the recording unanalysed, to be run
			// from the datacard.
			flash.write(new byte[512]);
		}
		recording.sectionZero().setField("IgnoreFlashFile", 1L);
		recording.setStatus(0);
		recording.write();
		later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdInfo));
		final PatientDialog d = shown(PatientDialogAnal.class);
		later(() -> {
			d._res.findTextControl(".PatientNameLast").setText("Doe");
			d.action1(d.btnStart);
		});
		// the question whether to ignore the flash file
		yes();
		// Analysis runs off the test thread; waiting up to 20 s on the latch is what puts the
		// checks after it.
		Assert.assertTrue("analysis not ended", ended.await(20, TimeUnit.SECONDS));
		flush();
		assertAnalysedFromTheDatacard(Off.mins(RATE.length));
		Assert.assertEquals(ECmd.CmdBin, ApplicationView.getRoot().cmd());
		Assert.assertTrue(view() instanceof Bin && view().isShowing());
		assertHourTable(Off.mins(RATE.length));
		// minute 3 beats at 120 a minute; its ventricular beats
		Off._cur.set(Off.mins(3) + Off.secs(20));
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		final Mdi w = (Mdi) view();
		Assert.assertEquals("120 " + count(Off.mins(3), Off.mins(4), true), onEdt(() -> {
			paint(w);
			return w.barx().info()._hr.getText() + " " + w.barx().info()._vpb.getText();
		}));
	}

	/**
	 * Settings > Research > AvgQT > OK, without a 12-lead file and then with the one it made: the
	 * averaged-QT program (the avgqt.exe stand-in, found on the PATH) runs, the recording is
	 * analysed again, and the 12-lead strips show a strip each clock minute at its first normal
	 * beat, with the rate of the beats from it to the first at or past its end (3 s); the 12 Lead
	 * menu stays enabled.
	 */
	@Test
	public void startThenAvgQTEndsInThe12LeadStrips() throws Exception {
		Off._cur.set(0);
		for (int run = 0; run < 2; run++) {
			// Each of the two runs must raise the status by exactly one.
			int status = recording.getStatus();
			click(start(ECmd.CmdSetRes, SetRes.class)._res.findButtonControl("avgqt"));
			AvgQT avgQT = shown(AvgQT.class);
			try {
				click(avgQT._res.getOKButton());
				ended();
			} finally {
				// The averaged-QT run changes the process's working directory. It is put back even
				// when the run fails, so later tests resolve paths from the usual place.
				NmsProxy.chdir(System.getProperty("user.dir"));
			}
			Assert.assertEquals(status + 1, recording.getStatus());
		}
		Assert.assertTrue(S.menuGetMenu(Menu.menuInstance, ECmd.Cmd12Strips.getName()).isEnabled());
		TwelveLeadStrips w = (TwelveLeadStrips) view();
		// Unsigned offsets, used for the span search, where a beat of any kind counts.
		List<Integer> at = beats.stream().map(Math::abs).collect(Collectors.toList());
		List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
		for (int m = 0, i = 0, j; m < RATE.length; m++) {
			// The comparison uses the signed offset, so a ventricular (negative) beat is always
			// passed; i stops at the first normal beat at or after minute m.
			while (beats.get(i) < Off.mins(m))
				i++;
			// j stops at the first beat of any kind at or past 3 s after beat i.
			for (j = i; at.get(j) < beats.get(i) + Off.secs(3); j++)
				;
			int span = at.get(j) - beats.get(i);
			expected.add(Off.toStr(recording.beg()._v + beats.get(i), w.bar().getTime().type()) + " " + (m + 1) + "/"
					+ RATE.length + " " + (Off.mins(1) * (j - i) + span / 2) / span);
			List<String> texts = paintedTexts(w);
			shown.add(w.bar().getTime().getText() + " " + String.join(" ", texts));
			// One Page Down per minute, in step with m.
			key(KeyEvent.VK_PAGE_DOWN);
		}
		Assert.assertEquals(expected, shown);
	}

	/** Reanalyze with the cursor in minute 15 asks, then analyses the datacard up to minute 15. */
	@Test
	public void startThenReanalyzeStopsAtTheCursor() throws Exception {
		// With the cursor at 15:20, the run must end at minute 15, which the TapeTimeReq check
		// below confirms as 00:15:00.000.
		Off._cur.set(Off.mins(15) + Off.secs(20));
		later(() -> frame.getUICommandDispatcher().cmd(ECmd.CmdReanalyze));
		yes(); // stop at 15 minutes?
		yes(); // the flash file ignored?
		Assert.assertTrue("analysis not ended", ended.await(20, TimeUnit.SECONDS));
		flush();
		Assert.assertEquals("00:15:00.000", recording.sectionZero().fieldValue("TapeTimeReq"));
		assertAnalysedFromTheDatacard(Off.mins(15));
		assertHourTable(Off.mins(15));
	}

	/**
	 * The ventricular beats, relabelled normal in the critical events, count as normal beats
	 * after Update.
	 */
	@Test
	public void updateCountsTheBeatsRelabelledInCriticalEvents() throws Exception {
		Off._cur.set(0);
		Assert.assertTrue(dispatch(ECmd.CmdSig));
		final CriticalEventsWindow w = (CriticalEventsWindow) view();
		// The window fills in the background, so the test polls up to 50 times at 50 ms, 2.5 s in
		// all.
		for (int i = 0; i < 50 && !((Mdi) w).isReady(); i++)
			Thread.sleep(50);
		// all the ventricular beats shown, selected; the relabel buttons wait for their strips
		onEdt(() -> {
			paint(w);
			button(Bar.rel(), "Bar.Rel.All").doClick();
		});
		AbstractButton norm = button(Bar.rel(), "Morph.Norm");
		// The same bounded wait, repainting each time so the strips that enable the button get
		// drawn.
		for (int i = 0; i < 50 && !norm.isEnabled(); i++) {
			Thread.sleep(50);
			onEdt(() -> paint(w));
		}
		click(norm);
		flush();
		Assert.assertTrue(dispatch(ECmd.CmdUpdate));
		// One more than the status of 1 that a finished analysis stores.
		Assert.assertEquals(2, recording.getStatus());
		IntervalTablesDialog t = hourTable();
		// Column 6 shows no ventricular beats left. Column 3 counts every beat of the 15 minutes
		// that the earlier Reanalyze test left analysed.
		Assert.assertEquals(0, t._table.getValueAt(0, 6));
		Assert.assertEquals(count(0, Off.mins(15), false), t._table.getValueAt(0, 3));
		onEdt(() -> t.shutdown());
	}

	/**
	 * Calibration: the gain bar of channel 1 is dragged 20 pixels higher; Done stores the gains and
	 * re-analyses the recording.
	 */
	@Test
	public void calibrationStoresTheGainsAndReanalyses() throws Exception {
		Assert.assertTrue(dispatch(ECmd.CmdCal));
		final CalibrationWindow w = (CalibrationWindow) view();
		final CalibrationPane pane = w.pane();
		final int top = onEdt(() -> {
			paint(w);
			return pane.baseLine(0) + CalibrationPane.MM1 - pane.gain2y(128);
		});
		onEdt(() -> {
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 100, top, 1, false, MouseEvent.BUTTON1));
			paint(w);
			pane.dispatchEvent(new MouseEvent(pane, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 100, top - 20, 1, false, MouseEvent.BUTTON1));
		});
		later(() -> w.bar().done());
		yes();
		Assert.assertTrue("analysis not ended", ended.await(20, TimeUnit.SECONDS));
		flush();
		// a 60-pixel bar: 10240 / 119
		Parse cal = new Parse(new Key(recording.fname()).getSectionZero().fieldValue("Calibration"));
		// Fields 2 to 4 hold the three channel gains; only the first moves from 128.
		Assert.assertEquals("86 128 128", cal.get(2) + " " + cal.get(3) + " " + cal.get(4));
		assertAnalysedFromTheDatacard(Off.mins(RATE.length));
	}

	/**
	 * The run ended analysed, with the datacard's beats up to end as they were drawn; the
	 * datacard, which a run from the flash file would replace, stays.
	 */
	private static void assertAnalysedFromTheDatacard(int end) {
		Key stored = new Key(recording.fname());
		Assert.assertEquals(1, stored.getSectionZero().intValue("Status"));
		Assert.assertTrue(recording.isAnalyzed());
		BeatFile b = recording.getBeatFile();
		List<Integer> found = new ArrayList<Integer>();
		// The loop stops at the first index whose get does not return 0.
		for (int i = 0; b.get(i) == 0; i++)
			found.add(recording.getTemplFile().getMorph(b.r()) == Morph.Vent ? -b.r()._off : b.r()._off);
		// Only beats before end are expected, so a run stopped at minute 15 is compared with that
		// prefix of the list.
		Assert.assertEquals(beats.stream().filter(o -> Math.abs(o) < end).collect(Collectors.toList()), found);
		Assert.assertTrue(recording.getDatacardFile().isFile());
	}

	/**
	 * The hour table: the hour's lowest and highest minute rate, its beats and ventricular beats
	 * up to end.
	 */
	private static void assertHourTable(int end) throws Exception {
		IntervalTablesDialog d = hourTable();
		JTable t = d._table;
		// Columns 0 and 2 are the lowest and highest minute rates, 60 and 120 from RATE; columns 3
		// and 6 are the beat and ventricular counts.
		Assert.assertEquals(Arrays.asList(60, 120, count(0, end, false), count(0, end, true)),
				Arrays.asList(t.getValueAt(0, 0), t.getValueAt(0, 2), t.getValueAt(0, 3), t.getValueAt(0, 6)));
		onEdt(() -> d.shutdown());
	}

	private static IntervalTablesDialog hourTable() throws Exception {
		Assert.assertTrue(dispatch(ECmd.CmdHour));
		return (IntervalTablesDialog) ApplicationView.getRoot().getComponent();
	}

	/** The datacard's beats (or ventricular beats) from beg to end. */
	private static int count(int beg, int end, boolean vent) {
		// Counts unsigned offsets in [beg, end); with vent set, only negative entries count, which
		// covers both wide and downward beats.
		return (int) beats.stream().filter(o -> Math.abs(o) >= beg && Math.abs(o) < end && (!vent || o < 0)).count();
	}

	/**
	 * The datacard: RATE[m] beats in minute m, the first half a second in, on all three channels.
	 * A beat is a narrow spike (6 samples up by 16, 6 down); every 300th from beat 100 is wide (12
	 * samples by 10 each way), every 300th from beat 250 points down.
	 */
	private static void writeDatacard() throws IOException {
		// One byte per sample, for all the minutes of RATE.
		byte[] d = new byte[Off.mins(RATE.length)];
		for (int m = 0, k = 0; m < RATE.length; m++) {
			// t starts half a second into minute m and steps mins(1) / RATE[m] samples, for
			// example 10800 / 90 = 120 at 90 a minute. The t + 12 bound keeps the widest spike
			// inside d.
			for (int i = 0, t = Off.mins(m) + Off.secs(1) / 2; i < RATE[m] && t + 12 < d.length; i++, k++, t += Off.mins(1) / RATE[m]) {
				// k counts beats across minutes, so beats 100, 400 and 700 are wide, and 250, 550
				// and 850 point down.
				boolean wide = k % 300 == 100, down = k % 300 == 250;
				int w = wide ? 12 : 6, step = wide ? 10 : down ? -16 : 16;
				for (int j = 0; j < w; j++) {
					// The datacard stores deltas, so w samples of +step then w of -step draw a
					// triangle that peaks at t and returns to baseline.
					d[t - w + 1 + j] = (byte) step;
					d[t + 1 + j] = (byte) -step;
				}
				// Wide and downward beats are stored negated, the form that the ventricular checks
				// expect.
				beats.add(wide || down ? -t : t);
			}
		}
		try (OutputStream dc = new FileOutputStream(recording.getDatacardFile())) {
			byte[] b = new byte[76];
			// The same first header byte as DCFileTest's blocks; the rest of the header stays
			// zero.
			b[0] = (byte) -56;
			for (int i = 0; i < d.length; i++) {
				// Each sample fills all three channel bytes of its slot, so the channels are
				// identical. A block is written after every 24th sample, and d.length, mins(16),
				// divides by 24 exactly.
				Arrays.fill(b, 4 + i % 24 * 3, 7 + i % 24 * 3, d[i]);
				if (i % 24 == 23)
					dc.write(b);
			}
		}
	}
}
