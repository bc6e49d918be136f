/*
 * Draws successive beats on top of each other. Each beat's samples, from Shift before it to the
 * next beat, become one polyline per channel at one of three horizontal positions chosen by
 * morphology. A ring of five Inter slots keeps the recent traces, so the one drawn five beats
 * earlier is erased in the background colour. Samples come from a buffer _dc, which draw reloads
 * when a trace runs past its end or the beat index goes back.
 */
package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

public class SuperimpositionPane extends Ecg {
	static final int Shift = Off.ms(150);                       // data is loaded from 150 ms before the current beat
	private final SuperimpostionBar _bar;
	private final DCFile.BM[] _bm = DCFile.bm();
	private final DCFile.LeadsRecord[] _dc = DCFile.getLeadsRecords();
	private final List<BeatFile.Record> _beats = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
	private final Inter[] _inter = new Inter[5];
	/**
	 * Pixel x positions for the three columns, filled by arr. 180 is also the longest trace drawn.
	 */
	private final int[][] _x = new int[3][180];
	int _prev;
	int _first;
	/**
	 * Starts high so that the first paint calls scrollSet.
	 */
	int _scrollCnt = 9999;

	@Override int manyTotal() {
		return _beats.size();
	}
	@Override int oneGetOff(int cur) {
		return _beats.get(cur)._off;
	}
	@Override public boolean more() {
		// Stops two beats before the end, because draw reads the beat after _cur.
		return _cur < _beats.size() - 2;
	}

	private class Inter {
		int[][] _y = new int[3][180];
		int _len;
		int _x;
	}

	SuperimpositionPane(Mdi parent, Patient p, SuperimpostionBar bar) {
		super(parent, p);
		_grid = false;
		_sSecs = false;
		_bar = bar;
		_bar.setPane(this);
		_len = Off.S7P5._v;				// 7.5 seconds
		for (int i = 0; i < _inter.length; ++i)
			_inter[i] = new Inter();
		sync();
	}

	@Override
	protected void sync() {
		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().setCur(Off._cur);
		if (ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().lastRecNo() < 1) {
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().get(1);
			Off._cur._v = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._off;
		}
		// Setting _prev, _first and _cur to the same beat makes the next draw start a new series
		// and clear the picture.
		int lastRecNo = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().lastRecNo();
		_prev = lastRecNo;
		_first = lastRecNo;
		_cur = lastRecNo;
		_beg.set(Off._cur);
		ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().get(Off._cur._v - Shift, _dc.length);
	}

	@Override
	public void paintResize() {
		super.paintResize();
		// Maps sample i to a rounded pixel: width 900 and _len 1000 put sample 500 at pixel 450.
		for (int i = 0; i < _len; i++)
			_px[i] = (_windowWidth * i + _len / 2) / _len;
		arr();
	}

	/**
	 * Row i starts at the pixel of sample _len*i/3, so the columns begin at thirds of the width.
	 * Rows are cut short when fewer samples remain.
	 */
	void arr() {
		for (int i = 0; i  < _x.length; ++i) {
			final int ind = _len * i / _x.length;
			final int[] x = _x[i];
			final int len = Math.min(x.length, _len - ind);
			for (int j = 0; j < len; ++j)
				x[j] = _px[j + ind];
		}
	}

	@Override
	public void paintImpl(Graphics2D _graphics) {
		if (old())
			if (PatientDialog.patDlgSingleton != null) {
				setAuto(false);
				return;
			} else {
				_bar.update();
				draw();
			}
		drawClip();
		if (++_scrollCnt > 300 || ! more()) {	// periodically call scrollSet
			_scrollCnt = 0;
			_parent.scrollSet();
		}
	}

	@Override
	protected void draw() {
		if (_cur < _first) {		// We expect a contiguous series: clear picture if series restarting
			_first = _cur;
			_prev = _cur + 1;
		}
		// The buffer starts Shift before _beg, so index beg is Shift ahead of the current beat.
		// len reaches the next beat plus one sample, at most 180.
		final int beg = Off._cur._v - _beg._v;
		final int end = beg + (_beats.get(_cur + 1)._off - Off._cur._v + 1);
		final int len = Math.min(end - beg, 180);
		Inter prev;
		Morph morph;

		final Inter inter = _inter[(_cur - _first) % _inter.length];

		// A trace reaching the buffer end, or a beat index behind _prev, reloads the buffer at the
		// current beat and draws again.
		if (beg + len >= _dc.length - 1 || _cur < _prev) {
			_beg.set(Off._cur);
			ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().get(Off._cur._v - Shift, _dc.length);
			_prev = _cur;
			draw();
		} else {
			if (_first == _cur) {
				clearAll();
				for (int i = 0; i < _inter.length; ++i)
					_inter[i]._len = 0;
			} else if (_cur >= _first + _inter.length) {
				// The slot about to be reused still holds the trace from five beats earlier, and
				// redrawing it in the background colour erases it.
				prev = _inter[(_cur - _first - _inter.length) % _inter.length];
				if (prev._len > 0) {
					_graphics.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
					for (int iChan = 0; iChan < _nChansSt; ++iChan)
						_graphics.drawPolyline(_x[prev._x], prev._y[iChan], prev._len);
				}
			}
			// Morphology is indexed by beats since the buffer load, offset by one.
			// Supraventricular beats take the normal colour, and labels 17 and 41 pick the second
			// and third columns.
			morph = _bm[_cur - _prev + 1]._morph;
			Color color = morph == Morph.Svent ? Morph.Norm.color() : morph.color();
			switch (morph.label()) {
			case 17: inter._x = 1; break;
			case 41: inter._x = 2; break;
			default: inter._x = 0;
			}

			inter._len = len;
			_graphics.setColor(color);
			for (int iChan = 0; iChan < _nChansSt; ++iChan) {
				final int yBase = baseLine(iChan);
				final int[] y = inter._y[iChan];
				for (int i = 0, j = beg; i < len; ++i) {
					int val = _dc[j++]._chans[iChan];
					// _shift scales amplitude, shifting right when zero or positive and left when
					// negative. Points are clamped to the window height.
					if (_shift >= 0)
						val >>= _shift;
					else
						val <<= -_shift;
					y[i] = S.range(0, _windowHeight - 1, yBase - val);
				}
				_graphics.drawPolyline(_x[inter._x], y, len);
			}
		}
	}
}
