/*
 * Reads lines of name = value text into this HashMap and gives a Properties-like view of the
 * entries through getProperty and stringPropertyNames. Lines whose first non-blank character is
 * '#' are skipped, as are lines with no '='.
 */
package com.prinodex.share;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for name-value pairs.
 */
public class NameValueMap
extends HashMap<String, String>
implements Map<String, String>
{

//********************************************************************************************
//  Initialization
//********************************************************************************************	

	public void load(InputStream is) throws IOException
	{
		// Uses the platform default charset, and the stream is not closed here.
		Reader r = new InputStreamReader(is);
		load(r);
	}

	public void load(Reader r) throws IOException
	{
		load(new BufferedReader(r));
	}

	public void load(BufferedReader r) throws IOException
	{
		String line = null;
		Pattern commentPat = Pattern.compile("^\\s*#");
		// The greedy first group makes the split fall on the last '=', so 'a=b=c' gives key 'a=b'
		// and value 'c'. A repeated key keeps its later value.
		Pattern linePat = Pattern.compile("(.*)\\s*=\\s*(.*)");
		while (null != (line = r.readLine())) {
			if (commentPat.matcher(line).find())
				continue;
			Matcher lineMatcher = linePat.matcher(line);
			if (lineMatcher.matches()) {
				String key = lineMatcher.group(1);
				String value = lineMatcher.group(2);
				put(key.trim(), value.trim());
			}
		}
	}

//********************************************************************************************
//  Public
//********************************************************************************************	

	public String getProperty(String string)
	{
		return get(string);
	}

	public Set<String> stringPropertyNames()
	{
		return keySet();
	}
}
