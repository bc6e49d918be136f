/*
 * Base panel for patient-bound windows. Each subclass supplies a bar and a graph through barx and
 * panex, and may add a second pair. This class handles what they share: the vertical scroll bar,
 * mouse-wheel scrolling, closing when the patient closes, and shutdown. The constructor attaches
 * the patient listener, makes the panel the root component and stores it in its type's static t
 * field through setGlobal. Scroll positions map linearly between the range 0 to maximum and the
 * patient's total offset. Subclasses receive positions through scrolling only after _isReady is
 * set.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TrendWindow;
import com.prinodex.h4j.analysis.TwelveLeadGraph;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.h4j.analysis.TwelveLeadTrends;
import com.prinodex.share.Bool;
import com.prinodex.share.Off;
import com.prinodex.share.PurePatient;
import com.prinodex.share.S;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public abstract class Mdi extends JPanel implements AdjustmentListener {

	protected boolean _isReady;
	protected Bool _expand = new Bool(false);
	/**
	 * The range is 0 to 10000 with extent 1; scrollSet and adjustmentValueChanged convert these
	 * positions to and from patient offsets.
	 */
	protected MScroll _scroll = new MScroll(Adjustable.VERTICAL, 0, 1, 0, 10000);
	
	protected abstract Br barx();
	protected abstract Graph panex();
	protected Br barx1() { return( null); }
	protected Graph panex1() { return( null); }

	protected Ecg ecg() {return( null); }
	
	boolean isReady() {
		return( _isReady);
	}

	void setReady(boolean v) {
		_isReady = v;
	}

	protected void scrolling(boolean drag, int val, Off off) {
	}

	boolean expandXOR() {
		 _expand.xor();
		 return( expand());
	}
	
	public boolean expand() {
		// A null _expand counts as not expanded.
		return(_expand == null ? false : _expand.value());
	}
	
	public MScroll scroll() {
		return( _scroll);
	}
	
	private PatientAdapter patientListener;

	protected Patient myPatient;

	protected Mdi(Patient p) {
		super(new BorderLayout());

		myPatient = p;
		patientListener = new PatientAdapter() {
			public void patientClosing(PurePatient pat) {
				Mdi.this.close();
			}
		};
		myPatient.addPatientListener(patientListener);
		ApplicationView.getRoot().setComponent(this);

		// The block increment is a tenth of the maximum: 10000 / 10 = 1000.
		_scroll.setBlockIncrement(_scroll.getMaximum()/10);
		_scroll.addAdjustmentListener(this);

		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (_scroll == null) return;

				int rot = e.getWheelRotation();
				// Only the sign of the rotation matters, so a rotation of -3 moves up by a single
				// unit increment.
				int r1 = (rot < 0 ? - 1 : 1); 

				int  val = _scroll.getValue() + (r1 * _scroll.getUnitIncrement(1));

				// A value outside the bar's limits is dropped, not clamped, so the wheel does
				// nothing at either end.
				if (val >= _scroll.getMinimum() &&
					val <= _scroll.getMaximum()) {
					_scroll.setValue(val);
				}
			}
		});

		setGlobal(true);
		Bar.combosClear();
	}

	/**
	 * In many mode the window is handed to Tick.t and readiness is not set here; otherwise it
	 * becomes ready at once. Rel.allTest and the expand button update run in both cases.
	 */
	protected void setManyReady(Ecg e) {
		if (e.isMany()) {
			Tick.t.mdi(this);
			setExpandButton();
		}
		else {
			setReady();
		}
		Rel.allTest();

		setExpandButton();
	}

	protected void setReady() {
		_isReady = true;

		setExpandButton();
	}
	
	/**
	 * barx must be non-null here; the second bar is optional.
	 */
	void setExpandButton() {
		barx().expandOneMany();
		if (barx1() != null) barx1().expandOneMany();
	}

	void setManyOld() {
		setReady();
		panex().setOld();
	}

	/**
	 * Clearing patientListener after removal makes the same guard in shutdown skip a second
	 * removal.
	 */
	public void close() {
		if (myPatient != null && patientListener != null) {
			myPatient.removePatientListener(patientListener);
			patientListener = null;
		}

		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
			parent.validate();
			parent.repaint();
		}

		shutdown();

		setGlobal(false);

		RootWindowManager root = ApplicationView.getRoot();
		// The root component is cleared only if it is still this panel, so closing an older window
		// leaves a newer root in place.
		if (this == root.getComponent()) {
			root.setComponent(null);
		}
	}

	void shutdown() {
        if (myPatient != null && patientListener != null) {
            myPatient.removePatientListener(patientListener);
            patientListener = null;
        }

		ApplicationView.getInstance().getStatusBar().blankBoth();

		if (barx() != null) {
			barx().setVisible(false);
			barx().shutdown();
		}
		
		if (panex() != null) {
			panex().setVisible(false);
			panex().shutdown();
		}
		
		if (panex1() != null) {
			panex1().setVisible(false);
			panex1().shutdown();
		}
	}
	
	/*
	 * Registers this window as the current instance of its type when set,
	 * and clears that reference otherwise.
	 */
	void setGlobal(boolean set) {

		// Many-mode Ecg panes have their children removed both on registration and on clearing.
		// When this runs from the constructor, subclass fields are not yet assigned, so panex may
		// return null, and instanceof is then false.
		if (panex() instanceof Ecg) {
			Ecg e = (Ecg) panex();
			if (e._isMany) {
				e.removeAll();
			}
		}
		if (panex1() instanceof Ecg) {
			Ecg e = (Ecg) panex1();
			if (e._isMany) {
				e.removeAll();
			}
		}

		if (this instanceof PageWindow) {
	        PageWindow.t = set ? (PageWindow) this : null;
	    }
	    else if (this instanceof TrendWindow) {
	    	TrendWindow.t = set ? (TrendWindow) this : null;
	    }
	    else if (this instanceof SavedStripsView) {
	        SavedStripsView.t = set ? (SavedStripsView) this : null;
	    }
		else if (this instanceof Bin) {
			Bin.t = set ? (Bin) this : null;
		}
	    else if (this instanceof CriticalEventsWindow) {
	    	CriticalEventsWindow.t = set ? (CriticalEventsWindow) this : null;
	    }		    
	    else if (this instanceof SuperimpositionWindow) {
	        SuperimpositionWindow.t = set ? (SuperimpositionWindow) this : null;
	    }
	    else if (this instanceof CalibrationWindow) {
	        CalibrationWindow.t = set ? (CalibrationWindow) this : null;
	    }
	    else if (this instanceof LorenzPlotWindow) {
	        LorenzPlotWindow.t = set ? (LorenzPlotWindow) this : null;
	    }
	    else if (this instanceof TwelveLeadStrips) {
	        TwelveLeadStrips.t = set ? (TwelveLeadStrips) this : null;
	    }
	    else if (this instanceof TwelveLeadTrends) {
	        TwelveLeadTrends.t = set ? (TwelveLeadTrends) this : null;
	    }
	    else if (this instanceof TwelveLeadGraph) {
	        TwelveLeadGraph.t = set ? (TwelveLeadGraph) this : null;
	    }
		else S.fatal("");

	}

	/**
	 * Maps the current offset to a bar position, skipped while the user drags: offset 1800 of
	 * total 7200 with maximum 10000 gives 2500.
	 */
	public void scrollSet() {
		if (!_scroll.wasDrag()) {
			double val = ((double) Off._cur._v * _scroll.getMaximum()) / 
				ApplicationModelWithPatient.model().getCurrentPatient().tot()._v;
			_scroll.setVal(val);
		}
	}

	/**
	 * Converts the position back to an offset, e.g. 2500 of 10000 with total 7200 gives 1800.
	 * Events that repeat the last setVal value, or arrive before the window is ready, are ignored.
	 */
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		boolean drag = _scroll.getValueIsAdjusting();
		int val = evt.getValue();
		Off off = new Off(((double) val * ApplicationModelWithPatient.model().getCurrentPatient().tot()._v) / _scroll.getMaximum());
		if (_scroll.noChange(val) || !_isReady) return;
			
		scrolling(drag, val, off);
	}

	public Patient getMyPatient(){
		 return myPatient;
	}

	/**
	 * Only the patient reference is cleared; a later close then skips listener removal because
	 * myPatient is null.
	 */
	public void dispose() {
		myPatient = null;
	}
}
