/*
 * Holds symbols in a map keyed by the name normalised through Symbol.nameToKey, with an optional
 * fallback set consulted on a local miss. Entries come either from addSymbol, which updates an
 * existing local symbol in place, or from loadSymbols, which reads a symbols_<language>.xls
 * spreadsheet and stores fresh objects. A static English set, built once by loadEnglishSymbols
 * over the internal symbols, must exist before getEnglishSymbols is called.
 */
package com.prinodex.share.symbol;

import com.prinodex.share.NMLogger;
import com.prinodex.share.i18n.ExcelSpreadsheetReader;
import com.prinodex.share.i18n.Language;
import com.prinodex.share.i18n.LanguageList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * User editable and loadable symbols.
 */
public class SymbolSet extends HashMap<String, SymbolImp> {

  /**
   * Null until loadEnglishSymbols runs, and getEnglishSymbols throws while it is null.
   */
  private static SymbolSet EnglishSymbols = null;
  
  /**
   * Shared end of fallback chains: its lookups read only its own entries, and clear, putAll, the
   * list form of addSymbol, dispose and remove throw IllegalStateException.
   */
  protected static final SymbolSet EmptySymbols = new SymbolSet() {
      
      @Override
      public boolean isDefined(String key) {
          
        if (null == key) {
          return false;
        }

        String name = Symbol.nameToKey(key);

        ISymbol s = get(name);

        if (s == null) {
            return false;
        }

        return true;
      }
      
      @Override
      public SymbolImp findSymbol(String key) {
          
        String name = Symbol.nameToKey(key);

        SymbolImp s = get(name);

        return s;
      }
      
      @Override
      public void clear() {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
      

      public ISymbol put(String key, ISymbol value) {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
      

      @Override
      public void putAll(Map<? extends String, ? extends SymbolImp> m) {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
      

      @Override
      public ISymbol addSymbol(String name, List<String> values) {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
      
      
      @Override
      public void dispose() {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
      
      
      @Override
      public SymbolImp remove(Object key) {
          throw new IllegalStateException("Cannot modify the default symbol set");
      }
  };

  private static NMLogger logger = NMLogger.getLogger(SymbolSet.class);
  
  private SymbolSet fallback;
  /**
   * The public constructors start a set as "Unknown"; a spreadsheet load renames it after the
   * file, e.g. "symbols_de.xls".
   */
  private String name = "";

  public SymbolSet() {

    this("Unknown");
  }

  protected SymbolSet(SymbolSet fallback) {
    
    this("Unknown", fallback);
  }
  
  protected SymbolSet(String name) {
    
    this.name = name;
  }
  
  protected SymbolSet(String name, SymbolSet fallback) {
    
    this(name);
    this.fallback = fallback;
  }

  /**
   * A missing spreadsheet leaves the set empty, while a failing read throws RuntimeException.
   */
  public SymbolSet(File languageDir, Locale locale, SymbolSet fallback) {

    this(fallback);
    loadSymbols(languageDir, locale);
  }

  /**
   * Never returns null: a name missed by this set and every fallback gets an UnknownSymbol, stored
   * in the set that ends the chain, so later lookups reuse it.
   */
  public SymbolImp ensureSymbol(String name) {
    
    SymbolImp s = findSymbol(name);

    if (null == s) {
      s = new UnknownSymbol(this, name);
      put(Symbol.nameToKey(name), s);
    }

    return s;
  }

  /**
   * With a fallback, a local miss goes to the fallback's ensureSymbol, so the result is never
   * null; with no fallback, a miss returns null.
   */
  public SymbolImp findSymbol(String symbolName) {
    String key = Symbol.nameToKey(symbolName);
    SymbolImp s = get(key);

    if (s == null && fallback != null) {
        s = fallback.ensureSymbol(symbolName);
    }
    
    return s;
  }
  
  SymbolImp findSymbolLocally(String key) {
      
      String name = Symbol.nameToKey(key);
      SymbolImp s = get(name);  
      
      return s;
  }

  /**
   * Add a key/value pair to this set.
   * 
   * @param key the unique name
   * @param values an array of choices for text
   * @return the symbol
   */
  public ISymbol addSymbol(String key, List<String> values) {
      
    // Only a local entry is reused; a symbol visible through the fallback is shadowed by a new
    // local one rather than changed.
    SymbolImp sym = findSymbolLocally(key);
    String internalKey = Symbol.nameToKey(key);

    if (null == sym) {
      sym = new SymbolImp(this, key);
      put(internalKey, sym);
    }

    // The list form sets only the choice list, leaving text and help as they were.
    sym.setText(values);
    return sym;
  }

  /**
   * Updates an existing local symbol in place and clears its cached text, list and help, so
   * references already handed out see the new values.
   */
  public SymbolImp addSymbol(String key, String value, String help) {
      
    SymbolImp sym = findSymbolLocally(key);
    String internalKey = Symbol.nameToKey(key);

    if (null == sym) {
      sym = new SymbolImp(this, key);
      put(internalKey, sym);
    }

    sym.setText(value);
    sym.setHelp(help);
    
    return sym;
  }

  protected boolean loadSymbols(File workingDir, Locale locale) {

    boolean loggable = logger.isLoggable(Level.FINEST);
    if (loggable) {
      logger.finest("ENTERING 'loadSymbols'");
    }

    // Gives true only when symbols_<language>.xls, e.g. symbols_de.xls, exists and loads.
    File localXLSFile = new File(workingDir, "symbols_" + locale.getLanguage() + ".xls");
    boolean foundSomething = false;

    if (localXLSFile.exists() && loadSymbols(localXLSFile)) {
      foundSomething = true;
    }

    return foundSomething;
  }
  
  protected boolean loadSymbols(URL workingDir, Locale locale) {

    boolean loggable = logger.isLoggable(Level.FINEST);
    if (loggable) {
      logger.finest("ENTERING 'loadSymbols'");
    }

    String spec = "symbols_" + locale.getLanguage() + ".xls";
    boolean foundSomething = false;

    try {
        // The file name resolves relative to the base URL, so the base needs a trailing slash to
        // act as a directory.
        URL localXLSFile = new URL(workingDir, spec);
    
        InputStream is = localXLSFile.openStream();
        if (loadSymbols(spec, is)) {
          foundSomething = true;
        }
    } catch (IOException e) {
        // An unreachable spreadsheet is printed here and yields false instead of an exception.
        e.printStackTrace();
    }

    return foundSomething;
  }

  /**
   * Any exception while opening or reading is rethrown as RuntimeException, and the stream is
   * closed either way.
   */
  public boolean loadSymbols(File excelFile) {

    FileInputStream stream = null;

    try {
      stream = logger.getLoggedInputStream(excelFile);
      return loadSymbols(excelFile.getName(), stream);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  public boolean loadSymbols(String name, InputStream excelFile) throws IOException {

      if (logger.isLoggable(Level.FINEST)) {
          logger.finest("ENTERING 'loadSymbols'");
      }

      ExcelSpreadsheetReader excelReader = new ExcelSpreadsheetReader(excelFile);

      // Each row becomes a new SymbolImp that replaces any entry with the same key, so symbols
      // fetched before the load keep their old values.
      for (String symbolKey: excelReader.symbols()) {

          String helpText = excelReader.getHelp(symbolKey);
          String text = excelReader.getValue(symbolKey);
          SymbolImp sym = new SymbolImp(this, symbolKey, text, helpText);
          put(Symbol.nameToKey(symbolKey), sym);
      }

      excelReader.close();
      setName(name);

      // Never false; failures surface as exceptions instead.
      return true;
  }

  public void dispose() {

    // placeholder for particular kind of maps that need a
    // cleanup event
  }


  /**
   * Publishes the list as the default and mirrors it into lang.2 (abbreviations) and lang.long
   * (labels) in the same order, so position i pairs a code with its label.
   */
  public void initializeAvailableLanguages(LanguageList availableLanguages) {
      LanguageList.setDefaultAvailable(availableLanguages);
      
      // ensureSymbol may return a symbol owned by a fallback set, and that shared symbol then
      // receives the lists.
      SymbolImp langAbbrevs = ensureSymbol("lang.2");
      SymbolImp langDescriptions = ensureSymbol("lang.long");
      LanguageList languages = availableLanguages;
      
      List<String> abbrevs = new ArrayList<String>(languages.size());
      List<String> names = new ArrayList<String>(languages.size());
      
      for (Language l: languages) {
          abbrevs.add(l.getAbbreviation());
          names.add(l.getLabel());
      }
      
      langAbbrevs.setText(abbrevs);
      langDescriptions.setText(names);
  }
  
  /**
   * Checks the whole fallback chain without creating placeholders, unlike findSymbol.
   */
  public boolean isDefined(String key) {
          
    if (null == key) {
      return false;
    }

    String name = Symbol.nameToKey(key);
    ISymbol s = get(name);
    
    if (s == null) {
        if (fallback != null) {
            return fallback.isDefined(key);
        }
        return false;
    }

    return true;
  }
  
  public boolean isDefinedLocally(String key) {
          
    if (null == key) {
      return false;
    }

    String name = Symbol.nameToKey(key);
    ISymbol s = get(name);

    if (s == null) {
        return false;
    }

    return true;
  }  


  /**
   * Returns the first option defined anywhere in the chain; if none is, the first option becomes a
   * placeholder, so an empty argument list fails with an index error.
   */
  public Symbol findFirstDefined(String ... strings) {

    if (null == strings) {
      throw new NullPointerException("Null symbol options not allowed");
    }

    for (String s: strings) {
      if (isDefined(s)) {
        return findSymbol(s);
      }
    }

    // Nothing defined.  Try the first option as the default.
    return ensureSymbol(strings[0]);
  }

  /**
   * Only the first call has an effect, and later calls ignore the directory; without
   * symbols_en.xls the set holds no spreadsheet entries.
   */
  public static void loadEnglishSymbols(File workingDir) {
      
    if (EnglishSymbols == null) {
      EnglishSymbols = new SymbolSet(Symbol.getInternalSymbols());

      boolean loggable = logger.isLoggable(Level.FINEST);
      if (loggable) {
        logger.finest("ENTERING 'loadEnglishSymbols'");
      }

      File englishXLSFile = new File(workingDir, "symbols_en.xls");
      if (englishXLSFile.exists()) {
        EnglishSymbols.loadSymbols(englishXLSFile);
      }
    }
  }  
  
  public static SymbolSet getEnglishSymbols() {
      
    if (EnglishSymbols == null) {
      throw new NullPointerException("English symbols not yet initialized");
    }
    
    return EnglishSymbols;
  }  
  
  /**
   * Returns the previous fallback so a caller can restore it.
   */
  public SymbolSet setFallback(SymbolSet defaultSet) {
      
    SymbolSet s = this.fallback;  
    this.fallback = defaultSet;
    
    return s;
  }
  
  public String getName() {
      
    return name;
  }
  
  public void setName(String name) {
      
    this.name = name;
  }
  
  public String toString() {
      
    return "Symbols from " + getName() + ": " + super.toString();
  }
    
}
