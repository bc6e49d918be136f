/*
 * Shows saved ECG strips either one at a time or as a grid, and in alternate mode lists the
 * alternative strips stored for the current strip. The constructor loads the sorted strip list,
 * and setAltern and setExpand choose whether _strips or _alt becomes _ss, the array that every
 * index, scroll range and label reads from. The shared position is Off._cur: sync turns it into an
 * index _cur in _ss and writes that strip's offset back, while manyUpdate and the view's scrolling
 * set it first. Redrawing of the strip and its text waits for old(), which setOld marks after sync
 * and del.
 */
package com.prinodex.h4j;

import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.JScrollBar;

public class SavedStripsPanel extends Ecg {
	private final SavedStripsBar _bar;
	/**
	 * Strips of the patient's strip file in sorted order; in normal mode _cur and _prevCur index
	 * this array.
	 */
	private StripFile.Sort[] _strips;
	/**
	 * Alternatives for the current strip, loaded by setAltern; null until alternate mode has found
	 * some.
	 */
	private StripFile.Sort[] _alt;
	/**
	 * Either _strips or _alt, chosen in setExpand by the alternate flag, so it must be reset
	 * whenever that flag changes.
	 */
	private StripFile.Sort[] _ss;
	/**
	 * True when the strip behind the alternate list is a minimum or maximum RR strip; grid labels
	 * then add each alternative's RR interval.
	 */
	private boolean _isAltRR;
	/**
	 * Static, so the normal-mode index saved on entering alternate mode also serves the next panel
	 * built in alternate mode.
	 */
	private static int _prevCur;

