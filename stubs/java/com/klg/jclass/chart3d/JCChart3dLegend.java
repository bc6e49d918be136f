/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCChart3dLegend: the list of contour zones with their colours, drawn at the right of the chart
 * when visible. Orientation, anchor and distribution range are ignored; this stand-in always draws
 * the zones as a column.
 */
package com.klg.jclass.chart3d;

public class JCChart3dLegend
{
    boolean _visible;

    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public void setOrientation(int orientation)
    {
    }

    public void setAnchor(int anchor)
    {
    }

    public void setDistributionRange(int range)
    {
    }
}
