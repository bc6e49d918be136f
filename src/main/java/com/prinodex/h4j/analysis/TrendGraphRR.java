/*
 * Draws per-buffer min–max bars of the _rrMin/_rrMax values, scaled against a maximum derived from
 * the grid. Invalid values fall back to the last valid ones. An AF line is added when the
 * AF_ON_TREND feature is active.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.share.Feature;
import com.prinodex.share.H;

import java.awt.Color;
import java.awt.Graphics;

public class TrendGraphRR extends TrendGraphBase {
  private boolean drawAF;

  public TrendGraphRR(Mdi parent, TrendData td) {
    super(parent, td);
    myGrid = new Grid(3, 0, 1, 7, 10, "RR", TrendWindow.rrPlotColor());
    drawAF = Feature.AF_ON_TREND.isActive();
  }

  @Override
  protected void drawPlot(DataDrawer dd) {
    drawRR(dd, myGrid);
    if (drawAF)
      drawAFLine(dd);
  }

  /**
   * Draws straight onto the Graphics in pixels, not through the DataDrawer's data coordinates.
   */
  void drawRR(DataDrawer dd, Grid gr) {
    Graphics g = dd.getGraphics();
    int h = getHeight();
    int y0 = y0Pos(gr);
    // Values map linearly onto the component height. If maxY returns 7, maxVal is 1260, so with a
    // height of 200 a value of 630 lands 100 pixels above y0.
    int maxVal = 60 * 3 * maxY(gr);
    dd.setColor(H4JFrame.isBW() ? Color.black : gr._color);

    int prevMin = 0;
    int prevMax = 0;
    // Only the first half of _bufCnt is read as buffers.
    for (int ip = 0; ip < _trendData._bufCnt / 2; ip++) {
      TrendData.Buf buf = _trendData.getBufAt(ip);
      boolean isArt = H.isArtHr(buf._cnts[0]);
      int min1 = buf._rrMin;
      int max1 = buf._rrMax;
      // Artifact buffers draw nothing and do not update prevMin/prevMax.
      if (isArt) {
        min1 = prevMin;
        max1 = prevMax;
      } else {
        // Negative values or values above maxVal reuse the previous valid value, which is 0 before
        // any valid value is seen.
        if (min1 < 0 || min1 > maxVal)
          min1 = prevMin;
        if (max1 < 0 || max1 > maxVal)
          max1 = prevMax;
        prevMin = min1;
        prevMax = max1;
        // The last buffer is not drawn because its bar needs the next buffer's x to know its
        // width.
        if (ip < _trendData._bufCnt / 2 - 1) {
          int y1 = y0 - h * min1 / maxVal;
          // When min equals max, one pixel is added so the bar is still visible.
          int y2 = y0 - h * max1 / maxVal + (min1 == max1 ? 1 : 0);
          int x1 = xPosOfBuf(ip);
          int x2 = xPosOfBuf(ip + 1);
          // The bar is repeated in every pixel column from this buffer's x up to, but not
          // including, the next buffer's x.
          do {
            y1 = y0 - h * min1 / maxVal;
            y2 = y0 - h * max1 / maxVal + (min1 == max1 ? 1 : 0);
            g.drawLine(x1, y1, x1, y2);
          } while (++x1 < x2);
        }
      }
    }
  }
}
