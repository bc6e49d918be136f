/*
 * Holds a set of font attributes as plain fields, and Copy makes this object take on another's
 * settings by overwriting each field in turn.
 */
package com.prinodex.jview;

/** Font */
class Font1  {
    /** Character height */
    short height;
    /** Character width */
    short width;
    short escapement;
    short orientation;
    /** Font weight: "bold" etc. */
    short weight;
    /** Italic */
    byte italic;
    /** Underline */
    byte underline;
/** Strike-out */
    byte strikeOut;
    /** Character set */
    byte charSet;
    byte outPrecision;
    byte clipPrecision;
    byte quality;
    byte pitchAndFamily;
    /** Font name  */
    String name;
    /** Copy */
    public void Copy(Font1 other)  {
        // A null argument throws NullPointerException here, before any field has changed.
        this.height=other.height;
        this.width=other.width;
        this.escapement=other.escapement;
        this.orientation=other.orientation;
        this.weight=other.weight;
        this.italic=other.italic;
        this.underline=other.underline;
        this.strikeOut=other.strikeOut;
        this.charSet=other.charSet;
        this.outPrecision=other.outPrecision;
        this.clipPrecision=other.clipPrecision;
        this.quality=other.quality;
        this.pitchAndFamily=other.pitchAndFamily;
        // The name reference is shared rather than duplicated, which is harmless because String is
        // immutable.
        this.name=other.name;
    }
}
