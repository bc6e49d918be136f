/*
 * Builds a document window for one patient that shows a page bar on top, a page panel in the
 * centre and a scroll bar on the right. When the expand flag is set, it also adds a lower section
 * with its own bar and panel. Static fields hold the relative mode, the selected seconds index,
 * the expand flag and a shared seconds offset. They are shared by every window, and init fills
 * them from the patient's "h.Page" and "h.PageExpand" sections. init must run before the
 * constructor, because the constructor captures whichever Bool init last created. The two scroll
 * methods keep the scroll bar and the panel's start offset in step.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Ecg;
import com.prinodex.h4j.ExpB;
import com.prinodex.h4j.ExpP;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Bool;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;

public class PageWindow extends Mdi {
   public static final String Prefix = "Bar.Page.";
   private static int _relMode;
   private static int _secInd;
   private static Bool _exp = new Bool(false);
   /**
    * One Off instance, changed in place by both secs overloads, so any caller still holding the
    * returned object sees later changes.
    */
   private static Off _secs = new Off();
   public static PageWindow t;
   private PageBar _bar;
   private PagePanel _pane;
   private ExpB _bar1;
   private ExpP _pane1;

   PageBar bar() {
      return _bar;
   }

   PagePanel pane() {
      return _pane;
   }

   ExpB bar1() {
      return _bar1;
   }

   ExpP pane1() {
      return _pane1;
   }

   @Override
   protected Br barx() {
      return _bar;
   }

   @Override
   protected Br barx1() {
      return _bar1;
   }

   @Override
   protected Graph panex() {
      return _pane;
   }

   @Override
   protected Ecg ecg() {
      return _pane;
   }

   public static int relMode() {
      return _relMode;
   }

   static Off secs(final Off set) {
      _secs.set(set);
      return _secs;
   }

   public static Off secs() {
      return _secs;
   }

   public static int secInd() {
      return _secInd;
   }

   public static void setRelMode(final int v) {
      _relMode = v;
   }  
   
   public PageWindow(final Patient patient) {
      super(patient);
      
      patient.getStripFile().sortTime();

      // The window holds the same Bool object as the static field, not a copy, so a later init
      // that replaces _exp does not affect windows already built.
      _expand = _exp;
      add(Bar.addRel(_bar = new PageBar(this, patient)), "North");
      add(_pane = new PagePanel(this, patient, _bar), "Center");
      add(_scroll, "East");
      // Without the lower section, _bar1 and _pane1 stay null, so bar1() and pane1() return null
      // for this window.
      if (expand()) {
         add(south(), "South");
      }
      setReady();
   }

   JPanel south() {
      // Height is 62% of the main container, with the multiply done before the integer divide; a
      // 1000 px container gives 620. The width is left as the layout computes it.
      final JPanel Result = new JPanel(new BorderLayout()) {
         @Override
         public Dimension getPreferredSize() {
            final Dimension d = super.getPreferredSize();
            d.height = H4JFrame._cont.getHeight() * 62 / 100;
            return d;
         }
      };
      Result.add(_bar1 = new ExpB(this), "North");
      Result.add(_pane1 = new ExpP(this, myPatient, _bar1), "Center");
      // Must follow the creation of _bar1; _bar is already set because the constructor assigns it
      // before calling south().
      _bar.setInfo(_bar1.info());
      return Result;
   }

   public static void init(final Patient patient) {
      final Sect sect = patient.getSection("h.Page");
      if (patient.getDisplayChannel() < 0) {
         patient.setDisplayChannel(S.range(0, 2, sect.intValue("Chan")));
      }
      if (patient.getDisplayZoom() < 0) {
         patient.setDisplayZoom(S.range(0, 6, sect.intValue("Zoom")));
      }
      _relMode = S.range(0, 1, sect.intValue("RelMode"));
      _exp = new Bool(sect.booleanValue("Expand"));
      final Sect sect1 = patient.getSection("h.PageExpand");
      secs(sect1.intValue("Seconds"));
   }

   /**
    * Reads the first field of E.Secs[set] and multiplies it by 180, truncating to int; "2.5" gives
    * 450. Any result under 180 ("0.5" gives 90) falls back to Off.S7P5. _secInd records set even
    * when the fallback is used. An index outside E.Secs throws ArrayIndexOutOfBoundsException.
    */
   public static Off secs(final int set) {
      final Parse parse = new Parse(E.Secs[set]);
      int secs = (int) (S.atod(parse.get(0)) * 180.0);
      _secInd = set;
      if (secs < 180) {
         secs = Off.S7P5._v;
      }
      _secs.set(secs);
      return _secs;
   }

   public static Boolean getExpand() {
      return _exp.value();
   }

   @Override
   public void scrollSet() {
      // While the user drags the thumb, the position is left alone so it does not fight the drag.
      if (!_scroll.wasDrag()) {
         final boolean lastPg;
         
         double val = _scroll.getMaximum() - 1;
         // If the page end reaches the total length, the thumb goes to the last position.
         // Otherwise it is placed in proportion: maximum 1001, begin 250 and total 1000 give 1000
         // * 250 / 1000 = 250.
         lastPg = _pane.beg()._v + myPatient.zoomOff() >= ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
         if (!lastPg) {
            val = val * _pane.beg()._v / ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
         }
         _scroll.setVal(val);
      }
   }

   @Override
   protected void scrolling(final boolean drag, final int val, final Off off) {
      // A drag moves the global current offset at once and records the value, so the release can
      // tell whether a drag happened.
      if (drag) {
         Off._cur.set(off);
         _scroll.setDrag(true);
         _scroll.setPrev(val);
         _pane.sync();
      } else {
         // A release with no preceding drag is a click on the track. It becomes a page up or page
         // down key, chosen by comparing the value with the last recorded one.
         if (!_scroll.wasDrag()) {
            _pane.key(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
         }
         _scroll.setDrag(false);
      }
   }
}
