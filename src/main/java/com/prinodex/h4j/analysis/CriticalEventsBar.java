/*
 * Toolbar for the critical events window: a time display, scan, expand and keep controls, a sort
 * combo and an ST event button, plus an AFib notice when the current patient has AFib. Action
 * events go to Bar.event first; otherwise sort choices go to CriticalEventsWindow.t, expand
 * toggles the pane's expand state, scan goes to Graph.setAuto, and the ST event button opens the
 * ST interval table dialog, then marks relabeling as not done and the pane as old. setPane must be
 * called before scan or ST event actions, since both use _pane.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.Hin;
import com.prinodex.h4j.IntervalTablesDialog;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Opt;
import com.prinodex.share.StrVect;
import com.prinodex.share.symbol.Symbol;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class CriticalEventsBar extends Br {
	static final String F_Sort = "Sig.Sort";
	/**
	 * Index of the sort entry whose text switches between run and time-of-day sorting.
	 */
	final static int RunTodInd = 1;
	private CriticalEventsPane _pane;
	private final StrVect _sortStr = new StrVect(Symbol.ensureSymbol(F_Sort).getTextList());
	private final String _sortTod = _sortStr.getS(RunTodInd);
	private final String _sortRun = Symbol.Sig_Sort_Run.getText();
	private final JComboBox _sort;
	private final JButton _stEvent ;
	
	/**
	 * Casts to CriticalEventsPane; an object of another type throws ClassCastException.
	 */
	void  setPane(final Object o){_pane = (CriticalEventsPane) o;}
	public void update(){setTime();}
	JButton getStEvent(){return _stEvent;}
	CriticalEventsBar(final Mdi parent) {
		super(parent);
		addTime();
		add(scanButton()); add(expandButton()); addKeep();
		add(_sort = Bar.combo(F_Sort, _sortStr, "Bar.Sig.Sort", CriticalEventsWindow.sort()));
		// In enhanced mode the sort combo and its label are hidden, which also makes sortRunTod
		// return at once.
		if(Opt.optInstance.isEnhanced()){
			_sort.setVisible(false);
			Bar.labelText().setVisible(false);
		}
		sortRunTod();
		add(_stEvent = Bar.button("Bar.Sig.STevent"));
		
		//add (Afib status), if necessary
        if (ApplicationModelWithPatient.model().getCurrentPatient().isAfib()){
        	add(new JLabel(Symbol.Bar_Sig_SVPB_Disabled.getText()));
        }
        
	}

	@Override
	protected void action(final ActionEvent e,final Object src)
	{ 
		if(Bar.event(e)){return;}
    	if (src == _sort) { sort(); } 
    	else if (src == _expand) { setExpand(); }
    	else if (src == _scan) {Graph.setAuto(_scan, _pane);}
    	else if(src == _stEvent){stEvent();}
	}

    void sort(){
    	CriticalEventsWindow.t.sort(_sort.getSelectedIndex());
    } 
    void setExpand() {
        expandXOR();
        // The state is toggled first, so the pane receives the inverse of the new state.
        CriticalEventsWindow.t.pane1().setExpand(!expand());
    }
    void sortRunTod(){
        if(_sort == null || !_sort.isVisible()) return;
        // Entry 1 shows the run text when SigT._cur.isRun() is true, and the time-of-day text
        // otherwise.
        _sortStr.set(RunTodInd, SigT._cur.isRun() ? _sortRun : _sortTod);
        // With nothing selected, entry 1 is chosen.
        if(_sort.getSelectedIndex() == -1){_sort.setSelectedIndex(RunTodInd);}
    }
    
    private void stEvent(){
    	
    	// The static table choice must be set before the dialog is built so it opens on the ST
    	// table.
    	IntervalTablesDialog._listHin = Hin.TableSt;
    	new IntervalTablesDialog(_parent.getMyPatient(),true);
    	ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().getMaxDevTime();
    	SigT.relabelDone(false);
    	_pane.setOld();
    	return;
    	
    }
    
}
