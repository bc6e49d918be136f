package com.prinodex.share;

import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionListener;

/**
 * The Class ApplyButton.
 */
public class ApplyButton extends NEMButton {

	/** The Constant CMDTEXT. */
	public final static String CMDTEXT = "app";

	/**
	 * Instantiates a new apply button.
	 * 
	 * @param listener
	 *            the listener
	 */
	public ApplyButton(ActionListener listener) {
		super(Symbol.Text_Apply,CMDTEXT, listener);
		// Both constructors set the component name to CMDTEXT, the same string given to the
		// superclass.
		setName(CMDTEXT);
	}

	/**
	 * Instantiates a new apply button.
	 */
	public ApplyButton() {
		super(Symbol.Text_Apply, CMDTEXT);
		setName(CMDTEXT);
	}
}
