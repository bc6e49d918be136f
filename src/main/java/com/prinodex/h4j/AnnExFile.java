/*
 * Indexes the patient's variable-length file "ann1ex.dat". Each record has a 4-byte offset, a
 * 2-byte length that counts itself plus the data bytes, and then data made of zero-terminated text
 * fields. A length of 0 means no data. open makes two passes. The first checks lengths and counts
 * records, and the second builds _big with each offset, data position and missing flag. search
 * looks up a record by offset. ind2len loads a record's data into the shared _buf, and text and
 * annOld split that buffer into fields.
 */
package com.prinodex.h4j;

import com.prinodex.share.LEin;
import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.util.Arrays;
import java.util.Comparator;

public class AnnExFile extends HolterDataFile {
  static final SrchARG SrchArg = new SrchARG();
  static final int PosOff = 0;
  static final int PosLen = 4;
  static final int PosData = 6;
  int _bufLen;
  byte[] _buf = new byte[8192];
  R[] _big = new R[0];

  public AnnExFile(Patient patient) {
    super(patient, patient.getPatientFile("ann1ex.dat"), 1, 20);
    open();
  }

  static class R {
    final int _off;
    final int _dPos; // data position
    final boolean _missing;
    boolean _mkMatch;

    R(int off, int data, boolean missing) {
      this._off = off; 
      this._dPos = data;
      this._missing = missing;
    }
  }

  private static class SrchARG implements Comparator<R> {
    @Override
    public int compare(R o1, R o2) {
        return o1._off - o2._off;
      }
  }

  protected boolean open() {
    int pos;
    int len;
    int recCnt;
    int i;
    byte[] buf = new byte[16384];
    int off;

    if(Ann.isIni() == false) {
      return false;
    }

    S.working(true);

    if(super.open() == false) {
      return false;
    }

    ApplicationView.getInstance().getStatusBar().textNow(fname());

    try {
      LEin in = new LEin(fname());

      recCnt = 0;
      pos = 0;
      len = 2;

      while(pos < _length) {
        // After the first record, len+2 bytes cover the rest of the previous record's data (len-2)
        // and the next 4-byte offset, so the next readShort lands on the next length.
        in.read(buf, 0, len + 4 - 2);
        len = in.readShort();

        if(len == 0) {
          len = 2;
        }

        if(recCnt % 10000 == 0) {
          ApplicationView.getInstance().getStatusBar().textNow("" + recCnt);
        }

        // Any length that is too small, or that runs past the end of the file, aborts the load.
        if(len < 2 || len > _length || pos + len + 4 > _length) {
          S.debug("pos/len/recCnt: " + pos + "/" + len + "/" + recCnt);
          S.fatal("Corrupted file: " + fname());
          in.close();
          return false;
        }

        pos += len + 4;
        recCnt++;
      }

      in.close();

      in = new LEin(fname());
      _big = new R[recCnt];
      pos = 0;
      len = 2;

      for(i = 0; i < recCnt; i++) {
        in.read(buf, 0, len - 2); // seek to ofs
        off = in.readInt();
        len = in.readShort();

        // The data starts 6 bytes after the record start. A zero length is recorded as missing and
        // then treated as 2, so the record is skipped with no data.
        _big[i] = new R(off, pos + PosData, len == 0);

        if(len == 0) {
          len = 2;
        }

        if(pos % 10000 == 0) {
          ApplicationView.getInstance().getStatusBar().textNow(Off.toStrRel(off / 2));
        }

        pos += len + 4;
      }

      in.close();

      return true;
    }
    catch(Exception e) {
      S.err(e.toString());

      return false;
    }
  }

  void close() {
    if(AnnFind.t != null) {
      AnnFind.t.shutdown();
    }

    super.close();

    _big = new R[0];
  }

  int search(int off) {
    if(_big.length == 0) {
      return -1;
    }

    R srch = new R(off, 0, false);
    int Result;

    // This needs _big in ascending offset order, as the file stores it. A miss returns a negative
    // value.
    Result = Arrays.binarySearch(_big, srch, SrchArg);
    return Result;
  }

  int ind2len(int ind) {
    R r;
    int len;

    if(ind < 0 || ind > _big.length - 1 || _big[ind]._missing) {
      return 0;
    }

    r = _big[ind];

    if(ind < _big.length - 1) {
      // Example: a record at pos 0 with len 10 gives a dPos of 6, and the next record's dPos is
      // 20. So 20-6-6 gives 8 data bytes, which is len-2.
      len = _big[ind + 1]._dPos - r._dPos - PosData;
    }
    else {
      len = _length - r._dPos;
    }

    _bufLen = len;

    seekPos(r._dPos);
    read(_buf, 0, len);

    return len;
  }

  void dump(int ind) {
    int len = ind2len(ind);

    if(len == 0) {
      return;
    }

    S.dump(System.out, _buf, 0, len);
  }

  String []text(int ind) {
    String []Result;
    int len;
    int beg;
    int i;
    int n;

    len = ind2len(ind);

    if(len < 1) {
      return null;
    }

    Result = null;

    // There is one slot per AnnEcg._parm entry. Empty fields and fields past the last zero byte
    // stay null.
    Result = new String[AnnEcg._parm.length];

    n = 0;
    beg = 0;

    for(i = 0; i < len; i++) {
      if(_buf[i] == 0) {
        if(beg != i) {
          Result[n] = new String(_buf, beg, i - beg);
        }

        beg = i + 1;
        n++;

        if(n >= Result.length) {
          break;
        }

      }
    }

    return Result;
  }

  void annOld(int off, byte[] rows, int []parms) {
    int ind = search(off);
    int len;

    if(ind < 0 || (len = ind2len(ind)) < 1) {
      return;
    }

    int n = 0;
    int beg = 0;
    int pind = 0;

    for(int i = 0; i < len; i++) {
      if(_buf[i] == 0) {
        if(beg != i) {
          // Only fields whose number gives a non-negative S.inInt result are copied. At most 4
          // bytes go into slot pind*5 of rows.
          if ((pind = S.inInt(n, parms)) > -1) {
            System.arraycopy(_buf, beg, rows, pind * 5, Math.min(4, i - beg));
          }
        }

        beg = i + 1;
        n++;

        if(n >= AnnEcg._parm.length) {
          break;
        }

      }
    }
  }
}
