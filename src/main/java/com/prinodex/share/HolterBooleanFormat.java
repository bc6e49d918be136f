/*
 * Converts Booleans to the digits "1" and "0" and back, through one shared instance.
 */
package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HolterBooleanFormat extends Format {

	static public HolterBooleanFormat instance = new HolterBooleanFormat();
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		Boolean b = (Boolean) obj;
		if(b) toAppendTo.append("1");
		else toAppendTo.append("0");
		return toAppendTo;
	}

	static Pattern p = Pattern.compile("^\\s*([01])");
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Matching always starts at the start of source, not at pos's index; e.g. " 1x" gives TRUE
		// with the index set to 2.
		Matcher m = p.matcher(source);
		if(m.find()) {
			int val = Integer.parseInt(m.group(1));
			pos.setIndex(m.end(1));
			if(val == 0) return Boolean.FALSE;
			return Boolean.TRUE;
		} else {
			pos.setErrorIndex(0);
			return null;
		}
	}

}
