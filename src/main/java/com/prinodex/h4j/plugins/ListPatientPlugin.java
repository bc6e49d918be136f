/*
 * Plugin for the patient list that supplies the symbol it displays.
 */
package com.prinodex.h4j.plugins;

import com.prinodex.share.symbol.ISymbol;

/**
 * ListPatientPlugin
 */


public interface ListPatientPlugin extends HolterPlugin {
    ISymbol getDisplaySymbol();
}
