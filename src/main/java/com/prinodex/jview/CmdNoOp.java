/*
 * A command that produces no PDF output; dump only writes its string form to the debug output.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

public class
CmdNoOp
    extends
    CmdObjectBase
{
    private static Logger logger = Logger.getLogger(CmdNoOp.class.getName());

    @Override
    void writeToAcrobat(JViewContext aContext)
	throws
	    Exception
    {
    }
    
    @Override
    void dump(C0 aFile)
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'dump'");}
	S.debug(this + "");
    }
}
