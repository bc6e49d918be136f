/*
 * Prints the current patient's saved strips, two per page. The constructor counts pages, sorts the
 * strip file using the saved-strips view order, sets a full-page paper, and runs the whole print
 * job, then calls exit on the main frame. print draws a header line and two labelled strip frames
 * for each page index.
 */
package com.prinodex.h4j;

import com.prinodex.share.MDate;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PrStrips implements Printable {
	static final double D72 = 72.0;
	/**
	 * 303 units per inch times 0.24 gives about 72.7, close to the 72 points per inch of page
	 * space. So in(0.25) = 75 units maps to about 18 points.
	 */
	static final double SCALE = 0.24;
	static final double IN1 = 303;
	static final double MM1 = 303/25.4;
	Graphics2D _g2;
	Rectangle _clip;
	int _w, _h, _tot;
	StripFile.Sort _sort[];
	Font _fontSm = new Font("Dialog", Font.PLAIN, 20);
	Font _fontMed = new Font("Dialog", Font.PLAIN, 30);
	Font _fontLg = new Font("Dialog", Font.PLAIN, 40);
	
	/**
	 * MM1 is about 11.93 units per mm, and the result is truncated: mm(194.5) = 2320 and mm(55) =
	 * 656.
	 */
	int mm(double v) { return (int)(MM1*v); }
	int in(double v) { return (int)(IN1*v); }

PrStrips()
{
	// Pages round up over half the records: 5 records give 3 pages. Zero records gives 0, which is
	// reported before any job is set up.
	_tot = (ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().recordCount()+1)/2;
	if (_tot < 1) { S.err("$Err.StripsNoData"); return; }
	PrinterJob pj = PrinterJob.getPrinterJob();	
	PageFormat pf = pj.defaultPage();
	Paper pp = pf.getPaper();
	// getSort must run before sort() is read, or _sort would not reflect the view's order.
	ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().getSort(SavedStripsView.sort());
	_sort = ApplicationModelWithPatient.model().getCurrentPatient().getStripFile().sort();
     
	// The imageable area covers the whole sheet; print supplies its own quarter-inch offset.
	pp.setImageableArea(0,0, pp.getWidth(), pp.getHeight());
	pj.setPrintable(this);
	pf.setPaper(pp);
	
	pj.setPageable(new Pageable() { 
		public int getNumberOfPages() { return _tot; }
		public Printable getPrintable(int pi) throws IndexOutOfBoundsException { return PrStrips.this; }
		public PageFormat getPageFormat(int pi) throws IndexOutOfBoundsException { return pf; } } );
	// When E.IsSB is false the print dialog is shown, and cancelling returns without printing.
	if (!(E.IsSB || pj.printDialog())) return;
	
	ApplicationView.getRoot().removeCurrentWindows();
	try { pj.print(); } 
	catch (Exception exec) { exec.printStackTrace(System.out); S.ok(exec.toString()); return;	}
	ApplicationView.getInstance().getStatusBar().blank();
	H4JFrame.instance.exit();
	}
public int print(Graphics g, PageFormat pf, int pi) throws PrinterException {
	if (pi >= _tot) return Printable.NO_SUCH_PAGE;
	String pageOf = E.Print_Page+" "+(pi+1)+" "+E.Print_Of+" "+_tot;
	// Page pi shows sort entries 2pi and 2pi+1, so page index 2 shows entries 4 and 5; the last
	// page of an odd count has one strip.
	int sortInd = pi*2;
	_g2 = (Graphics2D) g;
	// The translate happens after scale, so its 75 units come to about 18 points. The clip is read
	// after both, so _w and _h are in scaled units.
	_g2.scale(SCALE,SCALE);
	_g2.translate(in(0.25),in(0.25));
	_clip = _g2.getClip().getBounds();
	_w = _clip.width;
	_h = _clip.height;
	ApplicationView.getInstance().getStatusBar().textNow(pageOf);
	_g2.setFont(_fontSm);
	_g2.drawString(pageOf+"    "+Symbol.ensureSymbol(".PatientName").getText()+": "+ApplicationModelWithPatient.model().getCurrentPatient().patName()+"     "+
		Symbol.ensureSymbol(".IdNo").getText()+": "+ApplicationModelWithPatient.model().getCurrentPatient().sectionZero().fieldValue("IdNo")+"     "+
		E.Print_Date+" "+MDate.iso()+"  "+MTimeUtils.iso(),0,0);
	strip(_sort[sortInd++], in(.75));
	if (sortInd < _sort.length) {
		strip(_sort[sortInd], in(5.5));
		}
	return Printable.PAGE_EXISTS;
	}
void strip(StripFile.Sort sort, int y) {
	_g2.setFont(_fontMed);
	_g2.drawString(Off.toStrRel(sort._off)+"    "+sort._desc+"    "+sort._hr,0,y);
	// The frame sits a quarter inch below the label and is 2320 × 656 units, about 194.5 × 55 mm.
	y += in(.25);
	_g2.drawRect(0,y,mm(194.5),mm(55));
	}
}
