/*
 * Lets the user calibrate ECG channels in two modes chosen by the bar. In gain mode, a pair of
 * horizontal lines per channel sets that channel's gain by their spacing. In ST mode, three
 * vertical markers per channel (Iso, J, St) set measurement offsets. paintResize turns the stored
 * gains and offsets in the shared Patient.Calib into pixel positions in _gainY and _stX. A mouse
 * press picks the nearest line or marker, and drags or arrow keys move it within limits and write
 * the converted value straight back into the calibration arrays, while paging keys move Off._cur.
 */
package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.Arrays;

public class CalibrationPane extends Ecg {
    /**
     * Pixel gap between a channel's baseline and its lower gain line.
     */
    static final int MM1 = 4;

    private final CalibrationBar _bar;
    private final Color[] _colors = CalibrationWindow.colors();
    /**
     * Read through the static CalibrationWindow.t, so that reference must already point to a
     * window with its calibration set when a pane is built.
     */
    private final Patient.Calib _calib = CalibrationWindow.t.calib();
    private final int[] _gain = _calib._gain;
    /** st[ISO/J/ST][chan] */

    private final int[][] _st = _calib._st;

    /**
     * Index 2c is channel c's upper line and 2c+1 its lower; the gap between them encodes the gain
     * through gain2y and y2gain.
     */
    private final int[] _gainY = new int[_nChansSt*2]; // each y top, bot
    /**
     * Index c*3+k holds marker k's signed pixel offset from _px[_l]; negative offsets lie left of
     * it.
     */
    private final int[] _stX = new int[_nChansSt*3]; // each Iso J St

    /**
     * Index into _gainY of the selected gain line, or -1 after sync when nothing is selected;
     * _stCur indexes _stX the same way.
     */
    private int _gainCur;
    private int _stCur;

    @Override
    public int baseLine(int chan) {
        // Spaces channels evenly over _tb: with two channels the baselines sit one third and two
        // thirds of the way down.
        return screenTop + (chan+1)*_tb/(_nChansSt+1);
    }

    int gain2y(int gain) {
        // Rounded 5120/gain: gain 128 gives 5184/128 = 40 pixels, gain 20 gives 256 and gain 511
        // gives 10, the limits dragGain enforces.
        return (5120 + gain/2)/gain;
    }

    int y2gain(int y) {
        // Rough inverse of gain2y, about 5120/(y-0.5): 40 pixels gives 10240/79 = 129, so a round
        // trip can move the gain by one. The divisor is odd, so it is never zero.
        return 10240/(2*y-1);
    }

    CalibrationPane(Mdi parent, Patient p, CalibrationBar bar) {
        super(parent, p);
        _bar = bar;
        _bar.setPane(this);

        // Every gain is reset to 128 whenever a pane is built, discarding earlier values.
        Arrays.fill(_calib._gain, 128);
        
        if (_bar.isGain()) {
            setGain();
        }
        else {
            setSt();
        }
    }

    @Override
    protected void sync() {
        // Clearing the selection keeps drags and arrow keys from moving an item chosen at the
        // previous position.
        _stCur = -1;
        _gainCur = -1;

        ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().setCur(Off._cur);
        setOld();
    }

    void setSt() {
        _parent.scroll().setDrag(false);
        // Each mode returns to the offset that drawGain or drawSt last stored for it.
        Off._cur.set(_calib._stOff);
        sync();
    }

    void setGain() {
        _parent.scroll().setDrag(false);
        Off._cur.set(_calib._gainOff);
        sync();
    }

    @Override
    protected void mouseDrag() {
        if (_bar.isGain()) {
            dragGain();
        }
        else {
            dragSt();
        }
    }

    @Override
    protected void mousePress() {
        if (_bar.isGain()) {
            mouseGain();
        }
        else {
            mouseSt();
        }
        // Calling the drag handler right after selection applies the current drag position to the
        // chosen item at once.
        mouseDrag();
    }

