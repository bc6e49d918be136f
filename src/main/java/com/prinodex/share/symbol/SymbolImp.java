package com.prinodex.share.symbol;

import com.prinodex.share.StrList;
import com.prinodex.share.StringExpansion;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * User editable and loadable symbols.
 */
public class SymbolImp extends Symbol {

  static Logger logger = Logger.getLogger(SymbolImp.class.getName());

  String text = null;
  private StrList listValue = null;
  String helpText = null;

  final String mapKey;
  SymbolSet whereDefined;
  String name;

  // Cache expanded versions.
  private String cachedText;
  private String cachedHelp;
  
  SymbolImp(String name) {

    this(null, name);
  }

  SymbolImp(SymbolSet set, String name) {

    this.name = name;
    mapKey = nameToKey(name);
    text = null;
    whereDefined = set;
  }

  SymbolImp(SymbolSet set, String name, String text) {

    this(set, name);
  }

  SymbolImp(SymbolSet set, String name, String text, boolean useText) {

    this(set, name);
    this.text = text;
  }

  SymbolImp(SymbolSet set, String name, String text, String helpText) {

    this(set, name);
    this.text = text;
    this.helpText = helpText;
  }

  /**
   * Get symbol help text.
   * 
   */
  public String getHelpTextInternal() {

    // useSymbolName takes precedence over any stored help text.
    if (useSymbolName) {
      return name;
    } else if (null != helpText) {
      return helpText;
    } else if (useLegacyLookup) {
      helpText = legacyLookup();
    }

    return helpText;
  }

  public boolean hasValue() {

    return null != text;
  }

  /**
   * Get symbol text.
   * 
   */
  @Override
  public String getText() {
    if (cachedText == null) {
      cachedText = resolve(getTextInternal());
    }
    return cachedText;
  }

  @Override
  public String getHelpText() {
    if (cachedHelp == null) {
      cachedHelp = resolve(getHelpTextInternal());
    }
    return cachedHelp;
  }

  private String getTextInternal() {
    if (useSymbolName) {
      return name();
    } else if (text != null) {
      // A leading $ makes this an alias: it uses the text of the named symbol in the defining set,
      // which is created there as unknown if missing.
      if (text.startsWith("$")) {
        return whereDefined.ensureSymbol(text.substring(1)).getText();
      } else {
        return unescape(text);
      }
    } else if (useLegacyLookup) {
      text = legacyLookup();
    }
    return name;    
  }
  
  /**
   * Each substPattern match is replaced by its substitutionMap value, e.g. "bar help" with bar
   * mapped to bleh gives "bleh help". appendReplacement treats $ and \ in replacements specially.
   */
  private String resolve(String text) {
    if (substitutionMap == null || substPattern == null || text == null) {
      return text;
    }
    Matcher m = substPattern.matcher(text);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, substitutionMap.get(m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private String unescape(String value) {

    // ``n stands for an escaped newline in the stored text.
    value = value.replace("``n", "\n");
    
    // Quotes are stripped after newline unescaping and only when both ends are quotes, so "a``nb"
    // in quotes becomes a, newline, b.
    if (value.startsWith("\"") && value.endsWith("\"")) {
      // Strip quotes
      value = value.substring(1, value.length() - 1);
    }
    
    return value;
  }

  static Set<SymbolImp> missingValues = new HashSet<SymbolImp>();

  private String legacyLookup() {

    return "LEGACY SYMBOLS NO LONGER SUPPORTED";
  }

  /**
   * Convert a symbol name to a symbol key in the map.
   * 
   * A leading $ is dropped.  Spaces become double underscores, periods become underscores,
   * and the result is lower case.
   * 
   * @param key
   *            the symbol name
   * @return the internal key
   */
  static String nameToKey(String key) {

    if (key.startsWith("$")) {
      key = key.substring(1);
    }

    // Example: "$Foo Bar.x" becomes "foo__bar_x".
    return key.replace(" ", "__").replace('.', '_').toLowerCase();
  }

  /**
   * Get the symbol name.
   * 
   */
  public String name() {

    return name;
  }

  public String key() {

    return mapKey;
  }

  static Pattern includePattern = Pattern.compile("^#include");
  static Pattern blankLine = Pattern.compile("^\\s*$");
  static Pattern comment = Pattern.compile("^\\s*;.*$");
  static Pattern contentLine = Pattern.compile("^\\s*([^=]+)\\s*=\\s*(.*)$");

  /**
   * Get the symbol in value list format.
   * 
   * Guaranteed to return a non-null value.  If the list does not contain anything, will
   * return an error default value.
   * 
   */
  public StrList getTextList() {
    // A list that was built earlier or set directly is returned unchanged.
    if (listValue != null) {
      return listValue;
    } else if (text == null) {
      listValue = new StrList();
      listValue.add("choice 1 of undefined list " + name());
      listValue.add("choice 2 of undefined list " + name());
      return listValue;
    }

    // $foo | $bar | baz $foo ...
    // requires expansion of every value
    String[] s = text.split("\\s*\\|\\s*");
    listValue = new StrList(s.length);
    for (String st : s) {
      listValue.add(expand(st));
    }
    return listValue;
  }

  void setText(String text) {

    this.text = text;
    cachedText = null;
    listValue = null;
  }

  /**
   * Sets only the list form; text is untouched, so hasValue() still reports on text alone.
   */
  void setText(Collection<String> value) {

    listValue = new StrList(value);
  }

  @Override
  public String toString() {
    return name();
  }

  void setHelp(String help) {

    helpText = help;
    cachedHelp = null;
  }


  /**
   * Use the string as a format.
   * 
   * Before returning it, expand the variable expressions in the text using the given
   * expansion pairs.
   * 
   */
  public String formatText(String... strings) {
    StringExpansion se = new StringExpansion(strings);

    // Without text, the names of the available expansions are appended instead of applied.
    if (hasValue()) {
      return se.expand(getText());
    } else {
      return getText() + " with available expansions " + se.listExpansions();
    }
  }

}
