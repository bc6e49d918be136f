package com.prinodex.share;

import java.util.Iterator;

/**
 * The Class ArrayIterator.
 * 
 * @param <E>
 *            the element type
 */
public class ArrayIterator<E> implements Iterator<E> {
	/**
	 * next does not check bounds; callers must check hasNext first.
	 */
	int index = 0;
	int max;
	private E[] array;

	/**
	 * Instantiates a new array iterator.
	 * 
	 * @param array
	 *            the array
	 */
	public ArrayIterator(E[] array) {
		super();
		this.array = array;
		// The length is read once and the array is not copied, so element changes show through. A
		// null array throws NullPointerException.
		max = array.length;
	}

	@Override
	public boolean hasNext() {
		return index < max;
	}

	@Override
	public E next() {
		return array[index++];
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException("Cannot delete from an array");
	}
}
