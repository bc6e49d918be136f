package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.analysis.CriticalEventsBar;
import com.prinodex.h4j.analysis.CriticalEventsPane;
import com.prinodex.h4j.analysis.CriticalEventsWindow;
import com.prinodex.h4j.analysis.SigT;
import com.prinodex.share.H;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

/**
<pre>
This class is derived from ExpP to display signals. 
Each row of SigT.s() holds &#123;offset, rr, count&#125;: the offset into the beatfile,
the rr and, for runs, the number of beats.
</pre>
*/
public class SxgP extends ExpP
{
private final CriticalEventsBar _bar0;
private final CriticalEventsPane _pane0;
public short newLabel() {return _newLabel;}
@Override 
protected void setExpand() {setExpand(!_pane0.expand());}
@Override protected void manyUpdate()
	{
	testOff(_many[_m._cur]._m._off);
	}
CriticalEventsPane pane0() {return _pane0;}
@Override
int oneGetOff(int v) {return SigT.s()[v][0];}// always offset [0]
static final String _hrStrip1 = Symbol.Bar_Sig_HRStrip1.getText();
static final String _hrStrip2 = Symbol.Bar_Sig_HRStrip2.getText();

private short _newLabel;
public boolean _wasRel;
public SxgP(Mdi parent, Patient p, ExpB bar, boolean isMany) 
	{
	super(parent, p, bar, isMany, 3, 4);
	_bar0 =  CriticalEventsWindow.t.bar(); _pane0 = CriticalEventsWindow.t.pane(); 
	_cur = SigT._sortInd;
	}
void setExpand(boolean isMany, boolean isSetOld)
    {
	// After a relabel, rows are compacted around the current offset before expanding.
	if (_wasRel) {compress(Off._cur._v);}; _wasRel = false;// implies new analysis
    super.setExpand(isMany, isSetOld);
   CriticalEventsWindow.t.bar1().visSecs(!isMany);CriticalEventsWindow.t.bar1().getHrStBoth().setVisible(!isMany());
   // Admin or locked patients cannot select beats.
   if (ApplicationModelWithPatient.model().getCurrentPatient().isAdminOrLocked()) _m._select = false;
    }
@Override
protected int manyGetOff(int ind, int offInd) 
	{
	if (SigT.count() < 1) {_many[ind]._m._hide = true; return 0;}
	final int[] s = SigT.s()[offInd];
	// A negative rr marks a relabelled row; it returns offset -1.
	int off = s[1] > -1 ? s[0] : -1; _many[ind]._m._label = getLabel(offInd) ;// label
	return off;
	}
static String getLabel(int ind)// label and savedSmall
	{
	final int[] sort = SigT.s()[ind];
	final int off = sort[0]; final int rr = sort[1]; final int label = SigT._cur.label();
	String Result = E.dhms(off) + "    ";
	String saved = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().savedSmall(off); 
	// Rows with a negative offset or rr get an empty label.
	if (off >= 0 && rr >= 0) {
	if (SigT._cur.isRun())
		{
		Result += "" + sort[2] + " " + E.Beats;
		}
	else if (label == 'P') Result +=   "" + _hrStrip2 + " " + (60000/ Math.max(E.off2ms(rr),1));
	else if (label == 'S') {Result += "" + E.off2msS(rr) + " " + E.Ms; saved = null;}
	else Result +=  "" + E.off2msS(rr) + " " + E.Ms;
	if (saved != null) Result += "    " + saved;
	 return Result;
	}
	return "";
	}
/**used by paintImpl and manyUpdate, it assume arguments valid*/
public void testOff(int off)
	{
	int newRr = SigT.s()[_cur][1]; int newMs = E.off2ms(newRr); int oldMs = E.off2ms(SigT.s()[SigT._sortInd][1]);
	SigT._sortInd = _cur;
	// The rr index is recomputed and the pane redrawn only if the ms value changed or the pane is
	// being dragged.
	if ((oldMs != newMs) || _pane0.isDrag())
	 	{SigT._rrInd = SigT.rr2ind(newRr); _pane0.setDirty();}
	Off._cur.set(off); _bar0.update();
	}
public void paintImpl(Graphics2D _graphics)
	{
	if (SigT.count()<1) { clearAll();drawClip();return;}
	// Skips relabelled rows before reading the row.
	_cur = manyGetCur(_cur); int[] sort = SigT.s()[_cur]; int label = SigT._cur.label(); boolean isRun = SigT._cur.isRun();
	testOff(sort[0]);
    super.paintImpl(_graphics);
	_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cRRText());
	_g0.setFont(E.FontLabel);
	String msg = E.off2msS(sort[1]) +" " + E.Ms;
	String saved = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().savedBig(sort[0]); 
	if (label == 'P') msg = Format.sprintf(_hrStrip1, new Parameters().add((60000/ Math.max(E.off2ms(sort[1]),1))).add(msg));
	_g0.drawString(msg, 0, _yLabel1);
	if (isRun) {_g0.drawString(sort[2] + " " + E.Beats, 0, _yLabel2);}
	// Without a run count, the saved text moves up to the second line.
	if (saved != null) {_g0.drawString(saved, 0, isRun ? _yLabel3 : _yLabel2);}
	_parent.scrollSet();
	}
