package com.prinodex.h4j;

import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.util.Arrays;

public class STeventFile extends HolterDataFile {
  private static final NMLogger logger = NMLogger.getLogger(STeventFile.class);
  /**
   * The full record is 92 bytes: 11 shorts (22), _spare1 (6), 4 ints (16) and _spare (48). This
   * must match the record length passed to the superclass.
   */
  public static final int BaselineOffsetSecs= 120;

  public R r() { return _r; } private R _r = new R();

  /**
   * One ST event record. Each time offset is kept both as a 16-bit short and as a 32-bit int. The
   * short is -1 when the value does not fit in 16 bits.
   */
  public class R {
    private static final short INVALID_SHORT = -1;
    public short _channel;
    private short _onset ,_end ,_maxHrTime
                 ,_maxDevTime; // short/S
    public short _maxHr
         ,_maxDevSt
         ,_maxDevIso
         ,_maxDevHr
         ,_maxDevSlope;
    short _eventInt;
    byte  _spare1[]= new byte[6];
    int   _onset32
         ,_end32
         ,_maxHrTime32
         ,_maxDevTime32;  // long/L
    byte  _spare[] = new byte[6 * 8];

    /** @return channel as display character, '-' if no channel */
    public char channel2ch() {
      char Result= '-';
      if(_channel >= 0)
        Result= (char) ('1' + Math.min(_channel, myPatient.getDCInstance().nChans() - 1));
      return Result;
    } // channel2ch

    char slope2ch() {
      // Any slope code other than SlPos, SlZero or SlNeg shows '?'.
      char Result= '?';
      switch(_maxDevSlope) {
        case SlPos:   Result= '+'; break;
        case SlZero:  Result= '0'; break;
        case SlNeg:   Result= '-'; break;
      }
      return Result;
    } // slope2ch

   /** @return either 16 bit or 32 bit end offset depending on 16 bit overflow. */
    public int getEnd() {
      // A short of zero or below falls back to the int. For example, setEnd(40000) stores -1 and
      // 40000, and this returns 40000.
      return _end <= 0 ? _end32 : (int)_end;
    } // getEnd

    /** set end offset accounting for if over 16 bit overflow.
      @param _end */
    public void setEnd(int _end) {
      // Both forms are always written, so the getter can pick the int whenever the short is -1 or
      // 0.
      if(_end > Short.MAX_VALUE)
        this._end= INVALID_SHORT;
      else
        this._end= (short) _end;
      this._end32= _end;
    } // setEnd

    /** @return either 16 bit or 32 bit DevTime offset depending on 16 bit overflow. */
    public int getMaxDevTime() {
      return _maxDevTime <= 0 ? _maxDevTime32 : (int)_maxDevTime;
    } // getMaxDevTime

    /** set DevTime offset accounting for if over 16 bit overflow.
      @param devTime */
    public void setMaxDevTime(int devTime) {
      if(devTime > Short.MAX_VALUE)
        _maxDevTime= INVALID_SHORT;
      else
        _maxDevTime= (short) devTime;
      _maxDevTime32= devTime;
    } // setMaxDevTime

    /** @return either 16 bit or 32 bit HrTime offset depending on 16 bit overflow. */
    public int getMaxHrTime() {
      return _maxHrTime <= 0 ? _maxHrTime32 : (int)_maxHrTime;
    } // getMaxHrTime

    /** set HrTime offset accounting for if over 16 bit overflow.
      @param hrTime */
    public void setMaxHrTime(int hrTime) {
      if(hrTime > Short.MAX_VALUE)
        _maxHrTime= INVALID_SHORT;
      else
        _maxHrTime= (short) hrTime;
      _maxHrTime32= hrTime;
    } // setMaxHrTime

    /** @return either 16 bit or 32 bit onset offset depending on 16 bit overflow. */
    public int getOnset() {
      return _onset <= 0 ? _onset32 : (int)_onset;
    } // getOnset

    /** set onset offset accounting for if over 16 bit overflow.
      @param _onset */
    public void setOnset(int _onset) {
      if(_onset > Short.MAX_VALUE)
        this._onset= INVALID_SHORT;
      else
        this._onset= (short) _onset;
      this._onset32= _onset;
    } // setOnset

  } // class R

  STeventFile(Patient patient) {
    super(patient, patient.getPatientFile("stevent.001"), 92, 7);
    open();
  } // Constructor

