/*
 * Label that takes its text and tooltip from a symbol, removing every & without setting a
 * mnemonic. It also holds a shared NMButton built from Symbol.Null.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JLabel;

public class NMLabel extends JLabel {

    public static final NMButton nullButton = new NMButton(Symbol.Null);
    
    public NMLabel(ISymbol sym) {
        this.setText(sym);
    }
    
    public void setText(ISymbol sym) {
        String text = sym.getText();
        int i = text.indexOf('&');
        if (i > -1) {
            text = text.replace("&","");
        }
        super.setText(text);
        String help = sym.getHelpText();
        if (null != help) {
            this.setToolTipText(help);
        }
    }
}
