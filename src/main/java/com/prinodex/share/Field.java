/*
 * Immutable pair of a field name and its value, both stored as given, null included.
 */
package com.prinodex.share;

/**
 * One "name = value" line of a section, as Sect's iterator hands it out.
 */
public class Field {

	final String name;
	final String value;

	public Field(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
