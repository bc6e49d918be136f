/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCValueLabel: a text shown on an axis at one data value.
 */
package com.klg.jclass.chart3d;

public class JCValueLabel
{
    final double _value;
    final String _text;
    boolean _drawn = true;

    public JCValueLabel(double value, String text)
    {
        _value = value;
        _text = text;
    }

    public void setLabelDrawn(boolean drawn)
    {
        _drawn = drawn;
    }
}
