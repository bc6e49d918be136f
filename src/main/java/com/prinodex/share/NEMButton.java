/*
 * Buttons whose label, tooltip and action command come from a symbol. The dialog constructor sends
 * clicks to that dialog's actionPerformed. The command-text constructors replace the symbol's
 * command with cmdtext and apply the shared preferred size.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;

import java.awt.event.ActionListener;

import javax.swing.JButton;

public class NEMButton extends JButton {

    public NEMButton(ISymbol sym, NEMDialogBase dialog) {
        this(sym);
        setDialog(dialog);
    }

    protected void setDialog(NEMDialogBase dialog) {
        this.addActionListener(dialog);
    }

    public NEMButton(ISymbol buttonText, String cmdtext, ActionListener listener) {
        this(buttonText, cmdtext);
        this.addActionListener(listener);
    }

    public NEMButton(ISymbol buttonText, String cmdtext) {
        this(buttonText);
        this.setActionCommand(cmdtext);
        this.setPreferredSize(ButtonPanelUtility.d);
    }

    public NEMButton(ISymbol sym) {
        this.setText(sym.getText());
        String ht = sym.getHelpText();
        if(ht != null) this.setToolTipText(ht);
        String cmd = sym.toString();
        this.setActionCommand(cmd);
    }

    public NEMButton(String text) {
        this.setText(text);
    }

    public void setText(String text) {
        // Null or empty text leaves the label unchanged. Example: "&Save" shows as "Save" with
        // mnemonic 'S', because the character after the first & becomes the mnemonic and then
        // every & is removed.
        if(text == null || text.length() <= 0) return; // fail quietly
        int i = text.indexOf('&');
        if(i >= 0) {
            char c = text.charAt(i + 1);
            setMnemonic(c);
            text = text.replace("&", "");
        }
        super.setText(text);
    }

}