    @Override
    protected void key(int code, int modifiers) {
        int cur = Off._cur._v;
        switch (code) {
        case KeyEvent.VK_HOME:
            cur = 0;
            break;
        case KeyEvent.VK_END:
            cur = Off._max._v;
            break;
        case KeyEvent.VK_PAGE_UP:
            cur -= CalibrationWindow.Len;
            break;
        case KeyEvent.VK_PAGE_DOWN:
            cur += CalibrationWindow.Len;
            break;
        case KeyEvent.VK_UP:
        case KeyEvent.VK_DOWN:
            // Arrow keys nudge the selected line or marker by one pixel, only in the matching mode
            // and with a selection, and return before the paging clamp.
            if (_bar.isGain() && _gainCur > -1) {
                _dragY += (code == KeyEvent.VK_UP) ? -1 : 1;
                dragGain();
            }
            return;
        case KeyEvent.VK_LEFT:
        case KeyEvent.VK_RIGHT:
            if (_bar.isSt() && _stCur > -1) {
                _dragX += (code == KeyEvent.VK_LEFT) ? -1 : 1;
                dragSt();
            }
            return;
        default:
            return;
        }
        // Clamped to [Off.S7P5, max - Len], so Home lands on S7P5 rather than 0 and End still
        // leaves a full page; a redraw is requested only if the offset really changed.
        cur = S.range(Off.S7P5._v, Off._max._v - CalibrationWindow.Len, cur);
        if (Off._cur._v != cur) {
            _cur = cur;
            Off._cur.set(cur);
            setOld();
        }
    }

    @Override
    public void paintResize() {
        super.paintResize();

        _len = CalibrationWindow.Len;
        for (int ia = 0; ia < _len; ++ia) {
            // Rounded sample-to-pixel map: with width 800 and Len 400, sample 1 lands at
            // (800+200)/400 = 2.
            _px[ia] = (_windowWidth*ia + _len/2)/_len;
        }

        for (int iChan = 0; iChan < _nChansSt; ++iChan) {
            int yBase = baseLine(iChan);
            int gain = _gain[iChan];
            int y1 = yBase + MM1;
            int y2 = y1 - gain2y(gain);

            // If the upper line would sit above the screen, both lines move down by the same
            // amount, keeping their gap and so the gain.
            if (y2 < screenTop) {
                y1 -= y2 - screenTop;
                y2 = screenTop;
            }
            _gainY[iChan*2] = y2;
            _gainY[iChan*2+1] = y1;

            for (int ia = 0; ia < 3; ++ia) {
                // Stored offsets are shifted by twice DetectOffset minus AnalysisDelay into a
                // sample index whose magnitude picks a pixel and whose sign is kept; x2st reverses
                // this, and the magnitude must stay below _len.
                int val = _st[ia][iChan] + (Off.DetectOffset._v*2) - Off.AnalysisDelay._v;
                int off = Math.abs(val);
                _stX[iChan*3 + ia] = _px[off]*((val < 0) ? -1 : 1);
            }
        }
    }

    @Override
    public void paintImpl(Graphics2D _graphics) {
        // The trace and scroll position are redrawn only when the view is stale; the markers are
        // drawn over it on every paint.
        if (old()) {
            _bar.update();
            draw();
            _parent.scrollSet();
        }

        drawClip();
        drawCal();
        _bar.updateData();
    }

