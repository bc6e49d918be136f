/*
 * Draws the oxi trend from the current patient's oxi file rather than from the trend buffers. The
 * grid gets a horizontal line at the file's event level, labelled with that value. Each record
 * then becomes a vertical min–max bar, colored by where it lies relative to the event level. Desat
 * records get a mark just above the plot top. Records flagged as artifact are skipped, and
 * bad-pulse records are drawn in the artifact color.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.E;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.OxiFile;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;

@SuppressWarnings("serial")
public class TrendGraphOxi extends TrendGraphStandardData {
  public TrendGraphOxi(Mdi parent, TrendData td) {
    super(parent, td, 0);
    myGrid = new Grid(7, 40, 10, 75, 23, "Oxi", TrendWindow.oxiColor());
  }

  @Override
  protected void drawGrids(DataDrawer dd) {
    super.drawGrids(dd);
    // draw line at event
    int lastX = xPos(_trendData._bufCnt - 1);
    // The event line spans from x 0 to the x of the last buffer.
    int event = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().event();
    String buf = Format.sprintf("%3d", new Parameters().add(event));
    dd.drawLine(0.0, event, lastX, event);
    dd.setFont(E.Font10);
    dd.setColor(TrendWindow.oxiEventColor());
    // The label is shifted further left when the level is not a multiple of 5; for example, 90
    // uses labelWidth(2.5) and 88 uses labelWidth(4.0).
    final int xPos = event % 5 == 0 ? S.labelWidth(2.5) : S.labelWidth(4.0);
    dd.drawString(buf, -xPos, event + th2(dd));
  }

  @Override
  protected void drawPlot(DataDrawer dd) {
    Grid gr = myGrid;
    int event = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().event();
    // Desat marks sit 1% above the top of the data range.
    double desatY = dd.getMaxY() * 1.01;
    int nSamps = _trendData.getEnd()._v - _trendData.getBeg()._v;
    // This is the first record in the window: the start offset divided by Off.M1, times 10. A
    // start of 3 M1 units gives record 30.
    int index = _trendData.getBeg()._v / Off.M1._v * 60 / 6;
    // The x scale uses the full window length in records, so a window with fewer records stays
    // left-aligned instead of stretching.
    int nMax = Off.hours(_trendData.hours()) / OxiFile.OffPerRec;
    // Drawing is capped both by the records left in the file and by the records that fit in the
    // window's samples.
    int nRecs = Math.min(ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().recordCount() - index,
        nSamps / OxiFile.OffPerRec);
    OxiFile.Record r = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().r();
    // Drawing also stops at the first record for which get does not return 0.
    for (int iRec = 0; iRec < nRecs && ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().get(index + iRec) == 0; iRec++) {
      int x = (iRec) * _adjustedWindowWidth / nMax;
      short rMin = r.getMin();
      short rMax = r.getMax();
      if (r.isDesat()) {
        dd.setColor(TrendWindow.oxiEventColor());
        dd.drawLine(x, desatY, x, desatY);
      }
      if (!r.isArt()) {
        if (r.isBadPulse()) {
          dd.setColor(Morph.Artifact.color());
          dd.drawLine(x, rMin, x, rMax);
        } else if (rMin < event && rMax < event || rMin > event && rMax > event) {
          if (H4JFrame.isBW())
            dd.setColor(Color.black);
          else if (rMin < event)
            dd.setColor(TrendWindow.oxiEventColor());
          else
            dd.setColor(gr._color);
          dd.drawLine(x, rMin, x, rMax);
        } else {
          if (H4JFrame.isBW())
            dd.setColor(Color.black);
          else
            dd.setColor(gr._color);
          dd.drawLine(x, rMax, x, event);
          dd.setColor(TrendWindow.oxiEventColor());
          dd.drawLine(x, event, x, rMin);
        }
      }
    }
  }
}
