/*
 * Defines a fixed set of hourly summary columns and groups them into named column tables. Each
 * column has a sequential index, a value kind, and a flag for whether it gets a total. init picks
 * which tables appear, and with what labels, from option, feature and patient-file checks. read
 * loads every hour record of the current patient into the shared grid _obj, one row per hour plus
 * a final totals row, with each column stored at its constant's _index; totals then fills that
 * last row. getTableValue turns a grid cell into a value for display, so read must run before it
 * is used.
 */
package com.prinodex.h4j;

import com.prinodex.share.Feature;
import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.Variation;
import com.prinodex.share.symbol.Symbol;

import java.util.ArrayList;
import java.util.List;

public class Hin {
  /**
   * Value kinds for _type: only Fint cells are range-checked in read, and Fint and Fchar integers
   * pass through getTableValue unformatted.
   */
  static final int Fint = 0;
  static final int Fchar = 1;

  /**
   * Offset kinds: getTableValue formats FoffRel with Off.toStrRel and FoffAbs with Off.toStr.
   */
  static final int FoffRel = 1;
  static final int FoffAbs = 2;

  /**
   * Next free column index; once all constants exist it equals the width of every _obj row.
   */
  private static int enumCount = 0;

  final int _index;
  final int _type;
  final String _desc;
  /**
   * When false, totals puts an empty string in the totals row instead of a sum.
   */
  final boolean _total;

  /**
   * Holds every constant in creation order, so position i holds the constant whose _index is i;
   * read copies it into _hins and then drops it.
   */
  static List<Hin> _all = new ArrayList<Hin>(50);

