/*
 * Reads a grid box with major and minor spacings from the command stream and strokes it as dotted
 * lines. It draws major horizontals, then major verticals, then minor horizontals, then minor
 * verticals, and ends each batch with one stroke. The gap between dots comes from the dash
 * pattern, and color() is called before each batch as a hook a subclass can use to tint it. The
 * drawing state is reset to a solid black line at the end.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;
import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

class CmdGrid extends Cmd {
  static Logger logger = Logger.getLogger(CmdGrid.class.getName());
	protected class Cmdx {	// grid geometry read from the command stream
		double x, y, xe, ye, xMinor, yMinor, xMajor, yMajor, minorSpace, majorSpace;
	}
	protected Cmdx _c = new Cmdx();
	final boolean useColor = false;

	/**
	 * Ten doubles are read in this fixed order; any read failure goes to S.fatal.
	 */
	CmdGrid(C0 c0) {
		try {
		_c.x			= c0.readDouble();
		_c.y			= c0.readDouble();
		_c.xe			= c0.readDouble();
		_c.ye			= c0.readDouble();
		_c.xMinor	= c0.readDouble();
		_c.yMinor	= c0.readDouble();
		_c.xMajor	= c0.readDouble();
		_c.yMajor	= c0.readDouble();
		_c.minorSpace	= c0.readDouble();
		_c.majorSpace		= c0.readDouble();
		} catch (Exception e) {
			S.fatal(e.toString());
		}
	}

	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'writeToAcrobat'");
    }
		float xb = E.cmdCoordsToPDFCoords(_c.x) - .1F;
		float yb = E.cmdCoordsToPDFCoords(_c.y) - .1F;
		float xe = E.cmdCoordsToPDFCoords(_c.xe) - .1F;
		float ye = E.cmdCoordsToPDFCoords(_c.ye) - .1F;
		float minorSpace = E.cmdCoordsToPDFCoords(_c.minorSpace);
		float majorSpace = E.cmdCoordsToPDFCoords(_c.majorSpace);

		float pt = .125F;

		JViewMain._contentByte.setLineWidth(pt);
		// A dash of pt on and majorSpace minus pt off gives one dot every majorSpace units; for
		// example, majorSpace 10 gives 0.125 on and 9.875 off.
		JViewMain._contentByte.setLineDash(pt, majorSpace - pt, 0F);
    color(BaseColor.RED);
		// Lines sit at y + yMajor*k for k = 1, 2 and so on while they are not past ye, so the edge
		// at y itself is not drawn. For example, y 0, yMajor 50 and ye 200 give lines at 50, 100,
		// 150 and 200. A spacing of zero or less ends the loop at once.
		for (double y = 1; ; y++) {
			if ( _c.yMajor <= 0 || (_c.y + _c.yMajor * y) > _c.ye )
					break;
			// Horizontal positions are divided by 10 before E.yPos rather than passed through
			// cmdCoordsToPDFCoords.
			JViewMain._contentByte.moveTo(xb,E.yPos( (_c.y + _c.yMajor * y) / 10));
			JViewMain._contentByte.lineTo(xe,E.yPos( (_c.y + _c.yMajor * y) / 10));
		}
		JViewMain._contentByte.stroke();

    color(BaseColor.GREEN);
		for (double x = 1; ; x++) {
			if ( _c.xMajor <= 0 || (_c.x + _c.xMajor * x) > _c.xe )
				break;
			JViewMain._contentByte.moveTo(E.cmdCoordsToPDFCoords((_c.x + _c.xMajor * x)),E.yPos(yb));
			JViewMain._contentByte.lineTo(E.cmdCoordsToPDFCoords((_c.x + _c.xMajor * x)),E.yPos(ye));
		}
		JViewMain._contentByte.stroke();

		JViewMain._contentByte.setLineWidth(pt);
		// Minor lines get their own dot period from minorSpace, built the same way as the major
		// one.
		JViewMain._contentByte.setLineDash(pt, minorSpace - pt, 0F);
    color(BaseColor.BLUE);
		for (double y = 1; ; y++) {
			if ( _c.yMinor <= 0 || (_c.y + _c.yMinor * y) > _c.ye )
				break;
			JViewMain._contentByte.moveTo(xb,E.yPos( (_c.y + _c.yMinor * y) / 10));
			JViewMain._contentByte.lineTo(xe,E.yPos( (_c.y + _c.yMinor * y) / 10));
		}
		JViewMain._contentByte.stroke();

    color(BaseColor.CYAN);
		for (double x = 1; ; x++) {
			if ( _c.xMinor <= 0 || (_c.x + _c.xMinor * x) > _c.xe )
				break;
			JViewMain._contentByte.moveTo(E.cmdCoordsToPDFCoords((_c.x + _c.xMinor * x)),E.yPos(yb));
			JViewMain._contentByte.lineTo(E.cmdCoordsToPDFCoords((_c.x + _c.xMinor * x)),E.yPos(ye));
		}
		JViewMain._contentByte.stroke();


		// Resetting to a solid line and a black stroke keeps the grid style out of later drawing
		// commands.
		JViewMain._contentByte.setLineDash(0F);
		JViewMain._contentByte.stroke();
    JViewMain._contentByte.setColorStroke(BaseColor.BLACK);
	}

	/*
	 * Hook for subclasses; does nothing here.
	 */
	protected void color(BaseColor red) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'color'");
    }
	}

	@Override
	void dump(C0 c0) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'dump'");
    }
		S.debug("Grid:"
		+ "  x "         + S.dtoa(_c.x, 2, 7)
		+ " y "         + S.dtoa(_c.y, 2, 7)
		+ " xe "        + S.dtoa(_c.xe, 2, 7)
		+ " ye "        + S.dtoa(_c.ye, 2, 7)
		+ " xmin "			+ S.dtoa(_c.xMinor, 2, 6)
		+ " ymin "			+ S.dtoa(_c.yMinor, 2, 6)
		+ " xmaj "			+ S.dtoa(_c.xMajor, 2, 6)
		+ " ymaj "			+ S.dtoa(_c.yMajor, 2, 6)
		+ " mins "			+ S.dtoa(_c.minorSpace, 2, 5)
		+ " majs "			+ S.dtoa(_c.majorSpace, 2, 5)
		);
	}
}
