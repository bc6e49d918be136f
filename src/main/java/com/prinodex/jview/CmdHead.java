/*
 * Parses the "Head" command: a length-prefixed name read from the command stream into the shared
 * buffer of C0 and set as the PDF document's subject. All the work happens in the constructor
 * while parsing, and writeToAcrobat only logs.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p/>
 * Encapsulate the "Head" command.
 */
class CmdHead extends Cmd {

    static Logger logger = Logger.getLogger(CmdHead.class.getName());
    class Cmdx {
        short len;
    }

    Cmdx _c = new Cmdx();
    String _name;

    /**
     * Constructor.  Doesn't render anything to the PDF file, but sets the subject
     * of the document.
     *
     * @param c0 stream of structured commands
     */
    CmdHead(C0 c0) {
        byte buf[] = c0._buf;
        DataInputStream in = c0._in;
        try {
            _c.len = c0.readShort();
            // A length larger than the shared buffer is reported through S.fatal, and _name stays
            // null.
            if (_c.len > buf.length) {
                S.fatal("Head len " + _c.len + " exceeds " + buf.length);
                return;
            }
            in.read(buf, 0, _c.len);
            // The last of the _c.len bytes is left out of the name, e.g. a length of 6 yields a
            // 5-character subject.
            _name = new String(buf, 0, _c.len - 1);
            JViewMain._doc.addSubject(_name);
        } catch (IOException e) {
            S.fatal(e.toString());
        }
    }

    @Override
    void dump(C0 c0) {
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'dump'");
        S.debug(this + " " + _c.len + " " + _name);
    }

    @Override
    void writeToAcrobat(JViewContext context) throws Exception {
    	if(logger.isLoggable(Level.FINEST)) logger.finest("ENTERING 'writeToAcrobat'");
    }

}
