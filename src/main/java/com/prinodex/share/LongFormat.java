package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Formats a value by its string form; parses the leading digits of a string as an integer.
 */
public class LongFormat extends Format {

	public static final LongFormat instance = new LongFormat();
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		toAppendTo.append(obj);
		return toAppendTo;
	}

	/**
	 * Anchored at the start, so a sign or leading space gives no match. For example, "-5" returns
	 * null.
	 */
	Pattern intPat = Pattern.compile("^[0-9]+");
	
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Matcher m = intPat.matcher(source);
		m.region(pos.getIndex(), source.length());
		if (m.find()){
			Integer result;
			try {
				result = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
			// For example, "42abc" gives 42 and index 2. More digits than an int holds give
			// null and set the error index.
			pos.setIndex(m.end());
			return result;
		}else{
			// On no match, pos is left unchanged.
			return null;
		}
	}

}
