package com.prinodex.share;

import java.util.regex.Pattern;

/**
 * This enumeration represents the release variations of the full monty code. The current variation can be downgraded
 * to a lower variation than the current one.
 * 
 * Variations are absolutely ordered -- higher variations MUST include all features available in lower variations.
 * 
 * The ordering of the enumeration constants must respect the above restraints. Many places in the code compare a
 * variation to the current set variation, and we expect these tests to return true for the current and lower
 * variations. Don't screw this up. See isAtLeast(v);
 * 
 */
public enum Variation {

    /**
     * This variation is selected when no other variation applies.
     */
    UNLICENSED,
    /**
     * Constant order is the level order used by isAtLeast and downgradeTo, so a new level must be
     * inserted at its rank.
     */
    REMOTE,
    BASIC,
    ENHANCED("enh"),
    ENHANCED_PLUS("enhanced+", "enh+", "enh plus", "enhanced plus"),
    PRO, 
    
    /**
     * Never selected by setVariation(int).
     */
    NEVER;

    /**
     * Extra aliases accepted by fromString and variationPattern. Empty for constants declared
     * without arguments.
     */
    String[] names = new String[]{};

    Variation() {
    }
    Variation(String... strings) {
        names = strings;
    }
    
    
    /**
     * Return the name of this variation as a string.
     * 
     * @return name of this variation
     */
    public String getName() {
        return toString();
    }

    /**
     * Return a boolean that indicates whether this is the currently selected variation.
     * 
     * @return true if variation selected
     */
    public boolean isSelected() {
        return getVariation() == this;
    }

    /**
     * Returns true if the selected variation is atLeast the variation in question. Works only because the ordering of
     * the enum constants is reflective of variation level.
     * 
     * @return true if current variation is at least this variation.
     */
    public boolean isAtLeast() {
        // Compares the global selection with this constant, so UNLICENSED.isAtLeast() is always
        // true.
        return getVariation().ordinal() >= ordinal();
    }

    static Variation variation = UNLICENSED;


    /**
     * Return the currently selected variation.
     * 
     * @return currently selected variation
     */
    public static Variation getVariation() {
        return variation;
    }

    public static void setVariation(Variation v) {
        variation = v;
    }

    /**
     * Only moves downward; a v of equal or higher level leaves the selection unchanged.
     */
    public static void downgradeTo(Variation v) {
        if (v.ordinal() < getVariation().ordinal())
            setVariation(v);
    }

    /**
     * Set the variation from a bitfield reflecting configuration flags such as the packaging types used to make up this
     * deployment.
     * 
     * The type bits select the Variation. We define type as a mutually exclusive thing in this design.
     * 
     * The custom flag further modifies the Variation.
     * 
     * @param bits
     *            integer bit field containing encoded packaging information
     */
    public static void setVariation(int bits) {
        // Only bits 0xF000 choose the type, and they must match exactly. For example, 0x9020 gives
        // type 0x9000 with flag 0x20 set, so ENHANCED_PLUS. Any other type resets to UNLICENSED.
        // NEVER is never assigned here.
        if (testTypeBits(bits, 0xD000L)) {
            variation = PRO;
        } else if (testTypeBits(bits, 0x5000L)) {
            variation = BASIC;
        } else if (testTypeBits(bits, 0x9000L)) {
            if (testFlagBit(bits, 0x20L))
                variation = ENHANCED_PLUS;
            else
                variation = ENHANCED;
        } else if (testTypeBits(bits, 0x1000)) {
            variation = REMOTE;
        } else {
            //reset
            variation = UNLICENSED;
        }
    }

    private static boolean testTypeBits(int bits, long bitsUnderTest) {
        long type = bits & 0xF000L;
        return type == bitsUnderTest;
    }

    private static boolean testFlagBit(int bits, long bitsUnderTest) {
        return (bits & bitsUnderTest) != 0L;
    }

    /**
     * Converts a String to Variation. Returns null for unrecognised strings.
     */
    public static Variation fromString(String s) {
        for (Variation v : values()) {
            // Spaces are removed on both sides, so "enh plus" and "enhplus" both match.
            if (ews(v.name()).equalsIgnoreCase(ews(s)))
                return v;
            for (String n : v.names) {
                if (ews(n).equalsIgnoreCase(ews(s)))
                    return v;
            }
        }
        return null;
    }

    // Variation names may contain spaces; compare them with spaces removed
    private static String ews(String s) {
        return s.replace(" ", "");
    }

    public static Pattern variationPattern() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append("(?i)(");
        for (Variation v : values()) {
            if (!first)
                sb.append("|");
            first = false;
            sb.append(v.name());
            for (String s : v.names) {
                sb.append("|");
                sb.append(regexpEscape(s));
            }
        }
        sb.append(")");
        // The whole pattern is lower-cased, and (?i) still makes matching case-insensitive. Only
        // '+' is escaped in aliases.
        return Pattern.compile(sb.toString().toLowerCase());
    }
    private static Object regexpEscape(String s) {
        return s.replace("+", "\\+");
    }

}
