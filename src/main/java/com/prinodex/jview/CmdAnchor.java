/*
 * Anchor command: its constructor reads a two-byte id, and it keeps a page number through a getter
 * and setter but draws nothing.
 */
package com.prinodex.jview;

public class CmdAnchor
        extends Cmd
{
    private short id;
    private transient int page;
    
    public CmdAnchor(C0 c0)
    {
        id = c0.readShort();
    }

    @Override
    void dump(C0 reader)
    {
    }

    @Override
    void writeToAcrobat(JViewContext context) throws Exception
    {
    }

    public int getPage()
    {
        return page;
    }

    public void setPage(int page)
    {
        this.page = page;
    }

    public short getId()
    {
        return id;
    }

}
