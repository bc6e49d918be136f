package com.prinodex.h4j.analysis;

import com.prinodex.h4j.Globals;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.h4j.OxiFile;
import com.prinodex.h4j.Patient;
import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.util.Observable;
import java.util.Observer;

/**
 * Stores the information that is displayed in the trend graphs.
 * 
 * @see Patient
 */
public class TrendData extends Observable implements Observer
{
	/**
	 * OxiMin and OxiMax must match the same constants in TrendGraphBase, because getOxi clamps
	 * SpO2 values into this range.
	 */
	static final int OxiMin = 40;		// low end of O2 range on graph
	static final int OxiMax = 100;		// high end of O2 range on graph

	/**
	 * This is the number of time-unit indices that 24 hours of half-minute units fill. It is twice
	 * _buf.length, because each Buf holds two time units.
	 */
	static final int BufMax = 24*60*2;	// 24 hours 

	/**
	 * Amount of info in one time segment (half-minute).
	 * All this info is put into a single line in the trend graphs.
	 */
	class Buf
	{
		/**
		 * This runs from the TrendData constructor after _hasOxiData is set. Without oxi data the
		 * oxi arrays stay null and must not be touched. Slot 0 and slot 1 hold the two time units
		 * that share this Buf.
		 */
		Buf(){
			if (_hasOxiData) {
				_oxiMin		= new int[2];
				_oxiMax		= new int[2];
				_oxiDesat	= new boolean[2];
				_oxiBadPulse= new boolean[2];
			}
		}
		int   _xLoc;					// x-pixel in graphs for this entry

		/**
		 * This assumes _nChans is at most 3. fillBuffer writes rows 0 to 2 here and count slots
		 * CntBase1 to CntBase3.
		 */
		int[][]	_st 	= new int[3][4];	// ST values for 3 channels
		int   _cnts[]	= new int[CntZ];// ECG channel counts

		int   _rrMin;
		int   _rrMax;
		int   _mask;
		int	[]     _oxiMin;			// SpO2 min
		int	[]     _oxiMax;			// SpO2 max 
		boolean[] _oxiDesat;		// SpO2 desaturation

		boolean[] _oxiBadPulse;	

		public boolean hasFlag(int mask){
			return (_mask & mask) != 0;
		}
	}

	static final int
		CntZ   =  9,					// total amount of counts
		CntHr  =  0,					// heartrate
		CntVpb =  1,					// vpb
		CntVtac=  2,					// tachycardia
		CntSvpb=  3,					// svpb
		CntSvt =  4,					// SVT
		CntBase1= 5,					// 1st differential count
		CntBase2= 6,					// 2nd ...
		CntBase3= 7,					// 3rd ...
		CntOxiHr= 8;					// Hr from Oxi

	/**
	 * This counts time units, two per Buf. With a 30 s unit, 60 minutes gives 120 units held in 60
	 * Bufs.
	 */
	int             _bufCnt;			// amount of valid Buf entries
	int             _bufMax;			// maximum Buf entries for the shown time window
	

	private int     _bufCur;			// index of buf entry at current time

	private Off     _end;				// f-offset of last trend entry
	
	int             _timeUnit;        	// time per buffer entry, in offset units
	int             _div;		// buffer entries per half minute

	/**
	 * 1440 Bufs times two units each gives BufMax, 2880, index slots. setX and getX divide an
	 * index by 2 to find its Buf.
	 */
	private Buf[]	_buf		= new Buf[24*60];// screen can be broken into 24 * 60 parts

	
	protected final boolean		_hasOxiData;

	protected final int       	_nChans, _nChansSt;

	private Off		_beg;				// f-offset of first trend entry shown

	private Patient myPatient;

	public TrendData(Patient testPatient) {	
		myPatient = testPatient;
		_hasOxiData	= myPatient.getOxiFile().hasData();
		_nChans		= myPatient.getDCInstance().nChans();
		_nChansSt	= myPatient.getDCInstance().nChansSt();
		
		_bufCur = -1;
		
		// Allocation happens after _hasOxiData is assigned, because the Buf constructor reads it.
		for (int i = 0; i < _buf.length; ++i)
			_buf[i] = new Buf();	// pre-allocate display data
		
		Globals.getInstance().addObserver(this);
		// At this point _beg is still null, so this returns at once. _timeUnit, _div and _bufMax
		// stay 0 until setBeg.
		updateData();
	}

	public Buf getBufAt(int i){
		// Indices past the end all read or write the last Buf. A negative index throws
		// ArrayIndexOutOfBoundsException.
		return _buf[Math.min(i,_buf.length-1)];
	}
	
