/*
 * Reads and writes fixed-length template records of the patient's templet.001 file through the
 * HolterDataFile base, using one shared scratch record _r that get(int) fills and put writes. On
 * open every record is read once, so each template's morph code and beat count are cached in
 * arrays indexed by record number; put and beatCnt keep those caches in step with the file.
 * Template numbers taken from beat records carry flag bits above the low 12 bits, and these are
 * stripped before a record is looked up.
 */
package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;

public class TemplFile extends HolterDataFile
{
	static private final NMLogger logger = NMLogger.getLogger(TemplFile.class);

	/**
	 * Template numbers keep the record index in the low 12 bits (0 to 4095) and flags in bits 12
	 * to 15; for example 0x8005 is template 5 with the SvpbPre bit set.
	 */
	static final int			Unmask = 0xFFF;
	static final int			SvpbPre = (1 << 15);
	static final int			Event = (1 << 14);
	static final int			PllError = (1 << 13);
	static final int			Pause = (1 << 12);

	/**
	 * Byte offset of _offInit in a record; beatCnt reads that int so the position lands on
	 * _beatCnt at offset 8.
	 */
	static final int			OffInitPos=4;
	static public int unMask(int templNo)		{ return templNo & 0xFFF;	}
	static boolean svpbPre(int templNo)			{ return (templNo & SvpbPre)  		!= 0 ? true : false; }
	static boolean event(int templNo)			{ return (templNo & Event)  		!= 0 ? true : false; }
	static boolean pllError(int templNo)		{ return (templNo & PllError)  		!= 0 ? true : false; }
	static boolean pause(int templNo)			{ return (templNo & Pause)  		!= 0 ? true : false; }

	
	
	/**
	 * In-memory image of one record, read and written in declaration order by get(R) and put(int,
	 * R). Three ints, ten two-short arrays, twelve shorts, one more two-short array and 64 spare
	 * bytes total 144 bytes at 4-byte ints, equal to the 144 given to the superclass constructor.
	 */
	public static class R  {
		int	_off;
		int	_offInit;
		public int	_beatCnt;
		short	_sqrt[]	= new short[2];
		short	_area1[]	= new short[2];
		short	_area2[]	= new short[2];
		short	_width[]	= new short[2];
		short	_avArea1[]	= new short[2];
		short	_avArea2[]	= new short[2];
		short	_avWidth[]	= new short[2];
		short	_fMorph[]	= new short[2];
		short	_extra2[]	= new short[2];
		short	_extra3[]	= new short[2];
		short	_extra4;			//Counts beats in this saturation episode if > 0, rest of beats must be correct
		short	_fEarly;			//Each flag indicates an early beat, else -1.
		short   _origionalMorph;
		short	_templetActive;
		short	_bestOtherTemplet;
		short	_bestOtherTempletMatch;
			
		short	_sp;			//Spaces of 5 seconds with no beats for pauses and arrhythmias.
			
		short	_beat_area[]	= new short[2];

		short	_similiarCount;	//Count of similar templates found in this give morph.

		short	_attribute;		//Template attributes
		short	_morph;
		short   _bin;
		short   _templateInMem;
			
		byte _spare[]		 = new byte[64];
			
		R() {;}	
		R cloneR() { return (R)clone(); }

		/**
		 * Copies each scalar and each two-element array's contents into fresh arrays, so the clone
		 * shares no array with this record.
		 */
		public Object clone() {
			R r = new R();
			r._off 						= _off;
			r._offInit 					= _offInit;
			r._beatCnt 					= _beatCnt;
			r._extra4 					= _extra4;
			r._fEarly 					= _fEarly;
			r._origionalMorph 			= _origionalMorph;
			r._templetActive 			= _templetActive;
			r._bestOtherTemplet 		= _bestOtherTemplet;
			r._bestOtherTempletMatch	= _bestOtherTempletMatch;
			r._sp 						= _sp;
			r._similiarCount 			= _similiarCount;
			r._attribute 				= _attribute;
			r._morph 					= _morph;
			r._bin 						= _bin;
			r._templateInMem 			= _templateInMem;
			System.arraycopy(_sqrt,      0,r._sqrt,      0,_sqrt.length);
			System.arraycopy(_area1,     0,r._area1,     0,_area1.length);
			System.arraycopy(_area2,     0,r._area2,     0,_area2.length);
			System.arraycopy(_width,     0,r._width,     0,_width.length);
			System.arraycopy(_avArea1,   0,r._avArea1,   0,_avArea1.length);
			System.arraycopy(_avArea2,   0,r._avArea2,   0,_avArea2.length);
			System.arraycopy(_avWidth,   0,r._avWidth,   0,_avWidth.length);
			System.arraycopy(_fMorph,    0,r._fMorph,    0,_fMorph.length);
			System.arraycopy(_extra2,    0,r._extra2,    0,_extra2.length);
			System.arraycopy(_extra3,    0,r._extra3,    0,_extra3.length);
			System.arraycopy(_beat_area, 0,r._beat_area, 0,_beat_area.length);
			return r;
		}
			 
