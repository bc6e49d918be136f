package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntegerFormat extends Format {

	static public IntegerFormat instance = new IntegerFormat();

	/**
	 * The field is already initialised eagerly. The null check matters only if the public field is
	 * set to null.
	 */
	public static IntegerFormat getInstance() {
		if(null == instance) instance = new IntegerFormat();
		return instance;
	}

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo,
			FieldPosition pos) {
		toAppendTo.append(obj);
		return toAppendTo;
	}

	/**
	 * Only unsigned digits at the very start are accepted, with no sign or whitespace. e.g.
	 * "42abc" gives 42 with the index at 2. More digits than fit an int give null and set the
	 * error index.
	 */
	Pattern intPat = Pattern.compile("^[0-9]+");
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		Matcher m = intPat.matcher(source);
		m.region(pos.getIndex(), source.length());
		if(m.find()) {
			Integer result;
			try {
				result = Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				pos.setErrorIndex(pos.getIndex());
				return null;
			}
			pos.setIndex(m.end());
			return result;
		}
		else return null;
	}

}
