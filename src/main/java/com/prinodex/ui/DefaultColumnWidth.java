/*
 * Method annotation kept at run time for reflection, giving a sample text and a repeat count, 1 by
 * default.
 */
package com.prinodex.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface DefaultColumnWidth {
	String text();
	int count() default 1;
}
