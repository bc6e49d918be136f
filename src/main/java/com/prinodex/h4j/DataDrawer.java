/*
 * Maps data coordinates to pixels on a Graphics2D through one AffineTransform and draws lines,
 * text, rectangles and circles at the mapped positions. Every change to the ranges, size or screen
 * zero point goes through updateTransform. It rebuilds the transform with y flipped, so larger
 * data y is higher on screen, and clears the cached inverse, which getInvertedTransform rebuilds
 * on first use. The pixel-to-data conversions use that inverse, while the draw methods and
 * data-to-pixel helpers use the forward transform; distance conversions use deltaTransform so
 * offsets drop out.
 */
package com.prinodex.h4j;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

public class DataDrawer implements IDrawer 
{
 
	private int height;
	private int width;
	private Graphics2D g2;
	/**
	 * Package-visible; changing it directly leaves invertedTransform stale, so changes should go
	 * through the setters.
	 */
	AffineTransform transform;
	private double minY, maxY, minX, maxX;
	private int screenZeroY, screenZeroX;
	
	/**
	 * Cached inverse of transform; null means it must be rebuilt.
	 */
	private transient AffineTransform invertedTransform = null;

	/**
	 * Create a DataDrawer drawing on a Graphics sized to a component
	 * 
	 * @param g2 The Graphics2D to draw upon
	 * @param c The component on which we are drawing the graph
	 */
	public DataDrawer(Graphics2D g2, Component c) {
		this(g2, c.getWidth(), c.getHeight());
	}

	/**
	 * The data range starts as 0..width by 0..height, so one data unit is one pixel until
	 * setXRange or setYRange is called.
	 */
	public DataDrawer(Graphics2D g2, int width, int height) {
		this.g2 = g2;
		this.width = width;
		this.maxX = width;
		this.height = height;
		this.maxY = height;
		updateTransform();
	}

	private DataDrawer() {
	}

	/**
	 * Create a DataDrawer drawing on a Graphics sized to a component,
	 * restricting plotting to the specified Insets
	 * 
	 * @param g The Graphics2D to draw upon
	 * @param c The component on which we are drawing the graph
	 * @param insets The margin to preserve between the drawn plot and the edge of the component
	 */
	public DataDrawer(Graphics2D g,
			Component c,
			Insets insets) {
		// The plot area excludes the insets. The screen zero point (left, -top) puts data minX at
		// pixel x left, minY at pixel y height + top and maxY at pixel y top.
		this.g2 = g;
		int wComponent = c.getWidth();
		this.maxX = this.width = wComponent - insets.left - insets.right;
		int hComponent = c.getHeight();
		this.maxY = this.height = hComponent - insets.top - insets.bottom;
		setScreenZeroPoint(insets.left, -insets.top);
		
		updateTransform();

	}

	public void setXRange(double start, double end) {
		maxX = end;
		minX = start;
		updateTransform();
	}

	public void setYRange(double start, double end) {
		maxY = end;
		minY = start;
		updateTransform();
	}
	

	/**
	 * Pixel x = screenZeroX + (x - minX) * width / xRange, and pixel y = height - screenZeroY - (y
	 * - minY) * height / yRange. Example: a width of 200 over x 0..1000 gives a scale of 0.2, so x
	 * 500 lands at screenZeroX + 100.
	 */
	private void updateTransform() {
		double yRange = maxY - minY;
		double xRange = maxX - minX;

		double scaleX = width / xRange;
		double scaleY = height / yRange;

		// A zero range would divide to infinity, so that axis falls back to scale 1.
		if( xRange == 0 ) scaleX = 1;
		if( yRange == 0 ) scaleY = 1;

		transform = AffineTransform.getTranslateInstance(0, height); // Draw Upside Down
		transform.scale(1, -1);
		transform.translate(screenZeroX, screenZeroY);
		transform.scale(scaleX, scaleY);
		transform.translate(-minX, -minY);
		
		// Cleared so the next pixel-to-data conversion inverts the new transform.
		invertedTransform = null;
	}

	/**
	 * Adds to the current offset, while setScreenZeroPoint replaces it.
	 */
	public void moveScreenZeroPoint( int x, int y )
	{
		screenZeroX += x;
		screenZeroY += y;
		updateTransform();
	}
	public void setScreenZeroPoint( int x, int y )
	{
		screenZeroX = x;
		screenZeroY = y;
		updateTransform();
	}
	
	/**
	 * Both ends are truncated to int and drawn one pixel higher than the mapped point.
	 */
	public void drawLine(double x0, double y0, double x1, double y1) {
		
		Point2D start = transform(x0, y0);
		Point2D end = transform(x1, y1);
		g2.drawLine((int) start.getX(), (int) start.getY()-1, (int) end.getX(),
				(int) end.getY()-1);

	}

