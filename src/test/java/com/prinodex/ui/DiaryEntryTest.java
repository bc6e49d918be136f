/*
 * JUnit checks of DiaryEntry: that setTime, setTimestamp and setDate each change only the parts
 * they should and leave other entries alone, plus text handling and equals. Each test builds two
 * entries from one morning time, changes the second using an afternoon time on an earlier day,
 * then compares formatted day and hour:minute strings, so seconds and milliseconds play no part.
 */
package com.prinodex.ui;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.Assert;

import org.junit.Test;

public class DiaryEntryTest {
	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	DateFormat timeFormat = new SimpleDateFormat("HH:mm");

	@Test
	public void testSetTime() {
		Date now = new Date(Date.parse("2011/03/29 7:47"));
		DiaryEntry de = new DiaryEntry(now);
		// Both entries get the same Date; the checks on de after de2 changes show the two entries
		// share no Date.
		DiaryEntry de2 = new DiaryEntry(now);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));

		// A Time built from full milliseconds still holds that earlier day, so it stands for both
		// a date and a time below.
		Time then = new Time(Date.parse("2011/02/12 16:33"));
		de2.setTime(then);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));

		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de2.getTimestamp()));
		Assert.assertEquals(timeFormat.format(then), timeFormat.format(de2.getTimestamp()));
	}

	@Test
	public void testSetTimestamp() {
		Date now = new Date(Date.parse("2011/03/29 7:47"));
		DiaryEntry de = new DiaryEntry(now);
		DiaryEntry de2 = new DiaryEntry(now);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));

		Time then = new Time(Date.parse("2011/02/12 16:33"));
		// Replaces both parts, so de2 takes the earlier day and the afternoon time.
		de2.setTimestamp(then);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));
		Assert.assertEquals(dateFormat.format(then), dateFormat.format(de2.getTimestamp()));
		Assert.assertEquals(timeFormat.format(then), timeFormat.format(de2.getTimestamp()));
	}

	@Test
	public void testSetDate() {
		Date now = new Date(Date.parse("2011/03/29 7:47"));
		DiaryEntry de = new DiaryEntry(now);
		DiaryEntry de2 = new DiaryEntry(now);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));

		Time then = new Time(Date.parse("2011/02/12 16:33"));
		// Only the day comes from the argument: de2 ends on the earlier day but at the morning
		// time.
		de2.setDate(then);
		
		Assert.assertEquals(dateFormat.format(now), dateFormat.format(de.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de.getTimestamp()));
		Assert.assertEquals(dateFormat.format(then), dateFormat.format(de2.getTimestamp()));
		Assert.assertEquals(timeFormat.format(now), timeFormat.format(de2.getTimestamp()));
		// Confirms the two sample times differ, so the previous check cannot pass by coincidence.
		Assert.assertFalse("Set date set the time as well", timeFormat.format(then).equals(timeFormat.format(de2.getTimestamp())));
	}

	@Test
	public void fullCoverage() {
		Date now = new Date(Date.parse("2011/03/29 7:47"));
		DiaryEntry de = new DiaryEntry(now);
		// toString runs with null text, which is the initial text value.
		de.toString();
		Assert.assertNull(de.getText());
		de.setText("Not Null");
		Assert.assertEquals("Not Null", de.getText());	}

	@Test
	public void testEquals() {
		Date now = new Date(Date.parse("2011/03/29 7:47"));
		DiaryEntry d1 = new DiaryEntry(now);
		DiaryEntry d2 = new DiaryEntry(now);
		d1.setText("foo");
		d2.setText("foo");
		Assert.assertTrue(d1.equals(d2));
		d2.setText("bar");
		Assert.assertFalse(d1.equals(d2));
		d2.setText("foo");
		Assert.assertTrue(d1.equals(d2));
		// A one-millisecond shift of the timestamp alone breaks equality.
		d2.setTimestamp(new Date(now.getTime() + 1));
		Assert.assertFalse(d1.equals(d2));
	}

}
