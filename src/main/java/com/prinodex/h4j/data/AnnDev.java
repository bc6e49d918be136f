/*
 * Builds a Key from a stream wrapped in a HolterLineNumberReader, and keeps the most recently
 * constructed instance in the static field t.
 */
package com.prinodex.h4j.data;

import com.prinodex.share.HolterLineNumberReader;
import com.prinodex.share.Key;

import java.io.InputStream;

public final class AnnDev extends Key {
    public static AnnDev t;
    AnnDev(HolterLineNumberReader lr, String fName) {
        super(lr, fName);
        t= this;
    }

    public AnnDev(InputStream in, String fName) {
        this(HolterLineNumberReader.newReader(in), fName);
    }
}
