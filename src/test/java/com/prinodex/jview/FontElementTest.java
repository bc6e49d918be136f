/*
 * Checks that FontElement.parseColor turns color names in any case and "#" hex strings into the
 * expected BaseColor values.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;

import junit.framework.Assert;

import org.junit.Test;

/**
 * Perform the simple tests related to font elements
 */
public class FontElementTest {

	/**
	 * Test color parsing
	 */
	@Test
	public void testParseColor() {
		Assert.assertEquals(FontElement.parseColor("red"), BaseColor.RED);
		// These match because the name is lowercased before the colour map lookup.
		Assert.assertEquals(FontElement.parseColor("Red"), BaseColor.RED);
		Assert.assertEquals(FontElement.parseColor("RED"), BaseColor.RED);
		Assert.assertEquals(FontElement.parseColor("black"), BaseColor.BLACK);
		Assert.assertEquals(FontElement.parseColor("blue"), BaseColor.BLUE);
		Assert.assertEquals(FontElement.parseColor("green"), new BaseColor(
				0x33CC33));
		Assert.assertEquals(FontElement.parseColor("orange"), new BaseColor(
				0xFF9933));
		// The "#" branch parses the rest as base-16, so both sides come from the same int
		// 0x112233.
		Assert.assertEquals(FontElement.parseColor("#112233"), new BaseColor(
				0x112233));
	}
}
