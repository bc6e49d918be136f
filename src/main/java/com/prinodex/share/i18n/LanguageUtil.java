/*
 * Writes the symbols whose names start with "jnms." to dongle.csv in a working directory, one
 * quoted name/text pair per line. createDLLFile filters and sorts the symbols and calls
 * writeDongleCSV only when at least one matches, so otherwise no file is created or replaced.
 */
package com.prinodex.share.i18n;

import com.prinodex.share.symbol.ISymbol;
import com.prinodex.share.symbol.Symbol;
import com.prinodex.share.symbol.SymbolSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LanguageUtil {
    final static String DONGLE_SYMBOL_PREFIX ="jnms.";
    final static String DONGLE_FILE_NAME="dongle.csv";

    public static void createDLLFile(File workingDir, SymbolSet languageSpecificSymbols) {
        try {

            File target = new File(workingDir,DONGLE_FILE_NAME);
            List<ISymbol> symbols = new ArrayList<ISymbol>();
            for(Symbol s:languageSpecificSymbols.values()) {
                if(s.name().startsWith(DONGLE_SYMBOL_PREFIX))
                    symbols.add(s);
            }
            if(symbols.size()>0) {
                Collections.sort(symbols);
                writeDongleCSV(target, symbols, DONGLE_SYMBOL_PREFIX);
            }
        } catch (FileNotFoundException e) {
            // The file-creation failure is rethrown unchecked, so the method declares no
            // exceptions.
            throw new RuntimeException(e);
        }
    }
    /**
     * The prefix is stripped by its length, so "jnms.title" with text Hello becomes the line
     * "title","Hello"; a null prefix keeps full names. Quotes inside text are written unchanged.
     */
    private static void writeDongleCSV(File target, List<ISymbol> symbols,String prefix) throws FileNotFoundException {
        PrintStream out = new PrintStream(target);
        int p=0;
        if(prefix!=null) p=prefix.length();
        try {

            for(ISymbol s:symbols) {
                out.print('"');
                out.print(s.name().substring(p));
                out.print('"');
                out.print(',');
                out.print('"');
                out.print(s.getText());
                out.print('"');
                out.println();
            }

        } finally {
            if(out!=null) out.close();
        }
    }
}