  static final Hin AtrialPace = new Hin("AtrialPace", Fint, true);
  static final Hin BeatsTot = new Hin("BeatsTot", Fint, true);
  static final Hin BigRun1024 = new Hin("BigRun1024", Fint, true);
  static final Hin BigRun25 = new Hin("BigRun25", Fint, true);
  static final Hin BigRun3 = new Hin("BigRun3", Fint, true);
  static final Hin BigRun49 = new Hin("BigRun49", Fint, true);
  static final Hin BigRunTot = new Hin("BigRunTot", Fint, true);
  static final Hin BradyBeats = new Hin("BradyBeats", Fint, true);
  static final Hin CaptureFailPace = new Hin("CaptureFailPace", Fint, true);
  static final Hin Comment = new Hin("Comment", Fchar, false); // no totals calc
  static final Hin EarlyVpb = new Hin("EarlyVpb", Fint, true);
  static final Hin HrAvg = new Hin("HrAvg", Fint, true);
  static final Hin HrMax = new Hin("HrMax", Fint, true);
  static final Hin HrMin = new Hin("HrMin", Fint, true);
  static final Hin InhibitPace = new Hin("InhibitPace", Fint, true);
  static final Hin Multiform = new Hin("Multiform", Fint, true);
  static final Hin PaceBeats = new Hin("PaceBeats", Fint, true);
  static final Hin Pauses = new Hin("Pauses", Fint, true);
  static final Hin Ront = new Hin("Ront", Fint, true);
  static final Hin RrVar50ms = new Hin("RrVar50ms", Fint, true);
  static final Hin RrVarCount = new Hin("RrVarCount", Fint, true);
  static final Hin SenseFailPace = new Hin("SenseFailPace", Fint, true);
  static final Hin Srun10g = new Hin("Srun10g", Fint, true);
  static final Hin Srun10gBeats = new Hin("Srun10gBeats", Fint, true);
  static final Hin Srun10l = new Hin("Srun10l", Fint, true);
  static final Hin Srun10lBeats = new Hin("Srun10lBeats", Fint, true);
  static final Hin Srun3g = new Hin("Srun3g", Fint, true);
  static final Hin Srun3l = new Hin("Srun3l", Fint, true);
  static final Hin Srun4g = new Hin("Srun4g", Fint, true);
  static final Hin Srun4l = new Hin("Srun4l", Fint, true);
  static final Hin Srun5g = new Hin("Srun5g", Fint, true);
  static final Hin Srun5l = new Hin("Srun5l", Fint, true);
  static final Hin Srun69g = new Hin("Srun69g", Fint, true);
  static final Hin Srun69gBeats = new Hin("Srun69gBeats", Fint, true);
  static final Hin Srun69l = new Hin("Srun69l", Fint, true);
  static final Hin Srun69lBeats = new Hin("Srun69lBeats", Fint, true);
  static final Hin SumDiffSq = new Hin("SumDiffSq", Fint, true);
  static final Hin SumRr = new Hin("SumRr", Fint, true);
  static final Hin SumRrSqHi = new Hin("SumRrSqHi", Fint, true);
  static final Hin SumRrSqLo = new Hin("SumRrSqLo", Fint, true);
  static final Hin SvpbAberrant = new Hin("SvpbAberrant", Fint, true);
  static final Hin SvpbOne = new Hin("SvpbOne", Fint, true);
  static final Hin SvpbPr = new Hin("SvpbPr", Fint, true);
  static final Hin SvpbTot = new Hin("SvpbTot", Fint, true);
  static final Hin SvtBeats = new Hin("SvtBeats", Fint, true);
  static final Hin SvtRuns = new Hin("SvtRuns", Fint, true);
  static final Hin TachyBeats = new Hin("TachyBeats", Fint, true);
  /**
   * FoffAbs columns such as this keep raw integer offsets in _obj and are formatted only when
   * getTableValue reads them.
   */
  static final Hin TimeAnal = new Hin("TimeAnal", FoffAbs, true);
  /**
   * TimeBeg is Fchar but read stores an Integer for it and it is flagged for totals, so totals
   * sums it like a count.
   */
  static final Hin TimeBeg = new Hin("TimeBeg", Fchar, true);
  static final Hin TimeBrady = new Hin("TimeBrady", FoffAbs, true);
  static final Hin TimeTachy = new Hin("TimeTachy", FoffAbs, true);
  static final Hin VentPace = new Hin("VentPace", Fint, true);
  static final Hin VpbOne = new Hin("VpbOne", Fint, true);
  static final Hin VpbPr = new Hin("VpbPr", Fint, true);
  static final Hin VpbTot = new Hin("VpbTot", Fint, true);
  static final Hin Vrun10g = new Hin("Vrun10g", Fint, true);
  static final Hin Vrun10gBeats = new Hin("Vrun10gBeats", Fint, true);
  static final Hin Vrun10l = new Hin("Vrun10l", Fint, true);
  static final Hin Vrun10lBeats = new Hin("Vrun10lBeats", Fint, true);
  static final Hin Vrun3g = new Hin("Vrun3g", Fint, true);
  static final Hin Vrun3l = new Hin("Vrun3l", Fint, true);
  static final Hin Vrun4g = new Hin("Vrun4g", Fint, true);
  static final Hin Vrun4l = new Hin("Vrun4l", Fint, true);
  static final Hin Vrun5g = new Hin("Vrun5g", Fint, true);
  static final Hin Vrun5l = new Hin("Vrun5l", Fint, true);
  static final Hin Vrun69g = new Hin("Vrun69g", Fint, true);
  static final Hin Vrun69gBeats = new Hin("Vrun69gBeats", Fint, true);
  static final Hin Vrun69l = new Hin("Vrun69l", Fint, true);
  static final Hin Vrun69lBeats = new Hin("Vrun69lBeats", Fint, true);
  static final Hin VtBeats = new Hin("VtBeats", Fint, true);
  static final Hin VtRuns = new Hin("VtRuns", Fint, true);
  static final Hin PacePct = new Hin("PacePct", Fint, true);
  static final Hin PaceAV = new Hin("PaceAV", Fint, true); // can be negative

