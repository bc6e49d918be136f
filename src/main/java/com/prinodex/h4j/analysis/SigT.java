/*
 * Lists the event types that can be browsed in the critical events window and keeps the static
 * search state for the selected one. The static block filters Types by the active feature flags
 * into T, assigning each kept type its combo index and display text. setT makes a type current and
 * has its reSearch fill the sort array with rows of offset and RR value (three columns for run
 * types) and sort it. _rrInd then points at a bucket of the type's 450-bin histogram in _hist.
 * setAll moves the global current offset to a chosen row. relabel and relabelDone keep _counts,
 * _hist and the window's type counts in step after a relabel.
 */
package com.prinodex.h4j.analysis;

import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.Bar;
import com.prinodex.h4j.BeatFile;
import com.prinodex.h4j.Bsrch;
import com.prinodex.h4j.Opt;
import com.prinodex.h4j.Undo;
import com.prinodex.share.Feature;
import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SigT {
   private static final int SortRR_ = 0;
   private static final int SortTime_ = 1;
   private static final int Sort24_ = 2;
   static final Sort1 SortRR = new Sort1(SortRR_);
   static final Sort1 SortTime = new Sort1(SortTime_);
   static final Sort1 Sort24 = new Sort1(Sort24_);
   static final int NumSecs = 5;
   static final int PerSec = 90;
   static final int NSamps = 2;
   /**
    * Counts SigT constructions; because it is declared before Types, the entries get _enumValue 0,
    * 1, 2 and so on in declaration order.
    */
   static int _cnt;
   static final int[] Exclude1 = {23, 24, 25, 19, 11, 8, 58, 94, 83};
   static final int[] RelIgnore = {0, 80, 81, 83};
   public static final int[] Rel1 = {17, 9, 94};
   public static final int[] ExcludeWA = {78, 77, 65, 67};
   static final int[] ExcludeWA1 = {80};
   static final int[] Tiny = {81, 83};
   static final int[] LargeCounts = {41, 40, 0};

   static SigT[] Types = {
         new SigT(17, "Vpb"),
         new SigT(94, "EarlyVpb"),
         new SigT(20, "VpbPr"),
         new SigT(22, "Vtac"),
         new SigT(23, "Bijm"),
         new SigT(24, "Trij"),
         new SigT(25, "Quad"),
         new SigT(19, "Ront"),
         new SigT(9, "Svpb"),
         new SigT(12, "SvpbPr"),
         new SigT(13, "Svt"),
         new SigT(11, "AberrantSvpb"),
         new SigT(81, "StEvents"),
         new SigT(5, "Pause"),
         new SigT(64, "PaceV"),
         new SigT(78, "PaceA"),
         new SigT(77, "PaceAV"),
         new SigT(66, "SenseFailure"),
         new SigT(65, "CaptureFailure"),
         new SigT(67, "Inhibition"),
         new SigT(57, "Event"),
         new SigT(8, "Sinary"),
         new SigT(58, "Unknown"),
         new SigT(80, "Interval"),
         new SigT(83, "SavedStrips"), 
         new SigT(41, "Artifact"),
         new SigT(40, "Normal"),
         new SigT(0, "All"),
   };
   static final Comparator<int[]> CmpRR = new CmpRR_();
   static final Comparator<int[]> CmpTime = new CmpTime_();
   static final Comparator<int[]> CmpRuns = new CmpRuns_();
   static final SigT[] T;
   private static int[][] _sort;
   private static int[][] _runs;
   private static int[] _undoRR;
   public static SigT _cur;
   /**
    * Indexed by label, so every label used must be below 100; each label owns one _hist row of 450
    * buckets.
    */
   public static int[] _counts = new int[100];
   public static int[][] _hist = new int[_counts.length][450];
   static int[] _rr;
   public static int _rrInd;
   public static int _sortInd;
   static Bsrch _bsrch;
   static List<BeatFile.Record> _beats;
   final String _id;
   public final int _label;
   final int _enumValue;
   int _comboInd;
   private String _text;

   public static int rr2ind(final int o1, final int o2) {
      return rr2ind(o2 - o1);
   }

   static int indCount() {
      return _rr[_rrInd];
   }

   public static int count() {
      return _counts[_cur._label];
   }

   static boolean empty() {
      return count() < 1;
   }

   /**
    * Run types use the three-column _runs array and all others use _sort, so _cur must be set
    * before any caller reads rows.
    */
   public static int[][] s() {
      return _cur.isRun() ? _runs : _sort;
   }

   public static int[] undoRR() {
      return _undoRR;
   }

   public boolean relabelIgnore() {
      return S.inInt(_label, RelIgnore) > -1;
   }

   boolean isTiny() {
      return S.inInt(_label, Tiny) > -1;
   }

   boolean isLargeCounts() {
      return S.inInt(_label, LargeCounts) > -1;
   }

   int enumValue() {
      return _enumValue;
   }

   public int label() {
      return _label;
   }

   int comboInd() {
      return _comboInd;
   }

   String id() {
      return _id;
   }

   String text() {
      return _text;
   }

   void setHome() {
      setAll(0);
   }

   public boolean isRun() {
      return H.isRun(_label);
   }

   static {
      final List<SigT> list = new ArrayList<>();
      final boolean isWA = Feature.CRITICAL_EVENTS_20_TYPES.isActive();
      final String[] wa = {"PaceV", "SenseFailure"};

      // In the basic option the arrays start with one row; sortFill enlarges them when a type
      // needs more.
      if (Opt.optInstance.isBasic()) {
         _sort = new int[1][2];
         _runs = new int[1][3];
         _undoRR = new int[1];
      } else {
         _sort = new int[128000][2];
         _runs = new int[8192][3];
         _undoRR = new int[32];
      }

      final Set<Integer> excludes = new HashSet<>();
      // The 14-type feature excludes all three lists. The 20-type feature excludes only Exclude1
      // minus label 11, and is never consulted when the 14-type flag is active. With neither flag,
      // nothing is excluded.
      if (Feature.CRITICAL_EVENTS_14_TYPES.isActive()) {
         for (final int i : Exclude1) {
            excludes.add(i);
         }
         for (final int i : ExcludeWA) {
            excludes.add(i);
         }
         for (final int i : ExcludeWA1) {
            excludes.add(i);
         }
      } else if (Feature.CRITICAL_EVENTS_20_TYPES.isActive()) {
         for (final int i : Exclude1) {
            excludes.add(i);
         }
         excludes.remove(11);
      }

      for (int index = 0; index < Types.length; index++) {
         final SigT t = Types[index];
         final int label = t._label;
         final String pref = "Bar.Type." + t._id;
         // types excluded for the active feature set are not offered
         if (excludes.contains(label)) {
            continue;
         }
         t._text = Symbol.ensureSymbol(pref).getText();
         // With the 20-type feature, PaceV and SenseFailure read the ".wa" variant of their symbol
         // text instead.
         if (isWA) {
            for (int w = 0; w < wa.length; w++) {
               if (t._id.equalsIgnoreCase(wa[w])) {
                  t._text = Symbol.ensureSymbol(pref + ".wa").getText();
                  break;
               }
            }
         }
         list.add(t);
      }
      T = list.toArray(new SigT[list.size()]);
      // Excluded types keep the -1 set in the constructor, and getLabel returns null for their
      // labels.
      for (int index = 0; index < T.length; index++) {
         T[index]._comboInd = index;
      }
   }

   SigT(final int label, final String id) {
      _label = label;
      _id = id;
      _enumValue = _cnt++;
      _comboInd = -1;
   }

   /**
    * Orders by column 1, then by offset in column 0, both ascending.
    */
   private static class CmpRR_ implements Comparator<int[]> {

      @Override
      public int compare(final int[] o1, final int[] o2) {
         final int[] first = o1;
         final int[] second = o2;
         int diff = first[1] - second[1];
         if (diff == 0) {
            diff = first[0] - second[0];
         }
         return diff;
      }
   }

   private static class CmpTime_ implements Comparator<int[]> {

      @Override
      public int compare(final int[] o1, final int[] o2) {
         final int[] first = o1;
         final int[] second = o2;
         final int diff = first[0] - second[0];
         return diff;
      }
   }

   /**
    * Orders by column 2 descending and puts rows holding Integer.MAX_VALUE there last; ties fall
    * back to column 0. For first[2] = MAX_VALUE and second[2] = 5 the result is 1, so first sorts
    * after.
    */
   private static class CmpRuns_ implements Comparator<int[]> {

      @Override
      public int compare(final int[] o1, final int[] o2) {
         final int[] first = o1;
         final int[] second = o2;
         int diff;
         if (first[2] != Integer.MAX_VALUE && second[2] != Integer.MAX_VALUE) {
            diff = second[2] - first[2];
         } else {
            diff = first[2] == second[2] ? 0 : second[2] == Integer.MAX_VALUE ? -1 : 1;
         }
         if (diff == 0) {
            diff = first[0] - second[0];
         }
         return diff;
      }
   }

   /**
    * Undo reverses the sign. The target label comes from the undo morph, or from the lower panel
    * when rel123 is set. For example, moving one event from label 17 to 9 in bucket 40 takes 1
    * from _hist[17][40] and adds 1 to _counts[9] and _hist[9][40]. The source count itself is
    * refreshed later in relabelDone.
    */
   public static void relabel(final boolean isUndo, final int rrInd) {
      final Undo undo = Bar.rel().getUndo();
      final int cnt = isUndo ? -1 : 1;
      int label = undo._morph.label();
      if (Bar.rel().rel123() > -1) {
         label = CriticalEventsWindow.t.pane1().newLabel();
      }
      // Types in RelIgnore keep their histogram unchanged here; relabelDone rebuilds everything
      // for them.
      if (!_cur.relabelIgnore()) {
         _hist[_cur._label][rrInd] -= cnt;
      }
      _counts[label] += cnt;
      _hist[label][rrInd] += cnt;
   }

   static SigT getLabel(final int label) {
      SigT Result = null;
      for (int index = 0; index < T.length; index++) {
         if (T[index]._label == label) {
            Result = T[index];
            break;
         }
      }
      return Result;
   }

   static int t2ind(final SigT t) {
      int Result = -1;
      for (int index = 0; index < T.length; index++) {
         if (T[index] == t) {
            Result = index;
            break;
         }
      }
      return Result;
   }

   static void setAllCounts() {
      for (int index = 0; index < T.length; index++) {
         CriticalEventsWindow.t.setTypeCount(index, _counts[T[index]._label]);
      }
   }

   /**
    * Halves the absolute offset and caps the result at the last bucket: 300 gives 150, and 1000
    * gives 500, capped to 449.
    */
   public static int rr2ind(final int off) {
      final int Result = Math.min(Math.abs(off) / 2, _hist[0].length - 1);
      return Result;
   }

   public static int bea2ind(final int beat1, final int beat2) {
      // At least one beat, so equal indexes cannot divide by zero. Beats 10 and 14 at offsets 1000
      // and 2600 give 1600 / (2 * 4) = 200.
      final int nBeats = Math.max(Math.abs(beat2 - beat1), 1);
      final int off1 = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().off(beat1);
      final int off2 = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().off(beat2);
      final int Result = Math.min(Math.abs(off2 - off1) / (2 * nBeats), _hist[0].length - 1);
      return Result;
   }

   static void setT(final SigT t, final int sort) {
      _cur = t;
      _cur.reSearch(sort);
   }

   /**
    * sortFill runs on _cur, so this should already be the current type, as setT arranges.
    */
   public void reSearch(final int sort) {
      _rr = _hist[_label];
      _bsrch = new Bsrch(_label, false);
      _beats = ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().big();
      _cur.sortFill(sort);
   }

   void sortFill(final int sort) {
      int[][] ss = s();
      // count() still holds the previous search's total. The array is regrown when fewer than 10
      // spare rows remain, with 2048 extra rows for runs and 16384 for other types.
      if (ss.length < count() + 10) {
         if (isRun()) {
            ss = _runs = new int[count() + 2048][3];
         } else {
            ss = _sort = new int[count() + 16384][2];
         }
      }
      _counts[_label] = _bsrch.fill(ss);
      resort(sort);
   }

   void resort(final int sort) {
      Comparator<int[]> comp = null;
      // Sort24 always orders by time. SortTime uses the run comparator for run types, and any
      // other value goes to S.fatal.
      switch (sort) {
      case SortRR_:
         comp = CmpRR;
         break;
      case SortTime_:
         comp = isRun() ? CmpRuns : CmpTime;
         break;
      case Sort24_:
         comp = CmpTime;
         break;
      default:
         S.fatal("" + sort);
         break;
      }
      Arrays.sort(s(), comp);
   }

   boolean setInd(final int off, final boolean set) {
      final int[][] ss = s();
      boolean Result = false;
      // The scan stops at the array end or at the first row whose offset column is
      // Integer.MAX_VALUE.
      for (int iS = 0, val, len = ss.length; iS < len && (val = ss[iS][0]) != Integer.MAX_VALUE; iS++) {
         if (val == off) {
            Result = true;
            if (set) {
               setAll(iS);
            }
            break;
         }
      }
      return Result;
   }

   /**
    * Selects the row, its RR bucket and the global current offset together, so these three never
    * disagree.
    */
   void setAll(final int ind) {
      final int[] sort = s()[ind];
      _sortInd = ind;
      _rrInd = rr2ind(sort[1]);
      Off._cur.set(sort[0]);
   }

   void setRR(final int ind) {
      final int[][] ss = s();
      // Picks the first row, in the current sort order, whose RR falls in bucket ind; if no row
      // matches, nothing changes.
      for (int iS = 0, len = ss.length; iS < len && ss[iS][0] != Integer.MAX_VALUE; iS++) {
         if (rr2ind(ss[iS][1]) == ind) {
            setAll(iS);
            break;
         }
      }
   }

   /**
    * Each constructor stores its value in _last, so after class setup it holds Sort24's value, 2.
    */
   static final class Sort1 {
      static int _last;
      final int _enumValue;

      private Sort1(final int enumValue) {
         _enumValue = enumValue;
         _last = enumValue;
      }
   }

   public static void relabelDone(final boolean many) {
      // For ignored types the whole search and every type count are rebuilt, because relabel did
      // not update their histogram.
      if (_cur.relabelIgnore()) {
         Bsrch.searchAll();
         setAllCounts();
         _cur.reSearch(CriticalEventsWindow.sort());
         CriticalEventsWindow.t.setTypeRow(_cur._comboInd);
         return;
      }
      // For many relabels the count comes from the existing search's total instead of a new
      // search.
      if (many) {
         _counts[_cur._label] = _bsrch.total();
      } else {
         _cur.reSearch(CriticalEventsWindow.sort());
      }
      CriticalEventsWindow.t.setTypeCount(_cur._comboInd, _counts[_cur._label]);
      CriticalEventsWindow.t.setTypeRow(_cur._comboInd);
      // The target type is looked up the same way relabel chose it. It is null when that label is
      // excluded from T, and then only the current row is updated.
      SigT add = getLabel(Bar.rel().getUndo()._morph.label());
      if (Bar.rel().rel123() > -1) {
         add = getLabel(CriticalEventsWindow.t.pane1().newLabel());
      }
      if (add != null) {
         CriticalEventsWindow.t.setTypeCount(add._comboInd, _counts[add._label]);
      }
   }
}
