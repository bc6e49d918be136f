/*
 * Shows one event type at a time. The window holds a table of type names with per-type counts, a
 * strip pane beside the table, and below them an expand bar, a detail pane and a scroll bar.
 * Settings are kept in static fields that init fills from the patient's "h.Hist" section, so init
 * must run before the constructor, and the values carry over from one window to the next.
 * Selecting a table row calls setDiplayType, which switches SigT's current type, resets both panes
 * and the scroll range, and stores the choice on the patient. The scroll bar and _pane1 keep each
 * other in step through scrollSet and scrolling.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Bsrch;
import com.prinodex.h4j.E;
import com.prinodex.h4j.ExpB;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.SxgP;
import com.prinodex.share.Bool;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/** CriticalEventsWindow is the window for viewing critical events */
public class CriticalEventsWindow extends Mdi
{   public static CriticalEventsWindow t;
    /**
     * This is an index into SigT.T and also a table row, because T1 builds its rows in SigT.T
     * order.
     */
    private static int _type ;      // : Type last displayed (critical event index)
    /**
     * init clamps this to 0..SigT.Sort1._last and forces it to 2 when the enhanced option is
     * active.
     */
    private static int _sort ;      // : 0: 1 - by channel 24 - 24 hour
    /**
     * init clamps the saved value, so 5 becomes 10 and 90 becomes 60.
     */
    private static int _intr ;      // : interval, 10..60
    private static Bool _exp ;      // : last expand
    private static Color _axis;     // : grid color
    private static Color _text, _plot;  
    String[]  _combo;
    private CriticalEventsBar _bar ;    /// _bar is the analysis bar above the strip plane
    private CriticalEventsPane _pane ;  /// _pane is the strip plane (upper plane)
    private ExpB           _bar1 ;      /// _bar1 is the bar above the expanded _pane1
    private SxgP              _pane1 ;  /// _pane1 is the expanded part (lower part)
    private JTable _table ;             /// Display the table of selectable event names
    public CriticalEventsBar bar(){return _bar;}
    public CriticalEventsPane pane(){ return _pane;}
    public ExpB bar1(){return _bar1 ;}
    public SxgP pane1(){ return _pane1;}
    @Override protected Br barx() { return _bar ;}
    @Override protected Br barx1() { return _bar1 ;}
    @Override protected Graph panex() { return _pane ;}
    @Override protected Graph panex1() { return _pane1 ;}
    // type is the event type that is currently being displayed
    static int type() { return _type ;}
    // sort is the current sort order
    public static int sort() { return _sort ;}
    static int intr() { return _intr; }
    /**
     * Returns false while no window exists, so callers need not test t themselves.
     */
    public static boolean isDrag() { return t!=null && t._pane.isDrag();}
    /**
     * In black-and-white mode these three colour getters return black instead of the saved
     * colours.
     */
    static Color axis(){return H4JFrame.isBW()?Color.black:_axis ;}
    static Color text(){return H4JFrame.isBW()?Color.black:_text ;}
    static Color plot(){return H4JFrame.isBW()?Color.black:_plot ;}
    static final String Prefix = "Bar.Sig.";
    static boolean is24() {return _sort == SigT.Sort24._enumValue;}