  // local use
  static final Hin OxiDummy = new Hin("0", Fchar, false);
  /**
   * Both dummies carry the description "0" and read never fills them, so their hour cells stay
   * null; totals writes only an empty string into their totals cell.
   */
  static final Hin MedDummy = new Hin("0", Fchar, false);
  static final Hin EventsAF = new Hin("EventsAF", Fint, true);
  static final Hin TimeAF = new Hin("TimeAF", FoffAbs, true);

  /**
   * Column tables give the columns of one view in display order; init pairs each one with a label.
   */
  static final Hin[] TableGen = { HrMin, HrAvg, HrMax, BeatsTot, TimeAnal,
      SvpbTot, VpbTot, Pauses, Comment, };

  /**
   * Used for the general view under the basic option; it leaves out Pauses and Comment.
   */
  static final Hin[] TableGenOxiM2 = { HrMin, HrAvg, HrMax, BeatsTot,
      TimeAnal, SvpbTot, VpbTot, };

  static final Hin[] TableSup = { BeatsTot, TimeAnal, SvpbTot, SvpbOne,
      SvpbPr, SvtRuns, SvtBeats, SvpbAberrant, };

  static final Hin[] TableVen0 = { BeatsTot, TimeAnal, VpbTot, VpbOne, VpbPr,
      VtRuns, VtBeats, Ront, };

  static final Hin[] TableVen1 = { BeatsTot, TimeAnal, VpbTot, EarlyVpb,
      VpbOne, VpbPr, VtRuns, VtBeats, Ront, };

  /**
   * Chosen once during class initialisation, so a later change to Variation.BASIC does not switch
   * the ventricular view.
   */
  static final Hin TableVen[] = Variation.BASIC.isSelected() ? TableVen0
      : TableVen1;

  static final Hin[] TablePace = { BeatsTot, TimeAnal, PaceBeats, AtrialPace,
      VentPace, PaceAV, SenseFailPace, CaptureFailPace, InhibitPace, PacePct,
      };

  static final Hin[] TableSrun = { Srun3l, Srun4l, Srun5l, Srun69l, Srun10l,
      Srun3g, Srun4g, Srun5g, Srun69g, Srun10g, EventsAF,
      TimeAF };

  static final Hin[] TableVrun = { Vrun3l, Vrun4l, Vrun5l, Vrun69l, Vrun10l,
      Vrun3g, Vrun4g, Vrun5g, Vrun69g, Vrun10g, };

  static final Hin[] TableBra = { BeatsTot, TimeAnal, BradyBeats, TimeBrady,
      TachyBeats, TimeTachy, };

  static final Hin[] TableBig = { BeatsTot, TimeAnal, BigRunTot, BigRun3,
      BigRun49, BigRun1024, BigRun25, };

  /**
   * Has no columns, yet init still lists it under the St label, adding a suffix when the ST event
   * file has no records.
   */
  public static final Hin TableSt[] = {};/* empty array */

  static final Hin[] TableOxiSatHr = { OxiDummy, };

  static final Hin[] TableOxiSat = { OxiDummy, };

  static final Hin[] TableOxiHr = { OxiDummy, };

  static final Hin[] TableOxiDesat = { OxiDummy, };

  static final Hin[] TableMed0 = { MedDummy, };

  static final Hin[] TableMed1 = { MedDummy, };

  static final Hin[] TableMed2 = { MedDummy, };

  static final Hin[] TableMed3 = { MedDummy, };

  static final Hin[] TableMed4 = { MedDummy, };

  static final Hin[] TableMed5 = { MedDummy, };

  static final Hin[] TableMed6 = { MedDummy, };

  static final Hin[] TableMed7 = { MedDummy, };

  static final Hin[] TableMed8 = { MedDummy, };

  static final Hin[] TableMed9 = { MedDummy, };

