package com.prinodex.share.symbol;

import com.prinodex.share.StrList;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Symbol that delegates to the symbol of the same name in the default symbol set.
 */
public class SymbolRef extends Symbol {

  static Logger logger = Logger.getLogger(SymbolRef.class.getName());
  
  private StrList listValue = null;

  final String mapKey;
  String name;
  private ISymbol referent;
  
  private transient String cachedText;
  private transient String cachedHelp;
  
  SymbolRef(String name) {

    this.name = name;
    mapKey = nameToKey(name);
  }

  SymbolRef(String name, String text) {
    this(name);
  }

  /**
   * The text goes into the internal symbol set, but lookups resolve through the default set.
   */
  SymbolRef(String name, String text, boolean useText) {

    this(name);
    getInternalSymbols().addSymbol(name, text, null);
  }

  SymbolRef(String name, String text, String helpText) {

    this(name);
    getInternalSymbols().addSymbol(name, text, helpText);
  }

  public String getHelpText() {

    return getReferent().getHelpText();
  }

  /**
   * Get symbol text.
   * 
   */
  @Override
  public String getText() {
      
    return getReferent().getText();
  }

  @Override
  public String formatText(String... strings) {
    return getReferent().formatText(strings);
  }

  private ISymbol getReferent() {

    // Resolved on first use and kept, so a later change of default symbol set is not seen.
    if (referent == null) {
      referent = getDefaultSymbols().findSymbol(name);
    }
    
    return referent;
  }

  static Set<SymbolRef> missingValues = new HashSet<SymbolRef>();

  public String name() {

    return name;
  }

  public String key() {

    return mapKey;
  }

  /**
   * Get the symbol in value list format.
   * 
   * Guaranteed to return a non-null value.  If the list does not contain anything, will
   * return an error default value.
   * 
   */
  public StrList getTextList() {
    if (listValue != null) {
      return listValue;
    } else {
        List<String> text = getReferent().getTextList();
        // Only a null list from the referent produces the placeholder choices.
        if (text == null) {
            listValue = new StrList();
            listValue.add("choice 1 of undefined list " + name());
            listValue.add("choice 2 of undefined list " + name());
            return listValue;
        } 

        // $foo | $bar | baz $foo ...
        // requires expansion of every value
        listValue = new StrList(text.size());
        for (String t : text) {
            // Each entry is split again on |, so a single entry "a | b" yields two choices.
            String[] s = t.split("\\s*\\|\\s*");
            for (String st : s) {
              listValue.add(expand(st));
            }  
        }
    }
    return listValue;
  }
  
  @Override
  public String toString() {
    return name();
  }
}
