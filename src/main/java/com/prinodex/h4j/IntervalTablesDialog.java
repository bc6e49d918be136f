/*
 * Shows interval tables for one patient: hour summaries, an ST event list, oximetry tables and
 * medication tables read from files, and can print them. The constructor sizes its layout from the
 * "Table" section of the hour.ini resource, builds the panel and a list of table names. Each list
 * selection runs columnSetup, which installs one of the models THour, TStevent, TOxi or TMed in
 * the single JTable. Selecting a table row moves the shared Off._cur cursor, and the edit, zero,
 * add and del buttons open editors and rebuild the model after a save. Printing walks the selected
 * list entries, switching tables through columnSetup as each one's pages run out. The static
 * _listCur and _listHin fields and Hin's static arrays carry state across dialog instances.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.AnalSave;
import com.prinodex.share.IntList;
import com.prinodex.share.Key;
import com.prinodex.share.MDate;
import com.prinodex.share.MDialog;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.MultilineHeaderRenderer;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.TableRow;
import com.prinodex.share.UIDescription;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.ui.UIPersister;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class IntervalTablesDialog extends MDialog implements Printable {
    /**
     * Values for _oxiType, set in columnSetup; each one is also the row index into TOxi.Cols.
     */
    static final int OxiSatHr = 0, OxiSat = 1, OxiHr = 2, OxiDesat = 3;
    /**
     * Control names that _res.findButtonControl looks up; a control missing from the layout gives
     * null, so every use below checks for null first.
     */
    static final String F_Edit = "edit", F_Zero = "zero", F_Add = "add", F_Del = "del";
    /**
     * Index into Hin._list and Hin._tables of the table shown. It is static, so a new dialog
     * reopens the table that was shown last.
     */
    static int _listCur = 0;
    /**
     * A caller may set this before construction to preselect a table; the constructor matches it
     * by reference against Hin._tables and then clears it.
     */
    public static Hin[] _listHin = null;
    
    final boolean _isLock;
    final int _beg;
    final JTable _table;
    final JTable _totTab = null;
    /**
     * Suffix that initOxi appends to a list label to mark its table as having no rows.
     */
    final String _empty;
    final String _totTxt;
    int _curRow = 0;
    int _oxiType;
    int _medType;
    /**
     * Row last selected in the hour table and in the ST table; columnSetup saves the current row
     * here before it switches models and restores it afterwards.
     */
    int _prevHourRow, _prevStRow;
    String[] _colH;
    JList _list;
    JScrollPane _scroll, _totScr;
    /**
     * Flat list of desaturation pairs: entry 2i is the begin and 2i+1 the end of pair i.
     */
    IntList _desat;
    Pr _pr;
    TableRow _tableRow;
    JButton _edit, _zero, _add, _del;
    /**
     * Set by stAdd and stDel; shutdown writes the ST events back only when this is true.
     */
    boolean _stDirty;
    Patient currentPatient;

    public IntervalTablesDialog(Patient currentPatient, boolean modal) {
        // The stream feeds the Key parser below; the "Table" section's raw lines become the dialog
        // description after two of them are rewritten.
        final InputStream rsc = getClass().getResourceAsStream(S.getResourceLocator("hour.ini"));
        _empty = " " + Symbol.Hour_Table_Empty.getText();
        _totTxt = Symbol.Hour_Table_Col_Total.getText();
        this.currentPatient = currentPatient;
        _isLock = currentPatient.isAdminOrLocked();
        _beg = currentPatient.beg()._v;

        Key k = new Key(rsc, "hour.ini");
        String[] dlg = k.getSection("Table").getRawLinesArray(); // -- init dialog
        // removeRowSelectionInterval is a no-op here, so any call that would clear a range of
        // selected rows leaves the selection as it is.
        _table = new JTable () {
            @Override
            public void removeRowSelectionInterval(int i0, int i1)  {
            }
        };
        // Hin.init must run before Hin.read, and both must run before sizing, because the sizing
        // reads Hin._list.length.
        Hin.init(_empty);
        if(!modal) {
            ApplicationView.getRoot().setComponent(this);
        }
        Hin.read();
        // -- pass new size
        final int min = S.h() > 2000 ? 50 : 28;
        // Visible rows are n capped at min, and n is the larger of list entries + 4 and hour
        // records + 2. With 20 entries and 24 records, n = max(24, 26) = 26, so the scroll field
        // height is 26.0. With n = 8, 8 < 10, so f = 1.05 and the height is 8.4.
        int n = Math.max(Hin._list.length + 4, currentPatient.getHourFile().recordCount() + 2);
        for(int i = 0; i < dlg.length; i++) {
            if(dlg[i].indexOf("scroll") > -1) {
                double f = 1.0;
                if(Math.min(n, min) < 10) f += 0.05;
                // Only the first line containing "scroll" is rewritten; the break stops the search
                // there.
                dlg[i] = "Field = 2 2 80 " + (f * Math.min(n, min)) + " Scroll  scroll -";
                break;
            }
        }
        for(int i = 0; i < dlg.length; i++) {
            if(dlg[i].indexOf("list") > -1) {
                // The list field is made two rows taller than the number of table names.
                dlg[i] = "Field = 83 3 14 " + (Hin._list.length + 2) + " List  list -";
                break;
            }
        }
        defaultPanel(new UIDescription(dlg));
        _edit = _res.findButtonControl(F_Edit, false);
        _zero = _res.findButtonControl(F_Zero, false);
        _add = _res.findButtonControl(F_Add, false);
        _del = _res.findButtonControl(F_Del, false);
        // initOxi must run before the JList is built at the list call below, because it may change
        // a label in Hin._list that the list displays.
        initColH();
        initTable();
        initOxi();
        if(!modal) {
            H4JFrame.instance.addRightButton(_table);
        }
        _scroll = _res.scroll("scroll", true);
        _scroll.setViewportView(_table);
        // Matching is by array identity, not by contents.
        if(_listHin != null) {
            for(int i = 0; i < Hin._tables.length; i++) {
                if(Hin._tables[i] == _listHin) {
                    _listCur = i;
                    break;
                }
            }
            _listHin = null;
        } else if(_listCur >= Hin._list.length) {
            // The saved index may point past a list that has since become shorter; it falls back
            // to the first table.
            _listCur = 0;
        }
        _list = _res.list("list", Hin._list, Hin._list[_listCur], true);
        _list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        _list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // columnSetup runs only when the selected index differs from _listCur. columnSetup
                // itself updates _listCur, so repeated events for the same entry do nothing.
                if(_list.getSelectedIndex() > -1 && _listCur != _list.getSelectedIndex()) columnSetup();
            }
        });
        // Builds the first table explicitly; the listener above only fires on a later change.
        columnSetup();
        H4JFrame.instance.centerChildDialog(this);
        setModal(modal);
        setVisible(true);
        UIPersister.persist(this, HolterApplicationModel.model().getPersistanceCookie("Tables"));
    }

    /**
     * Configures single-row selection and finds the rows that contain the current cursor. The hour
     * and ST rows found here become the rows that columnSetup selects first.
     */
    void initTable ()  {
        _table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        _table.setCellSelectionEnabled(false);
        _table.setColumnSelectionAllowed(false);
        _table.setRowSelectionAllowed(true);
        _table.getTableHeader().setReorderingAllowed(false);
        _table.setPreferredScrollableViewportSize(new Dimension(1000, 1000));
        _table.setRequestFocusEnabled(false);
        // -- find hour and st index
        for(int i = currentPatient.getHourFile().recordCount() - 1; i > -1; i--) {
            // The scan runs from the last hour record down and keeps the first one whose start is
            // at or before the cursor. r's fields are read after each get(i). Example: starts 0,
            // 36000, 72000 and a cursor at 50000 give row 1.
            HourFile.R r = currentPatient.getHourFile().r();
            currentPatient.getHourFile().get(i);
            if(Off._cur._v >= r._timeBeg) {
                _prevHourRow = i;
                break;
            }
        }
        // The first ST event whose onset-to-end span, converted by Off.tenths, contains the cursor
        // is chosen. If none matches, _prevStRow stays 0.
        for(int i = 0; i < currentPatient.getStEventFile().recordCount(); i++) {
            STeventFile.R r = currentPatient.getStEventFile().r();
            currentPatient.getStEventFile().get(i);
            if(Off._cur._v >= Off.tenths(r.getOnset()) && Off._cur._v <= Off.tenths(r.getEnd())) {
                _prevStRow = i;
                break;
            }
        }
        // Every selection change sends the new row to tableRowChanged, which may move the cursor.
        _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                tableRowChanged(_table.getSelectedRow());
            }
        });
        // Double-click editing is wired only when the layout has an edit button and the patient is
        // not locked.
        if(_edit != null) {
            if(!_isLock) {
                _table.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if(e.getClickCount() == 2) editZero(true);
                    }
                });
            }
        }
    }

    void hackStEmpty() {
        // Overwrites the current list label with the ST list text, then repaints so the list shows
        // it.
        Hin._list[_listCur] = Symbol.Hour_List_St.getText();
        _list.repaint();
    }

    /**
     * With oximetry data present, loads the desaturation pairs. When there are none, the
     * desaturation table's list label gets the _empty suffix. If no table matches, index 3 is the
     * default.
     */
    void initOxi() {
        if(!currentPatient.getOxiFile().hasData()) return;

        _desat = currentPatient.getOxiFile().getDesat();
        if(_desat.size() < 1) { // -- mark the desaturation table as empty
            int ind = 3;
            for(int i = 0; i < Hin._list.length; i++) {
                if(Hin._tables[i] == Hin.TableOxiDesat) {
                    ind = i;
                    break;
                }
            }
            Hin._list[ind] += _empty;
        }
    }

    /**
     * Moves the shared cursor to follow the selected row, for hour and ST tables only. For an hour
     * row the interval runs from its start to one before the next row's start, or to Off._max._v
     * for the last record. Example: starts 36000 and 72000 give [36000, 71999]; a cursor at 50000
     * stays, one at 80000 moves to 36000. The total row, at index recordCount, returns before
     * anything happens. An ST row always moves the cursor to the event onset.
     */
    void tableRowChanged(int row) {
        if(row < 0) return;
        TableModel m = _table.getModel();
        if(!(m instanceof THour) && !(m instanceof TStevent)) return;

        if(m instanceof THour) {
            HourFile.R r = currentPatient.getHourFile().r();
            if(row >= currentPatient.getHourFile().recordCount()) return;
            currentPatient.getHourFile().get(row);
            int beg = r._timeBeg, end = Off._max._v;
            if(row < currentPatient.getHourFile().recordCount() - 1) {
                currentPatient.getHourFile().get(row + 1);
                end = r._timeBeg - 1;
            }
            if(Off._cur._v < beg || Off._cur._v > end) {
                Off._cur.set(beg);
            }
        } else if(m instanceof TStevent) {
            if(row >= currentPatient.getStEventFile().recordCount()) return;
            STeventFile.R r = currentPatient.getStEventFile().r();
            currentPatient.getStEventFile().get(row);
            Off._cur.set(Off.tenths(r.getOnset()));
        }
    }

    /**
     * On close of the desaturation table, the cursor jumps to the begin of the first selected pair
     * (entry a[0] * 2). Unsaved ST changes are written, then a non-modal dialog is removed from
     * the root view, undoing the setComponent call in the constructor.
     */
    @Override
    public void shutdown() {
        if(Opt.optInstance.isBasicWithOxiData() && _oxiType == OxiDesat && _table.getModel() instanceof TOxi) {
            int a[] = _table.getSelectedRows();
            if(a.length > 0) {
                Off._cur.set(_desat.getInt(a[0] * 2));
            }
        }
        if(_stDirty) {
            AnalSave.stEvents(currentPatient, null);
        }
        super.shutdown();
        if(!isModal()) {
            ApplicationView.getRoot().removeDialog();
        }
    }

    /**
     * Builds the row labels for hour-based tables: a 3-wide record number and the record start
     * plus _beg, followed by one final total label. The array is one longer than the record count,
     * which gives THour its extra total row.
     */
    private void initColH ()  {
        final int recCnt = currentPatient.getHourFile().recordCount();
        HourFile.R r = currentPatient.getHourFile().r();
        _colH = new String[recCnt + 1];
        for(int i = 0; i < recCnt; i++) {
            currentPatient.getHourFile().get(i);
            _colH[i] = S.ltoa(i+1,3) + "  " + Off.toStr(r._timeBeg + _beg, 14);
        }
        _colH[recCnt] = _totTxt;
    }

    /**
     * Switches the table to the list's selected entry. The previous selection is saved only when
     * _tableRow is set, so a model has already been installed. Table kinds are recognised by
     * reference. Oxi and med tables are one-element arrays holding OxiDummy or MedDummy, and a med
     * table's position in Hin.TableMed becomes _medType.
     */
    void columnSetup() {
        boolean setEdit = false;
        boolean isHour = false;
        boolean isOxi = false;
        if(_tableRow != null) {
            TableModel m = _table.getModel();
            int row = _table.getSelectedRow();
            if(m instanceof TStevent) _prevStRow = row;
            else if(m instanceof THour) _prevHourRow = row;
        }
        // getSelectedIndex returns the lowest index of a multiple selection, so the first selected
        // table is shown.
        _listCur = _list.getSelectedIndex();
        Hin[] table = Hin._tables[_listCur];
        if(table == Hin.TableSt) {
            colStevent();
        } else if(table.length == 1 && table[0] == Hin.OxiDummy) {
            // _oxiType must be set before colOxi, because the TOxi constructor and column methods
            // read it.
            if(table == Hin.TableOxiSatHr) {
                _oxiType = OxiSatHr;
            } else if(table == Hin.TableOxiSat) {
                _oxiType = OxiSat;
            } else if(table == Hin.TableOxiHr) {
                _oxiType = OxiHr;
            } else if(table == Hin.TableOxiDesat) {
                _oxiType = OxiDesat;
            }
            isOxi = true;
            colOxi();
        } else if(table.length == 1 && table[0] == Hin.MedDummy) {
                // The matching position in Hin.TableMed selects which annotation table file
                // initMed loads.
                for(int i = 0; i < Hin.TableMed.length; i++) {
                    if(Hin.TableMed[i] == table) {
                        _medType = i;
                        initMed();
                        break;
                    }
                }
        } else {
            colHour();
        }
        colTot();
        // Only hour and ST tables get a restored selection. The saved row passes through S.range
        // with bounds 0 and the last row index before it is selected.
        if(_table.getRowCount() > 0) {
            TableModel m = _table.getModel();
            if(m instanceof TStevent || m instanceof THour) {
                int row = m instanceof TStevent ? _prevStRow : _prevHourRow;
                isHour = m instanceof THour;
                setEdit = true;
                row = S.range(0, _table.getRowCount() - 1, row);
                _table.setRowSelectionInterval(row, row);
            }
        }
        // Edit shows when unlocked and not oxi, and for an hour table only when it has rows. Zero
        // needs an hour table with rows. Add and del appear only for the ST table.
        if(_edit != null) {
            _edit.setVisible(!_isLock && !isOxi && (!isHour || setEdit));
        }
        if(_zero != null) {
            _zero.setVisible(!_isLock && isHour && setEdit);
        }
        if(_add != null) {
            _add.setVisible(!_isLock && table == Hin.TableSt);
        }
        if(_del != null) {
            _del.setVisible(!_isLock && table == Hin.TableSt);
        }
    }

    void colTot() {
        // The total strip appears only with a row header and when _colH ends in the total label.
        // Its first column fits that label; each following column copies the width of the
        // main-table column one to its left.
        if(_totTab == null) return;
        if(_scroll.getRowHeader() == null || _colH.length < 2
                || !_colH[_colH.length - 1].equals(_totTxt)) {
            _totTab.setVisible(false);
            return;
        }
        _totTab.setVisible(true);
        _totTab.setModel(new TTot(_table.getColumnCount() + 1));
        TableColumnModel a = _table.getColumnModel();
        TableColumnModel b = _totTab.getColumnModel();
        FontMetrics fontM = _totTab.getFontMetrics(_totTab.getFont());
        b.getColumn(0).setPreferredWidth(fontM.stringWidth(_colH[_colH.length - 1]));
        for(int i = 1; i < _totTab.getColumnCount(); i++) {
            b.getColumn(i).setPreferredWidth(a.getColumn(i - 1).getPreferredWidth());
        }
    }

    /**
     * Installs the row header from _colH and an hour model with one row per label, including the
     * total row. Each header gets a multiline renderer. Comment columns are widened to max(8, 25)
     * digit widths, so 25 digits.
     */
    void colHour() {
        _tableRow = TableRow.setColumn(_table, _scroll, _colH);
        _table.setModel(new THour(_colH.length));
        TableColumnModel a = _table.getColumnModel();
        FontMetrics fm = _table.getFontMetrics(_table.getFont());
        int digitWidth = fm.stringWidth("9"), digitWidth8 = digitWidth * 8;
        Hin[] __table = Hin._tables[_listCur];
        for(int i = 0; i < _table.getColumnCount(); i++) {
            String s = _table.getColumnName(i);
            int x = fm.stringWidth(s) + digitWidth * 3;
            TableColumn column = a.getColumn(i);
            column.setHeaderRenderer(new MultilineHeaderRenderer(s));
            if(__table[i] == Hin.Comment) {
                x = digitWidth * 25;
                column.setPreferredWidth(Math.max(digitWidth8, x));
            }
        }
    }

    void colStevent() {
        final int recCnt = currentPatient.getStEventFile().recordCount();
        // The row header gets at least one row, even when there are no ST events.
        _tableRow = TableRow.setColumn(_table, _scroll, Math.max(1, recCnt));
        _table.setModel(new TStevent());
        TableColumnModel a = _table.getColumnModel();
        for(int i = 0; i < _table.getColumnCount(); i++) {
            String s = _table.getColumnName(i);
            TableColumn column = a.getColumn(i);
            column.setHeaderRenderer(new MultilineHeaderRenderer(s));
        }
    }

    // -- put sat [ Min Avg Max ] and hr [ Min Avg Max ]
    void colOxi() {
        // Only the combined SatHr view gets Min/Avg/Max row labels; the others drop the row
        // header. The desaturation table gets a numbered row header, added after the model exists
        // because it needs the row count.
        if(_oxiType == OxiSatHr) {
            String[] cx = {"Min", "Avg", "Max"};
            final String[] cols = new String[cx.length];
            for(int i = 0; i < cx.length; i++) {
                cols[i] = Symbol.ensureSymbol("Oxi.Table.Row." + cx[i]).getText();
            }
            _tableRow = TableRow.setColumn(_table, _scroll, cols);
        } else {
            _scroll.setRowHeaderView(null);
        }
        _table.setModel(new TOxi());
        if(_oxiType == OxiDesat && _table.getRowCount() > 0) {
            _tableRow = TableRow.setColumn(_table, _scroll, _table.getRowCount());
        }
    }

    /**
     * Loads medication table _medType as lines. Each line drops the text up to and including its
     * first comma (all of it is kept if there is none) and is split on commas. The first line is
     * the header; the rest are data. Multiline headers are used when the header contains a
     * backtick, or has more than 5 columns with any longer than 9 characters.
     */
    void initMed() {
        String s[] = S.file2array(Ann.t.table(_medType), true, false);
        Parse[] p = new Parse[s.length - 1];
        Parse head = null;
        boolean multiCol = false;
        for(int i = 0, ind; i < s.length; i++) {
            String l = s[i];
            ind = l.indexOf(',');
            final Parse par = new Parse(l.substring(ind + 1), ",");
            if(i == 0) {
                head = par;
            } else {
                p[i - 1] = par;
            }
        }
        if(head.buf().indexOf('`') > -1) {
            multiCol = true;
        } else if(head.cnt() > 5) {
            for(int i = 0; i < head.cnt(); i++) {
                if(head.get(i).length() > 9) {
                    multiCol = true;
                    break;
                }
            }
        }
        _table.setModel(new TMed(p, head, multiCol));
        _tableRow = TableRow.setColumn(_table, _scroll, _colH);
        if(!multiCol) return;
        final TableColumnModel a = _table.getColumnModel();
        for(int i = 0; i < head.cnt(); i++) {
            String v = _table.getColumnName(i);
            TableColumn column = a.getColumn(i);
            column.setHeaderRenderer(new MultilineHeaderRenderer(v));
        }
    }
    
    @Override
    public boolean action1(Object activeControl) {
        // Dispatches button presses by control identity; true is returned for every control.
        if(activeControl == _edit) {
            editZero(true); // edit
        } else if(activeControl == _zero) {
            editZero(false); // zero
        } else if(activeControl == _add) {
            stAdd();
        } else if(activeControl == _del) {
            stDel();
        }
        return true;
    }
    /**
     * Opens the ST or hour editor, or the zero dialog, for the selected row. After a save, the ST
     * model is rebuilt from the file, while hour tables only re-read Hin, because THour fetches
     * its values live from Hin. The same row is then reselected.
     */
    private void editZero(boolean edit) {
        int row = getSelRow();
        final TableModel model = _table.getModel();
        if(row > -1) {
            if(edit) {
                if(model instanceof TStevent) {
                    new STedit(row, this);
                } else {
                    new HourEdit(row);
                }
            } else {
                new HourZero(row);
            }
            requestFocus();
            if(MDialog.saved()) {
                if(model instanceof TStevent) {
                    colStevent();
                } else {
                    Hin.read();
                }
                _table.repaint();
                _table.revalidate();
                _table.setRowSelectionInterval(row, row);
            }
        }
    }
    private void stAdd() {
        // Row -1 asks STedit for a new event. After a save the model is rebuilt and the last row
        // is selected.
        new STedit(-1, this);
        requestFocus();
        if(MDialog.saved()) {
            colStevent();
            _stDirty = true;
            _table.repaint();
            _table.revalidate();
            _table.setRowSelectionInterval(_table.getRowCount() - 1, _table.getRowCount() - 1);
        }
    }
    private void stDel() {
        int row = getSelRow();
        // After the delete the selection moves to the same index, or to the new last row. Nothing
        // is selected when the table becomes empty.
        if(row > -1) {
            currentPatient.getStEventFile().del(row);
            colStevent();
            _stDirty = true;
            _table.repaint();
            _table.revalidate();
            row = Math.min(row, _table.getRowCount() - 1);
            if(row > -1) _table.setRowSelectionInterval(row, row);
        }
    }
    private int getSelRow() {
        // Returns the selected row, or -1 when none is selected. In an hour table the last row is
        // the total row, so selecting it also gives -1, with a beep.
        int result = _table.getSelectedRow();
        TableModel model = _table.getModel();
        if(result < 0) {
            S.err("$Err.Hour.NoRowsSelected");
        } else if(model instanceof THour && result >= _table.getRowCount() - 1) {
            result = -1;
            S.beep();
        }
        return result;
    }

    // HOUR TABLE
    class THour extends AbstractTableModel {
        /**
         * Hour model over the Hin column list captured at construction, so it keeps the table that
         * was current when it was made. Values come from Hin.getTableValue by row and column
         * entry. getColumnClass takes the class from row 0.
         */
        static final String ColPref = "Hour.Table.Col.";
        final Hin[] _table = Hin._tables[_listCur];
        final int _hrVTAC, _hrSVT;
        final int _nr;

        public int getColumnCount() { return _table.length; }
        public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
        public int getRowCount() { return _nr; }
        public Object getValueAt(int r, int c) { return Hin.getTableValue(r, _table[c]); }
        public boolean isCellEditable(int r, int c) { return false; }

        THour(int recCnt) {
            _hrVTAC = currentPatient.sectionZero().intValue("HRateVTAC");
            _hrSVT = currentPatient.sectionZero().intValue("HRateSVT");
            _nr = recCnt;
        }
        public String getColumnName(int col) {
            // For the Srun and Vrun tables, columns 0 to 4 get an HRlt prefix and later ones HRge,
            // each followed by the threshold from the patient's section zero and a line break.
            // Example: column 2 of TableSrun with HRateSVT 120 gives the HRlt text, then "120\n"
            // and the name. AF columns skip the prefix.
            String key, result = Symbol.ensureSymbol(ColPref + _table[col]._desc).getText();

            if((_table[col] == Hin.EventsAF) || (_table[col] == Hin.TimeAF)) return result;

            if(_table == Hin.TableSrun || _table == Hin.TableVrun) {
                int hr = _table == Hin.TableSrun ? _hrSVT : _hrVTAC;
                key = ColPref + (col <= 4 ? "HRlt" : "HRge");
                result = Symbol.ensureSymbol(key).getText() + hr + "\n" + result;
            }
            return result;
        }
        public void setValueAt(Object value, int row, int col) {
            // Writes straight into Hin's shared data, then recomputes totals so the total row
            // stays in step.
            Hin._obj[row][_table[col]._index] = value;
            Hin.totals();
            IntervalTablesDialog.this.repaint();
        }
    }

    // STEVENT
    class TStevent extends AbstractTableModel {
        /**
         * Column keys, in the same order as the indices filled in the constructor; header text
         * comes from symbols under ColPref.
         */
        final String[] Cols = {"Ch", "Onset", "End", "Duration", "MaxHr", "MaxDevTime", "MaxDevHr", "MaxDevStDev", "MaxDevIso", "MaxDevSlope", "Integral"};
        static final String ColPref = "ST.Table.Col.";
        final int _nr;
        Object[][] _obj;

        public int getColumnCount() { return Cols.length; }
        public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
        public int getRowCount() { return _nr; }
        public Object getValueAt(int r, int c) { return _obj[r][c]; }
        public boolean isCellEditable(int r, int c) { return false; }

        TStevent() {
            _nr = currentPatient.getStEventFile().recordCount();
            // With no events, _obj stays null; the row count of 0 keeps Swing from reading cells.
            if(_nr == 0) return;
            STeventFile.R r = currentPatient.getStEventFile().r();
            _obj = new Object[_nr][getColumnCount()];
            for(int i = 0; i < _nr; i++) {
                currentPatient.getStEventFile().get(i);
                // Deviations are scaled by 100 / 8 and cut toward zero to hundredths. Example:
                // _maxDevSt = -13 gives -162.5, ceil gives -162, so -1.62. The integral uses its
                // absolute value, so it is never negative.
                double maxDevSt = 100.0 * r._maxDevSt / 8.0;
                double maxDevIso = 100.0 * r._maxDevIso / 8.0;
                double integral = Math.floor(100.0 * Math.abs(r._eventInt) / 8.0) / 100.0;
                maxDevSt = maxDevSt < 0.0 ? Math.ceil(maxDevSt) / 100.0 : Math.floor(maxDevSt) / 100.0;
                maxDevIso = maxDevIso < 0.0 ? Math.ceil(maxDevIso) / 100.0 : Math.floor(maxDevIso) / 100.0;
                final int onset = Off.tenths(r.getOnset());
                final int end = Off.tenths(r.getEnd());
                final int maxDevTime = Off.tenths(r.getMaxDevTime());
                _obj[i][0] = String.valueOf(r.channel2ch());
                _obj[i][1] = Off.toStrRel(onset, 14);
                _obj[i][2] = Off.toStrRel(end, 14);
                _obj[i][3] = Off.toStr(end - onset, 7);
                _obj[i][4] = new Integer(r._maxHr);
                _obj[i][5] = Off.toStrRel(maxDevTime, 14);
                _obj[i][6] = new Integer(r._maxDevHr);
                _obj[i][7] = S.dtoa(maxDevSt, 2);
                _obj[i][8] = S.dtoa(maxDevIso, 2);
                _obj[i][9] = String.valueOf(r.slope2ch());
                _obj[i][10] = S.dtoa(integral, 2);
            }
        }
        public String getColumnName(int col) {
            String result = Symbol.ensureSymbol(ColPref + Cols[col]).getText();
            return result;
        }
        public void setValueAt(Object value, int row, int col) {
            _obj[row][col] = value;
            IntervalTablesDialog.this.repaint();
        }
    }

    // OXI
    class TOxi extends AbstractTableModel {
        /**
         * One column set per _oxiType, indexed by the Oxi constants.
         */
        final String[][] Cols = {{"Spo2", "HR"}, {"Spo2", "Time", "Pct"}, {"HR", "Time", "Pct"},
                                   {"Disp.Beg", "Disp.End", "Disp.Length"}};
        static final String ColPref = "Oxi.Table.Col.";
        final int _nr;
        Object[][] _obj;

        public int getColumnCount() { return Cols[_oxiType].length; }
        public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
        public int getRowCount() { return _nr; }
        public Object getValueAt(int r, int c) { return _obj[r][c]; }
        public boolean isCellEditable(int r, int c) { return false; }
        public void setValueAt(Object value, int row, int col) { }
        public String getColumnName(int col) {
            return Symbol.ensureSymbol(ColPref + Cols[_oxiType][col]).getText();
        }

        TOxi() {
            Integer[] a = null;
            Sect s = null;

            // For Sat and Hr, thresholds come from "V = n" lines in the O2Sat or O2Hr section.
            // They are sorted ascending, and one extra row holds the band below the lowest
            // threshold.
            if(_oxiType == OxiSat || _oxiType == OxiHr) {
                List <Integer> al = new ArrayList<Integer>();
                s = currentPatient.getSection(_oxiType == OxiSat ? "O2Sat" : "O2Hr");
                for(int i = 0; i < s.length(); i++) {
                    Parse p = new Parse(s.findFieldLine(i));
                    if(p.cnt() == 3 && p.get(0).equalsIgnoreCase("V") && p.get(1).equals("=")) {
                        al.add(S.atoi(p.get(2)));
                    }
                }
                a = al.toArray(new Integer[al.size()]);
                Arrays.sort(a);
                _nr = a.length + 1;
            } else if(_oxiType == OxiDesat) {
                _nr = _desat.size() / 2;
            } else { // SatHr
                _nr = 3;
            }
            // _obj is allocated only for a positive row count, so an empty desaturation list
            // leaves it null.
            if(_nr > 0) _obj = new Object[_nr][getColumnCount()];

            if(_oxiType == OxiSatHr) {
                OxiFile.MinMaxAvg mm = currentPatient.getOxiFile().spo2Avg(false);
                // The HR column reads the last row of Hin._obj, which holds the totals.
                int last = Hin._obj.length - 1;
                _obj[0][0] = new Integer(mm._min);
                _obj[1][0] = new Integer(mm._avg);
                _obj[2][0] = new Integer(mm._max);
                _obj[0][1] = Hin._obj[last][Hin.HrMin._index];
                _obj[1][1] = Hin._obj[last][Hin.HrAvg._index];
                _obj[2][1] = Hin._obj[last][Hin.HrMax._index];
            } else if(_oxiType == OxiSat || _oxiType == OxiHr) {
                int max = _oxiType == OxiSat ? 100 : 300;
                OxiFile.Pct[] op = currentPatient.getOxiFile().getPct(_oxiType == OxiSat);
                // Bands run from the top value down through the thresholds, and op holds
                // cumulative values indexed by max - value - 1. Example: max 100, thresholds [90,
                // 95]. Row 0 is "100 - 95" and uses op[4]. Row 1 is "95 - 90" and uses op[9] -
                // op[4]. Row 2 is "< 90" and uses op[99] - op[9]. On row 0, prev becomes -1, which
                // is why i == 0 skips the subtraction.
                for(int i = 0, cur, cur0, prev = max; i <= a.length; i++) {
                    if(i < a.length) {
                        _obj[i][0] = S.ltoa(prev) + " - " + (cur = cur0 = a[a.length - i - 1]);
                    } else {
                        _obj[i][0] = "< " + prev;
                        cur = cur0 = 0;
                    }
                    cur = max - cur - 1;
                    prev = max - prev- 1;
                    int off = op[cur]._off - (i == 0 ? 0 : op[prev]._off);
                    double pct = op[cur]._pct - (i == 0 ? 0.0 : op[prev]._pct);
                    prev = cur0;
                    _obj[i][1] = Off.toStr(off, 7);
                    _obj[i][2] = S.dtoa(pct, 2, 6);
                }
            } else if(_oxiType == OxiDesat) {
                // Each row reads one begin/end pair; the third column is their difference.
                for(int i = 0, beg, end; i < _nr; i++) {
                    beg = _desat.getInt(i * 2);
                    end  = _desat.getInt(i * 2 + 1);
                    _obj[i][0] = Off.toStrRel(beg, 15);
                    _obj[i][1] = Off.toStrRel(end, 15);
                    _obj[i][2] = Off.toStr(end - beg, 7);
                }
            }
        }
    }

    // MED TABLE
    class TMed extends AbstractTableModel {
        /**
         * Medication model that turns the parsed text cells into Integers and keeps the header
         * Parse for column names.
         */
        final Parse[] _p;
        final Parse _head;
        final int _nr, _nc;
        final Object[][] _obj;
        final boolean _multiCol;
        public int getColumnCount() { return _nc; }
        public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
        public int getRowCount() { return _nr; }
        public Object getValueAt(int r, int c) { return _obj[r][c]; }
        public boolean isCellEditable(int r, int c) { return false; }
        public void setValueAt(Object value, int row, int col) { }

        TMed(Parse[] p, Parse head, boolean multiCol) {
            _p = p;
            _head = head;
            _nr = Math.min(_p.length, currentPatient.getHourFile().recordCount() + 1);
            _nc = _head.cnt();
            _obj = new Object[_nr][_nc];
            _multiCol = multiCol;
            for(int i = 0; i < _nr - 1; i++) {
                for(int j = 0; j < _p[i].cnt(); j++) {
                    _obj[i][j] = new Integer(S.atoi(_p[i].get(j)));
                }
            }
            // This loop starts at the last data line and stops after it, so it runs exactly once
            // when there is data.
            for(int i = p.length - 1, j; i > -1 && i < p.length; i++) {
                for(j = 0; j < _p[i].cnt(); j++) {
                    _obj[_nr - 1][j] = new Integer(S.atoi(_p[i].get(j)));
                }
            }
        }
        public String getColumnName(int col) {
            String result = _head.get(col).trim();
            boolean forceCR = result.indexOf('`') > -1;
            // A backtick forces a line break after every piece. Otherwise pieces are gathered
            // until the pending text passes 9 characters, then a break follows. Example: "Avg`HR"
            // gives "Avg \nHR ".
            if(forceCR || (_multiCol && result.length() > 9)) {
                StringBuffer sb = new StringBuffer(), sb0 = new StringBuffer ();
                final Parse p = forceCR ? new Parse(result, "`") : new Parse(result);
                for(int i = 0; i < p.cnt(); i++) {
                    final String buf = p.get(i);
                    sb0.append(buf + ' ');
                    if(sb0.length() > 9 || forceCR) {
                        sb.append(sb0.toString());
                        if(i < p.cnt() - 1) sb.append("\n");
                        sb0.setLength(0);
                    }
                }
                sb.append(sb0.toString());
                result = sb.toString();
            }
            return result;
        }
    }

    /**
     * Print bookkeeping: _sel holds the list entries to print and _tot the page total. _ind and
     * _pg track which table is printing and the page it began on.
     */
    static class Pr {
        static final int Sz = 70;
        final int[] _sel;
        final int _tot;
        /**
         * Starting values: _pg = -10 makes the first print call compute curRow 700. When the
         * current table has fewer rows, that forces a switch to the first selected entry.
         */
        int _ind = -1, _pg = -10;

        Pr(Patient currentPatient, IntervalTablesDialog dialog) {
            _sel = dialog._list.getSelectedIndices();
            // Pages hold Sz = 70 rows. Hour-style and med tables need 1 + labels / 70 pages, ST
            // needs 1 + events / 70, and oxi tables need one page. Example: 25 labels give 1 page,
            // and 150 ST events give 3.
            int tot = 0, per = 1 + dialog._colH.length / Sz;
            for(int i = 0; i < _sel.length; i++) {
                Hin[] table = Hin._tables[_sel[i]];
                if(table == Hin.TableSt) {
                    tot += 1 + currentPatient.getStEventFile().recordCount() / Sz;
                } else if(table[0] == Hin.OxiDummy) {
                    tot++;
                } else {
                    tot += per;
                }
            }
            _tot = tot;
        }
    }

    /**
     * Uses the whole paper as the imageable area and prints _pr._tot pages, all with the same
     * format and this dialog as the Printable. A print failure returns 1; otherwise it returns 0,
     * including when the dialog is cancelled.
     */
    public int print1() {
        final PrinterJob pj = PrinterJob.getPrinterJob();
        final PageFormat pf = pj.defaultPage();
        final Paper pp = pf.getPaper();
        _pr = new Pr(currentPatient, this);
        pp.setImageableArea(0f, 0f, pp.getWidth(), pp.getHeight());
        pj.setPrintable(this);
        pf.setPaper(pp);
        Pageable pageable = new Pageable() {
            public int getNumberOfPages() { return _pr._tot; }
            public Printable getPrintable(int pi) throws IndexOutOfBoundsException { return IntervalTablesDialog.this; }
            public PageFormat getPageFormat(int pi) throws IndexOutOfBoundsException { return pf; }
        };
        pj.setPageable(pageable);
        if (pj.printDialog()) {
            try {
                pj.print();
            } catch (Exception e) {
                e.printStackTrace(System.out);
                S.err(e.toString());
                return 1;
            }
        }
        requestFocus();
        return 0;
    }

    /**
     * Prints page pi as up to 70 rows of the current table. When the page's first row is past the
     * end, it selects the next entry in _pr._sel, rebuilds through columnSetup and restarts at row
     * 0. Printable treats the return value 1 as no such page and 0 as a printed page.
     */
    public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
        TableModel tbl = _table.getModel();
        final int numLines = Pr.Sz;
        int numRows = tbl.getRowCount();
        // Page number within the current table: pi minus the page where that table started.
        final int pg = pi - _pr._pg;
        int curRow = pg * numLines;

        if(curRow > numRows) {
            if(++_pr._ind >= _pr._sel.length) return 1;
            _list.setSelectedIndex(_pr._sel[_pr._ind]);
            columnSetup();
            tbl = _table.getModel();
            numRows = tbl.getRowCount();
            _pr._pg = pi;
            curRow = 0;
        }
        final Graphics2D g2 = (Graphics2D)g;
        final FontMetrics fm = g2.getFontMetrics();
        final JViewport viewp = _scroll.getRowHeader(); // JList
        final int[] cols = new int[tbl.getColumnCount()];
        final int[] rows = new int[Math.min(numRows - curRow, numLines)];
        final int margin = 36;
        int y = 0, hdrRows = 0, maxw = 0;
        ListModel col0 = null;

        // Drawing is scaled so the dialog's on-screen width fills the page width minus a 36-unit
        // margin on each side.
        final double pw = pf.getImageableWidth() - margin * 2,
                     scale = pw / (double) getWidth();
        g2.translate(margin, margin); 
        g2.scale(scale, scale);

        final int w = getWidth();
        // print header
        g2.drawString(E.Print_Page + " " + (pi + 1) + " " + E.Print_Of + " " + _pr._tot + "    " +
           _list.getSelectedValue() + "   " + Symbol.ensureSymbol(".PatientName").getText() + ": " + currentPatient.patName() + "     " +
            Symbol.ensureSymbol(".IdNo").getText() + ": " + currentPatient.sectionZero().fieldValue("IdNo") + "     " +
            E.Print_Date + " " + MDate.iso() + "  " + MTimeUtils.iso(), 0, y);
        if(Ann.data()) {
            String rel = AnnFind.releases();
            g2.setFont(E.Font8);
            g2.drawString(rel, w - fm.stringWidth(rel), 0);
        }
        g2.setFont(_table.getFont().deriveFont(Font.BOLD));
        int fh = fm.getHeight();
        // print hour col
        if(viewp != null) {
            // With a row header, the data columns start after the width of a sample hour label;
            // the labels are drawn from the header JList's model.
            cols[0] = fm.stringWidth("999 12:34AM-5  ");
            if(viewp.getView() instanceof JList) {
                col0 = ((JList)viewp.getView()).getModel();
            }
        }
        y += fh;
        // print table headers
        for(int ic = 0; ic < cols.length; ic++) {
            final StringTokenizer st = new StringTokenizer(tbl.getColumnName(ic), "\n");
            int max = 0;
            hdrRows = Math.max(hdrRows, st.countTokens());
            for(int ist = 0; st.hasMoreElements(); ist++) {
                final String buf = st.nextToken();
                max = Math.max(max, fm.stringWidth(buf + "   "));
            }
            maxw = cols[ic] + max;
            if(ic < cols.length - 1) {
                cols[ic + 1] = maxw;
            }
        }
        // Leftover width, less a 1/20 reserve, is spread across the gaps. Example: w 1000, maxw
        // 600 and 5 columns give (1000 - 600 - 50) / 4 = 87, so column ic moves right by 87 * ic
        // and maxw becomes 948.
        final int more = cols.length < 2 ? 0 :
                        Math.max(0, (w - maxw - (w / 20)) / (cols.length - 1));
        maxw += more * (cols.length - 1);
        for(int ic = 0; ic < cols.length; ic++) {
            final StringTokenizer st = new StringTokenizer(tbl.getColumnName(ic), "\n");
            cols[ic] += more * ic;
            for(int ist = 0; st.hasMoreElements(); ist++) {
                final String buf = st.nextToken();
                g2.drawString(buf, cols[ic], y + ist * fh);
            }
        }
        y += hdrRows * fh + 2;
        // The rule under the headers spans the full width of the columns.
        g2.drawLine(0, y - fh, maxw, y - fh);

        // print hour names
        if(col0 != null) {
            // Row labels are drawn only while the header list still has entries; the same
            // positions are then reused for the cells.
            for(int ir = 0; ir < Math.min(rows.length, col0.getSize() - curRow); ir++) {
                String val = (String) col0.getElementAt(ir + curRow);
                rows[ir] = y + ir * fh;
                g2.drawString(val, 0, rows[ir]);
            }
        }
        g2.setFont(_table.getFont().deriveFont(Font.PLAIN));
        fh = fm.getHeight();
        // calc y
        if(col0 == null) {
            for(int ir = 0; ir < rows.length; ir++) {
                rows[ir] = y + ir * fh;
            }
        }
        // print table
        for(int ir = 0; ir < rows.length; ir++) {
            // Cells are read from the main table at the page's offset, so row ir of the page is
            // table row curRow + ir.
            for(int ic = 0; ic < cols.length; ic++) {
                Object o = _table.getValueAt(ir + curRow, ic);
                String val = null;
                val = o.toString();
                g2.drawString(val, cols[ic], rows[ir]);
            }
        }
        // On the page holding the end of an hour table, a line is drawn above the last row to set
        // off the totals.
        if(rows.length > 1 && rows.length + curRow == numRows && _table.getModel() instanceof THour) {
            g2.drawLine(0, rows[rows.length - 2] + 2, maxw, rows[rows.length - 2] + 2);
        }
        return 0;
    }

    /**
     * Zero-row model whose column headers show the main table's last row: column 0 shows the
     * matching _colH label and the others show the cell values one column to the left. It returns
     * "-" when the main table has no rows.
     */
    class TTot extends AbstractTableModel {
        final int _nc;
        final Object[][] _obj = {};

        public int getColumnCount() { return _nc; }
        public Class<?> getColumnClass(int c) { return getValueAt(0, c).getClass(); }
        public int getRowCount() { return 0; }
        public Object getValueAt(int r, int c) { return _obj[r][c]; }
        public boolean isCellEditable(int r, int c) { return false; }
        public void setValueAt(Object value, int row, int col) { }

        TTot(int nc) { _nc = nc; }
        public String getColumnName(int col) {
            int rc = _table.getRowCount();
            if(rc == 0) return "-";
            if(col == 0) return _colH[rc - 1];

            Object o = _table.getValueAt(rc - 1, col - 1);
            return o.toString();
        }
    }
}
