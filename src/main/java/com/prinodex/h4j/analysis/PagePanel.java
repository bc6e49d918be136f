/*
 * Draws a span of ECG samples as a page of stacked trace lines, keeps a box around the current
 * beat, and turns mouse and key input into beat navigation, beat selection and actions on the
 * selected beats. sync, newT and center choose the page start _beg and end _end around Off._cur
 * and call setOld. paintImpl then runs draw, which fills _px, _py and _bm for each line, and box,
 * which finds the current beat in _bm and stores it in _bmCur. Navigation reads those arrays, so
 * it relies on a draw of the current page. Selection is held in _click for shift/ctrl-clicked
 * beats and in _dragInfo for the segments of a drag, and relBeats, svpb and keep turn these into
 * beat records.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.AnnEcg;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.DCFile;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Ecg;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Keep;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.Rel;
import com.prinodex.h4j.StripFile;
import com.prinodex.h4j.TemplFile;
import com.prinodex.h4j.Undo;
import com.prinodex.share.MDialog;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ECG view that lays the current zoom range out as a page of lines,
 * with a box around the current beat, click selection and drag ranges.
 */
public class PagePanel extends Ecg {
    
    //------------------------------------------------------------------------
    // Data.
    // 
    /** maximum number of strips shown on screen */
    static final int LineMax = 16;

    /**
     * Read once at construction; when set, nLines halves the line count, sync and newT place the
     * cursor differently, and autoKey steps one beat at a time.
     */
    private final boolean _expand        = expand();
    /**
     * Cursor position when the panel was created, put back by shutdown.
     */
    private final Off _curOld        = new Off(Off._cur);
    private final PageBar _bar;
    
    /**
     * Beat markers per line: the row is the line and the column is the beat in time order; a row
     * can hold one more copied entry than its count in _bmLen.
     */
    private DCFile.BM _bm[][]          = new DCFile.BM[LineMax][1] ;
    private DCFile.BM _bmDrag;
    private int _bmLen[]               = new int[LineMax];
    /**
     * Row and column in _bm of the current beat, set by box while drawing and by mousePress.
     */
    private int _bmCur[]               = new int[2];
    /**
     * _px gives the x pixel of each sample index in a line and is shared by all lines; _py gives
     * each line's y pixels; draw must size both before box1 or mouse2bm use them.
     */
    private int _px[], _py[][];
    private int _nLines;

    private Off _prev                  = new Off() // last painted cursor position
    , _end                 = new Off(); // end of current page
    private Rectangle _box             = new Rectangle()
    , _boxNext          = new Rectangle();           

    // for dragging
    private List<int[]> _dragInfo      = new ArrayList<int[]>();
    private List<int[]> _click         = new ArrayList<int[]>();
    /**
     * _lastBeatOnLine is set by box1 when the boxed beat ends its line, and lr reads it to choose
     * a full or partial repaint; _wasDrag records that the last paint drew a drag range.
     */
    private boolean _lastBeatOnLine, _wasDrag ;
    private Patient myPatient;
    //------------------------------------------------------------------------
    // Functions
    
    private boolean isAutoExp() { return _expand && auto(); }
    /**
     * These read _bm as draw filled it; endBM uses the count in _bmLen, so the extra entry past
     * the count is never returned.
     */
    private DCFile.BM begBM()            { return _bm[0           ][0            ]; }
    private DCFile.BM curBM()        { return _bm[_bmCur[0]][_bmCur[1]]; }
    private DCFile.BM endBM()        { return _bm[_nLines -1][_bmLen[_nLines -1] -1 ]; }

    DCFile.BM dragBM()               { return _bmDrag; }

    /** adjusts for screen size and width */
    @Override protected int  x2o(int x)                   { return  S.range(0,_len, x * _len / _windowWidth); }

    /** calls baseLine with _nLines  */
    @Override public    int  baseLine(int line)           { return (line+1) *_windowHeight / (_nLines+1); }

