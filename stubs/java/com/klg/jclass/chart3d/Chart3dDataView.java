/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * Chart3dDataView: one set of grid data shown by the chart, with its drawing styles; map gives
 * the data point drawn at a pixel.
 */
package com.klg.jclass.chart3d;

import com.klg.jclass.chart3d.data.JCEditable3dGridDataSource;

import javax.vecmath.Point3d;

public class Chart3dDataView
{
    private final Chart3dComponent _chart;
    final ElevationStyle _elevation = new ElevationStyle();
    final ContourStyle _contour = new ContourStyle();
    JCEditable3dGridDataSource _data;

    Chart3dDataView(Chart3dComponent chart)
    {
        _chart = chart;
    }

    /** Ignored: this stand-in has one way of drawing. */
    public void setChartType(int type)
    {
    }

    public ElevationStyle getElevation()
    {
        return _elevation;
    }

    public ContourStyle getContour()
    {
        return _contour;
    }

    public void setElevationDataSource(JCEditable3dGridDataSource data)
    {
        _data = data;
    }

    /**
     * @return the grid point (x, y, z values) drawn at pixel (x, y) of the chart, null where no
     *         grid point is drawn
     */
    public Point3d map(int x, int y)
    {
        int[] ij = _chart.cellAt(this, x, y);
        if (ij == null) return null;
        return new Point3d(_data.getX()[ij[0]], _data.getY()[ij[1]], _data.getZ()[ij[0]][ij[1]]);
    }
}
