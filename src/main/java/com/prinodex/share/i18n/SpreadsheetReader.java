/*
 * Base class for loading a symbol table from a spreadsheet. Each subclass writes parse, which
 * fills the table through putEntry and may also set columnList, the language and englishEntries.
 * The getters then look symbols up in an insertion-ordered map, and close empties everything. This
 * class only clears englishEntries and never fills it.
 */
package com.prinodex.share.i18n;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A symbol table read from a spreadsheet: for each symbol name its value and help text, in the
 * order of the rows. Subclasses read one file format and hand each row to
 * putEntry.
 */
public abstract class SpreadsheetReader {

    /**
     * Text and help of one symbol.
     */
    public static class Entry {
        final String value;
        final String help;

        public Entry(String value, String help) {
            this.value = value;
            this.help = help;
        }
    }

    /** Column headers of the sheet, in order. */
    protected List<String> columnList;

    /** When set, the English value and help columns are kept in englishEntries as well. */
    protected boolean saveEnglishInfo = false;
    /**
     * A HashMap, so unlike entries it keeps no row order.
     */
    protected Map<String, Entry> englishEntries = new HashMap<String, Entry>();

    /**
     * A LinkedHashMap keeps symbols in first-read order; replacing a symbol keeps its original
     * position.
     */
    private Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private Language language;

    public abstract void parse(File f) throws FileNotFoundException, IOException;

    /** Language named by the help column header. */
    protected void setLanguage(Language language) {
        this.language = language;
    }

    /** A later row with the same symbol replaces the earlier one; references are not kept. */
    protected void putEntry(String symbol, String value, String help, String references) {
        // Rows "A", "B", "A" give the symbols [A, B], with A holding the third row's value and
        // help.
        entries.put(symbol, new Entry(value, help));
    }

    /** Symbol names in the order they were read. */
    public List<String> symbols() {
        // Returns a copy, so a caller may change it without affecting the table.
        return new ArrayList<String>(entries.keySet());
    }

    public String getValue(String symbol) {
        Entry e = entries.get(symbol);
        // An unknown symbol gives null, and so does a symbol whose value was null; the two cases
        // look the same.
        return e == null ? null : e.value;
    }

    public String getHelp(String symbol) {
        Entry e = entries.get(symbol);
        return e == null ? null : e.help;
    }

    /** Drops what was read. */
    public void close() {
        entries.clear();
        englishEntries.clear();
        // After close, symbols() is empty and the getters return null until parse runs again.
        columnList = null;
    }
}
