/*
 * getInt and toArrayInt unbox each element, so a null element throws NullPointerException;
 * toArrayI returns a new array of the boxed values.
 */
package com.prinodex.share;

import java.util.ArrayList;

/**
 * A list of Integers that also hands its values out as an int array.
 */
public class IntList extends ArrayList<Integer> {
	private static final long serialVersionUID = 1L;

	public int getInt(int index) {
		return get(index);
	}

	public int[] toArrayInt() {
		int[] a = new int[size()];
		for (int i = 0; i < a.length; i++)
			a[i] = get(i);
		return a;
	}

	public Integer[] toArrayI() {
		return toArray(new Integer[size()]);
	}
}
