/*
 * Draws the time axis under the trend graphs instead of data. The draw method is replaced to
 * render the common parts and then the time labels, and drawPlot is left empty.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.DrawTime;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Mdi;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class TrendGraphTime extends TrendGraphBase {

  TrendGraphTime(Mdi parent, TrendData td) {
    super(parent, td);
    myGrid = new Grid(6, 0, 50, 19, 19,   "HRarr", TrendWindow.hrPlotColor());
  }

  @Override
  protected void draw(DataDrawer dd) {
    drawCommon(dd);
    drawTime(dd);
  }

  void drawTime(DataDrawer dd) {
    Graphics g = dd.getGraphics();
    g.setFont(E.FontRR);
    // The span passed is end minus begin plus one. The x range runs from _begX to the last
    // buffer's x, and the final flag is true for windows of 180 minutes or less.
    new DrawTime(getWidth(), (Graphics2D)g, E.FontRR, TrendWindow.textColor(), TrendWindow.textColor(), _trendData.getBeg()._v,
        _trendData.getEnd()._v - _trendData.getBeg()._v + 1, _begX, xPos(_trendData._bufCnt - 1), g.getFontMetrics().getHeight() * 100 / 35, true, _trendData
            .mins() <= 180);
  }

  @Override
  protected void drawPlot(DataDrawer g) {
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(10000, 3000);
  }
}
