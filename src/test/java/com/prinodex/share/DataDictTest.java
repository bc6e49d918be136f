/*
 * JUnit tests for DataDict cover section and field matching, lookup through find, and
 * assertSection's rejection of a foreign section. They also check the default date format's
 * parsing, compared against a Date built from a month/day/year string.
 */
package com.prinodex.share;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

import org.junit.Test;

public class DataDictTest {

	@Test
	public void testMatches() {
		// TapeTimeBeg was declared with neither a section nor a field name, so it matches only
		// SectionDict.Zero and the exact text TapeTimeBeg.
		Assert.assertTrue(DataDict.TapeTimeBeg.matches(SectionDict.Zero, "TapeTimeBeg"));
		Assert.assertFalse(DataDict.TapeTimeBeg.matches(SectionDict.Time_Domain_Intervals, "TapeTimeBeg"));
		Assert.assertFalse(DataDict.TapeTimeBeg.matches(SectionDict.Zero, "fooTimeBeg"));
	}

	@Test
	public void testFindByNameAfterMapBuilt() {
		// Looking up a field name builds the map; a constant whose field name differs must still
		// be found by its own name afterwards.
		Assert.assertEquals(DataDict.DateOfBirth, DataDict.find("DOB"));
		Assert.assertEquals(DataDict.ExpandStrips, DataDict.find("ExpandStrips"));
	}

	@Test
	public void testAssertSection() {
		// This call passes only while the name of SectionDict.Zero, TapeTimeBeg's default section,
		// equals the empty string.
		DataDict.TapeTimeBeg.assertSection("");
		try {
			DataDict.TapeTimeBeg.assertSection("foo");
			Assert.fail("should have thrown exception");
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void testDateConversion() throws ParseException {
		Format fmt = DataDict.BackupDate.getFormat();
		Date d = (Date) fmt.parseObject("26-Jun-2007");
		// The deprecated Date(String) constructor reads 6/26/2007 as local midnight, the same
		// instant the format's parse yields, since both use the default time zone.
		Assert.assertEquals(new Date("6/26/2007"), d);
	}

	@Test
	public void testDateConversion2() throws ParseException {
		// This checks the same pattern and locale directly, formatting and then parsing, without
		// going through DataDict.
		Format fmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
		Date referenceDate = new Date("6/26/2007");
		String s = fmt.format(referenceDate);
		Assert.assertEquals("26-Jun-2007", s);
		Date d = (Date) fmt.parseObject("26-Jun-2007");
		Assert.assertEquals(referenceDate, d);
	}
}
