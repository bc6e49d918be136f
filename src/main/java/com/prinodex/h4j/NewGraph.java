package com.prinodex.h4j;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.AffineTransform;

import javax.swing.JPanel;

/** base panel for graphs
 *
 * All graphs maintain coordinates of the leftmost bottom corner.
 * 
 */
@SuppressWarnings("serial")
public abstract class NewGraph extends JPanel implements ComponentListener
{
   
   String label = null ; // label drawn at left of graph 
   protected   GraphInfo        info  = new GraphInfo();
   private GraphRenderer gr ;
   /**
    * Set by autoresize and componentResized. paint consumes it, because sizing needs the Graphics
    * font metrics.
    */
   private boolean  grAutosize ; // if true, autosize prior to paint

// optional selection support 
   Point                selectionStartPoint = null ;
   Point                selectionEndPoint = null ;
   /**
    * Selection values are x-axis data values, not pixels. Either one may be null while a drag is
    * incomplete.
    */
   Double           selectionStartValue = null ;
   Double           selectionEndValue = null ;
   
   /** move and resize graphRenderer to optimise for graph window        
    */
   public void autoresize()
   {
      // we actually call autosize in paint.  
      // autosize operates on painting region dimensions, 
      // which may be different form components dimensions that we have from the event
      // these can be painting dimensions can be different due to paint caching
      // the edges are actually clipped off and don't show up till we scroll,
      // leaving wide space around.
      grAutosize = true ;
      repaint();
    }
   
   public NewGraph() {
      gr = new GraphRenderer() ; 
      gr.setInvert(true) ;
      // Registers itself so resizes trigger autosizing.
      addComponentListener(this) ;
      repaint() ;
   }
   
   /** set the maximum values used for scaling
    * 
    * @param length     maximum x value
    * @param maxHeight  maximum y value
    */
   public void setRange (int length, int maxHeight) {
      gr.setMaxValues(length, maxHeight) ;  // set scaling. values presumed 0-1 in y 
   }
   
   public void setWindowWidth(double value) {
      gr.setXWindowWidth(value);
      repaint() ;
   }
   
   public void setWindowStart(double value) {
      gr.setXWindowStart(value) ; 
      repaint() ;
   }
   
   public NewGraph(String text) { 
      this() ;
      label = text ; 
   }
   
   /**
    * paint is final. Subclasses customise through drawData, drawGraphDecoration and the label
    * methods. The underlay is drawn before the data so the data stays on top, and the overlay and
    * decorations come last.
    */
   @Override
   public final void paint(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g ;
      g2.setBackground(info.backgroundColor);
      g2.clearRect(0, 0, getWidth(), getHeight());
      if (grAutosize) {
         autosizeGr(g2) ;
         // Cleared after sizing, so sizing runs once per request and not on every repaint.
         grAutosize = false ; 
      }
      gr.setG2(g2); 
      
      drawSelectionUnderlay(g2, gr);  
      drawGraphLabel(g2);
      
      double displayMinX = gr.getXDisplayStart();
      double displayMaxX = gr.getXDisplayWidth() + displayMinX;
      
      if ( info.dispayAxes ) {
         drawAxes(gr, displayMinX, displayMaxX);
         drawAxisLabels(g2, gr, displayMinX, displayMaxX) ;
      }
      
      drawData(g2, gr, displayMinX, displayMaxX);
      drawSelectionOverlay(g2, gr) ; 
      drawGraphDecoration(g2, gr);

    }
    

    /** optional decorations drawn after data 
     */
   protected void drawGraphDecoration(Graphics2D g2, GraphRenderer gr)
   {
   }
   
   /** 
    * draw the data in the GR, within the x in the given window
    */
   protected void drawData (Graphics2D g2, GraphRenderer gr, double fromX, double toX) {
      // do nothing
   }
   
// return beat range that was clicked, or -1 for either index if none selected
   public int getFirstSelected()
   {
      if (selectionStartValue == null) 
         return -1;
      else
         return (int)selectionStartValue.doubleValue() ;
   }
   public int getLastSelected()
   {
      if (selectionEndValue == null) 
         return -1;
      else
         return (int)selectionEndValue.doubleValue() ;
   }
   
   /** 
    * paint this before beat X values 
    *    - highlight of selected range
    */
   protected void drawSelectionUnderlay(Graphics2D g2, GraphRenderer gr )
   {
            if (selectionStartValue == null || selectionEndValue == null) return ;
            
   
            double startValue = selectionStartValue.doubleValue() ;
            double endValue   = selectionEndValue.doubleValue();

            
            // Swapped so a right-to-left drag highlights the same span.
            if (startValue > endValue)
            {
               startValue = selectionEndValue.doubleValue();
               endValue   = selectionStartValue.doubleValue();
            }
            
            g2.setColor(info.dragColor);
   
            // Only the start is clamped here. The end is clamped only in the overlay.
            if (startValue < 0) startValue = 0 ;

            Point startX = gr.getXAxisPoint(startValue);
            Point endX = gr.getXAxisPoint(endValue);
      
            int width = endX.x - startX.x ;
            int offsetY = gr.getOffsetY();
            
            // The highlight covers the full plot height, from the renderer's y offset.
            g2.fillRect(startX.x, offsetY, width, gr.getHeight());
            g2.setPaintMode();      
    }
   
