/*
 * ECG pane listing the templates of the current bin from BinD.binTemplates, scrolled through
 * Bin.t.scroll, with B1B showing and setting its state. Relabelling a cell to another morph
 * relabels the template and hides the cell. relMany then picks the offset to show next, moving to
 * another bin of the morph or rebuilding the bins when this one is used up. _wasRel marks a
 * relabel whose cleanup (relDone and makeObj) is still pending; key performs it on Ctrl+Home or
 * Page Up. shutdown restores the offset from construction if it still belongs to the same
 * template.
 */
package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.Off;

import java.awt.event.KeyEvent;

import javax.swing.JScrollBar;

//
// class B1P -- [1] Pane for Bins Of Same Template
//
public class B1P extends Ecg {
	private final B1B _bar;
	private final BinD _binD = Bin.t.binD();
	/**
	 * Snapshot of the current offset at construction, compared and possibly restored in shutdown.
	 */
	private final Off _curOld = new Off( Off._cur);
	/**
	 * Fixed at construction; isGood only accepts templates of this morph.
	 */
	private int _morph = BinD.getMorph();
	private BinD.Data[] _data;
	/**
	 * Set while key runs so a nested call returns at once.
	 */
	private boolean _recurse;
	private boolean _wasRel;

	@Override protected void manyUpdate() { _bar.update(); }
	BinD.Data[] data() { return _data; }
	@Override
	protected void setExpand() {
		
		Bin.bin123( 2);
	}
	@Override
	protected void relUndo() {
		Bin.t.relUndo();
	}
	/**
	 * A template counts when it has beats and still has the morph this pane opened with;
	 * relabelled ones fail this test.
	 */
	boolean isGood( BinD.Data r) {
		return r.beatCnt() > 0 && r.morph() == _morph;
	}
	B1P( Mdi parent, Patient p, B1B bar) {
		super(parent, p, 3, 4);
		_bar = bar;
		// The bar must know the pane before sync, because sync can trigger the bar's update
		// through the pane.
		_bar.setPane( this);
		manySetup();
		makeObj();
		_m._select = true;
		_isMany = true;
		sync();               // select the current template
	}
	void makeObj() {
		_data = _binD.binTemplates();
		_obj = _data;
		JScrollBar scr = Bin.t.scroll();
		// At least 2, so the scroll bar keeps a usable range even with zero or one template.
		scr.setMaximum( Math.max( _data.length, 2));
		scr.setUnitIncrement( _many.length);
		scr.setBlockIncrement( _many.length);
	}
	@Override
	protected int manyGetOff( int ind, int offInd) {
		Ecg m = _many[ind];
		BinD.Data r = _data[offInd];
		if( !m._m._hide && isGood( r)) {
			m._m._label = ""+r.beatCnt()+" "+Off.toStrRel( r.off());
			return r.off();
		}
		return -1;
	}
	@Override

