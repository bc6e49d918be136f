/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * ContourStyle: whether data are drawn in coloured zones between the contour levels and with
 * contour lines (the data view's contour, and the plot cube's floor).
 */
package com.klg.jclass.chart3d;

public class ContourStyle
{
    boolean _zoned;
    boolean _contoured;
    JCContourLevels _levels;

    public void setZoned(boolean zoned)
    {
        _zoned = zoned;
    }

    public void setContoured(boolean contoured)
    {
        _contoured = contoured;
    }

    public void setContourLevels(JCContourLevels levels)
    {
        _levels = levels;
    }
}
