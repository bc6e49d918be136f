/*
 * An Icon that draws a line of text, measured and drawn with the font of one shared component set
 * by setFM. Every size query and paint reads that component again, so changing it or its font
 * changes all icons at once. paintIcon picks the colour from the painted component's enabled state
 * and underlines the first occurrence of the mnemonic.
 */
package com.prinodex.share;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * An icon that draws a line of text, with its mnemonic underlined, in the font of the component
 * given to setFM (the toolbar font). Also holds the insets used by toolbar controls.
 */
public class StringIcon implements Icon {
	/** No margin at all. */
	public static final Insets Inset0 = new Insets(0, 0, 0, 0);
	/** One pixel on every side. */
	public static final Insets Inset1 = new Insets(1, 1, 1, 1);

	/**
	 * A plain label until setFM is called, so icons can be measured before setFM has been called.
	 */
	private static JComponent _fm = new JLabel("X");

	private final String _text;
	private final char _mnemonic;

	/**
	 * Sets the component whose font all string icons are drawn and measured with.
	 */
	public static void setFM(JComponent c) {
		_fm = c;
	}

	/**
	 * @param mnemonic the character to underline (upper case), or 0 for none
	 */
	public StringIcon(String text, char mnemonic) {
		// Null text draws nothing and measures zero wide.
		_text = text == null ? "" : text;
		_mnemonic = mnemonic;
	}

	private static Font font() {
		return _fm.getFont();
	}

	private static FontMetrics metrics() {
		return _fm.getFontMetrics(font());
	}

	public int getIconWidth() {
		return metrics().stringWidth(_text);
	}

	public int getIconHeight() {
		return metrics().getHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Font f = font();
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics(f);
		// A disabled component draws the text in a darker shade of its background instead of its
		// foreground, and gets no underline.
		g.setColor(c.isEnabled() ? c.getForeground() : c.getBackground().darker());
		int base = y + fm.getAscent();
		g.drawString(_text, x, base);
		// The search runs on the upper-cased text, so mnemonic 'F' underlines the first 'f' or
		// 'F', as in "File".
		int index = _mnemonic == 0 ? -1 : _text.toUpperCase().indexOf(_mnemonic);
		if (index > -1 && c.isEnabled()) {
			// The underline starts after the width of the text before the mnemonic, spans that one
			// character and sits one pixel below the baseline.
			int ux = x + fm.stringWidth(_text.substring(0, index));
			g.fillRect(ux, base + 1, fm.charWidth(_text.charAt(index)), 1);
		}
	}
}
