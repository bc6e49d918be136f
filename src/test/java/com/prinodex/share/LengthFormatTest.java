/*
 * An ignored test that parses 16:51:17.278 as a GMT time of day and expects LengthFormat to print
 * 16:51, with seconds and milliseconds dropped.
 */
package com.prinodex.share;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import junit.framework.Assert;

import org.junit.Ignore;
import org.junit.Test;

public class LengthFormatTest {

	@Ignore
	@Test
	public void test() throws ParseException {
		SimpleDateFormat dateFmt = new SimpleDateFormat("HH:mm:ss.SSS");
		dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date d=dateFmt.parse("16:51:17.278");
		LengthFormat fmt=new LengthFormat();
		Assert.assertEquals("16:51",fmt.format(d));
	}

}
