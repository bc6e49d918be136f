/*
 * Loads the patient's "marker.dat", whose records hold a little-endian int offset and a marker
 * byte. open clears Ann.t, builds a new Ann and stops unless Ann.data() succeeds. It then fills
 * _big and _off and sorts both by offset. Each R constructor looks up its offset in the current
 * patient's AnnExFile, stores that index, StateMissing or StateNone as its state, and sets
 * _mkMatch on a matching annex record. An annex file with no records gives every marker StateNone.
 */
package com.prinodex.h4j;

import com.prinodex.share.Off;
import com.prinodex.share.S;

import java.util.Arrays;
import java.util.Comparator;

public class AnnMkFile extends HolterDataFile {
  static final SrchARG SrchArg = new SrchARG();
  static final int PosOff = 0;
  static final int PosMarker = 4;
  static final int Rate = 360;
  static final int StateMissing = -1;
  static final int StateNone = -2;
  static final int RateDiv = 2;
  private R[] _big;
  private int [] _off;

  R []big() {
    return _big;
  }

  int []off() {
    return _off;
  }

  AnnMkFile() {
    super("marker.dat", 5, 20);
  }

  public AnnMkFile(Patient patient) {
    super(patient, patient.getPatientFile("marker.dat"), 5, 20);
    open();
  }

  public static class R {
    final int _off;
    final int _marker;
    final int _state;

    R(int off, int marker) {
      int ind;
      Patient currentPatient = ApplicationModelWithPatient.model().getCurrentPatient();

      ind = currentPatient.getAnnExFile().search(off);

      this._off = off;
      this._marker = marker;

      if(ind >= 0) {
        _state = currentPatient.getAnnExFile()._big[ind]._missing ? StateMissing : ind;
        currentPatient.getAnnExFile()._big[ind]._mkMatch = true;
      }
      else {
        _state = StateNone;
      }
    }

    boolean isEx() {
      return _state >= 0;
    }

    boolean isMissing() {
      return _state == StateMissing;
    }

    boolean isNone() {
      return _state == StateNone;
    }

  }

  @Deprecated
  private static class SrchARG implements Comparator<R> {
    @Override
    public int compare(R o1, R o2) {
      return o1._off - o2._off;
    }
  }

  @Override
  protected boolean open() {
    Ann.t = null;

    if(Ann.isIni() == false) {
      return false;
    }

    if (super.open()) {
      new Ann();

      if(Ann.data() == false) {
        return false;
      }

      int i;
      int marker;
      int off;
      int pos;
      byte[] tmp = new byte[_length];

      ApplicationView.getInstance().getStatusBar().textNow(fname());

      _big = new R[recordCount()];
      _off = new int[_big.length];

      read(tmp);
      closeIn();

      i = 0;
      pos = 0;

      while (i < _big.length) {
        off = S.le2int(tmp, pos + PosOff);
        marker = tmp[pos + PosMarker] & 0xff;
        // _off holds the raw offset divided by 2, while R keeps the raw offset. For example, 720
        // becomes 360.
        _off[i] = off / RateDiv;
        _big[i] = new R(off, marker);

        if (i % 10000 == 0) {
          ApplicationView.getInstance().getStatusBar().textNow(Off.toStrRel(_off[i]));
        }

        i++;
        pos += _recLen;
      }

      // Halving keeps the order, so after both sorts _off[i] still belongs to _big[i].
      Arrays.sort(_big, SrchArg);
      Arrays.sort(_off);
      ApplicationView.getInstance().getStatusBar().blank();
      return true;
    }
    else {
      return false;
    }
  }

  @Override
  void close() {
    if(AnnFind.t != null) {
      AnnFind.t.shutdown();
    }

    super.close();
  }

  /**
   * This only checks the record number and reads nothing.
   */
  int read(int recNo) {
    int Result;

    Result = recValid(recNo);

    if(Result != 0) {
      return Result;
    }

    return 0;
  }

  /**
   * The result is the first index at or after off, and only if that offset is below off+len-1;
   * otherwise it is -1. For example, with _off [100,200] and off 150, len 100 returns 1, but len
   * 50 returns -1 because 200 >= 199.
   */
  int search(int off, int len) {
    int end;
    int Result = Arrays.binarySearch(_off, off);

    if(Result < 0) {
      Result = -Result - 1;
    }

    end = Arrays.binarySearch(_off, off + len - 1);

    if(end < 0) {
      end = -end - 1;
    }

    if(Result >= _big.length || _off[Result] >= off + len - 1 || end > _big.length) {
      Result = -1;
    }

    return Result;
  }
}
