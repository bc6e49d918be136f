/*
 * Receives the section, the field name and both values, so a vetoer can judge a change without
 * reading the section.
 */
package com.prinodex.share;

/**
 * Asked by a Key before a field of one of its sections changes; a false answer keeps the old value.
 */
public interface FieldChangeVetoer {

	boolean allowfieldChange(Sect section, String fieldName, String oldValue, String newValue);
}
