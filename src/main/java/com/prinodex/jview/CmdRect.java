/*
 * Reads a rectangle command (two corners followed by a 4-byte colour) from the command stream and
 * draws it in the PDF as a filled, stroked box in that colour.
 */
package com.prinodex.jview;

import com.itextpdf.text.BaseColor;
import com.prinodex.share.S;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class CmdRect extends Cmd {

    static Logger logger = Logger.getLogger(CmdRect.class.getName());

    class Cmdx {
        /**
         * Corners (x, y) and (xe, ye) in command coordinates, with the fill colour decoded in the
         * constructor.
         */
        short x, y, xe, ye ;
        BaseColor color ;
    }
    
    Cmdx _c ;

    final static int LightGray = 1 ;
    final static int Gray = 2 ;
    final static int DarkGray = 3 ;
    final static int Black = 4 ;
    final static int CurrentColor = 5 ;

    CmdRect(C0 c0) {
        try {
            _c = new Cmdx() ;
            _c.x = c0.readShort() ;
            _c.y = c0.readShort() ;
            _c.xe = c0.readShort() ;
            _c.ye = c0.readShort() ;

            int r=0, g=0, b=0 ;

            DataInputStream in = c0._in ;
        
            try {
                // Colour bytes arrive in blue, green, red order, and the fourth byte is read only
                // to keep the stream aligned; each byte is masked to 0..255.
                b = (int) in.readByte() &0xff ;
                g = (int) in.readByte() &0xff ;
                r = (int) in.readByte() &0xff ;
                in.readByte() ;
            }
            catch ( IOException e ) {
                S.fatal(e.toString()) ;
            }

            _c.color = new BaseColor(r, g, b) ;

        }
        catch (Exception e) { S.fatal(e.toString()) ; }
    }

    void writeToAcrobat(JViewContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'writeToAcrobat'");
        }

        float x = E.cmdCoordsToPDFCoords(_c.x) ;
        float ye = E.cmdCoordsToPDFCoords(_c.ye) ;
        // Width and height count both edges, so x=10 and xe=19 span 10 command units before
        // conversion.
        float xw = E.cmdCoordsToPDFCoords(_c.xe-_c.x+1) ;
        float yw = E.cmdCoordsToPDFCoords(_c.ye-_c.y+1) ;

        JViewMain._contentByte.setLineWidth(0.05f) ;

        BaseColor currentColor = _c.color ;

        JViewMain._contentByte.setColorFill(currentColor) ;
        // The rectangle's origin is the ye corner after E.yPos, and it extends by the converted
        // width and height.
        JViewMain._contentByte.rectangle(x, E.yPos(ye), xw, yw) ;
        JViewMain._contentByte.closePathFillStroke() ;

        // Fill is reset to black afterwards so later drawing does not inherit the rectangle's
        // colour.
        JViewMain._contentByte.setRGBColorFillF(0.0f, 0.0f, 0.0f) ;
        JViewMain._contentByte.stroke() ;
       
    }

    void dump(C0 c0) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'dump'");
        }

        S.debug(this + " " + _c.x + " " +
                 _c.y + " " +
                 _c.xe + " " +
                 _c.ye + " " +
                 _c.color) ;
    }


}
