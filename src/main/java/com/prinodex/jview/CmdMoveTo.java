package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * Just sets the _x and _y values.  Nothing is displayed.  CmdMoveTo commands become part of a stream of commands designed to
 * render a given page.
 * <p/>
 */
class CmdMoveTo extends Cmd {

    static Logger logger = Logger.getLogger(CmdMoveTo.class.getName());

    class Cmdx {
        short x;
        short y;
    }

    Cmdx _c = new Cmdx();

    /**
     * This is the current pen position, shared with CmdLineTo. It is static, so it persists across
     * all pages.
     */
    static int _x;
    static int _y;

    /**
     * Constructor.
     *
     * @param c0 stream of structured commands
     */
    CmdMoveTo(C0 c0) {
        try {
            _c.x = c0.readShort();
            _c.y = c0.readShort();
        } catch (Exception e) {
            S.fatal(e.toString());
        }
    }

    @Override
    void dump(C0 c0) {
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");
        S.debug(this + " " + _c.x + " " + _c.y);
    }

    @Override
    void writeToAcrobat(JViewContext context) throws Exception {
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");
        // The position changes only when the command is written, not when it is parsed.
        _x = _c.x;
        _y = _c.y;
    }

}
