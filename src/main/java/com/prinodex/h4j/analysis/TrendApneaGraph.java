/*
 * Draws an apnea trend graph whose time window follows the global trend settings. The constructor
 * sets colors, subscribes to Globals and applies the current hours; update then re-applies window
 * hours, pixel width or start offset as those variables change. X values are milliseconds from the
 * start of the data, and offsets counted at 180 per second are converted to and from that scale
 * for the window start and the time labels. Each repaint derives sleep periods from the visible
 * samples and paints them as blue bands with start and stop times, then the selection underlay,
 * then the inherited data plot.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApneaGraph;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Globals;
import com.prinodex.h4j.GraphInfo;
import com.prinodex.h4j.GraphRenderer;
import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.MTimeUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Apnea graph for use in conjunction with TrendGraph, i.e. will have behavior when the trend time range changes.
 *
 */
public class TrendApneaGraph extends ApneaGraph implements Observer {

    // window lengths in hours
    static int hoursStupidityCompensation[] = { 1, 2, 4, 8, 16, 24 };

    /**
     * Container class for a single detected sleep period.
     * 
     */
    class SleepPeriod {
        /**
         * Start and stop are x values in milliseconds, on the same scale as the sample times
         * computed in calculateSleepPeriods.
         */
        int sleepStart;
        int sleepStop;
        boolean isSleep;
        String startLabel;
        String stopLabel;

        public SleepPeriod(int startTime, int stopTime, boolean isSleep) {
            sleepStart = startTime;
            sleepStop = stopTime;
            this.isSleep = isSleep;
        }

        /**
         * Only the start is known when a run of sleep samples begins; calculateSleepPeriods fills
         * sleepStop as the run continues.
         */
        public SleepPeriod(int startTime) {
            sleepStart = startTime;
        }
    }

    public TrendApneaGraph(ApneaData data) {
        super(data);

        GraphInfo info = getInfo();
        info.dragColor = ApplicationModelWithPatient.model().getCurrentPatient().cDrag();
        info.gridColor = TrendWindow.stBaseLineColor();
        info.backgroundColor = ApplicationModelWithPatient.model().getCurrentPatient().cBack();
        info.textColor = TrendWindow.textColor();

        // Registering before the first setWindowHours means later changes to trend hours, width or
        // start offset reach update, while the current hours are applied directly here.
        Globals.getInstance().addObserver(this);
        setWindowHours(Globals.getInstance().getTrendWindowHours());
    }

    /**
     * Add sleep periods display to regular data display
     */
    @Override
    protected void drawData(Graphics2D g2d, GraphRenderer gr, double minx, double maxx) {
        // The order sets the layering: sleep bands go down first, so the selection underlay and
        // the superclass's data are painted over them.
        drawSleepPeriods(g2d, gr, minx, maxx);
        drawSelectionUnderlay(g2d, gr);

        super.drawData(g2d, gr, minx, maxx);
    }

    // draw sleep periods here
    private void drawSleepPeriods(Graphics2D g2d, GraphRenderer gr, double minx, double maxx) {

        gr.setColor(Color.blue);
        FontMetrics fm = g2d.getFontMetrics();
        int sleepHeight = fm.getHeight();
        // Start labels sit at data height 0.5, mid-band, and stop labels one font height higher,
        // so a period's two times don't overlap.
        int sleepLevel = gr.yDataToScreenValue(0.5);

        double displayStart = gr.getXDisplayStart();

        // A label centred near the left edge is pushed right to the visible start plus one space
        // width instead of being cut off.
        int smallestX = gr.xDataToScreenValue(displayStart) + fm.stringWidth(" ");

        List<SleepPeriod> sleepPeriods = calculateSleepPeriods(minx, maxx);

        for (SleepPeriod p : sleepPeriods) {
            gr.setColor(Color.blue);
            // Each band spans data y 0 to 1 between the period's start and stop times.
            gr.graphRectangle(p.sleepStart, 0, p.sleepStop, 1);

            gr.setColor(info.textColor);

            String startLabel = getXValueLabel(p.sleepStart);
            String endLabel = getXValueLabel(p.sleepStop);
            int startXLoc = gr.xDataToScreenValue(p.sleepStart) - fm.stringWidth(startLabel) / 2;
            int endXLoc = gr.xDataToScreenValue(p.sleepStop) - fm.stringWidth(endLabel) / 2;

            if (startXLoc < smallestX) {
                startXLoc = smallestX;
            }
            if (endXLoc < smallestX) {
                endXLoc = smallestX;
            }

            g2d.drawString(startLabel, startXLoc, sleepLevel);
            g2d.drawString(endLabel, endXLoc, sleepLevel - sleepHeight);
        }
    }

