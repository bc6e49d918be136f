/*
 * Reads and writes the patient's fixed-layout annotation log "ann1log.dat". A record holds an
 * offset, a label, a description and a comment as fixed-width C strings, then mode flags, induced,
 * rr and pp as ints, then 70 spare bytes. The two private get/put methods handle that field order
 * and must match. open reads each record once to fill _offs and, for records flagged MS, _msOff
 * and _msDesc. add appends, sorts and reopens so these arrays are rebuilt. search and msSearch
 * binary-search them with the caller's offsets doubled.
 */
package com.prinodex.h4j;

import com.prinodex.share.IntList;
import com.prinodex.share.NMLogger;
import com.prinodex.share.StrList;

import java.util.Arrays;
import java.util.Comparator;

public class AnnLogFile extends HolterDataFile {
  private static final NMLogger logger = NMLogger.getLogger(AnnLogFile.class);

  static final String TelemLost = "#Telem lost";
  private R _r = new R();
  private byte[] _spare = new byte[70];
  private int[] _msRes = new int[64];  // results

  private int[] _msOff; // MS offsets
  private int[] _offs;  // offsets
  private String[] _msDesc;

  R r() {
    return _r;
  }

  /**
   * Writes the shared record _r over the record at lastRecNo().
   */
  int put() {
    return put(lastRecNo(), _r);
  }

  String[] msDesc() {
    return _msDesc;
  }

  int[] msOff() {
    return _msOff;
  }

  int[] offs() {
    return _offs;
  }

  public AnnLogFile(Patient patient) {
    // 162 equals the bytes put writes: 4+20+24+28+4*4+70.
    super(patient, patient.getPatientFile("ann1log.dat"), 162, 29);
    open();
  }

  static class R {
    static final int Auto = 0x0001;
    static final int Man = 0x0002;
    static final int Keep = 0x0004;
    static final int Del = 0x0008;
    static final int MS = 0x0010;
    static final int Imp = 0x0020;

    int _off;
    String _label;
    String _desc;
    String _comment;
    int _mode;
    int _induced;
    int _rr;
    int _pp;
    String _labelLower;

    boolean isMS() {
      return (_mode & MS) != 0;
    }

    boolean isDel() {
      return (_mode & Del) != 0;
    }

    boolean isMan() {
      return (_mode & Man) != 0;
    }

    boolean isKeep() {
      return (_mode & Keep) != 0;
    }

    boolean isExp() {
      return _labelLower.equals("rhythm change");
    }

    String induced() {
      return _induced != 0 ? "I" : "S";
    }

    /**
     * Examples: Auto|Del gives "AD", and Imp|Man|Keep gives "EM K".
     */
    String status() {
      StringBuffer sb = new StringBuffer();

      if ((_mode & Imp) != 0) {
        sb.append("E");
      }

      sb.append((_mode & Auto) != 0 ? "A" : "M");
      sb.append((_mode & Del) != 0 ? "D" : " ");
      sb.append((_mode & Keep) != 0 ? "K" : "");
      return sb.toString();
    }

  }

  protected boolean open() {
    int i;
    IntList iList = new IntList();
    IntList oList = new IntList();
    StrList sList = new StrList();

    if(Ann.t == null || Ann.isIni() == false) {
      return false;
    }

    if(super.open() == false) {
      return false;
    }

    // Records are read back to back with no seek, so each get advances exactly one record.
    for(i = 0; i < _recCnt; i++) {
      get(_r);

      oList.add(new Integer(_r._off)); // offsets

      if(_r.isMS()) {
        iList.add(new Integer(_r._off)); // MS offsets
        sList.add(_r._desc); // MS descriptions
      }
    }

    _msDesc = sList.toArrayS();
    _msOff = iList.toArrayInt();
    _offs = oList.toArrayInt();
    return true;
  }

  private int get(R r) {
    r._off = readInt();
    r._label = readCstr(20);
    // The lowercased label is kept for isExp and for ordering in sort.
    r._labelLower = r._label.toLowerCase();
    r._desc = readCstr(24);
    r._comment = readCstr(28);
    r._mode = readInt();
    r._induced = readInt();
    r._rr = readInt();
    r._pp = readInt();
    read(_spare);
    return 0;
  }

