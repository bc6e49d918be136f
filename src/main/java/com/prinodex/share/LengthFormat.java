/*
 * Formats a Date as hours and minutes elapsed since midnight on 1 January 1970 in the default time
 * zone. Hours do not wrap at 24, and parsing throws UnsupportedOperationException.
 */
package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Date;

public class LengthFormat extends Format {

	/**
	 * Parsed in the default time zone, so the baseline is local midnight rather than UTC midnight.
	 */
	private static long baselineOffset=new Date("1/1/1970").getTime(); 
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		Date d=(Date)obj;
		long time = d.getTime();
		long val = time - baselineOffset;
		// For example, 7,500,000 ms past the baseline gives 7500 s and then 125 minutes, so the
		// minutes are 5, the hours are 2, and the text is "2:05".
		val /=1000;
		val /=60;
		long minutes = val % 60;
		val /=60;
		long hours = val;
		String strValue = String.format("%d:%02d", hours, minutes);
		toAppendTo.append(strValue);
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		throw new UnsupportedOperationException();
	}

}
