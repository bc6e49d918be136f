/*
 * Colour command: reads four bytes in blue, green, red order, ignoring the fourth, and builds a
 * colour from them. When written, it sets both stroke and fill and records the colour as
 * JViewMain's current colour.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;
import com.prinodex.share.S;

import java.io.DataInput;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class CmdColor extends Cmd
{
    static Logger logger=Logger.getLogger(CmdColor.class.getName());
    /**
     * Shared by all instances; holds the colour of the most recently read command.
     */
    static BaseColor        _color = BaseColor.BLACK;
    BaseColor        _c;

    CmdColor(C0 c0)
    {
        DataInput in = c0._in;
        int r = 0, g = 0, b = 0;
        try
        {
            // The mask turns each signed byte into 0..255: bytes 0x10 0x20 0x30 0x00 give b=16,
            // g=32, r=48.
            b = in.readByte() & 0xff;
            g = in.readByte() & 0xff;
            r = in.readByte() & 0xff;
            in.readByte();
        }
        catch (IOException e)
        {
            S.fatal(e.toString());
        }

        _c = _color = new BaseColor(r, g, b);
    }

    // for debugging
    void dump(C0 c0)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'dump'");
        }
        
        S.debug(this + " [" + _c.toString() + "]");
    }

    void writeToAcrobat(JViewContext context) throws Exception
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'writeToAcrobat'");
        }
        
        JViewMain._contentByte.setColorStroke(_c);
        JViewMain._contentByte.setColorFill(_c);
        JViewMain.currentColor = _c;
    }
}
