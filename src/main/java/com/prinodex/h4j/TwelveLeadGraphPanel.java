/*
 * Draws a 3D elevation and contour surface of twelve per-lead values over a time window of
 * lead-file records, with leads on the x axis and records on the y axis. The constructor snaps the
 * global current offset to a record and configures the chart once in setFixed, which ends by
 * calling setDynamic(true). setDynamic applies the bar's rotation angles and, when asked for new
 * data, runs getData to recompute the window [_beg, _end], fill _y, _z and the time labels, and
 * install a fresh grid data source. Mouse picks, page keys and scroll() move _cur and push its
 * offset into Off._cur, the bar and the parent scrollbar. The static _pBeg/_pEnd keep the last
 * window after shutdown so getData can restore it.
 */
package com.prinodex.h4j;

import com.klg.jclass.chart3d.Chart3dDataView;
import com.klg.jclass.chart3d.JCAxis;
import com.klg.jclass.chart3d.JCChart3dArea;
import com.klg.jclass.chart3d.JCChart3dLegend;
import com.klg.jclass.chart3d.JCContourLevels;
import com.klg.jclass.chart3d.JCData3dGridIndex;
import com.klg.jclass.chart3d.JCData3dIndex;
import com.klg.jclass.chart3d.JCGridLines;
import com.klg.jclass.chart3d.JCPlotCube;
import com.klg.jclass.chart3d.JCValueLabel;
import com.klg.jclass.chart3d.JCView3d;
import com.klg.jclass.chart3d.MouseActionInitiator;
import com.klg.jclass.chart3d.data.JCEditable3dGridDataSource;
import com.klg.jclass.chart3d.j2d.JCChart3dJava2d;
import com.prinodex.h4j.analysis.TwelveLeadGraph;
import com.prinodex.share.MText;
import com.prinodex.share.Off;
import com.prinodex.share.S;
import com.prinodex.share.StrList;
import com.prinodex.share.symbol.Symbol;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.vecmath.Point3d;

public class TwelveLeadGraphPanel extends Graph {	
  /**
   * Marks missing samples in _z; isValidLocation rejects any mapped point that carries it.
   */
  static final double	   HoleValue = Double.MAX_VALUE;
  /**
   * Sixteen ascending contour level boundaries, handed to JCContourLevels in setFixed.
   */
  static final double[]    Distn = {-3.5,-3.0,-2.5,-2.0,-1.5,-1.0,-0.5,0.00001,0.5,1.0,1.5,2.0,2.5,3.0,3.5,4.0};	
  
  	final Off         _end                = new Off(0.0);
	/**
	 * These three are read from the current patient's lead file once, at construction; _big is
	 * indexed by record number in getData and dragClick.
	 */
	final int         BufMax              = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().recordCount();
	final int         _timeUnit           = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._timeUnit;
	final LeadFile.LeadRecord[] _big      = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile()._records;
	/**
	 * Maps display row i (0..11) to an index into each record's _stValue and into LeadFile.L3, so
	 * data rows and x-axis labels share one order.
	 */
	final int[]       _l3i                = TwelveLeadGraph._l3i;
	final TwelveLeadGraphBar   _bar;
	final Color       _highColor          = new Color(0x20,0xb2,0xaa);
    final StrList     _times              = new StrList();
	/**
	 * Lead positions 1..12 on the x axis, matching the value labels set in setFixed.
	 */
	final double[]    _x                  = new double[12];
	      /**
	       * Reallocated on every data load: _y holds record positions 1.._bufCnt and
	       * _z[lead][record] holds the surface heights.
	       */
	      double[]    _y;
		  double[][]  _z;
		  /**
		   * Bounds passed to S.range for every sample; reset to -50..50 at the start of each load.
		   */
		  double      _lo, _hi;

	/**
	 * _cur is the selected record; _begR is the first record of the window and the base for
	 * grid-index-to-record mapping in dragClick.
	 */
	private LeadFile.LeadRecord   _cur, _begR;

