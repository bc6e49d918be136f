/*
 * Builds the strip window for a patient's lead file: the control bar with its second row on top,
 * the strip panel in the centre and a scroll bar on the right. Settings for grid, expand,
 * selection, measurement, sort and column are static fields. init loads them from the patient's
 * h.Lead section, and every window shares them, so init must run before a window is built. Colour
 * getters give black in black-and-white mode. scrollSet pushes the current position into the
 * scroll bar, and scrolling turns scroll-bar movement back into record changes or panel key
 * presses.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.Bool;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;

public class TwelveLeadStrips extends Mdi 
{
  private static NMLogger logger = NMLogger.getLogger ( TwelveLeadStrips.class );
	public static	TwelveLeadStrips	t;	 
	static final	String	Prefix = "Bar.L1.";	 
  private static Bool _exp;
  private static Bool _grid;
  static Color _exclude;
  static Color _text;
  static Color _cal;
  static Color _ref;
  static Color _refThresh;
  static Color _min;
  static Color _max;

  static int _sel;
  static int _meas;
  static int _sort;
  static int _col;
  private TwelveLeadStripsBar _bar;
  private TwelveLeadStripsPanel _pane;

  public TwelveLeadStripsBar bar() {
    return _bar;
  }

  public TwelveLeadStripsPanel pane() {
    return _pane;
  }

  protected Br barx() {
    return _bar;
  }

  protected Graph panex() {
    return _pane;
  }

  public static Color getExcl() {
    return H4JFrame.isBW() ? Color.black : _exclude;
  }

  public static Color getText() {
    return H4JFrame.isBW() ? Color.black : _text;
  }

  static Color getCal() {
    return H4JFrame.isBW() ? Color.black : _cal;
  }

  public static Color getRef() {
    return H4JFrame.isBW() ? Color.black : _ref;
  }

  static Color getRefThresh() {
    return H4JFrame.isBW() ? Color.black : _refThresh;
  }

  static Color getMin() {
    return H4JFrame.isBW() ? Color.black : _min;
  }

  static Color getMax() {
    return H4JFrame.isBW() ? Color.black : _max;
  }

  static int getCol() {
    return _col;
  }

  static void setCol(int v) {
    _col = v;
  }

  static int getSel() {
    return _sel;
  }

  static void setSel(int v) {
    _sel = v;
  }

  static int getMeas() {
    return _meas;
  }

  static void setMeas(int v) {
    _meas = v;
  }

  public static int getSort() {
    return _sort;
  }

  static void setSort(int v) {
    _sort = v;
  }

  public static boolean getGrid() {
    return _grid.value();
  }

  static void setGrid(boolean v) {
    _grid.setValue(v);
  }

 

  public TwelveLeadStrips(Patient p) {
		super(p);
	  logger.debug("Creating TwelveLeadStrips object");
		// With no records, the root view's component is cleared, and the bar, panel and ready
		// state are never set up.
		if (myPatient.getLeadFile().recordCount() < 1)
		{
      logger.debug("No records in lead file.  Aborting");
			ApplicationView.getRoot().setComponent(null);
			return;
		}
		if (_sort != 0) myPatient.getLeadFile().resort();	 
		// Both names then refer to the one Bool that init loaded.
		_expand = _exp;	 
		_bar = new TwelveLeadStripsBar(this, p);
		_pane = new TwelveLeadStripsPanel(this, getMyPatient(), _bar);
		JPanel north = new JPanel(new BorderLayout());
		north.add(_bar, BorderLayout.NORTH);
		north.add(_bar.bot(), BorderLayout.CENTER);
		add(north, BorderLayout.NORTH);
		add(_pane, BorderLayout.CENTER);
		add(_scroll, BorderLayout.EAST);
		// One strip needs no scrolling, so the scroll bar is hidden.
		if (myPatient.getLeadFile().isOneStrip()) _scroll.setVisible(false);
		setReady();
	}

	public boolean expand() 
  {
		if (myPatient.getLeadFile().from3())
			return true;
		return super.expand();
	}

	public static void init(Patient patient) 
  {
		Sect s = patient.getSection("h.Lead");
		_exp = new Bool(s.booleanValue("Expand"));
		_grid = new Bool(s.booleanValue("Grid"));
		_exclude = new Color(255,0,255);
		_text = new Color(255,255,0);
		_cal = new Color(0,255,255);
		_ref = new Color(255,0,0);
		_refThresh = new Color(255,255,255);
		_min = new Color(0,255,255);
		_max = new Color(255,255,0);
		_sel = S.range(0, 1, s.intValue("Select"));
		_meas = S.range(0, 1, s.intValue("Measure"));
		_sort = S.range(0, Symbol.ensureSymbol ( "Lead.Sort" ).getTextList().size()-1, s.intValue("sort"));
		_col = 0;
		// Selection 1 needs measurement 1, as in the bar, where that radio is enabled only for
		// averages: a stored Measure 0 with Select 1 becomes Select 0.
		if (_meas == 0 && _sel == 1) _sel = 0;
		TwelveLeadStripsPanel.clrRef();
	}

	public void scrollSet() 
  {
		if (!_scroll.wasDrag()) 
    {
			if (_pane.isMany())
				_scroll.setVal(myPatient.getLeadFile()._cur._sortNo);
			else 
				_scroll.setVal(_pane.cur());
		}
	}

	protected void scrolling(boolean drag, int val, Off off) 
  {
		if (drag) 
    {
			// Dragging within the strips already shown does nothing: with manyBeg 10, six strips
			// shown and cur 12, the values 10, 11 and 13 to 15 return early.
			if (_pane.isMany() &&
				((val > _pane.cur() && val < _pane.manyBeg() + _pane.many().length) ||
				 (val < _pane.cur() && val >= _pane.manyBeg())))
				return;
			// Otherwise the record at that sort position becomes current, its offset goes into the
			// shared Off._cur and the panel redraws; values past the sort table are ignored.
			if (val < myPatient.getLeadFile()._sort.length) 
      {
				myPatient.getLeadFile().getSort(val);
				Off._cur.set(myPatient.getLeadFile()._cur.toOff());
				_scroll.setVal(val);
				_pane.setOld();
			}
		} 
    else 
    {
			// A release after a drag only clears the drag flag; otherwise the panel gets key '!'
			// when the value dropped below the previous one and '"' when it did not.
			if (!_scroll.wasDrag())
				_pane.key(val < _scroll.getPrev() ? '!' : '"' , 0);
			_scroll.setDrag(false);
		}
	}
}
// End TwelveLeadStrips
