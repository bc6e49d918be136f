/*
 * Draws the annotation lane below an ECG trace: marker glyphs on a base line, their labels in two
 * rows above or below it, per-parameter text in a scrollable table, telemetry and log notes, and
 * equation color highlights. draw must run before the mouse handlers, because it stores the
 * graphics, the trace and the layout (_exTop, _labCnt, _labLen, _fh) in static fields that mouse
 * and mouseMove read; until then _ecg is null and both handlers return false. _parm, _parmInd and
 * _parmDesc are filled by Ann.initParm.
 */
package com.prinodex.h4j;

import com.prinodex.share.Off;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

public final class AnnEcg {
	static Graphics2D        _g;
	static Ecg               _ecg;
	static boolean           _scroll;
	/**
	 * Width of the parameter name column in pixels, widened by the scroll arrows when they are
	 * shown.
	 */
	static int               _labLen;
	static int               _labCnt;
	/**
	 * Rows per page, taken from the visible row count while the table is unscrolled.
	 */
	static int               _labMax;
	/**
	 * Index into _parmInd of the first visible table row; scroll clicks change it.
	 */
	static int               _labBeg;
	/**
	 * Selected parameters in display order, given as indexes into _parm and _parmDesc.
	 */
	static int[]             _parmInd;
	static int               _fh;	//font height
	static int               _exTop;
	static int               _bot;
	static String[]		     _parm;
	static String[]          _parmDesc;

	/**
	 * Baseline y of visible row ind: with _exTop 100 and _fh 12, row 0 is at 113 and row 1 at 126.
	 */
	static int lab2y(int ind) { return _exTop + (ind+1)*(_fh+1); }

	/**
	 * Consumes every click below the trace. In the name column with scrolling on, the first two
	 * and last two rows act as arrows: row 0 pages up by _labMax, row 1 steps up, the next-to-last
	 * row steps down and the last row pages down, with _labBeg kept between 0 and
	 * _parmInd.length-2. Any other click in the column opens the editor.
	 */
	static boolean mouse(int x, int y) {
		if (_ecg == null || y <= _ecg.bot() + 1)
			return false;
		if (y >= _exTop && x <= _labLen) {
			if (_scroll && (y <= lab2y(1) || y > lab2y(_labCnt-3))) {
				if      (y <= lab2y(0))
					_labBeg = Math.max(0, _labBeg-_labMax);
				else if (y <= lab2y(1))
					_labBeg = Math.max(0, _labBeg-1);
				else if (y <= lab2y(_labCnt-2))
					_labBeg = Math.min(_parmInd.length-2, _labBeg+1);
				else
					_labBeg = Math.min(_parmInd.length-2, _labBeg+_labMax);
				_ecg.setOld();
			} else
				AnnEdit.run();
		}
		return true;
	}

	static boolean mouseMove(int x, int y) {
		if (_ecg == null || y < _exTop)
			return false;
		int row = 0;
		// Finds the first row whose baseline is at or below the pointer and shows that parameter's
		// description; positions past the visible rows are ignored.
		for (row = 0 ; lab2y(row) < y ; row++) {};
		if (row < _labCnt) {
			ApplicationView.getInstance().getStatusBar().text(_parmDesc[_parmInd[_labBeg + row]]);
			return true;
		}
		return false;
	}

