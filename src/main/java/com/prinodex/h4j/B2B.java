/*
 * Toolbar of the B2P pane. It offers time, scan, expand and keep controls, a morph combo and a
 * strip counter. The last control is either a single-mode label or a spinner over the 1-based
 * template numbers of the current morph. update clamps the pane position to its records and moves
 * the current offset there. setTempl changes BinD's template and then rebuilds, rescrolls and
 * resyncs the pane in that order.
 */
package com.prinodex.h4j;

import com.prinodex.share.IntList;
import com.prinodex.share.JSpin;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

//
// class B2B -- [2] Bar for B2P
//
public class B2B extends Br {
	static final String Prefix = "Bar.B2.";

	private final BinD _binD = Bin.t.binD();
	/**
	 * Read once at construction; it decides between the label and the template spinner.
	 */
	private final boolean _isSingle = BinB.isSingle();
	private B2P _pane;
	private JComboBox _morph;
	private JTextField _strip;
	private JSpin _templ;
	private Integer[] _templs;
	
	void setPane( Object o) { _pane = (B2P) o; }
	boolean isSingle() { return _isSingle; }

	B2B( Mdi parent) {
		super( parent);
		int curM = BinD.getMorph();
		BinD.Data[] d = _binD.data();
		addTime();
		add( scanButton());
		add( expandButton());
		addKeep();
		
		add( _morph = Bar.newCombo( "Fake.Bin.Morph.Fixed", null, Bin.morphInd()));
		add( _strip = Bar.readOnly( "999999/999999", Prefix+"Strip"));

		// In single mode _templ and _templs stay null, so the src == _templ test in action never
		// matches a real control.
		if( _isSingle)
			add( Bar.label( Prefix+"Single"));
		else {
			IntList templs = new IntList();
			for( int i = 0; i < d.length; i++)
				if( d[i].morph() == curM)
					templs.add( new Integer( d[i].templ()+1));
			_templs = templs.toArrayI();
			add( _templ = Bar.spin( _templs, Prefix+"Templ"));
			_templ.setVal( _binD.cur().templ()+1);
		}
		Bin.t.setMorph( _morph);
		// The expand button starts hidden.
		_expand.setVisible( false);
	}
	protected void action( ActionEvent e, Object src) {
		if( Bar.event( e)) return;
		if( src == _morph) morph();
		else if( src == _templ) setTempl();
		else if( src == _scan) Graph.setAuto( _scan, _pane);
		else if( src == _expand) {
			// Toggles the bin view between 2 and 3, expanding to one beat when the new value is 3.
			Bin.bin123( Bin.bin123() == 2 ? 3 : 2);
			expandOneMany( Bin.bin123() == 3);
		}
	}
	void update() {
		BeatFile.Record[] data = _pane.data();
		// Clamped to the last record, for example cur 7 with 5 records becomes 4, and written back
		// to the pane.
		int cur = Math.min( data.length-1, _pane.cur());
		_pane.cur( cur);
		Off._cur.set( data[cur]._off);
		_strip.setText( S.ltoa( _pane.curWithEmpty()) + "/" + _pane.manyTotal1());
		setTime();
	}
	private void morph() {
		if( Bin.t.setMorph()) Bin.bin123( 0);
	}
	private void setTempl() {
		// Converts the 1-based spinner value to BinD's 0-based template number.
		_binD.templateNo( _templ.getIntVal()-1, true);
		Off._cur.set( _binD.cur().off());
		_pane.makeObj();
		_pane.setScroll();
		_pane.sync();
	}
}
