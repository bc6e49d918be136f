/*
 * Expands %NAME placeholders in text using this map's name-to-value pairs, which the constructor
 * takes as alternating name and value arguments. expand escapes backslashes and dollar signs in
 * each value so that appendReplacement copies it literally.
 */
package com.prinodex.share;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExpansion extends HashMap<String, String> {
	public StringExpansion(String ... strings)
	{
		for (int i = 0; i < strings.length; i += 2)
			put(strings[i], strings[i+1]);
	}
	static Pattern pat;
	static
	{
		pat = Pattern.compile("%(\\w+)");
	}
	public String expand(String string)
	{
		final StringBuffer sb = new StringBuffer();
		final Matcher m = pat.matcher(string);
		while (m.find())
		{
			final String param = m.group(1);
			String replacement = escape(get(param));
			// escape passes null through, so a name missing from the map lands here; for example,
			// %MISSING becomes "[MISSING undefined]".
			if (null == replacement)
				replacement = "[" + param + " undefined]";
			m.appendReplacement(sb, replacement);
		}
		m.appendTail(sb);
		return sb.toString();
	}
	// makes a value safe for use as a regex replacement
	private String escape(String string) {
		if (null == string) return null;
		return string.replace("\\", "\\\\").replace("$", "\\$");
	}
	public String listExpansions() {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		final String[] keys = keySet().toArray(new String[size()]);
		// Sorting makes the listing order independent of hash order.
		Arrays.sort(keys);
		for (String key : keys)
		{
			if (!first) sb.append(", ");
			first = false;
			sb.append("%"); sb.append(key);
			sb.append("=");
			sb.append(get(key));
		}
		return sb.toString();
	}
}
