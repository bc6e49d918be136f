/*
 * A command line option whose value is the single token after its name; it keeps the given default
 * until a token is parsed.
 */
package com.prinodex.share;

import java.util.Iterator;

/**
 * Command line arg that stores a String: "-name value".
 */
public class StringCommandLineOption extends CommandLineOption<String> {

   public StringCommandLineOption(String name, String helpText, String defaultValue) {
      super(name, helpText);
      value = defaultValue;
   }

   protected void handleSetValue(String s) {
      value = s;
   }

   /**
    * Consumes exactly one token and throws if none remain.
    */
   void setValueFrom(Iterator<String> it) {
      // it.next() throws NoSuchElementException when the option is the last token.
      setValue(it.next());
   }

   public String stringValue() {
      return value;
   }
}
