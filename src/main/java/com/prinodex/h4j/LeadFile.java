/*
 * Reads and edits a file of 12-lead ECG strip records for a patient. open1 walks the file once,
 * parsing each record's 902-byte header with get and skipping its sample block, and keeps only
 * records whose offsets stay in range and strictly increase. _records keeps them in file order,
 * while _sort is the browsing order that resort rebuilds through CompSort and that getHome,
 * getNext and the like walk via _sortNo. Moving to a record first runs testDirty on the old one,
 * then getData loads the new one's samples into the shared _lx or _lXML buffers, from which iLead
 * derives three display strips at a time into _iBuf. Header edits return to disk through put,
 * writeSkip and writeHr at fixed byte offsets.
 */
package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.Anal;
import com.prinodex.h4j.analysis.TwelveLeadStrips;
import com.prinodex.h4j.analysis.TwelveLeadStripsPanel;
import com.prinodex.share.Key;
import com.prinodex.share.LEio;
import com.prinodex.share.Morph;
import com.prinodex.share.NMLogger;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;

public class LeadFile extends HolterDataFile{
	   private static final NMLogger logger = NMLogger.getLogger(LeadFile.class);	
/**
 * Record skip flags
 */
	public static final int SkipOff = 0,
																	SkipManual = 2,
																	NumRows = 3,
																	NumCols = 4,
																Seek2data = 902,
																From3Col = 2,
																StArt = -32768,
																	L3I[];

	/**
	 * SkipAuto and SkipExtern are further bits of the _skip byte beside SkipManual. Seek2skip
	 * (170) and Seek2hr (392) are the header byte offsets of _skip and _hr, which match the sizes
	 * of the fields get reads before them when each short takes two bytes.
	 */
	static final int SkipAuto = 1,
																	SkipExtern = 4,
																	CurVersion = 2,
																	Seek2skip = 170,
																	Seek2hr = 392;

	/**
	 * Lead_ values index leads in P order, Lx_ values index the electrode channel rows of _lx,
	 * Cal_ values index the nine measurement points in _avg and in each _act row, and S_ values
	 * are the sort codes from TwelveLeadStrips.getSort that resort turns into an ST index.
	 */
	static final int 							Lead_1 = 0,
	                                Lead_avr = 1,
	                                Lead_v1 = 2,
	                                Lead_v4 = 3,
	                                Lead_2 = 4,
	                                Lead_avl = 5,
	                                Lead_v2 = 6,
	                                Lead_v5 = 7,
	                                Lead_3 = 8,
	                                Lead_avf = 9,
	                                Lead_v3 = 10,
	                                Lead_v6 = 11,
	                                Lx_v5 = 0,
	                                Lx_ra = 1,
	                                Lx_v1 = 2,
	                                Lx_la = 3,
	                                Lx_ll = 4,
	                                Lx_v2 = 5,
	                                Lx_v6 = 6,
	                                Lx_v4 = 7,
	                                Lx_v3 = 8,
	                                Lx_cnt = 9,
	                                Cal_q = 1,
	                                Cal_s = 3,
	                                Cal_cnt = 9,
	                                S_e_d = 1,
	                                S_e = 2,
	                                S_d = 3,
	                                S_1_e = 4,
	                                S_2_e = 5,
	                                S_3_e = 6,
	                                S_avr_e = 7,
	                                S_avl_e = 8,
	                                S_avf_e = 9,
                                  S_v1_e = 10,
                                  S_v2_e = 11,
                                  S_v3_e = 12,
                                  S_v4_e = 13,
                                  S_v5_e = 14,
                                  S_v6_e = 15,
                                  S_1_d = 16,
                                  S_2_d = 17,
                                  S_3_d = 18,
                                  S_avr_d = 19,
                                  S_avl_d = 20,
                                  S_avf_d = 21,
                                  S_v1_d = 22,
                                  S_v2_d = 23,
                                  S_v3_d = 24,
                                  S_v4_d = 25,
                                  S_v5_d = 26,
                                  S_v6_d = 27,
                                  S_elev[] = new int[] { S_d, S_1_e, S_2_e, S_3_e, S_avr_e, S_avl_e, S_avf_e, S_v1_e, S_v2_e, S_v3_e, S_v4_e, S_v5_e, S_v6_e };

