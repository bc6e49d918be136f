/*
 * Shows a superimposition pane with its toolbar above and a vertical scrollbar to the right,
 * keeping two shared on/off flags and text and hash colours read from the patient's "h.Super"
 * settings section. init must run before any window is built, because the bar's constructor reads
 * these flags through the static t. The scrollbar and pane stay in step: scrollSet moves the thumb
 * to the pane's position, and scrolling turns scrollbar input into pane moves.
 */
package com.prinodex.h4j;

import com.prinodex.share.Bool;
import com.prinodex.share.Off;
import com.prinodex.share.Sect;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;

public class SuperimpositionWindow extends Mdi
{
static SuperimpositionWindow t;static final String Prefix = "Bar.Sup.";
static Color _text, _hash;
private static Bool _arr;
private static Bool _st;
private SuperimpostionBar _bar = new SuperimpostionBar(this);private SuperimpositionPane _pane;
SuperimpostionBar bar() {return _bar;}SuperimpositionPane pane() {return _pane;}
protected Br barx() {return _bar;}protected Graph panex() {return _pane;}
/**
 * Each setter writes the static Bool and then reads it back, so all windows share one value.
 */
boolean arr() {return _arr.value();}boolean arr(boolean v) {_arr.setValue(v); return arr();}
boolean st() {return _st.value();}boolean st(boolean v) {_st.setValue(v); return st();}
SuperimpositionWindow(Patient p) {super(p);
_pane = new SuperimpositionPane(this, p, _bar); _scroll.setBlockIncrement(60);
// The scrollbar range runs up to the beat file's record count.
_scroll.setMaximum(getMyPatient().getBeatFile().recordCount());
this.add(_bar, BorderLayout.NORTH); this.add(_pane, BorderLayout.CENTER);this.add(_scroll, BorderLayout.EAST);
setManyReady(_pane);
// Triggers the bar's scan button only after the pane is built and added.
_bar.scan();
}
static void init(Patient p)
	{
	Sect s = p.getSection("h." + "Super");
	_arr = new Bool(s.booleanValue("rr"));
	_st = new Bool(s.booleanValue("markers"));
	_text = s.color("text", Sect.EFieldReturnBehavior.Fake); _hash = s.color("hash", Sect.EFieldReturnBehavior.Fake);
	}
@Override
public void scrollSet() {if (!_scroll.wasDrag()) _scroll.setVal(_pane.cur());}
@Override
protected void scrolling(boolean drag, int val, Off off)
	{
	// During a drag, the shared current offset is set directly and val is saved for the next
	// comparison.
	if (drag) {Off._cur.set(off); _scroll.setDrag(true); _scroll.setPrev(val); _pane.sync(); _pane.setOld();}
	else
		{
		// A click below the previous value pages down and one above pages up; the release that
		// ends a drag is skipped and only clears the drag flag.
		if(!_scroll.wasDrag()) _pane.key(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
		_scroll.setDrag(false); 
		}	
	}
}
