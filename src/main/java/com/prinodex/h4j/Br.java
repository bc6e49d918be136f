package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PageBar;
import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.share.MText;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.symbol.Symbol;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** bar - upper part of bottom window */
public abstract class Br extends JPanel implements ActionListener {

  /** like offset invalid */
  final static int InvalidSet = 10000;

  /** Mnemonic of the expand button */
  static final int ExpandMnemonic;
  /** One and many texts for the expand button */
  final static String ExpandOne;
  final static String ExpandMany;
  final static String ExpandPageMany = S.ifAnd("Bar.Page.Many"); // PageMany
  final static String ExpandPageOne  = S.ifAnd("Bar.Page.One");  // PageOne

  /** parent window */
  protected final Mdi _parent;

  protected MText       _time;
  protected JButton     _keep;
  protected JButton     _expand;
  protected JButton     _scan;

  protected JPanel      _border;
  protected JPanel      _hrStBoth;
  protected JComboBox   _secs;
  protected JCheckBox   _both;
  protected JCheckBox   _lock;

  /** info fields parked in this object */
  protected Info        _i = new Info();

  static {
    ExpandOne  = S.ifAnd("Bar.One");
    ExpandMany = S.ifAnd("Bar.Many");
    // Static initializers run in textual order, so the page texts come first and "Bar.Many" is the
    // last lookup before Sect is read. The mnemonic therefore comes from that text, or is 0 when
    // none is found, and is used for all four texts.
    ExpandMnemonic = Sect._andFound ?(int)Sect._and :0;
  }

  /** Handle bar action events */
  protected void action(ActionEvent e, Object o) {
  }

  /** Add ST fields in a new border */
  protected void addST() {
    addST(newBorder());
  }

  /** accelerated expand */
  protected boolean expand() {
  	return _parent.expand();
  }

  /** ready all parents are ready */
  protected boolean _ready = true;
  /**
   * False while any parent is busy or while this bar is already handling an event.
   */
  boolean isReady() {
    return _parent.isReady() && _ready;
  }

  /** SpO2 panel */
  protected JPanel spo2Panel = getNullPanel();
  /** Adds current border */
  protected void addBorder() {
    add(_border);
    Bar.set(this);
  }

  /** Adds border */
  protected void addBorder(JPanel panel) {
    add(panel);
    Bar.set(this);
  }

  /** shared empty panel */
  private static JPanel nullPanel;
  /**
   * Both shared components are created on first use and reused by every bar. A Swing component has
   * one parent, so adding it to a second container takes it out of the first.
   */
  protected JPanel getNullPanel() {
  	if(nullPanel != null)
  	  return nullPanel;
    return nullPanel = new JPanel();
  }

  /** shared empty button */
  private static JButton nullButton;
  protected JButton getNullButton() {
  	if(nullButton != null)
  	  return nullButton;
    return nullButton = new JButton();
  }

  /** Set time */
  protected void addTime() {
    add(_time = Bar.time(true));
  }

  /** Add seconds combo */
  void addSecs() {
    add(_secs = Bar.combo("PageExpand.Seconds",E.Secs,"Bar.Exp.Secs",PageWindow.secInd()));
  }

  /** Get both check box */
  JCheckBox getBoth() {
    return _both;
  }

  /** Get lock check box */
  JCheckBox getLock() {
    return _lock;
  }

  /** HR, ST and both panel */
	public JPanel getHrStBoth() {
	  return _hrStBoth;
	}

  /** Get info fields */
  public Info info() {
    return _i;
  }

  /** Set info fields */
  public void setInfo(Info i) {
    _i = i;
  }

  /** nothing to shut down by default */
  void shutdown() {
  }

  /** ready all parents are ready */
  void setReady(boolean v) {
    _ready = v;
  }

  /** Set both check box */
  void setBoth(JCheckBox v) {
  	_both = v;
  }

  /** Keep templates */
  protected void keep() {
    Keep.run();
  }
  /** Get time field. */
  public MText getTime() {
    return _time;
  }

  /** Get keep button. */
  public JButton getKeep() {
    return _keep;
  }