		/**
		 * Copies into this record's existing arrays, so references already held to them stay
		 * valid.
		 */
		void set(R r) {
			if (r == this)
				return;
			_off 						= r._off;
			_offInit 					= r._offInit;
			_beatCnt 					= r._beatCnt;
			_extra4 					= r._extra4;
			_fEarly 					= r._fEarly;
			_origionalMorph 			= r._origionalMorph;
			_templetActive 				= r._templetActive;
			_bestOtherTemplet 			= r._bestOtherTemplet;
			_bestOtherTempletMatch		= r._bestOtherTempletMatch;
			_sp 						= r._sp;
			_similiarCount 				= r._similiarCount;
			_attribute 					= r._attribute;
			_morph 						= r._morph;
			_bin 						= r._bin;
			_templateInMem 				= r._templateInMem;
			System.arraycopy(r._sqrt,      0,_sqrt,      0,_sqrt.length);
			System.arraycopy(r._area1,     0,_area1,     0,_area1.length);
			System.arraycopy(r._area2,     0,_area2,     0,_area2.length);
			System.arraycopy(r._width,     0,_width,     0,_width.length);
			System.arraycopy(r._avArea1,   0,_avArea1,   0,_avArea1.length);
			System.arraycopy(r._avArea2,   0,_avArea2,   0,_avArea2.length);
			System.arraycopy(r._avWidth,   0,_avWidth,   0,_avWidth.length);
			System.arraycopy(r._fMorph,    0,_fMorph,    0,_fMorph.length);
			System.arraycopy(r._extra2,    0,_extra2,    0,_extra2.length);
			System.arraycopy(r._extra3,    0,_extra3,    0,_extra3.length);
			System.arraycopy(r._beat_area, 0,_beat_area, 0,_beat_area.length);

		}
	}
		
		
		
	/**
	 * Shared scratch record: get(int) loads it, put() and put(int) write it, and remorph and
	 * beatCnt also overwrite it, so re-read before relying on it.
	 */
	private R  _r 		= new R();
		
	public R r()		{ return _r; }
		

	Morph getMorph()  { return getMorph(myPatient.getBeatFile().r()); }
	public Morph getMorph(BeatFile.Record r)	{ return getMorph(r._templateNo, r._recNo); }
	int put()			{ return put(lastRecNo(), _r); }
	int put(int recNo)	{ return put(recNo, _r); }
	
		
	//some speedup fields
	private  		byte _morphs[];
			
	private  		int  _beatCnt[];
			
	private 		byte _dirty[];
	byte[] morphs() 				{ return _morphs; }
	byte[] dirty() 					{ return _dirty; }
	byte[] dirty(byte[] value)		{ return _dirty = value; }
	/**
	 * True when the file holds at most nine records, the indices 0 to 8 that relabel never
	 * changes.
	 */
	boolean isNone() 				{ return recordCount() <= 9; }
	TemplFile(Patient patient) 		{ super(patient, patient.getPatientFile("templet.001"), 144, 3); open(); }

