package com.prinodex.h4j;

import com.prinodex.share.Morph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** template morph and bin attributes */
public class BinD {

  /** single record */
  class Data {
  	private int _templ;
  	private int _bin;
  	private int _morph;
  	private int _beatCnt;
  	private int _off;
    int off() {
      return _off;
    }
    int bin() {
      return _bin;
    }
    int morph() {
      return _morph;
    }
    int templ() {
      return _templ;
    }
    int beatCnt() {
      return _beatCnt;
    }
    void setMorph(int morph) {
    	_morph = morph;
    }
    void decrBeatCnt() {
    	--_beatCnt;
    }
  }

  /** compare */
  static final CompSortData SortData = new CompSortData();
  /**
   * Orders by morph, then bin, then larger beat count first, then offset ascending.
   */
  static private class CompSortData implements Comparator<Data> {
    @Override
    public int compare(Data r1, Data r2) {
      int bin   = r1._bin  -r2._bin;
      int morph = r1._morph-r2._morph;
      int count = r1._beatCnt-r2._beatCnt;
      int off   = r1._off  -r2._off;
      if(morph!=0) return morph;
      if(bin!=0)   return bin;
    // larger count 1st
      if(count!=0) return -count;
      return off;
    }
  }

  /** current morph */
  private static int _curMorph;
  static int getMorph() {
  	return _curMorph;
  }

  /** current bin */
  private static int _curBin;
  static int getBin() {
  	return _curBin;
  }

  /** template count and beat count for morph */
  int[]numTempBeats(Morph m) {
  	return numTempBeats(m.enumValue());
  }

  /** template count and beat count for current morph */
  int[]numTempBeats() {
  	return numTempBeats(_curMorph);
  }

  /** count and sum beats for current bin */
  int[] numBinBeats() { return numBinBeats(_curBin); }

  /** current template */
  Data _cur;
  Data cur() {
  	return _cur;
  }
  Data cur(Data d) {
  	return _cur = d;
  }

  /** data pile */
  Data[] _d;
  Data[] data() {
  	return _d;
  }

  /** Constructor */
  BinD() {
    // Records 0 to 8 are not templates: 20 records give 11 templates (records 9 to 19), and 9 or
    // fewer give none.
    int recCnt = Math.max(0, ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().recordCount()-8-1);
    TemplFile.R r = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().r();
    _d = new Data[recCnt];
  // template records start at record 9
    for(int i=0, templ=9; i<_d.length; i++, templ++) {
      Data d = _d[i] = new Data();
      // get loads the record into the shared r, so its fields must be read after this call.
      ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().get(templ);
      d._templ   = templ;
      d._off     = r._offInit;
      d._beatCnt = r._beatCnt;
      d._bin     = r._bin;
      d._morph   = r._morph;
    }
    sort();
  }

  /** sort instance array */
  void sort() {
  	for(int i=0; i<_d.length; i++) {
  		Data d = _d[i];
  		// Beatless templates get morph 255 and bin 16, so they sort after every morph below 255
  		// and match no bin 0 to 15; templ -1 keeps templateNo from finding them for any
  		// non-negative number.
  		if(d._beatCnt<1) {
  		// mark templates without beats as invalid
    		d._templ = -1;
    		d._morph = 255;
    		d._bin   = 16;
    	}
  	}
  // by morph, bin, larger count first, then offset
    Arrays.sort(_d, SortData);
  }

  /** template count(first) and beats(second) in morph */
  int[] numTempBeats(int morph) {
    int[]Result = new int[2];
    for(int i=0; i<_d.length; i++)
  	  if(_d[i]._morph == morph) {
  	    Result[0]++;
  	    Result[1] += _d[i]._beatCnt;
  	  }
    return Result;
  }

  /** count(first), beats(second) and first offset(third) in bin of current morph */
  int[] numBinBeats(int bin) {
    // For an empty bin all three values are 0 and _cur is left as it was. Otherwise _cur becomes
    // the bin's first template, which after sort has the largest beat count.
    int[]Result = new int[3];
    for(int i=0; i<_d.length; i++)
  	  if(_d[i]._morph == _curMorph && _d[i]._bin == bin) {
  	  	if(Result[0]==0) {
  	  		_cur = _d[i];
  	  		Result[2] = _d[i]._off;
  	  	}
  	    Result[0]++;
  	    Result[1] += _d[i]._beatCnt;
  	  }
    return Result;
  }

  /** list of templates in current bin */
  Data[] binTemplates() {
    List<Data> Result = new ArrayList<Data>();
    for(int i=0; i<_d.length; i++)
  	  if(_d[i]._morph==_curMorph && _d[i]._bin==_curBin)
  	    Result.add(_d[i]);
    return Result.toArray(new Data[Result.size()]);
  }

  /** set template morph */
  void setMorph(int morph) {
  	// Picks the morph's first template, which after sort is in its lowest bin. With no template in
  	// the morph, the bin is 0 and _cur is null.
  	_curMorph = morph;
  	_curBin   = 0;
  	_cur      = null;
  	for(int i=0; i<_d.length; i++)
  	  if(_d[i]._morph == _curMorph) {
  	  	_cur = _d[i];
  	    _curBin = _d[i]._bin;
  			break;
  		}
  }
  /** set current bin and its first template */
  void setBin(int bin) {
  	// _cur stays null when the bin has no template in the current morph.
  	_curBin   = bin;
  	_cur      = null;
  	for(int i=0; i<_d.length; i++)
  	  if(_d[i]._morph == _curMorph && _d[i]._bin==bin) {
  	    _cur = _d[i];
  			break;
  		}
  }

  /** true if template number is in this instance
   * @param set - if true set morph and bin as cur*/
  boolean templateNo(int tempNo, boolean set) {
  	// Only the first match counts. With set false this is a pure lookup that changes no state.
  	boolean Result = false;
    for(int i=0; i<_d.length; i++)
     	if(_d[i]._templ==tempNo) {
     	  Result = true;
  	  	if(set) {
   	  		_cur = _d[i];
   	  		_curMorph = _d[i]._morph;
   	  		_curBin = _d[i]._bin;
     	  }
  	  	break;
  	  }
    return Result;
  }
}
