/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * ElevationStyle: how the data surface is drawn. Meshed draws the grid cell outlines; shaded and
 * transparent are ignored by this flat stand-in.
 */
package com.klg.jclass.chart3d;

public class ElevationStyle
{
    boolean _meshed;

    public void setMeshed(boolean meshed)
    {
        _meshed = meshed;
    }

    public void setShaded(boolean shaded)
    {
    }

    public void setTransparent(boolean transparent)
    {
    }
}
