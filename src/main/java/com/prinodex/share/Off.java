/*
 * Wraps an int offset in units of 1/180 s as an Observable. Static helpers turn ms, tenths,
 * seconds, minutes and hours into offsets and round offsets down to boundaries. The string forms
 * are delegated to MTimeUtils with Rate, and toStrRel adds MTimeUtils._offRel first. The shared
 * cursor _cur and the length _max are changed through set, which is what notifies observers.
 */
package com.prinodex.share;

import java.util.Observable;

/**
 * An offset: a position in the recording, a time of day or a duration, counted in units of
 * 1/180 s (the rate of the analysed ECG data, see h4j E.off2ms). A recording position is
 * relative to the recording start; adding the patient's begin (the start time of day, see
 * MTimeUtils.setOffRel) gives the time of day, from midnight of the first day.
 * <p>
 * The string forms are those of MTimeUtils.off2str: toStr(off) gives "hh:mm:ss.mmm" with hours
 * not wrapped into days (the form the patient key stores), toStrRel(off) gives the time of day as
 * "hh:mm:ss-d" with d the day of the recording, starting at 1. str2off reads all of them back.
 * <p>
 * _cur is the cursor shared by all views (observers hear of each change through set); _max is
 * the length of the current recording.
 */
public class Off extends Observable {

	/** Offset units per second. */
	static final int Rate = 180;

	/** Cursor: the current position in the recording. */
	public static final Off _cur = new Off();
	/** Length of the current recording. */
	public static final Off _max = new Off();

	/**
	 * In offset units, M1 is 10800, H1 is 648000, S7P5 is 1350 and S3P75 is 675.
	 */
	public static final Off M1 = new Off(mins(1));
	public static final Off H1 = new Off(hours(1));
	public static final Off S7P5 = new Off(tenths(75));
	public static final Off S3P75 = new Off(ms(3750));
	/** Length of one standard printed strip, 7.5 seconds. */
	public static final Off StripPrintStd = new Off(tenths(75));
	/** Distance from the start of a beat's box to the beat's detection mark, 100 ms. */
	public static final Off DetectOffset = new Off(ms(100));
	/** Delay of the analysis' ST measurement points behind the detection mark, 100 ms. */
	public static final Off AnalysisDelay = new Off(ms(100));

	/**
	 * Public and writable: assigning it directly skips the observers, unlike set.
	 */
	public int _v;

	public Off() {
	}

	public Off(int v) {
		_v = v;
	}

	public Off(double v) {
		_v = (int) Math.round(v);
	}

	public Off(Off off) {
		_v = off._v;
	}

	/** Reads any of the string forms, see str2off. */
	public Off(String buf) {
		_v = str2off(buf);
	}

	// Conversions to offset units
	public static int ms(int ms) {
		// Rounds half up: ms(100) = (18000 + 500) / 1000 = 18. ms * Rate must stay inside int, so
		// ms may go up to about 11.9 million, roughly 3.3 hours.
		return (ms * Rate + 500) / 1000;
	}

	public static int tenths(int tenths) {
		// Truncates: tenths(1) is 18 and tenths(75) is 1350.
		return tenths * Rate / 10;
	}

	public static int secs(int secs) {
		return secs * Rate;
	}

	public static int mins(int mins) {
		return mins * 60 * Rate;
	}

	public static int hours(int hours) {
		return hours * 3600 * Rate;
	}

	// Boundaries: the offset rounded down to a whole minute, quarter hour or hour.
	public static int minBoundary(int off) {
		// floorMod rounds negative offsets down as well: minBoundary(10900) is 10800, and
		// minBoundary(-1) is -10800.
		return off - Math.floorMod(off, mins(1));
	}

	public static int min15Boundary(int off) {
		return off - Math.floorMod(off, mins(15));
	}

	public static int hourBoundary(int off) {
		return off - Math.floorMod(off, hours(1));
	}

	// String forms
	public static String toStr(int off) {
		return toStr(off, MTimeUtils.FmtStore);
	}

	public static String toStr(int off, int fmt) {
		return MTimeUtils.off2str(off, Rate, fmt);
	}

	public static String toStrRel() {
		return toStrRel(_cur._v);
	}

	public static String toStrRel(int off) {
		return toStrRel(off, MTimeUtils.FmtDaySecs);
	}

	/** The time of day of a recording position. */
	public static String toStrRel(int off, int fmt) {
		// Example: with _offRel at hours(22), an offset of hours(3) is 25 hours from midnight,
		// which on a 24 hour clock prints as "01:00:00-2".
		return toStr(off + MTimeUtils._offRel, fmt);
	}

	public static int str2off(String buf) {
		return (int) MTimeUtils.str2off(buf, Rate);
	}

	// The value
	public void set(int v) {
		// setChanged is called only for a new value, and java.util.Observable's notifyObservers
		// does nothing when no change is marked. So observers hear only of real changes.
		if (v != _v) {
			_v = v;
			setChanged();
		}
		notifyObservers();
	}

	public void set(Off off) {
		set(off._v);
	}

	public void set(String buf) {
		set(str2off(buf));
	}

	/**
	 * Lowers the value to v when v is smaller; it never raises it.
	 */
	public void min(int v) {
		set(Math.min(_v, v));
	}

	public void min(Off off) {
		min(off._v);
	}

	public void max(Off off) {
		set(Math.max(_v, off._v));
	}

	/** Keeps the value inside the recording, 0.._max. */
	public void minMax() {
		set(S.range(0, _max._v, _v));
	}

	public void setMinBoundary() {
		set(minBoundary(_v));
	}

	public void setHourBoundary() {
		set(hourBoundary(_v));
	}

	public int getHourBoundary() {
		return hourBoundary(_v);
	}

	public boolean isHourBoundary() {
		return _v == hourBoundary(_v);
	}

	public boolean lt(Off off) {
		return _v < off._v;
	}

	public boolean le(Off off) {
		return _v <= off._v;
	}

	public boolean gt(Off off) {
		return _v > off._v;
	}

	public boolean ge(Off off) {
		return _v >= off._v;
	}

	public boolean ne(Off off) {
		return _v != off._v;
	}

	public String str(int fmt) {
		return toStr(_v, fmt);
	}

	public String strRel() {
		return toStrRel(_v);
	}

	public String strRel(int fmt) {
		return toStrRel(_v, fmt);
	}

	@Override
	public String toString() {
		return toStr(_v);
	}
}
