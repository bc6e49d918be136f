/*
 * Builds the control bar for the twelve-lead graph pane: run and hours controls, an ST level group
 * with Lo, Hi and gain, a view combo, a rotate button and, per axis, a checkbox, an angle field
 * and a rotation step field. Changes go into TwelveLeadGraph's static settings, after which the
 * pane given to setPane is repainted or switched in or out of dynamic mode. Axis angles outlive
 * the bar through the static _xyzPrev, which shutdown fills and the next constructor reads instead
 * of the view's preset. south builds a second bar of twelve read-only ST fields that update fills.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.TwelveLeadGraph;
import com.prinodex.share.Doc;
import com.prinodex.share.MText;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class TwelveLeadGraphBar extends Br
{
	public static final String  F_Gain = "12st.Gain";
	public static final String  F_View = "12st.Vselect";
	public static final String  F_Hours= "12st.Hours";
	
	final static String Doc360 = "i,-360,360";
	final static String DocLoHi= "i,-99,99";
	/**
	 * Null until the first shutdown, so the first bar starts from the selected view's angles.
	 */
	static int[] _xyzPrev;

	 private TwelveLeadGraphPanel _pane;

    private final int[]		_l3i = TwelveLeadGraph._l3i;
    
    private final JComboBox _gain;
    private final JComboBox _hours;
    private final JComboBox _view;
    private final JButton	_run;
    private final JButton	_rot;
    private final MText		_lo,_hi;
    private final MText[]	_xyz   = new MText[TwelveLeadGraph._rotB.length];
    private final MText[]	_xyzR  = new MText[_xyz.length];
    private final MText[]	_st    = new MText[12];
    private final JCheckBox[] 
    						_xyzC  = new JCheckBox[_xyz.length];
    private final double[] 	_xyzD  = new double[_xyz.length];
    private Patient myPatient;

    void setPane(Object o) 	{ _pane = (TwelveLeadGraphPanel)o; }
    int getHours()			{ return S.atoi((String)_hours.getSelectedItem()); }
    MText[] getRot()		{ return _xyz; }

    public TwelveLeadGraphBar(Mdi parent, Patient p) 
    {
        super(parent);
        myPatient=p;
        addTime();
        add(_run = Bar.button("Bar.L3.Run"));
        add(_hours = Bar.newCombo(F_Hours, "Bar.L3.Hours", TwelveLeadGraph.getHoursInd()));
        newBorder();
        _border.add(new JLabel(Symbol.ensureSymbol("Bar.L3.STlevel").getText(), SwingConstants.LEFT));
        _border.add(new JSeparator());
        _border.add(_lo = Bar.text("999", "Bar.L3.Lo"));
        _border.add(_hi = Bar.text("999", "Bar.L3.Hi"));
        _border.add(_gain = Bar.newCombo(F_Gain, "Bar.L3.Gain", TwelveLeadGraph.getGain()));
        _lo.setDoc(new Doc(DocLoHi));
        _hi.setDoc(new Doc(DocLoHi));
        addBorder();
        JPanel pan = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
        pan.setBorder(BorderFactory.createLoweredBevelBorder());
        _border      = new JPanel(new GridLayout(2, 1));
        _border.add(_view = Bar.newCombo(F_View, null, TwelveLeadGraph.getView()));
        _border.add(_rot = Bar.button("Bar.L3.Rotate")); 
        _rot.setHorizontalAlignment(SwingConstants.LEFT);
        _rot.setMargin(new Insets(0, 2, 0, 1));
        pan.add(_border);
        // even columns: axis label and checkbox; odd columns: angle and rotation step
        for (int i=0,j=0; i<_xyz.length*2; ++i,j=i/2) {
        	// j advances after every second i, so i = 2 and 3 both build axis 1.
        	_border = new JPanel(new GridLayout(2, 1));
	        if (i % 2 == 0) {
	        	JLabel label = new JLabel(Symbol.ensureSymbol("Bar.L3.XYZ" + j).getText());
	        	_border.add(label);
	        	_xyzC[j] = new JCheckBox();
	        	_border.add(_xyzC[j]);
	        	label.setHorizontalAlignment(SwingConstants.CENTER);
	        	_xyzC[j].setHorizontalAlignment(SwingConstants.CENTER);
	        }
	        else {
	        	_border.add(_xyz[j] = Bar.text("9999", null));
	        	_border.add(_xyzR[j]= Bar.text("9999", null));
	        	_xyz[j].setDoc(new Doc(Doc360));
	        	_xyzR[j].setDoc(new Doc(Doc360));
	        }
	        pan.add(_border);
        }
        int[] rot = TwelveLeadGraph._rot;
        boolean[] rotB = TwelveLeadGraph._rotB;
        // The loop below sets only the first three axes, so _rotB must hold at least three
        // entries.
        boolean usePrev = _xyzPrev != null;
        if ( ! usePrev)
        	setView();
        setGain();
        for (int j=0; j<3; ++j) {
        	_xyzR[j].setText("" + rot[j]);
        	_xyzC[j].setSelected(rotB[j]);
        	if (usePrev)
        		_xyz[j].setText("" + _xyzPrev[j]);
        }
        add(pan);
    }

    void shutdown() {
    	if (_xyzPrev == null)
    		_xyzPrev = new int[_xyz.length];
    	for (int i=0; i<_xyz.length; ++i)
			_xyzPrev[i] = S.atoi(_xyz[i].getText());
    }
    public JPanel south(Mdi parent) {
    	Br Result = new Br(parent) {
    		// Actions from the south bar are routed to the bar held by TwelveLeadGraph.t.
    		protected void action(ActionEvent e, Object o) { TwelveLeadGraph.t.bar().action(e, o); }
    	};
    	JLabel title = new JLabel(S.ifAnd("Menu.12.Graph"), SwingConstants.LEFT);
    	title.setForeground(Color.black);
    	Result.add(title);
    	Result.add(new JSeparator());
		for (int i=0; i<_st.length; ++i) {
			// _l3i maps each display position to a lead index, used here for the label and in
			// update for the ST value.
			Result.add(new JLabel(LeadFile.L3[_l3i[i]]));
			Result.add(_st[i] = Bar.readOnly("-99.99", null));
		}
    	return Result;
    }
    void setGain() {
    	// Lo and Hi are editable only when a gain other than the first entry is chosen.
    	boolean lhEdit = _gain.getSelectedIndex() > 0;
        _lo.setText("" + TwelveLeadGraph.getLo());
        _hi.setText("" + TwelveLeadGraph.getHi());
        _lo.setEditable(lhEdit);
        _hi.setEditable(lhEdit);
    }
    protected void action(ActionEvent e, Object src) {
    	if (Bar.event(e))
    		return;
    	
		if (src == _hours) {
			TwelveLeadGraph.setHours(S.atoi((String)_hours.getSelectedItem()));
			_pane.paintInit();
			_pane.paintResize();
			_pane.setDynamic(true);
        }
    	else if (src == _rot) {
    		for (int i=0; i<_xyzD.length; ++i) {
	    		if ( ! _xyzC[i].isSelected() )
	    			continue;
	    		// A sum past ±360 is reduced with Java's sign-keeping remainder: 350 + 20 gives
	    		// 10, -350 - 20 gives -10, and exactly 360 stays.
	    		int val = S.atoi(_xyz[i].getText()) + S.atoi(_xyzR[i].getText());
	    		if (Math.abs(val) > 360) {
	    			if (val < 0) {
	    				Math.abs(val+360);
	    			}
	    			val %= 360;
	    		}
	    		_xyz[i].setText("" + val);
    		}
			// Rotating or choosing a view ends dynamic mode, while hours, gain and run turn it on.
			_pane.setDynamic(false);
    	}
    	else if (src == _view) {
    		TwelveLeadGraph.setView(_view.getSelectedIndex());
    		setView();
			_pane.setDynamic(false);
    	}
    	else if (src == _gain) {
    		TwelveLeadGraph.setGain(_gain.getSelectedIndex());
    		setGain();
			_pane.setDynamic(true);
    	}
    	else if (src == _run) {
			_pane.setDynamic(true);
    	}
	}
    void saveText() {
        TwelveLeadGraph.setLo(S.atoi(_lo.getText()));
        TwelveLeadGraph.setHi(S.atoi(_hi.getText()));
    }
    /**
     * Fills and returns the one reused array, so each call overwrites what an earlier caller got.
     */
    double[] xyzD() {
    	for (int i=0; i<_xyzD.length; ++i)
    		_xyzD[i] = S.atod(_xyz[i].getText());
    	return _xyzD;
    }
    void setView() {
        // Loads the selected view's preset angles into the first three angle fields.
        int[] xyz = TwelveLeadGraph._xyz[_view.getSelectedIndex()];
        for (int i=0; i<3; ++i) 
        	_xyz[i].setText("" + xyz[i]);
    }
	void update() {
		setTime();
		short[] st = _pane.cur()._stValue;
		for (int i=0; i<12; ++i) {
			short val = st[_l3i[i]];			
			// -32768 marks a missing ST value
			if (val != -32768) {
				// Values are scaled by the lead file; magnitudes of 100 or more show as truncated
				// integers, e.g. 123.9 as 123, smaller ones with two decimals.
				double d = myPatient.getLeadFile().scale() * (double)val;
				_st[i].setText(Math.abs(d) >= 100 ? "" + (int)d : S.dtoa(d, 2));
			}
			else
				_st[i].setText("***");
		}
    }
}
