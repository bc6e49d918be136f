/*
 * Hosts the saved strips window, with a bar at the top, the strip panel in the centre and a scroll
 * bar on the right. The expand flag, alternate mode and sort index are static, read by the panel
 * and bar through isAltern and sort, and outlive each window. The scroll bar follows the panel's
 * current index, and dragging it moves the shared offset and resyncs the panel.
 */
package com.prinodex.h4j;

import com.prinodex.share.Bool;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;

import javax.swing.JOptionPane;

public class SavedStripsView extends Mdi {
	private SavedStripsBar _bar;
	private SavedStripsPanel _pane;
	private static Bool _exp;
	private static boolean _altern;
	private static int _sort;
	/**
	 * Static instance that the panel reads the scroll bar from.
	 */
	static SavedStripsView t;

	@Override protected Br barx() {
		return _bar;
	}
//--------------------------
	@Override protected Graph panex() {
		return _pane;
	}
//--------------------------
	SavedStripsBar bar() {
		return _bar;
	}
//--------------------------
	SavedStripsPanel pane() {
		return _pane;
	}
//--------------------------
	static int sort() {
		return _sort;
	}
//--------------------------
	static int sort(int ind) {
		_sort = ind;
		return _sort;
	}
//--------------------------
	static boolean isAltern() {
		return _altern;
	}
//--------------------------
	public static boolean setAltern(boolean v) {
		_altern = v;
		return v;
	}
//--------------------------
	public SavedStripsView(Patient myPatient) {
		super(myPatient);
		init();
		// Without strip records, an error is shown and the root component is cleared before any
		// bar or panel exists.
		if (myPatient.getStripFile().recordCount() < 1) {
			JOptionPane.showMessageDialog(null, Symbol.getDefaultSymbols().findSymbol( "Err.StripsNoData").getText());
			ApplicationView.getRoot().setComponent(null);
			return;
		}
		// Alternate mode carries over only when the root reports wasMouseRight; otherwise it
		// starts off.
		if (!ApplicationView.getRoot().wasMouseRight())
			_altern = false;
		_expand = _exp;
		_bar = new SavedStripsBar(this, myPatient);
		_pane = new SavedStripsPanel(this, myPatient, _bar);
		_scroll.setBlockIncrement(5);

		add(_bar,      BorderLayout.NORTH);
		add(_pane,     BorderLayout.CENTER);
		add(_scroll ,  BorderLayout.EAST);
		setManyReady(_pane);
	}
//--------------------------
	void init() {
		_exp = new Bool(getMyPatient().getExpand());
		_sort = S.range(0, 1, getMyPatient().getStripSort());
	}
//--------------------------
	@Override public void scrollSet() {
		if (!_scroll.wasDrag())
			_scroll.setVal(_pane.cur());
	}
//--------------------------
	@Override protected void scrolling(boolean drag, int val, Off off) {
		if (drag) {
			// While dragging in grid mode, a value inside the visible page leaves the view as it
			// is.
			if ( _pane.isMany() &&  (val > _pane.cur() && val < (_pane.manyBeg() + _pane.many().length) ||
					val < _pane.cur() && val >=  _pane.manyBeg()))
				return;
			// Values past the end of _ss are ignored.
			if (val < _pane.ss().length)
				_scroll.setVal(val);
			else
				return;
			Off._cur.set(_pane.ss()[val]._off);
			_pane.sync();
		} else {
			if (!_scroll.wasDrag())
				_pane.key(val < _scroll.getPrev() ? 33 : 34, 0);	// page up : page down
			_scroll.setDrag(false);
		}
	}
}
