/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCData3dGridIndex: a picked point of grid data; getY is its index along y.
 */
package com.klg.jclass.chart3d;

public class JCData3dGridIndex extends JCData3dIndex
{
    private final int _y;

    JCData3dGridIndex(int y)
    {
        _y = y;
    }

    public int getY()
    {
        return _y;
    }
}
