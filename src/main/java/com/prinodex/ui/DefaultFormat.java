/*
 * Method annotation kept at run time for reflection, naming the java.text.Format subclass that
 * goes with a method.
 */
package com.prinodex.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.text.Format;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD })
public @interface DefaultFormat {
	Class<? extends Format> value();
}
