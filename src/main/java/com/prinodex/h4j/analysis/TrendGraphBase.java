package com.prinodex.h4j.analysis;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.h4j.ApplicationModelWithPatient;
import com.prinodex.h4j.ApplicationView;
import com.prinodex.h4j.DataDrawer;
import com.prinodex.h4j.E;
import com.prinodex.h4j.Globals;
import com.prinodex.h4j.Mdi;
import com.prinodex.h4j.MinuteFile;
import com.prinodex.h4j.OxiFile;
import com.prinodex.h4j.Rel;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.YesOrNoUtil;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Set up panel to show graph.
 */
public abstract class TrendGraphBase extends JPanel implements Observer 
{
	protected TrendData _trendData;
	
	private TrendWindow.Type _type;

	private int graphWidth;

	protected boolean _wasDrag;
	
	protected Grid      myGrid;

	/**
	 * These must match TrendData.OxiMin and OxiMax, which bound the oxi values being plotted.
	 */
	static final int     OxiMin = 40;	// low end of O2 range on graph
	static final int     OxiMax = 100;	// high end of O2 range on graph

	
	/** Start here on x: set to allow room for y-axis text */
	protected int        _begX;
	/** Width on x-axis excluding border: same as graph */
	protected int        _adjustedWindowWidth;
	/** Size of graph in y direction */
	protected int        _h0;

	/**
	 * Pen position used by lineTo, in pixels.
	 */
	private int			 _moveX, _moveY;
	
	protected void moveTo(int x, int y) { _moveX = x; _moveY = y; };	// block move here

	protected class DragInfo
	{
		int	_off1,_off2;
		int	_off1a,_off2a;
		int	_oxiRec1,_oxiRec2;
		String _beg1,_beg2;
		boolean	_eof;

		/** Filled from the trend panel that holds this graph: its mouse handler keeps the selection and cursor. */
		DragInfo()
		{
			TrendPanel.DragInfo p = ((TrendPanel) getParent()).new DragInfo();
			_off1 = p._off1; _off2 = p._off2; _off1a = p._off1a; _off2a = p._off2a;
			_oxiRec1 = p._oxiRec1; _oxiRec2 = p._oxiRec2; _beg1 = p._beg1; _beg2 = p._beg2; _eof = p._eof;
		}
	}
	
	/**
	 * Defines information about the range of displayed points
	 * one a graph that defines their minimums and maximums.
	 */
	class Grid
	{
		final int	_yVals;			// number of y values grid
		final int	_y0Val;			// start of actual y grid value
		final int	_y0Incr;		// y grid value increment
		final String     _text;		// label text
		final Color		_color;

		float yWeight = 1;
		
		Grid(int yValues,int y0v,int yIncrement,int x0Incr,int xInterval,String text,Color color)
		{
			_yVals  = yValues;
			_y0Val  = y0v;
			_y0Incr = yIncrement;

			// The label is looked up as the symbol "Trend." plus text.
			_text	= Symbol.ensureSymbol("Trend." + text).getText();
			_color	= color;
			yWeight = 100;
		}
	}
	
	public TrendGraphBase(Mdi parent, TrendData td){
		_trendData = td;
		_trendData.addObserver(this); 
	}
	
	/**
	 * Get reasonable preferred size. Child classes may override.
	 */
	public Dimension getPreferredSize()
	{
		return new Dimension( 10000, 10000);
	}

	/**
	 * Return just what was requested for standard.
	 */
	protected TrendWindow.Type filterType(TrendWindow.Type requested) { return requested; }
	
	void shutdown()
	{
		// The shown range is kept in TrendPanel, or -1 for both ends if either end is unset.
		if (_trendData.getBeg() == null || _trendData.getEnd() == null)
			reset();
		else
		{
			TrendPanel._pBeg = _trendData.getBeg()._v;
			TrendPanel._pEnd = _trendData.getEnd()._v;
		}
	}
	static void reset() { TrendPanel._pEnd = TrendPanel._pBeg = -1; }

	/**
	 * An odd index is the second time unit of a Buf.
	 */
	boolean is30() { return _trendData.getBufCur() % 2 != 0; }

	/** position of where Y=0 should be */
	int y0Pos(Grid gr) { return getHeight(); }
	
	/**
	 * A value of -1 is the mark updateData treats as first time, so the buffer gets refilled.
	 */
	void setOld() { _trendData.setBufCur(-1); repaint(); }
	
	int maxY(Grid gr) { return gr._y0Incr * (gr._yVals - 1); }

	int bufCur() { return _trendData.getBufCur(); }
	
	Off end() { return _trendData.getEnd(); }
	