    @Override
    void draw(int off) {
        DCFile.LeadsRecord[] r; // got records
 
        r = DCFile.getLeadsRecords();
        _off.set(off);
        _graphics.clearRect(0, 0, _windowWidth, _windowHeight);
        // Starts half a page before off, so off is centred.
        _beg.set(off-_len/2);
        drawGrid();
        ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().get(_beg, _len);
        _graphics.setColor(Morph.Norm.color());
        for (int iChan = 0; iChan < _nChansSt; ++iChan) {
            int yBase = baseLine(iChan);
            // corr becomes the mean of the halved samples, centring each trace on its baseline:
            // values 100, 120 and 140 give mean 120 and y offsets +20, 0 and -20 from yBase, so
            // larger values are plotted higher.
            int corr = 0;
            for (int ia = 0; ia < _len; ++ia) {
                int val = r[ia]._chans[iChan] >> 1; /* halve the amplitude */
                _py[ia]= val;
                corr += val;
            }
            corr /= _len;
            for (int ia = 0; ia < _len; ++ia)
                _py[ia]= S.range(0,_windowHeight-1,yBase - _py[ia] + corr);
            DCFile.drawPolyline(_graphics, _px, _py, _len, DCFile.bm());
        }
        drawCaliperHome();
        // The left marker index is kept at least 500 ms into the page.
        _l = Math.max(_l, Off.ms(500));
        if (_bar.isSt()) drawStText();
    }

    void drawCal() {
        if (_bar.isGain()) drawGain();
        else drawSt();
    }

    void drawGain() {
        _calib._gainOff = Off._cur._v;
        // Gain lines span 270 samples from _l, cut at the last sample.
        _r = Math.min(_l+270, _len - 1);

        for (int iChan = 0; iChan < _nChansSt; ++iChan) {
            int y1 = _gainY[iChan*2];
            int y2 = _gainY[iChan*2+1];

            _g0.setColor(_colors[iChan]);
            _g0.drawLine(_px[_l], y1, _px[_r], y1);
            _g0.drawLine(_px[_l], y2, _px[_r], y2);
        }
    }

    void mouseGain() {
        int min = 99999;
        // Picks the upper or lower line nearest the mouse in y; on a tie the first one found wins.
        for (int ia = 0; ia < _gainY.length; ++ia) {
            int min1;
            if ((min1 = Math.abs(_gainY[ia] - _mouseY)) < min) {
                min = min1;
                _gainCur = ia;
            }
        }
    }

    void dragGain() {
        // An even index is the upper line; its partner is the other line of the same channel and
        // stays put.
        boolean upper = (_gainCur % 2 == 0);
        int pair = _gainY[_gainCur + (upper ? 1 : -1)];
        // diff is the gap with the dragged line on its own side of the partner; dragging past the
        // partner gives a negative diff, which the clamp below lifts.
        int diff = upper ? (pair - _dragY) : (_dragY - pair);

        // Gap limited to 10 through 256 pixels: with the partner at 200 and the upper line dragged
        // to 195, diff 5 is raised to 10 and the line goes to 190.
        diff = S.range(gain2y(511), gain2y(20), diff);
        _dragY = pair + diff*(upper ? -1 : 1);

        // Trimming to the screen shortens the gap by the amount cut, so the stored gain matches
        // the lines shown.
        diff -= Math.max(0, screenTop - _dragY);
        _dragY = Math.max(screenTop, _dragY);
        diff -= Math.max(0, _dragY - screenBottom);
        _dragY = Math.min(screenBottom, _dragY);

        _gainY[_gainCur] = _dragY;
        // _gainCur/2 is the channel; a gap of 50 stores 10240/99 = 103.
        _gain[_gainCur/2] = y2gain(diff);
        setDirty();
    }

    int x2st(int x) {
        int result = 0;
        // Takes the first sample whose pixel is at least |x|; if there is none, the index stays 0.
        for (int ia = 0; ia < _len; ++ia) {
            if (_px[ia] >= Math.abs(x)) {
                result = ia;
                break;
            }
        }
        // With DetectOffset 10 and AnalysisDelay 5, index 30 gives 30 - 20 + 5 = 15, and
        // paintResize maps 15 back to 15 + 20 - 5 = 30.
        if (x < 0) result *= -1;
        result -= Off.DetectOffset._v*2;
        result += Off.AnalysisDelay._v;
        return result;
    }

