package com.prinodex.h4j;

import com.prinodex.share.Off;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.Assert;
import org.junit.Test;

/**
 * Opens the trend window on the fixture's three-minute recording through the trend command, and
 * reads back what it shows.
 */
public class TrendWindowTest extends WithRecordingTestBase {

	@Test
	public void trendShowsMinuteHeartRates() throws Exception {
		// the user was last at minute 2
		Off._cur.set(Off.mins(2));
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		final String[] shown = new String[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Mdi w = (Mdi) ApplicationView.getRoot().getComponent();
				BufferedImage img = new BufferedImage(w.getWidth(), w.getHeight(), BufferedImage.TYPE_INT_RGB);
				w.paint(img.getGraphics());
				shown[0] = w.barx().info()._hr.getText();
				// one half-minute to the left is minute 1
				Component time = w.panex().getComponent(0);
				for (KeyListener l : time.getKeyListeners())
					l.keyReleased(new KeyEvent(time, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
				w.paint(img.getGraphics());
				shown[1] = w.barx().info()._hr.getText();
			}
		});
		Assert.assertEquals("" + MINUTE_HR[2], shown[0]);
		Assert.assertEquals("" + MINUTE_HR[1], shown[1]);
	}
}
