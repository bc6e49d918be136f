/*
 * Hosts the calibration view as an MDI child, with the bar on top, the CalibrationPane in the
 * centre and a scroll bar on the right. init loads the static marker colours and selection from
 * the patient's h.Calibrate section. scrollSet keeps the scroll thumb in step with Off._cur, and
 * scrolling turns scroll events into either a direct jump or a page key sent to the pane.
 */
package com.prinodex.h4j;

import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;

/**
 * ECG Calibration
 */
public class CalibrationWindow extends Mdi {

    /**
     * CalibrationPane reads its calibration through this reference.
     */
    static CalibrationWindow t;

    /**
     * Samples shown per page, also the paging step.
     */
    static final int Len = Off.S3P75._v;
    private static Color [] _colors = new Color[3];
    private static int _sel;

    /**
     * 
     * @return colors Iso J St
     */
    public static Color [] colors() {return _colors;}
    static void setSel(int v) {_sel = v;}
    static int getSel() {return _sel;}

    private CalibrationBar _bar;
    CalibrationBar bar() {return _bar;}
    private CalibrationPane _pane;
    CalibrationPane pane() {return _pane;}
    @Override
    protected Br barx() {return _bar;}
    @Override
    protected Graph panex() {return _pane;}

    private Patient.Calib _calib;
    Patient.Calib calib() {return _calib;}

    CalibrationWindow(Patient p) {
        super(p);
        _calib = p.getCalibration();
        _bar = new CalibrationBar(this, p);
        _pane = new CalibrationPane(this, p, _bar);
        add(_bar, BorderLayout.NORTH);
        add(_pane, BorderLayout.CENTER);
        add(_scroll, BorderLayout.EAST);
        setReady();
    }

    void openFiles() {
        if (ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().open()) {
            // Off._max and the patient total both take the beat file's end offset; if the file
            // does not open, neither changes.
            Off._max.set(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().end()._off);
            ApplicationModelWithPatient.model().getCurrentPatient().tot().set(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().end()._off);
        }
    }

    static void init(Patient patient) {
        Sect s = patient.getSection("h.Calibrate");
        // Select is clamped to 0 or 1; the three colours come from keys Cal1 to Cal3.
        _sel = S.range(0, 1, s.intValue("Select"));
        for (int ia = 0; ia < 3; ++ia) {
            _colors[ia] = s.color("Cal" + (ia + 1));
        }
    }

    @Override
    public void scrollSet() {
        // Left alone during a drag so the thumb does not fight the user.
        if (!_scroll.wasDrag()) {
            double val = _scroll.getMaximum() - 1;
            boolean lastPg = Off._cur._v + Len >= Off._max._v;
            if (!lastPg) {
                // Proportional position: scroll maximum 101, cur 250 and max 1000 give 25; on the
                // last page the thumb goes to the end.
                val = val*Off._cur._v/Off._max._v;
            }
            _scroll.setVal(val);
        }
    }

    @Override
    protected void scrolling(boolean drag, int val, Off off) {
        // A drag jumps straight to the offset and resyncs the pane; a release after a drag only
        // clears the flag, while other clicks page up or down by comparing with the last value.
        if (drag) {
            Off._cur.set(off);
            _scroll.setDrag(true);
            _scroll.setPrev(val);
            _pane.sync();
        }
        else {
            if (!_scroll.wasDrag()) _pane.key(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
            _scroll.setDrag(false);
        }
    }
}