	public static final int 				Lead_cnt = 12,
	                                Cal_p = 0,
	                                Cal_r = 2,
	                                Cal_t = 4,
	                                Cal_r1 = 5,
	                                Cal_iso = 6,
	                                Cal_j = 7,
	                                Cal_seg = 8,
	                                S_time = 0;

	/**
	 * P3 is also the lead order of _stValue, as resort's S_x_e - 4 mapping shows. P lists leads
	 * row by row for a 3x4 grid, so P index = row*4 + col, and iLead for column 0 takes entries 0,
	 * 4 and 8 (leads 1, 2, 3).
	 */
	public static final String 			P3[] = new String[] {"1", "2", "3", "avr", "avl", "avf", "v1", "v2", "v3", "v4", "v5", "v6"},
                                  P[] = new String[] {"1", "avr",  "v1", "v4", "2", "avl", "v2", "v5", "3",  "avf", "v3", "v6"},
                                  L[];
	static final String 						L3[];

	// localized lead labels and the display-order to P3 index map
	static {
		// Display order that L3I maps onto P3 indices: leads[0] "v6" is P3[11], so L3I[0] = 11,
		// and leads[6] "3" gives L3I[6] = 2.
		String leads[] = new String[] {"v6", "v5", "v4", "v3", "v2", "v1", "3", "avf", "2", "avr", "1", "avl"};
		L = Symbol.L12_L.getTextList().toArrayS();
		// L3 is sized from L but only its first Lead_cnt slots are filled, keyed by P3 names.
		L3 = new String[L.length];
		L3I = new int[Lead_cnt];
		for (int ia = 0; ia < Lead_cnt; ia++) {
			String key = "L12.L." + P3[ia];
			L3[ia] = Symbol.ensureSymbol(key).getText();
		}
		for (int ia = 0; ia < Lead_cnt; ia++) {
			for (int ib = 0; ib < Lead_cnt; ib++) {
				if (leads[ia].equals(P3[ib])) {
					L3I[ia] = ib;
					break;
				}
			}
		}
	}

	public boolean is12Lead() {
		return Opt.optInstance.is12() && is12Lead;
	}
	public boolean isGood() {
		return Opt.optInstance.is12() && hasData();
	}
	/**
	 * Column-major index into a 3-row grid: row 2 of column 1 gives 1*3 + 2 = 5.
	 */
	public static int rc2ind(int r, int c) {
		return c*NumRows + r;
	}
	
  public int recordCount() {
    return _records.length;
  }
  /**
   * These navigators index _sort, not _records, and getData clamps the index, so getPrev on the
   * first entry or getNext on the last reloads nothing.
   */
  public void getSort(int ind) {
    getData(ind);
  }
  public void getHome() {
    getData(0);
  }
  public void getEnd() {
    getData(_sort.length - 1);
  }
  public void getPrev() {
    getData(_cur._sortNo - 1);
  }
  public void getNext() {
    getData(_cur._sortNo + 1);
  }

  public boolean from3() {
    return _from3;
  }
  boolean isNoRm() {
    return Anal._isCalibration;
  }
  public int sampRate() {
    return _sampRate;
  }
  public int dispSamps() {
    return _dispSamps;
  }
  public double scale() {
    return _scale;
  }
  /**
   * The long cast keeps the product from overflowing int. For example, 2160 * 2880 / 720 = 8640.
   */
  int samp2off(int samp) {
    return (int)((long)samp*2880L/_sampRate);
  }

  public boolean isXML() {
  	return _isXML;
  }
	public boolean isOneStrip() {
		// An XML file may hold a single record, which makes this true.
		return _records.length<2;
	}
  LeadFile(Patient patient) {
    super(patient, patient.getPatientFile("lead.001"), 1, 9);
    open();
  }

