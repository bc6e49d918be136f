/*
 * Toolbar for the superimposition window, with time, scan, a read-only heart-rate field and two
 * hidden check boxes. Ticking a box copies its state into the window's shared flags and marks the
 * pane for redraw.
 */
package com.prinodex.h4j;

import com.prinodex.share.Off;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class SuperimpostionBar extends Br
{
private SuperimpositionPane _pane;void setPane(Object o) {_pane = (SuperimpositionPane) o;}
void scan() {_scan.doClick();}
private final JTextField _hr;
private final JCheckBox _arr, _st;
/**
 * The current patient's minute records are read once, when the bar is built.
 */
private final MinuteFile.MinuteRecord[] _mins = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().records();
SuperimpostionBar(Mdi parent)
	{
	super(parent); addTime(); add(scanButton());
	add(_hr = Bar.readOnly("999", "Bar.Sup.Hr"));
	add(_arr = Bar.newCheckbox("Bar.Sup.Arr", true, SuperimpositionWindow.t.arr()));
	add(_st = Bar.newCheckbox("Bar.Sup.St", true, SuperimpositionWindow.t.st()));
	_arr.setVisible(false);_st.setVisible(false);
	}	
protected void action(ActionEvent e, Object src) 
	{
	// Events that Bar.event handles stop here.
	if (Bar.event(e)) return; 
	if (src == _arr) arr();
	else if (src == _st) st();
	else if (src == _scan){Graph.setAuto(_scan, _pane);}
	}
void update()
	{
	// The minute index is the current offset divided by one minute's offset, capped at the last
	// record. For example, with three records and an offset of five minutes, the index is 2.
	int ind = Math.min(Off._cur._v / Off.M1._v, _mins.length - 1);
	_hr.setText(E.hr2a(_mins[ind]._hr)); setTime();		
	}
/**
 * The pane's arr() runs before setOld so the new flag is applied first.
 */
void arr() {SuperimpositionWindow.t.arr(_arr.isSelected()); _pane.arr(); _pane.setOld();}
void st() {SuperimpositionWindow.t.st(_st.isSelected()); _pane.setOld();}
}
