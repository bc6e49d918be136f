package com.prinodex.jview;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;

import java.awt.Graphics2D;

/**
 * A class that helps in wrapping the content byte class, and keeping it back in
 * the proper/default state. Also extract some default information so its easier
 * to compute element sizes
 */
public class ContentByteWrapper {

	/**
	 * The content byte is shared with every other user of the PDF page, so this wrapper only
	 * pushes font and size to it and never resets its other state.
	 */
	private PdfContentByte cb;
	private BaseFont font = null;
	/**
	 * Records which font was last pushed to the content byte. init(BaseFont...) compares it by
	 * reference to decide whether the cached setup must be dropped.
	 */
	private BaseFont initializedFont = null;
	private int height;
	private Graphics2D graphics = null;
	/**
	 * While set, init() does nothing. A font change therefore has to go through init(BaseFont...),
	 * which clears it first.
	 */
	boolean initialized = false;
	private int size;

	protected ContentByteWrapper(PdfContentByte cb, BaseFont font, int height) {
		this.cb = cb;
		this.font = font;
		this.height = height;
	}

	/**
	 * Only height is set here. size stays 0, so getSize() falls back to this value, for example
	 * (cb, 12) gives a font size of 12.
	 */
	protected ContentByteWrapper(PdfContentByte cb, int size) {
		this.cb = cb;
		this.height = size;
	}

	public Document getPdfDocument() {
		init();
		return cb.getPdfDocument();
	}

	/**
	 * The first Graphics2D is cached, and later calls return it whatever page size they pass.
	 */
	protected Graphics2D createGraphics(float pageWidth, float pageHeight) {
		if (graphics != null) {
			return graphics;
		}
		graphics = cb.createGraphics(pageWidth, pageHeight);
		return graphics;
	}

	protected float getEffectiveStringWidth(String text, boolean kern) {
		init();
		return cb.getEffectiveStringWidth(text, kern);
	}

	/**
	 * Uses getSize() directly, so it works before init(), but font must be non-null.
	 */
	public float getFontHeight() {
		return font.getFontDescriptor(font.ASCENT, getSize())
				- font.getFontDescriptor(font.DESCENT, getSize());
	}

	public float getFontDescent() {
		return font.getFontDescriptor(font.DESCENT, getSize());
	}

	public float getSpaceWidth() {
		return getEffectiveStringWidth(" ", true);
	}

	/**
	 * Show text aligned, in a text object of its own
	 */
	protected void showTextAligned(int alignLeft, String text, float d,
			float e, int i) {
		init();
		cb.beginText();
		cb.showTextAligned(alignLeft, text, d, e, i);
		cb.endText();
	}

	private void deinit() {
		if (!initialized) {
			return;
		}
		initialized = false;
		initializedFont = null;
		if (graphics != null) {
			graphics.dispose();
			graphics = null;
		}
	}

	protected void init(BaseFont font, int size) {
		this.font = font;
		boolean sizeChanged = size != this.size;
		this.size = size;
		// Compared by identity; a new size with the same BaseFont also drops the old setup so
		// the new size is pushed.
		if (font != initializedFont || sizeChanged) {
			// this is actually a new font...need to take some action
			// reset the updated font...reset the variables
			deinit();
		}

		init();
	}

	protected void init(BaseFont font) {
		this.font = font;
		if (font != initializedFont) {
			// this is actually a new font...need to take some action
			// reset the updated font...reset the variables
			deinit();
		}

		init();
	}

	private void init() {
		if (initialized) {
			return;
		}
		initialized = true;
		initializedFont = font;

		// With a null font the wrapper is still marked initialized, and the content byte is left
		// untouched.
		float sz = getSize();
		// then, initialize for current style/font
		if (font != null) {
			cb.setFontAndSize(font, sz);
		}
	}

	/**
	 * A size of 0 or less means no size was given, e.g. size 0 with height 14 yields 14.
	 */
	private float getSize() {
		float sz = (float) size;
		if (sz <= 0) {
			// no font that is directly under my control...so use the height
			sz = height;
		}
		return sz;
	}

	protected void dispose() {
		deinit();
	}

	public void setFont(BaseFont font) {
		this.font = font;
	}

	public PdfContentByte getCb() {
		return cb;
	}

}
