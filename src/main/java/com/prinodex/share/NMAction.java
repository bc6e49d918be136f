package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Simply a convenience class wrapping a Symbol as an Action
 * so that it can be "wrapped" as a button for example, maybe from
 * a com.prinodex.h4j.Menu class
 *
 */
public class NMAction extends AbstractAction {
    
    /**
     * Name and tooltip come from the symbol. actionPerformed does nothing, so behaviour must come
     * from a subclass or from listeners on the component.
     */
    public NMAction(ISymbol sym) {
        super(sym.getText());
        setSymbol(sym);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Not implemented!!
    }

    public ISymbol getSymbol() {
        return _symbol;
    }

    /**
     * putValue fires property changes, so components bound to this action update their text and
     * tooltip.
     */
    public void setSymbol(ISymbol sym) {
        _symbol = sym;
        this.putValue(Action.NAME, sym.getText());
        this.putValue(Action.SHORT_DESCRIPTION, sym.getHelpText());

    }

    private ISymbol _symbol;    
}