  public boolean open() {
  	boolean Result = open1();
  	// The 12-lead strips menu, when present, is enabled only if open1 found usable records.
  	if (Menu.menuInstance!=null) {
  		JMenu menu12Lead = S.menuGetMenu(Menu.menuInstance, ECmd.Cmd12Strips.getName());
  		if (menu12Lead!=null) {
  			menu12Lead.setEnabled(Result);
  		}
  	}
  	return Result;
  }
  private void inits() {
    // Without a 12Lead section the defaults are 720 samples per second, 3 seconds (2160 samples)
    // and scale .0625.
    Sect l12Section = myPatient.getSection("12Lead", Key.SST.AllowNullResult);
    if (l12Section==null) {
			_sampRate = 720;
			_totSamps = _dispSamps = _sampRate*3;
			_scale = .0625;
			_isXML = false;
			_manuf = "";
		} else {
			_sampRate = l12Section.intValue("SampRate");
			_totSamps = l12Section.intValue("TotalSamps");
			_dispSamps = l12Section.intValue("DisplaySamps");
			// The section stores the scale times 100, so 6.25 becomes .0625.
			_scale = l12Section.doubleValue("Scale")*.01;
			_manuf = l12Section.fieldValue("Manufacturer", Sect.EFieldReturnBehavior.Fake);
			_isXML = l12Section.booleanValue("IsXML",Sect.EFieldReturnBehavior.Fake);
			if (_lXML==null || _lXML[0].length!= _totSamps) {
				_lXML = new short[12][_totSamps];
			}
		}
		// _iBuf holds three strips end to end (see iLead), hence 3 * _totSamps. Buffers are
		// reallocated only when the total length changes.
		if (_paced == null || _paced.length != _totSamps * 3) {
			_paced = new byte[_totSamps*3];
			_iBuf = new int[_totSamps*3];
			_tmpBuf = new byte[_totSamps];
			_lx = new int[9][_totSamps];
		}
		// Display window length in offset units, used by find; the default 2160 samples give 8640.
		_offSamps = samp2off(_dispSamps);
		_stMeasureJ = myPatient.stMeasureJ();
		_stMeasureCal = _stMeasureJ ? Cal_j : Cal_seg;
	}
  public String settings() { 
		// For example, 2160 display samples at 720 report 3 seconds, and a scale of .0625 reports
		// 6.25.
		String Result = 
			Format.sprintf(Symbol.L12_Settings.getText(),
			new Parameters()
		.add(_manuf)
		.add(""+_sampRate)
		.add(S.dtoa((double)_dispSamps/_sampRate,2))
		.add(S.dtoa(_scale*100.0,3)));
		return Result;
	}
  boolean open1() {
  	// Short-circuiting means super.open runs only when the option is on and the file exists.
  	if (Opt.optInstance.is12() && S.fileExists(fname()) && super.open()) {
      List<LeadRecord> list = new ArrayList<>();
      int tot = myPatient.tot()._v, prior = -1;
      inits();
      TwelveLeadStripsPanel.clrRef();
      for (int atPos = 0; ; ) {
        // The record number is the count of records already accepted, so an accepted record's
        // number equals its index in _records.
        LeadRecord r = new LeadRecord(atPos, list.size());
        get(r);
        int cur = r.toOff();
				// A negative raw offset is reported and skipped while scanning continues; a record
				// more than 4 hours past tot ends the scan; one past tot is skipped (and reported
				// only past 1 hour); one not later than prior is skipped.
				if (r._off < 0) {
					S.warn(fname() + " Offset " + S.htoa(r._off) + " X < 0 at: " + S.htoa(atPos));
				} else if (cur > tot + Off.hours(4)) {
					S.warn(fname() + " Cur: " + Off.toStr(cur) + " > 4 hours beyond end: " + Off.toStr(tot) + " at: " + S.htoa(atPos));
					break;
				} else if (cur > tot) {
					if (cur > tot + Off.hours(1)) {
						S.warn(fname() + " Cur: " + Off.toStr(cur) + " > 1 hour beyond end: " + Off.toStr(tot) + " at: " + S.htoa(atPos));
					}
				} else if (cur <= prior) {
					S.warn(fname() + " Cur: " + Off.toStr(cur) + " <= than prior: " + Off.toStr(prior) + " at: " + S.htoa(atPos));
				} else {
					prior = cur;
					list.add(r);
				}
				// Sample block size in bytes: nine one-byte channels, or twelve two-byte leads (24
				// per sample); 2160 samples take 19440 or 51840 bytes.
				int numSamps = r._numSamps * (isXML() ? 24 : 9);
				// A negative size, a block running past the end of the file or a count above the
				// buffer size clears the list, so open1 rejects the whole file.
				if (numSamps < 0 || numSamps + atPos > length() || r._numSamps > _totSamps) {
					S.warn(fname() + " Number of samples: " + numSamps + " not valid at: " + S.htoa(atPos) + " - see debug file");
					seekPos(r._seekPos);
					byte buf[] = LEio.newbuf();
					read(buf, 0, atPos - r._seekPos);
					S.dump(buf, 0, atPos - r._seekPos);
					list.clear();
					break;
				}
        // getFilePointer is at the end of the header that get just read, so the next header starts
        // right after this record's samples.
        if ((atPos=getFilePointer() + numSamps) >= length()) {
          break;
        }
        seekPos(atPos);
      }
			// XML files are accepted with one record; other formats need at least two.
			if (list.isEmpty() || !isXML() && list.size() < 2) {
				close();
				return false;
			}
  		is12Lead= true;
      setFrom3(myPatient.getSection("Cleric", Key.SST.AllowNullResult));
      _records = list.toArray(new LeadRecord[list.size()]);
      _sort = new LeadRecord[_records.length];
      _cur = _records[0];
      // Half the raw offset gap of the first two records: _off 0 and 20000 give 10000; a single
      // record gives 0.
      _timeUnit = list.size() < 2 ? 0 : (_records[1]._off - _records[0]._off) / 2;
			for (int ia = 0; ia < _sort.length; ia++) {
        _sort[ia] = _records[ia];
      }
			if (isXML()) {
				// For XML files the tape total is taken from the last record's offset before the
				// patient's begin, end and total are recomputed.
				myPatient.sectionZero().setField("TapeTimeTotal",  Off.toStr(_records[_records.length - 1].toOff()));
				myPatient.begEndTot();
			}
      System.gc();
      return true;
    }
    return false;
  }

