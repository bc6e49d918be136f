/*
 * Catalogue of switchable features, each gated by an optional registration bit mask and an
 * optional set of product variations. setRegBits stores one static mask shared by every constant,
 * and isActive tests it together with the variation from Variation.getVariation(), so both must be
 * set before features are queried. setActive forces one feature on past both checks, while
 * printableName and sortedFeatures give display names and a name-ordered listing.
 */
package com.prinodex.share;

import static com.prinodex.share.Variation.*;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Feature descriptions.
 * <p>
 * setRegBits() should be called before any ongoing operations in the Application. After regBits are set, isActive()
 * method should be used to detect if a given feature is ON or OFF.
 */
public enum Feature {

   ALWAYS_ON(BASIC, ENHANCED, ENHANCED_PLUS, PRO),
   /**
    * Has no bits and lists only NEVER, so it is active only when the current variation is NEVER or
    * when forced on through setActive.
    */
   ALWAYS_OFF(NEVER),
   LX_SLEEP_APNEA("LX Sleep Apnea", 128L, REMOTE, BASIC, ENHANCED, ENHANCED_PLUS, PRO),
   /**
    * No variations are listed, so only the mask decides: active whenever regBits has bit 8 set, in
    * any variation.
    */
   EDIT_MODE(8L),

   SAVED_STRIPS_SVPB(BASIC, PRO),
   AF_ON_TREND(ENHANCED_PLUS, PRO),
   USE_DATACARD(65536L),

   MAIN_HRV("Main HRV", ENHANCED, ENHANCED_PLUS, PRO),
   MAIN_SETTINGS(ENHANCED, ENHANCED_PLUS, PRO),
   MAIN_CRITICAL_EVENTS(ENHANCED, ENHANCED_PLUS, PRO),

   PATIENT_PREFS_CONFIGURATION(ENHANCED, ENHANCED_PLUS, PRO),

   REVIEW_CRITICAL_EVENTS(ENHANCED, ENHANCED_PLUS, PRO),
   REVIEW_SUPERIMPOSITION(ENHANCED, ENHANCED_PLUS, PRO),
   REVIEW_CALIBRATION(ENHANCED, ENHANCED_PLUS, PRO),
   REVIEW_UPDATE(ENHANCED, ENHANCED_PLUS, PRO),
   REVIEW_SHORTEN_ANALYSIS_TIME(ENHANCED, ENHANCED_PLUS, PRO),

   HRV_LORENZ_PLOT("HRV Lorenz Plot", ENHANCED, ENHANCED_PLUS, PRO),
   HRV_TIME_DOMAIN_PLOT("HRV Time Domain Plot", ENHANCED, ENHANCED_PLUS, PRO),
   HRV_TABLES("HRV Tables", ENHANCED, ENHANCED_PLUS, PRO),

