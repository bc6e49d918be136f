/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCData3dIndex: what pick found at a point of the chart.
 */
package com.klg.jclass.chart3d;

public class JCData3dIndex
{
}
