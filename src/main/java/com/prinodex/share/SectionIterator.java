/*
 * Iterates a Key's sections by index and asks the Key for its count on every hasNext, so removals
 * are seen. remove deletes the last section returned and steps the index back.
 */
package com.prinodex.share;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the sections of a Key in file order; remove() takes the last section returned out of the
 * Key.
 */
class SectionIterator implements Iterator<Sect> {

	private final Key _key;
	private int _next = 0;
	private Sect _last = null;

	SectionIterator(Key key) {
		_key = key;
	}

	public boolean hasNext() {
		return _next < _key.getSectionCount();
	}

	public Sect next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		_last = _key.getSection(_next++);
		return _last;
	}

	public void remove() {
		if (_last == null) {
			throw new IllegalStateException();
		}
		// Stepping back first keeps the following section, which the removal shifts down, as the
		// next one returned. Clearing _last makes a second remove before the next next() throw.
		_key.removeSect(--_next);
		_last = null;
	}
}
