package com.prinodex.share;

import java.util.StringTokenizer;

/**
 * Splits a line into tokens, by white space or by the given delimiters. A null line has no
 * tokens.
 */
public class Parse {

	private final String _buf;
	private final String[] _tok;

	public Parse(String buf) {
		this(buf, " \t\r\n\f");
	}

	public Parse(String buf, String delims) {
		_buf = buf == null ? "" : buf;
		StringTokenizer st = new StringTokenizer(_buf, delims);
		_tok = new String[st.countTokens()];
		for (int i = 0; i < _tok.length; i++)
			_tok[i] = st.nextToken();
	}

	/** The whole line. */
	public String buf() {
		return _buf;
	}

	public int cnt() {
		return _tok.length;
	}

	public String get(int ind) {
		return _tok[ind];
	}

	public int getInt(int ind) {
		return S.atoi(_tok[ind]);
	}

	public boolean getBool(int ind) {
		return S.atob(_tok[ind]);
	}
}
