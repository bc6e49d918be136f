/*
 * Writes a 12-lead file of two strips into the recording's folder before each test. Each test then
 * dispatches a 12-lead menu command with the cursor Off._cur at one strip's offset and reads the
 * texts the painted view leaves in its bars. The expected texts follow from the values the writer
 * lays down for each strip.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ECmd;
import com.prinodex.share.LEout;
import com.prinodex.share.Off;
import com.prinodex.test.WithRecordingTestBase;

import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The 12-lead views of the menu on the fixture's recording with a 12-lead file of two strips: at
 * 30 s (heart rate 75, ST 16 scale units in every lead) and at 90 s (heart rate 90, ST 32,
 * manually excluded).
 */
public class TwelveLeadJobsTest extends WithRecordingTestBase {

	/**
	 * Runs before every test, but the recording folder outlives each test, so the file is written
	 * only once.
	 */
	@Before
	public void writeLeads() throws Exception {
		File f = new File(recording.getPatientDir(), "lead.001");
		// An existing file is kept as it is.
		if (f.exists())
			return;
		LEout out = new LEout(f.getPath());
		for (int i = 0; i < 2; i++) {
			// the header: offset (doubled), samples, averages, ST values, slopes, marks, skip...
			out.writeInt(2 * Off.secs(30 + 60 * i));
			out.writeInt(2160);
			out.write(new byte[18]);
			// Every lead gets ST 16 in the first strip and 32 in the second; the graph test
			// expects 16 to show as 1.00.
			for (int l = 0; l < 12; l++)
				out.writeShort(16 * (i + 1));
			out.write(new byte[24 + 96]);
			// The mark byte is 0 for the first strip and 2 for the second, the one the trends test
			// expects to read as excluded by hand.
			out.write(new byte[] { (byte) (2 * i), 0, 0, 0 });
			out.write(new byte[216 + 2]);
			// Heart rate 75 for the first strip and 90 for the second.
			out.writeShort(75 + 15 * i);
			out.write(new byte[508 + 2160 * 9]);
		}
		out.close();
	}

	/** The strips show each strip's place and heart rate; Page Down goes to the next strip. */
	@Test
	public void stripsShowStripHeartRate() throws Exception {
		Off._cur.set(Off.secs(30));
		Assert.assertTrue(dispatch(ECmd.Cmd12Strips));
		// The bottom bar shows the strip's number out of the count, then its heart rate.
		Assert.assertEquals("[1/2, 75]", paintedTexts(((TwelveLeadStrips) view()).bar().bot()).toString());
		// Page Down goes through the frame's own key handling, then the bar is painted and read
		// again.
		key(KeyEvent.VK_PAGE_DOWN);
		Assert.assertEquals("[2/2, 90]", paintedTexts(((TwelveLeadStrips) view()).bar().bot()).toString());
	}

	/** The trends tell that the strip at the cursor was excluded by hand. */
	@Test
	public void trendsShowExcludedStrip() throws Exception {
		Off._cur.set(Off.secs(90));
		Assert.assertTrue(dispatch(ECmd.Cmd12Trends));
		Assert.assertTrue(paintedTexts(((TwelveLeadTrends) view()).bar()).contains(TwelveLeadStripsPanel.SkipMan));
	}

	/** The graph lists the ST level of each lead at the cursor's strip, in mm. */
	@Test
	public void graphShowsStLevels() throws Exception {
		Off._cur.set(Off.secs(30));
		Assert.assertTrue(dispatch(ECmd.Cmd12Graph));
		// The ST texts sit in the second child of the view's first child; there must be twelve,
		// one per lead, each read from strip one's ST of 16.
		List<String> st = paintedTexts((Container) ((Container) ((Container) view()).getComponent(0)).getComponent(1));
		Assert.assertEquals(12, st.size());
		for (String v : st)
			Assert.assertEquals("1.00", v);
	}
}
