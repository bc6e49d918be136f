/*
 * Wraps a byte stream in a Cp1252 decoder with line counting, so callers read key files line by
 * line and can ask for the line number.
 */
package com.prinodex.share;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;

/**
 * Line reader for key (ini-style) files. They are written in Cp1252 (see Key.write); characters
 * beyond it are kept as escapes that UnicodeUtils decodes.
 */
public class HolterLineNumberReader extends LineNumberReader {
	private static final Charset KeyCharset = Charset.forName("Cp1252");

	public HolterLineNumberReader(BufferedInputStream in) {
		super(new InputStreamReader(in, KeyCharset));
	}

	public static HolterLineNumberReader newReader(InputStream in) {
		// An already buffered stream is used as is rather than getting a second buffer; any other
		// stream is wrapped with 16384 bytes.
		return new HolterLineNumberReader(in instanceof BufferedInputStream ? (BufferedInputStream) in
				: new BufferedInputStream(in, 16384));
	}
}
