/*
 * Builds the relabel toolbar panel and carries out beat relabeling for the current ECG view. The
 * constructor chooses which controls exist from the command in _cmd, the patient's admin or lock
 * state, the basic option and the research level. actionPerformed routes each button to undo, mode
 * selection, select-all, research relabel, bin switching or a relabel. A relabel first asks
 * Undo.get for an undo record, then relabelx changes the template or beat file and reports to the
 * status bar. A static edit counter shared by all instances feeds the toolbar's dirty state.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.h4j.analysis.PagePanel;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.SigT;
import com.prinodex.share.H;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class Rel extends JPanel implements ActionListener {
  final static String Prefix = "Bar.Rel.";
  /**
   * Indexed directly at entries 0 and 1 for the bin and signal labels, so the list needs at least
   * two entries.
   */
  final static String[] AllSingle =
    Symbol.Rel_Morph.getTextList().toArrayS();
  final static String RelabelTwave =
    Symbol.YN_RelabelTwave.getText();
  final static String BeatChanged =
    Symbol.Beat_Changed.getText();
  final static String BeatChanged0 =
    Symbol.Beat_Changed0.getText();
  final static String BeatChangedCnt =
    Symbol.Beat_ChangedCnt.getText();
  final static String BeatNotChanged =
    Symbol.Beat_NotChanged.getText();
  final static String BeatCannotEdit =
    Symbol.Beat_CannotEdit.getText();
  final static String BeatUndoAt =
    Symbol.Beat_UndoAt.getText();
  final static int RMorph = 0; // relabel by template
  final static int RBeat = 1; // relabel single beats
  final static int BinsCnt = 4;
  /**
   * BinM drops Svent and Twave and is used for the bin command when bin123() is 0 or 1; otherwise
   * every morphology gets a button.
   */
  final static Morph[] M = {
    Morph.Artifact, Morph.Vent, Morph.Norm,
    Morph.Svent, Morph.Paced,
    Morph.Aberrant, Morph.Unknown,
    Morph.Twave
  };
  final static Morph[] BinM = {
    Morph.Artifact, Morph.Vent, Morph.Norm,
    Morph.Paced,
    Morph.Aberrant, Morph.Unknown,
  };
  /**
   * Static, so the count survives a rebuilt toolbar. Each constructor reseeds it to 0 or 1 from
   * the toolbar flag, and setDirty adds the number of beats changed.
   */
  private static int _dirtyCnt;
  /**
   * Static, so a rebuilt toolbar reselects the research label chosen last.
   */
  private static int _resLabelInd;
  final ECmd _cmd =
    ApplicationView.getRoot().cmd();

  static boolean isDirty() {
    return _dirtyCnt > 0;
  }
  public static void setDirty() {
    setDirty(1);
  }
  public static void clrDirty() {
    _dirtyCnt = 0;
  }

  JRadioButton[] binButtons() {
    return _bins;
  }
  public Undo getUndo() {
    return _undo;
  }
  int manyRelCnt() {
    return _manyRelCnt;
  }
  public int rel123() {
    return _rel123;
  }
  boolean manySetAll() {
    return _manySetAll;
  }
  boolean manySetAll(boolean v) {
    _manySetAll = v;
    return v;
  }
  Morph morph() {
    return _m;
  }
  JButton getAll() {
    return _all;
  }
  JComboBox modeB() {
    return _modeB;
  }

  /**
   * _mode is passed to Undo.get and replaced by the mode that comes back. _rel123 is -1 after a
   * morphology button and 0 to 2 after a 123 button.
   */
  private int _mode, _manyRelCnt, _rel123;
  private boolean _manySetAll;
  private Ecg _ecg;
  private final Morph[] _m0;
  private Morph _m;
  private JComboBox _modeB, _resLabel;
  private JButton[] _rel;
  /**
   * Starts empty, so loops over it do nothing unless add123 built the buttons.
   */
  private JButton[] _s123 = new JButton[0];
  private JButton _all, _undoB, _resGo;
  private Undo _undo;
  private JRadioButton[] _bins;
  private ButtonGroup _binsGroup;
  private JPanel _s123Panel;

  Rel() {
    _m0 = (_cmd == ECmd.CmdBin &&
      Bin.bin123() <= 1) ?
      BinM : M;
    _rel = new JButton[_m0.length];

    _mode = RBeat;
    _dirtyCnt = HolterToolbar.instance
      ._isDirty ? 1 : 0;
    setLayout(new FlowLayout(
      FlowLayout.LEFT, 2, 0));
    Bar.set0(this);

    // Admin or locked patients get no relabel, undo or All buttons, so _rel stays filled with
    // nulls and _undoB stays null.
    if (!ApplicationModelWithPatient.model().
      getCurrentPatient().
      isAdminOrLocked()) {
      add(new JLabel(" "));

      if (_cmd == ECmd.CmdBin) {
        if (Bin.bin123() == 0)
          add(Bar.label("Bar.Rel.Bin"));
        else
          add(new JLabel(AllSingle[Bin.
            bin123() == 1 ? 0 : 1]));

      } else if (_cmd == ECmd.CmdSig) {
        add(new JLabel(AllSingle[1]));

      } else if (Opt.optInstance.isBasic()) {
        // The basic combo is never added to the panel; it only supplies mode index 1 when a
        // morphology button is pressed.
        PageWindow.setRelMode(1);
        _modeB = new JComboBox(new String[]
          {"X", "Y", "Z"});
        _modeB.setSelectedIndex(1);
        add(new JLabel(AllSingle[1]));

      } else {
        add(_modeB = Bar.newCombo(
          "Rel.Morph", Prefix + "Morph",
          PageWindow.relMode()));
      }

      Bar.separator(2);
      add(_undoB = Bar.button(Prefix+"Undo"));
      undoEnable(false);

      Bar.separator(3);
      // The page command has no All button, so _all stays null there; all and allTest1 check for
      // this.
      if (_cmd != ECmd.CmdPage)
        add(_all = Bar.button(Prefix+"All"));

      for (int i = 0; i < _m0.length; i++) {
        add(_rel[i] = new ButRel(_m0[i], this));
        if (_m0[i] == Morph.Paced) {
          if (!ApplicationModelWithPatient.model().
            getCurrentPatient().isPaced())
              _rel[i].setVisible(false);
        }
      }
      Bar.separator(3);
    }


    // Bin radios and 123 buttons are added even for admin or locked patients.
    if (_cmd == ECmd.CmdBin) addBin();
    else if (_cmd == ECmd.CmdSig) add123();

    if (HolterApplicationModel.model().
      ini().research() >= 2) {
      Bar.separator(3);
      add(_resLabel = Bar.combo(
        "Bar.Res.Combo",
        ApplicationModelWithPatient.model().
          getCurrentPatient().labels(), null,
        _resLabelInd));
      add(_resGo = Bar.button("Bar.Res.Relabel"));
      _resLabel.setEditable(false);
      _resLabel.setMaximumRowCount(20);
    }
  }

  /**
   * Writes the chosen research label straight into the beat file, with no undo record and no dirty
   * count. The label is the combo index plus one, so the first entry writes 1.
   */
  void resGo() {
    short label = (short)(
      _resLabel.getSelectedIndex() + 1);
    ApplicationModelWithPatient.model().
      getCurrentPatient().getBeatFile().
        beat(Off._cur._v);

    Undo.Undo_R[] beats;
    // A single view takes the beat at the cursor offset. In many mode, each selected and visible
    // view adds the first record for its own offset; slots left unfilled stay null and are skipped
    // below.
    if (!_ecg.isMany()) {
      beats = _ecg.relBeats(0,
        ApplicationModelWithPatient.model().
          getCurrentPatient().getBeatFile().r());
    } else {
      Ecg[] many = _ecg.many();
      beats = new Undo.Undo_R[_ecg.manySelCnt()];
      int k = 0;
      for (int i = 0; i < many.length; i++) {
        if (!many[i]._m._select || many[i]._m._hide)
          continue;
        Ecg.M m = many[i]._m;
        ApplicationModelWithPatient.model().
          getCurrentPatient().getBeatFile().
            beat(m._off);
        beats[k++] = _ecg.relBeats(i,
          ApplicationModelWithPatient.model().
            getCurrentPatient().getBeatFile().r())[0];
      }
    }

    for (int i = 0; i < beats.length; i++) {
      Undo.Undo_R beat = beats[i];
      if (beat == null) continue;
      // Each record covers _numBeats consecutive beat records, and at least one. For example,
      // _recNo 100 with 3 beats rewrites records 100 to 102.
      for (int k = 0, n = Math.max(1, beat._numBeats);
        k < n; k++) {
        ApplicationModelWithPatient.model().
          getCurrentPatient().getBeatFile().
            get(beat._recNo + k);
        ApplicationModelWithPatient.model().
          getCurrentPatient().getBeatFile().
            r()._label = label;
        ApplicationModelWithPatient.model().
          getCurrentPatient().getBeatFile().
            put();
      }
    }

    if (beats.length > 0 && beats[0] != null)
      _ecg.setOld();
  }
  void addBin() {
    _bins = new JRadioButton[BinsCnt];
    _binsGroup = new ButtonGroup();
    // When Bin.isOther is true the toolbar starts in single-beat mode; other bins start in
    // template mode.
    _mode = Bin.isOther() ? RBeat:RMorph;

    Bar.separator(2);

    JPanel b = new JPanel(
      new FlowLayout(FlowLayout.LEFT, 2, 0));
    b.setBorder(
      BorderFactory.createLoweredBevelBorder());
    for (int i = 0; i < _bins.length; i++) {
      b.add(_bins[i] =
        Bar.radio("Bar.Bin." + i));
      _binsGroup.add(_bins[i]);
    }
    // Clamps the selection, so a bin123 above 3 selects the last radio.
    _bins[Math.min(Bin.bin123(),
      _bins.length-1)].setSelected(true);
    add(b);
  }
  public void manyEnable(boolean enable) {
    // Returns early when the buttons were never built or already match the requested state.
    if (_rel[0] == null ||
      _rel[0].isEnabled() == enable) return;
    for (int i = 0; i < _rel.length; i++)
      _rel[i].setEnabled(enable);
    for (int i = 0; i < _s123.length; i++)
      _s123[i].setEnabled(enable);
  }

  /**
   * Needs add123 to have built _s123Panel first. The label is checked against Rel1, then Pairs,
   * then Runs, and the first match shows two buttons: Rel1 shows 1 and 2, Pairs shows 0 and 2, and
   * Runs shows 0 and 1.
   */
  public void test123() {
    int label = SigT._cur._label;
    if (S.inInt(label, SigT.Rel1) < 0 &&
      S.inInt(label, H.Pairs) < 0 &&
      S.inInt(label, H.Runs) < 0) {
      _s123Panel.setVisible(false);
      return;
    }
    boolean[] vis = new boolean[_s123.length];
    _s123Panel.setVisible(true);
    if (S.inInt(label, SigT.Rel1) >= 0) {
      vis[2] = vis[1] = true;
    }
    else if (S.inInt(label, H.Pairs) >= 0) {
      vis[2] = vis[0] = true;
    }
    else if (S.inInt(label, H.Runs) >= 0) {
      vis[1] = vis[0] = true;
    }
    for (int i = 0; i < _s123.length; i++) {
      _s123[i].setVisible(vis[i]);
    }
  }
  void add123() {
    Bar.separator(2);

    _s123 = new JButton[3];
    JPanel b = _s123Panel = new JPanel(
      new FlowLayout(FlowLayout.LEFT, 2, 0));
    b.setBorder(
      BorderFactory.createLoweredBevelBorder());
    for (int i = 0; i < _s123.length; i++) {
      b.add(_s123[i] =
        Bar.button(Prefix + "123." + i));
    }
    add(b);
  }
  void bin(int ind) {
    if (ind == Bin.bin123()) return;
    Bin.bin123(ind);
  }
  /**
   * Returns -1 when there are no bin radios or src is not one of them, so actionPerformed falls
   * through to the relabel branch.
   */
  int src2bin(Object src) {
    int result = -1;
    if (_bins == null) return result;
    for (int i = 0; i < _bins.length; i++) {
      if (src == _bins[i]) {
        result = i;
        break;
      }
    }
    return result;
  }

  static void allTest() {
    Rel rel = Bar.rel();
    if (rel != null) rel.allTest1();
  }
  private void allTest1() {
    // The All button is visible only in many mode; leaving many mode also re-enables the relabel
    // buttons.
    if (_all == null || !getEcg(false)) return;
    _all.setVisible(_ecg.isMany());
    if (!_ecg.isMany()) manyEnable(true);
  }
  boolean getEcg(boolean isFatal) {
    // The signal command fetches its view again on every call; other commands keep the first
    // non-null view.
    if (_cmd == ECmd.CmdSig)
      _ecg = CriticalEventsWindow.t.pane1();
    else if (_ecg == null)
      _ecg = ApplicationView.
        getRoot().ecg(isFatal);
    return _ecg != null;
  }
  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();
    // Bar.event gets the first chance at the event, and nothing here runs when it handles it.
    if (Bar.event(e)) return;
    this.getEcg(true);

    int binInd = src2bin(src);
    if (src == _undoB) {
      undo();
    } else if(src == _modeB) {
      if (_ecg instanceof PagePanel)
        PageWindow.setRelMode(_modeB.getSelectedIndex());
      _ecg.requestFocus();
    } else if (src == _all) {
      all();
    } else if(src == _resGo) {
      resGo();
    } else if(src == _resLabel) {
      _resLabelInd = _resLabel.getSelectedIndex();
    } else if (binInd > -1) {
      bin(binInd);
    } else { // relabel
      // Reset so that a morphology button reports -1; a 123 button then overwrites it with its own
      // index.
      _rel123 = -1;
      for (int i = 0; i < _rel.length; i++) {
        if (src == _rel[i]) {
          _m = _m0[i];
          if (_modeB != null)
            _mode = _modeB.getSelectedIndex();
          relabel();
          return;
        }
      }
      for (int i = 0; i < _s123.length; i++) {
        if (src == _s123[i]) {
          int label = SigT._cur._label;
          _rel123 = i;
          // Button 0 always means Norm, as does any button when the label is a run. Otherwise
          // buttons 1 and 2 choose Vent when the label is in H.Vpb, and Svent when it is not.
          if (i != 0 && S.inInt(label, H.Runs) <= -1)
            _m = S.inInt(label,
              H.Vpb) > -1 ? Morph.Vent:Morph.Svent;
          else
            _m = Morph.Norm;
          relabel();
          return;
        }
      }
    }
  }
  private void all() {
    if (_all == null ||
      !_all.isVisible()) return;
    _ecg.manySelSetAll();
  }
  public void undoEnable(boolean v) {
    _undoB.setEnabled(v);
    // Disabling also drops the undo record, so it cannot be replayed later.
    if (!v) _undo = null;
  }
  private void relabel() {
    // Without an undo record nothing is relabelled. A failed relabel discards the record and
    // removes the temporary template and beat copies.
    if ((_undo = Undo.
      get(_ecg, _m, _mode)) == null)
      return;
    _mode = _undo._mode;
    if (relabelx() != 0) {
      _undo = null;
      Patient currentPatient =
        ApplicationModelWithPatient.model().
          getCurrentPatient();
      currentPatient.getTemplFile().tmpRm();
      currentPatient.getBeatFile().tmpRm();
    }
    undoEnable(_undo != null);
  }
  void setUndo(Undo undo) {
    // Sets the count to 1 directly rather than through setDirty, so the toolbar flag and the
    // IsEdit field are left untouched.
    _dirtyCnt = 1;
    _undo = undo;
    _undoB.setEnabled(true);
  }
  private int relabelx() {
    // Result codes: 0 means changed, 1 means nothing changed, and anything else means the beat
    // cannot be edited. A mode other than RMorph or RBeat leaves -1 and reports cannot edit.
    int result = -1;
    String msg = null;
    Undo u = _undo;
    Patient currentPatient =
      ApplicationModelWithPatient.model().
        getCurrentPatient();

    if (CriticalEventsWindow.isDrag()) {
      result = CriticalEventsWindow.t.pane().relabelDrag();
    } else if (_ecg.isMany()) {
      if ((result = relabelMany()) == 0) {
        _ecg.relMany();
      }
    } else switch (u._mode) {
    case RMorph:
      if ((result = currentPatient.getTemplFile().
        relabel(u._templateNo,
          u._morph, u._bin)) == 0) {
        _ecg.relMorph();
        msg = Format.sprintf(BeatChangedCnt,
          new Parameters().
            add(u._morph.text()).
            add(currentPatient.getTemplFile().r()._beatCnt));
      }
      break;

    case RBeat :
      result = 1; // previous state is same
      // A single beat relabelled successfully is enough to turn the result to 0.
      for (int i2 = 0; i2 < u._beat.length; i2++) {
        if (currentPatient.getBeatFile().
          relabel(u._beat[i2], u._morph) == 0) {
            result = 0;
            _ecg.relBeat();
        }
      }
    }

    if (result == 0) {
      currentPatient.getDCInstance().setDirty();
      // Many mode is skipped here because relabelMany already added its own count through
      // setDirty.
      if (!_ecg.isMany()) {
        setDirty();
        _ecg.setOld();
      }
    }
    if (msg == null) {
      String mtext = u._morph.text();
      switch (result) {
      case 0 :
       msg = Format.sprintf(
          _cmd == ECmd.CmdPage ?
            BeatChanged:BeatChanged0,
          new Parameters().add(mtext));
        break;

      case 1 :
        msg = BeatNotChanged + mtext;
        break;

      default:
        msg = BeatCannotEdit + mtext;
      }
    }
    // Failures stay on the status bar as errors; success is shown as the plain permanent message.
    if (result != 0)
       ApplicationView.getInstance().getStatusBar().
         permErr(msg);
    else
       ApplicationView.getInstance().getStatusBar().
         perm(msg);
    return result;
  }
  private int relabelMany() {
    int result = 1;
    Undo u = _undo;
    Ecg[] many = _ecg.many();
    Undo.Undo_R[] beats = new Undo.Undo_R[_ecg.manySelCnt()];
    int[] indm = new int[beats.length];

    _manyRelCnt = 0;
    Patient currentPatient = ApplicationModelWithPatient.model().
      getCurrentPatient();
    // Collects the first record for each selected, visible view, and indm maps each slot back to
    // its index in many.
    for (int i = 0, k = 0; i < many.length; i++) {

      if (!many[i]._m._select || many[i]._m._hide) continue;

      Ecg.M m = many[i]._m;
      currentPatient.getBeatFile().beat(m._off);

      indm[k] = i;
      beats[k++] = _ecg.relBeats(
        i, currentPatient.getBeatFile().r())[0];
    }

    // bins and templates: only the first selected beat decides the result
    if (beats.length > 0 && (Bin.isBins() || Bin.isTempl())) {
      // The result is 0 exactly when that record has _numBeats 0, and then every collected record
      // counts as relabelled.
      result = beats[0]._numBeats == 0 ? 0 : 1;
      if (result == 0) {
        _manyRelCnt = beats.length;
        _manySetAll = _manyRelCnt == many.length;
        setDirty(_manyRelCnt);
      }
      return result;
    }

    // Failed records are nulled, so the undo record below keeps only the successes.
    for (int i = 0; i < beats.length; i++) {
      if (currentPatient.
        getBeatFile().relabel(beats[i], u._morph) == 0) {
        _manyRelCnt++;
      } else beats[i] = null;
    }

    if (_manyRelCnt > 0) {
      result = 0;
      // Unlike the bin branch, "all set" is measured here against manyAvail rather than the full
      // view count.
      _manySetAll = _manyRelCnt == _ecg.manyAvail();
      setDirty(_manyRelCnt);

      // For example, 4 selected views with 3 successes store 3 records and 3 view indices, and
      // those 3 views are hidden.
      u._beat = new Undo.Undo_R[_manyRelCnt];
      u._manyInd = new int[_manyRelCnt];
      for (int i = 0, k = 0; i < beats.length; i++) {
        if (beats[i] == null) continue;
        u._beat[k] = beats[i];
        u._manyInd[k++] = indm[i];
        many[indm[i]]._m._hide = true;
      }
    }
    return result;
  }
  private void undo() {
    if (_undo == null) {
      undoEnable(false);
      return;
    }

    // Moves the cursor to the undo offset and reports it before undoing; undoEnable then clears
    // the record.
    Off._cur.set(_undo._off);
    ApplicationView.getInstance().getStatusBar().
      perm(BeatUndoAt + Off.toStrRel(_undo._off));
    _undo.undo();
    undoEnable(false);
  }

  /**
   * Only a positive v marks the toolbar dirty and, with auto-edit on, sets IsEdit to 1; a zero or
   * negative v only adjusts the count.
   */
  static void setDirty(int v) {
    _dirtyCnt += v;
    if (v > 0) {
      if (HolterApplicationModel.model().
        ini().isEditAuto())
        ApplicationModelWithPatient.model().
          getCurrentPatient().sectionZero().
          setField("IsEdit", 1L);
      HolterToolbar.instance.setDirty(true);
    }
  }

}