    @Override protected void mouseDrag()                  { setDirty(); }
    /**
     * After a relabel, repaints and lets relBeat step to the next beat when nothing is selected.
     */
    @Override protected void relMorph()                   { repaint(); relBeat(); }

    /** click list */
    public List<int[]>      click()                       { return _click; }

    public List<int[]>      dragInfo()                    { return _dragInfo; }
    // constructor

    PagePanel(Mdi parent, Patient p, PageBar bar) {
        super(parent,p); myPatient = p;
        screenBottom = 0;
        screenTop    = 0;
        // The bar gets its pane before sync, and paintImpl later calls _bar.update.
        _bar = bar; _bar.setPane(this);
        // Places the page around the cursor and marks it for a full draw on the first paint.
        sync();
    }

    @Override protected void shutdown() {
        // Closing with a right click discards this panel's navigation by restoring the opening
        // cursor.
        if (ApplicationView.getRoot().wasMouseRight()) Off._cur.set(_curOld);
    }

    @Override protected void mouseRel() {
        // Moves the beat file to the cursor's beat so later reads of its record match the boxed
        // beat.
        myPatient.getBeatFile().beat(Off._cur._v); // keep up to date
        // A double click switches the bar to expanded view; otherwise a release during automatic
        // stepping asks for a repaint.
        if      (mouseDbl())   _bar.setExpand();
        else if (wasAuto())    setDirty();
    }

    /** @return {row,col} from pixel coordinates, or null */
    int[] mouse2bm(int mouseX, int mouseY) {
        // The row is y divided by the line height, clamped to a valid line: height 800 with 8
        // lines puts y 250 on row 2. x2o turns x into a sample index: width 1000 and 500 samples
        // per line map x 300 to 150.
        int Result[] = null,
        c0 = S.range(0,_nLines-1,mouseY / (_windowHeight/_nLines)),
        x  = x2o(mouseX)                  ;
        // Takes the first beat on the row whose span from _pos to _pos+_len contains that index; a
        // press between beats returns null.
        for (int c1=0;c1<_bmLen[c0];c1++) if (_bm[c0][c1]._pos       <= x
                && _bm[c0][c1]._pos + _bm[c0][c1]._len >= x) { Result = new int[2]; Result[0] = c0; Result[1] = c1; break; }
        return Result;
    }

    /** ...for dragging */
    @Override protected void mousePress() {
        int bm[] = mouse2bm(_mouseX,_mouseY); // mouse -> bm
        if (bm != null) {
            // With shift/ctrl the press marks the drag start and toggles the beat in _click; a
            // beat that was already listed is only removed, and the press ends there with a
            // repaint. Without those keys the selection is cleared.
            if (mouseShiftCtrl()) {
                _dragX=_mouseX; 
                if (!clickAdd(bm)) { setDirty(); return; } // toggle click off and delete from list
            }
            else _click.clear();
            _bmCur[0] = bm[0]; _bmCur[1] = bm[1];
            // The pressed beat becomes current, and the cursor snaps to the offset of the beat
            // file record for it.
            myPatient.getBeatFile().beat(curBM()._off);
            Off._cur.set(myPatient.getBeatFile().r()._off );
            // A drag drawn by the last paint needs the page rebuilt through draw to erase it.
            if (_wasDrag) setOld(); else setDirty();
        }
    }

    @Override protected void paintImpl(Graphics2D graphics) {
        // Lines and markers are recomputed only when the page was marked old.
        if (old()) draw();
        // In expanded view, a moved cursor or a rebuilt page also marks PageWindow's pane1 old.
        if (_expand && (!_prev.equals(Off._cur) || old())) { _prev.set(Off._cur);PageWindow.t.pane1().setOld(); } 
        // During a drag the range is drawn after the box so it lies over it.
        if (isDrag()) { drawImage(); box(_g0); drawDrag(); }
        else          { drawClip(); box(_g0); } drawClick(); dispBeatCount();
        _bar.update(); PageWindow.t.scrollSet();
    }

