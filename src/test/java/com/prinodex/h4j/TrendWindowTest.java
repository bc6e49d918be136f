/*
 * Drives the main program, started with the three-minute recording, from the page view into the
 * trend window and back, and checks every step with assertShown. The heart-rate test moves the
 * cursor Off._cur to minute 2 before dispatching. It then reads the info bar's rate, steps left in
 * the time pane and reads the rate again. The apnea test turns a feature on, adds oximetry files,
 * runs the apnea job from the oximetry trend type and reads the ApneaGraph's data. Its finally
 * always turns the feature off and returns to the page view, because the started program is shared
 * by the class's tests.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.BackgroundOperation;
import com.prinodex.share.Feature;
import com.prinodex.share.Off;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;

import javax.swing.JComboBox;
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
		// The program opens the recording in the page view, so each test starts from there.
		assertShown(PageWindow.class, ECmd.CmdPage);
		// the user was last at minute 2
		Off._cur.set(Off.mins(2));
		// dispatch returns the dispatcher's result; the command must report it was handled.
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		assertShown(TrendWindow.class, ECmd.CmdTrend);
		// The two slots carry the texts out of the event-thread runnable, since a local variable
		// can't be assigned from the anonymous class.
		final String[] shown = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mdi w = (Mdi) ApplicationView.getRoot().getComponent();
				paint(w);
				// The text is read after the frame is painted into an image, so it is the one that
				// painting leaves.
				shown[0] = w.barx().info()._hr.getText();
				// one half-minute to the left is minute 1
				Component time = w.panex().getComponent(0);
				// The listeners are called directly rather than through the event queue, so the
				// step runs at once inside this runnable, before the second paint.
				for (KeyListener l : time.getKeyListeners())
					l.keyReleased(new KeyEvent(time, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
				paint(w);
				shown[1] = w.barx().info()._hr.getText();
			}
		});
		// MINUTE_HR is {61, 72, 83}: at minute 2 the bar must show "83", and after one step left
		// it must show minute 1's "72".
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
		// The apnea run is offered only with this feature on; finally turns it off again.
		Feature.LX_SLEEP_APNEA.setActive(true);
		try {
			// Written into the patient folder before writeOximetry closes and reopens the
			// recording's files.
			java.nio.file.Files.write(new File(recording.getPatientDir(), "oxypulse.dat").toPath(), new byte[360]);
			writeOximetry();
			Assert.assertTrue(dispatch(ECmd.CmdTrend));
			// Selecting the Oxy type in the view's first combo box switches to the oximetry view,
			// which holds the run button.
			onEdt(() -> find(view(), JComboBox.class).setSelectedItem(TrendWindow.Type.Oxy));
			click(button((Container) view(), Symbol.ensureSymbol("Bar.Trend.RunSleep").getText()));
			// Waits until the background operation's window has closed, so the run has finished
			// before its data is read.
			gone(shown(BackgroundOperation.class));
			ApneaData data = find(view(), ApneaGraph.class).data;
			Assert.assertTrue(data.isAHIUpToDate());
			Assert.assertEquals(6, data.getValues().length);
			// Six values, one per half-minute of three minutes; value i belongs to minute i / 2,
			// so value 3 must be 60 / 72 ≈ 0.833, within 0.001.
			for (int i = 0; i < 6; i++)
				Assert.assertEquals(60.0 / MINUTE_HR[i / 2], data.getValues()[i].value, .001);
		} finally {
			Feature.LX_SLEEP_APNEA.setActive(false);
			dispatch(ECmd.CmdPage);
		}
	}

	/**
	 * Checks the root's last command, the centre view's exact class, that the view belongs to the
	 * recording object itself, and that it is showing.
	 */
	private static void assertShown(Class<? extends Mdi> window, ECmd cmd) {
		Assert.assertEquals(cmd, ApplicationView.getRoot().cmd());
		Assert.assertEquals(window, view().getClass());
		Assert.assertSame(recording, ((Mdi) view()).getMyPatient());
		Assert.assertTrue(view().isShowing());
	}
}
