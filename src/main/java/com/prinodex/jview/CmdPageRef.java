/*
 * A text command whose displayed text is the page number of an anchor. The constructor reads x, y,
 * xe, ye and the anchor id as five shorts in that order, and writeToAcrobat looks the anchor up in
 * the context just before rendering.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;

public class CmdPageRef
extends CmdText
{
    private short id;

    public CmdPageRef(C0 aFile)
    {
	_c.x = aFile.readShort();
	_c.y = aFile.readShort();
	_c.xe=aFile.readShort();
	_c.ye=aFile.readShort();
	id = aFile.readShort();
	_name="!pageref!";
    }

    @Override
    void dump( C0 aFile )
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'dump'");}
	S.debug(this + " " + _c.x + " " + _c.y + " " + _c.xe + " " + _c.ye + " " + _c.len + "[page of #" + id + "]");
    }

    @Override
    void writeToAcrobat(JViewContext aCtx) throws
    Exception
    {
	CmdAnchor anchor = aCtx.getAnchor(id);
	// An unknown anchor id renders as empty text instead of failing.
	if (anchor == null) 
	{
	    _name="";
	}
	else
	{
	    _name = ""+anchor.getPage();
	}


    super.writeToAcrobat(aCtx);

    }

    @Override
    public void expandIntoList(JViewContext targetList)
    {
	targetList.add(this);
    }
}
