/*
 * Opens the review windows through dispatch or start on the shared fixture recording, and checks
 * both what they show and what lands in the recording's files. Swing work runs on the event thread
 * through onEdt, and the test thread reads the results afterwards. ready and settle wait for
 * timer-driven layout and flush pending repaints, so views are drawn before their state is read.
 * storedLabel reads a label straight from the beat file on disk, so relabels are checked as
 * stored. Because the recording is shared, tests that add strips remove them again, and the others
 * edit only beats no other test reads.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.share.LEin;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RepaintManager;
import javax.swing.text.JTextComponent;

import org.junit.Assert;
import org.junit.Test;

/**
 * The review windows on the fixture's recording, opened through their menu commands: what they
 * show from the recording and what their edits store. The tests share the recording; each edits
 * beats the others do not look at.
 */
public class ReviewJobsTest extends WithRecordingTestBase {

	/** A one-minute page pages down to minute 1; a beat relabelled there is stored ventricular. */
	@Test
	public void pageDownAndRelabelBeat() throws Exception {
		// The cursor starts at 0, so the page begins at minute 0 and one Page Down moves it to
		// exactly minute 1.
		Off._cur.set(0);
		Assert.assertTrue(dispatch(ECmd.CmdPage));
		final Mdi page = (Mdi) view();
		onEdt(new Runnable() {
			public void run() {
				combo(page, "Page.Zoom").setSelectedIndex(0); // one minute
				paint(page);
				ApplicationView.getRoot().key(KeyEvent.VK_PAGE_DOWN, 0);
				paint(page);
				// single beat mode
				Bar.rel().modeB().setSelectedIndex(Rel.RBeat);
				button(Bar.rel(), "Morph.Vent").doClick();
			}
		});
		Assert.assertEquals(Off.mins(1), page.panex().beg()._v);
		// the cursor was on the page's second beat, 61 s
		Assert.assertEquals(Morph.Vent.label(), storedLabel(61));
		// The next beat keeps its normal label, showing that only one beat changed.
		Assert.assertEquals(Morph.Norm.label(), storedLabel(62));
	}

