/*
 * Builds the beat-review window, whose mode is held in the static _bin123: 0 shows bins by morph,
 * 1 templates, and 2 and 3 the other view, with 3 expanded. The mode, the chosen morph index and a
 * saved undo are static, so they survive ApplicationView reloads, which recreate this object;
 * bin123(int) chooses between a full reload and an in-place expand. The constructor runs sync0 to
 * align the global cursor Off._cur, which may force mode 0, then builds the matching bar and pane,
 * the north panel and the morph count combo.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.DataDict;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Bin extends Mdi {
    static NMLogger logger = NMLogger.getLogger(Bin.class);
    /**
     * Morph lists offered in the combo; the reprocess list omits T-wave, and the constructor picks
     * one according to the autoReprocess setting.
     */
    static final Morph[] MorphManual = new Morph[]{Morph.Norm, Morph.Vent, Morph.Aberrant, Morph.Paced, Morph.Artifact, Morph.Unknown, Morph.Twave};
    static final Morph[] MorphRepr = new Morph[]{Morph.Norm, Morph.Vent, Morph.Aberrant, Morph.Paced, Morph.Artifact, Morph.Unknown};

    static final String FakeMorphId = "Fake.Bin.Morph.Fixed";
    /**
     * Width of the morph-name column, set once in the static block.
     */
    private static int _countPos;
    private static int _bin123;
    private static int _morphInd;
    /**
     * Current instance used by the static helpers; isBins, isTempl and isOther report false while
     * it is null.
     */
    static Bin t;
    /**
     * Undo saved by keepUndo before a reload and handed back to the rel bar by the next
     * constructor.
     */
    static Undo _undo;

    final Morph[] Morphs;
    private final int[] _cnts;
    private BinD _binD;

    private ExpB _bar1;

    private Br _bar;

    private Ecg _pane;

    protected Br barx1() {
        return _bar1;
    }

    Br bar1() {
        return _bar1;
    }

    Br bar() {
        return _bar;
    }

    Ecg pane() {
        return _pane;
    }

    protected Br barx() {
        return _bar;
    }

    protected Graph panex() {
        return _pane;
    }

    static {
        // The column width is the longest manual morph name plus two. Example: a longest name of 8
        // characters gives 10, so each row pads the name to 10 before the ####/###### count
        // template registered under FakeMorphId.
        for (int i = 0; i < MorphManual.length; i++)
            _countPos = Math.max(_countPos, MorphManual[i].text().length());
        _countPos += 2;
        List<String> list = new ArrayList<>(MorphManual.length);
        String buf;
        for (int i = 0; i < MorphManual.length; i++) {
            buf = Format.sprintf("%-" + _countPos + "s ####/######", new Parameters().add(MorphManual[i].text()));
            list.add(buf);
        }
        Symbol.getDefaultSymbols().addSymbol(FakeMorphId, list);
    }

    int countPos() {
        return _countPos;
    }

    BinD binD() {
        return _binD;
    }

    private JComboBox _morph;

    void setMorph(JComboBox v) {
        _morph = v;
    }

    int[] cnts() {
        return _cnts;
    }

    static int morphInd() {
        return _morphInd;
    }

    static int bin123() {
        return _bin123;
    }

    static boolean isBins() {
        return (t != null) && (_bin123 == 0);
    }

    static boolean isTempl() {
        return (t != null) && (_bin123 == 1);
    }

    static boolean isOther() {
        return (t != null) && (_bin123 >= 2);
    }

    static void keepUndo() {
        _undo = Bar.rel().getUndo();
    }


    Bin(Patient p) {
        super(p);
        Morphs = HolterApplicationModel.model().ini().autoReprocess() ? MorphRepr : MorphManual;
        _cnts = new int[Morphs.length];
        // Without template data the window is cleared and the constructor returns early, leaving
        // _binD, _bar and _pane null.
        if (p.getTemplFile().isNone()) {
            S.err("$Err.BinsNoData");
            ApplicationView.getRoot().setComponent(null);
            return;
        }

        if (p.getDebugging().getErrorInBins()) {
            logger.debug("Creating artificial exception due to debugging settings");
            throw new NullPointerException("Error artificially induced in BINS due to field " + DataDict.ErrorInBins + " being set");
        }
        p.getStripFile().sortTime();
        _binD = new BinD();
        // sync0 needs _binD and runs before the switch because it may reset _bin123 to 0, which
        // decides the bar and pane built below.
        sync0();
        switch (_bin123) {
            case 0:
                _bar = new BinB(this);
                _pane = new BinP(this, p, (BinB) _bar);
                break;

            case 1:
                _bar = new B1B(this);
                _pane = new B1P(this, p, (B1B) _bar);
                break;

            case 2:
            case 3:
                _bar = new B2B(this);
                _pane = new B2P(this, p, (B2B) _bar);
                break;
            default:
                S.fatal("bin123 " + _bin123);
        }

        // north() adds _bar, so it must come after the switch; the scroll bar is added only
        // outside bins mode.
        add(north(), "North");
        add(_pane, "Center");
        if (_bin123 != 0)
            add(_scroll, "East");
        // morphCounts fills _morph, so setMorph(JComboBox) must have been called by this point.
        morphCounts();
        sync1();
        setManyReady(_pane);
        // Restores an undo kept across the reload once, then drops it.
        if (_undo != null) {
            Bar.rel().setUndo(_undo);
            _undo = null;
        }
    }

    /**
     * Modes 2 and 3 stack _bar over a rel bar wrapping the ExpB bar, and _bar shares its info and
     * both settings; the lock control shows only in mode 3.
     */
    JPanel north() {
        JPanel Result = new JPanel(new BorderLayout());
        if (_bin123 >= 2) {
            _bar1 = new ExpB(this);
            Result.add(_bar, "North");
            Result.add(Bar.addRel(_bar1), "South");
            _bar.setInfo(_bar1.info());
            _bar.setBoth(_bar1.getBoth());
            Bar.rel().binButtons()[1].setEnabled(!BinB.isSingle());
            if (_bar1._lock != null)
                _bar1._lock.setVisible(_bin123 == 3);
        } else {
            Result.add(Bar.addRel(_bar), "North");
        }
        return Result;
    }

    /**
     * Toggles between modes 2 and 3; the button index min(2, mode) makes both select the third bin
     * button. Modes 0 and 1 only call expand.
     */
    boolean expandXOR() {
        if (_bin123 >= 2) {
            _bin123 = _bin123 == 2 ? 3 : 2;
            Bar.rel().binButtons()[Math.min(2, _bin123)].setSelected(true);
            _expand.setValue(_bin123 == 3);
        }
        return super.expand();
    }

    /**
     * Reloads the whole view when entering or leaving modes 0 and 1; a switch between 2 and 3 only
     * re-expands the pane. Example: 1 to 2 reloads, 3 to 2 does not. The dirty flag read before
     * the switch is set again afterward.
     */
    static int bin123(int v) {
        boolean reload = (v < 2) || (_bin123 < 2);
        boolean wasDirty = Rel.isDirty();
        _bin123 = v;
        Graph.setAuto(false);
        if (reload) {
            ApplicationView.getRoot().reload();
        } else {
            t._pane.setExpand();
        }
        if (wasDirty)
            Rel.setDirty();
        if ((t._bar1 != null) && (t._bar1._lock != null))
            t._bar1._lock.setVisible(_bin123 == 3);
        return v;
    }

    /**
     * Other takes precedence over Expand: Other with its own Expand gives 3, Other alone gives 2,
     * template Expand alone gives 1, and neither gives 0.
     */
    static void init(Patient patient) {
        Sect templS = patient.getSection("h.Template");
        Sect otherS = patient.getSection("h.TemplateOther");

        boolean exp = templS.booleanValue("Expand");
        boolean other = templS.booleanValue("Other");
        boolean otherExp = otherS.booleanValue("Expand");
        _bin123 = 0;
        if (exp)
            _bin123 = 1;
        if (other)
            _bin123 = otherExp ? 3 : 2;
    }

    /**
     * Snaps Off._cur to the beat at or before it and folds supraventricular into normal. Outside
     * single mode, when _binD.templateNo rejects the beat's template, falls back to bins mode with
     * the ventricular morph if the offset is below Off.mins(5), otherwise the beat's own morph,
     * and moves the cursor to BinD's current entry.
     */
    void sync0() {
        ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(Off._cur);
        int off;
        Off._cur.set(off = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._off);
        int templateNo = TemplFile.unMask(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._templateNo);
        Morph morph = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r());
        if (morph == Morph.Svent)
            morph = Morph.Norm;
        if (!ApplicationView.getRoot().wasReload())
            BinB.setSingle(false);
        if ((!BinB.isSingle()) &&
                (!_binD.templateNo(templateNo, true))) {
            if (off < Off.mins(5)) {
                morph = Morph.Vent;
            } else if (morph == Morph.Svent) {
                morph = Morph.Norm;
            }
            _binD.setMorph(morph.enumValue());
            _bin123 = 0;
            if (_binD.cur() != null) Off._cur.set(_binD.cur().off());
        }
        // _morphInd keeps its old value when morph is not in Morphs, such as T-wave with the
        // reprocess list.
        if (!BinB.isSingle())
            for (int i = 0; i < Morphs.length; i++) {
                if (Morphs[i] == morph) {
                    _morphInd = i;
                    break;
                }
            }
        _expand.setValue(_bin123 == 3);
    }

    /**
     * In bins mode refreshes the morph bar; after a reload, a one-pixel repaint is queued on the
     * Swing event thread.
     */
    void sync1() {
        if (_bin123 == 0) {

            ((BinB) _bar).morph(true);
            if (ApplicationView.getRoot().wasReload()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        _pane.repaint(new Rectangle(0, 0, 1, 1));
                    }
                });
            }
        }
    }

    void morphCounts() {
        int pos = countPos();
        String[] bufs = new String[Morphs.length];
        for (int i = 0; i < Morphs.length; i++) {
            // cnts comes from BinD, and the Bsrch total is added to its second figure; widths 4
            // and 6 match the template from the static block. Example: 12 and 350 + 5 print as "
            // 12/   355".
            int[] cnts = _binD.numTempBeats(Morphs[i]);
            Bsrch bsrch = new Bsrch(Morphs[i], true);
            _cnts[i] = bsrch.total();
            bufs[i] = Format.sprintf("%-" + pos + "s" + " %4d/%6d", new Parameters().add(Morphs[i].text()).add(cnts[0]).add(cnts[1] + _cnts[i]));
        }
        // Replacing the model drops the selection, so it is set again from _morphInd.
        _morph.setModel(new DefaultComboBoxModel<>(bufs));
        _morph.setSelectedIndex(_morphInd);
    }

    /**
     * Applies the combo choice; a morph with no template beats and no Bsrch total is refused and
     * the combo snaps back. Returns true only when BinD switched morph.
     */
    boolean setMorph() {
        int cur = _morph.getSelectedIndex();
        boolean Result = false;
        if ((cur > -1) && (cur != _morphInd)) {
            int[] cnts = _binD.numTempBeats(Morphs[cur]);
            if ((cnts[0] <= 0) && (cnts()[cur] <= 0)) {
                _morph.setSelectedIndex(_morphInd);
            } else {
                _binD.setMorph(Morphs[cur].enumValue());
                Result = true;
                _morphInd = cur;
                if (_binD.cur() != null)
                    Off._cur.set(_binD.cur().off());
            }
        }
        return Result;
    }

    /**
     * Follows the pane's position unless the user is dragging the scroll bar.
     */
    public void scrollSet() {
        if (!_scroll.wasDrag())
            _scroll.setVal(_pane.cur());
    }

    /**
     * While dragging in many-mode, positions inside the displayed window on either side of the
     * current one are ignored; otherwise values past manyTotal are ignored. Mode 1's pane holds
     * BinD.Data entries and the others hold BeatFile.Record entries, so the cast follows _bin123.
     */
    protected void scrolling(boolean drag, int val, Off off) {
        if (drag) {
            if (_pane.isMany()) {
                if (((val > _pane.cur()) && (val < _pane.manyBeg() + _pane.many().length)) || ((val < _pane.cur()) && (val >= _pane.manyBeg())))
                    return;
            } else if (val >= _pane.manyTotal())
                return;
            _scroll.setVal(val);
            if (_bin123 == 1) {
                BinD.Data[] data = (BinD.Data[]) _pane.obj();
                if (val < data.length) {
                    _binD.cur(data[val]);
                    Off._cur.set(data[val].off());
                }
            } else {
                BeatFile.Record[] data = (BeatFile.Record[]) _pane.obj();
                if (val < data.length)
                    Off._cur.set(data[val]._off);
            }
            _pane.sync();
        } else {
            if (!_scroll.wasDrag())
                _pane.key(val < _scroll.getPrev() ? 33 : 34, 0);
            _scroll.setDrag(false);
        }
    }

    /**
     * The bar is marked not ready while BinD is resorted, the cursor resynced and the counts
     * rebuilt.
     */
    void relDone() {
        _bar.setReady(false);
        _binD.sort();
        sync0();
        morphCounts();
        _bar.setReady(true);
    }

    /**
     * Moves the cursor to the undo record's offset before reloading, so the rebuilt view opens
     * there.
     */
    void relUndo() {
        Off._cur.set(Bar.rel().getUndo()._off);
        ApplicationView.getRoot().reload();
    }
}
