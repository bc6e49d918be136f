/*
 * Holds the scale and placement of one graph and turns data coordinates into pixels for drawing
 * lines, bars and rectangles on a Graphics2D. The setters only store values, so the owner sets the
 * Graphics2D, maximum values, offset, size and window before drawing; setColor needs the
 * Graphics2D already set. Every draw call goes through xDataToScreenValue and yDataToScreenValue,
 * and getXAxisLocation maps a pixel column back to data.
 */
package com.prinodex.h4j;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;

/**
 * Maps a NewGraph's data values to pixels and draws with them. The data run from 0 to the
 * maximum values (setMaxValues); the plot area is the rectangle of setOffset (its top left
 * corner) and setSize. Along x only a window of the data is shown, from the window start for
 * the window width (the whole range while no width is set). When inverted, y grows upward from
 * the bottom edge of the plot area.
 */
public class GraphRenderer {

	private Graphics2D _g2;
	private boolean _invert;
	private double _maxX = 1;
	private double _maxY = 1;
	private double _xWindowStart = 0;
	/** 0 or less: no window set, the whole x range is shown */
	private double _xWindowWidth = 0;
	private int _offsetX;
	private int _offsetY;
	private int _width = 1;
	private int _height = 1;

	public void setG2(Graphics2D g2) {
		_g2 = g2;
	}

	public void setInvert(boolean invert) {
		_invert = invert;
	}

	public void setMaxValues(double maxX, double maxY) {
		_maxX = maxX;
		_maxY = maxY;
	}

	public void setXWindowWidth(double width) {
		_xWindowWidth = width;
	}

	public void setXWindowStart(double start) {
		_xWindowStart = start;
	}

	public void setOffset(int x, int y) {
		_offsetX = x;
		_offsetY = y;
	}

	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}

	public void setColor(Color c) {
		_g2.setColor(c);
	}

	public double getMaxX() {
		return _maxX;
	}

	public double getMaxY() {
		return _maxY;
	}

	public double getXDisplayStart() {
		return _xWindowStart;
	}

	public double getXDisplayWidth() {
		// With no window the width is maxX, so with start 0 the full range 0..maxX fills the plot
		// area.
		return _xWindowWidth > 0 ? _xWindowWidth : _maxX;
	}

	/** @return the top edge of the plot area */
	public int getOffsetY() {
		return _offsetY;
	}

	/** @return the height of the plot area */
	public int getHeight() {
		return _height;
	}

	public int xDataToScreenValue(double x) {
		// Example: offset x 10, width 200, window start 20, window width 50: data x 45 gives 10 +
		// round(25 * 200 / 50) = 110. Values outside the window land outside the plot area;
		// nothing is clipped here.
		return _offsetX + (int) Math.round((x - getXDisplayStart()) * _width / getXDisplayWidth());
	}

	public int yDataToScreenValue(double y) {
		// y is always scaled against 0..maxY, since the x window has no counterpart along y. With
		// height 100, maxY 10 and offset y 5, y 3 gives dy 30: screen 75 when inverted, 35 when
		// not.
		int dy = (int) Math.round(y * _height / _maxY);
		return _invert ? _offsetY + _height - dy : _offsetY + dy;
	}

	/** @return the point of the x axis (y 0) at data value x */
	public Point getXAxisPoint(double x) {
		return new Point(xDataToScreenValue(x), yDataToScreenValue(0));
	}

	/** @return the point of the y axis, the left edge of the plot area, at data value y */
	public Point getYAxisPoint(double y) {
		return new Point(_offsetX, yDataToScreenValue(y));
	}

	/** @return the x data value at the pixel column of p */
	public double getXAxisLocation(Point p) {
		// The inverse of xDataToScreenValue, without its rounding. With the numbers given there,
		// column 110 gives 20 + 100 * 50 / 200 = 45.
		return getXDisplayStart() + (double) (p.x - _offsetX) * getXDisplayWidth() / _width;
	}

	/** A line between two data points. */
	public void graphLine(double x1, double y1, double x2, double y2) {
		_g2.drawLine(xDataToScreenValue(x1), yDataToScreenValue(y1), xDataToScreenValue(x2), yDataToScreenValue(y2));
	}

	/**
	 * A line fixed to the plot area: x is counted from the display start, so x 0 is the left edge
	 * whatever part of the data is shown.
	 */
	public void axisLine(double x1, double y1, double x2, double y2) {
		double start = getXDisplayStart();
		graphLine(start + x1, y1, start + x2, y2);
	}

	/** A bar at data value x, from y 0 up to y. */
	public void graphVerticalBar(double x, double y) {
		graphLine(x, 0, x, y);
	}

	/** A filled rectangle between two corners given in data values. */
	public void graphRectangle(double x1, double y1, double x2, double y2) {
		int sx1 = xDataToScreenValue(x1);
		int sx2 = xDataToScreenValue(x2);
		int sy1 = yDataToScreenValue(y1);
		int sy2 = yDataToScreenValue(y2);
		// Corners may come in any order. min and abs turn them into a top left corner and a
		// positive size, which fillRect needs, because the inverted y axis swaps top and bottom.
		_g2.fillRect(Math.min(sx1, sx2), Math.min(sy1, sy2), Math.abs(sx2 - sx1), Math.abs(sy2 - sy1));
	}
}
