/*
 * A dialog for editing one row of the patient's hourly summary. The constructor copies the row's
 * Hin._obj values into a temporary key section, fills the comment and apply-through combos, shows
 * the pacing counts split into three parts, and opens the dialog. save checks the input and asks
 * for confirmation when anything changed. It then stores the fields into the hour file, removes
 * the temporary section, and copies the comment to the following rows chosen in apply-through.
 */
package com.prinodex.h4j;

import com.prinodex.share.Key;
import com.prinodex.share.MDialog;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

class HourEdit extends MDialog {
	static final String S_Hour = "Hedi";
	static final String F_Thru = "Hedi.commentThru";
	static final String HD = "Hedi.";
	/**
	 * Temporary section holding the edited fields; save removes it again.
	 */
	final Sect _s;
	final int _row;

	private Patient currentPatient;

	HourEdit( final int row) {
		final Object[] objs = Hin._obj[ row];
		final Hin[] hins = Hin._hins;
	
		currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();
		
		final Key key = currentPatient.key();
		// There is one choice per row, listed by start time, from this row to the second-to-last.
		// Choosing index k copies the comment to the next k rows. For example, with 24 rows and
		// row 20 there are three choices: the times of rows 20, 21 and 22.
		final String[] thru = new String[ Hin._obj.length - row - 1];
		final HourFile.R r = currentPatient.getHourFile().r();

		key.addSect( S_Hour);
		_s = key.getSection( S_Hour);
		_row = row;
		currentPatient.getHourFile().get( _row);
		for( int i = 0; i < hins.length; i ++) {
			final Hin hin = hins[ i];
			final Object o = objs[ i];
			final String desc = hin._desc;
			if( o instanceof Integer) {
				final int val = ((Integer) o).intValue();
				// Integer values become numbers for type 0 and time text for types 1 and 2; other
				// types are skipped. String values are copied unchanged.
				switch( hin._type) {
				case 0: _s.setField( desc, val); break;
				case 1: _s.setField( desc, Off.toStrRel( val, 14)); break;  // time hh:mm
				case 2: _s.setField( desc, Off.toStr( val, 7)); break;  // time hh:mm:ss
				}
			} else if( o instanceof String)
				_s.setField( desc, (String) o);
		}

		for( int i = 0; i < thru.length; i ++) {
			final int val = ((Integer)Hin._obj[ row + i][ Hin.TimeBeg._index]).intValue(); // get time stamp of apply thru row
			thru[ i] = Off.toStrRel( val, 14);
		}
		defaultPanel( "$app/houredit.ini", null, key);

		// fields related to entire hour only
		_res.combo( HD + "comment", currentPatient.getSection( "h.Rhythm").getRawLinesArray(), _s.fieldValue( "comment"), true);
		final JComboBox combo_thru  = _res.combo( F_Thru, thru, 0, true);
		combo_thru.setMaximumRowCount( 12);

		// The stored atrial and ventricular counts each include AV-paced beats, and paceBeats is
		// their union. The dialog shows the three separate parts. For example, a total of 100 with
		// atrial 70 and ventricular 50 gives 50, 30 and 20.
		_res.findTextControl( HD + Hin.AtrialPace._desc).setText( "" + (r._paceBeats - r._ventPace));
		_res.findTextControl( HD + Hin.VentPace._desc).setText( "" + (r._paceBeats - r._atrialPace));
		_res.findTextControl( HD + Hin.PaceAV._desc).setText( "" + (r._atrialPace + r._ventPace - r._paceBeats));

		setVisible( true);
	}