    /**
     * Restores the expand state and prepares the patient's event file, strip file and search
     * before choosing a type. _bar is created before center() because the strip pane and the
     * table's width both read it. south() creates _bar1 before setInfo uses it.
     */
    public CriticalEventsWindow(Patient m)
    { super(m) ;
// when displaying from the start, fall back to the first label type that has events
      boolean atZero = Off._cur._v == 0;
        _expand = _exp ;     
        getMyPatient().getStEventFile().getMaxDevTime();
        getMyPatient().getStripFile().sortTime();
        Bsrch.searchAll() ;
        SigT.setT(SigT.T[_type], _sort);
        // A count below one means the saved type has no events, so a fallback is tried.
        if (SigT.count() < 1) {
            // The default is the last type index. When starting at offset zero, the listed labels
            // are tried in order and the loop stops at the first one with events. If that first
            // label has none and the second has three, _type becomes the second's index.
            _type = SigT.T.length - 1;
            if(atZero) {
                int[] label = { 17,20,22,94, 0};
                for(int i=0; i<label.length; i++) {
                    SigT t = SigT.getLabel(label[i]);
                    if (t != null) {
                        _type = SigT.t2ind(t);
                        SigT.setT(t, _sort);
                        if (SigT.count() > 0) break;
                    }
                }
            }
            else
                SigT.setT(SigT.T[_type], _sort);
        }
        // The scroll range equals the event count of the chosen type.
        _scroll.setMaximum(SigT.count());
        add(_bar = new CriticalEventsBar(this), BorderLayout.NORTH);
          add(center(), BorderLayout.CENTER);
        	add(south(), BorderLayout.SOUTH );
        _bar.setInfo(_bar1.info()); //let _bar have a ptr for editing
        // The strip pane gets its link to the detail pane only here, after south() has created it.
        _pane._pane1 = pane1();
        SigT.setAllCounts();
        // The StEvent control is shown only for label 81 with at least one event.
        _bar.getStEvent().setVisible(SigT._cur._label == 81 && SigT.count() > 0);
        setManyReady(_pane1);

        SwingUtilities.invokeLater(new Runnable() {  // to give the other guys a turn first
        public void run() { _pane.requestFocus();}});
    }
// Center contains the type table on the left and _pane on the right
    JPanel center()
    {   JPanel result = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1)); // FLOW
        Font font = S.h() > 1200 ? E.Font12 : E.Font10Bold;
        final JScrollPane scroll = new JScrollPane () {
            @Override public Border getBorder() { return null;}
            // The width is 130% of the time field's width, so 200 px gives 260; the height follows
            // the enclosing panel.
            @Override public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize(); // ctor first
                d.width = _bar.getTime().getWidth() * 130/100;
                d.height = result.getHeight();
                return d;
            }
        };
        // This empty override stops a selected row from being cleared, so one type always stays
        // selected.
        _table = new JTable(new T1()) {
            @Override public void removeRowSelectionInterval(int x, int y) {}
        };

        _table.setTableHeader(null);
        _table.setFont(font);
        _table.setShowGrid(false);

        _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _table.setCellSelectionEnabled(false);
        _table.setColumnSelectionAllowed(false);
        _table.setRowSelectionAllowed(true);
        // Clicking the table does not request focus, which leaves the keyboard focus where it was,
        // such as on _pane.
        _table.setRequestFocusEnabled(false);
        
        FontMetrics fontM = _table.getFontMetrics( _table.getFont()) ;
        TableColumnModel model = _table.getColumnModel();
        final DefaultTableCellRenderer colorRenderer = new DefaultTableCellRenderer() {
            // In the count column, zero or negative values are drawn black and positive values
            // red; non-Integer values use the default rendering.
            @Override public void setValue(Object o) {
                if (o instanceof Integer) {
                    Integer i = (Integer) o;
                    int val = (int) i;
                    setForeground(val < 1 ? Color.black : Color.red);
                    setText(val + "");
                }
                else super.setValue(o);
            }
        };
        // The column widths come from the table font's width of ten and seven 'm' characters.
        model.getColumn(0).setPreferredWidth(fontM.stringWidth(S.strSet('m', 10))) ;
        model.getColumn(1).setPreferredWidth(fontM.stringWidth(S.strSet('m', 7))) ;
        model.getColumn(1).setCellRenderer(colorRenderer);
        colorRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        // The row is selected before the listener is attached, so construction does not fire
        // handleTypeChange.
        setTypeRow(type()); // keep from 'type' field
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override public void valueChanged(ListSelectionEvent e) { handleTypeChange(); }
        });
        scroll.setViewportView(_table);
        // Scrolls the table so the selected type's row is in view.
        _table.scrollRectToVisible(_table.getCellRect(type(), 0, true));
        _pane = new CriticalEventsPane(this,getMyPatient(), _bar) {
            @Override public Dimension getPreferredSize() { //prevent unnecessary scroll bar
                Dimension d = super.getPreferredSize();
                // The pane takes the frame width minus the table's scroll pane and 20 px, and one
                // pixel less than the panel height, so no scroll bar appears.
                d.width =H4JFrame._cont.getWidth() - scroll.getWidth()- 20;
                d.height = result.getHeight() -1;
                return d;
            }};
        result.add(scroll);
        result.add(_pane);
        return result;
    }
