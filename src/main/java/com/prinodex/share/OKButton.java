/*
 * Button labelled by Symbol.Text_Ok, with both its command and its component name set to "ok",
 * with or without an action listener.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionListener;

public class OKButton extends NEMButton {

	public static final String CMDTEXT = "ok";
	public OKButton(ActionListener listener) {
		super(Symbol.Text_Ok, CMDTEXT, listener);
		this.setName(CMDTEXT);
	}
	public OKButton() {
		super(Symbol.Text_Ok, CMDTEXT);
		this.setName(CMDTEXT);
	}

}