	/**
	 * Update the data contained in the buffer from the minute file and,
	 * when present, the oxi file.
	 * 
	 * @param _beg Beginning offset of the buffer
	 * @param _bufCnt Number of pieces of data in the buffer
	 * @param _div Buffer entries per half minute
	 * @param timeUnit Time per buffer entry
	 */
	private void fillBuffer(Off _beg,int _bufCnt,int _div, int timeUnit)
	{
		MinuteFile.MinuteRecord r;
		int    iCnt, iChan;
		// This is the minute index of the first entry. Minute m is copied into Bufs m*_div up to
		// m*_div+_div-1.
		int 	off = _beg._v / Off.M1._v;

		Buf      buf;
		int[]    cnts;

		for (iCnt = 0; iCnt < (_bufCnt/2); iCnt++)
		{
			buf			= getBufAt(iCnt);
			cnts		= buf._cnts;

			// A nonzero return means the minute could not be read. The counts are then set to the
			// same 32768 value getOxi stores for an empty region. _mask and _st keep whatever this
			// Buf held before.
			if (myPatient.getMinuteFile().get( off + iCnt / _div) != 0)
			{
				buf._rrMax	= buf._rrMin =
					cnts[CntSvt] = cnts[CntSvpb] = cnts[CntVtac] =
					cnts[CntVpb] = cnts[CntHr]   = 32768;
			}
			else
			{
				r	= myPatient.getMinuteFile().currentRecord();

				cnts[CntHr]   = (int)(r._hr);
				cnts[CntVpb]  = (int)(r._vpb);
				cnts[CntVtac] = (int)(r._vtac);
				cnts[CntSvpb] = (int)(r._svpb);
				cnts[CntSvt]  = (int)(r._svt);
				buf._rrMin	= r._rrMin;
				buf._rrMax	= r._rrMax;
				buf._mask	= r._mask;

				for (iChan=0;iChan<_nChans;iChan++)
				{
					cnts[CntBase1+iChan] = r._stBase[iChan];

					// Each channel's _st row is stored in the order [0][0], [1][0], [0][1], [1][1]
					// of _stValue.
					buf._st[iChan][0]= r._stValue[iChan][0][0];
					buf._st[iChan][1]= r._stValue[iChan][1][0];
					buf._st[iChan][2]= r._stValue[iChan][0][1];
					buf._st[iChan][3]= r._stValue[iChan][1][1];
				}
			}
		}

		// The oxi arrays in Buf exist only when _hasOxiData is true, so getOxi must not run
		// otherwise.
		if (_hasOxiData)
			getOxi(_beg,_bufCnt,timeUnit);
	}

	/**
	 * Fill in buffer with all oxi data.
	 * Respect the current state of the Oxi6 sec/record view.
	 * 
	 * @param _beg Beginning offset of the buffer
	 * @param _bufCnt Number of pieces of data in the buffer
	 * @param _timeUnit Time per buffer entry
	 */
	private void getOxi(Off _beg,int _bufCnt,int _timeUnit)
	{
		boolean good = true;
		
		int   iCnt, ind0, iHr, iGoodHr, ind, limit;
		// The minute index is truncated first, then scaled to oxi records. For example, _beg at
		// minute 30 gives record 300.
		int   off = _beg._v / Off.M1._v * 60/6;	// current Oxi, rec*6 sec

		Buf      buf;
		int[]    cnts;

		ind0 = 0;
		// Every get() below is followed by a read of this one record object. It is never fetched
		// again.
		OxiFile.Record r = myPatient.getOxiFile().r();
		
		for (iCnt=0; iCnt < _bufCnt; iCnt++ )
		{
			buf		= getBufAt(iCnt/2);
			cnts	= buf._cnts;

			// ind0 carries over between regions, so each region takes records until their
			// cumulative time reaches this limit. With a 30 s unit, region 0 takes records 0 to 4,
			// region 1 takes records 5 to 9, and region 2 takes records 10 to 14.
			limit   = _timeUnit * (iCnt + 1);	// amount of time in buffer
			// The heart rate is kept as a sum and a count, reset for every region.
			iHr	= iGoodHr	= 0;					// running mean of heart rate
			ind = iCnt % 2;
			
			// These sentinels survive only if the region has no non-artifact record. The check
			// after the loop tests for them.
			buf._oxiMin[ind]= 9999;
			buf._oxiMax[ind]= -9999;
			buf._oxiDesat[ind]= false;

			// Once a get() fails, good stays false. No later region reads anything, and all of
			// them get the 32768 marker.
			while (good && (good = myPatient.getOxiFile().get( off + ind0) == 0))
			{
				if (!r.isArt()){	// skip artifact records
					// Bad pulse keeps the last record's value and is not reset per region. Desat
					// is ORed across the whole region.
					buf._oxiBadPulse[ind] = r.isBadPulse();
					buf._oxiDesat[ind] |= r.isDesat();
					
					// compute min/max values in region
					if (oxi6())
					{
						buf._oxiMin[ind]  = r.getMin();
						buf._oxiMax[ind]  = r.getMax();
					}
					else
					{
						buf._oxiMin[ind]  = Math.min(r.getAvg(),buf._oxiMin[ind]);
						buf._oxiMax[ind]  = Math.max(r.getAvg(),buf._oxiMax[ind]);
					}
					
					// compute average heartrate
					if (!H.isArtHr( r.getHr()))
					{
						iGoodHr++;
						iHr += r.getHr();
					}
				}
				ind0++;
				if (Off.secs( ind0 *6)>=limit) break;	// go to next region after normalizing to _timeUnit
			}

			if (buf._oxiMin[ind] != 9999 && buf._oxiMax[ind] != -9999)
			{
				buf._oxiMin[ind]  = S.range( OxiMin, OxiMax, buf._oxiMin[ind]);
				buf._oxiMax[ind]  = S.range( OxiMin, OxiMax, buf._oxiMax[ind]);
				// cnts is shared by both halves of a Buf, so the second half's heart rate
				// overwrites the first.
				cnts[CntOxiHr]= iGoodHr > 0? iHr / iGoodHr:32768;
			}
			else
				buf._oxiMin[ind] = buf._oxiMax[ind] = cnts[CntOxiHr]= 32768;
		}
	}