	/**
	 * Copy back and store edit to hours.
	 */
	@Override
	public void save() {
		// r is taken before get loads the row. The same r is filled, stored, and then reused for
		// the apply-through rows.
		final HourFile.R r = currentPatient.getHourFile().r();
		
		int thru = _res.findComboBoxControl( F_Thru).getSelectedIndex();
		currentPatient.getHourFile().get( _row);
		// read fields related to 1 hour edits only, then store to master list
		_res.keyWrite( _key);
		// _s is read only after keyWrite has copied the controls into the key.
		final int singleVPBs = _s.intValue( Hin.VpbOne._desc);
		final int earlyVPBs = _s.intValue( Hin.EarlyVpb._desc);
		final int bigeminyTot = _s.intValue( Hin.BigRunTot._desc);

		// The bigeminy total may not exceed single plus early VPBs. For example, 10 single and 5
		// early reject a total of 16, and nothing is stored.
		if( bigeminyTot > (singleVPBs + earlyVPBs)) {
			// Bigeminy is out of range
			JOptionPane.showMessageDialog( this, Symbol.Bigeminy_OutOfRange.getText(), Symbol.ErrTitle.getText(), JOptionPane.ERROR_MESSAGE);
			return;

		}

		// An unchanged edit is stored without asking; declining the question stores nothing.
		if( _key.wasDirty())
			if( !YesOrNoUtil.ask( "$YN.HourEdit")) return;

		final String comment = _s.fieldValue( Hin.Comment._desc);
		// Keeps the bigeminy total from before the edit for put, because r._bigRunTot is
		// overwritten below. The following rows pass -1 instead.
		final int heartbeatsTot = r._bigRunTot;

		r._hrMin = _s.intValue( Hin.HrMin._desc);
		r._hrAvg = _s.intValue( Hin.HrAvg._desc);
		r._hrMax = _s.intValue( Hin.HrMax._desc);
		r._beatsTot = _s.intValue( Hin.BeatsTot._desc);
		r._vpbOne = _s.intValue( Hin.VpbOne._desc);
		r._vpbPr = _s.intValue( Hin.VpbPr._desc);
		r._ront = _s.intValue( Hin.Ront._desc);
		r._bradyBeats = _s.intValue( Hin.BradyBeats._desc);
		r._earlyVpb = _s.intValue( Hin.EarlyVpb._desc);
		r._pauses = _s.intValue( Hin.Pauses._desc);
		r._vrun3l = _s.intValue( Hin.Vrun3l._desc);
		r._vrun3g = _s.intValue( Hin.Vrun3g._desc);
		r._vrun4l = _s.intValue( Hin.Vrun4l._desc);
		r._vrun4g = _s.intValue( Hin.Vrun4g._desc);
		r._vrun5l = _s.intValue( Hin.Vrun5l._desc);
		r._vrun5g = _s.intValue( Hin.Vrun5g._desc);
		r._vrun69l = _s.intValue( Hin.Vrun69l._desc);
		r._vrun69lBeats = _s.intValue( Hin.Vrun69lBeats._desc);
		r._vrun69g = _s.intValue( Hin.Vrun69g._desc);
		r._vrun69gBeats = _s.intValue( Hin.Vrun69gBeats._desc);
		r._vrun10l = _s.intValue( Hin.Vrun10l._desc);
		r._vrun10lBeats = _s.intValue( Hin.Vrun10lBeats._desc);
		r._vrun10g = _s.intValue( Hin.Vrun10g._desc);
		r._vrun10gBeats = _s.intValue( Hin.Vrun10gBeats._desc);
		r._svpbOne = _s.intValue( Hin.SvpbOne._desc);
		r._svpbPr = _s.intValue( Hin.SvpbPr._desc);
		r._srun3l = _s.intValue( Hin.Srun3l._desc);
		r._srun3g = _s.intValue( Hin.Srun3g._desc);
		r._srun4l = _s.intValue( Hin.Srun4l._desc);
		r._srun4g = _s.intValue( Hin.Srun4g._desc);
		r._srun5l = _s.intValue( Hin.Srun5l._desc);
		r._srun5g = _s.intValue( Hin.Srun5g._desc);
		r._srun69l = _s.intValue( Hin.Srun69l._desc);
		r._srun69lBeats = _s.intValue( Hin.Srun69lBeats._desc);
		r._srun69g = _s.intValue( Hin.Srun69g._desc);
		r._srun69gBeats = _s.intValue( Hin.Srun69gBeats._desc);
		r._srun10l = _s.intValue( Hin.Srun10l._desc);
		r._srun10lBeats = _s.intValue( Hin.Srun10lBeats._desc);
		r._srun10g = _s.intValue( Hin.Srun10g._desc);
		r._srun10gBeats = _s.intValue( Hin.Srun10gBeats._desc);
		r._svpbAberrant = _s.intValue( Hin.SvpbAberrant._desc);
		r._bigRunTot = _s.intValue( Hin.BigRunTot._desc);
		r._tachyBeats = _s.intValue( Hin.TachyBeats._desc);
		r._senseFailPace = _s.intValue( Hin.SenseFailPace._desc);
		r._captureFailPace = _s.intValue( Hin.CaptureFailPace._desc);
		r._inhibitPace = _s.intValue( Hin.InhibitPace._desc);
		r._timeBrady = Off.str2off( _s.fieldValue( Hin.TimeBrady._desc));
		r._timeTachy = Off.str2off( _s.fieldValue( Hin.TimeTachy._desc));
		r.l_events_AF = _s.intValue( Hin.EventsAF._desc);
		r.l_time_AF = Off.str2off( _s.fieldValue( Hin.TimeAF._desc));
		S.str2c( comment, r._comment);
		// Reverses the constructor's split by adding the AV part back to each side, so 50, 30 and
		// 20 restore 70, 50 and 100.
		r._atrialPace = _s.intValue( Hin.AtrialPace._desc) + _s.intValue( Hin.PaceAV._desc);
		r._ventPace = _s.intValue( Hin.VentPace._desc) + _s.intValue( Hin.PaceAV._desc);
		r._paceBeats = _s.intValue( Hin.AtrialPace._desc) + _s.intValue( Hin.VentPace._desc)
		+ _s.intValue( Hin.PaceAV._desc);
		currentPatient.getHourFile().put( _row, r, heartbeatsTot);
		// The temporary section is removed before writing, so it is not kept in the key.
		_key.removeSect( S_Hour);
		_key.write();
		// Only the comment is copied into each chosen row; the rest of that row stays as loaded.
		// With thru 0 the loop does not run.
		for( int row = _row + 1; row <= _row + thru; row ++) {
			currentPatient.getHourFile().get( row);
			S.str2c( comment, r._comment);
			currentPatient.getHourFile().put( row, r, -1);
		}
	}
}