	@Override
	int oneGetOff(int offInd) {
		return _ss[offInd]._off;
	}
//--------------------------
	int prevCur() {
		return _prevCur;
	}
//--------------------------
	StripFile.Sort[] ss() {
		return _ss;
	}
//--------------------------
	SavedStripsPanel(Mdi p, Patient myPatient, SavedStripsBar bar) {
		super(p, myPatient, 3, 4);
		_strips = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().sort();
		_bar = bar;
		bar.setPane(this);
		// The shared offset is replaced by the beat file's beatLe result before any strip lookup
		// uses it.
		Off._cur.set(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beatLe(Off._cur));
		if (SavedStripsView.isAltern()) {
			_cur = S.range(0, _strips.length-1, _prevCur);
			setAltern();
		} else
			setExpand();
	}
//--------------------------
	void setAltern() {
		if (SavedStripsView.isAltern()) {
			_prevCur = _cur;
			// If the strip file holds no alternates for this strip's _altInd, alternate mode is
			// switched back off and only the buttons are refreshed, so _ss keeps the normal list.
			if ((_alt = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().getAlts(_strips[_cur]._altInd)) == null) {
				SavedStripsView.setAltern(false);
				_bar.setAlternButtons(_strips[_cur]._desc);
				return;
			}
			_isAltRR = _strips[_cur].isMinRr() || _strips[_cur].isMaxRr();
		} else {
			_cur = _prevCur;
			// Restoring the offset before setExpand lets its sync land again on the strip that was
			// current before alternate mode.
			Off._cur.set(_strips[_cur]._off);
		}
		_bar.setAlternButtons(_strips[_cur]._desc);
		setExpand();
		_bar.getHrStBoth().setVisible(!SavedStripsView.isAltern());
	}
//--------------------------
	@Override protected void setExpand() {
		JScrollBar scr = SavedStripsView.t.scroll();
		// Alternate mode always uses the grid, and normal mode uses it when not expanded;
		// selection is offered only in the normal grid, and the alternate grid has 2 rows instead
		// of 3.
		_isMany = !expand() || SavedStripsView.isAltern();
		_m._select = _isMany && !SavedStripsView.isAltern();
		_m._rows = SavedStripsView.isAltern() ? 2 : 3;
		_ss     = SavedStripsView.isAltern() ? _alt : _strips;
		_obj    = _ss;
		// sync has to follow the change of _ss so that _cur becomes an index into the new array.
		sync();
		if (_isMany)
			manySetup();
		else if (_manyLayout != null)
			manyClose();
		// One scroll step or page moves a whole grid of rows*cols strips in grid mode; in single
		// view a unit is one strip and a block five.
		scr.setMaximum(_ss.length);
		scr.setUnitIncrement(_isMany ? (_m._rows * _m._cols) : 1);
		scr.setBlockIncrement(_isMany ? (_m._rows * _m._cols) : 5);
		_bar.visSecs(_bar.expand());
		_bar.expandOneMany();
	}
//--------------------------
	@Override protected void paintImpl(Graphics2D _graphics) {
		// The strip, its channel offsets, the scroll position and the text are rebuilt only after
		// a change; clip and calipers are drawn on every paint.
		if (old()) {
			_bar.update();
			_ss[_cur].chanMask2off(_chOff);
			_parent.scrollSet();
			draw();
			drawText1();
		}
		drawClip();
		drawCalipers();
	}
//--------------------------
	void drawText1() {
		// Only single view draws these labels; grid cells get theirs from manyGetOff.
		if (_isMany)
			return;
		StripFile.Sort rec = _ss[_cur];
		String buf    = rec.desc();
		boolean isDel = rec.isDeleted();
		boolean isEq  = buf.equals(_labelText);
		final BeatFile beatFile = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile();
		beatFile.beat(rec._off);
		boolean isPause = TemplFile.pause(beatFile.r()._templateNo);

		_graphics.setFont(E.FontLabel);
		_graphics.setColor(isDel ? Color.red : ApplicationModelWithPatient.model().getCurrentPatient().cRRText());
		_graphics.drawString(rec.desc(), 0, _yLabel0);
		// When the description equals _labelText or starts with anything but '*', two lines are
		// drawn: the description and then run text or, for a pause beat, the pause length. A
		// description such as "*A" that differs from _labelText, or an empty one, takes the
		// three-line layout below.
		if (isEq || (buf.length() > 0 && buf.charAt(0) != '*')) {
			if (_runText != null)
				_graphics.drawString(_runText, 0, _yLabel1);
			else if (isPause)
				_graphics.drawString(pauseLength(rec._off), 0, _yLabel1);
			return;
		}
		_graphics.drawString(_labelText, 0, _yLabel1);
		if (_runText != null)
			_graphics.drawString(_runText, 0, _yLabel2);
		else if (rec.isMinRr() || rec.isMaxRr() || isPause)
			_graphics.drawString(pauseLength(rec._off), 0, _yLabel2);
	}
//--------------------------
	private String pauseLength(int off) {
		// Positions the beat file on the beat at off, then formats the pause length of that beat's
		// record with E.off2ms and the E.Ms unit.
		final BeatFile beatFile = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile();
		beatFile.beat(off);
		String Result =
				E.off2ms(beatFile.pauseLength(beatFile.r()._recNo)) + " "+
						E.Ms;		beatFile.beat(off);
		return Result;
	}
//--------------------------
	@Override protected void sync() {
		// Searches the alternatives from the end for one at the shared offset; if none matches,
		// _cur stops at 0.
		if (SavedStripsView.isAltern()) {
			_cur = _alt.length-1;
			while (_cur > 0 && _alt[_cur]._off != Off._cur._v)
				_cur --;
		} else if (_strips[_cur]._offLe != Off._cur._v) {
			for (_cur = _strips.length-1; _cur > 0; _cur --)
				if (_strips[_cur]._off == Off._cur._v)		// search from end -- multiple on same end..
					break;
			// With no exact match, the unsorted list is walked from its end to the first entry
			// whose _offLe is at or before the offset, and _cur becomes the sorted index with the
			// same _index.
			if (_strips[_cur]._off != Off._cur._v) {			// did not find, get closest prior
				StripFile.Sort[] uns = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().uns();
				for (int ia = uns.length-1; ia > 0; ia--)
					if (uns[ia]._offLe <= Off._cur._v) {
						for (int ib = 0; ib < _strips.length; ib++)
							if (_strips[ib]._index == uns[ia]._index) {
								_cur = ib;
								break;
							}
						break;
					}
			}
		}
		// The shared offset snaps to the chosen strip, so a position between strips moves onto the
		// strip found.
		Off._cur.set(_ss[_cur]._off);
		setOld();
	}
//--------------------------
	@Override protected int manyGetOff(int ind, int offInd) {
		Ecg   m = _many[ind];
		StripFile.Sort r = _ss[offInd];

		m._m._color = ApplicationModelWithPatient.model().getCurrentPatient().cManyLabel();
		if (SavedStripsView.isAltern()) {
			// Label: time, heart rate, RR for RR strips, then _hr2 in brackets unless H.isArtHr
			// flags it; the alternative with _altOrd 0 is framed in stars.
			m._m._label = E.dhms(r._off) + "  " + r._hr;
			if (_isAltRR)
				m._m._label += "  " + E.off2ms(r._altRr) + " "+ E.Ms;
			if (!H.isArtHr(r._hr2))
				m._m._label += "  (" + r._hr2 + ")";
			if (r._altOrd == 0)
				m._m._label = "*** "+m._m._label+" ***";
		} else {
			final BeatFile beatFile = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile();
			beatFile.beat(r._off);
			m._m._label = r.desc()+"  "+E.dhms(r._off);
			if (r.isMaxRr() || r.isMinRr() || TemplFile.pause(beatFile.r()._templateNo))
				m._m._label += "  "+pauseLength(r._off);
			if (r.isDeleted())
				m._m._color = Color.red;
			r.chanMask2off(m._chOff);
		}
		return r._off;
	}
//--------------------------
	@Override protected void manyUpdate() {
		// The selected cell's strip sits at _m._beg+_m._cur in _ss, the page start plus the
		// position within the page.
		StripFile.Sort r = _ss[_m._beg+_m._cur];
		Off._cur.set(r._off);
		_bar.update();
	}
//--------------------------
	void del(boolean all) {
		if (_isMany) {
			if (all) {
				// With all set, the visible strips are deleted together unless one is already
				// deleted; then all get delete(false). For example, three visible strips with one
				// deleted are all undeleted.
				boolean del = true;
				for (int ia = 0; ia < _many.length && ia+_m._beg < _ss.length; ia++)
					if (_ss[_m._beg+ia].isDeleted()) {
						del = false;
						break;
					}
				for (int ia = 0; ia < _many.length && ia+_m._beg < _ss.length; ia++)
					_ss[_m._beg+ia].delete(del);
			} else for (int ia = 0; ia < _many.length && ia+_m._beg < _ss.length; ia++)
				if (_many[ia]._m._select)
					_ss[_m._beg+ia].deleteXOR();
			// Without all, each selected cell's strip is toggled; selections are then cleared.
			manySelSet(false);
		} else
			_ss[_cur].deleteXOR();
		// Marks the panel so the next paint redraws labels in their deleted colours.
		setOld();
	}
}