    void drawStText() {
        String[] labels = new String[] {"Iso", "J", "St"};
        _graphics.setFont(E.Font14Bold);
        int h = _graphics.getFontMetrics().getHeight()*4/5;

        for (int ia = 0; ia < labels.length; ++ia) {
            String label = Symbol.ensureSymbol("Bar.Cal.St." + labels[ia]).getText();

            _graphics.setColor(_colors[ia]);
            _graphics.drawString(label, 0, screenTop + (ia + 1)*h);
        }
    }

    void drawSt() {
        _calib._stOff = Off._cur._v;
        for (int iChan = 0; iChan < _nChansSt; ++iChan) {
            int yBase = baseLine(iChan);

            for (int ia = 0; ia < 3; ++ia) {
                int x = _stX[iChan*3 + ia];
                // Each marker is kept within the drawn width, and its line runs 40 pixels above
                // and below the baseline.
                x = S.range(0, _px[_len-1], _px[_l] + x);
                _g0.setColor(_colors[ia]);
                _g0.drawLine(x, yBase + 40, x, yBase - 40);
            }
        }
    }

    void mouseSt() {
        int min, min1, iCh = 0;

        min = 99999;
        // First finds the channel whose baseline is nearest the mouse in y, then the nearest of
        // that channel's three markers in x.
        for (int iChan = 0; iChan < _nChansSt; ++iChan) {
            if ((min1 = Math.abs(baseLine(iChan) - _mouseY)) < min) {
                min = min1;
                iCh = iChan*3;
            }
        }
        min = 99999;
        for (int ia = 0; ia < 3; ++ia) {
            if ((min1 = Math.abs(_px[_l] + _stX[iCh + ia] - _mouseX)) < min) {
                min = min1;
                _stCur = iCh + ia;
            }
        }
    }

    void dragSt() {
        int iChan = _stCur/3;
        int iCh = iChan*3;
        int cur = _stCur % 3;
        // Pixel widths of 5 and 72 samples: the least spacing between neighbouring markers and the
        // greatest span from Iso to St.
        int min = _px[5];
        int max = _px[72];
        int pxl = _px[_l];
        int iso = pxl + _stX[iCh];
        int j = pxl + _stX[iCh + 1];
        int st = pxl + _stX[iCh + 2];
        // Current J-to-St gap, which case 1 keeps unchanged.
        int jst = st - j;
        
        switch (cur) {
        case 0: // iso [-34, (J-min)]
            // Iso stays at least min left of J and within max of St, and is then held no more than
            // 34 samples left of _px[_l].
            _dragX = S.range(st-max, j-min, _dragX);
            _dragX = Math.max(_dragX, pxl - _px[Math.abs(-34)]);
            break;
        case 1: // j [iso, iso+max-ST]
            _dragX = Math.max(iso+min, _dragX);
            // Moving J carries St along by the same amount, so St is stored here too; J cannot
            // pass iso+max-jst, which keeps St within max of Iso.
            _dragX = Math.min(_dragX, iso+max-jst);
            _stX[iCh + 2] = _dragX - pxl + jst; // moved st
            _st[2][iChan] = x2st(_stX[iCh + 2]);
            break;
        case 2: // st [(J+min), iso+max]
            _dragX = S.range(j+min, iso+max, _dragX);
            // St is also held at least 45 samples right of _px[_l].
            _dragX = Math.max(_dragX, pxl + _px[Math.abs(45)]);
            break;
        default:
            break;
        }
        // The old position is taken before the move so that the repaint covers both the old and
        // the new line.
        int prev = pxl + _stX[_stCur] - 4;
        _stX[_stCur] = _dragX - pxl;
        _st[cur][iChan] = x2st(_stX[iCh + cur]);
        // The repaint area starts 4 pixels left of the smaller of the old position and Iso, is
        // max+8 wide and is 88 high around the baseline, covering the 80-pixel marker lines.
        setDirty(Math.min(prev, pxl + _stX[iCh] - 4), baseLine(iChan) - 44, max + 8, 88);
    }
}
