/*
 * Draws one ST channel's trend in three layers, in this order: the sample bars, a baseline
 * polyline, and an event band above the plot. Values are stored eight times finer than grid units
 * and divided by 8.0 before drawing. Each layer works on its own clone of the DataDrawer, shifted
 * by -_begX, so the caller's drawer is left unchanged.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.STeventFile;
import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;
import java.awt.Graphics;

public class TrendGraphST extends TrendGraphBase {
  /**
   * This is a zero-based channel index; the grid label shows it plus one.
   */
  private int channel;

  public TrendGraphST(Mdi parent, TrendData td, int channel) {
    super(parent, td);
    this.channel = channel;
    myGrid = new Grid(9, -4, 1, 43, 17,   "St" + (channel + 1), TrendWindow.st1Color());
  }

  @Override
  protected void drawPlot(DataDrawer dd) {
    drawSt(dd, channel, myGrid);
    drawStBase(dd, channel, myGrid);
    drawStEvents(dd, channel, myGrid);
  }

  /**
   * Each buffer holds two sample pairs for the channel, so ip runs over _bufCnt while the buffer
   * index is ip/2. Pair 0 uses elements 0 and 1, pair 1 uses elements 2 and 3, and both pairs land
   * on the same x.
   */
  void drawSt(DataDrawer dd, int iChan, Grid _grCur) {
    dd = dd.clone();
    dd.moveScreenZeroPoint(-_begX, 0);
    Grid gr = _grCur;
    // For example, _y0Val -4 gives minVal -32, and if maxY returns 9, maxVal is 40. A clamped v1
    // of 20 is then drawn at 2.5.
    int minVal = gr._y0Val * 8;
    int maxVal = maxY(gr) * 8 + minVal;
    double divisor = 8.0;
    // Pass 0 draws the full v1–v2 bar in the grid color. Pass 1 draws a two-pixel-wide tick in the
    // second color, one unit long from v1 toward v2.
    for (int loop = 0; loop < 2; loop++) {
      if (H4JFrame.isBW())
        dd.setColor(Color.black);
      else
        dd.setColor(loop == 0 ? gr._color : TrendWindow.st2Color());

      for (int ip = 0; ip < _trendData._bufCnt; ip++) {
        TrendData.Buf buf = _trendData.getBufAt(ip / 2);
        int v1 = buf._st[iChan][(ip % 2) * 2];
        int v2 = buf._st[iChan][(ip % 2) * 2 + 1];
        boolean isArt = H.isArtHr(buf._cnts[0]) || H.isArt(v1) || H.isArt(v2);
        if (isArt) {
          v1 = maxVal;
          v2 = maxVal - 1;
        }else {
          // This must run before clamping, so the tick points toward v2 and ends up a single unit
          // long.
          if (loop == 1)
            v2 = v2 > v1 ? v1 + 1 : v1 - 1;
          v1 = Math.max(minVal, Math.min(v1, maxVal));
          v2 = Math.max(minVal, Math.min(v2, maxVal));
        }
        // Artifact samples are skipped; the values assigned to them above are never drawn.
        if (!isArt) {
          int xpos = xPosOfBuf(ip / 2);
          double y1 = v1 / divisor;
          double y2 = v2 / divisor;
          dd.drawLine(xpos, y1, xpos, y2);
          if (loop == 1)
            dd.drawLine(xpos + 1, y1, xpos + 1, y2);
        }
      }
    }
  }

  /**
   * Draws a polyline from _cnts[5 + channel] of the first _bufCnt/2 buffers, passing each value
   * through S.range with minVal and maxVal and then dividing by 8.0.
   */
  void drawStBase(DataDrawer dd, int iChan, Grid _grCur) {
    dd = dd.clone();
    dd.moveScreenZeroPoint(-_begX, 0);
    Graphics g = dd.getGraphics();
    Grid gr = _grCur;
    int y0 = y0Pos(gr);
    int minVal = gr._y0Val * 8;
    int maxVal = maxY(gr) * 8 + minVal;
    double divisor = 8.0;
    g.setColor(TrendWindow.stBaseLineColor());
    moveTo(_begX, y0);
    int lastX = 0;
    double lastY = 0;
    int yPrev = 0;
    for (int ip = 0; ip < _trendData._bufCnt / 2; ip++) {
      TrendData.Buf buf = _trendData.getBufAt(ip);
      int y = buf._cnts[5 + iChan];
      boolean isArt = H.isArt(y) || H.isArt(buf._cnts[0]);
      // An artifact point takes the previous value, which is 0 before any point.
      y = isArt ? yPrev : S.range(minVal, maxVal, y);
      yPrev = y;
      int ptX = xPosOfBuf(ip);
      double ptY = y / divisor;
      // No segment is drawn into an artifact point or the first point; the next segment starts
      // from that point, leaving a gap.
      if (isArt || ip == 0) {
        lastX = ptX;
        lastY = ptY;
      } else {
        dd.drawLine(lastX, lastY, ptX, ptY);
        lastX = ptX;
        lastY = ptY;
      }
    }
  }

  /**
   * Draws each event record for this channel as a horizontal band at 2% above the top of the data
   * range, clipped to the window. Nothing is drawn when the file has no records, and the loop runs
   * while get returns 0.
   */
  void drawStEvents(DataDrawer dd, int iChan, Grid _grCur) {
    dd = dd.clone();
    dd.moveScreenZeroPoint(-_begX, 0);
    if (ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().recordCount() < 1)
      return;
    double y0 = dd.getMaxY() * 1.02;
    STeventFile.R r = ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().r();
    dd.setColor(TrendWindow.stEventColor());
    for (int iRec = 0; ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().get(iRec) == 0; iRec++) {
      if (r._channel == iChan) {
        int beg = Off.tenths(r.getOnset());
        int end = Off.tenths(r.getEnd());
        // Events that end before the window starts or begin after it ends are skipped.
        if (end < _trendData.getBeg()._v || beg > _trendData.getEnd()._v)
          continue;
        // The start becomes relative to the window and is clipped at 0. For example, a window
        // start of 3000 and an onset of 2900 give 0.
        beg = Math.max(0, beg - _trendData.getBeg()._v);
        end = Math.min(_trendData.getEnd()._v, end - _trendData.getBeg()._v);
        // Offsets are converted to buffer positions by dividing by _timeUnit; with _timeUnit 10,
        // an offset of 500 maps to xPos(50).
        int x0 = xPos(beg / _trendData._timeUnit);
        int x1 = xPos(end / _trendData._timeUnit);
        dd.drawLine(x0, y0, x1, y0);
      }
    }
  }
}
