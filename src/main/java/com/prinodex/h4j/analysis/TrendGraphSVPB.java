/*
 * Plots data column 3 of each trend buffer as a polyline, in the Svent morph color.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.share.Morph;

public class TrendGraphSVPB extends TrendGraphStandardData {

  TrendGraphSVPB(Mdi parent, TrendData td) {
    super(parent, td, 3);
    myGrid = new Grid(4, 0, 25, 71, 13, "Svpb", Morph.Svent.color());
  }

}
