/*
 * A dialog that edits the current patient's 12-lead entries in a table of time, description,
 * delete flag and a hidden offset column. The description editor is an editable combo box built
 * from the "h.12label" section's lines. The model is built from the lead header file, with an
 * added "new" row at the current offset when the current lead record has no entry. The jump
 * button, or a double-click, moves the current offset to the selected row's offset and syncs the
 * 12-lead strip pane. save runs S.tableEditSave on the table and then hands this dialog to the
 * lead header file's editSave.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.share.MDialog;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class L1E extends MDialog {
   final T1 _t1;
   final JTable _table;
   final JButton _jump;
  private Patient myPatient;

   public L1E(Patient myPatient) {
     // This is set before the T1 constructor, which reads myPatient.
     this.myPatient = myPatient;
      defaultPanel("$app/12edit.ini" , "table", null);
      _jump = _res.findButtonControl("jump");
      _table = new JTable(_t1 = new T1());
      _res.scroll("table", true).setViewportView(_table);
      TableColumnModel model = _table.getColumnModel();
      FontMetrics fontM = _table.getFontMetrics(_table.getFont());
      // Widths are measured in widths of "M": 11 for time, 5 for delete and 38 for description.
      int sw1 = fontM.stringWidth("M");
      Sect sect = myPatient.getSection("h.12label");
      sect.removeBlankLines(true);
      JComboBox combo = new JComboBox(sect.getRawLinesArray());
      combo.setEditable(true);
      model.getColumn(_t1.Time).setPreferredWidth(sw1 * 11);
      model.getColumn(_t1.Del).setPreferredWidth(sw1 *  5);
      model.getColumn(_t1.Desc).setPreferredWidth(sw1 * 38);
      model.getColumn(_t1.Desc).setCellEditor(new DefaultCellEditor(combo));
      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Selects the row of the current lead record, or row 0 (the added "new" row), since _curRow
      // stays 0 when no record matches.
      _table.setRowSelectionInterval(_t1._curRow, _t1._curRow);
      // With no stored records, the only row is the new one, so jumping is disabled and the button
      // is hidden.
      if (myPatient.getLeadHFile().recordCount() > 0) {
         _table.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
               if (e.getClickCount() == 2) action1(_jump);
            }
         });
      } else {
         _jump.setVisible(false);
      }
      setVisible(true);
   }

   @Override
   public boolean action1(Object o) {
      if (o == _jump) {
         int row = _table.getSelectedRow();
         if (row > -1) {
            Object[] os = _t1._data[row];
            // The offset comes from the hidden Fake column, which the table never displays.
            int off = (Integer) os[_t1.Fake];
            Off._cur.set(off);
            TwelveLeadStrips.t.pane().sync();
         }
      }
      return true;
   }

   @Override
   public void save() {
      S.tableEditSave(_table);
      try {
         myPatient.getLeadHFile().editSave(this);
      } catch (IOException e) {
         S.err(e.toString());
      }
   }

   class T1 extends AbstractTableModel {
      /**
       * Fake is index 3, beyond the displayed count of 3, so only Time, Desc and Del appear.
       */
      final int Time=0, Desc=1, Del=2, Fake=3;
      final String[] Cols= {"Time", "Desc", "Del", ""};
      final Object[][] _data;
      final boolean _add;
      int _curRow;

      @Override
      public int getColumnCount() { return Cols.length-1; }

      @Override
      public String getColumnName(int c) {
         return Symbol.ensureSymbol("L12.Edit.Col." + Cols[c]).getText();
      }

      @Override
      public Class<?> getColumnClass(int c) {
         // Types come from row 0, so the Boolean Del column shows as check boxes.
         return getValueAt(0, c).getClass();
      }

      @Override
      public int getRowCount() { return _data.length; }

      @Override
      public Object getValueAt(int r, int c) { return _data[r][c]; }

      boolean isDel(int r) {
         return (Boolean) _data[r][Del];
      }

      T1() {
         int recCnt = myPatient.getLeadHFile().recordCount();
         int add = 1;
         // r is the file's record buffer, and each get(ia) reloads it, so r reflects the record
         // just read.
         LeadHFile.R r = myPatient.getLeadHFile()._r;
         for (int ia = 0; ia < recCnt; ia++) {
            myPatient.getLeadHFile().get(ia);
            // The search stops at the first record whose lead record number matches the current
            // lead record.
            if (r._leadRecNo == myPatient.getLeadFile()._cur._recNo) {
               add = 0;
               _curRow = ia;
               break;
            }
         }
         _add = add > 0;
         // For example, with 3 records and no match there are 4 rows: the new row at 0 and the
         // file's records at 1 to 3, so ir trails ia by one.
         _data = new Object[recCnt + add][Cols.length + 1];
         int ia = 0;
         if (add != 0) {
            Object[] d = _data[ia++];
            d[Time] = Off._cur.strRel(15);
            d[Desc] = Symbol.L12_Edit_New.getText();
            d[Del]  = new Boolean(false);
            d[Fake] = new Integer(Off._cur._v);
         }
         for (int ir = 0; ia < _data.length; ia++, ir++) {
            Object[] d = _data[ia];
            myPatient.getLeadHFile().get(ir);
            // Time and offset are both taken from the lead file record that this entry points to.
            d[Time] = Off.toStrRel(myPatient.getLeadFile()._records[r._leadRecNo].toOff(), 15);
            d[Desc] = r.d2str();
            d[Del]  = new Boolean(false);
            d[Fake] = new Integer(myPatient.getLeadFile()._records[r._leadRecNo].toOff());
         }
      }
      @Override
      public void setValueAt(Object v, int r, int c) {
         // Writes past the last row are ignored, and negative indices are clamped to 0.
         if (r < _data.length) {
            r = Math.max(r, 0);
            c = Math.max(c, 0);
            _data[r][c] = v;
            fireTableCellUpdated(r, c);
         }
      }

      @Override
      public boolean isCellEditable(int r, int c) {
         // Every column except Time is editable.
         return c > Time;
      }
   }
}
