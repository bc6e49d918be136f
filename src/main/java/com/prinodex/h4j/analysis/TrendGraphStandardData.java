/*
 * Provides the shared polyline plot for graphs that draw one column of the trend buffers. The
 * column index is fixed in the constructor, and subclasses can plot other columns or colors
 * through the overload.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.share.H;

import java.awt.Color;

public abstract class TrendGraphStandardData extends TrendGraphBase {

  int cnt;
  
  public TrendGraphStandardData(Mdi parent, TrendData td, int count) {
    super(parent, td);
    this.cnt = count;
  }

  @Override
  protected void drawPlot(DataDrawer dd) {
    drawPlot(dd, cnt, myGrid._color);
  }

  /**
   * Reads the first _bufCnt/2 buffers. Artifact or negative values repeat the previous value,
   * starting from 0, and other values are capped at the grid maximum. For example, values 5,
   * artifact, 7 draw no line into the artifact point, then a line from (x1, 5) to (x2, 7).
   */
  protected void drawPlot(DataDrawer dd, int dataIndex, Color color) {
    dd = dd.clone();
    // Works on a shifted clone so buffer x positions line up with the scrolled origin without
    // changing the caller's drawer.
    dd.moveScreenZeroPoint(-_begX, 0);
    double maxVal = maxY(myGrid);
    dd.setColor(H4JFrame.isBW() ? Color.black : color);
    double lastX = 0;
    double lastY = 0;
    int yPrev = 0;
    for (int ip = 0; ip < _trendData._bufCnt / 2; ip++) {
      TrendData.Buf buf = _trendData.getBufAt(ip);
      int y = buf._cnts[dataIndex];
      boolean isArt = H.isArt(y);
      y = (int)(isArt || y < 0 ? yPrev : Math.min(y, maxVal));
      yPrev = y;
      
      double ptX = xPosOfBuf(ip);
      double ptY = y;
      if (isArt || ip == 0) { 
        lastX = ptX;
        lastY = ptY;
      }else {
        dd.drawLine(lastX, lastY, ptX, ptY);
        lastX = ptX;
        lastY = ptY;
      }
    }
  }

}