	/**
	 * The bins show the normal template of the third minute; relabelled ventricular, its beats
	 * read ventricular, and the bin counts move.
	 */
	@Test
	public void relabelBinTemplate() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// template 9, normal, holds the beats of the third minute
				TemplFile t = recording.getTemplFile();
				// Grows the template file to ten records and reopens it, so slot 9 exists before
				// it is written.
				t.setRecCnt(10);
				t.close();
				t = recording.getTemplFile();
				TemplFile.R r = t.r();
				r._morph = Morph.Norm.enumValue();
				r._beatCnt = 60;
				r._off = r._offInit = Off.mins(2);
				t.put(9, r);
				BeatFile b = recording.getBeatFile();
				// Records 120 to 179 are the third minute's beats; each is pointed at template 9
				// and written back.
				for (int i = 120; i < 180; i++) {
					b.get(i);
					b.r()._templateNo = 9;
					b.put();
				}
			}
		});
		// A cursor inside the third minute makes the bin view open on template 9.
		Off._cur.set(Off.mins(2) + Off.secs(30));
		Assert.assertTrue(dispatch(ECmd.CmdBin));
		ready();
		final Bin bin = (Bin) view();
		// One normal template and its 60 beats, the ones pointed at template 9 above.
		Assert.assertArrayEquals(new int[] { 1, 60 }, bin.binD().numTempBeats(Morph.Norm));
		onEdt(new Runnable() {
			public void run() {
				// select the bin shown first
				ApplicationView.getRoot().key(KeyEvent.VK_SPACE, 0);
			}
		});
		// Lets the selection paint before the relabel acts on it.
		settle();
		onEdt(new Runnable() {
			public void run() {
				button(Bar.rel(), "Morph.Vent").doClick();
			}
		});
		Assert.assertArrayEquals(new int[] { 1, 60 }, bin.binD().numTempBeats(Morph.Vent));
		// All 60 beats move, leaving no normal template.
		Assert.assertArrayEquals(new int[] { 0, 0 }, bin.binD().numTempBeats(Morph.Norm));
		// A new TemplFile reads template 9 as stored, so the beat at 2:30 resolves through it to
		// ventricular.
		TemplFile stored = new TemplFile(recording);
		BeatFile beats = recording.getBeatFile();
		beats.beat(Off.mins(2) + Off.secs(30));
		Assert.assertEquals(Morph.Vent, stored.getMorph(beats.r()));
		stored.close();
	}

	/** Superimposition scans the beats from the cursor to the end, showing the minute's rate. */
	@Test
	public void superimpositionScansToTheEnd() throws Exception {
		Off._cur.set(Off.mins(2) + Off.secs(10));
		Assert.assertTrue(dispatch(ECmd.CmdSup));
		// Graph.auto stays true while the scan runs; this waits up to 100 × 50 ms, 5 s.
		for (int i = 0; i < 100 && Graph.auto(); i++)
			Thread.sleep(50);
		Assert.assertFalse("still scanning", Graph.auto());
		settle();
		SuperimpositionWindow sup = (SuperimpositionWindow) view();
		// the scan stops two beats short of the end
		Assert.assertEquals(Off.secs(178), Off._cur._v);
		// The bar's second text field shows the third minute's rate.
		Assert.assertEquals("" + MINUTE_HR[2], fieldText(sup.bar(), 1));
	}

	/**
	 * Critical events count the ventricular beats and open on the first, its time in the bar.
	 */
	@Test
	public void criticalEventsCountVentricularBeats() throws Exception {
		onEdt(new Runnable() {
			public void run() {
				// Makes beat 30, at 30 s, ventricular before the window opens, so the first event
				// is known.
				Assert.assertEquals(0, recording.getBeatFile().relabel(30, Morph.Vent, 1));
			}
		});
		Off._cur.set(0);
		Assert.assertTrue(dispatch(ECmd.CmdSig));
		ready();
		CriticalEventsWindow w = (CriticalEventsWindow) view();
		JTable types = find(w, JTable.class);
		int vpb = 0;
		// Counted from disk, so the expected number also includes ventricular beats stored by
		// other tests on the shared recording.
		for (int i = 0; i < 180; i++)
			if (storedLabel(i) == Morph.Vent.label())
				vpb++;
		Assert.assertEquals(Symbol.ensureSymbol("Bar.Type.Vpb").getText(), types.getValueAt(types.getSelectedRow(), 0));
		Assert.assertEquals(vpb, types.getValueAt(types.getSelectedRow(), 1));
		// The window moves the cursor to the first event, beat 30.
		Assert.assertEquals(Off.secs(30), Off._cur._v);
		Assert.assertEquals("08:00:30.0-1", w.bar().getTime().getText());
	}

	/**
	 * With no saved strip the ECG command says so and opens nothing; a strip kept from the page
	 * is then listed with its description and time.
	 */
	@Test
	public void keepStripFromPageAndListIt() throws Exception {
		// No strips are saved yet, so the command only shows this message.
		final JDialog message = start(ECmd.CmdEcg, JDialog.class);
		Assert.assertEquals(Symbol.ensureSymbol("Err.StripsNoData").getText(), find(message, JOptionPane.class).getMessage());
		onEdt(new Runnable() {
			public void run() {
				message.dispose();
			}
		});
		ended();
		// No view after the message: the command opened nothing.
		Assert.assertNull(view());

		Off._cur.set(Off.secs(90));
		Assert.assertTrue(dispatch(ECmd.CmdPage));
		// Queued with later, because the Keep dialog it opens is awaited by shown on this thread.
		later(new Runnable() {
			public void run() {
				button((Container) view(), "Bar.Keep").doClick();
			}
		});
		final Keep keep = shown(Keep.class);
		onEdt(new Runnable() {
			public void run() {
				// The chosen description becomes the start of the strip's label.
				keep._combo.setSelectedItem("Sinus");
				keep._res.getOKButton().doClick();
			}
		});
		ended();
		Assert.assertEquals(1, recording.getStripFile().recordCount());

		Assert.assertTrue(dispatch(ECmd.CmdEcg));
		ready();
		SavedStripsView strips = (SavedStripsView) view();
		Assert.assertEquals(1, strips.pane().ss().length);
		// The label is the description, two spaces, then the dhms form of 90 s.
		Assert.assertEquals("Sinus  " + E.dhms(Off.secs(90)), strips.pane().many()[0].getM()._label);
		// 90 s lies in minute 1, so the bar's third field shows MINUTE_HR[1].
		Assert.assertEquals("" + MINUTE_HR[1], fieldText(strips.bar(), 2));
	}

	/**
	 * A 10 s strip from 55 s is stored in two pieces, the second with the rate of its own minute;
	 * clearing the labels empties the descriptions.
	 */
	@Test
	public void longStripPiecesHaveTheirOwnRateAndLoseTheirLabels() throws Exception {
		final StripFile strips = recording.getStripFile();
		final StripFile.Record strip = new StripFile.Record();
		strip._off = Off.secs(55);
		strip.setText("Long");
		// A 10 s strip from 55 s runs to 65 s and crosses the minute at 60 s, so add splits it.
		onEdt(() -> strips.add(strip, 10));
		// the caller's record holds the last piece, at 62.5 s
		Assert.assertEquals(MINUTE_HR[1], strip._hr);
		onEdt(() -> strips.clearLabels());
		for (int i = 0; i < strips.recordCount(); i++) {
			strips.get(i);
			Assert.assertEquals("", strips.r().getText());
		}
		// the pieces go again, so the other tests find the strips as they left them
		onEdt(() -> strips.add(new StripFile.Record[0], true, (short) 10));
	}

	/** Two elevations apart, the earlier one stored second: the elevation time is the sum of the two. */
	@Test
	public void stElevationTimeOfEventsApart() throws Exception {
		STeventFile st = recording.getStEventFile();
		// Emptied first, so counts sees only the two events added here.
		while (st.recordCount() > 0)
			st.del(0);
		STeventFile.R r = st.r();
		r._maxDevIso = 8;
		// Each event lasts 10 tenths; the sum, 20 tenths, is what StElevationTime must read.
		r.setOnset(100);
		r.setEnd(110);
		st.add(r);
		r.setOnset(10);
		r.setEnd(20);
		st.add(r);
		// Recomputes the totals and writes StElevationTime into section zero.
		st.counts();
		Assert.assertEquals(Off.toStr(Off.tenths(20)), recording.sectionZero().fieldValue("StElevationTime"));
	}

	/** The label stored for beat record rec in the recording's beat file. */
	private static int storedLabel(int rec) throws Exception {
		LEin in = new LEin(new File(recording.getPatientDir(), BeatFile.BEAT_FILE_NAME).getPath());
		try {
			// Each beat record is 8 bytes with the label a short at byte 6, so record 61 is read
			// at byte 494.
			in.skip(rec * 8 + 6);
			return in.readShort();
		} finally {
			in.close();
		}
	}

	/** Paints what is waiting to be painted. */
	private static void settle() throws Exception {
		for (int i = 0; i < 4; i++)
			onEdt(new Runnable() {
				public void run() {
					RepaintManager.currentManager(frame).paintDirtyRegions();
				}
			});
	}

	/** Waits until the view is ready (a grid of strips is laid out on a timer) and painted. */
	private static void ready() throws Exception {
		// Waits up to 50 × 50 ms for the view to report ready.
		for (int i = 0; i < 50 && !((Mdi) view()).isReady(); i++)
			Thread.sleep(50);
		settle();
	}

	/** The text of the i-th text field in c. */
	private static String fieldText(Container c, int i) {
		// The index counts text components in the order findAll returns them.
		return findAll(c, JTextComponent.class).get(i).getText();
	}

	/** The combo box with the action command in c. */
	private static JComboBox combo(Container c, String command) {
		for (JComboBox b : findAll(c, JComboBox.class))
			if (command.equals(b.getActionCommand()))
				return b;
		// null when no combo box in c has that command.
		return null;
	}
}
