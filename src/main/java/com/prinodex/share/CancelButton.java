/*
 * A NEMButton labelled with Symbol.Text_Cancel that passes "can" to NEMButton and also uses it as
 * its component name, optionally with a listener.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionListener;

public class CancelButton extends NEMButton {
    public static final String CMDTEXT = "can";

    public CancelButton(ActionListener listener) {
        super(Symbol.Text_Cancel, CMDTEXT, listener);
        setName(CMDTEXT);
    }

    public CancelButton() {
        super(Symbol.Text_Cancel, CMDTEXT);
        setName(CMDTEXT);
    }

}
