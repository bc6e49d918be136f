/*
 * A button labelled with the print text whose action command and component name are both print.
 */
package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionListener;

public class PrintButton extends NEMButton {

	public static final String CMDTEXT = "print";

	public PrintButton(ActionListener listener) {
		super(Symbol.Text_Print,CMDTEXT,listener);

		setName(CMDTEXT);
	}

}
