/*
 * ArrayList of strings with constructors that take a capacity, a collection or an array, plus getS
 * and toArrayS for typed access.
 */
package com.prinodex.share;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The list of strings used throughout: lines of a section, field values, the choices of a symbol.
 */
public class StrList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StrList() {
	}

	public StrList(int capacity) {
		super(capacity);
	}

	public StrList(Collection<String> c) {
		super(c);
	}

	public StrList(String[] a) {
		// The array's elements are copied into the list, so later changes to the array do not show
		// here.
		super(Arrays.asList(a));
	}

	public String getS(int index) {
		return get(index);
	}

	public String[] toArrayS() {
		// The array is sized to the list, so toArray fills and returns this array instead of
		// allocating another.
		return toArray(new String[size()]);
	}
}