    /**
     * _mins is always _hours * 60, set together in paintInit; _bufCnt is the number of records in
     * the window.
     */
    private int _hours, _mins, _bufCnt;
	
    final JCChart3dJava2d       _c3d    = new JCChart3dJava2d();
    final JCChart3dArea         _area   = _c3d.getChart3dArea();
	final Chart3dDataView       _dview  = _c3d.getDataView(0);
	final JCPlotCube            _pc     = _area.getPlotCube();
	  
    
    /**
     * Window saved by shutdown; reset sets both to -1, so the restore in getData can only match an
     * offset of -1.
     */
    static int _pBeg, _pEnd;
	public static void reset() {_pEnd = _pBeg = -1;}
	
	Off   end()   {return _end;}
   public LeadFile.LeadRecord cur() {return _cur;}


	/**
	 * _x must be filled and Off._cur snapped by sync before setFixed, because setFixed loads data
	 * through setDynamic(true) and builds the data source from _x.
	 */
	public TwelveLeadGraphPanel(Mdi parent, Patient p, TwelveLeadGraphBar bar) {
		super(parent, p);
		_bar = bar;
		_bar.setPane(this);
		for(int i=0; i < _x.length; i++)
			_x[i]=i+1;
		sync();
		setFixed();

        setLayout(new GridLayout(1,1));
        add(_c3d);
	}
	
	
	@Override
	public void paint(Graphics g) {
		paint1(g);
		paintImpl(_graphics);
	}

	@Override protected void shutdown() {
		// Saves the current window so a later panel can restore it through getData's right-mouse
		// branch.
		_pBeg = _beg._v;
		_pEnd = _end._v;
	}

	@Override protected void paintInit() {
		// Window length comes from the bar; e.g. 2 hours gives _mins = 120.
		_hours    = _bar.getHours();
		_mins     = _hours * 60;
	}

