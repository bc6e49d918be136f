/*
 * Builds the relabel button of one morphology. "Morph." plus the morphology name picks its symbol
 * and is the command that Bar.common hands to the Rel panel; the text takes the morphology colour.
 */
package com.prinodex.h4j;

import com.prinodex.share.BarButton;
import com.prinodex.share.Morph;
import com.prinodex.share.symbol.Symbol;

/**
 * Relabel button of one morphology, drawn in the morphology's colour. Its clicks go to the Rel
 * panel, which tells the buttons apart by source.
 */
class ButRel extends BarButton {
    ButRel(Morph morph, Rel rel) {
        super(Symbol.ensureSymbol("Morph." + morph.name()));
        setForeground(morph.color());
        Bar.common(this, "Morph." + morph.name(), rel);
    }
}
