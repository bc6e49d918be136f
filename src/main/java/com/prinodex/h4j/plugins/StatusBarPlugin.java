/*
 * Plugin that supplies an AWT Component through getStatusComponent.
 */
package com.prinodex.h4j.plugins;

import java.awt.Component;

public interface StatusBarPlugin extends HolterPlugin {
	Component getStatusComponent();
}
