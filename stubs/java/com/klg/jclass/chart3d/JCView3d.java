/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCView3d: the viewing angles (degrees) and perspective of the chart. This flat stand-in draws
 * the data seen from above and ignores the perspective; it keeps the angles, which the user
 * changes by dragging (see ActionTable), for its caller to read and set.
 */
package com.klg.jclass.chart3d;

public class JCView3d
{
    double _xRotation, _yRotation, _zRotation;

    public void setPerspective(double perspective)
    {
    }

    public void setXRotation(double degrees)
    {
        _xRotation = degrees;
    }

    public void setYRotation(double degrees)
    {
        _yRotation = degrees;
    }

    public void setZRotation(double degrees)
    {
        _zRotation = degrees;
    }

    public double getXRotation()
    {
        return _xRotation;
    }

    public double getYRotation()
    {
        return _yRotation;
    }

    public double getZRotation()
    {
        return _zRotation;
    }
}
