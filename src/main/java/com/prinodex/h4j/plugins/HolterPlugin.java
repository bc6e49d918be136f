/*
 * Marker type whose implementations HolterPlugins checks through class annotations.
 */
package com.prinodex.h4j.plugins;

public interface HolterPlugin {
}