  /** Constructor */
  protected Br(Mdi parent) {
    // Left-aligned flow with a 5 pixel horizontal and 1 pixel vertical gap.
    super(new FlowLayout(FlowLayout.LEFT, 5, 1));
    _parent = parent;
    Bar.set0(this);
  }

  /** Swap expand/many states */
  protected boolean expandXOR() {
    boolean Result = _parent.expandXOR();
    expandOneMany();
    return Result;
  }

	/** Manyexpand button */
  protected JButton expandButton() {
    return _expand = Bar.button("Bar.Many");
  }

	/** Scan button */
  protected JButton scanButton() {
    return _scan = Bar.button("Bar.Scan");
  }

	/** Keep button */
  JButton keepButton() {
    return _keep = Bar.button("Bar.Keep");
  }

	/** Toggle one-many expand */
  public void expandOneMany() {
  	if(_expand!=null)
  		expandOneMany(expand());
  }

	/** Toggle one-many expand
	 * @param isExpand - show many if true */
  void expandOneMany(boolean isExpand) {
  // regular
    String many = this instanceof PageBar?
    	ExpandPageMany : ExpandMany;
    // Page bars use their own one and many texts.
    String one =  this instanceof PageBar?
      ExpandPageOne : ExpandOne;
  // both and lock
    if(_i!=null && Opt.optInstance.isEnhanced() && _hrStBoth!=null)
    	_hrStBoth.setVisible(isExpand);
    _expand.setText(isExpand? many : one);
    _expand.setMnemonic(ExpandMnemonic);
    if(_lock!=null)
      _lock.setVisible(isExpand);
  }

	/** Handle events */
  @Override
	public void actionPerformed(ActionEvent e) {
    // Events that arrive during handling are dropped, because _ready is false until action
    // returns.
    if(!isReady())
      return;
  	_ready = false;
  	Object src = e.getSource();
  // common actions
    if(src==_keep)
      keep();
  // rest of actions from super
    else
    	action(e, src);
  	_ready = true;
  }

	/** Moves cursor off position to Time field */
	public void setTime() {
	  // The cursor offset is relative to the recording start, so the patient's begin time is added
	  // before display. timeFld2time does the reverse.
	  Off off = new Off(Off._cur._v + ApplicationModelWithPatient.model().getCurrentPatient().beg()._v);
	  _time.setText(off.str(_time.type()));
	}

  /** New lowered border panel */
  protected JPanel newBorder() {
    _border = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
    Bar.set(_border);
    _border.setBorder(BorderFactory.createLoweredBevelBorder());
    return _border;
  }

	void visSecs(boolean visible) {
	  if(_secs!=null) {
	  	_secs.setVisible(visible);
	  	((Bar.Combo)_secs)._label.setVisible(visible);
	  }
	}

  /** Keep button @see keep */
  protected void addKeep() {
    // Admin or locked patients get no keep button.
    if(!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
      add(keepButton());
    }
  }

  /** SpO2 fields when oximetry data is present */
  protected void addOxi() {
    // Without oximetry data nothing is added and spo2Panel stays the shared empty panel.
    if(!ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().hasData())
      return;
    spo2Panel = newBorder();
    spo2Panel.add(new JLabel(Symbol.Bar_Exp_O2.getText(),JLabel.LEFT));
    if(ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().isHr())
      spo2Panel.add(_i._o2hr = Bar.readOnly("999","Bar.Exp.O2HR"));
    spo2Panel.add(_i._o2min = Bar.readOnly("999","Bar.Exp.O2min"));
    spo2Panel.add(_i._o2max = Bar.readOnly("999","Bar.Exp.O2max"));
    addBorder();
    if(ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().isHr())
      _i._ohr = new StringBuffer(6);
    _i._omin  = new StringBuffer(6);
    _i._omax  = new StringBuffer(6);
  }

