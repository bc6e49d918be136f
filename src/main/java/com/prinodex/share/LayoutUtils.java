/*
 * Turns length texts such as "8.5in" or "2cm" into whole points, or returns the caller's fallback
 * when the text can't be used.
 */
package com.prinodex.share;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page lengths as written in report rules and report commands.
 */
public class LayoutUtils {
	/** A number followed by an optional unit: in (inches), cm, mm, pt or px. */
	static final Pattern Length = Pattern.compile("\\s*([\\d]*\\.?[\\d]+)\\s*(in|cm|mm|pt|px)?\\.?\\s*");

	/**
	 * Converts a length to points (1/72 inch), so "8.5in" gives 612 and "11 in." gives 792. A bare
	 * number is taken as points already; px counts as points too. Null, blank or unreadable text
	 * gives the fallback.
	 */
	public static long parseLength(String s, long fallback) {
		if (s == null)
			return fallback;
		// Lowercasing with Locale.US lets "IN" or "Cm" match. matches() needs the whole text to
		// fit, so "8.5 inches", a minus sign, empty text or a lone unit gives the fallback.
		Matcher m = Length.matcher(s.toLowerCase(Locale.US));
		if (!m.matches())
			return fallback;
		double v = Double.parseDouble(m.group(1));
		String unit = m.group(2);
		if ("in".equals(unit))
			v *= 72;
		else if ("cm".equals(unit))
			v *= 72 / 2.54;
		else if ("mm".equals(unit))
			v *= 72 / 25.4;
		// Rounds half up: "1cm" is 28.35 points and gives 28.
		return Math.round(v);
	}
}
