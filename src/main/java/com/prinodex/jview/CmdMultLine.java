/*
 * Parses the MultiLine command: a segment count, a pen width and that many segments of four shorts
 * each (start x, start y, end x, end y). writeToAcrobat later draws them all as one stroked path.
 * Segments that begin where the previous one ended are joined without a new moveTo.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * Encapsulate the MultiLine command.
 */
class CmdMultLine extends Cmd {

    static Logger logger = Logger.getLogger(CmdMultLine.class.getName());

    class MultiLine {

        short xb;
        short yb;
        short xe;
        short ye;
    }

    class Cmdx {

        short len;
        short wPen;
    }

    Cmdx _c = new Cmdx();
    MultiLine[] _ml;

    /**
     * Constructor.  Parses Multiline data bytes, and stores everything in an array of segments.
     *
     * @param c0 stream of structured commands
     */
    CmdMultLine(C0 c0) {
        try {
            _c.len = c0.readShort();
            _c.wPen = c0.readShort();

            // A negative count makes the array creation throw, and the catch below reports it
            // through S.fatal.
            _ml = new MultiLine[ _c.len ];
            for (int ia = 0; ia < _ml.length; ia++) {
                _ml[ ia ] = new MultiLine();
            }
            for (int ia = 0; ia < _ml.length; ia++) {
                MultiLine ml = _ml[ ia ];
                ml.xb = c0.readShort();
                ml.yb = c0.readShort();
                ml.xe = c0.readShort();
                ml.ye = c0.readShort();
            }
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

        // Starting at -1 makes the first segment normally begin with a moveTo.
        float xp = -1;
        float yp = -1;

        // line width scales with the pen width
        JViewMain._contentByte.setLineWidth(.05f * _c.wPen);
        
        for (int ia = 0; ia < _ml.length; ia++) {
            MultiLine ml = _ml[ ia ];
            float xb = E.cmdCoordsToPDFCoords(ml.xb);
            float yb = E.yPos(E.cmdCoordsToPDFCoords(ml.yb));
            float xe = E.cmdCoordsToPDFCoords(ml.xe);
            float ye = E.yPos(E.cmdCoordsToPDFCoords(ml.ye));
            // only move when the segment doesn't continue from the previous one
            if (xb != xp || yb != yp || ia >= _ml.length-1) {
                JViewMain._contentByte.moveTo(xb, yb);
            }
            JViewMain._contentByte.lineTo(xe, ye);
            xp = xe;
            yp = ye;
        }
        // A single stroke renders every segment with the same line width.
        JViewMain._contentByte.stroke();
	}

	@Override
	void dump(C0 c0) {
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");
        S.debug(this + " " + _ml.length + " " + _c.wPen);
    }

}
