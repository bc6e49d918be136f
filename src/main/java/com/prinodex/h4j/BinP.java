/*
 * Shows one small ECG manual per bin of the current morph and can move a bin's templates to
 * another morph. For each manual, manyGetOff asks BinD.numBinBeats for that bin, labels the manual
 * with beat counts, and hides it when the bin is empty. relBeats writes the new morph into the
 * template file and the shared BinD records, then hides that bin's manual. relMany then puts the
 * cursor on the first manual still visible.
 */
package com.prinodex.h4j;

import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

/** bin manual */
public class BinP extends Ecg {

  /** bar and bin data */
  private final BinB  _bar;
  private final BinD _binD = Bin.t.binD();
  private final boolean _showT;

  /** Handle bar events */
  @Override
  protected void manyUpdate() {
    _bar.update();
  }

  /** Set or reset expanded panel */
  @Override
  protected void setExpand() {
  	Bin.bin123(1);
  }

  /** Undo relabel */
  @Override
  protected void relUndo() {
  	Bin.t.relUndo();
  }

  /** Constructor */
  BinP(Mdi parent, Patient p, BinB bar) {
    super(parent,p,4,4);
    _showT = HolterApplicationModel.model().ini().set().booleanValue("ShowTemplateCounts", Sect.EFieldReturnBehavior.Fake);
	  _bar = bar;
    _bar.setPane(this);
    manySetup();
    _m._select = true;
    _isMany = true;
    _obj = new Object[_many.length];
  }

  @Override
  protected int manyGetOff(int ind, int offInd) {
    Ecg m = _many[ind];
    // Returns template count, beat sum and the first template's offset. It also makes that
    // template BinD's current one. A bin with templates of 30 and 12 beats gives {2, 42, off},
    // labelled "42", or "42 2" when template counts are shown.
    int[]cnts = _binD.numBinBeats(ind);
  // empty bin: hide manual
    boolean hide = cnts[0]==0;
  // Top text line
    if(hide)
      m._m._label = _bar.binsEmpty()? null : "***";
    else {
      m._m._label = S.ltoa(cnts[1]);
      if(_showT)
        m._m._label = new StringBuilder().append(m._m._label).append(" ").append(cnts[0]).toString();
    }
    // -1 hides the manual.
    return hide? -1 : cnts[2];
  }

  @Override
  void relMany() {
    for(int i=0; i<_many.length; i++)
      if(!_many[i]._m._hide) {
        // If every manual is hidden, the cursor stays where it was.
        Off._cur.set(_many[i]._m._off);
        break;
        }
    Bin.t.relDone();
  	setOld();
  }

  @Override
  protected Undo.Undo_R[] relBeats(int manyInd, BeatFile.Record r) {
  	Undo.Undo_R[]Result = super.relBeats(manyInd, r);
    Rel rel = Bar.rel();
    Morph morph = rel.morph();
    BinD.Data[]d = _binD.data();
    int curMorph = BinD.getMorph();
  // nothing to relabel when target is the current morph
  	if(morph==Bin.t.Morphs[Bin.morphInd()])
  		return Result;
  // relabel all templates of the bin and hide the manual
   	for(int i=0; i<d.length; i++)
  		if(d[i].morph()==curMorph && d[i].bin()==manyInd ) {
  			BinD.Data data = d[i];
  			ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().relabel(data.templ(), morph, manyInd);
  			// Once the morph changes, later numBinBeats calls no longer count this record in the
  			// bin.
  			data.setMorph(morph.enumValue());
  			_many[manyInd]._m._hide = true;
   		}
  	Result[0]._numBeats = 0;
    return Result;
  }
}
