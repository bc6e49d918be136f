/*
 * Runtime class annotation naming how many patients a list plugin needs selected; when absent,
 * HolterPlugins assumes MULTIPLE.
 */
package com.prinodex.h4j.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SelectionCount
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SelectionCount {
	PatientSelectionCount value();
}
