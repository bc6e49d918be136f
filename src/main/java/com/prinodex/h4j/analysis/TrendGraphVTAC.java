/*
 * Plots data column 2 of each trend buffer as a polyline, in the Vent morph color.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.share.Morph;

public class TrendGraphVTAC extends TrendGraphStandardData {
  TrendGraphVTAC(Mdi parent, TrendData td) {
    super(parent, td, 2);
    myGrid = new Grid(4, 0, 10, 56, 13, "Vtac", Morph.Vent.color());
  }

}
