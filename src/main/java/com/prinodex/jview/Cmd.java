package com.prinodex.jview;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;

import java.awt.Graphics2D;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A base class for all commands read from the command file
 */
abstract class Cmd
{
    private static Logger logger = Logger.getLogger(Cmd.class.getName());

    abstract void dump(C0 reader);

    abstract void writeToAcrobat(JViewContext context) throws Exception;

    Rectangle pageSize;
    
    /**
     * The default adds the command once to the current page's lists. Subclasses may override this.
     */
    void expandIntoList(JViewContext list)
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'expandIntoList'");
        }
        list.add(this);
    }
    
    /**
     * For swing graphics components, this gets the graphics object 
     * (which is a Graphics2D)
     * @return a swing compatible graphics object
     */
    protected Graphics2D getPageGraphics()
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'getPageGraphics'");
        }
        
        // This also caches pageSize, so a later getPageSize returns this value.
        PdfContentByte contentByte = JViewMain._contentByte;
        Document doc = contentByte.getPdfDocument();
        pageSize = doc.getPageSize();
        float pageWidth = pageSize.getWidth();
        float pageHeight = pageSize.getHeight();
        
        // The Graphics2D covers the whole current page.
        Graphics2D pageGraphics = contentByte.createGraphics(pageWidth, pageHeight);
        return pageGraphics;
    }
    
    /**
     * Gets the size of the current page into which we are writing
     * @return the page size in iText terms
     */
    protected Rectangle getPageSize()
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'getPageSize'");
        }
        
        // The first size looked up is kept, so later page size changes are not seen by this
        // command.
        if (pageSize != null)
        {
            return pageSize;
        }
        
        PdfContentByte contentByte = JViewMain._contentByte;
        Document doc = contentByte.getPdfDocument();
        pageSize = doc.getPageSize();
        return pageSize;
    }
    
}
