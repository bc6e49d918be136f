/*
 * Checks how PurePatient builds a session start time from the recorded date and tape start time,
 * and an end time by adding the total tape time. The fields are read either from a bundled
 * resource or from a temporary file.
 */
package com.prinodex.share;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Date;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class PurePatientTest {
	/**
	 * Expected values assume a US Eastern default zone, since the start time is built in local
	 * time.
	 */
	@Ignore
	@Test
	public void testStartTime() {
		URL url = getClass().getResource("PurePatientTest.001");
		PurePatient pat = new PurePatient(url);
		
		Assert.assertEquals(new Date(Date.parse("10/17/2006")), pat.key().getField(DataDict.DateRecorded));
		// Time-only fields come back as dates on 1 January 1970, so only their clock part matters.
		Assert.assertEquals(new Date(Date.parse("1/1/1970 22:01:00")), pat.key().getField(DataDict.TapeTimeBeg));

		// 17 Oct 2006 from DateRecorded joined with 22:01 from TapeTimeBeg.
		Assert.assertEquals(new Date(Date.parse("10/17/2006 22:01:00 EDT")), pat.getStartTime());
	}
	@Ignore
	@Test
	public void testEndTime() {
		URL url = getClass().getResource("PurePatientTest.001");
		String protocol = url.getProtocol();
		
		PurePatient pat = new PurePatient(url);
		Assert.assertEquals(new Date(Date.parse("1/1/1970 01:03:00")), pat.key().getField(DataDict.TapeTimeTotal));
		// Start 22:01 plus a total of 01:03 gives 23:04.
		Assert.assertEquals(new Date(Date.parse("10/17/2006 23:04:00 EDT")), pat.getEndTime());
	}

	@Test
	public void testEndTimeWithoutTapeTimeTotal() throws Exception {
		File f = File.createTempFile("pat", ".001");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The file has no TapeTimeTotal line, so start time is still set but end time must be
		// null.
		w.write("DateRecorded = 17-Oct-2006\nTapeTimeBeg = 22:01:00.000\n");
		w.close();
		PurePatient pat = new PurePatient(f);
		Assert.assertNotNull(pat.getStartTime());
		Assert.assertNull(pat.getEndTime());
	}
}
