/*
 * Runtime class annotation listing features, none of which may be active for
 * HolterPlugins.isFeatureAllowed to accept the plugin.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.share.Feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * FeatureExclusion
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FeatureExclusion {
	Feature[] value();
}
