/*
 * Walks a string with a single position. The constructor and each next() skip delimiters, so
 * hasNext only has to check that characters remain.
 */
package com.prinodex.share;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits a string at any of the delimiter characters, like StringTokenizer, except that a token
 * starting with a double quote runs to the closing quote and may hold delimiters. The quotes are
 * not part of the token, so "" gives an empty token.
 */
public class QuotedStringTokenizer implements Iterator<String> {
	private final String _s;
	private final String _delims;
	private int _pos;

	public QuotedStringTokenizer(String s, String delims) {
		_s = s;
		_delims = delims;
		skipDelims();
	}

	private void skipDelims() {
		while (_pos < _s.length() && _delims.indexOf(_s.charAt(_pos)) >= 0)
			_pos++;
	}

	@Override
	public boolean hasNext() {
		return _pos < _s.length();
	}

	@Override
	public String next() {
		if (!hasNext())
			throw new NoSuchElementException();
		String token;
		// A quote counts only at the start of a token; a quote inside a token is kept as an
		// ordinary character.
		if (_s.charAt(_pos) == '"') {
			int end = _s.indexOf('"', _pos + 1);
			if (end < 0)
				end = _s.length(); // unterminated: the rest of the string
			token = _s.substring(_pos + 1, end);
			// min keeps the position at the end for an unterminated quote. If no delimiter follows
			// the closing quote, the next token starts at once, so '"a"b' gives a and then b.
			_pos = Math.min(end + 1, _s.length());
		} else {
			int start = _pos;
			while (_pos < _s.length() && _delims.indexOf(_s.charAt(_pos)) < 0)
				_pos++;
			token = _s.substring(start, _pos);
		}
		skipDelims();
		return token;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
