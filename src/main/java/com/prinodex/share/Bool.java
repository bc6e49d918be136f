/*
 * Mutable boolean holder, so callers sharing one instance see each other's changes.
 */
package com.prinodex.share;

/**
 * A boolean that can be shared and changed in place, e.g. a window's expand flag.
 */
public class Bool {

	private boolean _value;

	public Bool(boolean value) {
		_value = value;
	}

	public boolean value() {
		return _value;
	}

	public void setValue(boolean value) {
		_value = value;
	}

	/**
	 * Flips the value.
	 */
	public void xor() {
		// Calling it twice restores the original value.
		_value = !_value;
	}
}
