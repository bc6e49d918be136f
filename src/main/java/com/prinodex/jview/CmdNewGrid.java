/*
 * Draws a dotted grid into the shared PDF content stream. writeToAcrobat converts the grid bounds
 * and spacings to PDF units and scales a base dot width. It then draws horizontal rows with their
 * minor rows, followed by the vertical major columns. All drawing goes through the static
 * JViewMain._contentByte, so the dash and colour state is reset at the end.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.share.S;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

class CmdNewGrid
extends CmdGrid
{
    static Logger logger = Logger.getLogger(CmdNewGrid.class.getName());

    CmdNewGrid(C0 aFile)
    {
        super(aFile);
    }

    @Override
    void writeToAcrobat(JViewContext context)
	throws
	Exception
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'writeToAcrobat'");}

	// The bounds shift by 0.1 PDF units after conversion; the spacings below are converted without
	// that shift.
	float xb=E.cmdCoordsToPDFCoords(_c.x)-0.1f;
	float yb=E.cmdCoordsToPDFCoords(_c.y)-0.1f;
	float xe=E.cmdCoordsToPDFCoords(_c.xe)-0.1f;
	float ye=E.cmdCoordsToPDFCoords(_c.ye)-0.1f;

	float minorSpace = E.cmdCoordsToPDFCoords(_c.minorSpace);
	float majorSpace = E.cmdCoordsToPDFCoords(_c.majorSpace);

	// Base dot width 0.125 times the configured scale, e.g. a scale of 2 gives 0.25.
	float pt=0.125f;
	float ptScale=getGridPointScale();
	pt*=ptScale;

	drawHorizontal(xb,xe,minorSpace,majorSpace,pt);
	drawVertical(yb,ye,minorSpace,majorSpace,pt);

	// Restores a solid dash, strokes any pending path and resets colour to black, so later
	// commands on the shared content byte are not drawn dotted.
	JViewMain._contentByte.setLineDash(0.0f);
	JViewMain._contentByte.stroke();
	JViewMain._contentByte.setColorStroke(BaseColor.BLACK);
    }

    /**
     * Returns the ini grid point scale when it is positive; zero or a negative value falls back to
     * 1.
     */
    protected float getGridPointScale()
    {
	float ft = HolterApplicationModel.model().ini().getGridPointScale();
	if (ft > 0.0) { return ft; }
	return 1.0f;
    }

    private void drawVertical(float yb, float ye, float minorSpace, float majorSpace,float pt)
    {
	drawVerticalMajor(yb,ye,majorSpace,pt);
    }

    private void drawHorizontal(float xb, float xe, float minorSpace, float majorSpace,float pt)
    {
	// There is one pass per major row, from y up to but not including ye. A spacing of zero or
	// less draws no lines at that spacing.
	for(double yMajor=_c.y; _c.yMajor > 0 && yMajor < _c.ye; yMajor+=_c.yMajor) {
	    JViewMain._contentByte.setLineWidth(pt);
	    // An on-length of pt and a gap of majorSpace-pt repeat every majorSpace, so the row
	    // appears as one dot per major spacing.
	    JViewMain._contentByte.setLineDash(pt,majorSpace-pt,0.0f);
	    color(Color.red);
	    JViewMain._contentByte.moveTo(xb,E.yPos(yMajor/10.0));
	    JViewMain._contentByte.lineTo(xe,E.yPos(yMajor/10.0));
	    JViewMain._contentByte.stroke();

	    double deltaXMajor = _c.xMajor/10.0;
	    //
	    // For every major position
	    //
	    for(double x=xb; deltaXMajor > 0 && x < xe; x+=deltaXMajor) {
		//
		// Draw Minor positions
		//
		for(double yMinor=yMajor+_c.yMinor; 
		    _c.yMinor > 0 && yMinor<=(yMajor+_c.yMajor) && yMinor < _c.ye; 
		    yMinor+=_c.yMinor) {
		    // Minor rows run from one minor step above the major row up to and including the next
		    // major row, and stop below ye; e.g. y=0, yMajor=50, yMinor=10 gives rows 10, 20, 30,
		    // 40 and 50 in each column.
		    JViewMain._contentByte.setLineWidth(pt);
		    JViewMain._contentByte.setLineDash(pt,minorSpace-pt,0.0f);
		    color(Color.blue);
		    double xbegin = x+_c.xMinor/10.0;
		    if (_c.xMajor == _c.xMajor) {xbegin = x;}
		    // Each minor row spans exactly one major column, from x to x plus the major step.
		    double xend = x + deltaXMajor;
		    float y = E.yPos(yMinor/10.0);
		    JViewMain._contentByte.moveTo((float)xbegin,y);
		    JViewMain._contentByte.lineTo((float)xend,y);
		    JViewMain._contentByte.stroke();
		}
	    }

	}
    }
	

    private void            drawVerticalMinor(float yb, float ye, float minorSpace,  float pt)
    {
	JViewMain._contentByte.setLineWidth(pt);
	JViewMain._contentByte.setLineDash(pt,minorSpace-pt,0.0f);
	color(Color.cyan);
	for(double i=1; ;++i) {
	    double x = _c.x + _c.xMinor*i;
	    if (x > _c.xe) break;
	    JViewMain._contentByte.moveTo(E.cmdCoordsToPDFCoords(x),E.yPos(yb));
	    JViewMain._contentByte.lineTo(E.cmdCoordsToPDFCoords(x),E.yPos(ye));
	}
	JViewMain._contentByte.stroke();
    }

    private void drawVerticalMajor(float yb, float ye, float majorSpace, float pt)
    {
	JViewMain._contentByte.setLineWidth(pt);
	JViewMain._contentByte.setLineDash(pt,majorSpace-pt,0.0f);
	color(Color.green);

	// fixed offsets applied to the major grid lines
	final double fudge = -0.35;
	final double yfudge=0.032;
	// Columns run in command units from x up to but not including xe, with the fixed offsets added
	// before conversion; all columns go into one path that is stroked once after the loop.
	for(double x=_c.x; _c.xMajor > 0 && x<_c.xe; x+=_c.xMajor) {
	    JViewMain._contentByte.moveTo(E.cmdCoordsToPDFCoords(x+fudge),E.yPos(yb+yfudge));
	    JViewMain._contentByte.lineTo(E.cmdCoordsToPDFCoords(x+fudge),E.yPos(ye+yfudge));
	}
	JViewMain._contentByte.stroke();
    }


    protected void color(Color c) {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'color'");}
    }


    @Override
    void dump(C0 aFile)
    {
	if (logger.isLoggable(Level.FINEST)) {logger.finest("ENTERING 'dump'");}
	// Writes all ten grid parameters on one debug line.
	S.debug("Grid:  x "+S.dtoa(_c.x,2,7)+
	      " y "+S.dtoa(_c.y,2,7)+
	      " xe "+S.dtoa(_c.xe,2,7)+
	      " ye "+S.dtoa(_c.ye,2,7)+ 
	      " xmin "+S.dtoa(_c.xMinor,2,6)+
	      " ymin "+S.dtoa(_c.yMinor,2,6)+
	      " xmaj "+S.dtoa(_c.xMajor,2,6)+
	      " ymaj "+S.dtoa(_c.yMajor,2,6)+
	      " mins "+S.dtoa(_c.minorSpace,2,5)+
	      " majs "+S.dtoa(_c.majorSpace,2,5)
		);
    }
}
