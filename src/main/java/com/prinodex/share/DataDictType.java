/*
 * Plain constants with no fields or methods of their own.
 */
package com.prinodex.share;

/**
 * Kind of value a DataDict field holds; it picks the field's default format.
 */
public enum DataDictType {
	Bool,
	Choice,
	Date,
	Int,
	Text,
	Time,
	Timestamp
}
