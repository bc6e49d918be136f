package com.prinodex.test;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.ECmd;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendWindow;

import org.junit.Assert;
import org.junit.Test;

/**
 * The program started, licensed and with the analysed recording opened shows the page view; the
 * trend and page commands of the menu each put their window on the recording in the frame.
 */
public class ReviewWindowsTest extends WithRecordingTestBase {

	@Test
	public void trendAndPageCommandsOpenTheirWindows() throws Exception {
		assertShown(PageWindow.class, ECmd.CmdPage);
		Assert.assertTrue(dispatch(ECmd.CmdTrend));
		assertShown(TrendWindow.class, ECmd.CmdTrend);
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