    /** @return true if added to the list, false if removed */
    private boolean clickAdd(int next[]) { // removes next if already listed, else adds the current beat
        // Entries are compared by content, so a listed beat is removed; otherwise the entry added
        // is the current beat, which mousePress then replaces with the pressed one. With the
        // current beat at {1,2}, a shift-click on {1,5} lists {1,2} and makes {1,5} current.
        int sz = _click.size(),cur[] = _bmCur; 
        for (int ia=0;ia<sz;ia++) { 
            int bm[] = _click.get(ia); if (Arrays.equals(bm, next)) { _click.remove(ia); return false; } 
        }
        _click.add(new int[]{cur[0],cur[1]}); return true;
    }

    private void drawClick() {
        int sz = _click.size(); if (sz<1) return;
        boolean lastBeatOnLine = _lastBeatOnLine;
        for (int ia=0;ia<sz;ia++) { int bm[] = _click.get(ia); box1(_g0,bm[0], bm[1]); }
        // box1 overwrites _lastBeatOnLine for every clicked beat, so the value for the current
        // beat is saved and put back for lr.
        _lastBeatOnLine = lastBeatOnLine; // restore 
    }

    private void box(Graphics g) {
        int c0=0, c1=0; if (g!=null) {
            g.setColor(myPatient.cBox());
            // Only a drawing call clamps the cursor between the first and last beat offsets of the
            // page, so the search below can find a beat.
            if      (Off._cur._v < begBM()._off)  Off._cur.set(begBM()._off);
            else if (Off._cur._v > endBM()._off)  Off._cur.set(endBM()._off);
        } l1: for (;c0<_nLines;c0++) for (c1=0;c1<_bmLen[c0];c1++) if (_bm[c0][c1]._off >= Off._cur._v) { break l1; }
        // When no beat is at or after the cursor, which can happen on an unclamped call with null,
        // the first beat is used.
        if (c0>=_nLines) { c0=c1=0; } // exceeded  
        // A call with null only measures the box for lr and leaves the current beat as it is.
        if (g!=null) { _bmCur[0] = c0; _bmCur[1] = c1; } // preserve
        box1(g,c0,c1); 
    }

    private void box1(Graphics g, int c0, int c1) {
        // The box is one line spacing high, centred on the trace y at the beat start, and its top
        // stays between 0 and the height less that spacing: height 900 with 8 lines gives h 100
        // and a top of at most 800.
        int w, h = _windowHeight / (_nLines+1), ymin = _windowHeight - h;
        DCFile.BM bm = _bm[c0][c1]; int x = _px[bm._pos],
                y = Math.min(ymin,Math.max(0, _py[c0][bm._pos] - h/2));
        // The last beat of a line has no following marker, so its box runs to the right edge; the
        // width test skips a box of zero or negative width.
        if ((_lastBeatOnLine = c1 == _bmLen[c0]-1)) {
            if (g!=null) { if ((w=_windowWidth-x) >=1) g.drawRect(x, y, w, h); // ensure not negative
            // When the next line opens with the same beat, the beat crosses the line break, so a
            // second box covers the start of that line up to its next beat, or the full width when
            // that line has a single marker.
            if (++c0<_nLines) if (bm._off == _bm[c0][0]._off) { // last beat from prev ln
                bm = _bm[c0][0]; y = Math.min(ymin, Math.max(0, _py[c0][bm._pos] - h/2)); 
                w = _bmLen[c0]>1 ? _px[_bm[c0][1]._pos] : _windowWidth;
                g.drawRect(0, y, w, h); }
            }
        }
        else { w =  _px[_bm[c0][c1+1]._pos] - x; 
        // Other beats reach the next beat's x; with null only this rectangle is stored in
        // _boxNext, and the last-beat branch stores nothing.
        if (g==null) _boxNext.setBounds(x,y,w,h);
        else         {
            // _box keeps the last drawn box, which lr joins with _boxNext for its repaint.
            _box.setBounds(x,y,w,h); g.drawRect(x,y,w,h);
        }
        }
    }

