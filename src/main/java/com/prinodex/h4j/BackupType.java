/*
 * Maps each backup type to a one-letter short code and a display name, falling back to the
 * constant's name when no long name is given.
 */
package com.prinodex.h4j;

/**
 * General enum that contains various identifiers of backup types
 */
public enum BackupType {
    Unknown("U"),
    Full("F"),
    Report("R"),
    NotBackedUp("N", "");

    public String getShortName() {
        return shortName;
    }

    /**
     * Only NotBackedUp passes a long name, so every other constant returns its constant name here.
     */
    public String getLongName() {
        if (longName != null) {
            return longName;
        }
        return toString();
    }

    BackupType(String shortName) {
        this(shortName, null);
    }

    BackupType(String shortName, String longName) {
        this.shortName = shortName;
        this.longName = longName;
    }

    private String shortName;
    private String longName = null;
}
