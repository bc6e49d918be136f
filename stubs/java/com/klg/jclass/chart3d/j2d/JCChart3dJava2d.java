/*
 * Stand-in for part of the commercial 3D chart component com.klg.jclass.chart3d, which no registry
 * serves; used only by h4j/TwelveLeadGraphPanel. Written from that caller, with the members it calls.
 * JCChart3dJava2d: the chart component the caller creates, drawn with Java 2D; all of it is in
 * Chart3dComponent.
 */
package com.klg.jclass.chart3d.j2d;

import com.klg.jclass.chart3d.Chart3dComponent;

@SuppressWarnings("serial")
public class JCChart3dJava2d extends Chart3dComponent
{
}
