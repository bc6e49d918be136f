/*
 * Mutable box for one int; every holder of the same instance sees each other's setValue.
 */
package com.prinodex.share;

/**
 * An int that can be shared and changed in place, e.g. a list's selected index.
 */
public class Int {

	private int _value;

	public Int(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}

	public void setValue(int value) {
		_value = value;
	}
}
