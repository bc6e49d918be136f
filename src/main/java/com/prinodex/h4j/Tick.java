/*
 * Runs one Swing timer every 250 ms from construction, and each firing does at most one job in
 * fixed priority: restarting the _dirRefr interval, a pending print, polling the analysis status,
 * returning focus to the graph pane once a combo's popup is closed, or a setManyOld call on an
 * Mdi. The combo and Mdi requests are cleared after one use and wait while an Anal is set.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.Timer;

//One Tick per application
public class Tick implements ActionListener
{
	static final int 	Slow = 250;
	static public Tick 	t = new Tick();
	private            Timer                _timer;
	private	           JComboBox            _combo;
	private            Mdi                  _mdi;
	private            long                 _time;
	private            boolean              _isPrint;
	private final      int                  _dirRefr;
	private			   Anal					_anal;
	
	void combo(JComboBox combo) 		{ _combo = combo; }
	void mdi(Mdi mdi)					{ _mdi = mdi; }
	public void setAnal(Anal anal)		{ _anal = anal; }
	void setPrint()						{ _isPrint = true; }
    
	Tick() {
    	int refr = HolterApplicationModel.model().ini().dirRefr();
    	t = this;
    	// A positive interval is raised to at least 10 (3 becomes 10); zero or less turns that
    	// branch off.
    	if (refr > 0)
    		refr = Math.max(10, refr);
    	_dirRefr = refr;
		_timer = new Timer(Slow, this);
		_time  = S.time();
		_timer.setInitialDelay(0);
		_timer.start();
	}
    public void actionPerformed(ActionEvent e) {
    	if (_dirRefr > 0  &&  S.time() - _time > _dirRefr) {
    		_time  = S.time();
    	}
    	else if (_isPrint) {
    		_isPrint = false;
    		H4JFrame.instance.print();
    		return;
    	}
    	else if (_anal != null)
    		_anal.getStatus();
    	else if (_combo != null) {
    		if ( ! _combo.isPopupVisible()) {
    			Graph pane = ApplicationView.getRoot().pane();
    			if (pane != null  &&  pane.isVisible())
    				pane.requestFocus();
    		}
    		_combo = null;
    	}
    	else if (_mdi != null) {
    		_mdi.setManyOld();
    		_mdi = null;
    	}
    }
}
