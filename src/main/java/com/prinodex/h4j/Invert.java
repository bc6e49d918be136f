/*
 * A dialog that lets the user set, for each channel of the current patient, whether it is inverted
 * and whether it is hidden. The patient's two flag arrays are copied into a two-column Boolean
 * table model, shown with one channel label per row. save copies the cells back into the arrays
 * and stores them on the patient. It then writes the patient, marks the DC instance dirty and
 * refreshes the active Mdi pane. run allows the dialog only for an analyzed patient, unless in
 * calibration mode, and shows the lock message for admin or locked patients.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.MDialog;
import com.prinodex.share.TableRow;
import com.prinodex.share.symbol.Symbol;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class Invert extends MDialog {

   /**
    * These initializers must stay above _t1, because T1's constructor reads both arrays and field
    * initializers run in order.
    */
   final boolean[] _invert = ApplicationModelWithPatient.model().getCurrentPatient().getInvert();
   final boolean[] _hideChan = ApplicationModelWithPatient.model().getCurrentPatient().getHideChan();
   final T1 _t1 = new T1();
   final JTable _table = new JTable(_t1);

   private Invert() {
      // The table's row count is nChansSt, so there is one label per channel.
      String[] chans = new String[_table.getRowCount()];
      String fmt = Symbol.Channel_Long.getText();
      defaultPanel("$app/invert.ini");
      JScrollPane scroll = _res.scroll("scroll", true);
      scroll.setViewportView(_table);
      _table.setToolTipText(Symbol.Invert_Chan.getHelpText());
      _table.setCellSelectionEnabled(true);
      for (int ia = 0; ia < chans.length; ia++) {
         // Labels are 1-based: row 0 is formatted with 1.
         chans[ia] = Format.sprintf(fmt, new Parameters().add(ia + 1));
      }
      TableRow.setColumn(_table, scroll, chans);
      setVisible(true);
   }

   static void run() {
      if (!ApplicationView.getRoot().isCal()) {
         if (!ApplicationModelWithPatient.model().getCurrentPatient().isAnalyzed()) {
            return;
         }
      }
      if (ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
         ApplicationModelWithPatient.model().getCurrentPatient().showLockMessage();
         return;
      }
      new Invert();
   }

   @Override
   public void save() {
      Component cur = ApplicationView.getRoot().getComponent();
      // Overwrites the patient's arrays in place, so they must hold at least as many entries as
      // the table has rows.
      for (int ia = 0; ia < _t1._data.length; ia++) {
         Object[] d = _t1._data[ia];
         _invert[ia] = (Boolean) d[0];
         _hideChan[ia] = (Boolean) d[1];
      }
      // Ecg's static _hideChan is pointed at the same array that is stored on the patient.
      Ecg._hideChan = _hideChan;
      ApplicationModelWithPatient.model().getCurrentPatient().setInvert(_invert);
      ApplicationModelWithPatient.model().getCurrentPatient().setHideChan(_hideChan);
      ApplicationModelWithPatient.model().getCurrentPatient().write();
      ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().setDirty();
      if (cur instanceof Mdi) {
         ((Mdi) cur).panex().setOld();
      }
   }

   class T1 extends AbstractTableModel {

      /**
       * One row per channel; column 0 is invert and column 1 is hide.
       */
      final Object[][] _data = new Object[ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChansSt()][2];

      @Override
      public int getColumnCount() {
         // The count is read from row 0, so the model needs at least one channel.
         return _data[0].length;
      }

      @Override
      public Class<?> getColumnClass(int c) {
         // Both cells are Boolean, so JTable's default renderer shows check boxes.
         return getValueAt(0, c).getClass();
      }

      @Override
      public int getRowCount() {
         return _data.length;
      }

      @Override
      public Object getValueAt(int r, int c) {
         return _data[r][c];
      }

      @Override
      public boolean isCellEditable(int r, int c) {
         return true;
      }

      @Override
      public void setValueAt(Object v, int r, int c) {
         _data[r][c] = v;
         fireTableCellUpdated(r, c);
      }

      @Override
      public String getColumnName(int c) {
         // Headers come from the symbols "Invert.0" and "Invert.1".
         return Symbol.ensureSymbol("Invert." + c).getText();
      }

      public T1() {
         for (int ia = 0; ia < _data.length; ia++) {
            Object[] d = _data[ia];
            d[0] = new Boolean(_invert[ia]);
            d[1] = new Boolean(_hideChan[ia]);
         }
      }
   }
}
