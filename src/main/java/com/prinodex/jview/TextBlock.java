/*
 * Lays out a row of chunks on one baseline within a horizontal span. getTextWidth sums each
 * chunk's width, and draw picks a starting x from the justification, then draws the chunks left to
 * right. All output goes through the shared wrapper, so dispose belongs after draw.
 */
package com.prinodex.jview;

import java.util.ArrayList;
import java.util.List;

public class TextBlock {
	public enum Justification {LEFT, CENTER, RIGHT}
	List<Chunk> chunks = new ArrayList<Chunk>();
	float startX;
	float startY;
	float endX;
	float endY;
	private ContentByteWrapper cb;
	private Justification justification = Justification.LEFT;
	
	public TextBlock (ContentByteWrapper cb, float x, float y, float xEnd, float yEnd) {
		this.cb = cb;
		startX = x;
		startY = y;
		endX = xEnd;
		endY = yEnd;
	}

	public void addChunk(Chunk chunk) {
		chunks.add(chunk);
	}
	public void setJustification(Justification just) {
		this.justification = just;
	}
	public void addChunks(List<Chunk> newChunks) {
		chunks.addAll(newChunks);
	}
	public void draw(){
		float width = getTextWidth();
		float x;
		float y = startY;
		switch (justification) {
		case RIGHT: 
			// The text ends exactly at endX: with endX 100 and width 40, x is 60.
			x = endX - width ;
			break;
		case CENTER:
			// This centres the text in the span: with startX 0, endX 100 and width 40, x is 30.
			x = (startX + endX - width) / 2;
			break;
		default:
			x = startX;
		}
		for (Chunk c : chunks) {
			c.draw(cb, x, y);
			x += c.getWidth(cb);
		}
		// A negative endX becomes the x reached after the last chunk, so getEndX then reports
		// where the text stopped.
		if (endX < 0)
			endX = x;
	}
	public float getTextWidth(){
		float width = 0;
		for (Chunk c : chunks) {
			width += c.getWidth(cb);
		}
		return width;
	}
	public float getEndX() {
		return endX;
	}
	public float getEndY() {
		return endY;
	}
	public Justification getJustification() {
		return justification;
	}
	public float getStartX() {
		return startX;
	}
	public float getStartY() {
		return startY;
	}
	/**
	 * Releases the wrapper's font setup and page graphics.
	 */
	public void dispose() {
		cb.dispose();
		
	}
}
