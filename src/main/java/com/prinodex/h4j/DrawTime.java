package com.prinodex.h4j;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.prinodex.share.MTimeUtils;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

/*
 * Draws a horizontal time axis with 15-minute and hour ticks, time labels
 * and day labels.
 */
public class DrawTime
{
    static final String Day = Symbol.DrawTime_Day.getText();
    /**
     * Shared by all instances and overwritten by every off2min call. day() formats whatever the
     * last off2min call left, so off2min must run first.
     */
    static int _day;
    
    /**
     * Patient begin rounded to a minute, read from the current patient when the object is built.
     */
    public final int _beg = Off.minBoundary( ApplicationModelWithPatient.model().getCurrentPatient().beg()._v );
    final int _m15 = Off.mins( 15 );

    final int _relBeg;
    final int _rel15;    // first 15-minute tick after start
    final int _rel60;    // first hour tick
    public final int _relEnd;
    final int _wTime; //width of the text: "12:30"
    final int _wTimeT; //width of the top numbers "12"
    final int _w0; //left offset of the visible window
    final int _windowWidth;
    final int _h;// text height
    final int _yText;// y of time labels
    final int _yDay; // y of day labels
    final int _yTickB; // bottom ticks
    final int _yTickT;  // top ticks
    final int _xB; //left
    final int _xE; //right
    final int _yAxis; // y of the axis line
    final double _xW;
    final Graphics2D _g;
    final Font _font;
    final FontMetrics _fm;
    final Color _colorAxis;
    final Color _colorText;
    final boolean _timeAbove;
    final boolean _draw15;


    static String day()
    {
        final String sprintf = Format.sprintf( Day, new Parameters().add( _day ));
        return sprintf;
    }
    
    static String off2str( int off, boolean wide )
    {
        return off2min( off,false, wide);
    }
    /**
     * x for an offset counted from the patient begin.
     */
    public int off2x(int off)
    {
        return rel2x(off+ ApplicationModelWithPatient.model().getCurrentPatient().beg()._v);
    }    
    public int x2off(int x)
    {
        return x2rel(x) - ApplicationModelWithPatient.model().getCurrentPatient().beg()._v;
    }
    
    public DrawTime(int windowWidth, Graphics2D g, Font font, Color colorAxis, Color colorText, int offBeg, int offLen, int xB, int xE, int yAxis, boolean timeAbove, boolean draw15)
    {
        this(0,windowWidth,g, font, colorAxis, colorText, offBeg, offLen, xB, xE, yAxis, timeAbove, draw15);
    }
    
    /*
     * offBeg: beginning of data.
     * offLen: length of data.
     */
    public DrawTime(int w0, int windowWidth, Graphics2D g, Font font, Color colorAxis, Color colorText, int offBeg, int offLen, int xB, int xE, int yAxis, boolean timeAbove, boolean draw15)
    {
        
        _w0 =w0; 
        _windowWidth =windowWidth; 
        _g =g;
        _font =font;
        _colorText =colorText; 
        _colorAxis =colorAxis;
        _yAxis =yAxis; 
        _xB =xB; 
        _timeAbove =timeAbove; 
        _draw15 =draw15; 
        
        
        _g.setFont( font);
        _fm =_g.getFontMetrics(); //used to measure the label strings
        offBeg = Off.minBoundary( offBeg );
        // Converts the data offset to the same absolute scale as _beg.
        _relBeg =offBeg +_beg; //when data starts
        _rel60 =Off.hourBoundary( _relBeg + Off.H1._v );//get the next hour after begin time.
        //if time = 12:35, next 60 tick is 1:00
        _rel15 =Off.min15Boundary( _relBeg+_m15);
        // The end is capped at _max past the begin, rounded to a minute.
        _relEnd =Math.min( _relBeg + offLen, Off.minBoundary( _relBeg + Off._max._v ) ); //when data ends
        _wTime =_fm.stringWidth( off2min( 0, _draw15,true )); //"12:30"
        _wTimeT =_fm.stringWidth( "12" );
        _h =  _fm.getHeight() *3/4; //text height
        // Time labels sit h/0.6 above the axis or 2h below it; day labels sit a further h/0.9
        // above or h below. Example h = 12: above, _yText = _yAxis - 20 and _yDay = _yText - 13;
        // below, _yText = _yAxis + 24 and _yDay = _yText + 12.
        _yText =_yAxis + _h*100/(timeAbove ? -60 :  50);
        _yDay = _yText + _h*100/(timeAbove ? -90 :  100);
        _yTickB = timeAbove ?  _yText + _h/2 -1 : _yText- _h-1;
        _yTickT = (_yAxis+_yTickB)/2 + (timeAbove ? -1 : 1);
        // Pixel width of the drawn span, shrunk when _relEnd was capped. Example: xB 0, xE 99,
        // capped span half of offLen, so _xW = 50.0.
        _xW =(double)(xE-xB+1)*(_relEnd-_relBeg)/offLen;
        _xE =xB + (int)(_xW+0.5);
        // Publishes the trend start offset globally.
        Globals.getInstance().setTrendBeginningOffset(offBeg);
        
        // Drawing happens in the constructor, so each new instance paints immediately.
        draw();
    }
    