// South contains bar1 & pane1 as well as _scroll to right
    JPanel south()
    {   final JPanel result = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                Dimension d = super.getPreferredSize(); // ctor first
                int pct = S.h() <= 768 ? 62:65;
                d.height = H4JFrame._cont.getHeight()*pct/100;
                return d;}
            };
        // Admin or locked patients get the bare bar; others get it wrapped by Bar.addRel.
        if(getMyPatient().isAdminOrLocked())
            result.add(_bar1 = new ExpB(this),BorderLayout.NORTH);
        else
            result.add(Bar.addRel(_bar1 = new ExpB(this)), BorderLayout.NORTH);
        result.add(_pane1 = new SxgP(this, getMyPatient(), _bar1, !expand()), BorderLayout.CENTER);
        result.add(_scroll,BorderLayout.EAST);
        // The getHrStBoth control is visible only in expanded mode.
        t.bar1().getHrStBoth().setVisible(expand());
        if (!getMyPatient().isAdminOrLocked()) Bar.rel().test123();
        return result;
    }
    /**
     * Stores the new order, re-sorts the current type, moves its index to the current offset,
     * marks the strip pane for redraw and returns the order it stored.
     */
    int sort(int v) //0: 1 - by channel 24 - 24 hour
    {   _sort = v;     
        SigT._cur.resort(_sort);
        SigT._cur.setInd(Off._cur._v, true);  // strip & seg
        _pane.setOld();
        revalidate();
        return _sort;
    }
/// Call init(Patient p) before making the first CriticalEventsWindow t.
    public static void init(Patient p)
    {   Sect s = p.getSection("h.Hist");
        int type = S.range(0, SigT.Types.length-1, s.intValue("Type"));
        SigT t = SigT.getLabel(SigT.Types[type]._label);
        if(p.getSelectedEventType() < 0)
            p.setSelectedEventType(t==null? SigT.T.length-1 : SigT.t2ind(t));
        _type = p.getSelectedEventType();
        _exp = new Bool(s.booleanValue("Expand"));
        // Out-of-range sort and interval values are replaced by the nearest bound.
        _sort = S.range(0, SigT.Sort1._last, s.intValue("Sort",Sect.EFieldReturnBehavior.Fake));
        _intr = S.range(10, 60, s.intValue("interval", Sect.EFieldReturnBehavior.Fake));
        _axis = s.color("Grid");
        _text = s.color("Text");
        _plot = s.color("Graph");
            // Enhanced mode replaces any saved sort with 2.
            if (Opt.optInstance.isEnhanced())
                _sort = 2;
    }
// scrollSet is called with a change in _pane1
    @Override public void scrollSet()
    { if (!_scroll.wasDrag())
            _scroll.setVal(_pane1.cur());
    }
