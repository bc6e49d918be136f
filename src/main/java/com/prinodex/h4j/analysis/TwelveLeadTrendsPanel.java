/*
 * Draws a scrollable time window of per-record trend data from the current patient's lead file, in
 * one of two layouts chosen by the bar's isBM(). One layout has two stacked grids with heart rate
 * and QTc, PR, QRS and QTd traces; the other has one box per lead plotting ST values. paintInit
 * sets the window length from the bar's hours, and paintResize places the slot x positions in _x
 * and the box corners in _xy. paintImpl recomputes the window bounds whenever setOld has put
 * _bufCur at -1, redraws the background only when old(), and always redraws the cursor line and
 * its readouts. The DrawTime kept by drawTime maps offsets to x and back for the plots, the cursor
 * and the mouse.
 */
package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.DrawTime;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Graph;
import com.prinodex.h4j.LeadFile;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.Patient;
import com.prinodex.h4j.QTCTypes;
import com.prinodex.share.H;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class TwelveLeadTrendsPanel extends Graph {

	static final String QTC = Symbol.L12_Trend_QTC.getText();
	static final String QTD = Symbol.L12_Trend_QTD.getText();
	static final String HR = Symbol.Trend_HRarr.getText();
	
	/**
	 * Grid 0 is the heart-rate scale: 8 labels from 0 in steps of 50 (top value 350), from 12% to
	 * 35% of the height. Grid 1 is the interval scale: 15 labels from 0 in steps of .05 (top value
	 * 0.7), from 38% to 98%.
	 */
	final Grid[] _gr=new Grid[]{new Grid(8,0,50,12,23,"%3d"),new Grid(15,0,.05,38,60,"%4.2f")};

	final TwelveLeadTrendsBar _bar;
	/**
	 * Total record count, used only to size _x so that every slot index fits.
	 */
	final int BufMax = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().recordCount();
	/**
	 * Offset spacing between consecutive slots. Window offsets are divided by it to get slot
	 * indexes, and it is added to step the cursor by one slot.
	 */
	final int _timeUnit=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._timeUnit;
	final int _nr,_nc;
	/**
	 * Per box [row][col]: {left x, top y, bottom y}, filled by paintResize in box mode.
	 */
	final int[][][] _xy;

	/**
	 * A negative _bufCur is the signal for paintImpl to recompute _end, _bufCnt and the cursor
	 * slot on the next paint.
	 */
	@Override public void setOld() { _bufCur=-1; super.setOld();  }
	int mins2x(int mins) {
		// The offset span of the given minutes, divided by _timeUnit, is a slot index, so the
		// result is that slot's x.
		return xPos(Off.mins(mins)/_timeUnit); 
	}
	double maxY(Grid gr) {
		// Value of the top label, e.g. grid 0 gives 0+50*(8-1) = 350.
		return gr._y0Val+gr._y0Incr*(gr._yVals-1); 
	}
	int y0Pos(Grid gr) {
		// Pixel y of the grid's bottom edge: with _h0=500, grid 0 gives 500*(12+23)/100 = 175.
		return _h0*(gr._yPos+gr._yHt)/100; 
	}
	private LeadFile.LeadRecord _r;
	/**
	 * Left x of each slot. Slots past _bufMax are pinned to the right edge by paintResize.
	 */
	private int[] _x=new int[BufMax];
	private int _hours;
	private int _mins;
	/**
	 * _bufMax is the number of slots across the width, _bufCnt the number the current window
	 * holds, and _bufCur the cursor slot (-1 means the window must be recomputed).
	 */
	private int _begX, _h0, _w0, _bufMax, _bufCur, _bufCnt;
	
	/**
	 * Vertical span of the cursor line: absolute y in the grid layout, relative to each box's top
	 * in the box layout.
	 */
	private int _vertYb, _vertYe;
	private Off _end;
	private DrawTime _dt;
	private QTCTypes qtc;
	
	Off end() { return _end; }

	TwelveLeadTrendsPanel(Mdi parent, Patient p, TwelveLeadTrendsBar bar) {
		super(parent,p);
		_bar=bar;
		_bar.setPane(this);
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
		_bufCur=-1;

		
		_nr=3;
		// Three rows always; one column when from3() holds, else four, which gives 12 boxes.
		_nc=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()?1:4;
		_xy=new int[_nr][_nc][3];

		qtc=ApplicationModelWithPatient.model().getCurrentPatient().getQTC();
		
		// Snaps the cursor to a record and marks the panel old, so the first paint builds the
		// window.
		sync();

	}
	
	int xPos(int pos) {
		// A negative pos means the cursor slot. The index is capped at _bufCnt and then kept
		// inside the array.
		pos = Math.min(pos<0?_bufCur:pos, _bufCnt);
		pos = S.range(0, _x.length-1, pos);
		return _x[pos];
	}

	@Override public void paintResize() {
		// The grid layout uses the whole window, and its cursor line runs from the top of grid 0
		// to the bottom of grid 1. _h0 is set only here.
		if (_bar.isBM()) {
			_begX=S.labelWidth(6);
			_h0=_windowHeight;
			_w0=Math.max(1,_windowWidth-_begX-S.labelWidth(1.0));
			_vertYb=yPct(_gr[0]._yPos);
			_vertYe=yPct(_gr[1]._yPos+_gr[1]._yHt);
		}
		else {
			_begX=S.labelWidth(4.25);
			// In box mode each plot is one box wide, less the left label margin and a small right
			// margin.
			_w0=mW()-_begX-S.labelWidth(0.5);
			_vertYb=S.hl(3);
			for (int iRow=0; iRow<_nr; iRow++) {
				for (int iCol=0; iCol<_nc; iCol++) {
					int[] xyt=mXYtop(iRow,iCol);
					int[] xyb=mXYbot(iRow,iCol);
					_xy[iRow][iCol][0]=xyt[0];
					_xy[iRow][iCol][1]=xyt[1];
					_xy[iRow][iCol][2]=xyb[1];
				}
			}
		}
		// Slots are spread evenly over _w0: with _w0=600 and _bufMax=120, slot i sits at
		// _begX+5*i. When _bufMax is 0 this loop is skipped, so no division by zero happens.
		for (int ia=0; ia<_bufMax; ia++)
			_x[ia]=_begX+ia*_w0/_bufMax; 
		for (int ia=_bufMax; ia<BufMax; ia++)
			_x[ia]=_begX+_w0; 
	}

	@Override protected void paintInit() {
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._cur;
		_hours=_bar.getHours();
		_mins=_hours*60;
		// Number of slots in the window, capped by the record count. With 2 hours, the 120-minute
		// offset span divided by _timeUnit.
		_bufMax=Math.min(BufMax,Off.mins(_mins)/_timeUnit);
	}

	@Override protected void key(int code, int modifiers) {
		boolean ctrl=(modifiers&InputEvent.CTRL_MASK)!=0;
		int cur=_bufCur;
		int off=_beg._v;
		switch (code) {
		default:
			return;
		case KeyEvent.VK_PAGE_DOWN:
		// Page keys move a candidate window start by one window length. It takes effect below only
		// if it leaves the current window.
		case KeyEvent.VK_PAGE_UP: off+=Off.mins(_mins)*(code==KeyEvent.VK_PAGE_DOWN?1:-1); break;
		case KeyEvent.VK_LEFT: _bufCur=Math.max(_bufCur-1,0); break;
		case KeyEvent.VK_RIGHT: _bufCur=Math.min(_bufCur+1,_bufCnt-1); break;
		case KeyEvent.VK_HOME:
		case KeyEvent.VK_END: {
			// Ctrl+Home/End target the very start or the end of the recording; plain Home/End move
			// the cursor to the first or last slot.
			if (ctrl) { off=code==KeyEvent.VK_END?ApplicationModelWithPatient.model().getCurrentPatient().tot()._v:0; }
			else { _bufCur=code==KeyEvent.VK_END?_bufCnt-1:0; }
		} break;
		} // end switch
		// The candidate start is kept inside [0, total] and passed through S.divMult with one
		// minute's offset.
		off=S.range(0,ApplicationModelWithPatient.model().getCurrentPatient().tot()._v,off);
		off=S.divMult(off,Off.mins(1));
		// A cursor-slot change takes priority. Left and Right step Off._cur by one _timeUnit kept
		// within [_beg, _end]; Home and End put it at the slot's start time. Only a repaint is
		// needed.
		if (cur!=_bufCur) {
			if (code==KeyEvent.VK_RIGHT || code==KeyEvent.VK_LEFT) {
				Off._cur.set(Off._cur._v+_timeUnit*(code==KeyEvent.VK_RIGHT?1:-1));
				Off._cur.min(_end);
				Off._cur.max(_beg);
			}
			else { Off._cur.set(_beg._v+_bufCur*_timeUnit); }
			setDirty();
		} else if (off<_beg._v || off>_end._v) {
			_beg._v=off;
			Off._cur.set(off);
			setOld();
		}
	}

	@Override protected void sync() {
		// Moves Off._cur onto the offset of the record LeadFile.find returns for it, then forces a
		// rebuild.
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v, false);
		Off._cur.set(_r.toOff());
		setOld();
	}

	@Override public void paintImpl(Graphics2D _graphics) {
		if (_bufCur<0) {
			// The window start is held no later than 30 minutes before the end, then adjusted by
			// minMax and setHourBoundary.
			_beg.min(ApplicationModelWithPatient.model().getCurrentPatient().tot()._v-Off.mins(30));
			_beg.minMax();
			_beg.setHourBoundary();
			// The window holds slots from _beg to _end inclusive, with _end capped at the total.
			// E.g. with _beg=0, a span of 7200 and _timeUnit=60: _end=7140,
			// _bufCnt=(7140+60-0)/60=120, and a cursor at 3000 lands in slot 50.
			_end=new Off(_beg._v+Off.mins(_mins)-_timeUnit);
			_end.min(ApplicationModelWithPatient.model().getCurrentPatient().tot()._v);
			_bufCnt=(_end._v+_timeUnit-_beg._v)/_timeUnit;
			_bufCur=(Off._cur._v-_beg._v)/_timeUnit;
		}
		// The background is redrawn only when old; the cursor overlay on _g0 is redrawn on every
		// paint.
		if (old()) {
			_parent.scrollSet();
			draw();
		}
		drawImage();
		if (_bar.isBM()) drawBvert();
		else  drawSvert();
		_bar.update();
		// Scroll position is the cursor's share of Off._max on a 0..10000 scale.
		_parent.scroll().setVal((10000.*Off._cur._v)/Off._max._v);
	}

	void drawBvert() {
		// Moves the cursor onto a record, and keeps _r on it so that drawBdata shows that record's
		// values.
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v, false);
		Off._cur.set(_r.toOff());
		_bufCur=(Off._cur._v-_beg._v)/_timeUnit;

		// Needs _dt, which drawTime sets during draw().
		int x=(_dt.off2x(Off._cur._v));
		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBox());
		for (int ia=0; ia<_gr.length; ia++) {
			Grid gr=_gr[ia];
			_g0.drawLine(x,yPct(gr._yPos),x,yPct(gr._yPos+gr._yHt));
		}
		drawBdata();
	}


	void scroll() { 
		// Inside the window only the cursor slot changes, which needs a repaint. Outside it, sync
		// moves the cursor to a record and forces a rebuild.
		if (Off._cur.ge(_beg) && Off._cur.le(_end)) {
			int bufCur=(Off._cur._v-_beg._v)/_timeUnit;
			if (bufCur!=_bufCur) {
				_bufCur=bufCur;
				setDirty();
			}
		} else sync();
	}

	void draw() {
		_graphics.clearRect(0, 0, _windowWidth, _windowHeight);
		if (_bar.isBM()) {
			drawTime(0,0);
			drawBtext();
			drawBaxis();
			drawBplots();
		}
		else {
			drawBoxes();
			drawStext();
			drawStime();
			drawSaxis();
			drawSplot(); 
		}
	}

	void drawBtext() {
		_graphics.setFont(E.FontSideLg);
		FontMetrics f=_graphics.getFontMetrics();
		int wl=S.labelWidth(2);
		_graphics.setColor(TwelveLeadTrends.color(5));
		Grid gr=_gr[0];
		String buf=HR;
		// Label positions are fractions of _h0. HR goes near the middle of grid 0, QTd near the
		// bottom, and QRS, PR and QTc are spread over grid 1 by dividing by 80, 100 and 120.
		int yPos=_h0*(gr._yPos+gr._yHt/2)/100+f.stringWidth(buf)*3/4;
		drawVert(buf,wl,yPos);
		_graphics.setColor(TwelveLeadTrends.color(7));
		gr=_gr[1];
		buf=QTD;
		yPos=_h0-f.stringWidth(buf)/2;
		drawVert(buf,wl,yPos);

		_graphics.setColor(TwelveLeadTrends.color(4));
		buf=TwelveLeadStripsPanel.QrsQrs;
		yPos=_h0*(gr._yPos+gr._yHt/2)/80;
		drawVert(buf,wl,yPos);
		
		_graphics.setColor(TwelveLeadTrends.color(3));
		buf=TwelveLeadStripsPanel.QrsPr;
		yPos=_h0*(gr._yPos+gr._yHt/2)/100+f.stringWidth(buf)*3/4;
		drawVert(buf,wl,yPos);
		
		_graphics.setColor(TwelveLeadTrends.color(2));
		buf=QTC;
		yPos=_h0*(gr._yPos+gr._yHt/2)/120;
		drawVert(buf,wl,yPos);
	}

	void drawBaxis() { // draws y axis. 
		int lastX=xPos(_bufCnt-1);
		_graphics.setColor(TwelveLeadTrends.color(0));
		_graphics.setFont(E.Font10);
		int th=th2(_graphics);

		for (int ia=0; ia<_gr.length; ia++) {
			Grid gr=_gr[ia];
			final String fmt=gr._fmt;
			// A format with 'd' needs an int argument, so the value is cast.
			final boolean isInt=fmt.indexOf('d')>-1;
			double y0Val=gr._y0Val;
			double y0Incr=gr._y0Incr;
			// Labels start at the grid bottom and move up by height/(yVals-1). With a height of
			// 500, grid 0 starts at 175 and steps 500*23/100/7 ≈ 16.4 px for the labels 0, 50 …
			// 350.
			double yPos=_windowHeight*(gr._yPos+gr._yHt)/100.0;
			
			double yIncr=_windowHeight*gr._yHt/100.0;
			yIncr/=(gr._yVals-1);

			for (int iCnt=0; iCnt<gr._yVals; iCnt++) {
				String buf;
				if (isInt) buf=Format.sprintf(fmt,new Parameters().add((int)y0Val));
				else buf=Format.sprintf(fmt, new Parameters().add(y0Val));
				_graphics.drawString(buf, _begX-S.labelWidth(ia==0?2.5:2.9), (int)(yPos+th));
				drawLine(_begX-S.labelWidth(.5),(int)yPos,_begX-1,(int)yPos);
				y0Val+=y0Incr;
				yPos-=yIncr;
			}

		}
		_graphics.setColor(TwelveLeadTrends.color(1));
		for (int ia=0; ia<_gr.length; ia++) {
			Grid gr=_gr[ia];
			// Left and bottom axis lines for each grid. The bottom line ends at the x of the last
			// slot with data.
			int yPos=_windowHeight*gr._yPos/100;
			moveTo(_begX,yPos);
			yPos+=_windowHeight*gr._yHt/100;
			lineTo(_begX,yPos);
			lineTo(lastX,yPos);
		}
	}

	void drawBplots() { // plots heart rate and interval trends
		LeadFile.LeadRecord[] big=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._records;
		int ptX,ptY,ind=0;
        boolean isMove;

		
        isMove=true;
		// The walk starts at the record LeadFile.find returns for _beg. It steps one record
		// further when that record lies before _beg.
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(_beg._v, false);
		ind=_r._recNo;
		int maxVal;
		int h,y0,y;
		
		Grid gr=_gr[0];
		// h is _h0 times a percentage, so the later divide by 100 makes it a pixel height.
		h=_h0*gr._yHt;
		y0=y0Pos(gr);
		maxVal=(int)maxY(gr);
		ptX=ptY=-1;
		
		// Skips the found record when it lies before the window start.
		if (_r.toOff()<_beg._v) ind++;
		// Draw HR
			_graphics.setColor(TwelveLeadTrends.color(5));
			// Heart rate comes from the minute file record at each lead record's offset. Skipped
			// records and artifact rates break the trace.
			for (int ia=ind; ia<big.length; ia++) {
				LeadFile.LeadRecord r=_r=big[ia];
	   			int off=r.toOff();
				if (off>_end._v) break;
				
				ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getOff(off);
                if (r.isSkip() || H.isArtHr(y=ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().currentRecord()._hr)) {
					// A point that was only moved to gets a one-pixel stub before a gap so it is
					// visible. After a lineTo, ptX is -1, so no stub is drawn.
					if (ptX>-1 && !isMove) lineTo(ptX+1,ptY);
					ptX=ptY=-1;
					isMove=true;
					continue;
				}
                y=Math.min(y,maxVal);
				ptX=_dt.off2x(off);
				// E.g. _h0=500 and rate 175 against a max of 350: h=11500, and 11500*175/35000 =
				// 57, so the point sits 57 px above the grid bottom.
				ptY=y0-h*y/(100*maxVal);
				if (isMove) {
					moveTo(ptX, ptY);
					isMove=false;
				} else {
					lineTo(ptX, ptY);
					ptX=ptY=-1;
				}
			}
		
		// draw data
			final int colors[]={2,3,4,7};
			gr=_gr[1];
			h=_h0*gr._yHt;
			y0=y0Pos(gr);
			ptX=ptY=-1;
			// maxY(gr) is 0.7, so maxVal is about 70, in hundredths of a label unit.
			maxVal=(int)(maxY(gr)*100);
			for (int ic=0; ic<colors.length; ic++) {

				int color=colors[ic];
				isMove=true;
				_graphics.setColor(TwelveLeadTrends.color(color));
				int off;
				for (int ia=ind; ia<big.length; ia++) {
					LeadFile.LeadRecord r=_r=big[ia];
	        		if ((off=r.toOff())>_end._v) break;
					switch (color) {
						case 2: y=r.getQtc(-1,qtc); break;
						case 3: y=r.getPr(-1); break;
						case 4: y=r.getQrs(-1); break;
						case 7: y=Math.abs(r.getQtd()); break;
						default: y=-1; break;
					}
	
					// A negative value marks a missing measurement and breaks the line. A lone
					// point is drawn as a stub out to the gap's x.
					if (r.isSkip() || y<0) {
						if (ptX>-1 && !isMove)
							lineTo(_dt.off2x(off),ptY);
						isMove=true;
						ptX=ptY=-1;
						continue;
					}
					
					// Raw values divided by 720 are label units, so *100/720 gives hundredths.
					// E.g. 288 becomes 40; with h=30000 and maxVal 70, 30000*40/7000 = 171 px
					// above the bottom at 490.
					y=Math.min(y*100/720,maxVal);
					ptX=_dt.off2x(off);
					ptY=y0-h*y/(maxVal*100);
					
					if (isMove) {
						moveTo(ptX, ptY);
						isMove=false;
					} else {
						lineTo(ptX, ptY);
						ptX=ptY=-1;
					}
				}
			}
	}

	void drawBdata() { // last line draw values
		int y,pos;
		// Readouts go just above grid 0 and use the record _r that drawBvert chose.
		y=yPct(_gr[0]._yPos)-4;
		pos=_begX;
		final int colors[]={2,3,4,7};
		_g0.setFont(E.Font14Bold);
		int tw=stringWidth("9.999    ");
		String buf;
		
		ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getOff(_r.toOff());
		_g0.setColor(TwelveLeadTrends.color(5));
		// An artifact rate is shown as *** instead of its number.
		if (H.isArtHr(ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().currentRecord()._hr))
			buf=HR+" "+"***";
		else
			buf=HR+" "+ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().currentRecord()._hr;
		_g0.drawString(buf, pos,y);
		pos+=stringWidth(HR, _g0)+tw;
		
		for (int ic=0; ic<colors.length; ic++) {
			String buf1=null;

			int color=colors[ic];
			int v=0;
			_g0.setColor(TwelveLeadTrends.color(color));
			switch (color) {
				case 2: v=_r.getQtc(-1,qtc); buf1=QTC; break;
				case 3: v=_r.getPr(-1); buf1=TwelveLeadStripsPanel.QrsPr; break;
				case 4: v=_r.getQrs(-1); buf1=TwelveLeadStripsPanel.QrsQrs; break;
				case 7: v=Math.abs(_r.getQtd()); buf1=QTD; break;
			}
			// A negative value is shown as ***; otherwise the value divided by 720, to three
			// decimals.
			if (v<0) buf1+=" ***";
			else
				buf1+=" "+S.dtoa(v/720.,3);
			_g0.drawString(buf1, pos,y);
			pos+=stringWidth(buf, _g0)+tw;
		}
	}

	int[] mXYbot(int row, int col) {
		int[] Result;
		Result=new int[2];
		// Boxes split the window evenly: with width 800, _nc=4 and height 600, box (1,2) has left
		// x 400 and top y 200.
		Result[0]=col*_windowWidth/_nc;
		Result[1]=(row+1)*_windowHeight/_nr;
		return Result;
	}

	int[] mXYtop(int row, int col) {
		int[] Result;
		Result=new int[2];
		Result[0]=col*_windowWidth/_nc;
		Result[1]=row*_windowHeight/_nr;
		return Result;
	}

	int mW() {
		return _windowWidth/_nc-3;
	}

	void drawBoxes() {
		_graphics.setColor(ApplicationModelWithPatient.model().getCurrentPatient().getBorderColor());
		int x;
		// Each separator is two pixels wide, which is why mW() subtracts 3.
		for (int ic=1; ic<_nc; ic++) {
			x=ic*_windowWidth/_nc-1;
			_graphics.drawLine(x,0,x,_windowHeight);
			x--;
			_graphics.drawLine(x,0,x,_windowHeight);
		}
		int y;
		for (int ir=1; ir<_nr; ir++) {
			y=ir*_windowHeight/_nr+1;
			_graphics.drawLine(0,y,_windowWidth,y);
			y++;
			_graphics.drawLine(0,y,_windowWidth,y);
		}
	}

	void drawStext() {
		String[] L=LeadFile.L;
		int iCol,iRow;
		String buf;
		_graphics.setColor(TwelveLeadTrends.color(0));
		_graphics.setFont(E.FontMany12);
		// Box-relative bottom of the plot area, just above the lead label, taken from row 0, whose
		// top is 0. drawSaxis, drawSplot and drawSvert depend on it being set here first.
		_vertYe=_xy[0][0][2]-stringHeight(_graphics);
		int[] xy;
		for (int ia=iRow=0; iRow<_nr; iRow++)
			for (iCol=0; iCol<_nc; iCol++,ia++) {
			xy=_xy[iRow][iCol];
			// In from3 mode boxes are labelled by row number; otherwise LeadFile.L names them row
			// by row.
			buf=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()?""+(iRow+1):Symbol.ensureSymbol(L[ia]).getText();
			_graphics.drawString(buf,xy[0]+2,xy[2]-2);
		}

	}

	void drawSaxis() { 
		int h0=_vertYe-_vertYb+1;
		_graphics.setColor(TwelveLeadTrends.color(0));
		_graphics.setFont(E.Font10);
		int t2=th2(_graphics);
		int iRow,iCol;
		int y;
		int tw=stringWidth("MM",_graphics);
		for (iRow=0; iRow<_nr; iRow++)
			for (iCol=0; iCol<_nc; iCol++) {
			int[] xy=_xy[iRow][iCol];
			_graphics.setStroke(Dash);
			y=xy[1]+_vertYe-h0/2;
			_graphics.drawLine(xy[0]+_begX,y,xy[0]+_begX+_w0-4,y);
			_graphics.setStroke(Solid);
			
			for (int ia=-3; ia<=3; ia++) {
				// Labels -3 to 3 run from the plot bottom up. With h0=120, label -3 is at _vertYe
				// and label 3 is 120 px higher; 0 gets the dashed line instead of a tick.
				y=xy[1]+_vertYe-h0*(ia+3)/6;
				_graphics.drawString(""+ia,_begX+xy[0]-tw,y+t2);
				if (ia!=0)
					_graphics.drawLine(_begX+xy[0],y,_begX+xy[0]-3,y);
			}

		}
	}

	void drawStime() { // draw time for all boxes.
		_graphics.setColor(TwelveLeadTrends.color(0));
		_graphics.setFont(E.Font10);
		for (int iRow=0; iRow<_nr; iRow++)
			for (int iCol=0; iCol<_nc; iCol++) {
			 drawTime(iRow,iCol);
		}
	}

	/** In BM mode the time axis spans the whole window; otherwise only the first box's DrawTime is kept */
	void drawTime(int row, int col) {
		// Uses the whole window only in grid mode without from3; otherwise it uses the given box.
		boolean isBM=_bar.isBM() && !ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3();

		int w,y0,x0;
		if (isBM) {
			w=_windowWidth;
			x0=y0=0;
		} else {
			w=mW(); // width
			x0=_xy[row][col][0];
			y0=_xy[row][col][1]+1;
		}

		int lastX=xPos(_bufCnt-1)+x0;
		int begX=_begX+x0;

		_graphics.setFont(E.Font10);
		DrawTime dt=new DrawTime(x0,
				w, _graphics, E.Font10, TwelveLeadTrends.color(0),TwelveLeadTrends.color(0),
				_beg._v,_end._v-_beg._v,begX,lastX,y0+ th2( _graphics)*10, true,(_hours<2 && (w/_hours>180)));
		// Only box (0,0) is kept, so _dt.off2x gives x relative to a box's left edge. Callers add
		// xy[0] to reach other boxes.
		if (isBM || (row==0 && col==0))
			_dt=dt;
	}

	void drawSvert() {
		int x;
		short stV[]; int st;
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v, false);
		stV=_r._stValue;
		Off._cur.set(_r.toOff());
		// Moves the cursor onto a record and keeps its slot in step.
		_bufCur=(Off._cur._v-_beg._v)/_timeUnit;
		x=(_dt.off2x(Off._cur._v));
		_g0.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cBox());
		for (int iRow=0; iRow<_nr; iRow++) {
			for (int iCol=0; iCol<_nc; iCol++) {
				int[] xy=_xy[iRow][iCol];
	            x=(_dt.off2x(Off._cur._v))+xy[0];
				_g0.drawLine(x,xy[1]+_vertYb,x,xy[1]+_vertYe);
			}
		}

		_g0.setColor(TwelveLeadTrends.color(0));
		_g0.setFont(E.FontMany12);
		for (int iCol=0; iCol<_nc; iCol++) {
			for (int iRow=0; iRow<_nr; iRow++) {
				// In from3 mode every row reads the ST value stored at column 2.
				int iCol1=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()?2:iCol; // in from3 case, use column 2
				int[] xy=_xy[iRow][iCol];
				st= stV[LeadFile.rc2ind(iRow,iCol1)];
				// Short.MIN_VALUE or a skipped record is shown as ***; otherwise the stored value
				// times scale().
				String buf=(st==Short.MIN_VALUE||_r.isSkip())?"***":S.dtoa(ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale()*st,3);
				_g0.drawString(buf, xy[0]+_w0/3,xy[2]-2);
			}
		}
	}
 
	void drawSplot() { // plots st values for all boxes
		// Sets the start record that every box's walk begins at.
		_r=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(_beg._v, false);
		_graphics.setColor(TwelveLeadTrends.color(6));
		
		for (int iRow=0; iRow<_nr; iRow++) {
			for (int iCol=0; iCol<_nc; iCol++) {
				drawSplot(iRow,iCol);
			}
		}
	}
	
	void drawSplot(int row, int col) {
		int ind=LeadFile.rc2ind(row,col);
		int[] xy=_xy[row][col];
		int x=xy[0];
		int y=xy[1]+_vertYe;
		final int h=_vertYe-_vertYb+1;
		int st; short stV[];
		double st1;
		int pt0=-1, pt1=-1;
		LeadFile.LeadRecord[] big=ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._records;
        boolean isMove=true;

		// In from3 mode the value is read from the column 2 slot.
		if (ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().from3()) ind=LeadFile.rc2ind(row,2);
		for (int ia=_r._recNo; ia<big.length; ia++) {
			LeadFile.LeadRecord r=big[ia];
   			int off=r.toOff();
			if (off>_end._v) break;
			
			stV=r._stValue;
			if ((st=stV[ind])==Short.MIN_VALUE || r.isSkip()) {
				if (pt0>-1 && !isMove) lineTo(pt0+1,pt1);
				pt0=pt1=-1;
				isMove=true;
				continue;
			}
			// The scaled value is held to [-3,3] and shifted to 0..6, so its share of h matches
			// the axis labels. E.g. 1.5 becomes 4.5, which is 90 px up when h=120.
			st1=S.range(-3, 3,ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale()*st)+3;
			st1=(st1*h/6);
			pt0=x+(_dt.off2x(off));
			pt1=y-(int)st1;
			if (isMove) {
				moveTo(pt0, pt1);
				isMove=false;
			} else {
				lineTo(pt0, pt1);
				pt0=pt1=-1;
			}
		}
	}

	@Override protected void mousePress() {
		// A press is treated as a drag to the same x.
		_dragX=_mouseX;
		mouseDrag();
	}
	
	@Override protected void mouseDrag() {
		if (!_bar.isBM()) {
			// In box mode the x is made relative to the box under it: the first column whose right
			// neighbour starts past x, or the last column.
			for (int ia=0; ia<_xy[0].length; ia++) {
				if (ia==_xy[0].length-1 || _xy[0][ia+1][0]>_dragX) {
					_dragX-=_xy[0][ia][0]; 
					break;
				}
			}
		}
		// Held between the first slot and the last slot with data, then turned into an offset
		// through _dt.
		_dragX=S.range(_x[0],_x[Math.min(_x.length-1,_bufCnt-1)],_dragX);
		Off._cur.set(_dt.x2off(_dragX));
		// The cursor slot becomes the first slot whose x is at or right of the mouse.
		for (int ia=0; ia<_bufCnt; ia++) {
			if (_x[ia]>=_dragX) {
				_bufCur=ia;
				break;
			}
		}
		setDirty();
	}
	
	/**
	 * One axis scale: label count, first value and step, with _yPos and _yHt as percentages of the
	 * height, and the label format.
	 */
	class Grid {
		final int _yVals;
		final double _y0Val;
		final double _y0Incr;
		final int _yPos, _yHt;
		final String _fmt;
		Grid(int yv, double y0v, double y0i, int ypos, int yht, String fmt) {
			_yVals=yv;
			_y0Val=y0v;
			_y0Incr=y0i;
			_yPos=ypos; _yHt=yht;
			_fmt=fmt;
		}
	}
}