    //"12:15" or "12"; also sets _day
    static String off2min( int off, boolean mins, boolean wide )
    {
        String res = Off.toStr(off,14);
        String Result = res.substring(0,2);
        final int len = res.length();
        final int dash = res.indexOf( '-' );
        _day = S.atoi( res.substring( dash+1  ) );
        if ( mins )
        {
            Result += res.substring( 2, 5 ); //(":45");
        }
        if ( wide && !MTimeUtils.is24() )
        {
            Result += res.substring( 5, len-2 );
        }
        return Result;
    }

    void draw()
    {
        int wtime0 = _fm.stringWidth(off2min( 0, true,true ));
        int relHour1 = Off.hourBoundary( _relBeg ) + Off.hours( 1 );
        int relHour2 = relHour1+(Off.mins( _draw15 ? 15 : 60));
        int yAxis1 = _yAxis + (_timeAbove? -1 : 1);
        int wx = _fm.stringWidth( "x" );

        boolean isTimeT = true; //isTimeTall
        _g.setFont( _font ); 
        _g.setColor( _colorAxis );
        _g.drawLine( _xB, _yAxis, _xE, _yAxis);
        
        //keep the start and end labels inside the visible window
        int xBeg = Math.max( _w0, _xB - wtime0 + wx );
        int xEnd = Math.min( _xE, _windowWidth + _w0 -wtime0 - wx );
        _g.setColor( _colorText );
        String off2min = off2min( _relBeg, true, true);
        _g.drawString( off2min, xBeg, _yText );
        _g.drawString( day(), xBeg, _yDay );
        _g.drawLine( _xB, _yTickB, _xB, yAxis1 ); 
        // Day of the start label, kept so the loop draws a day label only where the day changes.
        int day = _day;
        _g.drawString( off2min(_relEnd,true,true), xEnd, _yText );
        _g.drawString( day(), xEnd, _yDay );
        _g.drawLine( _xE, _yTickB, _xE, yAxis1 ); 
        // Publishes the end label position globally.
        Globals.getInstance().setTrendTimeEndLocation( xEnd );
        if ( relHour1 < _relEnd && relHour2 < _relEnd )
        {// are 2 consecutive ones going to intersect each
         // other?
            int x1 = rel2x( relHour1 );
            int x2 = rel2x( relHour2 );
            int w1 = wx + (_wTime / 2);
            // True means adjacent hour labels would overlap, so only the short hour text is drawn.
            // It stays true when fewer than two hour ticks fit.
            isTimeT = x2 - w1 - 1 < x1 + w1 + 1;
        }
        int off = _rel15;
        int prev60 = _xB+wx;
        for ( ; off< _relEnd; off += _m15)
        {
            boolean is60 = off%Off.H1._v==0;
            int x = rel2x( off);
            int y = is60 ? _yTickB : _yTickT;
            _g.drawLine( x, y , x ,yAxis1 );
            if ( is60 || _draw15 )
            {
                String time = off2min( off, _draw15, !isTimeT);
                int wt = (isTimeT ? _wTimeT : _wTime)/2;
                if ( x-wt -1 > prev60 && x+wt +1 < xEnd)
                { //skip if it comes too close to the previous or left or right
                    prev60 = x + wt;
                    _g.drawString( time, x-wt, _yText);
                }
                // off2min just updated _day; a change means this tick starts a new day.
                if ( day != _day )
                {
                    String buf = day();
                    day = _day;
                    if ( x-wt+_fm.stringWidth( buf )+2 < xEnd )
                    {
                        _g.drawString( buf, x-wt ,_yDay );
                    }
                }
            }
        }
        
    }

    //Returns the position (X) on the screen where the time will be drawn.
    public int rel2x( int off )
    {
        // Offsets are clamped to the drawn span and rounded to a minute, so out-of-range times
        // land on the axis ends.
        off = Off.minBoundary(S.range( _relBeg, _relEnd, off));
        int Result = _xB + (int)(_xW * (off-_relBeg)/(_relEnd-_relBeg));
        return Result;
    }
    
    int x2rel( int x )
    {
        // Inverse of rel2x, with x clamped to the axis first.
        x = S.range( _xB, _xE+1, x)-_xB;
        int Result = _relBeg + (int)(x/_xW*(_relEnd-_relBeg));
        return Result;
    }
    
    
    
}