	void setFrom3(Sect sect) {
    _from3 = sect != null && sect.booleanValue("generated_from_3_lead",Sect.EFieldReturnBehavior.Fake); 
 	}
  public void close() {
    super.close();
    // An empty array rather than null keeps recordCount and isOneStrip working; navigation needs
    // _sort, which only a successful open sets again.
    _records = new LeadRecord[0];
    _sort = null;
    _isXML=false;
  }
  
  public void testDirty() {
  	// A dirty header is either saved after the user agrees, or reread from disk to drop the edits;
  	// admin or locked patients get no prompt and always revert.
  	if (!_cur._isDirty) {
  		return;
  	}
    String msg = Format.sprintf(Symbol.YN_Lead_KeepCal.getText(), new Parameters().add(Off.toStrRel(_cur.toOff())));
  	
  	boolean admin = ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked();
    if (!admin && YesOrNoUtil.ask(msg)) {
      put();
    } else {
      seekPos(_cur._seekPos);
      get(_cur);
    }
  }
	private void getData(int ind) {
		ind = S.range(0, _sort.length - 1, ind);
		if (_sort[ind] != _cur) {
			// testDirty must run while _cur still names the outgoing record, because it saves or
			// reloads _cur.
			testDirty();
			_cur = _sort[ind];
			getData(true);
		}
	}
	private void getData(boolean setTime) {
		if (setTime) {
			Off._cur.set(_cur.toOff());
		}
		// Samples processed are the least of the record's count, the buffer size and the display
		// length.
		_numSamp = Math.min(_cur._numSamps, _totSamps);
		_numSamp = Math.min(_numSamp, _dispSamps);
		seekPos(_cur._seekPos + Seek2data);
		if (isXML()) {
			for (int il = 0; il < 12; il++) {
				read(_lXML[il]);
			}
		} else {
			Arrays.fill(_paced, (byte)0);
			for (int il = 0; il < 9; il++) {
				// The whole channel is read even beyond _numSamp so that the next channel starts
				// at the right file position.
				int cnt = _cur._numSamps;
				if (cnt > _tmpBuf.length) {
					_tmpBuf = new byte[cnt];
				}
				read(_tmpBuf, 0, cnt);
				
				for (int sum = 0, ib = 0; ib < _numSamp; ib++) {
					byte val = _tmpBuf[ib];
					// Samples in the first 15% of a second (108 at 720) leave the sum at 0, so
					// each channel starts flat. Byte 0x80 marks a paced sample and is not added;
					// other bytes are negated and accumulated, so _lx holds a running total.
					if (ib >= _sampRate * 15 / 100) {
						if ((val & 0x0ff) == 128) {
							_paced[ib] = (byte)1;
						} else {
							sum -= val;
						}
					}
					_lx[il][ib] = sum;
				}
			}
		}
	}
	private int get(LeadRecord r) {
		r._isDirty = false;
		// Fields are read in header order; put and the Seek2 offsets rely on the same layout.
		r._off = readInt();
		r._numSamps = readInt();
		read(r._avg);
		read(r._stValue);
		read(r._slope);
		read(r._dbmk);
		r._skip = readByte();
		r._version = readByte();
		r._hard_filter = readShort();
		read(r._act);
		r._processed = readByte();
		r._3ch = readByte();
		r._hr = readShort();
		read(r._pad);
		return 0;
	}
  public void put() { //put everything
    LeadRecord r = _cur;
    logger.debug("Putting record at "+r._seekPos);
    seekPos(r._seekPos);
		r._isDirty = false;
		// store magnitudes only
		for (int ia = 0; ia < r._avg.length; ia++) {
			r._avg[ia] = (short) Math.abs(r._avg[ia]);
		}
		for (int ia = 0; ia < r._act.length; ia++) {
			for (int ib = 0; ib < r._act[0].length; ib++) {
				r._act[ia][ib] = (short) Math.abs(r._act[ia][ib]);
			}
		}
    writeInt (r._off);
    writeInt (r._numSamps);
    write (r._avg);
    write (r._stValue);
    write (r._slope);
    write (r._dbmk);
    write (r._skip);
    write (r._version);
    writeShort (r._hard_filter);
    write (r._act);
    write (r._processed);
    write (r._3ch);
    writeShort (r._hr);
    setUpdated();
  }
  public LeadRecord find(int off) {
  	return find(off,true);
	}

