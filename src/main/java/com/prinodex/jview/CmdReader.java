package com.prinodex.jview;

import com.braju.format.Format;
import com.braju.format.Parameters;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.prinodex.share.S;
import com.prinodex.share.Unzip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Parses a command file record by record into Cmd objects and writes each page to the PDF when a
 * form feed arrives.
 */
class CmdReader 
{
/**
 * Every record starts with the byte _tag followed by one of these type codes; the matching Cmd
 * constructor reads the rest of the record.
 */
static final int 
	_tag = 0xFE,
    FF_ = 1  ,                // CmdFormFeed
    Font_ = 2  ,              // CmdFont             Font
    Grid_ = 3  ,              // CmdGrid             Grid lines
    Head_ = 4  ,              // CmdHead             Title
    LineTo_ = 5  ,            // CmdLineTo           Single line of text
    MoveTo_ = 6  ,            // CmdMoveTo           Move pen
    MultLine_ = 7  ,          // CmdMultLine         Multiple line of text
    Poly_ = 8 ,               // CmdPoly             Trace plot
    Rect_ = 9 ,               // CmdRect             Black Box's
    Text_ = 10,               // CmdText             Text string
    Color_ = 11;              // CmdColor            Pen Color

/**
 * Shared scratch buffer for all readers. CmdHead rejects names longer than its 1024 bytes, and
 * each read overwrites what the previous one left.
 */
byte[] _buf  = new byte[1024];
boolean _good;
RandomAccessFile _in;
String _fname;
ArrayList<Cmd> _commandList = new ArrayList<Cmd>(512);
boolean _isAlpha;
static CmdReader _reader;

//*****************************************************************
//*****************************************************************
CmdReader(String fname)
{
// Set before any parsing so code running inside the command constructors can reach this reader.
_reader = this;    //mount this reader so everybody can find it

_fname = fname;
boolean can;

//check to see if we are running an alpha version
           can = S.isFile(S.dirWork(), "alpha");
if (can) 
    _isAlpha = true;            

    if (_fname.toLowerCase().endsWith(".zip"))
    {
        String fnCmd = "out_01.cmd";
        int index;

        // With no separator in the path, or one only at index 0, the entry is extracted under its
        // bare name, relative to the working directory.
        if ((index=_fname.lastIndexOf(File.separatorChar)) > 0)
            fnCmd = S.buildFileName(_fname.substring(0, index), "out_01.cmd");
        
    //unzip to disk
        if (!Unzip.u(_fname, "out_01.cmd", (String)fnCmd, 0))
        {
            String buf = Format.sprintf(S.expandByCatalogOrDie("Fatal.Zip"),
                new Parameters().add(_fname).add("out_01.cmd"));
            S.fatal(buf);
        }
        _fname = fnCmd;      //process this instead
    }

//open the command file
try 
{
    _in = new RandomAccessFile(_fname, "r");
    // Anything shorter than 18 bytes is rejected before parsing, and _good then stays false.
    if (_in.length() < 18)
    {
        S.fatal(Format.sprintf(S.expandByCatalogOrDie("Fatal.BadData"),
            new Parameters().add(_fname)));
            return;
    }
} 
catch (Exception e) 
{
    // If the open fails and this returns, _in stays null and the parse loop is skipped.
    S.fatal(_fname + " " + e.toString());
}
//start the process

try
{
//this grabs command by command until it is EOF
    while (!(_in == null) && !Eof())
    {
        // Null means end of file inside a header or an unknown type, and nothing is added to the
        // list.
        Cmd cmd = readNextCommand();
        if (cmd != null)
        {
            cmd.expandIntoList(_commandList);
        }
    //exit asap
        if (JViewMain.jviewInstance._cancelDialog.shouldCancel())
            break;

//for formfeed, we write out the acumulated commandlist and clear it
        if (cmd instanceof CmdFormFeed)
        {
            // The form feed was appended just above, so its new page comes after this page's
            // content. After the loop, what remains is written as a last page unless cancelled,
            // even when the list is empty.
            writeAcrobatFile();
            _commandList.clear();
        }
    }
//write out the last page
    if (!JViewMain.jviewInstance._cancelDialog.shouldCancel())
        writeAcrobatFile();
 }
catch (Exception e)
{
    e.printStackTrace(System.out);

    S.fatal(e.toString());
}

_good = true;
}

//*****************************************************************
//*****************************************************************
boolean Eof()
{
boolean result = true;

try
{
    // A null stream reports not-at-end, so callers test _in first. An I/O error counts as end of
    // file so the loop stops.
    result = !(_in == null) && _in.getFilePointer() == _in.length();
    return result;
}
catch (IOException e)
{
    return true;
}
}

//*****************************************************************
//*****************************************************************
Cmd readNextCommand()
{
Cmd result = null;

//need to peek at the tag to determine the command type
try
{
    int b0, b1;
    
    // Both header bytes are consumed before the tag is checked; end of file in either returns
    // null.
    if ((b0 = _in.read()) == -1 || (b1 = _in.read()) == -1)
        return null;

    // The reported offset is just past the two header bytes.
    if (b0 != _tag)
        S.fatal("" + S.htoa(b0, 4, true) + " vs. " + S.htoa(_tag, 4, true)
            + " at: " + _in.getFilePointer());

    //if there is no document, simulate the click of the open button
    if (b1 != Head_ && !JViewMain._doc.isOpen())
        JViewMain.jviewInstance.open();

//the variable result picks up the command object just created

    switch (b1)
    {
        // Every type except Head has already forced the document open above.
        case FF_:
            result = new CmdFormFeed(this);
            break;
        case Font_:
            result = new CmdFont(this);
            break;
        case Grid_:
            result = new CmdGrid(this);
            break;
        case Head_:
            result = new CmdHead(this);
            break;
        case LineTo_:
            result = new CmdLineTo(this);
            break;
        case MoveTo_:
            result = new CmdMoveTo(this);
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
        case Text_:
            result = new CmdText(this);
            break;
        case Color_:
            result = new CmdColor(this);
            break;
        // An unknown type returns null without skipping a body, so the next read expects a tag
        // right after these two bytes.
        default: //error
            S.warn("???: " + b1);
            break;
    }

}
catch (Exception e)
{
    S.fatal(e.toString());
}

// Only recognised commands are dumped.
if (JViewMain._debug && result != null)
    result.dump(this);

return result;
}

//*****************************************************************
//*****************************************************************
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
// Fields are little-endian: bytes 34 12 read as 0x3412 and swap to 0x1234 (4660). The cast makes
// values above 0x7FFF negative, so FF FF gives -1.
result = (result >> 8) | ((result & 0xFF) << 8);

return (short)result;
}