    /**
     * Eight lines, or sixteen when the zoom exceeds 8 minutes, halved in expanded view, giving 4,
     * 8 or 16.
     */
    int  nLines() { int Result = LineMax / 2;
    if (myPatient.getZoomMins() > 8) Result = LineMax;
    if (_expand) Result /= 2; return Result; }

    /** Called from paintImpl */
    @Override protected void draw(){
        int chan    = myPatient.getDisplayChannel()                             ,
        nl      = nLines()                         ,
        shift   = _shift+1                         , 
        inc     = myPatient.zoomOff()                           ,
        py[]        ; 
        Off off = new Off(_beg); DCFile.LeadsRecord r[] = DCFile.getLeadsRecords();
        boolean a3  = _hasAnnoData && myPatient.getDisplayChannel() == 2 && !H4JFrame.isBW()   ;
        _wasDrag = false;
        // A new line count sets _len to 0 so the arrays below are reallocated even when the
        // per-line length comes out the same.
        if (nl != _nLines) { _nLines = nl; _len = 0; } // _len = 0 forces reallocation of the buffers
        // based on declaration of line count nl            
        inc /= _nLines;
        // inc is now samples per line: a zoomOff of 16000 over 8 lines gives 2000.
        if (inc!=_len) { _len = inc; _px = new int[_len]; _py = new int[_nLines][_len]; }
        // Samples are spread over the width and rounded to the nearest pixel: width 1000 and _len
        // 500 put sample 1 at (1000+250)/500 = 2.
        for (int ia=0;ia<_len;ia++) _px[ia] =  (_windowWidth * ia + _len/2) / _len;                         
        _graphics.clearRect(0, 0, _windowWidth, _windowHeight);
        DCFile dcInstance = myPatient.getDCInstance();
        for (int il=0,baseLine;il<_nLines;il++) { baseLine = baseLine(il); 
            py = _py[il]; String leadLabel = myPatient.getLeadLabel(chan + 1);
            int channelShift = shift;
            // An airflow lead is drawn unscaled; other leads are divided by 2 to the power
            // _shift+1, or multiplied when that is negative.
            if ("airflow".equals(leadLabel.toLowerCase())) {
                channelShift = 0;
            }
            // Fills the shared leads records and beat markers for this line's span; the loop and
            // the copy below read them.
            dcInstance.get(off,inc);
            dcInstance.normalize();
            for (int ia=0,val;ia<_len;ia++) { val = r[ia]._chans[chan]; if (channelShift>=0) val >>= channelShift; else val <<= -channelShift;
            // Subtracting from the baseline makes larger values rise on screen, and the result is
            // clamped to the panel.
            py[ia] = S.range(0, _windowHeight, baseLine-val); } // - flip
            // One marker more than DCFile reports is copied, and the count drops after the copy,
            // so the extra one stays in _bm past _bmLen.
            _bmLen[il] = DCFile.bmLen() +1;
            if (a3) { for (int ia=0;ia<DCFile.bmLen();ia++) DCFile.bm()[ia]._color = Color.lightGray; AnnEcg.page(); }
            // A row only grows, and its BM objects are reused through copy.
            if (_bm[il].length < _bmLen[il]) {
                _bm[il] = new DCFile.BM[_bmLen[il]]; for (int ia=0; ia < _bmLen[il]; ia++) { _bm[il][ia] = new DCFile.BM(); }
            }
            for (int ia=0;ia<_bmLen[il]; ia++) _bm[il][ia].copy(DCFile.bm()[ia]);
            // off moves on one line span so the next line continues where this one ended.
            _bmLen[il]--; DCFile.drawPolyline(_graphics,_px,_py[il],_len,DCFile.bm()); off._v += inc;
        }
    }

    /**
     * Automatic stepping moves one beat in expanded view and one page otherwise.
     */
    @Override protected void autoKey()               { key(_expand ? KeyEvent.VK_RIGHT : KeyEvent.VK_PAGE_DOWN, 0); }

