/*
 * Handles a text command: the constructor reads its box and bytes from the command stream and
 * unescapes them. expandIntoList splits out embedded image or object tags into separate commands.
 * writeToAcrobat breaks the text into runs by which current font can draw each character, lays it
 * out left, centred or right in a TextBlock, and records where the text ended in
 * CmdLoc.lastLocation for commands that follow.
 */
package com.prinodex.jview;

import com.itextpdf.text.pdf.BaseFont;
import com.prinodex.share.S;
import com.prinodex.share.Sect;
import com.prinodex.share.UnicodeUtils;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CmdText extends Cmd {

    static Logger logger = Logger.getLogger(CmdText.class.getName());

    static int Top = 792;
    static int Right = 612;
    static double PX = 0.1;

    static class Cmdx {

        static Logger logger = Logger.getLogger(Cmdx.class.getName());
        /**
         * Text box in command coordinates (x, y to xe, ye) plus the byte length read from the
         * stream.
         */
        short x, y, xe, ye, len ;
    }

    String _name;

    Cmdx _c;

    /**
     * When true, writeToAcrobat draws at CmdLoc.lastLocation instead of this command's own box.
     */
    boolean _useLast = false;
    boolean _alreadyExpanded = false;

    final static char Map[][] = Sect.LangMap ;

    protected CmdText() {
        _c = new Cmdx();
    }

    /**
     * Used for text pieces split off by extractImageCommands; each piece copies the original box,
     * so all of them start from the same location, and len becomes the piece's length.
     */
    private CmdText(String content, Cmdx loc) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'CmdText'");
        }
        _c = new Cmdx();
        _name = content;
        _c.x = loc.x ;
        _c.y = loc.y ;
        _c.xe = loc.xe ;
        _c.ye = loc.ye ;
        _c.len = (short)content.length();

    }

    CmdText(C0 c0) {

        _c = new Cmdx() ;
        byte[] buf = c0._buf ;
        DataInputStream in = c0._in ;
        String string;

        try {
            _c.x = c0.readShort() ;
            _c.y = c0.readShort() ;
            _c.xe = c0.readShort() ;
            _c.ye = c0.readShort() ;
            _c.len = c0.readShort() ;
            
            // An oversized length abandons the stream by nulling c0._in, and _name stays null.
            if (_c.len > buf.length) {
                System.err.println("Text len " + _c.len + " exceeds " + buf.length) ;
                c0._in = null ;
                return ;
            }

            in.read(buf, 0, _c.len) ;

            // The last of the len bytes is left out of the string, and the bytes are decoded with
            // the platform default charset before unescaping.
            string = new String(buf,0,_c.len-1);

            _name = UnicodeUtils.instance.unescape(string) ;

        }
        catch (Exception e) { S.fatal(e.toString()) ; }
    }

    public void expandIntoList(JViewContext context) {

        // Matches a case-insensitive <...> tag whose body is a name ending in .jpg or .gif, or
        // TYPE:word, optionally followed by ?query. TYPE is replaced by the object type
        // alternation from CmdObjectBase. Group 1 is the whole tag body.
        String patString = "(?i)<(((.*?\\.(jpg|gif))|(TYPE:\\w+))(\\?.*?)?)>";
        patString = patString.replace("TYPE", CmdObjectBase.getTypesRegexp());
        Pattern pattern = Pattern.compile(patString);

        ArrayList<Cmd> newList = new ArrayList<Cmd>();

        extractImageCommands(context, newList, pattern);

        context.addAll(newList);

        return;
    }

    /**
     * Groups consecutive characters by the first font in the list that has them. A run is flushed
     * whenever the chosen font changes, and runs no font covers become UnicodeChunk. For example,
     * two covered letters followed by an uncovered character give one RegularTextChunk and one
     * UnicodeChunk.
     */
    private List<Chunk> extractUnicodeCommandsIntoList(List<BaseFont> fonts) {

        List<Chunk> targetList= new ArrayList<Chunk>();

        //TODO Don't search the font for every letter - build up a map and use the map to check instead

        BaseFont lastFont = null;
        StringBuffer currentChars = new StringBuffer();
        BaseFont font;
        for (char c : _name.toCharArray()) {
            font = findFont(c, fonts);
            // If we are coming to a new font, add the existing list of
            // characters to the end of the list.
            if (lastFont != font) {
                if (currentChars != null) {
                    if (lastFont != null) {
                        if (currentChars.length() > 0)
                            targetList.add(new RegularTextChunk(lastFont, currentChars.toString()));
                    }
                    else {
                        if (currentChars.length() > 0)
                            targetList.add(new UnicodeChunk(currentChars.toString()));
                    }
                }
                currentChars = new StringBuffer();
            }
            currentChars.append(c);
            lastFont = font;
        }
        if (currentChars != null) {
            if (lastFont != null) {
                if (currentChars.length() > 0)
                    targetList.add(new RegularTextChunk(lastFont, currentChars.toString()));
            }
            else {
                if (currentChars.length() > 0)
                    targetList.add(new UnicodeChunk(currentChars.toString()));
            }
        }
        return targetList;
    }

    /**
     * Font order sets priority; null means no font in the list has the character.
     */
    private BaseFont findFont(char c, List<BaseFont> fonts) {
        for (BaseFont font : fonts) {
            if (font.charExists(c)) {
                return font;
            }
        }
        return null;
    }

    /**
     * For example, "Hi <logo.gif?w=5> there" yields CmdText "Hi ", an object parsed from
     * "logo.gif?w=5", and CmdText " there". Text without a tag adds this command unchanged.
     */
    private void extractImageCommands(JViewContext context, List<Cmd> list, Pattern imagePattern) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'extractImageCommands'");
        }

        Matcher match = imagePattern.matcher(_name);
        if (!match.find()) {
            list.add(this);
            return;
        }

        do {
            StringBuffer sb = new StringBuffer();
            // An empty replacement copies only the text between the previous tag and this one, so
            // the tag itself is dropped.
            match.appendReplacement(sb, "");
            if (sb.length() > 0)
                list.add(new CmdText(sb.toString(), _c));
            String substring = _name.substring(match.start(1), match.end(1));
            list.add(CmdObjectBase.parse(context, _c.x, _c.y, substring));
        } while (match.find());
        StringBuffer sb = new StringBuffer();

        match.appendTail(sb);
        if (sb.length() > 0)
            list.add(new CmdText(sb.toString(), _c));
    }


    void dump(C0 c0) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'dump'");
        }

        S.debug(this + " " + _c.x + " " +
                               _c.y + " " +
                               _c.xe + " " +
                               _c.ye + " " +
                               _c.len + "[" + _name + "]") ;
    }

    void writeToAcrobat(JViewContext context) throws Exception {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("ENTERING 'writeToAcrobat'");
        }

        if (_useLast)
            _c = CmdLoc.lastLocation;

        // Taken from CmdFont, so font selection and CmdFont._ht must be set before this command is
        // drawn.
        List<BaseFont> possibleFonts = CmdFont.getCurrentFonts();

        float adjy = 0 ;

        float x = E.cmdCoordsToPDFCoords(_c.x) ;
        float y = E.cmdCoordsToPDFCoords(_c.y) ;

        float xe = E.cmdCoordsToPDFCoords(_c.xe) ;
        float ye = E.cmdCoordsToPDFCoords(_c.ye) ;

        ContentByteWrapper cbWrapper = new ContentByteWrapper(JViewMain._contentByte, CmdFont._ht);
        TextBlock block;

        // A zero xe means the right bound defaults to 594 PDF units.
        if (_c.xe==0)
            xe = 594 ;
        // Vertically centres the line between y and ye (760 when ye is 0), less half the font
        // height; for example, y=100, ye=120 and height 10 give 105.
        if (_c.x >= 0 && _c.ye >= 0)
            y = y + Math.abs((_c.ye==0 ? 760 : ye)-y)/(float)2 - CmdFont._ht/2f ;

        block = new TextBlock(cbWrapper, x,(E.yPos(y) - adjy - 6), xe, ye);

        block.addChunks(extractUnicodeCommandsIntoList(possibleFonts));

        // A negative x right-justifies the text at xe; otherwise a non-negative xe centres it. The
        // block already holds the original x, so the change to x here only affects the end
        // position recorded below.
        if (_c.xe > -1 || _c.ye > -1 || _c.x < 0) {
            if (_c.ye==0)
                ye = 760 ;

            if ( _c.x<0 ) {

                x = xe ;
                block.setJustification(TextBlock.Justification.RIGHT);

            } else {

                if (_c.xe>=0) {
                    block.setJustification(TextBlock.Justification.CENTER);
                    x += Math.abs(xe-x)/(float)2 ;
                }
            }
        }

        float width = block.getTextWidth();
        block.draw();

        // Converts the text's end back to command coordinates so that a following command drawing
        // at the last location continues after this text.
        CmdLoc.lastLocation.x = (short)E.pdfCoordsToCmdCoords(x + width);
        CmdLoc.lastLocation.y = _c.y;
        CmdLoc.lastLocation.xe = _c.xe;
        CmdLoc.lastLocation.ye = _c.ye;

        block.dispose();

    }
}