	/**
	 * A Buf index maps to the first of its two time units.
	 */
	int xPosOfBuf(int iBuf) { return xPos(iBuf * 2); }

	
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		// The panel is cleared before the transform so the whole area is blanked. The plot then
		// fills the middle 90%. For example, a 200 px panel gets a 10 px margin and a 180 px plot.
		drawCommon(g2);		
		g2.translate(0, getHeight() * 0.05);
		g2.scale(1, 0.9);
		// x positions are recomputed on every paint, so a resize takes effect at once.
		paintResize();
		DataDrawer dd = getDrawer(g);
		draw(dd);
	}
	
	private DataDrawer getDrawer(Graphics g) {
		DataDrawer dd = new DataDrawer((Graphics2D) g, this);
		int yStart = myGrid._y0Val;
		// For example, y0Val 40, increment 10 and 7 values give a range of 40 to 100.
		int yEnd = yStart + myGrid._y0Incr * (myGrid._yVals - 1);
		dd.setYRange(yStart, yEnd);
		dd.moveScreenZeroPoint(_begX,0);
		return dd;
	}
	
	protected void draw(DataDrawer dd) {
		Graphics2D g2 = dd.getGraphics();
		drawGrids(dd);
		// drawPlot may change the transform. It is restored so text and numbers draw unaffected.
		AffineTransform savedTransform = g2.getTransform();
		try {
			drawPlot(dd);
		} finally {
			g2.setTransform(savedTransform);
		}
		drawText(dd);
		drawNumbers(dd);
	}
	
	protected void lineTo(Graphics g,int x,int y)
	{
		g.drawLine( _moveX, _moveY, x, y);
		_moveX = x;
		_moveY = y;
	}
	
	protected void drawText(DataDrawer dd)
	{
		Graphics g = dd.getGraphics();
		Graphics2D g2 = (Graphics2D) g;
		g.setColor( TrendWindow.textColor());
		g.setFont( E.FontSideLg);
		FontMetrics f = g.getFontMetrics();

		String text = myGrid._text;
		// The text is rotated -90° about this point and runs upward from it. Adding 3/4 of its
		// width puts it roughly at mid-height.
		int		yPos = (getHeight() / 2) + (f.stringWidth(text) * 3/4);
		float	xPos = S.labelWidth(2);

		drawVert(g2, text, yPos, xPos);
	}
	
	protected void drawVert(Graphics2D g2, String text, int yPos, float xPos) {
		AffineTransform save = g2.getTransform();
		AffineTransform rotate = AffineTransform.getRotateInstance(-Math.PI / 2, xPos, yPos);
		g2.transform(rotate);
		g2.drawString(text, xPos, yPos);
		g2.setTransform(save);
	}
	
	protected void drawGrids(DataDrawer dd) {		
		int lastX = xPos(_trendData._bufCnt - 1);

		dd.setColor(ApplicationModelWithPatient.model().getCurrentPatient().cEcgGrid());

		for (double i = dd.getMinY(); i <= dd.getMaxY(); i += myGrid._y0Incr) {
			dd.drawLine(0, i, lastX - _begX, i);
		}
		// add in x and y axis
		dd.setColor(TrendWindow.gridColor());
		dd.drawLine(0, dd.getMinY(), 0, dd.getMaxY());
		dd.drawLine(0, 0, lastX - _begX, 0);
	}
	
	int th2(Graphics g){
		return g.getFontMetrics().getHeight() * 3 / 10;
	}
	
	double th2(DataDrawer dd) {
		return (dd.lineHeight() * 3) / 10;
	}
	
	protected void drawNumbers(DataDrawer dd) {
		String v;

		Graphics g = dd.getGraphics();
		g.setColor(TrendWindow.textColor());
		g.setFont( E.Font10);

		Grid gr = myGrid;

		// move to beginning of y numbers
		int y0Val = gr._y0Val;
		int y0Incr = gr._y0Incr;

		// Compute last position on y axis
		double yPos = getHeight();
		double yIncr = getHeight();
		yIncr /= (gr._yVals - 1);
		for (int iCnt = 0; iCnt < gr._yVals; iCnt++) {
			y0Val += y0Incr;
			yPos -= yIncr;
		}
		
		double yLineHeight = dd.lineHeight();
		
		// Move to spot past axis
		double xWidth = dd.pixelsToWidth(S.labelWidth(2.5));
		double xLineWidth = dd.pixelsToWidth(S.labelWidth(.5));
		
		// The upper bound is exclusive and one increment past the top, so labels cover y0Val up to
		// y0Val+incr*(yVals-1).
		int yMax = gr._y0Val + gr._yVals * gr._y0Incr;
		for (int i = gr._y0Val; i < yMax; i += gr._y0Incr) {
			v = Format.sprintf("%3d", new Parameters().add(i));
			// Moving down a quarter of the line height lines the number up with its grid line.
			dd.drawString(v, -xWidth, i - (Math.abs(yLineHeight) / 4));
			dd.drawLine(-xLineWidth, i, -1, i);
		}
	}

	
	/*---------- virtual functions ----------- */

	protected abstract void drawPlot(DataDrawer dd);
	
	/* ---------- routines used by all draw routines ------------------ */

	/**
	 * Wrapper to draw on graphics instead.
	 */
	protected void drawCommon(DataDrawer dd) {
		drawCommon(dd.getGraphics());
	}
	
	private void drawCommon(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setBackground(ApplicationModelWithPatient.model().getCurrentPatient().cBack());
		g.clearRect(0, 0, getWidth(), getHeight()); // clear drawing area
	}

	/**
	 * Convert an index in the buffer into an x coordinate.
	 * If negative, use the current buffer position. This has a side effect that any value
	 * beyond the end gets put at the end.
	 */
	protected int xPos(int pos)
	{
		// The index is clamped to _bufCnt-2. A bufCur of -1 gives getX(-1), and -1/2 is 0 in Java,
		// so it reads the first Buf.
		return _trendData.getX( 
				Math.min( pos < 0 ? _trendData.getBufCur() : pos,_trendData._bufCnt-2));
	}

	/**
	 * Converts a mouse x pixel into a buffer index
	 * @param mouseX x pixel
	 * @return int buffer index
	 */
	protected int x2buf(int mouseX)
	{
		int b;
		// This returns the first index whose x is at or past mouseX. It returns _bufCnt-1 when the
		// mouse is beyond the data, and 0 when _bufCnt is 1 or less.
		for (b=0;b < _trendData._bufCnt -1;b++)
			if (_trendData.getX(b) >= mouseX )
				break;
		
		return b;
	}
	
	/**
	 * Set up new display based upon size and compute
	 * the x location of all the entries.
	 */
	protected void paintResize()
	{
		_begX = S.labelWidth(5);			// beginning of theoretical graph
		// The width is kept at least 1 even when the panel is narrower than the labels.
		_adjustedWindowWidth   = Math.max(1,getWidth() - (_begX + S.labelWidth(1.0)));
		_h0       = getHeight();
		for (int i=0;i < _trendData._bufMax;i++)
			_trendData.setX( i, _begX + (i * _adjustedWindowWidth) /_trendData._bufMax);
		for (int i=_trendData._bufMax;i < TrendData.BufMax;i++)
			_trendData.setX( i, _begX + _adjustedWindowWidth);
		
		setGraphWidth( getWidth());
	}
	
	/**
	 * Width of the graph area on x
	 * @return int x width
	 */
	public int getAdjustedWindowWidth() { return _adjustedWindowWidth; }

	/**
	 * Panel width as of the last resize. Setting the value also updates
	 * the trend end location.
	 * @return int x width
	 */
	public int getGraphWidth() { return graphWidth; }
	public void setGraphWidth(int value) { graphWidth = value;
		// This publishes the x of the last entry.
		if (_trendData._bufCnt > 0)
			Globals.getInstance().setTrendTimeEndLocation( xPos(_trendData._bufCnt-1));
	}
	
	/**
	 * Mark the oxi records of a range as artifact, after asking the user.
	 */
	void artifactSPO2()
	{
		DragInfo d = new DragInfo();
		String buf;

		// -----------------------------------------------------
		//{_Translator:Are you sure you want to mark \[| point @1|##0\] as SPO2 artifact?^}
		if (d._off1 != d._off2)		// dragging ?
			buf = Format.sprintf(
					Symbol.YN_SPO2TrendArtifactDrag.getText(),
					new Parameters()
						.add(d._beg1).add(d._beg2));
		else
			buf = Format.sprintf(
					Symbol.YN_SPO2TrendArtifact.getText(),
					new Parameters()
						.add(d._beg1));
		
		if (YesOrNoUtil.askAssumingNo(buf))
		{
			OxiFile.Record r;

			ApplicationView.getInstance().getStatusBar().working();
			// The data is marked dirty before any record is rewritten.
			Rel.setDirty();

			if (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().hasData())
			{
				r = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().r();
				// The end record is excluded. The loop stops at the first record that cannot be
				// read.
				for (int rec1 = d._oxiRec1; rec1 < d._oxiRec2; rec1++)
					if (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().get(rec1) == 0)
					{
						r.setArtifact(true);
						ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().put(rec1);
					}
					else break;
			}

			ApplicationView.getInstance().getStatusBar().blank();
			setOld();
		}
	}
				
	/**
	 * Mark a range as artifact, after asking the user, relabeling the
	 * beats in between and clearing the minute records.
	 */
	void artifact()
	{
		_type = filterType(Globals.getInstance().getTrendWindowType());
		if (_type == TrendWindow.Type.Oxy)
		{
			artifactSPO2();
			return;
		}

		String buf;

		DragInfo d = new DragInfo();
		
		// ------------------------------------------------------------
		//{_Translator:Are you sure you want to mark \[| region @1 to @2|##0\] as artifact?^}
		if (d._off1 != d._off2)		// dragging ?
			buf = Format.sprintf(
					Symbol.YN_TrendArtifactDrag.getText(),
					new Parameters()
						.add(d._beg1).add(d._beg2));
		else
			buf = Format.sprintf(
					Symbol.YN_TrendArtifact.getText(),
					new Parameters()
						.add(d._beg1));
		
		if (YesOrNoUtil.askAssumingNo(buf))
		{
			MinuteFile.MinuteRecord mRec;
			int b1,b2;

			ApplicationView.getInstance().getStatusBar().working();
			Rel.setDirty();

			b1 =  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat( d._off1a);
			b2 =  ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().beat( d._off2a);
			// The beat count includes both end beats. The minute loop below excludes _off2a.
			ApplicationModelWithPatient.model().getCurrentPatient().getBeatFile().relabel( b1, Morph.Artifact, b2-b1+1);
			
			for (int o1 = d._off1a; o1 < d._off2a; o1 += Off.M1._v)
				if (ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().getOff(o1) == 0)
				{
					mRec = ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().currentRecord();
					// A successful read in fillBuffer shows these zeros as real values, not the
					// 32768 marker.
					mRec._hr 	= mRec._svpb	= mRec._svt		= mRec._vpb	= 
					mRec._vtac= mRec._rrMin	= mRec._rrMax	= 0; // missing
					ApplicationModelWithPatient.model().getCurrentPatient().getMinuteFile().put();
				}
				else
					break; // next artifact block past end of file

			ApplicationView.getInstance().getStatusBar().blank();
			setOld();
		}
	}
	
	/**
	 * Turn desaturation on or off for a range of oxi records, after asking the user.
	 */
	void desat(boolean on)
	{
		DragInfo d = new DragInfo();
		String buf, fmt;

		boolean drag = d._off1 != d._off2;
				
		// ---------------------------------------------------------------------
		//{_Translator:Are you sure you want to turn 50% desaturation \[| @2 @1|##0\]?
		// ---------------------------------------------------------------------
		//{_Translator:#0 Arrays of Start End ................................}
		fmt =  Symbol.ensureSymbol("YN.TrendDesat" + (on?"On":"Off") + (drag?"Drag":"")).getText();
		
		if (drag)		// dragging ?
			buf = Format.sprintf( fmt, new Parameters().add( d._beg1).add( d._beg2));
		else
			buf = Format.sprintf( fmt, new Parameters().add( d._beg1));

		if (YesOrNoUtil.askAssumingNo(buf))
		{
			OxiFile.Record r = ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().r();
			for (int rec1 = d._oxiRec1; rec1 < d._oxiRec2; rec1++)
				if (ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().get(rec1) == 0)
				{
					r.setDesat(on);
					ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().put(rec1);
				}
				else break;
			
			ApplicationModelWithPatient.model().getCurrentPatient().getOxiFile().getDesat();
			setOld();
		}
	}
	
    private void labelAFLine(Graphics g)
    {
    	final int y0 = (int)(getHeight() * aflinePosition);
    	final int x0 = S.labelWidth(2);
    	g.setColor( TrendWindow.stEventColor());
    	g.setFont( E.Font10Bold);
    	g.drawString( "AF",  x0 - 14, y0);	
    }

	static final double aflinePosition = 0.96;

	
	/**
	 * Draw a labelled "AF" line under the segments flagged as AF.
	 */
	protected void drawAFLine(DataDrawer dd)
	{
		Graphics2D g = dd.getGraphics();
		labelAFLine(g);
		
		final int y0 = (int)(getHeight() * aflinePosition);
		
		TrendData.Buf      b;
		
		int       ip, x1,x2;

		x1  = -1;
		x2  = 0;

		g.setColor( TrendWindow.stEventColor());
		
		// A run of consecutive flagged Bufs is drawn as one line, from the first flagged Buf's x
		// to the last one's.
		for (ip=0;ip < _trendData._bufCnt / 2;ip++)
		{
			b = _trendData.getBufAt(ip);
			// Only mask bit 2 is tracked here.
			if (b.hasFlag(2))
			{
				if (x1 < 0)
					x1 = x2 = xPosOfBuf(ip);
				else
					x2 = xPosOfBuf(ip);
			}
			else
				if ( x1 > 0) 
				{
					g.drawLine( x1, y0, x2, y0);
					x1 = -1;
				}
		}

		// This closes a run that reaches the last Buf.
		if (x1 > 0)
		{
			g.drawLine( x1, y0, x2, y0);
		}
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		repaint();
	}
	
}
