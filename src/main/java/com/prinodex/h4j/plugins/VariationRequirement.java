/*
 * Runtime class annotation listing variations, at least one of which must be selected for the
 * plugin to be allowed.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.share.Variation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VariationRequirement {
	Variation[] value();
}
