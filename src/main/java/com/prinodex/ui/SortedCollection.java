/*
 * Keeps its elements in an ArrayList sorted by compareTo, inserting each at its place, so
 * iteration is always ascending. Removal through the list's iterator keeps that order.
 */
package com.prinodex.ui;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Collection kept in natural order. Equal elements are all kept, each added after those already
 * there, so the order of equal elements is the order of addition.
 */
public class SortedCollection<E extends Comparable<? super E>> extends AbstractCollection<E> {
	private final List<E> _items = new ArrayList<E>();

	@Override
	public boolean add(E e) {
		int i = Collections.binarySearch(_items, e);
		// A miss returns minus the insertion point minus one; for example, -3 becomes index 2.
		if (i < 0)
			i = -i - 1;
		// binarySearch may land on any of several equal elements: go past them all
		while (i < _items.size() && _items.get(i).compareTo(e) <= 0)
			i++;
		// Each add costs a binary search plus an array shift that is linear in size.
		_items.add(i, e);
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		return _items.iterator();
	}

	@Override
	public int size() {
		return _items.size();
	}

	/**
	 * The greatest element; throws IndexOutOfBoundsException when empty.
	 */
	public E last() {
		return _items.get(_items.size() - 1);
	}
}
