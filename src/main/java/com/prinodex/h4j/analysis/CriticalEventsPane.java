/*
 * Draws a histogram of the entries in SigT.s() and lets the user pick and relabel ranges of them.
 * In RR mode each entry falls into a bin of SigT._rr, drawn as a vertical line on a log count axis
 * whose x spacing comes from Xpct. In 24-hour mode entries are counted per _intr interval and
 * drawn as bars over a DrawTime axis. paintImpl rebuilds the cached plot only when it is stale,
 * then draws the current-position marker and any drag range on _g0, and hands SigT._sortInd to the
 * companion pane _pane1. Mouse and shift-key input move _dragX, and relabelDrag applies the
 * current relabel to the entries between the drag point and the current position.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.DrawTime;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.Rel;
import com.prinodex.h4j.SxgP;
import com.prinodex.h4j.Undo;
import com.prinodex.share.H;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

public class CriticalEventsPane extends Graph {
	/**
	 * Percent of the RR axis width given to each block of 90 bins; the axis labels 0, 1000 … 5000
	 * sit at the running totals 0, 30, 60, 80, 90 and 100.
	 */
	static final int[] Xpct = { 30, 30, 20, 10, 10, 0 };
	/**
	 * Tick counts for the log y axis; paintImpl takes the last entry as _maxFreq, the count drawn
	 * at the top of the plot.
	 */
	static final int[] Yaxis = { 0, 10, 100, 1000 };
	static final int[] YaxisTiny = { 0, 3, 10 };
	static final int[] Yaxis24 = { 0, 10, 100 };

	SxgP _pane1;

	private final List<BeatFile.Record> _beats = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
	private final CriticalEventsBar _bar;

	private final String _format, _xText24, _xTextRR;
	private final String _yText;

	/**
	 * Plot box in pixels: _x/_xE are the left and right edges, _y the baseline, _yE the top, and
	 * _xW/_yW the width and height. _intr is the 24-hour interval length in offset units.
	 */
	private int _x, _y, _xE, _yE, _xW, _yW, _intr, _maxFreq, _logMaxFreq, _yaxis[];
	/**
	 * A count of 1 would have zero log height, so it is drawn halfway between the baseline and the
	 * height of count 2.
	 */
	private int _count1y;
	/**
	 * Set by input so that the next paint without a drag hands SigT._sortInd to _pane1 and
	 * refreshes it.
	 */
	private boolean _oldPane1;

	/**
	 * _dt is built by drawAxis24 and _r24 is filled by draw24, both during draw(). In 24-hour mode
	 * drawCal24, drawDrag24, getClose24 and relabelDrag read them, so draw must run first.
	 */
	private DrawTime _dt;
	private R24 _r24[];

	/**
	 * s[ind][1] is the entry's RR value in offset units (relabelDrag passes it to SigT.rr2ind); it
	 * is returned in ms.
	 */
	private int ind2ms(final int ind) {
		return E.off2ms(SigT.s()[ind][1]);
	}

	private int ind2ms() {
		return ind2ms(SigT._sortInd);
	}

	@Override
	protected boolean more() {
		return _pane1.more();
	}

	@Override
	public boolean busy() {
		return _pane1.busy();
	}

	boolean intrWide() {
		return CriticalEventsWindow.intr() >= 30;
	}

	/**
	 * One drawn, non-empty interval. _beg and _end are in the same offset units as s[][0] and
	 * Off._cur._v. _y0 is the bar top and _y the top of its count label.
	 */
	class R24 {
		final int _cnt, _beg, _end, _y0, _y;

		R24(final int cnt, final int beg, final int end, final int y0, final int y) {
			_cnt = cnt;
			_beg = beg;
			_end = end;
			_y0 = y0;
			_y = y;
		}
	}

	CriticalEventsPane(final Mdi parent, final Patient p, final CriticalEventsBar bar) {
		super(parent, p);

		_format = Symbol.ensureSymbol("Bar.Sig.Format").getText();
		_yText = Symbol.ensureSymbol("Bar.Sig.Yaxis").getText();

		_xText24 = Symbol.ensureSymbol("Bar.Sig.Xaxis.24").getText();
		_xTextRR = Symbol.ensureSymbol("Bar.Sig.Xaxis.RR").getText();
		_bar = bar;
		_bar.setPane(this);
		_intr = Off.mins(CriticalEventsWindow.intr());
		sync();
	}

	/**
	 * Bit 1 of modifiers is the shift mask; shifted keys move the drag point, and other keys go to
	 * _pane1's single or multi-selection handler, chosen by expand().
	 */
	@Override
	protected void key(final int code, final int modifiers) {
		if ((modifiers & 1) != 0) {
			keyShift(code, modifiers);
		} else if (expand()) {
			_pane1.key(code, modifiers);
		} else {
			_pane1.manyKey(code, modifiers);
		}
	}

	/**
	 * cur is the bin under the drag point, or else the current bin. Left and Right skip empty bins
	 * and leave the drag point alone when no bin is found. Home and End snap to the bins nearest
	 * the axis edges.
	 */
	void keyShift(final int code, final int modifiers) {
		int cur = isDrag() ? getClose(_dragX, false) : SigT._rrInd;
		int val = -1;

		switch (code) {
		case KeyEvent.VK_HOME:
			val = getClose(_x, false);
			break;
		case KeyEvent.VK_END:
			val = getClose(_xE, false);
			break;
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_RIGHT:
			final int incr = code == KeyEvent.VK_LEFT ? -1 : 1;
			for (int ia = cur + incr; ia > -1 && ia < SigT._rr.length; ia += incr) {
				if (SigT._rr[ia] > 0) {
					val = ia;
					break;
				}
			}
			break;
		}
		if (val != -1) {
			_dragX = xPos(val);
			_oldPane1 = true;
			setDirty();
		}
	}

	@Override
	protected void mousePress() {
		getClose(_mouseX, true);
		_oldPane1 = true;
		setDirty();
	}

	@Override
	protected void mouseDrag() {
		// Admin or locked patients cannot drag. In RR mode the drag point is clamped between the
		// positions of the first and last bins.
		if (ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
			return;
		}
		if (!CriticalEventsWindow.is24()) {
			// limit x to within our axes
			_dragX = S.range(xPos(1), xPos(SigT._rr.length - 1), _dragX);
		}
		setDirty();
	}

	@Override
	public void sync() {
		// Snaps Off._cur to the offset of the beat record returned for the current offset, then
		// moves SigT._cur there, or to home if setInd fails.
		Off._cur.set(_beats.get(currentPatient.getBeatFile().beat(Off._cur))._off);
		if (!SigT._cur.setInd(Off._cur._v, true)) {
			SigT._cur.setHome();
		}
	}

	@Override
	protected void paintImpl(final Graphics2D _graphics) {
		// Tiny data uses YaxisTiny, and 24-hour mode uses the shorter Yaxis24 unless counts are
		// large. _maxFreq and _logMaxFreq must be set before draw, because count2y scales by them.
		if (SigT._cur.isTiny()) {
			_yaxis = YaxisTiny;
		} else {
			_yaxis = CriticalEventsWindow.is24() && !SigT._cur.isLargeCounts() ? Yaxis24 : Yaxis;
		}

		_maxFreq = _yaxis[_yaxis.length - 1];
		_logMaxFreq = (int) S.log10(_maxFreq);
		// With nothing to show, this draws a message, disables the multi-selection button, marks
		// _pane1 old and skips the rest.
		if (SigT.empty()) {
			clearAll();
			setColor(CriticalEventsWindow.text());
			setFnt(E.Font50Bold);
			drawString(Symbol.Bar_Sig_Empty.getText(), 100, _windowHeight / 2);
			drawImage();
			if (!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) {
				Bar.rel().manyEnable(false);
			}
			_pane1.setOld();
			return;
		} else {
			if (!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked() && !_pane1.isMany()) {
				Bar.rel().manyEnable(true);
			}
		}

		// The cursor and drag range are drawn after drawImage, so they lie on top of the cached
		// plot.
		if (old()) {
			draw();
		}

		drawImage();

		drawCal();

		// In multi mode with nothing selected, the multi button is enabled only while a drag range
		// exists.
		if (!ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked() && _pane1.isMany() && _pane1.manySelCnt() == 0) {
			Bar.rel().manyEnable(isDrag());
		}

		if (isDrag()) {
			drawDrag();
		} else {
			if (old() || _oldPane1) {
				_oldPane1 = false;
				_pane1._cur = SigT._sortInd;
				_pane1.setOld();
			}
		}

		_bar.update();
	}

	/**
	 * drawAxisText runs first because it sets the plot box, _count1y and, in 24-hour mode, _dt,
	 * and drawPlot needs all of them.
	 */
	void draw() {
		clearAll();
		drawAxisText();
		drawPlot();
	}

	void drawAxisText() {
		final String xText = CriticalEventsWindow.is24() ? _xText24 : _xTextRR;

		setFnt(E.FontRR);

		// _xE is measured in FontRR, the tick-label font, before the font changes, so the right
		// margin fits a four-digit label.
		_xE = _windowWidth - stringWidth("0000");
		setColor(CriticalEventsWindow.text());
		setFnt(E.FontSideMed);
		_x = stringWidth("MMMM");
		_y = _windowHeight - stringHeight() * 100 / 40;
		_yE = stringHeight() * 3 / 2;

		_xW = _xE - _x + 1;
		_yW = _y - _yE + 1;
		// count2y(2) needs _y, _yW and _logMaxFreq, so this line must follow the ones above.
		_count1y = (_y + count2y(2)) / 2;

		drawVert(_yText, S.labelWidth(1.5), _y - center(_yText, _yW));
		drawString(xText, center(xText, _xW, _x), _windowHeight - stringHeight() / 4);

		setColor(CriticalEventsWindow.axis());
		drawLine(_x, _y, _x, _yE);

		setColor(CriticalEventsWindow.text());
		setFnt(E.FontRR);

		for (int ia = 0; ia < _yaxis.length; ia++) {
			final int val = _yaxis[ia], y = count2y(val);

			final String buf = S.ltoa(val, 5);

			drawString(buf, _x - stringWidth(buf) - 5, y + stringWidth("M") / 2);
			drawLine(_x - 3, y, _x - 1, y);
		}
		if (CriticalEventsWindow.is24()) {
			drawAxis24();
		} else {
			drawAxisRR();
		}
	}

	void drawAxisRR() {

		setColor(CriticalEventsWindow.axis());
		drawLine(_x, _y, _xE, _y);

		setColor(CriticalEventsWindow.text());
		// incr accumulates Xpct before ia advances, so label ia*1000 sits at the sum of the first
		// ia shares.
		for (int ia = 0, incr = 0; ia < Xpct.length; incr += Xpct[ia++]) {
			final int x = _x + incr * _xW / 100;
			final String buf = S.ltoa(ia * 1000);

			drawString(buf, x - stringWidth(buf) / 2, _y + stringHeight());
			drawLine(x, _y + 3, x, _y + 1);
		}
	}

	/**
	 * Finds the nearest non-empty bin to pixel x. The first non-empty bin at or right of x wins
	 * unless the previous non-empty bin is strictly closer. For example, bins at 100 and 110 with
	 * x=104 give the bin at 100, since 4 < 6. Past the last non-empty bin the result is that bin,
	 * and with no non-empty bins it is 0. When set is true, the result becomes the current bin.
	 */
	private int getClose(final int x, final boolean set) {
		if (CriticalEventsWindow.is24()) {
			return getClose24(x, set);
		}

		int ind, prev = -1, x1, Result = 0;

		for (ind = 0; ind < SigT._rr.length; ind++) {
			if (SigT._rr[ind] > 0) {
				x1 = xPos(ind);
				Result = ind;
				if (x1 >= x) {
					if (prev > -1 && x - xPos(prev) < x1 - x) {
						Result = prev;
					}
					break;
				}
				prev = ind;
			}
		}
		if (set) {
			SigT._rrInd = Result;
			SigT._cur.setRR(SigT._rrInd);
		}
		return Result;
	}

	/**
	 * Clamps the index to 1..length-1, then places block index/90 after the shares of the earlier
	 * blocks. For example, with _xW=900, index 100 gives 30*900/100 + 10*30*900/9000 = 270 + 30,
	 * so x = _x + 300.
	 */
	int xPos(int index) {
		index = S.range(1, SigT._rr.length - 1, index);

		final int div = index / 90;
		index %= 90;

		int iCnt, Result = 0;

		for (iCnt = 0; iCnt < div; iCnt++) {
			Result += Xpct[iCnt];
		}
		Result = Result * _xW / 100;
		Result += _x + index * Xpct[div] * _xW / 9000;
		return Result;
	}

	void drawPlot() {
		setColor(CriticalEventsWindow.plot());
		if (CriticalEventsWindow.is24()) {
			draw24();
		} else {
			int ia;
			for (ia = 0; ia < SigT._rr.length; ia++) {
				drawPlot(ia, _graphics);
			}
		}
	}

	/**
	 * Draws a line from just above the baseline to the count's height; bins with counts below 1
	 * draw nothing.
	 */
	void drawPlot(final int hiPos, final Graphics g) {
		final int val = SigT._rr[hiPos];
		if (val < 1) {
			return;
		}

		final int x = xPos(hiPos);

		g.drawLine(x, _y - 1, x, count2y(val));
	}

	/**
	 * 0 maps to the baseline and 1 to _count1y. Larger counts are capped at _maxFreq, scaled by
	 * their log against _logMaxFreq over _yW, and rounded to the nearest pixel.
	 */
	int count2y(final int val) {
		if (val < 2) {
			return val == 1 ? _count1y : _y;
		}
		final double logFreq = S.log10(Math.min(val, _maxFreq));
		final int Result = _y - (int) (logFreq * _yW / _logMaxFreq + .5);

		return Result;
	}

	/**
	 * Highlights every bin between the drag bin and the current bin. The label shows the bin's
	 * nominal ms, e.g. bin 45 gives (45000+45)/90 = 500, or the entry's exact ms when the drag is
	 * on the current bin.
	 */
	void drawDrag() {
		if (CriticalEventsWindow.is24()) {
			drawDrag24();
			return;
		}

		final int ind = getClose(_dragX, false);
		int beg = Math.min(ind, SigT._rrInd);
		final int end = Math.max(ind, SigT._rrInd);

		final int count = SigT._rr[ind];
		int ms = (ind * 1000 + 45) / 90;
		if (ind == SigT._rrInd) {
			ms = ind2ms();
		}

		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cDrag());
		while (beg <= end) {
			drawPlot(beg++, _g0);
		}

		drawCalText(xPos(ind), ms, count, true);
	}

	void drawCal() {
		if (CriticalEventsWindow.is24()) {
			drawCal24();
			return;
		}

		final int x = xPos(SigT._rrInd);

		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBox());
		_g0.drawLine(x, _yE - 10, x, count2y(SigT._rr[SigT._rrInd]));
		drawCalText(x, ind2ms(), SigT.indCount(), false);
	}

	/**
	 * The label is centred on x and kept 5 px from both edges. The drag label is raised two thirds
	 * of a line so it does not cover the current label.
	 */
	void drawCalText(int x, final int ms, final int count, final boolean drag) {
		if (CriticalEventsWindow.is24()) {
			return;
		}

		final String buf = Format.sprintf(_format, new Parameters().add(ms).add(count));

		int y;
		_g0.setFont(E.FontRR);
		final int w = stringWidth(buf, _g0);

		x = S.range(5, _windowWidth - w - 5, x - w / 2);

		y = _yE - stringHeight(_g0) * 85 / 100;
		if (drag) {
			y -= stringHeight(_g0) * 2 / 3;
		}

		_g0.setColor(CriticalEventsWindow.text());
		_g0.drawString(buf, x, y);
	}

	/**
	 * Relabels the entries whose bin (RR mode) or offset (24-hour mode) lies between the drag
	 * point and the current position. The loop stops at the first entry past the range or at the
	 * Integer.MAX_VALUE sentinel, so it relies on the entries being in ascending order. Returns 0
	 * if anything changed and 1 otherwise.
	 */
	public int relabelDrag() {
		final Rel rel = Bar.rel();
		final int ind = getClose(_dragX, false);
		int beg = Math.min(ind, SigT._rrInd);
		int end = Math.max(ind, SigT._rrInd);
		final int ss[][] = SigT.s(), s123 = rel.rel123();

		int Result = 1;

		final Undo undo = rel.getUndo();
		final Morph morph = undo._morph;

		final boolean is24 = CriticalEventsWindow.is24();
		if (is24) {
			beg = Math.min(Off._cur._v, _dt.x2off(_dragX));
			end = Math.max(Off._cur._v, _dt.x2off(_dragX));
		}

		for (int ia = 0; ia < ss.length; ia++) {
			final int s[] = ss[ia], off = s[0];
			final int rrInd = SigT.rr2ind(s[1]), val = is24 ? off : rrInd;
			int numBeats = 1;

			if (val > end || s[1] == Integer.MAX_VALUE) {
				break;
			}
			if (val >= beg) {
				final int recNo = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(off);

				// With a rel123 choice set, the change goes through _pane1.rel123 and counts as
				// done. Otherwise the beat count comes from s[2] when present, is 2 for pair
				// labels and is 1 for the rest.
				if (s123 > -1) {
					_pane1.rel123(s123, ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r(), morph);
					Result = 0;
				} else {
					if (s.length == 3) {
						numBeats = s[2];
					} else {
						if (S.inInt(SigT._cur._label, H.Pairs) > -1) {
							numBeats = 2;
						}
					}
					if (ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().relabel(recNo, morph, numBeats) == 0) {
						Result = 0;
					}
				}

				if (Result == 0) {
					SigT.relabel(false, rrInd);
				}
			}
		}
		// After any change the undo is marked as a drag and the drag ends. The current bin is then
		// re-picked from x=0, and a type change is signalled if that bin is 0.
		if (Result == 0) {
			undo._wasDrag = true;
			SigT.relabelDone(false);
			dragOff();

			if (getClose(0, true) == 0) {
				CriticalEventsWindow.t.handleTypeChange();
			}
			setOld();
		}
		if (Result == 0) {
			Rel.setDirty();
		}
		return Result;
	}

	void drawAxis24() {
		// The time axis runs from 0 to the larger of the recording total and 24 hours, between _x
		// and _xE on the baseline.
		_dt = new DrawTime(_windowWidth, _graphics, E.FontRR, CriticalEventsWindow.axis(), CriticalEventsWindow.text(), 0, Math.max(ApplicationModelWithPatient.model()
				.getCurrentPatient().tot()._v, Off.hours(24)), _x, _xE, _y, false, false);
	}

	/**
	 * Counts the entries with non-negative offsets in each _intr interval, starting at _dt._beg.
	 * The first boundary comes from S.divMult and later ones step by _intr. The scan stops at the
	 * sentinel, at the array's end or past _dt._relEnd, and the call after the loop draws the last
	 * interval once.
	 */
	void draw24() {
		final int s[][] = SigT.s(), beg = ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
		final List<R24> list = new ArrayList<R24>();

		int cnt, cur, off = 0, prev, end;

		for (cur = 0; cur < s.length; cur++) {
			if ((off = s[cur][0]) + beg >= _dt._beg) {
				break;
			}
		}

		prev = _dt._beg;
		end = S.divMult(_dt._beg + _intr, _intr);

		cnt = 0;
		scan: while (cur < s.length) {
			while (off + beg < end) {
				if (s[cur][0] > -1) {
					cnt++;
				}
				if (++cur < s.length) {
					if ((off = s[cur][0]) == Integer.MAX_VALUE) {
						break scan;
					}
				} else {
					break scan;
				}
			}
			if (end > _dt._relEnd) {
				cur = s.length;
				break;
			}

			draw24(cnt, prev, end, list);

			prev = end;
			end += _intr;
			cnt = 0;
		}

		draw24(cnt, prev, end, list);
		_r24 = list.toArray(new R24[list.size()]);
	}

	/**
	 * Empty intervals are neither drawn nor recorded, so _r24 holds only non-empty intervals. Wide
	 * intervals get a 2 px gap and a count label, falling back to FontSmall when it does not fit;
	 * narrow intervals get only a bar.
	 */
	void draw24(int cnt, int relBeg, int relEnd, List<R24> list) {
		final int xB = _dt.rel2x(relBeg), xE = _dt.rel2x(relEnd), y = count2y(cnt);
		final String buf = "" + cnt;
		int wb;

		if (cnt < 1) {
			return;
		}

		setColor(CriticalEventsWindow.plot());
		if (intrWide()) {
			_graphics.fill3DRect(xB + 2, y, Math.max(2, xE - xB - 3), _y - y, true);
			setColor(CriticalEventsWindow.text());

			setFnt(E.FontRR);
			if ((wb = stringWidth(buf)) > xE - xB - 2) {
				setFnt(E.FontSmall);
				wb = stringWidth(buf);
			}
			drawString(buf, Math.max(xB, (xB + xE - wb + 1) / 2), y - 2);
		} else {
			_graphics.fill3DRect(xB + 1, y, Math.max(2, xE - xB - 1), _y - y, true);
		}

		if (list != null) {
			final int beg = ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
			list.add(new R24(cnt, relBeg - beg, relEnd - beg, y, y - stringHeight()));
		}
	}

	/**
	 * The marker runs down to the label top of the interval holding the cursor. When no interval
	 * holds it (y stays 0) or the label is within 5 px of the top, the marker starts below the
	 * text line instead. The arrow head is half of 15 minutes wide on each side.
	 */
	void drawCal24() {
		final int off = Off._cur._v, x = _dt.off2x(off);
		int yE = _yE - 2;
		int y = 0, cnt;

		int yx, wx = (_dt.rel2x(_dt._beg + Off.mins(15)) - _dt.rel2x(_dt._beg)) / 2;
		Polygon poly;

		for (int ia = 0; ia < _r24.length; ia++) {
			if (off >= _r24[ia]._beg && off < _r24[ia]._end) {
				y = _r24[ia]._y;
				break;
			}
		}
		_g0.setFont(E.Font12);

		if (y - _yE < 5) {
			yE = stringHeight(_g0);
			y = _yE - 1;
		}
		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBox());
		_g0.fill3DRect(x - 1, yE, 3, y - yE + 1, true);
		if (y > _yE + yPct(5)) {
			yx = Math.max(_yE, y - yPct(5));
			poly = new Polygon(new int[] { x - wx, x, x + wx }, new int[] { yx, y, yx }, 3);
			_g0.fill(poly);
		}

		// Narrow intervals have no count labels, so the cursor's count is printed at the top.
		if (!intrWide() && (cnt = off2cnt24(off)) > 0) {
			final String cnts = "" + cnt;
			_g0.setColor(CriticalEventsWindow.text());
			_g0.drawString(cnts, x - stringWidth(cnts, _g0) / 2, stringHeight(_g0) * 9 / 10);
		}
	}

	/**
	 * Unlike drawCal24, the end is inclusive here, so an offset on a boundary matches the earlier
	 * interval; 0 is returned if none matches.
	 */
	private int off2cnt24(final int off) {
		int Result = 0;

		for (int ia = 0; ia < _r24.length; ia++) {
			final R24 r = _r24[ia];
			if (off >= r._beg && off <= r._end) {
				Result = r._cnt;
				break;
			}
		}
		return Result;
	}

	/**
	 * Picks the entry nearest the offset under x and returns its x, or x itself when there are no
	 * entries. On reaching the sentinel it steps back to the last entry with a non-negative
	 * offset. When set is true it moves _pane1 to the entry, compressing instead after a relabel.
	 */
	private int getClose24(final int x, final boolean set) {
		final int s[][] = SigT.s();
		int off = _dt.x2off(x);

		int Result = x, cur, o1;

		if (s[0][0] == Integer.MAX_VALUE) {
			return x;
		}

		for (cur = 0; cur < s.length; cur++) {
			if (s[cur][0] < off) {
				continue;
			}

			if ((o1 = s[cur][0]) == Integer.MAX_VALUE) {
				cur--;
				while (cur > 0) {
					if (s[cur][0] > -1) {
						o1 = off = s[cur][0];
						break;
					}
					cur--;
				}
			}

			if (cur > 0 && off - s[cur - 1][0] < o1 - off && s[cur - 1][0] > -1) {
				cur--;
			}

			if ((off = s[cur][0]) > -1 && off != Integer.MAX_VALUE) {
				Result = _dt.off2x(off);

				if (set) {
					if (_pane1._wasRel) {
						_pane1.compress(off);
					} else {
						_pane1._cur = cur;
					}
					_pane1.testOff(off);
				}
			}
			break;
		}
		return Result;
	}

	/**
	 * r0 and r1 are the first intervals whose successor begins after off0 and off1, or the last
	 * interval. For example, with interval starts 0, 900 and 1800, off0=1000 gives r0=1. The end
	 * intervals are trimmed to the drag offsets.
	 */
	private void drawDrag24() {
		final int off0 = Math.min(Off._cur._v, _dt.x2off(_dragX)), off1 = Math.max(Off._cur._v, _dt.x2off(_dragX));
		int r0 = _r24.length - 1, r1 = _r24.length - 1;

		for (int ia = 0; ia < _r24.length - 1; ia++) {
			final int beg = _r24[ia + 1]._beg;
			if (r0 == _r24.length - 1 && beg > off0) {
				r0 = ia;
			}
			if (r1 == _r24.length - 1 && beg > off1) {
				r1 = ia;
			}
		}
		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cDrag());
		for (int ia = r0; ia <= r1; ia++) {
			final R24 r24 = _r24[ia];
			final int beg = r24._beg, end = r24._end;
			int xB = _dt.off2x(beg), xE = _dt.off2x(end);
			final int y = r24._y0;
			if (off0 >= beg && off0 <= end) {
				xB = _dt.off2x(off0);
			}
			if (off1 >= beg && off1 <= end) {
				xE = _dt.off2x(off1);
			}
			_g0.fill3DRect(xB, y, xE - xB + 1, _y - y, true);
		}
	}
}
