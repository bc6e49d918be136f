package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendData;
import com.prinodex.h4j.analysis.TrendGraphBase;
import com.prinodex.h4j.analysis.TrendGraphHR;
import com.prinodex.h4j.analysis.TrendGraphOxi;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.BackgroundOperation;
import com.prinodex.share.Feature;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * The fixture's three-minute recording, opened, shows its page view; the trend command puts the
 * trend window on it, which shows the minutes' heart rates; the page command goes back. With
 * oximetry, its apnea run shows the apnea program's results.
 */
public class TrendWindowTest extends WithRecordingTestBase {

	@Test
	public void trendShowsMinuteHeartRates() throws Exception {
		assertShown(PageWindow.class, ECmd.CmdPage);
		// the user was last at minute 2
		Off._cur.set(Off.mins(2));
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		assertShown(TrendWindow.class, ECmd.CmdTrend);
		final String[] shown = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mdi w = (Mdi) ApplicationView.getRoot().getComponent();
				paint(w);
				shown[0] = w.barx().info()._hr.getText();
				// one half-minute to the left is minute 1
				Component time = w.panex().getComponent(0);
				for (KeyListener l : time.getKeyListeners())
					l.keyReleased(new KeyEvent(time, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
				paint(w);
				shown[1] = w.barx().info()._hr.getText();
			}
		});
		Assert.assertEquals("" + MINUTE_HR[2], shown[0]);
		Assert.assertEquals("" + MINUTE_HR[1], shown[1]);
		Assert.assertTrue(dispatch(ECmd.CmdPage));
		assertShown(PageWindow.class, ECmd.CmdPage);
	}

	/**
	 * With oximetry, the apnea run of the trend's oximetry view runs the apnea program of the work
	 * folder (its stand-in) and shows what it wrote: a value each half-minute, the beat period of
	 * the oximetry's heart rate.
	 */
	@Test
	public void apneaRunShowsTheProgramsValues() throws Exception {
		Feature.LX_SLEEP_APNEA.setActive(true);
		try {
			java.nio.file.Files.write(new File(recording.getPatientDir(), "oxypulse.dat").toPath(), new byte[360]);
			writeOximetry();
			Assert.assertTrue(dispatch(ECmd.CmdTrend));
			onEdt(() -> find(view(), JComboBox.class).setSelectedItem(TrendWindow.Type.Oxy));
			click(button((Container) view(), Symbol.ensureSymbol("Bar.Trend.RunSleep").getText()));
			gone(shown(BackgroundOperation.class));
			ApneaData data = find(view(), ApneaGraph.class).data;
			Assert.assertTrue(data.isAHIUpToDate());
			Assert.assertEquals(6, data.getValues().length);
			for (int i = 0; i < 6; i++)
				Assert.assertEquals(60.0 / MINUTE_HR[i / 2], data.getValues()[i].value, .001);
		} finally {
			Feature.LX_SLEEP_APNEA.setActive(false);
			dispatch(ECmd.CmdPage);
		}
	}

	/**
	 * A trend graph's own artifact and desaturation mark the minute dragged over on it: in the
	 * arrhythmia view its beats and minute record, in the oximetry view its SpO2 records only.
	 */
	@Test
	public void graphMarksTheMinuteDraggedOver() throws Exception {
		writeOximetry();
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		JComboBox<?> hours = findAll(view(), JComboBox.class).get(1);
		try {
			// a one-hour window, so that the minute's half-minutes lie apart
			onEdt(() -> hours.setSelectedItem("1"));
			Assert.assertEquals(1, Globals.getInstance().getTrendWindowHours());
			onEdt(() -> find(view(), JComboBox.class).setSelectedItem(TrendWindow.Type.Arrhythmia));
			mark(dragOverMinute1(TrendGraphHR.class), "artifact");
			recording.getBeatFile().get(59);
			Assert.assertEquals(Morph.Norm.label(), recording.getBeatFile().r()._label);
			for (int b = 60; b < 120; b++) {
				recording.getBeatFile().get(b);
				Assert.assertEquals(Morph.Artifact.label(), recording.getBeatFile().r()._label);
			}
			Assert.assertEquals(MINUTE_HR[0], minuteHr(0));
			Assert.assertEquals(0, minuteHr(1));

			recording.getMinuteFile().get(1);
			recording.getMinuteFile().currentRecord()._hr = (short) MINUTE_HR[1];
			recording.getMinuteFile().put();
			onEdt(() -> find(view(), JComboBox.class).setSelectedItem(TrendWindow.Type.Oxy));
			TrendGraphBase oxi = dragOverMinute1(TrendGraphOxi.class);
			mark(oxi, "artifact");
			Assert.assertEquals(MINUTE_HR[1], minuteHr(1));
			mark(oxi, "desat", true);
			// oximetry records are 6 s each
			for (int r = 0; r < 30; r++) {
				Assert.assertEquals(0, recording.getOxiFile().get(r));
				Assert.assertEquals("record " + r, r / 10 == 1, recording.getOxiFile().r().isArt());
				Assert.assertEquals("record " + r, r / 10 == 1, recording.getOxiFile().r().isDesat());
			}
		} finally {
			recording.getBeatFile().relabel(60, Morph.Norm, 61);
			recording.getMinuteFile().get(1);
			recording.getMinuteFile().currentRecord()._hr = (short) MINUTE_HR[1];
			recording.getMinuteFile().put();
			onEdt(() -> hours.setSelectedItem("24"));
			dispatch(ECmd.CmdPage);
		}
	}

	/** The shown graph of the type, dragged over from minute 1's start to its half, as the mouse does. */
	private static TrendGraphBase dragOverMinute1(Class<? extends TrendGraphBase> type) throws Exception {
		return onEdt(() -> {
			Mdi w = (Mdi) ApplicationView.getRoot().getComponent();
			paint(w);
			TrendGraphBase g = find(view(), type);
			TrendData td = (TrendData) get(TrendGraphBase.class, g, "_trendData");
			int unit = (Integer) get(TrendData.class, td, "_timeUnit");
			int x1 = td.getX((Off.mins(1) - td.getBeg()._v) / unit);
			int x2 = td.getX((Off.mins(1) + Off.secs(30) - td.getBeg()._v) / unit);
			for (MouseListener l : g.getMouseListeners())
				l.mousePressed(new MouseEvent(g, MouseEvent.MOUSE_PRESSED, 0, 0, x1, 5, 1, false, MouseEvent.BUTTON1));
			for (MouseMotionListener l : g.getMouseMotionListeners())
				l.mouseDragged(new MouseEvent(g, MouseEvent.MOUSE_DRAGGED, 0, 0, x2, 5, 1, false, MouseEvent.BUTTON1));
			return g;
		});
	}

	/** Runs the graph's marking command (artifact, or desat with on) and answers its question yes. */
	private static void mark(TrendGraphBase g, String command, Object... on) throws Exception {
		Method m = TrendGraphBase.class.getDeclaredMethod(command, on.length == 0 ? new Class<?>[0] : new Class<?>[] { boolean.class });
		m.setAccessible(true);
		later(() -> {
			try {
				m.invoke(g, on);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// the question names the range
		Assert.assertFalse(String.valueOf(shown(JOptionPane.class).getMessage()).contains("null"));
		yes();
		ended();
	}

	private static int minuteHr(int minute) {
		recording.getMinuteFile().get(minute);
		return recording.getMinuteFile().currentRecord()._hr;
	}

	private static void assertShown(Class<? extends Mdi> window, ECmd cmd) {
		Assert.assertEquals(cmd, ApplicationView.getRoot().cmd());
		Assert.assertEquals(window, view().getClass());
		Assert.assertSame(recording, ((Mdi) view()).getMyPatient());
		Assert.assertTrue(view().isShowing());
	}
}
