/*
 * Reads, writes and draws a patient's oximetry record file, where each record covers 6 seconds
 * with 18 one-byte SpO2 samples plus min, max, status, average and heart-rate shorts. Opening the
 * file also loads the single-event key, reads the event setting, writes SpO2 summary values to
 * section zero and opens an optional pulse waveform file. Every scan (spo2Avg, getInfo, draw,
 * getDesat) seeks once and then calls get repeatedly, so it depends on each get advancing the file
 * position by exactly one record. All scans reuse the single shared record _r and overwrite its
 * contents.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.Anal;
import com.prinodex.share.H;
import com.prinodex.share.IntList;
import com.prinodex.share.Key;
import com.prinodex.share.LEio;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class OxiFile
	extends HolterDataFile {
  private static final NMLogger logger = NMLogger.getLogger(OxiFile.class);
  /**
   * Result of spo2Avg; all three fields stay 0 when no record qualifies.
   */
  public static class MinMaxAvg {
    short _min;
    short _max;
    short _avg;
  }

  public final static  int SecPerRec = 6;
  static final         int SampPerSec = 3;
  /**
   * Equals SecPerRec times SampPerSec (6 x 3).
   */
  static final         int SampPerRec = 18;
  public final static  int OffPerRec = Off.secs(SecPerRec);
  /**
   * Bottom of the drawn SpO2 scale; draw raises lower samples to this value.
   */
  static final         int MinDisp = 60;
  /**
   * Min and Max bound a valid SpO2 value; anything outside 40..100 counts as an artifact.
   */
  static final         int Min = 40;
  static final         int Max = 100;
  static final         int PulsePerSec = 75;
  static final         int MaskBadPulse = 512;
  /**
   * 120 is bits 3 to 6 (8+16+32+64), matching the status comment on Record.
   */
  static final         int MaskBad = 120;
  static final         int MaskDesat = 256;
  /**
   * Shares bit 512 with MaskBadPulse, so setArtifact(true) also makes isBadPulse and isArt return
   * true.
   */
  static final         int MaskArtifact = 512;
  static final         String SingEventFn = "singevnt.001";
  static final         String OxyPulseFn = "oxypulse.dat";

  public static class Record {
    private short _min;
    private short _max;
    private short _status; //bits 6,5,4,3 set indicate artifact
    private short _avg;
    private byte[]  _samp = new byte[SampPerRec];
    private short _hr;
    byte[]  _pad = new byte[4];
    Record() {}
    public boolean isDesat() {return ( (_status & MaskDesat) != 0 ); }
	public boolean isBadPulse() { return ( (_status & MaskBadPulse) != 0 ); }
    /**
     * For example, a record with clear status bits but an average of 38 is an artifact because it
     * falls below Min.
     */
    public boolean isArt() {
      return ( (_status & MaskBad) != 0 ||
        (_status & MaskBadPulse) != 0 ||
        _avg < Min || _avg > Max );
    }
    /** Set or clear (i.e. accept) the value */
    public void setArtifact(boolean artifact) {
     if (artifact) {
       _status |= MaskArtifact;
     } else {
       _status &= ~MaskArtifact;
     }
   }
   public void setDesat(boolean desat) {
     if (desat) {
       _status |= MaskDesat;
     } else {
       _status &= ~MaskDesat;
     }
   }

    public short getMin() { return _min; }
    public short getMax() { return _max; }
    public short getAvg() { return _avg; }
    public short getHr() { return _hr; }
  }

  private int _event = 88;

  /**
   * Per-sample drawing buffer filled by draw, where 0 marks a gap and a negative value marks a
   * bad-pulse sample.
   */
  private byte[]  _ch3 = new byte[8192];

  /**
   * Scratch record shared by get, put(int) and every scan method.
   */
  private Record  _r = new Record();
  private Key  _key;
  private boolean _isHr;
  private LEio _pulse;
  private short[] _pulseData;

  public int event() { return _event; }
  public Record r() { return _r; }

  /**
   * Masking with 0xff reads the byte as 0..255, so a stored byte of -1 becomes 255 and is an
   * artifact.
   */
  public static boolean isArt(int ind) {return (ind&0xff) < Min || (ind&0xff)>Max; }
  public int put(int recno) {return put(recno, _r);}
  public boolean isHr() { return _isHr; }
  void setHr(boolean isHr) { _isHr = isHr; }
  void setDesat(boolean isDesat) {}

  /**
   * Reads the integer field "event" from section "o2" of the patient key, replacing the default of
   * 88.
   */
  void setEvent() {
    _event = myPatient.key().getSection( "o2" ).intValue( "event" );
  }

  @ Override
  boolean isNoRm() { return Anal._isCalibration; }
  /**
   * The base class opens oxymin.001, and open() runs here, so SpO2 summaries are written to
   * section zero during construction.
   */
  OxiFile(Patient dad) {
	super(dad, dad.getPatientFile("oxymin.001"), 32, 1);
	open();
  }

  /**
   * Picks a grid multiplier from the view height: below 250 gives 2, below 500 gives 4, otherwise
   * 8 (for example, 300 gives 4).
   */
  int getGridMult(Ecg e) {
    int H = e.h();
    int Result;

    if (H < 250) {
      Result = 2;
    } else {
      if (H < 500) {
        Result = 4;
      } else {
        Result = 8;
      }
    }
    return Result;
  }

  @ Override
  protected boolean open() {
    if (!super.open())
      return false;

    _key = new Key(new File( myPatient.getPatientDir(), SingEventFn ), Key.KST.KnoZip);
    if (!_key.good()) { close(); return false; }
    setEvent();
	spo2Avg(true);
	try {
	  _pulse = new LEio( HolterApplicationModel.model().ini().currentPatientFilePath( OxyPulseFn ), "r" );
	  // The pulse file holds 2-byte samples, so an odd or too-short length is rejected.
	  if (_pulse.length() < 2 || (_pulse.length() % 2) != 0) {
		  _pulse.close();
		  _pulse = null;
		  _pulseData = null;
	  }
	  _pulseData = new short[43200];
	} catch (IOException ioe) {
	  // If not found then noop
	  _pulse = null;
	}
    return true;
  }
  /**
   * Deletes the single-event and pulse files, except when calibration mode makes isNoRm true.
   */
  void rm() {
	if (!isNoRm()) {
	  S.rm(HolterApplicationModel.model().ini().currentPatientFilePath(SingEventFn));
	  S.rm(HolterApplicationModel.model().ini().currentPatientFilePath(OxyPulseFn));
	}
  }
  @ Override
  void close() {
	super.close();
	if (_pulse != null) {
	  try {
		_pulse.close();
	  } catch (IOException ioe) { }
	  _pulse = null;
	  _pulseData = null;
	}
  }

	/**
	 * Returns recValid's nonzero code unchanged, -1 if the seek fails, or 0 with _r filled.
	 */
	public int get(int rn) {
		int Result;
		if ((Result = recValid(rn)) != 0)
			return Result;
		if (seek(rn) != 0)
		  return -1;
		get( _r );
		return 0;
	}
	
	/**
	 * Reads fields in on-disk order from the current position: 8 bytes of shorts, 18 samples, 2
	 * bytes of heart rate and 4 pad bytes, for 32 bytes in all. This order must match put.
	 */
	int get( OxiFile.Record r ) {
		r._min = readShort();
		r._max = readShort();
		r._status = readShort();
		r._avg = readShort();
		read( r._samp );
		r._hr = readShort();
		read( r._pad );
		return 0;
	}

  /**
   * Writes the same 32-byte layout that get reads, then calls dataChanged.
   */
  int put(int rn, OxiFile.Record r) {
    logger.debug("Putting record " + rn);
    int Result;
    if ((Result = recValid(rn)) != 0)
      return Result;
    if (seek(rn) != 0)
      return -1;
    writeShort( r._min );
    writeShort( r._max );
    writeShort( r._status );
    writeShort( r._avg );
    write( r._samp );
    writeShort( r._hr );
    write( r._pad );
    dataChanged();
    return 0;
  }

  /** Calculate the average and range of spo2 values in the file and write to section zero using the field
   * names Spo2Min, Spo2Mean, and Spo2Max.
   */
  MinMaxAvg spo2Avg(boolean toSec0) {
    double dmean = 0;
    int min = 99;
    int max = 0;
    int cnt = 0;
    MinMaxAvg Result = new MinMaxAvg();

    seek(0);
    for (int rn = 0; rn < _recCnt; ++rn) {
      get( _r );
      if (_r.isArt()) {
        continue;
      }
      if (_r.isBadPulse()) continue;
      min = Math.min(min, _r._avg);
      max = Math.max(max, _r._avg);
      dmean += (double)_r._avg;
      ++cnt;
    }
    if (cnt > 0) {
      Result._min = (short) min;
      Result._avg = (short) (dmean / cnt);
      Result._max = (short) max;
    }
	if (toSec0) {
	  Sect avgSect = myPatient.sectionZero();
	  avgSect.setField( "Spo2Min", Result._min );
	  avgSect.setField( "Spo2Max", Result._max );
	  avgSect.setField( "Spo2Mean", Result._avg );
	}
    return Result;
  }

  /**
   * Get spo2 min & max and average heart rate over a rec range.
   */
  void getInfo(Off off, Off len, Br.Info info) {
    int iMin = 99;
    int iMax = 0;
    int iHr = 0;
    int iGood = 0; // Good = spo2 not artifact
	int iGoodHr = 0;
    int rn = off._v / OffPerRec;
    int nrec = len._v / OffPerRec + 1;
    StringBuffer min = info._omin;
    StringBuffer max = info._omax;
    StringBuffer hr  = info._ohr;
    if (recValid(rn) == 0) {
		seek( rn );
		nrec = Math.min(_recCnt - rn, nrec);
    } else {
		nrec = 0;
	}
    for (int ia = 0; ia < nrec; ++ia) {
      get( _r );
      if (_r.isArt()) {
        continue;
      }
      ++iGood;
      iMin = Math.min(_r._avg, iMin);
      iMax = Math.max(_r._avg, iMax);
      if (H.isArtHr(_r._hr)) {
        continue;
      }
      ++iGoodHr;
      iHr += _r._hr;
    }
    min.setLength(0);
    max.setLength(0);
    if (hr != null)
      hr.setLength(0);
    if ( iGood > 0 ) {
      min.append( S.ltoa( iMin ) );
      max.append( S.ltoa( iMax ) );
	  if (hr != null)
		hr.append( iGoodHr > 0 ? S.ltoa( iHr / iGoodHr ) : "***" );
	} else {
      min.append( "***" );
      max.append( "***" );
	  if (hr != null)
		hr.append( "***" );
    }
  }

  void draw(Ecg e, Graphics2D gr) {
    int bot = e.bot();
    int len = e.len();
    int min = MinDisp;
    // With 3 samples per second and step 60 per sample, these formulas take 180 offset units as
    // one second; for example, len 1800 gives 30 samples.
    int mdly = len * SampPerSec / 180;
    int max = Max;
    int step = 60; // offset units per sample
    // Pixel height of the oxi band, used to scale SpO2 values between MinDisp and Max.
    int mrg = bot - e.oxiTop() + 1;
    int nbm = DCFile.bmLen();
    DCFile.BM[]  bm = DCFile.bm();
    int[] mpx = e.px();
    int orec = e.beg()._v/OffPerRec;
    int icnt = 0;
    int cnt = mdly; // Sample count
    byte  samp[] = _r._samp;

	try {
	  drawPulse(e, gr);
	} catch (IOException ioe) {
	  ioe.printStackTrace(System.out);
	}

    if (recValid(orec) != 0)
      return;
    seek(orec);
    // Clearing first makes every skipped artifact sample a 0, which the drawing loop treats as a
    // gap.
    Arrays.fill(_ch3, (byte) 0);
    for (int rn = 0,ia = 0; icnt < cnt && rn + orec < _recCnt; ++rn) {
      get( _r );
      boolean isArt = _r.isArt();
      // Only the first record starts part way in
      if (ia == 0)
        ia = (e.beg()._v - Off.secs( (orec + rn) * SecPerRec)) / step;
      else
        ia = 0;
      for (; ia < SampPerRec; ++ia,++icnt) {
        if (isArt || isArt( samp[ia] )) {
          continue;
        }
        // For example, a sample of 55 is stored as 60. Negating it keeps the value while flagging
        // the sample for an X mark.
        _ch3[icnt] = (byte) Math.max(samp[ia], min);
        if (_r.isBadPulse()) _ch3[icnt] *= -1; // Bad pulse - Draw an X here
      }
    }
    icnt = Math.min(icnt + 1, cnt);

    int ox = 0;
    int oy = 0;
    int ibm = 0;
    DCFile.BM bmi = bm[0];
    gr.setColor(bmi._color);
    // y is bot - (|ind| - 60) * mrg / 40; for example, 80 with mrg 100 sits 50 pixels above bot.
    // Zero entries only move ox, which leaves a gap.
    for (int ix = 0; ix < icnt; ++ix) {
      int ind;
      if ( (ind = _ch3[ix] ) == 0) {
        ox = mpx[ix * step];
        continue;
      }

      // Stop before running past the pixel map
      if (ix*step >= mpx.length - 1) break;

      int x = mpx[ix * step];
      int y = bot - (Math.abs(ind) - min) * mrg / (max - min); // Set y scale

      // Joins consecutive levels with a vertical line, except at the first point, where oy is
      // still 0.
      if (oy != y) {
        if (oy != 0) { // not at left so connect vertical
          gr.drawLine(ox, oy, ox, y);
        }
      }
      if (ind < 0) { // bad Pulse - draw an x
        gr.drawLine( x, y - 4, x, y + 4);
      }
      // Walks the bm entries whose start pixel is at or left of x, switching to each entry's
      // colour and drawing the level up to its end pixel.
      while (ibm < nbm && mpx[bmi._pos] <= x) {
        gr.setColor(bmi._color);
		if ((bmi._pos + bmi._len >= mpx.length - 1))
		  break;
        int ipx = mpx[bmi._pos + bmi._len];
        if (ipx > x)
          break;
        if (ipx > ox) {
          gr.drawLine(ox, y, ipx, y);
          ox = ipx;
        }
        ++ibm;
        bmi = bm[ibm];
      }
      gr.drawLine(ox, y, x, y);
      ox = x;
      oy = y;
    }
    // Extends the last level to the right edge unless the final buffered sample was a gap.
    if (ox != e.w() && oy != 0) // Flat line to the right of data
	  if (_ch3[icnt - 1] != 0) // if this is not an artifact line
      gr.drawLine(ox, oy, e.w(), oy);
  }

  /**
   * Reads len 2-byte samples starting at byte beg*2 and subtracts their mean. Each value is
   * divided by 16 and clamped to plus or minus px[36] around oxiTop - px[36]; for example, a value
   * 320 above the mean plots 20 pixels below the baseline. Returns early when the window runs past
   * the file's end.
   */
  private void drawPulse(Ecg ecg, Graphics2D gr) throws IOException {
    if (_pulse == null)
      return;
	int len = ecg.len();
	int beg = ecg.beg()._v;
	int[] opy = ecg.py();
	int opx = ecg.px()[36];
	int orgy = ecg.oxiTop() - opx;
	long tot = 0; // Record may be several minutes. Use long to be safe.
	if (beg + len > _pulse.length() / 2) {
	  // No data?
	  return;
	}
	_pulse.seek(beg * 2);
	_pulse.read(_pulseData, len);
	gr.setColor( myPatient.cOxiPulse() );
	for (int ia = 0; ia < len; ++ia) {
	  tot += (long) _pulseData[ia];
	}
	int avg = (int) (tot / len);
	for (int ia = 0; ia < len; ++ia) {
	  int val = S.range(-opx, opx, (_pulseData[ia] - avg) / 16);
	  opy[ia] = orgy + val;
	}
	gr.drawPolyline(ecg.px(),opy,len);
  }

  /**
   * Get pairs of recs (first & last) of all oxi desat runs
   */
  public IntList getDesat() {
    IntList Result = new IntList();
    int rn = -1;
    seek(0);
    for (int ia = 0; ia < _recCnt; ++ia) {
      get( _r );
      if (_r.isDesat()) {
        if (rn < 0)
          rn = ia;
      } else if (rn > -1) {
        Result.add( new Integer(Off.secs(rn * SecPerRec)) );
        Result.add( new Integer(Off.secs(ia * SecPerRec)) ); // End exclusive
        rn = -1;
      }
    }
    if (rn > -1) {
      Result.add(new Integer(Off.secs(rn * SecPerRec)));
      Result.add(new Integer(Off.secs(_recCnt * SecPerRec))); // End exclusive
    }
    return Result;
  }
  /**
   * One offset and percentage pair parsed from a single-event section line.
   */
  class Pct {
    int  _off;
    double _pct;
  }
  /**
   * The SpO2 section must yield exactly 100 pairs and the rate section exactly 300. Lines without
   * exactly two tokens, or starting with ';', are skipped, and parsing stops once cnt pairs are
   * read. A shorter count calls S.fatal.
   */
  Pct[] getPct( boolean isSpo2 ) {
    int     iCnt = 0;
    Sect    sect;
    int     cnt;
    if ( isSpo2 ) {
        sect = _key.getSection( "single-event-spo2-time" );
        cnt = 100;
    } else {
        sect = _key.getSection( "single-event-rate-time" );
        cnt = 300;
    }
    Pct[] Result = new Pct[cnt];

    for (int ia = 0; ia < sect.length() && iCnt < cnt; ++ia) {
        Parse p = new Parse( sect.findFieldLine( ia ) );
        if (p.cnt() != 2 || p.get( 0 ).charAt( 0 ) == ';')
            continue;
        Result[iCnt] = new Pct();
        Result[iCnt]._off = Off.str2off( p.get( 0 ) );
        Result[iCnt]._pct = S.atod( p.get( 1 ) );
        ++iCnt;
    }
    if (iCnt != cnt)
      S.fatal(_key.fname() + ", section [" + sect.getName() + "should have " + cnt + " fields, but had " + iCnt);
    return Result;
  }
}