	/**
	 * Should oxi data be shown in 6 second or half-minute increments?
	 * @return boolean true when the display shows 6 seconds
	 */
	public boolean oxi6(){
		// The 6 s view is used only for windows of 4 hours or less.
		return _hasOxiData && hours() <= 4;	// oxi on 4 hr map
	}
	
	/**
	 * Number of hours to be shown at a time.
	 * @return hours current number of hours being shown
	 */
	public int hours(){
		return Globals.getInstance().getTrendWindowHours();
	}

	/**
	 * Determine time per index in the buffer. This is based on the user's
	 * selected time length to display.
	 */
	public void updateData() {
		if (_beg == null)
			return;	// no beginning set yet
		
		// Show either 6 seconds or 30 seconds in the buffers based on the size
		// of the maximum time to show.
		_timeUnit= oxi6()? OxiFile.OffPerRec : Off.secs(30);
		// This is 1 in the half-minute view.
		_div     = Off.secs(30)/_timeUnit;
		// For paintResize this must not exceed BufMax. With _div 1, 24 hours gives exactly 2880.
		_bufMax	 = mins()*2*_div;
		
		if (_bufCur < 0)				// first time 
		{
			// Set up the beginning to be 30 minutes before tot of patient.
			_beg.min( myPatient.tot()._v - Off.mins(30));
			_beg.minMax();
			_beg.setHourBoundary();
			
			// Set up the current time to be the offset relative to the beginning of this record.
			_bufCur = 2*_div * ((Off._cur._v - _beg._v) / Off.M1._v);
			
			// Set the end point based on the beginning plus the number of minutes to display minus a time unit.
			_end = new Off( _beg._v + Off.mins(mins()) - _timeUnit);
			// If the end point goes past the total duration of the patient, set it to the total.
			_end.min( myPatient.tot()._v); // constrain in range
			
			// Set up the correct number of pieces of data to be in the buffer.
			_bufCnt = 2*_div * (1 + (_end._v - _beg._v) / Off.M1._v);
			
			// Fill in the specified buffer.
			fillBuffer( _beg, _bufCnt, _div, _timeUnit);
		}
		
	}

	public int mins(){
		return hours()*60;
	}
	
	/**
	 * Return a string showing offset relative to beginning.
	 * @param pos index in buffer
	 */
	public String buf2time(int pos)
	{
		// pos counts time units from _beg.
		return Off.toStrRel(_beg._v + pos * _timeUnit,14);
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// Only changes to the window length recompute the time unit and notify the graphs; the
		// refill follows from TrendBar.setHours, which calls setOld on the pane.
		if (arg1==Globals.Variable.TrendWindowHours)
		{
			updateData();
			setChanged();
			notifyObservers();
		}
	}


	public Off getEnd() {
		return _end;
	}

	public void setEnd(Off _end) {	
		this._end = _end;
	}

	public Off getBeg() {
		return _beg;
	}

	public void setBeg(Off off) {
		this._beg = off;
		updateData();
	}
	
	public int getBufCur() {
		return _bufCur;
	}

	public void setBufCur(int off) {
		// A value of -1 makes the next updateData take its first-time path again.
		_bufCur = off;
	}

	public void resetBufCur()
	{
		_bufCur=-1;
		updateData();
	}
	
	public void setX(int index,int x) {
		// Both time units of a Buf share one x position.
		_buf[index/2]._xLoc = x;
	}

	public int getX(int index) {
		return _buf[index/2]._xLoc;
	}
}
