/*
 * Button whose label, mnemonic, tooltip and action command come from a symbol. nullButton is a
 * single shared instance built from Symbol.Null when the class loads.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JButton;

public class NMButton extends JButton {

    public static final NMButton nullButton = new NMButton(Symbol.Null);
    
    public NMButton(ISymbol sym) {
        this.setText(sym);
        
    }
    
    public NMButton(NMAction a) {
        super(a);
        this.setText(a.getSymbol());
    }

    /**
     * Example: "&Open" gives the label "Open" and mnemonic 'O'. The action command is the symbol's
     * name().
     */
    public void setText(ISymbol sym) {
        String text = sym.getText();
        int i = text.indexOf('&');
        if (i > -1) {
            int c = text.charAt(i + 1);
            setMnemonic(c);
            text = text.replace("&","");
        }
        super.setText(text);
        String help = sym.getHelpText();
        if (null != help) {
            this.setToolTipText(help);
        }
        this.setActionCommand(sym.name());
    }
}