    /** ensures end not past .r() eof */
    @Override public boolean more()  { DCFile.BM bm = _expand ? curBM() : endBM(); 
    // Stepping stops when the checked beat is within two records of the beat file end: the current
    // beat in expanded view, otherwise the page's last beat.
    return bm._recNo < myPatient.getBeatFile().recordCount() - 2; }

    /** Handles the navigation keys */
    @Override protected void key(int code, int modifiers) {
        boolean ctrl = (modifiers & KeyEvent.CTRL_MASK) != 0;
        // A lone ctrl or shift press is ignored so a selection survives it; any other key, handled
        // or not, clears the click list.
        int cur = Off._cur._v; if (code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_SHIFT) return;
        _click.clear();
        switch(code) {
        case KeyEvent.VK_LEFT  :
        case KeyEvent.VK_RIGHT : lr(code == KeyEvent.VK_LEFT ? -1 : 1); break;
        case KeyEvent.VK_UP    : ud(true ); break;
        case KeyEvent.VK_DOWN  : ud(false); break;
        case KeyEvent.VK_PAGE_UP   : newT(-1); break;
        case KeyEvent.VK_PAGE_DOWN : newT( 1); break;
        // Ctrl+Home and Ctrl+End go to the start or end of the data through newT's ±9999 case;
        // plain Home and End stay on this page.
        case KeyEvent.VK_HOME  : if (ctrl) newT(-9999); else {                                 Off._cur.set(_bm[0][0]._off);       }  break;
        case KeyEvent.VK_END   : if (ctrl) newT( 9999); else {                                 Off._cur.set(endBM()._off);         }  break;
        // Unhandled keys end here; for the other keys, except left and right, which lr repaints
        // itself, a moved cursor triggers a repaint.
        default: return;
        } if (Off._cur._v != cur&& (code!=KeyEvent.VK_LEFT && code !=KeyEvent.VK_RIGHT)) setDirty();
    }

    /** positions the page around Off._cur */
    @Override protected void sync() { _beg.set(Off._cur._v - (isAutoExp() ? 0 : myPatient.zoomOff() / (LineMax * (_expand ? 1 : 2))));
    // _beg was set so the cursor sits zoomOff/(LineMax*2) into the page, LineMax in expanded view
    // and nothing when auto-expanding: a zoomOff of 16000 starts the page 500 before the cursor.
    // The start is then clamped and _end placed one span later.
    begMinMax(_beg); _end.set(_beg._v + myPatient.zoomOff()); _end.minMax();
    // When beat returns a positive value, the cursor moves to the offset of the beat file's
    // current record.
    if (myPatient.getBeatFile().beat(Off._cur)>0) Off._cur.set(myPatient.getBeatFile().r()._off); 
    _click.clear(); setOld(); } // forces full calc of draw()

    /** @param mult sets _beg limited to 0 and max data available using begMinMax */
    boolean newT(int mult) {
        // beg is a candidate start; _beg changes only through sync at the end.
        int inc = myPatient.zoomOff(); Off beg = new Off(_beg._v + inc * mult); // note beg vs _beg
        // ±9999 selects Off._max or 0, which begMinMax then clamps.
        if (Math.abs(mult)==9999) beg._v = mult == 9999 ? Off._max._v : 0;
        if      (mult  ==  1) {
            // A forward page starts at the record after this page's last beat, so no beat is
            // skipped; get returning 1 keeps the page.
            if (myPatient.getBeatFile().get(endBM()._recNo + 1)== 1) { 
                S.debug("Eof"); return false; // eof
            }
            beg.set(myPatient.getBeatFile().r()._off);
        }
        else if (mult  <  0 && begBM()._off==myPatient.getBeatFile().beg()._off) return false; // no left jump past beginning
        // A clamp that leaves the start unchanged, as at the data end, reports no move.
        this.begMinMax(beg); if (beg.equals(_beg)) return false;
        // The cursor goes the same distance into the page that sync subtracts, so sync arrives at
        // this beg again: inc 16000 gives beg+500.
        Off._cur.set(beg._v + (isAutoExp() ? 0 : inc / (LineMax * (_expand ? 1 : 2))));
        sync(); return true;
    }

