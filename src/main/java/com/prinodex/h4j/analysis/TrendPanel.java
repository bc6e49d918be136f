/*
 * Shows a scrollable trend view of a patient recording as a vertical stack of graphs: a time axis
 * on top, then graphs chosen by the global trend type, then any extra components added later. The
 * panel and all its graphs share one TrendData, which holds the window begin and end offsets, the
 * buffer count and the current buffer index; the global cursor Off._cur is kept in step with that
 * index. Mouse and key events from the child graphs come through DragHandler and move the cursor,
 * change the selection or shift the window. sync() places the window around the cursor and reloads
 * data. Marking methods use a DragInfo snapshot of the selection or cursor to write artifact,
 * desaturation or per-minute flag changes back to the patient's files and then reload.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Globals;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.h4j.OxiFile;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.Rel;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;

abstract public class TrendPanel extends Graph implements Observer
{
    private static final NMLogger logger = NMLogger.getLogger(TrendPanel.class);

    //~ Static fields/initializers
    // .........................................................................

    static final int OxiMin = 40;
    static final int OxiMax = 100;
    static final int TypeIsc = 0;
    static final int TypeArr = 1;
    static final int IscHr = 0;
    static final int IscSt1 = 1;
    static final int IscSt2 = 2;
    static final int IscSt3 = 3;
    static final int ArrRR = 0;
    static final int ArrHr = 1;
    static final int ArrVpb = 2;
    static final int ArrVtac = 3;
    static final int ArrSvpb = 4;
    static final int ArrSvt = 5;
    static final int CntHr = 0;
    static final int CntVpb = 1;
    static final int CntVtac = 2;
    static final int CntSvpb = 3;
    static final int CntSvt = 4;
    static final int CntBase1 = 5;
    static final int CntBase2 = 6;
    static final int CntBase3 = 7;
    static final int CntOxiHr = 8;

    //~ Static variables/initializers
    // .............................................................................................

    static int _pBeg;
    /**
     * Window begin and end offsets saved by shutdown() and shared by every instance; sync() reuses
     * _pBeg after a right-click when the cursor still lies inside them. reset() sets both to -1,
     * and then sync's range test only passes for a cursor offset of exactly -1.
     */
    static int _pEnd;

    //~ Instance fields
    // ..........................................................................................................................

    private final TrendBar _bar;
    private int _begX;
    private int _trendTreeZoomWidth;
    private int _vertYb;
    private int _vertYe;
    private boolean _wasDrag;
    private int graphWidth;

    private TrendData _trendData;

    private DragHandler _mouseHandler;
    private int selectionStart;
    private int selectionEnd;
    private TrendGraphBase timeGraph;
    private List<Component> otherComponents = new ArrayList<Component>();

    //~ Methods
    // ................................................................................................................................

    // ---------------------------------------------------------------------
    private TrendWindow.Type getType()
    {
        // Goes through filterType so that subclasses see the same mapped type that getGraphs uses.
        return filterType(Globals.getInstance().getTrendWindowType());
    }

    // ---------------------------------------------------------------------
    static void reset()
    {
        _pEnd = -1;
        _pBeg = -1;
    }

    // ---------------------------------------------------------------------
    boolean is30()
    {
        // True when the current buffer index is odd, e.g. index 5 gives true and index 4 gives
        // false.
        return (_trendData.getBufCur() % 2) != 0;
    }

    @Override
    public void setOld()
    {
        _trendData.resetBufCur();
        super.setOld();
    }

    int bufCur()
    {
        return _trendData.getBufCur();
    }

    Off end()
    {
        return _trendData.getEnd();
    }

    // ---------------------------------------------------------------------
    int mins2x(int mins)
    {
        return xPos(mins * 2 * _trendData._div);
    }

    // ---------------------------------------------------------------------
    int iBuf2x(int iBuf)
    {
        return xPos(iBuf * 2);
    }

    boolean isGTtot()
    {
        // True when the configured window length covers the whole recording; sync() then pins the
        // window begin to 0.
        return Off.hours(Globals.getInstance().getTrendWindowHours())
                >= ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
    }

    // ---------------------------------------------------------------------
    protected TrendPanel(Mdi parent, Patient p, TrendBar bar, TrendData td)
    {
        super(parent, p);
        this._trendData = td;
        // _beg comes from Graph, so TrendData takes the superclass begin offset before anything is
        // laid out or synced.
        _trendData.setBeg(_beg);
        _bar = bar;
        _bar.setPane(this);
        
        // The handler must exist before refreshGraphs adds the graphs, because it attaches its
        // listeners in componentAdded; graphs added before it was registered would get no mouse or
        // key input.
        _mouseHandler = new DragHandler(this);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        timeGraph = new TrendGraphTime(parent, td);
        
        timeGraph.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
                getInputFocus();
            }
        });
        // Focus is requested again after the constructor returns, once the component is in the
        // hierarchy, and also each time the time graph is shown.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                getInputFocus();
            }
        });
        
        refreshGraphs(parent, td);
        paintInit();
        // Positions the window around the cursor and loads the data, so the first paint has a
        // valid buffer index.
        sync();
        Globals.getInstance().addObserver(this);
        skipPaintingHack = true;
    }
    
    private void getInputFocus()
    {
        // After refreshGraphs, component 0 is always timeGraph, because it is added first.
        Component firstComponent = getComponent(0);
        boolean result = firstComponent.requestFocusInWindow();
        System.out.println("Focus request: " + result);        
    }

    private void refreshGraphs(Mdi parent, TrendData td)
    {
        TrendGraphBase[] graphs = getGraphs(Globals.getInstance().getTrendWindowType(), this, parent, td);
        // The whole child list is rebuilt, so a type change swaps the data graphs while keeping
        // the time graph on top and the extra components at the bottom.
        removeAll();
        add(timeGraph);
        if (null != graphs) {
            for (TrendGraphBase graph : graphs) {
                add(graph);
            }
        }
        for (Component c : otherComponents) {
            add(c);
        }
        repaint();
    }

    /**
     * Forwards input from every TrendGraphBase child to the panel: a press moves the cursor, a
     * drag sets the selection, a plain click clears it, and a right click goes to the root view.
     */
    class DragHandler implements MouseListener, MouseMotionListener, ContainerListener, KeyListener
    {
        private int lastX;

        public DragHandler(TrendPanel trendPanel)
        {
            // Only the panel's container events are watched here; listeners on each graph are
            // added and removed as the graphs join or leave the panel.
            trendPanel.addContainerListener(this);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (e.getButton() == MouseEvent.BUTTON3) {
               ApplicationView.getRoot().mouseRight();
            }
            else {
                // A selection of (0, 0) counts as no selection in paintSelection, so a plain click
                // removes any highlighted range.
                setDrag(0, 0);
            }
        }

        private Point convertPoint(MouseEvent e)
        {
            // Events arrive in the child graph's coordinates; converting them to the panel's space
            // keeps lastX and later drag x values comparable even across different graphs.
            return SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), TrendPanel.this);
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            Point p = convertPoint(e);
            lastX = p.x;
            mousePress(lastX);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            e.getComponent().requestFocusInWindow();
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // setDrag orders the two ends, so dragging to the left of the press point works the
            // same way as dragging to the right.
            setDrag(lastX, convertPoint(e).x);
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
        }

        @Override
        public void componentAdded(ContainerEvent e)
        {
            Component c = e.getChild();
            if (c instanceof TrendGraphBase) {
                ((TrendGraphBase)c).addMouseListener(this);
                ((TrendGraphBase)c).addMouseMotionListener(this);
                c.addKeyListener(this);
            }
        }

        @Override
        public void componentRemoved(ContainerEvent e)
        {
            Component c = e.getChild();
            if (c instanceof TrendGraphBase) {
                ((TrendGraphBase)c).removeMouseListener(this);
                ((TrendGraphBase)c).removeMouseMotionListener(this);
                c.setFocusable(true);
                c.removeKeyListener(this);
            }
        }

        @Override
        public void keyPressed(KeyEvent e)
        {
        }

        @Override
        public void keyReleased(KeyEvent e)
        {
            key(e.getKeyCode(), e.getModifiers());
        }

        @Override
        public void keyTyped(KeyEvent e)
        {
            // Key-typed events carry VK_UNDEFINED as their key code, so key() reaches its default
            // branch and returns without changing anything.
            key(e.getKeyCode(), e.getModifiers());
        }
    }

    protected void setDrag(int x1, int x2)
    {
        // Stored as panel x coordinates, not buffer indices; DragInfo and paintSelection convert
        // them with x2buf when needed.
        selectionStart = Math.min(x1, x2);
        selectionEnd = Math.max(x1, x2);
        repaint();
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // Globals notifies with the changed variable as the argument; other variables are ignored.
        if (arg == Globals.Variable.TrendWindowType) {
            refreshGraphs(_parent, _trendData);
        }
        else if (arg == Globals.Variable.TrendWindowHours) {
            // A new window length changes the x mapping, so the vertical extent and layout are
            // recomputed, and the old pixel selection is dropped because it no longer matches the
            // data.
            paintInit();
            paintResize();
            clearSelection();
            repaint();
        }
    }

    private void clearSelection()
    {
        selectionStart = selectionEnd = 0;
        repaint();
    }

    protected TrendGraphBase[] getGraphs(TrendWindow.Type trendWindowType, TrendPanel trendPanel, Mdi parent, TrendData td)
    {
        // Subclasses may map the requested type through filterType before the choice is made; a
        // type with no branch ends in a RuntimeException.
        switch (filterType(trendWindowType)) {
            case Arrhythmia:
                return getArrythmiaGraphs(parent, td);
            case STLevel:
                return getIscGraphs(parent, td);
            case Oxy:
                return getOxyGraphs(parent, td);
            default:
                throw new RuntimeException("Unhandled type " + trendWindowType);
        }
    }

    protected TrendGraphBase[] getOxyGraphs(Mdi parent, TrendData td)
    {
        return new TrendGraphBase[] { new TrendGraphHR(parent, td), new TrendGraphOxi(parent, td) };
    }

    protected abstract TrendGraphBase[] getArrythmiaGraphs(Mdi parent, TrendData td);

    protected abstract TrendGraphBase[] getIscGraphs(Mdi parent, TrendData td);

    // ---------------------------------------------------------------------
    @Override
    protected void shutdown()
    {
        // Saved bounds let the next panel restore this window after a right-click; without both
        // offsets the saved pair goes back to -1.
        if ((_trendData.getBeg() != null) && (_trendData.getEnd() != null)) {
            _pBeg = _trendData.getBeg()._v;
            _pEnd = _trendData.getEnd()._v;
        }
        else {
            reset();
        }
    }

    // ---------------------------------------------------------------------
    int xPos(int pos)
    {
        // A negative position means the current buffer. There is only an upper clamp, to _bufCnt
        // itself, so for example with 120 buffers a position of 200 maps to getX(120).
        int a = pos < 0 ? _trendData.getBufCur() : pos;

        int min = Math.min(a, _trendData._bufCnt);
        int x = _trendData.getX(min);

        return x;
    }

    // ---------------------------------------------------------------------
    int x2buf(int mouseX)
    {
        int Result;
        // Linear scan for the first buffer whose x is not left of mouseX, capped at the last
        // buffer. With x values 0, 5, 10, … and mouseX 7, indices 0 and 1 pass the test and the
        // loop stops at 2. With 0 or 1 buffers the result is 0.
        for (Result = 0; Result < (_trendData._bufCnt - 1) && _trendData.getX(Result) < mouseX; Result++) {
        }

        return Result;
    }

    // ---------------------------------------------------------------------
    @Override protected void paintInit()
    {
        // This vertical extent bounds the partial repaint rectangles that key() uses for
        // single-step cursor moves.
        _vertYb = 0;
        _vertYe = getHeight();
    }

    protected TrendWindow.Type filterType(TrendWindow.Type type)
    {
        return type;
    }

    // ---------------------------------------------------------------------
    @Override
    protected void paintImpl(Graphics2D _graphics)
    {
        drawImage();
    }

    void drawVertLine(Graphics g)
    {
        // time difference from start of the window
        int currentOffset = Off._cur._v;
        int windowBeginOffset = (_trendData.getBeg())._v;

        // The buffer index is worked out again from the global cursor on each paint. For example,
        // begin 3600, cursor 3900 and time unit 30 give index 10.
        _trendData.setBufCur((currentOffset - windowBeginOffset) / _trendData._timeUnit);
        if ((_trendData.getBufCur() < 0) || (_trendData.getBufCur() >= _trendData._bufCnt)) {
            // A cursor outside the window snaps back to the window begin, so the line and the bar
            // never read past the buffers.
            Off._cur.set(_trendData.getBeg());
            _trendData.setBufCur(0);
        }

        int x = xPos(_trendData.getBufCur());

        g.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBox());
        // The line starts below the time axis graph, so it crosses only the data graphs.
        int yStart = timeGraph.getHeight();
        g.drawLine(x, yStart, x, getHeight());
    }

    // ---------------------------------------------------------------------
    void scroll()
    {
        if (Off._cur.ge(_trendData.getBeg()) && Off._cur.le(_trendData.getEnd())) {
            // Only a change of buffer index causes a repaint; cursor moves inside the same buffer
            // are ignored. A cursor outside the window makes sync() move the window instead.
            int bufCur = (Off._cur._v - _trendData.getBeg()._v) / _trendData._timeUnit;

            if (bufCur != _trendData.getBufCur()) {
                _trendData.setBufCur(bufCur);
                repaint();
                setDirty();
            }
        }
        else {
            sync();
        }
    }

    @Override
    public void setDirty()
    {
        super.setDirty();
        // Each graph is its own component, so marking only the panel dirty would not redraw them.
        for (Component c : getComponents()) {
            c.repaint();
        }
    }

    // ---------------------------------------------------------------------
    // ---------------------------------------------------------------------
    @Override protected void sync()
    {
        // The cursor is normalised first, because every later branch of sync() reads it.
        Off._cur.setMinBoundary();

        if (ApplicationView.getRoot().wasMouseRight() 
                && Off._cur._v >= _pBeg
                && Off._cur._v <= _pEnd) {
            ApplicationView.getRoot().setMouseRight(false);
            // After a right-click, a cursor still inside the saved window keeps the old view
            // instead of centring again. The flag is cleared, so this only happens once.
            _trendData.getBeg().set(_pBeg);
        }
        else {
            if (isGTtot()) {
                _trendData.getBeg().set(0);
            }
            else {
                _trendData.getBeg().set(Off._cur);
                // The begin is then limited using the minute file length minus two, which keeps
                // the window near the end of the recorded data.
                _trendData.getBeg().min(Off.mins(ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().recordCount() - 2));
                if (_trendData.hours() != 1) {
                    // Except for a one-hour window, the begin moves back by half the window when
                    // it falls on an hour boundary and by a quarter otherwise. For example, a
                    // 240-minute window moves back 120 minutes from an hour boundary and 60
                    // minutes from anywhere else.
                    _trendData.getBeg()._v -= Off.mins(_trendData.mins() / (_trendData.getBeg().isHourBoundary() ? 2 : 4));
                }
            }
        }
        // setOld resets the current buffer before updateData reloads, so no stale index is kept
        // for the new window.
        setOld();
        _trendData.updateData();
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);

        // Overlays are painted after the main content so they appear on top
        paintOverlay(g);
    }
    
    private void paintOverlay(Graphics g)
    {
        paintSelection(g);
        drawVertLine(g);
        // The bar value is read at half the current buffer index, so for example buffer 9 reads
        // entry 4.
        _bar.update(_trendData.getBufAt(_trendData.getBufCur() / 2));
        // The scroll bar runs from 0 to 10000 as a share of the whole recording; a cursor at a
        // quarter of Off._max gives 2500.
        _parent.scroll().setVal(10000.0 * Off._cur._v / Off._max._v);
    }

    private void paintSelection(Graphics g)
    {
        if (selectionStart != 0 || selectionEnd != 0) {
            int zeroPos = xPos(0);
            // The selection is clipped to the x range of the first and last buffers, so drags that
            // run past the plotted data are highlighted only over the data.
            int selStart = Math.max(zeroPos, selectionStart);
            int selEnd = Math.min(xPos(_trendData._bufCnt - 1), selectionEnd);
            FontMetrics fontMetrics = g.getFontMetrics();
            int textHeight = fontMetrics.getLeading() + fontMetrics.getAscent() + fontMetrics.getMaxDescent();
            int selWidth = selEnd - selStart;
            // The highlight starts one text line below the time axis, which leaves room for the
            // time labels above it.
            int yPos = timeGraph.getHeight() + textHeight;
            int textSpace = fontMetrics.getMaxDescent();
            String txt1 = _trendData.buf2time(x2buf(selStart));
            String txt2 = _trendData.buf2time(x2buf(selEnd));
            // XOR the selection rectangle, then draw the time labels
            g.setXORMode(ApplicationModelWithPatient.model().getCurrentPatient().cDrag());
            g.fillRect(selStart, yPos, selWidth, getHeight() - yPos);
            g.setColor(TrendWindow.textColor());
            g.setPaintMode();
            g.setFont(E.Font10);
            int txt1w = fontMetrics.stringWidth(txt1);
            int txt2w = fontMetrics.stringWidth(txt2);
            int ex = fontMetrics.stringWidth("x");
            // The start label sits one "x" width left of the selection and never begins left of
            // the first buffer. The end label sits one "x" width to the right and is pulled back
            // so it stays inside the panel.
            int txt1Start = Math.max(selStart - txt1w - ex, zeroPos);
            int txt2Start = Math.min(selEnd + ex, getWidth() - txt2w);
            int y1 = yPos - textSpace;
            int y2 = y1;
            // When the two labels would overlap, as on a narrow selection, the second one moves
            // down one line.
            if (txt1Start + ex + txt1w > txt2Start) {
                y2 = y1 + textHeight; // Stagger second
            }
            g.drawString(txt1, txt1Start, y1);
            g.drawString(txt2, txt2Start, y2);
        }
    }

    // ---------------------------------------------------------------------
    @Override
    public void paintComponent(Graphics g)
    {
        // During a drag a negative buffer index is accepted; otherwise it is treated as an error.
        _wasDrag = isDragX();
        if (!_wasDrag && _trendData.getBufCur() < 0) {
            throw new RuntimeException("Impossible situation:  current buffer < 0");
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
        g.clearRect(0, 0, getWidth(), getHeight());
    }

    // ---------------------------------------------------------------------
    // keep the drag position within the graph range
    @Override protected void mouseDrag()
    {
        if (ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
            return;
        }
        // The dragged x is clamped between the first and last buffer positions before listeners
        // are told; admin or locked patients cannot drag at all.
        _dragX = S.range(xPos(0), xPos(_trendData._bufCnt - 1), _dragX);
        fireSelectionChanged();
        setDirty();
    }

    // ---------------------------------------------------------------------
    void mousePress(int _mouseX)
    {
        _trendData.setBufCur(x2buf(_mouseX));
        // The cursor offset becomes the window begin plus the index times the time unit. For
        // example, begin 0, unit 30 and index 4 give 120.
        Off._cur.set(_trendData.getBeg()._v + _trendData.getBufCur() * _trendData._timeUnit);

        // _dragX snaps to the chosen buffer's exact x, so the marker lines up with the data and
        // not with the raw mouse position.
        _mouseX = _dragX = xPos(_trendData.getBufCur());
        fireSelectionChanged();
        setDirty();
    }

    // ---------------------------------------------------------------------
    @Override protected void key(int kc, int mo)
    {
        // Only Ctrl changes behaviour here, and only for Home and End.
        boolean ctrl = (mo & KeyEvent.CTRL_MASK) != 0;

        int cur = _trendData.getBufCur();
        int off = _trendData.getBeg()._v;

        switch (kc) {
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_PAGE_DOWN: {
                int mins = _trendData.mins(); // scroll by window size
                // Page keys only move the candidate window begin `off`; the buffer index stays the
                // same, so the window shift is applied further down.
                off += Off.mins(mins) * (kc == KeyEvent.VK_PAGE_UP ? -1 : 1);

                break;
            }

            case KeyEvent.VK_END:
            case KeyEvent.VK_HOME:
                if (ctrl) {
                    // Ctrl+Home and Ctrl+End jump to the start or end of the whole recording;
                    // without Ctrl they only move the cursor inside the current window.
                    off = kc == KeyEvent.VK_HOME ? 0 : ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
                }
                else {
                    _trendData.setBufCur( kc == KeyEvent.VK_HOME ? 0 : _trendData._bufCnt - 1 );
                }
                break;

            case KeyEvent.VK_LEFT:
                _trendData.setBufCur( Math.max(_trendData.getBufCur() - 1, 0) );
                break;

            case KeyEvent.VK_RIGHT:
                _trendData.setBufCur( Math.min(_trendData.getBufCur() + 1, _trendData._bufCnt - 1) );
                break;

            default:
                // Unhandled keys return here, before any repaint.
                return;
        }

        // The new begin is clamped to the recording and rounded to a whole minute's offset before
        // it is used.
        off = S.range(0, currentPatient.tot()._v, off);
        off = S.divMult(off, Off.mins(1)); // Discard seconds

        if (cur != _trendData.getBufCur()) {
            Off._cur.set(_trendData.getBeg()._v + _trendData.getBufCur() * _trendData._timeUnit);
            // A single-step move repaints only a strip as wide as xPos(2) on the side the cursor
            // left, plus one pixel. Oxi data with sub-scans needs a full repaint instead.
            if (Math.abs( _trendData.getBufCur() - cur) == 1) {
                int x = xPos(cur);
                int w = xPos(2);
                if (_trendData.oxi6() ) {
                    setDirty(); // have sub-scans so need to repaint
                    // everything
                }
                else if (cur > _trendData.getBufCur() ) {
                    setDirty(x - w, _vertYb, w + 1, _vertYe - _vertYb);
                }
                else {
                    setDirty(x, _vertYb, w + 1, _vertYe - _vertYb);
                }
            }
            else {
                setDirty();
            }
        }
        else if (off < _trendData.getBeg()._v || off > _trendData.getEnd()._v) {
            _trendData.getBeg()._v = off;
            Off._cur.set(off);
            _trendData.updateData();
            setOld();
        }
        repaint();
    }

    /**
     * Snapshot of the current selection, or of the cursor when nothing is selected, as raw
     * offsets, minute-aligned offsets and oxi record indices for the marking methods.
     */
    class DragInfo
    {
        int _off1;
        int _off2;
        int _off1a;
        int _off2a;
        int _oxiRec1;
        int _oxiRec2;
        String _beg1;
        String _beg2;
        boolean _eof;

        // ---------------------------------------------------------------------
        DragInfo()
        {
            if (isDrag()) {
                // Each selection edge maps to its buffer and then to an offset; _beg2 is set only
                // in this branch.
                _off1 = _trendData.getBeg()._v + x2buf(selectionStart) * _trendData._timeUnit;
                _off2 = _trendData.getBeg()._v + x2buf(selectionEnd) * _trendData._timeUnit;
                _beg1 = Off.toStrRel(_off1, 14);
                _beg2 = Off.toStrRel(_off2, 14);
            }
            else {
                _off1 = _off2 = _trendData.getBeg()._v + _trendData._timeUnit * _trendData.getBufCur();
                _beg1 = Off.toStrRel(_off1, 14);
            }
            // The range is widened to whole minutes: the start is floored and the end is floored
            // and then extended by one minute, so a single cursor point still covers one full
            // minute.
            _off1a = S.divMult(_off1, Off.M1._v);
            _off2a = S.divMult(_off2, Off.M1._v) + Off.M1._v;
            _off2a = Math.min(_off2a, ApplicationModelWithPatient.model().getCurrentPatient().tot()._v);
            // oxi records are 6 seconds each
            _oxiRec1 = _off1a / Off.M1._v * 60 / 6;
            _oxiRec2 = _off2a / Off.M1._v * 60 / 6;
            // When the range reaches the end of the minute file, the oxi end becomes the oxi
            // record count and the end offset is set one minute past the last minute record.
            _eof = (_off2a >= Off.mins(ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().recordCount()));
            if (_eof) {
                if (_hasOxiData) {
                    _oxiRec2 = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().recordCount();
                }
                _off2a = Off.mins(ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().recordCount()) + Off.M1._v;
            }
        }
    }

    //
    // Marking content
    // 

    // ---------------------------------------------------------------------
    void artifactSPO2()
    {
        DragInfo d = new DragInfo();
        String buf;
        // Different start and end offsets mean a dragged range, which uses the two-time prompt;
        // otherwise the single-time prompt is used.
        if (d._off1 != d._off2) {
            buf = Format.sprintf(Symbol.YN_SPO2TrendArtifactDrag.getText(),
                                   new Parameters().add(d._beg1).add(d._beg2));
        }
        else {
            buf = Format.sprintf(Symbol.YN_SPO2TrendArtifact.getText(),new Parameters().add(d._beg1));
        }
        if (YesOrNoUtil.askAssumingNo(buf)) {
            ApplicationView.getInstance().getStatusBar().working();
            Rel.setDirty();
            if (_hasOxiData) {
                OxiFile.Record r = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().r();
                // Walks the oxi records from start to end and stops at the first record whose get
                // call returns non-zero. The one shared record buffer from r() gets the artifact
                // flag set and is written back at each index.
                for (int rec1 = d._oxiRec1; rec1 < d._oxiRec2 && (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().get(rec1) == 0); rec1++) {
                    r.setArtifact(true);
                    ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().put(rec1);
                }
            }
            ApplicationView.getInstance().getStatusBar().blank();
            setOld();
            setDirty();
            _trendData.updateData();
            clearSelection();
            repaint();
        }
    }

    // ---------------------------------------------------------------------
    void artifact()
    {
        // In the oxygen view, artifacts are marked on oxi records and not on beats or minute
        // records.
        if (getType() == TrendWindow.Type.Oxy) {
            artifactSPO2();
            return;
        }
        // User has selected an interval of time by click-dragging.  Ask
        // user if they want to mark this region as artifact
        DragInfo d = new DragInfo();
        String buf;
        if (d._off1 != d._off2) {
            buf = Format.sprintf(Symbol.YN_TrendArtifactDrag.getText(),
                                   new Parameters().add(d._beg1).add(d._beg2));
        }
        else {
            buf = Format.sprintf(Symbol.YN_TrendArtifact.getText(), new Parameters().add(d._beg1));
        }
        if (YesOrNoUtil.askAssumingNo(buf)) {
            ApplicationView.getInstance().getStatusBar().working();
            Rel.setDirty();
            Patient currentPatient2 = ApplicationModelWithPatient.model().getCurrentPatient();
            BeatFile beatFile = currentPatient2.getBeatFile();
            MinuteFile minuteFile = currentPatient2.getMinuteFile();
            int b1 = beatFile.beat(d._off1a);
            int b2 = beatFile.beat(d._off2a);
            // Every beat from b1 through b2, both included, is relabelled, so the count is b2 - b1
            // + 1.
            beatFile.relabel(b1, Morph.Artifact, b2 - b1 + 1);
            // clear the minute records of the marked range
            for (int o1 = d._off1a; o1 < d._off2a && (minuteFile.getOff(o1) == 0); o1 += Off.M1._v) {
                MinuteFile.MinuteRecord r = minuteFile.currentRecord();
                r._hr = r._svt = r._vtac = r._svpb = r._vpb = r._rrMax = r._rrMin = 0;
                minuteFile.put();
            }
            ApplicationView.getInstance().getStatusBar().blank();
            setOld();
            setDirty();
            _trendData.updateData();
            clearSelection();
        }
    }

    // ---------------------------------------------------------------------
    void desat(boolean on)
    {
        DragInfo d = new DragInfo();
        boolean drag = (d._off1 != d._off2);
        // The prompt key is built from the flags; for example, turning desaturation on over a
        // dragged range gives "YN.TrendDesatOnDrag".
        String fmt = Symbol.ensureSymbol("YN.TrendDesat" + (on ? "On" : "Off") + (drag ? "Drag" : "")).getText();
        String buf;
        if (drag) {
            buf = Format.sprintf(fmt, new Parameters().add(d._beg1).add(d._beg2));
        }
        else {
            buf = Format.sprintf(fmt, new Parameters().add(d._beg1));
        }
        if (YesOrNoUtil.askAssumingNo(buf)) {
            OxiFile.Record r = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().r();
            for (int rec1 = d._oxiRec1; rec1 < d._oxiRec2 && (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().get(rec1) == 0); rec1++) {
                r.setDesat(on);
                ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().put(rec1);
            }
            ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().getDesat(); // NOTE: maintain desat cache
            setOld();
            clearSelection();
        }
    }

    // ---------------------------------------------------------------------
    void afib(boolean enable)
    {
        logger.debug("Updating afib data");
        DragInfo d = new DragInfo();
        // Unlike the other marking methods, this one writes without asking for confirmation.
        MinuteFile minuteFile = currentPatient.getMinuteFile();
        for (int o1 = d._off1a; o1 < d._off2a && (minuteFile.getOff(o1) == 0); o1 += Off.M1._v) {
            MinuteFile.MinuteRecord r = minuteFile.currentRecord();
            
            // Flag 2 of each minute record in the range is set to the opposite of `enable`.
            r.set(2, !enable);
            minuteFile.put();
        }
        Rel.setDirty();
        setOld();
        setDirty();
        clearSelection(); // To set the screen dirty
        _trendData.updateData();
    }

    public int getAdjustedWindowWidth()
    {
        return _trendTreeZoomWidth;
    }

    public int getGraphWidth()
    {
        return graphWidth;
    }

    public void setGraphWidth(int graphWidth)
    {
        if (_trendData._bufCnt > 0) {
            // The x of the last buffer is published with the current layout before the new width
            // is stored; with no buffers nothing is published.
            int pos = _trendData._bufCnt - 1;
            Globals.getInstance().setTrendTimeEndLocation(xPos(pos));
        }
        
        this.graphWidth = graphWidth;
    }

    public void addOther(Component apneaGraph)
    {
        // Extra components are kept in a list, so they survive the child rebuild that a trend type
        // change triggers.
        otherComponents.add(apneaGraph);
        refreshGraphs(_parent, _trendData);
    }
}
