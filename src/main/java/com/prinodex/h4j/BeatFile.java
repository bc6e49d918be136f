/*
 * Loads a patient's beat list file into memory and keeps it in step with the file on disk. open
 * reads every fixed-length record (offset, template number, label) into _big, which beat's binary
 * search needs ordered by offset. get copies one entry into the shared cursor record _r, and put
 * writes _r or another record back to both the file and _big. Offset lookups go through beat,
 * which leaves the found beat in _r, so callers read _r right after beat, get or off. insert and
 * twaveRemove rewrite the whole file through a temporary file.
 */
package com.prinodex.h4j;

import com.prinodex.share.CP;
import com.prinodex.share.LEio;
import com.prinodex.share.LEout;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BeatFile extends HolterDataFile {
	private static final NMLogger logger = NMLogger.getLogger(BeatFile.class);
	
	public final static String BEAT_FILE_NAME = "beatstr.001";
	
	/**
	 * Orders records by _off alone; beat pairs it with the shared static _srch key, so _srch is
	 * overwritten on every lookup.
	 */
	final static BeatFile.SrchARG SrchArg = new BeatFile.SrchARG();
	static BeatFile.Record _srch = new BeatFile.Record();
	/**
	 * Cursor record: get, beat, off and label overwrite it, and the put overloads without a record
	 * write it back.
	 */
	private BeatFile.Record _r = new BeatFile.Record();

	public BeatFile.Record r() {
		return _r;
	}

	private List<BeatFile.Record> _big = new ArrayList<BeatFile.Record>();

	public List<BeatFile.Record> big() {
		return _big;
	}

	private Record _beg;

	public Record beg() {
		return _beg;
	}

	private Record _end;

	Record end() {
		return _end;
	}

	public int tot() {
		return _end._off;
	}

	int put() {
		return put(_r._recNo, _r);
	}

	int put(BeatFile.Record r) {
		return put(r._recNo, r);
	}

	int put(int recno) {
		return put(recno, _r);
	}

	public int recNo() {
		return _lastRecNo;
	}

	public int beat(Off off) {
		return beat(off._v);
	}

	/**
	 * Returns the offset of the beat at or before off; when off lies before the first beat, this
	 * is the first beat's offset, which is larger than off.
	 */
	public int beatLe(int off) {
		beat(off);
		return _r._off;
	}

	int beatLe(Off off) {
		return beatLe(off._v);
	}

	void setCur(Off off) {
		setCur(off._v);
	}

	void setCur(int off) {
		beat(off);
		Off._cur.set(_r._off);
	}

	int rrMs(int off) {
		return E.off2ms(rr(off));
	}

	int rrBeatMs(int beat) {
		return E.off2ms(rrBeat(beat));
	}

	public BeatFile(Patient patient) {
		super(patient, new File(patient.getPatientDir(), BeatFile.BEAT_FILE_NAME), 8, 3);
		open();
	}

	/**
	 * Reads the whole file in one call and splits it into _recLen-sized slots: int offset at byte
	 * 0, short template at byte 4, short label at byte 6. _beg and _end take the first and last
	 * entries, so a file with no records makes _big.get(0) throw.
	 */
	protected boolean open() {
		if (!super.open())
			return false;
		seek(0);
		int recCnt = recordCount();
		_big = new ArrayList<BeatFile.Record>(recCnt);
		byte[] tmp = new byte[_length];
		read(tmp);
		int i, pos;
		BeatFile.Record r;
		for (pos = 0, i = 0; i < recCnt; i++, pos += _recLen) {
			r = new Record();
			r._off = S.le2int(tmp, pos + 0);
			r._templateNo = S.le2short(tmp, pos + 4);
			r._label = S.le2short(tmp, pos + 6);
			r._recNo = i;
			_big.add(r);
		}
		_beg = _big.get(0);
		_end = _big.get(_big.size() - 1);
		_paceSvpbAllowed = myPatient.sectionZero().booleanValue("PaceSvpbAllowed");
		return true;
	}

	private static class SrchARG implements Comparator<Record> {

		public int compare(BeatFile.Record r1, BeatFile.Record r2) {
			return r1._off - r2._off;
		}
	}

	static public class Record {

		public final static BeatFile.Record ZeroRecord = new BeatFile.Record();
		public int _off;
		public int _recNo;
		public short _templateNo;
		public short _label;

		protected Record() {
		}

		public BeatFile.Record cloneR() {
			return (BeatFile.Record) clone();
		}

		/**
		 * Builds the copy with getClass().newInstance(), so a subclass copy keeps its runtime
		 * type; reflection failures are rethrown unchecked.
		 */
		public Object clone() {
			BeatFile.Record r = null;
			try {
				r = (BeatFile.Record) getClass().newInstance();
			} catch (InstantiationException e) {
				RuntimeException ex = new RuntimeException(e);
				throw ex;
			} catch (IllegalAccessException e) {
				RuntimeException ex = new RuntimeException(e);
				throw ex;
			}
			r.set(this);
			return r;
		}

		/**
		 * Copies all four fields, _recNo included; copying onto itself does nothing.
		 */
		public void set(Record r) {
			if (r == this)
				return;
			_off = r._off;
			_templateNo = r._templateNo;
			_label = r._label;
			_recNo = r._recNo;
		}

		/**
		 * _label is one-based here: label 1 maps to index 0 of the patient's label list.
		 */
		String getLabel() {
			return ApplicationModelWithPatient.model().getCurrentPatient().label(_label - 1);
		}

	}

	static BeatFile.Record[] newR(int cnt) {
		BeatFile.Record[] Result = new BeatFile.Record[cnt];
		for (int i = 0; i < cnt; ++i)
			Result[i] = new BeatFile.Record();
		return Result;
	}

	/**
	 * Returns independent copies of NumBeats consecutive entries starting at beg, so callers can
	 * change them without touching _big; the range must lie inside _big.
	 */
	BeatFile.Record[] clone(int beg, int NumBeats) {
		BeatFile.Record[] Result = new BeatFile.Record[NumBeats];
		for (int i = 0; i < NumBeats; ++i, ++beg)
			Result[i] = _big.get(beg).cloneR();
		return Result;
	}

	/**
	 * For a bad index, returns recValid's nonzero code and leaves _r unchanged; on 0 the entry is
	 * in _r.
	 */
	public int get(int recno) {
		int Result = recValid(recno);
		if (Result != 0)
			return Result;
		_r.set(_big.get(recno));
		return 0;
	}

	/**
	 * The file slot is chosen by recno, and set then copies r's fields, _recNo included, over the
	 * in-memory entry so _big matches disk. Returns recValid's code, or -1 when seek fails.
	 */
	int put(int recno, BeatFile.Record r) {
		logger.debug("Putting record " + recno);
		int Result = recValid(recno);
		if (Result != 0)
			return Result;
		if (seek(recno) != 0)
			return -1;
		writeInt(r._off);
		writeShort(r._templateNo);
		writeShort(r._label);
		_big.get(recno).set(r);
		dataChanged();
		return 0;
	}

	/**
	 * Returns 0 for an invalid index, which cannot be told apart from a beat at offset 0.
	 */
	public int off(int ndx) {
		int Result = 0;
		if (get(ndx) == 0)
			Result = (_r._off);
		return Result;
	}

	/**
	 * The result of get is not checked, so for a bad index the label comes from whatever _r last
	 * held.
	 */
	String label(int ndx) {
		get(ndx);
		return label();
	}

	public String label() {
		return myPatient.label((r()._label - 1));
	}

	/**
	 * Measures from beat recNo to the first following beat whose morphology is not T-wave; if the
	 * list ends first, _r still holds the last entry read. Example: beats at 1000 (recNo), 1100
	 * (T-wave) and 1400 give 400.
	 */
	int pauseLength(int recNo) {
		if (get(recNo) < 0)
			return 0;
		int Result = _r._off;
		recNo++;
		// skip T-waves following the beat
		for (;;) {
			if (get(recNo++) != 0)
				break;
			if (myPatient.getTemplFile().getMorph(_r) != Morph.Twave)
				break;
		}
		Result = (_r._off - Result);
		return Result;
	}

	/**
	 * Walks backward from recNo and returns the color of the first non-T-wave beat, or the normal
	 * color when none is found or recNo is invalid.
	 */
	Color prevNotTwave(int recNo) {
		Color Result = Morph.Norm.color();
		TemplFile templFile = myPatient.getTemplFile();

		while ((recNo > -1) && (get(recNo) == 0)) {
			if (templFile.getMorph(_r) != Morph.Twave) {
				Result = templFile.getMorph(_r).color();
				break;
			}
			recNo--;
		}
		return Result;
	}

	/**
	 * Searches forward from the beat after recno for the first beat of template templno and stores
	 * its offset as the initial offset in the template file's current record.
	 */
	void newInitOffset(int recno, int templno) {
		recno++;
		if (get(recno) != 0)
			return;

		TemplFile templFile = myPatient.getTemplFile();

		BeatFile.Record r;
		for (; recno < _recCnt; recno++) {
			r = _big.get(recno);
			if (TemplFile.unMask(r._templateNo) == templno) {
				templFile.r()._offInit = r._off;
				templFile.writeInt(templFile.r()._offInit);
				break;
			}
		}
	}

	int relabel(Undo.Undo_R beat, Morph morph) {
		int Result = beat._numBeats < 1 ? 0 : relabel(beat._recNo,
				morph, beat._numBeats);
		return Result;
	}

	/**
	 * With several records, relabels each in turn and returns 0 if any of them changed, 1
	 * otherwise; numRecs below 1 returns 1.
	 */
	public int relabel(int recNo, Morph morph, int numRecs) {
		if (numRecs < 1)
			return 1;
		if (numRecs > 1) {
			int Result = 1;
			for (; numRecs > 0; --numRecs, ++recNo) {
				if (relabel(recNo, morph, 1) == 0)
					Result = 0;
			}
			return Result;
		}

		// Default label for a T-wave with no readable previous beat; otherwise a T-wave takes the
		// previous beat's label.
		short tLabel = 40;
		if ((morph == Morph.Twave) && (recNo > 0) && (get(recNo - 1) == 0))
			tLabel = _r._label;

		if (get(recNo) != 0)
			return -1;
		int templateNo = TemplFile.unMask(_r._templateNo);
		boolean pre = TemplFile.svpbPre(_r._templateNo);

		Morph tMorph = myPatient.getTemplFile().getMorph(_r);

		// Changes the beat when the target morph differs from the current one, except that asking
		// for supraventricular on a beat that is already a premature normal leaves it as is.
		// Normal on a premature beat, and ventricular on a beat whose label is 19, are rewritten
		// even when the morph already matches.
		if ((((morph == Morph.Norm) && pre)
				|| ((morph == Morph.Vent) && (_r._label == 19))) || ((morph != tMorph) && ((morph != Morph.Svent) || (tMorph != Morph.Norm) || (!pre)))) {
			_r._templateNo = morph.enumValue();
			// high bit marks a premature supraventricular beat
			if (morph == Morph.Svent)
				_r._templateNo |= 0x8000;
			_r._label = ((morph == Morph.Twave) ? tLabel : morph
					.label());
			put(recNo);

			// If the old template is above 8, still has beats, and its initial offset lies within
			// closeEnuf of this beat, the initial offset moves to that template's next beat.
			// Example: initial offset 5000 and beat offset 5010 differ by 10, so it moves.
			int closeEnuf = 27;
			TemplFile templFile = myPatient.getTemplFile();
			if ((templateNo > 8)
					&& (templFile.beatCnt(templateNo, -1) > 0)
					&& (Math.abs(_r._off - templFile.r()._offInit) <= closeEnuf)) {
				newInitOffset(recNo, templateNo);
			}
			return 0;
		}
		return 1;
	}

	int rr(int off) {
		beat(off);
		return rrBeat(lastRecNo());
	}

	/**
	 * Distance from the previous beat; beat 0 returns its own offset. Example: offsets 100 and 260
	 * give rrBeat(1) = 160 and rrBeat(0) = 100.
	 */
	int rrBeat(int beat) {
		int Result = _big.get(beat)._off;
		if (beat > 0)
			Result -= _big.get(beat - 1)._off;
		return Result;
	}

	/**
	 * binarySearch returns the index on a hit or -(insertion point)-1 on a miss, so Math.abs gives
	 * insertion point + 1, clamped to the last index, and the loop steps back. Example: offsets
	 * 100, 200, 300 and off 250 give -3, then 3, clamped to 2, stepped back to 1 (offset 200). An
	 * off below the first beat ends at 0.
	 */
	public int beat(int off) {
		_srch._off = off;

		BeatFile.Record[] a = _big.toArray(new BeatFile.Record[_big.size()]);
		int ndx = java.util.Arrays.binarySearch(a, _srch, SrchArg);

		int Result = Math.abs(ndx);
		Result = Math.min(_big.size() - 1, Result);
		BeatFile.Record r = _big.get(Result);

		// step back to the last beat at or before off
		for (; (r._off > _srch._off) && (Result > 0);) {
			r = _big.get(--Result);
		}
		get(Result);
		return Result;
	}

	/**
	 * Rebuilds the file with one new record for off and reloads it, so every later record number
	 * shifts by one and held record indexes go stale.
	 */
	void insert(int off, Morph morph) throws java.io.IOException {
		LEout out = new LEout(tmpFname());

		int recNo = beat(off);
		// beat returns the first beat even when it lies after off; -1 makes the copy below write
		// nothing before the new record.
		if (_r._off > off)
			recNo = -1;
		int n;
		byte[] buf = LEio.newbuf();
		seek(0);
		// Copies records 0 through recNo unchanged, so the new record goes right after the beat at
		// or before off, or first when no beat lies at or before off.
		for (n = (recNo + 1) * recLen(); n > 0; n -= buf.length) {
			int numBytes = Math.min(buf.length, n);
			_in.read(buf, 0, numBytes);
			out.write(buf, 0, numBytes);
		}
		out.writeInt(off);
		out.writeShort(morph.enumValue());
		out.writeShort(morph.label());
		// Copies the rest of the file, from the current read position to the end.
		for (n = length() - (int) _in.getFilePointer(); n > 0; n -= buf.length) {
			int numBytes = Math.min(buf.length, n);
			_in.read(buf, 0, numBytes);
			out.write(buf, 0, numBytes);
		}
		out.close();
		// The temp file replaces the beat file before reopening, so open reads the new record into
		// _big.
		tmpCopyFrom();
		close();
		open();
	}

	private boolean _paceSvpbAllowed;

	/**
	 * True when the beat before recNo uses a template whose morph is ventricular, or paced while
	 * the PaceSvpbAllowed setting is off. False for recNo 0, an out-of-range recNo or an invalid
	 * template.
	 */
	boolean isPrevBeatVPBpaced(int recNo) {
		boolean Result = false;

		if ((recNo > 0) && (recNo < _big.size())) {
			int templateNo = TemplFile.unMask(_big
					.get(recNo - 1)._templateNo);
			TemplFile templFile = myPatient.getTemplFile();
			if (templFile.recValid(templateNo) == 0) {
				short morph = (short) templFile.morphs()[templateNo];
				Morph[] all = Morph.m();
				for (int i = 0; i < all.length; i++) {
					Morph item = all[i];
					if (item.enumValue() == morph) {
						Result = (item == Morph.Vent)
								|| ((item == Morph.Paced) && (!_paceSvpbAllowed));
						break;
					}
				}
			}
		}
		return Result;
	}

	/**
	 * Rewrites the file only if some record's raw template number equals the T-wave value, and
	 * only once; failures are reported through S.err rather than thrown.
	 */
	public void twaveRemove() {
		for (int i = 0, e = _big.size(); i < e; i++) {
			if (_big.get(i)._templateNo != Morph.Twave.enumValue())
				continue;
			try {
				twaveRemove1();
			} catch (Exception e1) {
				S.err(e1.toString());
			}
			break;
		}
	}

	/**
	 * Writes every record except raw T-wave ones to the temp file, closes this file, copies the
	 * temp file over it with CP.Fatal and deletes the temp file; _big is not rebuilt here and the
	 * file stays closed.
	 */
	private void twaveRemove1() throws IOException {
		LEout out = new LEout(tmpFname());
		final short twave = Morph.Twave.enumValue();
		seek(0);
		for (BeatFile.Record r : _big) {
			if (r._templateNo == twave)
				continue;
			out.writeInt(r._off);
			out.writeShort(r._templateNo);
			out.writeShort(r._label);
		}
		out.close();
		close();
		CP.cp(tmpFname(), fname(), CP.Fatal);
		tmpRm();
	}
	
	/**
	 * Replaces the list with one default record whose fields are all zero, so beg, end and tot
	 * work without a file.
	 */
	void fakeXML() {
		_recCnt = 1;
		_big = new ArrayList<Record>(1);
		_big.add(new Record());
		_beg = _end = _big.get(0);
	}
}