    /** Returns with _beg limited to 0 and max data available */
    void begMinMax(Off off) { off.minMax(); off.set(Math.min(off._v, myPatient.getBeatFile().tot() - myPatient.zoomOff())); off.minMax(); }

    /** up/down key response */
    void ud(boolean up) { int line = (_nLines + _bmCur[0] + (up ? -1 : 1)) % _nLines, pos=curBM()._pos,off = _bm[line][0]._off;
    for (int c1 = 1; c1 < _bmLen[line]; c1++) { if (_bm[line][c1]._pos < pos && c1 != _bmLen[line] - 1) continue; if (Math.abs(_bm[line][c1 - 1]._pos - pos) < Math.abs(_bm[line][c1]._pos - pos))
            { c1--; } off = _bm[line][c1]._off; break; }
    myPatient.getBeatFile().beat(off); Off._cur.set(myPatient.getBeatFile().r()._off); }

    /** right/left key response; moves to a new page past the page edges */
    void lr(int mult) { myPatient.getBeatFile().beat(Off._cur); int rec = myPatient.getBeatFile().recNo() + mult; 
    // A target record on this page moves within it.
    if   (rec >= begBM()._recNo && rec <= endBM()._recNo) { myPatient.getBeatFile().get(rec); Off._cur.set(myPatient.getBeatFile().r()._off);
    // Steps of more than one beat, or leaving a line's last beat, repaint fully because the box
    // can change line.
    if (Math.abs(mult)> 1 || _lastBeatOnLine) setDirty();                                 
    else { box(null);  
    // box(null) measures the new box into _boxNext and updates _lastBeatOnLine; landing on a last
    // beat repaints fully, otherwise only the union of old and new boxes with a one-pixel margin.
    if (_lastBeatOnLine) setDirty(); 
    else { Rectangle r = _box.union(_boxNext); setDirty(r.x-1,r.y-1,r.width+2,r.height+2); } }
    } else if (newT(mult)){ // new screen
        // After a page change the cursor goes to the new page's end when moving left and its start
        // when moving right, then snaps to a beat.
        Off._cur.set(mult == -1 ? _end._v : _beg._v); // ensure always at screen top / bot as requested
        if (myPatient.getBeatFile().beat(Off._cur)>0) Off._cur.set(myPatient.getBeatFile().r()._off); 
        setOld(); }}

    /** shows the morphology and beat count of the current beat in the status bar */
    void dispBeatCount() { myPatient.getBeatFile().get(curBM()._recNo);
    int templateNo = myPatient.getBeatFile().r()._templateNo;
    if (!Opt.optInstance.isBasic()) {
        // Outside basic mode, template numbers that unmask to 8 or less blank the status bar;
        // others show the template's morphology text and beat count.
        if (TemplFile.unMask(templateNo) <= 8) ApplicationView.getInstance().getStatusBar().blank();
        else { myPatient.getTemplFile().get(templateNo); Morph m = myPatient.getTemplFile().getMorph(myPatient.getBeatFile().r());
        String buf = Format.sprintf(E.PageTextBeats,new Parameters().add(m.text()).add(myPatient.getTemplFile().r()._beatCnt)); ApplicationView.getInstance().getStatusBar().text(buf); }}}

