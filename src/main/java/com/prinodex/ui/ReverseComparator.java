/*
 * Non-instantiable holder of one factory that returns Collections.reverseOrder of the comparator
 * given.
 */
package com.prinodex.ui;

import java.util.Collections;
import java.util.Comparator;

/**
 * Comparator giving the opposite order of the one it wraps.
 */
public class ReverseComparator {
	private ReverseComparator() {
	}

	public static <T> Comparator<T> create(Comparator<T> comparator) {
		return Collections.reverseOrder(comparator);
	}
}