   SETTINGS_ENHANCED(ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_WHAT_AUTOSAVE_STRIPS(ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_AUTOSAVE_STRIPS_FREQUENCY(ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_SCANNING_CRITERIA(ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_RESEARCH(ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_OXIMETRY(ENHANCED, ENHANCED_PLUS, PRO),


   // Numbers of types of critical events
   CRITICAL_EVENTS_14_TYPES(ENHANCED),

   /**
    * The explicit print name keeps the acronym upper case; the derived name would read "Main St
    * Event Edit".
    */
   MAIN_ST_EVENT_EDIT("Main ST Event Edit", ENHANCED, ENHANCED_PLUS, PRO),
   TABLES_FOR_ENHANCED(ENHANCED, ENHANCED_PLUS, PRO),
   REPORTS_FOR_ENHANCED(ENHANCED, ENHANCED_PLUS, PRO),
   REPORTS_OXI( "Reports OXI", ENHANCED, ENHANCED_PLUS, PRO),
   SETTINGS_MENU(ENHANCED, ENHANCED_PLUS, PRO),

   // ====== ENHANCED PLUS features ===========
   MAIN_12_LEAD(ENHANCED_PLUS, PRO),
   MAIN_BINS(32L, ENHANCED_PLUS, PRO),

   REVIEW_SELECTED_STRIPS(ENHANCED_PLUS, PRO),
   REVIEW_REPORT_SUMMARY(ENHANCED_PLUS, PRO),

   PATIENT_PREFS_INTERPRETING_PHYSICIANS(ENHANCED_PLUS, PRO),

   REVIEW_BINS(32L, ENHANCED_PLUS, PRO),

   // Numbers of types of critical events
   CRITICAL_EVENTS_20_TYPES(ENHANCED_PLUS),

   CRITICAL_EVETNS_SORT(ENHANCED_PLUS, PRO),

   TRENDS_SVPB("Trends SVPB", ENHANCED_PLUS, PRO),


   // +++++  PRO +++++++++
   SETTINGS_PRO(PRO),
   HRV_3D("HRV 3D", PRO),
   HRV_CIRCADIAN("HRV Circadian", PRO),
   HRV_24_HOUR("HRV 24 Hour", PRO),

   SETTINGS_SPECTRAL_ANALYSIS(16L, PRO),
   AUTOSAVE_PRO_SCREEN(PRO),
   AUTOSAVE_7_SETTINGS(PRO),
   SCANNING_CRITERIA_PRO(PRO),
   HELP_OPTIONS_PRO(PRO),


   // Numbers of types of critical events
   CRITICAL_EVENTS_28_TYPES(PRO),

   TABLES_FOR_PRO(PRO),
   REPORTS_FOR_PRO(PRO),

   ANNO_LEGACY(2048L, REMOTE, BASIC, ENHANCED, ENHANCED_PLUS, PRO),

   OPTION_ZERO_LEGACY(ENHANCED, ENHANCED_PLUS, PRO),
   BIN_LEGACY(32L, ENHANCED_PLUS, PRO),
   LEAD_12_TRENDS_AND_GRAPHS(PRO),
   LEAD_12_STRIPS(ENHANCED, ENHANCED_PLUS, PRO),

   RR_LEGACY(2L, REMOTE, ENHANCED, ENHANCED_PLUS, PRO),

   SPEC_LEGACY(16L, PRO),

   OXI_M2_LEGACY(BASIC),
   FLASH_LEGACY(REMOTE),
   BOARD_LEGACY(BASIC, ENHANCED, ENHANCED_PLUS, PRO),

   WA0_LEGACY(ENHANCED),
   NO_ACCEL_LEGACY(ENHANCED, ENHANCED_PLUS, PRO),

   REMOTE_RECEIVE_LEGACY(256L, REMOTE, BASIC, ENHANCED, ENHANCED_PLUS, PRO),
   ENCRYPTED_EXPORT_FILES(REMOTE),
   /**
    * Neither bits nor variations are given, so both checks in isActive are skipped and these
    * report active.
    */
   DEBUG_LOGGING(), DEBUG();

   private final Set<Variation> variations = new HashSet<Variation>();
   private long bits;

   /**
    * Per-constant override: once set true, isActive returns true without consulting bits or
    * variation until it is cleared.
    */
   private boolean isActive = false;
   private String printName = null;

   /**
    * Shared by all constants and starts at zero, so before setRegBits is called every feature with
    * a nonzero mask reports inactive.
    */
   private static int regBits = 0x0;

   static public void setRegBits(final int b) {
      regBits = b;
   }

   /**
    * All other constructors delegate here; an omitted mask becomes 0, meaning no bit check, and an
    * omitted print name stays null so printableName derives it later.
    */
   private Feature(String printName, final long b, final Variation... variations) {
      this.printName = printName;
      bits = b;
      for (Variation v : variations) {
         this.variations.add(v);
      }
   }

   private Feature(String printName, final Variation... variations) {
      this(printName, 0, variations);
   }

   private Feature(final long b, final Variation... variations) {
      this(null, b, variations);
   }

   private Feature(final Variation... variations) {
      this(null, variations);
   }

   /**
    * Derives the name lazily and caches it in printName: SETTINGS_MENU is split at underscores and
    * each part gets an upper-case first letter and lower-case rest, giving "Settings Menu".
    */
   public String printableName() {
      if (printName == null) {
         try {
            String[] parts = name().split("_");
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            for (String part : parts) {
               if (!first) {
                  sb.append(" ");
               }
               first = false;
               sb.append(part.substring(0, 1).toUpperCase());
               sb.append(part.substring(1).toLowerCase());
            }
            printName = sb.toString();
         } catch (RuntimeException e) {
            printName = name();
         }
      }
      return printName;

   }

   /**
    * Both checks must pass: SAVED_STRIPS_SVPB, with no mask, depends only on whether the current
    * variation is BASIC or PRO, while LX_SLEEP_APNEA also needs bit 128 set in regBits.
    */
   public boolean isActive() {
      if (isActive) {
         return true;
      }

      boolean result = true;

      if (bits > 0L) {
         result = (regBits & bits) != 0;
      }

      if (variations.size() > 0) {
         return result && variations.contains(Variation.getVariation());
      }
      return result;
   }

   public void setActive(boolean active) {
      isActive = active;
   }

   /**
    * values() returns a fresh array on each call, so sorting it by constant name leaves the
    * declaration order and ordinals untouched.
    */
   public static Feature[] sortedFeatures() {
      Feature[] features = Feature.values();
      Arrays.sort(features, new Comparator<Feature>() {
         @Override
         public int compare(Feature o1, Feature o2) {
            return o1.name().compareTo(o2.name());
         }
      });
      return features;
   }
}