  /**
   * Indexed by the med number 0 to 9 that init tests against Ann.t.table(i).
   */
  static final Hin TableMed[][] = { TableMed0, TableMed1, TableMed2,
      TableMed3, TableMed4, TableMed5, TableMed6, TableMed7, TableMed8,
      TableMed9, };

  /**
   * Labels produced by init; _tables holds the matching column table at the same position.
   */
  static String[] _list;

  static Hin[][] _tables;

  static Hin[] _hins;

  /**
   * Rows are hours and columns are Hin indexes; the last row holds totals. Cells are Integer,
   * String or null.
   */
  static Object _obj[][];

  /**
   * Each construction claims the next index and registers itself, so a constant's _index is both
   * its position in _all and its column in _obj.
   */
  private Hin(String desc, int type, boolean total) {
    _index = enumCount++;
    _type = type;
    _desc = desc;
    _total = total;
    _all.add(this);
  }

  /**
   * Labels are Symbol texts under the key prefix "Hour.List."; every label is added together with
   * its table, and keeping those two add calls paired keeps _list[i] matched to _tables[i]. The
   * empty argument is appended to the St label when no ST records exist.
   */
  static void init(String empty) {
    List<Hin[]> tables = new ArrayList<Hin[]>();

    StrList list = new StrList();
    String pref = "Hour.List.";
    list.add(Symbol.ensureSymbol(pref + "Gen").getText());
    // The general view is always first.
    tables.add(Opt.optInstance.isBasic() ? TableGenOxiM2 : TableGen);

    Patient currentPatient = ApplicationModelWithPatient.model()
        .getCurrentPatient();
    if (!Opt.optInstance.isBasic()) {
      STeventFile stEventFile = currentPatient.getStEventFile();
      // st is the empty string when ST records exist and the caller's suffix otherwise.
      String st = stEventFile.recordCount() > 0 ? "" : empty;
      if (Feature.TABLES_FOR_ENHANCED.isActive()) {
        list.add(Symbol.ensureSymbol(pref + "Sup").getText());
        tables.add(TableSup);

        list.add(Symbol.ensureSymbol(pref + "Ven").getText());
        tables.add(TableVen);

        list.add(Symbol.ensureSymbol(pref + "St").getText() + st);
        tables.add(TableSt);

        list.add(Symbol.ensureSymbol(pref + "Pace").getText());
        tables.add(TablePace);
      }
      if (Feature.TABLES_FOR_PRO.isActive()) {
        list.add(Symbol.ensureSymbol(pref + "Srun").getText());
        tables.add(TableSrun);

        list.add(Symbol.ensureSymbol(pref + "Vrun").getText());
        tables.add(TableVrun);

        list.add(Symbol.ensureSymbol(pref + "Big").getText());
        tables.add(TableBig);

        list.add(Symbol.ensureSymbol(pref + "Bra").getText());
        tables.add(TableBra);
      }

    }

    // All four oximetry views are offered together, only when the oximetry file has data.
    if (currentPatient.getOxiFile().hasData()) {
      list.add(Symbol.ensureSymbol(pref + "Oxi0").getText());
      tables.add(TableOxiSatHr);

      list.add(Symbol.ensureSymbol(pref + "Oxi1").getText());
      tables.add(TableOxiSat);

      list.add(Symbol.ensureSymbol(pref + "Oxi2").getText());
      tables.add(TableOxiHr);

      list.add(Symbol.ensureSymbol(pref + "Oxi3").getText());
      tables.add(TableOxiDesat);
    }

    // Med views need Ann to report data, and each one also needs its table file to exist, so
    // missing numbers are skipped and no empty slot is left.
    if (Ann.data()) {
      for (int i = 0; i < TableMed.length; i++) {
        if (S.fileExists(Ann.t.table(i))) { // check if table found
          list.add(Symbol.ensureSymbol(pref + "Med." + i).getText());
          tables.add(TableMed[i]);
        }
      }
    }

    _list = list.toArrayS();

    // Sized from the label count; tables has the same length because each label was added with
    // exactly one table.
    _tables = new Hin[_list.length][];
    for (int i = 0; i < _list.length; i++)
      _tables[i] = tables.get(i);
  }

