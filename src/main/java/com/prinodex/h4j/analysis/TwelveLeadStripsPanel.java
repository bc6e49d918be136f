/*
 * Draws one column of the twelve-lead display, three lead strips, for the lead file's current
 * record, overlaid with either ST markers or QRS interval markers, and lets the user drag those
 * markers to edit the record. paintImpl redraws traces and labels through draw and drawText only
 * when the view is marked old, then overlays markers and values through drawCal on every paint. A
 * mouse press outside auto mode picks the nearest marker into _cals, and drags move it, marking
 * the record dirty and recomputing ST values. One record can be fixed as a reference in static
 * fields shared by every panel. Later records are then shifted to line up their R point with it
 * and show ST differences and ratios against it.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.CalibrationWindow;
import com.prinodex.h4j.DCFile;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Ecg;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.QTCTypes;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JScrollBar;

public class TwelveLeadStripsPanel extends Ecg {
	/**
	 * Banner texts drawn across the top when the record is skipped automatically or by hand.
	 */
	public static final String SkipAuto = Symbol.L12_Skip_Auto.getText();
	public static final String SkipMan  = Symbol.L12_Skip_Man.getText();
    /**
     * Marker captions: IJS is indexed by ST marker number and QRS by QRS marker number, so their
     * lengths set how many markers are drawn and picked.
     */
    static final String[] IJS       = Symbol.L12_IJS.getTextList().toArrayS();
    static final String[] QRS       = Symbol.L12_QRS.getTextList().toArrayS();
    static final String StJst   	= Symbol.L12_ST_JST.getText();
    static final String Stmm    	= Symbol.L12_ST_STmm.getText();
    static final String QrsRR   	= Symbol.L12_QRS_RR.getText();
    static final String QrsQrs  	= Symbol.L12_QRS_QRS.getText();
    static final String QrsPr   	= Symbol.L12_QRS_PR.getText();
    static final String QrsQtc  	= Symbol.L12_QRS_QTC.getText();
    
    /**
     * Q_rr to Q_qtc index the _qrs buffer, and Q_rr to Q_zz also index the first calibration
     * entries. A calibration entry's absolute value is a sample position, and a negative sign
     * draws its marker dashed.
     */
    static final int Q_rr = 0;
    static final int Q_qrs = 1;
    static final int Q_pr = 2;
    static final int Q_qt = 3;
    static final int Q_qtc = 4;
    static final int Q_zz = 5;
    
    /**
     * ST marker numbers; the matching calibration entries sit at 6 plus the number.
     */
    static final int S_i = 0;
    static final int S_j = 1;
    static final int S_s = 2;
    /**
     * Reference state, static so every panel shares it: the reference record, its ST values by
     * [lead][column], its R sample position, its traces for all four columns, its average
     * calibration and its paced flags. A null _ref means no reference is set.
     */
    public static LeadFile.LeadRecord _ref;
    static int[][] 	_refSt = new int[3][4];
    static int 		_refShift;
    public static int[][] 	_refBuf;
    static short[]  	_refCal;
    public static byte[]	_refPaced;
    private final double _rateD;
    private final TwelveLeadStripsBar _bar;
    /**
     * Read once from the current patient when the panel is built. _iBuf holds the samples of the
     * column last chosen through the lead file's iLead, so each read from it here follows an iLead
     * call.
     */
    private final boolean _stMeasureJ = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._stMeasureJ;
    private final boolean _showRefRatio = ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().booleanValue("LeadRefRatio");
    private final int[] _iBuf = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._iBuf;
    private final int _stMeasureCal = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._stMeasureCal;
    private final int _refThresh = ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().intValue("LeadRefThresh");
    private final Color[] _colorSt = CalibrationWindow.colors();
    public final byte[] _paced = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._paced;

    /**
     * Scratch state. _qrs is refilled by each getQrs call, and _cals holds the row and marker
     * index picked by the last press. _col is the column drawn, and _rShift is how many samples
     * traces and markers move left, or right when negative, to line up the R point.
     */
    private int[]  _qrs = new int[5];
    private int[]  _cals = new int[2];
    private int    _col;
    private int    _fontH;
    private int _rShift;
    
    boolean _isAvg;
    public LeadFile.LeadRecord _r;
    private QTCTypes qtc;

 	public boolean isRef()     { return _ref != null; }
    /**
     * Traces and markers are R-aligned while auto mode is on or a reference is set.
     */
    boolean isAutoRef() { return auto() || _ref != null; }
    public short[] getCal(int lead, int row)  {return getCal(_r, lead, row);}

    /**
     * Clears only the reference record and its buffers; _refCal, _refSt and _refShift keep their
     * values until the next setRef.
     */
    public static void clrRef()      {_ref = null; _refBuf = null; _refPaced = null;}
    public void clrShift()  { _rShift = 0;}

    /**
     * Registers with the bar before setExpand, which calls back into it. Takes the sorted records
     * as the scrolled objects and the lead file's sample rate as the drawing rate.
     */
    TwelveLeadStripsPanel(Mdi parent, Patient p, TwelveLeadStripsBar bar) {
        super(parent, p, 3, 4);
        _bar = bar;
        _bar.setPane(this);
        _obj = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._sort;
        screenTop = 0;
        _rateD = _rate = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().sampRate();
        _isAvg = _bar.isAvg();
        _r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
        setExpand();
        qtc = ApplicationModelWithPatient.model().getCurrentPatient().getQTC();
    }
    
    @Override
    protected void setExpand() {
        JScrollBar scr = TwelveLeadStrips.t.scroll();
        
        // In many mode the scrollbar steps by a whole page of small panels, rows times columns.
        // Otherwise it steps by one record, or by five for a block.
        _isMany = !expand();
        _m._select = false;
        sync();
        if (_isMany) manySetup();
        else if (_manyLayout != null) manyClose();
        scr.setMaximum(_obj.length);
        scr.setUnitIncrement(_isMany? _m._rows * _m._cols : 1);
        scr.setBlockIncrement(_isMany? _m._rows * _m._cols : 5);
        
        _bar.expandOneMany();
    }
    @Override
    protected void shutdown()  {
        if (currentPatient.isLeadFileOpen()) currentPatient.getLeadFile().testDirty();
    }
    @Override
    protected void key(int code, int modifiers) {
        switch (code) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
                if (isMany() || ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()) return;
                // Rotates the column through 0 to 3; adding 4 keeps the sum positive. From column
                // 0, left gives (0 + 4 - 1) % 4 = 3, and from column 3, right gives (3 + 4 + 1) %
                // 4 = 0.
                int col = _bar.getCol();
                col += 4 + (code == KeyEvent.VK_LEFT ? -1 : 1);
                _bar.setCol(col % 4);
                setOld();
                break;
            case KeyEvent.VK_PAGE_UP  : ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().getPrev(); break;
            case KeyEvent.VK_PAGE_DOWN: ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().getNext(); break;
            case KeyEvent.VK_HOME: ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().getHome(); break;
            case KeyEvent.VK_END: ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().getEnd(); break;
            default: return;
        }
        // After any handled key, a change of current record forces a redraw, plus a scrollbar
        // resync in many mode. Otherwise the key only leaves auto mode if it was on.
        if (_r != ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur) {
            setOld();
            if (_isMany) _parent.scrollSet();
        }
        else if (Graph.auto()) {Graph.setAuto(false); setOld();}
    }
    
    @Override
    public void sync() {
        // Moves the lead file to the global current offset, then marks the view for redraw.
        ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v);
        setOld();
    }
    
    @Override
    public void paintImpl(Graphics2D graphics) {
        // The current record is fetched again on every paint because key handling and the lead
        // file can change it between paints.
        _r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
        _bar.keep(_r._isDirty);
        if (old()) {
            // Ending auto mode zeroes the shift; setRshift inside draw sets it again.
            if (wasAuto()) {wasAutoClr(); _rShift = 0;}
            _cur = _r._sortNo;
            _parent.scrollSet();
            draw();
            drawText();
        }
        _bar.update();
        drawClip();
        drawCal();
    }
    @Override
    protected void drawText()  {
        _graphics.setColor(TwelveLeadStrips.getText());
        _graphics.setFont(E.FontL12);
        _fontH = stringHeight();
        for (int i = 0; i < 3; i++) {
            int y = baseLine(i) - 10;
            // Lead names are indexed by column plus row times 4, so column 1 shows entries 1, 5
            // and 9. Files from three leads are labelled 1 to 3 instead.
            Symbol sym = Symbol.ensureSymbol(LeadFile.L[_col + i * 4]);
            String buf = sym.getText();
            if (ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()) buf = "" + (i + 1);
            _graphics.drawString(buf, 4, y);
        }
        if (_r.isSkip()) {
        	String text = _r.isSkipAuto()? SkipAuto : SkipMan;
        	_graphics.setFont(E.Font40Bold);
        	_graphics.drawString(text, center(text, _windowWidth), stringHeight(_graphics));
        }
        else if (_r.isDesc()) {
        	_graphics.setFont(E.Font30Bold);
            _graphics.drawString(_r._desc, center(_r._desc, _windowWidth), stringHeight(_graphics));
        }
    }
    @Override
    protected int manyGetOff(int i, int c)  {
        // Each small panel is labelled with lead i and shows the same global current offset.
        Ecg m = _many[i];
        m.getM()._color = ApplicationModelWithPatient.model().getCurrentPatient().cManyLabel();
        m.getM()._label = LeadFile.L[i];
        return Off._cur._v;
    }
    @Override
    protected void manyUpdate() {
        _bar.setCol(_m._cur);
        _bar.update();
    }
    /**
     * Moves the many-mode selection to the bar's column when the selected panel's column, its
     * index mod 4, differs. Both the old and the new panel are marked for repaint.
     */
    void calSel() {
        int cal = _bar.getCol();
        int div  = _m._cur % 4;
        if (cal != div) {
            _many[_m._cur].setDirty(); 
            _m._cur = cal; 
            _many[_m._cur].setDirty();
        }
    }
        
    /**
     * Draws markers and values for the three rows of the current column onto _g0; the row index is
     * passed as lead and the column as row.
     */
    void drawCal()  {for (int row = 0; row < 3; row++) draw(row, _col, this, _g0);}
    public void draw(int lead, int row, Ecg ecg, Graphics2D g)    {
        if (_bar.isSt()) {drawSt(lead, row, ecg, g);}
        else             {drawQrs(lead, row, ecg, g);}
    }
    /**
     * In average or reference mode all twelve leads share the record's one average array, so edits
     * through it apply to every lead. Otherwise each lead has its own entry in _act. The returned
     * array is the record's own, so writes to it change the record.
     */
    public short[] getCal(LeadFile.LeadRecord r, int lead, int row) {
        int ind = LeadFile.rc2ind(lead, row);
        short[] result = (_isAvg || isRef())? r._avg : r._act[ind];
        return result;
    }
    /**
     * Intervals in samples, made positive; average mode passes index -1 to the record getters. The
     * same _qrs array is returned each time, so a caller must read it before calling again.
     */
    int[] getQrs(int lead, int row) {
        int ind = _isAvg? -1 : LeadFile.rc2ind(lead, row);
        _qrs[Q_rr ] = Math.abs(_r.getRr(ind));
        _qrs[Q_qrs] = Math.abs(_r.getQrs(ind));
        _qrs[Q_pr ] = Math.abs(_r.getPr(ind));
        _qrs[Q_qt ] = Math.abs(_r.getQt(ind));
        _qrs[Q_qtc] = Math.abs(_r.getQtc(ind, qtc));
        return _qrs;
    }
    void drawSt(int lead, int row, Ecg ecg, Graphics2D g) {
        short[] cal = getCal(lead, row);
        // An ST value of -32768 marks a missing value and is shown as ***.
        short   stV = _r._stValue[LeadFile.rc2ind(lead, row)];
        int yBase = ecg.baseLine(lead);
        int h2 = ecg._windowHeight / 10;
        int len = ecg._len;
        // J-to-S distance in samples, shown in seconds: 40 samples at a rate of 500 print as
        // 0.080.
        int jst = Math.abs(cal[8]) - Math.abs(cal[7]);
        String dStmm = S.dtoa(stV * ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale(), 3);
        String dStJst = S.dtoa(jst / _rateD, 3); 
        String dRef = null;
        String dRatio = null;
        boolean isThresh = false;
        if (stV == -32768) dStmm = "***";
        g.setFont(E.Font10);
        // Small panels use taller markers centred on the panel.
        if (isMany()) {h2 = ecg._windowHeight / 4; yBase = ecg._windowHeight / 2;}
        // One vertical marker per ST colour. The entry's absolute value minus _rShift gives the
        // sample index, which is clamped to 0..len-1 and mapped to x through the panel's pixel
        // table. A negative entry is drawn dashed.
        for (int ii = 0; ii < _colorSt.length; ii++) {       // IJS
            short v = cal[6 + ii];
            g.setColor(H4JFrame.isBW()? Color.black : _colorSt[ii]);
            int x = ecg.getPx()[S.range(0, len - 1, Math.abs(v) - _rShift)];
            g.setStroke(v < 0? Graph.Dash : Graph.Solid);
            g.drawLine(x, yBase - h2, x, yBase + h2);
            g.drawString(IJS[ii], x - stringWidth(IJS[ii], g) / 3, yBase - h2 - 2);
        }
        g.setStroke(Graph.Solid);
        g.setColor(TwelveLeadStrips.getText());
        g.setFont(isMany()? E.Font10Bold : E.Font14Bold);
        // The width of -99.999 spaces the value, difference and ratio columns.
        int sw99 = stringWidth("-99.999", g);
        // Differences are shown for every record except the reference itself.
        if (isRef() && _r != _ref) {
            int refSt = _refSt[lead][row];
            if (stV == -32768 || refSt == -32768) {dRef = "***"; dRatio = "";}
            else {
                // The threshold is exceeded when |stV - refSt| * scale * 10000 > _refThresh * 100.
                // For example, a difference of 50 with scale 0.001 gives 500, which beats a
                // threshold of 4 (400), so the ratio is coloured. A zero reference value prints
                // *** as the ratio.
                isThresh = Math.abs(stV - refSt) * (ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale() * 10000.0) > _refThresh * 100; 
                dRef = S.dtoa((stV - refSt) * ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale(), 3); 
                dRatio = (refSt == 0)? "***" : S.dtoa((double) stV/refSt, 2); 
            }
        }
        // Small panels put captions on one line and values below it. The ST column sits at 60% of
        // the width, or at 50% to leave room for difference and ratio, and J-ST sits at 30%.
        if (isMany()) {
            int y1 = ecg._windowHeight - stringHeight(g) - 2;
            int y2 = ecg._windowHeight - 6;
            int x0 = (dRef == null)? 60 : 50;  
            int x = ecg._windowWidth * x0 / 100;          // st
            g.drawString(Stmm, x, y1);
            g.drawString(dStmm, x, y2);
            if (dRef != null) {
                g.drawString(dRef, x += sw99, y2);         // ref/ratio
                if (_showRefRatio) {
                    if (isThresh) g.setColor(TwelveLeadStrips.getRefThresh());
                    g.drawString(dRatio, x += sw99, y2);
                    if (isThresh) g.setColor(TwelveLeadStrips.getText());
                }
            }
            x = ecg._windowWidth * 30 / 100;             // stjst
            g.drawString(StJst, x, y1);
            g.drawString(dStJst, x, y2);
        }
        else {
            // Full panel: captions at the left and values at x1, just past the widest caption plus
            // an M, with J-ST one text line above ST.
            int x = 4;
            int x1 = Math.max(stringWidth(StJst, g), stringWidth(Stmm, g)) + stringWidth("M", g) + x;
            int y = yBase - _fontH;
            g.drawString(Stmm, x, y);
            g.drawString(dStmm, x1, y);
            if (dRef != null) { 
                g.drawString(dRef, x1 + 1 * sw99, y); 
                if (_showRefRatio) {
                    if (isThresh) g.setColor(TwelveLeadStrips.getRefThresh());
                    g.drawString(dRatio, x1 + 2 * sw99, y);
                    if (isThresh) g.setColor(TwelveLeadStrips.getText());
                }
            }
            
            y = yBase - _fontH - stringHeight(g);
            g.drawString(StJst, x, y);
            g.drawString(dStJst, x1, y);
        }
    }

    void drawQrs(int lead, int row, Ecg ecg, Graphics2D g)  {
        short[] cal = getCal(lead, row);
        int yBase = ecg.baseLine(lead);
        int h2 = ecg._windowHeight / 12;
        int h3 = ecg._windowHeight / 10;
        int len = ecg._len;
        int[] q = getQrs(lead, row);
        // Each interval in samples divided by the rate gives seconds; QT and QTc share one field
        // as qt/qtc.
        String dQrsRR   = S.dtoa(q[Q_rr ] / _rateD, 3);
        String dQrsQrs  = S.dtoa(q[Q_qrs] / _rateD, 3);
        String dQrsPr   = S.dtoa(q[Q_pr ] / _rateD, 3);
        String dQrsQt   = S.dtoa(q[Q_qt ]  / _rateD, 3);
        String dQrsQtc  = S.dtoa(q[Q_qtc] / _rateD, 3);
        String dQtc = dQrsQt + "/" + dQrsQtc;
        int x, sh;
        g.setFont(isMany()? E.Font9 : E.Font10);
        if (isMany()) {h2 = ecg._windowHeight / 4; h3 = ecg._windowHeight / 3; yBase = ecg._windowHeight / 2;}
        for (int ii = 0; ii < QRS.length; ii++) {        // QRS
            short v = cal[Q_rr + ii];
            g.setColor(TwelveLeadStrips.getCal());
            x = ecg.getPx()[S.range(0, len - 1, Math.abs(v) - _rShift)];
            int y1, y2;
            g.setStroke(v < 0? Graph.Dash : Graph.Solid);
            // PR and ZZ markers rise to h3 above the baseline, the others only to h2; all reach h2
            // below it.
            if  (Q_rr + ii == Q_pr || Q_rr + ii == Q_zz)  {y1 = yBase - h3; y2 = yBase + h2;}         // p and zz higher
            else  {y1 = yBase - h2; y2 = yBase + h2;}
            g.drawLine(x, y1, x, y2);
            g.setColor(TwelveLeadStrips.getText());
            g.drawString(QRS[ii], x - stringWidth(QRS[ii], g) / 3, y1 - 2);
        }
        g.setStroke(Graph.Solid);
        g.setFont(isMany()? E.Font10Bold : E.Font14Bold);
        g.setColor(TwelveLeadStrips.getText());
        // Small panels: four caption and value columns at 20, 36, 53 and 69 percent of the width.
        if (isMany()) {
            int y1 = ecg._windowHeight - stringHeight(g) - 2;
            int y2 = ecg._windowHeight - 6;
            x = ecg._windowWidth * 20 / 100;           // rr
            g.drawString(QrsRR, x, y1);
            g.drawString(dQrsRR, x, y2);
            x = ecg._windowWidth * 36 / 100;           // qrs
            g.drawString(QrsQrs, x, y1);
            g.drawString(dQrsQrs, x, y2);
            x = ecg._windowWidth * 53 / 100;           // pr
            g.drawString(QrsPr, x, y1);
            g.drawString(dQrsPr, x, y2);
            x = ecg._windowWidth * 69 / 100;           // qtc
            g.drawString(QrsQtc, x, y1);
            g.drawString(dQtc, x, y2);
        }
        else {
            // Full panel: values are stacked upward from just above the baseline, with QTc lowest
            // and RR highest.
            sh = stringHeight(g);
            x = 4;
            int x1 = stringWidth("MMMM", g) + x;
            int y = yBase - _fontH;
            g.drawString(dQtc,   x1, y);
            g.drawString(QrsQtc, x , y );
            y -= sh;
            g.drawString(dQrsPr, x1, y); 
            g.drawString(QrsPr , x , y);
            y -= sh;
            g.drawString(dQrsQrs, x1, y);
            g.drawString(QrsQrs, x, y);
            y -= sh;
            g.drawString(dQrsRR, x1, y);
            g.drawString(QrsRR, x, y);
        } 
    }
    @Override
    protected void mousePress() {
        // Double clicks and auto mode go to the base handler, and presses right after auto mode
        // are ignored. Otherwise the nearest marker is picked and the drag handler runs at once
        // with the current drag position.
        if (mouseDbl() || auto()) {super.mousePress(); return;}
        if (wasAuto()) return;
        if (_bar.isSt()) mouseSt();
        else             mouseQrs();
        mouseDrag();
    }
    @Override
    protected void mouseDrag()      {
        if (wasAuto()) return;
        if (_bar.isSt()) dragSt();
        else             dragQrs();
    }
 
    /**
     * Returns the row whose baseline is nearest the mouse. In average mode all rows share one
     * calibration array, so it returns 0.
     */
    int y2row() {
        int result = 0;
        if (!_isAvg) {
	        int min = 99999;
	        for (int i = 0; i < 3; i++) {
	            int min1;
	            if ((min1 = Math.abs(baseLine(i) - _mouseY)) < min) {
	                min = min1;
	                result = i;
	            }
	        }
        }
        return result;
    }

    /**
     * Stores the row, and the index of the ST marker whose drawn x is nearest the mouse, in _cals
     * for dragSt.
     */
    void mouseSt() {
        _cals[0] = y2row();
        short[] cal = getCal(_cals[0], _col);
        int mx = _mouseX;
        int min = 99999;
        for (int i = 0; i < _colorSt.length; i++) {
            short v = cal[6 + i];
            int x = _px[S.range(0, _len - 1, Math.abs(v) - _rShift)];
            int min1;
            if ((min1 = Math.abs(x - mx)) < min) {
                min = min1;
                _cals[1] = i;
            }
        }
    }

    void dragSt() {
        int move = _cals[1];
        int row  = _cals[0];
        short[] cal = getCal(row, _col);
        short v = 0;
        short len = (short) (_len - 1);
        short prev = (short) Math.abs(cal[6 + move]);
        // The target sample v is the first whose shifted pixel reaches _dragX, or the last sample
        // if none does.
        for (;v < len && _px[S.range(0, _len - 1, v - _rShift)] < _dragX; v++);          // pt
        switch (move) {
            case 0:
                if (v + 10 >= Math.abs(cal[7])) return;
                break;
            case 1:
                if (v - 10 <= Math.abs(cal[6])) return;
                // Moving J moves S by the same amount, keeping the J-to-S gap and S's sign. With J
                // moved from 200 to 210, an S of 260 becomes 270 and -260 becomes -270. The move
                // is refused if S would reach the record length.
                if (v - prev + Math.abs(cal[8]) >= _len) return;
                cal[8] += cal[8] < 0 ? prev - v : v - prev;       
                break;
            case 2:
                if (v - 10 <= Math.abs(cal[7])) return;
                break;
        }
        // Stored as the positive sample v, so the moved marker is drawn solid afterwards.
        cal[6 + move] = v;
        _r._isDirty = true;
        if (move == 0 || move == 1 || !_stMeasureJ) {
            for (int col = 0; col < 4; col++) {
                ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().iLead(col);
                int pos = 0;
                for (int lead = 0; lead < 3; lead++) {
                    int val = _iBuf[pos + Math.abs(cal[6])] - _iBuf[pos + Math.abs(cal[_stMeasureCal])];
                    _r._stValue[LeadFile.rc2ind(lead, col)] = (short) val; 
                    pos += _len;
                }
            }
            ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().iLead(_col);
        }
        setDirty();
    }

    /**
     * Stores the row, and the QRS marker whose drawn x is nearest the mouse, in _cals for dragQrs.
     */
    void mouseQrs() {
        _cals[0] = y2row();
        short[] cal = getCal(_cals[0], _col);
        int min = 99999;
        for (int i = 0; i < QRS.length; i++) {
            short v = cal[0 + i];
            int x = _px[S.range(0, _len - 1, Math.abs(v) - _rShift)];
            int min1;
            if ((min1 = Math.abs(x - _mouseX)) < min) {
                min = min1;
                _cals[1] = i;
            }
        }
    }
    void dragQrs() {
        int cind = _cals[1];
        int row  = _cals[0];
        short[] cal = getCal(row, _col);
        short v = 0;
        short len = (short) (_len - 1);
        for (;v < len && _px[S.range(0, _len - 1, v - _rShift)] < _dragX; v++);
            
        // Markers stay ordered with more than two samples to each neighbour. With the previous
        // marker at 100 and the next at 150, v may be 103 to 147.
        if (cind != QRS.length - 1 && v + 2 >= Math.abs(cal[0 + cind + 1]))  return;
        if (cind != 0 && v - 2 <= Math.abs(cal[0 + cind - 1])) return;
        
        // In average mode, moving ZZ or PR calls setHr(0, false) on the record before the move.
        if (_bar.isAvg() && (cind == Q_zz || cind == Q_pr)) _r.setHr(0, false);
        
        cal[0 + cind] = v;
        _r._isDirty = true;
        
        // Shared calibration changes every row, so the whole panel repaints. Otherwise only a band
        // of height baseLine(1), centred on the edited row, repaints.
        if (_isAvg || isRef()) setDirty();
        else {
            int h = baseLine(1);
            int base = baseLine(row);
            setDirty(0, Math.max(0, base - h / 2), _windowWidth, h);
        }  
    }
    @Override
    protected void draw() {
        _graphics.clearRect(0, 0, _windowWidth, _windowHeight);
        _len = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._numSamp;
        _grid = TwelveLeadStrips.getGrid();
        _col = _bar.getCol();
        
        // The pixel table maps sample i to x with rounding. With width 1000 and 2500 samples, i =
        // 3 gives (3000 + 1250) / 2500 = 1.
        for (int i = 0; i < _len; i++) _px[i] = (_windowWidth * i + _len / 2) / _len;
        
        drawGrid();
        // The reference trace is drawn first. The current column is then loaded into _iBuf and
        // drawn on top, in the exclusion colour when the record is skipped.
        drawRef(_graphics);
        ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().iLead(_col);
        _graphics.setColor(_r.isSkip()? TwelveLeadStrips.getExcl() : Morph.Norm.color());
        setRshift();
        for (int lead = 0; lead < 3; lead++) {
            short[] cal = getCal(lead, _col);
            int y  = baseLine(lead);
            int y0 = 0;
            // Each lead's samples start at lead * dispSamps in _iBuf; samples are scaled down by
            // _shift + 1 bits.
            int pos = lead * ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().dispSamps();
			int p = pos + Math.abs(cal[6]);
			
			// baseline offset taken at the isoelectric point
			if (_paced[Math.abs(cal[6])] == 0) {
            	y0 = _iBuf[p] >> (_shift + 1);
            }

            for (int i = 0; i < _len; i++, pos++) {
            	int v;
            	int y1;
                if (_paced[i] != 0) {
                	y1 = Math.max(0, y - _windowHeight / 16);
                } else {
                	v = _iBuf[pos];
                	y1 = y + (v >> (_shift + 1));
                }
            	_py[i] = y1 - y0;
            }
            
            // Shifts the points for R alignment before drawing.
            autoShift(this, lead, _col);
            _graphics.drawPolyline(_px, _py, _len);
        }
    }
    /**
     * In auto or reference mode, the shift moves this record's average R point (entry 2) to the
     * reference's R point, or else to half the sample rate. R at 420 with rate 500 and no
     * reference gives 420 - 250 = 170, so sample 420 is drawn at the x of sample 250.
     */
    public void setRshift() {
        if (isAutoRef()) _rShift = Math.abs(_r._avg[2]) - (isRef()? _refShift : ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().sampRate()/2);
        else             _rShift = 0;
    }
    /**
     * Shifts the points in place by |_rShift|. A positive shift moves them left and pads the end
     * with the last moved value; a negative one moves them right and pads the start. For 2500
     * samples and shift 170, points 170..2499 move to 0..2329, and 2330..2499 repeat point 2329.
     */
    public void autoShift(Ecg ecg, int lead, int row) {
        if (!isAutoRef()) return;
    
        int ashift = Math.abs(_rShift);
        int len = Math.max(1, ecg._len - ashift);
        int[] py = ecg.getPy();
        if (_rShift < 0)  {
            System.arraycopy(py, 0, py, ashift, len);
            Arrays.fill(py, 0, ashift, py[ashift]);
        }
        else if (_rShift > 0) {
            System.arraycopy(py, ashift, py, 0, len);
            Arrays.fill(py, len, len + ashift, py[len - 1]);
        }
    }
    public void drawRef(Graphics g) {
        if (!isRef()) return;
        // The reference label sits at the left in many mode or on a tall window, otherwise a sixth
        // of the width in.
        int x = (_isMany || (_windowHeight > 600 && S.h() >= 1000))? 4 : _windowWidth / 6;
        g.setFont(_isMany? E.Font12 : E.Font14Bold);
        g.setColor(TwelveLeadStrips.getRef());
        g.drawString(Off.toStrRel(_ref.toOff(), 15), x, stringHeight(g));
        
        // Small panels show only the label; the full panel also draws the stored reference traces
        // for the current column.
        if (_isMany) return;
        int[] iBuf = _refBuf[_col];
        for (int lead = 0; lead < 3; lead++) {
            int y  = baseLine(lead);
            // The drawn span runs from a tenth of the sample rate before the reference's entry 0
            // to a tenth after its entry 4, clamped to 0 and _len. As in draw, the trace is zeroed
            // at the reference's entry 6, and paced samples spike to a quarter of the height.
            int beg = Math.max(0, Math.abs(_refCal[0]) - ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().sampRate() / 10);
            int len = Math.min(_len, Math.abs(_refCal[4]) + ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().sampRate() / 10);
            int pos = lead * ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().dispSamps() + beg;
            int p = pos + Math.abs(_refCal[6]) - beg;
            int y0 = _refPaced[Math.abs(_refCal[6])] != 0? 0 : iBuf[p] >> (_shift + 1);
            for (int i = beg; i < _len; i++, pos++) {
            	int v;
            	int y1;
            	if (_refPaced[i] != 0) {
                	y1 = Math.max(0, y - _windowHeight / 4);
                } else {
                	v = iBuf[pos];
                	y1 = y + (v >> (_shift + 1));
                }
            	_py[i] = y1 - y0;
            }
            DCFile.drawPolyDrag(g, _px, _py, beg, len - beg);
        }
    }
    /**
     * Toggles the reference. Turning it off re-enables actual mode and zeroes both shifts, keeping
     * the buffers for reuse. Turning it on forces average mode, snapshots the current record, and
     * copies its paced flags and all four columns of samples. After the loop _iBuf holds column 3,
     * which draw reloads on the redraw that setOld requests.
     */
    void setRef() {
        if (isRef()) {
            _bar.actualEnable(true);
            _ref = null; _rShift  = 0; _refShift = 0;
        }
        else        {
            if (!_isAvg) _bar.setAvg();
            _bar.actualEnable(false);
            _ref = _r;
            setRef(_ref);
            if (_refBuf == null) {_refBuf = new int[4][_iBuf.length]; _refPaced = new byte[_paced.length];}
            System.arraycopy(_paced, 0, _refPaced, 0, _paced.length);
            for (int i = 0; i < _refBuf.length; i++) {
                ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().iLead(i);
                System.arraycopy(_iBuf, 0, _refBuf[i], 0, _iBuf.length);
            }
        }
        setOld();
    }
    
    /**
     * Refreshes the reference snapshot when measurements change, because _refSt holds copies.
     */
    void measChanged()  {if (isRef()) setRef(_ref);}

    /**
     * _refCal is the reference record's own average array, so later edits to it show in the
     * reference drawing. The R position and ST values are copied at the time of the call.
     */
    void setRef(LeadFile.LeadRecord r)      {
        _refCal = r._avg;
        _refShift = Math.abs(_refCal[2]);                    // r pos
        for (int lead = 0; lead < _refSt.length; lead++)     // st for later reference
            for (int row = 0; row < _refSt[0].length; row++)
                _refSt[lead][row] = r._stValue[LeadFile.rc2ind(lead, row)];
    }
}