  /** ST fields per channel */
  void addST(JPanel border) {
    // There is one field per ST channel, labelled 1-based.
    _i._st = new JTextField[ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChansSt()];
    border.add(new JLabel(Symbol.Bar_Exp_ST.getText(), JLabel.LEFT));
    for(int i=0; i<_i._st.length; i++) {
      border.add(new JLabel(S.ltoa(i+1), JLabel.LEFT));
      border.add(_i._st[i] = Bar.readOnly("-99.99",null,"Bar.Exp.ST"));
    }
  }

  /** slope fields per channel */
  protected void addSlope() {
  	JPanel border = newBorder();
    _i._slope = new JTextField[ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().nChansSt()];
    border.add(new JLabel(Symbol.Bar_Exp_Slope.getText(), JLabel.LEFT));
    for(int i=0; i<_i._slope.length; i++) {
      border.add(new JLabel(S.ltoa(i+1), JLabel.LEFT));
      border.add(_i._slope[i] = Bar.readOnly("-99.99",null,"Bar.Exp.Slope"));
    }
  }

  /** Assign seconds from combo to PageWindow */
  void setSecs() {
    // The DC data is marked dirty before the pane is redrawn with the new seconds.
    PageWindow.secs(_secs.getSelectedIndex());
    ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().dirty();
    _parent.panex().setOld();
  }

  /** Add Hr and ST: expand-many combo */
  JPanel addHrStBoth() {
  	JPanel border = newBorder();
  	_hrStBoth = border;
    border.add(_i._hr = Bar.readOnly("999","Bar.Exp.HR"));
    border.add(_i._time = Bar.readOnly("99:99","Bar.Exp.Time"));
    addST(border);
    border.add(_both = Bar.check("Bar.Exp.Both"));
    border.add(_lock = Bar.check("Bar.Exp.Lock"));
	// seconds combo visible only when expanded
    border.add(_secs = Bar.combo("PageExpand.Seconds",E.Secs,"Bar.Exp.Secs",PageWindow.secInd()));
    visSecs(expand());
    return border;
  }

  /** Show HR, time and ST values */
	void setSt(int hr, int secs, int[] st) {
	  if(_i._hr != null)
	    _i._hr.setText(E.hr2a(hr));
	  if(_i._time != null)
	    _i._time.setText(Math.abs(secs)>=InvalidSet? "***" : S.dectoa(secs));
	  if(_i._st != null)
	    for(int i=0; i<_i._st.length; i++)
	      _i._st[i].setText(Math.abs(st[i])>=InvalidSet? "***" : S.dectoa(st[i]));
	  setOxi();
	}

  /** Assign values from OxiFile */
	void setOxi() {
	  if(_i._o2min != null) {
      // The oximetry file fills the buffers for the span starting at the cursor.
      ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().getInfo(Off._cur, PageWindow.secs(),_i);
      _i._o2min.setText(_i._omin.toString());
      _i._o2max.setText(_i._omax.toString());
      if(_i._o2hr!=null)
        _i._o2hr.setText(_i._ohr.toString());
    }
	}

	/** Time to Off processor. Reset time to off on error. */
  protected boolean timeFld2time() {
    String val = _time.getText();
    boolean Result = MTimeUtils.valid(val, false, false);
    if(Result) {
      Off off = new Off(val);
      // Converts absolute time to a recording-relative offset, which minMax then clamps. Invalid
      // text restores the field from the cursor.
      off._v -= ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
      Off._cur.set(off);
      Off._cur.minMax();
    	}
    else
      setTime();
    return Result;
  }

	/** Info for updating expand panel */
	public class Info {
	  public JTextField _hr;
	  public JTextField _time;
	  /** per-channel ST and slope */
	  public JTextField[] _st;
	  public JTextField[] _slope;
	  /** pulse rate */
	  public JTextField _o2hr;
	  /** min, max */
	  public JTextField _o2min;
	  public JTextField _o2max;
	  /** min, max */
	  public StringBuffer _omin;
	  public StringBuffer _omax;
	  public StringBuffer _ohr;
	  public JTextField _rrMin;
	  public JTextField _rrMax;
	  public JTextField _vpb;
	  public JTextField _vtac;
	  public JTextField _svpb;
	  public JTextField _svt;
	}
}