   /** overlay for selected range written over the beats
    *    
    */
   protected void drawSelectionOverlay(Graphics2D g2, GraphRenderer gr )
   {
      
      if (!info.showSelectionValues) return ;
            if (selectionStartValue == null || selectionEndValue == null) return ;
            
            
   
            double startValue = selectionStartValue.doubleValue() ;
            double endValue   = selectionEndValue.doubleValue();

            
            if (startValue > endValue)
            {
               startValue = selectionEndValue.doubleValue();
               endValue   = selectionStartValue.doubleValue();
            }
            
            g2.setColor(info.dragColor);
   
            if (startValue < 0) startValue = 0 ;
            double maxRange = gr.getMaxX() ; 
            // The end is clamped to the largest x, so its label stays inside the plot.
            if (endValue > maxRange) endValue = maxRange ;

            Point startX = gr.getXAxisPoint(startValue);
            Point endX = gr.getXAxisPoint(endValue);
      
            g2.setPaintMode();
            g2.setColor(info.textColor);
            FontMetrics fm = g2.getFontMetrics() ;
            int height = fm.getHeight() ;
            // 0.5 is the middle of the 0-1 y range.
            int centerOfGraph = gr.yDataToScreenValue(0.5);
            int textLocation = centerOfGraph -  height/2 ;
            
            String startLabel = getXValueLabel(startValue) ;
            String endLabel = getXValueLabel(endValue) ;
            
            g2.drawString(startLabel, startX.x - fm.stringWidth(startLabel)/2, textLocation);
            // The end label sits one text line above the start label, so the two do not overlap
            // when the ends are close.
            g2.drawString(endLabel, endX.x - fm.stringWidth(endLabel)/2, textLocation - height);
      
    }
   
   /**
    * autofit stuff
    */
   private void autosizeGr(Graphics2D g2)
   {      
      // The plot width is the smaller of the component width and info.graphWidth. A positive
      // axisEndLocation overrides both.
      int width = getGraphWidth() ;
      
      int height = getHeight(); 
      if (info.axisEndLocation > 0)
         width = info.axisEndLocation; 
      
      //calculate x and y offsets and graph size 
      FontMetrics titleFM = g2.getFontMetrics(info.TitleFont);
      FontMetrics labelFm = g2.getFontMetrics() ;
      
      
            // calc x offset based on max label length and graph title
      String YLabelMax = getYValueLabel(gr.getMaxY()); // assume max is first label
      int stringWidthYLabel = labelFm.stringWidth(YLabelMax) ;
      
            // title should have room multiplier  
      int xOffset = (int)(titleFM.getHeight()*1.4) + titleFM.getLeading() + stringWidthYLabel ; 
      
      String XLabelMax = getXValueLabel(gr.getMaxX());
      int stringWidthXLabel = labelFm.stringWidth(XLabelMax) ;
      int xWidth = width - xOffset ;
      if ( info.axisEndLocation > 0 )
         xWidth += stringWidthXLabel ;
      

      int yOffset = labelFm.getMaxAscent() ;
      int labelHeight = labelFm.getHeight() ;
      // Room is kept above for a label's ascent and below for a row of x labels.
      int yHeight = height - yOffset - labelHeight ;
      
      gr.setOffset(xOffset, yOffset);
      gr.setSize(xWidth, yHeight);

   }

   private int getGraphWidth()
   {
       int width = getWidth(); 
       return Math.min(width, info.graphWidth) ;
    }

   /** draw x-axis and y-axis
    * 
    * @param gr
    * @param displayMinX 
    * @param displayMaxX 
    */
   protected void drawAxes(GraphRenderer gr, double displayMinX, double displayMaxX)
    {
       gr.setColor(info.gridColor);
       
           // y axis drawn at 0 
       gr.axisLine(0 , 0 , 0 , gr.getMaxY());             
       
           // x axis drawn at 0 
       gr.graphLine(displayMinX, 0 , displayMaxX , 0); 
    }


   /** display string at left of graph 
    */
    private void drawGraphLabel(Graphics2D g2) {
      if (label == null) return ; 
      Font f = g2.getFont() ; 
      g2.setColor(info.textColor);

      AffineTransform tx = g2.getTransform() ;
      g2.setFont(info.TitleFont) ;
      
      String text = label ;
      FontMetrics fm = g2.getFontMetrics() ;
      int width = fm.stringWidth(text);
      int height = fm.getMaxAscent();
      int leftMargin = 2 ;
 
      // After the -90° turn the text runs bottom to top. Shifting by its ascent plus 2px keeps the
      // glyphs inside the left edge, and (height+width)/2 centres it vertically.
      g2.translate(height + leftMargin, (getHeight()+width)/2);
      g2.rotate(-Math.PI/2);
      g2.drawString(text, 0,0);
      
      // The transform and font are restored so later drawing is not rotated or set in the title
      // font.
      g2.setTransform(tx);
      g2.setFont(f);
   }


