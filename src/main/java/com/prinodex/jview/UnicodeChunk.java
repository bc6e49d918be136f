/*
 * Draws a text chunk as a picture rather than as PDF text. The string is painted into an ARGB
 * image using a font `scale` times the nominal size, and that image is drawn onto the page's
 * Graphics2D, shrunk by the same factor. The image, metrics and width are built once, lazily, by
 * whichever of draw or calculateWidth runs first, and are reused afterward. Setting disable makes
 * draw do nothing and width report 0.
 */
package com.prinodex.jview;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.prinodex.share.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnicodeChunk extends Chunk {
	static Logger logger = Logger.getLogger(UnicodeChunk.class.getName());
	private BufferedImage img;
	/**
	 * Oversampling factor: it multiplies the font size, and it divides the drawn image and the
	 * measured width back down to page units.
	 */
	private int scale = 8;
	boolean filled = false;
	boolean disable = false;
	private float pageHeight;
	private FontMetrics fontMetrics;

	public UnicodeChunk(String text) {
		super(text);
	}

	@Override
	public void draw(ContentByteWrapper cb, float x, float y) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'draw'");
		if (disable)
			return;
		fillImageInfo(cb);
		// no font available, nothing to draw
		if (fontMetrics == null)
			return;

		// get the page graphics
		Graphics2D g2 = getPageGraphics(cb);
		int height = fontMetrics.getMaxAscent();
		AffineTransform tx = new AffineTransform();
		// The page Graphics2D has y growing downward, so the PDF y (measured from the bottom) is
		// flipped using the page height that getPageGraphics just recorded.
		tx.translate(x, pageHeight - y); // move to the draw position
		tx.scale(1f / scale, 1f / scale);
		// This shift is in scaled image pixels: the text baseline sits maxAscent pixels below the
		// image top, so moving up by that puts the baseline at y. For example, 80 pixels move up
		// 10 page units.
		tx.translate(0, -height); // align the image top with the ascent
		g2.drawImage(img, tx, null); // draw the rendered String
	}

	private void fillImageInfo(ContentByteWrapper cb) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fillImageInfo'");
		if (filled)
			return;
		// The flag is set before the font lookup, so a missing font is not retried. fontMetrics
		// then stays null and draw returns early.
		filled = true;

		Font unicodeFont = getFont();
		if (unicodeFont == null) {
			return;
		}
		Graphics2D g2 = getPageGraphics(cb);
		fontMetrics = g2.getFontMetrics(unicodeFont);
		int maxDescent = fontMetrics.getMaxDescent();
		int maxAscent = fontMetrics.getMaxAscent();
		int imageHeight = maxAscent + maxDescent;
		Rectangle2D stringBounds = unicodeFont.getStringBounds(text, g2.getFontRenderContext());
		// Width in page units: a 240-pixel string at scale 8 gives 30.
		width = (float) stringBounds.getWidth() / scale;
		int iWidth = (int) stringBounds.getWidth();
		// create a new image
		fillImage(unicodeFont, maxAscent, imageHeight, iWidth);
	}

	private Graphics2D getPageGraphics(ContentByteWrapper cb) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getPageGraphics'");
		Document doc = cb.getPdfDocument();
		Rectangle rect = doc.getPageSize();
		float pageWidth = rect.getWidth();
		// Stored as a side effect. draw needs it to flip y, so this must run before the transform
		// is built.
		pageHeight = rect.getHeight();
		Graphics2D g2 = cb.createGraphics(pageWidth, pageHeight);
		return g2;
	}

	private Font getFont() {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'getFont'");
		Font unicodeFont = new Font("Dialog", Font.PLAIN, CmdFont._ht * scale);
		unicodeFont = Settings.instance().getChineseFont(CmdFont._ht * scale);
		return unicodeFont;
	}

	private void fillImage(Font unicodeFont, int maxAscent, int imageHeight, int width) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'fillImage'");
		img = new BufferedImage(width, imageHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(1, 1, 1));
		g.setBackground(new Color(128, 128, 128));
		g.setFont(unicodeFont);
		g.drawString(text, 0, maxAscent);
		g.dispose();
	}

	@Override
	protected float calculateHeight(ContentByteWrapper cb) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'calculateHeight'");
		return 0;
	}

	@Override
	protected float calculateWidth(ContentByteWrapper cb) {
		if (logger.isLoggable(Level.FINEST))
			logger.finest("ENTERING 'calculateWidth'");
		if (disable) {
			return 0;
		}
		fillImageInfo(cb);
		return width;
	}

}