@Override
protected void relBeat()
	{int cur = -1;
	// Stays on the same row index unless it is the last; then steps back one. With no rows left,
	// the type view is rebuilt.
	if (_cur < SigT.count() -1)
		cur = _cur;
	else if (_cur > 0)
	    cur = _cur - 1;

	// Holds one undo entry; -1 ends the list that relUndo walks.
	SigT.undoRR()[0] = SigT._rrInd; SigT.undoRR()[1] = -1;
	SigT.relabel(false, SigT._rrInd); SigT.relabelDone(false);// repair so it is sane before next steps
	if (cur > -1){_cur = cur; Off._cur.set(SigT.s()[cur][0]); _pane0.sync();}
	else CriticalEventsWindow.t.handleTypeChange();
	_pane0.setOld();
	}
@Override
protected void relUndo()
	{
	if (Bar.rel().getUndo()._wasDrag) ApplicationView.getRoot().reload();
	else
		{
		int[] rr = SigT.undoRR(); int i = 0; for (; rr[i] > -1; i++) SigT.relabel(true, rr[i]);
		SigT.relabelDone(false);// repair so it is sane before next steps
		_pane0.sync(); _pane0.setOld();
		}
	}
/**2 for labels in @link(com.prinodex.share.H#Pairs), the beat count of the run at off for labels in
 * @link(com.prinodex.share.H#Runs), otherwise 1.
 */
@Override
protected int relNumBeats(int off) 
	{int Result = 1;
	if (S.inInt(SigT._cur._label, H.Pairs) > -1)  {Result = 2;}
	else if (S.inInt(SigT._cur._label, H.Runs) > -1)
		{
		int[][] s = SigT.s();
		for (int i =0; i < s.length; i++)
			if (s[i][0] == off) {Result = s[i][2]; break;}
		}
	return Result;
	}
@Override
protected Undo.Undo_R[] relBeats(int manyInd, BeatFile.Record r)
	{
	// Negative rel types use the ordinary relabel path.
	Rel rel = Bar.rel(); int relType = rel.rel123(); if (relType<0) return super.relBeats(manyInd, r);
	Undo.Undo_R[] Result = new Undo.Undo_R[1];
	rel123(relType, r, rel.morph());
	Result[0] = new Undo.Undo_R(ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r(), 0);
	return Result;
	}
public void rel123(int relType, BeatFile.Record r, Morph morph) 
	{
	int recNo = r._recNo;
	final int label = SigT._cur._label;
	final boolean isVpb = S.inInt(label, H.Vpb) > -1, isPair = S.inInt(label, H.Pairs) > -1;
	switch (relType)
		{
		// Label codes depend on rel type and on whether the current label is a Vpb. Other types
		// keep the previous _newLabel.
		case 0: _newLabel = (short) (isVpb ? 17 : 9); break;
		case 1: _newLabel = (short) (isVpb ? 20 : 12); break;
		case 2: _newLabel = (short) (isVpb ? 22 : 13); break;
		default: break;
		}
	final int lastBeatNo; final int numBeats;
	if (morph == Morph.Norm)
		{
		// Beats past the relabelled ones become Normal. A 5-beat run with relType 1 gives
		// lastBeatNo 3 and numBeats 2, so records recNo+2 to recNo+4 are set Normal.
		lastBeatNo = isPair ? 1 : relNumBeats(r._off) - relType - 1;
		numBeats = relType + 1;
		for (int i=0; i < lastBeatNo; i++) // add the beat marked Normal
			{ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().get(i + recNo + relType + 1); // index from b1
	   		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._label = Morph.Norm.label();// morph and label b1 normal
	   		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._templateNo = Morph.Norm.enumValue(); // which template for morphology
	   		ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().put(r);
			}
		}
	else
		{
		// Non-normal pairs relabel all three beats.
		numBeats = isPair ? 3 : relType + 1;
		}
	ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().relabel(recNo + 1, morph, numBeats - 1);
	// Overwrites the labels that relabel just set on the first numBeats records.
	for (int i=0; i < numBeats; i++) // change labels 0 to numBeats -1
		{ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().get(i + recNo); // index from 0
		 ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().r()._label = _newLabel;
		 ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().put(r); 
		}		
	}



@Override
public int manyTotal()// rows of SigT.s() before the end marker
	{
	int[][] s = SigT.s(); int Result = 0; if (SigT.count() < 1) return 0;
	for (int i=0; i < s.length; i++)
		{
		// Integer.MAX_VALUE marks the end of the live rows.
		if (s[i][0] == Integer.MAX_VALUE) break; Result++;
		}
	return Result;
	}
