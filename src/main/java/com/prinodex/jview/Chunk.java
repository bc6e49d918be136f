/*
 * Base for the text runs of a PDF text block. Subclasses measure and draw their text on a
 * ContentByteWrapper, and getWidth stores each fresh measurement in width for subclasses to read.
 */
package com.prinodex.jview;

/**
 * A run of text drawn in one way (one PDF font, or as an image), one piece of a TextBlock.
 */
public abstract class Chunk {
	protected String text;
	/**
	 * The width last worked out, in points.
	 */
	protected float width;

	public Chunk(String text) {
		this.text = text;
	}

	/**
	 * Draws the text with its left end at x and its baseline at y.
	 */
	public abstract void draw(ContentByteWrapper cb, float x, float y);

	protected abstract float calculateHeight(ContentByteWrapper cb);

	protected abstract float calculateWidth(ContentByteWrapper cb);

	/**
	 * The width of the text in points, worked out afresh on each call since the font on the
	 * wrapper may have changed.
	 */
	public float getWidth(ContentByteWrapper cb) {
		width = calculateWidth(cb);
		return width;
	}
}
