/*
 * Page-break command: it reads no payload from the stream, and writing it starts a new page in the
 * shared PDF document.
 */
package com.prinodex.jview;

import com.prinodex.share.S;

import java.util.logging.Level;
import java.util.logging.Logger;

class CmdFormFeed extends Cmd {
  static Logger logger = Logger.getLogger(CmdFormFeed.class.getName());
	byte foo;

	/**
	 * Reads nothing from c0.
	 */
	CmdFormFeed(C0 c0) {
	}
	@Override
	void dump(C0 c0) {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'dump'");
    }
		S.debug(this + "");
	}

	@Override
	void writeToAcrobat(JViewContext context) throws Exception {
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("ENTERING 'writeToAcrobat'");
    }
		JViewMain._doc.newPage();
	}
}
