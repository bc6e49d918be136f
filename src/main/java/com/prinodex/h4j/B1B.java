/*
 * Toolbar of the B1P pane, which shows the templates of one bin. It offers a morph combo, a scan
 * button, an optional template-number field, strip and match count fields, and a spinner over the
 * 1-based bin numbers of the current morph. binsRedo rebuilds those bin numbers from BinD data and
 * narrows the spinner to them. B1P registers itself through setPane, calls update after each move,
 * and calls spin when paging runs past the first or last page, which turns into a bin change.
 */
package com.prinodex.h4j;

import com.prinodex.share.IntList;
import com.prinodex.share.JSpin;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

//
// class B1B -- [1] Bar for B1P
//
public class B1B extends Br {
	static final String Prefix = "Bar.B1.";

	private final BinD _binD = Bin.t.binD();
	private B1P _pane;

	private JComboBox _morph;
	private JTextField _templ;
	private JTextField _strip;
	private JTextField _matches;
	private JSpin _bin;				// range = [1...]
	private Integer[] _bins;		// relative to template CURRENT morph group

	void setPane( Object o) { _pane = (B1P) o; }

	B1B( Mdi parent) {
		super( parent);
		// At this point _bin is still null, so binsRedo fills only _bins; the spinner is then
		// built from them.
		binsRedo();
		add( _morph = Bar.newCombo( "Fake.Bin.Morph.Fixed", null, Bin.morphInd()));
		add( scanButton());

		// The template field exists only with ShowTemplateCounts, so _templ may be null, and
		// update checks that.
		if( HolterApplicationModel.model().ini().set().booleanValue( "ShowTemplateCounts", Sect.EFieldReturnBehavior.Fake))
			add( _templ = Bar.readOnly( "9999", Prefix+"Templ"));
		add( _strip = Bar.readOnly( "9999/9999", Prefix+"Strip"));
		add( _matches = Bar.readOnly( "9999999", Prefix+"Matches"));
		add( _bin = Bar.spin( _bins, Prefix+"Bin"));

		Bin.t.setMorph( _morph);
	}
	/**
	 * Walks BinD data of the current morph and adds bin+1 whenever the bin differs from the
	 * previous matching entry. For example, bins 0,0,1,1,3 give {1,2,4}. An empty result leaves
	 * the spinner unchanged.
	 */
	void binsRedo() {
		IntList bins = new IntList();
		int curB = -1, curM = BinD.getMorph();
		BinD.Data d[] = _binD.data();
		for( int i = 0; i < d.length; i++) {
			if( d[i].morph() != curM)
				continue;
			if( d[i].bin() != curB) {
				curB = d[i].bin();
				bins.add( new Integer( curB+1));
			}
		}
		_bins = bins.toArrayI();
		if(_bin != null && _bins.length > 0){
			_bin._argv = _bins;
			_bin.setVal(_bins[0].intValue());
			_bin.setMin(_bins[0].intValue());
			_bin.setMax(_bins[_bins.length-1].intValue());
			_bin.repaint();
		}
	}
	protected void action( ActionEvent e, Object src) {
		
		if( Bar.event( e)) return;
		
		if( src == _morph) morph();
		else if( src == _bin) setBin();
		else if( src == _scan) Graph.setAuto( _scan, _pane);
	}
	void update() {
		BinD.Data[] data = _pane.data();
		BinD.Data cur = data[_pane.cur()];		// current template is authoritative
		Off._cur.set( cur.off());
		// Shows the template's position counting only non-empty entries, over numBinBeats()[0].
		_strip.setText( S.ltoa( _pane.curWithEmpty()) + "/" + _binD.numBinBeats()[0]);
		_bin.setVal( BinD.getBin()+1);
		_matches.setText( S.ltoa( cur.beatCnt()));
		if( _templ != null) _templ.setText( S.ltoa( cur.templ()+1));
	}
	private void morph() {
		if( Bin.t.setMorph()) Bin.bin123( 0);
	}
	private void setBin() {
		_binD.setBin( _bin.getIntVal()-1);	// user-to-internal set CURRENT template
		Off._cur.set( _binD.cur().off());	// and keep offset AFTER setBin()
		_pane.makeObj();
		_pane.sync();
	}
	void spin( int code) {
		// PAGE_UP clicks the spinner's down button and any other code its up button. With a single
		// bin there is nothing to move to, so it only beeps.
		JButton upDn = code == KeyEvent.VK_PAGE_UP ? _bin.dnb : _bin.upb;
		if( _bins.length == 1) S.beep();
		else {
			upDn.doClick();
			requestFocus();
			S.msg( Symbol.Bar_Rel_Bin.getText() + ": " + _bin.getIntVal(), 500);
		}
	}
}
