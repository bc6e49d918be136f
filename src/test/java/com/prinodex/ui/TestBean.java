/*
 * Mutable holder of a name string and an int value, both set by the constructor and then read or
 * replaced one at a time.
 */
package com.prinodex.ui;

/**
 * Test helper: a row for NMTableTest, with a name and a number column.
 */
public class TestBean {
	private String _name;
	private int _value;

	public TestBean(String name, int value) {
		_name = name;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public int getValue() {
		return _value;
	}

	public void setValue(int value) {
		_value = value;
	}
}
