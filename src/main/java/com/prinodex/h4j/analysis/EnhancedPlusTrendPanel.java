/*
 * Supplies this trend panel's own graph sets, each override returning a new array built on the
 * same parent and trend data. The arrhythmia set has six graphs and the oxygen set pairs HR with
 * oxi. The ischemia set shows RR, HR and either two or three ST channels, depending on oxi data.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;

public class EnhancedPlusTrendPanel extends TrendPanel
{
    public EnhancedPlusTrendPanel(Mdi parent, Patient p, TrendBar bar, TrendData td)
    {
        super(parent, p, bar, td);
    }

    @Override
    protected TrendGraphBase[] getArrythmiaGraphs(Mdi parent, TrendData td)
    {
        return new TrendGraphBase[] {
                new TrendGraphRR(parent, td),
                new TrendGraphHR(parent, td),
                new TrendGraphVPB(parent, td),
                new TrendGraphVTAC(parent, td),
                new TrendGraphSVPB(parent, td),
                new TrendGraphSVT(parent, td)
        };
    }

    @Override
    protected TrendGraphBase[] getIscGraphs(Mdi parent, TrendData td)
    {
        // With oxi data only ST channels 0 and 1 are built, giving four graphs instead of five.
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
    protected TrendGraphBase[] getOxyGraphs(Mdi parent, TrendData td)
    {
        return new TrendGraphBase[] {
                new TrendGraphHR(parent, td),
                new TrendGraphOxi(parent, td)
        };
    }
}
