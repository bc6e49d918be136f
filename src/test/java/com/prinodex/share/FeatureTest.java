/*
 * Checks Feature.isActive against sample registration values under BASIC and PRO variations and
 * after a downgrade, plus the matching Variation queries. Feature and Variation both keep static
 * state that persists between tests, so each test sets both from the same value before asserting.
 */
package com.prinodex.share;

import static com.prinodex.share.Feature.*;
import static junit.framework.Assert.*;

import org.junit.After;
import org.junit.Test;

public class FeatureTest {

   // PRO + Edit also works
   private static int proEditBits = 53630;

   // PRO Apnea works
   private static int proApneaBits = 53750;

   // PRO mode, no Apnea or Edit
   private static int proRegularBits = 53622;
   private static int basicRegularBits = 20484;

   /**
    * Runs after every test, under whatever variation that test left, confirming ALWAYS_OFF stays
    * off and ALWAYS_ON stays on.
    */
   @After
   public void checkAssumptions() {
      assertOff(ALWAYS_OFF);
      assertOn(ALWAYS_ON);
   }

   @Test
   public void testBasicRegular() {
      Feature.setRegBits(basicRegularBits);
      // isActive consults the variation as well as regBits, so both are set; setting only one
      // would leave the other from an earlier test.
      Variation.setVariation(basicRegularBits);
      assertOff(LX_SLEEP_APNEA, EDIT_MODE);
      assertBasicCommon();

      assertFalse(Variation.PRO.isSelected());
      assertTrue(Variation.BASIC.isAtLeast());
      assertTrue(Variation.BASIC.isSelected());
   }

   private void assertBasicCommon() {
      // None of these constants lists BASIC among its variations, so they are off in BASIC
      // whatever the registration bits are.
      assertOff(MAIN_BINS, OPTION_ZERO_LEGACY, RR_LEGACY);
   }

   @Test
   public void testProNormal() {
      Feature.setRegBits(proRegularBits);
      Variation.setVariation(proRegularBits);
      assertOff(LX_SLEEP_APNEA, EDIT_MODE);
      assertProCommon();

      assertTrue(Variation.PRO.isSelected());
      assertTrue(Variation.BASIC.isAtLeast());
      assertFalse(Variation.BASIC.isSelected());
   }

   private void assertProCommon() {
      assertOn(MAIN_BINS, HRV_24_HOUR, OPTION_ZERO_LEGACY, RR_LEGACY);
   }

   @Test
   public void testProApnea() {
      Feature.setRegBits(proApneaBits);
      Variation.setVariation(proApneaBits);
      assertOn(LX_SLEEP_APNEA, MAIN_BINS);
      assertOff(EDIT_MODE);
      assertProCommon();

      assertTrue(Variation.PRO.isSelected());
      assertTrue(Variation.BASIC.isAtLeast());
      assertFalse(Variation.BASIC.isSelected());

   }

   @Test
   public void testProEdit() {
      Feature.setRegBits(proEditBits);
      Variation.setVariation(proEditBits);
      assertOn(EDIT_MODE);
      assertProCommon();

      assertTrue(Variation.PRO.isSelected());
      assertTrue(Variation.BASIC.isAtLeast());
      assertFalse(Variation.BASIC.isSelected());
   }

   @Test
   public void testProDowngradeToBasic() {
      Feature.setRegBits(proRegularBits);
      Variation.setVariation(proRegularBits);
      // regBits stay at the PRO value, so the features going off here shows the variation check
      // alone disables them.
      Variation.downgradeTo(Variation.BASIC);
      assertBasicCommon();
      assertOff(LX_SLEEP_APNEA, EDIT_MODE);
      assertFalse(Variation.PRO.isSelected());
      assertTrue(Variation.BASIC.isAtLeast());
      assertTrue(Variation.BASIC.isSelected());

   }

   /**
    * Each feature is checked in turn and the message names the first one that fails.
    */
   private void assertOn(final Feature... features) {
      for (Feature f : features) {
         assertTrue("Feature " + f + " should be ON", f.isActive());
      }
   }

   private void assertOff(final Feature... features) {
      for (Feature f : features) {
         assertFalse("Feature " + f + " should be OFF", f.isActive());
      }
   }
}