@Override
void relMany()
	{
	Undo u = Bar.rel().getUndo(); int[] ind = u._manyInd; 
	int[][] s = SigT.s(); int[] rr = SigT.undoRR(); 
	int cur = -1; for (int i = 0; i < _many.length; i++) if (!_many[i]._m._hide) {cur = _m._beg + i; break;}
	// No visible row: search forward from after the page, then backward from before it, for a row
	// with a live offset.
	if (cur < 0)
		{
		int inc = 1; int pos = _m._beg + _many.length;
		for (int i=0; i<2; i++,pos = _m._beg - 1)
			{
			while(pos < s.length && pos > -1)
				{int val = s[pos][0];
				 if ((val == Integer.MAX_VALUE || val > -1) && val != Integer.MAX_VALUE) {cur = pos; break;} pos += inc; 
				}
			if (cur > -1) break;
			inc = -1;
			}
		// Backward match: take the lowest live row between the page start mod and the match.
		if (cur > -1 && inc == -1) // get scroll back to cur
			{int mod = S.divMult(pos--, _many.length);
			 while (pos >= mod) {if (s[pos][0] > -1) cur = pos; pos--;}
			}			
		}
	if (cur > -1) Off._cur.set(SigT.s()[cur][0]);
	for (int i =0;i < ind.length; i++)// s() elements after undoing rr
		{
		int spos = ind[i] + _m._beg;
		rr[i] = SigT.rr2ind(s[spos][1]); SigT.relabel(false, rr[i]); // return the s() index of this rr so it can be undone
		// Rows are marked -1 so paging skips them until compacted.
		int[] row = s[spos]; s[spos][0] = -1; row[1] = -1;// mark as relabbeld
		}
	// rr needs a slot past ind.length for this sentinel.
	_wasRel = !SigT._cur.relabelIgnore(); rr[ind.length] = -1;// set the sentinals, relabelDone needs to know where
	SigT.relabelDone(true);// sort, sync the SigT and beatfile
	// On the last page, trailing relabelled rows become end markers, stopping at the first live
	// row from the end.
	if (_wasRel && _m._beg + _many.length >= SigT.count()) for (int i = manyTotal() -1; i > -1; i--)// fill out moved records.
		{
		if (s[i][0] < 0) s[i][0] = Integer.MAX_VALUE;
		else break;
		}
    if (cur > -1)_pane0.sync(); else CriticalEventsWindow.t.handleTypeChange();
	_pane0.setOld();
	}
//when action is a key or a command
@Override public synchronized void manyKey(int code, int modifiers)
	{
	testKey(code, modifiers);
	super.manyKey(code, modifiers);
	}
// when motion with rel screen open we need to know the target
void testKey(int code, int modifiers)
	{
	boolean ctrl = (modifiers & InputEvent.CTRL_MASK) != 0;
	// Paging back after a relabel compacts first, around the row before cur.
	if ((code == KeyEvent.VK_HOME && ctrl) || code == KeyEvent.VK_PAGE_UP)
		{if (_wasRel)
				{
				int[][] s = SigT.s();// but cur is the old index
				int off = s[manyGetCur(_cur - 1)][0];
				compress(off);
				}
		}
	}
public void compress(int off)
	{
	int[][] s = SigT.s();
	if (_wasRel)
		{
		_wasRel = false; // implies new analysis
		SigT._cur.reSearch(CriticalEventsWindow.sort());
		}
	// Falls back to row 0 if no row has this offset.
	_cur = 0; for (int i=0; i < s.length; i++) if (s[i][0] == off) {_cur = i; break;}
	}
//when action is a key or a command
@Override public synchronized void key(int code, int modifiers)
	{
	testKey(code, modifiers); super.key(code, modifiers);
	}
// first row from cur, in the direction of travel, that is not relabelled; otherwise the first such row of SigT.s()
public int manyGetCur(int cur)
	{
	// Searches away from _cur, in the direction of travel.
	int inc = cur >= _cur ? 1 : -1; int[][] s = SigT.s();
	int Result = S.range(0, cur, s.length -1);

	int pos = cur;
	while(pos < s.length && pos > -1)
		{int val = s[pos][0]; 
		 if (val == Integer.MAX_VALUE || val > -1) {if (val != Integer.MAX_VALUE) Result = pos; break;}
		 pos += inc;
		}
	// If nothing live was found that way, use the first live row from the start.
	if (s[Result][0]< 0)
		{
		pos = 0;
		while(pos < s.length && pos > -1)
			{int val = s[pos][0]; 
			 if (val == Integer.MAX_VALUE || val > -1) {if (val != Integer.MAX_VALUE) Result = pos; break;}
			 pos ++;
			}
		}
	return Result;
	}
}
