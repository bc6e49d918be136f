package com.prinodex.share;

import com.prinodex.share.symbol.ISymbol;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Button class provides underlined shortcut character, etc
 */
public class BarButton extends NMButton
{
    /**
     * Instantiates a new bar button.
     *
     * @param sym the sym
     */
    public BarButton(ISymbol sym)
    {
        super(sym);
        // Clicking does not take focus, and no focus ring is drawn.
        setRequestFocusEnabled(false);
        setFocusPainted(false);
        setMargin(StringIcon.Inset1);
    }

    /**
     * Paint the button and underline the mnemonic character
     * @param g
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        // The mnemonic is a key code, which for letters equals the upper-case character, so it is
        // looked up in the upper-cased text. If it is absent, the first character is underlined.
        // "Open" with mnemonic P underlines index 1; with mnemonic X, index 0.
        char _mnemonic = (char) getMnemonic();
        if (_mnemonic != '\0' && isEnabled()) {
            String txt = getText();
            FontMetrics fm = g.getFontMetrics();
            int index = Math.max(0,txt.toUpperCase().indexOf(_mnemonic));
            int x = getMargin().left+2;
            int urX = x+fm.stringWidth(txt.substring(0,index));
            // Puts the underline just below the text baseline. Height 24 and font height 16 give
            // (24+16+1)/2-2 = 18.
            int urY = (getSize().height + fm.getHeight() + 1)/2-2;
            int urWidth = fm.charWidth(txt.charAt(index));
            g.fillRect(urX,urY,urWidth,1);
        }
    }

    /**
     *
     * @return the string location of a popup
     */
    @Override
    public Point getToolTipLocation(MouseEvent e) { return new Point(e.getX(),-getSize().height*4/5); }
}
