/*
 * A scroll bar that records the last value set through setVal, so noChange can spot an adjustment
 * event that only echoes that value. It also holds a drag flag that its owner sets and reads.
 */
package com.prinodex.h4j;

import javax.swing.JScrollBar;

public class MScroll extends JScrollBar {

	private int _prev = -2;
	
	public void setPrev(int val) {
		_prev = val;
	}
	
	public int getPrev() {
		return( _prev);
	}

	/**
	 * The cast truncates toward zero, so 2.9 is stored and set as 2.
	 */
	public void setVal(double val) {
		setVal((int) val);
	}

	public boolean wasDrag() {
		return( _wasDrag);
	}
	
	public void setDrag(boolean val) {
		_wasDrag = val;
	}
	
	private boolean _wasDrag;

	boolean noChange (int val) {
		return (_prev == val);
	}

	MScroll(int orientation, int value, int extent, int min, int max) {
		super(orientation, value, extent, min, max);
	}

	public void setVal(int val) {
		_prev = val;
		setValue(val);
	}
}