	private Point2D transform(double x0, double y0) {
		Point2D start = new Point2D.Double(x0, y0);
		transform.transform(start, start);
		return start;
	}
	
	/**
	 * Returns (0, 0) when the transform cannot be inverted, as when a zero width or height makes a
	 * scale zero.
	 */
	public Point2D  inverseTransform(double x0, double y0) {
		try {
			Point2D start = new Point2D.Double(x0, y0);
			transform.inverseTransform(start, start);
			return start;
		} catch (NoninvertibleTransformException e) {
			return new Point2D.Double();
		}
	}

	public Color getBackground() {
		return g2.getBackground();
	}

	public Color getColor() {
		return g2.getColor();
	}

	public Paint getPaint() {
		return g2.getPaint();
	}

	public void setPaint(Paint paint) {
		g2.setPaint(paint);
	}

	public void setPaintMode() {
		g2.setPaintMode();
	}

	public void setStroke(Stroke s) {
		g2.setStroke(s);
	}

	public void setXORMode(Color c1) {
		g2.setXORMode(c1);
	}

	public void setColor(Color c) {
		g2.setColor(c);
	}
	
	public Graphics2D getGraphics() {
		return g2;
	}

	/**
	 * The copy shares the same Graphics2D and gets its own copy of the transform; its inverse
	 * cache starts null and is rebuilt when first needed.
	 */
	public DataDrawer clone() {
		DataDrawer dd = new DataDrawer();
		dd.height = height;
		dd.width = width;
		dd.g2 = g2;
		dd.maxY = maxY;
		dd.minY = minY;
		dd.maxX = maxX;
		dd.minX = minX;
		dd.screenZeroX = screenZeroX;
		dd.screenZeroY = screenZeroY;
		
		dd.transform = (AffineTransform) transform.clone();
		return dd;
	}
	
	public void setFont(Font font) {
		g2.setFont(font);
	}

	public void drawString(String str, double x, double y) {
		Point2D p = transform(x, y);
		g2.drawString(str, (int)p.getX(), (int)p.getY());			
		
	}
	
	/**
	 * stringWidth returns the width in data units, so subtracting half of it centers the text on
	 * x; y is not adjusted.
	 */
	public void drawStringCentered(String string, double x, double y) {
		double width = stringWidth(string);

		drawString(string, x - width /2D, y);
	}

	public double getMinY() {
		return minY;
	}
	public double getMaxY() {
		return maxY;
	}

	public AffineTransform getTransform() {
		return (AffineTransform) transform.clone();
	}

	public double lineHeight() {
		int lineHeight = g2.getFontMetrics().getHeight();
		
		// Because of the y flip, pixelsToHeight is negative for a positive pixel count, so the
		// absolute value is taken.
		return Math.abs(pixelsToHeight(lineHeight));
	}
	/**
	 * Get the y distance covered by a number of pixels
	 * @param pixels
	 * @return the distance in data units
	 */
	public double pixelsToHeight(int pixels) {
		AffineTransform tx = getInvertedTransform();
		// Use DeltaTransform since we don't care about offset from zero
		double y = tx.deltaTransform(new Point2D.Double(0, pixels), null).getY();
		return y;
	}
	
	/**
	 * Get the pixel distance covered by a y distance
	 * @param height
	 * @return the distance in pixels
	 */
	public int heightToPixels(double height) {
		// Also negative for a positive height because of the flip; the int cast truncates toward
		// zero.
		AffineTransform tx = getTransform();
		// Use DeltaTransform since we don't care about offset from zero
		double y = tx.deltaTransform(new Point2D.Double(0, height), null).getY();
		return (int) y;
	}

	public double pixelsToY(int pixels)
	{ 
		AffineTransform tx = getInvertedTransform();
		// Unlike pixelsToHeight this applies the full inverse, so screenZeroY and minY change the
		// result.
		double y = tx.transform( new Point2D.Double( 0, pixels ), null ).getY( );
		return y;
	}
	
	/**
	 * The inverse is made from a copy of transform, so inverting leaves transform unchanged.
	 */
	private AffineTransform getInvertedTransform() {
		if( invertedTransform != null ) return invertedTransform;
		
		AffineTransform tx = getTransform();
		try {
			tx.invert();
		} catch (NoninvertibleTransformException e) {
			e.printStackTrace();
		}
		invertedTransform = tx;
		return invertedTransform;
	}

