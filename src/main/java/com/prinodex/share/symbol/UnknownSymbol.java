/*
 * Each construction records the key once in the shared missingValues list. Only a key not already
 * in the list goes on to be appended, as its name, to the unknown-symbol log file when one is set.
 */
package com.prinodex.share.symbol;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;

/**
 * Placeholder that a SymbolSet creates for a name it does not hold. It has no text, so it shows
 * its name. Each name is written once to the unknown-symbol log file, when one is set.
 */
public class UnknownSymbol extends SymbolImp {

  UnknownSymbol(SymbolSet set, String name) {

    super(set, name);
    logUnknown();
  }

  private void logUnknown() {

    // The check and the add run under one lock, so two threads creating the same key cannot both
    // get past the check.
    synchronized (missingValues) {
      for (SymbolImp s : missingValues) {
        if (s.key().equals(key())) {
          return;
        }
      }
      missingValues.add(this);
    }
    File log = getUnknownSymbolLogFile();
    if (log == null) {
      return;
    }
    try {
      // FileWriter opens in append mode, so names logged earlier stay; the finally block closes
      // the writer even if println throws.
      PrintWriter out = new PrintWriter(new FileWriter(log, true));
      try {
        out.println(name());
      } finally {
        out.close();
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, "Cannot write unknown symbol " + name() + " to " + log, e);
    }
  }
}
