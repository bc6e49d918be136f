/*
 * Carries the layout state for elements. A drawing context writes through the content byte
 * wrapper, while measuring() derives a copy over the same box that only measures strings in a
 * fixed font.
 */
package com.prinodex.jview;

import com.itextpdf.text.pdf.BaseFont;

/**
 * Where and how elements are laid out: the content byte to draw on, the box of the page that
 * alignment refers to, and whether this pass draws or only measures.
 * <p>
 * The box starts at (x, y), null meaning 0, and is width by height points large. Centred text is
 * centred between getXStart() and getXEnd(), right aligned text ends at getXEnd(), and lines
 * wrap at getXEnd().
 */
public class RenderContext {

	private ContentByteWrapper cb;
	/**
	 * Boxed so that an unset origin can be told apart; getXStart treats null as 0.
	 */
	private Float x;
	private Float y;
	private float width;
	private float height;
	/**
	 * True for every context built by the constructor; only measuring() clears it.
	 */
	private boolean drawing = true;
	/**
	 * Set only on a measuring context: the font and size that its strings are measured in.
	 */
	private BaseFont measureFont;
	private float measureSize;

	public RenderContext(ContentByteWrapper cb, Float x, Float y, float width, float height) {
		this.cb = cb;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * A context over the same box that draws nothing and measures strings in the given font.
	 */
	RenderContext measuring(BaseFont font, float size) {
		// Built from this context's fields, so the measuring copy shares the content byte wrapper
		// and the box.
		RenderContext rc = new RenderContext(cb, x, y, width, height);
		rc.drawing = false;
		rc.measureFont = font;
		rc.measureSize = size;
		return rc;
	}

	/**
	 * @return false while elements are only measured
	 */
	public boolean isDrawing() {
		return drawing;
	}

	public float getXStart() {
		return x == null ? 0f : x.floatValue();
	}

	public float getXEnd() {
		// For example, x null and width 500 give an end of 500.
		return getXStart() + width;
	}

	/**
	 * The width of the text in points: in the measuring font, or else in the font last set on the
	 * content byte.
	 */
	public float getEffectiveStringWidth(String text, boolean kern) {
		if (measureFont != null) {
			return kern ? measureFont.getWidthPointKerned(text, measureSize) : measureFont.getWidthPoint(text,
					measureSize);
		}
		return cb.getEffectiveStringWidth(text, kern);
	}
}
