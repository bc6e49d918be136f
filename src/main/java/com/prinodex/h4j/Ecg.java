/*
 * Draws a multichannel ECG strip centred on a sample offset, with two caliper lines, RR or rate
 * text, a grid, second ticks, oxygen-saturation labels and annotation overlays, and can also own a
 * grid of child Ecg cells that page through a list of items. An instance built with rows and
 * columns creates its cells in manySetup, and every cell shares the owner's _many array and keeps
 * its own state in an M record. The owner handles paging and arrow keys; its paint either repaints
 * the cells' clipped regions or, when stale, calls manyOld to give each cell a new offset and
 * label. Each cell then paints in paintImpl, through draw(off) or draw12, and reports back via
 * manyTestBusy. _shift is static and recomputed from the patient gain in paintInit, so every panel
 * scales samples the same way.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PageWindow;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.h4j.analysis.TwelveLeadStripsPanel;
import com.prinodex.share.H;
import com.prinodex.share.IntList;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

public class Ecg extends Graph {

	/**
	 * Read once when the class loads; when it is true, cells of a grid neither draw calipers nor
	 * search for a beat box (see drawCalipers and drawCaliperHome).
	 */
	static final boolean _isWA0 = Opt.optInstance.isEnhanced();

	/**
	 * Indexed by channel in draw, so it must be assigned before any panel draws; channels flagged
	 * true are skipped in every panel.
	 */
	static boolean[] _hideChan;

	/**
	 * Set in paintInit to 3 minus the patient gain: a positive value right-shifts samples,
	 * shrinking them, and a negative one left-shifts them. For example, gain 1 gives 2, so each
	 * sample is divided by 4. draw12 shifts by one more, halving the trace again.
	 */
	protected static int _shift;
	/**
	 * 0 makes drawRRtext print intervals through E.off2msS, 1 prints Off.M1._v divided by the
	 * interval, and any other value prints "ERR".
	 */
	protected final int _annot;

	protected List<BeatFile.Record> _beats = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
	protected Off _off = new Off();
	/**
	 * Sized from _nChans when the instance is built; draw skips a channel whose flag is true.
	 */
	protected boolean[] _chOff = new boolean[_nChans];

	/**
	 * _both moves both calipers together when dragging, _grid and _sSecs switch the grid and the
	 * second ticks, and _isL1 sends cell painting to draw12 and keeps calipers off.
	 */
	protected boolean _both, _grid, _sSecs, _isL1;
	protected int[] _px = DCFile.px();
	protected int[] _py = DCFile.py();
	/**
	 * Samples per second, as caliperBar's secs = diff*100/_rate assumes; grid lines fall every
	 * _rate/5 samples and second ticks every _rate/10. draw12 replaces it with the lead file's
	 * sample rate.
	 */
	protected int _rate = 180;

	/**
	 * Top and bottom of the trace area; paintResize keeps the bottom a whole number of 20-pixel
	 * grid rows below the top for single panels.
	 */
	protected int screenTop;
	protected int screenBottom;
	
	/**
	 * _l and _r are caliper sample indices into the current window, _tb is the trace height, and
	 * _lr chooses which caliper a drag moves (0 left, 1 right).
	 */
	protected int _l, _r, _tb, _lr;
	public int _len;
	/**
	 * y of the last SpO2 label oxiDrawNums placed, which is the highest one on screen.
	 */
	protected int _oxiTop;

	/**
	 * Absolute index into _obj; on a grid owner it equals _m._beg + _m._cur once a cell has been
	 * picked.
	 */
	public int _cur;	// required for many page selector
	/**
	 * Baselines for the stacked text lines set up in drawText; _yLabelNext is the first free line
	 * after whatever text was drawn.
	 */
	protected int _yLabel0, _yLabel1, _yLabel2, _yLabel3, _yLabelNext;
	protected String _labelText, _runText;
	/**
	 * Measured once, on the first cell label painted, then used for the selection band in
	 * paintImpl and the repaint band in manySelSetAll.
	 */
	protected static int _manyLabelHeight;	// all single-panel defaults shared

	/**
	 * Cells get it from manyInd > -1; paint and paintResize tell the grid owner apart by _m._ind
	 * being below 0.
	 */
	protected boolean _isMany;
	protected GridLayout _manyLayout;
	protected Ecg[] _many;
	protected M _m;
	protected Object[] _obj;
	
	public boolean isMany() { return _isMany; }
	public Ecg[] many() { return _many; }
	public int manyBeg() { return _m._beg; }

	/**
	 * Default page mapping: clears the cell label and uses offset 0. manyOld hides a cell whenever
	 * this returns a negative value and otherwise stores the result as the cell's draw offset.
	 */
	protected int manyGetOff( int ind, int offInd) { _m._label = ""; return 0; }
	protected void manyUpdate() { }
	int manyCur() { return _m._cur; }
	int manyCur( int v) { _m._cur = v; return _m._cur; }
	int manyTotal() { return _obj == null ? 0 : _obj.length; }
	/**
	 * Splits the trace height into _nChans+1 equal bands and puts channel chan on the boundary
	 * after band chan. For example, top 2, _tb 300 and 2 channels give y 102 and 202.
	 */
	public int baseLine( int chan ) { return screenTop + (chan+1) * _tb/(_nChans+1); }
	int bot() { return screenBottom; }
	public int cur() { return _cur; }

	int cur( int v) { return _cur = v; }
	int l() { return _l; }
	int len() { return _len; }
	int oneGetOff( int v) { return 0; }
	int numBeats() { return 1; }
	int r() { return _r; }
	int shift() { return _shift; }
	/**
	 * Maps a mouse x to a sample index in proportion to _len over the window width; e.g. width
	 * 900, _len 1500, x 300 gives 500, which S.range then bounds by 1 and _len-2. A zero width
	 * yields 1 instead of dividing by zero.
	 */
	protected int x2o( int x) { return _windowWidth > 0 ? S.range( 1, _len - 2, x * _len/_windowWidth) : 1; }
	int[] px() { return _px; }
	int[] py() { return _py; }
	int oxiTop() { return _oxiTop; }

	/**
	 * Centres the strip on the global current offset Off._cur.
	 */
	protected void draw() { draw( Off._cur._v); }
	@Override protected void setExpand() { Rel.allTest(); }
	M m() { return _m; }
	Object[] obj() { return _obj; }
	protected void relMorph() { }
	protected void relBeat() { }
	void relMany() { setOld(); }
	protected void relUndo() { setOld(); }
	protected int relNumBeats( int off) { return 1; }
	void resetBig() { _beats = currentPatient.getBeatFile().big(); }

	protected Ecg( Mdi parent, Patient p) { this( parent, p, null, -1); }

	/**
	 * Grid-owner form: the rows and columns stored here decide how many cells manySetup creates,
	 * and _isL1 is set again from this panel's own type.
	 */
	protected Ecg( Mdi parent, Patient p, int rows, int cols) {
		this( parent, p, null, -1);
		_m._rows = rows;
		_m._cols = cols;
		_isL1 = this instanceof TwelveLeadStripsPanel;
	}

	/**
	 * manyBase is the grid owner when building a cell (manyInd >= 0) and null otherwise. Cells
	 * start the trace 2 pixels from the top and borrow the owner's _many array. Single panels
	 * leave 1.5 text lines for labels and show second ticks only when there is no annotation or
	 * oxygen data and the ini allows it.
	 */
	Ecg( Mdi parent, Patient p, Ecg manyBase, int manyInd) {
		super( parent, p);
		_beats = currentPatient.getBeatFile().big();
		_isMany = manyInd > -1;
		_m = new M( manyInd, manyBase);
		_annot = currentPatient.annotate();
		_isL1 = manyBase instanceof TwelveLeadStripsPanel;
		if( _isMany) {
			screenTop = 2;
			_many = _m._base._many;
			_m._color = currentPatient.cManyLabel();
		} else {
			screenTop = S.hl( 1.5);
			_sSecs = !_hasAnnoData && !_hasOxiData && HolterApplicationModel.model() .ini().stripSeconds();
			_grid = HolterApplicationModel.model().ini().grid();
		}
	}

	@Override protected void paintInit() {
		// Recomputed on every paint, so a gain change reaches all panels, since the field is
		// static.
		_shift = 3 - currentPatient.getGain();
	}

	/**
	 * Cells leave 20 pixels under the trace for their label. Otherwise the bottom is the highest
	 * multiple of 20 above the top that does not pass bot; e.g. top 18 and bot 205 make the loop
	 * stop at 218, and the step back gives 198. With annotation data, bot is instead the _ecgPct
	 * fraction of the height.
	 */
	@Override public void paintResize() {
		if (_m._ind > -1) {
			screenBottom = _windowHeight - 20;
		} else {
			int bot = _windowHeight - (S.hl( 0.25) + (_sSecs ? S.hl( 0.5) : 0));
			if( _hasAnnoData) {
				AnnEcg._labMax = 0;
				AnnEcg._labBeg = 0;
				bot = (int)( AnnShr.t._ecgPct * _windowHeight);
			}
			for (screenBottom = screenTop; screenBottom <= bot;) {
				screenBottom += 20;
			}

			if( screenBottom > bot) {
				screenBottom -= 20;
			}

		}
		_tb = screenBottom - screenTop;
	}

	/**
	 * For each channel, takes the sample difference between the right and left calipers and scales
	 * it by 25/2; e.g. 80 and 40 give 500. A cell first reloads the DC window if the loaded offset
	 * is not its own _beg, so the records match this cell.
	 */
	int[] stSums() {
		if( _isMany && (ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().off() .ne( _beg))) {
			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().get( _beg, _len);
		}
		DCFile.LeadsRecord[] r = DCFile.getLeadsRecords();
		int[] Result = new int[ _nChans];
		for( int i=0; i < _nChans; i++) {
			Result[ i] = (r[ _r]._chans[ i] - r[ _l]._chans[ i])*25/2;
		}
		return Result;
	}

	/**
	 * Looks for the "both" checkbox on barx first and falls back to barx1; null when neither has
	 * one.
	 */
	JCheckBox getBoth() {
		JCheckBox Result = _parent.barx() .getBoth();
		if( Result == null && _parent.barx1() != null) {
			Result = _parent.barx1() .getBoth();
		}
		return Result;
	}

	/**
	 * A single click chooses which caliper to drag. In a cell, clicking a cell that isn't current,
	 * or any click in select mode, only changes the current cell or its selection. A double click
	 * toggles the expanded view of the owner, or of this panel if it has rows. Otherwise
	 * annotations get the click first, and dragging starts only if they don't use it.
	 */
	@Override protected void mousePress() {
		if( _busy) { return; }
		Ecg base = _m._base;

		if( !mouseDbl()) {	// don't pickup pvc clear, finetune, advance
			JCheckBox both = getBoth();
			int x = x2o( _mouseX);
			_both = both != null && both.isSelected();
			// The farther caliper loses: _l 100, _r 300 and x 250 give distances 150 and 50, so
			// the right caliper (1) is dragged.
			_lr = !_both && Math.abs( _l - x) > Math.abs( _r - x) ? 1 : 0;
			_dragX = _mouseX;

			if( _isMany) {

				if( _m._hide || base == null) { return; }

				// The old current cell and this one are both marked dirty so their highlight boxes
				// repaint; base._cur becomes the absolute item index.
				if( base._m._cur != _m._ind || base._m._select) {
					if( base._m._cur != _m._ind) { _many[ base._m._cur] .setDirty(); }
						_many[ _m._ind] .setDirty();


					if( base._m._select) {
						_many[ _m._ind]._m._select = !_many[ _m._ind]._m._select;
					}

					base._m._cur = _m._ind;
					base._cur = base._m._beg + _m._ind;
					return;
				}
			}

		} else if( base != null || _m._rows > 0) {	// even if not _isMany
			Ecg e = _isMany ? base : this;
			// Saved-strip cells in the alternate view never toggle expansion.
			if( _isMany && e instanceof SavedStripsPanel && SavedStripsView.isAltern()) { return; }

			if( e != null && e._parent != null) {
				e._parent.expandXOR();
				e.setExpand();
			}
			return;
		}

		if( !_hasAnnoData || !AnnEcg.mouse( _mouseX, _mouseY)) {
			mouseDrag();
		}

	}

	@Override protected void mouseMove() {	
		if( _hasAnnoData) {
			AnnEcg.mouseMove( _mmoveX, _mmoveY);	// show cursor
		}
	}

	/**
	 * In both mode the pair moves and keeps its spacing: _l 100, _r 300, dragging the left to 150
	 * gives 150/350, applied only if the right end stays below _len-1 (or the left stays above 0
	 * when dragging right). Alone, a caliper must stay more than 10 samples from the other.
	 */
	@Override protected void mouseDrag() {

		int o = x2o( _dragX);

		if( _both) {
			switch(_lr) {
				case 0:
					if( (_r + o - _l) < (_len - 1)) {
						_r += o - _l;
						_l = o;
					}
					break;
				case 1:
					if( (_l + o - _r) > 0) {
						_l += o - _r;
						_r = o;
					}
					break;
			}
		} else {
			switch(_lr) {
				case 0:			//left
					if( o < (_r - 10)) {
						_l = o;
					}
					break;
				case 1:			//right
					if( o > (_l + 10)) {
						_r= o;
					}
					break;
			}
		}
		setDirty();
	}

	/**
	 * Cells show a fixed Off.S7P5 window; single panels use the page window length.
	 */
	protected int getTimeSampleCount() {
		int val = _isMany ? Off.S7P5._v : PageWindow.secs()._v;
		return val;
	}

	/**
	 * Centres the window on off by setting _beg to off - _len/2, then spreads samples across the
	 * width with rounding; e.g. width 900, _len 1500, sample 750 maps to (675000+750)/1500 = 450.
	 * The grid and text are drawn before the traces so the traces land on top of them.
	 */
	void draw( int off) {
		_off.set( off);
		_graphics.clearRect( 0, 0, _windowWidth, _windowHeight);
		if( _m._hide) { return; }
		DCFile.LeadsRecord[] r = DCFile.getLeadsRecords();
		_len = getTimeSampleCount();
		if(_isMany && Bin.isOther() ) { _len = Off.S3P75._v; }
		_beg.set( off - _len/2);
		for( int i=0; i < _len; i++ ) {_px[ i] = (_windowWidth * i + _len/2 )/ _len; }
		drawGrid();

		if( !_isMany) {
			drawText();
		}

		currentPatient.getDCInstance().get( _beg, _len);
		// For each visible channel, samples are scaled by the gain shift (airflow leads
		// unshifted), halved in cells, and averaged so the trace sits on its baseline.
		for( int chan = 0; chan < _nChansSt; chan++ ) {
			if( !_chOff[ chan] && !_hideChan[ chan]) {
				int yBase = baseLine( chan);
				int corr = 0;
				String leadLabel = "";
				if (!_isMany) {
					leadLabel = currentPatient.getLeadLabel(chan+1);
					_graphics.setColor( currentPatient.cRRText());
					FontMetrics fm = _graphics.getFontMetrics();
					int offset = fm.getHeight();
					_graphics.drawString(leadLabel , 0, yBase + offset);
				}
				
				int shift = _shift;
				// Only single panels have a label, so the airflow exception never applies in
				// cells.
				if ("airflow".equals(leadLabel.toLowerCase())){
					shift = 0;
				}

				for (int i = 0; i < _len; i++) {
					int val = r[ i]._chans[ chan];
					// With shift 2 a sample of 400 becomes 100; with shift -1 it becomes 800.
					if( shift >= 0) {
						val >>= shift;
					} else {
						val <<= -shift;
					}
					if( _isMany) {
						val /= 2;	// cut size in half
					}
					_py[ i] = val;
					corr += val;
				}

				// use corr for both channels to keep them in align

				if( chan == 2 && _hasOxiData) {
					// Channel 2 keeps its absolute level when oxygen data is present; every other
					// channel has its mean added back, which centres it on yBase.
					corr = 0;	// the oxi should be drawn sans neutral position;
				} else {
					corr /= _len;
				}
				// Screen y grows downward, so the sample is subtracted from the baseline, then
				// kept within the window height through S.range.
				for( int i=0; i < _len; i++) {
					_py[ i] = S.range( 0, _windowHeight - 1, yBase - _py[ i] + corr);
				}
				// With annotation data, channel 2's beat markers are recoloured light gray unless
				// printing in black and white.
				if( _hasAnnoData && chan == 2 && !H4JFrame.isBW()) {
					for( int i=0; i < DCFile.bmLen(); i++) { DCFile.bm()[ i]._color = Color.lightGray; }
				}
				DCFile.drawPolyline( _graphics, _px, _py, _len, DCFile.bm());
			}
		}

		// Overlays come after the traces: caliper home and beat box, RR text, SpO2 labels, oxygen
		// trace and annotations.
		drawCaliperHome();
		drawRRtext();
		oxiDrawNums();
		if( _hasOxiData) {
			ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile() .draw( this, _graphics);
		}
		if( _hasAnnoData && !_isMany) {
			AnnEcg.draw( this, _graphics);
		}
	}

	/**
	 * Positions the beat file on Off._cur so r() is the current beat, then picks its label: the
	 * Svent text when TemplFile.svpbPre accepts its template, its label is 40 and the previous
	 * beat is not VPB-paced; else the template morph text if that template is dirty; else the beat
	 * file label.
	 */
	protected void drawText() {
		boolean isSsP = this instanceof SavedStripsPanel;

		_graphics.setColor( currentPatient.cRRText());
		_graphics.setFont( E.FontLabel);
		currentPatient.getBeatFile().beat( Off._cur);
		BeatFile.Record r = _beats.get( currentPatient.getBeatFile().r()._recNo);

		// Lines are spaced by 2/3 of the font height, with the first at 3/5 below the top; height
		// 15 gives top+9, +19, +29 and +39.
		_yLabel0 = screenTop + _graphics.getFontMetrics().getHeight()*3/5;
		_yLabel1 = _yLabel0 + _graphics.getFontMetrics().getHeight()*2/3;
		_yLabel2 = _yLabel1 + _yLabel1 - _yLabel0;
		_yLabel3 = _yLabel2 + _yLabel1 - _yLabel0;
		_runText = null;

		if ( TemplFile.svpbPre(r._templateNo) && (r._label == 40) && !currentPatient.getBeatFile().isPrevBeatVPBpaced(r._recNo)) {
			_labelText = Morph.Svent.text();
		} else {
			if( currentPatient.getTemplFile().isDirty( r)) {
				_labelText = currentPatient.getTemplFile().getMorph( r).text();
			} else {
				_labelText = currentPatient.getBeatFile().label();
			}

					}
		if( !isSsP) {
			_graphics.drawString( _labelText, 0, _yLabel0);
			_yLabelNext =_yLabel1;
		}
		// SxgP panels show only the beat label.
		if( this instanceof SxgP) { return; }

		String saved = isSsP ? null : currentPatient.getStripFile() .savedBig( currentPatient.getBeatFile() .r()._off);
		int curBeat = r._recNo;
		int label = r._label;
		// For a run, the scans walk back and forward while neighbours share the label, so beats 47
		// to 52 around beat 50 give a count of 6. The saved-strip text then moves down one line.
		if( H.isRun( label)) {
			int next = _yLabel2;
			int beg, end;
			for( beg=curBeat; beg > 0 && _beats.get( beg-1)._label == label; beg--) { }
			for( end=curBeat; end < (_beats.size() - 1) && _beats.get( end+1)._label == label; end++) { }
			_runText = "" + ( end-beg+1) + " " + E.Beats;
			if( !(this instanceof SavedStripsPanel)) {
				_graphics.drawString( _runText, 0, _yLabel1);

			if( saved != null) {
					_graphics.drawString( saved, 0, _yLabel2);
					next = _yLabel3;
				}
			}
			_yLabelNext = next;
		} else if( saved != null) {
			_graphics.drawString( saved, 0, _yLabel1);
			_yLabelNext = _yLabel2;
		}
	}

	/**
	 * Draws the two caliper lines on _g0, inset by a tenth of the height in cells, then positions
	 * the beat file at _off and refreshes the caliper bar. When this branch is skipped the bar is
	 * switched to oxygen mode instead, except in twelve-lead cells.
	 */
	void drawCalipers() {
		if( !_isL1 && (!_isWA0 || !_isMany)) {

			int t = screenTop, b = screenBottom;
			if( isMany()) {	// inset top/bot
				t += _windowHeight/10;
				b -= _windowHeight/10;
			}
			_g0.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBox());
			_g0.drawLine( _px[ _l], t, _px[ _l], b);
			_g0.drawLine( _px[ _r], t, _px[ _r], b);
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat( _off);
			caliperBar();
			return;
		}
		if( !_isL1) { _br.setOxi(); }
	}

	/**
	 * Unless locked, resets the calipers from the offset measured from the loaded DC window start,
	 * less the detect offset; e.g. off 10000, window start 9100 and det 20 give _l 880 and _r 880
	 * plus two seconds minus 20.
	 */
	void drawCaliperHome() {
		if( isCalipersLocked()) { return; }

		DCFile.BM[] bms = DCFile.bm();
		DCFile.BM bm = null;
		int det = Off.DetectOffset._v;
		int len = DCFile.bmLen(), off = _off._v;
		_lr = 0;
		_l = Math.max( 1, off - ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().off()._v - det);	// allow for no bm array
		_r = _l + Off.secs( 2) - det;

		if( _isWA0 && _isMany) { return; }

		// Searches markers from the last backward for the first at or before the offset. The left
		// caliper goes to it, and the right goes to the marker two places later when there is one.
		for( int i=len-1; i > -1; i--) {
			if( bms[ i]._off > off) { continue; }
			_l = Math.max( 1, bms[ i]._off - ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().off()._v - det);
			_r = _l + Off.secs( 2) - det;
			bm = bms[ i];
			if( i < (len-2)) { _r = bms[ i+2]._pos - det; }
			break;
		}

		_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBeat());
		// With no marker at or before the offset, the calipers sit det samples either side of the
		// window centre and no box is drawn.
		if( bm == null) {
			_l = _len/2 - det;
			_r = _len/2 + det;

		} else if (!(this instanceof CalibrationPane)) {
			// The beat box width is cut so it doesn't run past the right edge; calibration panes
			// get no box.
			int w =  Math.min( _px[ bm._len], _windowWidth-_px[ bm._pos]-2);
			if( w > 0) { _graphics.drawRect( _px[ bm._pos], screenTop, w, screenBottom - screenTop ); }
		}
	}

	protected void drawGrid() {
		// Grid lines are skipped in auto mode, when printing, or when the grid is off, but
		// drawSeconds still runs, since it checks _sSecs itself.
		if( !_grid || auto() || H4JFrame.isPrint()) {
			drawSeconds(); return;
		}

		_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cEcgGrid());
		// At 180 samples per second, vertical lines fall every 36 samples (0.2 s), and horizontal
		// lines every 20 pixels.
		for( int i=0; i < _len; i+=_rate/5 ) {
			drawLine( _px[ i], screenTop, _px[ i], screenBottom);
		}
		for( int ih = screenTop; ih <= screenBottom; ih += 20 ) {
			drawLine( 0, ih, _windowWidth, ih);
		}
		drawSeconds();

	}

	/**
	 * Writes an interval above each beat marker from the second one on. A marker's interval adds
	 * its _len and those of any following T-wave markers, which are consumed. The last marker uses
	 * the beat file's pause length.
	 */
	void drawRRtext() {
		if( _isMany) { return; }
		DCFile.BM[] bms = DCFile.bm();
		DCFile.BM bm = null;
		int bmLen = DCFile.bmLen();

		_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cRRText());
		_graphics.setFont( E.FontRR);
		int y1 = _graphics.getFontMetrics() .getHeight()*3/5
		,	y2 = 2*y1
		,	tw = _graphics.getFontMetrics() .stringWidth( _annot == 0 ? "12345" : "1234")
		,	xPrev = -999
		,	y = y1;

		for( int i=1; i < bmLen; i++) {
			bm = bms[ i];
			int x = _px[ bm._pos];

			// Labels closer than the text width tw to the previous one drop to the second row,
			// unless the previous one was already there, so neighbours alternate.
			y = x - xPrev <= tw && y != y2 ? y2 : y1;
			xPrev = x;
			int len = 0;
			while( true) {
				if( i >= bmLen-1) {
					len += ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile() .pauseLength( bm._recNo);
					break;
				}
				len += bm._len;
				if( bms[ i+1]._morph != Morph.Twave) {
					break;
				}
				i++;
				bm = bms[ i];
			}
			String buf;

			switch( _annot) {
				case 0:
					buf = E.off2msS( len);
					break;
				case 1:
					buf = len == 0 ? "0" : S.ltoa( Off.M1._v/len);
					break;
				default:
					buf = "ERR";
					break;
			}
			_graphics.drawString( buf, x, y);

		}
	}

	/**
	 * Draws a tick every tenth of a second (_rate/10 samples), ind counting tenths. Every mod-th
	 * tick is longer and labelled, every half second or, in twelve-lead cells, every fifth. Ticks
	 * at 1, 4 and 7 seconds, or 3 seconds on an S3P75 window, reach 40 pixels. Whole seconds print
	 * as integers, e.g. ind 20 gives "2".
	 */
	void drawSeconds() {
		if( !_sSecs) { return; }
		_graphics.setFont( E.FontRR);
		FontMetrics f = _graphics.getFontMetrics();
		int th = f.getHeight()*3/5;
		int mod = _isL1 ? 2 : 5
		,	sm = _isL1 ? 6 : 2;

		for( int i=0, ind=0, x=0; i < _len; i += _rate/10, ind++) {
			x = _px[ i];
			_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBox());
			if( ind > 0  && ( ind % mod == 0)) {
				if(!_isL1 && (ind == 10 || ind == 40 || ind == 70 || _len == Off.S3P75._v && ind == 30)) {
					drawLine( x, screenBottom, x, screenBottom - 40);
				} else {
					drawLine( x, screenBottom, x, screenBottom - 6);
				}
				String buf;
				if( ind % 10 == 0) {
					buf = S.ltoa( ind/10);
				} else {
					buf = S.dtoa( (double) ind/10, 1, 3);
				}
				_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient() .cRRText());
				_graphics.drawString( buf, x - f.stringWidth( buf)/2, screenBottom + th);
			} else {
				drawLine( x, screenBottom, x, screenBottom - sm);
			}
		}
	}

	/**
	 * Labels grid lines upward from the bottom with SpO2 values from 60 in steps of 40 divided by
	 * the grid multiplier; a multiplier of 4 gives 60, 70, 80, 90 and 100, 20 pixels apart. The
	 * loop ends above 101. Each label is drawn at both edges over a background patch, and cells
	 * omit the 60.
	 */
	void oxiDrawNums() {
		if( !_hasOxiData) { return; }
		double spo2 = 60D;
		double delta = (100D - spo2)/ ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile() .getGridMult( this);
		int th = th2( _graphics);

		if( _isMany) {
			_graphics.setFont( E.Font8);
		}
		FontMetrics f = _graphics.getFontMetrics();
		for( int y = screenBottom; spo2 <= 101D; y -= 20, spo2 += delta) {
			if( spo2 == 60D && _m._ind > -1) {
				continue;
			}
			int percent = (int)Math.round( spo2);
			_oxiTop = y;
			String val = S.ltoa( percent);
			int w1 = f.stringWidth( val);
			_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBack());
			_graphics.fillRect( 1, y - th, w1, th*2);
			_graphics.fillRect( _windowWidth - w1, y - th, w1, th*2);
			_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cRRText());
			_graphics.drawString( val, 1, y + th);
			_graphics.drawString( val, _windowWidth - w1, y + th);
		}
	}

	/**
	 * Zero spacing gives zeros instead of dividing by zero. Otherwise secs is in hundredths, e.g.
	 * 180 samples at 180 per second gives 100.
	 */
	void caliperBar() {
	int	diff = _r - _l,
		hr,
		secs;

		if( diff == 0) {
			hr = secs = 0;
		} else {
			hr = 2*Off.M1._v/diff;
			secs = diff*100/_rate;
		}
		_br.setSt( hr, secs, stSums());
	}

	/**
	 * Rebuilds the cells when their count no longer equals rows*cols. The new array is assigned
	 * before the loop, so each cell's constructor picks up this array. Each cell gets this panel
	 * as owner and its index.
	 */
	protected void manySetup() {
		boolean newLayout = _manyLayout == null;
		if( _many == null || _many.length != (_m._rows * _m._cols)) {
			if( _manyLayout != null) {
				removeAll();
			}
			newLayout = true;
			_many = new Ecg[ _m._rows * _m._cols];
			for( int i = 0; i < _many.length; i++ ) {
				_many[ i] = new Ecg( _parent, currentPatient, this, i);
				_many[ i] .setBorder( BorderFactory.createLineBorder( ApplicationModelWithPatient.model().getCurrentPatient() .getBorderColor(), 1));
			}
		}

		for( int i = 0; i < _many.length; i++ ) {
			add( _many[ i]);
		}
		if( newLayout) {
			_manyLayout = new GridLayout( _m._rows, _m._cols );
		}

		setLayout( _manyLayout);
		validate();
	}

	/**
	 * Drops the cells and returns to a plain layout; setOld makes the next paint rebuild from
	 * scratch.
	 */
	protected void manyClose() {
		removeAll();
		setLayout( new FlowLayout());
		_busy = false;
		setOld();
	}

	/**
	 * The grid owner turns off auto mode and handles keys itself for cell navigation.
	 */
	@Override void key0( int code, int modifiers) {
		if( busy()) { return; }

		if( _isMany && _many != null) {
			setAuto( false);
			manyKey( code, modifiers);
			return;
		}
		super.key0( code, modifiers);
	}

	/**
	 * Control keys and page keys page through items. Space toggles the current cell's selection in
	 * select mode. Arrows move between cells and wrap, and Home and End jump to the first or last
	 * visible cell without wrapping.
	 */
	synchronized void manyKey( int code, int modifiers) {
		if( (modifiers & KeyEvent.CTRL_MASK) != 0 || code == KeyEvent.VK_PAGE_UP || code == KeyEvent.VK_PAGE_DOWN) {
			key( code, modifiers);
			return;
		}
		int beg = _m._cur;
		int delta = 1;
		int len = _many.length;
		boolean wrap = false, upDown = false;

		switch( code) {

			case KeyEvent.VK_SPACE:		// toggle select
				if( _m._select && !_many[ beg]._m._hide) {
					_many[ beg]._m._select = !_many[ beg]._m._select;
					_many[ beg].setDirty();
				}
				return;

			case KeyEvent.VK_LEFT:
				wrap = true;
				delta = -1;
				break;
			case KeyEvent.VK_RIGHT:
				wrap = true;
				break;
			case KeyEvent.VK_UP:
				wrap = upDown = true;
				delta = -_m._cols;
				break;
			case KeyEvent.VK_DOWN:
				wrap = upDown = true;
				delta = _m._cols;
				break;
			case KeyEvent.VK_END:
				beg = len;
				delta = -1;
				break;
			case KeyEvent.VK_HOME:
				beg = -1;
				break;
			default:
				return;	// do nothing here
		}

		// Steps by delta until it reaches a visible cell, or leaves the range when there is no
		// wrap. Wrapping left or right goes to the other end; up or down keeps the column. With 3
		// columns, 9 cells and the current cell 1, Up gives -2, which wraps to 1 + 6 = 7; it is
		// stepped back to 10 so the next step lands on 7. Returning to the starting cell stops the
		// loop.
		for( beg += delta; ; beg += delta) {
			boolean inRange = beg > -1 && beg < len;
			if( (!inRange || !_many[ beg]._m._hide) && (inRange || !wrap)) {
				break;
			}
			if( wrap) {
				if( !inRange) {
					if( upDown) {
						beg = _m._cur % _m._cols + ((beg < 0) ? len - _m._cols : 0);
					} else {
						beg = (beg < 0) ? len-1 : 0;
					}
				}
				if( beg == _m._cur) {
					break;
				}
				if( !inRange) {
					beg -= delta;
				}
			}
		}
		// Only a real move updates the cells' highlight and the absolute _cur.
		if( beg != _m._cur && beg > -1 && beg < len) {
			_many[ _m._cur].setDirty();
			_many[ beg].setDirty();
			_cur = _m._beg + (_m._cur = beg);
		}
	}

	/**
	 * Pages by the cell count on a grid owner and by one elsewhere, kept within 0..total-1. On a
	 * grid the result goes through S.divMult, the same call manyOld uses for the page start, and
	 * the page is rebuilt only when that start changes. A single panel also moves Off._cur to the
	 * new item's offset.
	 */
	@Override protected synchronized void key( int code, int modifiers) { 
		if( manyTotal() < 1 || _busy) { return; }

		int cur = _cur;
		int delta = _isMany ? _many.length : 1;
		int olen = manyTotal();

		switch( code) {
			case KeyEvent.VK_PAGE_UP:
				cur -= delta;
				break;
			case KeyEvent.VK_PAGE_DOWN:
				cur += delta;
				break;
			case KeyEvent.VK_HOME:
				cur = 0;
				break;
			case KeyEvent.VK_END:
				cur = olen - 1;
				break;
			default:
				return;
		}

		cur = S.range( 0, olen - 1, cur);
		if( _isMany) {
			cur = S.divMult( cur, _many.length);
			if( cur != _m._beg) {
				_cur = cur;
				_m._cur = 0;
				setOld();
			}
		} else if( cur != _cur) {
			_cur = cur;
			Off._cur.set( oneGetOff( _cur));
			setOld();
		}
	}

	/**
	 * Cells and single panels paint as Graphs. The owner fills its clip with background, then
	 * either repaints only the part of each cell the clip covers, in that cell's coordinates, or,
	 * when stale, reassigns every cell through manyOld. With 3 columns and width 900, cell 4
	 * starts at x 300 in the second row.
	 */
	@Override public void paint( Graphics g) {

		if( _isL1 && wasAuto()) {
			wasAutoClr();
			TwelveLeadStrips.t.pane().clrShift();
		}

		if( !_isMany || _m._ind >= 0) {
			super.paint( g);
			return;
		}
		if( !parent().isReady()) {
			_busy = false;
			return;
		}

		Dimension d = getSize();
		int w = d.width;
		int h = d.height;
		_clip = g.getClip().getBounds();
		g.setColor(  ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		g.fillRect( _clip.x, _clip.y, _clip.width, _clip.height );
		g.dispose();

		if( _old == 0) {
			int w1 = w / _m._cols;
			int h1 = h / _m._rows;

			for( int i = 0; i < _many.length; i++ ) {
				int x = (i % _m._cols) * w1;
				int y = (i / _m._cols) * h1;
				Rectangle r = SwingUtilities.computeIntersection( x, y, w1, h1, new Rectangle( _clip));

				if( r.width > 0) {
					r.x -= x;	// relative to panel, not (compeleted) many parent
					r.y -= y;
					_many[i].repaint( r);
				}
			}
		} else {
			manyOld();
		}
	}

	@Override public void setDirty() {

		// A stale owner doesn't repaint itself: it marks itself and cell 0 busy and requests a 1x1
		// repaint, which reaches paint and then manyOld. The busy flag blocks further requests
		// until manyTestBusy clears it.
		if( _isMany && old()) {	// base only

			if( !_busy && isReady()) {
				if( _many != null) { _many[ 0]._busy = true; }
				_busy = true;
				repaint( new Rectangle( 0, 0, 1, 1));
			}
		} else {
			super.setDirty();
		}
	}

	/**
	 * Only cells with an owner draw here. When stale, a cell draws its trace and label, switching
	 * to the small font if the label is wider than the window minus 10. Every pass then adds the
	 * border, the triple box and calipers on the current cell, and the selection band around the
	 * label.
	 */
	@Override protected void paintImpl( Graphics2D _graphics) {
		M m = _m;	// slight optimization

		if( _isMany && m._base != null) {
			if( old()) {
				int off = m._off;
				if( _isL1) { draw12(); }
				else { draw( off); }
				if( m._label != null) {
					_graphics.setFont( _isL1 ? E.FontMany12 : E.FontMany);
					if( _manyLabelHeight == 0) {
						_manyLabelHeight = _graphics.getFontMetrics().getHeight();
					}
					if( _graphics.getFontMetrics().stringWidth( m._label) > _windowWidth - 10) {
						_graphics.setFont( E.FontManySmall);
					}
					_graphics.setColor( H4JFrame.isBW() ? Color.black : m._color);
					_graphics.drawString( m._label
					,	3
					,	_windowHeight - 6);
				}	
			}	// old()
			drawClip();	// changes _graphics2D to _g0
			paintBorder( _g0);
			if( m._hide) {
				_busy = false;
				if( m._select) {
					_g0.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBack());
					_g0.fillRect( 1, 1, _windowWidth - 2, _windowHeight - 2);
				}
				manyTestBusy();
				return;
			}

			if( m._ind == m._base._m._cur) {
				_g0.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cBox());
				_g0.drawRect( 0, 0, _windowWidth - 1, _windowHeight - 1);
				_g0.drawRect( 1, 1, _windowWidth - 3, _windowHeight - 3);
				_g0.drawRect( 2, 2, _windowWidth - 5, _windowHeight - 5);
				m._base.manyUpdate();

				drawCalipers();
			}
			if( m._select) {
				_g0.setColor( ApplicationModelWithPatient.model().getCurrentPatient().cManySelect());
				_g0.drawRect( 1, _windowHeight - _manyLabelHeight - 2, _windowWidth - 6, _manyLabelHeight - 1);
			}

			_busy = false;
			// The last cell to finish lets the parent update its scroll bar.
			if( !manyTestBusy()) {
				_parent.scrollSet();
			}

		} // _isMany
	}	// paintImpl

	/**
	 * Reports whether any visible cell is still painting. Once none is, it clears the owner's busy
	 * flag and updates the rel bar: a pending select-all is applied, an SxgP drag keeps it
	 * enabled, and otherwise it is enabled only if some visible cell is selected.
	 */
	boolean manyTestBusy() {
		for( int i = 0; i < _many.length; i++ ) {
			if( !_many[ i]._m._hide) {
				if( _many[ i]._busy) {
					return true;
				}
			}
		}
		_m._base._busy = false;

		if( Bar.rel() != null) {
			Rel rel = Bar.rel();
			if( rel.manySetAll()) {
				rel.manySetAll( false);
				manySelSetAll();
			} else if( _m._base instanceof SxgP && ((SxgP)_m._base).pane0().isDrag()) {
				rel.manyEnable( true);
			} else {
				rel.manyEnable( manySelCnt() > 0);
			}
		}
		return false;
	}

	/**
	 * Hidden cells keep their selection flag untouched.
	 */
	void manySelSet( boolean v) {
		if (_many != null) {
			for (int i = 0; i < _many.length; i++) {
				if (!_many[ i]._m._hide) {
					_many[ i]._m._select = v;
				}
			}
		}
	}

	int manyAvail() {
	int	Result = 0;

		for( int i=0; i < _many.length; i++) {
			if( !_many[ i]._m._hide) { Result++; }
		}
		return Result;
	}

	/**
	 * Indices of selected visible cells, in cell order.
	 */
	int[] manySelGet() {
		IntList list = new IntList();
		for( int i = 0; i < _many.length; i++ ) {
			if( !_many[ i]._m._select || _many[ i]._m._hide) { continue; }
			list.add( new Integer( i));
		}
		return list.toArrayInt();
	}

	public int manySelCnt() {
		int Result = 0;
		for( int i = 0; i < _many.length; i++ ) {
			if( _many[ i]._m._select && !_many[ i]._m._hide) {
				Result++;
			}
		}
		return Result;
	}

	/**
	 * Selects every visible cell when none is selected, otherwise clears them all. Only the label
	 * band at each cell's bottom is repainted, sized from cell 0.
	 */
	void manySelSetAll() {
		if( _many == null) { return; }
		Ecg ecg = _many[ 0];
		final int h = _manyLabelHeight + 3;
		final Rectangle rect = new Rectangle( 0, ecg._windowHeight - h, ecg._windowWidth, h);

		manySelSet( manySelCnt() == 0);
		for( int i = 0; i < _many.length; i++ ) {
			if( !_many[ i]._m._hide) {
				_many[ i].repaint( rect);
			}
		}
	}

	/**
	 * True when another page or item follows; e.g. 9 cells, a page starting at 9 and 20 items
	 * gives 18 < 20.
	 */
	@Override public boolean more() {
		boolean Result = false;
		if( manyTotal() > 0) {
			Result = ( _isMany ? S.divMult( _cur, _many.length) + _many.length : _cur + 1 ) < manyTotal();
		}
		return Result;
	}

    /**
     * Wraps the record with the count from relNumBeats, which is 1 unless overridden.
     */
    protected Undo.Undo_R[] relBeats( int manyInd, BeatFile.Record r) {
        Undo.Undo_R[] Result = new Undo.Undo_R[ 1];
        Result[ 0] = new Undo.Undo_R( r, relNumBeats( r._off));
        return Result;
    }

	/**
	 * Cells are laid out four per row: index 6 is row 1, column 2, and the row picks a
	 * dispSamps-long block of the lead buffer. Paced samples are drawn at a fixed height a sixth
	 * of the window above the centre. Each trace is lifted by the level at its isoelectric sample
	 * (calibration entry 6), unless that sample is paced.
	 */
	void draw12() {
		int ind = _m._ind;
		int row = ind/4;
		int col = ind%4;
		int basePos = row * ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile() .dispSamps();
		int yBase = _windowHeight/2;
		TwelveLeadStripsPanel l1p = TwelveLeadStrips.t.pane();
		l1p.clrShift();
		_graphics.clearRect( 0, 0, _windowWidth, _windowHeight);
		_len = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._numSamp;
		_grid = TwelveLeadStrips.getGrid();
		_rate = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().sampRate();
		screenTop = 0;
		screenBottom = _windowHeight;

		for( int i=0; i < _len; i++ ) { _px[ i] = (_windowWidth * i + _len/2 )/ _len; }
		drawGrid();

		if( TwelveLeadStripsPanel._ref != null) {

			short[] cal = l1p.getCal( TwelveLeadStripsPanel._ref, row, col);
			// The reference trace is drawn only from a tenth of a second before calibration entry
			// 0 to a tenth after entry 4.
			int beg = Math.max( 0, Math.abs( cal[ 0]) - _rate/10);
			int len = Math.min( _len, Math.abs( cal[ 4]) + _rate/10);

			_graphics.setColor( TwelveLeadStrips.getRef());
			int[] samples = TwelveLeadStripsPanel._refBuf[ col];
			int isoIndex = basePos + Math.abs( cal[ 6]);
			int isoLevel = TwelveLeadStripsPanel._refPaced[ isoIndex - basePos] == 0 ? samples[ isoIndex] >> ( _shift + 1) : 0;

			for( int i=beg, pos=basePos+beg; i < _len; i++, pos++) {
				int val = samples[ pos], y;
				if( TwelveLeadStripsPanel._refPaced[ i] != 0) {
					y = Math.max( 0, yBase - _windowHeight/6);
				} else {
					y = yBase + ( val >> ( _shift + 1));
				}
				_py[ i] = y - isoLevel;
			}
			DCFile.drawPolyDrag( _graphics, _px, _py, beg, len - beg);
		}

		int[] samples = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().iLead( ind);
		int isoIndex = basePos + Math.abs( l1p.getCal( row, col)[ 6]);
		int isoLevel = l1p._paced[ isoIndex - basePos] == 0 ? samples[ isoIndex] >> ( _shift + 1) : 0;
		_graphics.setColor( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur .isSkip() ? TwelveLeadStrips.getExcl() : Morph.Norm.color());

		for( int i=0, pos=basePos; i < _len; i++, pos++) {
			int val = samples[ pos], y;
			if( l1p._paced[ i] != 0) {
				y = Math.max( 0, yBase - _windowHeight/6);
			} else {
				y = yBase + ( val >> ( _shift + 1));
			}
			_py[ i] = y - isoLevel;
		}

		// The panel needs the current lead record and its shift before autoShift and its own
		// overlay run.
		l1p._r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
		l1p.setRshift();
		l1p.autoShift( this, row, col);
		_graphics.drawPolyline( _px, _py, _len);
		l1p.draw( row, col, this, _graphics);
		// The skip text is not drawn on cell 0 while it shows the reference.
		if( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur .isSkip() && (ind != 0 || !l1p.isRef())) {
			String text = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur .isSkipAuto() ? TwelveLeadStripsPanel.SkipAuto : TwelveLeadStripsPanel.SkipMan;
			_graphics.setColor( TwelveLeadStrips.getText());
			_graphics.setFont( E.Font10Bold);
			_graphics.drawString( text, center( text, _windowWidth), stringHeight( _graphics));
		}

		// Cell 0 also carries the dirty flag to the bar, draws the reference, and shows the
		// description of records that aren't skipped.
		if( ind == 0) {
			TwelveLeadStrips.t.bar() .keep( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur ._isDirty);
			l1p.drawRef( _graphics);
			if( !ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur .isSkip() && ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur .isDesc()) {
				_graphics.setColor( TwelveLeadStrips.getText());
				_graphics.setFont( E.Font10);
				_graphics.drawString( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur ._desc, center( ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur ._desc, _windowWidth), stringHeight( _graphics));
			}
		}

	}

	/**
	 * Sets the page start and the current cell from _cur, then resets each cell: selection and
	 * label cleared, hidden when past the item count (except twelve-lead cells) or when manyGetOff
	 * is negative, and marked busy. A hidden current cell moves to the next, wrapping from the
	 * last cell to 0. Printing paints at once so output is complete.
	 */
	void manyOld() {
		_m._beg = S.divMult( _cur, _many.length);
		_m._cur = _cur - _m._beg;

		for( int i=0; i < _many.length; i++ ) {
			Ecg ecg = _many[ i];

			ecg._old = _old;
			ecg._m._select = false;	// enabled after painted all
			ecg._m._label = null;
			ecg._m._hide = !_isL1 && ( ( i + _m._beg) >= manyTotal());
			ecg._busy = true;
			if( !ecg._m._hide && (ecg._m._off = manyGetOff( i, i + _m._beg)) < 0) {
				ecg._m._hide = true;
			}

			if( ecg._m._hide && i == _m._cur) {	// move current off a hidden panel
				_cur = _m._beg + ( _m._cur = ( i == (_many.length - 1) ? 0 : i + 1));
			}
			if( H4JFrame.isPrint()) {
				ecg.paintImmediately( 0, 0, 1000, 1000);
			} else {
				ecg.repaint();
			}
		}	// for
		_old = 0;
	}	// manyOld

	/**
	 * Looks for the lock checkbox on barx, then barx1; unlocked when neither has one.
	 */
	boolean isCalipersLocked() {
		JCheckBox check = _parent.barx() .getLock();
		boolean Result = false;

		if( check == null && _parent.barx1() != null) {
			check = _parent.barx1().getLock();
		}
		if( check != null) {
			Result = check.isSelected();
		}
		return Result;
	}

	public M getM() { return _m; }
	public int[] getPx() { return _px; }
	public int[] getPy() { return _py; }

	// <editor-fold defaultstate="collapsed" desc="Struct M - all many members">
	public static class M {
		final int _ind;
		final Ecg _base;  // base panel
		public int _rows, _cols;

		// changes for each panel
		int _beg;
		public int _cur;
		int _off;
		boolean _hide;
		public boolean _select;
		public String _label;
		public Color _color;

		M( int ind, Ecg base) {
			_ind = ind;
			_base = base;
		}
	}// </editor-fold>
}
