/*
 * Boolean flag option: its presence alone sets true, and text values are parsed by handleSetValue.
 */
package com.prinodex.share;

import java.util.Iterator;

/**
 * Command line flag: "-name" alone sets it to true.
 */
public class BooleanCommandLineOption extends CommandLineOption<Boolean> {

   public BooleanCommandLineOption(String name, String helpText, boolean defaultValue) {
      super(name, helpText);
      value = defaultValue;
   }

   /**
    * Boolean.valueOf ignores case and gives false for anything but "true", for example "yes".
    */
   protected void handleSetValue(String s) {
      value = Boolean.valueOf(s);
   }

   /**
    * Consumes no token.
    */
   void setValueFrom(Iterator<String> it) {
      setValue("true");
   }

   public boolean booleanValue() {
      return value;
   }
}
