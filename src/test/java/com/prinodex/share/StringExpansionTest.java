/*
 * Checks that StringExpansion replaces each %NAME with its value, leaves text without placeholders
 * unchanged, and marks unknown names.
 */
package com.prinodex.share;

import junit.framework.Assert;

import org.junit.Test;

public class StringExpansionTest {

	@Test
	public void test() {
		StringExpansion se = new StringExpansion("ONE", "1", "TWO", "2");
		se.put("THREE", "3");
		Assert.assertEquals("some text", se.expand("some text"));
		Assert.assertEquals("some text 1", se.expand("some text %ONE"));
		Assert.assertEquals("some 1 text 2", se.expand("some %ONE text %TWO"));
		// listExpansions sorts keys, so THREE comes before TWO whatever the insertion order.
		Assert.assertEquals("%ONE=1, %THREE=3, %TWO=2", se.listExpansions());
	}

	@Test
	public void testInvalidParameter() {
		StringExpansion se = new StringExpansion();
		se.put("THREE", "3");
		// The placeholder is replaced by a marker naming the unknown key rather than removed.
		Assert.assertEquals("some text [MISSING undefined]", se.expand("some text %MISSING"));
	}
}
