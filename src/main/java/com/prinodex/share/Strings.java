/*
 * Static string helpers: two join variants that put the separator only between neighbouring
 * elements, and map, which returns a new list of each element's transform, kept in order.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Strings
{
	public static String join(Collection<String> strings, String sep)
	{
		StringBuffer sb = new StringBuffer();
		// Stays false until the first element is written, so empty input gives an empty string.
		boolean notfirst = false;
		for (String str : strings)
		{
			if (notfirst) sb.append(sep);
			sb.append(str);
			notfirst = true;
		}
		return sb.toString();
	}

	public static String join(String[] strings, String sep)
	{
		StringBuffer sb = new StringBuffer();
		boolean notfirst = false;
		for (String str : strings)
		{
			if (notfirst) sb.append(sep);
			sb.append(str);
			notfirst = true;
		}
		return sb.toString();
	}

	public static Collection<String> map ( Collection<String> strings,
			StringTransform t )
	{
		List<String> list = new ArrayList<String>(strings.size());
		for (String s : strings)
		{
			list.add(t.transform(s));
		}
		return list;
	}

}