    void drawDrag() { int c0,c1,pos,curC0, curPos,bmx[] = mouse2bm(_dragX,_dragY); if (bmx==null) return;
    _dragInfo.clear(); _wasDrag = true; c0 = bmx[0]; c1 = bmx[1]; curC0 = _bmCur[0]; _bmDrag = _bm[c0][c1];
    pos = _bmDrag._pos; curPos = curBM()._pos; String buf = E.dhms(_bmDrag._off);
    // Both end beats must be covered: an earlier drag beat pushes the current end past the current
    // beat's length; otherwise the drag end moves to the next marker, on this row or at the next
    // row's start.
    if (_bmDrag._recNo < curBM()._recNo) curPos += curBM()._len;
    else if (c1 < _bm[c0].length - 1) c1++;
    else if (c0 < _bm.length - 1) { c0++; c1 = 0; }
    // The range is drawn only with no clicked beats and when the drag beat's time differs from the
    // bar's time text; otherwise the drag start follows the mouse.
    if (_click.size()<=0&&!buf.equals(_bar.getTime().getText()) ) {
        pos = _bm[c0][c1]._pos; _g0.setColor(myPatient.cRRText()); _g0.setFont(E.Font10);
        FontMetrics f = _g0.getFontMetrics(); _g0.drawString(buf, Math.max(0,_dragX - f.stringWidth(buf)), _dragY + f.getHeight());
        // One line gives one segment; across lines the range splits into the tail of the upper
        // line, whole middle lines and the head of the lower line, stored in _dragInfo.
        _g0.setColor(myPatient.cDrag()); if (c0 == curC0) { dragAdd(c0, pos, curPos - pos); }
        else if (c0 < curC0) { dragAdd(c0, pos, _px.length - pos); for (int ia=c0+1; ia  < curC0;ia++)  { dragAdd(ia, 0, _px.length); } dragAdd(curC0,0,curPos); }
        else { dragAdd(curC0, curPos, _px.length - curPos); for (int ia=curC0+1; ia  < c0;ia++) { dragAdd(ia, 0, _px.length); }  dragAdd(c0, 0, pos); }
        for (int ia = 0; ia < _dragInfo.size(); ia++) {  int info[] = _dragInfo.get(ia); DCFile.drawPolyDrag(_g0, _px, _py[info[0]], info[1], info[2]); }
    }
    else _dragX = _mouseX; }

    /**
     * A negative length becomes a forward span: pos 300 and len -100 give pos 200, len 100.
     */
    void dragAdd(int c0, int pos, int len) { if (len<0) { pos = Math.max(0,pos+len); len = -len;} _dragInfo.add(new int[]{c0,pos,len}); }
    @Override protected void relBeat()      { if (!isDrag() && _click.size()==0) key(KeyEvent.VK_RIGHT, 0);  }
    /**
     * A drag counts every record between its end beats, so records 40 and 45 give 6; clicks count
     * the current beat plus each clicked one.
     */
    @Override protected int    relNumBeats(int off)  { int Result; if (isDrag()) Result = Math.abs(curBM()._recNo - dragBM()._recNo)+1; else Result = _click.size()+1; return Result; }
    @Override protected Undo.Undo_R[] relBeats(int manyInd, BeatFile.Record r)  {  if (!isDrag() && _click.size()==0) return super.relBeats(manyInd, r);
    //@formatter:off
        int count = isDrag()?1 :_click.size()+1
                        , beg                                    ; Undo.Undo_R Result[] = new Undo.Undo_R[count]; 
    //@formatter:on
        if (isDrag()) { beg = Math.min(curBM()._recNo, dragBM()._recNo);
        myPatient.getBeatFile().get(beg);
        // A drag becomes one run from the lower record, with relNumBeats less _click.size() beats.
        Result[0] = new Undo.Undo_R(myPatient.getBeatFile().r(), relNumBeats(0) - _click.size()); } // sequential
        else { myPatient.getBeatFile().get(curBM()._recNo); Result[0] = new Undo.Undo_R(myPatient.getBeatFile().r(), 1);
        // Clicks give a one-beat entry for the current beat, then one per clicked beat found
        // through its _bm marker.
        for (int ia=0;ia<_click.size();ia++) { int[] bm = _click.get(ia); 
        myPatient.getBeatFile().get(_bm[bm[0]][bm[1]]._recNo);
        Result[ia+1] = new Undo.Undo_R(myPatient.getBeatFile().r(), 1); }} return Result; }

