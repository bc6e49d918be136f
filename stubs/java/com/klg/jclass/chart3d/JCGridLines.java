/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCGridLines: the grid lines of an axis, drawn across the plot at the axis labels. The plane
 * mask says on which planes of the cube they are drawn; this flat stand-in draws them when it is
 * not 0.
 */
package com.klg.jclass.chart3d;

public class JCGridLines
{
    int _planeMask;
    final LineStyle _lineStyle = new LineStyle();

    public void setPlaneMask(int mask)
    {
        _planeMask = mask;
    }

    public LineStyle getLineStyle()
    {
        return _lineStyle;
    }
}
