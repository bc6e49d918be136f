/*
 * Checks OffsetFormat in both directions against a midnight start date, where a day's offset
 * counts as 24 hours and milliseconds appear as fractional seconds.
 */
package com.prinodex.ui;

import java.text.Format;
import java.text.ParseException;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

public class OffsetFormatTest {

	@Test
	public void testFormatObjectStringBufferFieldPosition() {
		Format fmt = new OffsetFormat(new Date("1/1/2000"));
		
		Assert.assertEquals("04:00:00.000", fmt.format(new Date("1/1/2000 04:00")));
		// One day plus four hours gives 24 + 4 = 28 hours, since hours are never wrapped into
		// days.
		Assert.assertEquals("28:00:00.000", fmt.format(new Date("1/2/2000 04:00")));
		// Adding 125 ms to the parsed time yields the .125 fraction in 02.125 seconds.
		Assert.assertEquals("28:33:02.125", fmt.format(new Date(Date.parse("1/2/2000 04:33:02")+125)));
		
		// dates can extend pretty far into the future
		Assert.assertEquals("700:00:00.000", fmt.format(new Date("1/30/2000 04:00")));
	}
	
	@Test
	public void testParseObjectStringParsePosition() throws ParseException {
		Format fmt = new OffsetFormat(new Date("1/1/2000"));
		
		Assert.assertEquals(new Date("1/1/2000 04:00"), fmt.parseObject("04:00:00.000"));
		Assert.assertEquals(new Date("1/2/2000 04:00"), fmt.parseObject("28:00:00.000"));
		Assert.assertEquals(new Date(Date.parse("1/2/2000 04:33:02")+125), fmt.parseObject("28:33:02.125"));

		// dates can extend pretty far into the future
		Assert.assertEquals(new Date("1/30/2000 04:00"), fmt.parseObject("700:00:00.000"));
	}

	
}
