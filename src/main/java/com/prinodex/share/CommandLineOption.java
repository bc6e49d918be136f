/*
 * Base for a named command-line option holding a typed value and help text. A subclass reads its
 * own arguments from the parser's iterator in setValueFrom and converts text in handleSetValue.
 * setValue runs that conversion and then marks the option as given.
 */
package com.prinodex.share;

import java.util.Iterator;

public abstract class CommandLineOption<T> {
// ------------------------------------------------------------------------------------------------------------
// Abstract Methods
// ------------------------------------------------------------------------------------------------------------
   abstract void setValueFrom(Iterator<String> it);
   protected abstract void handleSetValue(String value);

// ------------------------------------------------------------------------------------------------------------
// Fields And Accessors
// ------------------------------------------------------------------------------------------------------------
   private boolean isSet;
   private String  helpText = "";
   T value;
   String name;
   private void setSet(boolean isSet) { this.isSet = isSet; }

   /**
    * isSet turns true only through setValue, which tells a value given on the command line apart
    * from a default; hasValue is true for any non-null value, default included.
    */
   public boolean isSet()            { return isSet; }
   public String  getName()          { return name;  }
   public String  getHelpText()      { return helpText; }
   public T       getValue()         { return value; }
   public boolean hasValue()         { return value != null; }

// ------------------------------------------------------------------------------------------------------------
// Constructor
// ------------------------------------------------------------------------------------------------------------
   public CommandLineOption(String name, String helpText) {
      this.name = name;
      // A null help text stays as the empty string, so usage never prints "null" for it.
      if (helpText != null)
         this.helpText = helpText;
   }

   public final void setValue(String s) { handleSetValue(s); setSet(true); }
}
