package com.prinodex.ui;

import java.util.Comparator;

/**
 * Comparator giving the opposite order of the one it wraps.
 */
public class ReverseComparator {
	private ReverseComparator() {
	}

	public static <T> Comparator<T> create(Comparator<T> comparator) {
		return new Comparator<T>() {
			@Override
			public int compare(T o1, T o2) {
				return comparator.compare(o2, o1);
			}
		};
	}
}
