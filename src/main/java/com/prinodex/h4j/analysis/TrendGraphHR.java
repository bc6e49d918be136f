/*
 * Draws a trend graph from data column 0 of the trend buffers through the standard plot. When the
 * patient's oxi file has its HR flag set, it also plots column 8 in the oxi color and labels it
 * vertically. An AF line can be added on request when the AF_ON_TREND feature is active.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Mdi;
import com.prinodex.share.Feature;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class TrendGraphHR extends TrendGraphStandardData {
  /**
   * Evaluated once, when the object is built, so a current patient with an oxi file must exist by
   * then; later patient changes do not update it.
   */
  boolean hasOxiHR = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().isHr();

  public TrendGraphHR(Mdi parent, TrendData td) {
    super(parent, td, 0);
    myGrid = new Grid(6, 0, 50, 19, 19, "HRarr", TrendWindow.hrPlotColor());
  }

  private boolean drawAFLine;

  public TrendGraphHR(Mdi parent, TrendData td, boolean drawAFLine) {
    this(parent, td);
    // The flag is set only by this constructor, and only if both the caller asks for it and the
    // feature is active.
    this.drawAFLine = drawAFLine && Feature.AF_ON_TREND.isActive();
  }

  @Override
  protected void drawText(DataDrawer dd) {
    super.drawText(dd);
    if (hasOxiHR) {
      Graphics g = dd.getGraphics();
      Graphics2D g2 = (Graphics2D)g;
      g.setColor(TrendWindow.oxiHrColor());
      g.setFont(E.FontSideSmall);
      FontMetrics f = g.getFontMetrics();
      String text = Symbol.ensureSymbol("Trend.OxiHR").getText();
      // The label's pixel width is passed as the vertical position for the rotated text.
      int yPos = f.stringWidth(text);
      float x = S.labelWidth(2);
      drawVert(g2, text, yPos, x);
    }
  }
  
  @Override
  protected void drawPlot(DataDrawer dd) {
    super.drawPlot(dd);
    // The oxi curve is drawn after the standard curve so it appears on top of it.
    if (hasOxiHR)
      drawPlot(dd, 8, TrendWindow.oxiHrColor());
    if (drawAFLine)
      drawAFLine(dd);
  }

}
