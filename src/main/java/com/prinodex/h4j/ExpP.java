/*
 * Expanded ECG pane that switches between a single and a many layout and lets the user insert or
 * relabel a beat at a position computed from _beg and _l. setExpand swaps the layout and retunes
 * the scrollbar increments. insert measures the distance to the neighbouring beats in the
 * patient's beat file and asks for a morphology through the Insert dialog. It then either
 * overwrites the nearer beat record or inserts a new one, and marks the beat, Rel and DC data
 * dirty. The chosen morphology index stays in the static _insertMorph, so later dialogs preselect
 * it.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDialog;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;

public class ExpP extends Ecg {
	public void setExpand(boolean isMany) {
		setExpand(isMany, true);
	}

    final static Morph [] InsMorphs = new Morph[] {
			Morph.Norm,
			Morph.Vent,
			Morph.Paced,
			Morph.Aberrant,
			Morph.Artifact,
			Morph.Unknown,
			Morph.Twave,
			Morph.Svent,
			};
	/**
	 * Display texts parallel to InsMorphs, filled by the static block, so a combo index maps
	 * directly back to a Morph.
	 */
	final static String [] InsCombo = new String[InsMorphs.length];
		
	static {
		for (int ia = 0; ia < InsCombo.length; ia++)
			InsCombo[ia] = InsMorphs[ia].text();
	}
	
	/**
	 * Index into InsMorphs of the last saved choice; being static, it is shared by all instances.
	 */
	static int _insertMorph;
	private final ExpB _bar;
	
	public ExpP(Mdi parent, Patient p, ExpB bar) {
		super(parent, p);
		_bar = bar;
		_bar.setPane(this);
	}
	/**
	 * Applies the expand mode during construction, passing false so setOld is not called.
	 */
	protected ExpP(Mdi parent, Patient p, ExpB bar, boolean isMany, int rows, int cols) {
		super(parent, p, rows, cols);
		_bar = bar;
		_bar.setPane(this);
		setExpand(isMany, false);
	}

	void setExpand(boolean isMany, boolean isSetOld) {
		_isMany = isMany;
		_m._select = _isMany;
		if (_isMany)
			manySetup();
		else if (_manyLayout != null)
			manyClose();
		if (isSetOld)
			setOld();
		final JScrollBar scr = parent().scroll();
		// In many mode one step scrolls a whole grid; for example, 3 rows by 4 cols gives 12.
		// Single mode steps by 1 and pages by 5.
		scr.setUnitIncrement(_isMany ? _m._rows * _m._cols : 1);
		scr.setBlockIncrement(_isMany ? _m._rows * _m._cols : 5);
		Rel.allTest();
		((Mdi)ApplicationView.getRoot().getComponent()).setExpandButton();
	}

	@Override public void paintImpl(Graphics2D graph) {
		// A full redraw happens only when old() reports it; the clip and calipers are drawn on
		// every paint.
		if (old())
			draw();
		drawClip();
		drawCalipers();
	}

	void insert() {
		int left = _beg._v + _l;
		// lOff comes from beatLe(left), and r() then supplies that record's number. Reading record
		// recNo + 1 next yields the following beat's offset, rOff.
		int lOff = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beatLe(left);
		final int recNo = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._recNo;
		final int lDelta = left - lOff;
		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().get(recNo + 1);
		int rOff = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._off;
		final int rDelta = rOff - left;
		// A position within 36 of one neighbour replaces the nearer beat; within 36 of both, the
		// insert is refused. Example: left 1000, lOff 980, rOff 1100 gives lDelta 20 and rDelta
		// 100, so record recNo is replaced and the dialog shows 980. With lOff 900, both deltas
		// are 100 and a new beat is inserted.
		final boolean replace = Math.min(lDelta, rDelta) < 36;
		if (lDelta < 36 && rDelta < 36) {
			S.err(Symbol.Err_InsertTooClose.getText() + E.barTime(left));
			return;
		}
		new Insert(left, replace, lDelta < rDelta ? lOff : rOff);
		// Nothing changes unless the dialog reports it was saved.
		if (!MDialog.saved())
			return;
		Morph morph = InsMorphs[_insertMorph];
		Ecg panex = (Ecg)((Mdi)ApplicationView.getRoot().getComponent()).panex();
		if (replace) {
			// Reloads the nearer record, because the cursor was left on recNo + 1 by the lookup
			// above.
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().get(rDelta < lDelta ? recNo + 1: recNo);
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._off = left;
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._templateNo = morph.enumValue();
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._label = morph.label();
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().put();
		} else
			try {
				ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().insert(left, morph);
				resetBig();
				panex.resetBig();
			} catch (IOException e) {
				e.printStackTrace(System.out);
				S.err(e.toString());
				return;
			}
		Rel.setDirty();
		Off._cur.set(left);
		ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().setDirty();
		panex.setOld();
	}

	class Insert extends MDialog {
		final JComboBox _combo;
		public Insert(int off, boolean replace, int replaceOff) {
			// The second argument is "status" when replacing and "nostatus" otherwise.
			defaultPanel("$app/insert.ini", (replace ? "" : "no") + "status");
			_combo = _res.combo("insert.morph", InsCombo, _insertMorph, true);
			_res.findTextControl("insert.time").setText(E.barTime(off));
			if (replace) {
				JTextArea status = _res.findTextAreaControl("status");
				status.setForeground(Color.red);
				status.setText(Symbol.Insert_Warning.getText() + "\n" + E.barTime(replaceOff));
			}
			final Rectangle r = S.getTopFrame().getBounds();
			// Centred horizontally on the top frame; vertically, the frame's bottom minus this
			// pane's height, the dialog height and S.hl(4).
			setLocation(r.x + (r.width - _res.winW()) / 2, r.y + r.height - ExpP.this.getBounds().height - _res.winH() - S.hl(4));
			setVisible(true);
		}
	
		@Override
		public void save() {
			// Records the combo index, which insert reads after the dialog closes.
			_insertMorph = _combo.getSelectedIndex();
		}
	}
}