    /** draw the labels for the axes 
     * @param g2
     * @param gr
     * @param displayMinX
     * @param displayMaxX
     */
    protected void drawAxisLabels(Graphics2D g2, GraphRenderer gr, double displayMinX,
          double displayMaxX)
    {
       FontMetrics fm = g2.getFontMetrics();
       g2.setColor(info.textColor);
       g2.setPaintMode();

       // Ten intervals give eleven ticks, counting the start label.
       int count = 10; // X-Axis label count
       if ( info.dispayXLabels ) drawXLabels(g2, gr, fm, count);
       if ( info.dispayYLabels ) drawYLabels(g2, gr, fm);
    }

    protected void   drawXLabels (Graphics2D g2, GraphRenderer gr, FontMetrics fm, int count)  {
      // The first label is always at x value 0, not at the window start.
      drawXValueLabel(g2, gr, fm, 0); // start label : y ='ascent'
      
           // each label is offset from the previous by the display-width/count
      double maxX =  gr.getXDisplayWidth() ;
      double minX = gr.getXDisplayStart() ;
        
      
      for (int i = 1; i <= count  ; i++)
      {
         // For example, width 1000, start 500 and i=3 give 800. The value is truncated to an int.
         int xValue = (int)(maxX*i/count + minX);
         drawXValueLabel(g2, gr, fm, xValue);
      }
    }
    

    
    protected void drawYLabels(Graphics2D g2, GraphRenderer gr, FontMetrics fm)
    {
       int count = 2;
       for (int i = 0; i <= count; i++)
       {
          // The float cast avoids integer division, giving 0, 0.5 and 1 for count 2.
          double yValue = (float)i/count ;
          Point p = gr.getYAxisPoint(yValue);
          String str = getYValueLabel(yValue);
          int width = fm.stringWidth(str);
          // Each label is right-aligned 4px left of the axis, beside a 4px tick.
          int xloc = p.x - width - 4;
          g2.drawLine(p.x - 2, p.y, p.x + 2, p.y);
          g2.drawString(str, xloc, p.y);
       }          
    }
    
    protected void drawXValueLabel(Graphics2D g2, GraphRenderer gr, FontMetrics fm, long xValue )
    {
       Point p = gr.getXAxisPoint(xValue);
       g2.drawLine(p.x, p.y-2, p.x, p.y + 2);
       
       String str = getXValueLabel(xValue);

       // Placed below the tick by the font's max ascent, with its left edge at the tick.
       g2.drawString(str, p.x, p.y + fm.getMaxAscent());
    }
    
    /** get string representation for x-value, for x-axis labels 
     */
    protected String getXValueLabel(double x) {
       return Double.toString(x);
    }
    
    /** 
    *  get string representation for Y-value, for Y-axis labels 
    */
   protected String getYValueLabel(double y)
   {
      return Double.toString(y);
   }
    
    
    
    /**
     * @return label drawn at left of graph
     */
    public String getLabel() { return label; }
       
          /** set label drawn at left of graph
           */
    public void setLabel(String label){ this.label = label; }
 
    public GraphInfo getInfo() { return info; }
    
    /** Invoked when the component's size changes.
     */
    @Override public void componentResized(ComponentEvent e)
    {
       // Events from other components are ignored.
       if (e.getComponent() == this)
       {
          grAutosize = true ;   // autoscale on resize
          repaint() ;
       }
    }
//-----------------------------------------------------------------------
    /** Invoked when the component's position changes.
     */
    @Override public void componentMoved(ComponentEvent e){ }
    
//-----------------------------------------------------------------------
    @Override  public void componentShown(ComponentEvent e) { }  
    
//-----------------------------------------------------------------------
    @Override public void componentHidden(ComponentEvent e) {}



    public void setInfo(GraphInfo info)
    {
       // This does not request autosizing, so font or width changes affect layout only after the
       // next resize or autoresize.
       this.info = info ;
       repaint() ;
    }

// selection support
    
// swing coordinate of mouse
    protected void setSelectionEnd(Point p)
    {
       selectionEndPoint = p ;
       selectionEndValue = gr.getXAxisLocation(p) ; 
       repaint();
    }
    
// swing coordinate of mouse
    protected void setSelectionStart(Point p)
    {
       selectionStartPoint = p;
       selectionEndPoint = null ;
       // The end is reset, so nothing is highlighted until setSelectionEnd runs. There is no
       // repaint here.
       selectionStartValue = gr.getXAxisLocation(p);
       selectionEndValue = null ;
    }
    
    
    public void clearSelection()
    {
       // There is no repaint here, so the selection stays drawn until the next paint.
       selectionStartPoint = null ;
       selectionEndPoint = null ;
       selectionStartValue = null ;
       selectionEndValue   = null ; 
    }




}
