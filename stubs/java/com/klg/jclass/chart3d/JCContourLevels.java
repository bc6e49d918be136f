/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCContourLevels: the z values (ascending) that divide the data into zones; getNFrac is the
 * number of decimals of the level values in the legend.
 */
package com.klg.jclass.chart3d;

public class JCContourLevels
{
    final double[] _levels;

    public JCContourLevels(double[] levels)
    {
        _levels = levels.clone();
    }

    protected int getNFrac()
    {
        return 2;
    }

    /** @return the zone of z: the number of levels at or below it, 0 .. levels */
    int zone(double z)
    {
        int k = 0;
        while (k < _levels.length && _levels[k] <= z) k++;
        return k;
    }
}
