/*
 * Captures enough state to revert one beat or template edit. Construction records the current
 * offset and the template number of the beat there and copies the template file to its temporary
 * store; mode 1 also copies the beat file and, for a single-ECG view, the relative beats, while
 * other modes remove the beat file's temporary copy. get decides whether an undo is made at all
 * and which mode it uses; undo restores both files from their temporary copies and asks the ECG
 * view to revert.
 */
package com.prinodex.h4j;

import com.prinodex.h4j.analysis.PagePanel;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;

public class Undo {
   /**
    * A beat record plus the number of beats it stands for; clone copies the record fields through
    * set and then the count.
    */
   static public class Undo_R extends BeatFile.Record {
	    public int _numBeats = 1;
	    Undo_R() {}
	    public Undo_R(BeatFile.Record r, int numBeats) {set(r); _numBeats=numBeats;}
	    public Object clone()  {
	    	Undo_R r = new Undo_R();
	    	r.set(this);
	    	r._numBeats=_numBeats;
	    	return r;
	    }
   }
  final Ecg  _ecg;
  final public Morph _morph;
  final int  _templateNo;
  final int  _off;
  final int  _mode;
  int  _bin;
  int[] _manyInd;
  Undo_R [] _beat;
  public boolean _wasDrag;
  
  private Undo(Ecg ecg, Morph morph, int mode) {
	  _ecg              = ecg;
	  _morph            = morph;
	  _mode             = mode;
	  _off              = Off._cur._v;

	  // Positions the beat file at the current offset so r() returns the beat there.
	  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(_off);
	  _templateNo =  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._templateNo;
	  ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().tmpCopyTo();
	  
	  if (mode == 1) {
		  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().tmpCopyTo();
		  if ( ! ecg.isMany() ) _beat = _ecg.relBeats(0, ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()); 
	  }
	  else
		  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().tmpRm();
  }
  public String toString() {return Off.toStrRel(_off) + " " + _morph.text() + " " + _mode;}
  
  /**
   * On the page command with a PagePanel, an S or T morph on a single unselected beat in mode 0
   * yields no undo unless the ini asks for T waves; an S or T morph, a multi-beat selection or a
   * pause template forces mode 1.
   */
  static Undo get(Ecg ecg, Morph morph, int mode) {
	
	ECmd cmd = ApplicationView.getRoot().cmd();
	int  cur;
	ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat(cur=Off._cur._v);
	if (cmd == ECmd.CmdPage && ecg instanceof PagePanel) {
	  final PagePanel pagep  = (PagePanel) ecg;
	  final boolean   isST   = morph == Morph.Svent || morph == Morph.Twave;
	  // One beat means no non-empty drag selection and no clicked beats.
	  final boolean   oneBeat= (!pagep.isDrag() || pagep.dragInfo().size() <= 0) && pagep.click().size() == 0;
	  if ( isST && oneBeat && mode == 0 && ! HolterApplicationModel.model().ini().askTwave())
	 	  return null;
	  if ( isST || !oneBeat || TemplFile.pause( ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._templateNo) )
		
		  mode = 1;
	}
    Undo Result = new Undo(ecg, morph, mode);
	return Result;
  }
  void undo() {

     byte[] dirty = null;
	  // For a mode 0 page edit, the template's dirty count is decremented before the files are
	  // restored and handed back through dirty(dirty) afterward; e.g. a count of 3 becomes 2.
	  if (ApplicationView.getRoot().cmd() == ECmd.CmdPage)
		  if (_mode == 0) {
	          int templ = TemplFile.unMask(_templateNo);
	          if (templ > -1 && templ < ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().dirty().length) {
	              dirty = ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().dirty();
	              dirty[templ] -= 1;
	         }
		  }

	  // Both files come back from their temporary copies and the DC instance is marked dirty
	  // before the view reverts its own state.
	  ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().tmpCopyFrom();
	  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().tmpCopyFrom();
	  ApplicationModelWithPatient.model().getCurrentPatient().getDCInstance().setDirty();	
	
	  _ecg.relUndo();
	  if (dirty != null)  ApplicationModelWithPatient.model().getCurrentPatient().getTemplFile().dirty(dirty);
  }
}
