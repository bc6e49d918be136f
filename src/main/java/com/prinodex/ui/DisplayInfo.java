package com.prinodex.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Give the control that displays this value a hint as to how big
 * we expect it to be.  Especially helpful for tables where column
 * widths should be the size of the largest possible value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DisplayInfo {
	/** A sample value that will be as big as we expect things to get */
	String pattern();
	
	/** Create this many copies of the pattern to account for padding 
	 * and to allow some more space for the column header.
	 */
	int count() default 1;
}
