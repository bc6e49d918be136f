/*
 * Plots data column 4 of each trend buffer as a polyline, in the Svent morph color.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Mdi;
import com.prinodex.share.Morph;

public class TrendGraphSVT extends TrendGraphStandardData {

  TrendGraphSVT(Mdi parent, TrendData td) {
    super(parent, td, 4);
    myGrid = new Grid(4, 0, 10, 86, 13, "Svt", Morph.Svent.color());
  }
}
