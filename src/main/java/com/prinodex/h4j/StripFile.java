/*
 * Reads and writes fixed-length saved-strip records in the patient's header.001 file, and keeps
 * cached sorted views of them. get(Record) and put(Record) work at the file's current position, so
 * callers seek first. Text is stored in the record only as a string catalog id between two marker
 * characters. getSort loads every record into _sort and _uns once, then reorders _sort by label,
 * time or offset, while add and resort rewrite the file in offset order. Alternate candidates for
 * the labels in Alts come from key sections, are cached in _alt and _altSect, and are saved back
 * by writeAlt.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.Key;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.StrList;
import com.prinodex.share.StringCatalog;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class StripFile extends HolterDataFile {
	private static final NMLogger logger = NMLogger.getLogger(StripFile.class);
	static final String SavedSmall = Symbol.Strip_Saved_Small.getText();
	static final String SavedBig = Symbol.Strip_Saved_Big.getText();
	/**
	 * Half-width of the window isSaved uses: a record counts as saved at an offset when their
	 * distance is below this.
	 */
	static final int SavedCtr = Off.S3P75._v;

	// _saved values
	static final short
			SaveAuto = 0, SaveMan = 1;
	public static final short SaveSt = 2;
	static final short Save1Event = 3, SaveTerm = 4, SaveDel = 5, SaveDiary = 6, Save1Hour = 7, SavePcd = 8;
	public static final short SaveCal = 9;
	static final short SaveCont = 10, SaveAnno = 11, SaveDummy = 256;
	/**
	 * Labels whose records get a sort key built from the offset instead of from the description;
	 * see getSort.
	 */
	static final int[] StLabel = {72, 73, 74, 75, 76};

	/**
	 * Labels that have alternate candidates, each paired with the key section holding them. Array
	 * order is the precedence Altern.compare gives these labels, ahead of all other labels.
	 */
	public static final Altern[] Alts = {
		new Altern(0x54, "MultMinHr"), new Altern(0x55, "MultMaxHr"),
		new Altern(0x56, "MultMinRr"), new Altern(0x57, "MultMaxRr"),
		new Altern(0x58, "MultLongVt"), new Altern(0x59, "MultFastVt"), new Altern(0x5a, "MultLongSvt"), new Altern(0x5b, "MultFastSvt")
	};

	/**
	 * The bounds check makes -1, the index of a label not in Alts, return false in these four
	 * tests.
	 */
	static boolean isMinRr(int ind) 			{ return ind > -1 && ind < Alts.length && Alts[ind]._label == 0x56; }
	static boolean isMaxRr(int ind) 			{ return ind > -1 && ind < Alts.length && Alts[ind]._label == 0x57; }
	static boolean isMinHr(int ind) 			{ return ind > -1 && ind < Alts.length && Alts[ind]._label == 0x54; }
	static boolean isMaxHr(int ind) 			{ return ind > -1 && ind < Alts.length && Alts[ind]._label == 0x55; }

	public static class Altern {
		public int _label;
		public String _sect;

		Altern(int label, String sect) {
			_label = label;
			_sect = sect;
		}

		static int index(int label) {
			for (int i = 0; i < Alts.length; ++i) {
				if (Alts[i]._label == label)
					return i;
			}
			return -1;
		}

		/**
		 * Labels in Alts sort first, by Alts position: 0x56 against 0x54 gives 2 - 0 = 2. Two
		 * unlisted labels return 999, which the comparators treat as no decision and fall through
		 * to their own keys. Two equal listed labels compare as 0, so no further key breaks the
		 * tie.
		 */
		static int compare(int label1, int label2) {
			int ind1 = Altern.index(label1);
			int ind2 = Altern.index(label2);
			if (ind1 >= 0 && ind2 < 0)
				return -1;
			if (ind1 < 0 && ind2 >= 0)
				return 1;
			if (ind1 >= 0 && ind2 >= 0)
				return ind1 - ind2;
			return 999;
		}

	}

	Record r() { return _r; }
	Sort[] uns() 				{ return _uns; }
	Sort[] sort() 				{ return _sort; }
	Sort[] alt() 				{ return _alt; }
	/**
	 * Writes the shared record _r back to slot recNo, the partner of get(int) in read-modify-write
	 * loops such as clearLabels.
	 */
	int put(int recNo)			{ return put(recNo, _r); }
	public void sortTime() 		{ getSort(2); }
	String savedSmall(int off) 	{ return isSaved(off) > -1 ? SavedSmall : null; }

	/**
	 * In-memory form of one file record. The field sizes read and written by get(Record) and
	 * put(Record) add up to 112 bytes, the value passed to the superclass constructor. sText holds
	 * the decoded text, while _text holds only the raw bytes.
	 */
	public static class Record {
		short _chanMask;
		public short _original;
		public int _off;
		public short _hr, _label, _hr2, _saved;
		private byte[] _text = new byte[32];
		private String sText = "";
		short _cont;
		byte _spare[] = new byte[62];

		public Record() { }

		Record(int off, int saved) {
			_off = off;
			// The heart rate comes from the current patient's minute file at the strip offset.
			_hr = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getHeartRateAt(_off);
			// _original keeps the save kind, so that delete(false) can restore it.
			_saved  = _original = (short) saved;
		}

		boolean isDeleted() {
			return _saved == SaveDel;
		}

		void deleteXOR() {
			delete(! isDeleted());
		}

		/**
		 * Marking deleted changes _saved only, and undeleting copies _original back. A Sort is
		 * written straight to file slot _index through the current patient's strip file; a plain
		 * Record is changed only in memory.
		 */
		void delete(boolean isDel) {
			_saved = isDel ? SaveDel : _original;
			if (this instanceof Sort)
				ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().put(((Sort) this)._index, this);
		}

		void chanMask2off(boolean[] off) {
			// A mask of 0 counts as 7, the first three channels on. off[i] is true where bit i is
			// clear: mask 5 (binary 101) gives {false, true, false}.
			int mask = _chanMask == 0 ? 7 : _chanMask;
			for (int i = 0; i < off.length; ++i)
				off[i] = (mask & 1 << i) == 0;
		}

		public void setText(String text) {
			sText = text;
		}

		public String getText() {
			return sText;
		}
	}

	/**
	 * Record plus the keys that getSort and getAlts derive: file slot _index, beat offset _offLe,
	 * Alts index _altInd (-1 if none), display text _desc and sort key _lower. The _alt fields are
	 * set only for alternate candidates.
	 */
	static class Sort extends Record {
		int _index, _offLe, _altInd;
		int _altRr, _altLen, _altOrd;
		String _desc, _lower;

		boolean isAlt() {
			return _altInd > -1;
		}

		String desc() {
			return isAlt() ? '*'+_desc: _desc;
		}

		boolean isMinRr() {
			return StripFile.isMinRr(_altInd);
		}
		boolean isMaxRr() {
			return StripFile.isMaxRr(_altInd);
		}
		boolean isMinHr() {
			return StripFile.isMinHr(_altInd);
		}
		boolean isMaxHr() {
			return StripFile.isMaxHr(_altInd);
		}
	}

	static final CompSortTime SortTime = new CompSortTime();
	static final CompSortLabel SortLabel = new CompSortLabel();
	static final CompSortStrip SortStrip = new CompSortStrip();

	private static final char BEGIN_MARKER = (char)0x11;		// Decode from H4 to string catalog ID
	private static final char END_MARKER = (char)0x12;

	private Record _r = new Record();
	private Sort[] _sort, _uns;
	private Sort[] _alt;			// read from _altSect
	private Sect _altSect;			// section _alt was read from
	private StringCatalog stringCatalog;

	StripFile(Patient patient) {
		super(patient, patient.getPatientFile("header.001"), 112, 7);
		this.stringCatalog = patient.getStringCatalog();
		open();
	}

	/**
	 * Reads record recNo into _r. Returns the nonzero code from recValid, -1 if seek fails, else
	 * 0.
	 */
	int get(int recNo) {
		int result = recValid(recNo);
		if (result != 0)
			return result;
		if (seek(recNo) != 0)
			return -1;
		get(_r);
		return 0;
	}

	/**
	 * Text that starts with BEGIN_MARKER holds a catalog id between the markers: bytes 0x11 '5'
	 * 0x12 look up entry 5. Any other text is taken as it stands.
	 */
	int get(Record r) {
		r._chanMask = readShort();
		r._original = readShort();
		r._off = readInt();
		r._hr = readShort();
		r._label = readShort();
		r._hr2 = readShort();
		r._saved = readShort();
		read(r._text);
		if (r._text[0] == BEGIN_MARKER) {
			String s = S.c2str(r._text);
			String sInt = s.substring(1, s.length() - 1);
			try {
				int i = Integer.parseInt(sInt);
				r.sText = stringCatalog.lookup(i);
			} catch (NumberFormatException e) {
				logger.error("Number format reading strip description", e);
			}
			if (r.sText == null)	// Include NumberFormatException case
				r.sText = "";		// Prevent exceptions downstream
		} else {
			r.sText = S.c2str(r._text);
		}
		r._cont = readShort();
		read(r._spare);
		return 0;
	}

	private int put(Record[] r) {

		for (int i = 0; i < r.length; ++i)
			put(r[i]);
		return 0;
	}

	/**
	 * Non-empty text is interned in the string catalog, and only its marked id goes into the 32
	 * text bytes, so _text is rebuilt from sText on every write. Each write marks the file
	 * updated.
	 */
	private int put(Record r) {
		writeShort(r._chanMask);
		writeShort(r._original);
		writeInt(r._off);
		writeShort(r._hr);
		writeShort(r._label);
		writeShort(r._hr2);
		writeShort(r._saved );

		if (r.sText.length() == 0)
			S.str2c(r.sText, r._text);
		else {
			int i = stringCatalog.intern(r.sText);
			S.str2c(BEGIN_MARKER + "" + i + END_MARKER, r._text);
		}
		write(r._text);
		writeShort(r._cont );
		write(r._spare );
		setUpdated();
		return 0;
	}

	@Override
	void close() {
		super.close();
		_alt = null;
		_uns = _sort = null;
		_altSect = null;
	}

	int put(int recNo, Record r ) {
		logger.debug("Putting record " + recNo);
		int result = recValid(recNo);
		if (result != 0)
			return result;
		if (seek (recNo) != 0)
			return -1;
		return put(r);
	}

	/**
	 * Appends a strip of secs seconds. A strip shorter than one print length becomes one manual
	 * record. A longer one becomes nRecs continuation records, one print length apart, with texts
	 * like "text (01/03)", then the continuation label with "(02/03)" and "(03/03)", and _cont set
	 * to 0, 1, 2. The same Record object is rewritten for each part.
	 */
	public void add(Record r, int secs) {
		int nRecs = Off.secs(secs) / Off.StripPrintStd._v + 1;
		seek(_recCnt);
		if (nRecs == 1) {
			r._saved = SaveMan;
			r._original = SaveMan;
			put(r);
		} else {
			final String fmt = "%s (%02d/%02d)";
			final String contText = myPatient.label(42);
			final int off = r._off;
			for (int i = 0; i < nRecs; ++i) {
				String buf;
				if (0 < i) {
					// Later parts get the heart rate at their own offset and no second rate.
					r._hr = myPatient.getMinuteFile().getHeartRateAt(off + i * Off.StripPrintStd._v);
					r._hr2 = 0;
					buf = contText;
				} else {
					buf = r.getText();
				}
				String text = Format.sprintf(fmt, new Parameters().
						add(buf).add(i + 1).add(nRecs));
				r.setText(text);
				r._off = off + i * Off.StripPrintStd._v;
				r._saved = 10;
				r._original = 10;
				r._cont = (short) i;
				put(r);
			}
		}
		recalc();
		resort();
		ApplicationView.getInstance().getStatusBar().textNow(Symbol.Strip_Records.getText() + " " + recordCount());
		S.sleep(500);
		ApplicationView.getInstance().getStatusBar().blank();
	}

	/**
	 * Rebuilds _sort in offset order and writes each record to slot i, so file order follows
	 * offset order. _sort is then cleared, because the _index values read before the rewrite may
	 * no longer match the slots.
	 */
	void resort() {
		_sort = null;
		getSort(2);
		seek(0);
		for (int i = 0; i < _sort.length; ++i)
			put(i, _sort[i]);
		_sort = null;
	}

	void add(List<Record> list, boolean delOld, short original) {
		Record[] rs = list.toArray(new Record[list.size()]);
		add(rs, delOld, original);
	}

	/**
	 * With delOld, the file is truncated and refilled with the cached records whose _original
	 * differs from original, then rs is appended. A negative original takes rs[0]'s kind, so rs
	 * must then be non-empty. Without delOld, rs is appended. Either way the file is resorted by
	 * offset.
	 */
	public void add(Record[] rs, boolean delOld, short original) {
		if (delOld) {
			if (original < 0)
				original = rs[0]._original;
			if (_sort == null)
				getSort(2);
			setLength(0);
			seek(0);
			if (_sort != null)
				for (int i = 0; i < _sort.length; ++i)
					if (_sort[i]._original != original)
						put(_sort[i]);
		} else
			seek(_recCnt);
		put(rs);
		recalc();
		resort();
	}

	/**
	 * type 0 sorts by label, 1 by time and 2 by strip offset; any other value is fatal. Records
	 * are read only while _sort is null, so later calls just reorder the cached array and keep the
	 * keys built on the first call.
	 */
	void getSort(int type) {
		final int recCnt = recordCount();
		Comparator<Sort> comp = null;

		switch (type) {
			case 0: comp = SortLabel; break;
			case 1: comp = SortTime; break;
			case 2: comp = SortStrip; break;
			default: S.fatal("" + type);
		}
		if (_sort == null) {
			String buf = "";
			_sort = new Sort[recCnt];
			_uns = new Sort[_sort.length];
			seek(0);
			for (int i = 0; i < recCnt; ++i) {
				_uns[i] = _sort[i] = new Sort();
				Sort r = _sort[i];
				get(r);
				r._index = i;
				r._altInd = Altern.index(r._label);
				r._offLe = myPatient.getBeatFile().beatLe(r._off);
				// Empty text with a label shows the patient's label text, with labels counted from
				// 1. Blank text shows as "-".
				if (r.getText().length() == 0 && r._label > 0) {
					r._desc = myPatient.label(r._label - 1);
				} else {
					r._desc = r.getText();
					if (r._desc.length() == 0 || S.isBlank(r._desc))
						r._desc = "-";
				}
				if (S.inInt(r._label, StLabel) > -1)
					r._lower = 'x' + S.ltoa(r._off, 10, true);
				else {
					r._lower = r._desc.toUpperCase();
				}
				// In label mode, continuation parts copy the key of the part with _cont 0, so a
				// split strip stays together. This depends on the parts being read in file order
				// right after that part.
				if (r._saved == SaveCont && comp == SortLabel) {
					if (r._cont == 0)
						buf = r._lower;
					else
						r._lower = buf;
				}
			}
			// _uns always keeps time order, whatever the type.
			Arrays.sort(_uns, StripFile.SortTime);
		}
		Arrays.sort(_sort, comp);
	}
	private static class CompSortStrip implements Comparator {
		@Override public int compare(Object a1, Object a2) {
			Record r1 = (Record)a1, r2 = (Record)a2;
			return r1._off - r2._off;
		}
	}

	private static class CompSortLabel implements Comparator<Sort> {
		@Override
		public int compare(Sort a1, Sort a2) {
			Sort s1 = a1, s2 = a2;
			int result = StripFile.Altern.compare(s1._label, s2._label);
			if (result != 999)
				return result;
			// For unlisted labels: sort key first, then beat offset.
			if ((result = s1._lower.compareTo(s2._lower)) == 0)
				result = s1._offLe - s2._offLe;
			return result;
		}

	}

	private static class CompSortTime implements Comparator<Sort> {
		@Override
		public int compare(Sort a1, Sort a2) {
			Sort s1 = a1, s2 = a2;
			int result = StripFile.Altern.compare(s1._label, s2._label);
			if (result != 999)
				return result;
			// For unlisted labels: beat offset first, then sort key.
			result = s1._offLe - s2._offLe;
			if (result == 0)
				result = s1._lower.compareTo(s2._lower);
			return result;
		}

	}

	/**
	 * Parses the key section of Alts[ind] into candidates, keeping only six-field lines: offset,
	 * heart rate, second rate, RR offset, length and order, the layout writeAlt produces. Returns
	 * null for an index past the table, a missing or empty section, or no valid line. A negative
	 * ind is not checked.
	 */
	Sort[] getAlts(int ind) {
		if (ind >= Alts.length)
			return null;
		_altSect = myPatient.key().getSection(Alts[ind]._sect, Key.SST.AllowNullResult);
		if (_altSect == null || _altSect.length() < 1)
			return null;
		List<Sort> list = new ArrayList<>(_altSect.length());
		for (int i = 0; i < _altSect.length(); ++i) {
			Parse p = new Parse(_altSect.findFieldLine(i));
			if (p.cnt() != 6)
				continue;
			Sort r = new Sort();
			r._off = Off.str2off(p.get(0));
			r._hr = (short) S.atoi(p.get(1));
			r._hr2 = (short) S.atoi(p.get(2));
			r._altRr = Off.str2off(p.get(3));
			r._altLen = S.atoi(p.get(4));
			r._altOrd = S.atoi(p.get(5));
			r._index = list.size();
			r._lower = "";     // not null, because of sorting
			r._desc = "";
			list.add(r);
		}
		if (list.size() < 1)
			return null;
		_alt = list.toArray(new Sort[list.size()]);
		return _alt;
	}

	/**
	 * Swaps candidate altInd into strip _sort[sortInd], so getAlts and getSort must have run
	 * first. Order 0 marks the candidate in use. The scan gives the last order-0 entry the chosen
	 * order and zeroes the chosen one: orders {2,0,1} with altInd 0 become {0,2,1}. Then the key,
	 * the hour file and the strip record are updated.
	 */
	void putAlt(int altInd, int sortInd) {
		final Sort alt = _alt[altInd];
		final Sort sort = _sort[sortInd];
		if (alt._altOrd == 0)
			return;

		int cur = _alt.length - 1;
		while (0 < cur && _alt[cur]._altOrd != 0)
			--cur;
		_alt[cur]._altOrd = alt._altOrd;
		alt._altOrd = 0;
		writeAlt();

		testHrMinMax(sort._altInd, alt._hr);
		sort._off = alt._off;
		sort._offLe = myPatient.getBeatFile().beatLe(sort._off);
		sort._hr = alt._hr;
		sort._hr2 = alt._hr2;
		put(sort._index, sort);
	}

	/**
	 * Reloads the candidates, copies the strip's heart rates into the last entry with order 0,
	 * saves them and then drops the candidate cache.
	 */
	void putAlt(Sort sort) {
		myPatient.getStripFile().getAlts(sort._altInd);

		int cur = _alt.length - 1;
		while (0 < cur && _alt[cur]._altOrd != 0)
			--cur;
		_alt[cur]._hr = sort._hr;
		_alt[cur]._hr2 = sort._hr2;
		writeAlt();

		testHrMinMax(sort._altInd, sort._hr);
		_alt = null;
		_altSect = null;
	}

	/**
	 * Replaces the whole section with one line per candidate and writes the key, so _alt and
	 * _altSect must come from the same getAlts call.
	 */
	void writeAlt() {
		StrList list = new StrList(_alt.length);
		final String fmt = "%s %4d %4d %s %8d %4d";
		Sort r;
		for (int i = 0; i < _alt.length; i++) {
			r = _alt[i];
			String buf = Format.sprintf(fmt, new Parameters().add(Off.toStr(r._off)).add(r._hr).add(r._hr2).add(Off.toStr(r._altRr)).
					add(r._altLen).add(r._altOrd));
			list.add(buf);
		}
		_altSect.rep(list);
		_altSect.key().write(true);
	}

	/**
	 * Blanks the text and label of every record. _sort is dropped so descriptions are rebuilt, and
	 * the view reloads when SavedStripsView.t is set.
	 */
	void clearLabels() {
		for (int i = 0; i < recordCount(); ++i) {
			get(i);
			Arrays.fill(_r._text, (byte) 0);
			_r.setText("");
			_r._label = 0;
			put(i);
		}
		if (_sort != null) {
			_sort = null;
			if (SavedStripsView.t != null)
				ApplicationView.getRoot().reload();
		}
	}

	/**
	 * Returns the _sort index of a record closer than SavedCtr to off, or -1. It skips records at
	 * or before off that lie outside the window and stops at the first other one, so it depends on
	 * rising offset order. With a window of 50, offsets {100, 500} and off 480, 100 is skipped and
	 * 500, 20 away, gives 1.
	 */
	int isSaved(int off) {
		int o, result = -1;

		if (_sort == null)
			sortTime();
		for (int i = 0; i < _sort.length; ++i) {
			o = _sort[i]._off;
			if (o <= off && Math.abs(o - off) >= SavedCtr)
				continue;
			if (Math.abs(o - off) < SavedCtr)
				result = i;
			break;
		}
		return result;
	}

	String savedBig(int off) {
		int ind = isSaved(off);
		String result = null;
		if (ind > -1)
			result = SavedBig + " " + _sort[ind]._desc;
		return result;
	}

	/**
	 * Only the min and max heart-rate alternates update the hour file, with -1 passed for the
	 * bound that does not apply.
	 */
	void testHrMinMax(int altInd, int hr) {
		boolean isMin = isMinHr(altInd);
		boolean isMax = isMaxHr(altInd);
		if (isMin || isMax)
			myPatient.getHourFile().setHrMinMax(isMin ? hr : -1, isMax ? hr : -1);
	}
}
