/*
 * Draws a Lorenz scatter plot of beat intervals for the current patient into the graph's image.
 * paintResize fixes the plot area. When the graph is marked old, draw reads type, scale and
 * colours from the shared specification, then writes text, axes and one pixel per qualifying beat
 * straight into the image's data buffer. The number of plotted beats is stored back in the
 * specification.
 */
package com.prinodex.h4j;

import com.prinodex.share.H;
import com.prinodex.share.Morph;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.symbol.Symbol;

import java.awt.Graphics2D;
import java.awt.image.DataBuffer;
import java.util.List;

public class LorenzPlot extends Graph {
    static final int MorphNorm=0;
    static final int MorphVent=1;
    static final int MorphSvent=2;
    static final int MorphAll=3;
    private final String _xAxis = Symbol.ensureSymbol("Bar.Lor.xaxis").getText();
    private final String _yAxis = Symbol.ensureSymbol("Bar.Lor.yaxis").getText();

    private int _type;
    private int _ms;
    /**
     * Plot bounds: _xb and _xe are the left and right pixels, _yb the bottom and _ye the top, and
     * _xw and _yh the inclusive width and height.
     */
    private int _xb,_xe,_yb,_ye,_yh,_xw;

    private int _dbSet;
    private DataBuffer _db;
    LorenzPlotSpecification spec;
	public LorenzPlot(Mdi parent, Patient p, LorenzPlotSpecification spec){
        super(parent,p);
        setOld();
	    this.spec = spec;
    }
    @Override
    public void paintResize(){
        _xb =S.labelWidth(8);          _xe= _windowWidth     -S.labelWidth(3);
        _yb =_windowHeight-S.hl(5);          _ye=           S.hl(2);
        // The +1 counts both edge pixels, so _xb 80 and _xe 479 give _xw 400.
        _yh =_yb         -_ye+1;         _xw=_xe         -_xb+1;
    }
    @Override
    public void paintImpl(Graphics2D g){
        if(old())draw(g);
        if(_clip!=null)drawClip();
    }
    public void draw(Graphics2D g){
        _type  = spec.getTypeInt();
        _ms    = spec.getScale2ms();
        _db    = _bi.getRaster().getDataBuffer();
        g.setColor(spec.getPlotColor());
        // draw one pixel to learn the raster value of the plot colour
        g.drawLine(0,0,1,0);
        // The first buffer element is pixel (0,0), so it holds the raster value the plot colour
        // maps to; clearRect then erases that pixel.
        _dbSet = _db.getElem(0);
        g.clearRect(0,0,_windowWidth,_windowHeight);
        drawText(g);
        drawAxis(g);
        drawPlots(g);
    }
    void drawText(Graphics2D g){
        String title = spec.getSelectedItemTitle();
        g.setColor(spec.getTextColor());
        g.setFont(spec.getTextFont());
        drawVert(_yAxis, S.labelWidth(2),_yb-_yh/2+stringWidth(_yAxis)/2);
        g.drawString(_xAxis,center(_xAxis, _xw, _xb),_windowHeight-S.hl(1));
        g.drawString(title, center(title , _xw, _xb),stringHeight());
    }
    void drawAxis(Graphics2D g){
	g.setColor(spec.getAxisColor());
        drawLine(_xb,_yb,_xe,_yb);
        drawLine(_xb,_yb,_xb,_ye);
        g.setColor(spec.getTextColor());
        g.setFont(spec.getAxisFont());
	int ia; int x; int y; String buf;
	int tickSm=S.hl(.3);
	int tickLg=S.hl(.6);
	int th=stringHeight()*3/4;
	int ch=_ms/100; // number of 100 ms ticks
	int mod=500;
	// Labels go every 100 ms when ch labels fit within three quarters of the width and within the
	// height, otherwise every 500 ms. A 2000 ms scale gives ch 20, so twenty "9999" widths must be
	// under 3/4 of _xw.
	if(stringWidth("9999")*ch<_xw*3/4 && th*ch<_yh){ mod=100;}
        for(ia=0;ia<=_ms;ia+=100){
            // Tick positions scale linearly: ia 500 on a 2000 ms scale lands a quarter of the way
            // along each axis.
            x=_xb+_xw*ia/_ms; y=_yb-_yh*ia/_ms; int tick=ia%500==0?tickLg:tickSm;
            drawLine(x,_yb+1,x,_yb+tick); drawLine(_xb-1,y,_xb-tick,y);
            if(ia%mod==0)	{buf=S.ltoa(ia); int wi=stringWidth(buf);
	        drawString(buf,x-wi/2,_yb+tickLg+th); drawString(buf,_xb-wi-tickLg-2,y+th/2);
	    } }}
    void drawPlots(Graphics2D g){List<BeatFile.Record> beats = currentPatient.getBeatFile().big();
        int morph=Morph.Twave.enumValue();
        int off0,off1,off2,tmpl0,tmpl1,tmpl2,labl0,labl1,ind,d0,d1,count=0;
        boolean match;
        final int art=Morph.Artifact.enumValue();
        final int norm=Morph.Norm.enumValue();
        final int msOff=Off.ms(_ms);
        // MorphAll leaves morph at its Twave start, which goes unused because every non-artifact
        // beat then matches.
        switch(_type){
            case MorphNorm: morph=Morph.Norm.enumValue();    break;
            case MorphVent: morph=Morph.Vent.enumValue();    break;
            case MorphSvent:morph=Morph.Svent.enumValue();   break;
            default:
        }
        // With fewer than two beats no interval pair exists, so the count is reported as 0.
        if(beats.size()<2){spec.setMatches(count); return;}
        off2   =beats.get(0)._off;
        tmpl2  =beats.get(0)._templateNo;
        off1   =beats.get(1)._off;
        tmpl1  =beats.get(1)._templateNo;
        labl1  =beats.get(1)._label;
        // each point plots the interval after a beat against the interval before it
        for(int beatNo=2;beatNo<beats.size();beatNo++){
	    BeatFile.Record r = beats.get(beatNo);
            off0=r._off; tmpl0=r._templateNo; labl0=r._label;
            // off2, off1 and off0 are three consecutive beats from oldest to newest, and the
            // middle one is tested; an artifact anywhere among them drops the point.
            if(!matches(tmpl0,art,beatNo)&&!matches(tmpl1,art,beatNo)&&!matches(tmpl2,art,beatNo)){
                if(_type==MorphAll){match=true;}else{ 
	            match=matches(tmpl1,morph,beatNo);
	            // Supraventricular also accepts a middle beat whose label is in H.Svpb; normal
	            // also requires both neighbours to be normal.
	            if(_type==MorphSvent&&!match){match=S.inInt(labl1,H.Svpb)>-1;}
		    else if(_type==MorphNorm&&match) {match=matches(tmpl0,norm,beatNo)&&matches(tmpl2,norm,beatNo);}
                }
            }else{match=false;}
	    if(match){
                // Both intervals are clamped to 0..msOff, so every point stays inside the axes.
                d0=S.range(0,msOff,off0-off1);
                d1=S.range(0,msOff,off1-off2);
                // The index is x + y*_windowWidth, which treats buffer rows as _windowWidth wide.
                // x and y round to nearest: msOff 1000, _xw 400 and d0 500 give (200000+500)/1000
                // = 200 pixels right of _xb.
                ind= _xb+(_xw*d0+msOff/2)/msOff+_windowWidth*(_yb-(_yh*d1+msOff/2)/msOff);
                _db.setElem(ind,_dbSet);
		count++;
            }
            // Shifts the three-beat window one beat forward.
            off2=off1; off1=off0; tmpl2=tmpl1; tmpl1=tmpl0; labl1=labl0;
        }
    spec.setMatches(count);
    }
    boolean matches(int tmpl, int morph2, int beatNo){
	// A template counts if it equals the wanted morph directly, or if its unmasked number is above
	// 8 and the template file gives that morph for this beat.
	return tmpl==morph2 || TemplFile.unMask(tmpl)>8 && ApplicationModelWithPatient.model()
		.getCurrentPatient().getTemplFile().getMorph(tmpl, beatNo).enumValue()==morph2;
    }
}
