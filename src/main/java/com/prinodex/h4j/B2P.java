/*
 * Presents the beats of one template bin as a pageable strip, shown either one beat at a time or
 * as a grid of tiles in many mode. makeObj builds _data from the patient's beat list, or from a
 * Bsrch search in single mode. sync then places the current index on the shared Off._cur offset.
 * Relabel operations move Off._cur to a neighbouring beat and then either rebuild _data through
 * relDoneMake or, in many mode, keep the relabeled entries and count them in _relCnt. When the bin
 * empties, relZero picks another bin entry and switches the Bin.bin123 mode.
 */
package com.prinodex.h4j;

import com.prinodex.share.Off;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JScrollBar;

public class B2P extends Ecg {
  private final B2B _bar;
  private final BinD _binD = Bin.t.binD();
  private final List<BeatFile.Record> _big;
  private final boolean _isSingle = BinB.isSingle();

  @Override protected void manyUpdate() {
    _bar.update();
  }
  BeatFile.Record[] data() {
    return _data;
  }
  @Override
  protected void relUndo() {
    Bin.t.relUndo();
  }
  int relCnt() {
    return _relCnt;
  }
  /**
   * A record belongs here only while its unmasked template number equals _templ, so relabeled
   * records left in _data fail this test.
   */
  boolean isGood(BeatFile.Record r) {
    return TemplFile.unMask(r._templateNo) == _templ;
  }
  /**
   * Counts the tiles still belonging to the bin, and gives 0 before _data is built.
   */
  int manyTotal1() {
    return _data == null ? 0 : _data.length - _relCnt;
  }

