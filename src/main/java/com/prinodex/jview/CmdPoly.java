/*
 * Draws a waveform polyline command into the PDF, either as a stroked vector path or as a 1-bit
 * bitmap image. The constructor reads a header (x, y, xw, len) and then len delta bytes from the
 * command stream. writeToAcrobat turns the deltas into points in the shared static _buf through
 * calc and E's coordinate conversions. In vector mode it drops points that add little, using the
 * _diff and _slope thresholds set once from settings when the class loads. In bitmap mode it hands
 * off to acroBitmap.
 */
package com.prinodex.jview;

import com.itextpdf.text.Image;
import com.prinodex.h4j.HolterApplicationModel;
import com.prinodex.share.S;
import com.prinodex.share.Sect;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class CmdPoly extends Cmd {

    static Logger logger = Logger.getLogger(CmdPoly.class.getName());

    /**
     * Header of one polyline: origin x/y in command coordinates, total horizontal span xw, and
     * number of delta samples len.
     */
    class Cmdx {
        short x, y, xw, len ;
    }
    
    /**
     * Scratch array of per-sample {pdfX, pdfY} pairs shared by every instance; it is replaced by a
     * larger one when a polyline has more samples than it holds.
     */
    static float[][] _buf = new float[10800][2] ;
    
    Cmdx _c ;
    byte [] _pl ;
    
    /**
     * True selects vector drawing in writeToAcrobat, false selects acroBitmap; fixed once when the
     * class loads.
     */
    static final boolean _noBit ;
    static float _diff ;
    static float _slope ; 
    static {
        // Runs when the class is first used, so JViewMain.jviewInstance and its settings must
        // already exist. With AdobeBitmap set, the thresholds stay 0 because the bitmap path does
        // not use them.
        if ( !(_noBit = !JViewMain.jviewInstance._set.booleanValue("AdobeBitmap", Sect.EFieldReturnBehavior.Fake)) ) {
            _slope = _diff = 0f ;
        }
        else {
            String diffS  = JViewMain.jviewInstance._set.fieldValue("AdobeDiff", Sect.EFieldReturnBehavior.Null) ;
            String slopeS = JViewMain.jviewInstance._set.fieldValue("AdobeSlope", Sect.EFieldReturnBehavior.Null) ;

            // Defaults are diff 0.3 and slope 0.1; AdobeQualityHi lowers both to 0.01, and an
            // explicit AdobeDiff or AdobeSlope value then overrides either one.
            float diff = 0.3f, slope = .1f ;

            if (JViewMain.jviewInstance._set.booleanValue("AdobeQualityHi", Sect.EFieldReturnBehavior.Fake) ) {
                slope =
                diff  = .01f ;
            }
            
            if ( diffS != null ) {
                diff  = (float) S.atod(diffS) ;
            }

            if ( slopeS != null ) {
                slope  = (float) S.atod(slopeS) ;
            }

            _diff  = diff ;
            _slope = slope ;            
        }
    }

    /**
     * Reads the four header shorts in stream order, then exactly len payload bytes; any exception
     * is passed to S.fatal.
     */
    CmdPoly(C0 c0) {
        try {
            _c = new Cmdx() ;
            _c.x = c0.readShort() ;
            _c.y = c0.readShort() ;
            _c.xw = c0.readShort() ;
            _c.len = c0.readShort() ;

            _pl = new byte[_c.len] ;
            c0._in.read(_pl) ;
        }
        catch (Exception e) { S.fatal(e.toString()) ;
        }
    }

    void writeToAcrobat(JViewContext context) throws Exception {
            if ( ! _noBit ) {
               acroBitmap() ;
               return ;
            }

            int len = _pl.length ;

            float yp = -1 ;
            float diff = _diff, slope = _slope ;
            
            int y1 =0 ;
            float xy[],xy0[], xy1[] ;
           
            
            // Traces under 5220 samples cap both thresholds at 0.01, so far fewer of their points
            // are dropped.
            if (len < 5220 ) {
                diff = Math.min(_diff,.01f) ;
                slope = Math.min(_slope,.01f) ;
            }

            float ptScale = getDataPointScale();
            JViewMain._contentByte.setLineWidth(0.1f * ptScale) ;

            if (_buf.length<len) {
                _buf = new float[len][2] ;
            }

            // Each byte is a vertical step, subtracted from the running y1. x spreads the samples
            // evenly over xw using integer division; for example, xw=100, len=400, ia=3 gives
            // 300/400=0, so groups of four samples share one x.
            for (int ia=0; ia<len; ia++) {
                xy = _buf[ia] ;
                y1 -= calc(_pl[ia]) ;
                xy[0] = E.cmdCoordsToPDFCoords(_c.x + _c.xw * ia / len) ;
                xy[1] = E.yPos(E.cmdCoordsToPDFCoords(_c.y + y1)) ;
            }
            
            JViewMain._contentByte.moveTo(_buf[0][0],_buf[0][1]);

            // Point ia is emitted only if it and the next point are not both within diff of the
            // last emitted y (yp), and the local second difference is at least slope. The first
            // and last two points are handled outside the loop.
            for (int ia=1; ia < (len-2); ia++) {

                xy0 = _buf[ia] ;
                xy1 = _buf[ia+1] ;
                float[] xy2 = _buf[ia+2];

                // yp starts at -1, so the first comparison is against that value rather than
                // against a drawn point.
                if ( Math.abs(xy1[1] - yp) <  diff && Math.abs(xy0[1] - yp) <  diff ) {
                    continue ;
                }
                float d1 =  xy2[1] - xy1[1] ;
                float d2 =  xy1[1] - xy0[1] ;
                // Nearly straight runs are skipped; for example, y values 10, 10.5 and 11 give
                // d1=d2=0.5, and |d2-d1|=0 < slope.
                if ( Math.abs(d2-d1) < slope ) {
                    continue ;
                }

                yp = xy0[1] ;
                
                JViewMain._contentByte.lineTo(xy0[0],xy0[1]) ;
            }
            
            // The last two samples are always drawn so the path reaches the end of the trace,
            // whatever the thinning skipped.
            if (len > 1) {
                JViewMain._contentByte.lineTo(_buf[len-2][0],_buf[len-2][1]);
            }

            JViewMain._contentByte.lineTo(_buf[len-1][0],_buf[len-1][1]);
            JViewMain._contentByte.stroke() ;

    }

    /**
     * A non-positive configured line scale falls back to 1.
     */
    protected float getDataPointScale() {
        float pointScale = HolterApplicationModel.model().ini().getDataLineScale() ;
        if ( pointScale > 0 ) return pointScale;
        return 1;
    }


    /**
     * Steps up to magnitude 64 are used as is; larger ones are stretched past 64. For example, 70
     * becomes 70*4-192=88, -70 becomes -88, and 127 becomes 316.
     */
    int calc(byte val) {
        int Result = val ;
        if ( Math.abs(Result) > 64 )
           Result = Result * 4 + ( Result > 0 ? -192 : 192 ) ;
        return Result ;
    }

    void dump(C0 c0) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'dump'");
        }

        S.debug("Polyline: " + _c.x + " " +
                               _c.y + " " +
                               _c.xw + " " +
                               _c.len) ;
                               
    }

    /**
     * Rasterises the trace into a 1-bit image whose bits start set and are cleared along the line,
     * then places the image at the command origin. A trace with fewer than two samples, or any
     * trace other than 1404 samples at y 1395, adds nothing to the document.
     */
    void acroBitmap() throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'acroBitmap'");
        }

        int len = _pl.length ;
        float yMin = 100000 ;
        float yMax = -100000 ;
        
        if (len<2)  return ;

        
        if (len == 1404 && _c.y  == 1395) {

            if (_buf.length<len) {
                _buf = new float[len][2] ;
            }

            float xy[] ;
            int y1 = 0 ;
            
            // Points are relative to the origin (x from 0, y from the first step), and yMin and
            // yMax track the vertical extent for the image height.
            for (int ia=0; ia<len; ia++) {
                xy = _buf[ia] ;
                y1 -= calc(_pl[ia]) ;
                xy[0] = E.cmdCoordsToPDFCoords(_c.xw * ia / len);
                float y ;
                xy[1] = y = E.cmdCoordsToPDFCoords(y1) ;
                yMin = Math.min(yMin, y) ;
                yMax = Math.max(yMax, y) ;
            }

            // Bytes per row come from the last point's x, rounded up; for example, a last x of
            // 100.3 gives (107.3)/8 = 13 bytes, which is 104 pixels.
            int w8 = (int) ((_buf[len-1][0]+7)/8) ;
            int yy = (int) (yMax-yMin+1) ;

            byte [] map = new byte[w8*yy] ;
            
            float xb, yb, xe, ye, slope ;            
            xb = _buf[0][0] ;
            yb = _buf[0][1]-yMin ;

            Arrays.fill(map, (byte) 0xff) ;

            for (int ia=1; ia<len; ia++) {

                xy = _buf[ia] ;
                xe = xy[0] ; ye = xy[1]-yMin ;

                slope = (xb==xe) ? Float.POSITIVE_INFINITY 
                                 : (ye-yb)/(xe-xb) ;

                int x, y, bitNum ;float y0, x0 ;
 
                // Steep segments are walked in y and shallow ones in x, both in 0.05 steps, so
                // consecutive plotted pixels have no gaps.
                if (Math.abs(slope) > 1.0f) {

                    y0 = Math.min(yb,ye) ;
                    
                    for (float y00 = y0; y00<=Math.max(yb,ye); y00+=.05) {
                         x = (int) (xb + ((y00-yb) / slope + .5) )  ;

                         // Pixels are packed most significant bit first; for example, x=10 falls
                         // in byte 1, bit 5. The index is clamped to the last byte, so positions
                         // past the end land there instead of throwing.
                         bitNum = (7-x%8) ;
                         int mpos = Math.min((int) y00*w8+x/8, map.length-1) ;
                         map[mpos] &= ~(byte)(1<<bitNum);
                    }
                }
                else {

                    x0 = Math.min(xb,xe) ;

                    for (float x00=x0; x00<=Math.max(xb,xe); x00+=.05) {

                        y = (int) ( yb + ((x00-x0)*slope+.5 ) ) ;
                        
                        bitNum = (int) (7-x00%8) ;
                        int mpos = Math.min((int) (y*w8+x00/8), map.length-1) ;

                        map[mpos] &= ~(byte)(1<<bitNum);
                    }
                }

                xb = xe ;
                yb = ye ;

            }

            // One colour component at one bit per pixel; set bits stay as the background and
            // cleared bits form the line.
            Image img2 = Image.getInstance(w8*8, yy, 1, 1, map) ;

            // The image is placed at the command's x, with its vertical origin shifted by yMin so
            // that the relative points line up with the command's y.
            img2.setAbsolutePosition(E.cmdCoordsToPDFCoords(_c.x),
                                     E.yPos(E.cmdCoordsToPDFCoords(_c.y) - yMin)) ;

            JViewMain._doc.add(img2) ;

            return ;
        }
    } 
}
