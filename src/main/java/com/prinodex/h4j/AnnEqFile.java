/*
 * Loads the patient's "ann1equ.dat" into memory and answers lookups by offset. open reads the
 * whole file at once. Each record yields a little-endian int offset and a short equation index,
 * stored as an R in _big and as a plain offset in _offs. Each index that falls inside Ann.t._equ
 * also adds one to that entry's _cnt. searchColor, pageColor and search binary-search _offs and
 * map hits to colors or record numbers. Nothing is sorted here, so these searches need the file to
 * hold records in ascending offset order.
 */
package com.prinodex.h4j;

import com.prinodex.share.S;

import java.awt.Color;
import java.util.Arrays;

public class AnnEqFile extends HolterDataFile {
  private R[] _big = new R[0];
  private R _r;
  private int []_offs = new int[0];
  private Color[] _colors;

  R []big() {
    return _big;
  }

  R r() {
    return _r;
  }

  int []offs() {
    return _offs;
  }

  public AnnEqFile(Patient patient) {
    super(patient, patient.getPatientFile("ann1equ.dat"), 20, 20);
    open();
  }

  public static class R {
    final int _off;
    final short _equ;

    R(int off, short equ) {
      this._off = off;
      this._equ = equ;
    }
  }

  @Override
  protected boolean open() {
    Ann.Equ [] equs;
    byte[] tmp;
    int i;
    int pos;
    int off;
    short equ;
    if(Ann.t == null) {
      S.working(false);
      return false;
    }

    if(super.open() && length() > 0) {
      equs = Ann.t._equ;
      tmp = new byte[_length];
      _big = new R[recordCount()];
      _offs = new int[_big.length];

      // There are two spare slots beyond the number of equations. searchColor collects at most
      // length-2 colors and always writes a null terminator after them.
      _colors = new Color[Ann.t._equ.length + 2];

      read(tmp);
      closeIn();

      i = 0;
      pos = 0;

      while(i < _big.length) {
        off = S.le2int(tmp, pos);
        equ = S.le2short(tmp, pos + 4);
        _offs[i] = off;
        _big[i] = new R(off, equ); 

        // Indexes outside Ann.t._equ are still stored, but they are not counted.
        if(equ > -1 && equ < equs.length) {
          equs[equ]._cnt++;
        }

        i++;
        pos += _recLen;
      }
    }

    S.working(false);
    // The result is false when Ann.t is null, the file does not open or the file is empty.
    return _big.length > 0;
  }

  void close() {
    super.close();
  }

  /**
   * A nonzero recValid code is returned unchanged. Otherwise _r points at that record and the
   * result is 0.
   */
  int read(int recNo) {
    int Result;

    Result = recValid(recNo);

    if(Result != 0) {
      return Result;
    }

    _r = _big[recNo];

    return 0;
  }

  Color []searchColor(int off) {
    int ind;
    int equ;
    int cnt;

    if(hasData() == false) {
      return null;
    }

    // Only an exact offset match yields colors.
    ind = Arrays.binarySearch(_offs, off);

    if(ind < 0) {
      return null;
    }

    equ = _big[ind]._equ;

    if(equ < 0 || equ >= Ann.t._equ.length) {
      return null;
    }

			cnt = 1;

    _colors[0] = Ann.t._equ[equ]._color;

    // When neighbours share the offset, the search walks back to the first of them and then
    // collects the color of each valid one. For example, with offsets [10,20,20,20,30] and off 20,
    // up to three colors are gathered.
    if((ind > 0 && _big[ind - 1]._off == off) || (ind < _big.length - 1 && _big[ind + 1]._off == off)) {
      while(ind > 0 && _big[ind - 1]._off == off) {
        ind--;
      }

      cnt = 0;

      while(ind < _big.length && _big[ind]._off == off && cnt < _colors.length - 2) {
        equ = _big[ind]._equ;

        if(equ > -1 && equ < Ann.t._equ.length) {
          _colors[cnt++] = Ann.t._equ[equ]._color;
        }

        ind++;
      }
    }

    // The null marks the end for callers. The same array is reused, so each call overwrites the
    // previous result.
    _colors[cnt] = null;

    return _colors;
  }

  int search(int beg, int end) {
    // The stored offsets are twice the caller's values, so both bounds are doubled.
    beg*=2;
    end*=2;

    // A miss gives -(insertion)-1, which is turned back into the insertion point. The loop
    // below steps back over entries that are still >= beg.
    int Result = Arrays.binarySearch(_offs, beg);

    if(Result < 0) {
      Result = -Result - 1;
    }

    if(Result >= _offs.length) {
      return -1;
    }

    while(Result > 0 && _offs[Result - 1] >= beg) {
      Result--;
    }

    // Example: with _offs [100,300] and beg..end doubled to 150..250, the insertion point is 1.
    // Since 300 > 250, the result is -1.
    if(_offs[Result] < beg || _offs[Result] > end) {
      Result = -1;
    }

    return Result;
  }

  Color pageColor(int off, int len) {
    int curOff;
    Color Result = null;
    int ind;

    if(hasData() == false) {
      return null;
    }

    off *= 2;
    len *= 2;

    // Math.abs of a miss gives the insertion point plus one. The loop then steps back while an
    // offset lies past off+len, and the result is the color of the first record found inside the
    // window, or null.
    ind = Math.abs(Arrays.binarySearch(_offs, off));

    if(ind >= _offs.length - 1) {
      ind = _offs.length - 1;
    }
    else if(ind + 1 < _offs.length - 1 && _offs[ind] < off) {
      ind++;
    }

    while(ind > -1) {
      if((curOff = _offs[ind]) >= off) {
        if(curOff > off + len) {
          ind--;
        }
        else {
          if(curOff >= off && _big[ind]._equ > -1 && _big[ind]._equ < Ann.t._equ.length) {
            Result = Ann.t._equ[_big[ind]._equ]._color;
          }

          break;
        }
      }
      else {
        break;
      }
    }

    return Result;
  }

}