  /**
   * Non-Integer cells such as "***", an empty string, a comment or null are returned unchanged.
   * Integer cells are turned into text only for the two offset kinds; Fint and Fchar integers come
   * back as Integer.
   */
  static Object getTableValue(int recNo, Hin h) {
    Object result = _obj[recNo][h._index];
    if (!(result instanceof Integer))
      return result;
    int val = ((Integer) result).intValue();
    switch (h._type) {
      case FoffRel: {
        result = Off.toStrRel(val, 14);
        break;
      }
      case FoffAbs: {
        result = Off.toStr(val, 7);
        break;
      }
      default: {
        break;
      }
    }
    return result;
  }

  /**
   * Rebuilds _obj from the current patient's hour file on every call and finishes by computing
   * totals.
   */
  static void read() {
    Patient currentPatient = ApplicationModelWithPatient.model()
        .getCurrentPatient();
    HourFile hourFile = currentPatient.getHourFile();
    int recCnt = hourFile.recordCount();

    HourFile.R rec = hourFile.r();
    // _hins is built once and _all is released afterwards, so every Hin has to exist before the
    // first read.
    if (_hins == null) {
      _hins = _all.toArray(new Hin[_all.size()]);
      _all = null;
    }
    // One extra row is reserved for totals; with zero records the grid is only that totals row.
    _obj = new Object[recCnt + 1][enumCount];

    for (int i = 0; i < recCnt; i++) {
      // rec was obtained once before the loop and is read after each get(i), so its fields are
      // taken as those of record i.
      hourFile.get(i);

      _obj[i][TimeBeg._index] = new Integer(rec._timeBeg);
      _obj[i][HrMin._index] = new Integer(rec._hrMin);
      _obj[i][HrAvg._index] = new Integer(rec._hrAvg);
      _obj[i][HrMax._index] = new Integer(rec._hrMax);
      _obj[i][BeatsTot._index] = new Integer(rec._beatsTot);
      _obj[i][VpbTot._index] = new Integer(rec._vpbTot);
      _obj[i][VpbOne._index] = new Integer(rec._vpbOne);
      _obj[i][VpbPr._index] = new Integer(rec._vpbPr);
      _obj[i][VtRuns._index] = new Integer(rec._vtRuns);
      _obj[i][VtBeats._index] = new Integer(rec._vtBeats);
      _obj[i][Ront._index] = new Integer(rec._ront);
      _obj[i][Multiform._index] = new Integer(rec._multiform);
      _obj[i][TimeBrady._index] = new Integer(rec._timeBrady);
      _obj[i][BradyBeats._index] = new Integer(rec._bradyBeats);
      _obj[i][EarlyVpb._index] = new Integer(rec._earlyVpb);
      _obj[i][Pauses._index] = new Integer(rec._pauses);
      _obj[i][TimeAnal._index] = new Integer(rec._timeAnal);

      _obj[i][Vrun3l._index] = new Integer(rec._vrun3l);
      _obj[i][Vrun3g._index] = new Integer(rec._vrun3g);
      _obj[i][Vrun4l._index] = new Integer(rec._vrun4l);
      _obj[i][Vrun4g._index] = new Integer(rec._vrun4g);
      _obj[i][Vrun5l._index] = new Integer(rec._vrun5l);
      _obj[i][Vrun5g._index] = new Integer(rec._vrun5g);
      _obj[i][Vrun69l._index] = new Integer(rec._vrun69l);
      _obj[i][Vrun69lBeats._index] = new Integer(rec._vrun69lBeats);
      _obj[i][Vrun69g._index] = new Integer(rec._vrun69g);
      _obj[i][Vrun69gBeats._index] = new Integer(rec._vrun69gBeats);
      _obj[i][Vrun10l._index] = new Integer(rec._vrun10l);
      _obj[i][Vrun10lBeats._index] = new Integer(rec._vrun10lBeats);
      _obj[i][Vrun10g._index] = new Integer(rec._vrun10g);
      _obj[i][Vrun10gBeats._index] = new Integer(rec._vrun10gBeats);

      _obj[i][SvpbTot._index] = new Integer(rec._svpbTot);
      _obj[i][SvpbOne._index] = new Integer(rec._svpbOne);
      _obj[i][SvpbPr._index] = new Integer(rec._svpbPr);
      _obj[i][SvtRuns._index] = new Integer(rec._svtRuns);
      _obj[i][SvtBeats._index] = new Integer(rec._svtBeats);

      _obj[i][Srun3l._index] = new Integer(rec._srun3l);
      _obj[i][Srun3g._index] = new Integer(rec._srun3g);
      _obj[i][Srun4l._index] = new Integer(rec._srun4l);
      _obj[i][Srun4g._index] = new Integer(rec._srun4g);
      _obj[i][Srun5l._index] = new Integer(rec._srun5l);
      _obj[i][Srun5g._index] = new Integer(rec._srun5g);
      _obj[i][Srun69l._index] = new Integer(rec._srun69l);
      _obj[i][Srun69lBeats._index] = new Integer(rec._srun69lBeats);
      _obj[i][Srun69g._index] = new Integer(rec._srun69g);
      _obj[i][Srun69gBeats._index] = new Integer(rec._srun69gBeats);
      _obj[i][Srun10l._index] = new Integer(rec._srun10l);
      _obj[i][Srun10lBeats._index] = new Integer(rec._srun10lBeats);
      _obj[i][Srun10g._index] = new Integer(rec._srun10g);
      _obj[i][Srun10gBeats._index] = new Integer(rec._srun10gBeats);

      _obj[i][RrVarCount._index] = new Integer(rec._rrVarCount);
      _obj[i][RrVar50ms._index] = new Integer(rec._rrVar50ms);
      _obj[i][SumRr._index] = new Integer(rec._sumRr);
      _obj[i][SumRrSqLo._index] = new Integer(rec._sumRrSqLo);
      _obj[i][SumRrSqHi._index] = new Integer(rec._sumRrSqHi);
      _obj[i][SumDiffSq._index] = new Integer(rec._sumDiffSq);

      _obj[i][SvpbAberrant._index] = new Integer(rec._svpbAberrant);
      _obj[i][BigRun3._index] = new Integer(rec._bigRun3);
      _obj[i][BigRun49._index] = new Integer(rec._bigRun49);
      _obj[i][BigRun1024._index] = new Integer(rec._bigRun1024);
      _obj[i][BigRun25._index] = new Integer(rec._bigRun25);
      _obj[i][BigRunTot._index] = new Integer(rec._bigRunTot);
      _obj[i][TimeTachy._index] = new Integer(rec._timeTachy);
      _obj[i][TachyBeats._index] = new Integer(rec._tachyBeats);
      // The comment is stored as a String, so later Integer casts must skip this column.
      _obj[i][Comment._index] = S.c2str(rec._comment);
      _obj[i][SenseFailPace._index] = new Integer(rec._senseFailPace);
      _obj[i][CaptureFailPace._index] = new Integer(rec._captureFailPace);
      _obj[i][InhibitPace._index] = new Integer(rec._inhibitPace);
      _obj[i][PaceBeats._index] = new Integer(rec._paceBeats);
      // The three pace columns always add up to paceBeats. Example: paceBeats 100, atrialPace 70,
      // ventPace 50 gives AtrialPace 50, VentPace 30, PaceAV 20.
      _obj[i][AtrialPace._index] = new Integer(rec._paceBeats - rec._ventPace);
      _obj[i][VentPace._index] = new Integer(rec._paceBeats - rec._atrialPace);
      _obj[i][PaceAV._index] = new Integer(rec._atrialPace + rec._ventPace
          - rec._paceBeats);

      // Integer percent of paced beats, with zero beats giving 0 instead of a division by zero;
      // e.g. 37 paced of 120 beats gives 3700 / 120 = 30.
      _obj[i][PacePct._index] = new Integer(rec._beatsTot < 1 ? 0
          : rec._paceBeats * 100 / rec._beatsTot);
      _obj[i][EventsAF._index] = new Integer(rec.l_events_AF);
      _obj[i][TimeAF._index] = new Integer(rec.l_time_AF);

    }

    // out-of-range integer values are shown as zero
    for (int index = 0; index < enumCount; index++)
      if (_hins[index]._type == Fint)
        for (int i = 0; i < recCnt; i++)
          if (((Integer) _obj[i][index]).intValue() < -100000)
            _obj[i][index] = new Integer(0);

    // Totals run after the clamp above, so the replaced values add zero to the sums.
    totals();
  }

