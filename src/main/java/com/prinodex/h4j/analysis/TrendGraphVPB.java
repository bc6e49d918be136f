/*
 * Plots data column 1 of each trend buffer as a polyline, in the Vent morph color.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.share.Morph;

public class TrendGraphVPB extends TrendGraphStandardData {
  
  TrendGraphVPB(Mdi parent, TrendData td) {
    super(parent, td, 1);
    myGrid = new Grid(4, 0, 25, 41, 13, "Vpb", Morph.Vent.color());
  }
}
