package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.share.Off;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * The fixture's three-minute recording, opened, shows its page view; the trend command puts the
 * trend window on it, which shows the minutes' heart rates; the page command goes back.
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

	private static void assertShown(Class<? extends Mdi> window, ECmd cmd) {
		Assert.assertEquals(cmd, ApplicationView.getRoot().cmd());
		Assert.assertEquals(window, view().getClass());
		Assert.assertSame(recording, ((Mdi) view()).getMyPatient());
		Assert.assertTrue(view().isShowing());
	}
}
