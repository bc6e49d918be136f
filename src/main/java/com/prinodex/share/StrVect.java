/*
 * Vector of strings with a collection-copy constructor and a typed getS accessor; it inherits
 * Vector's per-call synchronisation.
 */
package com.prinodex.share;

import java.util.Collection;
import java.util.Vector;

/**
 * A Vector of strings, for the Swing lists and combo boxes that take a Vector.
 */
public class StrVect extends Vector<String> {
	private static final long serialVersionUID = 1L;

	public StrVect() {
	}

	public StrVect(Collection<String> c) {
		super(c);
	}

	public String getS(int index) {
		return get(index);
	}
}
