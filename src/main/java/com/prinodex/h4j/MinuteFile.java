/*
 * Loads the patient file "minute.001" into an array of MinuteRecord objects when opened, reading
 * the fields of each record in a fixed order. get and getRecord move a cursor to a cached record,
 * and put writes a record's fields back in the same order, refreshing the cache when needed.
 * fullGet and fullSet translate the FullDisclosure bit between per-record flags and one flag per
 * 60-record block. The first block is shorter when the recording does not start on an hour
 * boundary.
 */
package com.prinodex.h4j;

import com.prinodex.share.H;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;

import java.util.ArrayList;
import java.util.List;

public class MinuteFile extends HolterDataFile  {
	
	private static final NMLogger _log = NMLogger.getLogger(MinuteFile.class);
	 
	static final int FullDisclosure = 1;
	static final int OxyInhibitUnused = 4;
	public static final int AFib = 2;
	static final int OffBeatNo = 32;
	static final int Apnea = 8;
	
	MinuteRecord[] records() { return _records; };
	
	public MinuteRecord currentRecord() {
		return( _cursorRecord);
	}

	/**
	 * The offset divided by Off.M1 gives the record index; the return value is get's status.
	 */
	public int getOff(int off) {
		return( get(off / Off.M1._v));
	}
	
	public int put() {
		return( put( lastRecNo(), _cursorRecord));
	}

	int put(int recNo) {
		return( put( recNo, _cursorRecord));
	}
	
	MinuteFile(Patient patient) {
		super(patient, patient.getPatientFile("minute.001"), 148, 3);
		open();
   	}

	private MinuteRecord _cursorRecord;
	private MinuteRecord[] _records;

	public static class MinuteRecord {
		public short[] _stBase = new short[3];
		public short _spare1, _hr, _rrMin, _rrMax, _vpb, _svpb, _vtac,
			_svt, _st12nd, _st1Slope2nd, _st22nd,
			_st2Slope2nd, _comment;
		public int _beatNo, _filePosSpare;
		public short[][][] _stValue = new short[3][2][2];
		public short[][] _stCursor = new short[3][3];
		public short _mask;
		public byte[] _spare = new byte[64];

		MinuteRecord() {
		}

	    /**
	     * Sets or clears bits of _mask: a mask of 5 with set(Apnea, true) becomes 13, and clearing
	     * FullDisclosure then gives 12.
	     */
	    public void set(int val, boolean on) {
		   if (on) {
			   _mask |= (short) val;   
		   }
		   else {
		  	   _mask &= (short) ~val;
		   }
	    }
		    
	    boolean get(int val) {
		 	return( (_mask & (short) val) != 0 ? true : false); 
	    }

	    public boolean isApnea() {
	    	return( get(Apnea));
	    }
	    public void setSleepPeriod(boolean b) {
	    	set(Apnea, b);
	    }
	}
 
	@Override
	protected boolean open() {
		if (!super.open()) {
			return( false);
		}
		// Seeking to the start comes first because get(r) reads from the current file position.
		seek(0);

		_records = new MinuteRecord[recordCount()];

		MinuteRecord r;
		for (int ia = 0; ia < _records.length; ia++) {
			_records[ia] = r = new MinuteRecord();
			get(r);
		}
		return( true);
	}
	
	public int get(int recNo) {
		// The status is -1 below the range, 1 at or past the end, and 0 when the cursor has moved.
		int Result = (recNo < 0 ? -1 : recNo >= _records.length ? 1 : 0);
		if (Result != 0) return( Result);

		_lastRecNo = recNo;
		_cursorRecord = _records[recNo];
		return( 0);
	}
	
	public short getHeartRateAt(int offset) {
		// 60 is returned when the offset is out of range or H.isArtHr flags the stored rate.
		short Result = 60; 
		
		if (getOff(offset) == 0 && !H.isArtHr(_cursorRecord._hr)) {
			Result =  _cursorRecord._hr;
		}
		
		return( Result);
	}
    
	/**
	 * The read order must stay identical to the write order in put, or the fields shift.
	 */
	private int get(MinuteRecord r) {
		read(r._stBase);
		r._spare1 = readShort();
		r._hr = readShort();
		r._rrMin = readShort();
		r._rrMax = readShort();
		r._vpb = readShort();
		r._svpb = readShort();
		r._vtac = readShort();
		r._svt = readShort();
		r._st12nd = readShort();
		r._st1Slope2nd = readShort();
		r._st22nd = readShort();
		r._st2Slope2nd = readShort();
		r._comment = readShort();
		r._beatNo = readInt();
		r._filePosSpare = readInt();
		read(r._stValue);
		read(r._stCursor);
		r._mask = readShort();
		read(r._spare);

		return( 0);
	}

