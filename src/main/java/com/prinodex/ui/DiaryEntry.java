/*
 * A diary entry: a timestamp with text, ordered by timestamp and equal only when both timestamp
 * and text match. The date and the time of day can be set separately, each setter building a fresh
 * Date so a Date passed in or handed out earlier is not changed, and every timestamp change clears
 * the ignoreException flag. A separate validity flag with a reason is kept alongside.
 */
package com.prinodex.ui;

import com.prinodex.share.symbol.ISymbol;

import java.sql.Time;
import java.util.Date;

public class DiaryEntry implements Comparable<DiaryEntry>, Validating {
	private Date timestamp = new Date();
	private String text;
	private boolean ignoreException;
	private boolean isValid = true;
	private String invalidReason;

	public DiaryEntry(Date date) {
		setTimestamp(date);
	}

	public DiaryEntry(Date date, String entry) {
		setTimestamp(date);
		setText(entry);
	}

	public Date getDate() {
		return getTimestamp();
	}

	public void setDate(Date date) {
		// Keeps the old time of day on the new day: an entry at 07:47 given a date whose time is
		// 16:33 ends at 07:47 on that date.
		Date previous = getTimestamp();
		Date d = new Date(date.getTime());
		// Transfer the 'time' fields
		d.setHours(previous.getHours());
		d.setMinutes(previous.getMinutes());
		d.setSeconds(previous.getSeconds());
		setTimestamp(d);
	}

	@NoColumn
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date date) {
		timestamp = new Date(date.getTime());
		setIgnoreException(false);
	}

	@DefaultColumnWidth(text = "0", count = 8)
	public Time getTime() {
		// The result carries only hours, minutes and seconds; milliseconds are dropped.
		return new Time(timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds());
	}

	public void setTime(Time t) {
		// Copies first, so a Date handed out by getTimestamp is not altered by the hour, minute
		// and second changes below.
		timestamp = new Date(timestamp.getTime());
		timestamp.setHours(t.getHours());
		timestamp.setMinutes(t.getMinutes());
		timestamp.setSeconds(t.getSeconds());
		setIgnoreException(false);
	}

	public String getText() {
		return text;
	}

	public void setText(String entry) {
		this.text = entry;
	}

	/**
	 * Entries at the same instant compare as 0 even when their text differs, while equals also
	 * checks the text.
	 */
	public int compareTo(DiaryEntry o) {
		long mytime = timestamp.getTime();
		long theirtime = o.timestamp.getTime();
		if (mytime < theirtime) {
			return -1;
		}
		if (mytime > theirtime) {
			return 1;
		}
		return 0;
	}

	@Override
	public String toString() {
		return timestamp.toString() + ": " + text;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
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
		DiaryEntry other = (DiaryEntry) obj;
		if (timestamp == null) {
			if (other.timestamp != null)
				return false;
		} else {
			if (!timestamp.equals(other.timestamp))
				return false;
		}
		if (text == null) {
			if (other.text != null)
				return false;
		} else {
			if (!text.equals(other.text))
				return false;
		}
		return true;
	}

	public boolean isIgnoreException() {
		return ignoreException;
	}

	public void setIgnoreException(boolean ignoreException) {
		this.ignoreException = ignoreException;
	}

	public boolean isValid() {
		return isValid;
	}
	
	public void setInvalid(String reason) {
		this.isValid = false;
		this.invalidReason = reason;
	}

	public void setValid() {
		this.isValid  = true;
		this.invalidReason = null;
	}

	public String getInvalidReason() {
		return invalidReason;
	}

	public void setInvalid(ISymbol reason) {
		setInvalid(reason.getText());
	}

	public boolean isEmpty() {
		return text == null || "".equals(text);
	}

	public boolean isAfter(Date epoch) {
		// Inclusive: an entry exactly at the epoch counts as after it.
		return epoch.getTime() <= timestamp.getTime();
	}

}
