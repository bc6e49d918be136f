/*
 * Finds and counts beats in the current patient's beat list that match one search code, either a
 * beat label or, in single mode, a template morphology. The constructor derives the label and the
 * required morphology. search() then advances a cursor over the beats, with separate paths for
 * diary entries (57), long intervals (80), ST events (81), strips (83) and plain labels, and the
 * fill and total methods repeat it until it fails. searchAll builds a code-0 instance whose all()
 * tallies every category into counts and optional histogram rows, then searchInter adds the
 * categories that are not plain labels.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.SigT;
import com.prinodex.share.H;
import com.prinodex.share.IntList;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.Parse;
import com.prinodex.share.S;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Bsrch {
  static final boolean _is0 =  Opt.optInstance.isEnhanced();
  /**
   * Beat records of the current patient, read at construction; every cursor in this class is an
   * index into this list.
   */
  private List<BeatFile.Record>  _big =  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
  /**
   * _search keeps the raw code and selects the path in search(); _label and _morph are what
   * isLabel() compares against.
   */
  private int _search, _morph, _label;
  private int _cur,  _twaveSubtract,_beatInterval;
  private int _stEventCur;
  private int _stripCur;
  private int _diaryCur;
  private int[] _diary;
  /**
   * When true, the code names a template morphology rather than a label, and matching ignores beat
   * labels.
   */
  private boolean _single;
  public static void searchAll() { searchAll(SigT._counts, SigT._hist);}
  Bsrch(Morph m, boolean single) {this(m.enumValue(), single);}
  public int total() { return total(0);}
  void setCur(int v) { _cur = v;}
  int getCur() {return _cur;}
  boolean isLabel() {return isLabel(_cur);}
  static void searchAll(int[] counts, int[][] hist){new Bsrch(0,false).all(counts, hist);}
  public Bsrch(int search, boolean single) {
    _search = search;
    _single = single;
    // Single mode fixes _label at 82, so the label-specific branches below and the diary setup do
    // not apply to it.
    if (_single) {
      _morph = search;
      _label = 82;
    } else {
      _morph = Morph.Unknown.enumValue();
      _label = search;
      // Label codes that imply a morphology set _morph; isLabel() only rejects on morphology when
      // _morph is Vent, so the Unknown default accepts any morphology.
      switch (search) {
        case 9:
        case 12:
        case 13:       _morph = Morph.Svent.enumValue();         break;
        case 11:       _morph = Morph.Aberrant.enumValue();      break;
        case 17:
        case 20:
        case 22:       _morph = Morph.Vent.enumValue();          break;
        case 40:       _morph = Morph.Norm.enumValue();          break;
        case 41:       _morph = Morph.Artifact.enumValue();      break;
        case 64:
        case 77:
        case 78:       _morph = Morph.Paced.enumValue();         break;
        default:                                                 break;
      }
    }
    // Code 0 (count everything through all()) and code 57 (diary search) both read _diary, so it
    // is built here.
    if (_label == 57 || _label == 0) setupDiary();
  }
  /**
   * Converts each diary line into a beat index, kept in diary-line order; a second call keeps the
   * first result.
   */
  private void setupDiary() {
    if (_diary != null)        return;
    IntList list = new IntList();
    List<String> diary = ApplicationModelWithPatient.model().getCurrentPatient().getDiaryLines();
    Iterator<String> it = diary.iterator();
    while  (it.hasNext()) {
      Parse p = new Parse(it.next());
      if (p.cnt() > 0) {
        // The first token is a time converted to an offset relative to recording start; lines
        // outside the recording are dropped.
        int off = Off.str2off(p.get(0)) - ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
        if (off > -1 && off < ApplicationModelWithPatient.model().getCurrentPatient().tot()._v) {
          int rec = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(off);
          // Looks at most ten records ahead, and never at the final record, for an event template
          // no more than 180 offset units after the diary time; if none is found, the beat at the
          // diary time is kept.
          int max = Math.min(rec + 10, _big.size() - 1);
          for (int ib = rec; ib < max; ib++) {
            BeatFile.Record r = _big.get(ib);
            if (r._off - off > 180) break;
            if (TemplFile.event(r._templateNo)) {
              rec = ib;
              break;
            }
          }
          list.add(new Integer(rec));
        }
      }
    }
    _diary = list.toArrayInt();
  }
  // Returns the number of found beats written into 'sort'
  public int fill(int[][] sort) {
    int Result = 0;
    // Rows of length 3 also receive the run length in column 2.
    boolean isRun = sort[0].length == 3;
    // All cursors restart, so each call returns the full result set; sort needs at least one row
    // per match, because no row bound is checked.
    _diaryCur = _stripCur  = _stEventCur =_cur = 0;
    while (search()) {
      int[] s = sort[Result];
      s[0] = _big.get(_cur)._off;
      switch (_label) {
        case 5:			s[1] = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().pauseLength(_cur); break;
        case 80:			s[1] = _beatInterval; break;
        // By default, column 1 is the offset gap to the previous beat, and 0 for beat 0.
        default:				{ int loc = (_cur < 1) ? 0 :_cur - 1;s[1] = s[0] - _big.get(loc)._off; break;}
      }
      if (isRun) {
        // Counts the beat itself plus the following beats with the same label; e.g. a match at 10,
        // with 11 and 12 matching and 13 not, gives 3.
        int beat = _cur + 1;
        while (beat < _big.size() && _big.get(beat)._label == _label) beat++;
        s[2] = beat - _cur;
      }
      Result++;
    }
    // Unused rows are set to Integer.MAX_VALUE in every column.
    for (int cnt = Result; cnt < sort.length; cnt++) Arrays.fill(sort[cnt], Integer.MAX_VALUE);
    return Result;
  }
  int fill(BeatFile.Record[] beats) {
    int Result = 0;
    // Stops when the array is full, so the result never exceeds beats.length; fewer matches than
    // slots triggers the warning.
    _diaryCur = _stripCur  = _stEventCur =_cur = 0;
    while (search() && Result < beats.length) beats[Result++] = _big.get(_cur);
    if (Result != beats.length)
        S.warn("Should never happen: "+Result+" "+beats.length);
    return Result;
  }
  /**
   * Counts matches from beatCur onward; unlike fill, it leaves the diary, strip and ST event
   * cursors where they are.
   */
  int total(int beatCur) {
    int Result = 0;
    for (_cur = beatCur; search();) Result++;
    return Result;
  }
  /**
   * Advances _cur to the next match and returns true, or returns false when the chosen source is
   * exhausted.
   */
  private boolean search() {
    boolean Result = false;
    // Takes the next diary beat at or after _cur and consumes that diary entry, so each entry
    // yields at most one match.
    if (_search == 57) {
      for (; _diaryCur < _diary.length; _diaryCur++) {
        if (_diary[_diaryCur] >= _cur) {
          Result = true;
          _cur = _diary[_diaryCur++];
          break;
        }
      }
    } else if (_search == 80) {
      // Interval search: off is the start offset of the current stretch and prev its first beat.
      int off = 0, prev = _cur;
      if (_cur < _big.size()) off = _big.get(_cur)._off;
      while (_cur < _big.size()) {
        // An artifact beat restarts the stretch at the following beat.
        if (ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(_big.get(_cur)) == Morph.Artifact) {
          prev = _cur + 1;
          if (prev < _big.size()) off = _big.get(prev)._off;
        } else if (_big.get(_cur)._off - off >= Off.S7P5._v) {
          Result = true;
          // Average beat spacing over the stretch; e.g. prev 5, a match at 9 and a span of 2000
          // give 500, which fill reports for code 80.
          _beatInterval = (_big.get(_cur)._off - off) / (_cur - prev);
          break;
        }
        _cur++;
      }
    } else if (_search == 81) {
      // Each call consumes one ST event time and moves to the first beat at or after it; _cur is
      // not reset here, so times are expected in ascending order.
      if (_stEventCur < ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile()._maxDevTime.length) {
        int off = ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile()._maxDevTime[_stEventCur++];
        while (_cur < _big.size()) {
          if (_big.get(_cur)._off >= off) {
            _cur = Math.max(_cur, 1);
            Result = true;
            break;
          }
          _cur++;
        }
      }
    } else if (_search == 83) {
      if (_stripCur < ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().recordCount()) {
        // get() loads the strip record that r() then returns, so these two calls must stay in this
        // order.
        ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().get(_stripCur++);
        int off = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().r()._off;
        while (_cur < _big.size()) {
          if (_big.get(_cur)._off >= off) {
            _cur = Math.max(_cur, 1);
            Result = true;
            break;
          }
          _cur++;
        }
      }
    } else {
      int beat;
      // labelNot() gives the first candidate after _cur, already past the rest of a run for
      // run-type labels.
      if ((beat = labelNot()) > 0 && beat < _big.size()) {
        _cur = beat;
        while (_cur > 0 && _cur < _big.size()) {
          if (isLabel(_cur)) {Result = true; break;}
          _cur++;
        }
      }
    }
    if (Result) ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().lastRecNo(_cur);
    return Result;
  }
  /**
   * Returns _cur + 1, or, for labels in H.Skips, the first index after the run of identical labels
   * that follows _cur, so a run matches once; skipped beats on the Twave template raise
   * _twaveSubtract.
   */
  private int labelNot() {
    int Result = _cur + 1;
    if (S.inInt(_label, H.Skips) > -1) {
      while (Result > 0 && Result < _big.size() && _big.get(Result)._label == _label) {
        if ((_big.get(Result)._templateNo == Morph.Twave.enumValue()))
          _twaveSubtract++;
        Result++;
      }
    }
    return Result;
  }
  /**
   * A beat is a pause when it is labelled 70 or sits on a pause template, unless its template
   * morphology is Artifact.
   */
  static boolean isPause(int label, int templateNo) {
    boolean Result = (label == 70 || TemplFile.pause(templateNo)) && ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(templateNo, -1) != Morph.Artifact;
    return Result;
  }
  /**
   * Index 0 and out-of-range indexes never match; code 0 matches every other beat.
   */
  boolean isLabel(int beatCur) {
    if (beatCur <= 0 ||beatCur >= _big.size()) return false;
    if (_label == 0) return true;
    int bLabel = _big.get(beatCur)._label;
    int templateNo = _big.get(beatCur)._templateNo;
    if (_single) {
      // Mask bits are removed before comparing; a search for Norm also accepts Svent templates.
      templateNo = TemplFile.unMask(templateNo);
      return (templateNo == _morph) || (templateNo == Morph.Svent.enumValue() && _morph == Morph.Norm.enumValue());
    } else {
      boolean found = _label == bLabel;
      if (!found) {
        switch (_label) {
          case 5:                     found = isPause(bLabel, templateNo); break;
          default:                    break;
        }
        // In enhanced mode, codes 64 and 66 also accept the two ExcludeWA labels each stands for,
        // the same mapping all() applies.
        if (_is0 && found == false) switch (_label) {
          case 64:
            found = bLabel == SigT.ExcludeWA[0] || bLabel == SigT.ExcludeWA[1]; break;
          case 66:
            found = bLabel == SigT.ExcludeWA[2] || bLabel == SigT.ExcludeWA[3]; break;
          default:
            break;
        }
      } else if (_label == 40 && beatCur > 0) {
        Morph morph = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(_big.get(beatCur - 1));
        found = morph != Morph.Svent && morph != Morph.Vent && morph != Morph.Artifact;
      }
      if (found) {
        int morph = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(templateNo, beatCur).enumValue();
        // Only a Vent requirement can reject a beat here, so codes 17, 20 and 22 need the beat's
        // morphology to be Vent.
        if (_morph == morph || _morph != Morph.Vent.enumValue()) return true;
      }
    }
    return false;
  }
  /**
   * Zeroes counts and hist, then walks beats from index 1 so each beat has a predecessor for the
   * RR histogram index; counts[0] holds the beat total and hist[0] the RR distribution.
   */
  private void all(int[] counts, int[][] hist) {
    int skipLabel = 0, hIndexSkip = 0, hIndex = 0;
    boolean isHist = hist != null;
    BeatFile.Record r;
    Arrays.fill(counts, 0);
    if (hist != null) {for (int ia = 0; ia < hist.length; ia++) {Arrays.fill(hist[ia], 0);}}
    for (int recNo = 1; recNo < _big.size(); recNo++) {
      r = _big.get(recNo);
      int label = r._label;
      int templateNo = r._templateNo;
      int bump2 = -1, bump1 = -1;
      counts[0]++;
      if (_is0 && S.inInt(label, SigT.ExcludeWA) > -1) {
        if (label == SigT.ExcludeWA[0] || label == SigT.ExcludeWA[1]) label = 64;
        else label = 66;
      }
      if (isHist) {
        hIndex = SigT.rr2ind(_big.get(recNo - 1)._off, r._off);
        hist[0][hIndex]++;
      }
      // A run of a skip label is counted once, when a beat with a different label ends it, using
      // the histogram index of the run's first beat.
      if (skipLabel != 0 && label != skipLabel) {
        counts[skipLabel]++;
        if (isHist) hist[skipLabel][hIndexSkip]++;
        skipLabel = 0;
        hIndexSkip = 0;
      }
      // Up to two categories per beat: bump1 from the label and bump2 for an additional pause or
      // event; e.g. label 70 on an event template adds to 5 and then to 57.
      if (label >= 1 && label <= 99) {
        if (S.inInt(label, H.Skips) > -1) {
          skipLabel = label;
          if (isHist && hIndexSkip == 0) hIndexSkip = hIndex;
        } else switch (label) {
          case 17:
            if (ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(templateNo, recNo) == Morph.Vent) bump1 = label;
            break;
          case 70:           bump1 = 5;  break;
          default:           bump1 = label; break;
        }
        // Labels 5 and 70 already count as pauses through bump1, and 57 counts through its own
        // label, so these are not added again.
        if (label != 5 && label != 70 && isPause(label, templateNo)) bump2 = 5;
        else if (label != 57 && TemplFile.event(templateNo)) bump2 = 57;
        // Duplicates are merged and a lone bump2 is promoted, so each distinct category is
        // incremented once.
        while (bump1 > -1 || bump2 > -1) {
          if (bump1 == bump2) bump2 = -1;
          else if (bump1 < 0) {
            bump1 = bump2;
            bump2 = -1;
          }
          counts[bump1]++;
          if (isHist) {
            // Pause beats are binned by the interval to the next beat rather than the previous
            // one.
            if (bump1 == 5 && recNo < _big.size() - 1) {
              hIndex = SigT.rr2ind(r._off, _big.get(recNo + 1)._off);
              hist[bump1][hIndex]++;
            } else hist[bump1][hIndex]++;
          }
        if (bump2 > -1) {bump1 = bump2; bump2 = -1;}
        else break;
        }
      }
    }
    searchInter(counts, hist);
  }
  /**
   * Adds what labels alone do not give: removes label-40 beats after Svent, Vent or Artifact, and
   * counts long intervals (80), ST events (81), strips (83) and diary entries (57).
   */
  private void searchInter(int[] counts, int[][] hist) {
    int recNo,  off = 0, prev = 0;
    Morph m;
    BeatFile.Record r;
    for (recNo = 0; recNo < _big.size(); recNo++) {
      r = _big.get(recNo);
      if (r._label == 40 && recNo > 0) {
        m = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(_big.get(recNo - 1));
        if (m == Morph.Svent || m == Morph.Vent || m == Morph.Artifact) {
          counts[40]--;
          if (hist != null) hist[40][SigT.bea2ind(recNo, recNo - 1)]--;
        }
      }
      // Same stretch rule as search() code 80, counting each point where a non-artifact beat lies
      // at least Off.S7P5 after the stretch start.
      if (ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().getMorph(r) == Morph.Artifact) {
        prev = recNo + 1;
        if (prev < _big.size()) off = _big.get(prev)._off;
      } else if (r._off - off >= Off.S7P5._v) {
        counts[80]++;
        if (hist != null) hist[80][SigT.bea2ind(recNo, prev)]++;
        prev = recNo;
        off = r._off;
      }
    }
    // ST event times are loaded on demand before use.
    if (ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile()._maxDevTime == null) ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile().getMaxDevTime();
    // recNo carries over between events, so each scan resumes where the previous one stopped;
    // times past the last beat add nothing.
    for (recNo = 1, off = 0; off < ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile()._maxDevTime.length; off++) {
      int t = ApplicationModelWithPatient.model().getCurrentPatient().getStEventFile()._maxDevTime[off];
      while (recNo < _big.size()) {
        if (_big.get(recNo)._off < t) recNo++;
        else {
          counts[81]++;
          if (hist != null) hist[81][SigT.bea2ind(recNo, recNo - 1)]++;
          break;
        }
      }
    }
    for (recNo = 1, off = 0; off < ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().recordCount(); off++) {
      ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().get(off);
      int t = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().r()._off;
      while (recNo < _big.size()) {
        if (_big.get(recNo)._off < t) recNo++;
        else {
          counts[83]++;
          if (hist != null) hist[83][SigT.bea2ind(recNo, recNo - 1)]++;
          break;
        }
      }
    }
    // Every diary entry counts, including entries that resolve to the same beat.
    counts[57] = _diary.length;
    if (hist != null) {
      Arrays.fill(hist[57], 0);
      for (off = 0; off < _diary.length; off++) {
        hist[57][SigT.bea2ind(_diary[off], Math.max(0, _diary[off] - 1))]++;
      }
    }
  }
}
