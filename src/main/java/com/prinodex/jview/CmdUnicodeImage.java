package com.prinodex.jview;

import com.prinodex.share.S;
import com.prinodex.share.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Draws text as a raster image rendered through AWT, at 8 times the target size and scaled back
 * down.
 */
public class CmdUnicodeImage extends Cmd {

    static Logger logger = Logger.getLogger(CmdUnicodeImage.class.getName());

    short _x, _y;

    String text;
    boolean useLastLocation;

    CmdText.Cmdx _c;

    public CmdUnicodeImage(short x, short y, String text)
    {
        this._x = x;
        this._y = y;
        this.text = text;
    }

    /**
     * A command built this way takes its position from the last stored location when it is drawn,
     * not when it is created.
     */
    public CmdUnicodeImage(String _name, CmdText.Cmdx c)
    {
        this.text = _name;
        this.useLastLocation = true;
        this._c = c;
    }

    @Override
    void dump(C0 c0) {
        if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'dump'"); }
        S.debug(this + " unicode text " + this.text + " at " + this._x + ", " + this._y);
    }

    @Override
    void writeToAcrobat(JViewContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST)) { logger.finest("ENTERING 'writeToAcrobat'"); }

        // Work at 8x our target size for quality.
        int scale = 8;

        // The font we will use, sized to our actual use.
        Font unicodeFont = new Font("Dialog", Font.PLAIN, CmdFont._ht*scale);
        // Try to create a Chinese-compatible font.
        unicodeFont = Settings.instance().getChineseFont(CmdFont._ht*scale);


        // If we don't set a value, just use the last location.
        if (useLastLocation) {
            _x = CmdLoc.lastLocation.x;
            _y = CmdLoc.lastLocation.y;
        }

        // The location to stamp the value into the pdf.
        float x = E.cmdCoordsToPDFCoords(_x) ;
        float y = E.cmdCoordsToPDFCoords(_y) ;

        // This is used throughout when we need graphics related to the page (for example, to get FontRenderContext or a FontMetrics object)
        Graphics2D page = getPageGraphics();

        // This gives us details on the text leading and other fine points of the type of text involved, and is used to create the image we will place in the PDF.
        FontMetrics metrics = page.getFontMetrics(unicodeFont);

        // Get the lengths of various parts of the string, to figure out how big the image will need to be to hold it.
        int maxDescent = metrics.getMaxDescent();
        int maxAscent = metrics.getMaxAscent();
        int descent = metrics.getDescent();
        // The image height uses the font's maximum ascent and descent so any glyph fits.
        int imageHeight = maxAscent + maxDescent;

        // Need to get the actual size based on the Font object.
        Rectangle2D stringBounds = unicodeFont.getStringBounds(text, page.getFontRenderContext());
        // The width is truncated to whole pixels. Empty text gives a zero width, which
        // BufferedImage rejects with an exception.
        int streamWidth = (int)stringBounds.getWidth();
        double stringHeight = stringBounds.getHeight();
        int streamHeight = (int)stringHeight;
        int currentDescent = streamHeight - descent;

        // Create a new image to hold return value.
        BufferedImage img = new BufferedImage(streamWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = img.createGraphics();
        g2d.setColor(new Color(0x01, 0x01, 0x01));
        g2d.setBackground(new Color(0x80, 0x80, 0x80));
        g2d.setFont(unicodeFont);
        // We stick it down immediately, as there is a pointless chunk of space above the text ascent line
        g2d.drawString(text, 0, maxAscent);

        // Clean up the graphics object
        g2d.dispose();

        // Transforms apply to image points in reverse order. The vertical offsets below are
        // therefore in 8x image pixels: a stringHeight of 80 moves the image 40 pixels, which is 5
        // page units.
        AffineTransform tx = new AffineTransform();

        // Fixed vertical offset for placement on the page.
        tx.translate(0, 6);

        // Move to where we want it on the page
        tx.translate(x,  y);

        // Add the scale
        tx.scale(1f/scale, 1f/scale);

        // Try to make it appear vertically centered.  The baseline is (height - descent),
        // and we want it to occur in the center of the line.
        tx.translate(0, -stringHeight/2.0);
        // Integer division; an odd difference drops the half pixel.
        tx.translate(0, -(streamHeight - currentDescent)/2);

        // Draw the image onto the page
        page.drawImage(img, tx, null);

        page.setColor(Color.cyan);

        // Clean up the graphics object
        page.dispose();

        // Moves the shared location past this text so the next command continues after it. The
        // width is first divided by the render scale.
        CmdLoc.lastLocation.x = (short)(_x + (stringBounds.getWidth() / scale) * 10d);
        CmdLoc.lastLocation.y = _y;
    }

}