  public LeadRecord find(int off, boolean isGet) {
    // Picks the first record whose window end (start + _offSamps) reaches off, else the last: with
    // records at 100000 and 120000 and 8640, off 110000 skips 108640 and takes the second. _cur is
    // set without testDirty.
    LeadRecord Result = _records[_records.length-1];
    for (int ia = 0; ia < _records.length; ia++) {
      if (_records[ia].toOff() + _offSamps >= off) {
        Result = _records[ia];
        break;
      }
    }
    _cur = Result;
    if (isGet) {
	    getData(true);
	  }
    return Result;
  }
  public int _numSamp,_iBuf[],_timeUnit;
  public byte _paced[];
  int _lx[][];
	short _lXML[][];
  public boolean _stMeasureJ;
  boolean _isXML;
  /**
   * iLead % 4 picks a grid column; its three leads in P order are written at 0, _dispSamps and
   * 2*_dispSamps of the shared _iBuf, which the next call overwrites.
   */
  public int [] iLead(int iLead) {
    int col = iLead%NumCols;
    switch (col) {
      case 0 :
        iL1(0, 0);
        iL1(4, _dispSamps);
        iL1(8, _dispSamps*2);
        break;
      case 1 :
        iL1(1, 0);
        iL1(5, _dispSamps);
        iL1(9, _dispSamps*2);
        break;
      case 2 :
        iL1(2, 0);
        iL1(6, _dispSamps);
        iL1(10, _dispSamps*2);
        break;
      case 3 :
        iL1(3, 0);
        iL1(7, _dispSamps);
        iL1(11, _dispSamps*2);
        break;
    }
    return _iBuf;
  }
  private void iL1(int iL1, int bPos) {
	  int pos = bPos, tot = 0;
		if (isXML()) {
			for (int ia = 0; ia < _dispSamps; ia++) {
				// XML leads are stored ready-made; they are only negated and get no baseline
				// removal.
				_iBuf[pos++] = -_lXML[iL1][ia];
			}
			return;
		}
    // Other files derive each lead from electrode channels in P order with the usual limb formulas
    // (lead I = LA - RA, lead II = LL - RA) and chest leads minus the mean of LA, RA and LL.
    switch (iL1) {
      case 0 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_la][ia] - _lx[Lx_ra][ia];
        break;
      case 1 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_ra][ia] - (_lx[Lx_la][ia] + _lx[Lx_ll][ia]) / 2;
        break;
      case 2 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v1][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
      case 3 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v4][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
      case 4 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_ll][ia] - _lx[Lx_ra][ia];
        break;
      case 5 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_la][ia] - (_lx[Lx_ll][ia] + _lx[Lx_ra][ia]) / 2;
        break;
      case 6 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v2][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
      case 7 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v5][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
      case 8 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_ll][ia] - _lx[Lx_la][ia];
        break;
      case 9 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_ll][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia]) / 2;
        break;
      case 10 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v3][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
      case 11 :
        for (int ia = 0; ia < _dispSamps; ia++)
          _iBuf[pos++] = _lx[Lx_v6][ia] - (_lx[Lx_la][ia] + _lx[Lx_ra][ia] + _lx[Lx_ll][ia]) / 3;
        break;
    }
    // The integer mean is subtracted to center the strip: 3, 5, 7 have mean 5 and become -2, 0, 2.
    for (int ia = 0; ia < _dispSamps; ia++) {
      tot += _iBuf[ia+bPos];
    }
    tot /= _dispSamps;
    for (int ia = 0; ia < _dispSamps; ia++) {
      _iBuf[ia+bPos] -= tot;
    }
  }
	public void writeSkip() {
		// Manually skipped records are never changed; for the others the beat file is positioned
		// at the record's offset first.
		if (Opt.optInstance.is12() && _records != null && !isXML()) {
			boolean notC = myPatient.sectionZero().booleanValue("LeadInclMedNotCalc", Sect.EFieldReturnBehavior.Fake);
			for (int ia = 0; ia < _records.length; ia++) {
				LeadRecord r = _records[ia];
				if (!r.isSkipManual()) {
					myPatient.getBeatFile().beat(r.toOff());
					// With LeadInclMedNotCalc set, any skip is cleared without a morphology check.
					// Otherwise records not skipped externally follow the beat found there: Norm
					// clears the skip, any other morph sets SkipAuto, and a write happens only
					// when the flag changes.
					if (notC) {
						if (r.isSkip()) {
							r.setSkip(SkipOff);
							writeSkip(r);
						}
					} else if (!r.isSkipExtern()) {
						boolean isNorm = myPatient.getTemplFile().getMorph(myPatient.getBeatFile().r()) == Morph.Norm;
						if (isNorm && r.isSkip() || !isNorm && !r.isSkip()) {
							r.setSkip(isNorm ? SkipOff : SkipAuto);
							writeSkip(r);
						}
					}
				}
			}
		}
	}

  public void writeSkip(LeadRecord r) {
    // Rewrites the single _skip byte at header offset 170.
    seekPos(r._seekPos + Seek2skip);
    write(r._skip);
  }
  LeadRecord _r;
  public LeadRecord _cur;
  byte _tmpBuf[];
  public int _stMeasureCal;
	private String _manuf = "";
  void writeHr(LeadRecord r) {
  	seekPos(r._seekPos + LeadFile.Seek2hr);
  	writeShort(r._hr);
	}
  private boolean _sortIsElev;
  
  /**
   * Skipped records sort after unskipped ones, and skipped records among themselves by file
   * offset.
   */
  private class CompSort implements Comparator<LeadRecord> {
    public int compare(LeadRecord o1, LeadRecord o2) {
    	LeadRecord s1 = o1, s2 = o2;
      int d1 = StArt, d2 = StArt;
  		short st1[] = s1._stValue;
  		short st2[] = s2._stValue;
  		boolean sk1 = s1.isSkip();
  		boolean sk2 = s2.isSkip();
      if (sk1 || sk2) {
        if (sk1 && sk2) {
          return s1._off - s2._off;
        }
        if (sk1) {
          return 1;
        }
        return -1;
      }
      int val, ia;

      // A negative _sortStInd aggregates all ST values, ignoring StArt: mode 1 takes the largest
      // magnitude, 2 the largest, 3 the smallest; ST {-5, 3} gives 5, 3 and -5.
      if (myPatient.getLeadFile()._sortStInd < 0) {
        switch (-myPatient.getLeadFile()._sortStInd) {
        case 1:
      		for (ia = 0; ia < st1.length; ia++) {
      			if ((val = st1[ia]) != StArt) {
      				val = Math.abs(val);
      				d1 = d1 == StArt ? val : Math.max(d1, val);
      			}
      			if ((val = st2[ia]) != StArt) {
      				val = Math.abs(val);
      				d2 = d2 == StArt ? val : Math.max(d2, val);
      			}
      		}
          break;
        case 2:
      		for (ia = 0; ia < st1.length; ia++) {
      			if ((val = st1[ia]) != StArt) {
      				d1 = d1 == StArt ? val : Math.max(d1, val);
      			}
      			if ((val = st2[ia]) != StArt) {
      				d2 = d2 == StArt ? val : Math.max(d2, val);
      			}
      		}
          break;
        case 3:
      		for (ia = 0; ia < st1.length; ia++) {
      			if ((val = st1[ia]) != StArt) {
      				d1 = d1 == StArt ? val : Math.min(d1, val);
      			}
      			if ((val = st2[ia]) != StArt) {
      				d2 = d2 == StArt ? val : Math.min(d2, val);
      			}
      		}
          break;
        }
      } else {
        // Otherwise one lead's ST value is used, which may itself be StArt.
        d1 = st1[myPatient.getLeadFile()._sortStInd];
        d2 = st2[myPatient.getLeadFile()._sortStInd];
      }
      int diff = d1 - d2;
      // With both values present, ties fall back to file offset, order is ascending when
      // _sortIsElev and descending otherwise; records lacking a value go last, and two such
      // records sort by offset.
      if (d1 != StArt && d2 != StArt) {
        if (diff == 0) {
          diff = s1._off - s2._off;
        } else if (!myPatient.getLeadFile()._sortIsElev) {
          diff *= -1;
        }
        return diff;
      }
  		if (d1 == StArt && d2 == StArt) {
  			return s1._off - s2._off;
  		}
      if (d1 == StArt) {
        return 1;
      }
      return -1;

    }
  }
  public void resort() {
    // Sort code 0 restores file order.
    if (TwelveLeadStrips.getSort() == 0) {
      for (int ia = 0; ia < _sort.length; ia++) {
        _sort[ia] = _records[ia];
        _sort[ia]._sortNo = ia;
      }
    } else {
      _sortIsElev = S.inInt(TwelveLeadStrips.getSort(), S_elev) > -1;
      switch (TwelveLeadStrips.getSort()) {
      case 1 :
      case 2 :
      case 3 :
        // Codes 1 to 3 become aggregate modes -1 to -3.
        _sortStInd = -TwelveLeadStrips.getSort();
        break;
      case 4 :
      case 16 :
        // Codes 4-15 and 16-27 pair up on the same lead, index S_x_e - 4 in P3 order: code 20
        // (S_avl_d) gives 4 sorted descending, code 8 (S_avl_e) gives 4 sorted ascending because
        // it is in S_elev.
        _sortStInd = S_1_e - 4;
        break;
      case 5 :
      case 17 :
        _sortStInd = S_2_e - 4;
        break;
      case 6 :
      case 18 :
        _sortStInd = S_3_e - 4;
        break;
      case 7 :
      case 19 :
        _sortStInd = S_avr_e - 4;
        break;
      case 8 :
      case 20 :
        _sortStInd = S_avl_e - 4;
        break;
      case 9 :
      case 21 :
        _sortStInd = S_avf_e - 4;
        break;
      case 10 :
      case 22 :
        _sortStInd = S_v1_e - 4;
        break;
      case 11 :
      case 23 :
        _sortStInd = S_v2_e - 4;
        break;
      case 12 :
      case 24 :
        _sortStInd = S_v3_e - 4;
        break;
      case 13 :
      case 25 :
        _sortStInd = S_v4_e - 4;
        break;
      case 14 :
      case 26 :
        _sortStInd = S_v5_e - 4;
        break;
      case 15 :
      case 27 :
        _sortStInd = S_v6_e - 4;
        break;
      }
      // Arrays.sort on objects is stable; renumbering _sortNo makes getNext and getPrev follow the
      // new order.
      Arrays.sort(_sort, new CompSort());
      for (int ia = 0; ia < _sort.length; ia++) {
        _sort[ia]._sortNo = ia;
      }
    }
  }
  public LeadRecord _records[] = new LeadRecord[0];
	public LeadRecord _sort[];

  /**
   * Field initializers run in textual order, so _offSamps sees _sampRate and _dispSamps already
   * set: 2160*2880/720 = 8640.
   */
  private int _sampRate = 720,
  						_totSamps = _sampRate * 3,
  						_dispSamps = _totSamps,
  						_offSamps = samp2off(_dispSamps),
  						_sortStInd;

  private double _scale = .0625;

  private boolean _from3;

  private boolean is12Lead = false;

	public class LeadRecord {
    /**
     * _seekPos is the header start, _recNo the index in _records and _sortNo the position in
     * _sort.
     */
    public final int _seekPos, _recNo;
    int _off;
    public int _numSamps;
    public short _avg[] = new short[9],
                 _stValue[] = new short[12];
    short _slope[] = new short[12],
          _dbmk[][] = new short[12][4],
          _hard_filter;
    public String _desc;
    public int _sortNo;
    byte _skip, _version, _processed, _3ch, _pad[] = new byte[508];
    public short _act[][] = new short[12][9];
    public boolean _isDirty;
    public short _hr;
    LeadRecord(int pos, int recno) {
      _seekPos = pos;
      _sortNo = recno;
      _recNo = recno;
    }
    public int toOff() {
      // The raw offset is halved by integer division: 20001 gives 10000.
      return _off/2;
    }
    public boolean isSkip() {
      return _skip != 0;
    }
    public boolean isSkipAuto() {
      return (_skip & SkipAuto) != 0 || (_skip & SkipExtern) != 0;
    }
    boolean isSkipManual() {
      return (_skip & SkipManual) != 0;
    }
    boolean isSkipExtern() {
      return (_skip & SkipExtern) != 0;
    }
    public boolean isDesc() {
      return !S.isBlank(_desc);
    }

    public void setSkip(int v) {
      _skip = (byte)v;
    }
    public short getRr(int ind) {
      // getX uses the _avg row when ind < 0, else lead ind's _act row, and subtracts two points as
      // a short: RR = r1 - r, QRS = s - q, PR = q - p, QT = t - q.
      return getX(ind, Cal_r1, Cal_r);
    }
    public short getQrs(int ind) {
      return getX(ind, Cal_s, Cal_q);
    }
    public short getPr(int ind) {
      return getX(ind, Cal_q, Cal_p);
    }
    public short getQt(int ind) {
      return getX(ind, Cal_t, Cal_q);
    }
    short getX(int ind, int cal1,int cal2) {
      short Result;
      if (ind < 0) {
        Result = (short)(_avg[cal1] - _avg[cal2]);
      } else {
        Result = (short)(_act[ind][cal1] - _act[ind][cal2]);
      }
      return Result;
    }
    public int getQtc(int ind, QTCTypes qtc) {
    	// Magnitudes are converted to seconds (288 samples at 720 give 0.4 s), RR is held to at
    	// least one sample, and the result goes back to samples, truncated; RR of 0 gives -1.
    	double qt = Math.abs(getQt(ind));
    	double rr = Math.abs(getRr(ind));
    	if (rr<=0.0) {
    		return -1;
    	}
    	double sampRate = myPatient.getLeadFile().sampRate();
    	double result = sampRate*qtc.compute(qt/sampRate,Math.max(1.0,rr)/sampRate);
    	return (int) result;
    }
    public short getQtd() {
    	// Leads with q or t negative or t before q count in dotCnt. The result is max - min of the
    	// valid QTs, negated if any lead was invalid: 11 leads spanning 280 to 300 with one
    	// invalid give -20, and no valid lead gives 0.
    	int min = 100000, max = -100000;
    	int dotCnt = 0;
    	short Result = 0;
    	for (int ia=0; ia<_act.length; ia++) {
    		short[] cal = _act[ia];
    		if (cal[Cal_q]>=0&&cal[Cal_t]>=0) {
    			int qt = cal[Cal_t]-cal[Cal_q];
    			if (qt>=0) {
		    		min = Math.min(min,qt);
		    		max = Math.max(max,qt);
		    	} else {
		    		dotCnt++;
		    	}
	    	} else {
	    		dotCnt++;
	    	}
    	}
    	if (dotCnt<_act.length) {
    		Result = (short) ((max-min)*(dotCnt==0 ? 1 :-1));
    	}
    	return Result;
    }
		public void setHr(int val, boolean write) {
			// Only a changed value is stored, and it reaches disk at offset 392 only when write is
			// true.
			if (val!=_hr) {
				_hr = (short) val;
				if (write) {
					myPatient.getLeadFile().writeHr(this);
				}
			}
		}
  }
}
