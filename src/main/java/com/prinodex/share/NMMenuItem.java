package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;

import javax.swing.JMenuItem;

public class NMMenuItem extends JMenuItem
{
//********************************************************************************************
//  Constructor 1
//********************************************************************************************	

/**
 * @param s symbol supplying the text and the tooltip.
 */
public NMMenuItem(ISymbol s)
{
	// Text and tooltip are read once here. The item keeps no reference to the symbol.
	super(s.getText());
	setToolTipText(s.getHelpText());
}

}
