/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * Viewport: how the chart area previews a change while the user drags; ignored by this
 * stand-in, which redraws the full view.
 */
package com.klg.jclass.chart3d;

public class Viewport
{
    public void setPreviewMethod(int method)
    {
    }
}
