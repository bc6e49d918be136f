/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCAxis: one axis of the chart (title, fonts, grid lines and the value labels it shows).
 */
package com.klg.jclass.chart3d;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class JCAxis
{
    /** Annotation method that shows the axis's value labels. */
    static final int VALUE_LABELS = 3;

    String _title;
    Font _annoFont;
    Font _titleFont;
    int _annotationMethod;
    final JCGridLines _gridLines = new JCGridLines();
    final List<JCValueLabel> _valueLabels = new ArrayList<JCValueLabel>();

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setAnnoFont(Font f)
    {
        _annoFont = f;
    }

    public void setTitleFont(Font f)
    {
        _titleFont = f;
    }

    /** Font size relative to the plot cube; ignored, this stand-in draws the fonts at their size. */
    public void setAnnoFontCubeSize(int size)
    {
    }

    /** Font size relative to the plot cube; ignored, this stand-in draws the fonts at their size. */
    public void setTitleFontCubeSize(int size)
    {
    }

    public void setAnnotationMethod(int method)
    {
        _annotationMethod = method;
    }

    public JCGridLines getGridLines()
    {
        return _gridLines;
    }

    /** Sets the index-th value label, the list growing as needed. */
    public void setValueLabels(int index, JCValueLabel label)
    {
        while (_valueLabels.size() <= index) _valueLabels.add(null);
        _valueLabels.set(index, label);
    }

    public JCValueLabel getValueLabels(int index)
    {
        return _valueLabels.get(index);
    }
}
