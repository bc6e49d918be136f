/*
 * Reads a binary file of drawing commands and turns it into PDF page content. If the input is a
 * .zip, the constructor first extracts out_01.cmd next to the archive. Each record in the stream
 * is expected to start with the tag byte 0xfe, followed by a type byte that selects a Cmd
 * subclass; that subclass's constructor reads its own operands from the shared stream `_in`
 * through readShort, readLong and readDouble. process collects every command in a JViewContext and
 * then, unless cancelled, writeAcrobatFile replays it page by page. Page listeners are told of
 * each form feed during both reading and writing, and close releases the stream and drops the
 * listeners.
 */
package com.prinodex.jview;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.prinodex.h4j.Patient;
import com.prinodex.share.NMLogger;
import com.prinodex.share.S;
import com.prinodex.share.Unzip;
import com.prinodex.share.symbol.Symbol;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Reads the command objects from the command file and writes them out
 * to the PDF document.
 */
class C0
{
    /**
     * Opens the command file and rejects inputs under 18 bytes. It then reads every command into a
     * context and writes that context to the PDF unless the user cancelled.
     */
    public void process(Patient patient)
    {
        try
        {
            // For a .zip input, `_fname` now names the extracted command file, while `_file` still
            // holds the path given to the constructor, so the length check below measures the
            // archive.
            _in = new DataInputStream(new BufferedInputStream(new FileInputStream(_fname)));

            if (_file.length() < 18)
            {
                S.fatal(Format.sprintf(Symbol.Fatal_BadData.getText(), new Parameters().add(_fname)));
                return;
            }
        }
        catch (Exception e)
        {
            S.fatal(_fname + " " + e.toString());
        }

        // The context groups the expanded commands by page; writeAcrobatFile later reads those
        // groups back.
        JViewContext context = new JViewContext(patient);
        
        try
        {
            Cmd cmd;
            // readNextCommand returns null at end of stream and also for an unrecognised type
            // byte, so either one ends reading.
            while ((cmd = readNextCommand()) != null)
            {
                if (cmd != null)
                {
                    cmd.expandIntoList(context);
                }
                // Cancel is checked only after the current command has been added to the context,
                // so that command is kept.
                if (JViewMain.jviewInstance._cancelDialog.shouldCancel())
                {
                    break;
                }
                if (cmd instanceof CmdFormFeed)
                {
                    notifyListeners(PageNumberListener.Operation.READING, context.getPage());
                }
            }
            
            // The PDF is written only when the cancel dialog exists and was not used, so a
            // cancelled run leaves the pages unwritten.
            if (JViewMain.jviewInstance != null && JViewMain.jviewInstance._cancelDialog != null && 
                !JViewMain.jviewInstance._cancelDialog.shouldCancel())
            {
                writeAcrobatFile(context);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            S.fatal(e.toString(), e);
        }
        // Reached after the read-and-write block whether or not it caught an exception; only the
        // early return for a short file skips it.
        _good = true;
    }

    private void notifyListeners(PageNumberListener.Operation op, int page)
    {
        for (PageNumberListener l : pageListeners)
        {
            l.newPage(op, page);
        }
    }

    /**
     * Reads a two-byte record header (tag, then type) and builds the matching command, whose
     * constructor consumes the record's operands. Returns null at end of stream or for an unknown
     * type.
     */
    Cmd readNextCommand()
    {
        Cmd result = null;
        try
        {
            int b0;
            int b1;
            if ((b0 = _in.read()) == -1 || (b1 = _in.read()) == -1)
            {
                return null;
            }

            if (b0 != _tag)
            {
                S.fatal("" + S.htoa(b0, 4, true) + " vs. " + S.htoa(_tag, 4, true));
            }

            // Any record other than a header opens the PDF document if it is not yet open, so
            // header records may come before the document exists.
            if (b1 != Head_ && !JViewMain._doc.isOpen())
            {
                JViewMain.jviewInstance.open();
            }
            switch (b1)
            {
                case FF_:
                    result = new CmdFormFeed(this);
                    break;
                case Text_:
                    result = new CmdText(this);
                    break;
                case MoveTo_:
                    result = new CmdMoveTo(this);
                    break;
                case Head_:
                    result = new CmdHead(this);
                    break;
                case LineTo_:
                    result = new CmdLineTo(this);
                    break;
                case MultLine_:
                    result = new CmdMultLine(this);
                    break;
                case Poly_:
                    result = new CmdPoly(this);
                    break;
                case Rect_:
                    result = new CmdRect(this);
                    break;
                case Grid_:
                    result = new CmdNewGrid(this);
                    break;
                case Color_:
                    result = new CmdColor(this);
                    break;
                case Font_:
                    result = new CmdFont(this);
                    break;
                case PageRef_:
                    result = new CmdPageRef(this);
                    break;
                case Anchor_:
                    result = new CmdAnchor(this);
                    break;
                default:
                    // An unknown type only logs a warning; result stays null, which process treats
                    // as end of input.
                    S.warn("???: " + b1);
            }
        }
        catch (Exception e)
        {
            S.fatal(e.toString());
        }
        if (JViewMain._debug && result != null)
        {
            result.dump(this);
        }
        return result;
    }

    /**
     * readUnsignedShort assembles the bytes big-endian, so they are swapped here: bytes 0x34 0x12
     * give 0x3412, which is swapped to 0x1234 (4660). The cast to short makes values of 0x8000 and
     * above negative. After an IOException it returns 0.
     */
    short readShort()
    {
        int result = 0;
        try
        {
            result = _in.readUnsignedShort();
        }
        catch (IOException e)
        {
            S.fatal(e.toString());
        }

        // the file is little-endian, so swap the two bytes
        result = (result & 0xFF) << 8 | ((result >> 8) & 0xFF);
        return (short) result;
    }

    double readDouble()
    {
        // Takes the eight little-endian bytes from readLong as the raw IEEE 754 bits of the
        // double.
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads eight bytes into the shared `_buf` and assembles them little-endian, with `buf[0]` as
     * the lowest byte: 01 00 00 00 00 00 00 00 gives 1.
     */
    long readLong()
    {
        byte[] buf = _buf;
        long result = 0;
        try
        {
            _in.read(buf, 0, 8);
        }
        catch (IOException e)
        {
            S.fatal(e.toString());
        }
        result = ((long) (buf[7] & 0xff) << 56) | ((long) (buf[6] & 0xff) << 48) | ((long) (buf[5] & 0xff) << 40) | ((long) (buf[4] & 0xff) << 32) |
                 ((long) (buf[3] & 0xff) << 24) | ((long) (buf[2] & 0xff) << 16) | ((long) (buf[1] & 0xff) << 8) | ((long) (buf[0] & 0xff));
        return result;
    }

    void writeAcrobatFile(JViewContext context) throws Exception
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'writeAcrobatFile'");
        }

        int page = 0;
        for (JViewContext.Page p: context.pages)
        {
            // Pages are counted from 1 for the WRITING notifications.
            page++;
            
            copyright();//add copyright to the top of page

            for (Cmd c: p.grids)
            {
                c.writeToAcrobat(context);
            }
            for (Cmd c: p.rects)
            {
                c.writeToAcrobat(context);
            }
            for (Cmd c: p.images)
            {
                c.writeToAcrobat(context);
            }
            for (Cmd c: p.remainder)
            {
                // The listener hears of a form feed before that form feed is written.
                if (c instanceof CmdFormFeed)
                {
                    notifyListeners(PageNumberListener.Operation.WRITING, page);
                }
                
                c.writeToAcrobat(context);
            }
        }
    }

