/*
 * Command-line option holding a File: the constructor stores the default, handleSetValue wraps a
 * token string in a new File, and fileValue returns the current value.
 */
package com.prinodex.share;

import java.io.File;
import java.util.Iterator;

/**
 * Command line arg that stores a File.
 */
public class FileCommandLineOption extends CommandLineOption<File> {

   public FileCommandLineOption(String name, String helpText, File defaultValue) {
      super(name, helpText);
      value = defaultValue;
   }

   protected void handleSetValue(String s) {
      value = new File(s);
   }

   void setValueFrom(Iterator<String> it) {
      setValue(it.next());
   }

   public File fileValue() {
      return value;
   }
}
