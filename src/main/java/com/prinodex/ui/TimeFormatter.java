/*
 * Formats an Integer count of seconds as minutes:seconds and parses that text back into seconds.
 */
package com.prinodex.ui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

class TimeFormatter extends Format {

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		int i = (Integer) obj;
		int seconds = i % 60;
		// Minutes are not wrapped at 60, so 3725 seconds prints as 62:05.
		int minutes = i / 60;
		toAppendTo.append(String.format("%02d:%02d", minutes, seconds));
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		String[] s = source.split(":");
		// Text without a colon, or with non-numeric parts, yields 0 rather than null or an
		// exception.
		if (s.length < 2) return 0;
		try {
			Integer result = Integer.parseInt(s[0].trim())*60+Integer.parseInt(s[1].trim());
			pos.setIndex(s.length);
			return result;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

}
