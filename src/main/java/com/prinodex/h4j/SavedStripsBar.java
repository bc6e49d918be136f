/*
 * Builds and runs the toolbar of the saved strips view. Two inner bars, top and bottom, pass their
 * actions to this bar's action method, which sends each control's event to the pane, the strip
 * file or the patient. The channel checkboxes stand for a per-strip bit mask (bit n is channel
 * n+1) that is written back to the strip file, and update refills the controls from the pane's
 * current strip. While the alternate view shows, the controls in _altOnOff are hidden and the
 * alternate label, cancel and save controls are shown. _pane is set only by setPane and is used by
 * action, update and most helpers.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.Int;
import com.prinodex.share.MDialog;
import com.prinodex.share.Off;
import com.prinodex.share.Res;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.UIDescription;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SavedStripsBar extends Br {
  /**
   * Set only by altSave and read by shutdown, which resorts the strip file when it is true.
   */
  private boolean _resort; // set if alternates are altered

  /**
   * t points to this bar so the anonymous Br subclasses below can call the outer action; inside
   * them, this would mean the inner bar.
   */
  private Br t= this
            ,_top
            ,_bot;
  /** when alternate image is visible these controls are not. they are visible again after cancel/save */
  private JComponent _altOnOff[];
  private SavedStripsPanel _pane;
  private JCheckBox _chMask[];

  private Bar.Combo _sort;
  private JButton _list, _edit, _del, _altern, _delAll, _altCancel, _altSave, _print
                 ,_allOnOff;
  private JTextField _sNum, _hr, _hr2;
  private JLabel _altLabel, _altText;

  void setPane(Object p) { _pane= (SavedStripsPanel) p; }

  private Patient myPatient;
  SavedStripsBar(Mdi parent, Patient currentPatient) {
    super(parent);
    myPatient= currentPatient;
    setLayout(new BorderLayout());

    final JLabel labelChannel= new JLabel(Symbol.Bar_Ss_Channel.getText(), SwingConstants.LEFT);
    // Strip number field width is twice the digit count of the larger of the strip count and
    // SingleEventMax, plus one for the slash: for 250 that is 3*2+1 = 7 places, enough for
    // "250/250".
    final int recCnt= Math.max( myPatient.getStripFile().recordCount()
                               ,myPatient.sectionZero().intValue("SingleEventMax"));
    final String sNumPic= S.strSet('9', S.numDigits(recCnt) *2+1);

    _top= new Br(parent) {
      @Override
        protected void action(ActionEvent e, Object o) { t.action(e, o); };
    };
    _bot= new Br(parent) {
      @Override
        protected void action(ActionEvent e, Object o) { t.action(e, o); };
    };
    _bot._i= _top._i= _i;  // share interface info
    _chMask= new JCheckBox[myPatient.getDCInstance().nChansSt()];

    Bar.set(_top);
    _top.add(_time= Bar.time(true));
    _top.add(_sNum= Bar.readOnly(sNumPic, "Bar.Ss.Strip"));
    _top.add(_sort= Bar.newCombo("Set.Settings.StripSort", "Bar.Ss.Sort", SavedStripsView.sort()));
    // The scan button exists only outside the basic option and starts hidden.
    if(!Opt.optInstance.isBasic()) {
      _top.add(scanButton());
      _scan.setVisible(false);
    }
    _top.add(expandButton());
    _top.add(_list   = Bar.button("Bar.Ss.List"));
    // Edit, delete and delete-all are always created, but they go on the bar only when the patient
    // is neither admin nor locked.
    _edit   = Bar.button("Bar.Ss.Edit");
    _del    = Bar.button("Bar.Ss.Del");
    _delAll = Bar.button("Bar.Ss.DelAll");
    if(!myPatient.isAdminOrLocked()) {
      _top.add(_edit);
      _top.add(_del);
      _top.add(_delAll);
    }

    _top.add(_altCancel = Bar.button("Bar.Ss.Altern.Cancel"));
    _top.add(_altSave= Bar.button("Bar.Ss.Altern.Save"));
    _top.add(_altern = Bar.button("Bar.Ss.Altern"));
    _top.add(_altText= new JLabel(S.ifAnd("Bar.Ss.Altern")));
    _altText.setFont(E.FontBig);

    Bar.set(_bot);
    _bot.add(_hr   = Bar.readOnly("999", "Bar.Ss.HR"));
    _bot.add(_hr2  = Bar.readOnly("999", "Bar.Ss.HR2"));
    _bot.add(new JSeparator());
    if(Opt.optInstance.isBasic()) {
      _hr2.setVisible(false);
      Bar.labelText().setVisible(false);
    }
    _bot.newBorder();
    _bot._border.add(labelChannel);
    for(int ia= 0; ia < _chMask.length; ia++) {
      // Each checkbox is labelled with its 1-based channel number; action recognises these events
      // by their numeric action command.
      _bot._border.add(_chMask[ia]= Bar.newCheckbox(S.ltoa(ia+1), false, false));
      _chMask[ia].setToolTipText(S.help("Bar.SS.Chan."+(ia+1)));
      if(myPatient.isAdminOrLocked())
        _chMask[ia].setEnabled(false);
    }
    _bot._border.add(_allOnOff= Bar.button("Bar.SS.AllOnOff"));
    _bot._border.add(_altLabel= new JLabel(S.strSet('M',20)));
    _bot.addBorder();
    _bot.add(addHrStBoth());
    _bot.addOxi();
    _bot.add(_print= Bar.button("Bar.Exp.Print"));

    setSort(); // sync sort selection
    add(_top, BorderLayout.NORTH);
    add(_bot, BorderLayout.SOUTH);

    // Gathers the controls that hide while an alternate is shown, then starts with the alternate
    // controls hidden.
    int ia= 0;
    final List<JComponent> onOff= new ArrayList<JComponent>();
    onOff.add(_allOnOff);
    onOff.add(_delAll);
    onOff.add(_altern);
    onOff.add(_scan);
    onOff.add(_edit);
    onOff.add(_expand);
    onOff.add(_list);
    if(!myPatient.isAdminOrLocked())
      onOff.add(_del);
    onOff.add(_sort);
    onOff.add(labelChannel);
    onOff.add(_sort._label);
    for(ia= 0; ia < _chMask.length; ia++)
      onOff.add(_chMask[ia]);
     _altOnOff= onOff.toArray(new JComponent[onOff.size()]);
    altVisible(false);
  } // constructor

  @Override
  protected void action(ActionEvent e, Object src) {
    // Bar.event gets the first chance at every event; if it handles the event, dispatch stops.
    if(Bar.event(e))
      ;
    else if(src == _expand)
      setExpand();
    else if(src == _allOnOff)
      allOnOff();
    else if(src == _del)
      _pane.del(false);
    else if(src == _secs)
      setSecs();
    else if(src == _sort)
      setSort();
    else if(src == _altern)
      setAltern();
    else if(src == _delAll)
      _pane.del(true);
    else if(src == _scan)
      Graph.setAuto(_scan, _pane);
    else if(src == _list)
      showList();
    else if(src == _edit)
      showEdit();
    else if(src == _altCancel)
      setAltern();
    else if(src == _altSave)
      altSave();
    else if(src == _print)
      ApplicationView.getRoot().printReview();
    else if(S.isNumber(e.getActionCommand())) { // channel checkbox changed
      // In expanded mode only the current strip takes the new mask. Otherwise each selected strip
      // in the many view takes it, found by adding the page start _m._beg to its selection index.
      if(expand()) {
        setMask(_pane.cur());
        _pane.setOld();
      } else {
        final int beg= _pane._m._beg;
        final int list[]= _pane.manySelGet();
        // With nothing selected, no mask changes.
        if(list.length < 1) return;
        for(int ia= 0; ia < list.length; ia++)
          setMask(beg+list[ia]);
        _pane.setOld();
        // The selection flags are set again on a later pass of the event queue, after setOld, and
        // then the pane is marked dirty.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            for(int ia= 0; ia < list.length; ia++) {
              _pane._many[list[ia]]._m._select= true;
            }
            _pane.setDirty();
          }});
      }
    }
  } // action

  /** @param cur */
  void setMask(int cur) {
    // Checked boxes become bits: channels 1 and 3 give 1|4 = 5. If none is checked, every box is
    // checked again but 0 is stored, which update reads as all channels. The record is written
    // only when the mask changed.
    final StripFile.Sort r= _pane.ss()[cur]; int mask= 0;
    for(int ia= 0; ia < _chMask.length; ia++)
      mask|= _chMask[ia].isSelected() ? (1 << ia) : 0;
    if(mask == 0) // no channel selected shows all
      for(int ia= 0; ia < _chMask.length; ia++)
        _chMask[ia].setSelected(true);
    if(mask != r._chanMask) {
      r._chanMask= (short) mask;
      myPatient.getStripFile().put(r._index, r);
    }
  } // setMask

  void setAltern() {
    // Flips the view-wide alternate flag and then lets the pane redraw for it.
    SavedStripsView.setAltern(!SavedStripsView.isAltern());
    _pane.setAltern();
  } // setAltern

  /** save alternate */
  private void altSave() {
    // Admin or locked patients cannot save an alternate; for them the save button is also hidden.
    if(!myPatient.isAdminOrLocked()) {
      _resort= true; // resort strips at shutdown
      myPatient.resetCommentAndReportFiles();
      // The alternate is stored from the current strip index and the previous one.
      myPatient.getStripFile().putAlt(_pane.cur(), _pane.prevCur());
      setAltern(); // leave alternate view
    }
  } // altSave

  void setExpand() {
    expandXOR();
    _pane.setExpand();
    myPatient.setExpand(expand());
  } // setExpand()

  /**
   * In the constructor the bar is not ready yet, so the sort index reaches only the strip file and
   * the patient; the view and pane are synced only once isReady is true.
   */
  private void setSort() { // invoked at constructor even when !isReady()
    int ind= _sort.getSelectedIndex();
    myPatient.getStripFile().getSort(ind);
    myPatient.setStripSort(ind);
    if(isReady()) {
      SavedStripsView.sort(ind);
      _pane.sync();
    }
  } // setSort

  void update() {
    int cur= _pane.cur(); final StripFile.Sort r= _pane.ss()[cur];

    // isReady reports false while the controls below are refilled, and true again at the end.
    _ready= false;
    // A stored mask of 0 means all channels, so 0xff checks every box.
    final int mask= r._chanMask == 0 ? 0xff :r._chanMask;
    setTime();
    for(int ia= 0; ia < _chMask.length; ia++)
      _chMask[ia].setSelected((mask & 1 << ia) != 0);
    // Shows the 1-based position over the total: index 4 of 12 strips gives "5/12".
    _sNum.setText(S.ltoa(cur + 1) +'/'+ _pane.ss().length);
    _hr .setText(E.hr2a(r._hr));
    _hr2.setText(E.hr2a(r._hr2));
    // The alternate button shows only when the strip has an alternate (_altInd > -1) and the
    // alternate view is not already active.
    _altern.setVisible(r._altInd > -1 && !SavedStripsView.isAltern());
    if(!myPatient.isAdminOrLocked())
      _delAll.setVisible(_pane.isMany() && !SavedStripsView.isAltern());
    _ready= true;
  } // update()

  void setAlternButtons(String altLabel) {
    // on is true outside the alternate view. Null entries in _altOnOff are skipped.
    final boolean on= !SavedStripsView.isAltern();
    for(int ia= 0; ia < _altOnOff.length; ia++)
      if(_altOnOff[ia] != null)
        _altOnOff[ia].setVisible(on);
    if(!on)
      _altLabel.setText(altLabel);
    altVisible(!on);
  } // setAlternButtons()

  private void altVisible(boolean isVis) {
    _altText  .setVisible(isVis);
    _altCancel.setVisible(isVis);
    _altLabel .setVisible(isVis);
    _altSave  .setVisible(isVis && !myPatient.isAdminOrLocked());
  } // altVisible


  /** show list of saved strips */
  public class ListF extends MDialog {
    StrList _rows; JList _list; Int _cur;
    public ListF(StrList rows, Int cur) {
      _rows= rows;
      _cur= cur;
      setModal(true);
      panels();
      setVisible(true);
    } // ListF
    @Override public void save() {
      _cur.setValue(_list.getSelectedIndex());
    } // save

    void panels() {
      final JPanel pane= new JPanel(new BorderLayout());
      // Visible rows follow screen height: 40 at 1200 or more, 27 above 768, else 16.
      final int h= S.h(), nRows= h > 768 
                               ? (h >= 1200 ? 40 : 27)
                               :              16
                ,bCols= 35;
      final String fld= "Strip.List";
      final String list[]= { "Title = Title.Strip.List"
                            ,"Field =   3 1.75  "+bCols+"  1.5         Label  $    $Strip.List left"
                            ,"Field =   3  +1   50 "+nRows+" Listv  $   -"
                            ,"Field =   0 +1.5   e  2.5  \t   Border -   -"
                            ,"Field =  33 --.20 10  1    \t   Button Ok  $Text.Ok"
                            ,"Field = +.5 +0    10  1    \t   Button Can $Text.Cancel"
      };
      _res= new Res(this, new UIDescription(list));
      _list= _res.listV(fld, _rows, _cur.value(), true);
      _list.setFont(E.FontFixed); _res.findLabelControl(fld).setFont(E.FontFixed);
      // A double-click on a row works as OK.
      _list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) { if(e.getClickCount()==2) ok(); } // mouseClicked
      });
      _res.layoutAndFocus(pane);
      _res.center();
      getContentPane().add(pane, BorderLayout.CENTER);
    } // panels

  } // class ListF

  /**
   * Each row holds the 1-based number, time, both heart rates and description in a fixed font so
   * the columns line up. On save the global cursor moves to the chosen strip's _offLe and the pane
   * resyncs.
   */
  private void showList() {
    final StripFile.Sort strips[] = myPatient.getStripFile().sort();
    final StrList list= new StrList(strips.length);
    final String
      fmt= "%7d %-15s %3s %3s  %-30s";
    final Int cur= new Int(_pane.cur());
    for(int ia= 0; ia < strips.length; ia++) {
      final StripFile.Sort r= strips[ia];
        String buf= Format.sprintf(fmt, new Parameters()
          .add(ia + 1).add(E.barTime(r._off)).add(E.hr2a(r._hr)).add(E.hr2a(r._hr2))
          .add(r.desc()));
      list.add(buf);
    } // strings
    new ListF(list, cur);
    if(MDialog.saved()) {
      Off._cur.set(strips[cur.value()]._offLe);
      _pane.sync();
    }
  } // showList

  /**
   * Keep edits r. On save r is written back at its record index and, if it is an alternate, its
   * alternate record is written too.
   */
  private void showEdit() {
    final StripFile.Sort r= _pane.ss()[_pane.cur()];
    new Keep(r);
    if(MDialog.saved()) {
      myPatient.resetCommentAndReportFiles();
      myPatient.getStripFile().put(r._index, r);
      _pane.setOld();
      if(r.isAlt())
        myPatient.getStripFile().putAlt(r);
    }
  } // showEdit

  @Override
  void shutdown() {
    if(_resort)
      myPatient.getStripFile().resort();
  }

  /**
   * After a confirmation, the current checkbox mask is copied to every strip in sort order. Unlike
   * setMask, an all-clear mask is stored as it is.
   */
  private void allOnOff() {
    if(myPatient.isAdminOrLocked() || !YesOrNoUtil.ask("$YN.SS.AllOnOff")) return;
    final StripFile.Sort strips[] = myPatient.getStripFile().sort(); int mask= 0;
    for(int ia= 0; ia < _chMask.length; ia++)
      mask|= _chMask[ia].isSelected() ? (1 << ia) : 0;
    for(int ia= 0; ia < strips.length; ia++) {
      final StripFile.Sort r= strips[ia];
      r._chanMask= (short) mask;
      myPatient.getStripFile().put(r._index, r);
    }
    _pane.setOld();
  } // allOnOff

} // class SavedStripsBar