  /** clears the file if it has records but "ProcStEvents" is false, otherwise updates max/min fields */
  @Override
  protected boolean open() {
    final boolean Result= super.open();
    // Existing records are cleared when "ProcStEvents" is false. In every other case the section
    // max/min fields are refreshed.
    if(Result && recordCount() > 0 && !myPatient.sectionZero().booleanValue("ProcStEvents"))
      setLength(0);
    else
      maxMin();
    return Result;
  } // open

  int _maxDevTime[];
  public void getMaxDevTime() {
    // The array is empty when there is no data. Each value is converted to tenths and clamped to
    // the beat file's beg..end range. The result is sorted ascending, not kept in record order.
    _maxDevTime= new int[hasData() ? recordCount() : 0];
    if(_maxDevTime.length > 0) {
      final int beg= myPatient.getBeatFile().beg()._off;
      final int end= myPatient.getBeatFile().end()._off;
      for(int ia= 0; ia < _maxDevTime.length; ia++) {
      	get(ia);
      	_maxDevTime[ia]= S.range(beg, Off.tenths(r().getMaxDevTime()), end);
      }
      Arrays.sort(_maxDevTime);
    }
  } // getMaxDevTime

  static final short SlPos= 0 ,SlZero= 1 ,SlNeg= 2

                    ,SlDummy=256;

  static short ch2slope(char ch) {
    // An unrecognised character yields 99, which matches none of the slope codes.
    short Result= 99;
    switch(ch) {
      case '+': Result= SlPos; break;
      case '-': Result= SlNeg; break;
      case '0': Result= SlZero; break;
    }
    return Result;
  } // ch2slope

  static short ch2channel(Patient currentPatient, char ch) {
    short Result= 0;
    // Only '1'..'3' are accepted. Any other character maps to channel index 0, and the result is
    // clamped to the last available channel.
    if(ch >= '1' && ch <= '3')
      Result= (short) Math.min(ch - '1', currentPatient.getDCInstance().nChans() - 1);
    return Result;
  } // ch2channel

  public int get(int recNo) {
    // A non-zero recValid result is passed back unchanged. A failed seek gives -1.
    int Result= recValid(recNo);
    if(Result == 0) {
      if(seek(recNo) != 0)
        Result= -1;
      else
        get(_r);
    }
    return Result;
  } // get

  int get(R r) {
    // Read order must match put(R) field for field, or records will be misread.
    r._channel   = readShort();
    r._onset     = readShort();
    r._end       = readShort();
    r._maxHrTime = readShort();
    r._maxDevTime= readShort();
    r._maxHr     = readShort();
    r._maxDevSt  = readShort();
    r._maxDevIso = readShort();
    r._maxDevHr  = readShort();
    r._maxDevSlope= readShort();
    r._eventInt  = readShort();
    read(r._spare1);

    r._onset32   = readInt();
    r._end32     = readInt();
    r._maxHrTime32= readInt();
    r._maxDevTime32= readInt();

    read(r._spare);
    return 0;
  } // get

  int put(int recNo, R r) {
    logger.debug("Putting record "+recNo);
    int Result= recValid(recNo);
    if(Result != 0)
      ;
    else
      if(seek(recNo) != 0)
        Result= -1;
      else
        Result= put(r);
    return Result;
  } // put

  private int put(R r) {
    writeShort(r._channel);
    writeShort(r._onset);
    writeShort(r._end);
    writeShort(r._maxHrTime);
    writeShort(r._maxDevTime);
    writeShort(r._maxHr);
    writeShort(r._maxDevSt);
    writeShort(r._maxDevIso);
    writeShort(r._maxDevHr);
    writeShort(r._maxDevSlope);
    writeShort(r._eventInt);

    write(r._spare1 );
    writeInt(r._onset32);
    writeInt(r._end32);
    writeInt(r._maxHrTime32);
    writeInt(r._maxDevTime32);

    write(r._spare);

    setUpdated();
    return 0;
  } // put

  /**
   * The record is appended at end of file, and recalc runs after the write.
   */
  int add(R r) {
    seekEof();
    put(r);
    recalc();
    return 0;
  } // add

  int del(int row) {
    int Result= 0;
    if(row < 0 || row >= recordCount())
      Result= -1;
    else {
      // Every later record is copied one slot down, then the count is reduced. For example,
      // deleting row 1 of 5 copies rows 2..4 into 1..3 and leaves 4 records.
      for(int ia= row + 1; ia < recordCount(); ia++) {
        get(ia);
        put(ia - 1, _r);
      }
      setRecCnt(recordCount() - 1);
    }
    return Result;
  } // del

