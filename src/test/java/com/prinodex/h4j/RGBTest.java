/*
 * Checks that RGB.test reports all-zero values, and that Opt's private optBoard, called
 * reflectively, then leaves zero registration bits and drops the variation from PRO to UNLICENSED.
 */
package com.prinodex.h4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prinodex.share.Variation;
import com.prinodex.test.NEMTestBase;

import org.junit.Test;

public class RGBTest extends NEMTestBase {

	/**
	 * The native stand-in is a dongle without a licence: serial, customer code and registration
	 * bits 0, so Opt's board check leaves the variation UNLICENSED, whatever it was before.
	 */
	@Test
	public void dongleHoldsNoLicence() throws Exception {
		assertArrayEquals(new int[] {0, 0, 0}, RGB.test());

		Variation.setVariation(Variation.PRO);
		Opt opt = new Opt();
		call(Opt.class, opt, "optBoard");
		assertEquals(0, opt.regBits());
		assertEquals(Variation.UNLICENSED, Variation.getVariation());
	}
}