  int get(int recNo) {
    int Result;

    Result = recValid(recNo);

    if(Result != 0) {
      return Result;
    }

    if(seek(recNo) != 0) {
      return -1;
    }

    get(_r);
    return 0;
  }

  int add(R r) {
    int Result;

    seekEof();
    Result = put(r);
    // After the record is appended, the file is sorted and reopened so _offs, _msOff and _msDesc
    // include the new record.
    recalc();
    sort();
    close();
    open();

    return Result;
  }

  int put(int recNo, R r) {
    logger.debug("Putting record " + recNo);
    int Result;

    Result = recValid(recNo);

    if(Result != 0) {
      return Result;
    }

    if(seek(recNo) != 0) {
      return -1;
    }

    // Only _offs is kept in step here. _msOff and _msDesc change only when open runs again.
    if(recNo < _offs.length) {
      _offs[recNo] = r._off;
    }

    return put(r);
  }

  private int put(R r) {
    writeInt(r._off);
    writeCstr(r._label, 20);
    writeCstr(r._desc, 24);
    writeCstr(r._comment, 28);
    writeInt(r._mode);
    writeInt(r._induced);
    writeInt(r._rr);
    writeInt(r._pp);
    write(_spare);

    setUpdated();

    return 0;
  }

  void sort() {
    int i;
    R[] recs = new R[_recCnt];

    seek(0);

    for(i = 0; i < recs.length; i++) {
      get(recs[i] = new R());
    }

    // Records are ordered by offset, then by lowercased label, then by description.
    Arrays.sort(recs, new Comparator<R>() {
      @Override
      public int compare(R o1, R o2) {
        R left = o1;
        R right = o2;
        int Result;
        Result = left._off - right._off; 

        if(Result == 0) {
          Result = left._labelLower.compareTo(right._labelLower);
        }

        if(Result == 0) {
          Result = left._desc.compareTo(right._desc);
        }

        return Result;
      }
    });

    seek(0);

    // Records flagged Del are dropped, and the file is cut to the end of the last record written.
    for(i = 0; i < recs.length; i++) {
      if(recs[i].isDel() == false) {
        put(recs[i]);
      }
    }

    setLength(getFilePointer());
    recalc();
  }

  int[] msSearch(int beg, int end) {
    int iBeg;
    int cnt;

    if(_msOff.length == 0) {
      return null;
    } 

    beg *= 2;
    end *= 2;

    // Math.abs of a miss gives the insertion point plus one, capped at the last index. The loop
    // steps back to the first entry >= beg. For example, with [10,20,30] and beg 15, the search
    // gives 2, and stepping back lands on 1.
    iBeg = Math.min(Math.abs(Arrays.binarySearch(_msOff, beg)), _msOff.length - 1);

    if(iBeg >= _msOff.length) {
      return null;
    }

    while(iBeg > 0 && _msOff[iBeg - 1] >= beg) {
      iBeg--;
    }

    if(_msOff[iBeg] < beg || _msOff[iBeg] > end) {
      return null;
    }

    cnt = 0;

    // At most 62 indexes are collected, and -1 ends the list. _msRes is shared between calls.
    while(iBeg < _msOff.length && cnt < _msRes.length - 2 && _msOff[iBeg] >= beg && _msOff[iBeg] <= end) {
      _msRes[cnt++] = iBeg++;
    }

    _msRes[cnt] = -1;

    return _msRes;
  }

  int search(int beg, int end) {
    beg*=2;
    end*=2;

    // This works like msSearch, but over every record's offset.
    int Result = Math.min(Math.abs(Arrays.binarySearch(_offs, beg)), _offs.length - 1);

    if(Result >= _offs.length) {
      return -1;
    }

    while(Result > 0 && _offs[Result - 1] >= beg) {
      Result--;
    }

    if(_offs[Result] < beg || _offs[Result] > end) {
      Result = -1;
    }

    return Result;
  }

}
