/*
 * Patient-list plugin that runs its action through perform.
 */
package com.prinodex.h4j.plugins;

/**
 * ListPatientActionPlugin
 */


public interface ListPatientActionPlugin extends ListPatientPlugin {
    void perform();
}
