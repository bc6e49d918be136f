/*
 * Converts a File to its path text and back. Parsing always consumes the whole rest of the source
 * from the ParsePosition index, so it never reports an error position.
 */
package com.prinodex.ui;

import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a File as its path; parses the rest of the text as a path.
 */
public class FileFormat extends Format {
	private static final long serialVersionUID = 1L;

	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A non-File argument throws ClassCastException; pos is never updated, since no field is
		// reported.
		toAppendTo.append(((File) obj).getPath());
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		String path = source.substring(pos.getIndex());
		pos.setIndex(source.length());
		return new File(path);
	}
}
