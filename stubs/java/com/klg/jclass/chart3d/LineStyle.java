/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * LineStyle: colour and width of a set of lines.
 */
package com.klg.jclass.chart3d;

import java.awt.Color;

public class LineStyle
{
    Color _color = Color.gray;
    int _width = 1;

    public void setColor(Color c)
    {
        _color = c;
    }

    public void setWidth(int width)
    {
        _width = width;
    }
}