	protected void shutdown() {
		// keep the old offset only if it still has the same template
		BeatFile beatFile = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile();
		beatFile.beat( _curOld);
		int templateNo = TemplFile.unMask( beatFile.r()._templateNo);
		beatFile.beat( Off._cur);
		if( templateNo == TemplFile.unMask( beatFile.r()._templateNo))
			Off._cur.set( _curOld);
	}
	@Override
	protected void sync() {
		BinD.Data cur = _binD.cur();
		for( int i = 0; i < _data.length; i++)
			if( _data[i] == cur) {
				cur( i);
				break;
			}
		setOld();
	}
	@Override
	void relMany() {
		// Picks the offset to show after a relabel. It first takes the first visible cell on this
		// page, else the first entry of the next page, else an earlier good template. If none is
		// found it tries a later bin of the same morph, then an earlier one. Failing both, it
		// sorts and restarts the bin view at the first template of the morph, or at d[0].
		int beg = _m._beg;
		int off = -1;
		boolean wasRel = _wasRel;
		_wasRel = false;
		if( manyAvail() > 0) {
			for( int i = 0; i < _many.length; i++)
				if( !_many[i]._m._hide) {
					_wasRel = true;
					off = _many[i]._m._off;
					_binD.cur( _data[beg+i]);
					break;
				}
		}
		else if( more()) {
			off = _data[beg+_many.length].off();
			// Moving to the next page keeps the earlier pending-relabel state instead of marking a
			// new one.
			_wasRel = wasRel;
			_binD.cur( _data[beg+_many.length]);
		}
		else if( beg > 0) {
			for( int i = beg-_many.length; i > -1; i--)
				if( isGood( _data[i])) {
					off = _data[i].off();
					break;
				}
		}
		// nothing left on this bin: move to another bin of the same morph
		if( off < 0) {
			BinD.Data[] d = _binD.data();
			int curMorph = BinD.getMorph(), curBin = BinD.getBin();
			for( int i = 0; i < d.length; i++)
				if( d[i].morph() == curMorph && d[i].bin() > curBin) {
					off = d[i].off();
					break;
				}
			if( off < 0)
				for( int i = 0; i < d.length; i++)
					if( d[i].morph() == curMorph && d[i].bin() < curBin) {
						off = d[i].off();
						break;
					}
			if( off < 0) {
				// The undo state is kept before sort reorders the data.
				Bin.keepUndo();
				_binD.sort();
				for( int i = 0; i < d.length; i++)
					if( d[i].morph() == curMorph) {
						off = d[i].off();
						break;
					}
				if( off < 0) off = d[0].off();
				Off._cur.set( off);
				Bin.bin123( 0);
				return;
			}
			// Another bin was found, so the bar's bin list is rebuilt for the changed contents.
			_bar.binsRedo();
		}
		Bin.t.scroll().setDrag( true);
		Off._cur.set( off);
		// Without a visible cell left on this page, the relabel is finished now and the template
		// list is rebuilt.
		if( !_wasRel) {
			_wasRel = false;
			Bin.t.relDone();
			makeObj();
		}
		sync();
	}
	@Override
	protected Undo.Undo_R[] relBeats( int manyInd, BeatFile.Record r) {
		// If the target morph is the one selected in the combo, the base result is returned
		// unchanged. Otherwise the template is relabelled, its data gets the new morph so isGood
		// rejects it, and the cell is hidden.
		Undo.Undo_R[] Result = super.relBeats( manyInd, r);
		Rel rel = Bar.rel();
		Morph morph = rel.morph();
		BinD.Data data = _data[_m._beg+manyInd];
		// Does this data point keep current Morph? 
		if( morph == Bin.t.Morphs[Bin.morphInd()])
			return Result;
		// relabel the template and hide it in this pane
		ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().relabel( data.templ(), morph, manyInd);
		data.setMorph( morph.enumValue());
		_many[manyInd]._m._hide = true;
		// undo compare index must hold relabel, but beat file change disabled
		Result[0]._numBeats = 0;
		return Result;
	}
	@Override
	protected synchronized void key( int code, int modifiers) {
		// A relabel still pending is finished first on Ctrl+Home or Page Up, so these keys work on
		// the rebuilt list.
		if( _recurse) return;
		_recurse = true;
		boolean ctrl = (modifiers & KeyEvent.CTRL_MASK) != 0;
		// rel done: clear caches and update scroll bar
		if( _wasRel &&
				(code == KeyEvent.VK_HOME && ctrl || code == KeyEvent.VK_PAGE_UP)) {
			_wasRel = false;
			Bin.t.relDone();
			makeObj();
		}
		if( modifiers != 0) super.key( code, modifiers);  // normal behavior
		else {
			// Unmodified paging past either end goes to the bar instead. For example, with 12
			// cells and a start of 5, Page Up gives 5-12<0, so bar.spin moves to the previous bin.
			int cur = isMany() ? _m._beg : _cur;
			// past top/bot of many --> behave like bars
			if( (code == KeyEvent.VK_PAGE_UP && (cur-_many.length < 0)) ||
					(code == KeyEvent.VK_PAGE_DOWN    && (cur+_many.length >= manyTotal())))
				_bar.spin( code);
			else super.key( code, modifiers);   // or do normal behavior
		}
		_recurse = false;
	}
	int curWithEmpty() {
		// The 1-based position minus the rejected templates before it. For example, cur 4 with one
		// empty entry before it gives 4.
		int cur = cur(), Result = cur+1;
		for( int i = 0; i < cur; i++)
			if( !isGood( _data[i])) --Result;
		return Result;
	}
}
