/*
 * Unit test for H4JFrame.isVersionGreater, covering null inputs, ordering, equal versions and
 * non-numeric parts.
 */
package com.prinodex.h4j;

import junit.framework.Assert;

import org.junit.Test;

public class H4JFrameTest {
	@Test
	public void testVersionGreater(){
		// A null reference returns true even with a null value, because it is checked first.
		Assert.assertTrue(H4JFrame.isVersionGreater(null, null));
		Assert.assertFalse(H4JFrame.isVersionGreater("1.6", null));
		Assert.assertTrue(H4JFrame.isVersionGreater(null, "1.7"));
		Assert.assertTrue(H4JFrame.isVersionGreater("1.6", "1.7"));
		Assert.assertFalse(H4JFrame.isVersionGreater("1.7", "1.6"));
		Assert.assertFalse(H4JFrame.isVersionGreater("1.6", "1.6"));
		// Part "a" of the value fails to parse, so the result is false.
		Assert.assertFalse(H4JFrame.isVersionGreater("1.6", "1.a"));
		// Part "a" of the reference fails to parse before the value is read, so the result is
		// true.
		Assert.assertTrue(H4JFrame.isVersionGreater("1.a", "1.7"));
	}
}