  /**
   * The order matters here: the bar must know this pane and _data must exist before setExpand,
   * which sizes the scroll bar from _data.
   */
  B2P(Mdi parent, Patient p, B2B bar) {
    super(parent, p, 3, 8);
    _big = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
    _bar = bar;
    _bar.setPane(this);
    makeObj();
    setExpand();
  }
  /**
   * Fills _data, sized by the bin's beatCnt, with matching records in list order. If fewer records
   * match, the tail repeats the last match: beatCnt 5 with 3 matches gives indices 3 and 4 as
   * copies of index 2. With no match, the first record of the big list is used.
   */
  void makeObj() {
    if (_isSingle) {
      makeSingle();
      return;
    }
    int dCnt = 0;
    _templ = _binD.cur().templ();
    _data = new BeatFile.Record[_binD.cur().beatCnt()];
    _obj = _data;
    for (BeatFile.Record r : _big) {
      if (isGood(r)) {
        if (dCnt < _data.length) {
          _data[dCnt] = r;
        }
        dCnt++;
      }
    }
    if (dCnt != _data.length) {
      if (dCnt == 0) {
        _data[dCnt++] = _big.get(0);
      }
      for (int i = dCnt; i < _data.length; i++) {
        _data[i] = _data[dCnt - 1];
      }
    }
  }
  void makeSingle() {
    Bsrch bsrch = new Bsrch(BinD.getMorph(), true);
    int total = bsrch.total();
    _templ = BinD.getMorph();
    _data = new BeatFile.Record[total];
    _obj = _data;
    bsrch.fill(_data);
  }
  /**
   * The maximum is at least 2, and in many mode one unit step moves a whole page of rows times
   * cols tiles.
   */
  void setScroll() {
    JScrollBar scr = Bin.t.scroll();
    scr.setMaximum(Math.max(_data.length, 2)); //не менее двух на скролбаре
    scr.setUnitIncrement(_isMany ? _m._rows * _m._cols : 1);
    scr.setBlockIncrement(_isMany ? _m._rows * _m._cols : 8);
  }
  @Override
  protected void paintImpl(Graphics2D _graphics) {
    if (old()) {
      _bar.update();
      _parent.scrollSet();
      draw();
    }
    drawClip();
    drawCalipers();
  }
  @Override protected void setExpand() {
    // Mode 2 is many mode. Leaving it after a relabel resets _relCnt and rebuilds _data so that
    // relabeled records are dropped.
    _isMany = Bin.bin123() == 2;
    _m._select = _isMany;
    if (_isMany) {
      manySetup();
    }
    else {
      if (_wasRel) {
        _wasRel = false;
        _relCnt = 0;
        relDoneMake();
      }
      if (_manyLayout != null) {
        manyClose();
      }
    }
    setScroll();
    sync();
    Rel.allTest();
    if (Bin.t.bar1() != null) {
      Br br = Bin.t.bar1();
      br.visSecs(!_isMany);
      if (br._lock != null) {
        br._lock.setVisible(Bin.bin123() == 3);
      }
    }
    _bar.expandOneMany(Bin.bin123() == 3);
    if (Bar.rel() != null) {
      Bar.rel().binButtons()[_isMany ? 2 : 3].setSelected(true);
    }
  }
  /**
   * Returns -1 for hidden tiles and for records that no longer match, so those tiles show no beat.
   */
  @Override protected int manyGetOff(int ind, int offInd) {
    Ecg m = _many[ind];
    BeatFile.Record r = _data[offInd];
    if (!m._m._hide && isGood(r)) {
      m._m._label = E.dhms(r._off);
      return r._off;
    }
    return -1;
  }
  @Override protected void sync() {
    // Stops at the first record whose offset equals the shared current offset; if none matches,
    // the current index is left unchanged.
    for (int i = 0; i < _data.length; i++) {
      if (_data[i]._off == Off._cur._v) {
        cur(i);
        break;
      }
    }
    setOld();
  }
  /**
   * Moves to the next beat, or to the previous one when at the end; a bin with a single beat is
   * emptied instead.
   */
  @Override protected void relBeat() {
    if (_data.length > 1) {
      relDone(_cur < _data.length - 1 ? _data[_cur + 1]._off : _data[_cur - 1]._off);
    } else {
      relZero();
    }
  }
  void relDoneMake() {
    Bin.t.relDone();
    makeObj();
  }
  void relDone(int off) {
    Off._cur.set(off);
    relDoneMake();
    sync();
  }
  /**
   * Picks the landing offset in this order: the first visible tile, else the first beat of the
   * next page, else the nearest matching beat found by scanning back from the previous page. With
   * _wasRel set, _data is kept and relabeled records are counted rather than rebuilt away.
   */
  @Override void relMany() {
    int beg = _m._beg;
    int off = -1;
    boolean wasRel = _wasRel;
    _wasRel = false;
    _relCnt = 0;
    if (manyAvail() > 0) {
      for (int i = 0; i < _many.length; i++) {
        if (!_many[i]._m._hide) {
          off = _many[i]._m._off;
          _wasRel = true;
          break;
        }
      }
    } else if (more()) {
      off = _data[beg + _many.length]._off;
      _wasRel = wasRel;
    } else if (beg > 0) {
      for (int i = beg - _many.length; i > -1; i--) {
        if (isGood(_data[i])) {
          off = _data[i]._off;
          break;
        }
      }
    }
    if (off > -1) {
      if (_wasRel) {
        for (int i = 0; i < _data.length; i++) {
          if (!isGood(_data[i])) _relCnt++;
        }
        Off._cur.set(off);
        sync();
      } else {
        relDone(off);
      }
    } else {
      relZero();
    }
  }
  /**
   * Looks for the entry next to the current template that shares its morph and bin, and jumps
   * there in mode 1; otherwise it selects the morph and falls back to mode 0.
   */
  void relZero() {
    if (_isSingle) {
      relZeroSingle();
      return;
    }
    BinD.Data[] d = _binD.data();
    BinD.Data cur = _binD.cur();
    int morph = cur.morph();
    int bin = cur.bin();
    int templ = cur.templ();
    int off = -1, b123 = 1;
    for (int i = 0; i < d.length; i++) {
      if (d[i].templ() == templ) {
        if (i < d.length - 1 && d[i + 1].morph() == morph && d[i + 1].bin() == bin) {
          off = d[i + 1].off();
        } else if (i > 0 && d[i - 1].morph() == morph && d[i - 1].bin() == bin) {
          off = d[i - 1].off();
        }
        break;
      }
    }
    Bin.keepUndo();
    _binD.sort();
    if (off < 0) {
      _binD.setMorph(morph);
      off = _binD.cur() == null ? d[0].off() : _binD.cur().off();
      b123 = 0;
    }
    Off._cur.set(off);
    Bin.bin123(b123);
  }
  void relZeroSingle() {
    Bin.keepUndo();
    _binD.sort();
    Bin.bin123(0);
  }
  @Override
  protected Undo.Undo_R[] relBeats(int manyInd, BeatFile.Record r) {
    Undo.Undo_R[] _r = super.relBeats(manyInd, r);
    if (!_isSingle) {
      _binD.cur().decrBeatCnt();
    }
    return _r;
  }
  @Override
  synchronized void manyKey(int code, int modifiers) {
    // Bit 2 is the InputEvent Ctrl mask. Ctrl+Home and Page Up rebuild _data after a relabel so
    // that relabeled records vanish before paging back.
    boolean ctrl = (modifiers & 2) != 0;
    if (_wasRel && (code == KeyEvent.VK_HOME && ctrl || code == KeyEvent.VK_PAGE_UP)) {
      _wasRel = false;
      relDoneMake();
    }
    super.manyKey(code, modifiers);
  }  
  
  /**
   * Gives the 1-based position of the current beat among matching records: current index 3 with
   * one non-matching record before it gives 3.
   */
  int curWithEmpty() {
    int curIndex = cur();
    int result = curIndex + 1;
    for (int i = 0; i < curIndex; i++) {
      if (!isGood(_data[i])) {
        result--;
      }      
    }
    return result;
  }
  
  private boolean _wasRel;
  private BeatFile.Record[] _data;
  private int _templ;
  private int _relCnt;
}
