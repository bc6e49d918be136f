/*
 * Checks HolterBooleanFormat.parseObject: "1" and "0", with or without leading spaces, give TRUE
 * and FALSE. Blank text, letters and out-of-range digits must throw ParseException.
 */
package com.prinodex.share;

import java.text.ParseException;

import org.junit.Assert;
import org.junit.Test;

public class TestHolterFormatters {
	static HolterBooleanFormat fmt = new HolterBooleanFormat();
	@Test
	public void testBoolean() throws ParseException {
		Assert.assertEquals(Boolean.TRUE, fmt.parseObject("    1"));
		Assert.assertEquals(Boolean.TRUE, fmt.parseObject("1"));
		Assert.assertEquals(Boolean.FALSE, fmt.parseObject("    0"));
		Assert.assertEquals(Boolean.FALSE, fmt.parseObject("0"));
	}
	
	@Test(expected=ParseException.class)
	public void testBlank() throws ParseException {
		Assert.assertEquals(Boolean.TRUE, fmt.parseObject(""));
	}

	@Test(expected=ParseException.class)
	public void testAlpha() throws ParseException {
		Assert.assertEquals(Boolean.TRUE, fmt.parseObject("asdf"));
	}

	@Test(expected=ParseException.class)
	public void testOutOfRange() throws ParseException {
		// Passes only if parseObject throws; the assertEquals in these expected-exception tests
		// never decides the outcome.
		Assert.assertEquals(Boolean.TRUE, fmt.parseObject("    3"));
	}
}
