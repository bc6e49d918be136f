package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * Encapsulate the "LineTo" command.  Draws a line from the position set by the
 * last MoveTo (or LineTo) to the given point, which becomes the new position.
 */
class CmdLineTo extends Cmd {

    static Logger logger = Logger.getLogger(CmdLineTo.class.getName());

    class Cmdx {

        short x;
        short y;
        short style;
    }

    Cmdx _c = new Cmdx();

    /**
     * Constructor.
     *
     * @param c0 stream of structured commands for parsing
     */
    CmdLineTo(C0 c0) {
        try {
            _c.x = c0.readShort();
            _c.y = c0.readShort();
            _c.style = c0.readShort();
        } catch (Exception e) {
            S.fatal(e.toString());
        }
    }

    /* (non-Javadoc)
 * @see com.prinodex.jview.Cmd#writeToAcrobat(com.prinodex.jview.JViewContext)
 */
	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");

        // The start point is the shared position left by the last MoveTo or LineTo, so commands
        // must be written in stream order.
        float xb = E.cmdCoordsToPDFCoords(CmdMoveTo._x);
        float yb = E.cmdCoordsToPDFCoords(CmdMoveTo._y);
        float xe = E.cmdCoordsToPDFCoords(_c.x);
        float ye = E.cmdCoordsToPDFCoords(_c.y);
        // The end point becomes the start of the next LineTo.
        CmdMoveTo._x = _c.x;
        CmdMoveTo._y = _c.y;
        // The width is fixed. The style value is only shown by dump.
        JViewMain._contentByte.setLineWidth(.05f);
        JViewMain._contentByte.moveTo(xb, E.yPos(yb));
        JViewMain._contentByte.lineTo(xe, E.yPos(ye));
        JViewMain._contentByte.stroke();
	}

	@Override
	void dump(C0 c0) {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");
        S.debug(this + " " + _c.x + " " + _c.y + " " + _c.style);
    }



}
