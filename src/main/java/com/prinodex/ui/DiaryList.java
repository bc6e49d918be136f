/*
 * A collection of diary entries tied to an epoch date, read from and written to a Sect as lines of
 * an epoch-relative offset, a space and the entry text. readFrom and getRawLines each build an
 * OffsetFormat on the same epoch, so lines written and read back with one epoch keep their times.
 */
package com.prinodex.ui;

import com.prinodex.share.Sect;
import com.prinodex.share.StrList;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class DiaryList extends SortedCollection<DiaryEntry> implements Collection<DiaryEntry> {
	Date epoch;

	/**
	 * Uses the given start date as an epoch, or the current time if it is null.
	 * 
	 * @param startDate
	 */
	public DiaryList(Date startDate) {
		this.epoch = startDate;
		if (epoch == null) {
			epoch = new Date();
		}
	}

	public void readFrom(Sect s) {
		Date epoch = getEpoch();
		OffsetFormat fmt = new OffsetFormat(epoch);
		String time = "";
		try {
			for (String line : s.getLines()) {
				// Each line needs a space: the part before the first one is the offset and the
				// rest the entry; parsed entries are added to whatever the list already holds.
				int space = line.indexOf(' ');
				time = line.substring(0, space);
				String entry = line.substring(space + 1);
				add(new DiaryEntry((Date) fmt.parseObject(time), entry));
			}
		} catch (ParseException e) {
			throw new RuntimeException("Failed to parse diary time offset " + time);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((epoch == null) ? 0 : epoch.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DiaryList other = (DiaryList) obj;
		if (epoch == null) {
			if (other.epoch != null)
				return false;
		} else {
			if (!epoch.equals(other.epoch))
				return false;
		}
		// Entries are compared pairwise in iteration order; hashCode uses only the epoch, which
		// equal lists always share.
		if (size() != other.size())
			return false;
		Iterator<DiaryEntry> myEntries = iterator();
		Iterator<DiaryEntry> otherEntries = other.iterator();
		while (myEntries.hasNext()) {
			if (!myEntries.next().equals(otherEntries.next()))
				return false;
		}
		return true;
	}

	public Date getEpoch() {
		return epoch;
	}

	public void writeTo(Sect s) {
		s.setRawLines(getRawLines());
	}

	public StrList getRawLines() {
		StrList list = new StrList();
		OffsetFormat fmt = new OffsetFormat(getEpoch());
		for (DiaryEntry de : this) {
			String text = de.getText();
			// Entries with null or empty text are left out of the written lines.
			if (text != null && !"".equals(text)) {
				String sTime = fmt.format(de.getTimestamp());
				list.add(sTime + " " + text);
			}
		}
		return list;
	}

	public long getOffsetSeconds(DiaryEntry de) {
		long diaryTime = de.getTimestamp().getTime();
		long epochTime = getEpoch().getTime();
		// Both values are getTime milliseconds, so an entry 90 seconds after the epoch gives
		// 90000.
		return diaryTime - epochTime;
	}

}