	public int put(int recNo, MinuteRecord r) {
		_log.debug("Putting record "+recNo);
		// A nonzero status from recValid is returned unchanged; a failed seek gives -1.
		int Result = recValid(recNo);
		if (Result != 0) return( Result);
		
		if (seek(recNo) != 0) return( -1);

		write(r._stBase);
		writeShort(r._spare1);
		writeShort(r._hr);
		writeShort(r._rrMin);
		writeShort(r._rrMax);
		writeShort(r._vpb);
		writeShort(r._svpb);
		writeShort(r._vtac);
		writeShort(r._svt);
		writeShort(r._st12nd);
		writeShort(r._st1Slope2nd);
		writeShort(r._st22nd);
		writeShort(r._st2Slope2nd);
		writeShort(r._comment);
		writeInt(r._beatNo);
		writeInt(r._filePosSpare);
		write(r._stValue);
		write(r._stCursor);
		writeShort(r._mask);
		write(r._spare);
		
		// When a separate object was written, the cached record is reread from the file so
		// _records matches it; writing the cached record itself needs no reread.
		if (r != _records[recNo]) {
			seek(recNo);
			get(_records[recNo]);
		}
		
		setUpdated();
		return( 0);
	}

	/**
	 * Collects one flag from record 0 and then one from the start of each later hour. A start 20
	 * minutes past the hour gives iRec = 60 - 20 = 40, so records 0, 40, 100 and so on are
	 * sampled.
	 */
	Boolean[] fullGet () {
		int beg = myPatient.beg()._v;
		int hourB = myPatient.beg().getHourBoundary();
		int iRec = 60;
		List<Boolean> al = new ArrayList();
		
		 get(0);
		 al.add(new Boolean((_cursorRecord._mask & FullDisclosure) != 0));
		 
		 if (beg != hourB) {
			 beg -= hourB;
			 iRec -= (beg / Off.mins(1));
		 }
		 
		 while (iRec < recordCount()) {
			 get(iRec);
			 al.add(new Boolean((_cursorRecord._mask & FullDisclosure) != 0));
			 
			 iRec += 60;
		 }
		 
		 return( al.toArray(new Boolean[al.size()]));
	}
	
	/**
	 * Reverses fullGet. Off the hour boundary, records 0 to cnt-1 take full[0], and each following
	 * block of 60 takes the next element; with a 20-minute start, records 0 to 39 take full[0] and
	 * records 40 to 99 take full[1]. Only records whose bit changes are written.
	 */
	void fullSet (Boolean[] full) {
		int beg = myPatient.beg()._v;
		int hourB = myPatient.beg().getHourBoundary();
		int iRec = 0, fCnt = 0, cnt;

		if (beg != hourB) {
			 beg -= hourB;
			 cnt = (60 - (beg / Off.mins(1)));
			 fCnt = 1;
			 
			 while (iRec < cnt) {
				 boolean bValue;
				 get(iRec);
				 bValue = (full[0]);
				 boolean currentValue = currentRecord().get(FullDisclosure);
				 if (currentValue != bValue) {
					 _cursorRecord.set(FullDisclosure, bValue);
					put(iRec);
				 }
				 iRec++;
			 }
		 }
		 
		 while (iRec < recordCount() && fCnt < full.length) {
			 boolean bValue = (full[fCnt]);
			 // The last block stops at recordCount.
			 for (int iCnt = iRec; iCnt < Math.min(iRec+60,recordCount()); iCnt++) {
				 get(iCnt);
				 boolean currentValue = _cursorRecord.get(FullDisclosure);

				 if (currentValue != bValue) {
					  _cursorRecord.set(FullDisclosure, bValue);
					  put(iCnt);
				 }
			 }
			 
			 iRec += 60;
			 fCnt++;
		 }
	}

	/**
	 * Returns null when recNo is out of range; otherwise it moves the cursor the same way get
	 * does.
	 */
	public MinuteRecord getRecord(int recNo) {
		if (recNo < 0 || recNo >= _records.length) return( null);
		
		_lastRecNo = recNo;
		_cursorRecord = _records[recNo];
		return( _cursorRecord);
	}
}
