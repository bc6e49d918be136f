/*
 * Shows the patient's twelve-lead records as a scrolling graph, with a toolbar and its south strip
 * on top and a scrollbar whose range is the lead-file record count. init loads the display
 * settings shared by all instances from the patient's "h.12st" section: the colors, the ST low and
 * high values, hours, gain, view, the rotation flags, the per-view triples and the lead order.
 * Dragging the scrollbar moves the shared cursor to the chosen record's offset, and a click pages
 * the panel.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.TwelveLeadGraphBar;
import com.prinodex.h4j.TwelveLeadGraphPanel;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JPanel;

//Twelve lead graph display
public class TwelveLeadGraph extends Mdi {

private static NMLogger logger = NMLogger.getLogger(TwelveLeadGraph.class);
	
	public static TwelveLeadGraph t ;
	public static final String Prefix = "Bar.L3.";
	/**
	 * The C_ constants index _color; C_zzz equals the array length.
	 */
	public static final int C_text = 0;
	static final int C_meshTop = 1;
	static final int C_meshBot = 2;
	public static final int C_back = 3;
	static final int C_zzz		   = 4;
	static Color []_color = new Color [4];
	public static int []_rot = new int [3];
	/**
	 * Twelve indexes into LeadFile.P3 give the lead display order; init falls back to LeadFile.L3I
	 * when the configured list is unusable.
	 */
	public static int []_l3i = new int  [12];
	/**
	 * There is one row of three ints for each entry in the "12st.Vselect" list, filled by init
	 * from the View1..ViewN fields.
	 */
	public static int [][]_xyz = new int [Symbol.ensureSymbol("12st.Vselect").getTextList().size()][3];
	static  int _lo, _hi, _hours, _gain, _view;
	public static boolean []_rotB = new boolean [3];
	
	/**
	 * In black-and-white mode every color is black; otherwise v should be one of the C_ indexes
	 * below C_zzz.
	 */
	public static Color color(int v) {return H4JFrame.isBW() ? Color.black : _color[v];}
	public static int getLo()		{ return _lo; }
	public static void setLo(int v)	{ _lo = v; }
	
	public static int getHi()		{ return _hi; }
	public static void setHi(int v)	{ _hi = v; }
	
	static int getHours()		{ return _hours; }
	public static void setHours(int v)	{ _hours = v; }
	
	public static int getGain()		{ return _gain; }
	public static void setGain(int v)	{ _gain = v; }
	
	public static int getView()		{ return _view; }
	public static void setView(int v)	{ _view = v; }

	private TwelveLeadGraphBar 	_bar;
	private TwelveLeadGraphPanel 	_pane;
	
	public TwelveLeadGraphBar		bar()	{ return _bar; }
	TwelveLeadGraphPanel	pane()	{ return _pane; }
	
	protected Br    barx(){ return _bar;  }
	protected Graph panex(){ return _pane;}
	
	public TwelveLeadGraph (Patient p) {
		super(p);
		logger.debug("Creating TwelveLeadGraph object");
		// With no records, the root component is cleared and construction stops before _bar, _pane
		// and the scrollbar are set up, and setReady is never called.
		if (p.getLeadFile().recordCount() < 1) {
			logger.debug("Patient has no records in lead file.  Aborting.");
			ApplicationView.getRoot().setComponent(null);
			return;
		}
		JPanel bar = new JPanel(new BorderLayout());
		
		// Each scrollbar value is a record index, and a block step moves ten records.
		_scroll.setMaximum(myPatient.getLeadFile().recordCount());
		_scroll.setBlockIncrement(10);
	
		_bar   = new TwelveLeadGraphBar  (this, p);
		_pane  = new TwelveLeadGraphPanel(this, p, _bar);
	
		bar.add (_bar, BorderLayout.NORTH);
		bar.add (_bar.south(this), BorderLayout.SOUTH);
		
		add (bar, BorderLayout.NORTH);
		add (_pane ,BorderLayout.CENTER);
		add (_scroll ,BorderLayout.EAST);
		setReady();
	}
	//------------------------------------------------------
	public static void init (Patient patient) {
		Sect s       = patient.getSection("h.12st");
		TwelveLeadGraphPanel.reset();
		Arrays.fill(_rot, 0);
		Arrays.fill(_rotB, false);
		_color[0] = s.color("ColorText");
		_color[1] = s.color("ColorMeshTop");
		_color[2] = s.color("ColorMeshBot");
		_color[3] = s.color("ColorBack");
		_lo   	 = s.intValue("StLow");
		_hi   	 = s.intValue("StHi");
		// Hours, gain and view pass through S.range with bounds of 1..24, the last gain-list index
		// and the last _xyz row.
		_hours   = S.range(1,  24, s.intValue("Hours"));
		_gain 	 = S.range(0, Symbol.ensureSymbol("12st.Gain").getTextList().size()-1, s.intValue("Gain"));
		_view    = S.range(0, _xyz.length-1, s.intValue("Vselect"));
		Parse p  = new Parse(s.fieldValue("Rotate"));
		// Copies at most as many values as both the field and the array hold, leaving the rest at
		// 0 or false.
		for (int i = 0; i < p.cnt() && i < _rot.length; i++)
			_rot[i] = p.getInt(i);
		
		p          = new Parse(s.fieldValue("RotateB"));
		for (int i = 0; i < p.cnt() && i < _rotB.length; i++)
			_rotB[i] = p.getBool(i);
		
		for (int i = 0; i < _xyz.length; i++) {
			int []xyz = _xyz[i];
			p       = new Parse(s.fieldValue("View" + (i + 1)));
			// Token 0 of each View field is skipped and tokens 1..3 fill the triple; for example
			// "x 10 20 30" gives {10, 20, 30}.
			for (int j = 1; j <= xyz.length && j < p.cnt(); j++)
				xyz[j-1] = p.getInt(j);
		}
		int i = 0;
		p  = new Parse(s.fieldValue("Leads"));
		// The Leads field must have exactly twelve tokens. The first token that is not found in
		// LeadFile.P3 after lowercasing stops the loop with i below 12, and the defaults then
		// overwrite the whole array, partial matches included.
		if (p.cnt() == _l3i.length) {
			for (; i < _l3i.length; i++) {
				String lead = p.get(i).toLowerCase();
				int j = 0;
				for (; j < LeadFile.P3.length; j++) {
					if (lead.equals(LeadFile.P3[j])) {
						_l3i[i] = j;
						break;
					}
				}
				if (j >= LeadFile.P3.length)
					break;
			}
		}
		if (i != _l3i.length)
			System.arraycopy(LeadFile.L3I, 0, _l3i, 0, _l3i.length);
	}
	//------------------------------------------------------
	public void scrollSet() {
		// During a drag the thumb is left alone so it does not jump away from the user's pointer.
		if (!_scroll.wasDrag())
			_scroll.setVal(_pane.cur()._recNo);
	}
	//------------------------------------------------------
	protected void scrolling (boolean drag, int val, Off off) {
		if (drag) {
			LeadFile leadFile = myPatient.getLeadFile(); 
			// The value passes through S.range with 0 and the last record index before it indexes
			// _records.
			val         = S.range(0, leadFile.recordCount()-1, val);
			Off._cur.set(leadFile._records[val].toOff());
			_pane.scroll();
		}
		else {
			if (!_scroll.wasDrag())	
				_pane.upDn(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN);
			_scroll.setDrag(false);
		}
	}
	//------------------------------------------------------
	public static int getHoursInd() {
		// Returns the position of _hours in the "12st.Hours" list, or 0 when no entry matches; for
		// example, with a list of 1, 4, 8, 24 and _hours 8, it returns 2.
		String []hours = Symbol.ensureSymbol("12st.Hours").getTextList().toArrayS();
		int result = 0;
		for (int i = 0; i < hours.length; i++) {
			if (_hours == S.atoi(hours[i])) {
				result = i;
				break;
			}
		}
		return result;
	}
}
