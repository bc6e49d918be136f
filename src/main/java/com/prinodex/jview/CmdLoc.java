package com.prinodex.jview;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * A CmdText can have a coordinate.  We give CmdLoc namespace a reference to it
 */
public class CmdLoc extends Cmd {

    static Logger logger = Logger.getLogger(CmdLoc.class.getName());

    CmdText.Cmdx location;

    /**
     * This is shared by all instances and holds a reference, not a copy. It starts as an empty
     * Cmdx.
     */
    static CmdText.Cmdx lastLocation = new CmdText.Cmdx();

    /**
     * Constructor.
     *
     * @param _c the x,y location of the text block this command describes
     */
    public CmdLoc(CmdText.Cmdx _c) {

    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'CmdLoc'");
    	location = _c;
    }

    @Override
    void dump(C0 c0) {

    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");

    }

	/* (non-Javadoc)
	 * @see com.prinodex.jview.Cmd#writeToAcrobat(com.prinodex.jview.JViewContext)
	 */
	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
		if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");

		// Draws nothing. It only records this block's location for commands written after it.
		lastLocation = location;
	}
}