    /**
     * Walks the samples in order, gives sample i the time i × dataSeparation, and groups
     * consecutive sleep-marked samples inside [minx, maxx] into periods. A period closes at the
     * time of the first non-sleep sample after it, or at the first sample past maxx. A period
     * still open when the samples run out ends at the last sample's time. Example with
     * dataSeparation 1000 and samples sleep, sleep, awake: times 0, 1000 and 2000 give one period
     * from 0 to 2000.
     */
    private List<SleepPeriod> calculateSleepPeriods(double minx, double maxx) {
        // Starting one step below zero makes the first sample's time 0 after the increment at the
        // top of the loop.
        int time = -dataSeparation;
        int lastTime;
        List<SleepPeriod> periods = new ArrayList<SleepPeriod>();
        SleepPeriod p = null;

        for (ApneaData.DataValue value : values) {
            time += dataSeparation;
            lastTime = time;

            if (time < minx) {
                continue;
            }

            // Samples come in time order, so the first one past maxx ends the walk, and an open
            // period is closed at that sample's time.
            if (time > maxx) {
                if (p != null) {
                    p.sleepStop = lastTime;
                    return periods;
                }
                break;
            }

            // in the window, so process
            if (value.isSleepPeriod()) {
                // Sleep Period start
                if (p == null) {
                    // Only the first sleep sample of a run creates a period; later ones just
                    // extend its stop below.
                    p = new SleepPeriod(time);
                    periods.add(p);
                }
            } else {
                // sleep period end marker

                if (p != null) {
                    p.sleepStop = lastTime;
                    p = null;
                }
            }

            // we gotta end somewhere.
            if (p != null) {
                // Keeps the open period's stop at the current sample, so a run reaching the last
                // sample still has a stop time.
                p.sleepStop = lastTime;
            }
        }

        return periods;
    }

    public void setWindowHours(int hours) {
        // Converts hours to milliseconds, e.g. 8 gives 28,800,000; int arithmetic stays in range
        // up to 596 hours.
        setWindowWidth(hours * 60 * 60 * 1000);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The superclass handles the notification first; only the three trend window variables are
        // acted on here and any other argument is ignored.
        super.update(o, arg);
        if (arg instanceof Globals.Variable) {
            switch ((Globals.Variable) arg) {
            case TrendWindowHours:
                setWindowHours(Globals.getInstance().getTrendWindowHours());
                break;
            case TrendWindowWidth:
                // The new pixel width is stored before autoresize so that the resize uses it.
                getInfo().graphWidth = Globals.getInstance().getTrendWindowWidth();
                autoresize();
                break;
            case setTrendBeginningOffset:
                int trendBeginningOffset = Globals.getInstance().getTrendBeginningOffset();
                setWindowStart(offsetToTime(trendBeginningOffset));
                break;
            }
        }

    }

    private int offsetToTime(int trendBeginningOffset) {
        // convert a sample offset to milliseconds
        int val = trendBeginningOffset / 180;
        // Integer division drops partial seconds before scaling: 540 gives 3 and then 3000 ms, and
        // 600 also gives 3000 ms.
        val *= 1000;
        return val;
    }

    @Override
    protected String getXValueLabel(double x) {
        int rate = 180;
        // Reverses the conversion: 2000 ms gives offset 360, which is added to the data's
        // beginning offset so the label shows absolute time.
        long value = (long) (x / 1000. * rate);
        return MTimeUtils.off2str(value + data.getBeginTimeOffset(), rate, 14);
    }

    @Override
    protected void drawXLabels(Graphics2D g2d, GraphRenderer gr, FontMetrics fm, int sampleRate) {
        // The graph's start is always labelled, independent of the hour grid.
        drawXValueLabel(g2d, gr, fm, 0);

        // align labels to whole hours, converting the beginning offset to milliseconds
        int rate = 180;
        int evenIncrement = 60 * 60 * 1000; // one hour regardless of data
        // increments
        long offset = 0;

        long beginTimeOffset = data.getBeginTimeOffset();
        // The beginning offset, counted at 180 per second, is converted to milliseconds so it can
        // be compared with the hour length.
        long beginningMs = (beginTimeOffset * 1000) / rate;

        // Distance from the data start to the next whole hour; a start exactly on an hour gives a
        // full hour, not zero. Example: a start at 1.5 h gives 0.5 h, so the first loop label
        // falls at 2.5 h of data, which is absolute hour 4.
        offset = evenIncrement - beginningMs % evenIncrement;

        // label every second hour
        for (long xValue = offset + 2 * evenIncrement; xValue < gr.getMaxX() - evenIncrement + 1; xValue += 2 * evenIncrement) {
            // Grid labels begin two hours past the first whole hour, leaving a gap after the label
            // at 0, and stop before the last hour of the graph's x range.
            drawXValueLabel(g2d, gr, fm, xValue);
        }
    }
}
