/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCChart3dArea: the part of the chart holding the plot cube, the three axes (1 x, 2 y, 3 z),
 * the view angles and the viewport; its foreground is the colour of the axis texts.
 */
package com.klg.jclass.chart3d;

import java.awt.Color;

public class JCChart3dArea
{
    final JCPlotCube _plotCube = new JCPlotCube();
    final JCAxis[] _axes = { new JCAxis(), new JCAxis(), new JCAxis() };
    final JCView3d _view3d = new JCView3d();
    final Viewport _viewport = new Viewport();
    Color _foreground;

    public JCPlotCube getPlotCube()
    {
        return _plotCube;
    }

    /** @param n 1 for x, 2 for y, 3 for z */
    public JCAxis getAxis(int n)
    {
        return _axes[n - 1];
    }

    public void setForeground(Color c)
    {
        _foreground = c;
    }

    public JCView3d getView3d()
    {
        return _view3d;
    }

    public Viewport getViewport()
    {
        return _viewport;
    }
}
