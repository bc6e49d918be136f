/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCPlotCube: the box the data are drawn in: its colours, its proportions (ignored; this flat
 * stand-in fills the space it has) and its floor.
 */
package com.klg.jclass.chart3d;

import java.awt.Color;

public class JCPlotCube
{
    Color _background = Color.white;
    Color _foreground = Color.black;
    final ContourStyle _floor = new ContourStyle();

    public void setBackground(Color c)
    {
        _background = c;
    }

    public void setForeground(Color c)
    {
        _foreground = c;
    }

    public void setXScale(int scale)
    {
    }

    public void setYScale(int scale)
    {
    }

    public void setZScale(int scale)
    {
    }

    /** The floor of the cube; seen from above it is the plane of the data, zoned and contoured with them. */
    public ContourStyle getFloor()
    {
        return _floor;
    }
}
