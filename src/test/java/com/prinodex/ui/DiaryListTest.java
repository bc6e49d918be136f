/*
 * JUnit checks of DiaryList: reading the Diary section of a sample patient file, keeping entries
 * through addAll from several collection types, keeping entries with equal times, equality, and a
 * read-then-write round trip that must reproduce the section's lines. The sample file is found by
 * a path relative to the working directory, and the tests expect its Diary section to hold seven
 * entries.
 */
package com.prinodex.ui;

import com.prinodex.share.Key;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DiaryListTest {
	DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
	DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Epoch for every list read from the sample file; the expected days in testReads start on this
	 * day.
	 */
	Date startDate = new Date(Date.parse("1/2/2002"));

	@Test
	public void testParsing() {
		File file = new File("source/testdata/com/prinodex/share/Patient/pat.001");
		Key k = new Key(file);
		Sect s = k.getSection("Diary");

		DiaryList dl = new DiaryList(startDate);
		dl.readFrom(s);
		Assert.assertNotNull(dl);
		Assert.assertEquals(7, dl.size());
	}

	@Test
	public void testIteration() {
		File file = new File("source/testdata/com/prinodex/share/Patient/pat.001");
		Key k = new Key(file);
		Sect s = k.getSection("Diary");

		DiaryList dl = new DiaryList(startDate);
		dl.readFrom(s);

		assertSize(7, dl);
		
		// Versus another DiaryList
		DiaryList newList = new DiaryList(dl.getEpoch());
		// Each copy must still hold seven entries, whether the source is a DiaryList, an
		// unmodifiable view or an ArrayList.
		newList.addAll(dl);
		assertSize(7, newList);
		
		// Versus an unmodifiable collection
		newList = new DiaryList(dl.getEpoch());
		newList.addAll(Collections.unmodifiableCollection(dl));
		assertSize(7, newList);
		
		// Versus an ArrayList
		List<DiaryEntry> l = new ArrayList<DiaryEntry>();
		l.addAll(newList);
		assertSize(7, l);
		
		// Versus an unmodifiable ArrayList
		newList = new DiaryList(dl.getEpoch());
		newList.addAll(Collections.unmodifiableCollection(l));
		assertSize(7, newList);
	}

	@Test
	public void testMultpleAddition() {
		DiaryList dl = new DiaryList(new Date(Date.parse("1/1/2000")));
		// Three entries at the same instant must all be kept, so entries that compare as 0 are not
		// dropped.
		dl.add(new DiaryEntry(new Date("1/1/2000")));
		dl.add(new DiaryEntry(new Date("1/1/2000")));
		dl.add(new DiaryEntry(new Date("1/1/2000")));
		assertSize(3, dl);
	}

	@Test
	public void testEquals() {
		DiaryList d1 = new DiaryList(new Date(Date.parse("1/1/2000")));
		d1.add(new DiaryEntry(new Date("1/1/2000")));
		d1.add(new DiaryEntry(new Date("1/2/2000")));
		d1.add(new DiaryEntry(new Date("1/3/2000")));
		
		DiaryList d2 = new DiaryList(new Date(Date.parse("1/1/2000")));
		d2.add(new DiaryEntry(new Date("1/1/2000")));
		d2.add(new DiaryEntry(new Date("1/2/2000")));
		d2.add(new DiaryEntry(new Date("1/3/2000")));
		Assert.assertTrue(d1.equals(d2));
		
		Iterator<DiaryEntry> it = d2.iterator();
		it.next();
		// Removing through the iterator must shrink d2, so sizes and therefore equals differ.
		it.remove();
		Assert.assertFalse(d1.equals(d2));
		
		d2.add(new DiaryEntry(new Date("1/1/2000")));
	}

	@Test
	public void testReads() throws ParseException {
		File file = new File("source/testdata/com/prinodex/share/Patient/pat.001");
		Key k = new Key(file);
		Sect s = k.getSection("Diary");

		// Taken before reading so the written lines can be compared with the file's own lines.
		StrList baseline = s.getRawLines();
		
		DiaryList dl = new DiaryList(startDate);
		dl.readFrom(s);

		// Expected days in iteration order: five on the epoch's day, then two on the next day.
		String[] dates = { "1/2/2002", "1/2/2002", "1/2/2002", "1/2/2002", "1/2/2002", "1/3/2002", "1/3/2002" };
		int i = 0;
		for (DiaryEntry entry : dl) {
			Date base = new Date(Date.parse(dates[i++]));
			Assert.assertEquals("Date at index " + i, dateFormat.format(base), dateFormat.format(entry.getTimestamp()));
		}

		// Expected times in the same order, checked through both getTimestamp and getTime.
		String[] times = { "00:00", "05:03", "08:03", "09:03", "22:31", "01:01", "05:05" };
		i = 0;
		for (DiaryEntry entry : dl) {
			Date base = timeFormat.parse(times[i++]);
			Assert.assertEquals("Date at index " + i, timeFormat.format(base), timeFormat.format(entry.getTimestamp()));
			Assert.assertEquals("Date at index " + i, timeFormat.format(base), timeFormat.format(entry.getTime()));
		}

		// Write them back
		dl.writeTo(s);
		StrList result = s.getRawLines();
		result.iterator();
		i = 0;
		// Each written line must match the original at the same position, so offsets survive
		// parsing and formatting unchanged.
		for (String entry : result) {
			String base = baseline.get(i++);
			Assert.assertEquals("Value index " + i, base, entry);
		}
	}

	private void assertSize(int i, Collection<DiaryEntry> dl) {
		Assert.assertEquals(i, dl.size());
		// Iterates the whole collection between the two size checks, so an iterator that throws
		// fails the test.
		int count = 0;
		for (DiaryEntry de : dl) {
			count++;
		}
		Assert.assertEquals(i, dl.size());
	}
}