//*****************************************************************
//*****************************************************************
double readDouble()
{
// Eight little-endian bytes taken as IEEE 754 bits.
return Double.longBitsToDouble(readLong());
}

//*****************************************************************
//*****************************************************************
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

// Little-endian, byte 0 least significant: 01 followed by seven 00 bytes gives 1.
result = 
        ((long)(buf[7]&0xFF)<<56) |
        ((long)(buf[6]&0xFF)<<48)
      | ((long)(buf[5]&0xFF)<<40)
      | ((long)(buf[4]&0xFF)<<32)
      | ((long)(buf[3]&0xFF)<<24)
      | ((long)(buf[2]&0xFF)<<16)
      | ((long)(buf[1]&0xFF)<<8)
      |  (long)(buf[0]&0xFF);

return result;
}

//*****************************************************************
//*****************************************************************
static int ReadInt(CmdReader reader)
{
byte[] buf = reader._buf;
int result = 0;

try
{
    reader._in.read(buf, 0, 4);
}
catch (IOException e)
{
    S.fatal(e.toString());
}

// Little-endian, so FF FF FF FF gives -1.
result = ((buf[3]&0xFF)<<24)| ((buf[2]&0xFF)<<16) | ((buf[1]&0xFF)<<8) | (buf[0]&0xFF);

return result;
}

//*****************************************************************
//*****************************************************************
//This is where the commands are executed
//the only command that gets executed here is WriteToAcrobat
void writeAcrobatFile() throws Exception
{
int ia;
Cmd cmd;

int sz = _commandList.size();


//write the copyright
copyright();


//First the grid to send to "back
for (ia = 0; ia < sz; ia++)
{
    cmd = _commandList.get(ia);
    if (cmd instanceof CmdGrid)
        cmd.writeToAcrobat();
}

//first the black-box background rects
for (ia = 0; ia < sz; ia++)
{
    cmd = _commandList.get(ia);
    if (cmd instanceof CmdRect)
        cmd.writeToAcrobat();
}

for (ia = 0; ia < sz; ia++)
{
    cmd = _commandList.get(ia);
    if (cmd instanceof CmdImage)
        cmd.writeToAcrobat();
}

for (ia = 0; ia < sz; ia++)
{
    cmd = _commandList.get(ia);
    if (cmd instanceof CmdRect || cmd instanceof CmdGrid)
        continue;
    cmd.writeToAcrobat();
}
}

// This emits the copyright and optional "Alpha test" warning
//*****************************************************************
//*****************************************************************
void copyright() throws Exception
{
String copyrt = "Copyright Acme Devices Corp. 1993-2008  "
                + "All data printed in the reports should be reviewed " 
                + "by a qualified physician.";
String alpha = "This is an unvalidated ALPHA TEST version. Not for distribution.";

BaseFont bf;

bf = BaseFont.createFont("Helvetica", "Cp1252", false);

JViewMain._contentByte.beginText();
JViewMain._contentByte.setFontAndSize(bf, 3);

//the vertical position is aligned to the baseline
JViewMain._contentByte.showTextAligned(PdfContentByte.ALIGN_RIGHT, copyrt, 554.39996f, E.yPos(756), 0);

if (_isAlpha)
    JViewMain._contentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, alpha, 18, E.yPos(756), 0);

JViewMain._contentByte.endText();
}


}