// scrolling is called when user move scroll bar
    @Override protected void scrolling(boolean drag, int val, Off off)
    {
        // During a drag with many strips shown, moves that stay inside [manyBeg,
        // manyBeg+many().length) are ignored. For example, with manyBeg 10, six shown and cur 12,
        // a drag to 14 is ignored while 16 or 9 is acted on. With a single strip shown, positions
        // at or past manyTotal are ignored.
        if (drag) {
            if (_pane1.isMany()) {
                if (val > _pane1.cur() && val < _pane1 .manyBeg() + _pane1 .many().length ||
                    val < _pane1.cur() && val >= _pane1 .manyBeg())
                { return ; } // wait for drag after move out of range
            }
            else if (val >= _pane1.manyTotal())
            { return ; }
            // The raw position goes through manyGetCur, and the result is written to both the
            // scroll bar and _pane1.
            val = _pane1.manyGetCur(val);
            _scroll.setVal(val);
            _pane1._cur = val;
            _pane1 .setOld();
        }
        else { 
            // A click outside the thumb becomes a page-up or page-down key on _pane1, chosen by
            // comparing the new value with the previous one.
            if (!_scroll.wasDrag())
                _pane1.key(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
            _scroll.setDrag(false);
       }
    }
    /**
     * A read-only two-column model with one row per SigT.T entry: the type text and an Integer
     * count that starts at zero.
     */
    class T1 extends AbstractTableModel
    {   String[] _cols = { "Type", "Yaxis" };
        Object[][] _data = new Object[ SigT.T.length ][_cols.length];
        @Override public int getColumnCount() { return _cols.length ;}
        @Override public String getColumnName(int c) { return "" ;}
        /**
         * The column class is read from row 0, so at least one type must exist.
         */
        @Override public Class<?> getColumnClass(int c) { return getValueAt(0,c).getClass() ;}
        @Override public int getRowCount() { return _data.length ;}
        @Override public Object getValueAt(int r, int c) { return _data [r][c];}
        @Override public boolean isCellEditable(int r, int c) {return false; }
        T1()
        { for (int i = 0; i < _data .length; i++)
            {   Object[] d = _data [i];
                d[0] = SigT.T[i].text();
                d[1] = new Integer(0);
            }
        }
        @Override public void setValueAt(Object v, int r, int c)
        { if (r < _data.length ) {
                _data [r][c] = v ;
                fireTableCellUpdated(r, c);
          }
        }
    }
    /**
     * Switches SigT to type v at its home index and resets both panes. The scroll range becomes
     * the new count, with _pane1 starting at SigT._sortInd.
     */
    int setDiplayType(int v)
    { _type = v ;
      SigT.setT(SigT.T[_type], _sort);
      SigT._cur.setHome();
      _pane.setOld();
      _scroll.setMaximum(SigT.count());
      _pane1._cur = SigT._sortInd;
      _pane1._wasRel = false;
      _pane1 .setOld();
      if (!getMyPatient().isAdminOrLocked())  Bar.rel().test123();
// change the table selection
      setTypeRow(_type);
      myPatient.setSelectedEventType(_type);
      // The Keep control is hidden for label 83, and the StEvent control is shown only for label
      // 81.
      if(_bar.getKeep() != null) _bar.getKeep().setVisible(SigT._cur._label != 83);
      _bar.getStEvent().setVisible(SigT._cur._label == 81);
      return _type ;
    }
// on change of selection in the type table
    public void handleTypeChange()
    {   int sel = _table.getSelectedRow();
        // The value -1 means no selection. Skipping the current type stops the setTypeRow call
        // inside setDiplayType from looping back here.
        if(sel > -1 && sel != type() ) {  // program can set same
            if(Bar.rel() != null) Bar.rel().undoEnable(false);
            setDiplayType(sel) ;
            _bar.sortRunTod();}
    }
// select the table row of the given type
    void setTypeRow(int row) {
        if(_table == null) return;
        // Skips rows out of range and the row already selected, so no redundant selection event
        // fires.
        if (row > -1 && row < _table.getRowCount() && row != _table.getSelectedRow())
            _table.setRowSelectionInterval(row, row); }

// set the count shown in the table for the given row
    void setTypeCount(int row, int value)
    {   if(_table == null) return;
        if (row > -1 && row < _table.getRowCount())
            _table.setValueAt(new Integer(value), row, 1); }

// called when a strip is kept
    public void keep()
    {   for(int i=0; i<SigT.T.length; i++)
            if(SigT.T[i]._label == 83) {
                setTypeCount(i, ++SigT._counts[83]);
                getMyPatient().getStripFile().sortTime();
                break;
        }
        _pane1 .setOld();
    }
}