    /** centers the page on Off._cur */
    void center()   {
        int width  = myPatient.zoomOff();
        // The start lies half a span before the cursor plus half a line, so width 16000 with 8
        // lines puts the cursor 7000 into the page.
        _beg.set(Off._cur._v - width/2 + (width / (nLines() * 2)));
        begMinMax(_beg); _end.set(_beg._v + width); _end.minMax();
        if (myPatient.getBeatFile().beat(Off._cur)>0) Off._cur.set(myPatient.getBeatFile().r()._off);
        setOld(); }

    /**
     * An undo that lands on this page only redraws it; anywhere else the page is recentred.
     */
    @Override protected void relUndo() { if (Off._cur._v >= _beg._v && Off._cur._v <= _end._v) setOld(); else {
    center();} }

    /** svpb enable/disable one or more minutes and sets dirty */
    void svpb(boolean enable) {
        // Each selected run becomes an offset range used both in the message and for the minute
        // file.
        Undo.Undo_R urs[] = relBeats(0,myPatient.getBeatFile().r()); StringBuffer sb = new StringBuffer(); for (int ia=0;ia< urs.length;ia++) { Undo.Undo_R r = urs[ia];
        //@formatter:off
            int beg   = r._off
                , end = myPatient.getBeatFile().off(r._recNo + r._numBeats - 1)             ;
            //@formatter:on
            sb.append(Off.toStrRel(beg, 15)); if (beg !=end) sb.append("  -  " + Off.toStrRel(end, 15));
            // From the run start, one minute per step, each minute's field 2 is set to the
            // opposite of enable and written back.
            if   (ia       < urs.length -1) sb.append("\n"); for (;beg<=end && myPatient.getMinuteFile().getOff(beg)==0;beg+=Off.M1._v) { // stops at the first invalid minute
                myPatient.getMinuteFile().currentRecord().set(2,!enable); myPatient.getMinuteFile().put(); }  }
        //@formatter:off
            String buf = Format.sprintf(Symbol.Trend_SvpbDisEnaRange.getText()
                            , new Parameters()
                                    .add(Symbol.ensureSymbol("Trend.Svpb."    + (enable ? "enabled" : "disabled")).getText())
                                    .add(sb.toString()))                                ;
            //@formatter:on
            S.ok(buf); Rel.setDirty(); setOld(); }

    /**
     *  Keep current position if no drag, else
     *  _start of current position.
     */
    void keep() {
        StripFile.Record r = new StripFile.Record(); int secs = 1; r._off = Off._cur._v; r._hr = myPatient.getMinuteFile().getHeartRateAt(r._off);
        if (isDrag()) { int offDrag = dragBM()._off,
                           diff = Math.abs(offDrag - r._off);
                           r._off = Math.min(offDrag, r._off);
        // Long drags take the distance divided by 180, rounded: a difference of 900 gives
        // (900+90)/180 = 5.
        if   (diff >= Off.StripPrintStd._v) secs = (diff + 90) / 180;
        }
        myPatient.getBeatFile().beat(r._off);
        // With clicked beats, one record per beat is built: the cursor beat first, then each
        // clicked beat's offset and heart rate.
        if (_click.size()>0) { // current beat plus the clicked beats
            StripFile.Record rx[] = new StripFile.Record[_click.size()+1]; rx[0] = r;

            for (int ia=0;ia<_click.size();ia++) {
                int[] bm = _click.get(ia); myPatient.getBeatFile().get(_bm[bm[0]][bm[1]]._recNo);
                rx[ia+1] = r = new StripFile.Record();
                r._off   = myPatient.getBeatFile() .r()._off; r._hr = myPatient.getMinuteFile().getHeartRateAt(r._off);
            }
            Keep keep = new Keep(1, rx, myPatient.getBeatFile().label(), true);
            if   (MDialog.saved()) keep.saveStrips(); }
        else {                       new Keep(secs,  r, myPatient.getBeatFile().label(), true);
        // Lengths above 1 get 4 added before the record is stored, and only when the dialog
        // reports saved.
        if ( secs > 1) secs += 4;
        if   (MDialog.saved()) myPatient.getStripFile().add(r,secs);
        }}

}//PagePanel
