/*
 * Shows trend views over a patient's lead-file records as a window with a toolbar on top, a
 * drawing panel in the centre and a scroll bar on the east side. The static init must run before a
 * window is built, because it loads the colours and the saved type and hours choices that the
 * bar's combos start from. The bar writes new choices back through the static setters, so every
 * window shares one type and one hours setting. Scroll events move the shared current offset and
 * either scroll the panel in place or move its start.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.event.KeyEvent;

/******************************************************************************\
 * Main form for 12LT
\******************************************************************************/
public class TwelveLeadTrends extends Mdi
{
    private static NMLogger logger = NMLogger.getLogger(TwelveLeadTrends.class);
	public static TwelveLeadTrends t;

	/**
	 * The bar joins this prefix to "Type" and "Hours" to name its two combos.
	 */
	final static String Prefix = "Bar.L2.";

	//--------------------------------------------------------------------------
	final static int
		C_text = 0,
		C_axis = 1,
		C_qtc = 2,
		C_pr = 3,
		C_qrs = 4,
		C_hr = 5,
		C_st = 6,
		C_qtd = 7,
		C_zzz = 8;
	/**
	 * Indexed by the C_ constants 0 to 7, and all eight slots are filled by init, so every entry
	 * stays null until init has run.
	 */
	static Color[] _color = new Color[8];
	/**
	 * In black-and-white mode every index gives black, so callers need no check of their own.
	 */
	static Color color (int v)	{ return H4JFrame.isBW() ? Color.black : _color[v]; }

	//--------------------------------------------------------------------------
	static int
		_type,
		_hours;
	//--------------------------------------------------------------------------
	static int getType ()			{ return _type; }
	static void setType (int v)		{ _type = v; }
	static int getHours ()			{ return _hours; }
	/**
	 * Holds the index of the hours choice, not an hour count; the bar reads the hour value from
	 * the combo's text instead.
	 */
	static void setHours (int v)	{ _hours = v; }

	//--------------------------------------------------------------------------
	private TwelveLeadTrendsBar _bar;
	private TwelveLeadTrendsPanel _pane;
	TwelveLeadTrendsBar bar ()				{ return _bar; }
	TwelveLeadTrendsPanel pane ()			{ return _pane; }
    @Override
	protected Br barx ()					{ return _bar; }
    @Override
	protected Graph panex ()				{ return _pane; }
    @Override
	public boolean expand ()				{ return _type == 0; }

	//--------------------------------------------------------------------------
	public TwelveLeadTrends (Patient p)
	{
		super (p);
		logger.debug("Creating TwelveLeadTrends Object");
		// With no records the root view is cleared and the constructor returns before _bar and
		// _pane exist, so barx and panex return null for such an object.
		if (p.getLeadFile().recordCount() < 1)
		{
			logger.debug("No records.  Aborting");
			ApplicationView.getRoot().setComponent(null);
			return;
		}
		_bar = new TwelveLeadTrendsBar (this, p);
		// The bar is built first because the panel's constructor takes it.
		_pane = new TwelveLeadTrendsPanel (this, p, _bar);
		add (_bar, "North");
		add (_pane, "Center");
		add (_scroll, "East");

		// Called only after all three components have been added.
		setReady ();
	}
	//--------------------------------------------------------------------------
	public static void init(Patient patient)
	{
		Sect s = patient.getSection ("h.12qt");

		_color[C_text] = s.color ("ColorText");
		_color[C_axis] = s.color ("ColorAxis");
		_color[C_pr] = s.color ("ColorPr");
		_color[C_qrs] = s.color ("ColorQrs");
		_color[C_hr] = s.color ("ColorHr");
		_color[C_st] = s.color ("ColorSt");
		_color[C_qtc] = s.color ("ColorQt");
		_color[C_qtd] = s.color ("ColorQtd");
		// The type is passed with bounds 0 and 1; the hours bound is the last index of the same
		// "12qt.Hours" text list the bar's hours combo is built from.
		_type = S.range (0, 1, s.intValue ("type"));
		_hours = S.range (0, Symbol.ensureSymbol("12qt.Hours").getTextList ().size () - 1, s.intValue("hours"));
	}
	//--------------------------------------------------------------------------
    @Override
	protected void scrolling (boolean drag, int val, Off off)
	{
		if (drag)
		{
			Off._cur.set (off);
			Off._cur.setMinBoundary ();
			// A drag outside the panel's beg..end range moves the panel's start to the new offset
			// and calls setOld; a drag inside it only updates the time and scrolls the panel.
			if (off.lt (_pane.beg ()) || off.gt (_pane.end ()))
			{
				_pane._beg.set (off);
				_pane.setOld ();
				_scroll.setDrag (true);
			}
			else
			{
				_bar.setTime ();
				_scroll.setDrag (true);
				// The drag value is kept so that a later non-drag event can be compared with it.
				_scroll.setPrev (val);
				_pane.scroll ();
			}
		}
		else
		{
			if (_scroll.wasDrag ())
			{
				// On release after a drag, an offset still inside the shown range only marks the
				// panel dirty; otherwise the panel is synced to the new position.
				if (Off._cur.ge (_pane.beg ()) && Off._cur.le (_pane.end ()))
					_pane.setDirty ();
				else
					_pane.sync ();
			}
			else
				_pane.key (val < _scroll.getPrev () ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
			// Cleared on every non-drag event, so the next release is not taken as the end of a
			// drag.
			_scroll.setDrag (false);
		}
	}
}
