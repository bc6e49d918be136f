/*
 * A dialog that edits one or several strip records before they are added to the current patient's
 * strip file. Its heart-rate fields and description reflect only the first record. save writes the
 * dialog's values into that first record. saveStrips adds only the first record unless the
 * multiple-record button was used; in that case every record gets the first record's text and is
 * added. run builds the records from the selected Ecg panes or from the current offset, opens the
 * dialog in keep mode and saves if the dialog reports success.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.share.MDialog;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Prompts user for strip description.
 */
public class Keep extends MDialog {
   final StripFile.Record[] _rx;
   final StripFile.Record _r;
   final JTextField  _hr;
   final JTextField  _hr2;
   final JComboBox   _combo;
   final JButton     _mult;
   final int         _secs;
   final boolean     _keep;
   boolean _saveMult;

   Keep(StripFile.Sort s) {
      // A Sort is itself a record; it is opened in edit mode with its own description and one
      // second.
      this(1, s, s._desc, false);
   }

   public Keep(int secs, StripFile.Record r, String desc, boolean keep) {
      this(secs, new StripFile.Record[] {r}, desc, keep);
   }

   public Keep(int secs, StripFile.Record[] rx, String desc, boolean keep) {
      String hr   = "Bar.Ss.HR";
      String hr2  = "Bar.Ss.HR2";
      String mult = "Strip.Edit.Multiple";
      // The "Edit" layout is used only when editing outside basic mode; otherwise the "Keep"
      // layout is used.
      defaultPanel("$app/strip.ini", !keep && !Opt.optInstance.isBasic() ? "Edit" : "Keep");
      _rx   = rx;
      _r    = _rx[0];
      // secs is honoured only for a single record; several records always count as 1.
      _secs = _rx.length == 1 ? secs : 1;
      _keep = keep;
      if (desc != null) desc = desc.trim();
      _hr   = _res.text(hr,  null, false);
      _hr2  = _res.text(hr2, null, false);
      _combo= _res.combo("Strip.Edit.Desc", ApplicationModelWithPatient.model().getCurrentPatient().labelsSort(), desc, true);
      _combo.setMaximumRowCount(20);
      if (_hr != null) _hr.setText(S.ltoa(_r._hr));
      // _mult is final, so it is assigned exactly once here; when the lookup yields null, the
      // multiple-record handling is skipped.
      if ((_mult = _res.findButtonControl(mult, false)) != null) {
         if (rx.length == 1) _mult.setVisible(false);
         else {
            String buf;
            // The button text carries the record count and the button becomes the default, while
            // OK is relabelled to save the single record. The HR field is hidden because it shows
            // only the first record.
            buf = Format.sprintf(Symbol.ensureSymbol(mult).getText(), new Parameters().add(_rx.length));
            _mult.setText(buf);
            getRootPane().setDefaultButton(_mult);
            _res.getOKButton().setText(Symbol.Strip_Edit_Single.getText());
            if (_hr != null) {
               _hr.setVisible(false);
               _res.labelO(hr).setVisible(false);
            }
         }
      }
      if (Opt.optInstance.isBasic() && !_keep) setTitle(Symbol.Title_Strip_Edit.getText());
      if (_hr2 != null) {
         _hr2.setText(S.ltoa(_r._hr2));
         if (Opt.optInstance.isBasic() || rx.length > 1) {
            _hr2.setVisible(false);
            _res.labelO(hr2).setVisible(false);
         }
      }
      // For example, secs 10 makes the OK label "10 " followed by the seconds text.
      if (_secs > 1) _res.getOKButton().setText("" + _secs + " " + Symbol.Strip_Edit_Seconds.getText());
      setVisible(true);
   }

   public void saveStrips() {
      // Later records copy record 0's text, which save() has already set from the combo box.
      int cnt = _saveMult ? _rx.length : 1;
      for (int ia = 0; ia < cnt; ia++) {
         if (ia > 0) {
            String text = _rx[0].getText();
            _rx[ia].setText(text);
         }
         ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().add(_rx[ia], 1);
      }
      if (ApplicationView.getRoot().cmd() == ECmd.CmdSig) CriticalEventsWindow.t.keep();
   }

   @Override
   public boolean action1(Object o) {
      // The flag is set before ok(), so saveStrips later adds every record rather than only the
      // first.
      if (o == _mult) {
         _saveMult = true;
         ok();
      }
      return true;
   }

   @Override
   public void save() {
      String desc = (String) _combo.getSelectedItem();
      // Entered text is parsed and narrowed to short.
      if (_hr != null) _r._hr = (short)S.atoi(_hr.getText());
      if (_hr2 != null) _r._hr2 = (short)S.atoi(_hr2.getText());
      // A blank description is stored as "-".
      if (S.isBlank(desc)) desc = "-";
      _r.setText(desc);
      if (_r instanceof StripFile.Sort) ((StripFile.Sort) _r)._desc = desc;
   }

   static void run() {
      Ecg ecg = null;
      // The root component is cast to Mdi; its main pane is preferred, then the second pane.
      Mdi mdi = (Mdi) ApplicationView.getRoot().getComponent();
      if (mdi.panex() instanceof Ecg) ecg = (Ecg) mdi.panex();
      else if (mdi.panex1() != null && mdi.panex1() instanceof Ecg) ecg = (Ecg) mdi.panex1();
      StripFile.Record[] rx;
      if (ecg != null && ecg.isMany() && ecg.manySelCnt() > 1) {
         Ecg[] many = ecg.many();
         rx = new StripFile.Record[ecg.manySelCnt()];
         // ib carries across records, so each record takes the next selected, visible pane, and
         // ib++ steps past the match. If fewer panes match, the remaining records keep their
         // default offset.
         for (int ia = 0, ib = 0; ia < rx.length; ia++) {
            StripFile.Record r; rx[ia] = (r = new StripFile.Record());
            for (; ib < many.length; ib++) {
               if (many[ib]._m._select && !many[ib]._m._hide) {
                  r._off = many[ib++]._m._off;
                  break;
               }
            }
            r._hr = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getHeartRateAt(r._off);
            ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(r._off);
         }
      } else {
         rx = new StripFile.Record[1];
         StripFile.Record r; rx[0] = (r = new StripFile.Record());
         r._off = Off._cur._v;
         r._hr = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getHeartRateAt(r._off);
         ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(r._off);
      }
      Keep keep = new Keep(1, rx, ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().label(), true);
      // Strips are added only when the dialog reports it was saved.
      if (MDialog.saved()) keep.saveStrips();
   }
}
