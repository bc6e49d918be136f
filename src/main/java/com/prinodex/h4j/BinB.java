package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** bin bar */
public class BinB extends Br {

	/** Local prefix for mnemonic binding */
	static final String Prefix = "Bar.Bin.";

	/** current morph is single ? */
	private static boolean _isSingle = false;

	/** templates data */
	private final BinD _binD = Bin.t.binD();

	/** morph list */
	private final Morph[] _m = Bin.t.Morphs;

	/** current pane - manual */
	private BinP        _pane;
	private JComboBox   _morph;
	private JTextField  _bin;
	private JTextField  _matches;
	private JTextField  _singleCnt;
	private JButton     _single;
	private boolean     _binsEmpty;

	/** current morph is single ? */
	static boolean isSingle() {
	  return _isSingle;
	}

	/** current morph is single ? */
	static void setSingle(boolean v) {
		_isSingle = v;
	}

	/** set pane - manual */
	void setPane(Object o) {
		_pane = (BinP)o;
	}

	/** all bins are empty */
	boolean binsEmpty() {
		return _binsEmpty;
	}

	/** get morph combo */
	JComboBox getMorph() {
		return _morph;
	}

	/** Constructor */
	BinB(Mdi parent) {
		super(parent);
		// The single flag is static and shared by every bar, so a new bin bar clears any single
		// mode left by an earlier one.
		_isSingle = false;
	  add(_morph     = Bar.newCombo("Fake.Bin.Morph.Fixed",Prefix+"Morph",0));
	  add(_bin       = Bar.readOnly("999",Prefix+"Bin"));
	  add(_matches   = Bar.readOnly("9999999",Prefix+"Matches"));
	  add(_single    = Bar.button(Prefix+"Single"));
	  add(_singleCnt = Bar.readOnly("999999",Prefix+"SingleCnt"));
	  Bin.t.setMorph(_morph);
	}

  /** Handle bar action events */
	@Override
	protected void action(ActionEvent e, Object src) {
	  // Bar.event gets the first chance at every event; once it consumes one, morph and single
	  // handling are skipped.
	  if(Bar.event(e))
	  	return;
	// switch morph
	  if(src==_morph)
	  	morph(false);
	// single
	  else if(src==_single)
	  	single();
	}

  /** update bins for morph after slide */
	void update() {
	  int cur = _pane.cur();
	  // numBinBeats also makes the bin's first template current when the bin has templates;
	  // cnts[1] is the bin's beat sum.
	  int[]cnts = _binD.numBinBeats(cur);
	// move cursor to the selected bin
	  if(BinD.getBin()!=cur) {
	  	_binD.setBin(cur);
	  	Off._cur.set( _binD.cur().off() );
	  }
	  // Bins are shown 1-based: bin index 0 displays "1".
	  _bin.setText(S.ltoa(cur+1));
	  _matches.setText(S.ltoa(cnts[1]));
	}

  /** switch morph */
	void morph(boolean override) {
		// override forces the refresh even when setMorph reports no change.
		if(override || Bin.t.setMorph()) {
		// disable or enable single button
			testSingle();
			_pane.cur(BinD.getBin());
			_pane.setOld();
		}
	}

	/** disable or enable single button */
	private void testSingle() {
		JRadioButton[] buttons = Bar.rel().binButtons();
	  int morphInd = Bin.morphInd();
	  if(Bin.t.cnts()[morphInd]>0) {
	  	_single.setVisible(true);
	    _singleCnt.setVisible(true);
	    _singleCnt.setText(S.ltoa(Bin.t.cnts()[morphInd]));
	  }
	  else {
	  	_single.setVisible(false);
	    _singleCnt.setVisible(false);
	  }
	// disable or enable other buttons
	  _binsEmpty = _binD.numTempBeats(_m[morphInd])[0]==0;
	  if(_binsEmpty) {
	  	_bin.setText("***");
	    _matches.setText("***");
	  }
	  // Starts at 1, so the first bin button is never disabled here.
	  for(int i=1; i<buttons.length; i++)
	  	buttons[i].setEnabled(!_binsEmpty);
	  if(Bar.rel()!=null && Bar.rel().getAll()!=null)
	  	Bar.rel().getAll().setEnabled(!_binsEmpty);
	}

  /** set single morph */
	private void single() {
		_isSingle = true;
		Bin.bin123(2);
	}

}