	static void draw(Ecg ecg, Graphics2D g) {
		int                        top    = ecg.bot() + 1;
		int                        len    = ecg.len();
		int                        beg    = ecg.beg()._v;
		int                        end    = beg + len-1;
		// Index of the first marker in the window; a negative value means nothing is drawn, not
		// even the background.
		int                        mbeg   = ApplicationModelWithPatient.model().getCurrentPatient().getAnnmkInstance().search(beg, len);
		int[]                      px     = ecg.px();
		int[]                      offs   = ApplicationModelWithPatient.model().getCurrentPatient().getAnnmkInstance().off();
		int                        pX     = 0;
		int                        tw     = 0;
		int                        lastX  = 0;
		boolean                    pPos   = true;
		AnnMkFile.R[]           big    = ApplicationModelWithPatient.model().getCurrentPatient().getAnnmkInstance().big();
		int x,y;
		int labP0,labP1,labN0,labN1,base,pY,twX, i;
		int off;

		if (mbeg < 0)
			return;
		// annotation labels
		g.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		g.fillRect(0, top, ecg.w(), ecg.h()-top);
		 //ensure that text is visible on ecg
		g.setFont(len <= Off.S7P5._v ? E.Font10 : E.FontSmall);
		_g = g;
		_ecg = ecg;
		_bot = ecg.h() - 1;
		FontMetrics fm = g.getFontMetrics();
		_fh = (fm.getHeight()*4) / 5;
		// With a font height of 15, _fh is 12 and fudge is 8: the upper label rows sit 8 and 16
		// below top, the base line is AnnMB.yMax() lower, the lower label rows follow after
		// AnnMB.yMin() plus 8 and 16, and the table starts one pixel under them.
		int fudge = _fh-4;
		labP0 = top +  fudge;
		labP1 = labP0 +  fudge;
		base = labP1 + AnnMB.yMax();
		labN0 = base + AnnMB.yMin() + fudge;
		labN1 = labN0 +  fudge;
		_exTop = labN1+1;
		pY = labP1;
		twX = fm.stringWidth("X");
		drawExInit(fm);
		ecg.moveTo(0, base);
		// Markers are walked from mbeg while their offset is before end; only those at or after
		// beg are drawn, with x clamped to the last pixel column.
		for (i=mbeg; i < offs.length && (off = offs[i]) < end; i++) {
				if (off >= beg) {
					AnnMkFile.R r = big[i];
					AnnMB mb = AnnMB.search(r._marker);
					x = px[Math.min(len-1, off-beg)];
					Color[] eqColors = ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().searchColor(r._off);

					// Black in BW mode; otherwise the error colour for missing markers or the
					// marker's own colour, unless an equation matches, in which case its first
					// colour is used and its channel-3 stretch is drawn as well.
					if (H4JFrame.isBW() )
						g.setColor(Color.black);
					else if (eqColors == null)
						g.setColor(r.isMissing() ? AnnShr.t._cError : mb._color);
					else {
						g.setColor(eqColors[0]);
						drawChan3(off);
					}
					// The base line is continued from the previous pen position only when this
					// marker lies to its right; otherwise the pen jumps to it.
					if (x > ecg.moveX())
						ecg.lineTo(x, base);
					else
						ecg.moveTo(x, base);
					for (int j=0; j < mb._x.length; j++)
						ecg.lineTo(x + Off.ms(mb._x[j]), base-mb._y[j]);
					lastX = ecg.moveX();
					y = mb._pos ? labP0 : labN0;
					// A label of the same polarity that starts within the previous label's width
					// plus one "X" switches to the other row, so neighbouring labels stagger.
					if (mb._pos == pPos && x-pX < tw)
						if (pPos)
							y = (pY == labP0) ? labP1 : labP0;
						else
							y = (pY == labN0) ? labN1 : labN0;
					pX = x;
					pY = y;
					tw = fm.stringWidth(mb._label) + twX;
					pPos = mb._pos;
					x = Math.max(x-twX, 0);			//write on the left side of text
					g.drawString(mb._label, x, y);
					// Parameter text is drawn only when it falls to the right of the name column.
					if (r.isEx() && x > _labLen)
					{
						drawExText(x, ApplicationModelWithPatient.model().getCurrentPatient().getAnnExFile().text(r._state));
					}
					if (eqColors != null ) {
						if ( eqColors[1] != null ) {
							int x1 = x;
							// Further equation colours are read until a null entry and drawn as
							// 15-pixel double bars under the label, two per line: an odd k moves
							// right 15 pixels, while an even k drops 2 pixels and returns to x.
							for (int k=1; eqColors[k] != null; k++) {
								g.setColor(H4JFrame.isBW() ? Color.black : eqColors[k]);
								g.drawLine(x1-5,y+1,x1+10,y+1);
								g.drawLine(x1-5,y+2,x1+10,y+2);
								if (k %2 == 0) {
									y = y+2;
									x1 = x;
								} else {
									x1 = x1 + 15;
								}
							}
						}
					}
				}
			}
		if (AnnShr.t.isTelemB())
			drawTelemB(beg, end, mbeg, i);
		drawMs(beg, end);
		// Extends the base line from the last marker to the right edge.
		g.drawLine(lastX, base, ecg.w(), base);
		if (AnnFind.t != null && AnnFind.t.isVisible())
			AnnFind.t.sync(beg, end);
	}

