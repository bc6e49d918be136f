/*
 * Tokenizes a line once in the constructor with QuotedStringTokenizer and keeps the tokens in an
 * array for indexed access.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line into tokens, by white space or by the given delimiters; a token in double quotes
 * is kept whole, without its quotes. A null line has no tokens.
 */
public class Parse {

	private final String _buf;
	private final String[] _tok;

	public Parse(String buf) {
		this(buf, " \t\r\n\f");
	}

	public Parse(String buf, String delims) {
		// A null line becomes an empty line, because the tokenizer needs a string.
		_buf = buf == null ? "" : buf;
		List<String> tok = new ArrayList<String>();
		for (QuotedStringTokenizer st = new QuotedStringTokenizer(_buf, delims); st.hasNext();)
			tok.add(st.next());
		_tok = tok.toArray(new String[tok.size()]);
	}

	/** The whole line. */
	public String buf() {
		return _buf;
	}

	public int cnt() {
		return _tok.length;
	}

	public String get(int ind) {
		// An index outside 0..cnt()-1 throws ArrayIndexOutOfBoundsException.
		return _tok[ind];
	}

	public int getInt(int ind) {
		return S.atoi(_tok[ind]);
	}

	public boolean getBool(int ind) {
		return S.atob(_tok[ind]);
	}
}
