/*
 * Toolbar for the trends window, holding a time display, combos for view type and hours, an
 * exclude button and a label for skip status. A change to either combo stores the new index in
 * TwelveLeadTrends' static settings and then runs the panel through paintInit, paintResize and
 * setOld, in that order. setPane must be called before any action or excl call, because both of
 * them use the panel. update shows the current record's skip state, and excl toggles that state
 * and writes it back to the lead file.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.share.S;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/******************************************************************************\
 * Title bar for 12LT
\******************************************************************************/
public class TwelveLeadTrendsBar extends Br
{
	//--------------------------------------------------------------------------
	final static String
		F_Type = "12qt.Type",
		F_Hours = "12qt.Hours";

	//--------------------------------------------------------------------------
	private TwelveLeadTrendsPanel _pane;

	//--------------------------------------------------------------------------
	private final JComboBox
		_type,
		_hours;
	private final JButton _excl;
	private final JLabel _exclTxt;
	
	/**
	 * The argument is cast to TwelveLeadTrendsPanel, so an object of any other type throws
	 * ClassCastException.
	 */
	void setPane(Object o) { _pane = (TwelveLeadTrendsPanel) o; }
	//--------------------------------------------------------------------------
	int getHours ()							{ return S.atoi (((String) _hours.getSelectedItem())); }
	boolean isBM ()							{ return TwelveLeadTrends.getType () == 0; }
	//--------------------------------------------------------------------------
	TwelveLeadTrendsBar (final Mdi parent, final Patient p)
	{
		super (parent);
		addTime ();
		_excl = Bar.button ("Bar.L1.Excl.Excl");
		// Both combos start at the stored static selections, so TwelveLeadTrends.init has to run
		// before the bar is built.
		_type = Bar.newCombo (F_Type, TwelveLeadTrends.Prefix + "Type", TwelveLeadTrends.getType());
		_hours = Bar.newCombo (F_Hours, TwelveLeadTrends.Prefix + "Hours", TwelveLeadTrends.getHours());
		add (_type);
		add (_hours);
		
		// The button is always created, but it is placed on the bar only when the patient is
		// neither admin nor locked.
		if (!p.isAdminOrLocked ()) add (_excl);
		// The label's text is emptied straight away; update fills it in later.
		add (_exclTxt = new JLabel (S.strSet ('M', 20)));
		_exclTxt.setText ("");
	}

	//--------------------------------------------------------------------------
	@Override
	protected void action (final ActionEvent event, final Object source)
	{
		// Events that Bar.event handles end here and never reach the combo or button checks.
		if (Bar.event(event))
			return;
		if (source == _type)	
		{
			// The combo index goes into the shared static before the panel repaints, so the
			// repaint sees the new type.
			TwelveLeadTrends.setType (_type.getSelectedIndex ());
			_pane.paintInit ();		
			_pane.paintResize ();
			_pane.setOld ();		
		}
		else if (source == _hours)
		{	
			TwelveLeadTrends.setHours (_hours.getSelectedIndex ());
			_pane.paintInit ();		
			_pane.paintResize ();
			_pane.setOld ();		
		}
		else if (source == _excl)
			excl();
	}
	//--------------------------------------------------------------------------
	void update ()
	{
		setTime();
		// The button names the opposite of the current state: a skipped record offers Include, any
		// other record offers Exclude.
		_excl.setText(ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur.isSkip() ? TwelveLeadStripsBar.ExclIncl : TwelveLeadStripsBar.ExclExcl);

		if (ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur.isSkip())
			_exclTxt.setText(ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur.isSkipAuto() ? TwelveLeadStripsPanel.SkipAuto : TwelveLeadStripsPanel.SkipMan);
		else
			_exclTxt.setText("");
	}
	//--------------------------------------------------------------------------
	void excl ()
	{
		LeadFile.LeadRecord r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
		// A skipped record is set to 0 and any other record to 2; the record is then written and
		// the panel marked old so the change is drawn.
		r.setSkip (r.isSkip () ? 0 : 2);
		ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().writeSkip(r);
		_pane.setOld ();
	}
}