	public double pixelsToWidth(int pixels)
	{ 
		AffineTransform tx = getInvertedTransform();
		// Use DeltaTransform since we don't care about offset from zero
		double x = tx.deltaTransform( new Point2D.Double( pixels, 0 ), null ).getX( );
		return x;
	}
	/**
	 * Get the pixel distance covered by an x distance
	 * @param pixels
	 * @return the distance in pixels
	 */
	public int widthToPixels(double pixels) {
		// Like widthToPixels' sibling heightToPixels this ignores offsets, but x is not flipped,
		// so the sign follows the input.
		AffineTransform tx = getTransform();
		// Use DeltaTransform since we don't care about offset from zero
		double x = tx.deltaTransform(new Point2D.Double(pixels, 0), null).getX();
		return (int) x;
	}
	
	/**
	 * Both this and yToPixel truncate the mapped coordinate toward zero.
	 */
	public int xToPixel(double x)
	{	
		Point2D pt = transform(x, 0);
		return (int)pt.getX();
	}
	
	public int yToPixel(double y)
	{
		Point2D pt = transform(0, y);
		return (int)pt.getY();
	}
	

	public double pixelsToX(int pixels)
	{ 
		AffineTransform tx = getInvertedTransform();
		double x = tx.transform( new Point2D.Double(pixels, 0), null ).getX();
		return x;
	}
	
	public Point2D pixelsToLocation(Point pixels) {
		AffineTransform tx = getInvertedTransform();
		Point2D pt = tx.transform( new Point2D.Double(pixels.x, pixels.y), null);
		return pt;
	}
	
	
	public double stringWidth(String s) {
		int stringWidth = g2.getFontMetrics().stringWidth(s);
		
		return pixelsToWidth(stringWidth);
	}

	public Stroke getStroke() {
		return g2.getStroke();
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public int getScreenZeroY() {
		return screenZeroY;
	}

	public int getScreenZeroX() {
		return screenZeroX;
	}

	public Point getZeroLocation() {
		return new Point(screenZeroX, screenZeroY);
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
		updateTransform();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		updateTransform();
	}

	/**
	 * Fills with white, then restores the color that was set before.
	 */
	public void clearRect(double x0, double y0, double x1, double y1) {
		Color c = g2.getColor();
		
		g2.setColor(java.awt.Color.white);
		fillRect(x0, y0, x1, y1);
		g2.setColor(c);
	}

	public void drawRect(double x0, double y0, double x1, double y1) {
		drawLine( x0, y0, x1, y0 );
		drawLine( x1, y0, x1, y1 );
		drawLine( x0, y0, x0, y1 );
		drawLine( x0, y1, x1, y1 );

	}

	/**
	 * Width and height are pixel differences, so they are positive only when (x0, y0) is the
	 * upper-left corner on screen, that is x0 < x1 and y0 > y1 in data units.
	 */
	public void fillRect(double x0, double y0, double x1, double y1) {
		Point2D start = transform(x0, y0);
		Point2D end = transform(x1, y1);
		int x = (int) start.getX();
		int y = (int) start.getY();

		int x2 = (int) end.getX();
		int y2 = (int) end.getY();
		
		g2.fillRect( x, y, x2-x, y2-y );

	}

	public void drawRoundRect( double x0, double y0, double x1, double y1, double arcWidth, double arcHeight )
	{
		Point2D start = transform(x0, y0);
		Point2D end = transform(x1, y1);
		// Arc sizes are scaled with deltaTransform and made positive, since the y flip makes the
		// height negative.
		Point2D arc = transform.deltaTransform(new Point2D.Double(arcWidth, arcHeight), null);
		int x = (int) start.getX();
		int y = (int) start.getY();
		int x2 = (int) end.getX();
		int y2 = (int) end.getY();
		int aHeight = Math.abs((int) arc.getY());
		int aWidth = Math.abs((int) arc.getX());
		g2.drawRoundRect( x, y, x2-x, y2-y, aWidth, aHeight );

	}

	/**
	 * The radius is scaled along x only and used for both axes, so the shape stays a circle on
	 * screen even when the x and y scales differ. Example: with an x scale of 0.2, a radius of 50
	 * gives r = 10 pixels.
	 */
	public void fillCircle( double x0, double y0, double radius )
	{
		Point2D start = transform(x0, y0);
		Point2D rad = transform( radius, 0 );
		Point2D zero = transform( 0, 0 );
		int x = (int) start.getX();
		int y = (int) start.getY();
		final int r = Math.abs( (int)( rad.getX( ) - zero.getX( ) ) );
		java.awt.geom.Ellipse2D.Double circle = new java.awt.geom.Ellipse2D.Double( x - r, y - r, r * 2, r * 2 );
		g2.fill( circle );
	}
}