	protected boolean open() {
		if ( ! super.open())
			return false;
		// The caches take the record count set by the base open, so they can only be built after
		// super.open succeeds.
		_morphs        = new byte[_recCnt];
		_dirty         = new byte[_recCnt];
		_beatCnt       = new int[_recCnt];
		remorph();
		return true;
	}
	/**
	 * Relies on each get(R) leaving the position at the next record; afterwards _r holds the last
	 * record.
	 */
	void remorph() {
		seek(0);
		for (int i=0; i<_recCnt; ++i) {
			get(_r);
			_morphs[i]  = (byte)_r._morph;
			_beatCnt[i] = _r._beatCnt;
		}
	}
	boolean isDirty(BeatFile.Record r) {
		int recNo = unMask(r._templateNo);
		// recValid gives 0 for a valid index, so an out-of-range template reports false rather
		// than indexing past _dirty.
		boolean Result = recValid(recNo) == 0  &&  _dirty[recNo] > 0;
		return Result;
	}
	/**
	 * Returns recValid's nonzero code for a bad index, -1 if the seek fails, and 0 once _r holds
	 * the record.
	 */
	public int get(int recNo) {
		recNo = unMask(recNo);
        {int Result;
        if ((Result = recValid(recNo)) != 0)	return Result;}
        if (seek(recNo) != 0)	return -1;
        get(_r);
		return 0;
	}
	int get(R r) {
		r._off                = readInt();
		r._offInit            = readInt();
		r._beatCnt            = readInt();
		read(r._sqrt);
		read(r._area1);
		read(r._area2);
		read(r._width);
		read(r._avArea1);
		read(r._avArea2);
		read(r._avWidth);
		read(r._fMorph);
		read(r._extra2);
		read(r._extra3);
		r._extra4 		      = readShort();
		r._fEarly 		      = readShort();
		r._origionalMorph     = readShort();
		r._templetActive      = readShort();
		r._bestOtherTemplet   = readShort();
		r._bestOtherTempletMatch = readShort();
		r._sp 		      	  = readShort();
		read(r._beat_area);
		r._similiarCount      = readShort();
		r._attribute          = readShort();
		r._morph              = readShort();
		r._bin                = readShort();
		r._templateInMem      = readShort();
		read(r._spare);
		return 0;
	}
	/**
	 * Unlike get(int), recNo is used as given, so flag bits must already be stripped. The morph is
	 * cached as a byte, keeping only its low 8 bits.
	 */
	int put(int recNo, R r) {
		logger.debug("Putting record " + recNo );
        {int Result;
        if ((Result = recValid(recNo)) != 0)	return Result;}
        if (seek(recNo) != 0)	return -1;
		writeInt(r._off);
		writeInt(r._offInit);
		writeInt(r._beatCnt);
		write(r._sqrt);
		write(r._area1);
		write(r._area2);
		write(r._width);
		write(r._avArea1);
		write(r._avArea2);
		write(r._avWidth);
		write(r._fMorph);
		write(r._extra2);
		write(r._extra3);
		writeShort(r._extra4);
		writeShort(r._fEarly);
		writeShort(r._origionalMorph);
		writeShort(r._templetActive);
		writeShort(r._bestOtherTemplet);
		writeShort(r._bestOtherTempletMatch);
		writeShort(r._sp);
		write(r._beat_area);
		writeShort(r._similiarCount);
		writeShort(r._attribute);
		writeShort(r._morph);
		writeShort(r._bin);
		writeShort(r._templateInMem);
		write(r._spare);
		_morphs[recNo] = (byte)r._morph;
		_beatCnt[recNo] = r._beatCnt;		
		setUpdated();
		
		return 0;
	}
	Morph getMorph(int templateNo, int beatNo) {
		Morph Result = Morph.Norm;
		// The flag must be read before unMask clears it.
		boolean pre = svpbPre(templateNo);
		templateNo = unMask(templateNo);
		// An invalid index yields Norm, as does a cached code matching no Morph.
		if (recValid(templateNo) != 0)
			return Result;
			
		short morph = _morphs[templateNo];
		Morph[] morphs = Morph.m();
		for (int i=0; i<morphs.length; ++i) {
			if (morphs[i].enumValue() == morph) {
				Result = morphs[i];
				break;
			}
		}
		// A normal template flagged SvpbPre becomes Svent unless the beat file reports the
		// previous beat as VPB-paced.
		if (Result == Morph.Norm  &&  pre)
			if ( ! myPatient.getBeatFile().isPrevBeatVPBpaced(beatNo))
				Result = Morph.Svent;
			

		return Result;
	}
	/**
	 * Adds delta to the cached beat count and writes it to the record; an invalid index or a
	 * negative result returns -1 and changes nothing, e.g. count 3 with delta -5.
	 */
	int beatCnt(int recNo, int delta) {
		if (recValid(recNo) != 0)	
			return -1;
		int Result = _beatCnt[recNo] + delta;
		if (Result < 0)
			return -1;
		_beatCnt[recNo] = _r._beatCnt = Result;
		// Reading the 4-byte _offInit moves onto _beatCnt, which the following writeInt
		// overwrites; _r takes recNo's _offInit and count whichever record it held.
		seekPos(recNo * _recLen + OffInitPos);
		_r._offInit 		  = readInt();
		writeInt(_r._beatCnt);
		if (Result > 0)
		  seekPos(recNo * _recLen + OffInitPos);
		return Result;
	}
	/**
	 * Returns -1 for templates 0 to 8, 1 when the morph already matches, otherwise put's result
	 * after counting the change in _dirty; bin is set only when it is 0 or more.
	 */
	int relabel(int templateNo, Morph morph, int bin) {
        int Result = -1;
        templateNo = unMask(templateNo);
        get(templateNo);
        // templateNo is already unmasked here, so getMorph below cannot take its SvpbPre branch
        // and the -1 beat number goes unused.
        if (templateNo <= 8)
            ;
        else if (getMorph(templateNo, -1) == morph)
            Result = 1;
        else {
            _r._morph = morph.enumValue();
            if (bin > -1)
            	_r._bin = (short)bin;
            ++_dirty[templateNo];
            Result = put(templateNo, _r);
        }
        return Result;
    }
}
