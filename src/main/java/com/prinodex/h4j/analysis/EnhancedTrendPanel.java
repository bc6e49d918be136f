/*
 * A trend panel in which the ST-level view is redirected to the arrhythmia view, whose graphs are
 * RR, HR and the ST channels.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;

public class EnhancedTrendPanel extends TrendPanel
{
    public EnhancedTrendPanel(Mdi parent, Patient p, TrendBar bar, TrendData td)
    {
        super(parent, p, bar, td);
    }

    @Override
    protected TrendWindow.Type filterType(TrendWindow.Type type)
    {
        // STLevel maps to Arrhythmia; every other type goes through the base filter.
        if (type == TrendWindow.Type.STLevel)
            return TrendWindow.Type.Arrhythmia;
        return super.filterType(type);
    }

    @Override
    protected TrendGraphBase[] getArrythmiaGraphs(Mdi parent, TrendData td)
    {
        // With oxi data, ST channel 2 is left out.
        return _hasOxiData ? new TrendGraphBase[] {
                new TrendGraphRR(parent, td),
                new TrendGraphHR(parent, td),
                new TrendGraphST(parent, td, 0),
                new TrendGraphST(parent, td, 1)
        } : new TrendGraphBase[] {
                new TrendGraphRR(parent, td),
                new TrendGraphHR(parent, td),
                new TrendGraphST(parent, td, 0),
                new TrendGraphST(parent, td, 1),
                new TrendGraphST(parent, td, 2)
        };
    }

    @Override
    protected TrendGraphBase[] getIscGraphs(Mdi parent, TrendData td)
    {
        // This panel has no ischemia graph set, so a call here throws IllegalStateException.
        throw new IllegalStateException();
    }
}