	@Override protected void sync() {
		// Moves the global offset onto the record that find returns for it.
		LeadFile.LeadRecord r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v, false);
		Off._cur.set(r.toOff());
	}

	/**
	 * Redraws the chart and bar, then moves the parent scrollbar to the record number of _cur.
	 */
	@Override public void paintImpl(Graphics2D _graphics) {
		_c3d.update();
		_bar.update();
		_parent.scroll().setVal(_cur._recNo);		
	}
	
	
	
	
	
	/**
	 * Follows the global offset: if it lies outside [_beg, _end], the window restarts at _cur and
	 * data is reloaded; otherwise only the current offset and bar are refreshed.
	 */
	public void scroll() {
		LeadFile.LeadRecord r = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(Off._cur._v, false);
		_cur = r;
		if (Off._cur._v < _beg._v || Off._cur._v > _end._v) {
		  _beg.set(_cur.toOff());
		  setDynamic(true);
		} else update();
	}
	/**
	 * Recomputes the window, finds the records in it, picks _cur, then fills _y, _z and the time
	 * labels.
	 */
	private void getData() {

		paintInit();

		// The saved window is reused only once: the right-mouse flag is cleared when it is
		// consumed, and only if the current offset lies inside it.
		if ( ApplicationView.getRoot().wasMouseRight() &&
					  Off._cur._v >= _pBeg && Off._cur._v <= _pEnd) {
			ApplicationView.getRoot().setMouseRight(false);
			_beg.set(_pBeg);
			_end.set(_pEnd);
		} else {		
			// Otherwise _beg is held to no later than 30 minutes before the patient total, and
			// _end is one time unit short of _mins minutes later, capped at the total.
			_beg.min(ApplicationModelWithPatient.model().getCurrentPatient().tot()._v - Off.mins(30));
            _beg.minMax();
			_end.set(_beg._v + Off.mins(_mins) - _timeUnit);
			_end.min(ApplicationModelWithPatient.model().getCurrentPatient().tot()._v);
		}
		_bufCnt = 0;

		_begR = ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().find(_beg._v, false);
		_cur = null;
        int ind = _begR._recNo;
		// find may return the record just before _beg; step to the next one unless it is the last
		// record, then snap _beg onto that record's offset.
		if (_begR.toOff() < _beg._v && ind < ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().recordCount() - 1) ind++;
		_begR = _big[ind];
		_beg._v = _begR.toOff();
		_times.clear();

		int k = ind, off = -1;
		// Counts records up to _end; the first one at or after Off._cur becomes _cur, and if none
		// is, _cur falls back to the window's first record.
		for (; k < _big.length && (off = _big[k].toOff()) <=_end._v; ) {
            if (off >= Off._cur._v && _cur == null)
            	_cur = _big[k];
			k++; _bufCnt++;
		}
        if (_cur == null) _cur = _begR;

		_y = new double[_bufCnt];
   	    _z = new double[_x.length][_y.length];
		// Only every mod-th record gets a time label; e.g. _bufCnt = 100 gives mod = 9, so labels
		// at rows 0, 9, 18 and so on, with " " elsewhere.
		final int mod = _bufCnt/12 + 1;

	    _lo = -50.0;
	    _hi =  50.0;
	    for (int i=0; i < _y.length; i++)
	    	_y[i]=i+1;
	   	// With gain 3 the TwelveLeadGraph bounds are doubled, with gain 1 halved, and other
	   	// positive gains use them as is; e.g. gain 3 with lo -20 gives _lo = -40.
	   	if (TwelveLeadGraph.getGain() > 0) {

	      double mult = 1.0;
	      switch (TwelveLeadGraph.getGain()) {
	        case 3:
	        	mult = 2.0;
	        	break;
	        case 1:
                mult = 0.5;
                break; 
	      }
	      _lo = mult * TwelveLeadGraph.getLo();
	      _hi = mult * TwelveLeadGraph.getHi();
	    }
		int recOff;
		LeadFile.LeadRecord r;
		for (int i=0; i < _bufCnt && (recOff = (r= _big[i + ind]).toOff()) <= _end._v; i++) {
		  _times.add(i == 0 || i % mod == 0 ? Off.toStrRel(recOff, 14) : " ");
		  getData(r, i);
		}
	}

	
	/**
	 * Fills column ind of _z from one record: each of the 12 rows takes the _stValue entry chosen
	 * by _l3i.
	 */
	private void getData(LeadFile.LeadRecord r, int ind) {
	
		short[] st      = r._stValue;
		boolean skip    = r.isSkip();
        double z; 
		for (int i=0; i < 12; i++) {
            short val = st[_l3i[i]];
			// The short 0x8000, or a record marked skip, becomes HoleValue; other values are
			// multiplied by the lead file's scale and passed to S.range with _lo and _hi.
			_z[i][ind] = (val == (short) 0x8000 || skip) ? HoleValue : 
				(z=S.range(_lo, _hi, val*ApplicationModelWithPatient.model().getCurrentPatient().getLeadFile().scale()));	
		}		
	}
	
	
    /**
     * One-time chart setup: contour levels, legend, elevation and contour styles, plot cube
     * scales, axis fonts, titles and grid lines, then the first data load and the mouse listeners.
     */
    private void setFixed() {
    	final JCAxis[] xyz = {_area.getAxis(1), _area.getAxis(2), _area.getAxis(3)};
	    final JCChart3dLegend legend = _c3d.getLegend();

	    final JCContourLevels contour = new JCContourLevels(Distn) {
			// Overrides the fraction count used by these contour levels to 1.
			protected int getNFrac() { return 1; }
		};


    	
		_c3d.getActionTable().addAllDefaultActions();
		// Takes the default chart action bound to button 3 without modifiers out of the action
		// table.
		_c3d.getActionTable().removeMouseAction(new MouseActionInitiator(MouseEvent.BUTTON3_MASK, 0));
		// Batching stays on until setDynamic turns it off at the end of its own work.
		_c3d.setBatched(true);
	    _c3d.setBackground(TwelveLeadGraph.color(3));
	    _c3d.setAllowUserChanges(true);
	    _c3d.setForeground(TwelveLeadGraph.color(0));     
	    _c3d.setVisible(true);
	    _c3d.setOpaque(true);

	    
	    legend.setVisible(true);
	    legend.setOrientation(0);
	    legend.setAnchor(32);
	    legend.setDistributionRange(0);

	    _dview.setChartType(0);
	    _dview.getElevation().setMeshed(true);
	    _dview.getElevation().setShaded(true);
	    _dview.getElevation().setTransparent(false);

	    _dview.getContour().setZoned(true);
	    _dview.getContour().setContoured(true);
	    _dview.getContour().setContourLevels(contour);


	    _pc.setBackground(new Color(0xff, 0xfa, 0xcd));
	    _pc.setForeground(TwelveLeadGraph.color(0));
	            
	    _pc.setXScale(150);
	    _pc.setYScale(150);
	    _pc.setZScale(50);

	    _area.setForeground(new Color(0x66,0x66,0x99));
	    _area.getView3d().setPerspective(10);
	           

	    for (int i=0; i < xyz.length; i++) {
	            final JCAxis      axis = xyz[i];
	            final JCGridLines gl   = axis.getGridLines();

            axis.setAnnoFontCubeSize(20);
            axis.setAnnoFont(E.Font8);
            axis.setTitleFontCubeSize(30);
	            axis.setTitleFont(E.Font9);


            // Axis titles come from symbols named by axis position, L12.L3.Axis.0 to .2.
            axis.setTitle(Symbol.ensureSymbol("L12.L3.Axis." + i).getText());
            gl.setPlaneMask(7);
            gl.getLineStyle().setColor(new Color(0x5e, 0x9d, 0x9f));
            gl.getLineStyle().setWidth(1);	    	
	       }
	    xyz[0].setAnnotationMethod(3);
	    xyz[1].setAnnotationMethod(3);
	    // Labels the twelve x positions 1..12 with lead names in the same _l3i order used for _z
	    // rows.
	    for (int i=0; i < 12; i++)
	    	xyz[0].setValueLabels(i, new JCValueLabel(i+1, LeadFile.L3[_l3i[i]]));
	    setDynamic(true);
	    
	    _area.getViewport().setPreviewMethod(2);
    	listeners();
    }

    
    
	/**
	 * Applies the bar's three rotation angles and the floor zoning and contouring for a nonzero
	 * view, all inside one batch; with newData it also reloads the window and rebuilds the y
	 * labels.
	 */
	void setDynamic(boolean newData) {		
			final JCAxis  yAxis = _area.getAxis(2);
			final JCView3d view3d = _area.getView3d();		
		
	    final double[] xyzD = _bar.xyzD();
        _bar.saveText();
		
		_c3d.setBatched(true);
		view3d.setXRotation( xyzD[0]);
		view3d.setYRotation( xyzD[1]);
		view3d.setZRotation( xyzD[2]);
		_pc.getFloor().setZoned( TwelveLeadGraph.getView() != 0 );
		_pc.getFloor().setContoured( TwelveLeadGraph.getView() != 0 );
		if (newData) {
			getData();
			for (int i=0; i < _y.length; i++) {
				final String buf = _times.getS(i);
	    		yAxis.setValueLabels(i, new JCValueLabel(i+1, buf));
    			// Rows given " " in getData keep a label entry that is not drawn.
    			if (S.isBlank(buf))
	    			yAxis.getValueLabels(i).setLabelDrawn(false);
	    	}
			_dview.setElevationDataSource(new JCEditable3dGridDataSource("Data",_x,_y,_z));
		}
		_c3d.setBatched(false);
	}

	  /**
	   * Maps a pixel to data coordinates; false when nothing maps or any coordinate equals
	   * HoleValue.
	   */
	  private boolean isValidLocation(Point p) {
		    Point3d p3 =  _dview.map(p.x, p.y);
		    return (p3 != null && p3.x != HoleValue
		                       && p3.y != HoleValue
		                       && p3.z != HoleValue);
		  }
    /**
     * Returns a grid cell only for an unmodified event (no Alt, Ctrl or Shift), on a valid
     * location, when the chart's pick yields a grid index.
     */
    private JCData3dGridIndex pick(Point p, int modifier)  {
		if ((modifier  & (InputEvent.ALT_MASK | InputEvent.CTRL_MASK |InputEvent.SHIFT_MASK)) != 0)
			return null;
	    if ( ! isValidLocation(p) )
	        return null;
	    JCData3dIndex index = _c3d.pick(p, _dview);
	    if (index instanceof JCData3dGridIndex) {
	      final JCData3dGridIndex gridIndex = (JCData3dGridIndex)index;
	      return gridIndex;
	    }
	    return null;
	  }

    private void listeners() {
    	final MouseMotionListener drag = new MouseMotionAdapter() {
			@Override public void mouseDragged(MouseEvent e) {	
				// Ctrl-drag copies the view's rotation into the bar's fields; any other drag
				// selects a record like a click.
				if ((e.getModifiers() & MouseEvent.CTRL_MASK) != 0)
                	setRot();
				else
	                dragClick(e);
			}			    		
    	};	    	            
		final MouseListener click = new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {
				// Graph.mouseR decides between the right-mouse path and a record pick.
				if (Graph.mouseR(e))
					ApplicationView.getRoot().mouseRight();
				else 
					dragClick(e);
            }
		};	    	
    	_c3d.addMouseMotionListener(drag);
    	_c3d.addMouseListener(click);    			
    }
    

    /**
     * The grid cell's y index, passed through S.range with 0 and _bufCnt - 1, is added to the
     * first record's number to choose _cur; e.g. index 5 from record 200 selects record 205.
     */
    private void dragClick(MouseEvent e) {
    	final JCData3dGridIndex index = pick(e.getPoint(), e.getModifiers());
    	if (index == null) return;
    	final int y= S.range(0, index.getY(), _bufCnt - 1);

	    _cur = _big[_begR._recNo + y];
		update();
		_parent.scroll().setVal(_cur._recNo);
    }

	/**
	 * Pushes _cur's offset into the global offset and refreshes the bar; the chart data is not
	 * reloaded.
	 */
	void update() {
		int off = _cur.toOff();
		Off._cur.set(off);		
		_bar.update();
	}
	/**
	 * Writes the view's x, y and z rotations, cut to whole numbers, into the bar's three text
	 * fields.
	 */
	private void setRot() {
		final JCView3d view3d = _area.getView3d();
		int x = (int) view3d.getXRotation();
		int y = (int) view3d.getYRotation();
		int z = (int) view3d.getZRotation();
		final MText[] xyz = _bar.getRot();
		xyz[0].setText("" + x);
		xyz[1].setText("" + y);
		xyz[2].setText("" + z);
	}
    @Override protected void key(int code, int mod) {
    	// Any key copies the current rotation into the bar.
    	setRot();
    }

	/**
	 * PageUp moves the window start back by _hours hours and any other code moves it forward,
	 * never below 0; the global offset is set to the new start before reloading, so getData picks
	 * _cur from there.
	 */
	public void upDn(int code) {
	  	int off = _beg._v;
	  	off += Off.hours(_hours * (code == KeyEvent.VK_PAGE_UP ? -1 : +1));
	  	Off._cur.set(Math.max(0,off));
		_beg.set(Off._cur);    		
		setDynamic(true);
		update();	
		_parent.scroll().setVal(_cur._recNo);
	}
}
