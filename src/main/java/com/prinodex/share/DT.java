/*
 * Formats the current time, or a given calendar's, as a pair of zero-padded date and time strings;
 * both formats share the time part.
 */
package com.prinodex.share;

import java.util.Calendar;

/**
 * Date and time strings of the present moment (or of a given calendar).
 */
public class DT {
	/**
	 * English month abbreviations, January first: the month part of dates like 26-Jun-2007.
	 */
	public static final String[] Month = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec" };

	private DT() {
	}

	/**
	 * Now as { "dd-Mmm-yyyy", "HH:mm:ss" }, e.g. { "26-Jun-2007", "14:05:09" }.
	 */
	public static String[] dt() {
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so it indexes Month directly.
		return new String[] {
				two(cal.get(Calendar.DAY_OF_MONTH)) + "-" + Month[cal.get(Calendar.MONTH)] + "-" + cal.get(Calendar.YEAR),
				time(cal) };
	}

	/**
	 * Now as { "yyyy-MM-dd", "HH:mm:ss" }.
	 */
	public static String[] iso() {
		return iso(Calendar.getInstance());
	}

	/**
	 * The calendar's time as { "yyyy-MM-dd", "HH:mm:ss" }, e.g. { "2007-06-26", "14:05:09" }.
	 */
	public static String[] iso(Calendar cal) {
		return new String[] {
				cal.get(Calendar.YEAR) + "-" + two(cal.get(Calendar.MONTH) + 1) + "-" + two(cal.get(Calendar.DAY_OF_MONTH)),
				time(cal) };
	}

	private static String time(Calendar cal) {
		// HOUR_OF_DAY gives a 24 hour clock.
		return two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE)) + ":" + two(cal.get(Calendar.SECOND));
	}

	private static String two(int n) {
		// Pads only to two digits; for example, 7 gives "07" and 2007 stays as it is.
		return n < 10 ? "0" + n : Integer.toString(n);
	}
}
