package com.prinodex.ui;

import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats dates as an hours:minutes:seconds offset from a start date.
 */
public class OffsetFormat extends Format {
	
	private Date startDate;
	
	// start date in milliseconds, cached for parsing
	transient long fastTime;

	/**
	 * Create a new offset format relative to the given start date.
	 * @param startDate
	 */
	public OffsetFormat(Date startDate) {
		if (null == startDate) throw new NullPointerException("Start date cannot be null");
		this.startDate = startDate;
		// The cached start time is the base that parsed offsets are added to.
		this.fastTime = startDate.getTime();
	}
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		if (!(obj instanceof Date)) 
			throw new IllegalArgumentException("Can only format dates");
		Date date = (Date) obj;
		long offset = date.getTime() - startDate.getTime();
		// protect from dates where the hours:minutes:seconds make no sense, this
		// will write 00:00:00.000
		if (offset < 0) 
			offset = 0;
		
		// Worked example: an offset of 102,782,125 ms gives 28 h, 33 min and 2.125 s, printed as
		// "28:33:02.125". Hours are not wrapped into days.
		int hours = (int) (offset / 3600000d);
		int minutes = (int) (offset / 60000d % 60);
		float seconds = (float) (offset / 1000d % 60);
		toAppendTo.append(String.format(Locale.US, "%02d:%02d:%06.3f", hours, minutes, seconds));
		return toAppendTo;
	}

	// Accept any number of hour digits, 2 digit minutes and
	// 2 digit seconds with an optional fractional part.
	static Pattern timePattern = Pattern.compile("(\\d+):(\\d{2}):(\\d{2}(.\\d+)?)");
	
	
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		int i = pos.getIndex();
		Matcher m = timePattern.matcher(source);

		// Parse the seconds with a US number format so the decimal separator is a dot.
		NumberFormat floatFormat = NumberFormat.getNumberInstance(Locale.US);
		// find searches from the index onward, so text before the first time-like match is skipped
		// rather than rejected.
		if (m.find(i)) {
			pos.setIndex(m.end());	
			try {
				int hours = Integer.parseInt(m.group(1));
				int minutes = Integer.parseInt(m.group(2));
				Number nSeconds = floatFormat.parse(m.group(3));
				float seconds = nSeconds.floatValue();
				// The L suffix keeps the hour term in long arithmetic. 700 h is 2,520,000,000 ms,
				// which exceeds the int range.
				long adjustment = hours * 3600000L + minutes * 60000 + (long) (seconds * 1000.0f);
				return new Date(fastTime+adjustment);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Returning null with the index unmoved makes Format.parseObject(String) throw
			// ParseException.
			return null;
		}
	}

}
