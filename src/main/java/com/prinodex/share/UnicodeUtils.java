/*
 * Singleton that converts between Unicode text and an ASCII form in which each code point above
 * 127 becomes "&#", its decimal value and ".". escape walks the text by code point; unescape
 * replaces every well-formed sequence with its character and leaves everything else as it is.
 */
package com.prinodex.share;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps text in plain ASCII files: every character beyond ASCII is written as "&#<decimal code>."
 * (e.g. "&#1048." for the Cyrillic letter I), and read back from that form.
 */
public class UnicodeUtils {
	public static final UnicodeUtils instance = new UnicodeUtils();

	private static final Pattern Escaped = Pattern.compile("&#(\\d+)\\.");

	private UnicodeUtils() {
	}

	public String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		// Steps by code point, so a surrogate pair becomes one escape: U+1F600 becomes
		// "&#128512.", not two.
		for (int i = 0; i < s.length();) {
			int cp = s.codePointAt(i);
			if (cp > 127)
				sb.append("&#").append(cp).append('.');
			else
				sb.append((char) cp);
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	public String unescape(String s) {
		// Null, and text with no "&#", are returned as they are, without running the regex.
		if (s == null || s.indexOf("&#") < 0)
			return s;
		Matcher m = Escaped.matcher(s);
		StringBuffer sb = new StringBuffer(s.length());
		while (m.find()) {
			String replacement;
			try {
				// A number too big for int, or beyond U+10FFFF, throws IllegalArgumentException
				// (NumberFormatException is a subclass), so that sequence stays as written.
				replacement = new String(Character.toChars(Integer.parseInt(m.group(1))));
			} catch (IllegalArgumentException e) {
				replacement = m.group(); // not a character code: left as it is
			}
			// quoteReplacement keeps '$' or '\' in the replacement from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
