/*
 * Runtime class annotation listing features that must all be active for
 * HolterPlugins.isFeatureAllowed to accept the plugin.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.share.Feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FeatureRequirement
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureRequirement {
	Feature[] value();
}