    void copyright() throws Exception
    {
        if (logger.isLoggable(Level.FINEST))
        {
            logger.finest("ENTERING 'copyright'");
        }
        BaseFont bf = BaseFont.createFont("Helvetica", 
                                            BaseFont.CP1252,
                                            BaseFont.NOT_EMBEDDED);
        JViewMain._contentByte.beginText();
        JViewMain._contentByte.setFontAndSize(bf, 3f);
        JViewMain._contentByte.showTextAligned(PdfContentByte.ALIGN_RIGHT, copyrt, 554.39996f, E.yPos(756.0), 0);
        if (_isAlpha)
        {
            JViewMain._contentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, alpha, 18f, E.yPos(756.0), 0);
        }
        JViewMain._contentByte.endText();
    }

    static        NMLogger logger     = NMLogger.getLogger(C0.class);
    /**
     * The type codes are matched against the second header byte in readNextCommand. `_tag` must be
     * the first byte of every record.
     */
    static final int       
                           _tag      = 0xfe,   // tag to indicate new command
                           FF_       = 1,
                           Font_     = 2,
                           Grid_     = 3,
                           Head_     = 4,
                           LineTo_   = 5,
                           MoveTo_   = 6,
                           MultLine_ = 7,
                           Poly_     = 8,
                           Rect_     = 9,
                           Text_     = 10,
                           Color_    = 11,
                           Anchor_   = 12,
                           PageRef_  = 13;

    /**
     * Set by each constructor call, so it points at the last C0 built.
     */
    static C0 t; // global reference to the most recently created reader

    /**
     * Default text, replaced in the static initializer by a version that includes the current
     * year.
     */
    private static String  copyrt = "Copyright Examplecorp Ltd. All data printed in the reports should be reviewed by a qualified physician.";

    private static String  alpha  = "This is an unvalidated ALPHA TEST version. Not for distribution.";

    /**
     * Path that process opens; for a .zip input the constructor replaces it with the extracted
     * command file.
     */
    String                _fname;
    /**
     * readLong uses only the first eight bytes of `_buf`; `_good` is set at the end of process.
     */
    byte[]  _buf = new byte[1024];    boolean _good;
    DataInputStream       _in;

    boolean _isAlpha;

    private File _file;
    /**
     * Listeners get READING events from process and WRITING events from writeAcrobatFile; close
     * clears them.
     */
    private List<PageNumberListener> pageListeners = new ArrayList<PageNumberListener>();
    
    static
    {
        try
        {
            String currentYear = (new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()));
            copyrt = "Copyright Examplecorp Ltd. 1993-" + currentYear + ".  All data printed in the reports should be reviewed by a qualified physician.";
        }
        catch(Exception e)
        {
            logger.error("Error formatting copyright message", e);
            e.printStackTrace();
        }  
    }
    
    /**
     * Records the path and sets the alpha flag. For a .zip input it extracts out_01.cmd into the
     * archive's directory and repoints `_fname` at it: "/data/r.zip" gives index 5, and the name
     * is built from "/data" and out_01.cmd.
     */
    C0(String fname)
    {
        t = this;
        _fname = fname;
        _file = new File(fname);
        _isAlpha = S.fileExists(S.dirWork(), "alpha");

        if (_fname.toLowerCase().endsWith(".zip"))
        {
            String fnCmd = "out_01.cmd";
            int index;
            // Only a separator after position 0 counts, so a bare name or one with just a leading
            // separator leaves fnCmd as the relative "out_01.cmd".
            if ((index = _fname.lastIndexOf(File.separatorChar)) > 0)
            {
                fnCmd = S.buildFileName(_fname.substring(0, index), "out_01.cmd");
            }
            // A false result from extraction is reported through S.fatal with the archive and
            // entry names.
            if (!Unzip.u(_fname, "out_01.cmd", fnCmd, 0))
            {
                String buf = Format.sprintf(Symbol.Fatal_Zip.getText(), new Parameters().add(_fname).add("out_01.cmd"));
                S.fatal(buf);
            }

            _fname = fnCmd;
        }
    }

    /**
     * Clears the listeners and closes the stream; `_in` is nulled, so a second call skips the
     * close.
     */
    public void close()
    {
        removePageListeners();
        
        if (_in != null)
        {
            try
            {
                _in.close();
                _in = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listeners must be added before process runs to receive its notifications.
     */
    public void addPageListener(PageNumberListener pageNumberListener)
    {
        pageListeners.add(pageNumberListener);
        
    }
    
    private void removePageListeners()
    {
        pageListeners.clear();
    }
}