  /**
   * Look at each onset/end pair...
   * check for overlaps w. others...
   * erase overlapping ranges at front of one and back of other
   * or erase both...
   * sum ranges that survive
   * put results in section items
   */
  static public class PosNeg {
    int _beg, _end;
  } // class PosNeg
  public void counts() {
    String flds[]= { "StElevationTime"  // time spanned by positive events
                    ,"StDepressionTime" // time spanned by negative events
                   };
    int pnC[]= new int[flds.length];
    // Each sign gets recordCount()+1 slots, so either sign can hold every record.
    PosNeg pn[][]= new PosNeg[flds.length][recordCount() + 1];
    for(int ia= 0; ia < pn[0].length; ia++) {
      pn[0][ia]= new PosNeg(); // 0 pos and 1 neg
      pn[1][ia]= new PosNeg();
    }
    for(int ia= 0; ia < recordCount(); ia++) {
      get(ia);
      // Index 0 collects elevations (_maxDevIso >= 0) and index 1 collects depressions.
      int pos= _r._maxDevIso >= 0 ? 0 : 1;
      PosNeg p= pn[pos][pnC[pos]];
      pnC[pos]++;
      p._beg= _r.getOnset();
      p._end= _r.getEnd();
    }
    for(int pos= 0; pos < pn.length; pos++) {
      PosNeg posNegs[]= pn[pos];
      final int cnt= pnC[pos];
      // Each range is compared with every earlier range of the same sign, trimming or zeroing the
      // ends.
      for(int iCnt= 1; iCnt < cnt; iCnt++) {
        PosNeg end= posNegs[iCnt], beg= end, other;
        for(int ia= 0; ia < iCnt; ia++) {
          other= posNegs[ia];
          if(end._end == beg._beg)
            beg._beg= end._end= 0;
          else if(beg._beg < other._beg) {  // this one begins before the other
            if(end._end >= other._beg && end._end <= other._end) // and ends inside the other
              end._end= other._beg; // so that they are instead adjoining
            else if(end._end > other._end)
              other._end= other._beg= 0;
          } else if(beg._beg <= other._end) { // this one begins before other end
            if(end._end <= other._end)        // and ends before other end
              beg._beg= end._end= 0;
            else                              // so that they are instead adjoining
              beg._beg= other._end;
          }
        }
      }
    }
    for(int pos= 0; pos < pn.length; pos++) {
      int off= 0;
      PosNeg posNegs[]= pn[pos];
      for(int iCnt= 0; iCnt < pnC[pos]; iCnt++) {
        // A range with beg and end both 0 adds nothing to the total.
        off+= Off.tenths(posNegs[iCnt]._end - posNegs[iCnt]._beg);
      }
      myPatient.sectionZero().setField(flds[pos], Off.toStr(off));
    }
    maxMin();
  } // counts

  private void maxMin() {
    // When there are no records of a sign, that sign's channel stays "*" and its time stays
    // "00:00:00.000".
    int maxInd= -1, minInd= -1, maxVal= 0, minVal= 0;
    String maxCh= "*", minCh= "*", maxTime= "00:00:00.000", minTime= "00:00:00.000";
    Sect sect= myPatient.sectionZero();
    for(int ia= 0; ia < recordCount(); ia++) {
      get(ia); final int val;
      if((val= _r._maxDevIso) >= 0) {
        // Ties keep the first record found.
        if(maxInd < 0 || val > maxVal) { maxInd= ia; maxVal= val; }
      } else
        if(minInd < 0 || val < minVal) { minInd= ia; minVal= val; }
    }
    if(maxInd > -1) {
      get(maxInd);
      maxCh= _r.channel2ch()+""; maxTime= Off.toStrRel(Off.tenths(_r.getMaxDevTime()) ,9);
    }
    if(minInd > -1) {
      get(minInd);
      minCh= _r.channel2ch()+""; minTime= Off.toStrRel(Off.tenths(_r.getMaxDevTime()) ,9);
    }
    sect.setField("StMaxElevationCh"   , maxCh);
    sect.setField("StMaxElevationTime" , maxTime);
    sect.setField("StMaxDepressionCh"  , minCh);
    sect.setField("StMaxDepressionTime", minTime);
  } // maxMin

} // class STeventFile
