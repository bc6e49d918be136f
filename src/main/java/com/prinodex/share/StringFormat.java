/*
 * Identity Format for text fields: format appends the object's string form, and parse returns the
 * rest of the source from the parse position. One shared instance serves every field.
 */
package com.prinodex.share;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Text fields: writes a value by its string form and reads the whole text back unchanged.
 */
public class StringFormat extends Format {

	static public StringFormat instance = new StringFormat();

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// StringBuffer.append(Object) writes "null" for a null object.
		toAppendTo.append(obj);
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Parsing never fails, because it takes everything from the index on: "abc" at index 1
		// gives "bc", and the position moves to the end.
		String result = source.substring(pos.getIndex());
		pos.setIndex(source.length());
		return result;
	}
}