  /**
   * Writes row last, whose index equals the record count, and also marks heart-rate artifacts in
   * the hour rows.
   */
  static void totals() {
    int last = _obj.length - 1;
    // sum every column that has a total
    for (int index = 0; index < enumCount; index++) {
      // Columns without totals (Comment and the two dummies) get an empty string.
      if (!_hins[index]._total)
      {
        _obj[last][index] = "";
        continue;
      }

      // Summing must come before the heart-rate pass below, which replaces some cells with "***";
      // in the other order the Integer casts would fail. The heart-rate and PacePct sums made here
      // are overwritten afterwards.
      int total = 0;
      for (int i = 0; i < last; i++)
        total += ((Integer) _obj[i][index]).intValue();
      _obj[last][index] = new Integer(total);
    }

    // fix hr_min/max - omit "***"
    int min = 999;
    // min starts at 999 and max at 0 as sentinels; if one is unchanged after the loop, its total
    // shows "***", as it also does when there are no hour rows.
    int max = 0;
    int avgCnt = 0;
    int avgTot = 0;
    for (int i = 0; i < last; i++) {
      int min1 = ((Integer) _obj[i][HrMin._index]).intValue();
      int max1 = ((Integer) _obj[i][HrMax._index]).intValue();
      int avg1 = ((Integer) _obj[i][HrAvg._index]).intValue();
      // Cells that H.isArtHr flags are shown as "***" and left out of the minimum, maximum and
      // mean.
      if (H.isArtHr(min1))
        _obj[i][HrMin._index] = "***";
      else
        min = Math.min(min, min1);
      if (H.isArtHr(max1))
        _obj[i][HrMax._index] = "***";
      else
        max = Math.max(max, max1);
      if (H.isArtHr(avg1))
        _obj[i][HrAvg._index] = "***";
      else {
        // The mean uses only the usable hours, e.g. averages 70, 80 and 75 with one flagged hour
        // give 225 / 3 = 75.
        avgCnt++;
        avgTot += avg1;
      }
    }
    if (min == 999)
      _obj[last][HrMin._index] = "***";
    else
      _obj[last][HrMin._index] = new Integer(min);
    if (max == 0)
      _obj[last][HrMax._index] = "***";
    else
      _obj[last][HrMax._index] = new Integer(max);
    if (avgCnt == 0)
      _obj[last][HrAvg._index] = "***";
    else
      _obj[last][HrAvg._index] = new Integer(avgTot / avgCnt);

    // The total percent comes from the summed counts, not from the hourly percents: hours of 50
    // paced of 100 and 100 paced of 1000 give 150 * 100 / 1100 = 13.
    int beatsTot = ((Integer) _obj[last][BeatsTot._index]).intValue();
    int pace = ((Integer) _obj[last][PaceBeats._index]).intValue();
    _obj[last][PacePct._index] = new Integer(beatsTot < 1 ? 0 : pace * 100
        / beatsTot);
  }
}
