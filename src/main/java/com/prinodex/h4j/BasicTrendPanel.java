/*
 * Specializes TrendPanel so that requests for the STLevel view are redirected to the Arrhythmia
 * view, and supplies the graph pairs for the arrhythmia and oxygen views. Asking it for the Isc
 * graph set throws IllegalStateException.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.TrendBar;
import com.prinodex.h4j.analysis.TrendData;
import com.prinodex.h4j.analysis.TrendGraphBase;
import com.prinodex.h4j.analysis.TrendGraphHR;
import com.prinodex.h4j.analysis.TrendGraphOxi;
import com.prinodex.h4j.analysis.TrendGraphRR;
import com.prinodex.h4j.analysis.TrendPanel;
import com.prinodex.h4j.analysis.TrendWindow;

public class BasicTrendPanel extends TrendPanel {
    public BasicTrendPanel(Mdi parent, Patient _parent, TrendBar bar, TrendData data)
    {
        super(parent, _parent, bar, data);
    }

    @Override
    protected TrendWindow.Type filterType(TrendWindow.Type type)
    {
        // STLevel is swapped for Arrhythmia; every other type goes through the base rule.
        if (type == TrendWindow.Type.STLevel)
            return TrendWindow.Type.Arrhythmia;
        return super.filterType(type);
    }

    @Override
    protected TrendGraphBase[] getArrythmiaGraphs(Mdi parent, TrendData data) {
        // The arrhythmia view shows an RR graph and then an HR graph over the same data.
        return new TrendGraphBase[]{new TrendGraphRR(parent, data),new TrendGraphHR(parent, data)};
    }

    @Override
    protected TrendGraphBase[] getOxyGraphs(Mdi parent, TrendData data) {
        // The oxygen view pairs an HR graph, built with the extra true flag, with an oxi graph.
        return new TrendGraphBase[]{new TrendGraphHR(parent, data, true),new TrendGraphOxi(parent, data)};
    }

    @Override
    protected TrendGraphBase[] getIscGraphs(Mdi parent, TrendData data) {
        throw new IllegalStateException();
    }
}
