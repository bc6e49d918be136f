/*
 * Method annotation, kept at run time so reflection can read it, that ties the method to one
 * DataDict constant through value.
 */
package com.prinodex.share;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface DictionaryField {
	DataDict value();
}
