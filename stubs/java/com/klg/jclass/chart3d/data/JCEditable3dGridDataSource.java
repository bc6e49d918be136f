/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCEditable3dGridDataSource: grid data for the chart, z[i][j] being the value at x[i], y[j].
 * A z of HOLE (Double.MAX_VALUE) marks a missing point.
 */
package com.klg.jclass.chart3d.data;

public class JCEditable3dGridDataSource
{
    /** z value of a missing point */
    public static final double HOLE = Double.MAX_VALUE;

    private final double[] _x;
    private final double[] _y;
    private final double[][] _z;

    public JCEditable3dGridDataSource(String name, double[] x, double[] y, double[][] z)
    {
        _x = x;
        _y = y;
        _z = z;
    }

    public double[] getX()
    {
        return _x;
    }

    public double[] getY()
    {
        return _y;
    }

    public double[][] getZ()
    {
        return _z;
    }
}
