/*
 * Renders a Lorenz plot onto the PDF page, with this command serving as the plot's specification.
 * Its properties supply the plot type, resolution ("dpi") and scale, while colours are fixed.
 * writeToAcrobat draws the LorenzPlot into an offscreen image enlarged by dpi/72 and draws it onto
 * the page graphics scaled back by 72/dpi. The fonts are enlarged by the same factor so that they
 * keep their nominal size on the page.
 */
package com.prinodex.jview;

import com.prinodex.h4j.LorenzPlot;
import com.prinodex.h4j.LorenzPlotSpecification;
import com.prinodex.h4j.Mdi;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Lorenz plot rendered onto the PDF page.
 *
 */
public class CmdLorenzPlot extends CmdPlot implements LorenzPlotSpecification {

	static Logger logger = Logger.getLogger(CmdLorenzPlot.class.getName());

	/**
	 * Creates a plot at the given location
	 * @param x insertion point
	 * @param y insertion point
	 * @param props plot options
	 */
	public CmdLorenzPlot(short x, short y, Properties props) {
		super(x, y, props);
	}

	/* (non-Javadoc)
	 * @see com.prinodex.jview.CmdPlot#writeToAcrobat(com.prinodex.jview.JViewContext)
	 */
	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");

		// The plot reads its settings back through this object's specification methods, and reads
		// the data from the context's patient.
		LorenzPlot plot = new LorenzPlot((Mdi) null, context.getPatient(), this);
		
		int dpi = getIntProperty("dpi", 180);
		// With the default 180 dpi, scale is 0.4, so the 480-point square is drawn at 1200 x 1200
		// pixels.
		double scale = 72.0/dpi;
		int width = (int) (480. / scale);
		int height = (int) (480. / scale);
		
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = img.createGraphics();
		//set colors for debugging
		g.setBackground(new Color(128,128,128));
		g.setColor(Color.RED);
		//draw diagonal
		g.drawLine(0, 0, width, height);
		g.setColor(new Color(1,1,1));
		// The plot paints with its own background colour; the gray background, red diagonal and
		// near-black colour set above are debugging aids.
		plot.paint(g, width, height, Color.WHITE);
		g.dispose();
		float x = E.cmdCoordsToPDFCoords(_x);
		float y = E.cmdCoordsToPDFCoords(_y);
		//scale and draw the image
		
		AffineTransform tx = new AffineTransform();
		// The translation uses command coordinates converted to PDF units but does not map y
		// through E.yPos.
		tx.translate(x, y);
		tx.scale(scale, scale);
		Graphics2D pageGraphics = getPageGraphics();
		// The image drawn is the one the plot holds, scaled by the same 72/dpi factor used to
		// enlarge it.
		pageGraphics.drawImage(plot.getBufferedImage(), tx, null);
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.LorenzPlotSpecification#getType()
	 */
	public LorenzPlotSpecification.Type getType() {
		// An absent "type" property means all types. Otherwise the name is looked up with
		// Type.findType.
		String sType = (String) props.get("type");
		if(sType == null) return LorenzPlotSpecification.Type.All;
		return LorenzPlotSpecification.Type.findType(sType);
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#getPlotType()
	 */
	@Override
	public CmdPlot.PlotType getPlotType() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getPlotType'");
		return CmdPlot.PlotType.Lorenz;
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#getScale()
	 */
	@Override
	public int getScale() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getScale'");
		// Always 0; the plot's range comes from getScale2ms, "scale" property, default 5000.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#getScale2ms()
	 */
	@Override
	public int getScale2ms() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getScale2ms'");
		return getIntProperty("scale", 5000);
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#getSelectedItemTitle()
	 */
	@Override
	public String getSelectedItemTitle() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getSelectedItemTitle'");
		return getType().name();
	}

	@Override
	public int getTypeInt() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getTypeInt'");
		// The position of the type within the enum, which depends on the order in which the
		// constants are declared.
		return getType().ordinal();
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#setMatches(int)
	 */
	@Override
	public void setMatches(int i) {
		// The plot's setters are accepted and ignored, so settings come only from the command's
		// properties.
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'setMatches'");
		
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#setScale(int)
	 */
	@Override
	public void setScale(int i) {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'setScale'");
		
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#setType(int)
	 */
	@Override
	public void setType(int i) {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'setType'");
		
	}

	/* (non-Javadoc)
	 * @see com.prinodex.h4j.PlotSpecification#getAxisColor()
	 */
	@Override
	public Color getAxisColor() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getAxisColor'");
		return Color.BLACK;
	}

	/**
	 * @see com.prinodex.h4j.PlotSpecification#getPlotColor()
	 */
	@Override
	public Color getPlotColor() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getPlotColor'");
		return Color.BLACK;
	}

	/**
	 * @see com.prinodex.h4j.PlotSpecification#getTextColor()
	 */
	@Override
	public Color getTextColor() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getTextColor'");
		return Color.BLACK;
	}

	/**
	 * @see com.prinodex.h4j.PlotSpecification#getBackgroundColor()
	 */
	@Override
	public Color getBackgroundColor() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getBackgroundColor'");
		return Color.WHITE;
	}
	
	/**
	 * @see com.prinodex.h4j.PlotSpecification#getAxisFont()
	 */
	@Override
	public Font getAxisFont() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getAxisFont'");
		int dpi = getIntProperty("dpi", 180);
		double scale = 72.0/dpi;
		// At 180 dpi this gives a 25-pixel axis font, which shows as about 10 points once the
		// image is scaled by 0.4.
		return new Font("Dialog",0,(int)(10./scale));
	}

	/**
	 * @see com.prinodex.h4j.PlotSpecification#getTextFont()
	 */
	@Override
	public Font getTextFont() {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'getTextFont'");
		int dpi = getIntProperty("dpi", 180);
		double scale = 72.0/dpi;
		// At 180 dpi this gives a 35-pixel bold title font, which shows as about 14 points on the
		// page.
		return new Font("Dialog",Font.BOLD,(int)(14./scale));
	}
	

}