	private static void drawExInit(FontMetrics fm) {
		int y, w = _ecg.w();
		String label;
		_g.setStroke(Graph.Dash);
		_labLen =_labCnt = 0;
		// Lays out rows starting at _labBeg until the parameters run out or a row baseline passes
		// _bot; the dashed separator of that last row is still drawn.
		while (_labCnt + _labBeg < _parmInd.length) {
			y = _exTop + (_labCnt) * (_fh+1) + 2;
			label = _parm[_parmInd[_labCnt+_labBeg]];
			_g.setColor(H4JFrame.isBW() ? Color.black : AnnShr.t._cLabelLine);
			_g.drawLine(0, y, w, y);
			if ((y = lab2y(_labCnt)) > _bot)
				break;
			_g.setColor(H4JFrame.isBW() ? Color.black : AnnShr.t._cLabel);
			_g.drawString(label, 1, y);
			_labLen = Math.max(_labLen, fm.stringWidth(label));
			_labCnt++;
		}
		// Scrolling applies when rows are hidden above or below; the arrows go at the right of the
		// name column, and the single-step ones appear only when more than three rows are shown.
		_scroll = _labBeg != 0 || _labCnt < _parmInd.length;
		if (_labBeg == 0)
			_labMax = _labCnt;
		if (_scroll) {
			_g.setColor(H4JFrame.isBW() ? Color.black : AnnShr.t._cError);
			if (_labBeg > 0) {
				_g.drawString("<<", _labLen, lab2y(0));
				if (_labCnt > 3)			//do not overlap
					_g.drawString("<",  _labLen, lab2y(1));
			}
			if (_labBeg + _labCnt < _parmInd.length) {
				_g.drawString(">>", _labLen, lab2y(_labCnt-1));
				if (_labCnt > 3)			//do not overlap
					_g.drawString(">",  _labLen, lab2y(_labCnt-2));
			}
			_labLen += fm.stringWidth(">>");
		}
		_g.setStroke(Graph.Solid);
	}

	private static void drawExText(int x, String[] text) {
		int ind,y;
		if (text == null)
			return;
		// For each visible row, draws at x the text field chosen by that row's parameter index;
		// null fields are skipped.
		for (int i=0; i < text.length && i < _labCnt; i++) {
			y = _exTop + (i+1) * (_fh+1);
			ind = _parmInd[i+_labBeg];
			if (y > _bot)
				break;
			if (text[ind] == null)
				continue;
			_g.drawString(text[ind], x, y);
		}
	}

	private static void drawTelemB(int oBeg, int oEnd, int mBeg, int mEnd) {
		AnnExFile.R[] big = ApplicationModelWithPatient.model().getCurrentPatient().getAnnExFile()._big;
		// Entries in this file use offsets twice the trace offset, so the window is doubled for
		// the search and halved back for the pixel lookup; a negative result becomes the start
		// index -srch-1.
		int srch = ApplicationModelWithPatient.model().getCurrentPatient().getAnnExFile().search(oBeg*2);
		if (srch < 0)
			srch = -srch - 1;
		int[] px = _ecg.px();
		int x;
		if (srch >= big.length)
			return;
		oEnd *= 2;
		for ( ; srch < big.length && big[srch]._off <= oEnd; srch++)
			if (!big[srch]._mkMatch) 			{
				x = px[big[srch]._off/2 - oBeg];
				if (x > _labLen) {
					Color[] colors = ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().searchColor(big[srch]._off);
					if ( H4JFrame.isBW()) {
						_g.setColor(Color.black);
					} else {
						_g.setColor(colors == null ? AnnShr.t._cNone : colors[0]);
					}
					drawExText(x, ApplicationModelWithPatient.model().getCurrentPatient().getAnnExFile().text(srch));
				}
			}
	}

	private static void drawMs (int oBeg, int oEnd) {
		int[]     inds = ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().msSearch(oBeg, oEnd);
		if (inds == null)
			return;
		int[]     px   = _ecg.px();
		int[]     offs = ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().msOff();
		String[]  descs = ApplicationModelWithPatient.model().getCurrentPatient().getAnnLogFile().msDesc();
		int x,y,ind;
		String desc;
		_g.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cRRText());
		_g.setFont(E.Font10);
		y = (_g.getFontMetrics().getHeight() * 6 ) / 5;
		// inds ends at the first -1; consecutive entries at the same offset are joined with commas
		// into one note near the top of the lane.
		for (int i=0; inds[i] > -1; i++) {
			ind = inds[i];
			x = px[offs[ind]/2 - oBeg];
			desc = descs[ind];
			while (inds[i+1] > -1 && offs[inds[i+1]] == offs[ind])
				desc += "," + descs[inds[++i]];
			_g.drawString(desc, x, y);
		}
	}

	private static void drawChan3(int off) {
		DCFile.BM[] bms = DCFile.bm();
		int     len = DCFile.bmLen();
		// Draws the first bookmark whose end reaches off, then stops.
		for (int i=0; i < len; i++) {
			DCFile.BM bm = bms[i];
			if (bm._off+bm._len >= off) {
				DCFile.drawPolyDrag(_g, _ecg.px(), _ecg.py(), bm._pos, bm._len);
				break;
			}
		}
	}

	public static void page() {
		DCFile.BM[] bms = DCFile.bm();
		int     len = DCFile.bmLen();
		// Recolours each bookmark whose span gets a page colour from the equation file; the others
		// keep their colour.
		for (int i=0; i < len; i++) {
			Color color;
			if ((color = ApplicationModelWithPatient.model().getCurrentPatient().getAnnEqFile().pageColor(bms[i]._off,bms[i]._len)) != null)
				bms[i]._color = color;
		}
	}
}
