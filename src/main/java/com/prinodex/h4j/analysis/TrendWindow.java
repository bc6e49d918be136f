/*
 * Builds a patient trend window: a toolbar strip on top, a trend plot panel chosen by product
 * option, a small ECG strip beside it, and, for oximetry patients when the sleep-apnea feature is
 * on, an apnea graph with an AHI display below. init must run first: it loads the shared trend
 * type and the static plot colors from the patient's "h.Trend" section. The static color accessors
 * return black in black-and-white mode. Selecting a range in the apnea graph enables the sleep
 * buttons, and markSleepPeriod then writes sleep flags into the minute file. The window observes
 * Globals so the apnea parts show only while the shared trend type is Oxy.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.AHIDisplay;
import com.prinodex.h4j.ApneaGraph;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.BasicTrendPanel;
import com.prinodex.h4j.BlackPanel;
import com.prinodex.h4j.Br;
import com.prinodex.h4j.Globals;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.H4JFrame;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.h4j.NewTrendECG;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.SelectionChangeListener;
import com.prinodex.h4j.SelectionSource;
import com.prinodex.h4j.data.ApneaData;
import com.prinodex.share.Feature;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TrendWindow extends Mdi implements SelectionChangeListener, Observer{

	public static TrendWindow  		t;
	private static Color 			_stBaseLine;
	private static Color 			_stEvent;
	private static Color 			_grid;
	private static Color 			_text;
	private static Color 			_hr;
	private static Color 			_rr;
	private static Color 			_st1;
	private static Color 			_st2;
	private static Color 			_drag;
	private static Color 			_oxi;
	private static Color 			_oxiEvent;
	private static Color 			_oxiHr;

	private TrendBar	 			_trendBar;
	private TrendPanel 				_trendPanel;

	
	/**
	 * Trend kinds; init picks one by its position in values(), so the order of these three
	 * constants matters. toString looks up the localized text "Trend.Type.<name>" on first use and
	 * caches the symbol in the constant itself.
	 */
	public static enum Type {
		Arrhythmia,
		STLevel,
		Oxy;
		
		ISymbol symbol = null;
		
		public String toString(){
			if(symbol == null){
				symbol = Symbol.ensureSymbol("Trend.Type." + this.name());
			}
			return symbol.getText();
		}
	};
	
	private JPanel _north = new JPanel(new BorderLayout());
	private ApneaGraph apneaGraph;
	private JButton sleepOnButton;
	private JButton sleepOffButton;
	private ApneaData apneaData;
	private JPanel apneaPanel;

	private AHIDisplay ahiDisplay;
	
	TrendBar 	bar()	{ return _trendBar; }
	TrendPanel	pane()	{ return _trendPanel; }

	protected Br    barx(){ return _trendBar;  }
	protected Graph panex(){ return _trendPanel;}
	
	/**
	 * The type lives in the Globals singleton, so every trend window and the Globals observers see
	 * the same value.
	 */
	static Type type() { return Globals.getInstance().getTrendWindowType(); }
	
	static void type(Type val) { Globals.getInstance().setTrendWindowType(val);	}
	
	/**
	 * Each color accessor returns black in black-and-white mode, otherwise the color init loaded;
	 * before init runs the field is still null.
	 */
	static Color stBaseLineColor() {return H4JFrame.isBW() ? Color.black : _stBaseLine; }
	static Color stEventColor()	{ return H4JFrame.isBW() ? Color.black : _stEvent; }
	static Color gridColor()	{ return H4JFrame.isBW() ? Color.black : _grid;	 }
	static Color textColor()	{ return H4JFrame.isBW() ? Color.black : _text;	 }
	static Color hrPlotColor()	{ return H4JFrame.isBW() ? Color.black : _hr;		 }
	static Color rrPlotColor()	{ return H4JFrame.isBW() ? Color.black : _rr;		 }
	static Color st1Color()		{ return H4JFrame.isBW() ? Color.black : _st1;	 }
	static Color st2Color()		{ return H4JFrame.isBW() ? Color.black : _st2;	 }
	static Color dragColor()	{ return H4JFrame.isBW() ? Color.black : _drag;	 }
	
	static Color oxiColor()		{ return H4JFrame.isBW() ? Color.black : _oxi;	 }
	static Color oxiEventColor(){ return H4JFrame.isBW() ? Color.black : _oxiEvent;}
	static Color oxiHrColor()	{ return H4JFrame.isBW() ? Color.black : _oxiHr;	 }
	
	
	public TrendWindow (Patient p) {
		super(p);
		
		JPanel internalPanel = new BlackPanel();
		

		// Background colors come from the model's current patient, not from the patient passed in.
		internalPanel.setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());

		// One constraints object is reused for every add; GridBagLayout copies it on add, so later
		// changes don't affect components already placed, but unchanged fields such as fill and
		// weighty carry over to the next add.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		
		internalPanel.setLayout(new GridBagLayout());		
		setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		internalPanel.setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		
		// Without apnea data, apneaGraph, ahiDisplay and apneaData stay null and this window never
		// registers with Globals, so update is never called.
		if(hasApneaData()){
			apneaData = ApplicationModelWithPatient.model().getCurrentPatient().getApneaData();
			
			apneaGraph = new TrendApneaGraph(apneaData);
			// Apnea-graph selection changes reach selectionChanged below, which enables or
			// disables the sleep buttons.
			apneaGraph.addSelectionChangeListener(this);
			ahiDisplay = new TrendAHIDisplay(apneaData);
			
			c.gridx = 0;
			c.gridy = 1;
			c.weighty = .1;
			internalPanel.add(apneaGraph, c);
			c.gridx = 0;
			c.gridy = 2;		
			
			internalPanel.add(ahiDisplay, c);
			
			Globals.getInstance().addObserver(this);
		}
		
		
		_trendBar  = new TrendBar (this, myPatient);
		TrendData td = new TrendData(myPatient);
		// Panel class is picked by getTrendWindow from the active product option.
		_trendPanel = getTrendWindow(td, _trendBar);
		// Trend-panel selection is forwarded separately to the bar, not to the sleep buttons.
		_trendPanel.addSelectionChangeListener(new SelectionChangeListener() {
			public void selectionChanged(SelectionSource source) {
				_trendBar.setSelectionAvailable(source.hasSelection());
			}
		});
		
		final Globals globals = Globals.getInstance();
		// Every resize stores the panel's current pixel width in Globals.
		_trendPanel.addComponentListener( new ComponentAdapter() {
			public void componentResized( ComponentEvent e ) {
					globals.setTrendWindowWidth(_trendPanel.getWidth());
			}
		} );
		
		_north.add(_trendBar, BorderLayout.NORTH);
		// The bar's data panel is optional and is only placed when present.
		if (_trendBar.dataPanel() != null) {
			_north.add(_trendBar.dataPanel(), BorderLayout.CENTER);
		}

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.5;
		c.weighty = 0.5;
		internalPanel.add(_trendPanel, c);

		JComponent newECG = new NewTrendECG(myPatient, 23, 23, 49, 75);
		JPanel ecgPanel = new BlackPanel();
		ecgPanel.setLayout(new BorderLayout());
		ecgPanel.add(newECG, BorderLayout.EAST);
		
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = .1;
		c.weighty = .0;

		internalPanel.add(ecgPanel, c);
		
		add(_north, BorderLayout.NORTH);
		add(internalPanel, BorderLayout.CENTER);
		add(_scroll, BorderLayout.EAST);
		
		// Applies the current trend type once, since the Globals observer only reacts to later
		// changes.
		setCorrectVisability();
		
		setReady();
	}

	/**
	 * Checks run in order and the first match wins, so ProTrendPanel is used only when none of the
	 * basic, enhanced or enhanced-plus options is selected.
	 */
	private TrendPanel getTrendWindow(TrendData td, TrendBar trendBar) {
		if(Opt.optInstance.isBasic()){
			return new BasicTrendPanel(this, getMyPatient(), trendBar, td);
		} else if(Opt.optInstance.isEnhanced()){
			return new EnhancedTrendPanel(this, getMyPatient(), trendBar, td);
		} else if(Variation.ENHANCED_PLUS.isSelected()){
			return new EnhancedPlusTrendPanel(this, getMyPatient(), trendBar, td);
		} else {
			return new ProTrendPanel(this, getMyPatient(), trendBar, td);
		}
	}

	/**
	 * Checks the model's current patient, which is also where the constructor reads the apnea data
	 * from.
	 */
	public boolean hasApneaData() {
		return Feature.LX_SLEEP_APNEA.isActive() && ApplicationModelWithPatient.model().getCurrentPatient().isOxyPatient();
	}

	//------------------------------------------------------
	public static void init (Patient patient) {
		// The stored Type integer goes through S.range with bounds 0 and 2, matching the three
		// Type constants, before it indexes values().
		Sect s = patient.getSection("h.Trend");
		TrendPanel.reset();
		Globals.getInstance().setTrendWindowType(Type.values()[S.range(0, 2, s.intValue("Type"))]);
		_stBaseLine	= s.color("StBaseLine");
		_stEvent	= s.color("StEvent");
		_grid		= s.color("Grid");
		_text		= s.color("Text");
		_hr			= s.color("Hr");
		_rr			= s.color("RR");
		_st1		= s.color("St1");
		_st2		= s.color("St2");
		_drag		= s.color("Drag");
		
		_oxi        = s.color("Oxi");
		_oxiEvent   = s.color("OxiEvent");
		_oxiHr      = s.color("OxiHr");
		
		// The legacy option overrides whatever type was just read from the section.
		if (Feature.OPTION_ZERO_LEGACY.isActive()) {
			Globals.getInstance().setTrendWindowType(Type.Arrhythmia);
		}
	}

	//------------------------------------------------------
	protected void scrolling (boolean drag, int val, Off off) {
		// While dragging, the shared cursor moves to the dragged offset, the bar time updates, and
		// the value is kept as the previous position for the next page decision. On release after
		// a drag, the panel is only marked dirty if the cursor still lies within its beg..end
		// range, and resyncs otherwise. A release without a drag pages up when the value is below
		// the previous one and down otherwise.
		if (drag) {
			Off._cur.set(off);
			Off._cur.setMinBoundary();
			_trendBar.setTime();
			_scroll.setDrag(true);
			_scroll.setPrev(val);
			_trendPanel.scroll();
		}
		else {
			if (_scroll.wasDrag()) {
				if (Off._cur.ge(_trendPanel.beg()) && Off._cur.le(_trendPanel.end()))
					_trendPanel.setDirty();
				else
					_trendPanel.sync();
			}
			else
				_trendPanel.key(val < _scroll.getPrev() ? KeyEvent.VK_PAGE_UP : KeyEvent.VK_PAGE_DOWN, 0);
			// Clearing the flag makes the next release count as a click unless a new drag starts.
			_scroll.setDrag(false);
		}
	}

	/**
	 * Needs apneaGraph, so this only works when hasApneaData built it. Example: a selection from
	 * 95000 to 185000 gives chunks 3..6, which touch minute records 1, 2, 2 and 3.
	 */
	public void markSleepPeriod(boolean onOrOff) {
		int start = apneaGraph.getFirstSelected();
		int end   = apneaGraph.getLastSelected();
		start /= 30000;// change from times to 30 second chunks
		end /= 30000;  // change from times to 30 second chunks
		
		// Only start is clamped; end is used as divided.
		if(start < 0) {
			start = 0;
		}
		
		// Swapping lets a selection made right to left run the same ascending loop.
		if(start > end) {// swap them so that we don't need to play ugly games with loops
			int swap = start;
			start = end;
			end = swap;
		}
		
		MinuteFile min = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile();
		
		boolean sleepYes = onOrOff;
		for(int i = start; i <= end; i++) {
			MinuteFile.MinuteRecord r = min.getRecord(i / 2); // 2 chunks that are 30 seconds long per actual minute
			// Minutes with no record are skipped in the file, but the graph chunk is still
			// updated.
			if(r != null) {
				r.setSleepPeriod(sleepYes);
				// The changed record is written back under the same minute index it was read from.
				min.put(i / 2, r);
			}
			apneaGraph.updateSleep(i, sleepYes);
		}
		apneaGraph.clearSelection();
		repaint();
	}

	/**
	 * Must be called before any apnea selection change arrives, since the enable and disable
	 * helpers use both buttons without a null check. Both buttons start disabled.
	 */
	public void setSleepButtons(JButton sleepOnPeriod, JButton sleepOffButton) {
		this.sleepOnButton = sleepOnPeriod;
		this.sleepOffButton = sleepOffButton;
		disableSleepButtons();
	}

	@Override
	public void selectionChanged(SelectionSource source) {
		if(source.hasSelection()) {
			enableSleepButtons();
		} else {
			disableSleepButtons();
		}
	}

	private void disableSleepButtons() {
		sleepOnButton.setEnabled(false);
		sleepOffButton.setEnabled(false);
	}

	private void enableSleepButtons() {
		sleepOnButton.setEnabled(true);
		sleepOffButton.setEnabled(true);
	}

	/**
	 * Apnea data is reloaded only when the run completes; a failed or canceled run leaves it as it
	 * was.
	 */
	public void runSleepPeriod() {
		apneaGraph.clearSelection();
		apneaGraph.repaint();
		com.prinodex.share.BackgroundOperation.Result status = runApneaAnalysis(this);
		if (status == com.prinodex.share.BackgroundOperation.Result.COMPLETED) {
			apneaData.reload();
		}
	}
	
	/**
	 * Runs the analysis executable from the work directory as a background process for the current
	 * patient. A failure or a cancel shows a dialog over the given window, and a completed run
	 * marks the patient's apnea data as up to date. The result is returned for the caller to act
	 * on.
	 */
	public static com.prinodex.share.BackgroundOperation.Result runApneaAnalysis(JComponent window) {
		String workDir = S.dirWork();
		Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		
		File exeFile = new File(workDir,"apneanemonmain.exe");
		if (!exeFile.isFile()) {
			// This dialog has no parent component, unlike the result dialogs below.
			JOptionPane.showMessageDialog(null, "Program does not exist at expected location "+exeFile,"Error", JOptionPane.ERROR_MESSAGE);
		}

		com.prinodex.share.BackgroundOperation apneaAnalysisRun = new com.prinodex.share.BackgroundProcessOperation(ApplicationView.getInstance().getTopFrame(), 
				currentPatient.key(), Symbol.Apnea_Analsys_Running.getText(), exeFile.getPath());
		
		com.prinodex.share.BackgroundOperation.Result run = apneaAnalysisRun.run();
		switch (run) {
		case FAILED:
			JOptionPane.showMessageDialog(window, "Command '"+exeFile+"' failed with non-zero exit", "Error", JOptionPane.ERROR_MESSAGE);
			break;
		case COMPLETED:
			currentPatient.setApneaUpToDate(true);
			break;
		case CANCELED:
			JOptionPane.showMessageDialog(window, "Command canceled", "Warning", JOptionPane.WARNING_MESSAGE);
			break;
		}
		return run;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only a TrendWindowType change is acted on; other Globals notifications are ignored.
		if (arg instanceof Globals.Variable) {
			switch ((Globals.Variable)arg) {
				case TrendWindowType:
					setCorrectVisability();
					break;
			}
		}
	}

	private void setCorrectVisability() {
		Type type = Globals.getInstance().getTrendWindowType();
		
		// Apnea parts are visible only for the Oxy trend type.
		boolean apneaVisible = type == Type.Oxy;
		
		// ahiDisplay is created together with apneaGraph, so one null check covers both;
		// apneaPanel is optional and is set from outside through setApneaPanel.
		if (apneaGraph != null) {
			apneaGraph.setVisible(apneaVisible);
			ahiDisplay.setVisible(apneaVisible);
			
			if (null != apneaPanel) {
				apneaPanel.setVisible(apneaVisible);
			}
		}
	}

	public void setApneaPanel(JPanel apneaPanel) {
		this.apneaPanel = apneaPanel;
	}
}
